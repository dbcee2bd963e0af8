/*
 * A BaseAdapter over an ArrayList that never holds null data, returns null for out-of-range items
 * and uses each row's position as its id.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over an ArrayList; subclasses draw the rows. refreshData swaps in new data.
 */
public abstract class MyBaseArrayListAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected ArrayList<T> mDataArray;

    public MyBaseArrayListAdapter(Context context, ArrayList<T> dataArray) {
        mContext = context;
        // Null data becomes an empty list, so getCount is 0 and never throws.
        mDataArray = dataArray != null ? dataArray : new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return mDataArray.size();
    }

    @Override
    public T getItem(int position) {
        // Returns null instead of throwing for any position outside 0..size-1, so callers must
        // check for null.
        return position >= 0 && position < mDataArray.size() ? mDataArray.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids change when the data changes.
        return position;
    }

    public void refreshData(ArrayList<T> dataArray) {
        // Replaces the list reference rather than copying it, then asks attached views to redraw.
        mDataArray = dataArray != null ? dataArray : new ArrayList<T>();
        notifyDataSetChanged();
    }
}
