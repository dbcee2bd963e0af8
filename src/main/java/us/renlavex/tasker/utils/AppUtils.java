/*
 * Asks ActivityManager for its list of running services and compares each entry's class name with
 * the requested class's full name; a missing manager or list counts as not running.
 */
package us.renlavex.tasker.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import us.renlavex.tasker.plugin.PluginApplication;

public class AppUtils {
    /**
     * True when a service of the given class is running; a null context means the application's.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        if (context == null) {
            context = PluginApplication.getAppContext();
        }

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        // On newer Android versions this deprecated call returns only the calling app's own
        // services to third-party apps, so only this app's services can match.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service != null && serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
