/*
 * Keeps one process-wide MQTT connection in static fields and routes broker messages to device
 * code sends, macros and Tasker tasks. connectToMQTTBroker reads the broker settings, replaces any
 * earlier client and, once connected, subscribes to the standard topics. subscribeToTopic installs
 * the callback through which incoming messages reach onMessageArrived. That dispatcher picks a
 * handler by topic, and the handlers resolve devices, codes and macros through DataManager before
 * handing work to RetrieveAndSendService or MacroService, publishing failures on the error topic.
 * Connecting must come first: the other methods read the client and context it stores, and
 * publishing or subscribing does nothing without a client.
 */
package us.renlavex.tasker.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceCodeCombo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import us.renlavex.tasker.activities.BaseActivity;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AndroidDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.service.RetrieveAndSendService;

/**
 * Every member used here is static, so all callers share the single client, context and listener.
 */
public final class MQTTUtils {
    /**
     * Suffixes appended to a device id to form its reply topics, e.g. id abc gives abc_success and
     * abc_error; onMessageArrived matches them with endsWith.
     */
    private static final String DEVICE_ERROR_TOPIC_SUFFIX = "_error";
    private static final String DEVICE_SUCCESS_TOPIC_SUFFIX = "_success";
    /**
     * Topics starting with this prefix are matched first in onMessageArrived, ahead of the suffix
     * checks, so a topic such as android_x_error takes the prefix branch and not the error branch.
     */
    private static final String DEVICE_TOPIC_PREFIX = "android_";
    /**
     * Outbound topics: the handlers publish parse and lookup failures to the error topic, and
     * publishMQTTLogMessage writes to the log topic.
     */
    private static final String ERROR_TOPIC = "rmplugin/error";
    private static final String LOG_TOPIC = "rmplugin/log";
    /**
     * Inbound command roots; subscribeToStandardTopics adds /# to each, and the handlers strip the
     * root to read parameters from the remaining topic levels.
     */
    private static final String MACRO_TOPIC = "rmplugin/macro";
    public static final String MQTT_LOG_TAG = "MQTT_UTILS";
    private static final String SEND_TO_TOPIC = "rmplugin/send";
    private static final String TASKER_TOPIC = "rmplugin/tasker";
    /**
     * clientId and serverUri are rebuilt on each connect from the device id and the broker
     * settings.
     */
    static String clientId;
    static boolean connectReturnValue;
    /**
     * Context saved by connectToMQTTBroker once the IP and port checks pass; toasts, macro starts
     * and code sends on the message path all use it, so it stays null until such a connect.
     */
    private static Context mContext;
    /**
     * Single listener told of connect and disconnect results; connectionLost sets it to null
     * before reconnecting, so a caller must register again to hear later results.
     */
    private static MqttConnectListener mMqttConnectListener;
    /**
     * The one live client; replaced on each connect and set to null by closeAndCleanUpConnection.
     */
    static MqttAndroidClient mqttAndroidClient;
    static String serverUri = "";
    private String deviceMac;

    public interface MqttConnectListener {
        void onConnectResult(boolean connected);
    }

    /**
     * Reports false when no client exists and also when the client's isConnected throws, since the
     * exception is swallowed.
     */
    public static boolean isConnected() {
        boolean isConnected = false;
        if (mqttAndroidClient != null) {
            try {
                isConnected = mqttAndroidClient.isConnected();
            } catch (Exception ex) {
            }
        }
        return isConnected;
    }

