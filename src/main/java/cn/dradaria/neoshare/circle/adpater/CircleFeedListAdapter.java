/*
 * Turns a list of feeds into two-column grid cards for a circle detail screen, built on
 * CommonRcvAdapter, which dispatches the binding calls. setFeeds replaces the list, appendFeeds
 * grows it, and updateFeed and removeFeed find a feed by address. updateFeed sends the changed
 * feed as a change payload, so only the like icon is rebound instead of the whole card. bindData
 * sizes each cover from the column width and the cover's aspect ratio, loads it, and rescales it
 * in applyImageScale once the bitmap arrives. Clicks open feed detail, with the loaded feed ids
 * for swiping, or the author's profile.
 */
package cn.dradaria.neoshare.circle.adpater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.circle.view.CircleDetailActivity;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.login.AccountPrefs;
import cn.dradaria.neoshare.network.request.FavoriteToggler;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.imageloader.ImageLoader;
import cn.dradaria.neoshare.utils.imageloader.ImageOptions;
import cn.dradaria.neoshare.utils.imageloader.LoadCallback;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LikeView;
import cn.dradaria.neoshare.view.ToastUtil;
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class CircleFeedListAdapter extends CommonRcvAdapter<CircleFeedListAdapter.FeedViewHolder> {
    private static final String TAG = CircleFeedListAdapter.class.getSimpleName();
    private List<Feed> feeds;
    private Context context;
    /**
     * Width of one grid column in pixels, fixed in the constructor and reused for image height and
     * for the cover URL size.
     */
    private int columnWidth;
    private Activity activity;
    /**
     * Passed into the swipe bundle when feed detail is opened.
     */
    private String circleId;

    public CircleFeedListAdapter(Activity activity,String id) {
        super(activity);
        this.activity = activity;
        this.circleId = id;
        feeds = new ArrayList<Feed>();
        context = activity.getApplicationContext();
        int padding = (int) XApplication.getXResource().getDimension(R.dimen.dimen_36);
        // The device width holds two columns and three paddings. For example, with 36 px padding
        // on a 1080 px screen: (1080 - 108) / 2 = 486.
        columnWidth = (XApplication.getDeviceWidth() - (3 * padding)) / 2;
    }

    public void updateFeed(Feed feed) {
        int index = -1;
        // The loop does not stop at the first hit, so with duplicate addresses the last match is
        // used.
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).getAddress().equals(feed.getAddress())) {
                index = i;
            }
        }
        if (index != -1) {
            Feed feedInList = feeds.get(index);
            boolean newLikedStatus = feed.getLiked();
            // Only the liked flag is copied from the incoming feed, and nothing is notified when
            // it already matches.
            if (feedInList.getLiked() != newLikedStatus) {
                feedInList.setLiked(newLikedStatus);
                LogUtil2.logInfoTag(TAG, " notifyItemChanged 1");
                // Passing the list's own feed as the payload lets
                // onBindContentViewHolderWithPayloads rebind only the like icon.
                notifyItemChanged(index, feedInList);
            }
        }
    }



    @Override public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return new FeedViewHolder(LayoutInflater.from(XApplication.getContext()).inflate(R.layout.recommend_feed_item, parent, false));
    }

    @Override public void onBindContentViewHolderWithPayloads(RecyclerView.ViewHolder holder, int viewType, int position,
            List<Object> payloads) {
        super.onBindContentViewHolderWithPayloads(holder, viewType, position, payloads);
        LogUtil2.logDebugTag(TAG, "onBindItemViewHolder 1");
        // Only the first payload is checked. A Feed payload refreshes only the like status, any
        // other payload triggers a full rebind of the card, and an empty payload list falls back
        // to the normal onBindViewHolder path.
        if (!payloads.isEmpty()) {
            if (payloads.get(0) != null && payloads.get(0) instanceof Feed) {
                bindLikeStatus((Feed) payloads.get(0), (FeedViewHolder) holder);
            } else {
                bindData(position, (FeedViewHolder) holder, feeds.get(position));
            }
        } else {
            LogUtil2.logDebugTag(TAG, "payload empty");
            onBindViewHolder(holder, position);
        }
    }

    private void bindLikeStatus(Feed feedInList, FeedViewHolder holder) {
        holder.likeView.setLikeStatus(feedInList.getLiked());
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder,int viewType,int position) {
        super.onBindItemViewHolder(holder,viewType,position);
        LogUtil2.logDebugTag(TAG, "onBindItemViewHolder");
        final Feed feed = feeds.get(position);
        bindData(position,(FeedViewHolder)holder, feed);
    }

    @Override public int getItemCount() {
        // Treats a null list as empty.
        return feeds == null ? 0 : feeds.size();
    }

    public String getLastFeedId() {
        int size = feeds.size();
        // Returns null when no feeds are loaded.
        if (size <= 0) {
            return null;
        }
        Feed last = feeds.get(size - 1);
        return last.getAddress();
    }

    public void removeFeed(Feed feed) {
        int index = -1;
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).getAddress().equals(feed.getAddress())) {
                index = i;
            }
        }
        // The index comes from matching addresses, but removal uses List.remove(Object), which
        // matches by Feed.equals. The row is notified as removed only when both lookups succeed.
        if (index != -1 && feeds.remove(feed)) {
            notifyItemRemoved(index);
        }
    }

    public void setFeeds(List<Feed> list) {
        feeds.clear();
        // A null list clears the grid.
        if (list == null) {
            notifyDataSetChanged();
        } else {
            feeds.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * A null list is ignored. An empty list makes addAll return false, so nothing is notified.
     */
    public void appendFeeds(List<Feed> list) {
        if (list != null) {
            //记录最新的item位置
            int startPosition = feeds.size();
            if (feeds.addAll(list)) {
                // Only the new rows are announced. For example, 10 existing feeds plus 5 new gives
                // notifyItemRangeInserted(10, 5).
                notifyItemRangeInserted(startPosition, list.size());
            }
        }
    }


    private void bindData(final int position,final FeedViewHolder holder, final Feed feed) {
        float ratio = getAspectRatio(feed);
        // Height is the width divided by the ratio; with columnWidth 486 and ratio 0.5, the image
        // is 972 px tall.
        final int imageHeight = (int) (columnWidth/ratio);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.feedImage.getLayoutParams();
        if (params == null) {
            // -1 is MATCH_PARENT, so a fresh params object spans the cell width.
            params = new FrameLayout.LayoutParams(-1, imageHeight);
        } else {
            params.height = imageHeight;
        }
        holder.feedImage.setLayoutParams(params);
        holder.userName.setText(feed.getUser().getNickName());
        holder.likeView.setLikeStatus(feed.getLiked());
        // A new listener is set on each bind, capturing this card's feed and position so a
        // recycled holder never toggles a previous feed.
        holder.likeView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {
            @Override public void onLike(View parentView) {
                // The like is tracked and toggled only when checkLoginAndNotify returns false.
                // Either way the icon is then reset from the feed's flag, which toggleLike may
                // already have flipped.
                if (!AccountPrefs.checkLoginAndNotify(activity)) {
                    UmengEventTracker.CirclePageEvents.like();
                    EventTracker.FavorEvents.trackToggleFavor(activity, EventTracker.FavorEvents.circleDetailPhoto,
                            feed.getAddress());
                    CircleFeedListAdapter.this.toggleLike(position, feed);
                }
                holder.likeView.setLikeStatus(feed.getLiked());
            }
        });

        int photoCount = feed.getPhotoCount();
        // The photo-count badge appears only when there is more than one photo.
        if (photoCount > 1) {
            holder.photoCount.setVisibility(View.VISIBLE);
            holder.photoCount.setText("" + photoCount);
        } else {
            holder.photoCount.setVisibility(View.GONE);
        }

        // Type 2 shows the play icon and a duration built from getVideoTime; anonymous feeds get
        // the 360° badge background and wider padding in both branches.
        if (2 == feed.getType()) {
            holder.gifIcon.setImageResource(R.drawable.play_icon);
            holder.gifIcon.setVisibility(View.VISIBLE);
            if (feed.isAnonymous()) {
                holder.videoDuration.setPadding( CommonUtils.dipToPx(activity, 20.0F),0,0,0);
                holder.videoDuration.setBackgroundResource(R.drawable.icon_vr_duration);
            }else {
                holder.videoDuration.setPadding( CommonUtils.dipToPx(activity, 16.0F),0,0,0);
                holder.videoDuration.setBackgroundResource(R.drawable.icon_video_duration);
            }
            holder.videoDuration.setText(CommonUtils.formatDuration(XApplication.getContext(),feed.getVideoTime()));
            holder.videoDuration.setVisibility(View.VISIBLE);
        } else {
            if (feed.isAnonymous()) {
                holder.videoDuration.setPadding( CommonUtils.dipToPx(activity, 20.0F),0,0,0);
                holder.videoDuration.setBackgroundResource(R.drawable.icon_vr_duration);
                holder.videoDuration.setVisibility(View.VISIBLE);
                holder.videoDuration.setText("360°");
            }else {
                holder.videoDuration.setVisibility(View.GONE);
            }

            // gifIcon is shared with the play icon of type 2, so the GIF badge is decided only in
            // this branch.
            if (feed.hasGifImage()) {
                holder.gifIcon.setImageResource(R.drawable.gif);
                holder.gifIcon.setVisibility(View.VISIBLE);
            } else {
                holder.gifIcon.setVisibility(View.GONE);
            }
        }

        // Only success does anything: scaling waits for the real bitmap size, and a failed load
        // leaves the view as the loader left it.
        LoadCallback<Bitmap> callback = new LoadCallback<Bitmap>() {
            @Override public void onStart2() {}
            @Override public void onResourceReady(Bitmap bitmap) {
                applyImageScale(feed,columnWidth,imageHeight,bitmap, holder.feedImage);
            }

            @Override
            public void onFailure(Exception e) {

            }
        };
        // Asks for a cover URL sized to the column. If that is null or empty, the generic cover
        // URL is used instead.
        String coverurl = feed.getCover().getDisplayUrl(columnWidth);
        if (TextUtils.isEmpty(coverurl)) {
            coverurl = feed.getCoverUrl();
        }

        NeoLog.info(TAG,"bindData photoUrl:"+coverurl);
        ImageLoader.INSTANCE.displayImage(activity, holder.feedImage, coverurl, ImageOptions.configOptions(null), callback);

        holder.avatar.setLevel(feed.getUser().getLevel());
        ImageLoader.INSTANCE.displayImage(activity, holder.avatar, feed.getUser().getAvatarUrl(), ImageOptions.avatarOptions(), null);
        holder.feedImage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v,CircleFeedListAdapter.class);
                String feedId = String.valueOf(feed.getAddress());
                Intent intent = new Intent();
                // Needed because the intent is started from the application context, which has no
                // task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("feed_id", feedId);
                intent.putExtra("source", "circle_topic_list");
                intent.setClass(activity, FeedDetailActivity.class);
                CircleItem item = null;
                if(activity!=null){
                    // The host activity is cast to CircleDetailActivity, so this adapter assumes
                    // that screen as its host.
                    item =((CircleDetailActivity)activity).getCircleItem();
                }
                if (item!=null){
                    intent.putExtra("circle_id",item.getCircleId());
                    intent.putExtra("circle_role",item.getUser().getRole());
                }
                // Swipe data is attached only when more than one feed is loaded. With feeds A, B,
                // C and B clicked, the ids are [A, B, C] and the index is 1. With a single feed,
                // only feed_id and source are sent.
                List<String> feedIds = null;
                int selectedIndex = 0;
                if (feeds.size() > 1) {
                    feedIds = new ArrayList<String>();
                    for (int i = 0; i < feeds.size(); i++) {
                        Feed feed = feeds.get(i);
                        if (feedId.equals(feed.getAddress())) {
                            selectedIndex = i;
                        }
                        feedIds.add(String.valueOf(feed.getAddress()));
                    }
                    intent.putExtra("swipe", FeedBundles.createCircleBundle(4, feedIds,circleId));
                    intent.putExtra("type", 3);
                    intent.putExtra("feed_detail_swap_index", selectedIndex);
                }

                context.startActivity(intent);
            }
        });

        // The avatar container, the avatar and the name all open the same profile.
        holder.avatarParent.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v,CircleFeedListAdapter.class);
                openProfile(feed);
            }
        });
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v,CircleFeedListAdapter.class);
                openProfile(feed);
            }
        });
        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v,CircleFeedListAdapter.class);
                openProfile(feed);
            }
        });
    }


    /**
     * A null bitmap is ignored. For ratios at or beyond the 0.4 and 3.4 bounds, the bitmap is
     * scaled uniformly to fill the column width or the computed height under MATRIX; all others
     * use CENTER_CROP. For example, a 972 px wide bitmap in a 486 px column gets scale 0.5.
     */
    private void applyImageScale(Feed feedInList,int width, int height, Bitmap bmp, ImageView imgUser) {
        if (bmp != null) {
            int phoWidth = bmp.getWidth();
            int phoHeight = bmp.getHeight();
            float scale = 1.0f;
            Matrix matrix = imgUser.getImageMatrix();
            if (isWideImage(feedInList)) {
                scale = (float) width / phoWidth;
                imgUser.setScaleType(ImageView.ScaleType.MATRIX);
            } else if (isLongImage(feedInList)) {
                scale = (float) height / phoHeight;
                imgUser.setScaleType(ImageView.ScaleType.MATRIX);
            } else {
                imgUser.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            matrix.setScale(scale, scale);
            imgUser.setImageMatrix(matrix);
        }
    }


    private void openProfile(Feed data) {
        Intent intent = new Intent();
        // Identity type 0 together with the user id selects whose profile is shown.
        intent.putExtra("profile_identity_type", 0);
        intent.putExtra("profile_identity_value", data.getUser().getUserId());
        intent.setClass(context,ProfileInfoFragmentActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Without a network, a toast is shown and the flag is left untouched. Otherwise the local
     * liked flag is flipped before FavoriteToggler sends the request, so the UI changes right
     * away.
     */
    private synchronized void toggleLike(int position, final Feed feed) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(R.string.network_error);
            return;
        }
        boolean like = feed.getLiked();
        feed.setLiked(!like);
        FavoriteToggler t = new FavoriteToggler(activity,feed);
        t.toggleFavorite();
    }

    /**
     * Caches the card's child views so binding does not repeat findViewById.
     */
    static class FeedViewHolder extends RecyclerView.ViewHolder {
        ImageView feedImage;
        View avatarParent;
        CircleView avatar;
        TextView userName;
        LikeView likeView;
        TextView photoCount;
        ImageView gifIcon;
        TextView videoDuration;
        public FeedViewHolder(View itemView) {
            super(itemView);
            feedImage = (ImageView) itemView.findViewById(R.id.feed_img);
            avatarParent = itemView.findViewById(R.id.avatar_parent);
            gifIcon = (ImageView) itemView.findViewById(R.id.is_gif);
            avatar = (CircleView) itemView.findViewById(R.id.user_avator);
            userName = (TextView) itemView.findViewById(R.id.feed_user_name);
            photoCount = (TextView) itemView.findViewById(R.id.photo_count);
            likeView = (LikeView) itemView.findViewById(R.id.like_img);
            videoDuration = (TextView) itemView.findViewById(R.id.tv_video_duration);
        }
    }

    /**
     * calcScale is given the cover's detail size and the bounds 3.4 and 0.4; isLongImage and
     * isWideImage compare against the same constants, so all three must be changed together.
     */
    public float getAspectRatio(Feed feedItem) {
        return CommonUtils.calcScale(feedItem.getCover().getDetailWidth(),
                feedItem.getCover().getDetailHeight(),
                3.4F,
                0.4F);
    }
    public boolean isLongImage(Feed feedItem) {
        return getAspectRatio(feedItem) >= 3.4F;
    }

    public boolean isWideImage(Feed feedItem) {
        return getAspectRatio(feedItem) <= 0.4F;
    }

}
