/*
 * Holds the views of one grid feed card, looked up once by id when the holder is created, so
 * FollowingGridAdapter can bind them directly on every recycle.
 */
package cn.dradaria.neoshare.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.LikeView;

public class FollowingGridViewHolder extends RecyclerView.ViewHolder{
    public LinearLayout userInfoLayout;
    public ImageView userPhoto;
    public TextView username;
    public TextView publishTime;
    public ImageView thumb;
    public TextView photoCount;
    public ImageView gifIcon;
    public TextView videoDuration;
    /**
     * A CustomTextView that shows the topic label, tags and @-users.
     */
    public CustomTextView description;
    public ImageView videoIcon;
    public View commentView;
    public TextView commentNum;
    public LikeView likeView;

    /**
     * Each cast requires the inflated layout to use the matching view class under that id, or
     * construction throws ClassCastException.
     */
    public FollowingGridViewHolder(View itemView) {
        super(itemView);
        userInfoLayout = (LinearLayout) itemView.findViewById(R.id.user_info_ll);
        userPhoto = (ImageView) itemView.findViewById(R.id.user_photo_iv);
        username = (TextView) itemView.findViewById(R.id.username_tv);
        publishTime = (TextView) itemView.findViewById(R.id.publish_time_tv);
        thumb = (ImageView) itemView.findViewById(R.id.thumb_iv);
        photoCount = (TextView) itemView.findViewById(R.id.photo_count);
        gifIcon = (ImageView) itemView.findViewById(R.id.gif_iv);
        videoDuration = (TextView) itemView.findViewById(R.id.tv_video_duration);
        description = (CustomTextView) itemView.findViewById(R.id.description_tv);
        videoIcon = (ImageView) itemView.findViewById(R.id.video_iv);
        commentView = itemView.findViewById(R.id.comment_view);
        commentNum = (TextView) itemView.findViewById(R.id.comment_num);
        likeView = (LikeView) itemView.findViewById(R.id.like_view);
    }


}
