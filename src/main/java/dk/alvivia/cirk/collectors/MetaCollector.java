package dk.alvivia.cirk.collectors;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import dk.alvivia.cirk.collectors.utils.Hashing;
import dk.alvivia.cirk.utils.Log;
import dk.alvivia.cirk.utils.Permissions;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static dk.alvivia.cirk.constants.Constants.JSON_INDENT;
import static dk.alvivia.cirk.constants.Constants.PREF_NAME;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_COMMENT;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_EMAIL;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_NAME;
import static dk.alvivia.cirk.constants.Constants.PREF_USER_REF;

/**
 * Builds the run metadata document. It is the only collector here that keeps the values passed to
 * setRunInfo, and it returns false from providesZip.
 */
public class MetaCollector implements DataCollector {
    private static final String TAG = MetaCollector.class.getSimpleName();
    private String mProvider;
    private String mUid;
    private String mCirkId;

    /**
     * Maps each output key to the key of its value in the "CIRK_PREF" preferences. The
     * double-brace initializer creates an anonymous HashMap subclass per instance.
     */
    private Map<String, String> userInformationMap = new HashMap<String, String>() {{
        put("name", PREF_USER_NAME);
        put("email", PREF_USER_EMAIL);
        put("ref_no", PREF_USER_REF);
        put("comment", PREF_USER_COMMENT);
    }};


    /**
     * Set a number of run specific data which the scanner injects prior to calling the "collect" method
     * @param providerId The provider id set by the scanner
     * @param uid a unique run id
     * @param tag a tag for tracking different data associated with a particular run
     * @param tz_bias The timezone bias in minutes (not used here)
     */
    @Override
    public void setRunInfo(String providerId, String uid, String tag, long tz_bias) {
        // Must be called before collect. Otherwise these fields stay null and org.json drops the
        // matching keys.
        mProvider = providerId;
        mUid = uid;
        mCirkId = tag;

    }


    /**
     * This should return a json file that is suitable for inclusion in any data from the collects.
     */
    @SuppressLint("HardwareIds")
    @Override
    public String collect(Context c) throws JSONException {
        JSONObject meta = new JSONObject();

        // If the own-package lookup fails, the failure is logged and the version and install-time
        // keys are missing. Everything else is still collected.
        try {
            PackageInfo packageInfo = c.getPackageManager().getPackageInfo(c.getPackageName(),
                    PackageManager.GET_META_DATA);

            meta.put("applicationVersionCode", packageInfo.versionCode);

            meta.put("applicationVersionName", packageInfo.versionName);

            //Also add the installation date
            meta.put("applicationFirstInstallTime", packageInfo.firstInstallTime);

        } catch (PackageManager.NameNotFoundException e) {
            Log.logException(TAG, e);
        }

        meta.put("androidID", Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));

        meta.put("androidModel", Build.MODEL);


        // The device id is read only when READ_PHONE_STATE is granted. A SecurityException is
        // logged instead of aborting. Only the hash of the id is stored, never the raw value.
        if (Permissions.hasPermission(c, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tmg = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tmg != null) {

                try {
                    String imei = tmg.getDeviceId();

                    if (imei != null) {
                        meta.put("androidDeviceIdHash", Hashing.shaHash(imei));
                    }

                } catch (SecurityException e) {
                    Log.logException(TAG, e);
                }
            }

        }
        // getRunMetaData catches everything itself, so a failure there yields a partial "meta"
        // object rather than aborting collect.
        JSONObject obj = getRunMetaData(c);
        meta.put("meta", obj);


        try {
            JSONArray perms = Permissions.getPermissionStatusJSON(c);
            meta.put("allowed_app_permissions", perms);
        } catch (Exception e) {
            Log.e(TAG, "Unable to add permission status to results");
            Log.logException(TAG, e);
        }

        return meta.toString(JSON_INDENT);
    }

    public JSONObject getRunMetaData(Context c) {
        JSONObject obj = new JSONObject();
        // Keys are filled in order. An exception at any step leaves every later key missing.
        SharedPreferences sharedPreferences = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        PackageManager manager = c.getPackageManager();
        try {
            // Inject user data if the user has provided any

            for (String key : userInformationMap.keySet()) {
                String k = userInformationMap.get(key);

                // Only preferences the user has actually stored are copied. A stored empty string
                // is still written.
                if (sharedPreferences.contains(k)) {

                    obj.put(key, sharedPreferences.getString(k, ""));
                }
            }

            //Inject code version
            obj.put("version", manager.getPackageInfo(c.getPackageName(), PackageManager.GET_META_DATA).versionName);

            //Inject Timezone information

            TimeZone tz = TimeZone.getDefault();

            // get the daylight saving offset in milliseconds, 0 while daylight time is not in effect
            int dstOffsetInMillis = tz.inDaylightTime(new Date()) ? tz.getDSTSavings() : 0;

            // get the total offset between the timezone and GMT in MS
            int utcOffsetInMillis = tz.getRawOffset();

            // calculate tz bias offset in minutes
            int tz_bias = (utcOffsetInMillis / 1000 / 60) + (dstOffsetInMillis / 1000 / 60);

            Log.i(TAG, "Using timezone : " + tz.getDisplayName());

            // The bias is the raw offset plus the DST saving now in effect, both in minutes. For
            // example, 3,600,000 ms raw plus 3,600,000 ms saving in summer gives 60 + 60 = 120.
            obj.put("tz_bias", tz_bias);

            // org.json removes a key when it is put with a null value, so these are absent if
            // setRunInfo was never called.
            obj.put("provider_id", mProvider);
            obj.put("tag", mCirkId);
            obj.put("unique_code", mUid);

        } catch (Exception e) {
            Log.e(TAG, "Unable to generate run metadata");
            Log.logException(TAG, e);
        }

        return obj;
    }


    @Override
    public boolean canCollect(Context context) {
        return true;
    }

    @Override
    public boolean providesZip() {
        return false;
    }

    @Override
    public CollectedFile[] getExtraFiles(Context context) {
        return null;
    }

    @Override
    public String getName() {
        return "meta";
    }


}
