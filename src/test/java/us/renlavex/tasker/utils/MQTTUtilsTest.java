/*
 * Runs the app's MQTT handling against one MosquittoBroker started for the whole class, with
 * devices started on the loopback device port and stored in DataManager. Each test sets the broker
 * address and port and runs the application's onCreate through startApp, then waits for the log
 * line that reports the "rmplugin/tasker/#" subscription. The test's own Paho client publishes
 * commands and records everything it hears as "topic payload" strings. Robolectric does not run
 * started services, so await idles the main looper and runs every RetrieveAndSendService and
 * MacroService the app started in between polls; that is how a published command reaches a device.
 */
package us.renlavex.tasker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.broadlinksdkdemo.BroadlinkAPIAuth;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceCodeCombo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.SettingsActivity;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.MacroCommand;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.plugin.TaskerStandIn;
import us.renlavex.tasker.service.MacroService;
import us.renlavex.tasker.service.RetrieveAndSendService;

/**
 * MQTT remote control: the app, started with broker settings or given them on its settings screen,
 * against a real mosquitto on 127.0.0.1 and stand-in devices; the test's own Paho client plays the
 * user and other phones.
 */
@RunWith(RobolectricTestRunner.class)
public class MQTTUtilsTest {
    /**
     * Started once in startBroker and stopped in stopBroker; every test reads its port.
     */
    private static MosquittoBroker broker;
    /**
     * Static, so MACs stay distinct across all tests in the class, not only within one.
     */
    private static int macCounter = 0;

    private Application app;
    private int devicePort;
    private final List<StandInDevice> devices = new ArrayList<>();
    private ServiceController<MqttService> mqttService;
    private MqttClient user;
    /**
     * Paho's callback thread writes this list and the test thread reads it, so both sides lock it.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Each keeps the intent of every service that runStartedServices ran, so tests can count
     * starts and read extras.
     */
    private final List<Intent> sendStarts = new ArrayList<>();
    private final List<Intent> macroStarts = new ArrayList<>();

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new MosquittoBroker(null, null);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        devicePort = LoopbackDevices.pointSettingsAtLoopback(app);
        SettingsManager settings = SettingsManager.getInstance(app);

