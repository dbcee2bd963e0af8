// Stand-in for com.baoyz.swipemenulistview.SwipeMenuItem (SwipeMenuListView library, not served here).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's swipe menu: a background (drawable or colour resource), an icon and a
 * width in pixels.
 */
public class SwipeMenuItem {

    private final Context mContext;
    private Drawable mBackground;
    private Drawable mIcon;
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    /**
     * Resource ids only; the library also accepts a Drawable.
     */
    public void setBackground(int resId) {
        mBackground = mContext.getResources().getDrawable(resId, null);
    }

    public void setIcon(int resId) {
        mIcon = mContext.getResources().getDrawable(resId, null);
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    Drawable getBackground() {
        return mBackground;
    }

    Drawable getIcon() {
        return mIcon;
    }

    int getWidth() {
        return mWidth;
    }
}
