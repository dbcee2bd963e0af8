package us.renlavex.tasker.helper;

/**
 * What a drag-reorderable adapter hears from SimpleItemTouchHelperCallback: each step of a move,
 * a dismissal, and the drop with the first and last positions of the drag.
 */
public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    /**
     * Called once per drag, after all its onItemMove calls, with the drag's first and last
     * positions.
     */
    void onDrop(int fromPosition, int toPosition);
}
