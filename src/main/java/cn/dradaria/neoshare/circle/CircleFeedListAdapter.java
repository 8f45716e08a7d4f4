/*
 * Shows a circle's feeds as cards and handles taps and likes on them, keeping its own list of Feed
 * objects that every card reads at bind time. The list changes only through setFeeds, appendFeeds,
 * removeFeed and updateFeed, and each of them sends the matching RecyclerView notification, so
 * cards match the list. Each card's cover height comes from the card width and the cover's aspect
 * ratio. A like flips the feed's pinned state and redraws the card before the like service
 * replies. A FeedLikeRequest then follows, and its listener can push the confirmed state back
 * through updateFeed.
 */
package cn.dradaria.neoshare.circle;

import cn.dradaria.neoshare.umeng.UmengEventTracker;
import android.app.Activity;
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

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedBundleFactory;
import cn.dradaria.neoshare.feed.User;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.update.FeedLikeRequest;
import cn.dradaria.neoshare.feed.update.FeedUpdateListener;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.net.DataCallback;
import cn.dradaria.neoshare.net.RequestError;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.service.FeedLikeService;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class CircleFeedListAdapter extends RecyclerView.Adapter {
    /**
     * Tag for the log line written when a like update comes back.
     */
    static final String TAG = CircleFeedListAdapter.class.getSimpleName();
    Activity activity;
    Context context;
    List<Feed> feeds;
    /**
     * Card width in pixels, worked out once in the constructor and used both for cover height and
     * for scaling tall covers.
     */
    int itemWidth;
    private FeedLikeService likeService;
    String circleId;

    public CircleFeedListAdapter(Activity activity, String circleId) {
        this.activity = activity;
        this.circleId = circleId;
        this.feeds = new ArrayList();
        // The application context is used to start the detail screen, which is why that intent
        // carries the new-task flag.
        this.context = activity.getApplicationContext();
        this.itemWidth = ((int) XApplication.getXResource().getDimension(R.dimen.dimen_36)) * 3;
        // Removes three gaps from the screen width and halves the rest: if the dimension is 30 px
        // on a 1080 px screen, (1080 - 90) / 2 = 495 px.
        this.itemWidth = (XApplication.getDeviceWidth() - this.itemWidth) / 2;
        this.likeService = new FeedLikeService(activity);
    }

    /**
     * Copies only the pinned state from an incoming feed onto the entry with the same id. It
     * redraws only when that state really changed, so repeated updates cost nothing.
     */
    public final void updateFeed(Feed feed) {
        int position = -1;
        // The scan does not stop at the first match, so if an id appears twice the last one is
        // used.
        for (int i = 0; i < this.feeds.size(); i++) {
            if (this.feeds.get(i).getFeedId().equals(feed.getFeedId())) {
                position = i;
            }
        }
        if (position != -1) {
            Feed feed2 = this.feeds.get(position);
            boolean isPinned = feed.isPinned();
            if (feed2.isPinned() != isPinned) {
                feed2.setPinned(isPinned);
                notifyItemChanged(position);
            }
        }
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public int getItemCount() {
        if (this.feeds == null) {
            return 0;
        }
        return this.feeds.size();
    }

    /**
     * Returns the id of the bottom-most feed, or null when the list is empty.
     */
    public final String getLastFeedId() {
        int size = this.feeds.size();
        if (size <= 0) {
            return null;
        }
        return this.feeds.get(size - 1).getFeedId();
    }

    /**
     * Finds the position by id, but the removal itself uses List.remove, which compares with
     * Feed.equals. If that comparison finds nothing, the list is left as it was and no
     * notification is sent.
     */
    public final void removeFeed(Feed feed) {
        int position = -1;
        for (int i = 0; i < this.feeds.size(); i++) {
            if (this.feeds.get(i).getFeedId().equals(feed.getFeedId())) {
                position = i;
            }
        }
        if (position != -1 && this.feeds.remove(feed)) {
            notifyItemRemoved(position);
        }
    }

    /**
     * Both branches notify, including for null or empty input, so a cleared list is always
     * redrawn. An empty input adds nothing, and the list is still redrawn in its cleared
     * state.
     */
    public final void setFeeds(List<Feed> feeds) {
        this.feeds.clear();
        if (feeds == null) {
            notifyDataSetChanged();
        } else {
            this.feeds.addAll(feeds);
            notifyDataSetChanged();
        }
    }

    /**
     * The old size becomes the start of the inserted range. With 10 feeds already held and 5
     * appended, this notifies (10, 5). An empty input makes addAll return false, so nothing is
     * notified.
     */
    public final void appendFeeds(List<Feed> feeds) {
        if (feeds != null) {
            int size = this.feeds.size();
            if (this.feeds.addAll(feeds)) {
                notifyItemRangeInserted(size, feeds.size());
            }
        }
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(XApplication.getContext()).inflate(R.layout.recommend_feed_item, viewGroup, false));
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        final Feed feed = this.feeds.get(position);
        AppLog.e("", "debug onBindViewHolder     pos = " + position);
        // Height is card width divided by the feed ratio, for example 495 / 1.5 = 330 px. It is
        // final so the image listener below can scale wide covers to it.
        final int itemHeight = (int) (this.itemWidth / calcFeedRatio(feed));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.coverImage.getLayoutParams();
        // -1 is MATCH_PARENT, so a new params object fills the width. Existing params are reused
        // and only their height changes.
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(-1, itemHeight);
        } else {
            layoutParams.height = itemHeight;
        }
        viewHolder.coverImage.setLayoutParams(layoutParams);
        viewHolder.userName.setText(feed.getUser().getDisplayName());
        if (feed.isPinned()) {
            viewHolder.likeButton.setImageResource(R.drawable.ic_card_fav_active);
        } else {
            viewHolder.likeButton.setImageResource(R.drawable.ic_card_fav);
        }
        // The listener keeps the position and feed of this bind, and it is replaced on each bind
        // so a recycled card never toggles an old feed.
        viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                if (LoginHelper.needLogin(XApplication.getContext())) {
                    CommonUtils.gotoLogin(CircleFeedListAdapter.this.activity);
                    return;
                }

                UmengEventTracker.CirclePageEvents.like();
                CircleFeedListAdapter.this.toggleLike(position, feed);
            }
        });
        // The count badge appears only for multi-photo feeds. 0 and 8 are View.VISIBLE and
        // View.GONE.
        if (feed.getPhotoCount() > 1) {
            viewHolder.photoCount.setVisibility(0);
            viewHolder.photoCount.setText(new StringBuilder().append(feed.getPhotoCount()).toString());
        } else {
            viewHolder.photoCount.setVisibility(8);
        }
        // Media type 2 gets the play icon and a duration badge. Left padding depends on the badge
        // background: 20 dp for VR, 16 dp for plain video.
        if (2 == feed.getMediaType()) {
            viewHolder.gifIcon.setImageResource(R.drawable.play_icon);
            viewHolder.gifIcon.setVisibility(0);
            if (feed.isVr()) {
                viewHolder.durationText.setPadding(CommonUtils.dipToPx(this.activity, 20.0f), 0, 0, 0);
                viewHolder.durationText.setBackgroundResource(R.drawable.icon_vr_duration);
            } else {
                viewHolder.durationText.setPadding(CommonUtils.dipToPx(this.activity, 16.0f), 0, 0, 0);
                viewHolder.durationText.setBackgroundResource(R.drawable.icon_video_duration);
            }
            viewHolder.durationText.setText(CommonUtils.formatDuration(XApplication.getContext(), feed.getDuration()));
            viewHolder.durationText.setVisibility(0);
        } else {
            // Other media use the badge only for VR, which shows the text "360°" in place of a
            // duration. The same icon view shows the GIF marker or is hidden.
            if (feed.isVr()) {
                viewHolder.durationText.setPadding(CommonUtils.dipToPx(this.activity, 20.0f), 0, 0, 0);
                viewHolder.durationText.setVisibility(0);
                viewHolder.durationText.setBackgroundResource(R.drawable.icon_vr_duration);
                viewHolder.durationText.setText("360°");
            } else {
                viewHolder.durationText.setVisibility(8);
            }
            if (feed.isGif()) {
                viewHolder.gifIcon.setImageResource(R.drawable.gif);
                viewHolder.gifIcon.setVisibility(0);
            } else {
                viewHolder.gifIcon.setVisibility(8);
            }
        }
        // Only onLoadingComplete acts, by picking the cover's scale type once the bitmap size is
        // known.
        ImageLoaderHolder.getImageLoader().displayImage(feed.getImageUrl(), viewHolder.coverImage, CommonUtils.getFeedDisplayOptions(), new ImageLoadingListener() {
            @Override // com.nostra13.universalimageloader.core.listener.ImageLoadingListener
            public final void onLoadingStarted(String imageUri, View view) {
            }

            @Override // com.nostra13.universalimageloader.core.listener.ImageLoadingListener
            public final void onLoadingFailed(String imageUri, View view, FailReason reason) {
            }

            @Override // com.nostra13.universalimageloader.core.listener.ImageLoadingListener
            public final void onLoadingComplete(String str, View view, Bitmap bitmap) {
                // Very tall or very wide images are scaled to fit one side instead of being center-cropped
                float scale;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // The thresholds of 0.4 or below (tall) and 3.4 or above (wide) come from the
                // feed's cover size, not the bitmap. Tall covers are scaled to the card width and
                // wide ones to the card height. A 300 px-wide tall bitmap in a 495 px card gets
                // scale 1.65.
                boolean isTall = CircleFeedListAdapter.calcFeedRatio(feed) <= 0.4f;
                boolean isWide = CircleFeedListAdapter.calcFeedRatio(feed) >= 3.4f;
                ImageView imageView = viewHolder.coverImage;
                Matrix imageMatrix = imageView.getImageMatrix();
                if (isTall) {
                    scale = (float) CircleFeedListAdapter.this.itemWidth / width;
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                } else if (isWide) {
                    scale = (float) itemHeight / height;
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                } else {
                    // The scale type is set on every load, so a card recycled from a tall or wide
                    // cover goes back to center crop.
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    scale = 1.0f;
                }
                imageMatrix.setScale(scale, scale);
                imageView.setImageMatrix(imageMatrix);
            }

            @Override // com.nostra13.universalimageloader.core.listener.ImageLoadingListener
            public final void onLoadingCancelled(String imageUri, View view) {
            }
        });
        viewHolder.avatar.setLevel(feed.getUser().getLevel());
        ImageLoaderHolder.getImageLoader().displayImage(feed.getUser().getAvatarUrl(), viewHolder.avatar, CommonUtils.getAvatarDisplayOptions(), null);
        viewHolder.coverImage.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View v) {
                if (LoginHelper.needLogin(XApplication.getContext())) {
                    CommonUtils.gotoLogin(CircleFeedListAdapter.this.activity);
                    return;
                }
                // The feed id is turned into a string here. It is then compared against each
                // listed feed's id to find the tapped card's index.
                String feedId = new StringBuilder(String.valueOf(feed.getFeedId())).toString();
                Intent intent = new Intent();
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, needed because the start goes
                // through the application context.
                intent.setFlags(268435456);
                intent.putExtra("feed_id", feedId);
                intent.setClass(CircleFeedListAdapter.this.activity, FeedDetailActivity.class);
                CircleItem circleItem = null;
                if (CircleFeedListAdapter.this.activity != null) {
                    // This cast means the adapter must be built with a CircleDetailActivity, whose
                    // circle data supplies the circle id and role extras.
                    circleItem = ((CircleDetailActivity) CircleFeedListAdapter.this.activity).getCircleItem();
                }
                if (circleItem != null) {
                    intent.putExtra("circle_id", circleItem.getCircleId());
                    intent.putExtra("circle_role", circleItem.getCircleUser().getRole());
                }
                // With more than one feed, the detail screen gets every feed id plus the tapped
                // index so it can swipe between them. lastIndex keeps the last match and stays 0
                // if none matches.
                if (CircleFeedListAdapter.this.feeds.size() > 1) {
                    List<String> feedIDs = new ArrayList<>();
                    int lastIndex = 0;
                    for (int i = 0; i < CircleFeedListAdapter.this.feeds.size(); i++) {
                        Feed currentFeed = CircleFeedListAdapter.this.feeds.get(i);
                        if (feedId.equals(currentFeed.getFeedId())) {
                            lastIndex = i;
                        }
                        feedIDs.add(new StringBuilder(String.valueOf(currentFeed.getFeedId())).toString());
                    }
                    intent.putExtra("swipe", FeedBundleFactory.create(feedIDs, CircleFeedListAdapter.this.circleId));
                    intent.putExtra("type", 3);
                    intent.putExtra("feed_detail_swap_index", lastIndex);
                }
                CircleFeedListAdapter.this.context.startActivity(intent);
            }
        });
        // All three profile listeners, for the avatar area, the avatar and the name, do the same
        // thing. Each one gates on login and then opens the author's profile by user id with
        // identity type 0.
        viewHolder.avatarParent.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View v) {
                if (LoginHelper.needLogin(XApplication.getContext())) {
                    CommonUtils.gotoLogin(CircleFeedListAdapter.this.activity);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("profile_identity_type", 0);
                    intent.putExtra("profile_identity_value", feed.getUser().getUserId());
                    intent.setClass(CircleFeedListAdapter.this.context, ProfileInfoFragmentActivity.class);
                    CircleFeedListAdapter.this.activity.startActivity(intent);
                }
            }
        });
        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View v) {
                if (LoginHelper.needLogin(XApplication.getContext())) {
                    CommonUtils.gotoLogin(CircleFeedListAdapter.this.activity);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", feed.getUser().getUserId());
                intent.setClass(CircleFeedListAdapter.this.context, ProfileInfoFragmentActivity.class);
                CircleFeedListAdapter.this.activity.startActivity(intent);
            }
        });
        viewHolder.userName.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View v) {
                if (LoginHelper.needLogin(XApplication.getContext())) {
                    CommonUtils.gotoLogin(CircleFeedListAdapter.this.activity);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("profile_identity_type", 0);
                intent.putExtra("profile_identity_value", feed.getUser().getUserId());
                intent.setClass(CircleFeedListAdapter.this.context, ProfileInfoFragmentActivity.class);
                CircleFeedListAdapter.this.activity.startActivity(intent);
            }
        });
    }

	/**
	 * Synchronized on the adapter, so taps from several cards toggle one at a time. Offline, it
	 * only shows a toast and leaves the pinned state as it was.
	 */
	final synchronized void toggleLike(final int position, final Feed feed) {
		if (!NetworkUtils.isConnected()) {
			ToastUtil.show(R.string.network_error);
		} else {
			// The new state is written to the feed and drawn before the like call is sent. The
			// card changes at once, and later replies overwrite it through updateFeed.
			boolean like = !feed.isPinned();
			feed.setPinned(like);
			notifyItemChanged(position);
			this.likeService.like(feed.getFeedId(), new DataCallback() {

				@Override
				public void onSuccess(Object result) {
					// When the service returns a feed, that feed goes straight into a
					// FeedLikeRequest with no listener.
					Feed tmpFeed = (Feed) result;
					if (tmpFeed != null) {
						tmpFeed.setPinned(tmpFeed.isPinned());
						new FeedLikeRequest(XApplication.getContext(), tmpFeed).start();
						return;
					}
					// With no returned feed, a minimal Feed is built from the id, the new pinned
					// state and the author's user id. Its listener applies an update of type 0
					// back to this adapter.
					Feed likedFeed = new Feed();
					likedFeed.setFeedId(feed.getFeedId());
					likedFeed.setPinned(feed.isPinned());

					User user = new User();
					user.setUserId(feed.getUser().getUserId());
					likedFeed.setUser(user);
					new FeedLikeRequest(XApplication.getContext(), likedFeed, new FeedUpdateListener() {
							@Override
							public void onDataUpdate(int type, Feed tmpFeed) {
								AppLog.log(TAG, "FeedUpdateListener.onDataUpdate type:" + type + " feed.id:" + tmpFeed.getFeedId());
								if (type == 0) {
									CircleFeedListAdapter.this.updateFeed(tmpFeed);
								}
							}
							}).start();
						}

				@Override
					public void onError(RequestError error) {

					}
				});
		}

	}

    /**
     * Static so the image listener can call it, and it always reads the cover's stored size rather
     * than the loaded bitmap.
     */
    static float calcFeedRatio(Feed feed) {
        return CommonUtils.calcRatio(feed.getCover().getSize().getWidth(), feed.getCover().getSize().getHeight());
    }

    /**
     * Looks up each child view once per inflated card, so binding does no findViewById calls.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        View avatarParent;
        CircleView avatar;
        ImageView gifIcon;
        ImageView likeButton;
        TextView photoCount;
        TextView durationText;
        TextView userName;

        public ViewHolder(View parent) {
            super(parent);
            this.coverImage = (ImageView) parent.findViewById(R.id.feed_img);
            this.avatarParent = parent.findViewById(R.id.avatar_parent);
            this.avatar = (CircleView) parent.findViewById(R.id.user_avator);
            this.userName = (TextView) parent.findViewById(R.id.feed_user_name);
            this.likeButton = (ImageView) parent.findViewById(R.id.like_img);
            this.photoCount = (TextView) parent.findViewById(R.id.photo_count);
            this.gifIcon = (ImageView) parent.findViewById(R.id.is_gif);
            this.durationText = (TextView) parent.findViewById(R.id.tv_video_duration);
        }
    }
}
