/*
 * Runs the share screen and the mesh service it starts under Robolectric, with a second phone
 * played in the same JVM by a Peer on its own mesh instance; both use 127.0.0.1. setUp writes the
 * beacon, mesh and device ports into settings before any screen opens and starts a StandInDevice
 * on the device port. openScreen builds the service once from the intent the screen started and
 * then sends it a start command for every screen opened. The Peer joins, announces itself and
 * queues every message the app publishes, so tests can take the next one of a given class.
 * Messages both ways are Gson JSON of a SocketDataWrapper holding the class name, payload, source
 * and target uuids.
 */
package us.renlavex.tasker.activities.share;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.broadlinksdkdemo.BroadlinkAPIAuth;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import devices.LoopbackDevices;
import devices.StandInDevice;
import eu.zaldevel.blaubot.Blaubot;
import eu.zaldevel.blaubot.BlaubotMessage;
import eu.zaldevel.blaubot.IBlaubotChannel;
import eu.zaldevel.blaubot.IBlaubotDevice;
import eu.zaldevel.blaubot.IBlaubotMessageListener;
import eu.zaldevel.blaubot.ILifecycleListener;
import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.TransparentShortcutActivity;
import us.renlavex.tasker.apdaters.ShareDeviceListAdapter;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AndroidDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.SocketDataWrapper;
import us.renlavex.tasker.models.share.ShareDevice;
import us.renlavex.tasker.models.share.ShareFile;
import us.renlavex.tasker.models.share.ShareMacroList;
import us.renlavex.tasker.models.share.ShareWidget;
import us.renlavex.tasker.service.BlaubotService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.Polling.waitFor;

