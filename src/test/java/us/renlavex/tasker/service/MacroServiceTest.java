/*
 * Starts MacroService the way callers do, with an intent carrying a macro UUID and a caller label,
 * against a StandInDevice of type RM2 on a loopback port. Each test stores its macro through
 * DataManager first. Because the service works off the test thread, the test then polls with
 * waitFor until the service stops itself and its last toast reports the outcome. setUp gives each
 * test its own MAC, and tearDown stops the device.
 */
package us.renlavex.tasker.service;

import android.app.Application;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.MacroCommand;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.plugin.TaskerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.Polling.waitFor;

/**
 * MacroService started by its intent, against a stand-in RM device on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MacroServiceTest {
    /**
     * Static, so it survives across test instances; each setUp takes the next value, giving every
     * test in a run a distinct MAC.
     */
    private static int macCounter = 0x80;

    private Application app;
    private StandInDevice rm;
    private DeviceInfo deviceInfo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The returned port is the one the device is started on below.
        int port = LoopbackDevices.pointSettingsAtLoopback(app);

        // With the counter starting at 0x80, the first test gets 34:EA:34:00:08:80, the next
        // 34:EA:34:00:08:81.
        String mac = String.format("34:EA:34:00:08:%02X", macCounter++);
        rm = new StandInDevice(StandInDevice.RM2, mac, "Living room", BroadlinkAPIAuth.initialKey);
        rm.start(port);
        // The returned DeviceInfo is what each command built by command() points at, tying those
        // commands to this running device.
        deviceInfo = LoopbackDevices.store(rm);
    }

    @After
    public void tearDown() {
        rm.stop();
    }

    private MacroCommand command(String code, int delayMillis) {
        MacroCommand command = new MacroCommand();
        command.deviceInfo = deviceInfo;
        command.codeInfo = new CodeInfo("Code " + code, code, null, "TV");
        command.delay_time = delayMillis;
        return command;
    }

    private ServiceController<MacroService> start(String uuid) {
        Intent intent = new Intent(app, MacroService.class);
        intent.putExtra("MacroServiceUUID", uuid);
        intent.putExtra("MacroServiceExecutedBy", "MacroServiceTest");
        // startCommand(0, 1) passes flags 0 and start id 1 after onCreate, as for a first start.
        return Robolectric.buildService(MacroService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void storedMacroRunsItsCommandsInOrderWithTheirDelays() throws Exception {
        Macro macro = new Macro();
        macro.name = "Movie night";
        macro.list.add(command("2600040001020304", 0));
        macro.list.add(command("26000400aabbccdd", 400));
        DataManager.getInstance().addOrUpdateMacro(macro);

        final ServiceController<MacroService> controller = start(macro.uuid);

        // Polling rather than sleeping, so the first timestamp is taken as soon as one code has
        // arrived.
        waitFor(() -> rm.getSentCodes().size() >= 1);
        long first = System.currentTimeMillis();
        waitFor(() -> rm.getSentCodes().size() >= 2);
        long second = System.currentTimeMillis();
        // The second command's delay is 400 ms; the 350 ms bound leaves room for polling
        // granularity and timer jitter.
        assertTrue("second code came " + (second - first) + " ms after the first", second - first >= 350);
        assertEquals(Arrays.asList("2600040001020304", "26000400aabbccdd"), rm.getSentCodes());

        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        // The toast reporting "done" is checked only after the service has stopped itself, once
        // the last command is through.
        assertEquals("Macro 'Movie night' done (2 commands)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownUuidIsReportedAndTheServiceStops() throws Exception {
        final ServiceController<MacroService> controller = start("no-such-macro");

        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("Macro not found: no-such-macro", ShadowToast.getTextOfLatestToast());
        // No code was sent, so the missing macro ends the run before any device is contacted.
        assertTrue(rm.getSentCodes().isEmpty());
    }

    @Test
    public void eachKindOfCommandRunsAndFailuresAreCounted() throws Exception {
        // Makes a receiver for the task intent present and grants the run-tasks permission, the
        // setup under which the tasker command is expected to broadcast.
        TaskerStandIn.install(app);
        shadowOf(app).grantPermissions(TaskerIntent.PERMISSION_RUN_TASKS);
        TaskerTask task = new TaskerTask();
        // The UUID is the task name here, and that name is what the broadcast's task-name extra
        // must carry.
        task.uuid = "Dim lights";
        task.original_name = "Dim lights";
        DataManager.getInstance().addOrUpdateTaskerTask(task);
        MacroCommand taskerCommand = new MacroCommand();
        taskerCommand.taskerTaskUUID = "Dim lights";

        Macro macro = new Macro();
        macro.name = "Half broken";
        // a device of no known type: the device layer refuses it
        MacroCommand unknownDevice = command("2600040001020304", 0);
        unknownDevice.deviceInfo = new DeviceInfo();
        unknownDevice.deviceInfo.mac = "34:EA:34:00:09:99";
        // A command with no device, code or task set.
        MacroCommand empty = new MacroCommand();
        macro.list.add(unknownDevice);
        macro.list.add(empty);
        macro.list.add(taskerCommand);
        macro.list.add(command("26000400aabbccdd", 0));
        DataManager.getInstance().addOrUpdateMacro(macro);

        final ServiceController<MacroService> controller = start(macro.uuid);

        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        // Only the last command reaches the device; the failures before it do not stop the macro.
        assertEquals(Arrays.asList("26000400aabbccdd"), rm.getSentCodes());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("Dim lights", broadcasts.get(0).getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
        // Of four commands, the unknown-device one and the empty one fail while the tasker task
        // and the final code succeed, giving "2 of 4".
        assertEquals("Macro 'Half broken': 2 of 4 commands failed", ShadowToast.getTextOfLatestToast());
    }
}