        // Robolectric does not create bound services: bindService gets Paho's own MqttService
        mqttService = Robolectric.buildService(MqttService.class).create();
        // Binding to MqttService is answered with this instance's binder, so the app's Paho
        // Android client talks to a service that tearDown can destroy.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.get().onBind(new Intent(app, MqttService.class)));
    }

    @After
    public void tearDown() throws Exception {
        // Disconnecting is asynchronous. The test waits until MQTTUtils clears its client, so the
        // next test's onCreate starts with no connection.
        if (MQTTUtils.isConnected()) {
            MQTTUtils.disconnectFromMQTTBroker();
            await(() -> MQTTUtils.mqttAndroidClient == null);
        }
        mqttService.destroy();
        if (user != null && user.isConnected()) {
            user.disconnect();
        }
        // Every device a test created through device() is stopped here.
        for (StandInDevice d : devices) {
            d.stop();
        }
    }

    /** Sets the broker in the settings and starts the application, which connects and subscribes. */
    private void startApp(MosquittoBroker mosquitto) throws Exception {
        SettingsManager.getInstance(app).setMQTTBrokerIP("127.0.0.1");
        SettingsManager.getInstance(app).setMQTTPort(mosquitto.port);
        // onCreate runs again on the same application, which connects with the broker settings
        // written just above.
        app.onCreate();
        // The log line for the tasker wildcard subscription is the sign that the connection and
        // the subscriptions are in place.
        await(() -> subscribed("rmplugin/tasker/#"));
    }

    /** The user's client: collects "topic payload" of everything it hears. */
    private void connectUser(String... topics) throws Exception {
        // A fresh client id from nanoTime on each call keeps this client clear of the app's id.
        // The lost-connection test shows that the broker drops an older connection when a new one
        // reuses its id.
        user = new MqttClient("tcp://127.0.0.1:" + broker.port, "user" + System.nanoTime(), new MemoryPersistence());
        user.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) { }

            public void messageArrived(String topic, MqttMessage message) {
                synchronized (received) {
                    received.add(topic + " " + new String(message.getPayload()));
                }
            }

            public void deliveryComplete(IMqttDeliveryToken token) { }
        });
        user.connect();
        for (String topic : topics) {
            // QoS 0 is enough on the loopback; with no topics, the client only publishes.
            user.subscribe(topic, 0);
        }
    }

    private void publish(String topic, String payload) throws Exception {
        // QoS 0 and not retained, so only clients already subscribed hear the message.
        user.publish(topic, payload.getBytes("UTF-8"), 0, false);
    }

    private StandInDevice device(int type, String name) throws Exception {
        // The counter fills the last MAC byte as two hex digits and advances once per device.
        String mac = String.format("34:EA:34:13:00:%02X", macCounter++);
        StandInDevice d = new StandInDevice(type, mac, name, BroadlinkAPIAuth.initialKey);
        d.start(devicePort);
        devices.add(d);
        // Stored so that the app can find the device from the MAC in a topic.
        DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo(d));
        return d;
    }

    private static DeviceInfo deviceInfo(StandInDevice d) {
        return LoopbackDevices.deviceInfo(d, d.name);
    }

    private static String topicMac(StandInDevice d) {
        // Topics name a device by its MAC with the colons removed.
        return d.getMacString().replace(":", "");
    }

    private CodeInfo storedCode(String name, String hex) {
        // Saved in DataManager so that a send topic can name the code by its id.
        CodeInfo code = new CodeInfo(name, hex, null, "TV");
        DataManager.getInstance().addOrUpdateCodeInfo(code);
        return code;
    }

    /** Runs what the app started: RetrieveAndSendService and MacroService, by their intents. */
    private void runStartedServices() {
        // Drains the shadow's queue of started services and runs each RetrieveAndSendService or
        // MacroService with its own intent. Starts of any other service are taken off the queue
        // and dropped.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(RetrieveAndSendService.class.getName())) {
                sendStarts.add(intent);
                Robolectric.buildService(RetrieveAndSendService.class, intent).create().startCommand(0, 1);
            } else if (name.equals(MacroService.class.getName())) {
                macroStarts.add(intent);
                Robolectric.buildService(MacroService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Polls, running the main looper and the started services in between. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Fails with "timed out" after 10 s instead of hanging. Each round idles the main looper,
        // runs the started services, and sleeps 10 ms so the broker and device threads can make
        // progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the exact "topic payload" string has been heard.
     */
    private void awaitMessage(String message) throws Exception {
        await(() -> {
            synchronized (received) {
                return received.contains(message);
            }
        });
    }

    @Test
    public void sendTopicWithMacAndCodeIdSendsThatCode() throws Exception {
        // Topic form rmplugin/send/<mac without colons>/<code id> with an empty payload. The app
        // reports the send on rmplugin/log, and the device records exactly that one code.
        StandInDevice rm = device(StandInDevice.RM2, "Living room");
        CodeInfo power = storedCode("Power", "2600040001020304");
        startApp(broker);
        connectUser("rmplugin/#");

        publish("rmplugin/send/" + topicMac(rm) + "/" + power.id, "");

        awaitMessage("rmplugin/log Code Power sent to Living room (" + rm.getMacString() + ")");
        assertEquals(Arrays.asList("2600040001020304"), rm.getSentCodes());
    }

    @Test
    public void settingsScreenSavesTheBrokerAndConnectsSubscribingTheBridgedDevice() throws Exception {
        StandInDevice rm = device(StandInDevice.RM2, "Living room");
        StandInDevice plug = device(StandInDevice.SP2, "Lamp");
        CodeInfo power = storedCode("Power", "2600040001020304");
        // The settings screen is filled in as a user would fill it: broker address, the class
        // broker's port, then the first checkbox of the bridge group.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText address = screen.findViewById(R.id.edtMQTTBrokerIP);
        address.setText("127.0.0.1");
        ((EditText) screen.findViewById(R.id.edtMQTTPort)).setText(String.valueOf(broker.port));
        CheckBox bridge = (CheckBox) ((LinearLayout) screen.findViewById(R.id.grp3GBridge)).getChildAt(0);
        // The first bridge checkbox is the RM. Checking it before saving is what makes the app
        // subscribe to the RM's MAC topic and not to the plug's.
        assertEquals("Living room", bridge.getText().toString());
        bridge.setChecked(true);
        screen.findViewById(R.id.btnSaveMQTT).performClick();

        await(() -> subscribed("rmplugin/tasker/#"));
        assertTrue(subscribed(topicMac(rm)));
        assertFalse(subscribed(topicMac(plug)));
        connectUser();
        publish("rmplugin/send/" + topicMac(rm) + "/" + power.id, "");
        // A send through the broker shows that the saved settings connected the app.
        await(() -> rm.getSentCodes().size() == 1);

        // an emptied address switches MQTT off
        address.setText("");
        screen.findViewById(R.id.btnSaveMQTT).performClick();
        await(() -> MQTTUtils.mqttAndroidClient == null);
        // Saving an empty address stores null as the broker IP.
        assertNull(SettingsManager.getInstance(app).getMQTTBrokerIP());
    }

    @Test
    public void aLostConnectionIsReplacedByOneThatStaysConnected() throws Exception {
        StandInDevice rm = device(StandInDevice.RM2, "Living room");
        CodeInfo power = storedCode("Power", "2600040001020304");
        startApp(broker);
        // The app's client object is kept so that the replacement can be told apart from it.
        Object lost = MQTTUtils.mqttAndroidClient;

        // a client taking the app's id makes the broker drop the app's connection
        MqttClient taker = new MqttClient("tcp://127.0.0.1:" + broker.port, MQTTUtils.clientId, new MemoryPersistence());
        taker.connect();
        // Waits for MQTTUtils to hold a different client object that is connected.
        await(() -> MQTTUtils.mqttAndroidClient != lost && MQTTUtils.isConnected());
        // The loop keeps running for one more second, so a replacement that drops soon after
        // connecting is caught by the assertion below.
        long settle = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > settle);

        assertTrue(MQTTUtils.isConnected());
        connectUser();
        publish("rmplugin/send/" + topicMac(rm) + "/" + power.id, "");
        await(() -> rm.getSentCodes().size() == 1);
    }

    private static boolean subscribed(String topic) {
        // Searches Robolectric's captured log under MQTTUtils' tag. A topic counts as subscribed
        // once the exact success message naming it has been logged.
        return ShadowLog.getLogsForTag(MQTTUtils.MQTT_LOG_TAG).stream()
                .anyMatch(l -> l.msg.equals("subscribe to " + topic + " successfully"));
    }

    @Test
    public void bareSendTopicWithMacAndCodeIdInThePayloadSendsOnce() throws Exception {
        StandInDevice rm = device(StandInDevice.RM2, "Living room");
        CodeInfo power = storedCode("Power", "2600040001020304");
        startApp(broker);
        connectUser("rmplugin/#");

        // The bare topic carries the MAC and the code id in its payload as "<mac>/<id>".
        publish("rmplugin/send", topicMac(rm) + "/" + power.id);

        awaitMessage("rmplugin/log Code Power sent to Living room (" + rm.getMacString() + ")");
        // One more second of polling gives a second handling time to appear. Exactly one
        // RetrieveAndSendService start and one recorded code must result.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(1, sendStarts.size());
        assertEquals(Arrays.asList("2600040001020304"), rm.getSentCodes());
    }

    @Test
    public void onOffWordsSwitchAPlugAndTheSocketsOfAnMp1() throws Exception {
        StandInDevice plug = device(StandInDevice.SP2, "Lamp");
        StandInDevice mp1 = device(StandInDevice.MP1, "Strip");
        mp1.setSocketBits(0b0110); // s2 and s3 on
        startApp(broker);
        connectUser("rmplugin/#");

        // A plug takes a plain "on". An MP1 takes &-separated socket terms: s1=on turns socket 1
        // on, s2 with no value ends on, and s3=toggle flips socket 3 from on to off. So 0b0110
        // becomes 0b0011.
        publish("rmplugin/send/" + topicMac(plug), "on");
        publish("rmplugin/send/" + topicMac(mp1), "s1=on&s2&s3=toggle");

        // Both conditions are checked together, since the two publishes may be handled in either
        // order.
        await(() -> plug.isPowerOn() && mp1.getSocketBits() == 0b0011);
        // sockets not named stay as they were
        assertTrue(mp1.isSocketOn(2));
        assertFalse(mp1.isSocketOn(4));
    }

    @Test
    public void macroTopicRunsTheMacro() throws Exception {
        // The RM is both the macro command's target and the device whose codes are checked.
        StandInDevice rm = device(StandInDevice.RM2, "Living room");
        Macro macro = new Macro();
        macro.name = "Movie night";
        MacroCommand command = new MacroCommand();
        command.deviceInfo = deviceInfo(rm);
        command.codeInfo = new CodeInfo("Dim", "26000400aabbccdd", null, "Lights");
        macro.list.add(command);
        DataManager.getInstance().addOrUpdateMacro(macro);
        startApp(broker);
        connectUser("rmplugin/#");

        // The topic names the macro by its name, space included, with an empty payload.
        publish("rmplugin/macro/Movie night", "");

        await(() -> rm.getSentCodes().size() == 1);
        assertEquals("26000400aabbccdd", rm.getLastSentCode());
        // Exactly one MacroService start, carrying the macro's uuid.
        assertEquals(1, macroStarts.size());
        assertEquals(macro.uuid, macroStarts.get(0).getStringExtra("MacroServiceUUID"));
    }

    @Test
    public void taskerTopicBroadcastsTheTaskerIntent() throws Exception {
        TaskerStandIn.install(app);
        // The Tasker run-tasks permission is granted to the app so the tasker topic can broadcast.
        shadowOf(app).grantPermissions(TaskerIntent.PERMISSION_RUN_TASKS);
        // The stored task's uuid and original name are both the last segment of the topic.
        TaskerTask task = new TaskerTask();
        task.uuid = "Lights on";
        task.original_name = "Lights on";
        DataManager.getInstance().addOrUpdateTaskerTask(task);
        startApp(broker);
        connectUser("rmplugin/#");

        publish("rmplugin/tasker/Lights on", "");

        // The shadow records every broadcast. The test waits for one with the task action and the
        // task's name in the extra.
        await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> TaskerIntent.ACTION_TASK.equals(i.getAction())
                        && "Lights on".equals(i.getStringExtra(TaskerIntent.EXTRA_TASK_NAME))));
    }

    @Test
    public void errorsArePublishedOnTheErrorTopic() throws Exception {
        // The RM serves only to show that none of the three failing sends reaches a working
        // device.
        StandInDevice rm = device(StandInDevice.RM2, "Living room");
        // stored but not answering: nothing listens for it
        DeviceInfo gone = new DeviceInfo();
        gone.mac = "34:EA:34:13:FF:01";
        gone.typecode = StandInDevice.RM2;
        gone.name = "Bedroom";
        gone.lanaddr = "127.0.0.1";
        DataManager.getInstance().addOrUpdateDeviceInfo(gone);
        CodeInfo power = storedCode("Power", "2600040001020304");
        startApp(broker);
        connectUser("rmplugin/#");

        // An unknown MAC is reported with the MAC exactly as it was written in the topic.
        publish("rmplugin/send/34ea3413ff99/" + power.id, "");
        awaitMessage("rmplugin/error Device 34ea3413ff99 not found");

        // A known device with an unknown code id gives its own error.
        publish("rmplugin/send/" + topicMac(rm) + "/no-such-code", "");
        awaitMessage("rmplugin/error Code with ID no-such-code not found");

        // A stored device that never answers gives a message that starts with fixed text followed
        // by the failure reason, so only the prefix is matched.
        publish("rmplugin/send/34ea3413ff01/" + power.id, "");
        await(() -> {
            synchronized (received) {
                return received.stream().anyMatch(m -> m.startsWith(
                        "rmplugin/error Failed to send code Power to Bedroom (34:EA:34:13:FF:01): "));
            }
        });
        assertTrue(rm.getSentCodes().isEmpty());
    }

    @Test
    public void bridgedDeviceCommandIsExecutedAndAnsweredToTheAskingPhone() throws Exception {
        StandInDevice rm = device(StandInDevice.RM2, "Living room");
        DeviceInfo rmInfo = deviceInfo(rm);
        // Enabling the bridge for the RM before startApp makes the app subscribe to the RM's
        // topic.
        SettingsManager.getInstance(app).set3GBridgeEnabledForDevice(rmInfo, true);
        // The code is not stored in DataManager; it travels inside the published message.
        CodeInfo power = new CodeInfo("Power", "2600040001020304", null, "TV");
        startApp(broker);
        // The user client listens on the other phone's two answer topics, as that phone would.
        connectUser("otherphone_success", "otherphone_error");

        // DeviceCodeCombo supplies its own topic. fromDevice names the phone whose
        // "<fromDevice>_success" topic receives the answers.
        DeviceCodeCombo combo = new DeviceCodeCombo(rmInfo, power);
        combo.fromDevice = "otherphone";
        publish(combo.topic, new Gson().toJson(combo));

        String answer = "otherphone_success Code Power sent to_" + topicMac(rm);
        awaitMessage(answer);
        assertEquals(Arrays.asList("2600040001020304"), rm.getSentCodes());
        // The first answer is the receipt, which arrives before the send result.
        synchronized (received) {
            assertTrue(received.get(0), received.get(0).startsWith("otherphone_success Command is successfully received by "));
        }

        // the answer, reaching the asking phone (here: this one), is shown with its device name
        publish(DeviceUtil.deviceId(app) + "_success", answer.substring("otherphone_success ".length()));
        await(() -> "Code Power sent to Living room".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void authenticatedBrokerTakesTheUserAndPasswordFromTheSettings() throws Exception {
        // A second broker with its own port, used only in this test.
        MosquittoBroker secured = new MosquittoBroker("rmuser", "s3cret");
        try {
            SettingsManager settings = SettingsManager.getInstance(app);
            settings.setMQTTAuthenticationEnabled(true);
            settings.setMQTTUsername("rmuser");
            // The first connect uses a wrong password and must fail, show a toast naming the
            // broker IP, and leave the app disconnected.
            settings.setMQTTPassword("wrong");
            SettingsManager.getInstance(app).setMQTTBrokerIP("127.0.0.1");
            SettingsManager.getInstance(app).setMQTTPort(secured.port);
            MQTTUtils.connectToMQTTBroker(app, true);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Failed to connect to MQTT Broker 127.0.0.1", ShadowToast.getTextOfLatestToast());
            assertFalse(MQTTUtils.isConnected());

            // With the right password, startApp connects and subscribes.
            settings.setMQTTPassword("s3cret");
            startApp(secured);
            assertTrue(MQTTUtils.isConnected());
            // The broker's log shows the app connected under a client id of "rmplugin_" plus this
            // device's id.
            assertTrue(secured.log(), secured.log().contains("as rmplugin_" + DeviceUtil.deviceId(app) + " ("));
        } finally {
            // Runs even when an assertion fails, so the app's client and the second broker never
            // carry over into later tests.
            if (MQTTUtils.isConnected()) {
                MQTTUtils.disconnectFromMQTTBroker();
                await(() -> MQTTUtils.mqttAndroidClient == null);
            }
            secured.stop();
        }
    }
}
