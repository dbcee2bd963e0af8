/*
 * Robolectric tests that drive EditCodeInfoActivity and PasteCodeActivity through their intents,
 * buttons, dialogs and menu items, against codes kept in DataManager. Tests that send a code start
 * a StandInDevice on the loopback port that LoopbackDevices sets up, store it as a device, and
 * poll it for received codes; tearDown stops it. Steps that involve a dialog first idle the main
 * looper, so the MaterialDialog exists and its callbacks have run before
 * ShadowDialog.getLatestDialog is read. Pasting goes through the system clipboard, which copy
 * fills before the paste screen opens.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;

/** The code screens, each started by its intent on stored data. */
@RunWith(RobolectricTestRunner.class)
public class CodeScreensTest {
    /**
     * Hex code used as is: it is pasted, stored, and matched by prefix against what the device
     * receives.
     */
    private static final String IR_CODE = "2600140000011e9413121312131213121312131200";

    private Application app;
    /**
     * Set only by standInDevice, so it stays null in tests that never start a device.
     */
    private StandInDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The null check lets tests that never start a device pass through tearDown.
        if (device != null) {
            device.stop();
        }
    }

    /**
     * The order matters: the settings must point at loopback to get the port, the device must
     * listen on that port, and only then is it stored so DataManager lists it for the screens.
     */
    private DeviceInfo standInDevice() throws Exception {
        int port = LoopbackDevices.pointSettingsAtLoopback(app);
        device = new StandInDevice(StandInDevice.RM2, "34:EA:34:02:00:01", "Hall", BroadlinkAPIAuth.initialKey);
        device.start(port);
        return LoopbackDevices.store(device);
    }

    private static void idle() {
        // Runs the main-thread work queued so far, such as showing a dialog or running a click
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 50 ms for up to 30 seconds because the send finishes asynchronously; on timeout
     * it returns quietly and leaves the following assertion to fail.
     */
    private void waitForSentCode() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (device.getSentCodes().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** Chooses the stand-in in the test dialog that promptSelectDeviceForTestCode shows. */
    private void chooseDeviceForTest() {
        // The idle lets the device dialog queued by the Test button appear before it is fetched.
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        // Clicks position 0 using a row view built from the adapter, so it relies on the started
        // device being first in the list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
    }

    private EditCodeInfoActivity openCode(CodeInfo codeInfo) {
        // Only the code id travels in the intent; the screen has to find the code in DataManager,
        // so the code must be stored first.
        Intent intent = new Intent(app, EditCodeInfoActivity.class).putExtra("codeId", codeInfo.id);
        // setup runs create, start and resume, so the views are filled before the test reads them.
        return Robolectric.buildActivity(EditCodeInfoActivity.class, intent).setup().get();
    }

    @Test
    public void editScreenShowsRenamesDeletesAndTests() throws Exception {
        // The device must be running and stored before the screen opens, so that the learned-by
        // label and the test dialog can find it.
        standInDevice();
        CodeInfo codeInfo = new CodeInfo("Power", IR_CODE, null, "TV");
        // Ties the code to the device's MAC so the learned-by label resolves to the device name
        // "Hall".
        codeInfo.learnedByMac = device.getMacString();
        DataManager.getInstance().addOrUpdateCodeInfo(codeInfo);
        // A second code under another remote name, so the rename dialog can offer two stored
        // remote names, "TV" and "Player".
        DataManager.getInstance().addOrUpdateCodeInfo(new CodeInfo("Play", IR_CODE, null, "Player"));

        EditCodeInfoActivity activity = openCode(codeInfo);
        assertEquals(codeInfo.cleanedCodeString(), ((TextView) activity.findViewById(R.id.txtCodeDebug)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.txtCodeLearnedBy)).getText().toString().endsWith("Hall"));

        // rename: the remote names offered are the stored ones
        activity.findViewById(R.id.btnEditCode).performClick();
        idle();
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView remote = (AutoCompleteTextView) rename.getCustomView().findViewById(R.id.ac_edit_remote_name);
        // 2 is the number of distinct remote names stored above.
        assertEquals(2, remote.getAdapter().getCount());
        ((EditText) rename.getCustomView().findViewById(R.id.edt_code_name)).setText("Power toggle");
        remote.setText("Living TV");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Re-reads the code from DataManager to show that the positive button persisted both
        // fields, not just the dialog text.
        CodeInfo stored = DataManager.getInstance().getCodeInfoWithId(codeInfo.id);
        assertEquals("Power toggle", stored.name);
        assertEquals("Living TV", stored.remoteName);

        // test: the chosen device gets the code
        activity.findViewById(R.id.btnTestCode).performClick();
        chooseDeviceForTest();
        waitForSentCode();
        // Compared in lower case and only as a prefix, so a difference in case or trailing
        // characters in what the device received still passes.
        assertTrue(String.valueOf(device.getLastSentCode()).toLowerCase().startsWith(IR_CODE));

        // delete: asks, removes, returns OK
        activity.findViewById(R.id.btnDeleteCode).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertNull(DataManager.getInstance().getCodeInfoWithId(codeInfo.id));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Replaces the primary clip with plain text labelled "code", which the paste screen reads.
     */
    private void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("code", text));
    }

    private PasteCodeActivity openPaste() {
        // A bare intent with no code id, so the screen starts from whatever the clipboard holds.
        return Robolectric.buildActivity(PasteCodeActivity.class, new Intent(app, PasteCodeActivity.class)).setup().get();
    }

    /**
     * Returns the last stored code only if the count grew during the save, and null otherwise;
     * this assumes a new code is appended at the end of getCodeInfoArrayList.
     */
    private CodeInfo saveAs(PasteCodeActivity activity, String name) {
        int before = DataManager.getInstance().getNumberOfCodeInfos();
        ((EditText) activity.findViewById(R.id.edtCodeNameValue)).setText(name);
        ((AutoCompleteTextView) activity.findViewById(R.id.ac_remote_name)).setText("Amp");
        // Saving goes through the locale API's save menu item; the remote name is always "Amp".
        shadowOf(activity).clickMenuItem(com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_save);
        idle();
        ArrayList<CodeInfo> codes = DataManager.getInstance().getCodeInfoArrayList();
        if (codes.size() == before) {
            return null;
        }
        return codes.get(codes.size() - 1);
    }

    @Test
    public void pastedCodesAreSavedBroadlinkAsIsAndProntoConverted() {
        copy(IR_CODE);
        PasteCodeActivity broadlink = openPaste();
        CodeInfo saved = saveAs(broadlink, "Volume up");
        assertEquals(IR_CODE, saved.code);
        assertEquals("Amp", saved.remoteName);
        assertEquals(Activity.RESULT_OK, shadowOf(broadlink).getResultCode());
        assertTrue(broadlink.isFinishing());
        // the clipboard is cleared after a save
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // After the save the primary clip still exists but its text is the empty string.
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Pronto-format text, which is shown as pasted but stored after conversion.
        copy("0000 006D 0002 0000 0156 00AB 0015 0041");
        PasteCodeActivity pronto = openPaste();
        assertEquals("0000 006D 0002 0000 0156 00AB 0015 0041",
                ((TextView) pronto.findViewById(R.id.txtCodeValuePronto)).getText().toString());
        // The stored code is the converted form, not the pasted text.
        assertEquals("260006000001279312380d05", saveAs(pronto, "Volume down").code);
    }

    @Test
    public void editScreenListsAPastedCodeAndRenamesItOnALongPress() throws Exception {
        // No device is started here: only a DeviceInfo is stored, so nothing is sent in this test.
        LoopbackDevices.pointSettingsAtLoopback(app);
        DataManager.getInstance().addOrUpdateDeviceInfo(LoopbackDevices.deviceInfo("34:EA:34:02:00:09", StandInDevice.RM2, "Den"));
        // ACTION_EDIT_SETTING opens the edit screen the way Tasker does.
        Intent tasker = new Intent(AbstractPluginActivity.ACTION_EDIT_SETTING).setClass(app, EditActivity.class);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, tasker).setup().get();
        ((ListView) edit.findViewById(R.id.lvDevices)).performItemClick(null, 0, 0);
        ListView codes = edit.findViewById(R.id.lvCodes);
        assertEquals(0, codes.getCount());

        copy(IR_CODE);
        edit.findViewById(R.id.btnPasteCode).performClick();
        // The paste screen is launched for a result; the test builds it from that same intent and
        // later hands its result back with receiveResult.
        Intent pasteIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        PasteCodeActivity paste = Robolectric.buildActivity(PasteCodeActivity.class, pasteIntent).setup().get();
        saveAs(paste, "Mute");
        shadowOf(edit).receiveResult(pasteIntent, shadowOf(paste).getResultCode(), shadowOf(paste).getResultIntent());
        // The list has been refreshed with the pasted code, whose string form is its name.
        assertEquals("Mute", codes.getItemAtPosition(0).toString());
        // Selects the code so that the later rename must also carry over to the selection.
        codes.performItemClick(null, 0, 0);

        // A long press opens EditCodeInfoActivity for a result.
        codes.getOnItemLongClickListener().onItemLongClick(codes, null, 0, 0);
        Intent codeIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        EditCodeInfoActivity code = Robolectric.buildActivity(EditCodeInfoActivity.class, codeIntent).setup().get();
        code.findViewById(R.id.btnEditCode).performClick();
        idle();
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.getCustomView().findViewById(R.id.edt_code_name)).setText("Mute all");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // Returns CANCELED with no data and still expects the new name, so the list must reload
        // from stored data whatever the result code.
        shadowOf(edit).receiveResult(codeIntent, Activity.RESULT_CANCELED, null);
        assertEquals("Mute all", codes.getItemAtPosition(0).toString());
        // the selection follows the rename, in the label and in what is saved for Tasker
        assertEquals(app.getString(R.string.plugin_label_selected_code, "Mute all"),
                ((TextView) edit.findViewById(R.id.lblSelectedCode)).getText().toString());
        shadowOf(edit).clickMenuItem(com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_save);
        Intent saved = shadowOf(edit).getResultIntent();
        // The blurb is the device name and the code name joined by ": ".
        assertEquals("Den: Mute all", saved.getStringExtra(AbstractPluginActivity.EXTRA_STRING_BLURB));
        // The Tasker bundle holds the code as JSON, so the quoted new name must appear in it.
        assertTrue(saved.getBundleExtra(AbstractPluginActivity.EXTRA_BUNDLE)
                .getString(EditActivity.BUNDLE_EXTRA_SINGLE_STRING_CODE_INFO).contains("\"Mute all\""));
    }

    @Test
    public void plainTextIsRefusedWithTheErrorAndDontSaveStoresNothing() {
        // Plain text that is not a code.
        copy("hello there");
        PasteCodeActivity activity = openPaste();
        activity.findViewById(R.id.btnPasteFromClipBoard).performClick();
        idle();
        // The paste button rejects it with the invalid-input toast.
        assertEquals(app.getString(R.string.invalid_input_code), ShadowToast.getTextOfLatestToast());

        // Saving without a valid code stores nothing, shows the validation toast and keeps the
        // screen open.
        assertNull(saveAs(activity, "Nothing"));
        assertEquals(app.getString(R.string.validation_please_enter_valid_code), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());

        copy(IR_CODE);
        PasteCodeActivity filled = openPaste();
        ((EditText) filled.findViewById(R.id.edtCodeNameValue)).setText("Volume up");
        // Don't-save cancels even with a valid code and a name filled in; the count of 0 depends
        // on DataManager starting the test empty.
        shadowOf(filled).clickMenuItem(com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_dontsave);
        assertTrue(filled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filled).getResultCode());
        assertEquals(0, DataManager.getInstance().getNumberOfCodeInfos());
    }

    @Test
    public void testButtonSendsTheUnsavedCode() throws Exception {
        // The device must be running and stored so the test dialog can list it.
        standInDevice();
        copy(IR_CODE);
        PasteCodeActivity activity = openPaste();
        activity.findViewById(R.id.btnTestCode).performClick();
        chooseDeviceForTest();
        waitForSentCode();
        assertTrue(String.valueOf(device.getLastSentCode()).toLowerCase().startsWith(IR_CODE));
        // The Test button sends the clipboard code without ever storing it.
        assertEquals(0, DataManager.getInstance().getNumberOfCodeInfos());
    }
}
