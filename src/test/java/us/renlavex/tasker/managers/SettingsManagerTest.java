package us.renlavex.tasker.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    @Test
    public void trialRunsFromTheFirstRunAndExpiresAfterItsDays() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsManager settings = SettingsManager.getInstance(context);
        assertFalse(settings.isTrialExpired());

        long day = 24L * 60 * 60 * 1000;
        long firstRun = System.currentTimeMillis() - (SettingsManager.TRIAL_DAYS + 1) * day;
        context.getSharedPreferences(SettingsManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(SettingsManager.KEY_FIRST_RUN_TIME, firstRun).commit();

        assertTrue(settings.isTrialExpired());
        // the first run's time is kept, not stored again
        assertTrue(SettingsManager.getInstance(context).isTrialExpired());

        context.getSharedPreferences(SettingsManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(SettingsManager.KEY_FIRST_RUN_TIME, System.currentTimeMillis() - (SettingsManager.TRIAL_DAYS - 1) * day).commit();
        assertFalse(settings.isTrialExpired());
    }
}
