package dk.alvivia.cirk.api;

/**
 *   Callback interface used when uploading file data is in progress and upload progress is updated
 */
public interface UploadCallback {
    /**
     * An int from 0 upward, reported only when a full part is sent, not for the tail.
     */
    void onUploadProgress(int percentage);
}
