/*
 * Hosts the main screen. On a fresh start it shows RunFragment when CollectorService is running
 * and AboutFragment otherwise, in process_fragment_holder. The options menu opens
 * UploadLogActivity or AboutActivity. On Lollipop and later both open with a shared-element
 * transition of the logo and pattern views.
 */
package dk.alvivia.cirk;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import dk.alvivia.cirk.collectors.utils.Service;
import dk.alvivia.cirk.fragments.AboutFragment;
import dk.alvivia.cirk.fragments.RunFragment;
import dk.alvivia.cirk.service.CollectorService;
import dk.alvivia.cirk.utils.Log;

import java.util.Locale;

/**
 * This is the application main activity.
 * It hosts the about or run fragment and the options menu.
 *
 */
public class ProcessActivity extends AppCompatActivity {
    /**
     * Overriden creation method
     *
     * @param savedInstanceState the bundle for saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);


        // On re-creation the fragment manager restores the fragment that was showing, so choosing
        // and adding one again here would replace it.
        if (savedInstanceState != null) {
            return;
        }

        Fragment fragment;
        // The service state is checked only on this fresh creation; a later change in the service
        // does not swap the fragment.
        if (Service.isServiceRunning(CollectorService.class, this)) {
            fragment = new RunFragment();
        } else {
            fragment = new AboutFragment();
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.process_fragment_holder, fragment).commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays null below Lollipop; every use of comp below is guarded by the same SDK check.
        ActivityOptionsCompat comp = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            View logo_view = findViewById(R.id.splash_logo);
            // The names must match those set in AboutActivity and UploadLogActivity so the system
            // pairs the views across activities.
            logo_view.setTransitionName("logo");
            View pattern_view = findViewById(R.id.pattern);
            pattern_view.setTransitionName("pattern");
            comp = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(logo_view, logo_view.getTransitionName()), Pair.create(pattern_view, pattern_view.getTransitionName()));
        }
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_log:
                Log.d("MenuItem", "Log");
                Intent intentLog = new Intent(this, UploadLogActivity.class);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    startActivity(intentLog, comp.toBundle());
                } else {
                    startActivity(intentLog);
                }
                break;
            case R.id.action_about:
                Log.d("MenuItem", "About");
                Intent intent = new Intent(this, AboutActivity.class);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    startActivity(intent, comp.toBundle());
                } else {
                    startActivity(intent);
                }
                break;
            default:
                // Item ids without a case are only logged, formatted with Locale.ENGLISH.
                Log.w("MenuItem", String.format(Locale.ENGLISH, "Unknown item %d", item.getItemId()));
                break;
        }
        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item);
    }
}
