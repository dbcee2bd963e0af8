/*
 * Reads Settings.Secure.ANDROID_ID, and when it is null or blank falls back to an id kept in a
 * private preferences file, creating and storing that id on first use.
 */
package us.renlavex.tasker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The id of this phone: Android's device id, or when there is none a random id kept in the
 * preferences, without colons.
 */
public class DeviceUtil {
    private static final String PREFS_NAME = "device_util";
    private static final String KEY_DEVICE_ID = "device_id";

    public static String deviceId(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (id == null || id.trim().isEmpty()) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The lock makes the read and the first write one step, so two threads in this process
            // cannot store different ids.
            synchronized (DeviceUtil.class) {
                id = prefs.getString(KEY_DEVICE_ID, null);
                if (id == null) {
                    // A UUID without dashes is 32 hex characters; the first 16 are kept.
                    id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                    prefs.edit().putString(KEY_DEVICE_ID, id).commit();
                }
            }
        }

        return id.replace(":", "");
    }
}
