package us.renlavex.tasker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.upnp.AlexaService;
import us.renlavex.tasker.utils.AppUtils;

/**
 * The keep-alive alarm set by MyBaseService: starts AlexaService again when keep-alive is on and
 * the service is not running.
 */
public class WatchDogReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An alarm left set after keep-alive was turned off starts nothing. A running service gets
        // no extra start command.
        if (SettingsManager.getInstance(context).isAlexaKeepAliveEnabled()
                && !AppUtils.isServiceRunning(context, AlexaService.class)) {
            context.startService(new Intent(context, AlexaService.class));
        }
    }
}