/**
 * Two phones: the app under Robolectric (the share screen and the mesh service it starts) and a
 * peer played by the stand-in mesh in the same JVM, both on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDataActivityTest {
    /**
     * One code string used by every code in these tests; assertions compare it verbatim or as a
     * prefix.
     */
    private static final String IR_CODE = "2600140000011e9413121312131213121312131200";

    private final Gson gson = new Gson();
    /**
     * Every screen controller opened is kept here so that tearDown can pause, stop and destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Application app;
    private int appBeaconPort;
    private ServiceController<BlaubotService> service;
    private Peer peer;
    private StandInDevice remote;

    /** The other phone: joins the app's mesh, says what it is, keeps what it is sent. */
    private class Peer implements ILifecycleListener, IBlaubotMessageListener {
        final Blaubot blaubot;
        final IBlaubotChannel channel;
        /**
         * Filled by onMessage on the mesh library's thread and drained by next() on the test
         * thread, hence a blocking queue.
         */
        final BlockingQueue<SocketDataWrapper> received = new LinkedBlockingQueue<>();
        /**
         * Written in onDeviceJoined on the library's thread and read by the tests, hence volatile.
         */
        volatile String appUUID;

        Peer(String uuid) throws Exception {
            // The peer uses the app's beacon port from setUp plus its own free UDP port, so the
            // two find each other on loopback; if startBlaubot returns false, construction fails.
            blaubot = new Blaubot(BlaubotService.APP_UUID, uuid, "127.0.0.1", freeUdpPort(), appBeaconPort, 0);
            channel = blaubot.createChannel(BlaubotService.SHARE_CHANNEL_ID);
            channel.subscribe(this);
            blaubot.addLifecycleListener(this);
            assertTrue(blaubot.startBlaubot());
        }

        void send(Class<?> dataClass, Object data, String target) {
            // The data's JSON is wrapped with its class name, the peer's own device id as source
            // and the given target. The wrapper's JSON is then published as UTF-8 bytes on the
            // share channel.
            SocketDataWrapper wrapper = new SocketDataWrapper(dataClass, gson.toJson(data),
                    blaubot.getOwnDevice().getUniqueDeviceID(), target);
            channel.publish(gson.toJson(wrapper).getBytes(StandardCharsets.UTF_8));
        }

        /** The next object of that class the app sent. */
        <T> T next(Class<T> dataClass) throws Exception {
            while (true) {
                // Each poll waits up to 10 s and drops wrappers of other classes. Asking for a
                // class therefore discards anything of another class received before it, so calls
                // to next must follow the order in which the app sends.
                SocketDataWrapper wrapper = received.poll(10, TimeUnit.SECONDS);
                assertNotNull("nothing more received", wrapper);
                if (dataClass.getName().equals(wrapper.dataClass)) {
                    // Checks that the app addressed this peer and identified itself by the uuid
                    // learned when it joined.
                    assertEquals(blaubot.getOwnDevice().getUniqueDeviceID(), wrapper.targetDeviceUUID);
                    assertEquals(appUUID, wrapper.sourceDeviceUUID);
                    return gson.fromJson(wrapper.json, dataClass);
                }
            }
        }

        @Override public void onConnected() { }
        @Override public void onDisconnected() { }
        @Override public void onDeviceLeft(IBlaubotDevice device) { }

        @Override
        public void onDeviceJoined(IBlaubotDevice device) {
            appUUID = device.getUniqueDeviceID();
            // The ShareDevice sent to the app is what makes the peer appear as a row; its two
            // strings give the label "Share with Peer Phone X".
            send(ShareDevice.class, new ShareDevice(null, "Peer", "Phone X"), appUUID);
        }

        @Override
        public void onMessage(BlaubotMessage message) {
            received.add(gson.fromJson(new String(message.getPayload(), StandardCharsets.UTF_8), SocketDataWrapper.class));
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The beacon port is chosen first because the Peer constructor reads appBeaconPort.
        appBeaconPort = freeUdpPort();
        SettingsManager settings = SettingsManager.getInstance(app);
        settings.setMeshBeaconAddress("127.0.0.1");
        settings.setMeshBeaconPort(appBeaconPort);
        // A free TCP port is taken from a server socket on port 0; the socket is closed when the
        // try block ends, so the mesh can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            settings.setMeshPort(s.getLocalPort());
        }
        int devicePort = freeUdpPort();
        settings.setDiscoveryBroadcastAddress("127.0.0.1");
        settings.setDevicePort(devicePort);
        // The device is created with the library's initial key and listens on the same device port
        // that settings now point the app to.
        remote = new StandInDevice(StandInDevice.RM2, "34:EA:34:03:00:01", "Remote", BroadlinkAPIAuth.initialKey);
        remote.start(devicePort);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (peer != null) peer.blaubot.stopBlaubot();
        if (service != null) service.destroy();
        remote.stop();
    }

    private static int freeUdpPort() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed on return, so the port
        // is free only at that moment and is not reserved.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the share screen; it starts the mesh service, which runs here by that intent. */
    private ShareDataActivity openScreen() throws Exception {
        ActivityController<ShareDataActivity> controller =
                Robolectric.buildActivity(ShareDataActivity.class, new Intent(app, ShareDataActivity.class)).setup();
        screens.add(controller);
        // A one-element array lets the lambda hand back the started intent, since a lambda can
        // capture only effectively final locals.
        Intent[] started = new Intent[1];
        waitFor("the service start", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(BlaubotService.class.getName(), started[0].getComponent().getClassName());
        // Only the first screen creates the service. Later screens reuse the same instance, as a
        // service that is already running would be reused.
        if (service == null) {
            service = Robolectric.buildService(BlaubotService.class, started[0]).create();
        }
        // onStartCommand runs again for every screen opened, which is how a later screen learns of
        // peers that are already connected.
        service.startCommand(0, 1);
        idle();
        return controller.get();
    }

    /** Opens the screen, lets the peer join and picks it as the share target. */
    private ShareDataActivity openScreenWithPeer() throws Exception {
        ShareDataActivity activity = openScreen();
        // The nanoTime suffix gives each peer a distinct uuid.
        peer = new Peer("peer-" + System.nanoTime());
        ListView list = activity.findViewById(R.id.list_buttons);
        waitFor("the peer in the list", () -> list.getAdapter().getCount() == 1);
        return activity;
    }

    private static String rowText(ListView list, int position) {
        // Calling getView with no convertView inflates a fresh row for the given position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.btn_send_data)).getText().toString();
    }

    /** Taps a share button, then the picker's row, and hands its result back to the screen. */
    private void share(ShareDataActivity activity, int buttonId, Class<? extends Activity> picker, int row) {
        activity.findViewById(buttonId).performClick();
        Intent pickerIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(picker.getName(), pickerIntent.getComponent().getClassName());
        // The real picker is built from the intent the screen started. The picker's own result
        // code and intent are passed back, so a cancel by the picker would reach the screen as a
        // cancel.
        ActivityController<? extends Activity> pickerController = Robolectric.buildActivity(picker, pickerIntent).setup();
        Activity pickerActivity = pickerController.get();
        ListView list = pickerActivity.findViewById(R.id.list_share_picker);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(pickerActivity.isFinishing());
        shadowOf(activity).receiveResult(pickerIntent, shadowOf(pickerActivity).getResultCode(),
                shadowOf(pickerActivity).getResultIntent());
        // The picker is not in screens, so it is torn down here.
        pickerController.pause().stop().destroy();
    }

    @Test
    public void peerJoinsShowsInTheListAndDisappearsWhenItLeaves() throws Exception {
        ShareDataActivity activity = openScreenWithPeer();
        ListView list = activity.findViewById(R.id.list_buttons);
        assertEquals("Share with Peer Phone X", rowText(list, 0));
        // a recycled row for a phone that gave no model keeps no other phone's label
        ShareDeviceListAdapter adapter = new ShareDeviceListAdapter(activity,
                new ArrayList<>(Arrays.asList(new ShareDevice(null, "Peer", "Phone X"), new ShareDevice(null, "Other", null))));
        // Row 0, which has a model, is inflated first and then reused for row 1, whose model is
        // null; the reused row must show empty text.
        View recycled = adapter.getView(0, null, list);
        assertEquals("", ((TextView) adapter.getView(1, recycled, list).findViewById(R.id.btn_send_data)).getText().toString());
        // The instructions are hidden while a peer is listed and shown again once the list is
        // empty.
        assertEquals(View.GONE, activity.findViewById(R.id.grpShareDataInstructions).getVisibility());

        // a screen opened later learns of the peer when it restarts the service
        ShareDataActivity later = openScreen();
        ListView laterList = later.findViewById(R.id.list_buttons);
        waitFor("the peer in the later screen", () -> laterList.getAdapter().getCount() == 1);

        // Stopping the peer's mesh makes it leave, which removes its row from the first screen.
        peer.blaubot.stopBlaubot();
        waitFor("the peer gone", () -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grpShareDataInstructions).getVisibility());
    }

    @Test
    public void sharingAMacroACodeAndAnAlexaDeviceDeliversThemToThePeer() throws Exception {
        DataManager dm = DataManager.getInstance();
        Macro macro = new Macro();
        macro.name = "Movie night";
        dm.addOrUpdateMacro(macro);
        CodeInfo code = new CodeInfo("TV power", IR_CODE, null, "TV");
        dm.addOrUpdateCodeInfo(code);
        AlexaDevice lamp = new AlexaDevice();
        lamp.name = "Lamp";
        lamp.onMacroUUID = macro.uuid;
        dm.addOrUpdateAlexaDevice(lamp);

        ShareDataActivity activity = openScreenWithPeer();
        ListView list = activity.findViewById(R.id.list_buttons);
        // Clicking the peer's row picks it as the share target and reveals the grid of share
        // options.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_view_share_options).getVisibility());

        share(activity, R.id.btn_share_macro, ShareMacroActivity.class, 1);
        assertEquals(macro.uuid, peer.next(Macro.class).uuid);

        share(activity, R.id.btn_share_code, ShareCodeInfoActivity.class, 1);
        CodeInfo sentCode = peer.next(CodeInfo.class);
        assertEquals(code.id, sentCode.id);
        assertEquals(IR_CODE, sentCode.code);

        // an Alexa device goes with the macro it runs
        share(activity, R.id.btn_share_alexa_device, ShareAlexaDeviceActivity.class, 1);
        // The Alexa device arrives before its macro; next() drops other classes, so the two calls
        // must be in this order.
        assertEquals(lamp.uuid, peer.next(AlexaDevice.class).uuid);
        assertEquals(macro.uuid, peer.next(Macro.class).uuid);
    }

    @Test
    public void shareButtonsWithNothingStoredSaySoAndOpenNoPicker() throws Exception {
        ShareDataActivity activity = openScreen();
        activity.findViewById(R.id.btn_share_macro).performClick();
        assertEquals(app.getString(R.string.no_macro_to_select), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_share_code).performClick();
        assertEquals(app.getString(R.string.no_code_to_select), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_share_widget).performClick();
        assertEquals(app.getString(R.string.no_widget_to_select), ShadowToast.getTextOfLatestToast());
        // Null here means none of the three buttons started a picker.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void thePeerSendingAMacroListAndACodeStoresThem() throws Exception {
        openScreenWithPeer();
        Macro first = new Macro();
        first.name = "Morning";
        Macro second = new Macro();
        second.name = "Evening";
        CodeInfo code = new CodeInfo("Fan", IR_CODE, null, "Fan");

        // data for another phone, and a class the app does not take, change nothing
        peer.send(Macro.class, first, "another-phone");
        peer.send(AndroidDevice.class, new AndroidDevice("Maker", "Model", "id"), peer.appUUID);
        peer.send(ShareMacroList.class, new ShareMacroList(Arrays.asList(first, second)), peer.appUUID);
        peer.send(CodeInfo.class, code, peer.appUUID);

        DataManager dm = DataManager.getInstance();
        // The code is sent last, and only its arrival is awaited before the macros are checked.
        waitFor("the code stored", () -> dm.getCodeInfoWithId(code.id) != null);
        assertEquals("Morning", dm.getMacroByUUID(first.uuid).name);
        assertEquals("Evening", dm.getMacroByUUID(second.uuid).name);
        // The two macros from the list are stored; the macro addressed to another phone and the
        // AndroidDevice added nothing.
        assertEquals(2, dm.getNumberOfMacros());
    }

    @Test
    public void aSharedFileIsWrittenToTheShareFolder() throws Exception {
        openScreenWithPeer();
        byte[] content = {1, 2, 3, 4, 5};
        ShareFile file = new ShareFile();
        // The name carries a parent-directory prefix. The assertions below require that only its
        // last segment is used, inside the ShareFile folder.
        file.file_name = "../photo.png";
        file.file_content = Base64.encodeToString(content, Base64.DEFAULT);
        peer.send(ShareFile.class, file, peer.appUUID);

        File saved = new File(Environment.getExternalStorageDirectory(), "RM_Plugin/ShareFile/photo.png");
        waitFor("the file written", saved::exists);
        assertTrue(Arrays.equals(content, Files.readAllBytes(saved.toPath())));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "RM_Plugin/photo.png").exists());
    }

    @Test
    public void aSharedWidgetMakesAShortcutThatSendsItsCode() throws Exception {
        openScreenWithPeer();
        // The widget's device points at the running StandInDevice, so the shortcut's code goes to
        // it.
        DeviceInfo deviceInfo = LoopbackDevices.deviceInfo(remote, remote.name);
        ShareWidget widget = new ShareWidget();
        widget.widget_id = 7;
        widget.widget_title = "TV power";
        widget.device_info = deviceInfo;
        widget.code_info = new CodeInfo("TV power", IR_CODE, null, "TV");
        widget.icon_name = "i200_rm_tv";
        peer.send(ShareWidget.class, widget, peer.appUUID);

        Intent[] install = new Intent[1];
        // Each poll scans every broadcast sent so far, and the last install-shortcut intent found
        // wins.
        waitFor("the shortcut broadcast", () -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) install[0] = intent;
            }
            return install[0] != null;
        });
        assertEquals("TV power", install[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(install[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));

        Intent shortcut = install[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut's activity finishes at once and the code reaches the device only later, so
        // the test polls for it.
        TransparentShortcutActivity started = Robolectric.buildActivity(TransparentShortcutActivity.class, shortcut).setup().get();
        assertTrue(started.isFinishing());
        waitFor("the code at the device", () -> remote.getLastSentCode() != null);
        // the device pads the code to whole blocks
        assertTrue(remote.getLastSentCode().toLowerCase().startsWith(IR_CODE));
    }
}
