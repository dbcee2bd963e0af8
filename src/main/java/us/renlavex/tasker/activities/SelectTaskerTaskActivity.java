/*
 * Lists Tasker's tasks and returns the tapped task's uuid, which is its Tasker name, as RESULT_OK.
 * readTaskerTasks queries Tasker's content provider and maps each name to a TaskerTask in
 * DataManager, creating and storing entries it has not seen before. The list is therefore also
 * persisted as a side effect of being read. A null result means the provider could not be queried,
 * and onCreate then shows an error toast over an empty list.
 */
package us.renlavex.tasker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.apdaters.TaskerTaskListAdapter;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.tasker.TaskerTask;

/**
 * Picker of Tasker's tasks, read from Tasker's public tasks provider and kept in DataManager; a tap
 * returns RESULT_OK with the task's uuid (its Tasker name) under "BUNDLE_EXTRA_STRING_TASKER_TASK_UUID".
 */
public class SelectTaskerTaskActivity extends BaseActivity {

    public static final String BUNDLE_EXTRA_STRING_TASKER_TASK_UUID = "BUNDLE_EXTRA_STRING_TASKER_TASK_UUID";
    /**
     * Tasker's provider for its task list; each row carries the task name in the "name" column.
     */
    public static final Uri TASKER_TASKS_URI = Uri.parse("content://net.dinglisch.android.tasker/tasks");
    public static final String TASKER_TASKS_COLUMN_NAME = "name";

    private ListView mListView;
    private TaskerTaskListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tasker_task);
        setTitle(R.string.macros_select_tasker_task_title);

        // A null result here means the query failed, not that Tasker has no tasks; an empty list
        // shows only the empty view and no toast.
        ArrayList<TaskerTask> taskerTasks = readTaskerTasks(this);
        if (taskerTasks == null) {
            taskerTasks = new ArrayList<>();
            showToastErrorMessage(getString(R.string.macros_no_tasker_task));
        }

        mListView = findViewById(R.id.list_select_tasker_task);
        mListView.setEmptyView(findViewById(R.id.txt_select_tasker_task_empty));
        mAdapter = new TaskerTaskListAdapter(this, taskerTasks);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TaskerTask taskerTask = mAdapter.getItem(position);
                if (taskerTask == null) {
                    return;
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra(BUNDLE_EXTRA_STRING_TASKER_TASK_UUID, taskerTask.uuid);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    /**
     * Reads Tasker's task names and returns their DataManager entries (new names are stored with
     * the name as uuid and no Alexa name); null when Tasker's provider cannot be read.
     */
    public static ArrayList<TaskerTask> readTaskerTasks(Context context) {
        Cursor cursor;
        try {
            // A SecurityException from the resolver is caught here and reported as null instead of
            // crashing the picker.
            cursor = context.getContentResolver().query(TASKER_TASKS_URI, null, null, null, null);
        } catch (SecurityException e) {
            Logger.e("Tasker tasks not readable: " + e.getMessage());
            return null;
        }
        // ContentResolver.query returns null when no provider answers the URI, for example when
        // Tasker is not installed.
        if (cursor == null) {
            return null;
        }

        ArrayList<TaskerTask> taskerTasks = new ArrayList<>();
        try {
            // getColumnIndex gives -1 when the column is missing; the loop condition then fails at
            // once, so the method returns an empty list rather than null.
            int nameColumn = cursor.getColumnIndex(TASKER_TASKS_COLUMN_NAME);
            while (nameColumn >= 0 && cursor.moveToNext()) {
                String name = cursor.getString(nameColumn);
                // Rows without a name are skipped because the name serves as the uuid.
                if (name == null) {
                    continue;
                }
                // An entry already in DataManager is reused as it is, so anything stored on it
                // earlier is kept.
                TaskerTask taskerTask = DataManager.getInstance().getTaskerTaskByUUID(name);
                if (taskerTask == null) {
                    taskerTask = new TaskerTask();
                    taskerTask.uuid = name;
                    taskerTask.original_name = name;
                    // A new entry is saved as soon as it is first seen, so just reading the list
                    // adds every new Tasker task to DataManager.
                    DataManager.getInstance().addOrUpdateTaskerTask(taskerTask);
                }
                taskerTasks.add(taskerTask);
            }
        } finally {
            // The cursor is closed in the finally block, so it is released even if reading a row
            // throws.
            cursor.close();
        }
        return taskerTasks;
    }
}
