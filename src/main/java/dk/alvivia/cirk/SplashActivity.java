package dk.alvivia.cirk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;

import dk.alvivia.cirk.collectors.utils.Service;
import dk.alvivia.cirk.service.CollectorService;
import dk.alvivia.cirk.utils.Log;
import dk.alvivia.cirk.utils.NetworkTestListener;
import dk.alvivia.cirk.utils.NetworkTestTask;

import static dk.alvivia.cirk.constants.Constants.PREF_NAME;
import static dk.alvivia.cirk.constants.Constants.PREF_PROVIDER;
import static dk.alvivia.cirk.constants.Constants.PREF_START_CODE;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_COMMENT;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_EMAIL;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_NAME;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_REF;

/**
 * The very first activity to start upon application launch.
 * It tests for connection, then for collector service running
 * checks if it can launch CIRK.
 * If no connection, an alert box is displayed
 *
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Wait before opening the main activity after a successful connection test, in milliseconds.
     */
    private static final int LAUNCH_DELAY = 2000; // ms
    private AlertDialog mDialog;
    private static String TAG = "SplashActivity";
    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * Overriden creation method
     *
     * @param savedInstanceState the bundle for saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // requestFeature must come before setContentView; the framework throws if it is called
            // after content is set.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The start code is cleared on every launch and set again below only when the launching
        // intent carries a URI.
        prefs.edit().remove(PREF_START_CODE).apply();
        setContentView(R.layout.activity_splash);
        Log.d(TAG, "onCreate");
        ProgressBar progress = findViewById(R.id.splash_progress);
        RotateAnimation rotate = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1 * 1000);
        rotate.setFillAfter(true);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        progress.setAnimation(rotate);
        // Next we check if we are running
        if(Service.isServiceRunning(CollectorService.class, this)){
            // Already running, go straight to the main activity
            launchMainActivity(true);
            return; // All done
        } else {
            // Clear any user info left from an earlier run
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PREF_USER_NAME);
            editor.remove(PREF_USER_EMAIL);
            editor.remove(PREF_USER_REF);
            editor.remove(PREF_USER_COMMENT);
            editor.apply();
            Uri data = getIntent().getData();
            if(data != null) {
                // The URI host is used as the start code; for example, a URI with host "abc"
                // stores "abc". A URI without a host stores null, which SharedPreferences treats
                // as removing the key.
                String path = data.getHost();
                Log.i(TAG, "Starting with URL code : " + path);
                prefs.edit().putString(PREF_START_CODE, path).apply();
            }
        }
        // Reached only when the service is not running.
        prefs.edit().remove(PREF_PROVIDER).apply();
        startConnectionTest();
    }

    @Override
    protected void onPause() {
        // Leaving the screen closes any open dialog and cancels a pending launch, so
        // ProcessActivity is not started after the user has left.
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
        if(mRunnable != null && mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        super.onPause();
    }

    /**
     * Start the connection test at this point.
     * Result is handled internally by the listener
     */
    private void startConnectionTest () {
        final SplashActivity activity = this;
        // Check for connection aka. info works
        NetworkTestTask testTask = new NetworkTestTask(this, new NetworkTestListener() {
            @Override
            public void onConnected(Boolean mobileData) {
                // On mobile data the user must confirm before launching. The dialog is not
                // cancelable, so only the two buttons close it.
                if (mobileData) {
                    // Connected over mobile data, warn the user before continuing
                    mDialog = new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.mobile_data_warn_title))
                            .setMessage(getString(R.string.mobile_data_warn_text))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Close the current dialog
                                    dialog.dismiss();
                                    launchMainActivity(false);
                                }
                            }).setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Close the current dialog
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                } else {
                    // No warning needed, just launch
                    launchMainActivity(false);
                    // Returns so the show() below runs only for a dialog built in this branch.
                    return; //Prevent dialog from appearing
                }
                // Without this, back or an outside tap would close the dialog without launching or
                // finishing.
                mDialog.setCancelable(false);
                mDialog.show();
            }

            @Override
            public void onDisconnected() {
                // Here we show the dialog and ask the user to connect
                mDialog = new AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.connection_error_title))
                        .setMessage(getString(R.string.connection_error_text))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Close the current dialog
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                // Forces the user through the button, which finishes the activity.
                mDialog.setCancelable(false);
                mDialog.show();
            }
        });
        testTask.execute();
    }

    /**
     * Launch the main activity, to actually do something
     *
     * @param startImmediately flag for starting immediately
     */
    private void launchMainActivity(boolean startImmediately){
        // A new Handler on each call means mHandler and mRunnable always refer to the latest
        // launch, the only one onPause can cancel.
        mHandler = new Handler();
        final AppCompatActivity activity = this;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ProcessActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing ProcessActivity instead of stacking
                // another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                //Make sure context exists, if not already we got stopped
                try {
                    startActivity(intent);
                } catch (Exception e){
                    Log.e(TAG, "Could not start main activity, closing ?");
                }
            }
        };
        if (!startImmediately) {
            mHandler.postDelayed(mRunnable, LAUNCH_DELAY);
        } else {
            // Even with a 1 ms delay the launch is posted, so it runs after onCreate returns
            // rather than inside it.
            mHandler.postDelayed(mRunnable, 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks LeakCanary to report this activity if it is still reachable after destruction.
        CIRKApplication.getRefWatcher(this).watch(this);
    }
}
