/*
 * Reads Android system properties by running /system/bin/getprop as a child process. getProp asks
 * for one key and falls back to the given default, while getProperties runs it with no key and
 * parses the full dump into a map. Both log failures and return what they have instead of
 * throwing.
 */
package dk.alvivia.cirk.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Properties {
    private static final String TAG = Properties.class.getSimpleName();

    private static final String BIN_PATH = "/system/bin/getprop";

    public static String getProp(String key, String defaultValue) {
        try {
            ProcessBuilder builder = new ProcessBuilder(BIN_PATH, key);
            Process prop = builder.start();
            int err = prop.waitFor();
            if(err == 0) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(prop.getInputStream()));

                // Only the first output line is used, and an empty line keeps the default, while
                // no output at all throws at line.length(), is caught and also keeps the default.
                String line = reader.readLine();
                if (line.length() >= 1) {
                    defaultValue = line;
                }
                reader.close();

            } else {
                Log.e(TAG, "Error executing getprop : " + err);
            }

            prop.destroy();
        } catch (Exception e) {
            Log.e(TAG, "Unable to execute getprop : " + e.getMessage());
        }
        return defaultValue;
    }

    public static Map<String, String> getProperties() {
        Map<String, String> list = new HashMap<>();

        try {
            ProcessBuilder builder = new ProcessBuilder(BIN_PATH);
            Process prop = builder.start();
            // The whole dump is read before the exit code is awaited, so one larger than the pipe
            // buffer can't leave getprop blocked on a full pipe.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = prop.getInputStream().read(buffer)) != -1; ) output.write(buffer, 0, n);
            int err = prop.waitFor();
            if(err == 0) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(output.toByteArray())));

                String line;

                // Lines look like "[key]: [value]"
                while ((line = reader.readLine()) != null) {

                    String[] components = line.split(":");
                    // A colon inside a key or value splits the line into more than two parts, and
                    // such lines are skipped.
                    if (components.length != 2)
                        continue;

                    // For example the line [ro.a]: [b] splits into [ro.a] and " [b]", and dropping
                    // the first and last character of the key part gives ro.a.
                    String key = components[0].substring(1, components[0].length() - 1);
                    // The trimmed text [b] is cut from index 1 up to the untrimmed length 4 minus
                    // 2, giving b, which assumes exactly one space after the colon.
                    String value = components[1].trim().substring(1, components[1].length() - 2);

                    list.put(key, value);
                }
                reader.close();

            } else {
                Log.e(TAG, "Error executing getprop : " + err);
            }

            prop.destroy();

        } catch (Exception e) {
            Log.e(TAG, "Unable to execute getprop : " + e.getMessage());
            // Besides the error line, the failure goes to Sentry and its stack trace to the log
            // file.
            Log.logException(TAG, e);
        }


        return list;
    }
}
