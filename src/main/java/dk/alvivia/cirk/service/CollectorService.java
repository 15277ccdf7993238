/*
 * Carries out one collection run per service instance. onStartCommand starts a worker thread that
 * runs each collector in turn under a fresh run id. The worker writes each document either into
 * data.zip or as a separate file in a cache directory named after the run id, then uploads the
 * zip, the separate documents and the collectors' extra files. Cancellation is a volatile flag set
 * by a local broadcast on the main thread and checked by the worker between steps. After a done,
 * cancelled or failed outcome, the directory is emptied, the outcome is logged in UploadDatabase,
 * a final status goes out and the service stops itself.
 */
package dk.alvivia.cirk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import dk.alvivia.cirk.R;
import dk.alvivia.cirk.api.CIRKApi;
import dk.alvivia.cirk.api.CirkUploader;
import dk.alvivia.cirk.api.UploadCallback;
import dk.alvivia.cirk.api.UploadFailedException;
import dk.alvivia.cirk.collectors.ApplicationCollector;
import dk.alvivia.cirk.collectors.BrowserCollector;
import dk.alvivia.cirk.collectors.CollectedFile;
import dk.alvivia.cirk.collectors.DataCollector;
import dk.alvivia.cirk.collectors.DeviceInfoCollector;
import dk.alvivia.cirk.collectors.MetaCollector;
import dk.alvivia.cirk.collectors.RunningAppsCollector;
import dk.alvivia.cirk.sqlite.UploadDatabase;
import dk.alvivia.cirk.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import static dk.alvivia.cirk.constants.Constants.PREF_NAME;
import static dk.alvivia.cirk.constants.Constants.PREF_PROVIDER;
import static dk.alvivia.cirk.constants.Constants.PREF_START_CODE;

/**
 * Runs the collectors, zips their documents, and uploads the zip, the documents kept out of it
 * and the collectors' extra files, encrypted through CirkUploader. The work runs on a thread of
 * its own, since the uploads block. The run screen gets each step as a local ACTION_STATUS
 * broadcast and cancels the run with a local ACTION_CANCEL broadcast.
 */
public class CollectorService extends Service {
    private static final String TAG = CollectorService.class.getSimpleName();

    public static final String ACTION_STATUS = "dk.alvivia.cirk.RUN_STATUS";
    public static final String ACTION_CANCEL = "dk.alvivia.cirk.RUN_CANCEL";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_STAGE = "stage";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_CIRK_ID = "cirk_id";

    /**
     * These values go in EXTRA_STATE; RunFragment treats 0 and 1 as a run still going and every
     * other value as its end.
     */
    public static final int STATE_COLLECTING = 0;
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_CANCELLED = 4;

    /**
     * Certificate name to signing certificate, loaded from res/raw/whitelist.json. Null until
     * loaded.
     */
    private static Map<String, Signature> sWhiteList;

    /**
     * Written by the receiver on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean mCancelled = false;
    /**
     * Set once and never cleared, so each service instance runs at most one collection.
     */
    private Thread mWorker;

