package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

/**
 * A row of a few posts' thumbnails, side by side in equal parts: a tap on one tells the item
 * listener which post; a tap elsewhere on the row tells the row's listener (the nearby preview of
 * the explore page opens the nearby list).
 */
public class FeedPreView extends LinearLayout {

    public interface OnNearbyClickListener {
        void onNearbyClick();
    }

    public interface OnFeedItemClickListener {
        void onFeedItemClick(Feed feed);
    }

    private OnNearbyClickListener nearbyClickListener;
    private OnFeedItemClickListener feedItemClickListener;
    private final int itemMargin;

    public FeedPreView(Context context) {
        this(context, null);
    }

    public FeedPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        itemMargin = context.getResources().getDimensionPixelOffset(R.dimen.dimen_9);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, FeedPreView.class);
                if (nearbyClickListener != null) {
                    nearbyClickListener.onNearbyClick();
                }
            }
        });
    }

    public void setOnNearbyClickListener(OnNearbyClickListener listener) {
        nearbyClickListener = listener;
    }

    public void setOnFeedItemClick(OnFeedItemClickListener listener) {
        feedItemClickListener = listener;
    }

    /** Shows the posts' covers; null or none clears the row. */
    public void setFeeds(List<? extends Feed> feeds) {
        removeAllViews();
        if (feeds == null) {
            return;
        }
        for (final Feed feed : feeds) {
            GridItemView itemView = new GridItemView(getContext());
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            params.setMargins(0, 0, itemMargin, 0);
            addView(itemView, params);
            ImageLoader.INSTANCE.displayImage(getContext(), itemView.getThumbnail(), feed.getCoverSource(),
                    ImageOptions.configOptions(null), null);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, FeedPreView.class);
                    if (feedItemClickListener != null) {
                        feedItemClickListener.onFeedItemClick(feed);
                    } else if (nearbyClickListener != null) {
                        nearbyClickListener.onNearbyClick();
                    }
                }
            });
        }
    }
}
