package us.renlavex.tasker.plugin;

import android.app.Application;
import android.content.Context;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;

import us.renlavex.tasker.utils.MQTTUtils;

/**
 * The application class: keeps the application context for the classes that have none, and sets
 * up Iconify and the Logger once at start, and connects to the MQTT broker when one is set.
 */
public class PluginApplication extends Application {
    private static final String LOG_TAG = "RMPlugin";

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the MQTT connect below and every later getAppContext caller see it.
        sAppContext = getApplicationContext();

        Iconify.with(new FontAwesomeModule());
        Logger.init(LOG_TAG).methodCount(1).logLevel(LogLevel.FULL);

        // MQTT remote control: connects only when the broker's address and port are set
        MQTTUtils.connectToMQTTBroker(this, false);
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return sAppContext;
    }
}
