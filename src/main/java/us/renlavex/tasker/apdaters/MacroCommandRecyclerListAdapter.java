/*
 * Shows a macro's commands as a reorderable RecyclerView list. Each row is bound to a
 * MacroCommandView, which owns the delay picker, the action picker, the delete action and the
 * connecting line drawn between rows. A touch-down on a row's drag icon asks the
 * OnDragStartListener to start a drag. While dragging, onItemMove only animates the move and
 * toggles connect lines on the live holders; onDrop later reorders the backing view list and
 * copies the commands back into the macro. The view list is held by reference, so the caller and
 * this adapter see the same reordering.
 */
package us.renlavex.tasker.apdaters;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.renlavex.tasker.R;
import us.renlavex.tasker.customviews.MacroCommandView;
import us.renlavex.tasker.helper.ItemTouchHelperAdapter;
import us.renlavex.tasker.helper.ItemTouchHelperViewHolder;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.MacroCommand;

public class MacroCommandRecyclerListAdapter extends RecyclerView.Adapter<MacroCommandRecyclerListAdapter.RecyclerViewHoler> implements ItemTouchHelperAdapter {


    /**
     * Rows in display order; getItemCount and every bind read from it, and onDrop is the only
     * method here that reorders it.
     */
    private List<MacroCommandView> mMacroCommandArray;
    /**
     * Static so the nested holder can load animations; every new adapter overwrites it, so all
     * instances share the last context. Each adapter keeps its own macro.
     */
    private static Context context;
    /**
     * Macro whose list is cleared and refilled with the new command order after each drop that
     * changes position.
     */
    private Macro mMacro;
    /**
     * Rebuilt on every effective drop from the reordered views' models, and used only as the
     * source for refilling the macro's list.
     */
    private List<MacroCommand> macroCommandList;
    private LayoutInflater layoutInflater;
    /**
     * Holds the most recently inflated row; each onCreateViewHolder call overwrites it.
     */
    private View view;
    private OnDragStartListener mDragStartListener;
    /**
     * Used to find the live holders at the move positions so that their connect lines can be
     * changed during a drag.
     */
    private RecyclerView mRecyclerView;

