/*
 * Shows the about screen: it inflates the layout, fills the version label from build constants
 * and, on Lollipop and later, gives the logo and pattern views the same transition names that
 * ProcessActivity uses for its shared-element launch animation.
 */
package dk.alvivia.cirk;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    /**
     * Overriden onCreate method
     * will animate the apear and disapear of views
     *
     * @param savedInstanceState the saved instance state bundle
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        View logo_view = findViewById(R.id.splash_logo);
        View pattern_view = findViewById(R.id.pattern);

        TextView text = findViewById(R.id.version_text);
        // The inner format puts VERSION_CODE into CIRK_VERSION_DISPLAY, so 305 and
        // "1.3.%s-playstore" give "1.3.305-playstore", and the outer format places that into the
        // version_number string.
        text.setText(String.format(getString(R.string.version_number),
                String.format(BuildConfig.CIRK_VERSION_DISPLAY, String.format("%d", BuildConfig.VERSION_CODE))));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pattern_view.setTransitionName("pattern");
            logo_view.setTransitionName("logo");
        }

        if (savedInstanceState != null) {
            return;
        }
    }
}
