/*
 * Snapshots the running app processes and running services reported by ActivityManager into one
 * indented JSON object. Each process becomes an object with its name, pid, uid and package list
 * under runningApplications. Each service becomes an object with its process, ids, client,
 * component names, state flags and timings under runningServices. Either key is left out when
 * ActivityManager returns null for that list.
 */
package dk.alvivia.cirk.collectors;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static dk.alvivia.cirk.constants.Constants.JSON_INDENT;

public class RunningAppsCollector implements DataCollector {

    @Override
    public String collect(Context context) throws JSONException {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        JSONArray array;

        JSONObject root = new JSONObject();
        List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();

        if (pids != null) {
            array = new JSONArray();

            for (ActivityManager.RunningAppProcessInfo runningAppProcess : pids) {

                JSONObject appInfo = new JSONObject();

                appInfo.put("processName", runningAppProcess.processName);
                appInfo.put("pid", runningAppProcess.pid);
                appInfo.put("uid", runningAppProcess.uid);
                // pkgList is an array of package names; it is wrapped into a JSONArray so it nests
                // as a list.
                appInfo.put("packages", new JSONArray(Arrays.asList(runningAppProcess.pkgList)));
                array.put(appInfo);

            }

            root.put("runningApplications", array);

        }

        // The argument is the upper bound on how many services come back, so at most 10000 are
        // recorded.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(10000);

        if (services != null) {
            array = new JSONArray();

            for (ActivityManager.RunningServiceInfo runningService : services) {

                JSONObject serviceInfo = new JSONObject();
                serviceInfo.put("process", runningService.process);
                serviceInfo.put("pid", runningService.pid);
                serviceInfo.put("uid", runningService.uid);
                serviceInfo.put("clientPackage", runningService.clientPackage);
                // The service's ComponentName is split into its class and package so each has its
                // own field.
                serviceInfo.put("serviceClass", runningService.service.getClassName());
                serviceInfo.put("servicePackage", runningService.service.getPackageName());
                serviceInfo.put("foreground", runningService.foreground);
                serviceInfo.put("started", runningService.started);
                // Both times are written as the raw millisecond readings the platform supplies,
                // without conversion.
                serviceInfo.put("lastActivityTime", runningService.lastActivityTime);
                serviceInfo.put("activeSince", runningService.activeSince);

                array.put(serviceInfo);

            }

            root.put("runningServices", array);

        }


        return root.toString(JSON_INDENT);
    }

    @Override
    public boolean canCollect(Context context) {
        return true;
    }

    @Override
    public boolean providesZip() {
        return true;
    }

    @Override
    public CollectedFile[] getExtraFiles(Context context) {
        // Returns null rather than an empty array; this collector has no extra files.
        return null;
    }

    @Override
    public void setRunInfo(String providerId, String uid, String tag, long tz_bias) {

    }

    @Override
    public String getName() {
        return "RunningApps";
    }
}
