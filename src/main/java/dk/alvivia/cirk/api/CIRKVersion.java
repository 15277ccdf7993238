package dk.alvivia.cirk.api;

/**
 * A class we use to handle the jSON response from the check version call, holding the version string.
 */
public class CIRKVersion {
    /**
     * Filled by Gson from the version field of latest-version.
     */
    public String version;
}
