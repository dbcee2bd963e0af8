/*
 * Answers the watch on three message paths. A list request runs SendModelTask. An execute request
 * carries an item index as text, and that index is applied to the list read fresh from the cache.
 * Both requests read the same cached list, so an index from the watch points to the intended item
 * only while the watch's copy matches the saved one. Running an item sends codes through
 * BaseBroadcastReceiver.send, starts macros through MacroService and runs tasks through
 * BaseActivity.executeTaskerTask.
 */
package us.renlavex.tasker.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import us.renlavex.tasker.activities.BaseActivity;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.WearDevice;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.receiver.BaseBroadcastReceiver;

/**
 * The link to the watch. SendModelTask sends the saved command list (WEAR_DEVICE_LIST_KEY) to
 * every connected watch; the watch asks for the list, or asks to run the item at an index, which
 * runs as a tile runs its command: device code, macro, Tasker task, or an Alexa device's ON side.
 */
public class WearListenerService extends WearableListenerService {
    public static final String TAG = "WearListenerService";
    public static final String WEAR_DEVICE_LIST_KEY = "WEAR_DEVICE_LIST_KEY";
    public static final String PATH_WEAR_DEVICE_LIST = "/wear_device_list";
    public static final String PATH_REQUEST_WEAR_DEVICE_LIST = "/request_wear_device_list";
    public static final String PATH_EXECUTE_WEAR_DEVICE = "/execute_wear_device";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        if (PATH_REQUEST_WEAR_DEVICE_LIST.equals(path)) {
            new SendModelTask().execute();
        } else if (PATH_EXECUTE_WEAR_DEVICE.equals(path)) {
            // The index arrives as UTF-8 text: the bytes of "3 " trim to "3" and parse to 3. With
            // no data the text is "", which fails to parse and is logged.
            String index = messageEvent.getData() == null ? "" : new String(messageEvent.getData(), StandardCharsets.UTF_8);
            try {
                executeWearDevice(Integer.parseInt(index.trim()));
            } catch (NumberFormatException e) {
                Logger.t(TAG).e("Bad item index from the watch: " + index);
            }
        } else {
            Logger.t(TAG).w("Unknown message from the watch: " + path);
        }
    }

    private static ArrayList<WearDevice> loadWearDevices() {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // WearDevice objects instead of maps.
        Type listType = new TypeToken<ArrayList<WearDevice>>() {
        }.getType();
        ArrayList<WearDevice> models = CacheManager.getListCacheData(WEAR_DEVICE_LIST_KEY, listType);
        // A missing cache entry becomes an empty list, so callers never check for null.
        return models == null ? new ArrayList<WearDevice>() : models;
    }

    protected void executeWearDevice(int index) {
        ArrayList<WearDevice> models = loadWearDevices();
        // An index out of range, or a null slot, runs nothing.
        if (index < 0 || index >= models.size() || models.get(index) == null) {
            Logger.t(TAG).e("No command at " + index + " in the watch list");
            return;
        }
        WearDevice wearDevice = models.get(index);
        // Each field is checked on its own, so an item with several actions set runs all of them,
        // in this order: code, macro, Tasker task, Alexa device.
        if (wearDevice.deviceInfo != null && wearDevice.codeInfo != null) {
            executeCode(wearDevice.deviceInfo, wearDevice.codeInfo);
        }
        if (wearDevice.macroUUID != null) {
            executeMacro(wearDevice.macroUUID);
        }
        if (wearDevice.taskerTaskUUID != null) {
            BaseActivity.executeTaskerTask(null, wearDevice.taskerTaskUUID, null);
        }
        if (wearDevice.alexaDeviceUUID != null) {
            AlexaDevice alexaDevice = DataManager.getInstance().getAlexaDeviceByUUID(wearDevice.alexaDeviceUUID);
            if (alexaDevice == null) {
                Logger.t(TAG).e("Alexa device not found: " + wearDevice.alexaDeviceUUID);
                // This return skips only the Alexa part, because it comes last.
                return;
            }
            // Only the Alexa device's ON actions run; there is no OFF path from the watch.
            if (alexaDevice.onDeviceInfo != null && alexaDevice.onCodeInfo != null) {
                executeCode(alexaDevice.onDeviceInfo, alexaDevice.onCodeInfo);
            }
            if (alexaDevice.onMacroUUID != null) {
                executeMacro(alexaDevice.onMacroUUID);
            }
            if (alexaDevice.onTaskerTaskUUID != null) {
                BaseActivity.executeTaskerTask(null, alexaDevice.onTaskerTaskUUID, null);
            }
        }
    }

    protected void executeCode(DeviceInfo deviceInfo, CodeInfo codeInfo) {
        // Passing true for isFromUserInteraction makes a failed send always show as a toast. If
        // this runs on the main thread, send() hands the work to a new thread.
        BaseBroadcastReceiver.send(getBaseContext(), deviceInfo, codeInfo, true, true, false);
    }

    protected void executeMacro(String macroUUID) {
        // Checked here so a missing macro only logs and does not start the service; MacroService
        // looks the macro up again itself.
        Macro macro = DataManager.getInstance().getMacroByUUID(macroUUID);
        if (macro == null) {
            Logger.t(TAG).e("Macro not found: " + macroUUID);
            return;
        }
        Intent intent = new Intent(this, MacroService.class);
        intent.putExtra(MacroService.EXTRA_MACRO_UUID, macroUUID);
        // MacroService logs the caller as this class's simple name.
        intent.putExtra(MacroService.EXTRA_EXECUTED_BY, getClass().getSimpleName());
        startService(intent);
    }

    /**
     * Sends the saved list, as Gson JSON, to every connected watch; the result is the number of
     * watches it reached.
     */
    public static class SendModelTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // A static nested class has no service to use as a Context, so it uses the application
            // context saved in PluginApplication.onCreate.
            Context context = PluginApplication.getAppContext();
            byte[] data = new Gson().toJson(loadWearDevices()).getBytes(StandardCharsets.UTF_8);
            int sent = 0;
            try {
                // Tasks.await blocks the thread, which is allowed here because doInBackground runs
                // off the main thread.
                List<Node> nodes = Tasks.await(Wearable.getNodeClient(context).getConnectedNodes());
                MessageClient messageClient = Wearable.getMessageClient(context);
                for (Node node : nodes) {
                    try {
                        Tasks.await(messageClient.sendMessage(node.getId(), PATH_WEAR_DEVICE_LIST, data));
                        sent++;
                    } catch (Exception e) {
                        Logger.t(TAG).e("Sending the list to " + node.getDisplayName() + " failed: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                // If the node lookup fails, the result is the count reached so far, which is 0
                // when the failure came before any send.
                Logger.t(TAG).e("No watch reached: " + e.getMessage());
            }
            return sent;
        }
    }
}
