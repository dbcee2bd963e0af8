/*
 * Wraps one SharedPreferences file in a per-application singleton with typed getters and setters;
 * each getter falls back to a default when its key is missing. Keys ending in an underscore are
 * prefixes, completed by a tile uuid, a widget or shortcut id, an Alexa step or a device MAC, so
 * each item keeps its own entries. Widgets and shortcuts store their DeviceInfo and CodeInfo as
 * Gson JSON and read them back through readJson. The constructor stamps the first-run time that
 * isTrialExpired measures from. getWatchDogIntervalSeconds reaches the instance statically through
 * the application context.
 */
package us.renlavex.tasker.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;

import us.renlavex.tasker.plugin.PluginApplication;

/**
 * The app's settings, kept in SharedPreferences. Each value has a default; the settings screen
 * (SettingsActivity) sets the MQTT and Alexa web-server ones, and what changes the others writes
 * through the setters.
 */
public class SettingsManager {
    /**
     * Being public, the name lets code outside this class open the same file.
     */
    public static final String PREFS_NAME = "settings_manager";

    /** How long the app may be used from its first run. */
    public static final int TRIAL_DAYS = 14;
    /**
     * Holds the first-run time in milliseconds since the epoch, as written by the constructor.
     */
    public static final String KEY_FIRST_RUN_TIME = "first_run_time";

    private static final String KEY_TOAST = "toast_setting";
    private static final String KEY_NOTIFY = "notify_setting";
    private static final String KEY_QS_TILE_INIT = "qs_tile_init";
    /**
     * This and the other keys ending in an underscore are prefixes: getQSTileState("abc") reads
     * "qs_tile_state_abc".
     */
    private static final String KEY_QS_TILE_STATE = "qs_tile_state_";
    private static final String KEY_WIDGET_TITLE = "widget_title_";
    private static final String KEY_WIDGET_ICON = "widget_icon_";
    private static final String KEY_WIDGET_CODE_INFO = "widget_code_info_";
    private static final String KEY_WIDGET_DEVICE_INFO = "widget_device_info_";
    private static final String KEY_SHORTCUT_LAST_ID = "shortcut_last_id";
    private static final String KEY_SHORTCUT_CODE_INFO = "shortcut_code_info_";
    private static final String KEY_SHORTCUT_DEVICE_INFO = "shortcut_device_info_";
    private static final String KEY_WEB_SERVER_PORT = "web_server_port";
    private static final String KEY_ALEXA_STEP_RESULT = "alexa_step_result_";
    private static final String KEY_ALEXA_KEEP_ALIVE = "alexa_keep_alive";
    private static final String KEY_NUM_ALEXA_WEB_SERVERS = "num_alexa_web_servers";
    private static final String KEY_LAST_ALEXA_WEB_SERVER_ADDRESS = "last_alexa_web_server_address";
    private static final String KEY_DEFAULT_IP_ADDRESS = "default_ip_address";
    private static final String KEY_MQTT_BROKER_IP = "mqtt_broker_ip";
    private static final String KEY_MQTT_PORT = "mqtt_port";
    private static final String KEY_MQTT_AUTH = "mqtt_auth_enabled";
    private static final String KEY_MQTT_USERNAME = "mqtt_username";
    private static final String KEY_MQTT_PASSWORD = "mqtt_password";
    /**
     * Completed by the device MAC with colons removed and in lower case, as built in
     * get3GBridgeEnabledForDevice.
     */
    private static final String KEY_3G_BRIDGE = "3g_bridge_";
    private static final String KEY_WATCHDOG_INTERVAL = "watchdog_interval_seconds";
    private static final String KEY_DISCOVERY_BROADCAST_ADDRESS = "discovery_broadcast_address";
    private static final String KEY_DEVICE_PORT = "device_port";
    private static final String KEY_SSDP_ADDRESS = "ssdp_address";
    private static final String KEY_SSDP_PORT = "ssdp_port";
    private static final String KEY_API_AI_SERVICE_URL = "api_ai_service_url";

