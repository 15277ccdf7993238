/*
 * Builds one indented JSON text describing the device: OS version fields, boot-state properties
 * from API 23 (M) on, the Android ID, hardware identifiers, the kernel version, a nested object of
 * security-related settings and a nested object holding every entry Properties.getProperties
 * returns. collect fills the top-level object, then calls collectSettings and collectProperties
 * for the two nested objects. Inside the helpers a JSON error on one field is logged and that
 * field skipped, so the rest of the object is kept. The other interface methods take no part in
 * building the output.
 */
package dk.alvivia.cirk.collectors;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import dk.alvivia.cirk.utils.Log;
import dk.alvivia.cirk.utils.Properties;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static dk.alvivia.cirk.constants.Constants.JSON_INDENT;

public class DeviceInfoCollector implements DataCollector {

    private static final String TAG = MetaCollector.class.getSimpleName();

    @Override
    public String collect(Context context) throws JSONException {

        JSONObject root = new JSONObject();
        // The relevant android version - of the os
        root.put("androidVersion", Build.VERSION.RELEASE);
        root.put("androidCodename", Build.VERSION.CODENAME);
        root.put("androidIncremental", Build.VERSION.INCREMENTAL);
        root.put("androidSdk", Build.VERSION.SDK_INT);
        root.put("androidCodename", Build.VERSION.CODENAME);

        // These fields are added only on API 23 and up, so on older devices the keys are missing
        // from the JSON rather than null. Each getProp call passes "unknown" as its second
        // argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            root.put("androidSecurityPatch", Build.VERSION.SECURITY_PATCH);
            root.put("androidbaseOS", Build.VERSION.BASE_OS);
            root.put("verifiedBootState", Properties.getProp("ro.boot.verifiedbootstate", "unknown"));
            root.put("verityMode", Properties.getProp("ro.boot.veritymode", "unknown"));
            root.put("flashLocked", Properties.getProp("ro.boot.flash.locked", "unknown"));
        }

        root.put("androidID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        root.put("androidModel", Build.MODEL);
        root.put("androidBoard", Build.BOARD);
        root.put("androidBrand", Build.BRAND);
        root.put("androidDevice", Build.DEVICE);
        root.put("androidHardware", Build.HARDWARE);
        // The os.version system property holds the running kernel's version string on Android.
        root.put("androidKernel", System.getProperty("os.version"));
        root.put("settings", collectSettings(context));
        root.put("properties", collectProperties(context));

        // The indent keeps the document human-readable.
        return root.toString(JSON_INDENT);
    }

    /**
     * Copies each key/value pair from Properties.getProperties into a flat JSON object. A pair
     * that put rejects is logged and left out, and the loop goes on with the next one.
     */
    private JSONObject collectProperties(Context context) {

        JSONObject propertyJson = new JSONObject();

        Set<Map.Entry<String, String>> entries = Properties.getProperties().entrySet();

        for (Map.Entry<String, String> e : entries) {
            try {
                //Now add an entry to output:
                propertyJson.put(e.getKey(), e.getValue());
            } catch (JSONException e1) {
                Log.e(TAG, "Error processing property");
            }
        }

        return propertyJson;
    }


    /**
     * Gathers ADB, unknown-sources, developer options, accessibility services, input methods and
     * device admins into one object. Several keys moved between the Settings.Secure and
     * Settings.Global tables across API levels, so the table is chosen by SDK_INT, and a missing
     * integer setting reads as 0.
     */
    private JSONObject collectSettings(Context c) {
        JSONObject obj = new JSONObject();

        int adbEnabled;
        //Determine ADB Enabled
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Below API 17 the ADB flag is read from Settings.Secure; from API 17 on it is read
            // from Settings.Global.
            adbEnabled = Settings.Secure.getInt(c.getContentResolver(),
                    Settings.Secure.ADB_ENABLED, 0);
        } else {
            adbEnabled = Settings.Global.getInt(c.getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0);
        }

        try {
            obj.put("adbEnabled", adbEnabled);
        } catch (JSONException e) {
            Log.logException(TAG, e);
        }

        //determine whether non market apps allowed.
        int allowNonMarketApps = 0;
        // The value stays 0 below API 18; levels 18 to 20 read it from Global and 21 and up read
        // it from Secure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            allowNonMarketApps = Settings.Global.getInt(c.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            allowNonMarketApps = Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        }

        try {
            obj.put("nonMarketApps", allowNonMarketApps);
        } catch (JSONException e) {
            Log.logException(TAG, e);
        }

        //Determine Developer Settings
        int developerSettingsEnabled = 0;

        // API 16 reads the Secure key and API 17 and up the Global key; earlier levels keep 0.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            developerSettingsEnabled = Settings.Secure.getInt(c.getContentResolver(),
                    Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            developerSettingsEnabled = Settings.Global.getInt(c.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        }

        //Get android accessibility settings
        String accessibilityServices = "";

        // The lookup sits in a catch-all, so a failure leaves the empty string and the key is
        // still written below.
        try {

            accessibilityServices = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        } catch (Exception e) {
            Log.e(TAG, "Could not read active ENABLED_ACCESSIBILITY_SERVICES");
            Log.logException(TAG, e);
        }

        try {
            obj.put("devSettingsEnabled", developerSettingsEnabled);
        } catch (JSONException e) {
            Log.e(TAG, "Could not write devSettingsEnabled to meta json");
            Log.logException(TAG, e);
        }

        // If the setting is unset and getString returned null, JSONObject.put removes the key
        // instead of writing a null value.
        try {
            obj.put("accessibilityServices", accessibilityServices);
        } catch (JSONException e) {
            Log.e(TAG, "Could not write accessibilityServices to meta json");
            Log.logException(TAG, e);
        }


        String enabledInputMethods = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);

        try {
            // The stored setting is a single ':'-separated string. Each entry becomes one array
            // element in stored order; an unset setting gives an empty array.
            JSONArray inputMethods = new JSONArray(Arrays.asList(enabledInputMethods == null ? new String[0] : enabledInputMethods.split(":")));
            obj.put("enabledInputMethods", inputMethods);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Get active device admins
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // When this returns null the deviceAdmins key is left out. Otherwise the array holds one
        // package name per admin component, so two components from one package put the same name
        // in twice.
        List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();

        JSONArray a = new JSONArray();
        if (activeAdmins != null) {
            for (ComponentName c1 : activeAdmins) {
                a.put(c1.getPackageName());
            }

            try {
                obj.put("deviceAdmins", a);
            } catch (JSONException e) {
                Log.logException(TAG, e);
            }
        }


        return obj;
    }

    @Override
    public boolean canCollect(Context context) {
        return true;
    }

    @Override
    public boolean providesZip() {
        return true;
    }

    @Override
    public CollectedFile[] getExtraFiles(Context context) {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
    }

    /**
     * Run info is ignored; the output does not depend on provider, uid, tag or time zone bias.
     */
    @Override
    public void setRunInfo(String providerId, String uid, String tag, long tz_bias) {

    }

    @Override
    public String getName() {
        return "DeviceInfo";
    }

}
