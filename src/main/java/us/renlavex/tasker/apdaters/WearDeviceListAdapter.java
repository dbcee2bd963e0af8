/*
 * Backs a RecyclerView with an ArrayList of WearDevice passed in by the caller; the adapter
 * changes that same list object rather than a copy. The ItemTouchHelperAdapter callbacks drive it:
 * onItemMove keeps the list in step during a drag. onDrop and onItemDismiss store the list under
 * WEAR_DEVICE_LIST_KEY with CacheManager and then run WearListenerService.SendModelTask. Touches
 * on the drag handle go to the OnDragStartListener, and row taps go to the optional
 * RecyclerViewItemListener.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import us.renlavex.tasker.R;
import us.renlavex.tasker.helper.ItemTouchHelperAdapter;
import us.renlavex.tasker.helper.ItemTouchHelperViewHolder;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.models.WearDevice;
import us.renlavex.tasker.service.WearListenerService;

/**
 * The watch's command list: a row per WearDevice showing its name or its command, a drag handle
 * to reorder, a click and a long click reported to the RecyclerViewItemListener. The list given
 * is reordered in place, and a drop saves it and sends it to the watch; a swiped row is removed
 * from it, which is saved and sent too.
 */
public class WearDeviceListAdapter extends RecyclerView.Adapter<WearDeviceListAdapter.WearDeviceViewHolder> implements ItemTouchHelperAdapter {
    /**
     * The CacheManager key under which the reordered or shortened list is saved.
     */
    public static final String WEAR_DEVICE_LIST_KEY = "WEAR_DEVICE_LIST_KEY";

    private Context mContext;
    /**
     * This is the caller's own list, so every move and removal here is also seen by whoever passed
     * it in.
     */
    private ArrayList<WearDevice> mModels;
    private OnDragStartListener mDragStartListener;
    private RecyclerView mRecyclerView;
    private RecyclerViewItemListener mItemListener;

    public WearDeviceListAdapter(Context context, ArrayList<WearDevice> models, OnDragStartListener dragStartListener, RecyclerView recyclerView) {
        mContext = context;
        mModels = models;
        mDragStartListener = dragStartListener;
        mRecyclerView = recyclerView;
    }

    public void setOnRecyclerViewItemListener(RecyclerViewItemListener listener) {
        mItemListener = listener;
    }

    @Override
    public WearDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_wear_device, parent, false);
        return new WearDeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final WearDeviceViewHolder holder, int position) {
        WearDevice model = mModels.get(position);
        // A null entry shows a blank row rather than failing.
        holder.name.setText(model == null ? "" : model.displayName(mContext));
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first touch on the handle starts a drag, so dragging begins from the
                // handle and not from the whole row.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN && mDragStartListener != null) {
                    mDragStartListener.onDragStarted(holder);
                }
                // Returning true consumes every touch on the handle, so touching it does not also
                // trigger a row click.
                return true;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemListener != null) {
                    // The position is read at tap time, so it reflects earlier moves; RecyclerView
                    // reports NO_POSITION (-1) for a holder that has no current position.
                    mItemListener.onItemClicked(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mItemListener != null) {
                    // Returning true marks the long press as handled.
                    mItemListener.onItemLongCliked(holder.getAdapterPosition());
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mModels.size();
    }

    /**
     * Each step of a drag moves the item in the list too, so rows and list stay in step.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Negative or equal positions change nothing.
        if (fromPosition < 0 || toPosition < 0 || fromPosition == toPosition)
            return;
        // Remove then insert: moving from 1 to 3 in [A,B,C,D] gives [A,C,D] and then [A,C,D,B].
        WearDevice moved = mModels.remove(fromPosition);
        mModels.add(toPosition, moved);
        // Only the row animates here; nothing is saved until onDrop.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // The row is removed from the list before it is saved, so the saved copy no longer holds
        // the row.
        mModels.remove(position);
        notifyItemRemoved(position);
        // Saving and sending happen right away on each swipe.
        CacheManager.saveListCacheData(WEAR_DEVICE_LIST_KEY, mModels);
        new WearListenerService.SendModelTask().execute();
    }

    @Override
    public void onDrop(int fromPosition, int toPosition) {
        // A drop whose two reported positions are equal skips saving and sending.
        if (fromPosition != toPosition) {
            CacheManager.saveListCacheData(WEAR_DEVICE_LIST_KEY, mModels);
            new WearListenerService.SendModelTask().execute();
        }
    }

    public interface OnDragStartListener {
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }

    public interface RecyclerViewItemListener {
        void onItemClicked(int position);

        void onItemLongCliked(int position);
    }

    public static class WearDeviceViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public TextView name;
        public ImageView dragHandle;

        public WearDeviceViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.lblWearCommandName);
            dragHandle = itemView.findViewById(R.id.imgWearDragHandle);
        }

        @Override
        public void onItemSelected() {
            // Dims the row while it is held, and onItemClear restores full opacity.
            itemView.setAlpha(0.6f);
        }

        @Override
        public void onItemClear() {
            itemView.setAlpha(1f);
        }
    }
}
