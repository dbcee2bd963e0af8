/*
 * Drives the BLNetwork SDK through JSON requests. Each operation builds a JsonObject with an
 * api_id and a command name, adds the device mac and its own fields, and passes the text to
 * requestDispatch. The reply is parsed back into a JsonObject whose "code" field decides success.
 * Most String-returning operations give null on success and an error message otherwise, through
 * handleResponseReturnErrorString. One shared instance comes from getInstance, and
 * broadlinkInitNetwork must be accepted before isInitialized reports true; it also creates the
 * device list that addDevice fills and isDeviceAdded searches under a shared lock. Device-level
 * calls such as sendCodeOnce, studyMode, getTemperature and getStatus pick a per-model helper from
 * the device's type string or typecode.
 */
package com.example.broadlinksdkdemo;

import android.content.Context;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Overrides the BroadlinkAPI device operations with BLNetwork requests. Callers outside subclasses
 * and this package get the object from getInstance, since the constructor is protected.
 */
public class BroadlinkAPIOld extends BroadlinkAPI {

    /**
     * Lock for every read and change of selectedDevices. As a string literal it is interned, so it
     * is one shared object for all instances.
     */
    private static final String SYNCHRONIZE_SELECTED_DEVICES_ARRAY = "SYNCHRONIZE_SELECTED_DEVICES_ARRAY";

    /**
     * The license values are sent in the network_init request, and isInitialized also checks them
     * for null through broadlinkLicense and broadlinkTypeLicense.
     */
    public static final String mLicenseString = "YOUR_BROADLINK_LICENSE";
    public static final String mTypeLicenseString = "YOUR_BROADLINK_TYPE_LICENSE";

    /**
     * Created lazily by getInstance and then reused.
     */
    private static BroadlinkAPIOld instance = null;
    /**
     * Set to true only by broadlinkInitNetwork after an accepted network_init reply. It both skips
     * a repeat init and feeds isInitialized.
     */
    private boolean isInitialized = false;

    /**
     * Stays null if the constructor cannot obtain the SDK object; every request then logs an error
     * and returns null.
     */
    private BLNetwork mBlNetwork;
    private Context mContext = null;

    protected BroadlinkAPIOld(Context context) {
        mContext = context;
        this.isInitialized = false;
        try {
            // If the SDK call throws, only log lines are written, naming app permissions, and the
            // object is still constructed with mBlNetwork null.
            mBlNetwork = BLNetwork.getInstanceBLNetwork(context);
        } catch (Exception exception) {
            Logger.e(getClass().getSimpleName(), "Check app permissions");
            Logger.e(getClass().getSimpleName(), "" + exception);
        }
    }

    /**
     * Devices accepted by device_add, matched by mac. It is null until broadlinkInitNetwork or
     * addDevice creates it.
     */
    private ArrayList<DeviceInfo> selectedDevices;

    /**
     * The context given on the first call is the one kept. Later calls return the same instance
     * and do not use their argument.
     */
    public static BroadlinkAPIOld getInstance(Context context) {
        if (instance == null) {
            instance = new BroadlinkAPIOld(context);
        }
        return instance;
    }

    @Override
    public boolean isInitialized() {
        // Returns the init flag only when the SDK object, both license strings and the shared
        // instance are all non-null; otherwise it returns false.
        return mBlNetwork != null && broadlinkLicense() != null && broadlinkTypeLicense() != null && instance != null ? this.isInitialized : false;
    }

    private String broadlinkLicense() {
        return mLicenseString;
    }

    private String broadlinkTypeLicense() {
        return mTypeLicenseString;
    }

    /**
     * Base of every request: api_id selects the SDK operation and command names it. Callers add
     * the remaining fields.
     */
    private JsonObject broadlinkStandardParams(int api_id, String command) {
        JsonObject jsonObjectParams = new JsonObject();
        jsonObjectParams.addProperty("api_id", api_id);
        jsonObjectParams.addProperty("command", command);
        return jsonObjectParams;
    }

