/*
 * Asks the package manager which of the app's own activities answer the launcher intent, and
 * checks the set of their simple class names.
 */
package us.renlavex.tasker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The launcher offers the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherListsTheAppsScreens() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        TreeSet<String> names = new TreeSet<>();
        for (ResolveInfo entry : entries) {
            // Keeps only the text after the last dot, so package names do not matter; the TreeSet
            // also drops order.
            names.add(entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.') + 1));
        }
        // Exact equality: adding or removing a launcher entry in the manifest fails this test
        // until the set is updated.
        assertEquals(new TreeSet<>(Arrays.asList("AlexaDeviceListActivity", "QSTileListActivity", "SettingsActivity", "ShareDataActivity",
                "WearListActivity", "WizardActivity")), names);
    }
}
