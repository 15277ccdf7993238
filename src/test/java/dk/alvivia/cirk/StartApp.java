package dk.alvivia.cirk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: does the phone launcher's part under Robolectric. It opens the activity
 * that the manifest gives the launcher intent, or the cirk://CODE link when cirk.code is set, on
 * Wi-Fi when cirk.network is wifi and on mobile data otherwise, runs the main looper past the
 * connection check and prints the screen the app reaches. The start script runs it against the
 * stand-in upload service; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String code = System.getProperty("cirk.code", "");
        TestSupport.setNetwork("wifi".equals(System.getProperty("cirk.network"))
                ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
        Intent intent = code.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse("cirk://" + code)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        final Activity splash = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                intent.setClassName(info.packageName, info.name)).setup().get();
        try {
            TestSupport.waitFor(() -> {
                shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(500));
                Dialog dialog = ShadowDialog.getLatestDialog();
                return (dialog != null && dialog.isShowing()) || shadowOf(splash).peekNextStartedActivity() != null;
            }, 60000);
        } catch (AssertionError e) {
            System.out.println("(no answer from the connection check)");
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity shown = next == null ? splash : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(shown.getMainLooper()).idle();
        StringBuilder screen = new StringBuilder("== " + shown.getClass().getSimpleName() + ": " + shown.getTitle() + "\n");
        texts(shown.getWindow().getDecorView(), screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("== dialog\n");
            texts(dialog.getWindow().getDecorView(), screen);
        }
        System.out.print(screen);
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
