package us.renlavex.tasker.managers;

import android.content.Context;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import us.renlavex.tasker.db.DeviceInfoRepository;
import us.renlavex.tasker.db.MacroRepository;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginApplication;

/**
 * The app's data store: devices and macros in the database (through their repositories), codes,
 * Alexa devices and Tasker tasks as lists in the CacheManager. Every method is synchronized, since
 * web-server and service threads call it too. Lists handed out are copies.
 */
public class DataManager {
    private static final String CODE_INFO_LIST_KEY = "CODE_INFO_LIST_KEY";
    private static final String ALEXA_DEVICE_LIST_KEY = "ALEXA_DEVICE_LIST_KEY";
    private static final String TASKER_TASK_LIST_KEY = "TASKER_TASK_LIST_KEY";
    private static final String CURRENT_BSSID_KEY = "CURRENT_BSSID_KEY";

    /**
     * The TypeTokens keep the element type Gson needs; with a raw ArrayList the entries would be
     * read as maps, not models.
     */
    private static final Type CODE_INFO_LIST_TYPE = new TypeToken<ArrayList<CodeInfo>>() {}.getType();
    private static final Type ALEXA_DEVICE_LIST_TYPE = new TypeToken<ArrayList<AlexaDevice>>() {}.getType();
    private static final Type TASKER_TASK_LIST_TYPE = new TypeToken<ArrayList<TaskerTask>>() {}.getType();

    /** The id a list entry is stored under. */
    private interface IdOf<T> {
        String of(T item);
    }

    /**
     * Codes are matched by id, Alexa devices and Tasker tasks by uuid. An entry with a null id
     * never matches anything.
     */
    private static final IdOf<CodeInfo> CODE_INFO_ID = new IdOf<CodeInfo>() {
        @Override
        public String of(CodeInfo item) {
            return item.id;
        }
    };

    private static final IdOf<AlexaDevice> ALEXA_DEVICE_ID = new IdOf<AlexaDevice>() {
        @Override
        public String of(AlexaDevice item) {
            return item.uuid;
        }
    };

    private static final IdOf<TaskerTask> TASKER_TASK_ID = new IdOf<TaskerTask>() {
        @Override
        public String of(TaskerTask item) {
            return item.uuid;
        }
    };

    private static DataManager sInstance;

    private final Context mContext;

    private DataManager(Context context) {
        mContext = context;
    }

