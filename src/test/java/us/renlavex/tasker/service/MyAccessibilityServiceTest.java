/*
 * Drives MyAccessibilityService end to end. searchBoxShows feeds it a text-changed event from the
 * search app's EditText. The service sends the settled text to an ApiAiServer, and the answer
 * leads either to switching an SP2 StandInDevice through a stored AlexaDevice or to starting
 * MacroService for a macro. Spoken replies are read from Robolectric's TextToSpeech shadow. setUp
 * builds the device, server and service and calls onServiceConnected by hand, tearDown stops all
 * three, and results arriving on other threads are checked with waitFor.
 */
package us.renlavex.tasker.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

import devices.LoopbackDevices;
import devices.StandInDevice;
import servers.ApiAiServer;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.MacroCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.Polling.waitFor;

/**
 * Voice commands: the search app's text box, read by the accessibility service, sent to the API.AI
 * stand-in on 127.0.0.1, and carried out on a stand-in plug.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {
    /**
     * Advanced in every setUp so each test's plug gets its own MAC, e.g. 34:EA:34:00:0E:40 and
     * then 34:EA:34:00:0E:41.
     */
    private static int macCounter = 0x40;

    private Application app;
    private StandInDevice plug;
    private DeviceInfo plugInfo;
    private ApiAiServer apiAi;
    private MyAccessibilityService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int port = LoopbackDevices.pointSettingsAtLoopback(app);
        SettingsManager settings = SettingsManager.getInstance(app);
        plug = new StandInDevice(StandInDevice.SP2, String.format("34:EA:34:00:0E:%02X", macCounter++),
                "Lamp plug", BroadlinkAPIAuth.initialKey);
        plug.start(port);
        plugInfo = LoopbackDevices.store(plug);

        apiAi = ApiAiServer.startOn(0);
        // The service reaches the API.AI server only through this settings URL, read back from the
        // running server.
        settings.setApiAiServiceUrl(apiAi.getServiceUrl());

        // create() runs onCreate only; the connect callback the system would make is invoked
        // explicitly below.
        service = Robolectric.buildService(MyAccessibilityService.class,
                new Intent("android.accessibilityservice.AccessibilityService")).create().get();
        // what the system calls once the user has enabled the service
        service.onServiceConnected();
    }

    @After
    public void tearDown() {
        // Destroys the service before stopping the server and plug it talks to.
        service.onDestroy();
        apiAi.stop();
        plug.stop();
    }

    /** The search app's text box now shows the text; its text-changed event reaches the service. */
    private void searchBoxShows(String text) {
        AccessibilityNodeInfo box = AccessibilityNodeInfo.obtain();
        // Class name and package mirror the search app's text box.
        box.setClassName("android.widget.EditText");
        box.setPackageName(MyAccessibilityService.PACKAGE_NAME_GOOGLE_NOW);
        box.setText(text);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPackageName(MyAccessibilityService.PACKAGE_NAME_GOOGLE_NOW);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(box);
        service.onAccessibilityEvent(event);
    }

    private List<String> spoken() {
        // Takes the most recent TextToSpeech instance; its shadow records each string passed to
        // speak.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(tts).getSpokenTextList();
    }

    private AlexaDevice storeLamp() {
        AlexaDevice lamp = new AlexaDevice();
        lamp.name = "Lamp";
        lamp.onDeviceInfo = plugInfo;
        // The tests expect CodeInfo(true) to switch the plug on and CodeInfo(false) to switch it
        // off.
        lamp.onCodeInfo = new CodeInfo(true);
        lamp.offDeviceInfo = plugInfo;
        lamp.offCodeInfo = new CodeInfo(false);
        DataManager.getInstance().addOrUpdateAlexaDevice(lamp);
        return lamp;
    }

    @Test
    public void turnOnTheLampThenTurnItOff() throws Exception {
        storeLamp();

        // text still changing: only the settled text is sent, once the debounce is over
        searchBoxShows("turn on");
        searchBoxShows("turn on the lamp");
        // After 2 s no query has gone out, so the debounce window is longer than 2 s; the earlier
        // "turn on" is never sent at all.
        Thread.sleep(2000);
        assertTrue(apiAi.getQueries().isEmpty());
        waitFor(() -> plug.isPowerOn());
        // Exactly one query, carrying the final text.
        assertEquals(Arrays.asList("turn on the lamp"), apiAi.getQueries());
        assertTrue(spoken().contains("Turning on lamp"));

        searchBoxShows("turn off the lamp");
        waitFor(() -> !plug.isPowerOn());
        assertEquals(Arrays.asList("turn on the lamp", "turn off the lamp"), apiAi.getQueries());
        assertTrue(spoken().contains("Turning off lamp"));
    }

    @Test
    public void offUsesTheOffCommandsEvenWhenNoOnCommandIsSetUp() throws Exception {
        AlexaDevice lamp = storeLamp();
        // Only the off half stays configured, and saving again replaces the stored copy.
        lamp.onDeviceInfo = null;
        lamp.onCodeInfo = null;
        DataManager.getInstance().addOrUpdateAlexaDevice(lamp);
        // Starting with the plug on makes the later power-off observable.
        plug.setPowerOn(true);

        // Called directly instead of through the search box, with the lamp, its spoken name and
        // the action "off".
        service.runAlexaDevice(true, lamp, "lamp", "off");

        waitFor(() -> !plug.isPowerOn());
    }

    @Test
    public void runMovieNightStartsTheMacro() throws Exception {
        Macro macro = new Macro();
        macro.name = "Movie night";
        MacroCommand command = new MacroCommand();
        command.deviceInfo = plugInfo;
        command.codeInfo = new CodeInfo(true);
        macro.list.add(command);
        DataManager.getInstance().addOrUpdateMacro(macro);

        searchBoxShows("run movie night");

        final Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the poll, since
        // getNextStartedService removes it from the shadow's queue.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(new ComponentName(app, MacroService.class), started[0].getComponent());
        assertEquals(macro.uuid, started[0].getStringExtra("MacroServiceUUID"));
        assertEquals("MyAccessibilityService", started[0].getStringExtra("MacroServiceExecutedBy"));
        assertTrue(spoken().contains("Running movie night"));

        // the started service runs the macro's command on the plug
        Robolectric.buildService(MacroService.class, started[0]).create().startCommand(0, 1);
        waitFor(() -> plug.isPowerOn());
    }

    @Test
    public void aNameThatMatchesNothingChangesNothingAndSaysSo() throws Exception {
        storeLamp();

        searchBoxShows("turn on the kitchen");

        // The spoken reply names the unmatched device.
        waitFor(() -> spoken().contains("kitchen is not found in RM Plugin"));
        // The sleep and the idled main looper give any late work a chance to run, so the checks
        // below can show that nothing was sent and no service was started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plug.isPowerOn());
        assertTrue(plug.getCommands().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
