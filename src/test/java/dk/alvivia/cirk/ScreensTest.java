/*
 * Drives the upload-log screen, its list adapter, the about screen, the process screen's menu and
 * the crash-report activity under Robolectric. The log tests seed UploadDatabase, open
 * UploadLogActivity and lay the RecyclerView out by hand so its rows exist. The adapter test binds
 * one holder to several entries in turn to check that a reused row resets. The crash tests go
 * through crash(), which resolves the CATCH_LOG intent, confirms the dialog and drains the main
 * looper, and then inspect the cirk/logs folder on external storage.
 */
package dk.alvivia.cirk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import dk.alvivia.cirk.sqlite.UploadDatabase;
import dk.alvivia.cirk.sqlite.UploadEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upload log, the about screen and menu, and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Application for the current test, used for strings, the database and the package manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Returns the row view at a list position once the list has been measured and laid out.
     */
    private static View row(UploadLogActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.log_list);
        // Without an explicit measure and layout the list may not have created its child rows yet;
        // a 1000 by 2000 box is large enough for the rows these tests add.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyLogShowsTheNaRow() {
        // setup() runs the lifecycle through resume, so the list is filled when it returns.
        UploadLogActivity activity = Robolectric.buildActivity(UploadLogActivity.class).setup().get();
        View row = row(activity, 0);
        // An empty database still gives one placeholder item, not zero.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.log_list)).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.upload_default), text(row, R.id.upload_status));
        // The placeholder hides the id and time fields and shows only the default status text.
        assertEquals(View.GONE, row.findViewById(R.id.upload_id).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.upload_time).getVisibility());
    }

    @Test
    public void logListsNewestFirstAndSharesARow() {
        // Entries go straight into the database the activity reads, before the activity is built.
        UploadDatabase database = new UploadDatabase(app);
        // The flag is the success result: true shows as OK and false as error, as the status
        // checks below confirm.
        database.addUpload("first-upload", true);
        database.addUpload("second-upload", false);
        UploadLogActivity activity = Robolectric.buildActivity(UploadLogActivity.class).setup().get();
        // Row 0 holds the entry added last, so the list runs newest first.
        View newest = row(activity, 0);
        assertEquals(app.getString(R.string.upload_id) + "second-upload", text(newest, R.id.upload_id));
        assertEquals(app.getString(R.string.upload_status) + app.getString(R.string.error), text(newest, R.id.upload_status));
        View oldest = row(activity, 1);
        assertEquals(app.getString(R.string.upload_status) + app.getString(R.string.ok), text(oldest, R.id.upload_status));
        // The time is set when the entry is added, so it is recovered by stripping the label
        // prefix rather than predicted.
        String time = text(oldest, R.id.upload_time).substring(app.getString(R.string.upload_time).length());

        // Sharing starts a chooser that wraps an ACTION_SEND intent.
        oldest.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text reads "CIRK upload <id> at <time>: <status>", while the subject leaves out the
        // time and status.
        assertEquals("CIRK upload first-upload at " + time + ": OK", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("CIRK upload first-upload", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void recycledRowShowsOnlyItsOwnDetailsAndShare() {
        UploadLogActivity activity = Robolectric.buildActivity(UploadLogActivity.class).setup().get();
        // Entry 0 copies the placeholder: an N/A id, a null result and an N/A time.
        UploadListAdapter adapter = new UploadListAdapter(new UploadEntry[] {
                new UploadEntry("N/A", null, "N/A"), new UploadEntry("an-upload", true, "noon")}, activity);
        UploadListAdapter.ViewHolder holder = adapter.onCreateViewHolder(activity.findViewById(R.id.log_list), 0);
        // Binding the placeholder, then a real entry, then the placeholder again on one holder
        // checks that each bind sets visibility and the share action itself.
        adapter.onBindViewHolder(holder, 0);
        // After the real entry is bound, both fields hidden by the placeholder must be visible
        // again.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.upload_id).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.upload_time).getVisibility());
        adapter.onBindViewHolder(holder, 0);
        // Share on a placeholder row starts nothing, even though this holder was last bound to a
        // shareable entry.
        holder.itemView.findViewById(R.id.share_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The text must match exactly, so any change to the version name or its prefix breaks this
        // test.
        assertEquals("Version 1.3.305-playstore",
                ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
    }

    @Test
    public void menuOpensTheLogAndAbout() {
        ProcessActivity activity = Robolectric.buildActivity(ProcessActivity.class).setup().get();
        // getNextStartedActivity consumes each intent, so the second check sees only the about
        // launch.
        shadowOf(activity).clickMenuItem(R.id.action_log);
        assertEquals(UploadLogActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the crash screen as the crash handler would, confirms its dialog and returns once
     * pending main-thread work has run.
     */
    private ExceptionActivity crash() {
        // Resolving before setClassName checks that the manifest sends the CATCH_LOG action in
        // this package to ExceptionActivity.
        Intent intent = new Intent("dk.alvivia.cirk.CATCH_LOG").setPackage(app.getPackageName());
        assertEquals(ExceptionActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // CRASH_STRING carries the trace text that ends up in the log file.
        intent.putExtra("CRASH_STRING", "java.lang.IllegalStateException: boom");
        intent.setClassName(app, ExceptionActivity.class.getName());
        ExceptionActivity activity = Robolectric.buildActivity(ExceptionActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the positive-button handler, and anything it posts, run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns null when the folder does not exist, which the denied-permission case relies on.
     */
    private static File[] crashLogs() {
        return new File(Environment.getExternalStorageDirectory(), "cirk/logs").listFiles();
    }

    @Test
    public void crashYesWritesTheLog() throws Exception {
        // With storage granted in advance, the positive button writes the log without a permission
        // request.
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ExceptionActivity activity = crash();
        assertTrue(activity.isFinishing());
        File[] logs = crashLogs();
        assertEquals(1, logs.length);
        // The name is crash_ followed by digits, underscores and dashes, then .log; the exact
        // timestamp is not checked.
        assertTrue(logs[0].getName().matches("crash_[0-9_-]+\\.log"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        // The log holds a marker line, a blank line and then the crash string verbatim.
        assertTrue(log, log.contains("CRASH START ====================\n\njava.lang.IllegalStateException: boom\n"));
    }

    @Test
    public void crashAsksForStorageFirstAndWritesOnlyWhenGranted() {
        // Storage is not granted, so confirming requests both storage permissions instead of
        // writing.
        ExceptionActivity activity = crash();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Write is granted and read denied: no log is written, but the activity still finishes.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, -1});
        assertNull(crashLogs());
        assertTrue(activity.isFinishing());
        // A second answer with both permissions granted writes exactly one log.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        assertEquals(1, crashLogs().length);
    }
}
