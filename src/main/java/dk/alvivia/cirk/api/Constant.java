package dk.alvivia.cirk.api;

public class Constant {
    /**
     * 5 MiB (5 × 1024 × 1024). A part is sent once the buffer exceeds it.
     */
    final static public int MAX_API_PART_SIZE = 5242880;
    /**
     * AES block size in bytes, used for the header's padded length.
     */
    final static public int ENC_BLOCK_SIZE = 16;
    /**
     * The system property cirk.api.url, when set, points the app at another service (the
     * stand-in in stubs/ for runs and tests).
     */
    final static public String BASE_API_URL = System.getProperty("cirk.api.url", "https://upload-service.example/api/2.0/");
    final static public String platform = "android";

    final static public int HTTP_WRITE_TIMEOUT = 60;
    final static public int HTTP_READ_TIMEOUT = 60;
    final static public int HTTP_CONNECT_TIMEOUT = 30;

    /**
     * Milliseconds. MAX must be greater than MIN.
     */
    final static public int RETRY_SLEEP_MIN_TIME = 1000;
    final static public int RETRY_SLEEP_MAX_TIME = 30000;
}
