/*
 * Shows a list of PhotoItem entries as RecyclerView cells, sizing each image to a column width
 * derived from the span count and the item's own ratio, and wiring like, profile, detail and
 * select taps per cell. The list lives in feedList: setFeeds replaces it, appendFeeds extends it,
 * and removeFeedById, updateFeedLike, updateFeedState and removeFeedIfState edit it in place, each
 * followed by a notify call so RecyclerView stays in step. Every bind path ends in bindFeedItem,
 * which sets text and badges, attaches listeners and starts the image load whose callback runs
 * scaleImage, then finishes with bindSelectStatus. Tapping the image opens FeedDetailActivity with
 * the ids of the whole list and a paging bundle built from getLastFeedPage or getLastFeedCursor.
 */
package cn.dradaria.neoshare.discovery.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.listener.CircleItemListener;
import cn.dradaria.neoshare.circle.model.CircleTopicItem;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LikeView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class RecommendFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Host activity, used to start activities, load images and convert dp values; its class also
     * decides whether circle extras are added on an image tap.
     */
    private Activity activity;

    /**
     * Created empty in the constructor and never reassigned, so RecyclerView positions index
     * straight into it.
     */
    private List<PhotoItem> feedList;
    private int spanCount;
    /**
     * Pixel width of one column, computed once in the constructor and reused for layout, image URL
     * and load size.
     */
    private int itemWidth;
    private OnLikeClickListener itemClickListener;
    /**
     * Decides which paging bundle an image tap builds (3 versus 11 or 12) and whether the select
     * badge can show.
     */
    private int feedType;
    /**
     * Taken from topicItem.getLocation() and passed as the subject id of the paging bundle for
     * types 11 and 12; it stays null when no topic item is given.
     */
    private String topicId;
    private CircleItemListener selectListener;
    /**
     * Its user's owner-or-admin flag decides whether the select badge is shown for types 11 and
     * 12.
     */
    private CircleTopicItem topicItem;

    /**
     * viewType is ignored; every cell uses the same layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFeedViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFeedViewHolder((FeedViewHolder)holder, position);
    }

    /**
     * RecyclerView calls this form for both full and payload binds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position,
                                 List<Object> payloads) {
        partialBindFeedViewHolder((FeedViewHolder)holder, position, payloads);
    }

    public RecommendFeedAdapter(Activity context, int spanCount, int feedType,
                                CircleTopicItem topicItem,
                                OnLikeClickListener clickListener, CircleItemListener selectListener) {
        super();
        this.activity = context;
        this.spanCount = spanCount;
        feedList = new ArrayList<PhotoItem>();
        itemClickListener = clickListener;
        // Gaps appear spanCount + 1 times: both outer edges plus one between each pair of columns.
        // Example: gap 36px, spanCount 2, device width 1080 gives allGap 108 and itemWidth (1080 -
        // 108) / 2 = 486.
        int gap = (int)XApplication.getXResource().getDimension(R.dimen.dimen_36);
        int allGap = gap * (this.spanCount + 1);
        int deviceWidth = XApplication.getDeviceWidth();
        itemWidth = (deviceWidth - allGap) / this.spanCount;
        this.feedType = feedType;
        this.selectListener = selectListener;
        this.topicItem = topicItem;
        if (this.topicItem != null) {
            topicId = this.topicItem.getLocation();
        }
    }

    /**
     * Copies the entries rather than keeping the caller's list; null or empty input leaves the
     * adapter empty, and the full notify rebinds every visible cell.
     */
    public void setFeeds(List<PhotoItem> feeds) {
        feedList.clear();
        if (null != feeds && !feeds.isEmpty()) {
            feedList.addAll(feeds);
        }
        this.notifyDataSetChanged();
    }

    /**
     * The insert range starts at the old size: with 10 items, appending 5 notifies positions 10 to
     * 14 only.
     */
    public void appendFeeds(List<PhotoItem> appendedFeeds) {
        if (null == appendedFeeds || appendedFeeds.isEmpty()) {
            return;
        }

        int start = feedList.size();
        if (feedList.addAll(appendedFeeds)) {
            this.notifyItemRangeInserted(start, appendedFeeds.size());
        }
    }

    /**
     * Matches on the string form of getItemId and removes only the first match; the full notify
     * rebinds visible cells, so the positions captured in their listeners are refreshed too.
     */
    public void removeFeedById(final String feedId) {
        int pos = -1;
        for (int i = 0; i < feedList.size(); i++) {
            if (String.valueOf(feedList.get(i).getItemId()).equals(feedId)) {
                pos = i;
                break;
            }
        }
        if (pos != -1) {
            feedList.remove(pos);
            this.notifyDataSetChanged();
        }
    }

    /**
     * feed.getFeedId() must parse as an int, or Integer.parseInt throws; the loop has no break, so
     * the last matching entry wins.
     */
    public void updateFeedLike(Feed feed) {
        if (null != feedList) {
            int index = -1;
            for (int i = 0; i < feedList.size(); i++) {
                if (feedList.get(i).getItemId() == Integer.parseInt(feed.getFeedId())) {
                    index = i;
                }
            }
            if (index != -1) {
                final PhotoItem toShowFeed = feedList.get(index);
                boolean liked = feed.getLiked();
                // Only a real change of favorite state triggers a rebind of that one cell.
                if (toShowFeed.isFavorite() != liked) {
                    toShowFeed.setFavorite(liked);
                    this.notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * Inflates against parent so the root gets its layout params, without attaching it, since
     * RecyclerView adds the view itself.
     */
    public FeedViewHolder createFeedViewHolder(ViewGroup parent, int iType) {
        final LayoutInflater inflater = LayoutInflater.from(XApplication.getContext());
        View root = inflater.inflate(R.layout.recommend_feed_item, parent, false);

        return new FeedViewHolder(root);
    }

    public void partialBindFeedViewHolder(FeedViewHolder holder, int position,
                                          List<Object> payloads) {
        // An empty payload list is RecyclerView's full bind (the list's header and footer wrapper
        // binds through this form). A non-empty one also rebinds the whole item.
        if (!payloads.isEmpty()) {
            LogUtil2.logDebugTag("RecommendFeedAdapter", "just update one item, payload: " + payloads.get(0));
            bindFeedItem(holder, position);
        } else {
            bindFeedViewHolder(holder, position);
        }

    }

    /**
     * Both onBindViewHolder forms end up here.
     */
    public void bindFeedViewHolder(FeedViewHolder holder, int position) {
        bindFeedItem(holder, position);
    }

    /**
     * position is captured by the listeners below, so they keep the bind-time index until the cell
     * is bound again.
     */
    private void bindFeedItem(final FeedViewHolder holder, final int position) {
        final PhotoItem toShowFeed = feedList.get(position);
        float ratio = toShowFeed.getRatio();
        LogUtil2.logCtError("", "debug onBindViewHolder  ratio = " + ratio + "   pos = " + position);
        // ratio works as width over height: itemWidth 486 and ratio 0.75 give a height of 648.
        final int imageHeight = (int)(itemWidth / ratio);
        // Existing params are reused with a new height; a cell without params gets fresh ones that
        // fill the width.
        FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams)holder.feedImage.getLayoutParams();
        if (imageParams == null) {
            imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
        } else {
            imageParams.height = imageHeight;
        }
        holder.feedImage.setLayoutParams(imageParams);

        holder.userName.setText(toShowFeed.getUser().getNickname());

        holder.likeView.setLikeStatus(toShowFeed.isFavorite());
        // The listener runs first and the like view then re-reads isFavorite, so it shows whatever
        // state the listener left on the item.
        holder.likeView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {
            @Override
            public void onLike(View likeView) {
                if (itemClickListener != null) {
                    itemClickListener.onLikeClick(toShowFeed, position);
                }
                holder.likeView.setLikeStatus(toShowFeed.isFavorite());
            }
        });

        // The count badge appears only for two or more photos; every branch here and below sets
        // visibility, because a recycled holder keeps the state of its last item.
        if (toShowFeed.getPhotoCount() > 1) {
            holder.photoCount.setVisibility(View.VISIBLE);
            holder.photoCount.setText("" + toShowFeed.getPhotoCount());
        } else {
            holder.photoCount.setVisibility(View.GONE);
        }

        if (2 == toShowFeed.getType()) {
            // video
            holder.gifIcon.setImageResource(R.drawable.play_icon);
            holder.gifIcon.setVisibility(View.VISIBLE);
            // Panoramic video uses a wider 20dp left padding and the VR background instead of the
            // 16dp video style.
            if (toShowFeed.isPano()) {
                holder.videoDuration.setPadding(
                        CommonUtils.dipToPx(activity, 20.0f),
                        0, 0, 0);
                holder.videoDuration.setBackgroundResource(R.drawable.icon_vr_duration);
            } else {
                holder.videoDuration.setPadding(
                        CommonUtils.dipToPx(activity, 16.0f),
                        0, 0, 0);
                holder.videoDuration.setBackgroundResource(R.drawable.icon_video_duration);
            }
            String duration = CommonUtils.formatDuration(XApplication.getContext(), toShowFeed.getVideoTime());
            holder.videoDuration.setText(duration);
            holder.videoDuration.setVisibility(View.VISIBLE);
        } else {
            // A panoramic still reuses the duration label to show a fixed 360-degree mark instead
            // of a time.
            if (toShowFeed.isPano()) {
                holder.videoDuration.setPadding(
                        CommonUtils.dipToPx(activity, 20.0f),
                        0, 0, 0);
                holder.videoDuration.setBackgroundResource(R.drawable.icon_vr_duration);
                holder.videoDuration.setVisibility(View.VISIBLE);
                String duration = "360\u00B0";
                holder.videoDuration.setText(duration);
            } else {
                holder.videoDuration.setVisibility(View.GONE);
            }

            if (toShowFeed.isGif()) {
                // gif
                holder.gifIcon.setImageResource(R.drawable.gif);
                holder.gifIcon.setVisibility(View.VISIBLE);
            } else {
                holder.gifIcon.setVisibility(View.GONE);
            }
        }

        // Only onResourceReady acts: it applies scaleImage with the same width and height the load
        // was sized to.
        LoadCallback<Bitmap> callback = new LoadCallback<Bitmap>() {

            @Override
            public void onStart2() {
            }

            @Override
            public void onResourceReady(Bitmap result) {
                scaleImage(toShowFeed, itemWidth, imageHeight, result, holder.feedImage);
            }

            @Override
            public void onFailure(
                    Exception innerException) {
            }
        };
        // Requests a URL matched to the column width, and the load options use the same width and
        // computed height.
        String url = toShowFeed.getUrlForWidth(itemWidth);
        NeoLog.info("RecommendFeedAdapter", "bindData photoUrl:" + url);
        ImageLoader.INSTANCE.displayImage(activity, holder.feedImage,
                url, ImageOptions.sizedOptions3(itemWidth, imageHeight, null), callback);

        holder.avatar.setLevel(toShowFeed.getUser().getLevel());
        ImageLoader.INSTANCE.displayImage(activity,holder.avatar,toShowFeed.getUser().getAvatar(),
                ImageOptions.avatarOptions(),null);

        // FLAG_ACTIVITY_NEW_TASK is set on the intent; the feed id travels as a string in
        // "feed_id".
        holder.feedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, RecommendFeedAdapter.class);
                UmengEventTracker.DiscoveryHotEvents.prettyPictureFragmentClick();
                String feedIdToJump = String.valueOf(toShowFeed.getItemId());
                Intent j = new Intent();
                j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                j.putExtra("feed_id", feedIdToJump);
                j.setClass(activity, FeedDetailActivity.class);
                j.putExtra("source", "recommend_feed");
                // Circle extras come from the host CircleTopicDetailActivity's own topic, not from
                // this adapter's topicItem field, and the view is tracked only when that topic is
                // editable.
                if (activity != null && activity instanceof CircleTopicDetailActivity) {
                    CircleTopicItem topicItem = ((CircleTopicDetailActivity) activity).fetchTopicItem();
                    if (topicItem != null) {
                        j.putExtra("circle_id", topicItem.getAuthorName());
                        j.putExtra("circle_role", topicItem.getUser().getRole());
                        if (((CircleTopicDetailActivity) activity).isEditableTopic()) {
                            ReYunTracker.trackActiveTopicFeedView(activity, topicItem.getLocation(),
                                    topicItem.getTitle(), feedIdToJump);
                        }
                    }
                }
                // With two or more items, the detail page gets every id in list order plus the
                // index of the tapped one (0 if none match, the last match otherwise).
                if (feedList.size() > 1) {
                    int pos = 0;
                    List<String> feedIdList = new ArrayList<String>();
                    for (int i = 0; i < feedList.size(); i++) {
                        final PhotoItem item = feedList.get(i);
                        if (feedIdToJump.equals(String.valueOf(item.getItemId()))) {
                            pos = i;
                        }
                        feedIdList.add(String.valueOf(item.getItemId()));
                    }
                    int curPage;
                    Bundle swipeBundle = null;
                    // Type 3 pages by the last item's sort value, types 11 and 12 by topicId and
                    // the last item's id; any other type leaves the bundle null, yet still puts
                    // the type and index extras.
                    if (feedType == 3) {
                        curPage = getLastFeedPage();
                        swipeBundle = FeedBundles.createSinceBundle(feedType, feedIdList, curPage);
                    } else if (feedType == 11 || feedType == 12) {
                        int cursor = getLastFeedCursor();
                        swipeBundle = FeedBundles.createSubjectSinceBundle(feedType, feedIdList, topicId, cursor);
                    }
                    j.putExtra("swipe", swipeBundle);
                    j.putExtra("type", feedType);
                    j.putExtra("feed_detail_swap_index", pos);
                }
                activity.startActivity(j);
            }
        });
        // The avatar frame, the avatar and the name all open the same author profile.
        holder.avatarParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, RecommendFeedAdapter.class);
                showProfileFragment(toShowFeed);
            }
        });
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, RecommendFeedAdapter.class);
                showProfileFragment(toShowFeed);
            }
        });
        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, RecommendFeedAdapter.class);
                showProfileFragment(toShowFeed);
            }
        });
        // Runs last, after the like, image and click wiring.
        bindSelectStatus(toShowFeed, holder);
    }

    /**
     * The feedType test short-circuits, so topicItem is only read for types 11 and 12; the badge
     * shows only for those types when the topic's user is owner or admin.
     */
    private void bindSelectStatus(final PhotoItem toShowFeed, FeedViewHolder holder) {
        NeoLog.info("RecommendFeedAdapter", "bindRecommendSelectStatus:" + toShowFeed.getMediaType());

        if ((feedType != 12 && feedType != 11) ||
                !topicItem.getUser().isOwnerOrAdmin()) {
            holder.selectStatus.setVisibility(View.GONE);
        } else {
            // For type 11 the badge shows only for media types 1 and 2, always as "remove from
            // select"; for type 12 it always shows, with "recommend" for 1 and 0 (0 in the faded
            // color) and "remove" for 2.
            if (feedType == 11) {
                if (toShowFeed.getMediaType() == 2 || toShowFeed.getMediaType() == 1) {
                    holder.selectStatus.setVisibility(View.VISIBLE);
                    holder.selectStatus.setBackgroundResource(R.drawable.remove_from_select_bg);
                    holder.selectStatus.setText(R.string.remove_from_select);
                    holder.selectStatus.setTextColor(XApplication.getXResource().getColor(R.color.c1a0909));
                } else {
                    holder.selectStatus.setVisibility(View.GONE);
                }
            } else {
                holder.selectStatus.setVisibility(View.VISIBLE);
                if (toShowFeed.getMediaType() == 1) {
                    holder.selectStatus.setBackgroundResource(R.drawable.add_to_select_bg);
                    holder.selectStatus.setText(R.string.recommend_to_select);
                    holder.selectStatus.setTextColor(XApplication.getXResource().getColor(R.color.c1a0909));
                } else if (toShowFeed.getMediaType() == 0) {
                    holder.selectStatus.setBackgroundResource(R.drawable.add_to_select_bg);
                    holder.selectStatus.setText(R.string.recommend_to_select);
                    holder.selectStatus.setTextColor(XApplication.getXResource().getColor(R.color.c1a0909alpha10));
                } else if (toShowFeed.getMediaType() == 2) {
                    holder.selectStatus.setBackgroundResource(R.drawable.remove_from_select_bg);
                    holder.selectStatus.setText(R.string.remove_from_select);
                    holder.selectStatus.setTextColor(XApplication.getXResource().getColor(R.color.c1a0909));
                }
            }

            // A true result from checkLoginAndNotify ends the tap; after that only video items
            // reach selectListener, along with the current feedType.
            holder.selectStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, RecommendFeedAdapter.class);
                    if (AccountPrefs.checkLoginAndNotify(activity)) {
                        return;
                    }
                    if (selectListener != null && toShowFeed.isVideo()) {
                        selectListener.onItemAction(toShowFeed, feedType);
                    }
                }
            });
        }
    }

    /**
     * Tall items scale to fill the expected width and wide items to fill the expected height, both
     * through a matrix; other items use CENTER_CROP, which ignores the matrix. Example:
     * expectWidth 486 and a bitmap 243 wide give a scale of 2.0. A null bitmap is ignored.
     */
    private void scaleImage(PhotoItem feed, int expectWidth, int expectHeight, Bitmap bitmap, ImageView imageView) {
        if (null != bitmap) {
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            float scale = 1;
            Matrix m = imageView.getImageMatrix();
            if (feed.isTall()) {
                scale = (float) expectWidth / bw;
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
            } else if (feed.isWide()) {
                scale = (float) expectHeight / bh;
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            m.setScale(scale, scale);
            imageView.setImageMatrix(m);
        }
    }

    /**
     * Opens the profile page of the feed's author.
     */
    private void showProfileFragment(final PhotoItem toShowFeed) {
        // The author is identified by identity type 0 with the user id as a string, and the page
        // starts from the host activity.
        LogUtil2.logCtError("ct", "showProfileFragment  user id = " + toShowFeed.getUser().getId());

        Intent intent = new Intent();
        intent.putExtra("profile_identity_type", 0);
        intent.putExtra("profile_identity_value", toShowFeed.getUser().getId() + "");
        intent.setClass(XApplication.getContext(), ProfileInfoFragmentActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Looks each child view up once per inflated cell so binds can reuse the references.
     */
    class FeedViewHolder extends RecyclerView.ViewHolder {
        ImageView feedImage;

        View avatarParent;

        CircleView avatar;

        TextView userName;

        LikeView likeView;

        TextView photoCount;

        ImageView gifIcon;

        TextView videoDuration;
        TextView selectStatus;

        public FeedViewHolder(View itemView) {
            super(itemView);
            feedImage = (ImageView) itemView.findViewById(R.id.feed_img);
            avatarParent = itemView.findViewById(R.id.avatar_parent);
            avatar = (CircleView) itemView.findViewById(R.id.user_avator);
            userName = (TextView) itemView.findViewById(R.id.feed_user_name);
            likeView = (LikeView) itemView.findViewById(R.id.like_img);
            photoCount = (TextView) itemView.findViewById(R.id.photo_count);
            gifIcon = (ImageView) itemView.findViewById(R.id.is_gif);
            videoDuration = (TextView) itemView.findViewById(R.id.tv_video_duration);
            selectStatus = (TextView) itemView.findViewById(R.id.select_status);
        }

    }

    /**
     * Called before the like view refreshes from the item, so the receiver can change its favorite
     * state first.
     */
    public interface OnLikeClickListener {
        void onLikeClick(PhotoItem feed, int position);
    }

    @Override
    public int getItemCount() {
        return feedList == null ? 0 : feedList.size();
    }

    /**
     * Returns -1 when empty; otherwise the last item's sort value, which type 3 uses for paging.
     */
    public int getLastFeedPage() {
        if (feedList == null || feedList.size() == 0) {
            return -1;
        }
        return feedList.get(feedList.size() - 1).getSort();
    }

    /**
     * Returns -1 when empty; otherwise the last item's getId, a different value from the getItemId
     * used for matching elsewhere.
     */
    public int getLastFeedCursor() {
        if (feedList == null || feedList.size() == 0) {
            return -1;
        }
        return feedList.get(feedList.size() - 1).getId();
    }

    /**
     * No bounds check: a position outside the list throws from List.get.
     */
    public PhotoItem getFeedAt(int position) {
        return feedList.get(position);
    }

    /**
     * Ids equal positions, so they shift whenever items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Updates the first item with that id and rebinds only that cell, which re-runs
     * bindSelectStatus with the new media type.
     */
    public void updateFeedState(int feedId, int state) {
        int index = -1;
        for (int i = 0; i < (feedList.size()); i++) {
            final PhotoItem toShowFeed = feedList.get(i);
            if (toShowFeed.getItemId() == feedId) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            final PhotoItem item = feedList.get(index);
            item.setMediaType(state);
            this.notifyItemChanged(index);
        }
    }

    /**
     * Only state 0 removes anything; the first item with that id is removed with an animated
     * single-item notify.
     */
    public void removeFeedIfState(int feedId, int state) {
        if (state == 0) {
            int index = -1;
            for (int i = 0; i < (feedList.size()); i++) {
                final PhotoItem toShowFeed = feedList.get(i);
                if (toShowFeed.getItemId() == feedId) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                feedList.remove(index);
                this.notifyItemRemoved(index);
            }
        }
    }
}
