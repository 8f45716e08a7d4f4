/*
 * Row that shows one award comment. The Activity constructor inflates a layout and fills the
 * avatar, level, name, profession and comment text from the given AwardsCommentInfo. It then adds
 * the inflated tree as a full-width child. Tapping the comment text switches it between a
 * three-line ellipsized form and an expanded form, while avatar taps are caught but do nothing.
 * Only the Activity constructor builds content; the XML constructors leave every field unset.
 */
package cn.dradaria.neoshare.discovery.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.AwardsCommentInfo;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.utils.ImageLoaderHolder;
import cn.dradaria.neoshare.view.CircleView;

public class NeoAwardsCommentView extends LinearLayout implements
		OnClickListener {

	private CircleView userCover;

	private TextView nameView;

	private TextView professionView;

	private TextView commentView;

	private Activity activity;

	private AwardsCommentInfo info;

	public NeoAwardsCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NeoAwardsCommentView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public NeoAwardsCommentView(Activity context, AwardsCommentInfo info) {
		super(context);
		activity = context;
		this.info = info;
		// The layout is inflated with a null parent, so its layout params come from the addView
		// call at the end instead.
		View commentView = LayoutInflater.from(this.activity).inflate(
				R.layout.neo_awards_photos_comment, null);
		userCover = (CircleView) commentView.findViewById(R.id.user_cover);
		nameView = (TextView) commentView.findViewById(R.id.tv_name);
		professionView = (TextView) commentView
				.findViewById(R.id.tv_profession);
		this.commentView = (TextView) commentView.findViewById(R.id.tv_comment);
		userCover.setOnClickListener(this);
		this.commentView.setOnClickListener(this);
		userCover.setLevel(this.info.getUserType());
		ImageLoaderHolder.getImageLoader().displayImage(this.info.getAvatarUrl(), userCover,
				CommonUtils.getAvatarOptions(), null);
		nameView.setText(this.info.getName());
		// A null or empty profession leaves whatever text the layout already defines.
		if (!TextUtils.isEmpty(this.info.getProfession()))
			professionView.setText(this.info.getProfession());
		this.commentView.setText(this.info.getComment());
		addView(commentView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.user_cover:
			break;
		case R.id.tv_comment:
			// Toggle between the collapsed (3 lines) and expanded comment
			if (commentView.getEllipsize() == TruncateAt.END) {
				// 200 lines acts as the expanded limit, so a comment longer than that is still cut
				// off without an ellipsis.
				commentView.setMaxLines(200);
				commentView.setEllipsize(null);
			} else if (commentView.getEllipsize() == null) {
				commentView.setMaxLines(3);
				commentView.setEllipsize(TruncateAt.END);
			}
			break;
		default:
			break;
		}
	}

}
