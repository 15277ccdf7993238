/*
 * Holds the shared-preferences file name and keys that the setup fragments read and write, plus
 * the permission lists the app asks for. getRequiredPermissions builds its list at call time
 * because one entry depends on the API level.
 */
package dk.alvivia.cirk.constants;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;

public class Constants {

    // Preference file name
    public static final String PREF_NAME = "CIRK_PREF";

    // User preferences
    public static final String PREF_USER_COMMENT = "PREF_USER_COMMENT";
    /**
     * Written together with PREF_EULA_LINK and PREF_START_CODE once the server accepts a start
     * code.
     */
    public static final String PREF_PROVIDER = "PREF_PROVIDER";
    /**
     * Rewritten each time the EULA checkbox toggles, so it holds the latest state.
     */
    public static final String PREF_EULA_ACCEPT = "PREF_EULA_ACCEPT";
    public static final String PREF_EULA_LINK = "PREF_EULA_LINK";
    public static final String PREF_USER_EMAIL = "PREF_USER_EMAIL";
    public static final String PREF_USER_NAME = "PREF_USER_NAME";
    public static final String PREF_USER_REF = "PREF_USER_REF";
    /**
     * Set to true when the about screen's OK button is pressed.
     */
    public static final String PREF_ABOUT_SEEN = "PREF_ABOUT_SEEN";
    /**
     * Read back to prefill the start code field on the next visit.
     */
    public static final String PREF_START_CODE = "PREF_START_CODE";

    // Permissions
    public static final String[] NEEDED_CRASH_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * READ_EXTERNAL_STORAGE exists only from API 16 (JELLY_BEAN), so it is added only there; each
     * call returns a new array.
     */
    public static String[] getRequiredPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        return permissions.toArray(new String[0]);
    }

    public static final int API_RETRY_MAX = 10;

    public static final int JSON_INDENT = 4;

}