    public static final int DEFAULT_WEB_SERVER_PORT = 8080;
    public static final int DEFAULT_MQTT_PORT = 1883;
    public static final int DEFAULT_WATCHDOG_INTERVAL_SECONDS = 300;
    public static final String DEFAULT_DISCOVERY_BROADCAST_ADDRESS = "255.255.255.255";
    public static final int DEFAULT_DEVICE_PORT = 80;
    public static final String DEFAULT_SSDP_ADDRESS = "239.255.255.250";
    public static final int DEFAULT_SSDP_PORT = 1900;
    /** The API.AI SDK's own service address. */
    public static final String DEFAULT_API_AI_SERVICE_URL = "https://api.api.ai/v1/";

    private static SettingsManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;
    /**
     * One Gson for all JSON values; readJson and the widget and shortcut savers share it.
     */
    private final Gson mGson = new Gson();

    private SettingsManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The first run's time is stored once and never moved.
        if (!mPrefs.contains(KEY_FIRST_RUN_TIME)) {
            // commit finishes the disk write before the constructor returns, unlike apply, which
            // writes in the background.
            mPrefs.edit().putLong(KEY_FIRST_RUN_TIME, System.currentTimeMillis()).commit();
        }
    }

    public static synchronized SettingsManager getInstance(Context context) {
        // The comparison is by identity. A call with a different application context builds a
        // fresh instance over that context's preferences, while an Activity and its application
        // resolve to the same context and share one instance.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new SettingsManager(appContext);
        }
        return sInstance;
    }

    // Trial

    /**
     * True once TRIAL_DAYS have passed since the first run. Nothing buys or unlocks the app.
     */
    public boolean isTrialExpired() {
        // Defaulting to now makes a missing stamp count as zero time elapsed, so the trial reads
        // as running.
        long firstRun = mPrefs.getLong(KEY_FIRST_RUN_TIME, System.currentTimeMillis());
        // The L suffixes make the product long: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms.
        long trialMillis = TRIAL_DAYS * 24L * 60L * 60L * 1000L;
        // The test is strictly greater, so at exactly 14 days the trial is not yet expired; a
        // clock set back before the first run gives a negative difference and also reads as not
        // expired.
        return System.currentTimeMillis() - firstRun > trialMillis;
    }

    // Toasts and notifications

    public boolean getToastSetting() {
        // Defaults to true, while the notify setting below defaults to false.
        return mPrefs.getBoolean(KEY_TOAST, true);
    }

    public boolean getNotifySetting() {
        return mPrefs.getBoolean(KEY_NOTIFY, false);
    }

    // Quick-settings tiles

    public boolean isQSTileInit() {
        return mPrefs.getBoolean(KEY_QS_TILE_INIT, false);
    }

    public void setQSTileInit(boolean init) {
        mPrefs.edit().putBoolean(KEY_QS_TILE_INIT, init).apply();
    }

    public boolean getQSTileState(String uuid) {
        // Tiles whose state was never set read as off.
        return mPrefs.getBoolean(KEY_QS_TILE_STATE + uuid, false);
    }

    public void setQSTileState(String uuid, boolean state) {
        mPrefs.edit().putBoolean(KEY_QS_TILE_STATE + uuid, state).apply();
    }

    // Home-screen widgets

    public void saveWidgetSetting(int widgetId, String title, String iconResourceName, DeviceInfo deviceInfo, CodeInfo codeInfo) {
        // All four keys go into one editor and one apply, so they change together. A null device
        // or code goes through putString(null), which SharedPreferences treats as removing the
        // key, and readJson then returns null.
        mPrefs.edit()
                .putString(KEY_WIDGET_TITLE + widgetId, title)
                .putString(KEY_WIDGET_ICON + widgetId, iconResourceName)
                .putString(KEY_WIDGET_DEVICE_INFO + widgetId, deviceInfo == null ? null : mGson.toJson(deviceInfo))
                .putString(KEY_WIDGET_CODE_INFO + widgetId, codeInfo == null ? null : mGson.toJson(codeInfo))
                .apply();
    }

    public void removeWidgetSetting(int widgetId) {
        // Drops every key saveWidgetSetting wrote for the id, so a reused widget id starts empty.
        mPrefs.edit()
                .remove(KEY_WIDGET_TITLE + widgetId)
                .remove(KEY_WIDGET_ICON + widgetId)
                .remove(KEY_WIDGET_DEVICE_INFO + widgetId)
                .remove(KEY_WIDGET_CODE_INFO + widgetId)
                .apply();
    }

    public String getWidgetTitle(int widgetId) {
        return mPrefs.getString(KEY_WIDGET_TITLE + widgetId, null);
    }

    public String getWidgetIcon(int widgetId) {
        return mPrefs.getString(KEY_WIDGET_ICON + widgetId, null);
    }

    public CodeInfo getWidgetCodeInfo(int widgetId) {
        // Null when the widget has no code saved or the stored JSON does not parse into CodeInfo.
        return readJson(KEY_WIDGET_CODE_INFO + widgetId, CodeInfo.class);
    }

    public DeviceInfo getWidgetDeviceInfo(int widgetId) {
        return readJson(KEY_WIDGET_DEVICE_INFO + widgetId, DeviceInfo.class);
    }

    // Home-screen shortcuts

    /**
     * Stores the device and code of a shortcut under shortcutId, or under a new id when
     * shortcutId is 0 or less; returns the id used.
     */
    public synchronized long saveShortcutSetting(long shortcutId, DeviceInfo deviceInfo, CodeInfo codeInfo) {
        // A positive id overwrites that shortcut's entries in place.
        long id = shortcutId;
        if (id <= 0) {
            // The counter starts at 0, so the first new shortcut gets 1 and the next gets 2.
            id = mPrefs.getLong(KEY_SHORTCUT_LAST_ID, 0L) + 1;
            // commit stores the counter before the data. Together with the synchronized method,
            // this keeps two saves on this instance from taking the same id.
            mPrefs.edit().putLong(KEY_SHORTCUT_LAST_ID, id).commit();
        }

        // The same null rule as for widgets applies: a null device or code removes that key.
        mPrefs.edit()
                .putString(KEY_SHORTCUT_DEVICE_INFO + id, deviceInfo == null ? null : mGson.toJson(deviceInfo))
                .putString(KEY_SHORTCUT_CODE_INFO + id, codeInfo == null ? null : mGson.toJson(codeInfo))
                .apply();
        // Callers keep this id to read the shortcut back with getShortcutDeviceInfo and
        // getShortcutCodeInfo.
        return id;
    }

    public DeviceInfo getShortcutDeviceInfo(long shortcutId) {
        return readJson(KEY_SHORTCUT_DEVICE_INFO + shortcutId, DeviceInfo.class);
    }

    public CodeInfo getShortcutCodeInfo(long shortcutId) {
        return readJson(KEY_SHORTCUT_CODE_INFO + shortcutId, CodeInfo.class);
    }

    // Alexa (Hue-bridge emulation)

    public int getWebServerPort() {
        // 8080 until a port is set.
        return mPrefs.getInt(KEY_WEB_SERVER_PORT, DEFAULT_WEB_SERVER_PORT);
    }

    public void setWebServerPort(int port) {
        mPrefs.edit().putInt(KEY_WEB_SERVER_PORT, port).apply();
    }

    public void setAlexaStepResult(String step, boolean result) {
        mPrefs.edit().putBoolean(KEY_ALEXA_STEP_RESULT + step, result).apply();
    }

    public boolean isAlexaKeepAliveEnabled() {
        return mPrefs.getBoolean(KEY_ALEXA_KEEP_ALIVE, false);
    }

    public void setEnableAlexaKeepAlive(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_ALEXA_KEEP_ALIVE, enabled).apply();
    }

    public int getNumberOfAlexaWebServersRunning() {
        // Returns only the value last stored with the setter, 0 when never set; nothing here
        // counts servers itself.
        return mPrefs.getInt(KEY_NUM_ALEXA_WEB_SERVERS, 0);
    }

    public void setNumberOfAlexaWebServersRunning(int number) {
        mPrefs.edit().putInt(KEY_NUM_ALEXA_WEB_SERVERS, number).apply();
    }

    public String getLastKnownAlexaWebServerAddress() {
        return mPrefs.getString(KEY_LAST_ALEXA_WEB_SERVER_ADDRESS, null);
    }

    public void setLastKnownAlexaWebServerAddress(String address) {
        mPrefs.edit().putString(KEY_LAST_ALEXA_WEB_SERVER_ADDRESS, address).apply();
    }

    /** The LAN address chosen to serve on; null lets the first one found serve. */
    public String getDefaultIpAddress() {
        return mPrefs.getString(KEY_DEFAULT_IP_ADDRESS, null);
    }

    public void setDefaultIpAddress(String address) {
        mPrefs.edit().putString(KEY_DEFAULT_IP_ADDRESS, address).apply();
    }

    /**
     * Seconds between two keep-alive watchdog alarms.
     */
    public static int getWatchDogIntervalSeconds() {
        // Static, so callers without a Context can use it. With no application context yet, it
        // returns the default of 300 seconds (five minutes) without touching the preferences.
        Context context = PluginApplication.getAppContext();
        if (context == null) {
            return DEFAULT_WATCHDOG_INTERVAL_SECONDS;
        }
        return getInstance(context).mPrefs.getInt(KEY_WATCHDOG_INTERVAL, DEFAULT_WATCHDOG_INTERVAL_SECONDS);
    }

    // MQTT

    /** The broker's address; null (the default) leaves MQTT off. */
    public String getMQTTBrokerIP() {
        return mPrefs.getString(KEY_MQTT_BROKER_IP, null);
    }

    public void setMQTTBrokerIP(String brokerIp) {
        mPrefs.edit().putString(KEY_MQTT_BROKER_IP, brokerIp).apply();
    }

    public int getMQTTPort() {
        // 1883 until a port is set.
        return mPrefs.getInt(KEY_MQTT_PORT, DEFAULT_MQTT_PORT);
    }

    public void setMQTTPort(int port) {
        mPrefs.edit().putInt(KEY_MQTT_PORT, port).apply();
    }

    public boolean isMQTTAuthenticationEnabled() {
        return mPrefs.getBoolean(KEY_MQTT_AUTH, false);
    }

    public void setMQTTAuthenticationEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_MQTT_AUTH, enabled).apply();
    }

    public String getMQTTUsername() {
        return mPrefs.getString(KEY_MQTT_USERNAME, null);
    }

    public void setMQTTUsername(String username) {
        mPrefs.edit().putString(KEY_MQTT_USERNAME, username).apply();
    }

    public String getMQTTPassword() {
        return mPrefs.getString(KEY_MQTT_PASSWORD, null);
    }

    public void setMQTTPassword(String password) {
        mPrefs.edit().putString(KEY_MQTT_PASSWORD, password).apply();
    }

    /**
     * Whether this phone bridges commands for the device from other phones over MQTT (3G bridge).
     */
    public boolean get3GBridgeEnabledForDevice(DeviceInfo deviceInfo) {
        // A device without a MAC has no key and reads as not bridged.
        if (deviceInfo == null || deviceInfo.mac == null) {
            return false;
        }
        // The MAC is lowered and stripped of colons, so "AA:BB:CC:DD:EE:FF" and
        // "aa:bb:cc:dd:ee:ff" share the key "3g_bridge_aabbccddeeff".
        return mPrefs.getBoolean(KEY_3G_BRIDGE + deviceInfo.mac.replace(":", "").toLowerCase(), false);
    }

    public void set3GBridgeEnabledForDevice(DeviceInfo deviceInfo, boolean enabled) {
        // Unlike the getter, this needs a non-null device and MAC; a null one throws
        // NullPointerException.
        mPrefs.edit().putBoolean(KEY_3G_BRIDGE + deviceInfo.mac.replace(":", "").toLowerCase(), enabled).apply();
    }

    // Network addresses (device discovery and port, SSDP, API.AI); the defaults are the real ones

    public String getDiscoveryBroadcastAddress() {
        // The all-ones default is the limited broadcast address, reaching every host on the local
        // network segment.
        return mPrefs.getString(KEY_DISCOVERY_BROADCAST_ADDRESS, DEFAULT_DISCOVERY_BROADCAST_ADDRESS);
    }

    public void setDiscoveryBroadcastAddress(String address) {
        mPrefs.edit().putString(KEY_DISCOVERY_BROADCAST_ADDRESS, address).apply();
    }

    public int getDevicePort() {
        // Port 80 until set.
        return mPrefs.getInt(KEY_DEVICE_PORT, DEFAULT_DEVICE_PORT);
    }

    public void setDevicePort(int port) {
        mPrefs.edit().putInt(KEY_DEVICE_PORT, port).apply();
    }

    public String getSSDPAddress() {
        return mPrefs.getString(KEY_SSDP_ADDRESS, DEFAULT_SSDP_ADDRESS);
    }

    public void setSSDPAddress(String address) {
        mPrefs.edit().putString(KEY_SSDP_ADDRESS, address).apply();
    }

    public int getSSDPPort() {
        return mPrefs.getInt(KEY_SSDP_PORT, DEFAULT_SSDP_PORT);
    }

    public void setSSDPPort(int port) {
        mPrefs.edit().putInt(KEY_SSDP_PORT, port).apply();
    }

    public String getApiAiServiceUrl() {
        return mPrefs.getString(KEY_API_AI_SERVICE_URL, DEFAULT_API_AI_SERVICE_URL);
    }

    public void setApiAiServiceUrl(String url) {
        mPrefs.edit().putString(KEY_API_AI_SERVICE_URL, url).apply();
    }

    // Phone-to-phone sharing mesh (BlaubotService): beacons to the broadcast address, data over TCP

    private static final String KEY_MESH_BEACON_ADDRESS = "mesh_beacon_address";
    /**
     * Beacons default to port 17171, and data connections to the next port up, 17172.
     */
    private static final String KEY_MESH_BEACON_PORT = "mesh_beacon_port";
    private static final String KEY_MESH_PORT = "mesh_port";
    public static final String DEFAULT_MESH_BEACON_ADDRESS = "255.255.255.255";
    public static final int DEFAULT_MESH_BEACON_PORT = 17171;
    public static final int DEFAULT_MESH_PORT = 17172;

    public String getMeshBeaconAddress() {
        return mPrefs.getString(KEY_MESH_BEACON_ADDRESS, DEFAULT_MESH_BEACON_ADDRESS);
    }

    public void setMeshBeaconAddress(String address) {
        mPrefs.edit().putString(KEY_MESH_BEACON_ADDRESS, address).apply();
    }

    public int getMeshBeaconPort() {
        return mPrefs.getInt(KEY_MESH_BEACON_PORT, DEFAULT_MESH_BEACON_PORT);
    }

    public void setMeshBeaconPort(int port) {
        mPrefs.edit().putInt(KEY_MESH_BEACON_PORT, port).apply();
    }

    public int getMeshPort() {
        return mPrefs.getInt(KEY_MESH_PORT, DEFAULT_MESH_PORT);
    }

    public void setMeshPort(int port) {
        mPrefs.edit().putInt(KEY_MESH_PORT, port).apply();
    }

    /**
     * The shared reader for stored JSON. It returns null for a missing key, and null with a
     * printed stack trace when Gson cannot parse the text, so a corrupt entry does not throw to
     * callers.
     */
    private <T> T readJson(String key, Class<T> type) {
        String json = mPrefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return mGson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
