/*
 * Drives the tile editor screen under Robolectric. Each test seeds the cached tile list with two
 * tiles, opens the editor on the first tile by its uuid, and feeds it what its dialogs and pickers
 * would return. It then reads back what Save or Don't Save left in the cache. Only the icon grid
 * and the file picker run as real activities; every other picker result is built by hand and
 * delivered by answer(), which first checks the request code the editor started with. The main
 * looper is idled after clicks so that posted dialog and result work has finished before any
 * assertion.
 */
package us.renlavex.tasker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.Polling.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import devices.LoopbackDevices;
import io.filepicker.Filepicker;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.QSTile;
import us.renlavex.tasker.service.qstileservice.QuickSettingService1;
import us.renlavex.tasker.service.qstileservice.QuickSettingService2;

@RunWith(RobolectricTestRunner.class)
public class QSTileActivityTest {

    /**
     * Cache key shared by openTile1 and savedTile1, so the saved state the assertions read is the
     * same list the tests seeded.
     */
    private static final String LIST_KEY = "QS_TILE_LIST_KEY";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Gson mGson = new Gson();

    /** Stores tiles 1 and 2 (tile 1 with the given name and a stored icon) and opens the editor on tile 1. */
    private QSTileActivity openTile1(String name) {
        ArrayList<QSTile> tiles = new ArrayList<>();
        tiles.add(new QSTile(mContext, QuickSettingService1.class.getName(), 1));
        tiles.add(new QSTile(mContext, QuickSettingService2.class.getName(), 2));
        tiles.get(0).name = name;
        tiles.get(0).iconId = "i200_sp_plug";
        CacheManager.saveListCacheData(LIST_KEY, tiles);
        Intent intent = new Intent(mContext, QSTileActivity.class)
                .putExtra(QSTileListActivity.QS_TILE_ITEM_KEY, tiles.get(0).uuid);
        return Robolectric.buildActivity(QSTileActivity.class, intent).setup().get();
    }

    /**
     * Requiring both tiles to still be stored makes a save that replaced or dropped the list fail
     * here, before any field check; the edited tile is always at index 0.
     */
    private static QSTile savedTile1() {
        ArrayList<QSTile> tiles = CacheManager.getListCacheData(LIST_KEY, new TypeToken<ArrayList<QSTile>>() {}.getType());
        assertEquals(2, tiles.size());
        return tiles.get(0);
    }