    /**
     * Sends params to the SDK as JSON text and parses the reply. Null comes back when the SDK
     * object is missing or the reply is not a JSON object, so every caller must handle null.
     */
    private JsonObject broadlinkExecuteCommand(JsonObject params) {
        JsonObject result = null;
        if (mBlNetwork == null) {
            Logger.e(getClass().getSimpleName(), "mBlNetwork is uninitialized, check app permissions");
        } else {
            String command = "";

            // command and data are used only for the debug log line; the request sent is params
            // unchanged.
            if (params.has("command")) {
                command = params.get("command").getAsString() + ": ";
            }

            // Only a request with no command field reaches this default, because any present value
            // has ": " appended and so is never blank. RM2Send's requests are therefore logged as
            // rm2_send.
            if (command.trim().length() <= 0) {
                command = "rm2_send";
            }

            String data = "";

            if (params.has("data")) {
                data = params.get("data").getAsString() + ": ";
            }

            // The length counts the appended ": ", so a 1000-character piece logs as 1002, and 0
            // means there was no data field.
            int length = data.length();
            String responseString = mBlNetwork.requestDispatch(params.toString());

            Logger.d("command: " + command + " \u2022 data length: " + length);
            Logger.json("" + responseString);

            try {
                // A reply that is not valid JSON, or is a JSON array or primitive rather than an
                // object, throws here and yields null.
                result = new JsonParser().parse(responseString).getAsJsonObject();
            } catch (Exception exception) {
                result = null;
                exception.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Shortcut for requests that need only api_id, command and the device mac.
     */
    private JsonObject broadlinkExecuteCommand(int api_id, String command, String mac) {
        JsonObject jsonObjectParams = broadlinkStandardParams(api_id, command);
        jsonObjectParams.addProperty("mac", mac);
        return broadlinkExecuteCommand(jsonObjectParams);
    }

    /**
     * Shortcut for requests that need only api_id and command.
     */
    private JsonObject broadlinkExecuteCommand(int api_id, String command) {
        JsonObject jsonObjectParams = broadlinkStandardParams(api_id, command);
        return broadlinkExecuteCommand(jsonObjectParams);
    }

    /**
     * Null means success and is returned only for a reply with code 0. For a non-zero code the
     * message is first looked up from BroadlinkConstants and then replaced by the reply's own msg
     * when present. For example, {code: 5, msg: "busy"} returns "busy", while {code: 5} returns
     * the looked-up text for 5.
     */
    public static String handleResponseReturnErrorString(JsonObject out, String command) {
        String codeErrorMessage = null;
        if (out == null) {
            // No response is an error, so callers do not take it for success (null).
            codeErrorMessage = "No response" + (command != null ? " to " + command : "");
        } else {
            int code = safeParseInt(out.get("code"));
            if (code != 0) {
                codeErrorMessage = BroadlinkConstants.getErrorMessage(code);
                // The command is logged only when it is non-blank; the code and full reply are
                // always logged for a failure.
                if (command != null && command.trim().length() > 0) {
                    Logger.e("command: " + command);
                }

                Logger.e("status code: " + code + " --> " + codeErrorMessage);
                Logger.e("response: " + out.toString());
                if (out.has("msg")) {
                    codeErrorMessage = out.get("msg").getAsString();
                }
            }
        }
        return codeErrorMessage;
    }

    @Override
    public boolean broadlinkInitNetwork() {
        boolean success = true;
        // Once initialized, later calls send nothing and return true.
        if (!this.isInitialized) {
            // Creating the list here lets addDevice and isDeviceAdded use it from the first call.
            if (selectedDevices == null) {
                selectedDevices = new ArrayList<DeviceInfo>();
            }
            JsonObject jsonObjectParams = broadlinkStandardParams(1, "network_init");
            jsonObjectParams.addProperty("license", broadlinkLicense());
            jsonObjectParams.addProperty("type_license", broadlinkTypeLicense());
            // Server hosts and ports for the SDK's UDP and TCP connections are fixed here. The
            // backup host is used for both the backup UDP and the main TCP entries.
            jsonObjectParams.addProperty("main_udp_ser", "cloud.norvidor.com.cn");
            jsonObjectParams.addProperty("backup_udp_ser", "backup.norvidor.com.cn");
            jsonObjectParams.addProperty("main_tcp_ser", "backup.norvidor.com.cn");
            jsonObjectParams.addProperty("main_udp_port", 16384);
            jsonObjectParams.addProperty("backup_udp_port", 1812);
            jsonObjectParams.addProperty("main_tcp_port", 80);
            JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
            if (out == null) {
                Logger.e(getClass().getSimpleName(), "BROADLINK INIT: No response from network_init command");
                success = false;
            } else {
                int code = safeParseInt(out.get("code"));
                String msg = "Unknown msg";
                if (out.has("msg") && out.get("msg") != null) {
                    msg = out.get("msg").getAsString();
                }
                // Code 0 is success. Code 3 with msg "Network is running" (trimmed and compared
                // ignoring case) is accepted too, so an init after the SDK network is already up
                // does not fail.
                if (code == 0) {
                    this.isInitialized = true;
                    Logger.d("BROADLINK INIT: " + msg);
                } else if (code == 3 && msg != null && msg.trim().equalsIgnoreCase("Network is running")) {
                    // Network is running, treat as success
                    this.isInitialized = true;
                    Logger.d("BROADLINK INIT: " + msg + " (treat as success)");
                } else {
                    // Any other code leaves the flag false, so the next call sends network_init
                    // again.
                    Logger.e(getClass().getSimpleName(), "BROADLINK INIT: " + msg);
                    this.isInitialized = false;
                    success = false;
                }
            }
        }

        return success;
    }

    public JsonObject broadlinkVersion() {

        // Returns the raw SDK_version reply, or null.
        return broadlinkExecuteCommand(2, "SDK_version");
    }

    public String easyConfig(String ssid, String password, boolean isVersion2) {
        // Sends the Wi-Fi SSID and password for easyconfig, with broadlinkv2 set to 1 when
        // isVersion2 is true. Returns null on success or an error message.
        JsonObject jsonObjectParams = broadlinkStandardParams(10000, "easyconfig");
        jsonObjectParams.addProperty("ssid", ssid);
        jsonObjectParams.addProperty("password", password);
        jsonObjectParams.addProperty("broadlinkv2", isVersion2 ? 1 : 0);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);

        return handleResponseReturnErrorString(out, "easyConfig");
    }

    /**
     * Get probe list to add
     */
    @Override
    public ArrayList<DeviceInfo> getProbeList() {
        // Makes up to 3 probe_list attempts and waits 2 seconds after each one that yields no
        // usable device, including the last. A total failure therefore takes about 6 seconds plus
        // request time and returns null.
        ArrayList<DeviceInfo> list = null;
        int retryCount = 3;
        while (retryCount > 0) {
            --retryCount;
            JsonObject out = null;
            JsonArray listJsonArray = null;
            try {
                out = broadlinkExecuteCommand(11, "probe_list");
                // A null reply, or a reply without a list array, throws here and counts as an
                // empty result.
                listJsonArray = out.get("list").getAsJsonArray();
            } catch (Exception exception) {
                listJsonArray = null;
            }
            if (listJsonArray != null && listJsonArray.size() > 0) {
                // Fix Broadlink unexpected values
                JsonElement element = null;
                int lock = -1;
                int intType = -1;
                String stringType = null;
                JsonObject deviceObject = null;
                // Each device object is rewritten in place before Gson maps it. A type string
                // becomes an int typecode through DeviceType, and the old type field is dropped.
                // An int lock becomes a boolean locked, where 1 gives true and any other int gives
                // false.
                Iterator<JsonElement> iterator = listJsonArray.iterator();
                while (iterator.hasNext()) {
                    element = iterator.next();
                    if (element instanceof JsonObject) {
                        deviceObject = (JsonObject) element;
                        if (deviceObject.has("type")) {
                            stringType = deviceObject.get("type").getAsString();
                            intType = DeviceType.getDeviceTypeInt(stringType);
                            // A non-positive result keeps the original type string in the object
                            // and adds no typecode.
                            if (intType > 0) {
                                deviceObject.addProperty("typecode", intType);
                                deviceObject.remove("type");
                            }
                        }
                        if (deviceObject.has("lock")) {
                            try {
                                // A lock value that cannot be read as an int is left unchanged.
                                lock = deviceObject.get("lock").getAsInt();
                                deviceObject.remove("lock");
                                deviceObject.addProperty("locked", lock == 1);
                            } catch (Exception exception) {
                            }
                        }
                    }
                }

                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<DeviceInfo>>() {
                }.getType();
                list = null;
                try {
                    // Gson maps the rewritten objects onto DeviceInfo fields. A mapping failure or
                    // an empty list counts as no result and leads to another attempt after the
                    // sleep.
                    list = gson.fromJson(listJsonArray, listType);
                } catch (Exception exception) {
                    list = null;
                    exception.printStackTrace();
                }

                if (list == null || list.size() <= 0) {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                    }
                } else {
                    // Before the first non-empty list is returned, every device gets setType with
                    // its current getType value and is marked with updateStatus("local").
                    for (DeviceInfo dev : list) {
                        dev.setType(dev.getType());
                        dev.updateStatus("local");
                    }
                    return list;
                }
            } else {
                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {
                }
            }
        }

        return null;
    }

    @Override
    public boolean isDeviceAdded(DeviceInfo deviceInfo) {
        // Matches by mac ignoring case. A null device, a null mac, or a missing or empty list
        // gives false.
        boolean added = false;
        if (selectedDevices != null) {
            synchronized (SYNCHRONIZE_SELECTED_DEVICES_ARRAY) {
                if (selectedDevices.size() > 0) {
                    if (deviceInfo != null && deviceInfo.mac != null) {
                        for (DeviceInfo model : selectedDevices) {
                            if (model.mac.equalsIgnoreCase(deviceInfo.mac)) {
                                added = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return added;
    }

    @Override
    public String addDevice(DeviceInfo deviceInfo) {
        String errorMessage = null;
        if (deviceInfo != null && deviceInfo.mac != null) {
            // Check supported device types
            if (deviceInfo.checkSupported()) {
                if (!deviceInfo.checkNewDevice()) {
                    // Check if device key is valid
                    if (deviceInfo.checkValidKey()) {
                        JsonObject jsonObjectParams = broadlinkStandardParams(12, "device_add");
                        // DeviceInfo adds its own fields to the base request, and the object it
                        // returns is the one sent.
                        jsonObjectParams = deviceInfo.addDeviceJsonParams(jsonObjectParams);
                        if (selectedDevices == null) {
                            selectedDevices = new ArrayList<DeviceInfo>();
                        }

                        errorMessage = null;
                        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
                        errorMessage = handleResponseReturnErrorString(out, "addDevice");

                        if (errorMessage == null || errorMessage.length() <= 0) {
                            // Adds any new device to array list of Broadlink Selected Devices
                            synchronized (SYNCHRONIZE_SELECTED_DEVICES_ARRAY) {
                                // isDeviceAdded takes the same lock again. Java monitors are
                                // reentrant, so this does not block, and the check and the add
                                // happen as one step, so no second entry with the same mac is
                                // stored.
                                if (!isDeviceAdded(deviceInfo)) {
                                    selectedDevices.add(deviceInfo);
                                }
                            }
                        }
                    }
                }
            }
        }

        return errorMessage;
    }

    @Override
    protected String sendCodeOnce(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        String error = null;
        if (deviceInfo != null && codeInfo != null) {
            String deviceType = deviceInfo.getType();
            if (deviceType != null && deviceType.length() > 0) {
                // MP1 devices go through the MP1 helper with a fixed failure message. The combo
                // codes below are sent only for the other types.
                if (deviceType.equalsIgnoreCase("MP1")) {
                    MP1 mp1 = new MP1(deviceInfo);
                    boolean success = mp1.sendCodeOnce(codeInfo);
                    if (!success) {
                        error = "Failed to send code to MP1";
                    }
                } else {
                    String errorMessage = null;
                    if (deviceType.equalsIgnoreCase("SP1")) {
                        // For the switch types, code "1" (any case) turns the device on, and any
                        // other value, null included, turns it off.
                        if (codeInfo.code != null && codeInfo.code.equalsIgnoreCase("1")) {
                            errorMessage = SP1On(deviceInfo);
                        } else {
                            errorMessage = SP1Off(deviceInfo);
                        }
                    } else if (deviceType.equalsIgnoreCase("SP2")) {
                        if (codeInfo.code != null && codeInfo.code.equalsIgnoreCase("1")) {
                            errorMessage = SP2On(deviceInfo);
                        } else {
                            errorMessage = SP2Off(deviceInfo);
                        }
                    } else if (deviceType.equalsIgnoreCase("SPMini-CC")) {
                        if (codeInfo.code != null && codeInfo.code.equalsIgnoreCase("1")) {
                            errorMessage = SPCCOn(deviceInfo);
                        } else {
                            errorMessage = SPCCOff(deviceInfo);
                        }
                    } else if (deviceType.equalsIgnoreCase("RM1")) {
                        errorMessage = RM1Send(deviceInfo, codeInfo.code);
                    } else if (deviceType.equalsIgnoreCase("RM3Mini")) {
                        // RM3Mini and every unlisted type both go through RM2Send.
                        errorMessage = RM2Send(deviceInfo, codeInfo.code);
                    } else {
                        errorMessage = RM2Send(deviceInfo, codeInfo.code);
                    }

                    if (errorMessage != null) {
                        error = errorMessage;
                    } else {
                        // Combo codes are sent only after the main code succeeded. Each one first
                        // waits its own delay in milliseconds and is then sent through sendCode;
                        // their results do not change the returned error.
                        if (codeInfo.comboCodes != null && codeInfo.comboCodes.size() > 0) {
                            for (CodeInfo subCode : codeInfo.comboCodes) {
                                if (subCode.delay > 0) {
                                    try {
                                        Thread.sleep(subCode.delay);
                                    } catch (Exception ex) {
                                    }
                                }
                                sendCode(deviceInfo, subCode);
                            }
                        }
                    }
                }
            }
        }

        return error;
    }

    @Override
    public String studyMode(DeviceInfo deviceInfo) {
        // RM1 devices use rm1_study and every other non-empty type uses rm2_study. Null means
        // success, or a missing device or type.
        String result = null;

        if (deviceInfo != null) {
            String deviceType = deviceInfo.getType();
            if (deviceType != null && deviceType.length() > 0) {
                if (deviceType.equalsIgnoreCase("RM1")) {
                    result = RM1StudyMode(deviceInfo);
                } else {
                    result = RM2StudyMode(deviceInfo);
                }
            }
        }
        return result;
    }

    @Override
    public String getStudiedCode(DeviceInfo deviceInfo) {
        // Returns the data of the learned code, or null on failure or a missing device or type.
        // The RM1 and other types split the same way as in studyMode.
        String result = null;
        if (deviceInfo != null) {
            String deviceType = deviceInfo.getType();
            if (deviceType != null && deviceType.length() > 0) {
                if (deviceType.equalsIgnoreCase("RM1")) {
                    result = RM1Code(deviceInfo);
                } else {
                    result = RM2Code(deviceInfo);
                }
            }
        }
        return result;
    }

    @Override
    public float getTemperature(DeviceInfo deviceInfo) {
        // -999 marks no reading. Typecode 10004 is checked before the type string and reads
        // through a1_refresh. RM1 reads the temperature from rm1_auth using the device password,
        // and every other type uses rm2_refresh.
        float temperature = -999;

        if (deviceInfo != null) {
            if (deviceInfo.typecode == 10004) {
                temperature = A1Temperature(deviceInfo);
            } else {
                String deviceType = deviceInfo.getType();
                if (deviceType != null && deviceType.length() > 0) {
                    if (deviceType.equalsIgnoreCase("RM1")) {
                        temperature = RM1Auth(deviceInfo, deviceInfo.password);
                    } else {
                        temperature = RM2Refresh(deviceInfo);
                    }
                }
            }
        }

        return temperature;
    }

    @Override
    public int getStatus(DeviceInfo deviceInfo) {
        // -1 marks no status or an unlisted typecode. On the RM paths the float from RM1Auth or
        // RM2Refresh is cast to int, so a failed read gives -999 and a reading of 23.7 gives 23.
        int status = -1;
        if (deviceInfo != null) {
            String deviceType = deviceInfo.getType();
            if (deviceType != null && deviceType.length() > 0) {
                if (deviceInfo.typecode == 10000) {
                    status = (int) RM1Auth(deviceInfo, deviceInfo.password);
                } else if (deviceInfo.typecode == 10002 || deviceInfo.typecode == 10039 || deviceInfo.typecode == 10127) {
                    status = (int) RM2Refresh(deviceInfo);
                } else if (deviceInfo.typecode == 10001 || deviceInfo.typecode == 10016) {
                    status = SP2Status(deviceInfo);
                } else if (deviceInfo.typecode == 10035 || deviceInfo.typecode == 10038) {
                    status = SP3Status(deviceInfo);
                }
            }
        }
        return status;
    }

    @Override
    public int getCCLightStatus(DeviceInfo deviceInfo) {
        // Always -1, because no light status request is made here.
        return -1;
    }

    @Override
    public JsonObject getCurrentPowerCombo(DeviceInfo deviceInfo) {
        // Any non-empty type is sent sp2_24_power. The reply comes back on code 0, otherwise null.
        if (deviceInfo != null) {
            String deviceType = deviceInfo.getType();
            if (deviceType != null && deviceType.length() > 0) {
                return SP2CurrentPower(deviceInfo);
            }
        }
        return null;
    }

    @Override
    public float getCurrentPower(DeviceInfo deviceInfo) {
        // -1 means no reply, a failed code, or a current_power field that is missing or not a
        // number.
        float power = -1;
        if (deviceInfo != null) {
            String deviceType = deviceInfo.getType();
            if (deviceType != null && deviceType.length() > 0) {
                JsonObject jsonObject = SP2CurrentPower(deviceInfo);
                if (jsonObject != null) {
                    try {
                        power = jsonObject.get("current_power").getAsFloat();
                    } catch (Exception exception) {
                    }
                }
            }
        }
        return power;
    }

    @Override
    public String getDeviceFirmware(DeviceInfo deviceInfo) {
        // Returns the version field of a device_firmware reply with code 0, otherwise null.
        // deviceInfo must be non-null, because its mac is read before any check.
        String firmware = null;

        JsonObject out = broadlinkExecuteCommand(4, "device_firmware", deviceInfo.mac);
        if (out != null) {
            int code = safeParseInt(out.get("code"));
            if (code == 0) {
                if (out.has("version")) {
                    firmware = out.get("version").getAsString();
                    Logger.i("Firmware: " + firmware);
                }
            }
        }

        return firmware;
    }

    public String updateDevice(DeviceInfo deviceInfo, String name, boolean isLocked) {
        // Sends device_update with the new name and a lock flag (1 locked, 0 unlocked). Returns
        // null on success or an error message.
        JsonObject jsonObjectParams = broadlinkStandardParams(13, "device_update");
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        jsonObjectParams.addProperty("name", name);
        jsonObjectParams.addProperty("lock", isLocked ? 1 : 0);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);

        return handleResponseReturnErrorString(out, "updateDevice");
    }

    public String getDeviceLanIp(DeviceInfo deviceInfo) {
        // Returns lan_ip when code is 0 and msg otherwise. Either can be null when its field is
        // absent, and no reply gives null.
        String result = null;
        JsonObject out = broadlinkExecuteCommand(15, "device_lan_ip", deviceInfo.mac);
        if (out != null) {
            int code = safeParseInt(out.get("code"));
            String msg = null;
            if (out.has("msg")) {
                msg = out.get("msg").getAsString();
            }
            String lanIp = null;
            if (out.has("lan_ip")) {
                lanIp = out.get("lan_ip").getAsString();
            }

            result = code == 0 ? lanIp : msg;
        }
        return result;
    }

    @Override
    protected String getDeviceState(DeviceInfo deviceInfo) {

        String status = null;
        // Polls device_state up to 10 times while the state is NOT_INIT, sleeping 500 ms each
        // time, so the waiting adds up to about 5 seconds. After the last poll it returns
        // "NOT_INIT" itself.
        int timeoutCounter = 10;
        while (timeoutCounter > 0) {
            JsonObject out = broadlinkExecuteCommand(16, "device_state", deviceInfo.mac);
            // No response returns null, as a failed state does.
            if (out == null) {
                return null;
            }
            int code = safeParseInt(out.get("code"));
            String msg = null;
            if (out.has("msg")) {
                msg = out.get("msg").getAsString();
            }
            status = null;
            if (out.has("status")) {
                status = out.get("status").getAsString();
            }

            // A non-zero code or a missing status returns msg, which may be null. Any other status
            // is returned at once.
            if (code == 0 && status != null) {
                if (status.equalsIgnoreCase("NOT_INIT")) {
                    --timeoutCounter;
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    return status;
                }
            } else {
                return msg;
            }
        }
        return status;
    }

    // "SP1"
    private JsonObject SP1Auth(DeviceInfo deviceInfo) {
        // Returns the raw sp1_auth reply, or null.
        return broadlinkExecuteCommand(41, "sp1_auth", deviceInfo.mac);
    }

    private JsonObject SP1Refresh(DeviceInfo deviceInfo) {

        // Returns the raw sp1_refresh reply, or null.
        return broadlinkExecuteCommand(43, "sp1_refresh", deviceInfo.mac);
    }

    private String SP1On(DeviceInfo deviceInfo) {
        // SP1On and SP1Off send the same sp1_control request, differing only in status 1 or 0.
        JsonObject jsonObjectParams = broadlinkStandardParams(42, "sp1_control");
        jsonObjectParams.addProperty("status", 1);
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);

        return handleResponseReturnErrorString(out, "SP1On");
    }

    private String SP1Off(DeviceInfo deviceInfo) {
        JsonObject jsonObjectParams = broadlinkStandardParams(42, "sp1_control");
        jsonObjectParams.addProperty("status", 0);
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);

        return handleResponseReturnErrorString(out, "SP1Off");
    }

    // "SP2"

    private String SP2On(DeviceInfo deviceInfo) {
        // SP2On and SP2Off send the same sp2_control request, differing only in status 1 or 0.
        JsonObject jsonObjectParams = broadlinkStandardParams(72, "sp2_control");
        jsonObjectParams.addProperty("status", 1);
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);

        return handleResponseReturnErrorString(out, "SP2On");
    }

    public String SP2Off(DeviceInfo deviceInfo) {
        JsonObject jsonObjectParams = broadlinkStandardParams(72, "sp2_control");
        jsonObjectParams.addProperty("status", 0);
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);

        return handleResponseReturnErrorString(out, "SP2Off");
    }

    // "SPMini-CC"

    private String SPCCOn(DeviceInfo deviceInfo) {
        // SPCCOn and SPCCOff use sp3_control with mask 2. SPCCLightOn and SPCCLightOff send the
        // same request with mask 1. In all four, status 1 or 0 sets the state.
        JsonObject jsonObjectParams = broadlinkStandardParams(83, "sp3_control");
        jsonObjectParams.addProperty("status", 1);
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        jsonObjectParams.addProperty("mask", 2);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);

        return handleResponseReturnErrorString(out, "SPCCOn");
    }

    public String SPCCOff(DeviceInfo deviceInfo) {
        JsonObject jsonObjectParams = broadlinkStandardParams(83, "sp3_control");
        jsonObjectParams.addProperty("status", 0);
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        jsonObjectParams.addProperty("mask", 2);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);

        return handleResponseReturnErrorString(out, "SPCCOff");
    }

