package dk.alvivia.cirk.api;

/**
 * A class we use to handle the jSON response from the provider request, where we get the user token and the
 * EULA text.
 *
 */
public class CIRKProvider {
    /**
     * The token later given to CirkUploader as userToken.
     */
    public String provider;
    public String eula;
}
