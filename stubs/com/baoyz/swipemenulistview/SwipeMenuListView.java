// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (SwipeMenuListView library, not served here).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows open a menu of buttons when swiped horizontally. Swiping in the set
 * direction opens the row's menu, swiping back closes it. A tap on a menu button calls the
 * listener with (row position, the row's menu, button index); the menu then closes unless the
 * listener returns true.
 */
public class SwipeMenuListView extends ListView {

    /**
     * Only the left direction is declared in this stub; the library also defines DIRECTION_RIGHT
     * as -1, which flips the sign test below.
     */
    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private int mDirection = DIRECTION_LEFT;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private int mOpenPosition = INVALID_POSITION;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDownPosition = INVALID_POSITION;
    private boolean mSwiping;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mOpenPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (trackSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (trackSwipe(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Follows one gesture; true once it has become a horizontal swipe, which the list then keeps
     * to itself (the row tap and the scroll are cancelled).
     */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mSwiping = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping) {
                    float dx = ev.getX() - mDownX;
                    float dy = ev.getY() - mDownY;
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                            && mDownPosition != INVALID_POSITION) {
                        mSwiping = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                return mSwiping;
            case MotionEvent.ACTION_UP:
                // Unlike the library, where the row follows the finger and the menu slides open or
                // shut with an animation, this stub decides only when the finger lifts, then shows
                // or hides the buttons at once.
                if (mSwiping) {
                    mSwiping = false;
                    float dx = ev.getX() - mDownX;
                    if (dx * mDirection < 0) {
                        setOpenPosition(mDownPosition);
                    } else {
                        setOpenPosition(INVALID_POSITION);
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                boolean wasSwiping = mSwiping;
                mSwiping = false;
                return wasSwiping;
            default:
                return mSwiping;
        }
    }

    private void setOpenPosition(int position) {
        mOpenPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuRow) {
                ((MenuRow) child).setMenuOpen(((MenuRow) child).mPosition == mOpenPosition);
            }
        }
    }

    private void onMenuButtonClicked(MenuRow row, int index) {
        boolean keepOpen = false;
        if (mOnMenuItemClickListener != null) {
            keepOpen = mOnMenuItemClickListener.onMenuItemClick(row.mPosition, row.mMenu, index);
        }
        if (!keepOpen) {
            setOpenPosition(INVALID_POSITION);
        }
    }

    /**
     * A row: the adapter's own view, then the menu buttons (hidden until the row is swiped open).
     */
    private class MenuRow extends LinearLayout {

        final SwipeMenu mMenu;
        final LinearLayout mMenuView;
        View mContent;
        int mPosition;

        MenuRow(Context context, View content, SwipeMenu menu) {
            super(context);
            setOrientation(HORIZONTAL);
            mMenu = menu;
            setContent(content);

            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(HORIZONTAL);
            mMenuView.setVisibility(GONE);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                ImageView button = new ImageView(context);
                button.setBackground(item.getBackground());
                button.setImageDrawable(item.getIcon());
                button.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuButtonClicked(MenuRow.this, index);
                    }
                });
                mMenuView.addView(button, new LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
            }
            addView(mMenuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        void setContent(View content) {
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            addView(content, 0, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        void setMenuOpen(boolean open) {
            mMenuView.setVisibility(open ? VISIBLE : GONE);
        }
    }

    /**
     * Wraps the caller's adapter so that each row carries its menu; everything else is the
     * caller's adapter.
     */
    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                View content = mAdapter.getView(position, row.mContent, parent);
                if (content != row.mContent) {
                    row.setContent(content);
                }
            } else {
                SwipeMenu menu = new SwipeMenu(getContext(), mAdapter.getItemViewType(position));
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new MenuRow(getContext(), mAdapter.getView(position, null, parent), menu);
            }
            row.mPosition = position;
            row.setMenuOpen(position == mOpenPosition);
            return row;
        }
    }
}
