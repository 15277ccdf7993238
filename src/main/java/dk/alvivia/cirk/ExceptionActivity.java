/*
 * Shows the crash screen that CIRKApplication's crash handler starts. The splash layout's spinner
 * is shown under a dialog that offers to save the crash report. On "yes", if any permission from
 * NEEDED_CRASH_PERMISSIONS is still needed, all of them are requested. onRequestPermissionsResult
 * then writes the log when every permission is granted, or finishes the activity. Otherwise the
 * log is written at once. logToSDCard writes a device header and the CRASH_STRING text into a
 * dated file under cirk/logs on external storage. Every path through it ends with finish().
 */
package dk.alvivia.cirk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;

import dk.alvivia.cirk.constants.Constants;
import dk.alvivia.cirk.utils.Log;
import dk.alvivia.cirk.utils.Permissions;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ExceptionActivity extends AppCompatActivity {
    // Tag
    final static String TAG = ExceptionActivity.class.getCanonicalName();
    private String mText = "";
    private Dialog mDialog = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the view
        setContentView(R.layout.activity_splash);
        // Needs the starting intent to carry extras with CRASH_STRING; the crash handler in
        // CIRKApplication always puts it there.
        mText = getIntent().getExtras().getString("CRASH_STRING");
        ProgressBar progress = findViewById(R.id.splash_progress);
        // Pivots at 0.5 of the view's own width and height, so the spinner turns about its centre,
        // once per second, repeating forever.
        RotateAnimation rotate = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1 * 1000);
        rotate.setFillAfter(true);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        progress.setAnimation(rotate);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle(getString(R.string.crash_title));
        alertDialogBuilder.setMessage(getString(R.string.crash_text));

        final ExceptionActivity activity = this;

        alertDialogBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A non-empty result means a runtime request is needed before writing to
                        // external storage.
                        String[] permissions = Permissions.listNeededPermissions(getApplicationContext(), Constants.NEEDED_CRASH_PERMISSIONS);
                        // Ensure permissions to write to external storage is given, then dump logfiles
                        if (permissions.length > 0) { // DO have some permissions to obtain !
                            for (String permission : permissions) {
                                Log.d(TAG, "Needed permission " + permission);
                            }
                            // Asks again for the full constant list, not just the missing
                            // permissions; request code 100 is not checked when the result
                            // arrives.
                            ActivityCompat.requestPermissions(activity, Constants.NEEDED_CRASH_PERMISSIONS, 100);
                        } else {
                            logToSDCard();
                            dialog.dismiss();
                        }
                        // The dialog closes at once, and the log, if it is written, is written
                        // later from the permission callback.
                        dialog.dismiss();
                    }
                });

        mDialog = alertDialogBuilder.create();
        mDialog.show();
    }

    /**
     * A single denied permission finishes the activity without writing anything.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array leaves this true, so the log is still written.
        boolean allGranted = true;
        for (int grantResult : grantResults){
            if(grantResult != PackageManager.PERMISSION_GRANTED){
                Log.e(TAG, "Permission not granted to write logs to SDCARD");
                allGranted = false;
            }
        }
        if (allGranted) {
            logToSDCard();
        } else {
            finish();
        }
    }

    void logToSDCard() {
        // Reached from both the dialog click and the permission callback, so the dialog is
        // dismissed here as well; dismissing a dialog that is already closed does nothing.
        mDialog.dismiss();
        File sd = Environment.getExternalStorageDirectory();
        // Gives <external storage root>/cirk/logs; mkdirs also creates the cirk parent when it is
        // missing.
        File dir = new File(sd.getAbsoluteFile()+"/cirk/logs");
        if(!dir.exists()) {
            if(!dir.mkdirs()){
                Log.e(TAG, "Could not make log dir");
                // Without the directory no file can be opened, so the activity just closes.
                finish();
                return;
            }
        }
        FileOutputStream stream = null;
        try {
            Calendar calendar = Calendar.getInstance();
            System.out.println("Current time => "+calendar.getTime());
            // Locale.ENGLISH keeps month and day names in the file name the same whatever the
            // device language is.
            String currDate = new SimpleDateFormat(getString(R.string.log_file_date_format), Locale.ENGLISH).format(calendar.getTime());

            // Two crashes formatted to the same timestamp map to one file, and FileOutputStream
            // truncates it, so the later report replaces the earlier one.
            String fileName = "crash_" + currDate + ".log";
            File file = new File(dir, fileName);
            Log.i(TAG, "Logging to file : "+file.getAbsolutePath());
            stream = new FileOutputStream(file);
            // Dump data
            String logToWrite = "==============================================\n";
            logToWrite += "*\tAndroid Version : "+ Build.VERSION.RELEASE + "\n";
            logToWrite += "*\tDevice : "+ Build.DEVICE + "\n";
            logToWrite += "*\tBuild Fingerprint : "+ Build.FINGERPRINT + "\n";
            logToWrite += "==============================================\n\n";
            logToWrite += "====================  CRASH START ====================\n\n";
            logToWrite += mText;
            // Newline then end div
            logToWrite += "\n====================  CRASH END ====================\n";
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            stream.write(logToWrite.getBytes());
            stream.flush();
            stream.close();
        }catch (Exception e){
            Sentry.capture(e);
            e.printStackTrace();
            try { if (stream != null) stream.close(); } catch (Exception ignored) { }
        }
        // Reached after success and after failure alike, so the crash screen always closes once
        // logging has been tried.
        finish();
    }
}
