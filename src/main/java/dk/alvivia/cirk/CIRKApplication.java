/*
 * Sets up the whole process at start-up. If LeakCanary reports that this is its heap-analysis
 * process, nothing else is set up. Otherwise it installs the leak watcher, starts Sentry, replaces
 * the default uncaught exception handler, starts the Log wrapper and records a start breadcrumb
 * carrying the debug flag. On a crash the handler sends the exception to Sentry and puts the
 * printed stack trace in the CRASH_STRING extra of a CATCH_LOG intent. It starts that intent in a
 * fresh task and then ends the process; ExceptionActivity reads the same extra.
 */
package dk.alvivia.cirk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import dk.alvivia.cirk.utils.Log;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.BreadcrumbBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CIRKApplication extends Application{
    // Tag
    private static final String TAG = CIRKApplication.class.getCanonicalName();
    /**
     * Stays null when onCreate returns early in the analyzer process, so getRefWatcher returns
     * null there.
     */
    private RefWatcher refWatcher;

    @Override
    public void onCreate() {
        super.onCreate();

        // LeakCanary is dependent on application context
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        refWatcher = LeakCanary.install(this);
        Sentry.init(getString(R.string.sentry_log_dsn), new AndroidSentryClientFactory(getApplicationContext()));
        // Becomes the handler for every thread that has no handler of its own, and replaces any
        // earlier default rather than chaining to it.
        Thread.setDefaultUncaughtExceptionHandler(getUncaughtExceptionHandler());

        Map<String, String> debugmap = new HashMap<>();
        debugmap.put("debugmode", Boolean.toString(BuildConfig.DEBUG));
        Log.init(this, CIRKApplication.class.getName());
        Log.i(TAG, String.format("CIRK Started. Debug=%s", Boolean.toString(BuildConfig.DEBUG)));
        Sentry.getContext().recordBreadcrumb(
                new BreadcrumbBuilder().setMessage("CIRK Started")
                        .setData(debugmap)
                        .build()
        );
    }

    /**
     * Casts the application context, so any caller's context must belong to this application; the
     * result is valid only after onCreate has run.
     */
    public static RefWatcher getRefWatcher(Context context) {
        CIRKApplication application = (CIRKApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    private Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Start alert window activity on top of this
                Intent intent = new Intent();
                intent.setAction("dk.alvivia.cirk.CATCH_LOG");
                Sentry.capture(ex);
                StringWriter sw = new StringWriter();
                PrintWriter printWriter = new PrintWriter(sw);
                ex.printStackTrace(printWriter);
                // The key must match the one ExceptionActivity reads in onCreate.
                intent.putExtra("CRASH_STRING", sw.toString());
                // Start the activity on top of the master process, with new task
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Start the intent, then exit this current process
                startActivity(intent);
                // Exits with status 1 right after starting the activity, so the crashed process
                // does not go on running in a broken state.
                System.exit(1);
            }
        };
    }
}
