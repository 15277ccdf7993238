/*
 * Reports under the name BrowserHistory but gathers nothing: collect and getExtraFiles return
 * null, canCollect and providesZip return true, and setRunInfo ignores its arguments.
 */
package dk.alvivia.cirk.collectors;

import android.content.Context;

import org.json.JSONException;

public class BrowserCollector implements DataCollector {

	@Override
	public String collect(Context context) throws JSONException {
		return null;
	}

	@Override
	public CollectedFile[] getExtraFiles(Context context) {
		return null;
	}

	@Override
	public boolean canCollect(Context context) {
		return true;
	}

	@Override
	public String getName() {
		return "BrowserHistory";
	}

	@Override
	public void setRunInfo(String devID, String identity, String server, long timeStamp) {
		//Nothing to see here.
	}

	@Override
	public boolean providesZip() {
		return true;
	}
}
