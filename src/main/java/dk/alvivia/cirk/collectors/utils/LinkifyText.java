package dk.alvivia.cirk.collectors.utils;

import android.support.annotation.NonNull;
import android.text.util.Linkify;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to extract hyperlinks from text
 */

public class LinkifyText {


    /**
     * Extract http and https links in the text using the Android default pattern matching
     *
     * @param s String containing text to extract links from
     * @return a list of found hyperlinks
     */
    public static List<String> extractWebUrls(String s) {
        return gatherLinks(s, new String[]{"http://", "https://"},
                Patterns.WEB_URL, Linkify.sUrlMatchFilter);
    }

    /**
     * Collect hyperlinks matching a pattern in a String
     *
     * @param s String containing text to extract links from
     * @param schemes Array of protocol schemes, for exapmle {"http://", "https://"}
     * @param pattern Pattern to search for
     * @param matchFilter Matchfilter
     * @return list of urls extracted from s
     */

    private static List<String>  gatherLinks(String s, String[] schemes, Pattern pattern, Linkify.MatchFilter matchFilter) {

        // Links come back in text order. Duplicates are kept.
        Matcher m = pattern.matcher(s);

        List<String> links = new ArrayList<>();

        while (m.find()) {

            int start = m.start();

            int end = m.end();

            // A null filter accepts every match.
            if (matchFilter == null || matchFilter.acceptMatch(s, start, end)) {
                links.add(makeUrl(m.group(0), schemes, m));
            }

        }
        return links;
    }

    /**
     * Adds default scheme to input url if not already present.
     *
     * @param url A url in string representation
     * @param schemes Array of protocol schemes, for exapmle {"http://", "https://"}
     * @param matcher Matcher object that finds a particular url
     * @return the url if it already starts with one of the schemes (with the scheme's capitalization fixed).
     * Otherwise return url prepended with the first scheme
     */

    private static
    @NonNull
    final String makeUrl(@NonNull String url, @NonNull String[] schemes, Matcher matcher) {

        boolean hasPrefix = false;

        for (String s : schemes) {

            if (url.regionMatches(true, 0, s, 0, s.length())) {
                hasPrefix = true;

                // Fix capitalization if necessary
                if (!url.regionMatches(false, 0, s, 0, s.length())) {
                    url = s + url.substring(s.length());
                }
                break;
            }
        }

        // With an empty schemes array the url is returned unchanged.
        if (!hasPrefix && schemes.length > 0) {
            url = schemes[0] + url;
        }

        return url;

    }
}
