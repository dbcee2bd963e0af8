/*
 * Drives AlexaDeviceActivity through its real dialogs while Robolectric records the picker screens
 * instead of launching them. Each picker's answer is fed back by hand as the JSON or uuid extras a
 * real picker would return. State lives in DataManager, so setUp stores a plug and a macro first,
 * and the assertions read the saved AlexaDevice back from it.
 */
package us.renlavex.tasker.activities;

import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Alexa device editor: name, the ON and OFF commands from the pickers, save and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class AlexaDeviceActivityTest {
    /**
     * Serialises the plug and its codes into the JSON strings the command picker returns as
     * extras.
     */
    private final Gson gson = new Gson();
    private DeviceInfo plug;
    private Macro macro;

    /**
     * Both are stored before every test so that a pick can name a device and a macro that
     * DataManager already holds.
     */
    @Before
    public void setUp() {
        plug = new DeviceInfo();
        plug.mac = "34:EA:34:AB:CD:02";
        plug.typecode = 10001;
        plug.name = "Lamp plug";
        DataManager.getInstance().addOrUpdateDeviceInfo(plug);
        macro = new Macro();
        macro.name = "Lights out";
        DataManager.getInstance().addOrUpdateMacro(macro);
    }

    /**
     * A null uuid opens a blank editor for a new device; otherwise the extra makes it open the
     * stored one, whose name then shows.
     */
    private AlexaDeviceActivity start(String uuid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlexaDeviceActivity.class);
        if (uuid != null) {
            intent.putExtra("alexaDeviceUUID", uuid);
        }
        return Robolectric.buildActivity(AlexaDeviceActivity.class, intent).setup().get();
    }

    /** Taps a command row, picks the command type, and feeds back what the picker returns. */
    private void pick(AlexaDeviceActivity editor, int row, int typeButton, Class<?> picker, Intent result) {
        // The row tap opens a MaterialDialog; its type button starts the picker for a result,
        // which Robolectric queues instead of running.
        editor.findViewById(row).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(typeButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // Checks that this type button leads to the expected picker class before answering it.
        assertEquals(picker.getName(), started.intent.getComponent().getClassName());
        // Handing back the started intent lets the shadow match the request code, then delivers
        // the result as if the picker had finished.
        shadowOf(editor).receiveResult(started.intent, AlexaDeviceActivity.RESULT_OK, result);
    }

    @Test
    public void nameAndCommandsAreSetAndSaved() {
        AlexaDeviceActivity editor = start(null);

        editor.findViewById(R.id.grpDeviceNameRow).performClick();
        MaterialDialog nameDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The surrounding spaces are trimmed on confirm, as the label below shows.
        nameDialog.getInputEditText().setText("  Lamp ");
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Lamp", ((TextView) editor.findViewById(R.id.txtDeviceNameValue)).getText().toString());

        // a plug's ON code fills in its OFF code too; the OFF side is then changed to a macro,
        // which a second ON pick leaves alone
        Intent plugOn = new Intent().putExtra("deviceInfo", gson.toJson(plug)).putExtra("codeInfo", gson.toJson(new CodeInfo(true)));
        pick(editor, R.id.grpOnCommandRow, R.id.btn_cmd_type_device_control, SelectAlexaCommandActivity.class, plugOn);
        // Switching OFF to a macro drops the OFF code that the ON pick filled in.
        pick(editor, R.id.grpOffCommandRow, R.id.btn_cmd_type_macro, SelectMacroActivity.class,
                new Intent().putExtra("BUNDLE_EXTRA_STRING_MACRO_UUID", macro.uuid));
        // Repeating the ON pick must not overwrite the OFF macro again.
        pick(editor, R.id.grpOnCommandRow, R.id.btn_cmd_type_device_control, SelectAlexaCommandActivity.class, plugOn);

        editor.findViewById(R.id.btnDone).performClick();

        assertTrue(editor.isFinishing());
        ArrayList<AlexaDevice> stored = DataManager.getInstance().getAlexaDeviceArrayList(false);
        // Exactly one entry, so Done stored the new device once.
        assertEquals(1, stored.size());
        AlexaDevice lamp = stored.get(0);
        assertEquals("Lamp", lamp.name);
        assertEquals(plug.mac, lamp.onDeviceInfo.mac);
        assertTrue(lamp.onCodeInfo.checkOnOffCodeIsOn());
        assertNull(lamp.offCodeInfo);
        assertEquals(macro.uuid, lamp.offMacroUUID);
        // Saving fills in a summary for the device.
        assertNotNull(lamp.summary);
    }

    @Test
    public void aNamelessDeviceIsNotSavedAndDeleteRemovesAStoredOne() {
        AlexaDeviceActivity blank = start(null);
        // Done without a name keeps the editor open and stores nothing.
        blank.findViewById(R.id.btnDone).performClick();
        assertFalse(blank.isFinishing());
        assertTrue(DataManager.getInstance().getAlexaDeviceArrayList(false).isEmpty());

        // A stored device with macros on both sides and no codes, reopened below by its uuid.
        AlexaDevice lamp = new AlexaDevice();
        lamp.name = "Lamp";
        lamp.onMacroUUID = macro.uuid;
        lamp.offMacroUUID = macro.uuid;
        DataManager.getInstance().addOrUpdateAlexaDevice(lamp);

        // a plug's OFF code leaves the ON macro without a derived ON code
        AlexaDeviceActivity editor = start(lamp.uuid);
        assertEquals("Lamp", ((TextView) editor.findViewById(R.id.txtDeviceNameValue)).getText().toString());
        pick(editor, R.id.grpOffCommandRow, R.id.btn_cmd_type_device_control, SelectAlexaCommandActivity.class,
                new Intent().putExtra("deviceInfo", gson.toJson(plug)).putExtra("codeInfo", gson.toJson(new CodeInfo(false))));
        editor.findViewById(R.id.btnDone).performClick();
        // Read back by the original uuid: the edit updated the stored entry in place.
        AlexaDevice saved = DataManager.getInstance().getAlexaDeviceByUUID(lamp.uuid);
        assertEquals(macro.uuid, saved.onMacroUUID);
        assertNull(saved.onCodeInfo);
        assertFalse(saved.offCodeInfo.checkOnOffCodeIsOn());

        editor = start(lamp.uuid);
        // Delete removes the stored entry and closes the editor.
        editor.findViewById(R.id.btnDelete).performClick();

        assertTrue(editor.isFinishing());
        assertNull(DataManager.getInstance().getAlexaDeviceByUUID(lamp.uuid));
    }
}
