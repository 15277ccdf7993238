package dk.alvivia.cirk.collectors;

import android.content.Context;

import org.json.JSONException;

/**
 * One source of collected data. CollectorService calls setRunInfo first, then collect where
 * canCollect is true, and getExtraFiles after collect.
 */
public interface DataCollector {
	/**
	 * @return the collected JSON document, or null when there is nothing to report
	 */
	String collect(Context context) throws JSONException;

	/**
	 * @return files to upload besides the JSON document, or null for none
	 */
	CollectedFile[] getExtraFiles(Context context);

	boolean canCollect(Context context);

	/**
	 * The document is stored under this name, as name.json in the zip.
	 */
	String getName();

	void setRunInfo(String providerId, String uid, String tag, long tz_bias);

	/**
	 * True when the document goes into the zip, false when it is uploaded as a file of its own.
	 */
	boolean providesZip();
}
