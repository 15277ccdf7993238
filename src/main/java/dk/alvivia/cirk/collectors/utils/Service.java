/*
 * Reports whether a service of the given class is running by comparing the class's fully qualified
 * name with the component of each service ActivityManager lists. A null list, or no match, gives
 * false.
 */
package dk.alvivia.cirk.collectors.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Service {

    /**
     * Asks ActivityManager whether a service of the given class is running.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the number of entries returned.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
