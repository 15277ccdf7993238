/*
 * Holds one upload row as read by UploadDatabase.getUploads: the upload id, whether it succeeded,
 * and the stored time text, all set only in the constructor.
 */
package dk.alvivia.cirk.sqlite;

public class UploadEntry {

    private String mId;
    private Boolean mStatus;
    private String mTime;

    public UploadEntry(String id, Boolean status, String time) {
        this.mId = id;
        this.mStatus = status;
        this.mTime = time;
    }

    public String getId() { return mId; }

    public Boolean getStatus() {
        return mStatus;
    }

    public String getTime() {
        return mTime;
    }
}
