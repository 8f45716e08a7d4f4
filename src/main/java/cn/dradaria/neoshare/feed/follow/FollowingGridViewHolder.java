/*
 * Holds the fifteen child views of one grid cell, looked up once per inflated item_following_grid
 * so each bind reads these fields instead of searching the view tree.
 */
package cn.dradaria.neoshare.feed.follow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.CustomTextView;

public class FollowingGridViewHolder extends RecyclerView.ViewHolder {

	public LinearLayout userInfoLayout;
	public ImageView userPhoto;
	public TextView username;
	public TextView publishTime;
	public ImageView thumb;
	public TextView photoCount;
	public ImageView gifIcon;
	public TextView videoDuration;
	public FrameLayout contentFrame;
	public CustomTextView description;
	public ImageView videoIcon;
	/**
	 * Typed as a plain View; the adapter only sets a click listener on it.
	 */
	public View commentView;
	public TextView commentNum;
	/**
	 * Typed as a plain View; the adapter only sets a click listener on it.
	 */
	public View likeView;
	public TextView likeText;

	/**
	 * Each cast assumes the layout's view type, so a mismatch throws ClassCastException here, and
	 * an id missing from the layout leaves its field null. userPhoto is declared ImageView, but
	 * the adapter casts it to CircleView, so the layout must hold that type.
	 */
	public FollowingGridViewHolder(View view) {
		super(view);
		 userInfoLayout = (LinearLayout) view.findViewById(R.id.user_info_ll);
		 userPhoto = (ImageView) view.findViewById(R.id.user_photo_iv);
		 username = (TextView) view.findViewById(R.id.username_tv);
		 publishTime = (TextView) view.findViewById(R.id.publish_time_tv);
		 thumb = (ImageView) view.findViewById(R.id.thumb_iv);
		 photoCount = (TextView) view.findViewById(R.id.photo_count);
		 gifIcon = (ImageView) view.findViewById(R.id.gif_iv);
		 videoDuration = (TextView)view.findViewById(R.id.tv_video_duration);
		 contentFrame = (FrameLayout) view.findViewById(R.id.fl_content);
		 description = (CustomTextView) view.findViewById(R.id.description_tv);
		 videoIcon = (ImageView) view.findViewById(R.id.video_iv);
		 commentView = view.findViewById(R.id.comment_view);
		 commentNum = (TextView) view.findViewById(R.id.comment_num);
		 likeView = view.findViewById(R.id.like_view);
		 likeText = (TextView) view.findViewById(R.id.like_text);
	}

}
