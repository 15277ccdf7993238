/*
 * Checks runtime permissions through ActivityCompat: one method lists which of a given set are not
 * granted, one tests a single permission, and one reports each permission from
 * Constants.getRequiredPermissions as JSON.
 */
package dk.alvivia.cirk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import dk.alvivia.cirk.constants.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Permissions {
    private static final String TAG = Permissions.class.getSimpleName();

    /**
     * Returns the ungranted permissions in input order and logs each one as an error, and if all
     * are granted or the input is empty the array is empty.
     */
    public static String[] listNeededPermissions(Context ctx, String[] permissions) {
        List<String> missingPermissions = new ArrayList<>();

        for (String permission : permissions) {

            if (ActivityCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Permission not granted " + permission);
                missingPermissions.add(permission);
            }
        }

        return missingPermissions.toArray(new String[missingPermissions.size()]);
    }

    public static boolean hasPermission(Context ctx, String permission) {
        return (ActivityCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Each entry has the form permission: name, granted: true or false, one per required
     * permission in the order Constants returns them.
     */
    public static JSONArray getPermissionStatusJSON(Context ctx) throws JSONException {
        JSONArray list = new JSONArray();

        for(String permission : Constants.getRequiredPermissions()) {

            boolean hasPermission = (ActivityCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED);
            JSONObject permissionStatus = new JSONObject();
            permissionStatus.put("permission", permission);
            permissionStatus.put("granted", hasPermission);
            list.put(permissionStatus);
        }

        return list;
    }
}
