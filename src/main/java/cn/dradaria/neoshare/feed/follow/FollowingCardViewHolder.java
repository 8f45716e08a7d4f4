/*
 * A holder that caches a feed card's child views once so binding code can reach them directly. It
 * also sets the label layout's horizontal and vertical spacing from dimension resources when it is
 * created. feedId is not set here, so it stays null until the binding code assigns it.
 */
package cn.dradaria.neoshare.feed.follow;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.widget.FeedDisplayer;
import cn.dradaria.neoshare.view.CustomTextView;
import cn.dradaria.neoshare.view.LinewrapLayout;

public class FollowingCardViewHolder extends RecyclerView.ViewHolder {
	public FeedDisplayer feedDisplayer;
	public ImageView favIcon;
	public ImageView commentIcon;
	public TextView favCountView;
	public TextView commentCountView;
	public String feedId;

	public View labelParent;
	public LinewrapLayout labelLayout;
	public LinearLayout fullTextLayout;
	public View actionsLayout;
	public LinearLayout commentsLayout;
	public View commentsParent;
	public CustomTextView descriptionView;
	public View dividerView;

	public FollowingCardViewHolder(View itemView) {
		super(itemView);
		// The context is used only to resolve the spacing dimensions, which are converted to
		// pixels for the current screen.
		Context context = itemView.getContext();
		descriptionView = (CustomTextView) itemView.findViewById(R.id.description_tv);

		fullTextLayout = (LinearLayout) itemView.findViewById(R.id.full_text_layout);

		feedDisplayer = (FeedDisplayer) itemView.findViewById(R.id.feed_displayer);
		labelParent = itemView.findViewById(R.id.label_parent);
		labelLayout = (LinewrapLayout) itemView.findViewById(R.id.label_ll);
		// The spacing is set once per holder here, so reused holders keep it without needing it
		// applied again during binding.
		labelLayout.setHorizontalSpacing(
		context.getResources().getDimensionPixelSize(R.dimen.label_view_horizontal_margin));
		labelLayout.setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.margin_36));

		dividerView = itemView.findViewById(R.id.divider);
		commentsParent = itemView.findViewById(R.id.ll_comments_parent);
		commentsLayout = (LinearLayout) itemView.findViewById(R.id.ll_comments);

		actionsLayout = itemView.findViewById(R.id.ll_actions);
		favIcon = (ImageView) itemView.findViewById(R.id.iv_action_fav);
		commentIcon = (ImageView) itemView.findViewById(R.id.iv_action_comment);
		favCountView = (TextView) itemView.findViewById(R.id.tv_count_fav);
		commentCountView = (TextView) itemView.findViewById(R.id.tv_count_comment);
	}
}
