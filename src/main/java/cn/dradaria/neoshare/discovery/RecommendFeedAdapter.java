/*
 * Shows recommended feeds as cards in a two-column grid and keeps the card list and its change
 * notifications in step. The host replaces the list with setItems or pages more in with
 * appendItems, and can ask getLastCursor for the cursor of the last card. updateFavoriteState
 * syncs one card's like state from a Feed. bindItem fills a card: it sizes the cover from the
 * item's ratio, sets its badges and loads its images. It also wires taps to open the feed detail,
 * open the author profile or call back the favorite listener. Once a cover bitmap arrives,
 * scaleCoverImage picks how it fits the box.
 */
package cn.dradaria.neoshare.discovery;

import android.app.Activity;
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

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.RecommendItem;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedBundleFactory;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.stats.Statistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.SizedImageViewAware;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecommendFeedAdapter extends
		RecyclerView.Adapter<RecommendFeedAdapter.FeedViewHolder> {

	/**
	 * Fixed at 2 by the constructor; itemWidth depends on it.
	 */
	private int columnCount;
	/**
	 * Width in pixels of one card, computed once in the constructor; each cover box's width and
	 * height come from it.
	 */
	private int itemWidth;
	private Activity activity;
	private List<RecommendItem> items;
	/**
	 * May be null, in which case like taps do nothing.
	 */
	private OnFavoriteClickListener favoriteListener;

	final class FeedViewHolder extends RecyclerView.ViewHolder {
		ImageView coverImage;
		View avatarParent;
		CircleView avatarView;
		TextView userNameView;
		ImageView likeIcon;
		TextView photoCountView;
		ImageView gifIcon;
		TextView durationView;

		public FeedViewHolder(View view) {
			super(view);
			coverImage = (ImageView) view.findViewById(R.id.feed_img);
			avatarParent = view.findViewById(R.id.avatar_parent);
			avatarView = (CircleView) view.findViewById(R.id.user_avator);
			userNameView = (TextView) view.findViewById(R.id.feed_user_name);
			likeIcon = (ImageView) view.findViewById(R.id.like_img);
			photoCountView = (TextView) view.findViewById(R.id.photo_count);
			gifIcon = (ImageView) view.findViewById(R.id.is_gif);
			durationView = (TextView) view.findViewById(R.id.tv_video_duration);
		}

	}

	interface OnFavoriteClickListener {

		void onFavoriteClick(RecommendItem item, int position);

	}

	public RecommendFeedAdapter(Activity activity, OnFavoriteClickListener favoriteListener) {
		this.activity = activity;
		this.columnCount = 2;
		this.items = new ArrayList<RecommendItem>();
		this.favoriteListener = favoriteListener;
		int spacing = (int) XApplication.getXResource().getDimension(R.dimen.dimen_36);
		// Three gaps (two outer, one between columns) are taken from the screen width and the rest
		// is split in two, e.g. width 1080 and spacing 30 gives (1080 - 90) / 2 = 495.
		itemWidth = (XApplication.getDeviceWidth() - spacing * (columnCount + 1)) / columnCount;
	}

	/**
	 * Replaces the whole list; a null or empty argument leaves the adapter empty and still
	 * refreshes.
	 */
	public final void setItems(ArrayList<RecommendItem> items) {
		this.items.clear();
		if (items == null || items.isEmpty()) {
			notifyDataSetChanged();
			return;
		}

		// The argument is non-empty here, so addAll returns true and the refresh always runs.
		if (this.items.addAll(items)) {
			notifyDataSetChanged();
		}
	}

	/**
	 * A null or empty argument changes nothing and sends no notification.
	 */
	public final void appendItems(ArrayList<RecommendItem> items) {
		if (items != null) {
			int originItemCount = this.items.size();
			if (this.items.addAll(items)) {
				// The new rows start right after the old last row, so only that range is redrawn.
				notifyItemRangeInserted(originItemCount, items.size());
			}
		}
	}

	/**
	 * The feed id is parsed as an int to compare with the card ids, so a non-numeric id throws
	 * NumberFormatException. If several cards match, the last one is used. Nothing is redrawn
	 * unless the stored state actually differs.
	 */
	public final void updateFavoriteState(Feed feed) {
		int updateIndex = -1;
		for (int i = 0; i < items.size(); i++) {
			RecommendItem item = items.get(i);
			if (item.getFeedId() == Integer.parseInt(feed.getFeedId())) {
				updateIndex = i;
			}
		}
		if (updateIndex != -1) {
			RecommendItem item = items.get(updateIndex);
			boolean favState = feed.isFavorite();
			if (item.isFavorite() != favState) {
				item.setFavorite(favState);
				notifyItemChanged(updateIndex);
			}
		}
	}

	@Override
	public FeedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new FeedViewHolder(LayoutInflater.from(XApplication.getContext())
				.inflate(R.layout.recommend_feed_item, parent, false));
	}

	@Override
	public void onBindViewHolder(FeedViewHolder holder, int position) {
		bindItem(holder, position);
	}
	
	@Override
	public void onBindViewHolder(FeedViewHolder holder, int position, List payloads) {
		// Every bind goes through this overload; a payload is only logged before the full bind.
		if (!payloads.isEmpty()) {
			AppLog.debug("RecommendFeedAdapter", "just update one item, payload: " + payloads.get(0));
		}
		bindItem(holder, position);
	}

	/**
	 * Every view in a recycled holder is set on each branch (shown or hidden, listeners replaced)
	 * so no state leaks from the card it showed before.
	 */
	private void bindItem(final FeedViewHolder holder, final int position) {
		final RecommendItem item = items.get(position);
		float ratio = item.getRatio();
		AppLog.error("", "debug onBindViewHolder  ratio = " + ratio + "   pos = " + position);
		// Height follows from the ratio as width over height, e.g. itemWidth 495 and ratio 0.75
		// gives 660.
		final int imgHeight = (int) (itemWidth / ratio);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.coverImage
				.getLayoutParams();
		// A freshly inflated view may have no layout params yet, so new ones are made with the
		// computed height.
		if (params == null) {
			params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, imgHeight);
		} else {
			params.height = imgHeight;
		}
		holder.coverImage.setLayoutParams(params);

		holder.userNameView.setText(item.getUser().getNickName());
		if (item.isFavorite()) {
			holder.likeIcon.setImageResource(R.drawable.ic_card_fav_active);
		} else {
			holder.likeIcon.setImageResource(R.drawable.ic_card_fav);
		}
		holder.likeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (favoriteListener != null) {
					// Passes the position captured at bind time, not one looked up at click time.
					favoriteListener.onFavoriteClick(item, position);
				}
			}
		});

		// The count badge appears only for multi-photo feeds; a single photo hides it.
		if (item.getPhotoCount() > 1) {
			holder.photoCountView.setVisibility(View.VISIBLE);
			holder.photoCountView.setText(item.getPhotoCount() + "");
		} else {
			holder.photoCountView.setVisibility(View.GONE);
		}

		// Feed type 2 gets the play badge and a duration label. A VR item gets a wider left
		// padding (20dp instead of 16dp) to fit its own background icon.
		if (2 == item.getFeedType()) {
			holder.gifIcon.setImageResource(R.drawable.play_icon);
			holder.gifIcon.setVisibility(View.VISIBLE);
			if (item.isVr()) {
				holder.durationView.setPadding(CommonUtils.dp2px(activity, 20.0F), 0, 0, 0);
				holder.durationView.setBackgroundResource(R.drawable.icon_vr_duration);
			} else {
				holder.durationView.setPadding(CommonUtils.dp2px(activity, 16.0F), 0, 0, 0);
				holder.durationView.setBackgroundResource(R.drawable.icon_video_duration);
			}
			holder.durationView.setText(CommonUtils.formatDuration(XApplication.getContext(),
					item.getDuration()));
			holder.durationView.setVisibility(View.VISIBLE);

		} else {
			// A non-video VR item shows a fixed 360° label in the duration slot; otherwise the
			// slot is hidden.
			if (item.isVr()) {
				holder.durationView.setPadding(CommonUtils.dp2px(activity, 20.0F), 0, 0, 0);
				holder.durationView.setBackgroundResource(R.drawable.icon_vr_duration);
				holder.durationView.setVisibility(View.VISIBLE);
				holder.durationView.setText("360\u00b0");
			} else {
				holder.durationView.setVisibility(View.GONE);
			}

			// 判断图片类型
			String imageUrl = item.getImageUrl();
			boolean isGifImage = false;
			if (!TextUtils.isEmpty(imageUrl)) {
				// Locale.US keeps the lowercase conversion independent of the device language
				// before the extension check.
				imageUrl = imageUrl.toLowerCase(Locale.US);
				if (imageUrl.endsWith(".gif")) {
					isGifImage = true;
				}
			}
			// The GIF check uses the image URL, while the cover itself is loaded from the cover
			// URL.
			if (isGifImage) {
				holder.gifIcon.setImageResource(R.drawable.gif);
				holder.gifIcon.setVisibility(View.VISIBLE);
			} else {
				holder.gifIcon.setVisibility(View.GONE);
			}

		}
		// Passing the card's box size lets the loader decode to the size the cover is shown at.
		SizedImageViewAware imageAware = new SizedImageViewAware(
				holder.coverImage, itemWidth, imgHeight);
		ImageLoaderHolder.getImageLoader().displayImage(item.getCoverUrl(), imageAware,
				CommonUtils.getFeedImageOptions(), new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
						// Only a successful load changes the scale type; failed or cancelled loads
						// keep the view's current settings.
						scaleCoverImage(item, itemWidth, imgHeight, bitmap, holder.coverImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		holder.avatarView.setUserType(item.getUser().getUserType());
		ImageLoaderHolder
				.getImageLoader()
				.displayImage(item.getUser().getAvatarUrl(),
						holder.avatarView,
						CommonUtils.getAvatarImageOptions(), null);

		holder.coverImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Statistics.tracker.onRecommendFeedClicked();

				String feedId = String.valueOf(item.getFeedId());
				Intent intent = new Intent();

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("feed_id", feedId);
				intent.setClass(activity, FeedDetailActivity.class);
				// With more than one card, the detail screen also gets every feed id in list
				// order, the clicked card's index and the last card's cursor, so it can swipe
				// through the list. With a single card only the feed id is sent.
				if (items.size() > 1) {
					List<String> feedIdList = new ArrayList<String>();
					int detailIndex = 0;
					for (int i= 0;i< items.size();i++) {
						RecommendItem swapItem = items.get(i);
						if (feedId.equals(String.valueOf(swapItem.getFeedId()))) {
							detailIndex = i;
						}
						feedIdList.add(String.valueOf(swapItem.getFeedId()));
					}
					intent.putExtra("swipe", FeedBundleFactory.create(feedIdList,
							items.get(items.size() - 1).getCursor()));
					intent.putExtra("type", 3);
					intent.putExtra("feed_detail_swap_index", detailIndex);
				}
				activity.startActivity(intent);
			}
		});

		// The avatar frame, the avatar and the user name each open the same profile screen for the
		// card's author.
		holder.avatarParent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLog.error("ct", "showProfileFragment  user id = "
						+ item.getUser().getUserId());
				Intent intent = new Intent();
				intent.putExtra("profile_identity_type", 0);
				intent.putExtra("profile_identity_value", "" + item.getUser().getUserId());
				intent.setClass(XApplication.getContext(),
						ProfileInfoFragmentActivity.class);
				activity.startActivity(intent);
			}
		});

		holder.avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLog.error("ct", "showProfileFragment  user id = "
						+ item.getUser().getUserId());
				Intent intent = new Intent();
				intent.putExtra("profile_identity_type", 0);
				intent.putExtra("profile_identity_value", "" + item.getUser().getUserId());
				intent.setClass(XApplication.getContext(),
						ProfileInfoFragmentActivity.class);
				activity.startActivity(intent);
			}

		});

		holder.userNameView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLog.error("ct", "showProfileFragment  user id = "
						+ item.getUser().getUserId());
				Intent intent = new Intent();
				intent.putExtra("profile_identity_type", 0);
				intent.putExtra("profile_identity_value", "" + item.getUser().getUserId());
				intent.setClass(XApplication.getContext(),
						ProfileInfoFragmentActivity.class);
				activity.startActivity(intent);
			}
		});

	}

	// Very wide or very tall covers are scaled along one side, the rest are center-cropped
	private static void scaleCoverImage(RecommendItem item, int viewWidth, int viewHeight,
			Bitmap bitmap, ImageView imageView) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scale = 1.0f;
		Matrix matrix = imageView.getImageMatrix();
		// A ratio of 0.4 or less (a tall image) is scaled to fill the view width; for example a
		// 990 px wide bitmap in a 495 px view gets scale 0.5. A ratio of 3.4 or more (a wide
		// image) is scaled to fill the view height instead.
		if (item.getRatio() <= 0.4F) {
			scale = (float) viewWidth / width;
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
		} else if (item.getRatio() >= 3.4F) {
			scale = (float) viewHeight / height;
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
		} else {
			// In this branch the scale stays at 1, and center crop sizes the bitmap to cover the
			// box.
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		matrix.setScale(scale, scale);
		imageView.setImageMatrix(matrix);
	}
	

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	/**
	 * Returns -1 when there are no cards, otherwise the cursor of the last card.
	 */
	public final int getLastCursor() {
		if (items == null || items.size() == 0) {
			return -1;
		}
		return items.get(items.size() - 1).getCursor();
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it changes whenever cards shift.
		return position;
	}

}
