/*
 * Base for services that cannot be bound: onBind returns null. Subclasses call
 * startKeepAliveWatchDog to schedule a repeating wake-up broadcast to WatchDogReceiver, at an
 * interval taken from settings.
 */
package us.renlavex.tasker.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.receiver.WatchDogReceiver;

public class MyBaseService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void startKeepAliveWatchDog() {
        Intent noKillIntentChecker = new Intent(this, WatchDogReceiver.class);
        // A fixed request code combined with FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent, so repeated calls keep a single alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 12635, noKillIntentChecker, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            // Settings give seconds and the alarm needs milliseconds. For example, 60 becomes
            // 60000.
            int watchDogInterval = SettingsManager.getWatchDogIntervalSeconds() * 1000;
            long when = System.currentTimeMillis() + 15000; // Start 15 seconds from now
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, when, watchDogInterval, pendingIntent);
        }
    }
}
