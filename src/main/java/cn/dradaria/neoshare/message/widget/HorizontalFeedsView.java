/*
 * Shows a horizontally scrolling row of square feed thumbnails, each opening that feed's detail
 * screen when clicked. The constructors all lead to initView, which adds one horizontal
 * LinearLayout as the scroll view's only child and reads the item size and spacing. setFeeds
 * clears that container and builds one GridItemView per feed, so it can be called again to replace
 * the row.
 */
package cn.dradaria.neoshare.message.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.view.GridItemView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

public class HorizontalFeedsView extends HorizontalScrollView {
    /**
     * This is the single child a HorizontalScrollView allows; all items are added to it.
     */
    private LinearLayout container;
    private int itemSize, itemMargin;
    private List<Feed> feeds;

    public HorizontalFeedsView(Context context) {
        this(context, null);
    }

    public HorizontalFeedsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalFeedsView(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        addView(container);

        Resources resources = context.getResources();
        // Converted to whole pixels for the current screen density.
        itemSize = resources.getDimensionPixelOffset(R.dimen.dimen_108);
        itemMargin = resources.getDimensionPixelOffset(R.dimen.dimen_36);
    }

    public void setFeeds(final Context context, List<Feed> feeds) {
        // Clearing first keeps repeated calls from stacking items; a null or empty list leaves the
        // row empty.
        container.removeAllViews();
        this.feeds = feeds;
        if (feeds == null || feeds.size() == 0) {
            return;
        }
        // All items share one params object. Each gets width and height itemSize and a right
        // margin of itemMargin, the last item included.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
        for (int i = 0; i < feeds.size(); i++) {
            final Feed feed = feeds.get(i);
            GridItemView gridItemView = new GridItemView(context);
            layoutParams.setMargins(0, 0, itemMargin, 0);
            container.addView(gridItemView, layoutParams);

            ImageLoader.INSTANCE.displayImage(context, gridItemView.getThumbnail(), feed.getCoverSource(),
                    ImageOptions.configOptions(null), null);
            // Type 2 feeds get the video badge.
            if (2 == feed.getType()) {
                gridItemView.showVideoBadge();
            }
            gridItemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, HorizontalFeedsView.class);
                    // The feed is captured per iteration, so each item opens its own feed.
                    openFeedDetail(context, feed);
                }
            });
        }
    }

    private void openFeedDetail(Context context, Feed feed) {
        Intent intent = new Intent();
        intent.setClass(context, FeedDetailActivity.class);
        intent.putExtra("source", "message_list");
        // The feed's address is sent as the detail screen's feed id.
        intent.putExtra("feed_id", feed.getAddress());
        context.startActivity(intent);
    }
}
