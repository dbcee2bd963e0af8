package us.renlavex.tasker.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.broadlinksdkdemo.BroadlinkAPI;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.example.broadlinksdkdemo.RawReceiveModel;
import com.google.gson.Gson;

import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.utils.MQTTUtils;

/**
 * Sends a code to a device on the service's worker thread, using the newer stored copy of the
 * device, then answers the requester over MQTT: a phone that asked through the 3G bridge gets
 * "<text>_<mac without colons>" on "<its id>_success" or "<its id>_error"; a local MQTT command
 * ("executeCommandRespone") gets its outcome on rmplugin/log or rmplugin/error.
 */
public class RetrieveAndSendService extends IntentService {
    private static final String LOG_TAG = "RetrieveAndSendService";
    public static final String LOCAL_MQTT_REQUESTER = "executeCommandRespone";
    private static final String EXTRA_DEVICE_INFO = "RetrieveAndSendServiceDeviceInfo";
    private static final String EXTRA_CODE_INFO = "RetrieveAndSendServiceCodeInfo";
    private static final String EXTRA_REQUESTER = "RetrieveAndSendServiceRequester";

    public RetrieveAndSendService() {
        super(LOG_TAG);
    }

    public static void send(Context context, DeviceInfo deviceInfo, CodeInfo codeInfo, String requester) {
        Gson gson = new Gson();
        Intent intent = new Intent(context, RetrieveAndSendService.class);
        // Both objects travel as JSON text; onHandleIntent parses them back.
        intent.putExtra(EXTRA_DEVICE_INFO, gson.toJson(deviceInfo));
        intent.putExtra(EXTRA_CODE_INFO, gson.toJson(codeInfo));
        intent.putExtra(EXTRA_REQUESTER, requester);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Gson gson = new Gson();
        DeviceInfo deviceInfo = gson.fromJson(intent.getStringExtra(EXTRA_DEVICE_INFO), DeviceInfo.class);
        CodeInfo codeInfo = gson.fromJson(intent.getStringExtra(EXTRA_CODE_INFO), CodeInfo.class);
        String requester = intent.getStringExtra(EXTRA_REQUESTER);

        if (deviceInfo != null) {
            deviceInfo = DataManager.getInstance().getNewerCachedDeviceInfo(deviceInfo);
        }
        RawReceiveModel result = BroadlinkAPI.getInstance(this).sendCode(deviceInfo, codeInfo);

        String codeName = codeInfo != null && codeInfo.name != null ? codeInfo.name : "command";
        String deviceName = deviceInfo != null ? deviceInfo.name : "";
        String mac = deviceInfo != null && deviceInfo.mac != null ? deviceInfo.mac : "";
        // String.valueOf turns a null errorMessage into "null", so a failure without a message
        // still counts as one.
        String error = result.hasError() ? String.valueOf(result.errorMessage) : null;
        if (error != null) {
            Log.e(LOG_TAG, "sending " + codeName + " to " + mac + " failed: " + error);
        }

        // The local requester is tested first, so its name never becomes a topic prefix. With no
        // requester the outcome is only logged.
        if (LOCAL_MQTT_REQUESTER.equals(requester)) {
            if (error == null) {
                MQTTUtils.publishMQTTLogMessage("Code " + codeName + " sent to " + deviceName + " (" + mac + ")");
            } else {
                MQTTUtils.publishMQTTErrorMessage("Failed to send code " + codeName + " to " + deviceName + " (" + mac + "): " + error);
            }
        } else if (requester != null) {
            // receiveResponse on the requesting phone splits at the first '_' and puts its own
            // name of the device after the text.
            String macNoColons = mac.replace(":", "");
            if (error == null) {
                // Underscores in the code name become spaces, so the only '_' left is the one
                // before the mac. For example, "tv_on" sends "Code tv on sent to_34EA3412ABCD".
                MQTTUtils.publishMQTTMessage(requester + "_success", ("Code " + codeName + " sent to").replace("_", " ") + "_" + macNoColons);
            } else {
                MQTTUtils.publishMQTTMessage(requester + "_error", ("Failed to send code " + codeName + " (" + error + ") to").replace("_", " ") + "_" + macNoColons);
            }
        }
    }
}
