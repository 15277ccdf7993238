/*
 * Replaces android.util.Log for the app, sending info, warning and error messages to logcat and
 * appending them to a per-launch file under the app's files directory, while debug messages are
 * dropped. init must run first: it remembers the context, lets baseInit create the logs folder and
 * pick a file named after the start time, then writes a banner with device details. Until then
 * writeToFile only reports that logging is not set up. logException also sends the throwable to
 * Sentry.
 */
package dk.alvivia.cirk.utils;

import android.content.Context;
import android.os.Build;

import dk.alvivia.cirk.BuildConfig;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Log {

    private static final String TAG = Log.class.getName();
    /**
     * Shared by every logging call, it stays null until baseInit succeeds, and writeToFile checks
     * it before each write.
     */
    private static File logFile;
    private static Context ctx;

    public static void init(Context ctx, String by) {
        Log.ctx = ctx;
        if (!baseInit()) {
            android.util.Log.e(TAG, "Could not setup logging");
            return;
        }

        FileOutputStream fOut = null;
        try {
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.ENGLISH);
            String formattedDate = df.format(c.getTime());

            // Append mode keeps any earlier lines if the same file is opened again.
            fOut = new FileOutputStream(logFile, true);
            String data = "==============================================\n" +
                    "*\tApp started at : " + formattedDate + "\n";
            data += "*\tLogging started by : " + by + "\n";
            data += "*\tBuild Fingerprint : " + Build.FINGERPRINT + "\n";
            data += "*\tAndroid Version : " + Build.VERSION.RELEASE + "\n";
            data += "*\tDevice : " + Build.DEVICE + "\n";
            data += "==============================================\n\n";

            fOut.write(data.getBytes());
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Could not write to log file");
            e.printStackTrace();
            try { if (fOut != null) fOut.close(); } catch (Exception ignored) { }
        }
    }

    public static File getLogFile() {
        return Log.logFile;
    }

    private static boolean baseInit() {

        File base = Log.ctx.getFilesDir();
        File dir = new File(base.getAbsoluteFile() + "/logs");
        if (!dir.exists()) {
            // mkdirs returning false means the folder could not be made, and init then gives up
            // with no log file set.
            if (!dir.mkdirs()) {
                android.util.Log.e(TAG, "Could not make log dir : " + dir);
                return false;
            }
        }

        try {
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.ENGLISH);
            String formattedDate = df.format(c.getTime());

            // The name follows yyyy-MM-dd_HH_mm_ss, so launches in different seconds get separate
            // files, while two inits within one second share one file.
            Log.logFile = new File(dir, "log_" + formattedDate + ".log");
            android.util.Log.i(TAG, "Logging to file : " + Log.logFile.getAbsolutePath());

            return true;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Could not setup log file");
            return false;
        }
    }

    // Debug messages are discarded
    public static void d(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(getTag(tag), msg);
        writeToFile("I", getTag(tag), msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(getTag(tag), msg);
        writeToFile("E", getTag(tag), msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(getTag(tag), msg);
        writeToFile("W", getTag(tag), msg);
    }

    /**
     * Unlike e, the stack trace goes only to Sentry and the file, not to logcat.
     */
    public static void logException(String tag, Throwable e) {
        Sentry.capture(e);
        // write stack trace to log
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        String stacktrace = stringWriter.toString();
        writeToFile("E", getTag(tag), stacktrace);
    }

    private static String getTag(String tag) {
        // Example: the tag "Foo" becomes "dk.alvivia.cirk: Foo".
        return String.format("%s: %s", BuildConfig.APPLICATION_ID, tag);
    }

    /**
     * Opens, writes and closes the file on every call, so each line is on disk before the method
     * returns, and lines take the form prio: tag: msg, for example E followed by the app id, the
     * tag and the text.
     */
    private static void writeToFile(String prio, String tag, String msg) {
        if (Log.logFile == null) {
            android.util.Log.e(TAG, "Logging not yet setup");
            return;
        }

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(Log.logFile, true);
            String formattedMsg = String.format("%s: %s: %s\n", prio, tag, msg);
            fOut.write(formattedMsg.getBytes());
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Could not write to log file, permissions ?");
            // Closing again here covers a write or flush that threw after the stream was opened.
            try { if (fOut != null) fOut.close(); } catch (Exception ignored) { }
        }
    }
}
