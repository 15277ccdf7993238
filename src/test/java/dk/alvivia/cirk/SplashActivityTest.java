package dk.alvivia.cirk;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import dk.alvivia.cirk.service.CollectorService;
import dk.alvivia.cirk.utils.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the connection check. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
    }

    /**
     * setup() runs the start lifecycle, so the connection check has already begun when the
     * activity is returned.
     */
    private static SplashActivity start(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static SplashActivity launch() {
        // The same intent the home-screen launcher sends.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static void waitForLaunch(final SplashActivity activity) throws InterruptedException {
        TestSupport.waitFor(() -> {
            // Each poll moves the looper clock forward by two seconds so a delayed launch posted
            // by the activity can run.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return shadowOf(activity).peekNextStartedActivity() != null;
        }, 20000);
        // peekNextStartedActivity only looks at the intent; this call consumes it and checks its
        // target.
        assertEquals(ProcessActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static AlertDialog waitForDialog() throws InterruptedException {
        // Polls until any dialog has been shown, then casts it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void wifiOpensProcessActivityAfterTheCheck() throws Exception {
        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
        SplashActivity activity = launch();
        // The application set up its log file and crash handler first
        File log = Log.getLogFile();
        // The log file sits in a logs folder under the app's private files directory.
        assertEquals(new File(activity.getFilesDir(), "logs"), log.getParentFile());
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("CIRK Started"));
        // The default handler's class name begins with CIRKApplication's, so the application
        // installed its own crash handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(CIRKApplication.class.getName()));
        // idle() runs only the tasks already due, and nothing has launched yet, so the launch
        // waits on the connection check.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
        waitForLaunch(activity);
    }

    @Test
    public void mobileDataWarnsAndOkGoesOn() throws Exception {
        // No network type is set here, and this test expects the mobile-data warning.
        SplashActivity activity = launch();
        AlertDialog dialog = waitForDialog();
        assertEquals(activity.getString(R.string.mobile_data_warn_text), message(dialog));
        // OK on the warning continues to ProcessActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForLaunch(activity);
    }

    @Test
    public void mobileDataCloseFinishes() throws Exception {
        SplashActivity activity = launch();
        // The negative button finishes the activity without starting anything.
        waitForDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
    }

    @Test
    public void noNetworkShowsTheConnectionErrorAndFinishes() throws Exception {
        // -1 is not a valid network type, which selects the no-connection branch.
        TestSupport.setNetwork(-1);
        SplashActivity activity = launch();
        AlertDialog dialog = waitForDialog();
        assertEquals(activity.getString(R.string.connection_error_text), message(dialog));
        // The dialog is not cancelable, so back cannot dismiss it; the button finishes the
        // activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runningServiceGoesStraightOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A running-service entry for CollectorService marks collection as already under way.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, CollectorService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        // There is no network, yet ProcessActivity starts within 10 ms of looper time and no
        // dialog appears, so the check is skipped.
        TestSupport.setNetwork(-1);
        SplashActivity activity = launch();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(ProcessActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void startCodeLinkStoresTheCodeAndClearsOldDetails() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An old name and provider are stored first so the test can see them removed.
        app.getSharedPreferences("CIRK_PREF", Context.MODE_PRIVATE).edit()
                .putString("PREF_USER_NAME", "old").putString("PREF_PROVIDER", "old").apply();
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("cirk://ABCD123456")));
        // Let the connection check end within this test
        waitForDialog();
        assertEquals("ABCD123456", app.getSharedPreferences("CIRK_PREF", Context.MODE_PRIVATE)
                .getString("PREF_START_CODE", null));
        assertFalse(app.getSharedPreferences("CIRK_PREF", Context.MODE_PRIVATE).contains("PREF_USER_NAME"));
        assertFalse(app.getSharedPreferences("CIRK_PREF", Context.MODE_PRIVATE).contains("PREF_PROVIDER"));
    }
}
