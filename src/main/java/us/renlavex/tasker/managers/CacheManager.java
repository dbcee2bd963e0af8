package us.renlavex.tasker.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

import us.renlavex.tasker.models.AndroidDevice;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.utils.DeviceUtil;

/**
 * A key-value cache in the application's SharedPreferences: plain strings, and lists kept as Gson
 * JSON.
 */
public class CacheManager {
    private static final String PREFS_NAME = "cache_manager";
    private static final Gson sGson = new Gson();

    /**
     * Looked up from the application context on every call; getAppContext must already be set when
     * any method here runs.
     */
    private static SharedPreferences prefs() {
        return PluginApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringCacheData(String key) {
        return prefs().getString(key, null);
    }

    public static void saveStringCacheData(String key, String value) {
        // apply() writes to disk in the background; the new value can be read in this process at
        // once.
        prefs().edit().putString(key, value).apply();
    }

    /**
     * The list stored under the key, read as the given list type; null when nothing is stored or
     * the stored text does not read.
     */
    public static <T> ArrayList<T> getListCacheData(String key, Type listType) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }

        try {
            // listType must match what was saved. Gson builds new objects on each read, so callers
            // may change the list without changing what is stored.
            return sGson.fromJson(json, listType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveListCacheData(String key, ArrayList<?> list) {
        // The whole list is written as one JSON string that replaces whatever was under the key.
        prefs().edit().putString(key, sGson.toJson(list)).apply();
    }

    public static void removeObjectCacheData(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * This phone: its maker, model and device id.
     */
    public static AndroidDevice getAndroidDevice() {
        AndroidDevice androidDevice = new AndroidDevice();
        androidDevice.manufacturer = Build.MANUFACTURER;
        androidDevice.model = Build.MODEL;
        androidDevice.deviceId = DeviceUtil.deviceId(PluginApplication.getAppContext());
        return androidDevice;
    }
}
