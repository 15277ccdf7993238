/*
 * Robolectric tests that call each collector directly, as a run does, and check the JSON it
 * returns or the files it queues. Each test sets up the shadowed system state the collector reads,
 * such as preferences, granted permissions, secure settings, installed packages, device admins and
 * running services. The property and timezone tests change global state and restore it in finally.
 */
package dk.alvivia.cirk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import dk.alvivia.cirk.collectors.ApplicationCollector;
import dk.alvivia.cirk.collectors.CollectedFile;
import dk.alvivia.cirk.collectors.DeviceInfoCollector;
import dk.alvivia.cirk.collectors.MetaCollector;
import dk.alvivia.cirk.collectors.RunningAppsCollector;
import dk.alvivia.cirk.collectors.utils.Hashing;
import dk.alvivia.cirk.constants.Constants;
import dk.alvivia.cirk.utils.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The collectors, as a run calls them. */
@RunWith(RobolectricTestRunner.class)
public class CollectorsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * SHA hash of a string's UTF-8 bytes, the name under which an apk with that content is queued.
     */
    private static String sha(String content) {
        return Hashing.shaHash(content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void metaHoldsRunInfoStoredDetailsAndPermissions() throws Exception {
        app.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constants.PREF_USER_NAME, "Ada").putString(Constants.PREF_USER_COMMENT, "").apply();
        // Only this one permission is granted, so it alone should report granted true among the
        // three listed.
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MetaCollector collector = new MetaCollector();
        // These arguments land in meta as provider_id, unique_code and tag.
        collector.setRunInfo("token-1", "CODE1234", "cirk-1", 60);
        JSONObject meta = new JSONObject(collector.collect(app));

        JSONObject run = meta.getJSONObject("meta");
        assertEquals("Ada", run.getString("name"));
        // A stored empty comment appears as an empty string, while the email and reference, never
        // stored, are left out.
        assertEquals("", run.getString("comment"));
        assertFalse(run.has("email"));
        assertFalse(run.has("ref_no"));
        assertEquals("token-1", run.getString("provider_id"));
        assertEquals("CODE1234", run.getString("unique_code"));
        assertEquals("cirk-1", run.getString("tag"));
        JSONArray permissions = meta.getJSONArray("allowed_app_permissions");
        assertEquals(3, permissions.length());
        for (int i = 0; i < permissions.length(); i++) {
            JSONObject p = permissions.getJSONObject(i);
            assertEquals(p.getString("permission").equals(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    p.getBoolean("granted"));
        }
    }

    @Test
    public void deviceInfoReadsBootStateAndPropertiesFromGetprop() throws Exception {
        JSONObject unset = new JSONObject(new DeviceInfoCollector().collect(app));
        // With ENABLED_INPUT_METHODS unset, the list is empty rather than missing.
        assertEquals(0, unset.getJSONObject("settings").getJSONArray("enabledInputMethods").length());
        // Entries are separated by colons, so this value yields two input methods.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, "a/.A:b/.B");
        JSONObject info = new JSONObject(new DeviceInfoCollector().collect(app));
        // These values come from the test environment's system properties.
        assertEquals("green", info.getString("verifiedBootState"));
        assertEquals("enforcing", info.getString("verityMode"));
        assertEquals("1", info.getString("flashLocked"));
        assertEquals(2, info.getJSONObject("settings").getJSONArray("enabledInputMethods").length());
        JSONObject properties = info.getJSONObject("properties");
        assertEquals("CIRK stand-in", properties.getString("ro.product.model"));
        // A property set to nothing is kept, with an empty value.
        assertEquals("", properties.getString("ro.boot.empty"));
        // A line whose value holds a colon does not split in two and is left out
        assertFalse(properties.has("ro.build.fingerprint"));
        assertTrue(Properties.getProp("ro.build.fingerprint", "none").contains(":"));
        // getProp returns the given default for an absent key.
        assertEquals("none", Properties.getProp("ro.no.such.key", "none"));
    }

    @Test
    public void propertyDumpLargerThanThePipeIsReadWhole() throws Exception {
        Path file = Paths.get("/system/build.prop");
        byte[] original = Files.readAllBytes(file);
        StringBuilder more = new StringBuilder();
        // Each line is 18 bytes plus two copies of its index digits, so the 3000 lines add 54000 +
        // 2 × 10890 = 75780 bytes. That is more than the 64 KiB a Linux pipe buffers by default.
        for (int i = 0; i < 3000; i++) {
            more.append("ro.test.key").append(i).append("=value").append(i).append('\n');
        }
        try {
            Files.write(file, more.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            // Runs on a daemon thread with a 60 s limit, so a stalled read fails the test with a
            // timeout instead of hanging the suite.
            FutureTask<Map<String, String>> all = new FutureTask<>(Properties::getProperties);
            Thread reader = new Thread(all);
            reader.setDaemon(true);
            reader.start();
            Map<String, String> properties = all.get(60, TimeUnit.SECONDS);
            assertEquals("value2999", properties.get("ro.test.key2999"));
            assertEquals("CIRK stand-in", properties.get("ro.product.model"));
        } finally {
            // Restores the property file so other tests see the original properties.
            Files.write(file, original);
        }
    }

    @Test
    public void timezoneBiasIsTheOffsetInEffectNow() {
        TimeZone before = TimeZone.getDefault();
        try {
            // Outside a few weeks about April and October, one of the two is out of daylight time
            for (String zone : new String[] {"Europe/Copenhagen", "Australia/Sydney"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                // Minutes east of UTC now: 60 or 120 for Copenhagen, 600 or 660 for Sydney.
                int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
                assertEquals(zone, offset, new MetaCollector().getRunMetaData(app).optInt("tz_bias"));
            }
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void applicationsQueueAdminAndOverlayApks() throws Exception {
        TestSupport.installApp(app.getPackageName(), 0, null);
        // A system app that is an active device admin, set below, is expected to be queued.
        TestSupport.installApp("com.example.admin", ApplicationInfo.FLAG_SYSTEM, "admin apk");
        TestSupport.installApp("com.example.overlay", 0, "overlay apk", Manifest.permission.SYSTEM_ALERT_WINDOW);
        // An updated system app with the overlay permission is expected not to be queued, unlike
        // the non-system overlay app.
        TestSupport.installApp("com.example.system", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, "system apk",
                Manifest.permission.SYSTEM_ALERT_WINDOW);
        TestSupport.installApp("com.example.plain", 0, "plain apk", Manifest.permission.INTERNET);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName("com.example.admin", "com.example.admin.Receiver"));

        ApplicationCollector collector = new ApplicationCollector();
        JSONObject apps = new JSONObject(collector.collect(app));
        CollectedFile[] files = collector.getExtraFiles(app);

        assertEquals(2, files.length);
        // Queued files are named by content hash and streamed as the package name plus .apk, with
        // the admin app first and then the overlay app.
        assertEquals(sha("admin apk"), files[0].getFileName());
        assertEquals("com.example.admin.apk", files[0].getStreamName());
        assertEquals(sha("overlay apk"), files[1].getFileName());
        assertEquals("com.example.overlay.apk", files[1].getStreamName());
        JSONObject overlay = apps.getJSONObject("com.example.overlay");
        assertTrue(overlay.getBoolean("apkUploaded"));
        assertEquals(sha("overlay apk"), overlay.getString("apkFileName"));
        assertEquals(sha("overlay apk"), overlay.getString("apkSHA256"));
        // broadcastReceivers is expected to be a JSON array.
        assertTrue(overlay.get("broadcastReceivers") instanceof JSONArray);
        assertFalse(apps.getJSONObject("com.example.system").getBoolean("apkUploaded"));
        assertFalse(apps.getJSONObject("com.example.plain").getBoolean("apkUploaded"));
    }

    @Test
    public void runningAppsListsServices() throws Exception {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName("com.example.spy", "com.example.spy.Listener");
        service.process = "com.example.spy";
        // The shadowed ActivityManager reports exactly this one running service.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(service));
        JSONObject running = new JSONObject(new RunningAppsCollector().collect(app));
        JSONObject listed = running.getJSONArray("runningServices").getJSONObject(0);
        // Each listed entry carries the component's class and package.
        assertEquals("com.example.spy.Listener", listed.getString("serviceClass"));
        assertEquals("com.example.spy", listed.getString("servicePackage"));
    }
}
