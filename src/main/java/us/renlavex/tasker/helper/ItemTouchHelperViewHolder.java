package us.renlavex.tasker.helper;

/**
 * A row holder told when its drag starts and when it is let go.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    /**
     * Called when the row is let go, after a drag or a swipe ends.
     */
    void onItemClear();
}