    /**
     * The click goes to whichever dialog opened last. The idle that follows lets its reaction,
     * such as a new dialog or a started activity, happen before the caller continues.
     */
    private static void clickInLatestDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity the editor started last, checking its request code. */
    private static void answer(Activity editor, int requestCode, Intent result) {
        // getNextStartedActivityForResult consumes the recorded start, so successive calls walk
        // through the editor's starts in order.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the ON command row and chooses device control. The device and code go back as Gson
     * JSON strings under "deviceInfo" and "codeInfo", with 24150 as the request code the test
     * expects for that picker.
     */
    private void pickOnDevice(Activity editor, DeviceInfo device, CodeInfo code) {
        editor.findViewById(R.id.grpOnCommandRow).performClick();
        clickInLatestDialog(R.id.btn_cmd_type_device_control);
        answer(editor, 24150, new Intent().putExtra("deviceInfo", mGson.toJson(device)).putExtra("codeInfo", mGson.toJson(code)));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void editorSetsTitleIconAndCommandsThenSaves() {
        // The macro is stored first so that the uuid later returned by the OFF picker refers to a
        // macro that exists.
        Macro macro = new Macro();
        macro.name = "Evening";
        DataManager.getInstance().addOrUpdateMacro(macro);
        DeviceInfo tv = LoopbackDevices.deviceInfo("34:EA:34:00:0A:01", 10002, "TV remote");
        CodeInfo power = new CodeInfo("Power", "26000400aabbccdd", null, "TV");
        QSTileActivity editor = openTile1("");

        // the title typed in the dialog, capitalised
        editor.findViewById(R.id.btnChangeTitle).performClick();
        MaterialDialog titleDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        titleDialog.getInputEditText().setText("living room LAMP");
        titleDialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Worked example: "living room LAMP" is shown as "Living Room Lamp", with each word
        // getting an upper-case first letter and a lower-case rest.
        assertEquals("Living Room Lamp", ((TextView) editor.findViewById(R.id.tv_qs_tile_title)).getText().toString());

        // an icon from the built-in grid
        editor.findViewById(R.id.iv_qs_tile_icon).performClick();
        clickInLatestDialog(R.id.btn_built_in_icon);
        // peek leaves the start recorded, so answer() below still finds it and checks its request
        // code 22921.
        ShadowActivity.IntentForResult pick = shadowOf(editor).peekNextStartedActivityForResult();
        // The real icon picker is built from the intent the editor sent, so the result handed back
        // is the one that activity itself produces.
        PickWidgetIconActivity picker = Robolectric.buildActivity(PickWidgetIconActivity.class, pick.intent).setup().get();
        GridView grid = picker.findViewById(R.id.gv_icon_widget);
        // The icon's position is looked up by name, so the test does not depend on the order of
        // the grid.
        int fan = picker.mThumbNames.indexOf("i200_rm_fan");
        // The row view from getView is passed as the clicked view, with the same value used for
        // both position and index.
        grid.performItemClick(grid.getAdapter().getView(fan, null, grid), fan, 0);
        assertTrue(picker.isFinishing());
        answer(editor, 22921, shadowOf(picker).getResultIntent());

        // ON: a device code; OFF: a macro (picked after the icon, which must stay)
        pickOnDevice(editor, tv, power);
        editor.findViewById(R.id.grpOffCommandRow).performClick();
        clickInLatestDialog(R.id.btn_cmd_type_macro);
        answer(editor, 24153, new Intent().putExtra("BUNDLE_EXTRA_STRING_MACRO_UUID", macro.uuid));

        // Save, tapped in the action bar of a phone's screen
        editor.findViewById(com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_save).performClick();
        assertTrue(editor.isFinishing());
        QSTile saved = savedTile1();
        assertEquals("Living Room Lamp", saved.name);
        assertEquals("i200_rm_fan", saved.iconId);
        // The ON side keeps the device, matched by MAC address, together with the exact code
        // string that was picked.
        assertEquals(tv.mac, saved.onDeviceInfo.mac);
        assertEquals("26000400aabbccdd", saved.onCodeInfo.code);
        assertEquals(macro.uuid, saved.offMacroUUID);
        // The OFF side holds only the macro uuid; no OFF code was stored beside it.
        assertNull(saved.offCodeInfo);
    }

    @Test
    public void aPlugPickNamesAnUnnamedTileAndDontSaveKeepsTheStoredTile() {
        DeviceInfo plug = LoopbackDevices.deviceInfo("34:EA:34:00:0A:02", 10001, "Desk plug");
        QSTileActivity editor = openTile1("");
        // CodeInfo(true) builds a plug's switch-on code. The tile had no name, so it takes the
        // device's name, "Desk plug".
        pickOnDevice(editor, plug, new CodeInfo(true));
        assertEquals("Desk plug", ((TextView) editor.findViewById(R.id.tv_qs_tile_title)).getText().toString());

        // Don't Save finishes without writing, so the stored tile still has no ON code.
        shadowOf(editor).clickMenuItem(com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_dontsave);
        assertTrue(editor.isFinishing());
        assertNull(savedTile1().onCodeInfo);

        // openTile1 seeds the cache again, so nothing from the first round carries over to this
        // editor.
        editor = openTile1("");
        pickOnDevice(editor, plug, new CodeInfo(true));
        shadowOf(editor).clickMenuItem(com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_save);
        QSTile saved = savedTile1();
        assertEquals("Desk plug", saved.name);
        // Saving a plug's ON code alone also stores a matching OFF code. checkOnOffCodeIsOn tells
        // the two apart: true for ON and false for OFF.
        assertTrue(saved.onCodeInfo.checkOnOffCodeIsOn());
        assertFalse(saved.offCodeInfo.checkOnOffCodeIsOn());

        // with a macro on OFF, the plug's ON code adds no OFF code beside it
        Macro macro = new Macro();
        DataManager.getInstance().addOrUpdateMacro(macro);
        // The macro is placed on OFF before the plug is picked for ON. This order checks that the
        // later plug pick does not replace the macro with a derived OFF code.
        editor = openTile1("Desk");
        editor.findViewById(R.id.grpOffCommandRow).performClick();
        clickInLatestDialog(R.id.btn_cmd_type_macro);
        answer(editor, 24153, new Intent().putExtra("BUNDLE_EXTRA_STRING_MACRO_UUID", macro.uuid));
        pickOnDevice(editor, plug, new CodeInfo(true));
        shadowOf(editor).clickMenuItem(com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_save);
        assertEquals(macro.uuid, savedTile1().offMacroUUID);
        assertNull(savedTile1().offCodeInfo);
    }

    @Test
    public void aTileDeletedMeanwhileOpensEmpty() {
        // The editor it opens is unused. The call only writes a tile list that holds no tile with
        // the uuid "deleted".
        openTile1("Desk");
        Intent intent = new Intent(mContext, QSTileActivity.class).putExtra(QSTileListActivity.QS_TILE_ITEM_KEY, "deleted");
        QSTileActivity editor = Robolectric.buildActivity(QSTileActivity.class, intent).setup().get();
        // A uuid with no stored tile opens the editor with an empty title rather than failing.
        assertEquals("", ((TextView) editor.findViewById(R.id.tv_qs_tile_title)).getText().toString());
    }

    @Test
    public void cloudIconComesFromTheServiceFolderAndIsSet() throws Exception {
        // The folder is created before the editor opens so that the file picker finds the image.
        // mkdirs returning true also shows the folder was not left over from an earlier test.
        File folder = Filepicker.getServiceFolder(mContext, "DROPBOX");
        assertTrue(folder.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(folder, "bulb.png"))) {
            // A blank 96x96 ARGB bitmap is written as a PNG at quality 100. Its pixels do not
            // matter; it only needs to be a readable image file.
            Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        QSTileActivity editor = openTile1("Bulb");

        editor.findViewById(R.id.iv_qs_tile_icon).performClick();
        clickInLatestDialog(R.id.btn_cloud_storage);
        clickInLatestDialog(R.id.btn_dropbox);
        ShadowActivity.IntentForResult cloud = shadowOf(editor).peekNextStartedActivityForResult();
        Filepicker filepicker = Robolectric.buildActivity(Filepicker.class, cloud.intent).setup().get();
        // The file picker's content view is the ListView of the service folder, so its single row
        // is bulb.png.
        ListView files = (ListView) shadowOf(filepicker).getContentView();
        assertEquals(1, files.getAdapter().getCount());
        files.performItemClick(null, 0, 0);
        // The file picker's own result goes back to the editor under request code 601.
        answer(editor, 601, shadowOf(filepicker).getResultIntent());

        // At this point the latest dialog is the loading dialog shown while the chosen image is
        // fetched; waitFor polls until it closes.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the cloud icon", () -> !loading.isShowing());
        assertFalse(loading.isShowing());
        // For a cloud icon, mSelectedIconResName holds the path of a file on disk, not a resource
        // name.
        assertNotNull(editor.mSelectedIconResName);
        assertTrue(new File(editor.mSelectedIconResName).isFile());
    }
}
