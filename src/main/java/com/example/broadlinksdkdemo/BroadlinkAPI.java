/*
 * Singleton facade for sending infrared and on/off codes to LAN devices, refreshing device status
 * readings, and importing devices and codes that a companion app leaves as JSON files on external
 * storage. Sending starts at sendCode, which repeats sendCodeOnce; that registers the device
 * through addDevice, dispatches by device kind to spControl, mp1Control or rmSend, then sends any
 * combo sub-codes. Every device call ends in the inherited sendAndReceive family and returns a
 * RawReceiveModel whose decryptedPayload the methods here slice at fixed offsets. Status refreshes
 * re-probe the LAN and write results through DataManager.
 */
package com.example.broadlinksdkdemo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;
import com.parse.codec.binary.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import us.renlavex.tasker.managers.DataManager;

public class BroadlinkAPI extends BroadlinkMidLevel {
    /**
     * Lazily created by getInstance and never reset, so the Context passed on the first call is
     * the one the superclass keeps; later contexts are ignored.
     */
    private static BroadlinkAPI instance = null;

    private BroadlinkAPI(Context context) {
        super(context);
    }

    /**
     * No synchronization is used, so the single instance holds only when the first calls do not
     * race.
     */
    public static BroadlinkAPI getInstance(Context context) {
        if (instance == null) {
            instance = new BroadlinkAPI(context);
        }
        return instance;
    }

