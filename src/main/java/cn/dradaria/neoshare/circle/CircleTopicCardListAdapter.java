/*
 * Shows a list of feeds as cards in a RecyclerView, building on BaseRecyclerAdapter, which
 * supplies the context and items fields used here. Each item is inflated from card_feedlist_item
 * into a FeedCardViewHolder and bound by passing the feed at its position to bindFeed. The footer
 * is only a blank spacer.
 */
package cn.dradaria.neoshare.circle;

import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.BaseRecyclerAdapter;
import cn.dradaria.neoshare.credit.FeedCardViewHolder;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.utils.CommonUtils;

import java.util.List;

public class CircleTopicCardListAdapter extends BaseRecyclerAdapter<Feed> {
    private static final String TAG = CircleTopicCardListAdapter.class.getSimpleName();

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        Space footerHolder = new Space(context);
        // The spacer has zero width and a 15 dp height, so it only adds blank space after the last
        // card.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, CommonUtils.dpToPx(context, 15.0F));
        footerHolder.setLayoutParams(layoutParams);
        return new RecyclerView.ViewHolder(footerHolder) {
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // The layout is inflated with the application context, while the holder receives the
        // adapter's context.
        View itemView = LayoutInflater.from(XApplication.getContext())
                .inflate(R.layout.card_feedlist_item, parent, false);
        FeedCardViewHolder card = new FeedCardViewHolder(context, itemView);
        return card;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int itemViewType, int position, List<Object> payloads) {
        super.onBindViewHolder(viewHolder, itemViewType, position, payloads);
        // With a payload, the card is rebound directly through bindCard. Without one, the call
        // goes to the two-argument onBindViewHolder for a full bind.
        if (!payloads.isEmpty()) {
            AppLog.i(TAG, "payload: " + payloads.get(0));
            bindCard(viewHolder, position);
        } else {
            AppLog.i(TAG, "payload empty");
            onBindViewHolder(viewHolder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int itemViewType, int position) {
        super.onBindViewHolder(viewHolder, itemViewType, position);
        bindCard(viewHolder, position);
    }

    /**
     * The cast expects a holder built by onCreateItemViewHolder, and position indexes items
     * directly.
     */
    private void bindCard(RecyclerView.ViewHolder viewHolder, int position) {
        FeedCardViewHolder cardViewHolder = (FeedCardViewHolder) viewHolder;
        cardViewHolder.bindFeed(items.get(position));
    }

    protected CircleTopicCardListAdapter() {
        // Being protected, this constructor can only be called from this package or from
        // subclasses; it passes null to the base constructor.
        super(null);
    }
}
