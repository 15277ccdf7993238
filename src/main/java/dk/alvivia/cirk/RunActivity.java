package dk.alvivia.cirk;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import dk.alvivia.cirk.fragments.RunFragment;

/**
 * This is a dummy activity, which loads the individual fragment
 * for the running screen. In addition it changes the start animation,
 * from the normal opening into a sliding into view
 */
public class RunActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Use the slide animation
        overridePendingTransition(R.anim.in_left, R.anim.out_left);

        setContentView(R.layout.activity_process);

        View logo_view = findViewById(R.id.splash_logo);
        View pattern_view = findViewById(R.id.pattern);

        // These names match ProcessActivity's so shared element transitions pair up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pattern_view.setTransitionName("pattern");
            logo_view.setTransitionName("logo");
        }

        // A restored fragment is already in the holder; adding another would duplicate it.
        if (savedInstanceState != null) {
            return;
        }

        RunFragment fragment = new RunFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.process_fragment_holder, fragment).commit();
    }
}
