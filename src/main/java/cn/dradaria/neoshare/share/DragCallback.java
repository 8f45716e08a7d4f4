/*
 * Supports drag-only reordering in a RecyclerView, with swiping turned off by the zero swipe
 * flags. A move is allowed only between items of the same view type. The dragged item fades to 0.8
 * alpha while held and back to 1.0 when dropped.
 */
package cn.dradaria.neoshare.share;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public abstract class DragCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * The previous action state, kept so that a change from drag to idle can be recognised.
     */
    private int actionState = -1;
    /**
     * The held item, remembered because the idle callback passes a null holder.
     */
    private RecyclerView.ViewHolder selectedViewHolder = null;

    public DragCallback(int dragDirs) {
        super(dragDirs, 0);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder targetViewHolder) {
        // Returning false for different view types keeps, for example, a header from swapping with
        // a normal item.
        return srcViewHolder.getItemViewType() == targetViewHolder.getItemViewType();
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            selectedViewHolder = viewHolder;
            if (viewHolder != null) {
                animateSelected(viewHolder);
            }
        }else if(actionState == ItemTouchHelper.ACTION_STATE_IDLE && this.actionState == ItemTouchHelper.ACTION_STATE_DRAG && selectedViewHolder != null) {
            animateDeselected(selectedViewHolder);
            selectedViewHolder = null;
        }

        // Stored before calling super, so the next call compares against this state.
        this.actionState = actionState;
        super.onSelectedChanged(viewHolder, actionState);
    }

    protected void animateSelected(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).alpha(0.8f).setDuration(300).start();
    }

    protected void animateDeselected(RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).alpha(1.0f).setDuration(300).start();
    }
}
