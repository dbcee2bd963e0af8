/*
 * Drives WearListenerService end to end under Robolectric: each test stores a list of wear items
 * in the cache under the service's key, has the StandInWatch make a request, and then runs the
 * service with the start intent that request produced. setUp must run first, because it points the
 * settings at the loopback port, starts an RM2 StandInDevice there and stores its DeviceInfo,
 * which every code, macro and Alexa item refers to. Results are read from three places: the codes
 * the device recorded, the items the watch shows, and the next started-service intent. tearDown
 * disconnects the watch before stopping the device.
 */
package us.renlavex.tasker.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.example.broadlinksdkdemo.BroadlinkAPIAuth;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.MacroCommand;
import us.renlavex.tasker.models.WearDevice;
import watch.StandInWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.Polling.waitFor;

/**
 * The watch stand-in asks WearListenerService (started by the intent the link sends) for the list
 * and to run items; the items' codes reach a stand-in RM device on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WearListenerServiceTest {
    /**
     * Static, so it outlives a single test; it advances once per setUp, which gives each test's
     * device a different last MAC byte.
     */
    private static int macCounter = 0x40;

    private Application app;
    private StandInDevice rm;
    private DeviceInfo deviceInfo;
    private StandInWatch watch;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int port = LoopbackDevices.pointSettingsAtLoopback(app);

        // The counter fills the last MAC byte as two upper-case hex digits.
        rm = new StandInDevice(StandInDevice.RM2, String.format("34:EA:34:00:0B:%02X", macCounter++), "Bedroom", BroadlinkAPIAuth.initialKey);
        rm.start(port);
        // The DeviceInfo returned here is the one that every list item and command below points
        // at.
        deviceInfo = LoopbackDevices.store(rm);

        // The watch connects only after the device is running; tearDown undoes the two steps in
        // reverse order.
        watch = new StandInWatch(app, "watch-1", "Watch");
        watch.connect();
    }

    @After
    public void tearDown() {
        watch.disconnect();
        rm.stop();
    }

    /**
     * Builds an item that targets only a code on the stored device, with the macro, Alexa and last
     * slots left null. Its name is "Code " plus the hex, which the watch shows after the device
     * name and a bullet.
     */
    private WearDevice codeItem(String code) {
        return new WearDevice(deviceInfo, new CodeInfo("Code " + code, code, null, "TV"), null, null, null);
    }

    /**
     * Replaces the cached list. The order of the arguments is the index that runItem refers to.
     */
    private static void saveList(WearDevice... items) {
        CacheManager.saveListCacheData(WearListenerService.WEAR_DEVICE_LIST_KEY, new ArrayList<>(Arrays.asList(items)));
    }

    /** Delivers what the link started to the service, as the system would. */
    private void deliver(ComponentName started) {
        // Fails unless the watch's request started WearListenerService, before any intent is taken
        // from the queue.
        assertEquals(new ComponentName(app, WearListenerService.class), started);
        // Taking the intent removes it from the shadow's queue, so each deliver handles exactly
        // one request.
        Intent intent = shadowOf(app).getNextStartedService();
        // One create and one startCommand with the same intent, as the system does for a single
        // start.
        Robolectric.buildService(WearListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void runRequestFromTheWatchSendsTheItemsCodeToTheDevice() throws Exception {
        // The second item gets an explicit name. The expected list shows that a named item is
        // shown by that name alone, while an unnamed one shows the device name, a bullet and the
        // code name.
        WearDevice named = codeItem("26000400aabbccdd");
        named.name = "TV power";
        saveList(codeItem("2600040001020304"), named);

        deliver(watch.requestList());
        // awaitLists must report true before the shown items are read.
        assertTrue(watch.awaitLists(1, 5000));
        assertEquals(Arrays.asList("Bedroom \u2022 Code 2600040001020304", "TV power"), watch.getShownItems());

        // Index 1 is the named item, so its code, and only its code, must reach the device.
        deliver(watch.runItem(1));
        // The send happens off the test thread, so the test polls until the device has recorded a
        // code and then checks that exactly that one arrived.
        waitFor(() -> rm.getSentCodes().size() >= 1);
        assertEquals(Collections.singletonList("26000400aabbccdd"), rm.getSentCodes());
    }

    @Test
    public void macroAndAlexaItemsRunTheirCommandsAndAnUnknownIndexRunsNothing() throws Exception {
        // A macro with one command sending a code to the stored device, saved through DataManager.
        Macro macro = new Macro();
        macro.name = "Night";
        MacroCommand command = new MacroCommand();
        command.deviceInfo = deviceInfo;
        command.codeInfo = new CodeInfo("Lights", "2600040011223344", null, "Lamp");
        macro.list.add(command);
        DataManager.getInstance().addOrUpdateMacro(macro);
        // The Alexa device has separate on and off codes, so the expected send shows which of the
        // two an item runs.
        AlexaDevice alexa = new AlexaDevice();
        alexa.name = "fan";
        alexa.onDeviceInfo = deviceInfo;
        alexa.onCodeInfo = new CodeInfo("Fan on", "2600040055667788", null, "Fan");
        alexa.offDeviceInfo = deviceInfo;
        alexa.offCodeInfo = new CodeInfo("Fan off", "2600040099aabbcc", null, "Fan");
        DataManager.getInstance().addOrUpdateAlexaDevice(alexa);
        // Index 0 is the macro item and index 1 is the Alexa item.
        saveList(new WearDevice(null, null, macro, null, null), new WearDevice(null, null, null, alexa, null));

        // Index 5 lies past the two-item list. deliver has already taken the watch's own start, so
        // the empty queue shows that an index out of range starts nothing.
        deliver(watch.runItem(5));
        Intent macroStart = shadowOf(app).getNextStartedService();
        assertNull(macroStart);

        // A macro item does not send by itself here. It must start MacroService with the macro's
        // uuid in the MacroServiceUUID extra, and the test checks that intent without running it.
        deliver(watch.runItem(0));
        macroStart = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, MacroService.class), macroStart.getComponent());
        assertEquals(macro.uuid, macroStart.getStringExtra("MacroServiceUUID"));

        // The Alexa item must send its on code, not its off code.
        deliver(watch.runItem(1));
        waitFor(() -> rm.getSentCodes().size() >= 1);
        assertEquals(Collections.singletonList("2600040055667788"), rm.getSentCodes());
    }
}
