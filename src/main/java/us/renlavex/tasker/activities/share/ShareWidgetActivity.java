/*
 * Lists this app's home-screen widgets by their stored title and returns the picked widget's id.
 * There is no "all" row, so rows and ids line up one to one.
 */
package us.renlavex.tasker.activities.share;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import us.renlavex.tasker.AppWidget;
import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.SettingsManager;

/**
 * Picks one of the app's home-screen widgets; returns its id under "BUNDLE_EXTRA_INT_WIDGET_ID".
 */
public class ShareWidgetActivity extends BaseSharePickerActivity {
    public static final String BUNDLE_EXTRA_INT_WIDGET_ID = "BUNDLE_EXTRA_INT_WIDGET_ID";

    private int[] mWidgetIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Gets the ids of all widgets placed for the AppWidget provider; with none placed the
        // array is empty and the empty view shows. It must be set before super.onCreate builds the
        // rows.
        mWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, AppWidget.class));
        super.onCreate(savedInstanceState);
        setTitle(R.string.share_pick_widget_title);
    }

    @Override
    protected List<String> loadLabels() {
        List<String> labels = new ArrayList<>();
        for (int widgetId : mWidgetIds) {
            String title = SettingsManager.getInstance(this).getWidgetTitle(widgetId);
            // A widget without a stored title gets a generic label that includes its id.
            labels.add(title != null ? title : getString(R.string.share_widget_without_title, widgetId));
        }
        return labels;
    }

    @Override
    protected void putResult(int position, Intent result) {
        // No offset is needed because row n is mWidgetIds[n].
        result.putExtra(BUNDLE_EXTRA_INT_WIDGET_ID, mWidgetIds[position]);
    }
}
