/*
 * Binds a mixed list of recommendation items to a RecyclerView grid, where item type 0 is a feed,
 * 1 an album and 2 a user, each with its own holder and bind method. getItemViewType shifts the
 * item type into view types 10 to 12, onCreateContentViewHolder inflates the matching layout and
 * onBindContentViewHolder sends each position to bindFeed, bindAlbum or bindUser. Like and follow
 * taps go out through ItemActionListener, and the results come back through updateFeedLiked and
 * updateUserFollowed, which change the stored models and refresh the list. The feed column width
 * is computed once in the constructor and drives feed image heights, image request sizes and cover
 * scaling.
 */
package cn.dradaria.neoshare.discovery.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.album.model.Album;
import cn.dradaria.neoshare.album.view.AlbumDetailActivity;
import cn.dradaria.neoshare.discovery.model.HotPost;
import cn.dradaria.neoshare.discovery.model.PhotoItem;
import cn.dradaria.neoshare.discovery.model.RecommendItem;
import cn.dradaria.neoshare.discovery.model.RecommendUser;
import cn.dradaria.neoshare.feed.data.FeedBundles;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.User;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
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
import cn.dradaria.neoshare.view.recyclerviewheaderfooter.CommonRcvAdapter;
import cn.dradaria.neoshare.widget.AvatarView;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 热门推荐
 */

public class DisHotMixRecommendAdapter extends CommonRcvAdapter<RecommendItem> {
    private static final String TAG = "DisHotMixRecommendAdapter";

    /**
     * Callbacks for taps the adapter does not handle itself; the position passed is the one
     * captured when the row was bound.
     */
    public interface ItemActionListener {
        void onFollowClick(RecommendUser ru, int position);

        void onLikeClick(PhotoItem pitem, int position);
    }

    /**
     * May be null; both click paths check it before calling, so without a listener like and follow
     * taps do nothing beyond local view updates.
     */
    private ItemActionListener actionListener;
    /**
     * Pixel width of one feed column, fixed at construction, so it does not follow later changes
     * in device width.
     */
    private int itemWidth;
    private int spanCount;

    /**
     * spanCount must be positive, since it is the divisor of the width formula.
     */
    public DisHotMixRecommendAdapter(Context context, int spanCount, ItemActionListener actionListener) {
        super(context);
        this.spanCount = spanCount;
        this.actionListener = actionListener;
        int dimension = (int) XApplication.getXResource().getDimension(R.dimen.dimen_36);
        // The gap dimension is counted spanCount + 1 times, one gap on each side of every column.
        // If it resolved to 30 px on a 1080 px device with 2 columns, itemWidth = (1080 - 30 * 3)
        // / 2 = 495.
        itemWidth = (XApplication.getDeviceWidth() - dimension * (spanCount + 1)) / spanCount;
    }

    //点赞回调
    public void updateFeedLiked(Feed feed) {
        // An empty or null list means nothing can match, so the method returns without refreshing.
        if(dataList == null || dataList.size() == 0){
            return;
        }
        int count = dataList.size();
        int containFlag = -1;
        for (int i = 0; i < count; i++) {
            RecommendItem mRecommendItem = dataList.get(i);
            // Only feed items are compared, by their numeric id against the parsed feed id, so a
            // feed id that is not an integer makes parseInt throw. The loop has no break, so with
            // duplicates the last match wins.
            if (mRecommendItem.getItemType() == 0 && mRecommendItem.getRecommendTopic().getItemId() == Integer.parseInt(feed.getFeedId())) {
                containFlag = i;
            }
        }
        NeoLog.debug(TAG, " " + containFlag);
        if (containFlag != -1) {
            RecommendItem mRecommendItem = dataList.get(containFlag);
            if (mRecommendItem.getItemType() == 0) {
                PhotoItem item = mRecommendItem.getRecommendTopic();
                boolean dataStatus = feed.getLiked();
                // The list is redrawn only when the stored flag actually differs, so repeated
                // callbacks with the same state cost nothing.
                if (item.isFavorite() != dataStatus) {
                    item.setFavorite(dataStatus);
                    notifyDataSetChanged();
                }
            }
        }
    }

