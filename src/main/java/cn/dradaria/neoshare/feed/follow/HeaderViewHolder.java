/*
 * Holds the views of one sticky header row (avatar, nickname, time, more icon, follow button and a
 * full-row tap area). setFeedTags attaches a feed to all of them so the adapter's shared click
 * listeners can recover it from any tapped view.
 */
package cn.dradaria.neoshare.feed.follow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.AvatarView;
import cn.dradaria.neoshare.feed.model.Feed;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

	public View occupyView;
	public AvatarView avatarView;
	public TextView usernameView;
	public TextView publishTimeView;
	public ImageView moreView;
	public View followView;

	public HeaderViewHolder(View itemView) {
		super(itemView);
		occupyView = itemView.findViewById(R.id.view_occupy);
		avatarView = (AvatarView) itemView.findViewById(R.id.user_photo_iv);
		usernameView = (TextView) itemView.findViewById(R.id.username_tv);
		publishTimeView = (TextView) itemView.findViewById(R.id.publish_time_tv);
		moreView = (ImageView) itemView.findViewById(R.id.iv_more);
		followView = itemView.findViewById(R.id.iv_follow);
	}
	
	/**
	 * Tags all six views with the same feed; every header click listener reads the feed back
	 * through getTag.
	 */
	public final void setFeedTags(Feed feed){
        occupyView.setTag(feed);
        avatarView.setTag(feed);
        usernameView.setTag(feed);
        publishTimeView.setTag(feed);
        moreView.setTag(feed);
        followView.setTag(feed);
	}

}