    /**
     * Starts an asynchronous disconnect and returns at once; cleanup and the listener call happen
     * in the token callbacks, so mqttAndroidClient may still be set right after this returns.
     */
    public static void disconnectFromMQTTBroker() {
        if (mqttAndroidClient != null) {
            // the callbacks clean up this client only, not one connected after it
            final MqttAndroidClient client = mqttAndroidClient;
            try {
                IMqttToken token = client.disconnect();
                token.setActionCallback(new IMqttActionListener() {
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.i(MQTT_LOG_TAG, "MQTT disconnected");
                        MQTTUtils.closeAndCleanUpConnection(client);
                        // Only a successful disconnect tells the listener false; the failure path
                        // cleans up without notifying anyone.
                        if (MQTTUtils.mMqttConnectListener != null) {
                            MQTTUtils.mMqttConnectListener.onConnectResult(false);
                        }
                    }

                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.i(MQTT_LOG_TAG, "MQTT disconnected Failed");
                        exception.printStackTrace();
                        MQTTUtils.closeAndCleanUpConnection(client);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregisters the client's Android resources, ignoring any error, then clears the shared field
     * only when it still holds this same client, so a late callback from an old client does not
     * drop a newer one.
     */
    private static void closeAndCleanUpConnection(MqttAndroidClient client) {
        try {
            if (client != null) {
                client.unregisterResources();
            }
        } catch (Exception e) {
        }
        if (mqttAndroidClient == client) {
            mqttAndroidClient = null;
        }
    }

    public static void connectToMQTTBroker(final Context context, final boolean showToast) {
        String brokerIp = SettingsManager.getInstance(context).getMQTTBrokerIP();
        if (brokerIp != null && brokerIp.trim().length() > 3) {
            brokerIp = brokerIp.trim();
            int brokerPort = SettingsManager.getInstance(context).getMQTTPort();
            if (brokerPort > 0) {
                boolean enableAuth = SettingsManager.getInstance(context).isMQTTAuthenticationEnabled();
                String username = SettingsManager.getInstance(context).getMQTTUsername();
                String password = SettingsManager.getInstance(context).getMQTTPassword();
                // With authentication off both credentials are dropped, so the options below set
                // neither.
                if (!enableAuth) {
                    password = null;
                    username = null;
                }
                connectReturnValue = false;
                mContext = context;
                serverUri = "tcp://" + brokerIp.trim() + ":" + brokerPort;
                clientId = "rmplugin_" + DeviceUtil.deviceId(context);
                // The previous client's resources are released before the field is overwritten by
                // the new client.
                closeAndCleanUpConnection(mqttAndroidClient);
                mqttAndroidClient = new MqttAndroidClient(context, serverUri, clientId);
                if (!mqttAndroidClient.isConnected()) {
                    try {
                        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                        // A clean session keeps no subscriptions on the broker between
                        // connections, which is why onSuccess subscribes again after every
                        // connect; a keep-alive interval of 0 turns off Paho's keep-alive pings.
                        mqttConnectOptions.setCleanSession(true);
                        mqttConnectOptions.setKeepAliveInterval(0);
                        // An empty username or password counts as absent.
                        if (!(username == null || username.isEmpty())) {
                            mqttConnectOptions.setUserName(username);
                        }
                        if (!(password == null || password.isEmpty())) {
                            mqttConnectOptions.setPassword(password.toCharArray());
                        }
                        IMqttToken token = mqttAndroidClient.connect(mqttConnectOptions);
                        final String finalBrokerIp = brokerIp;
                        token.setActionCallback(new IMqttActionListener() {
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Log.d(MQTT_LOG_TAG, "Connected to MQTT Broker " + finalBrokerIp);
                                if (showToast) {
                                    ToastUtil.showToastMessageWithSuperToast(context,
                                            "Connected to MQTT Broker " + finalBrokerIp);
                                }
                                // Subscriptions are made only after the connect succeeds, because
                                // subscribeToTopic only toasts while the client is not connected.
                                MQTTUtils.subscribeToStandardTopics(context);
                                if (MQTTUtils.mMqttConnectListener != null) {
                                    MQTTUtils.mMqttConnectListener.onConnectResult(true);
                                }
                            }

                            public void onFailure(IMqttToken asyncActionToken, Throwable e) {
                                e.printStackTrace();
                                String errMsg = "Failed to connect to MQTT Broker " + finalBrokerIp;
                                Log.e(MQTT_LOG_TAG, errMsg);
                                if (showToast) {
                                    ToastUtil.showErrorMessageWithSuperToast(context, errMsg, MQTT_LOG_TAG);
                                }
                                // Reads the shared field at failure time, so it cleans up
                                // whichever client is current when the failure arrives.
                                MQTTUtils.closeAndCleanUpConnection(mqttAndroidClient);
                                if (MQTTUtils.mMqttConnectListener != null) {
                                    MQTTUtils.mMqttConnectListener.onConnectResult(false);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Subscribes to one topic per device with the 3G bridge setting on, named by its MAC without
     * colons (AA:BB:CC:DD:EE:FF gives AABBCCDDEEFF), then to this device's two reply topics and to
     * the three command roots with the multi-level wildcard.
     */
    private static void subscribeToStandardTopics(Context context) {
        ArrayList<DeviceInfo> deviceInfos = DataManager.getInstance().getDeviceArrayList();
        for (DeviceInfo deviceInfo : deviceInfos) {
            if (SettingsManager.getInstance(context).get3GBridgeEnabledForDevice(deviceInfo)) {
                subscribeToTopic(deviceInfo.mac.replace(":", ""));
            }
        }
        // Uses the stored context rather than the parameter; connectToMQTTBroker set both to the
        // same context before connecting.
        String deviceOwnTopic = DeviceUtil.deviceId(mContext);
        String topicSuccess = deviceOwnTopic + DEVICE_SUCCESS_TOPIC_SUFFIX;
        String topicError = deviceOwnTopic + DEVICE_ERROR_TOPIC_SUFFIX;
        subscribeToTopic(topicSuccess);
        subscribeToTopic(topicError);
        subscribeToTopic(SEND_TO_TOPIC + "/#");
        subscribeToTopic(MACRO_TOPIC + "/#");
        subscribeToTopic(TASKER_TOPIC + "/#");
    }

    /**
     * Thin wrappers that pick the topic and share publishMQTTMessage's connection checks.
     */
    public static void publishMQTTErrorMessage(String mqttMessage) {
        publishMQTTMessage(ERROR_TOPIC, mqttMessage);
    }

    public static void publishMQTTLogMessage(String mqttMessage) {
        publishMQTTMessage(LOG_TOPIC, mqttMessage);
    }

    /**
     * Without a client it returns silently; with a disconnected one it shows a toast and publishes
     * nothing.
     */
    public static void publishMQTTMessage(final String topic, String mqttMessage) {
        if (mqttAndroidClient == null) {

            return;
        }
        if (!mqttAndroidClient.isConnected()) {
            ToastUtil.showErrorMessageWithSuperToast(mContext, "MQTT Client is not connected. Please enable MQTT Setting", MQTT_LOG_TAG);
            return;
        }
        try {
            // The payload is encoded as UTF-8; QoS 0 below means at-most-once delivery with no
            // retry, and the listener only logs the outcome.
            byte[] encodedPayload = mqttMessage.getBytes("UTF-8");
            final MqttMessage message = new MqttMessage(encodedPayload);
            message.setQos(0);
            mqttAndroidClient.publish(topic, message, null, new IMqttActionListener() {
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(MQTT_LOG_TAG, "published '" + message + "' successfully to topic '" + topic + "'");
                }

                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(MQTT_LOG_TAG, "failed to publish '" + message + "' to topic '" + topic + "'");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes at QoS 0. After every successful subscribe it installs a fresh MqttCallback on
     * the client, replacing the previous one; the callbacks are identical, so the last one
     * installed handles messages for all topics.
     */
    public static void subscribeToTopic(final String topic) {
        if (mqttAndroidClient == null) {
            return;
        }
        if (mqttAndroidClient.isConnected()) {
            try {
                mqttAndroidClient.subscribe(topic, 0, null, new IMqttActionListener() {
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.i(MQTT_LOG_TAG, "subscribe to " + topic + " successfully");
                        MQTTUtils.mqttAndroidClient.setCallback(new MqttCallback() {
                            public void connectionLost(Throwable cause) {
                                // Only a loss that carries a non-null cause triggers the toast and
                                // the reconnect below.
                                if (cause != null) {
                                    cause.printStackTrace();
                                    Log.i(MQTT_LOG_TAG, "MQTT connection lost " + cause.toString());
                                    ToastUtil.showErrorMessageWithSuperToast(MQTTUtils.mContext, "MQTT Connection Lost. Please wait a few moment for MQTT to reconnect to broker", MQTT_LOG_TAG);
                                    // The listener is dropped first, so the disconnect and
                                    // reconnect that follow notify no listener.
                                    MQTTUtils.mMqttConnectListener = null;
                                    // Disconnect and connect both run asynchronously; if the
                                    // settings pass its checks, connectToMQTTBroker builds the new
                                    // client at once, and the old client's disconnect callback
                                    // then leaves the field alone because it no longer matches.
                                    MQTTUtils.disconnectFromMQTTBroker();
                                    MQTTUtils.connectToMQTTBroker(MQTTUtils.mContext, true);
                                }
                            }

                            public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                                // Every message is first dispatched by topic; after that, any
                                // non-empty payload, whatever its topic, is also passed to
                                // receiveResponse and sendResponse.
                                MQTTUtils.onMessageArrived(topic, mqttMessage);
                                String messageString = new String(mqttMessage.getPayload());
                                if (messageString != null && messageString.length() > 0) {
                                    Log.e(MQTT_LOG_TAG, "received message: " + messageString + " from topic " + topic);
                                    MQTTUtils.receiveResponse(topic, messageString);
                                    MQTTUtils.sendResponse(messageString, mqttMessage);
                                }
                            }

                            public void deliveryComplete(IMqttDeliveryToken token) {
                                Log.i(MQTT_LOG_TAG, "delivered");
                            }
                        });
                    }

                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(MQTT_LOG_TAG, "subscribe to " + topic + " failed");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastUtil.showErrorMessageWithSuperToast(mContext, "MQTT Client is not connected. Please enable MQTT Setting", MQTT_LOG_TAG);
        }
    }

    /**
     * Unlike subscribeToTopic, this does not check isConnected first; any exception from the call
     * is caught and printed.
     */
    public static void unsubscribeFromTopic(final String topic) {
        if (mqttAndroidClient != null) {
            try {
                mqttAndroidClient.unsubscribe(topic, null, new IMqttActionListener() {
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.i(MQTT_LOG_TAG, "unsubscribe mqtt topic from '" + topic + "' successfully");
                    }

                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(MQTT_LOG_TAG, "failed to unsubscribe from mqtt topic '" + topic + "'");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any listener already set; passing null stops notifications.
     */
    public static void setMQTTConnectListener(MqttConnectListener mqttConnectListener) {
        mMqttConnectListener = mqttConnectListener;
    }

    /**
     * Picks a handler by topic, and the first match wins: the android_ prefix, then the _error and
     * _success suffixes, then the send, macro and tasker roots. Send and macro handlers run on new
     * threads, Tasker handling runs on the MQTT callback thread, and other topics are only logged.
     */
    private static void onMessageArrived(final String topic, final MqttMessage mqttMessage) {
        String message = new String(mqttMessage.getPayload());
        if (topic.startsWith(DEVICE_TOPIC_PREFIX)) {
            if (message.length() > 0) {
                new Thread(new Runnable() {
                    public void run() {
                        MQTTUtils.handleDeviceCommand(topic, mqttMessage);
                    }
                }).start();
            }
        } else if (topic.endsWith(DEVICE_ERROR_TOPIC_SUFFIX)) {
            if (message.length() > 0) {
                ToastUtil.showErrorMessageWithSuperToast(mContext, message, MQTT_LOG_TAG);
            }
        } else if (topic.endsWith(DEVICE_SUCCESS_TOPIC_SUFFIX)) {
            if (message.length() > 0) {


                ToastUtil.showToastMessageWithSuperToast(mContext, message);
            }
        } else if (topic.startsWith(SEND_TO_TOPIC)) {
            new Thread(new Runnable() {
                public void run() {
                    MQTTUtils.handleSendCommand(topic, mqttMessage);
                }
            }).start();
        } else if (topic.startsWith(MACRO_TOPIC)) {
            new Thread(new Runnable() {
                public void run() {
                    MQTTUtils.handleMacroCommand(topic, mqttMessage);
                }
            }).start();
        } else if (topic.startsWith(TASKER_TOPIC)) {
            handleTaskerCommand(topic, mqttMessage);
        } else {
            Log.d(MQTT_LOG_TAG, "received unsupported mqtt message: " + message + " from topic '" + topic + "'");
        }
    }

    /**
     * Takes the message and send command to device
     *
     * @param messageString
     */
    public static void commandHandler(String messageString) {
        // Expects deviceMac/codeId split at the first slash, e.g. AABBCCDDEEFF/42 gives MAC
        // AABBCCDDEEFF and code 42; a message with no slash makes indexOf return -1, and substring
        // then throws.
        String deviceMAC = messageString.substring(0, messageString.indexOf("/"));
        String codeID = messageString.substring(messageString.indexOf("/") + 1, messageString.length());

        Log.i(MQTT_LOG_TAG, "deviceMac: " + deviceMAC);
        Log.i(MQTT_LOG_TAG, "codeID: " + codeID);

        //Loop through Devices in app and match MAC
        ArrayList<DeviceInfo> deviceInfos = DataManager.getInstance().getDeviceArrayList();
        ArrayList<CodeInfo> codeInfos = DataManager.getInstance().getCodeInfoArrayList();

        DeviceInfo receivedDeviceInfo = null;
        CodeInfo receivedCodeInfo = null;
        //check if Device Exists
        for (DeviceInfo deviceInfo : deviceInfos) {
            String mac = deviceInfo.mac.replace(":", "");
            if (mac.equals(deviceMAC)) {
                receivedDeviceInfo = deviceInfo;
            }
        }

        if (receivedDeviceInfo == null) {
            Log.e(MQTT_LOG_TAG, "There is no match for recieved Device");
        } else {
            //check if Code Exists
            for (CodeInfo codeInfo : codeInfos) {
                if (codeInfo.id.equals(codeID)) {
                    receivedCodeInfo = codeInfo;
                }
            }

            if (receivedCodeInfo == null) {
                Log.e(MQTT_LOG_TAG, "There is no match for recieved Code");
            } else {
                // Sends only when both the device and the code were found, tagging the request
                // with the local MQTT requester.
                RetrieveAndSendService.send(mContext, receivedDeviceInfo, receivedCodeInfo, RetrieveAndSendService.LOCAL_MQTT_REQUESTER);
            }
        }
    }

    /**
     * Takes the message as a macro name and runs that macro
     *
     * @param messageString
     */
    public static void macroHandler(String messageString) {
        // The whole message, untrimmed, must equal a macro name exactly; with duplicate names the
        // last macro in the list wins.
        String macroName = messageString;

        Macro receivedMacro = null;
        //Loop through Macros in app and match name
        ArrayList<Macro> macros = DataManager.getInstance().getMacroList(true);

        //check if Macro Exists
        for (Macro macro : macros) {
            if (macro.name.equals(macroName)) {
                receivedMacro = macro;
            }
        }

        if (receivedMacro == null) {
            Log.e(MQTT_LOG_TAG, "There is no match for recieved Macro");
        } else {
            // The macro runs in MacroService, identified by its UUID, with the stored context's
            // simple class name recorded as the executor.
            Intent intent = new Intent(mContext, MacroService.class);
            intent.putExtra(MacroService.EXTRA_MACRO_UUID, receivedMacro.uuid);
            intent.putExtra(MacroService.EXTRA_EXECUTED_BY, mContext.getClass().getSimpleName());
            mContext.startService(intent);
        }
    }

    /**
     * Shows a response received on this device's success or error topic as a toast
     *
     * @param topic
     * @param messageString
     */
    public static void receiveResponse(String topic, String messageString) {
        // Acts only on this device's own success or error topics; any other topic returns without
        // effect.
        String thisDeviceID = DeviceUtil.deviceId(mContext).replace(":", "");
        String topicSuccess = thisDeviceID + DEVICE_SUCCESS_TOPIC_SUFFIX;
        String topicError = thisDeviceID + DEVICE_ERROR_TOPIC_SUFFIX;

        //Get the MAC from the messageString and message
        if (topic.equals(topicSuccess) || topic.equals(topicError)) {
            // Expects text_mac split at the first underscore, e.g. Sent_AABBCCDDEEFF gives Sent
            // and AABBCCDDEEFF; when a device with that MAC is named Living Room the toast reads
            // Sent Living Room, otherwise the raw message is shown. A message without an
            // underscore makes substring throw.
            String messageAlone = messageString.substring(0, messageString.indexOf("_"));
            String mac = messageString.substring(messageString.indexOf("_") + 1, messageString.length());
            Log.i(MQTT_LOG_TAG, "message: " + messageAlone);
            Log.i(MQTT_LOG_TAG, "mac: " + mac);


            if (mac != null) {
                //Loop through Devices in app and match MAC
                ArrayList<DeviceInfo> deviceInfos = DataManager.getInstance().getDeviceArrayList();

                //check if Device Exists
                for (DeviceInfo deviceInfo : deviceInfos) {
                    String deviceMAC = deviceInfo.mac.replace(":", "");

                    if (deviceMAC.equals(mac)) {
                        String currentDeviceName = deviceInfo.name;
                        messageString = messageAlone + " " + currentDeviceName;
                    }
                }
            }

            if (topic.equals(topicError)) {
                ToastUtil.showErrorMessageWithSuperToast(mContext, messageString, MQTT_LOG_TAG);
            }

            if (topic.equals(topicSuccess)) {
                ToastUtil.showToastMessageWithSuperToast(mContext, messageString);
            }
        }
    }

    /**
     * Sends the success message back to android device of received command
     *
     * @param messageString
     * @param mqttMessage
     */
    public static void sendResponse(String messageString, MqttMessage mqttMessage) {

        //Parse Device and Code objs form Message
        Gson gson = new Gson();
        // The payload must be JSON for a DeviceCodeCombo; its fromDevice field serves both as the
        // root of the reply topic and as the requester passed to the send.
        Type comboType = new TypeToken<DeviceCodeCombo>() {
        }.getType();


        DeviceCodeCombo deviceCodeCombo = gson.fromJson(messageString, comboType); //get the object
        String responseTopic = deviceCodeCombo.fromDevice;
        String responseTopicSuccess = responseTopic + DEVICE_SUCCESS_TOPIC_SUFFIX;

        AndroidDevice androidDevice = CacheManager.getAndroidDevice();
        // The acknowledgement is published before the code is sent, so it confirms receipt rather
        // than a completed send; it names this device from CacheManager's AndroidDevice.
        publishMQTTMessage(responseTopicSuccess, "Command is successfully received by " + androidDevice.manufacturer + ", " + androidDevice.model + "( " + androidDevice.deviceId + ")");
        RetrieveAndSendService.send(mContext, deviceCodeCombo.deviceInfo, deviceCodeCombo.codeInfo, deviceCodeCombo.fromDevice);
        Log.e(MQTT_LOG_TAG, "device: " + deviceCodeCombo.deviceInfo.name + " code: " + deviceCodeCombo.codeInfo.name);
        mqttMessage.clearPayload();
    }

    private static void handleDeviceCommand(String topic, MqttMessage mqttMessage) {
    }

    /**
     * Accepts three layouts, chosen by how many levels follow the send root: rmplugin/send with
     * payload AABBCCDDEEFF/42, rmplugin/send/AABBCCDDEEFF with payload 42, or
     * rmplugin/send/AABBCCDDEEFF/42 with any payload. Levels after the second are ignored.
     */
    private static void handleSendCommand(String topic, MqttMessage mqttMessage) {
        String deviceMac = null;
        String codeId = null;

        String messageString = new String(mqttMessage.getPayload()).trim();
        // replace removes every occurrence of the root, not only the leading one; for the bare
        // root the split of the empty remainder yields one empty element, which selects the
        // payload layout.
        String cleanedTopic = topic.replace(SEND_TO_TOPIC, "");
        if (cleanedTopic.startsWith("/")) {
            cleanedTopic = cleanedTopic.substring(1);
        }
        String[] topicParts = cleanedTopic.split("/");

        if (topicParts.length <= 0 || topicParts[0].isEmpty()) {
            // message contains deviceMac/codeId
            String[] messageParts = messageString.split("/");
            // At least two slash-separated parts are needed; parts after the second are ignored,
            // e.g. A/B/C gives MAC A and code B.
            if (messageString.length() > 0 && messageParts.length >= 2) {
                deviceMac = messageParts[0].trim();
                codeId = messageParts[1].trim();
            } else {
                Log.e(MQTT_LOG_TAG, "Invalid mqtt message format");
                publishMQTTErrorMessage("Invalid mqtt message format. Expected format: <deviceMac>/<codeId>");
                return;
            }
        } else if (topicParts.length <= 1) {
            // topic contains only deviceMac, messager contains codeId
            if (messageString.length() <= 0) {
                Log.e(MQTT_LOG_TAG, "Invalid mqtt message format");
                publishMQTTErrorMessage("Invalid mqtt message format. Expected format: <codeId>");
                return;
            }
            deviceMac = topicParts[0].trim();
            codeId = messageString.trim();
        } else {
            // deviceMac and codeId are both in the topic
            deviceMac = topicParts[0].trim();
            codeId = topicParts[1].trim();
        }

        // An unknown MAC is reported on the error topic and nothing is sent.
        DeviceInfo deviceInfo = DataManager.getInstance().getDeviceInfoWithMac(deviceMac);
        if (deviceInfo == null) {
            publishMQTTErrorMessage("Device " + deviceMac + " not found");
            return;
        }

        CodeInfo codeInfo = null;
        // On/off devices take a single state and MP1 devices take per-socket states, so for both
        // the code id is parsed as states rather than looked up; any other device needs a stored
        // code with that id.
        if (deviceInfo.checkOnOffDevice()) {
            int onOffToggle = codeOnOffToggleHandle(codeId);
            codeInfo = new CodeInfo(onOffToggle);
        } else if (deviceInfo.checkMP1Device()) {
            Integer s1 = null;
            Integer s2 = null;
            Integer s3 = null;
            Integer s4 = null;
            // Parses socket states such as s1=on&s3=toggle, giving s1 1 and s3 -1 while s2 and s4
            // stay null; socket names are trimmed and case-insensitive, and a repeated socket
            // keeps its last value.
            String[] mp1Codes = codeId.trim().split("&");
            for (String mp1Code : mp1Codes) {
                // a part without "=" names no socket state and is passed over
                if (mp1Code.indexOf("=") < 0) {
                    continue;
                }
                String mp1IndexString = mp1Code.substring(0, mp1Code.indexOf("="));
                String mp1IndexCode = mp1Code.substring(mp1Code.indexOf("=") + 1, mp1Code.length());
                if (mp1IndexString.trim().equalsIgnoreCase("s1")) {
                    s1 = codeOnOffToggleHandle(mp1IndexCode);
                }
                if (mp1IndexString.trim().equalsIgnoreCase("s2")) {
                    s2 = codeOnOffToggleHandle(mp1IndexCode);
                }
                if (mp1IndexString.trim().equalsIgnoreCase("s3")) {
                    s3 = codeOnOffToggleHandle(mp1IndexCode);
                }
                if (mp1IndexString.trim().equalsIgnoreCase("s4")) {
                    s4 = codeOnOffToggleHandle(mp1IndexCode);
                }
            }

            codeInfo = new CodeInfo(s1, s2, s3, s4);
        } else {
            codeInfo = DataManager.getInstance().getCodeInfoWithId(codeId);
            if (codeInfo == null) {
                publishMQTTErrorMessage("Code with ID " + codeId + " not found");
                return;
            }
        }

        if (codeInfo != null) {
            RetrieveAndSendService.send(mContext, deviceInfo, codeInfo, RetrieveAndSendService.LOCAL_MQTT_REQUESTER);
        }
    }

    /**
     * Maps a trimmed, case-insensitive word to a state: true, on and 1 give 1; toggle and -1 give
     * -1; false, off, 0 and any unrecognised text give 0. At most one check can match, so their
     * order does not change the result.
     */
    private static int codeOnOffToggleHandle(String codeString) {
        int onOffToggle = 0;
        if (codeString.trim().equalsIgnoreCase("true")) {
            onOffToggle = 1;
        }
        if (codeString.trim().equalsIgnoreCase("on")) {
            onOffToggle = 1;
        }
        if (codeString.trim().equalsIgnoreCase("1")) {
            onOffToggle = 1;
        }
        if (codeString.trim().equalsIgnoreCase("false")) {
            onOffToggle = 0;
        }
        if (codeString.trim().equalsIgnoreCase("off")) {
            onOffToggle = 0;
        }
        if (codeString.trim().equalsIgnoreCase("0")) {
            onOffToggle = 0;
        }
        if (codeString.trim().equalsIgnoreCase("toggle")) {
            onOffToggle = -1;
        }
        if (codeString.trim().equalsIgnoreCase("-1")) {
            onOffToggle = -1;
        }
        return onOffToggle;
    }

    /**
     * Takes the macro name from the first topic level after the root, e.g. rmplugin/macro/Movie
     * Night gives Movie Night, or from the trimmed payload when the root is bare; deeper levels
     * are ignored. Unlike macroHandler, the lookup goes through getMacroByName.
     */
    private static void handleMacroCommand(String topic, MqttMessage mqttMessage) {
        String macroName = null;

        String messageString = new String(mqttMessage.getPayload()).trim();
        String cleanedTopic = topic.replace(MACRO_TOPIC, "");
        if (cleanedTopic.startsWith("/")) {
            cleanedTopic = cleanedTopic.substring(1);
        }
        String[] topicParts = cleanedTopic.split("/");

        if (topicParts.length <= 0 || topicParts[0].isEmpty()) {
            // message contains macroName
            if (messageString.length() > 0) {
                macroName = messageString.trim();
            } else {
                Log.e(MQTT_LOG_TAG, "Invalid mqtt message format");
                publishMQTTErrorMessage("Invalid mqtt message format. Expected format: <macroName>");
                return;
            }
        } else {
            macroName = topicParts[0].trim();
        }

        Macro macro = DataManager.getInstance().getMacroByName(macroName);
        if (macro == null) {
            Log.e(MQTT_LOG_TAG, "Macro '" + macroName + "' not found");
            publishMQTTErrorMessage("Macro '" + macroName + "' not found");
            return;
        }

        Intent intent = new Intent(mContext, MacroService.class);
        intent.putExtra(MacroService.EXTRA_MACRO_UUID, macro.uuid);
        intent.putExtra(MacroService.EXTRA_EXECUTED_BY, mContext.getClass().getSimpleName());
        mContext.startService(intent);
    }

    /**
     * Uses the same name rules as handleMacroCommand: the first topic level after the root, or the
     * trimmed payload for the bare root. It runs on the MQTT callback thread, because
     * onMessageArrived calls it directly.
     */
    private static void handleTaskerCommand(String topic, MqttMessage mqttMessage) {
        String taskerTaskName = null;

        String messageString = new String(mqttMessage.getPayload()).trim();
        String cleanedTopic = topic.replace(TASKER_TOPIC, "");
        if (cleanedTopic.startsWith("/")) {
            cleanedTopic = cleanedTopic.substring(1);
        }
        String[] topicParts = cleanedTopic.split("/");

        if (topicParts.length <= 0 || topicParts[0].isEmpty()) {
            // message contains taskerTaskName
            if (messageString.length() > 0) {
                taskerTaskName = messageString.trim();
            } else {
                Log.e(MQTT_LOG_TAG, "Invalid mqtt message format");
                publishMQTTErrorMessage("Invalid mqtt message format. Expected format: <taskerTaskName>");
                return;
            }
        } else {
            taskerTaskName = topicParts[0].trim();
        }

        // Only the task name is passed; the other two arguments are null.
        BaseActivity.executeTaskerTask(null, taskerTaskName, null);
    }
}
