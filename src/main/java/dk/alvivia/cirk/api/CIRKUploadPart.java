package dk.alvivia.cirk.api;

/**
 * A class we use to handle the jSON response from the request upload part, where we get the upload url and
 * the offset of the part
 */
public class CIRKUploadPart {
    public String url;
    /**
     * For the first part only 0 is accepted; anything else aborts uploadFile.
     */
    public int offset;
}
