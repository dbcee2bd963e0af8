package us.renlavex.tasker.managers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical LinearLayoutManager of the app's reorderable lists.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        // Keeps LinearLayoutManager's defaults: vertical and not reversed.
        super(context);
    }
}
