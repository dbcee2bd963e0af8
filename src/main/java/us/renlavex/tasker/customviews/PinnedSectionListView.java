/*
 * Adds no behaviour to SwipeMenuListView: the three constructors pass their arguments straight up,
 * covering creation from code, layout inflation with attributes, and inflation with a default
 * style attribute.
 */
package us.renlavex.tasker.customviews;

import android.content.Context;
import android.util.AttributeSet;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * The swipe-menu list of the tile screen, used from layouts.
 */
public class PinnedSectionListView extends SwipeMenuListView {

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