    /**
     * The store of the running application; a new application gets a new store over its own
     * data.
     */
    public static synchronized DataManager getInstance() {
        Context context = PluginApplication.getAppContext();
        // Compared by identity: another application context gets a new store, so nothing is read
        // through an old context.
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new DataManager(context);
        }
        return sInstance;
    }

    // Devices

    public synchronized ArrayList<DeviceInfo> getDeviceArrayList() {
        // With no repository an empty list comes back instead of a failure.
        DeviceInfoRepository repository = DeviceInfoRepository.getInstance(mContext);
        if (repository == null) {
            return new ArrayList<>();
        }
        // Copied, so callers can add, remove or sort without touching the repository's list.
        return new ArrayList<>(repository.getAll());
    }

    /**
     * The stored devices the app can drive; isTasker also admits the sensor types that only
     * Tasker uses.
     */
    public synchronized ArrayList<DeviceInfo> getSupportedDeviceArrayList(boolean isTasker) {
        ArrayList<DeviceInfo> result = new ArrayList<>();
        for (DeviceInfo deviceInfo : getDeviceArrayList()) {
            if (deviceInfo.checkSupported(isTasker)) {
                result.add(deviceInfo);
            }
        }
        return result;
    }

    /**
     * The stored device with the MAC, written with or without colons, in any case.
     */
    public synchronized DeviceInfo getDeviceInfoWithMac(String mac) {
        if (mac == null) {
            return null;
        }
        // "AA:BB:CC:00:11:22" and "aabbcc001122" both become "aabbcc001122".
        String wanted = normalizeMac(mac);
        for (DeviceInfo deviceInfo : getDeviceArrayList()) {
            // Stored devices without a MAC are skipped; the first match wins.
            if (deviceInfo.mac != null && normalizeMac(deviceInfo.mac).equals(wanted)) {
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * Saves the device; a stored device with the same MAC takes on its values (DeviceInfo.update).
     */
    public synchronized boolean addOrUpdateDeviceInfo(DeviceInfo deviceInfo) {
        DeviceInfoRepository repository = DeviceInfoRepository.getInstance(mContext);
        // False for a null device, a missing repository or a failed write.
        return repository != null && deviceInfo != null && repository.createOrUpdate(deviceInfo);
    }

    /**
     * Saves the device as seen on the Wi-Fi network with the given SSID and BSSID.
     */
    public synchronized boolean addOrUpdateDeviceInfo(DeviceInfo deviceInfo, String ssid, String bssid) {
        if (deviceInfo == null) {
            return false;
        }
        // Both fields are overwritten, with null too, before the save.
        deviceInfo.ssid = ssid;
        deviceInfo.bssid = bssid;
        return addOrUpdateDeviceInfo(deviceInfo);
    }

    /**
     * The stored copy of the device, which holds what was learnt about it last (address, key,
     * status); the device itself when it is not stored.
     */
    public synchronized DeviceInfo getNewerCachedDeviceInfo(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return null;
        }
        // Looked up by MAC, so a device freshly built from discovery still finds its stored copy.
        DeviceInfo stored = getDeviceInfoWithMac(deviceInfo.mac);
        return stored != null ? stored : deviceInfo;
    }

    public synchronized void updateCurrentBSSID(String bssid) {
        CacheManager.saveStringCacheData(CURRENT_BSSID_KEY, bssid);
    }

    public synchronized String getCurrentBSSID() {
        return CacheManager.getStringCacheData(CURRENT_BSSID_KEY);
    }

    // Codes

    public synchronized ArrayList<CodeInfo> getCodeInfoArrayList() {
        return readList(CODE_INFO_LIST_KEY, CODE_INFO_LIST_TYPE);
    }

    public synchronized CodeInfo getCodeInfoWithId(String id) {
        // Loads the whole list and returns a copy; changing it does not change the store until it
        // is saved again.
        return find(getCodeInfoArrayList(), id, CODE_INFO_ID);
    }

    public synchronized void addOrUpdateCodeInfo(CodeInfo codeInfo) {
        // A single code goes through the list path: one read and one write.
        addOrUpdateCodeInfo(Collections.singletonList(codeInfo));
    }

    /**
     * Each code replaces the stored code with its id, or is added at the end.
     */
    public synchronized void addOrUpdateCodeInfo(List<CodeInfo> codeInfos) {
        addOrUpdate(CODE_INFO_LIST_KEY, CODE_INFO_LIST_TYPE, codeInfos, CODE_INFO_ID);
    }

    public synchronized void removeCodeInfo(CodeInfo codeInfo) {
        remove(CODE_INFO_LIST_KEY, CODE_INFO_LIST_TYPE, codeInfo, CODE_INFO_ID);
    }

    public synchronized int getNumberOfCodeInfos() {
        // Counts by reading and parsing the whole stored list.
        return getCodeInfoArrayList().size();
    }

    // Macros

    /**
     * The stored macros, sorted by name when sortByName.
     */
    public synchronized ArrayList<Macro> getMacroList(boolean sortByName) {
        MacroRepository repository = MacroRepository.getInstance(mContext);
        ArrayList<Macro> macros = repository == null ? new ArrayList<Macro>() : new ArrayList<>(repository.getAll());
        if (sortByName) {
            // Case-insensitive, so "lamp" and "Lamp" sort together.
            Collections.sort(macros, new Comparator<Macro>() {
                @Override
                public int compare(Macro left, Macro right) {
                    return compareNames(left.name, right.name);
                }
            });
        }
        return macros;
    }

    public synchronized Macro getMacroByUUID(String uuid) {
        MacroRepository repository = MacroRepository.getInstance(mContext);
        return repository == null ? null : repository.getById(uuid);
    }

    /**
     * The first macro with the name, ignoring case and surrounding spaces.
     */
    public synchronized Macro getMacroByName(String name) {
        if (name == null) {
            return null;
        }
        for (Macro macro : getMacroList(false)) {
            // Both names are trimmed, so " Lamp " finds "lamp".
            if (macro.name != null && macro.name.trim().equalsIgnoreCase(name.trim())) {
                return macro;
            }
        }
        return null;
    }

    /**
     * Saves the macro; a stored macro with the same uuid takes on its values (Macro.update).
     */
    public synchronized boolean addOrUpdateMacro(Macro macro) {
        MacroRepository repository = MacroRepository.getInstance(mContext);
        return repository != null && macro != null && repository.createOrUpdate(macro);
    }

    public synchronized void addOrUpdateMacro(List<Macro> macros) {
        // Each macro is saved on its own; a failed save is not reported and does not stop the
        // rest.
        for (Macro macro : macros) {
            addOrUpdateMacro(macro);
        }
    }

    public synchronized int getNumberOfMacros() {
        return getMacroList(false).size();
    }

    // Alexa devices

    /**
     * The stored Alexa devices, sorted by name when sortByName.
     */
    public synchronized ArrayList<AlexaDevice> getAlexaDeviceArrayList(boolean sortByName) {
        // readList builds a fresh list, so sorting it leaves the stored order unchanged.
        ArrayList<AlexaDevice> devices = readList(ALEXA_DEVICE_LIST_KEY, ALEXA_DEVICE_LIST_TYPE);
        if (sortByName) {
            Collections.sort(devices, new Comparator<AlexaDevice>() {
                @Override
                public int compare(AlexaDevice left, AlexaDevice right) {
                    return compareNames(left.name, right.name);
                }
            });
        }
        return devices;
    }

    public synchronized AlexaDevice getAlexaDeviceByUUID(String uuid) {
        return find(getAlexaDeviceArrayList(false), uuid, ALEXA_DEVICE_ID);
    }

    public synchronized void addOrUpdateAlexaDevice(AlexaDevice alexaDevice) {
        addOrUpdateAlexaDevice(Collections.singletonList(alexaDevice));
    }

    /**
     * Each device replaces the stored device with its uuid, or is added at the end.
     */
    public synchronized void addOrUpdateAlexaDevice(List<AlexaDevice> alexaDevices) {
        addOrUpdate(ALEXA_DEVICE_LIST_KEY, ALEXA_DEVICE_LIST_TYPE, alexaDevices, ALEXA_DEVICE_ID);
    }

    public synchronized void removeAlexaDevice(AlexaDevice alexaDevice) {
        remove(ALEXA_DEVICE_LIST_KEY, ALEXA_DEVICE_LIST_TYPE, alexaDevice, ALEXA_DEVICE_ID);
    }

    public synchronized int getNumberOfAlexaDevices() {
        return getAlexaDeviceArrayList(false).size();
    }

    // Tasker tasks

    public synchronized ArrayList<TaskerTask> getTaskerTaskArrayList() {
        return readList(TASKER_TASK_LIST_KEY, TASKER_TASK_LIST_TYPE);
    }

    public synchronized TaskerTask getTaskerTaskByUUID(String uuid) {
        return find(getTaskerTaskArrayList(), uuid, TASKER_TASK_ID);
    }

    public synchronized void addOrUpdateTaskerTask(TaskerTask taskerTask) {
        addOrUpdateTaskerTask(Collections.singletonList(taskerTask));
    }

    /**
     * Each task replaces the stored task with its uuid, or is added at the end.
     */
    public synchronized void addOrUpdateTaskerTask(List<TaskerTask> taskerTasks) {
        addOrUpdate(TASKER_TASK_LIST_KEY, TASKER_TASK_LIST_TYPE, taskerTasks, TASKER_TASK_ID);
    }

    // Helpers

    private static <T> ArrayList<T> readList(String key, Type type) {
        ArrayList<T> list = CacheManager.getListCacheData(key, type);
        // Nothing stored and unreadable JSON both read as empty; the next save then overwrites the
        // key.
        return list != null ? list : new ArrayList<T>();
    }

    /**
     * Each item replaces the stored item with its id, or is added at the end.
     */
    private static <T> void addOrUpdate(String key, Type type, List<T> items, IdOf<T> idOf) {
        // Read, changed and written back whole. Only calls through these synchronized methods are
        // kept from losing each other's changes.
        ArrayList<T> list = readList(key, type);
        for (T item : items) {
            // Null items are skipped; they never reach the stored list.
            if (item == null) {
                continue;
            }
            // Looked up in the list as changed so far, so two items with one id in a single call
            // leave only the later one.
            int index = indexOf(list, idOf.of(item), idOf);
            if (index >= 0) {
                list.set(index, item);
            } else {
                list.add(item);
            }
        }
        CacheManager.saveListCacheData(key, list);
    }

    private static <T> void remove(String key, Type type, T item, IdOf<T> idOf) {
        if (item == null) {
            return;
        }
        ArrayList<T> list = readList(key, type);
        int index = indexOf(list, idOf.of(item), idOf);
        // Only the first entry with the id is removed; nothing is written when the id is not
        // stored.
        if (index >= 0) {
            list.remove(index);
            CacheManager.saveListCacheData(key, list);
        }
    }

    private static <T> T find(List<T> list, String id, IdOf<T> idOf) {
        // A null id finds nothing, even when an entry has a null id.
        int index = id == null ? -1 : indexOf(list, id, idOf);
        return index >= 0 ? list.get(index) : null;
    }

    private static <T> int indexOf(List<T> list, String id, IdOf<T> idOf) {
        for (int i = 0; i < list.size(); i++) {
            String storedId = idOf.of(list.get(i));
            if (storedId != null && storedId.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static String normalizeMac(String mac) {
        // Colons go before trimming; dashes and inner spaces stay, so "AA-BB-CC-00-11-22" does not
        // match "aa:bb:cc:00:11:22".
        return mac.replace(":", "").trim().toLowerCase();
    }

    private static int compareNames(String left, String right) {
        // Null names compare as empty strings, so they sort before every other name.
        return String.CASE_INSENSITIVE_ORDER.compare(left == null ? "" : left, right == null ? "" : right);
    }
}
