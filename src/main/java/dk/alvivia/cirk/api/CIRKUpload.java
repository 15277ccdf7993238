package dk.alvivia.cirk.api;

import com.google.gson.annotations.SerializedName;

/**
 * A class we use to handle the jSON response from the request upload, where we get the upload id and encryption
 * info
 */
public class CIRKUpload {
    /**
     * Both keys are Base64 strings, decoded in encryptDataFile into the AES and HMAC keys.
     */
    @SerializedName("upload_id")
    public String uploadId;
    @SerializedName("encryption_key")
    public String encryptionKey;
    @SerializedName("mac_key")
    public String macKey;
}
