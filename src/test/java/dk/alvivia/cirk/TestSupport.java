package dk.alvivia.cirk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in upload service for the tests and waits on the app's background work. */
public final class TestSupport {
    /** A start code the stand-in issues. */
    public static final String CODE = "CIRKTEST01";
    public static final File UPLOADS = new File("target/uploads");
    public static final File STUB_LOG = new File("target/stub.log");
    public static final String API = System.getProperty("cirk.api.url");

    public static synchronized void startStub() throws Exception {
        if (get("latest-version") != null) {
            return;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        final Process stub = new ProcessBuilder(java, "stubs/UploadService.java", System.getProperty("stub.port"),
                UPLOADS.getPath(), CODE).redirectErrorStream(true).redirectOutput(STUB_LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (get("latest-version") == null) {
            if (System.currentTimeMillis() > end || !stub.isAlive()) {
                fail("the stand-in upload service did not start");
            }
            Thread.sleep(200);
        }
    }

    /** The provider token that the stand-in issued for the code. */
    public static String token(String code) throws Exception {
        Matcher m = Pattern.compile("\"provider\":\"([^\"]+)\"").matcher(get("token/android/" + code));
        m.find();
        return m.group(1);
    }

    private static String get(String call) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(API + call).openConnection();
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Installs a package as a device would hold it: its APK file (written here with the given
     * content), flags, requested permissions and signing certificate. Null content gives an
     * installed package (the app's own) the certificate and permission flags a device has.
     */
    public static PackageInfo installApp(String name, int flags, String content, String... permissions)
            throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo pi = content == null ? pm.getPackageInfo(name, 0) : new PackageInfo();
        pi.packageName = name;
        if (content != null) {
            File apk = new File(app.getCacheDir(), name + ".apk");
            Files.write(apk.toPath(), content.getBytes(StandardCharsets.UTF_8));
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = name;
            pi.applicationInfo.flags = flags;
            pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getPath();
            pi.requestedPermissions = permissions;
        }
        if (pi.requestedPermissions != null) {
            pi.requestedPermissionsFlags = new int[pi.requestedPermissions.length];
        }
        pi.signatures = new Signature[] {new Signature(name.getBytes(StandardCharsets.UTF_8))};
        shadowOf(pm).installPackage(pi);
        return pi;
    }

    /** Sets the active network to the given type, or to none for -1. */
    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
