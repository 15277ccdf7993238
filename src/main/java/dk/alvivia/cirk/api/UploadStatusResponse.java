package dk.alvivia.cirk.api;

/**
 * A class we use to handle the jSON response from the upload status call. Should be cancelled or
 * done.
 *
 */
public class UploadStatusResponse {
    /**
     * Filled by Gson from the status field; completeUpload reads only the HTTP code.
     */
    public String status;
}
