/*
 * Robolectric tests that run CollectorService end to end with the run screen open. Each test then
 * reads what arrived under TestSupport.UPLOADS for the run id, and what the screen and
 * UploadDatabase show. setUp stores a provider token and start code, sets an input method setting
 * and installs the app's own package, then builds RunActivity. run() starts the service and waits
 * first for the log entry, then for the screen to hide Cancel. The tests cover a full upload, a
 * cancelled run and a run whose uploads fail.
 */
package dk.alvivia.cirk;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dk.alvivia.cirk.collectors.utils.Hashing;
import dk.alvivia.cirk.constants.Constants;
import dk.alvivia.cirk.service.CollectorService;
import dk.alvivia.cirk.sqlite.UploadDatabase;
import dk.alvivia.cirk.sqlite.UploadEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The collection run against the stand-in upload service, and the run screen. */
@RunWith(RobolectricTestRunner.class)
public class CollectionRunTest {
    private Context app;
    private RunActivity runScreen;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStub();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constants.PREF_PROVIDER, TestSupport.token(TestSupport.CODE))
                .putString(Constants.PREF_START_CODE, TestSupport.CODE)
                .putString(Constants.PREF_USER_NAME, "Ada Lovelace")
                .putString(Constants.PREF_USER_EMAIL, "ada@example.org")
                .apply();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS,
                "com.android.inputmethod.latin/.LatinIME");
        TestSupport.installApp(app.getPackageName(), 0, null);
        // The screen is created before any run, so its receiver is registered for every status
        // broadcast.
        runScreen = Robolectric.buildActivity(RunActivity.class).setup().get();
    }

    private String status() {
        return ((TextView) runScreen.findViewById(R.id.runStatus)).getText().toString();
    }

    /** The service as the system creates it. */
    private static ServiceController<CollectorService> service() {
        return Robolectric.buildService(CollectorService.class).create();
    }

    /** Starts the created service as the system does, and waits until the run is logged. */
    private UploadEntry run(ServiceController<CollectorService> service, long timeoutMillis) throws Exception {
        // Flags 0 and start id 1 match a first start from the system; this launches the worker
        // thread and returns at once.
        service.startCommand(0, 1);
        final UploadDatabase database = new UploadDatabase(app);
        // runCollection writes the log entry before its final broadcast, so this wait alone does
        // not show that the screen was updated.
        TestSupport.waitFor(() -> database.getUploads().length > 0, timeoutMillis);
        // The service's thread sends the end of the run to the screen after logging it
        TestSupport.waitFor(() -> runScreen.findViewById(R.id.cancelButton).getVisibility() == View.GONE, 10000);
        return database.getUploads()[0];
    }

    private static String uploaded(String cirkId, String name) throws Exception {
        return new String(Files.readAllBytes(new File(TestSupport.UPLOADS, cirkId + "/" + name).toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void runUploadsTheCollectedDataAndShowsSuccess() throws Exception {
        // Only the app asking for SYSTEM_ALERT_WINDOW should have its apk uploaded; the notes app,
        // with only INTERNET, should not.
        TestSupport.installApp("com.example.overlay", 0, "overlay apk", Manifest.permission.SYSTEM_ALERT_WINDOW);
        TestSupport.installApp("com.example.notes", 0, "notes apk", Manifest.permission.INTERNET);

        UploadEntry entry = run(service(), 120000);

        assertTrue(entry.getStatus());
        String id = entry.getId();
        assertEquals(app.getString(R.string.run_done, id), status());
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(TestSupport.UPLOADS, id + "/data.zip"))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                names.add(e.getName());
            }
        }
        // Sorted so the check does not depend on the order in which the collectors ran.
        Collections.sort(names);
        assertEquals("[Applications.json, DeviceInfo.json, RunningApps.json]", names.toString());
        // meta.json is a document kept out of the zip, so it arrives as a file of its own.
        String meta = uploaded(id, "meta.json");
        assertTrue(meta, meta.contains("\"name\": \"Ada Lovelace\""));
        assertTrue(meta, meta.contains("\"tag\": \"" + id + "\""));
        String sha = Hashing.shaHash("overlay apk".getBytes(StandardCharsets.UTF_8));
        // The uploaded apk is named by the SHA hash of its content.
        assertEquals("overlay apk", uploaded(id, sha));
        assertFalse(new File(TestSupport.UPLOADS, id + "/" + Hashing.shaHash("notes apk".getBytes(StandardCharsets.UTF_8))).exists());
        assertEquals("done\n", uploaded(id, "upload-status"));

        UploadLogActivity log = Robolectric.buildActivity(UploadLogActivity.class).setup().get();
        RecyclerView list = log.findViewById(R.id.log_list);
        // Measure and layout make the RecyclerView create its first row, so its text can be read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(app.getString(R.string.upload_status) + app.getString(R.string.ok),
                ((TextView) list.getChildAt(0).findViewById(R.id.upload_status)).getText().toString());
    }

    @Test
    public void cancelStopsTheRunAndSendsCancelled() throws Exception {
        Button cancel = runScreen.findViewById(R.id.cancelButton);
        // Created first, so that it hears the cancel, and started after it
        ServiceController<CollectorService> service = service();
        // The click's broadcast is delivered when the main looper runs, which sets the flag before
        // the start. The worker then cancels before its first collector.
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancel.isEnabled());
        UploadEntry entry = run(service, 60000);
        assertFalse(entry.getStatus());
        assertEquals(app.getString(R.string.run_cancelled), status());
        assertEquals("cancelled\n", uploaded(entry.getId(), "upload-status"));
        // The run was cancelled before the zip upload, so data.zip was never uploaded.
        assertFalse(new File(TestSupport.UPLOADS, entry.getId() + "/data.zip").exists());
    }

    @Test
    public void failedUploadsEndInFailureLoggedAsError() throws Exception {
        app.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constants.PREF_PROVIDER, "not-a-token").apply();
        // CirkUploader tries each call ten times, with pauses of up to 30 s between them
        UploadEntry entry = run(service(), 400000);
        assertFalse(entry.getStatus());
        assertEquals(app.getString(R.string.run_failed), status());
    }
}
