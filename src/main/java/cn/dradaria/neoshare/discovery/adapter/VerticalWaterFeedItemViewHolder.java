/*
 * Holds the child views of a vertical waterfall feed cell, looked up by id once at construction so
 * binding code can reuse them across recycles. The fields are package-private, so adapters in this
 * package set them directly.
 */
package cn.dradaria.neoshare.discovery.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.view.AspectRatioImageView;
import cn.dradaria.neoshare.view.CircleView;
import cn.dradaria.neoshare.view.LikeView;

public class VerticalWaterFeedItemViewHolder extends RecyclerView.ViewHolder {
    FrameLayout imageLayout;
    AspectRatioImageView feedImage;

    View avatarParent;

    CircleView avatar;

    TextView userName;

    LikeView likeView;

    TextView photoCount;

    ImageView gifIcon;

    TextView videoDuration;

    /**
     * Each cast expects the layout's view type at that id: a different type throws
     * ClassCastException, and a missing id leaves the field null.
     */
    public VerticalWaterFeedItemViewHolder(View itemView) {
        super(itemView);
        imageLayout = (FrameLayout)itemView.findViewById(R.id.img_layout);
        feedImage = (AspectRatioImageView)itemView.findViewById(R.id.feed_img);
        avatarParent = itemView.findViewById(R.id.avatar_parent);
        avatar = (CircleView)itemView.findViewById(R.id.user_avator);
        userName = (TextView)itemView.findViewById(R.id.feed_user_name);
        likeView = (LikeView)itemView.findViewById(R.id.like_img);
        photoCount = (TextView)itemView.findViewById(R.id.photo_count);
        gifIcon = (ImageView)itemView.findViewById(R.id.is_gif);
        videoDuration = (TextView)itemView.findViewById(R.id.tv_video_duration);
    }

}
