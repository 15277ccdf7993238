/*
 * Turns an installed package's PackageInfo into a JSON description: version fields, permissions,
 * broadcast receivers, services, application details with a PNG icon, and signing certificates.
 * parsePackage is the entry point. It calls the private parse helpers in turn and puts each result
 * under its own key. The receiver and service helpers query PackageManager again by package name,
 * so they do not depend on the flags the caller used. The permission and certificate helpers read
 * the PackageInfo exactly as given. getBroadcastReceivers stands apart: it asks the platform which
 * receivers answer a fixed list of actions and keeps only this package's.
 */
package dk.alvivia.cirk.collectors.utils;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.util.Base64;

import dk.alvivia.cirk.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageParser {
    private static String TAG = PackageParser.class.getCanonicalName();
    /**
     * Broadcast actions that getBroadcastReceivers checks one at a time; each entry adds one
     * system-wide queryBroadcastReceivers call per package.
     */
    private static String[] mIntents = {
            "android.app.action.DEVICE_ADMIN_ENABLED",
            "android.accessibilityservice.AccessibilityService",
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.USER_PRESENT",
            "android.intent.action.INSTALL_PACKAGE",
            "android.intent.action.UNINSTALL_PACKAGE",
            "android.intent.action.AIRPLANE_MODE"
    };

    /**
     * Derives the upload name from the package name alone, e.g. "com.example.app" gives
     * "com.example.app.apk".
     */
    public static String getUploadFileName(ApplicationInfo info) {
        return String.format(Locale.ENGLISH, "%s.apk", info.packageName);
    }

    /**
     * Expects pi to carry permissions, requested permissions and signatures, which PackageManager
     * fills only when asked with the matching GET_ flags; without the permission flags both lists
     * are absent and "permissions" comes out empty. org.json removes a key whose value is null, so
     * a missing versionName leaves no "versionName" entry.
     */
    public static JSONObject parsePackage(PackageManager pm, PackageInfo pi) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("versionName", pi.versionName);
        json.put("versionCode", pi.versionCode);
        json.put("firstInstallTime", pi.firstInstallTime);
        json.put("permissions", parsePermissions(pm, pi));
        json.put("providedIntents", parseIntentFilters(pm, pi));
        json.put("services", parseServices(pm, pi));
        json.put("applicationInfo", parseApplicationInfo(pm, pi.applicationInfo));
        json.put("certificate", parseSignature(pi.signatures));

        return json;
    }

    /**
     * Parses the bytes as one X.509 certificate; malformed input raises CertificateException to
     * the caller.
     */
    public static X509Certificate getCertFromByteArray(byte[] certificate)
            throws CertificateException, IOException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(certificate);
        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
        in.close();
        return cert;
    }

    /**
     * Emits one object per signature. The raw Base64 and the hash are computed first, but the
     * object joins the array only after the certificate parses, so a signature that fails to parse
     * is logged and leaves no entry at all. NO_WRAP keeps each Base64 value on one line.
     */
    private static Object parseSignature(Signature[] signatures) throws JSONException {
        JSONArray jsarr = new JSONArray();

        for (Signature sig : signatures) {
            JSONObject json = new JSONObject();

            byte[] sigbytes = sig.toByteArray();
            json.put("rawCertificate", Base64.encodeToString(sigbytes, Base64.NO_WRAP));
            json.put("SHA256", Hashing.shaHash(sigbytes));
            try {
                X509Certificate cert = getCertFromByteArray(sigbytes);

                json.put("signature",
                        Base64.encodeToString(cert.getSignature(), Base64.NO_WRAP));
                json.put("subject", cert.getSubjectX500Principal().getName());
                json.put("issuer", cert.getIssuerX500Principal().getName());
                json.put("publicKey",
                        Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP));
                // Date.toString gives a formatted date string, unlike firstInstallTime, which is
                // epoch milliseconds.
                json.put("notBefore", cert.getNotBefore().toString());
                json.put("notAfter", cert.getNotAfter().toString());
                json.put("signatureAlgorithm", cert.getSigAlgName());

                jsarr.put(json);
            } catch (CertificateException e) {
                Log.logException(TAG, e);
            } catch (IOException e) {
                Log.logException(TAG, e);
            }
        }

        return jsarr;
    }

    /**
     * The "sourceDir" key carries publicSourceDir rather than sourceDir. minSdkVersion exists on
     * ApplicationInfo only from API 24 (N), so older devices omit that key.
     */
    private static Object parseApplicationInfo(PackageManager pm, ApplicationInfo appInfo)
            throws JSONException {
        JSONObject json = new JSONObject();

        json.put("name", appInfo.name);
        json.put("backupAgentName", appInfo.backupAgentName);

        json.put("label", pm.getApplicationLabel(appInfo));
        json.put("className", appInfo.className);
        json.put("packageName", appInfo.packageName);
        json.put("sourceDir", appInfo.publicSourceDir);
        json.put("enabled", appInfo.enabled);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            json.put("minSdkVersion", appInfo.minSdkVersion);
        }

        json.put("uid", appInfo.uid);

        // loadUnbadgedIcon exists only from API 22 (LOLLIPOP_MR1), so older devices get no icon.
        // Only bitmap and vector drawables become a PNG; any other drawable type leaves "iconPng"
        // out. PNG is lossless, so the quality argument 100 has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Save the icon
            Drawable iconDrawable = appInfo.loadUnbadgedIcon(pm);
            if (iconDrawable != null) {
                Bitmap bitmap;
                if (iconDrawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) iconDrawable;
                    bitmap = bitmapDrawable.getBitmap();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    json.put("iconPng", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                } else if (iconDrawable instanceof VectorDrawable) {
                    VectorDrawable vectorDrawable = (VectorDrawable) iconDrawable;
                    // A vector has no pixels of its own, so it is drawn at its intrinsic size onto
                    // an ARGB_8888 bitmap before compressing; setBounds makes the drawing fill
                    // that canvas.
                    bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                                                 vectorDrawable.getIntrinsicHeight(),
                                                 Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    vectorDrawable.draw(canvas);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    json.put("iconPng", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                }
            }
        }
        return json;
    }

    /**
     * Re-fetches the package with GET_RECEIVERS and GET_INTENT_FILTERS, so the result does not
     * depend on how the caller's PackageInfo was fetched. Each receiver gives its name,
     * targetActivity and parentActivityName. Any exception, such as the package no longer
     * existing, is logged, and the array built so far is returned instead of failing parsePackage.
     */
    private static Object parseIntentFilters(PackageManager pm, PackageInfo packageInfo) {
        JSONArray jsonArray = new JSONArray();
        try {
            packageInfo =
                    pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_RECEIVERS |
                                                               PackageManager.GET_INTENT_FILTERS);
            if (packageInfo.receivers != null) {
                for (ActivityInfo info : packageInfo.receivers) {
                    JSONObject json = new JSONObject();

                    json.put("name", info.name);
                    json.put("target", info.targetActivity);
                    json.put("parent", info.parentActivityName);

                    jsonArray.put(json);
                }
            }
        }
        catch (Exception e) {
            Log.logException(TAG, e);
        }
        return jsonArray;
    }

    /**
     * Uses the same re-fetch pattern with GET_SERVICES: one object per service with its name and
     * exported flag. Failures are logged and return the array built so far.
     */
    private static Object parseServices(PackageManager pm, PackageInfo packageInfo) {
        JSONArray jsonArray = new JSONArray();
        try {
            packageInfo =
                    pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_SERVICES);
            if (packageInfo.services != null) {
                for (ServiceInfo info : packageInfo.services) {
                    JSONObject json = new JSONObject();

                    json.put("name", info.name);
                    json.put("exported", info.exported);

                    jsonArray.put(json);
                }
            }
        }
        catch (Exception e) {
            Log.logException(TAG, e);
        }
        return jsonArray;
    }

    /**
     * Builds one list in two passes. The first adds the permissions the package defines itself,
     * each marked declared and granted. The second adds every requested permission, marked
     * declared false, with protection data looked up on this device. A permission the package both
     * defines and requests therefore appears twice.
     */
    private static Object parsePermissions(PackageManager pm, PackageInfo packageInfo)
            throws JSONException {
        JSONArray jsonArray = new JSONArray();

        if (packageInfo.permissions != null) {
            for (PermissionInfo info : packageInfo.permissions) {
                JSONObject json = new JSONObject();

                json.put("name", info.name);
                json.put("protectionLevel", info.protectionLevel);
                json.put("group", info.group);
                json.put("label", info.nonLocalizedLabel);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    json.put("flags", info.flags);
                }
                json.put("granted", true);
                json.put("declared", true);

                jsonArray.put(json);
            }
        }

        if (packageInfo.requestedPermissions != null) {
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                JSONObject json = new JSONObject();

                String permission = packageInfo.requestedPermissions[i];

                json.put("name", permission);

                // requestedPermissionsFlags exists only from API 16 (JELLY_BEAN), so older devices
                // report every requested permission as granted. Otherwise, index i of the flags
                // matches index i of the names, and granted holds only when the GRANTED bit is
                // set; flags with only the REQUIRED bit give false.
                boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
                                  ((packageInfo.requestedPermissionsFlags[i] &
                                    PackageInfo.REQUESTED_PERMISSION_GRANTED) ==
                                   PackageInfo.REQUESTED_PERMISSION_GRANTED);


                // A permission unknown on this device throws NameNotFoundException; pi then stays
                // null, and the entry keeps only name, granted and declared.
                PermissionInfo pi = null;
                try {
                    pi = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                }
                catch (PackageManager.NameNotFoundException e) {
                    pi = null;
                }

                if (pi != null) {
                    // Permission is known on this device
                    json.put("protectionLevel", pi.protectionLevel);
                    json.put("group", pi.group);
                    json.put("label", pi.nonLocalizedLabel);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        json.put("flags", pi.flags);
                    }
                }

                json.put("granted", granted);
                json.put("declared", false);

                jsonArray.put(json);
            }
        }
        return jsonArray;
    }

    /**
     * Asks the platform, for each action in mIntents, which receivers accept it, and keeps those
     * whose package matches. A receiver registered for several of the actions appears once per
     * action, and "intent" tells these entries apart. From API 23 (M), MATCH_ALL asks the platform
     * not to filter the results; earlier versions pass no flags. Each query spans all packages, so
     * one call makes seven system queries.
     */
    public static JSONArray getBroadcastReceivers(PackageInfo packageInfo, PackageManager pm)
            throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (String action : mIntents) {
            List<ResolveInfo> resolveInfo = pm.queryBroadcastReceivers(
                    new Intent(action),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    PackageManager.MATCH_ALL : 0);
            if (resolveInfo != null) {
                for (ResolveInfo resolve : resolveInfo) {
                    ActivityInfo activityInfo = resolve.activityInfo;
                    if (activityInfo.packageName.equals(packageInfo.packageName)) {
                        JSONObject json = new JSONObject();
                        json.put("name", activityInfo.name);
                        json.put("intent", action);
                        json.put("permission", activityInfo.permission);
                        json.put("exported", activityInfo.exported);
                        jsonArray.put(json);
                    }
                }
            }
        }
        return jsonArray;
    }
}
