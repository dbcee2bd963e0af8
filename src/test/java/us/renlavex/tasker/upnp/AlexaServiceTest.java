package us.renlavex.tasker.upnp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import us.renlavex.tasker.R;
import us.renlavex.tasker.activities.SettingsActivity;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AlexaDiscovery.MSearch;
import us.renlavex.tasker.models.AlexaDiscovery.MSearchResponse;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.service.MacroService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.Polling.waitFor;

/**
 * AlexaService started by its intent, seen from the Echo's side: SSDP on the configured address,
 * then the Hue API of the web server it started.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaServiceTest {
    private AlexaTestBench bench;
    private AlexaDevice movieNight;
    private Macro macro;
    /**
     * The events list is filled by whatever thread EventBus posts on and read by the test thread,
     * so every access locks it.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * EventBus finds handlers by the onEvent name and the parameter type, so there is one handler
     * per event class.
     */
    public void onEvent(MSearch event) {
        synchronized (events) {
            events.add(event);
        }
    }

    public void onEvent(MSearchResponse event) {
        synchronized (events) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        bench = new AlexaTestBench();
        // The plug is started and stored before the service starts, so it is already among the
        // lights when the service comes up.
        bench.addPlug("Lamp plug");

        macro = new Macro();
        macro.name = "Movie night";
        DataManager.getInstance().addOrUpdateMacro(macro);

        movieNight = new AlexaDevice();
        movieNight.name = "Movie night";
        // On and off both point at the same macro, so either state starts it.
        movieNight.onMacroUUID = macro.uuid;
        movieNight.offMacroUUID = macro.uuid;
        DataManager.getInstance().addOrUpdateAlexaDevice(movieNight);

        // Registration comes before startService, so no event posted while the service starts up
        // is missed.
        EventBus.getDefault().register(this);
        bench.startService();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        bench.close();
    }

    @Test
    public void echoDiscoversTheBridgeAndReadsItsLights() throws Exception {
        // The M-SEARCH goes out from UDP port 50000; the MSearch event later reports that same
        // port.
        String reply = bench.mSearch(50000);

        assertTrue(reply.startsWith("HTTP/1.1 200 OK"));
        // LOCATION must point at description.xml on the configured web server port.
        String location = AlexaTestBench.header(reply, "LOCATION");
        assertEquals(bench.url("/description.xml"), location);
        // Waits until exactly two events have arrived: the received search and the sent response,
        // checked in that order below.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (events) {
                    return events.size() == 2;
                }
            }
        });
        synchronized (events) {
            assertEquals(50000, ((MSearch) events.get(0)).fromPort);
            assertEquals("127.0.0.1", ((MSearchResponse) events.get(1)).fromAddress.getHostAddress());
        }
        // The settings record one running web server and the address the response came from.
        assertEquals(1, bench.settings.getNumberOfAlexaWebServersRunning());
        assertEquals("127.0.0.1", bench.settings.getLastKnownAlexaWebServerAddress());

        String description = AlexaTestBench.http("GET", location, null);
        assertTrue(description, description.startsWith("200 "));
        // URLBase carries the configured web server port, so the Echo finds the API on the same
        // server.
        assertTrue(description.contains("<URLBase>http://127.0.0.1:" + bench.settings.getWebServerPort() + "/</URLBase>"));
        assertTrue(description.contains("<friendlyName>Amazon-Echo-RM-Bridge 0</friendlyName>"));

        String lights = AlexaTestBench.http("GET", bench.url("/api/someuser/lights"), null);
        assertTrue(lights, lights.startsWith("200 "));
        // The four characters "200 " are cut off, leaving a JSON object that maps light id to
        // name. The ids are the plug's MAC and the Alexa device's uuid.
        Map<String, String> idToName = new Gson().fromJson(lights.substring(4), new TypeToken<Map<String, String>>() { }.getType());
        assertEquals(2, idToName.size());
        assertEquals("Lamp plug", idToName.get(bench.plugInfo.mac));
        assertEquals("Movie night", idToName.get(movieNight.uuid));

        // the description names the icons, served from the app's assets
        String icon = AlexaTestBench.http("GET", bench.url("/android-icon-48x48.png"), null);
        assertTrue(icon, icon.startsWith("200 "));
    }

    @Test
    public void putOnThenOffSwitchesThePlug() throws Exception {
        String state = bench.url("/api/someuser/lights/" + bench.plugInfo.mac + "/state");

        // The PUT is answered at once with a Hue-style success array that names the state path.
        // The plug switches afterwards, so the test polls for it.
        assertEquals("200 [{\"success\":{\"/lights/" + bench.plugInfo.mac + "/state/on\":true}}]",
                AlexaTestBench.http("PUT", state, "{\"on\":true}"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bench.plug.isPowerOn();
            }
        });

        // The off request gets a 200 as well, and the test polls until the plug reports power off.
        assertTrue(AlexaTestBench.http("PUT", state, "{\"on\":false}").startsWith("200 "));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !bench.plug.isPowerOn();
            }
        });

        // a body without "on" (brightness only) does not read as off
        assertTrue(AlexaTestBench.http("PUT", state, "{\"bri\":127}").startsWith("200 "));
        waitFor(() -> bench.plug.isPowerOn());
    }

    @Test
    public void putOnAnAlexaDeviceWithAMacroStartsTheMacro() throws Exception {
        // For an AlexaDevice the light id is its uuid, not a MAC.
        String state = bench.url("/api/someuser/lights/" + movieNight.uuid + "/state");

        assertTrue(AlexaTestBench.http("PUT", state, "{\"on\":true,\"bri\":254}").startsWith("200 "));

        // A one-element array lets the anonymous Callable keep the intent it took.
        // getNextStartedService removes an intent from the queue, so the first non-null one must
        // be stored when it is read.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(bench.app).getNextStartedService();
                return started[0] != null;
            }
        });
        assertEquals(MacroService.class.getName(), started[0].getComponent().getClassName());
        assertEquals(macro.uuid, started[0].getStringExtra("MacroServiceUUID"));
        // The MacroServiceExecutedBy extra names the web server as the source of the run.
        assertEquals("AmazonEchoWebServer", started[0].getStringExtra("MacroServiceExecutedBy"));
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        // An unknown light gives 404 for both PUT and GET, and an empty body on a known light
        // gives 400. None of these requests switches the plug.
        assertEquals(404, status(AlexaTestBench.http("PUT", bench.url("/api/someuser/lights/no-such-light/state"), "{\"on\":true}")));
        assertEquals(400, status(AlexaTestBench.http("PUT", bench.url("/api/someuser/lights/" + bench.plugInfo.mac + "/state"), "")));
        assertEquals(404, status(AlexaTestBench.http("GET", bench.url("/api/someuser/lights/no-such-light"), null)));
        assertFalse(bench.plug.isPowerOn());
    }

    @Test
    public void theTrialServesUntilItsLastDayThenEveryRequestIsRefused() throws Exception {
        // The first run is set to TRIAL_DAYS - 1 days ago (86400000 ms per day), which is still
        // inside the trial, so the request is served.
        bench.app.getSharedPreferences(SettingsManager.PREFS_NAME, 0).edit()
                .putLong(SettingsManager.KEY_FIRST_RUN_TIME, System.currentTimeMillis() - (SettingsManager.TRIAL_DAYS - 1) * 86400000L)
                .commit();
        assertEquals(200, status(AlexaTestBench.http("GET", bench.url("/description.xml"), null)));

        // The first run is moved to one day past the trial, without restarting the service. From
        // then on every request, read or write, gets 403, and the PUT never reaches the plug.
        bench.app.getSharedPreferences(SettingsManager.PREFS_NAME, 0).edit()
                .putLong(SettingsManager.KEY_FIRST_RUN_TIME, System.currentTimeMillis() - (SettingsManager.TRIAL_DAYS + 1) * 86400000L)
                .commit();

        assertEquals(403, status(AlexaTestBench.http("GET", bench.url("/description.xml"), null)));
        assertEquals(403, status(AlexaTestBench.http("PUT", bench.url("/api/someuser/lights/" + bench.plugInfo.mac + "/state"), "{\"on\":true}")));
        assertFalse(bench.plug.isPowerOn());
    }

    @Test
    public void stoppingFreesThePortsForARestart() throws Exception {
        // The port is read before the service is destroyed, so the test can check that it was
        // released.
        int port = bench.settings.getWebServerPort();

        bench.service.destroy();
        // The field is cleared so the bench's close does not destroy the same controller again.
        bench.service = null;

        assertEquals(0, bench.settings.getNumberOfAlexaWebServersRunning());
        // Binding a ServerSocket to the old port succeeds only if destroy closed the web server.
        // The socket is closed at once so the restart can bind the port.
        new ServerSocket(port).close();
        bench.startService();
        assertTrue(AlexaTestBench.http("GET", bench.url("/alive"), null).startsWith("200 "));
    }

    @Test
    public void portChosenOnTheSettingsScreenIsServedOnAfterTheScreenRestartsTheService() throws Exception {
        int oldPort = bench.settings.getWebServerPort();
        int newPort = AlexaTestBench.freeTcpPort();
        // markServiceRunning makes the screen see a running service. Clearing the queue leaves
        // only the screen's own restart to be found later.
        bench.markServiceRunning();
        shadowOf(bench.app).clearStartedServices();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView shown = screen.findViewById(R.id.txtWebServerPortValue);
        assertEquals(String.valueOf(oldPort), shown.getText().toString());
        screen.findViewById(R.id.grpWebServerPortRow).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog opens prefilled with the current port, the same value the row shows.
        assertEquals(String.valueOf(oldPort), dialog.getInputEditText().getText().toString());

        // out of range: refused, the dialog stays
        dialog.getInputEditText().setText("0");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        // After the refused input the stored port is unchanged.
        assertEquals(oldPort, bench.settings.getWebServerPort());

        // A free port found by AlexaTestBench is accepted: the dialog closes and the row shows the
        // new value.
        dialog.getInputEditText().setText(String.valueOf(newPort));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(String.valueOf(newPort), shown.getText().toString());
        // the screen stops and starts the running service; here that is done as it asks
        assertEquals(AlexaService.class.getName(), shadowOf(bench.app).getNextStoppedService().getComponent().getClassName());
        // The old service is destroyed before the screen's start intent runs, so the new one can
        // bind its port. The bench then waits for its web server to come up.
        bench.service.destroy();
        Intent started = shadowOf(bench.app).getNextStartedService();
        assertEquals(AlexaService.class.getName(), started.getComponent().getClassName());
        bench.startService(started);
        // The restarted service answers on the new port, addressed directly rather than through
        // url().
        assertTrue(AlexaTestBench.http("GET", "http://127.0.0.1:" + newPort + "/alive", null).startsWith("200 "));
    }

    @Test
    public void keepAliveAlarmRestartsTheStoppedServiceWhileKeepAliveIsOn() throws Exception {
        // The service is restarted with keep-alive on so that it schedules the watchdog alarm. The
        // alarm's PendingIntent is kept so the test can fire it by hand.
        bench.service.destroy();
        bench.settings.setEnableAlexaKeepAlive(true);
        bench.startService();
        AlarmManager alarmManager = (AlarmManager) bench.app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent watchDog = shadowOf(alarmManager).getNextScheduledAlarm().operation;
        // With the service gone and the start queue cleared, any start found after firing can only
        // come from the alarm.
        bench.service.destroy();
        bench.service = null;
        shadowOf(bench.app).clearStartedServices();

        // Idling the main looper lets the work triggered by the PendingIntent run before the queue
        // is checked.
        watchDog.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = shadowOf(bench.app).getNextStartedService();
        assertNotNull(restarted);
        assertEquals(AlexaService.class.getName(), restarted.getComponent().getClassName());

        // With keep-alive off, the same alarm must start nothing.
        bench.settings.setEnableAlexaKeepAlive(false);
        watchDog.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(bench.app).getNextStartedService());
    }

    /**
     * Reads the status from the "<status> <body>" string that AlexaTestBench.http builds; for
     * example, "404 ..." gives 404.
     */
    private static int status(String response) {
        return Integer.parseInt(response.substring(0, 3));
    }
}
