package dk.alvivia.cirk;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import dk.alvivia.cirk.sqlite.UploadDatabase;
import dk.alvivia.cirk.sqlite.UploadEntry;

/**
 * This activity handles the logging of uploads made to database.
 * It applies getting all previous upload, and set them in the list view
 *
 */
public class UploadLogActivity extends AppCompatActivity {
    private RecyclerView mListView;
    private static String TAG = "UploadLogActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_log);

        View logo_view = findViewById(R.id.splash_logo);
        View pattern_view = findViewById(R.id.pattern);

        // The same names ProcessActivity gives its views, so the shared element transition from
        // the menu pairs up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pattern_view.setTransitionName("pattern");
            logo_view.setTransitionName("logo");
        }
        mListView = findViewById(R.id.log_list);
        mListView.setLayoutManager(new LinearLayoutManager(this));

        //Get all uploads
        UploadDatabase database = new UploadDatabase(this);
        UploadEntry[] items = database.getUploads();
        // An empty database still produces one row. The adapter renders an entry with a null
        // status as upload_default, with date and ID hidden.
        if(items.length < 1) { // No items, present NA view
            items = new UploadEntry[1];
            items[0] = new UploadEntry("N/A", null, "N/A");
        }
        UploadListAdapter adapter = new UploadListAdapter(items, this);
        mListView.setAdapter(adapter);
    }
}
