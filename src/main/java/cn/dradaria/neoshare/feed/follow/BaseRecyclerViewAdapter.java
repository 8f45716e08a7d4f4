/*
 * Base for RecyclerView adapters that show cursor rows alongside fixed header and footer views,
 * plus a loading footer whose state is driven through FooterStateListener. Setting a cursor
 * refreshes the whole list.
 */
package cn.dradaria.neoshare.feed.follow;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.view.recyclerview.weight.LoadingFooter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.FooterStateListener;

public abstract class BaseRecyclerViewAdapter extends CommonRcvAdapter implements FooterStateListener {

    private LoadingFooter loadingFooter;
    protected View headerView;
    protected View footerView;
    public Cursor cursor;

    /**
     * Redraws every item, since both the item count and the contents come from the cursor.
     */
    public final void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public final Cursor getCursor() {
        return cursor;
    }

    public final int getCursorCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * With no rows, only the fixed views count and no loading footer appears. Otherwise the count
     * is rows plus fixed views plus one loading footer if enabled: 10 rows, 2 fixed views and a
     * footer give 13.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        if (cursor == null || cursor.getCount() == 0) {
            count = getFixedViewCount();
        } else {
            count = cursor.getCount() + getFixedViewCount() + (hasLoadingFooter() ? 1 : 0);
        }
        return count;
    }

    /**
     * Reads the final row's feed_id while saving and restoring the cursor position; returns null
     * for a null or empty cursor.
     */
    public final String getLastFeedId() {
        String feedId = null;
        Cursor cursor = this.cursor;
        if (cursor != null && cursor.getCount() != 0) {
            int cursorPos = cursor.getPosition();
            boolean ret = cursor.moveToLast();
            if (ret) {
                feedId = cursor.getString(cursor.getColumnIndex("feed_id"));
            }
            cursor.moveToPosition(cursorPos);
        }
        return feedId;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // View type 0, of either sign, gets the header view and 1 gets the footer view; any other
        // type yields null.
        int viewTypeId = Math.abs(viewType);
        switch (viewTypeId) {
            case 0:
                viewHolder = new BaseRecyclerViewAdapter.ViewHolder(headerView);
                break;
            case 1:
                viewHolder = new BaseRecyclerViewAdapter.ViewHolder(footerView);
                break;

        }
        return viewHolder;
    }

    @Override
    public final RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent) {
        // Kept so the state methods below can reach the footer; they need this method to have run
        // first, since loadingFooter stays null until then.
        loadingFooter = new LoadingFooter(parent.getContext());
        return new BaseRecyclerViewAdapter.ViewHolder(loadingFooter);
    }

    @Override
    public final void hideFooter() {
        loadingFooter.setState(LoadingFooter.State.HIDE);
    }

    @Override
    public final void showLoading() {
        loadingFooter.setState(LoadingFooter.State.Loading);
    }

    @Override
    public final void showTheEnd() {
        loadingFooter.setState(LoadingFooter.State.TheEnd);
    }

    @Override
    public final void showNetworkError() {
        loadingFooter.setState(LoadingFooter.State.NetWorkError);
    }


}
