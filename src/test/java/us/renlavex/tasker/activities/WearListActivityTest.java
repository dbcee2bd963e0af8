/*
 * Exercises the wear command list screen under Robolectric. setUp stores a device and two macros,
 * connects a StandInWatch, and then starts the screen. Commands are added through the command-type
 * dialog, and each picker's result is built here and handed back with receiveResult. The saved
 * list is read from the cache as display names, and the lists the watch received are counted and
 * compared. Gestures are raw MotionEvents sent to the RecyclerView, with the main looper's clock
 * advanced between moves so drag handling and animations run.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.broadlinksdkdemo.BroadlinkAPIAuth;
import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.WearDevice;
import watch.StandInWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WearListActivity started by its intent: commands added through the pickers (their results fed
 * back as the pickers return them), renamed, reordered by a drag, deleted by a swipe; the saved list
 * and what reached the watch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WearListActivityTest {
    private Application app;
    private DeviceInfo deviceInfo;
    private Macro movie;
    private Macro night;
    private StandInWatch watch;
    private WearListActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device is stored so the device-control result resolves to it; its label "Bedroom"
        // appears in the display name "Bedroom • Power".
        deviceInfo = LoopbackDevices.deviceInfo("34:EA:34:00:0C:01", StandInDevice.RM2, "Bedroom");
        DataManager.getInstance().addOrUpdateDeviceInfo(deviceInfo);
        movie = new Macro();
        movie.name = "Movie night";
        DataManager.getInstance().addOrUpdateMacro(movie);
        night = new Macro();
        night.name = "Good night";
        DataManager.getInstance().addOrUpdateMacro(night);

        watch = new StandInWatch(app, "watch-2", "Watch");
        // The watch is connected before the screen starts, so every list the screen sends, from
        // its first save on, can reach it.
        watch.connect();
        activity = Robolectric.buildActivity(WearListActivity.class, new Intent(app, WearListActivity.class)).setup().get();
    }

    @After
    public void tearDown() {
        watch.disconnect();
    }

    /**
     * idleFor advances Robolectric's clock and runs tasks due by then, so delayed work such as
     * item animations also runs.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recyclerview);
    }

    private View row(int position) {
        // The 50 ms idle lets a pending layout finish. findViewHolderForAdapterPosition returns
        // null for a position that is not laid out, and reading itemView would then throw.
        idle(50);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The command-type dialog is open: pick a type and return the picker it starts. */
    private Intent choose(int buttonId, Class<? extends Activity> picker) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The button sits in the dialog's custom view. getNextStartedActivity consumes the start,
        // so a later call sees only later starts.
        dialog.getCustomView().findViewById(buttonId).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(picker.getName(), started.getComponent().getClassName());
        return started;
    }

    private void addMacro(Macro macro) {
        activity.findViewById(R.id.btn_add_macro).performClick();
        Intent picker = choose(R.id.btn_cmd_type_macro, SelectMacroActivity.class);
        // The result is delivered against the same intent the screen started, which ties it to
        // that request.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("BUNDLE_EXTRA_STRING_MACRO_UUID", macro.uuid));
    }

    private static List<String> saved() {
        ArrayList<WearDevice> models = CacheManager.getListCacheData(WearListActivity.WEAR_DEVICE_LIST_KEY,
                new TypeToken<ArrayList<WearDevice>>() { }.getType());
        List<String> names = new ArrayList<>();
        for (WearDevice model : models) {
            // displayName gives the text the assertions compare, for example "Macro: Good night"
            // for a macro or "Bedroom • Power" for a device code.
            names.add(model.displayName(RuntimeEnvironment.getApplication()));
        }
        return names;
    }

    /** Presses the row's drag handle, moves the finger down past the next rows rows, lets go. */
    private void dragDown(int position, int rows) {
        View row = row(position);
        View handle = row.findViewById(R.id.imgWearDragHandle);
        // The handle's centre in list coordinates is the row's left edge plus the handle's left
        // edge inside the row, plus half the handle's width.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Worked example: rows = 1 gives 6 moves of a quarter row each. They end 1.5 rows below
        // the start, past the middle of the next row, and the release lands at that same point
        // (rows + 0.5).
        for (int i = 1; i <= 4 * rows + 2; i++) {
            list().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + i * row.getHeight() / 4f, 0));
            idle(20);
        }
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + (rows + 0.5f) * row.getHeight(), 0));
        // The one-second idle lets the drop animation and the save it triggers finish before the
        // assertions.
        idle(1000);
    }

    /** Presses the row's name, moves the finger sideways across most of the row, lets go. */
    private void swipe(int position) {
        View row = row(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The touch starts 20 px from the left edge. Eight moves of a tenth of the row width each
        // reach 20 + 0.8 × width, where the finger lifts.
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 8; i++) {
            list().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + i * row.getWidth() / 10f, y, 0));
            idle(20);
        }
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 20 + 0.8f * row.getWidth(), y, 0));
        idle(1000);
    }

    @Test
    public void aSwipedRowIsDeletedSavedAndSentToTheWatch() throws Exception {
        addMacro(movie);
        addMacro(night);
        // Swiping row 0 removes "Movie night", so only the second macro is left.
        swipe(0);
        assertEquals(Arrays.asList("Macro: Good night"), saved());
        assertEquals(1, list().getAdapter().getItemCount());
        // Three lists reach the watch: one for each add and one for the delete.
        assertTrue(watch.awaitLists(3, 5000));
        assertEquals(Arrays.asList("Macro: Good night"), watch.getShownItems());
    }

    @Test
    public void commandsAddedRenamedAndReorderedAreSavedAndSentToTheWatch() throws Exception {
        activity.findViewById(R.id.btn_add_macro).performClick();
        // Device control opens SelectAlexaCommandActivity, whose result carries the device and
        // code as JSON strings.
        Intent picker = choose(R.id.btn_cmd_type_device_control, SelectAlexaCommandActivity.class);
        Gson gson = new Gson();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("deviceInfo", gson.toJson(deviceInfo))
                .putExtra("codeInfo", gson.toJson(new CodeInfo("Power", "2600040001020304", null, "TV"))));
        addMacro(movie);
        assertEquals(Arrays.asList("Bedroom \u2022 Power", "Macro: Movie night"), saved());

        // A long click on a row opens the rename dialog for that command.
        row(1).performLongClick();
        MaterialDialog nameDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        nameDialog.getInputEditText().setText("Cinema");
        nameDialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Cinema", ((TextView) row(1).findViewById(R.id.lblWearCommandName)).getText().toString());

        // Dragging row 0 one row down swaps the two rows, so the renamed macro comes first.
        dragDown(0, 1);
        assertEquals(Arrays.asList("Cinema", "Bedroom \u2022 Power"), saved());

        // one list per save: two adds, the rename and the drop
        assertTrue(watch.awaitLists(4, 5000));
        assertEquals(Arrays.asList("Cinema", "Bedroom \u2022 Power"), watch.getShownItems());
    }

    @Test
    public void aClickedItemIsReplacedAndACancelledPickerLeavesEditMode() {
        addMacro(movie);
        addMacro(movie);
        // Adding a macro that is already listed leaves a single entry.
        assertEquals("the same macro is not added twice", Arrays.asList("Macro: Movie night"), saved());

        // Clicking a row puts that item in edit mode, so the next picker result replaces it
        // instead of being appended.
        row(0).performClick();
        Intent picker = choose(R.id.btn_cmd_type_macro, SelectMacroActivity.class);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("BUNDLE_EXTRA_STRING_MACRO_UUID", night.uuid));
        assertEquals(Arrays.asList("Macro: Good night"), saved());

        row(0).performClick();
        picker = choose(R.id.btn_cmd_type_macro, SelectMacroActivity.class);
        // A cancelled result with no data ends edit mode, so the following add appends a second
        // row instead of replacing "Good night".
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        addMacro(movie);
        assertEquals(Arrays.asList("Macro: Good night", "Macro: Movie night"), saved());
    }
}
