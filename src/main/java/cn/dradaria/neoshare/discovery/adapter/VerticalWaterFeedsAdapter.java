package cn.dradaria.neoshare.discovery.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.credit.adapter.BaseRecyclerAdapter;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.model.FeedConfig;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A label's photos in a vertical waterfall of {@code spanCount} columns: each card shows the photo
 * in its own aspect ratio, the author and the like state. A tap opens the feed detail, which can
 * swipe on through the label's list of the given feed type (7 hot, 8 newest).
 */
public class VerticalWaterFeedsAdapter extends BaseRecyclerAdapter<PhotoItem> {

    private final int itemWidth;
    private final int feedType;
    private int labelId = -1;

    public VerticalWaterFeedsAdapter(int spanCount, Context context, int feedType) {
        super(context);
        this.feedType = feedType;
        // One gap before, between and after the columns.
        int gap = XApplication.getXResource().getDimensionPixelSize(R.dimen.dimen_36);
        itemWidth = (XApplication.getDeviceWidth() - gap * (spanCount + 1)) / spanCount;
    }

    public void setLabelId(int labelId) {
        this.labelId = labelId;
    }

    public void replaceItems(List<PhotoItem> photoItems) {
        setData(photoItems);
    }

    public void appendItems(List<PhotoItem> photoItems) {
        addData(photoItems);
    }

    /** The id of the last photo shown, the cursor of the next page; -1 when none is shown. */
    public int getLastFeedId() {
        return dataList.isEmpty() ? -1 : dataList.get(dataList.size() - 1).getItemId();
    }

    public void setFeedLiked(int feedId, boolean liked) {
        for (int i = 0; i < dataList.size(); i++) {
            PhotoItem item = dataList.get(i);
            if (item.getItemId() == feedId) {
                item.setFavorite(liked);
                notifyItemChanged(i + getHeaderCount());
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vertical_water_feed_item, parent, false);
        return new VerticalWaterFeedItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int viewType, int position) {
        VerticalWaterFeedItemViewHolder holder = (VerticalWaterFeedItemViewHolder) viewHolder;
        final PhotoItem item = dataList.get(position);
        holder.feedImage.setAspectRatio(item.getRatio());
        ImageLoader.INSTANCE.displayImage(context, holder.feedImage, item.getUrlForWidth(itemWidth),
                ImageOptions.sizedOptions3(itemWidth, (int) (itemWidth / item.getRatio()), null), null);
        holder.feedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFeedDetail(item);
            }
        });

        if (item.getPhotoCount() > 1) {
            holder.photoCount.setVisibility(View.VISIBLE);
            holder.photoCount.setText(String.valueOf(item.getPhotoCount()));
        } else {
            holder.photoCount.setVisibility(View.GONE);
        }
        // Type 2 is a video: a play mark and its duration.
        if (item.getType() == 2) {
            holder.gifIcon.setImageResource(R.drawable.play_icon);
            holder.gifIcon.setVisibility(View.VISIBLE);
            holder.videoDuration.setText(CommonUtils.formatDuration(XApplication.getContext(), item.getVideoTime()));
            holder.videoDuration.setVisibility(View.VISIBLE);
        } else {
            holder.videoDuration.setVisibility(View.GONE);
            if (item.isGif()) {
                holder.gifIcon.setImageResource(R.drawable.gif);
                holder.gifIcon.setVisibility(View.VISIBLE);
            } else {
                holder.gifIcon.setVisibility(View.GONE);
            }
        }

        holder.likeView.setLikeStatus(item.isFavorite());
        if (item.getUser() != null) {
            holder.avatarParent.setVisibility(View.VISIBLE);
            holder.userName.setText(item.getUser().getNickname());
            holder.avatar.setLevel(item.getUser().getLevel());
            ImageLoader.INSTANCE.displayImage(context, holder.avatar, item.getUser().getAvatar(),
                    ImageOptions.avatarOptions(), null);
            holder.avatarParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileInfoFragmentActivity.start(context, String.valueOf(item.getUser().getId()));
                }
            });
        } else {
            holder.avatarParent.setVisibility(View.GONE);
        }
    }

    private void openFeedDetail(PhotoItem item) {
        Intent intent = new Intent(context, FeedDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("feed_id", String.valueOf(item.getItemId()));
        if (dataList.size() > 1 && FeedConfig.isSwipeType(feedType)) {
            ArrayList<String> feedIds = new ArrayList<String>();
            int index = 0;
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).getItemId() == item.getItemId()) {
                    index = i;
                }
                feedIds.add(String.valueOf(dataList.get(i).getItemId()));
            }
            Bundle bundle = FeedBundles.createTagBundle(feedType, String.valueOf(labelId));
            bundle.putStringArrayList("feedIds", feedIds);
            intent.putExtra("swipe", bundle);
            intent.putExtra("type", feedType);
            intent.putExtra("feed_detail_swap_index", index);
        }
        context.startActivity(intent);
    }
}
