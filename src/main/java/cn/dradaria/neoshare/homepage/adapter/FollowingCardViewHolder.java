/*
 * Holds the views of one feed card in the following list, each looked up once by id. These are the
 * sticky top view, the description, the full-text layout, the media displayer, the comment count
 * and preview area, and the action bar with comment, like, collect, share and more. The
 * constructor also makes the media displayer round all corners, so bind code need not repeat it.
 * feedId is a plain field that the constructor leaves null.
 */
package cn.dradaria.neoshare.homepage.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.widget.FeedDisplayer;
import cn.dradaria.neoshare.homepage.widget.FollowingStickyView;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.LikeView;
import cn.dradaria.neoshare.view.ShapeImageView;

public class FollowingCardViewHolder extends RecyclerView.ViewHolder {
    public FollowingStickyView stickyView;
    public CustomTextView description;
    public LinearLayout fullTextLayout;
    public FeedDisplayer feedDisplayer;
    public LinearLayout commentCountParent, commentsLayout;
    public TextView commentCountText;
    public View commentsParent, actionsLayout;
    public TextView commentAction;
    public LikeView favView;
    public TextView collectAction, shareAction, moreAction;
    public String feedId;

    public FollowingCardViewHolder(View itemView) {
        super(itemView);
        stickyView = (FollowingStickyView) itemView.findViewById(R.id.sticky_view);
        description = (CustomTextView) itemView.findViewById(R.id.description_tv);
        fullTextLayout = (LinearLayout) itemView.findViewById(R.id.full_text_layout);
        feedDisplayer = (FeedDisplayer) itemView.findViewById(R.id.feed_displayer);
        feedDisplayer.setCornerType(ShapeImageView.CornerType.ALL);
        commentCountParent = (LinearLayout) itemView.findViewById(R.id.ll_comment_count_parent);
        commentCountText = (TextView) itemView.findViewById(R.id.tv_count_comment);
        commentsLayout = (LinearLayout) itemView.findViewById(R.id.ll_comments);
        commentsParent = itemView.findViewById(R.id.ll_comments_parent);
        actionsLayout = itemView.findViewById(R.id.ll_actions);
        commentAction = (TextView) itemView.findViewById(R.id.tv_action_comment);
        favView = (LikeView) itemView.findViewById(R.id.fav_view);
        collectAction = (TextView) itemView.findViewById(R.id.tv_action_collect);
        shareAction = (TextView) itemView.findViewById(R.id.tv_action_share);
        moreAction = (TextView) itemView.findViewById(R.id.tv_action_more);
    }
}
