/*
 * Robolectric tests for SelectMacroActivity and SelectTaskerTaskActivity. Each test seeds
 * DataManager, and for Tasker tasks a TaskerTasksProvider registered under its authority, then
 * opens the picker with a plain intent and reads row titles through the list adapter. Tapping a
 * row must finish the picker with RESULT_OK and the chosen uuid under an extra key specific to
 * that picker. The last test registers no provider and checks the empty view and the toast
 * instead.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.dinglisch.android.tasker.TaskerTasksProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.tasker.TaskerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The macro and Tasker-task pickers, each started by its intent; Tasker's tasks come from the
 * stand-in tasks provider.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerActivitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the row straight from the adapter rather than reading laid-out children, so any
     * position can be read; the title comes from lblTitle.
     */
    private static String titleAt(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.lblTitle)).getText().toString();
    }

    /**
     * Checks that the picker finishes, that the result code is OK, and that the given key holds
     * exactly the given uuid.
     */
    private static void assertReturned(Activity activity, String key, String uuid) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(uuid, shadow.getResultIntent().getStringExtra(key));
    }

    @Test
    public void macroPickerReturnsTheTappedMacro() {
        Macro first = new Macro();
        first.name = "Good night";
        Macro second = new Macro();
        second.name = "Movie night";
        second.summary = "TV on, lights off";
        DataManager.getInstance().addOrUpdateMacro(first);
        DataManager.getInstance().addOrUpdateMacro(second);

        SelectMacroActivity activity = Robolectric.buildActivity(SelectMacroActivity.class,
                new Intent(app, SelectMacroActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_select_macro);

        // Both stored macros are listed in the order they were added, so the second one is at
        // position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Movie night", titleAt(list, 1));
        shadowOf(list).performItemClick(1);

        // second.uuid is never set by the test; it is read after storing and must match what the
        // picker returns.
        assertReturned(activity, "BUNDLE_EXTRA_STRING_MACRO_UUID", second.uuid);
    }

    @Test
    public void taskerPickerListsTaskerTasksKeepsThemAndReturnsTheTappedOne() {
        // Registering the provider under its authority lets the picker's query on TASKER_TASKS_URI
        // reach it.
        Robolectric.setupContentProvider(TaskerTasksProvider.class, TaskerTasksProvider.AUTHORITY);
        for (String name : new String[]{"Lights off", "Coffee"}) {
            ContentValues values = new ContentValues();
            values.put(TaskerTasksProvider.COLUMN_NAME, name);
            app.getContentResolver().insert(SelectTaskerTaskActivity.TASKER_TASKS_URI, values);
        }
        // a task the user already named for Alexa keeps that name
        TaskerTask named = new TaskerTask();
        // The uuid is the Tasker task name, which is how the picker matches a provider row to a
        // stored task.
        named.uuid = "Coffee";
        named.original_name = "Coffee";
        named.alexa_name = "Morning coffee";
        DataManager.getInstance().addOrUpdateTaskerTask(named);

        SelectTaskerTaskActivity activity = Robolectric.buildActivity(SelectTaskerTaskActivity.class,
                new Intent(app, SelectTaskerTaskActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_select_tasker_task);

        // One row per provider task; a stored alexa_name takes the place of the original name as
        // the title.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Lights off", titleAt(list, 0));
        assertEquals("Morning coffee", titleAt(list, 1));
        // The picker stores a task it had not seen before, keyed by its name, with no Alexa name.
        TaskerTask stored = DataManager.getInstance().getTaskerTaskByUUID("Lights off");
        assertEquals("Lights off", stored.original_name);
        assertNull(stored.alexa_name);
        // A total of 2 shows that "Coffee" was matched to the stored task rather than added a
        // second time.
        assertEquals(2, DataManager.getInstance().getTaskerTaskArrayList().size());

        shadowOf(list).performItemClick(0);
        // The uuid returned is the task name.
        assertReturned(activity, "BUNDLE_EXTRA_STRING_TASKER_TASK_UUID", "Lights off");
    }

    @Test
    public void taskerPickerWithoutTaskerShowsTheEmptyListAndSaysSo() {
        // No provider is registered, so the query finds no tasks.
        SelectTaskerTaskActivity activity = Robolectric.buildActivity(SelectTaskerTaskActivity.class,
                new Intent(app, SelectTaskerTaskActivity.class)).setup().get();
        // The idle lets queued main-thread work run, such as the toast and the empty view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.list_select_tasker_task);

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_select_tasker_task_empty).getVisibility());
        assertEquals(activity.getString(R.string.macros_no_tasker_task), ShadowToast.getTextOfLatestToast());
        // The picker stays open when there is nothing to pick.
        assertTrue(!activity.isFinishing());
    }
}
