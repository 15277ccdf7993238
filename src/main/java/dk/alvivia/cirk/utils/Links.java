/*
 * Builds HTML anchor strings for display, where getEulaLink wraps the address stored in the app's
 * preferences and getAboutLink wraps a fixed address.
 */
package dk.alvivia.cirk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import static dk.alvivia.cirk.constants.Constants.PREF_EULA_LINK;
import static dk.alvivia.cirk.constants.Constants.PREF_NAME;

public class Links {
    private static final String BASE_LINK = "<a href=\"%s\">%s</a>";

    public static String getEulaLink(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);

        String url;
        // Without a stored address the method returns an empty string instead of a link, while a
        // stored value X yields an anchor with href X and text EULA.
        if (prefs.contains(PREF_EULA_LINK)) {
            url = prefs.getString(PREF_EULA_LINK, "");

        } else {
            return "";
        }

        return String.format(BASE_LINK, url, "EULA");
    }

    public static String getAboutLink(Context ctx) {
        return String.format(BASE_LINK, "https://www.bbc.co.uk", "BBC UK");
    }
}
