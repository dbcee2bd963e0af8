/*
 * Turns ItemTouchHelper callbacks into ItemTouchHelperAdapter calls: onMove reports each step of a
 * drag, onSwiped reports a dismissal, and clearView reports the whole drag as one drop. mDragFrom
 * carries the start position from onSelectedChanged to clearView. So a drag that picks up row 2
 * and lets go at row 5 ends, after its onItemMove steps, with onDrop(2, 5).
 */
package us.renlavex.tasker.helper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drags rows up and down and reports each move and the drop to the adapter. Drags start from a
 * handle (ItemTouchHelper.startDrag), not from a long press; a row swiped sideways is dismissed.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;
    /**
     * NO_POSITION means no drag is in progress; a swipe never sets it, so swiped rows get no
     * onDrop.
     */
    private int mDragFrom = RecyclerView.NO_POSITION;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows drag vertically and swipe away to either horizontal side.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move happened, so it keeps tracking the row at
        // its new position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            mDragFrom = viewHolder.getAdapterPosition();
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
        if (mDragFrom != RecyclerView.NO_POSITION) {
            int dragTo = viewHolder.getAdapterPosition();
            int dragFrom = mDragFrom;
            // Cleared before onDrop, so a later clearView, such as the one after a swipe, does not
            // report this drag again.
            mDragFrom = RecyclerView.NO_POSITION;
            mAdapter.onDrop(dragFrom, dragTo);
        }
    }
}
