package us.renlavex.tasker.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

import us.renlavex.tasker.R;

/**
 * Tasker's public task intent: a broadcast with the action ACTION_TASK that asks Tasker to run the
 * named task, with optional local variables (names start with '%') handed to the task.
 */
public class TaskerIntent extends Intent {
    public static final String TASKER_PACKAGE = "net.dinglisch.android.tasker";
    public static final String TASKER_PACKAGE_MARKET = TASKER_PACKAGE + "m";
    public static final String ACTION_TASK = TASKER_PACKAGE + ".ACTION_TASK";
    public static final String PERMISSION_RUN_TASKS = TASKER_PACKAGE + ".PERMISSION_RUN_TASKS";

    public static final String EXTRA_TASK_NAME = "task_name";
    public static final String EXTRA_VAR_NAMES_LIST = "varNames";
    public static final String EXTRA_VAR_VALUES_LIST = "varValues";

    private final ArrayList<String> mVarNames = new ArrayList<>();
    private final ArrayList<String> mVarValues = new ArrayList<>();

    public TaskerIntent(String taskName) {
        super(ACTION_TASK);
        putExtra(EXTRA_TASK_NAME, taskName);
    }

    /**
     * Adds a local variable for the task; Tasker wants the name to start with '%'.
     */
    public TaskerIntent addLocalVariable(String name, String value) {
        // Both lists grow together, so the name at index i pairs with the value at index i. A name
        // added twice is sent twice.
        mVarNames.add(name);
        mVarValues.add(value);
        // Re-put on every add, so the intent always carries both full lists.
        putStringArrayListExtra(EXTRA_VAR_NAMES_LIST, mVarNames);
        putStringArrayListExtra(EXTRA_VAR_VALUES_LIST, mVarValues);
        return this;
    }

    /**
     * Null when Tasker is installed, enabled, accepts task intents and this app holds the
     * permission to run its tasks; otherwise the reason why a task can't be run.
     */
    public static String testStatusString(Context context) {
        PackageManager pm = context.getPackageManager();
        String taskerPackage = installedTaskerPackage(pm);
        if (taskerPackage == null) {
            return context.getString(R.string.plugin_tasker_not_installed);
        }
        try {
            // The package was just found, so NameNotFound here means it went away in between.
            ApplicationInfo info = pm.getApplicationInfo(taskerPackage, 0);
            if (!info.enabled) {
                return context.getString(R.string.plugin_tasker_disabled);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return context.getString(R.string.plugin_tasker_not_installed);
        }
        // Checked before the receiver lookup, so a missing permission is reported even when Tasker
        // could receive.
        if (context.checkCallingOrSelfPermission(PERMISSION_RUN_TASKS) != PackageManager.PERMISSION_GRANTED) {
            return context.getString(R.string.plugin_tasker_no_permission);
        }
        // Restricted to Tasker's package, so another app's receiver for the same action doesn't
        // count.
        Intent probe = new Intent(ACTION_TASK).setPackage(taskerPackage);
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(probe, 0);
        if (receivers == null || receivers.isEmpty()) {
            return context.getString(R.string.plugin_tasker_no_receiver);
        }
        return null;
    }

    private static String installedTaskerPackage(PackageManager pm) {
        // The plain package is tried first, so when both are installed that one is checked.
        for (String name : new String[]{TASKER_PACKAGE, TASKER_PACKAGE_MARKET}) {
            try {
                pm.getPackageInfo(name, 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }
}