    public MacroCommandRecyclerListAdapter(Context context, List<MacroCommandView> macroCommandArray, OnDragStartListener dragStartListener, Macro macro, RecyclerView recyclerView) {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        mMacroCommandArray = macroCommandArray;
        mDragStartListener = dragStartListener;
        mMacro = macro;
        mRecyclerView = recyclerView;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // The list is not reordered until onDrop, so this reads the element at fromPosition in the
        // list's current order.
        MacroCommandView moved = mMacroCommandArray.get(fromPosition);
        notifyItemMoved(fromPosition, toPosition);

        RecyclerViewHoler viewHolderCurrent = (RecyclerViewHoler) mRecyclerView.findViewHolderForAdapterPosition(fromPosition);
        RecyclerViewHoler viewHolderLast = (RecyclerViewHoler) mRecyclerView.findViewHolderForAdapterPosition(toPosition);

        // hide the last
        if (fromPosition == (mMacroCommandArray.size() - 1)) {
            // When the dragged row starts at the last index, the holder just above it gets its
            // line shown and the dragged row's holder gets its line hidden; with 4 rows, a move
            // from 3 to 2 shows the line on holder 2 and hides it on holder 3.
            RecyclerViewHoler viewHolerNewLast = (RecyclerViewHoler) mRecyclerView.findViewHolderForAdapterPosition(fromPosition - 1);
            MacroCommandView currentLastMacroCommandView = mMacroCommandArray.get(fromPosition - 1);
            // A null view at either index returns at once, so the branch for the last target below
            // is skipped as well.
            if (moved == null || currentLastMacroCommandView == null)
                return;
            else {
                currentLastMacroCommandView.showConnectLineRecyclerView(viewHolerNewLast.connectLine);
                moved.hideConnectLineRecyclerView(viewHolderCurrent.connectLine);
            }
        }
        //show the lastList
        if (toPosition == (mMacroCommandArray.size() - 1)) {
            MacroCommandView lastMacroCommandView = mMacroCommandArray.get(mMacroCommandArray.size() - 1);
            if (moved == null || lastMacroCommandView == null)
                return;
            else {
                lastMacroCommandView.showConnectLineRecyclerView(viewHolderCurrent.connectLine);
                moved.hideConnectLineRecyclerView(viewHolderLast.connectLine);
            }
        }
    }

    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Applies the final order once a drag ends by taking the view out at fromPosition and
     * reinserting it at toPosition; for views A,B,C,D a drop from 0 to 2 gives B,C,A,D. Equal
     * positions leave both lists untouched.
     */
    @Override
    public void onDrop(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            MacroCommandView moved = mMacroCommandArray.remove(fromPosition);
            mMacroCommandArray.add(toPosition, moved);
            macroCommandList = new ArrayList<>();
            if (mMacroCommandArray.size() != 0) {
                for (int i = 0; i < mMacroCommandArray.size(); i++) {
                    MacroCommand macroCommand = mMacroCommandArray.get(i).getModel();
                    macroCommandList.add(macroCommand);
                }
            }
            // The macro's existing list object is cleared and refilled rather than replaced, so
            // anything else holding that list sees the new order; null models are copied in as
            // null.
            mMacro.list.clear();
            mMacro.list.addAll(macroCommandList);
        }
    }

    @Override
    public RecyclerViewHoler onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because the RecyclerView adds the row itself.
        view = layoutInflater.inflate(R.layout.layout_macro_command_action, parent, false);
        return new RecyclerViewHoler(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHoler holder, int position) {
        // Texts are cleared first because holders are recycled; a null model leaves the row blank
        // and drops the listeners of an earlier bind.
        holder.action.setText("");
        holder.delayTime.setText("");
        final MacroCommand currentCommand = mMacroCommandArray.get(position).getModel();
        final MacroCommandView currentCommandView = mMacroCommandArray.get(position);
        if (currentCommand != null) {
            // The delay value is passed as text into the scene_delay string resource.
            String delayString = context.getString(R.string.scene_delay, String.valueOf(currentCommand.delay_time));
            holder.delayTime.setText(delayString);
            holder.action.setText(currentCommand.descriptionString(context));
            // Returning true consumes every touch on the drag icon, and only ACTION_DOWN starts
            // the drag, so a plain press starts dragging without a long-press.
            holder.dragIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onDragStarted(holder);
                    }
                    return true;
                }
            });
            // Each listener captures the view bound at this position, so a recycled holder gets
            // fresh listeners on every bind.
            holder.delayTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentCommandView.showDelayTimePickerDialog(holder.delayTime);
                }
            });
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentCommandView.showActionPicker();
                }
            });
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentCommandView.deleteCommandView();
                }
            });
            // Every row except the last shows its connect line and the last row hides it, because
            // recycled holders may carry either state; with 3 rows, positions 0 and 1 show it and
            // position 2 hides it.
            if ((position < (mMacroCommandArray.size() - 1)) && (currentCommandView != null)) {
                currentCommandView.showConnectLineRecyclerView(holder.connectLine);
            }
            if ((position == mMacroCommandArray.size() - 1) && (currentCommandView != null)) {
                currentCommandView.hideConnectLineRecyclerView(holder.connectLine);
            }

        } else {
            holder.dragIcon.setOnTouchListener(null);
            holder.delayTime.setOnClickListener(null);
            holder.action.setOnClickListener(null);
            holder.delete.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mMacroCommandArray.size();
    }

    public interface OnDragStartListener {
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Views for one command row; onItemSelected shakes the drag icon using the shared static
     * context of the most recently created adapter.
     */
    public static class RecyclerViewHoler extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public TextView delayTime;
        public TextView action;
        public ImageView dragIcon;
        public ImageView delete;
        public View connectLine;


        public RecyclerViewHoler(View itemView) {
            super(itemView);
            delayTime = itemView.findViewById(R.id.tv_delay);
            action = itemView.findViewById(R.id.tv_action);
            dragIcon = itemView.findViewById(R.id.iconDrag);
            connectLine = itemView.findViewById(R.id.line_all);
            delete = itemView.findViewById(R.id.imv_dot);
        }

        @Override
        public void onItemSelected() {

            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            dragIcon.setAnimation(shake);
        }

        @Override
        public void onItemClear() {

        }
    }
}
