/*
 * Binds feeds into cells of the following grid: each bind pads the cell by the parity of its
 * position, fills avatar, nickname, time, counts and caption from the Feed, and attaches two click
 * listeners that both check login first. Media overlays for video, VR and GIF are set only in the
 * thumbnail loader's completion callback, so they stay hidden until the image arrives. Taps on the
 * cell open FeedDetailActivity with the list from getFeedIds() for swiping. A like tap logs a
 * statistic and goes to indexOfFeed, which flips the feed's pinned flag and sends a
 * FeedLikeRequest.
 */
package cn.dradaria.neoshare.feed.follow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.AppManager;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.discovery.model.TagInfo;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.FeedBundleFactory;
import cn.dradaria.neoshare.feed.view.FeedDetailActivity;
import cn.dradaria.neoshare.feed.request.FeedLikeRequest;
import cn.dradaria.neoshare.login.LoginHelper;
import cn.dradaria.neoshare.profile.view.ProfileInfoFragmentActivity;
import cn.dradaria.neoshare.statistics.Statistics;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderUtil;
import cn.dradaria.neoshare.utils.NetworkUtils;
import cn.dradaria.neoshare.utils.TimeFormatter;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class FollowingGridAdapter extends FollowingBaseAdapter {

	static final String TAG = FollowingGridAdapter.class.getSimpleName();

	/**
	 * Horizontal gutter unit in pixels, converted from 4dp in the constructor; at density 2.0 it
	 * is 8px.
	 */
	private int gridSpacing;
	/**
	 * Top padding of every cell, converted from 8dp in the constructor.
	 */
	private int topPadding;
	/**
	 * Takes the owner from AppManager's current user and stores the header, footer and empty views
	 * in inherited fields before setSpanCount(3) and initLayout() are called; the dp conversions
	 * use the inherited context.
	 */
	public FollowingGridAdapter(View heard, View footer,View empty) {
		super(AppManager.getInstance().getCurrentUser());
		
		this.headerView = heard;
		this.footerView = footer;
		this.emptyView = empty;
		
		setSpanCount(3);
		initLayout();
		
		gridSpacing = CommonUtils.dpToPx(context, 4.0f);
		topPadding = CommonUtils.dpToPx(context, 8.0f);
	}
	/**
	 * Inflates item_following_grid with the parent only for layout params and without attaching
	 * it, since RecyclerView attaches rows itself; the type argument is ignored, so every row gets
	 * this holder.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder2(ViewGroup viewGroup,
			int type) {
		return new FollowingGridViewHolder(LayoutInflater.from(
				XApplication.getContext()).inflate(R.layout.item_following_grid,
				viewGroup, false));
	}

	/**
	 * Runs the base bind first, then fills the holder for the feed at position i; start is only
	 * passed on to the base class.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int start, final int i) {
		super.onBindViewHolder(holder, start, i);
		
		// Even positions get the double gutter on the left and odd ones on the right; with
		// gridSpacing 8px, position 4 pads 16 left and 8 right, and position 5 pads 8 left and 16
		// right.
		if (i % 2 == 0) {
			holder.itemView.setPadding(gridSpacing * 2, topPadding, gridSpacing, 0);
		} else {
			holder.itemView.setPadding(gridSpacing, topPadding, gridSpacing * 2, 0);
		}

		final Feed feed = getFeed(i);
		final FollowingGridViewHolder halfViewHolder = (FollowingGridViewHolder) holder;
		
		// Avatar and nickname taps: when login is needed only the login dialog shows; otherwise
		// the profile screen opens with identity type 0 and the author's id.
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean needLogin = LoginHelper.needLogin(context);
				if (needLogin) {
					CommonUtils.showLoginDialog((Activity)context);
				}
				if(!needLogin){
					Intent userIntent = new Intent();
					userIntent.putExtra("profile_identity_type", 0);
					userIntent.putExtra("profile_identity_value", feed.getUser().getId());
					userIntent.setClass(context, ProfileInfoFragmentActivity.class);
					context.startActivity(userIntent);
				}
			}
		};
		final CircleView userPhotoLayout = (CircleView) halfViewHolder.userPhoto;
		userPhotoLayout.setVip(feed.getUser().isVip());
		ImageLoaderUtil.getLoader().displayImage(feed.getUser().getAvatarUrl(), userPhotoLayout,CommonUtils.getDisplayOptions(), null);
		userPhotoLayout.setOnClickListener(onClickListener);
		
		((FollowingGridViewHolder) holder).username.setText(feed.getUser().getNickname());
		((FollowingGridViewHolder) holder).username.setOnClickListener(onClickListener);

		((FollowingGridViewHolder) holder).publishTime.setVisibility(View.VISIBLE);
		// The label is written only when a publish time exists; rank 1 shows a fixed label instead
		// of the formatted time.
		if (!TextUtils.isEmpty(feed.getPublishTime())) {
			if(feed.getRank()==1){
				((FollowingGridViewHolder) holder).publishTime.setText("推荐");
			}else{
				((FollowingGridViewHolder) holder).publishTime.setText(TimeFormatter.format(feed.getPublishTime(), context));
			}
		}
		
		((FollowingGridViewHolder) holder).gifIcon.setVisibility(View.GONE);
		((FollowingGridViewHolder) holder).videoDuration.setVisibility(View.GONE);
		((FollowingGridViewHolder) holder).videoIcon.setVisibility(View.GONE);
		((FollowingGridViewHolder) holder).photoCount.setVisibility(View.GONE);
		// All four overlays were just hidden so a recycled cell keeps none from an earlier feed;
		// the photo count badge then shows only for non-type-2 feeds with more than one photo, so
		// 3 photos shows 3.
		if(2  == feed.getType() || feed.getPhotoCount() <= 1){
			((FollowingGridViewHolder) holder).photoCount.setVisibility(View.GONE);
		}else{
			((FollowingGridViewHolder) holder).photoCount.setVisibility(View.VISIBLE);
			((FollowingGridViewHolder) holder).photoCount.setText(feed.getPhotoCount()+"");
		}
		
		// The overlays depend on the feed type and flags and are set only once the thumbnail has
		// loaded; a failed load leaves them hidden.
		ImageLoaderUtil.getLoader().displayImage(feed.getPhotoUrl(), ((FollowingGridViewHolder) holder).thumb, CommonUtils.getThumbOptions(), new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String arg0, View arg1,
					Bitmap arg2) {
				// Type 2 gets the video icon and the duration label; VR feeds use 20dp left
				// padding with the VR background, others 16dp with the video background.
				if(2 == feed.getType()){
					((FollowingGridViewHolder) halfViewHolder).gifIcon.setVisibility(View.GONE);
					((FollowingGridViewHolder) halfViewHolder).videoIcon.setVisibility(View.VISIBLE);
					if(feed.isVr()){
						((FollowingGridViewHolder) halfViewHolder).videoDuration.setPadding(CommonUtils.dpToPx(context, 20), 0, 0, 0);
						((FollowingGridViewHolder) halfViewHolder).videoDuration.setBackgroundResource(R.drawable.icon_vr_duration);
					}else{
						((FollowingGridViewHolder) halfViewHolder).videoDuration.setPadding(CommonUtils.dpToPx(context, 16), 0, 0, 0);
						((FollowingGridViewHolder) halfViewHolder).videoDuration.setBackgroundResource(R.drawable.icon_video_duration);
					}
					((FollowingGridViewHolder) halfViewHolder).videoDuration.setVisibility(View.VISIBLE);
					((FollowingGridViewHolder) halfViewHolder).videoDuration.setText(CommonUtils.formatDuration(XApplication.getContext(), feed.getVideoDuration()));
				}else{
					((FollowingGridViewHolder) halfViewHolder).videoDuration.setVisibility(View.GONE);
					// Non-type-2 VR feeds reuse the duration label to show 360° instead of a
					// duration.
					if(feed.isVr()){
						((FollowingGridViewHolder) halfViewHolder).videoDuration.setPadding(CommonUtils.dpToPx(context, 20), 0, 0, 0);
						((FollowingGridViewHolder) halfViewHolder).videoDuration.setBackgroundResource(R.drawable.icon_vr_duration);
						((FollowingGridViewHolder) halfViewHolder).videoDuration.setVisibility(View.VISIBLE);
						((FollowingGridViewHolder) halfViewHolder).videoDuration.setText("360°");
					}else{
						((FollowingGridViewHolder) halfViewHolder).videoDuration.setVisibility(View.GONE);
					}
					// The GIF badge is only considered for non-type-2 feeds.
					if(feed.isGif()){
						((FollowingGridViewHolder) halfViewHolder).gifIcon.setVisibility(View.VISIBLE);
					}else{
						((FollowingGridViewHolder) halfViewHolder).gifIcon.setVisibility(View.GONE);
					}
				}
			}
			@Override
			public void a() {
			}

			@Override
			public void onLoadingFailed(View view,
					FailReason failReason) {
			}

			@Override
			public void a(View view) {
			}
			
		});

		// A TagInfo is built only when both the contest title and url are non-empty; otherwise
		// only the tag text is shown. job_url holds the title and job_name the url, and each goes
		// to the matching TagInfo setter.
		String job_url = feed.getContest().getTitle();
		String job_name = feed.getContest().getUrl();
		if(TextUtils.isEmpty(job_url) || TextUtils.isEmpty(job_name))
			((FollowingGridViewHolder) halfViewHolder).description.setTagText(feed.getTagText());
		else{
			TagInfo tag = new TagInfo();
			tag.setTitle(job_url);
			tag.setUrl(job_name);
			((FollowingGridViewHolder) halfViewHolder).description.setTagInfo(tag,feed.getTagText());	
		}
			
		// Shared by the user row, caption, thumbnail, content frame, comment and like views; after
		// the same login check it branches on the tapped view's id.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLog.debug(TAG, "bindOperateInfo onClick");
				boolean needLogin = LoginHelper.needLogin(context);
				if (needLogin) {
					CommonUtils.showLoginDialog((Activity)context);
				}
				if(!needLogin){
					switch (view.getId()) {
					case R.id.user_info_ll:
					case R.id.description_tv:
					case R.id.thumb_iv:
					// Opens feed detail as a new task. When the id list is non-empty it also
					// passes a swipe bundle built from the list and its last id, that bundle's
					// type (default 0) and position i. The last id must parse as an int, or
					// Integer.valueOf throws NumberFormatException.
					case R.id.fl_content:{
						String feedid = feed.getId();
						
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClass(context, FeedDetailActivity.class);
						intent.putExtra("feed_id", feedid + "");
						List<String> feedids = getFeedIds();
						if (feedids != null && feedids.size() > 0) {
							Bundle bundle = FeedBundleFactory.createBundle(
									feedids, Integer.valueOf(feedids.get(feedids.size()-1)));
							intent.putExtra("swipe", bundle);
							intent.putExtra("type", bundle.getInt("type", 0));
							intent.putExtra("feed_detail_swap_index", i);
						}
						context.startActivity(intent);
						break;
					}
					case R.id.comment_view:{
						String feedid = feed.getId();
						
						Intent intent = new Intent();
						// Feeds with comments open with the comment action and those without open
						// with the add-comment action; the rest matches the detail case above.
						if (feed.getCommentCount() > 0) {
							intent.setAction("cn.dradaria.neoshare.comment");
						}else{
							intent.setAction("cn.dradaria.neoshare.addcomment");
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClass(context, FeedDetailActivity.class);
						intent.putExtra("feed_id", feedid + "");
						List<String> feedids = getFeedIds();
						if (feedids != null && feedids.size() > 0) {
							Bundle bundle = FeedBundleFactory.createBundle(
									feedids, Integer.valueOf(feedids.get(feedids.size()-1)));
							intent.putExtra("swipe", bundle);
							intent.putExtra("type", bundle.getInt("type", 0));
							intent.putExtra("feed_detail_swap_index", i);
						}
						context.startActivity(intent);
						break;
					}
					case R.id.like_view:{
						// Rank 1 feeds log one like statistic and all others a different one,
						// before the toggle.
						if(1 == feed.getRank()){
							Statistics.likeFeed.send();
						}else{
							Statistics.likeFeedOther.send();
						}
						indexOfFeed(feed);
						break;
					}
					default:
						break;
					}
					
				}
			}
		};
		
		// Pinned feeds show the active icon and the count even when it is 0; unpinned feeds show
		// blank for a zero count.
		if(feed.isPinned()){
			((FollowingGridViewHolder)halfViewHolder).likeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_fav_active, 0, 0, 0);
			((FollowingGridViewHolder)halfViewHolder).likeText.setText(feed.getLikeCount()+"");
		}else{
			((FollowingGridViewHolder)halfViewHolder).likeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_fav, 0, 0, 0);
			String likecount = "";
			if(feed.getLikeCount() > 0){
				likecount = feed.getLikeCount()+"";
			}
			((FollowingGridViewHolder)halfViewHolder).likeText.setText(likecount);
		}
		
		// Counts above 99 are capped: 150 shows 99 followed by the plus string, 5 shows 5, and 0
		// shows blank.
		if (feed.getCommentCount() > 99) {
			((FollowingGridViewHolder) halfViewHolder).commentNum
		            .setText("99" + context.getResources().getString(R.string.plus));
		} else if (feed.getCommentCount() > 0) {
			((FollowingGridViewHolder) halfViewHolder).commentNum.setText(feed.getCommentCount() + "");
		} else {
			((FollowingGridViewHolder) halfViewHolder).commentNum.setText("");
		}
    	
		((FollowingGridViewHolder) halfViewHolder).commentView.setOnClickListener(listener);
		((FollowingGridViewHolder) halfViewHolder).likeView.setOnClickListener(listener);
		((FollowingGridViewHolder) halfViewHolder).userInfoLayout.setOnClickListener(listener);
		((FollowingGridViewHolder) halfViewHolder).contentFrame.setOnClickListener(listener);
		((FollowingGridViewHolder) halfViewHolder).description.setOnClickListener(listener);
		((FollowingGridViewHolder) halfViewHolder).thumb.setOnClickListener(listener);
	}

	// Toggles the feed's like state and sends it to the server.
	private synchronized  void indexOfFeed(Feed feed) {
		// A null feed shows the sending message toast and sends nothing.
		if(feed == null){
			ToastUtil.show(R.string.sending_msg);
			return;
		}
		
		// Without network the flag is left as it was, so the shown state does not change.
		if(!NetworkUtils.isNetworkAvailable()){
			ToastUtil.show(R.string.network_error);
			return;
		}
		
		// The flag is flipped before the request is built, so the Feed handed to the request
		// already holds the new state.
		feed.setPinned(!feed.isPinned());
		FeedLikeRequest addFeedLikeRequest = new FeedLikeRequest(
				context, feed);
		addFeedLikeRequest.send();
	}
	
}