    private final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Run cancelled by the user");
            mCancelled = true;
        }
    };

    public static Map<String, Signature> getWhiteListSignatures() {
        return sWhiteList;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded each time the service is created. A failed load leaves sWhiteList holding
        // whatever an earlier load stored.
        loadWhiteList();
        LocalBroadcastManager.getInstance(this).registerReceiver(mCancelReceiver, new IntentFilter(ACTION_CANCEL));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One run at a time; a second start while it runs changes nothing.
        if (mWorker == null) {
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runCollection();
                }
            }, TAG);
            mWorker.start();
        }
        // With START_NOT_STICKY, if the system kills the process mid-run, the service is not
        // recreated and that run is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loadWhiteList() {
        try {
            InputStream in = getResources().openRawResource(R.raw.whitelist);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int i;
            // read returns -1 at the end of the resource, which ends the loop.
            while ((i = in.read(buffer)) > 0) {
                out.write(buffer, 0, i);
            }
            in.close();
            // Each entry names a certificate and holds it hex encoded, as Signature takes it
            JSONObject json = new JSONObject(new String(out.toByteArray(), Charset.forName("UTF-8")));
            Map<String, Signature> whiteList = new HashMap<>();
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                String name = names.next();
                whiteList.put(name, new Signature(json.getString(name)));
            }
            // The map is published only after every entry has parsed, so a missing resource, bad
            // JSON or a bad hex string never leaves a partial list.
            sWhiteList = whiteList;
        } catch (Exception e) {
            Log.e(TAG, "Could not load the whitelist");
            Log.logException(TAG, e);
        }
    }

    private void runCollection() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String provider = prefs.getString(PREF_PROVIDER, null);
        String startCode = prefs.getString(PREF_START_CODE, null);
        // The run id names the cache directory, goes to each collector as its tag and to
        // CirkUploader, and is sent with every status broadcast.
        String cirkId = UUID.randomUUID().toString();
        Log.i(TAG, "Starting run " + cirkId);

        File dir = new File(getCacheDir(), cirkId);
        int state;
        try {
            state = collectAndUpload(new CirkUploader(provider, cirkId), provider, startCode, cirkId, dir);
        } catch (UploadFailedException | IOException e) {
            Log.e(TAG, "Run " + cirkId + " failed");
            Log.logException(TAG, e);
            state = STATE_FAILED;
        }
        // Files are deleted before the directory because File.delete removes a directory only when
        // it is empty; only files directly inside it are removed.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
        UploadDatabase database = new UploadDatabase(this);
        // Only STATE_DONE is logged as success; cancelled and failed runs are both logged as not
        // successful.
        database.addUpload(cirkId, state == STATE_DONE);
        database.close();
        // Sent after the log entry is written, with progress 100 and no stage, so the screen
        // learns of the end only once the run is logged.
        sendStatus(state, null, 100, cirkId);
        stopSelf();
    }

    /**
     * @return STATE_DONE, or STATE_CANCELLED when the user cancelled before one of the steps
     */
    private int collectAndUpload(CirkUploader uploader, String provider, String startCode, final String cirkId, File dir)
            throws UploadFailedException, IOException {
        DataCollector[] collectors = {
                new MetaCollector(),
                new DeviceInfoCollector(),
                new ApplicationCollector(),
                new RunningAppsCollector(),
                new BrowserCollector()
        };
        // This is the offset in effect now, in minutes. getOffset gives milliseconds including
        // daylight time, so UTC+1 in summer time gives 7200000 / 60000 = 120.
        long tzBias = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        dir.mkdirs();
        File zipFile = new File(dir, "data.zip");
        List<File> documents = new ArrayList<>();
        List<DataCollector> collected = new ArrayList<>();

        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        for (DataCollector collector : collectors) {
            if (mCancelled) {
                // The zip is closed before cancelling so its file is released; nothing has been
                // uploaded yet, so the uploader is only told the run was cancelled.
                zip.close();
                return cancel(uploader);
            }
            // Run info is given before canCollect is asked; the start code goes in as uid and the
            // run id as tag.
            collector.setRunInfo(provider, startCode, cirkId, tzBias);
            if (!collector.canCollect(this)) {
                continue;
            }
            sendStatus(STATE_COLLECTING, collector.getName(), 0, cirkId);
            String data;
            try {
                // A collector that throws is logged and skipped, and it is left out of collected,
                // so its extra files are not uploaded; the run goes on.
                data = collector.collect(this);
            } catch (Exception e) {
                Log.e(TAG, "Collector " + collector.getName() + " failed");
                Log.logException(TAG, e);
                continue;
            }
            // Added before the null check, so a collector with no document still gets its extra
            // files uploaded.
            collected.add(collector);
            if (data == null) {
                continue;
            }
            byte[] bytes = data.getBytes(Charset.forName("UTF-8"));
            String name = collector.getName() + ".json";
            // Documents for the zip become entries named like Applications.json. The others are
            // written to the run directory and uploaded separately under the same name.
            if (collector.providesZip()) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(bytes);
                zip.closeEntry();
            } else {
                File document = new File(dir, name);
                FileOutputStream out = new FileOutputStream(document);
                out.write(bytes);
                out.close();
                documents.add(document);
            }
        }
        zip.close();

        List<CollectedFile> uploads = new ArrayList<>();
        // The zip is uploaded first, then the separate documents in collector order, then the
        // extra files in collector order. The zip is uploaded even when it holds no entry.
        uploads.add(new CollectedFile(zipFile.getName(), zipFile.getPath(), zipFile.getName()));
        for (File document : documents) {
            uploads.add(new CollectedFile(document.getName(), document.getPath(), document.getName()));
        }
        for (DataCollector collector : collected) {
            CollectedFile[] extraFiles = collector.getExtraFiles(this);
            if (extraFiles != null) {
                for (CollectedFile file : extraFiles) {
                    uploads.add(file);
                }
            }
        }

        // Cancel is checked before each file, so a file already being sent finishes first.
        for (final CollectedFile file : uploads) {
            if (mCancelled) {
                return cancel(uploader);
            }
            sendStatus(STATE_UPLOADING, file.getFileName(), 0, cirkId);
            uploader.uploadFile(this, file.getFileName(), new File(file.getFullPath()), null, new UploadCallback() {
                @Override
                public void onUploadProgress(int percentage) {
                    // Each upload starts at progress 0, and this callback rebroadcasts its
                    // percentage under the same file name.
                    sendStatus(STATE_UPLOADING, file.getFileName(), percentage, cirkId);
                }
            });
        }
        // Reached only when every upload returned without an exception; an UploadFailedException
        // from any call propagates to runCollection, which records the run as failed.
        uploader.completeUpload(CIRKApi.UPLOADSTATUS_DONE);
        return STATE_DONE;
    }

    private int cancel(CirkUploader uploader) throws UploadFailedException {
        // The uploader is told of the cancellation; if that call throws, runCollection records the
        // run as failed instead.
        uploader.completeUpload(CIRKApi.UPLOADSTATUS_CANCELLED);
        return STATE_CANCELLED;
    }

    private void sendStatus(int state, String stage, int progress, String cirkId) {
        Intent intent = new Intent(ACTION_STATUS);
        intent.putExtra(EXTRA_STATE, state);
        // stage is null in the final broadcast, and RunFragment ignores it for end states.
        intent.putExtra(EXTRA_STAGE, stage);
        intent.putExtra(EXTRA_PROGRESS, progress);
        intent.putExtra(EXTRA_CIRK_ID, cirkId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