    /**
     * A wrapper for sendCodeOnce that sends the code as many times as codeInfo.repeat asks.
     */
    @Nonnull
    public RawReceiveModel sendCode(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        RawReceiveModel result = null;
        if (deviceInfo == null) {
            result = new RawReceiveModel("deviceInfo is null"); // not null
        } else if (codeInfo == null) {
            result = new RawReceiveModel("codeInfo is null"); // not null
        } else {
            // The repeat count is clamped to 1..999: a repeat of 0 or a negative value still sends
            // once, and 5000 becomes 999.
            int repeatTimes = codeInfo.repeat;
            if (repeatTimes < 1) {
                repeatTimes = 1;
            }
            if (repeatTimes > 999) {
                repeatTimes = 999;
            }
            // This placeholder is only returned if the loop never runs, which the clamp above
            // rules out; it keeps the result non-null for the @Nonnull contract.
            result = new RawReceiveModel("sendCode default error"); // not null
            // Each pass overwrites result, so the caller gets the model from the last send made.
            // The loop stops at the first error, so a failure on pass 2 of 3 returns that error
            // and skips pass 3.
            for (int i = 0; i < repeatTimes; i++) {
                result = sendCodeOnce(deviceInfo, codeInfo);
                if (result.hasError()) {
                    break;
                }
                // Give a small delay between repeats
                if (repeatTimes > 1) {
                    // The 100 ms pause also runs after the final pass, and it blocks the calling
                    // thread. With repeat 3 that is three sends and about 300 ms of sleep.
                    // Interruption is swallowed and the loop goes on.
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Send a code for a device
     */
    @Nonnull
    private RawReceiveModel sendCodeOnce(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        // These null checks repeat sendCode's because sendCodeOnce is the worker that combo
        // sub-codes reach through sendCode, and every path must return an error model rather than
        // null.
        if (deviceInfo == null) {
            return new RawReceiveModel("deviceInfo is null"); // not null
        }
        if (codeInfo == null) {
            return new RawReceiveModel("codeInfo is null"); // not null
        }

        String deviceType = deviceInfo.getType();
        if (deviceType == null || deviceType.length() <= 0) {
            return new RawReceiveModel("invalid deviceType"); // not null
        }

        // The device is registered with the lower layer before any command, because the send
        // helpers below rely on that state. A registration error is returned as is and nothing is
        // sent.
        RawReceiveModel receiveModel = addDevice(deviceInfo);
        if (receiveModel.hasError()) {
            return receiveModel;
        }

        // Fallback when the device matches none of the three branches below.
        receiveModel = new RawReceiveModel("Unknown device in BroadlinkAPI.sendCodeOnce"); // not null


        // The branch order matters: the on/off check wins even for a device whose type is also MP1
        // or that can send codes, and the MP1 type check wins over checkCanSendCodeDevice.
        if (deviceInfo.checkOnOffDevice()) {
            receiveModel = spControl(deviceInfo, codeInfo);
        } else if (deviceType.equalsIgnoreCase("MP1")) {
            receiveModel = mp1Control(deviceInfo, codeInfo);
        } else if (deviceInfo.checkCanSendCodeDevice()) {
            receiveModel = rmSend(deviceInfo, codeInfo);
        }

        // Combo sub-codes are sent only after the main code succeeded. Each sub-code goes through
        // sendCode, so its own repeat count and its own comboCodes apply too, and combos can nest.
        if (!receiveModel.hasError() && codeInfo.comboCodes != null && !codeInfo.comboCodes.isEmpty()) {
            for (CodeInfo subCode : codeInfo.comboCodes) {
                // The sub-code's delay is passed to Thread.sleep as milliseconds before that
                // sub-code is sent. Zero or negative values skip the wait.
                if (subCode.delay > 0) {
                    try {
                        Thread.sleep(subCode.delay);
                    } catch (Exception e) {
                    }
                }
                // receiveModel is replaced by each sub-code's result, so on success the caller
                // sees the last sub-code's model, not the main code's.
                receiveModel = sendCode(deviceInfo, subCode);
                if (receiveModel.hasError()) {
                    break;
                }
            }
        }

        return receiveModel;
    }


    /** *** Broadlink App ************************************ */

    public ArrayList<DeviceInfo> getBroadlinkAppDeviceInfoArray() {
        // The inherited deviceInfoArrayList, when non-null, is returned as is. This method does
        // not assign it, so a parsed list is rebuilt from the file on each call while that field
        // stays null.
        if (deviceInfoArrayList != null) {
            return deviceInfoArrayList;
        }
        ArrayList<DeviceInfo> tempDeviceInfoArrayList = null;
        ArrayList<JsonDevice> jsonDevicesArray = getBroadlinkAppJsonDevices();
        if (jsonDevicesArray != null && !jsonDevicesArray.isEmpty()) {
            tempDeviceInfoArrayList = new ArrayList<>();
            // Entries whose converted DeviceInfo has a null mac are dropped, because a device is
            // matched by mac elsewhere, for example in getDeviceState.
            for (JsonDevice jsonDevice : jsonDevicesArray) {
                DeviceInfo deviceInfo = new DeviceInfo(jsonDevice);
                if (deviceInfo.mac != null) { // require mac
                    tempDeviceInfoArrayList.add(deviceInfo);
                }
            }
        }
        // Null when the device file is missing, unreadable or parses to an empty list. A list
        // whose devices all lack a mac is returned empty.
        return tempDeviceInfoArrayList;
    }

    public ArrayList<CodeInfo> getBroadlinkAppCodeInfoArray() {
        // The inherited codeInfoArrayList is reused only when non-empty. An empty cached list
        // falls through to a fresh parse, unlike the device method above, which also accepts an
        // empty cache.
        if (codeInfoArrayList != null && !codeInfoArrayList.isEmpty()) {
            return codeInfoArrayList;
        }
        ArrayList<CodeInfo> tempCodeInfoArrayList = null;

        // All four JSON sources must exist and be non-empty. Any missing one makes the method
        // return null, not an empty list.
        ArrayList<JsonButton> jsonButtonsArray = getBroadlinkAppJsonButtons();
        if (jsonButtonsArray == null || jsonButtonsArray.isEmpty()) {
            return tempCodeInfoArrayList;
        }

        ArrayList<JsonIrCode> jsonIrCodesArray = getBroadlinkAppJsonIrCodes();
        if (jsonIrCodesArray == null || jsonIrCodesArray.isEmpty()) {
            return tempCodeInfoArrayList;
        }

        ArrayList<JsonSubIr> jsonSubIrsArray = getBroadlinkAppJsonSubIrs();
        if (jsonSubIrsArray == null || jsonSubIrsArray.isEmpty()) {
            return tempCodeInfoArrayList;
        }

        ArrayList<JsonDevice> jsonDevicesArray = getBroadlinkAppJsonDevices();
        if (jsonDevicesArray == null || jsonDevicesArray.isEmpty()) {
            return tempCodeInfoArrayList;
        }

        tempCodeInfoArrayList = new ArrayList<>();

        // Builds codes by joining each sub-IR with its device by id, then testing every button and
        // IR-code pair, so the work grows as subIrs × buttons × irCodes.
        for (JsonSubIr jsonSubIr : jsonSubIrsArray) {
            JsonDevice tempJsonDevice = null;
            // The scan does not stop at a match, so with duplicate ids the last matching device
            // wins. With no match, tempJsonDevice stays null and is still passed to the CodeInfo
            // constructor.
            for (JsonDevice jsonDevice : jsonDevicesArray) {
                if (jsonDevice.id == jsonSubIr.deviceId) {
                    tempJsonDevice = jsonDevice;
                }
            }

            for (JsonButton jsonButton : jsonButtonsArray) {
                for (JsonIrCode jsonIrCode : jsonIrCodesArray) {
                    if (CodeInfo.isValid(jsonSubIr, jsonButton, jsonIrCode)) {
                        CodeInfo codeInfo = new CodeInfo(tempJsonDevice, jsonSubIr, jsonButton, jsonIrCode);
                        // Combinations that pass isValid but yield a null or empty code string are
                        // dropped, so every returned CodeInfo has something rmSend can decode.
                        if (codeInfo.code != null && codeInfo.code.length() > 0) {
                            tempCodeInfoArrayList.add(codeInfo);
                        }
                    }
                }
            }
        }

        return tempCodeInfoArrayList;
    }

    private static ArrayList<JsonDevice> getBroadlinkAppJsonDevices() {
        ArrayList<JsonDevice> deviceArrayList = null;
        // Each of the four JSON readers follows the same steps: resolve the path, read the whole
        // file, deserialize with Gson into a typed ArrayList. Any failure yields null.
        String filePath = getBroadlinkAppFilePath("jsonDevice");
        if (filePath == null) {
            return deviceArrayList;
        }
        String json = FileUtil.readFromFile(filePath);
        if (json == null) {
            return deviceArrayList;
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // JsonDevice objects rather than untyped maps.
        Type type = new TypeToken<ArrayList<JsonDevice>>() {
        }.getType();
        try {
            deviceArrayList = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceArrayList;
    }

    private static ArrayList<JsonIrCode> getBroadlinkAppJsonIrCodes() {
        ArrayList<JsonIrCode> jsonIrCodeArrayList = null;
        String filePath = getBroadlinkAppFilePath("jsonIrCode");
        if (filePath == null) {
            return jsonIrCodeArrayList;
        }
        String json = FileUtil.readFromFile(filePath);
        if (json == null) {
            return jsonIrCodeArrayList;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<JsonIrCode>>() {
        }.getType();
        try {
            jsonIrCodeArrayList = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonIrCodeArrayList;
    }

    private static ArrayList<JsonButton> getBroadlinkAppJsonButtons() {
        ArrayList<JsonButton> jsonButtonArrayList = null;
        String filePath = getBroadlinkAppFilePath("jsonButton");
        if (filePath == null) {
            return jsonButtonArrayList;
        }
        String json = FileUtil.readFromFile(filePath);
        if (json == null) {
            return jsonButtonArrayList;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<JsonButton>>() {
        }.getType();
        try {
            jsonButtonArrayList = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonButtonArrayList;
    }

    private static ArrayList<JsonSubIr> getBroadlinkAppJsonSubIrs() {
        ArrayList<JsonSubIr> jsonSubIrArrayList = null;
        String filePath = getBroadlinkAppFilePath("jsonSubIr");
        if (filePath == null) {
            return jsonSubIrArrayList;
        }
        String json = FileUtil.readFromFile(filePath);
        if (json == null) {
            return jsonSubIrArrayList;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<JsonSubIr>>() {
        }.getType();
        try {
            jsonSubIrArrayList = gson.fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonSubIrArrayList;
    }

    /**
     * Returns true only if all six shared-data files resolve to a path. It stops at the first one
     * that cannot be found. Files are only located, not read or parsed.
     */
    public static boolean checkBroadlinkAppSharedData() {
        ArrayList<String> filenamesArrayList = new ArrayList<String>();
        filenamesArrayList.add("jsonDevice");
        filenamesArrayList.add("jsonButton");
        filenamesArrayList.add("jsonIrCode");
        filenamesArrayList.add("jsonSubIr");
        filenamesArrayList.add("jsonScene");
        filenamesArrayList.add("jsonShortcut");

        for (String filename : filenamesArrayList) {
            String path = getBroadlinkAppFilePath(filename);
            if (path == null || path.length() <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * The jsonIrCode file's modification time, in epoch milliseconds as File.lastModified gives
     * it, stands for the whole shared-data set. Zero means the file was not found.
     */
    public static long getBroadlinkAppSharedDataLastModified() {
        String path = getBroadlinkAppFilePath("jsonIrCode");
        if (path != null && path.length() > 0) {
            return FileUtil.lastModified(path);
        } else {
            return 0;
        }
    }

    /**
     * Package presence is detected by whether PackageManager throws NameNotFoundException for the
     * fixed package name; any other exception propagates.
     */
    public static boolean checkBroadlinkAppInstalled(Context context) {
        String packageName = "com.norvidor.rmt";
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Null for a null or empty name. Lookups are always relative to the external storage root, so
     * they need storage access on the device.
     */
    private static String getBroadlinkAppFilePath(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }

        String broadlinkDirName = "broadlink";

        File sdcard = Environment.getExternalStorageDirectory();
        File broadlinkDir = new File(sdcard + "/" + broadlinkDirName);
        if (!broadlinkDir.exists()) {
            return null;
        }

        String[] broadlinkFileList = broadlinkDir.list();
        if (broadlinkFileList == null || broadlinkFileList.length <= 0) {
            return null;
        }


        File newremoteDir = null;
        // The subfolder name is matched case-insensitively. The loop stops at the first match that
        // is a directory.
        for (String fName : broadlinkFileList) {
            if (fName.equalsIgnoreCase("newremote")) {
                newremoteDir = new File(sdcard + "/" + broadlinkDirName + "/" + fName);
                if (newremoteDir.isDirectory()) {
                    break;
                }
            }
        }

        if (newremoteDir == null) {
            return null;
        }

        // The SharedData folder is preferred over cache/SharedData. If the name exists in both,
        // the non-cache file is used.
        File sharedDataFile = new File(newremoteDir + "/SharedData/" + filename);
        if (sharedDataFile.exists()) {
            return sharedDataFile.getAbsolutePath();
        }

        File cachedSharedDataFile = new File(newremoteDir + "/cache/SharedData/" + filename);
        if (cachedSharedDataFile.exists()) {
            return cachedSharedDataFile.getAbsolutePath();
        }

        return null;
    }


    /** *** Tasker ************************************ */

    public boolean updateDeviceStatus(DeviceInfo deviceInfo) {
        // A device not yet registered gets one addDevice attempt. On failure it is stored with
        // status "REMOTE" and the method returns false without probing or reading any values.
        boolean isAdded = isDeviceAdded(deviceInfo);
        if (!isAdded) {
            RawReceiveModel addResult = addDevice(deviceInfo);
            if (addResult.hasError()) {
                deviceInfo.updateStatus("REMOTE");
                DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo);
                return false;
            }
        }

        // getDeviceState runs a full LAN probe, so each status update also refreshes DataManager
        // with every device found. The status becomes "LOCAL", or null when the mac is not seen.
        String onlineStatus = getDeviceState(deviceInfo);
        deviceInfo.updateStatus(onlineStatus);

        if (deviceInfo.checkCanGetTemperature()) {
            RawReceiveModel updateResult = getTemperature(deviceInfo);
            // -999.0F is the value read as "no reading", so a failed read keeps the last stored
            // temperature and its timestamp. Timestamps are seconds since the epoch.
            if (updateResult.temperature != -999.0F) {
                deviceInfo.temperature = updateResult.temperature;
                deviceInfo.temperatureTimestamp = System.currentTimeMillis() / 1000;
            }
        }

        if (deviceInfo.checkOnOffDevice()) {
            RawReceiveModel updateResult = getOnOffStatus(deviceInfo);
            // -1 marks an unreadable on/off state, and a negative power marks an unreadable power
            // reading. In both cases the previous values stay.
            if (updateResult.onOffStatus != -1) {
                deviceInfo.onOffStatus = updateResult.onOffStatus;
                deviceInfo.onOffStatusTimestamp = System.currentTimeMillis() / 1000;
            }
        }

        if (deviceInfo.checkCanGetCurrentPower()) {
            RawReceiveModel updateResult = getCurrentPower(deviceInfo);
            if (updateResult.currentPower >= 0) {
                deviceInfo.currentPower = updateResult.currentPower;
                deviceInfo.currentPowerTimestamp = System.currentTimeMillis() / 1000;
            }
        }

        if (deviceInfo.checkA1Device()) {
            RawReceiveModel updateResult = A1Refresh(deviceInfo);
            // Unlike the readings above, the A1, S1 and MP1 statuses are assigned without checking
            // for an error, so a failed refresh stores whatever status object the model carries.
            deviceInfo.a1status = updateResult.a1Status;
        }

        if (deviceInfo.checkS1Device()) {
            RawReceiveModel updateResult = S1CRefresh(deviceInfo);
            deviceInfo.s1status = updateResult.s1Status;
        }

        if (deviceInfo.checkMP1Device()) {
            RawReceiveModel updateResult = MP1Refresh(deviceInfo);
            deviceInfo.mp1status = updateResult.mp1Status;
        }

        // Persisted on every path that gets past registration, including when some readings
        // failed.
        DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo);
        return true;
    }

    /**
     * get a list of devices in LAN
     */
    public List<DeviceInfo> getProbeList() {
        // SSID and BSSID are read once, before probing, and tag every device found by both probe
        // methods. The BSSID is stored in DataManager even if no device answers.
        String SSID = getCurrentSSID();
        String BSSID = getCurrentBSSID();
        DataManager.getInstance().updateCurrentBSSID(BSSID);

        ArrayList<DeviceInfo> probeDeviceInfoArrayList = mid_getProbeListOld();
        if (probeDeviceInfoArrayList != null) {
            for (DeviceInfo deviceInfo : probeDeviceInfoArrayList) {
                DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo, SSID, BSSID);
            }
        }

        ArrayList<DeviceInfo> probeDeviceInfoArrayListNew = mid_getProbeList();
        if (probeDeviceInfoArrayListNew != null) {
            for (DeviceInfo deviceInfo : probeDeviceInfoArrayListNew) {
                DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo, SSID, BSSID);
            }
        }

        // Devices from both methods are merged into the old-method list; if the old list is null,
        // the new-method devices are returned.
        if (probeDeviceInfoArrayList != null && probeDeviceInfoArrayListNew != null) {
            // Devices are not deduplicated, so one that answers both probes appears twice in the
            // returned list. If both probes return null, null is returned.
            probeDeviceInfoArrayList.addAll(probeDeviceInfoArrayListNew);
        } else if (probeDeviceInfoArrayList == null) {
            probeDeviceInfoArrayList = probeDeviceInfoArrayListNew;
        }

        return probeDeviceInfoArrayList;
    }

    public String getDeviceState(DeviceInfo targetDevice) {
        String state = null;

        // The answer comes from a fresh LAN probe, not from cached data, so this call takes as
        // long as both probe methods.
        List<DeviceInfo> deviceInfos = getProbeList();
        if (deviceInfos == null || deviceInfos.isEmpty()) {
            return state;
        }

        boolean isLocal = false;
        for (DeviceInfo dev : deviceInfos) {
            if (dev.mac != null) {
                // Macs are compared case-insensitively. A target with a null mac never matches,
                // because equalsIgnoreCase(null) is false.
                if (dev.mac.equalsIgnoreCase(targetDevice.mac)) {
                    isLocal = true;
                    break;
                }
            }
        }

        if (isLocal) {
            state = "LOCAL"; // local device
        }

        return state;
    }

    /** *** For Devices ************************************ */

    @Nonnull
    public RawReceiveModel mp1Control(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        Logger.t("BroadlinkAPI").i("mp1Control: " + deviceInfo.mac);

        MP1Status mp1Status = null;
        // Only a toggle needs the current socket states. Otherwise null is passed and
        // mid_mp1Control works from codeInfo alone.
        boolean toggle = codeInfo.checkMP1Toggle();

        RawReceiveModel statusModel;

        if (toggle) {
            statusModel = MP1Refresh(deviceInfo);
            // A failed refresh aborts the command, so a toggle never runs on an unknown state.
            if (statusModel.hasError()) {
                return statusModel;
            } else {
                mp1Status = statusModel.mp1Status;
            }
        }

        return mid_mp1Control(deviceInfo, codeInfo, mp1Status);
    }

    @Nonnull
    private RawReceiveModel spControl(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        Logger.t("BroadlinkAPI").i("spControl: " + deviceInfo.mac);

        RawReceiveModel statusModel;
        boolean toggle = codeInfo.checkOnOffCodeIsToggle();
        if (toggle) {
            statusModel = getOnOffStatus(deviceInfo);
            // A status of -1 without an error flag is also returned unchanged. Callers then get a
            // model without an error even though nothing was sent.
            if (statusModel.hasError() || statusModel.onOffStatus == -1) {
                return statusModel;
            } else {
                // A toggle is turned into an explicit code: a current status of 0 gives powerOn
                // true, and any positive status, say 1, gives false. The new CodeInfo then yields
                // the on/off target for mid_spControl.
                boolean powerOn = statusModel.onOffStatus <= 0;
                codeInfo = new CodeInfo(powerOn);
            }
        }

        return mid_spControl(deviceInfo, codeInfo.checkOnOffCodeIsOn());
    }

    @Nonnull
    private RawReceiveModel rmSend(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        Logger.t("BroadlinkAPI").i("rmSend: " + deviceInfo.mac);

        String cleanedCodeString = codeInfo.cleanedCodeString();
        if (cleanedCodeString == null || cleanedCodeString.length() <= 0) {
            return new RawReceiveModel("Empty code string"); // not null
        }

        // One pair of surrounding double quotes is stripped, so "\"2600\"" becomes "2600". Only a
        // single quote at each end is removed.
        if (cleanedCodeString.startsWith("\"")) {
            cleanedCodeString = cleanedCodeString.substring(1);
        }

        if (cleanedCodeString.endsWith("\"")) {
            cleanedCodeString = cleanedCodeString.substring(0, cleanedCodeString.length() - 1);
        }

        byte[] codeData;
        try {
            // Odd-length or non-hex input makes decodeHex throw, which becomes an error model. For
            // example "2600" decodes to the two bytes 0x26, 0x00.
            codeData = Hex.decodeHex(cleanedCodeString.toCharArray());
        } catch (Exception e) {
            return new RawReceiveModel("Error converting code string to byte[]"); // not null
        }

        // 4-byte command header followed by the code bytes
        byte[] header = new byte[4];
        Arrays.fill(header, (byte) 0);
        header[0] = 0x02;
        byte[] payloadData;

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(header);
            outputStream.write(codeData);
            payloadData = outputStream.toByteArray();
        } catch (Exception e) {
            return new RawReceiveModel("Error while preparing payload"); // not null
        }

        byte command = 0x6a;
        RawReceiveModel receiveModel = sendAndReceive(payloadData, command, deviceInfo);
        // A reply of 4 bytes or fewer is logged as text, but the model is still returned without
        // an error, so callers cannot tell it from success by hasError.
        if (!receiveModel.hasError()) {
            if (receiveModel.decryptedPayload == null) {
                receiveModel = receiveModel.setCustomError("no payload in rmSend");
            } else {
                byte[] decryptedData = receiveModel.decryptedPayload;
                if (decryptedData.length <= 4) {
                    String errorString = new String(decryptedData).trim();
                    Logger.t("BroadlinkAPI").e(errorString);
                }
            }
        }
        return receiveModel;
    }

    /**
     * Puts the device into learning mode.
     */
    @Nonnull
    public RawReceiveModel studyMode(DeviceInfo deviceInfo) {
        Logger.t("BroadlinkAPI").i("studyMode: " + deviceInfo.mac);

        // The control-function byte selects the action. sendAndReceiveControlCommand builds the
        // rest of the request.
        byte controlFunction = 0x03;
        RawReceiveModel receiveModel = sendAndReceiveControlCommand(deviceInfo, controlFunction);
        if (!receiveModel.hasError()) {
            if (receiveModel.decryptedPayload == null) {
                // studyMode marks a missing payload with setCustomError on the existing model,
                // while sweepMode and cancelSweepMode below replace the model with a fresh error
                // model.
                receiveModel = receiveModel.setCustomError("no payload in studyMode");
            } else {
                byte[] decryptedData = receiveModel.decryptedPayload;
                if (decryptedData.length <= 4) {
                    String errorString = new String(decryptedData).trim();
                    Logger.t("BroadlinkAPI").e(errorString);
                }
            }
        }
        return receiveModel;
    }

    @Nonnull
    public RawReceiveModel sweepMode(DeviceInfo deviceInfo) {
        Logger.t("BroadlinkAPI").i("sweepMode: " + deviceInfo.mac);

        byte controlFunction = 0x19;
        RawReceiveModel receiveModel = sendAndReceiveControlCommand(deviceInfo, controlFunction);
        if (!receiveModel.hasError()) {
            if (receiveModel.decryptedPayload == null) {
                receiveModel = new RawReceiveModel("no payload in sweepMode"); // not null
            } else {
                byte[] decryptedData = receiveModel.decryptedPayload;
                if (decryptedData.length <= 4) {
                    String errorString = new String(decryptedData).trim();
                    Logger.t("BroadlinkAPI").e(errorString);
                }
            }
        }
        return receiveModel;
    }

    @Nonnull
    public RawReceiveModel cancelSweepMode(DeviceInfo deviceInfo) {
        Logger.t("BroadlinkAPI").i("cancelSweepMode: " + deviceInfo.mac);

        byte controlFunction = 0x1e;
        RawReceiveModel receiveModel = sendAndReceiveControlCommand(deviceInfo, controlFunction);
        if (!receiveModel.hasError()) {
            if (receiveModel.decryptedPayload == null) {
                receiveModel = new RawReceiveModel("no payload in cancelSweepMode"); // not null
            } else {
                byte[] decryptedData = receiveModel.decryptedPayload;
                if (decryptedData.length <= 4) {
                    String errorString = new String(decryptedData).trim();
                    Logger.t("BroadlinkAPI").e(errorString);
                }
            }
        }
        return receiveModel;
    }

    @Nonnull
    public RawReceiveModel checkSweepFrequency(DeviceInfo deviceInfo) {
        Logger.t("BroadlinkAPI").i("sweepMode: " + deviceInfo.mac);

        byte controlFunction = 0x1a;
        RawReceiveModel receiveModel = sendAndReceiveControlCommand(deviceInfo, controlFunction);
        // A missing payload is not treated as an error here: the model is returned as is and
        // hasSweepFrequency is left unset.
        if (!receiveModel.hasError() && receiveModel.decryptedPayload != null) {
            byte[] decryptedData = receiveModel.decryptedPayload;
            if (decryptedData.length <= 4) {
                String errorString = new String(decryptedData).trim();
                Logger.t("BroadlinkAPI").e(errorString);
            } else {
                byte[] codeData = Arrays.copyOfRange(decryptedData, 4, decryptedData.length);
                // The flag is true only when the first byte after the 4-byte prefix equals 0x01.
                // Any other value, including 0x02, reads as false.
                boolean hasSweepFrequency = codeData[0] == 0x01;
                receiveModel.hasSweepFrequency = hasSweepFrequency;
                Logger.t("BroadlinkAPI").i("checkSweepFrequency: " + hasSweepFrequency);
            }
        }
        return receiveModel;
    }

    public RawReceiveModel checkSweepResult(DeviceInfo deviceInfo) {
        Logger.t("BroadlinkAPI").i("sweepMode: " + deviceInfo.mac);

        byte controlFunction = 0x1b;
        RawReceiveModel receiveModel = sendAndReceiveControlCommand(deviceInfo, controlFunction);
        if (!receiveModel.hasError() && receiveModel.decryptedPayload != null) {
            byte[] decryptedData = receiveModel.decryptedPayload;
            if (decryptedData.length <= 4) {
                String errorString = new String(decryptedData).trim();
                Logger.t("BroadlinkAPI").e(errorString);
            } else {
                byte[] codeData = Arrays.copyOfRange(decryptedData, 4, decryptedData.length);
                // Same layout as checkSweepFrequency: the byte at offset 4 equal to 0x01 sets
                // hasSweepResult.
                boolean hasSweepResult = codeData[0] == 0x01;
                receiveModel.hasSweepResult = hasSweepResult;
                Logger.t("BroadlinkAPI").i("checkSweepResult: " + hasSweepResult);
            }
        }
        return receiveModel;
    }

    public RawReceiveModel getStudiedCode(DeviceInfo deviceInfo) {
        Logger.t("BroadlinkAPI").i("getStudiedCode: " + deviceInfo.mac);

        byte controlFunction = 0x04;
        RawReceiveModel receiveModel = sendAndReceiveControlCommand(deviceInfo, controlFunction);
        if (!receiveModel.hasError() && receiveModel.decryptedPayload != null) {
            byte[] decryptedData = receiveModel.decryptedPayload;
            if (decryptedData.length <= 4) {
                String errorString = new String(decryptedData).trim();
                Logger.t("BroadlinkAPI").e(errorString);
            } else {
                // The learned code is every byte after the 4-byte prefix, hex-encoded. That is the
                // form rmSend decodes before adding its own 4-byte header, so a stored studied
                // code can be sent back unchanged.
                byte[] codeData = Arrays.copyOfRange(decryptedData, 4, decryptedData.length);
                String codeDataStringHex = new String(Hex.encodeHex(codeData));
                Logger.t("BroadlinkAPI").i("codeDataHex: " + new String(Hex.encodeHex(codeData)));
                receiveModel.studiedCode = codeDataStringHex;
            }
        }
        return receiveModel;
    }

    public RawReceiveModel getTemperature(DeviceInfo deviceInfo) {
        Logger.t("BroadlinkAPI").i("getTemperature: " + deviceInfo.mac);

        RawReceiveModel receiveModel = sendAndReceiveStatusCommand(deviceInfo);
        if (!receiveModel.hasError() && receiveModel.decryptedPayload != null) {
            byte[] decryptedData = receiveModel.decryptedPayload;
            // At least 6 bytes are needed, because the reading is taken from offsets 4 and 5.
            if (decryptedData.length <= 5) {
                String errorString = new String(decryptedData).trim();
                Logger.t("BroadlinkAPI").e(errorString);
                Logger.t("BroadlinkAPI").e("decrypted data is too short");
            } else {
                int decryptedDataPointer = 4;
                // The byte at offset 4 is whole degrees and the byte at offset 5 is tenths, both
                // read as unsigned. Bytes 23 and 5 give (23*10+5)/10 = 23.5.
                float temperature = ((decryptedData[decryptedDataPointer++] & 0xFF) * 10 + (decryptedData[decryptedDataPointer++] & 0xFF)) / 10f;
                Logger.t("BroadlinkAPI").i("Temperature: " + temperature);
                receiveModel.temperature = temperature;
            }
        }
        return receiveModel;
    }

    public RawReceiveModel getOnOffStatus(DeviceInfo deviceInfo) {
        Logger.t("BroadlinkAPI").i("getOnOffStatus: " + deviceInfo.mac);

        RawReceiveModel receiveModel = sendAndReceiveStatusCommand(deviceInfo);
        if (!receiveModel.hasError() && receiveModel.decryptedPayload != null) {
            byte[] decryptedData = receiveModel.decryptedPayload;
            if (decryptedData.length <= 4) {
                String errorString = new String(decryptedData).trim();
                Logger.t("BroadlinkAPI").e(errorString);
                Logger.t("BroadlinkAPI").e("decrypted data is too short");
            } else {
                // The byte at offset 4 is read as unsigned, 0..255. spControl treats 0 as off and
                // any positive value as on.
                int onOffStatus = decryptedData[4] & 0xFF;
                Logger.t("BroadlinkAPI").i("On/Off Status: " + onOffStatus);
                receiveModel.onOffStatus = onOffStatus;
            }
        }
        return receiveModel;
    }

    public RawReceiveModel getCurrentPower(DeviceInfo deviceInfo) {
        RawReceiveModel receiveModel = null;
        // SP2 devices use their own request in getCurrentPowerSp2. Other devices get the 10-byte
        // payload below, whose first byte is 8.
        if (deviceInfo.checkSP2()) {
            receiveModel = getCurrentPowerSp2(deviceInfo);
        } else {
            Logger.t("BroadlinkAPI").i("getCurrentPower: " + deviceInfo.mac);

            byte[] payload = new byte[10];
            Arrays.fill(payload, (byte) 0);
            payload[0] = 8;

            byte command = 0x6a;
            receiveModel = sendAndReceive(payload, command, deviceInfo);
            if (receiveModel.decryptedPayload != null && !receiveModel.hasError()) {
                byte[] decryptedData = receiveModel.decryptedPayload;
                if (decryptedData.length <= 4) {
                    String errorString = new String(decryptedData).trim();
                    Logger.t("BroadlinkAPI").e(errorString);
                } else {
                    // The value is assembled from bytes at offsets 5, 6 and 7 as hundredths, low
                    // and high. Bytes 50, 16, 1 give 1*256 + 16 + 50/100 = 272.5.
                    int decryptedDataPointer = 5;
                    float hundredths = decryptedData[decryptedDataPointer++] & 0xFF;
                    float low = decryptedData[decryptedDataPointer++] & 0xFF;
                    float high = decryptedData[decryptedDataPointer++] & 0xFF;
                    float load = high * 256f + low + hundredths / 100f;

                    Logger.t("BroadlinkAPI").i("Energy: " + load + " Wh");
                    receiveModel.currentPower = load;
                }
            }
        }
        return receiveModel;
    }

    public RawReceiveModel A1Refresh(DeviceInfo deviceInfo) {
        Logger.t("BroadlinkAPI").i("A1Refresh: " + deviceInfo.mac);

        RawReceiveModel receiveModel = sendAndReceiveStatusCommand(deviceInfo);
        if (!receiveModel.hasError() && receiveModel.decryptedPayload != null) {
            byte[] decryptedData = receiveModel.decryptedPayload;
            // More than 12 bytes are required before the whole decrypted payload is handed to the
            // A1Status constructor, which does the field parsing. S1CRefresh below uses the same
            // threshold for S1Status.
            if (decryptedData.length <= 12) {
                String errorString = new String(decryptedData).trim();
                Logger.t("BroadlinkAPI").e(errorString);
            } else {
                receiveModel.a1Status = new A1Status(decryptedData);
            }
        }
        return receiveModel;
    }

    public RawReceiveModel S1CRefresh(DeviceInfo deviceInfo) {
        Logger.t("BroadlinkAPI").i("S1CRefresh: " + deviceInfo.mac);

        RawReceiveModel receiveModel = sendAndReceiveStatusCommand(deviceInfo);
        if (!receiveModel.hasError() && receiveModel.decryptedPayload != null) {
            byte[] decryptedData = receiveModel.decryptedPayload;
            if (decryptedData.length <= 12) {
                String errorString = new String(decryptedData).trim();
                Logger.t("BroadlinkAPI").e(errorString);
            } else {
                receiveModel.s1Status = new S1Status(decryptedData);
            }
        }
        return receiveModel;
    }

    @Nonnull
    public RawReceiveModel S1CCancel(DeviceInfo deviceInfo) {
        return new RawReceiveModel("unimplemented");
    }

    @Nonnull
    public RawReceiveModel S1CArm(DeviceInfo deviceInfo, int finalArmState) {
        return new RawReceiveModel("unimplemented");
    }


    @Nonnull
    public RawReceiveModel MP1Refresh(DeviceInfo deviceInfo) {
        Logger.t("BroadlinkAPI").i("MP1Status: " + deviceInfo.mac);

        // A fixed 16-byte request: byte 0 is 0x0a, bytes 2..8 carry set values, and the rest stay
        // zero.
        byte[] payload = new byte[16];
        Arrays.fill(payload, (byte) 0);
        payload[0] = 0xa;
        payload[2] = (byte) 0xa5;
        payload[3] = (byte) 0xa5;
        payload[4] = 0x5a;
        payload[5] = 0x5a;
        payload[6] = (byte) 0xae;
        payload[7] = (byte) 0xc0;
        payload[8] = 1;

        byte command = 0x6a;
        RawReceiveModel receiveModel = sendAndReceive(payload, command, deviceInfo);
        if (!receiveModel.hasError() && receiveModel.decryptedPayload != null) {
            byte[] decryptedData = receiveModel.decryptedPayload;
            // At least 15 bytes are needed, because the state is read from offset 14.
            if (decryptedData.length <= 14) {
                String errorString = new String(decryptedData).trim();
                Logger.t("BroadlinkAPI").e(errorString);
            } else {
                // Bits 0..3 of the unsigned state byte map to s1on..s4on. A state of 0x05 sets
                // s1on and s3on and clears s2on and s4on.
                int state = decryptedData[14] & 0xFF;
                Logger.t("BroadlinkAPI").i("MP1Refresh State: " + state);
                MP1Status mp1Status = new MP1Status();
                mp1Status.s1on = (state & 0x01) > 0;
                mp1Status.s2on = (state & 0x02) > 0;
                mp1Status.s3on = (state & 0x04) > 0;
                mp1Status.s4on = (state & 0x08) > 0;
                receiveModel.mp1Status = mp1Status;
            }
        }
        return receiveModel;
    }

}
