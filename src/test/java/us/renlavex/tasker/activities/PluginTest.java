/*
 * End-to-end Robolectric tests of the plug-in. Tasker-style intents open EditActivity or
 * SelectAlexaCommandActivity; the test picks a device and a code by their list text and saves with
 * btnDone to get the result bundle. It then broadcasts ACTION_FIRE_SETTING with that bundle and
 * polls StandInDevice instances listening on the loopback port fixed in setUp. Each device started
 * through standIn is kept in devices and stopped in tearDown. The last test checks TaskerIntent's
 * status string and the broadcast that BaseActivity.executeTaskerTask builds.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.hue.DeviceState;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.TaskerIntent;
import us.renlavex.tasker.plugin.TaskerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.Polling.waitFor;

/**
 * The plug-in's jobs: Tasker opens the edit screen, the user picks a device and a code, Tasker
 * stores the returned bundle and fires it at the receiver, and the stand-in device gets the code.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Compared exactly, ignoring case, against what the device received.
     */
    private static final String IR_CODE = "2600080000011e9413120d05";
    /**
     * Static, so each device started during the run gets a new MAC that no per-test field resets.
     */
    private static int macCounter = 0x60;

    private Application app;
    private int port;
    /**
     * Holds every started device so tearDown can stop each one, even after a failed assertion.
     */
    private final List<StandInDevice> devices = new ArrayList<>();
    private final Gson gson = new Gson();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Read once per test and shared by every device that standIn starts.
        port = LoopbackDevices.pointSettingsAtLoopback(app);
    }

    @After
    public void tearDown() {
        for (StandInDevice d : devices) {
            d.stop();
        }
    }

    private StandInDevice standIn(int type, String name) throws Exception {
        // Writes the counter as two hex bytes: 0x60 gives 34:EA:34:01:00:60, and the next call
        // gives ...:00:61.
        String mac = String.format("34:EA:34:01:%02X:%02X", (macCounter >> 8) & 0xff, macCounter & 0xff);
        macCounter++;
        StandInDevice d = new StandInDevice(type, mac, name, BroadlinkAPIAuth.initialKey);
        // Started before it is returned, so it can answer the edit screen's LAN probe.
        d.start(port);
        devices.add(d);
        return d;
    }

    private DeviceInfo store(StandInDevice d) {
        return LoopbackDevices.store(d);
    }

    /** Opens the edit screen as Tasker does and waits for its LAN probe to reload the device list. */
    private <T extends EditActivity> T openEdit(Class<T> cls, Intent extras) throws Exception {
        // A null argument means a bare edit intent; otherwise the caller's intent, with its
        // preselection extras, is used and its class is set in place.
        Intent intent = extras != null ? extras : new Intent(AbstractPluginActivity.ACTION_EDIT_SETTING);
        intent.setClass(app, cls);
        // Only create runs at first, so the observer is attached before start and resume start the
        // probe; attached later, it could miss the reload.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        // A one-element array lets both the observer and the lambda below share a flag that Java
        // requires to be effectively final.
        boolean[] reloaded = {false};
        ((ListView) controller.get().findViewById(R.id.lvDevices)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloaded[0] = true;
            }
        });
        T activity = controller.start().postCreate(null).resume().visible().get();
        // Blocks until the adapter reports a change; the first change is enough.
        waitFor("the LAN probe", () -> reloaded[0]);
        return activity;
    }

    private static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the item's toString form and throws an AssertionError that names the missing
            // text.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                return i;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    private static void pick(ListView list, String text) {
        int i = indexOf(list, text);
        // Passes a null view and uses the position as the id.
        list.performItemClick(null, i, i);
    }

    private Bundle saveAndGetBundle(EditActivity activity) {
        activity.findViewById(R.id.btnDone).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        String blurb = result.getStringExtra(AbstractPluginActivity.EXTRA_STRING_BLURB);
        assertNotNull(blurb);
        // The blurb must fit the maximum length that the locale API library declares as a
        // resource.
        assertTrue(blurb.length() <= app.getResources().getInteger(com.twofortyfouram.locale.api.R.integer.twofortyfouram_locale_maximum_blurb_length));
        return result.getBundleExtra(AbstractPluginActivity.EXTRA_BUNDLE);
    }

    /** Tasker fires the stored bundle; the receiver sends off the main thread. */
    private void fire(Bundle bundle) {
        // setPackage keeps the broadcast inside this app, so only its receiver gets the bundle.
        Intent fire = new Intent(AbstractPluginActivity.ACTION_FIRE_SETTING).setPackage(app.getPackageName());
        fire.putExtra(AbstractPluginActivity.EXTRA_BUNDLE, bundle);
        app.sendBroadcast(fire);
        // Idling delivers the broadcast; the send itself finishes later, which is why callers poll
        // the device.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editThenFireSendsTheCodeWithItsRepeats() throws Exception {
        // the remote is not stored: the probe on opening finds it
        StandInDevice rm = standIn(StandInDevice.RM2, "Living room");
        DataManager.getInstance().addOrUpdateCodeInfo(new CodeInfo("TV power", IR_CODE, null, "TV"));

        EditActivity activity = openEdit(EditActivity.class, null);
        ListView lvDevices = (ListView) activity.findViewById(R.id.lvDevices);
        pick(lvDevices, "Living room");
        pick((ListView) activity.findViewById(R.id.lvCodes), "TV power");
        ((EditText) activity.findViewById(R.id.txtRepeat)).setText("2");
        Bundle bundle = saveAndGetBundle(activity);

        CodeInfo saved = gson.fromJson(bundle.getString(EditActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO), CodeInfo.class);
        assertEquals(2, saved.repeat);
        assertEquals(rm.getMacString(), gson.fromJson(bundle.getString(EditActivity.BUNDLE_EXTRA_STRING_DEVICE_INFO), DeviceInfo.class).mac);

        fire(bundle);
        waitFor("two sends", () -> rm.getSentCodes().size() >= 2);
        // The extra 300 ms gives any surplus send time to arrive before the count is checked for
        // exactly 2.
        Thread.sleep(300);
        assertEquals(2, rm.getSentCodes().size());
        assertTrue(rm.getLastSentCode().equalsIgnoreCase(IR_CODE));
    }

    @Test
    public void dontSaveReturnsCanceledAndSaveWithoutCodeShowsTheError() throws Exception {
        store(standIn(StandInDevice.RM2, "Bedroom"));

        EditActivity cancelled = openEdit(EditActivity.class, null);
        // Don't-save finishes with CANCELED even though nothing was chosen.
        shadowOf(cancelled).clickMenuItem(com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_dontsave);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        EditActivity activity = openEdit(EditActivity.class, null);
        pick((ListView) activity.findViewById(R.id.lvDevices), "Bedroom");
        // A device is chosen but no code, so saving must fail validation; the idle lets the toast
        // show.
        shadowOf(activity).clickMenuItem(com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_save);
        shadowOf(Looper.getMainLooper()).idle();

        String expected = app.getString(R.string.validation_please_select_valid_code);
        TextView lblError = (TextView) activity.findViewById(R.id.lblError);
        assertEquals(View.VISIBLE, lblError.getVisibility());
        assertEquals(expected, lblError.getText().toString());
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // No result intent is set when validation fails.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void selectAlexaCommandReturnsThePreselectedDeviceAndCodeAsJson() throws Exception {
        DeviceInfo device = store(standIn(StandInDevice.RM2, "Hall"));
        CodeInfo code = new CodeInfo("Fan", IR_CODE, null, "Fan");
        DataManager.getInstance().addOrUpdateCodeInfo(code);

        // An intent with no action; the JSON extras preselect the device and the code.
        Intent intent = new Intent();
        intent.putExtra(EditActivity.BUNDLE_EXTRA_STRING_DEVICE_INFO, gson.toJson(device));
        intent.putExtra(EditActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO, gson.toJson(code));
        SelectAlexaCommandActivity activity = openEdit(SelectAlexaCommandActivity.class, intent);
        ListView lvCodes = (ListView) activity.findViewById(R.id.lvCodes);
        // The preselected code is checked in the list on opening.
        assertEquals(indexOf(lvCodes, "Fan"), lvCodes.getCheckedItemPosition());
        ((EditText) activity.findViewById(R.id.txtRepeat)).setText("3");
        activity.findViewById(R.id.btnDone).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result uses the keys "deviceInfo" and "codeInfo", not the bundle keys passed in.
        assertEquals(device.mac, gson.fromJson(result.getStringExtra("deviceInfo"), DeviceInfo.class).mac);
        CodeInfo returned = gson.fromJson(result.getStringExtra("codeInfo"), CodeInfo.class);
        assertEquals(code.id, returned.id);
        assertEquals(3, returned.repeat);
    }

    @Test
    public void plugOffersOnOffToggleAndMp1SocketsArePickedThroughTheDialog() throws Exception {
        StandInDevice plug = standIn(StandInDevice.SP2, "Lamp");
        StandInDevice strip = standIn(StandInDevice.MP1, "Strip");
        store(plug);
        store(strip);

        EditActivity activity = openEdit(EditActivity.class, null);
        pick((ListView) activity.findViewById(R.id.lvDevices), "Lamp");
        ListView lvCodes = (ListView) activity.findViewById(R.id.lvCodes);
        // A plug lists three built-in codes, in the order on, off, toggle.
        assertEquals(3, lvCodes.getAdapter().getCount());
        CodeInfo on = (CodeInfo) lvCodes.getAdapter().getItem(0);
        CodeInfo off = (CodeInfo) lvCodes.getAdapter().getItem(1);
        CodeInfo toggle = (CodeInfo) lvCodes.getAdapter().getItem(2);
        assertTrue(on.checkOnOffCode() && on.checkOnOffCodeIsOn());
        assertTrue(off.checkOnOffCode() && !off.checkOnOffCodeIsOn() && !off.checkOnOffCodeIsToggle());
        assertTrue(toggle.checkOnOffCodeIsToggle());
        // Selects the on code, so firing should turn the plug on.
        lvCodes.performItemClick(null, 0, 0);
        fire(saveAndGetBundle(activity));
        waitFor("the plug switching on", plug::isPowerOn);

        EditActivity mp1 = openEdit(EditActivity.class, null);
        pick((ListView) mp1.findViewById(R.id.lvDevices), "Strip");
        // An MP1 hides the code list, and its sockets are chosen through a dialog.
        assertEquals(View.GONE, mp1.findViewById(R.id.lvCodes).getVisibility());
        mp1.findViewById(R.id.btnSelectMP1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View sockets = ((MaterialDialog) dialog).getCustomView();
        // Socket 2 on, then OK, sets selectedCodeInfo to an MP1 code.
        sockets.findViewById(R.id.btnMP1S2On).performClick();
        sockets.findViewById(R.id.btnOk).performClick();
        assertTrue(mp1.selectedCodeInfo.checkMP1Code());
        fire(saveAndGetBundle(mp1));
        waitFor("socket 2 switching on", () -> strip.isSocketOn(2));
        // Only the chosen socket changes.
        assertFalse(strip.isSocketOn(1));
    }

    @Test
    public void taskerTaskIsBroadcastWithItsVariablesOnlyWhenTaskerIsThere() throws Exception {
        TaskerTask task = new TaskerTask();
        task.uuid = "Lights on";
        task.original_name = "Lights on";
        DataManager.getInstance().addOrUpdateTaskerTask(task);
        DeviceState state = gson.fromJson("{\"on\":true,\"bri\":200}", DeviceState.class);

        // no Tasker installed: refused, nothing broadcast
        assertNotNull(TaskerIntent.testStatusString(app));
        assertFalse(BaseActivity.executeTaskerTask(null, "Lights on", state));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // the Tasker stand-in installed, its permission not yet granted
        TaskerStandIn.install(app);
        // With TaskerStandIn installed, the status names the missing permission.
        assertEquals(app.getString(R.string.plugin_tasker_no_permission), TaskerIntent.testStatusString(app));
        shadowOf(app).grantPermissions(TaskerIntent.PERMISSION_RUN_TASKS);
        // Once the permission is granted, the status is null, meaning ready.
        assertNull(TaskerIntent.testStatusString(app));

        assertTrue(BaseActivity.executeTaskerTask(null, "Lights on", state));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast is sent, carrying the task name.
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals(TaskerIntent.ACTION_TASK, intent.getAction());
        assertEquals("Lights on", intent.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
        ArrayList<String> names = intent.getStringArrayListExtra(TaskerIntent.EXTRA_VAR_NAMES_LIST);
        ArrayList<String> values = intent.getStringArrayListExtra(TaskerIntent.EXTRA_VAR_VALUES_LIST);
        // Names and values are parallel lists, so each value is found at its name's index; state
        // fields become %on, %bri and %bri_percent next to %requester.
        assertEquals("RM Plugin", values.get(names.indexOf("%requester")));
        assertEquals("true", values.get(names.indexOf("%on")));
        assertEquals("200", values.get(names.indexOf("%bri")));
        assertEquals("78", values.get(names.indexOf("%bri_percent")));

        // an unknown task is refused
        assertFalse(BaseActivity.executeTaskerTask(null, "No such task", null));
    }
}
