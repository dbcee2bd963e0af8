// Stand-in for Tasker's public tasks content provider (content://net.dinglisch.android.tasker/tasks), which this host lacks; tests register it with Robolectric.
package net.dinglisch.android.tasker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds Tasker's tasks as (project_name, name) rows. query() on ".../tasks" lists them in the order
 * they were added; insert() with a "name" (and optional "project_name") adds one, as creating a task
 * in Tasker would.
 */
public class TaskerTasksProvider extends ContentProvider {

    public static final String AUTHORITY = "net.dinglisch.android.tasker";
    public static final String COLUMN_PROJECT_NAME = "project_name";
    public static final String COLUMN_NAME = "name";

    private final List<String[]> mTasks = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isTasksUri(uri)) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_PROJECT_NAME, COLUMN_NAME});
        synchronized (mTasks) {
            for (String[] task : mTasks) {
                cursor.addRow(task);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!isTasksUri(uri) || values == null || values.getAsString(COLUMN_NAME) == null) {
            return null;
        }
        String name = values.getAsString(COLUMN_NAME);
        String project = values.getAsString(COLUMN_PROJECT_NAME);
        synchronized (mTasks) {
            mTasks.add(new String[]{project != null ? project : "Base", name});
        }
        return Uri.withAppendedPath(uri, Uri.encode(name));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private static boolean isTasksUri(Uri uri) {
        return AUTHORITY.equals(uri.getAuthority()) && "/tasks".equals(uri.getPath());
    }
}