    @Override
    public String SPCCLightOn(DeviceInfo deviceInfo) {
        // Same sp3_control request as SPCCOn, but with mask 1.
        JsonObject jsonObjectParams = broadlinkStandardParams(83, "sp3_control");
        jsonObjectParams.addProperty("status", 1);
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        jsonObjectParams.addProperty("mask", 1);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);

        return handleResponseReturnErrorString(out, "SPCCLightOn");
    }

    @Override
    public String SPCCLightOff(DeviceInfo deviceInfo) {
        // Same sp3_control request as SPCCOff, but with mask 1.
        JsonObject jsonObjectParams = broadlinkStandardParams(83, "sp3_control");
        jsonObjectParams.addProperty("status", 0);
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        jsonObjectParams.addProperty("mask", 1);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);

        return handleResponseReturnErrorString(out, "SPCCLightOff");
    }

    // "RM1"
    private String RM1StudyMode(DeviceInfo deviceInfo) {
        // Returns null when rm1_study is accepted, otherwise an error message.
        JsonObject out = broadlinkExecuteCommand(102, "rm1_study", deviceInfo.mac);
        return handleResponseReturnErrorString(out, "RM1StudyMode");
    }

    private float RM1Auth(DeviceInfo deviceInfo, int password) {
        // Returns the temperature from an rm1_auth reply with code 0, otherwise -999. Unlike the
        // other helpers it reads code directly and treats a missing code as -1.
        JsonObject jsonObjectParams = broadlinkStandardParams(101, "rm1_auth");
        jsonObjectParams.addProperty("mac", deviceInfo.mac);
        jsonObjectParams.addProperty("password", password);
        JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
        if (out != null) {
            int code = out.has("code") ? out.get("code").getAsInt() : -1;
            if (code == 0) {
                return out.get("temperature").getAsFloat();
            }
        }

        return -999;
    }

    public String RM1Code(DeviceInfo deviceInfo) {
        // Returns the data field of an rm1_code reply with code 0, otherwise null.
        JsonObject out = broadlinkExecuteCommand(103, "rm1_code", deviceInfo.mac);
        String data = null;
        // No response counts as a failed code and leaves data null.
        int code = out == null ? -1 : safeParseInt(out.get("code"));
        if (code != 0) {
            // error
        } else {
            data = out.get("data").getAsString();
            Logger.e("RM1StudyCode", data);
        }

        return data;
    }

    private String RM1Send(DeviceInfo deviceInfo, String sendData) {
        String error = null;

        if (sendData != null && sendData.length() > 0) {
            // Leading and trailing double quotes are stripped, so a code stored as "abcd" with its
            // quotes sends abcd.
            if (sendData != null && sendData.startsWith("\"")) {
                sendData = sendData.substring(1);
            }
            if (sendData != null && sendData.endsWith("\"")) {
                sendData = sendData.substring(0, sendData.length() - 1);
            }

            if (sendData.length() > 900) {
                Logger.e("Code length is > 900");
            }

            // Only the first 900 characters are sent, in one request. A 1200-character code sends
            // characters 0 to 899, and the rest is dropped after the log line.
            String upTo900Characters = sendData.substring(0, Math.min(sendData.length(), 900));

            JsonObject jsonObjectParams = broadlinkStandardParams(104, "rm1_send");
            jsonObjectParams.addProperty("mac", deviceInfo.mac);
            jsonObjectParams.addProperty("data", upTo900Characters);

            JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
            error = handleResponseReturnErrorString(out, "RM1Send");
        } else {
            error = "Empty code string";
        }
        return error;
    }

    // RM2

    private float RM2Refresh(DeviceInfo deviceInfo) {
        // Stays -999 for no reply, a non-zero code or a missing field. A temperature that
        // getAsFloat cannot read is tried again as a string through Float.parseFloat, and -999
        // remains if that also fails.
        float temperature = -999;
        JsonObject out = broadlinkExecuteCommand(131, "rm2_refresh", deviceInfo.mac);

        if (out != null) {
            int code = safeParseInt(out.get("code"));

            if (code == 0) {
                JsonElement element = out.get("temperature");
                if (element != null) {
                    try {
                        temperature = element.getAsFloat();
                    } catch (Exception exception) {
                        String tempString = element.getAsString();
                        try {
                            temperature = Float.parseFloat(tempString);
                        } catch (Exception excep) {
                        }
                    }
                }
            }
        }
        return temperature;
    }

    private String RM2StudyMode(DeviceInfo deviceInfo) {
        // Returns null when rm2_study is accepted, otherwise an error message.
        JsonObject out = broadlinkExecuteCommand(132, "rm2_study", deviceInfo.mac);
        return handleResponseReturnErrorString(out, "RM2StudyMode");
    }

    private String RM2Code(DeviceInfo deviceInfo) {
        // Returns the data field of an rm2_code reply with code 0, otherwise null.
        JsonObject out = broadlinkExecuteCommand(133, "rm2_code", deviceInfo.mac);
        String data = null;
        int code = out == null ? -1 : safeParseInt(out.get("code"));
        if (code != 0) {
            // error
        } else {
            data = out.get("data").getAsString();
            Logger.e("RM2StudyCode", data);
        }

        return data;
    }

    private String RM2Send(DeviceInfo deviceInfo, String sendData) {
        String error = null;

        if (sendData != null && sendData.length() > 0) {
            if (sendData != null && sendData.startsWith("\"")) {
                sendData = sendData.substring(1);
            }
            if (sendData != null && sendData.endsWith("\"")) {
                sendData = sendData.substring(0, sendData.length() - 1);
            }

            // For codes starting with 2600, everything after the last 000d05 is cut. In
            // 2600abcd000d05ff the marker is at index 8, which is above 7, so 2600abcd000d05 is
            // kept. A marker at index 7 or below, or none (-1), leaves the code unchanged.
            if (sendData.startsWith("2600")) {
                int endIndex = sendData.lastIndexOf("000d05");
                if (endIndex > 7) {
                    sendData = sendData.substring(0, endIndex + 6);
                }
            }

            if (sendData.length() > 1000) {
                Logger.e("Code length is > 1000 (Length: " + sendData.length() + ")");
            }

            // Splits the code into 1000-character pieces, each sent as its own request. 2300
            // characters give 1000, 1000 and 300. Exactly 2000 give two pieces, since the leftover
            // empty string ends the loop.
            ArrayList<String> dataArray = new ArrayList<String>();
            String tempSendData = sendData;
            while (tempSendData.length() > 0) {
                int pieceLength = Math.min(tempSendData.length(), 1000);
                String piece = tempSendData.substring(0, pieceLength);
                dataArray.add(piece);
                if (tempSendData.length() < 1000) {
                    break;
                } else {
                    tempSendData = tempSendData.substring(1000);
                }
            }

            // Every piece is sent even if an earlier one failed, and the returned error is the
            // first piece's error, if any.
            for (String piece : dataArray) {
                JsonObject jsonObjectParams = broadlinkStandardParams(134, "rm2_send");
                // The command field is removed, so the request carries only api_id, mac and data,
                // and broadlinkExecuteCommand logs it under its rm2_send default.
                jsonObjectParams.remove("command");
                jsonObjectParams.addProperty("mac", deviceInfo.mac);
                jsonObjectParams.addProperty("data", piece);

                JsonObject out = broadlinkExecuteCommand(jsonObjectParams);
                String pieceError = handleResponseReturnErrorString(out, "RM2Send");
                if (error == null) {
                    error = pieceError;
                }
            }
        } else {
            error = "Empty code string";
        }
        return error;
    }

    // End RM2

    private JsonObject SP2Refresh(DeviceInfo deviceInfo) {

        // Returns the raw sp2_refresh reply, or null.
        return broadlinkExecuteCommand(71, "sp2_refresh", deviceInfo.mac);
    }

    private int SP2Status(DeviceInfo deviceInfo) {
        // Reads status from sp2_refresh. -1 means no reply, a non-zero code, or a status field
        // that is missing or not an int.
        int status = -1;

        JsonObject out = broadlinkExecuteCommand(71, "sp2_refresh", deviceInfo.mac);
        int code = out == null ? -1 : safeParseInt(out.get("code"));
        if (code != 0) {
            // error
        } else {
            Logger.d("SP2CurrentPower", out.toString());
            try {
                status = out.get("status").getAsInt();
            } catch (Exception ex) {

            }
        }

        return status;
    }

    private int SP3Status(DeviceInfo deviceInfo) {
        // Same as SP2Status, but reads status from sp3_refresh.
        int status = -1;
        JsonObject out = broadlinkExecuteCommand(82, "sp3_refresh", deviceInfo.mac);
        int code = out == null ? -1 : safeParseInt(out.get("code"));
        if (code != 0) {
            // error
        } else {
            try {
                status = out.get("status").getAsInt();
            } catch (Exception ex) {

            }
        }

        return status;
    }

    private JsonObject SP2CurrentPower(DeviceInfo deviceInfo) {
        // Returns the whole sp2_24_power reply on code 0 and null otherwise; getCurrentPower reads
        // current_power from it.
        JsonObject out = broadlinkExecuteCommand(75, "sp2_24_power", deviceInfo.mac);
        int code = out == null ? -1 : safeParseInt(out.get("code"));
        if (code != 0) {
            // error
            out = null;
        } else {
            Logger.e("SP2CurrentPower", out.toString());
        }

        return out;
    }

    private JsonObject SP2WeekPower(DeviceInfo deviceInfo) {
        // The week, month and year helpers follow the same pattern as SP2CurrentPower, each with
        // its own api_id and command, and return the reply or null.
        JsonObject out = broadlinkExecuteCommand(76, "sp2_week_power", deviceInfo.mac);
        int code = out == null ? -1 : safeParseInt(out.get("code"));
        if (code != 0) {
            // error
            out = null;
        } else {
            Logger.e("SP2WeekPower", out.toString());
        }

        return out;
    }

    private JsonObject SP2MonthPower(DeviceInfo deviceInfo) {
        JsonObject out = broadlinkExecuteCommand(77, "sp2_month_power", deviceInfo.mac);
        int code = out == null ? -1 : safeParseInt(out.get("code"));
        if (code != 0) {
            // error
            out = null;
        } else {
            Logger.e("SP2MonthPower", out.toString());
        }

        return out;
    }

    private JsonObject SP2YearPower(DeviceInfo deviceInfo) {
        JsonObject out = broadlinkExecuteCommand(78, "sp2_year_power", deviceInfo.mac);
        int code = out == null ? -1 : safeParseInt(out.get("code"));
        if (code != 0) {
            // error
            out = null;
        } else {
            Logger.e("SP2YearPower", out.toString());
        }

        return out;
    }

    private float A1Temperature(DeviceInfo deviceInfo) {
        // Returns the temperature from an a1_refresh reply with code 0, otherwise -999.
        float temperature = -999;

        JsonObject out = broadlinkExecuteCommand(161, "a1_refresh", deviceInfo.mac);
        if (out != null) {
            int code = safeParseInt(out.get("code"));
            if (code != 0) {
                // error
            } else {
                temperature = out.get("temperature").getAsFloat();
            }
        }

        return temperature;
    }

    @Override
    public A1Status A1Refresh(DeviceInfo deviceInfo) {
        // Builds an A1Status from the full a1_refresh reply on code 0; otherwise null.
        A1Status status = null;
        JsonObject out = broadlinkExecuteCommand(161, "a1_refresh", deviceInfo.mac);
        if (out != null) {
            int code = safeParseInt(out.get("code"));
            if (code != 0) {
                // error
            } else {
                status = new A1Status(out);
            }
        }

        return status;
    }

    @Override
    public S1Status S1CRefresh(DeviceInfo deviceInfo) {
        // Always null, because no S1C request is made here.
        return null;
    }

    @Override
    public MP1Status MP1Refresh(DeviceInfo deviceInfo) {
        // Always null; MP1 devices are handled through the MP1 class in sendCodeOnce instead.
        return null;
    }
}