    //关注回调
    public void updateUserFollowed(User user) {
        NeoLog.debug(TAG, "updateItemFollowed uid=" + user.getUserId() + " relation=" + user.getRelation());
        if(dataList == null || dataList.size() == 0){
            return;
        }
        int count = dataList.size();
        int containFlag = -1;
        for (int i = 0; i < count; i++) {
            RecommendItem mRecommendItem = dataList.get(i);
            // Only user items are matched, by string id equality; as with likes, the last matching
            // position is the one updated.
            if (mRecommendItem.getItemType() == 2 && mRecommendItem.getRecommendUser().getId().equals(user.getUserId())) {
                containFlag = i;
            }
        }
        if (containFlag != -1) {
            RecommendItem mRecommendItem = dataList.get(containFlag);
            if (mRecommendItem.getItemType() == 2) {
                RecommendUser item = mRecommendItem.getRecommendUser();
                String status = user.getRelation();
                // Relation "0" means not followed, matching how bindUser picks the button
                // drawable. Any other value counts as followed and adds one fan.
                if (!item.getRelation().equals(status)) {
                    item.setRelation(status);
                    int follow = item.getFansCount();
                    if ("0".equals(status)) {
                        // Unfollowing subtracts one fan, clamped so the count never goes below
                        // zero. For example, 0 fans with status "0" gives -1, which becomes 0.
                        follow -= 1;
                        if (follow <= 0) {
                            follow = 0;
                        }
                        item.setFansCount(follow);
                    } else {
                        item.setFansCount(follow + 1);
                    }
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns the sort value, not the id, of the last feed item scanning from the end, skipping
     * albums and users, or -1 when there is none. bindFeed passes it as the cursor for the detail
     * screen's swipe list.
     */
    public int getLastFeedId() {
        if(dataList == null || dataList.size() == 0){
            return -1;
        }
        for (int i = dataList.size() - 1; i >= 0; i--) {
            RecommendItem item = dataList.get(i);
            if (item.getItemType() == 0) {
                return item.getRecommendTopic().getSort();
            }
        }
        return -1;
    }

    // view types are the item type offset by 10: 10 feed, 11 album, 12 user
    @Override
    public int getItemViewType(int position) {
        return dataList.get(position).getItemType() + 10;
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type leaves this null, so the item type must be 0, 1 or 2.
        RecyclerView.ViewHolder rtViewHolder = null;
        switch (viewType) {
            case 10:
                // Layouts are inflated with the application context rather than the parent's
                // context.
                rtViewHolder = new FeedViewHolder(LayoutInflater.from(XApplication.getContext()).inflate(R.layout.recommend_feed_item, parent, false));
                break;
            case 11:
                rtViewHolder = new AlbumViewHolder(LayoutInflater.from(XApplication.getContext()).inflate(R.layout.item_recommend_album, parent, false));
                break;
            case 12:
                rtViewHolder = new UserViewHolder(LayoutInflater.from(XApplication.getContext()).inflate(R.layout.item_recommend_user, parent, false));
                break;
        }
        return rtViewHolder;
    }

    /**
     * With a payload the method falls back to the two-argument onBindViewHolder, so a payload
     * update of one position still rebinds it in full.
     */
    @Override
    public void onBindContentViewHolderWithPayloads(RecyclerView.ViewHolder holder, int viewType, final int position, List<Object> payloads) {
        super.onBindContentViewHolderWithPayloads(holder, viewType, position, payloads);
        if (!payloads.isEmpty()) {
            NeoLog.debug(TAG, "just update one item, payload: " + payloads.get(0));
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int viewType, final int position) {
        super.onBindContentViewHolder(holder, viewType, position);
        // The view type is recomputed from the data here, and the holder cast in each case relies
        // on onCreateContentViewHolder having built the matching holder class for it.
        int itemViewType = getItemViewType(position);
        RecommendItem recommendItem = dataList.get(position);
        NeoLog.debug(TAG, "position: " + position + " itemViewType: " + itemViewType + " ||| " + recommendItem.getItemType());
        switch (itemViewType) {
            case 10:
                bindFeed((FeedViewHolder) holder, recommendItem.getRecommendTopic(), position);
                break;
            case 11:
                bindAlbum((AlbumViewHolder) holder, recommendItem.getAlbum());
                break;
            case 12:
                bindUser((UserViewHolder) holder, recommendItem.getRecommendUser(), position);
                break;
        }
    }

    /**
     * Every bind records an album exposure, so a row scrolled back into view is counted again.
     */
    private void bindAlbum(AlbumViewHolder holder, final Album album) {
        holder.title.setText(album.getAlbumName());
        ImageLoader.INSTANCE.displayImage(getContext(), holder.cover,
                album.getCoverUrl(), ImageOptions.configOptions(null), null);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DisHotMixRecommendAdapter.class);
                Intent intent = new Intent(getContext(), AlbumDetailActivity.class);
                intent.putExtra("neo_album_id", album.getAlbumId());
                getContext().startActivity(intent);
                ReYunTracker.trackPrettyAlbumDetailView(XApplication.getContext(), album.getAlbumName(),
                        String.valueOf(album.getAlbumId()));
            }
        });
        ReYunTracker.trackPrettyAlbumRecommendExposure(XApplication.getContext());
    }

    private void bindUser(UserViewHolder holder, final RecommendUser user, final int position) {

        ReYunTracker.trackPrettyUserRecommendExposure(XApplication.getContext());
        ImageLoader.INSTANCE.displayImage(getContext(), holder.avatar,
                user.getAvatar(), ImageOptions.avatarOptions(), null);
        // The loop indexes the four fixed recommend image views, so at most four hot posts can be
        // shown. Slots past the list length are cleared.
        List<HotPost> list = user.getHotPosts();
        int len = list == null ? 0 : Math.min(list.size(), holder.recommendImages.length);
        for (int i = 0; i < holder.recommendImages.length; i++) {
            if (i < len) {
                ImageLoader.INSTANCE.displayImage(getContext(), holder.recommendImages[i],
                        list.get(i).getCoverThumbnailUrl(), ImageOptions.defaultOptions(), null);
            } else {
                holder.recommendImages[i].setImageDrawable(null);
            }
        }
        holder.avatar.setLevel(user.getTitleType());
        holder.followers.setText(XApplication.getContext().getString(
                R.string.followers_count_formatter, user.getFansCount()));
        holder.name.setText(user.getNickname());
        // The click listener is set only in the not-followed state and cleared otherwise. Because
        // holders are recycled, a reused button must not keep a stale listener that would follow
        // again.
        if ("0".equals(user.getRelation())) {
            holder.followButton.setBackgroundResource(R.drawable.un_followed);
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, DisHotMixRecommendAdapter.class);
                    if (actionListener != null) {
                        // The button drawable is not changed here; it switches only after
                        // updateUserFollowed changes the relation and the list rebinds.
                        actionListener.onFollowClick(user, position);
                        ReYunTracker.trackPrettyUserFollow(XApplication.getContext(), user.getId());
                    }
                }
            });
        } else {
            holder.followButton.setBackgroundResource(R.drawable.has_followed);
            holder.followButton.setOnClickListener(null);
        }
        // The whole row opens the user's profile, while the follow button has its own listener, so
        // a tap on the button does not open the profile.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DisHotMixRecommendAdapter.class);
                ProfileInfoFragmentActivity.start(getContext(), user.getId());
                ReYunTracker.trackPrettyUserDetailView(XApplication.getContext(), user.getId());
            }
        });
    }

    /**
     * Holder for album rows: a cover image and a title, looked up once when the row is created.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder {

        ImageView cover;
        TextView title;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.iv_cover);
            title = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }

    /**
     * Holder for user rows. recommendImages always holds exactly four slots, and bindUser relies
     * on that when it caps the hot posts.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {
        AvatarView avatar;
        ImageView[] recommendImages;
        TextView name;
        TextView followers;
        TextView followButton;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.iv_avatar);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            followers = (TextView) itemView.findViewById(R.id.tv_followers_count);
            followButton = (TextView) itemView.findViewById(R.id.bt_follow);

            // Array order matches iv_recommend1 to iv_recommend4, so hot post i shows in slot i.
            recommendImages = new ImageView[4];
            recommendImages[0] = (ImageView) itemView.findViewById(R.id.iv_recommend1);
            recommendImages[1] = (ImageView) itemView.findViewById(R.id.iv_recommend2);
            recommendImages[2] = (ImageView) itemView.findViewById(R.id.iv_recommend3);
            recommendImages[3] = (ImageView) itemView.findViewById(R.id.iv_recommend4);
        }
    }

    /**
     * Holder for feed cells. The views are looked up once per inflated cell and reused as the cell
     * is recycled.
     */
    class FeedViewHolder extends RecyclerView.ViewHolder {

        ImageView feedImage;

        View avatarParent;
        CircleView userAvatar;
        TextView userName;
        LikeView likeView;
        TextView photoCount;
        ImageView gifIcon;
        TextView durationView;
        ImageView recommendTag;

        public FeedViewHolder(View itemView) {
            super(itemView);
            feedImage = (ImageView) itemView.findViewById(R.id.feed_img);
            avatarParent = itemView.findViewById(R.id.avatar_parent);
            userAvatar = (CircleView) itemView.findViewById(R.id.user_avator);
            userName = (TextView) itemView.findViewById(R.id.feed_user_name);
            likeView = (LikeView) itemView.findViewById(R.id.like_img);
            photoCount = (TextView) itemView.findViewById(R.id.photo_count);
            gifIcon = (ImageView) itemView.findViewById(R.id.is_gif);
            durationView = (TextView) itemView.findViewById(R.id.tv_video_duration);
            recommendTag = (ImageView) itemView.findViewById(R.id.artificial_recommand);
        }
    }


    private void bindFeed(final FeedViewHolder holder, final PhotoItem item, final int position) {
        // The tag is the feed id as a string, which lets other code find the cell of a feed from
        // its view.
        holder.itemView.setTag(String.valueOf(item.getItemId()));
        float ratio = item.getRatio();
        // Height follows the item's aspect ratio at the fixed column width. For example, itemWidth
        // 495 and ratio 0.75 give 660. A ratio of 0 yields infinity, which the int cast turns into
        // Integer.MAX_VALUE.
        final int imageHeight = (int) (itemWidth / ratio);
        // The cast assumes the image sits in a FrameLayout. When no params exist yet, new ones
        // fill the width and take the computed height.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.feedImage.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
        } else {
            lp.height = imageHeight;
        }
        holder.feedImage.setLayoutParams(lp);
        holder.userName.setText(item.getUser().getNickname());
        // Any non-zero humanSelect shows the tag. INVISIBLE rather than GONE keeps its space in
        // the layout.
        if (item.getHumanSelect() == 0) {
            holder.recommendTag.setVisibility(View.INVISIBLE);
        } else {
            holder.recommendTag.setVisibility(View.VISIBLE);
        }
        holder.likeView.setLikeStatus(item.isFavorite());
        holder.likeView.setOnLikeClickListener(new LikeView.OnLikeClickListener() {
            @Override
            public void onLikeClick(View v) {
                if (actionListener != null) {
                    NeoLog.info("fxltag", "onLickClick() -> position: " + position);
                    actionListener.onLikeClick(item, position);
                }
                // After the listener runs, the like view is reset to the model's current flag, so
                // it shows whatever state the listener left in item. updateFeedLiked redraws it
                // later once the flag changes.
                holder.likeView.setLikeStatus(item.isFavorite());
            }
        });
        // The count badge appears only for multi-photo feeds. Every visibility branch below sets
        // both states, because a recycled cell may still show a previous feed's badges.
        if (item.getPhotoCount() > 1) {
            holder.photoCount.setVisibility(View.VISIBLE);
            holder.photoCount.setText(item.getPhotoCount() + "");
        } else {
            holder.photoCount.setVisibility(View.GONE);
        }

        // type 2 is a video feed
        if (2 == item.getType()) {
            holder.gifIcon.setImageResource(R.drawable.play_icon);
            holder.gifIcon.setVisibility(View.VISIBLE);

            if (item.isPano()) {
                holder.durationView.setPadding(
                        CommonUtils.dipToPx(getContext(), 20.0F), 0, 0, 0);
                holder.durationView
                        .setBackgroundResource(R.drawable.icon_vr_duration);
            } else {
                holder.durationView.setPadding(
                        CommonUtils.dipToPx(getContext(), 16.0F), 0, 0, 0);
                holder.durationView
                        .setBackgroundResource(R.drawable.icon_video_duration);
            }

            holder.durationView.setText(CommonUtils.formatDuration(
                    XApplication.getContext(), item.getVideoTime()));
            holder.durationView.setVisibility(View.VISIBLE);
        } else {
            // A panoramic non-video feed reuses the duration view as a fixed "360°" label.
            // Otherwise the view is hidden, and the gif icon depends only on isGif.
            if (item.isPano()) {
                holder.durationView.setPadding(
                        CommonUtils.dipToPx(getContext(), 20.0F), 0, 0, 0);
                holder.durationView
                        .setBackgroundResource(R.drawable.icon_vr_duration);
                holder.durationView.setVisibility(View.VISIBLE);
                holder.durationView.setText("360\u00b0");
            } else {
                holder.durationView.setVisibility(View.GONE);
            }
            if (item.isGif()) {
                holder.gifIcon.setImageResource(R.drawable.gif);
                holder.gifIcon.setVisibility(View.VISIBLE);
            } else {
                holder.gifIcon.setVisibility(View.GONE);
            }
        }

        // Once the bitmap is ready it is fitted to the cell. The width and height are captured at
        // bind time, so they match the layout params set above.
        LoadCallback<Bitmap> callback = new LoadCallback<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap bitmap) {
                applyCoverScale(item, itemWidth, imageHeight, bitmap, holder.feedImage);
            }

            @Override
            public void onStart2() {
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
        // The URL is chosen for the column width, and the request asks for a bitmap of exactly
        // itemWidth by imageHeight.
        String displayUrl = item.getUrlForWidth(itemWidth);
        NeoLog.info(TAG, "displayUrl:" + displayUrl);
        ImageLoader.INSTANCE.displayImage(getContext(), holder.feedImage,
                displayUrl, ImageOptions.sizedOptions3(itemWidth, imageHeight, Bitmap.Config.ARGB_8888), callback);
        holder.userAvatar.setLevel(item.getUser().getTitleType());
        ImageLoader.INSTANCE.displayImage(getContext(), holder.userAvatar,item.getUser().getAvatar(), ImageOptions.avatarOptions(), null);
        // The avatar area, the avatar itself and the name all open the same profile.
        holder.avatarParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DisHotMixRecommendAdapter.class);
                openUserProfile(item);
            }
        });
        holder.userAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DisHotMixRecommendAdapter.class);
                openUserProfile(item);
            }
        });
        holder.userName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DisHotMixRecommendAdapter.class);
                openUserProfile(item);
            }
        });
        holder.feedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DisHotMixRecommendAdapter.class);
                UmengEventTracker.DiscoveryHotEvents.prettyPictureFragmentClick();
                String feedId = String.valueOf(item.getItemId());
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("feed_id", feedId);
                intent.setClass(getContext(), FeedDetailActivity.class);
                intent.putExtra("source", "recommend_feed");

                // With one item or fewer, no swipe list is attached and the detail screen gets
                // only the feed id.
                if (dataList.size() > 1) {
                    List<String> ids = new ArrayList<>();
                    // The list is copied before non-feed items are removed, so the adapter's own
                    // data is not changed.
                    List<RecommendItem> data = new ArrayList<RecommendItem>(dataList);
                    Iterator<RecommendItem> it = data.iterator();
                    while (it.hasNext()) {
                        RecommendItem r = it.next();
                        if (r.getItemType() != 0) {
                            it.remove();
                        }
                    }
                    int size = data.size();
                    int swapIndex = 0;
                    // swapIndex is the clicked feed's index among feeds only, and stays 0 if it is
                    // not found. For example, data [feed A, user, feed B] with B clicked gives ids
                    // [A, B] and swapIndex 1.
                    for (int i = 0; i < size; i++) {
                        RecommendItem recommendItem = data.get(i);
                        if (recommendItem.getItemType() == 0) {
                            PhotoItem photoItem = recommendItem.getRecommendTopic();
                            if (feedId.equals(String.valueOf(photoItem.getItemId()))) {
                                swapIndex = i;
                            }
                            ids.add(String.valueOf(photoItem.getItemId()));
                        }
                    }
                    // The same code 19 goes both into the bundle and the "type" extra. The last
                    // feed's sort value serves as the paging cursor.
                    intent.putExtra("swipe", FeedBundles.createSinceBundle(19, ids, getLastFeedId()));
                    intent.putExtra("type", 19);
                    intent.putExtra("feed_detail_swap_index", swapIndex);
                }
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Feed cells open profiles by the feed author's id converted to a string.
     */
    private void openUserProfile(PhotoItem item) {
        ProfileInfoFragmentActivity.start(getContext(), String.valueOf(item.getUser().getId()));
    }

    /**
     * Wide items are scaled to fill the cover width and tall items to fill its height, both drawn
     * through the image matrix. Other items use center crop, and the unit matrix set afterwards is
     * ignored in that mode. For example, coverWidth 495 and a 990 px wide bitmap give scale 0.5.
     */
    private void applyCoverScale(PhotoItem item, int coverWidth, int coverHeight, Bitmap bitmap, ImageView view) {
        if (bitmap == null) {
            return;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        float scale = 1.0f;
        // The view's own image matrix is changed in place and then set back, so setImageMatrix
        // applies the new scale.
        Matrix matrix = view.getImageMatrix();
        if (item.isWide()) {
            scale = (float) coverWidth / bw;
            view.setScaleType(ImageView.ScaleType.MATRIX);
        } else if (item.isTall()) {
            scale = (float) coverHeight / bh;
            view.setScaleType(ImageView.ScaleType.MATRIX);
        } else {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        matrix.setScale(scale, scale);
        view.setImageMatrix(matrix);
    }

    /**
     * Ids are simply positions, so an id names a slot rather than a particular item and changes
     * whenever items shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
