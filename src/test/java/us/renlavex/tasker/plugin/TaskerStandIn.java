package us.renlavex.tasker.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowPackageManager;

/** Test helper: Tasker as an installed package with a receiver for the task intent. */
public final class TaskerStandIn {
    /**
     * Static helper only.
     */
    private TaskerStandIn() {
    }

    /** Installs it; running tasks still needs the permission granted. */
    public static void install(Application app) {
        // Lets package lookups in Robolectric see Tasker as installed and enabled.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = TaskerIntent.TASKER_PACKAGE;
        tasker.applicationInfo = new ApplicationInfo();
        tasker.applicationInfo.packageName = TaskerIntent.TASKER_PACKAGE;
        tasker.applicationInfo.enabled = true;
        pm.installPackage(tasker);
        // A receiver that takes the task action, so a broadcast of the task intent resolves to it.
        ComponentName receiver = new ComponentName(TaskerIntent.TASKER_PACKAGE, TaskerIntent.TASKER_PACKAGE + ".TaskReceiver");
        pm.addReceiverIfNotPresent(receiver);
        pm.addIntentFilterForReceiver(receiver, new IntentFilter(TaskerIntent.ACTION_TASK));
    }
}
