/*
 * Appends one comment to a card's text, made of a clickable author segment and then the body. A
 * body in the form prefix, name, symbol gets the name made clickable. Otherwise a clickable remark
 * tip goes before the body when thumb URLs are present. The view's whole accumulated text is then
 * copied, and SpanUtil spans, topic links and smiley spans are applied over it before it is set
 * back, so each call adds to earlier text instead of replacing it.
 */
package cn.dradaria.neoshare.feed.view;

import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.Comment;
import cn.dradaria.neoshare.utils.SmileyTextUtil;
import cn.dradaria.neoshare.utils.SpanUtil;
import cn.dradaria.neoshare.utils.TopicClickSpan;
import cn.dradaria.neoshare.utils.TopicMatch;
import cn.dradaria.neoshare.utils.TopicParser;
import cn.dradaria.neoshare.view.MultilineEllipseTextView;

/**
 * 卡片中的评论列表
 */
public class CardCommentTextView extends MultilineEllipseTextView {

	/**
	 * Three characters long, which is why the replied name is taken from index 3 onward.
	 */
	private final String replyPrefix = "回复 ";
	/**
	 * Follows the author's name when the comment is not a reply, and in a reply it marks where the
	 * replied name ends.
	 */
	private final String commentSymbol;

	public CardCommentTextView(Context context) {
		super(context);
		this.commentSymbol = getResources()
				.getString(R.string.comment_symbol);
		init();
	}

	public CardCommentTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.commentSymbol = getResources()
				.getString(R.string.comment_symbol);
		init();
	}

	public CardCommentTextView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.commentSymbol = getResources()
				.getString(R.string.comment_symbol);
		init();
	}

	private void init() {
		this.setTextColor(getResources().getColor(R.color.a5a5a5));
		this.setTextSize(12);
		// Long comments are cut to three lines with an ellipsis at the end.
		this.setMaxLines(3);
		oldApiSetting();
		this.setEllipsize(TextUtils.TruncateAt.END);
		// Without a LinkMovementMethod, the click spans added later would not receive taps.
		this.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public final void showComment(Comment showComment) {

		SpannableStringBuilder builder = new SpannableStringBuilder(
				showComment.getUserAvatar());
		// This is tested on the raw content. A reply gets only a space after the author, because
		// the content supplies its own symbol after the replied name.
		if (showComment.getContent() != null
				&& showComment.getContent().startsWith(replyPrefix)) {
			builder.append(" ");
		} else {
			builder.append(commentSymbol).append(" ");
		}
		// The click span covers the author text and its separator together, with 0 and the user id
		// as arguments.
		builder.setSpan(
				new CommentClickSpan(getContext(), 0, showComment
						.getUserId()), 0, builder.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		this.append(builder);

		// 用户的评论
		SpannableStringBuilder commentBuilder = new SpannableStringBuilder();
		String remain = SmileyTextUtil.formatText(showComment.getContent());
		// The thumb URLs are removed as plain text, and the result is trimmed and given exactly
		// one trailing space.
		if (!TextUtils.isEmpty(showComment.getThumbUrls())) {
			// getThumbUrls() is removed as literal text here. The result is trimmed and ends
			// with exactly one space.
			remain = remain.replace(showComment.getThumbUrls(), "")
					.trim()
					.concat(" ");
		}
		int startReplyIndex = remain.indexOf(replyPrefix);
		int endReplyIndex = remain.indexOf(commentSymbol);
		// Since startsWith forces startReplyIndex to 0, this holds when a symbol appears after
		// index 0. With the first symbol at index 6, name is substring(3, 6) and the span covers 3
		// to 6.
		if (remain.startsWith(replyPrefix) && startReplyIndex != -1
				&& endReplyIndex != -1 && startReplyIndex < endReplyIndex) {
			commentBuilder.append(remain);
			String name = remain.substring(3, endReplyIndex);
			commentBuilder.setSpan(new CommentClickSpan(
					getContext(), 1, name), replyPrefix.length(),
					endReplyIndex,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			this.append(commentBuilder);
		} else {
			// Only non-reply comments get the remark tip. Its span covers the whole tip string and
			// carries the thumb URLs.
			if (!TextUtils.isEmpty(showComment.getThumbUrls())) {
				SpannableString remark = new SpannableString(
						getContext().getString(R.string.card_remark_tip));
				remark.setSpan(new RemarkSpan(getContext(), showComment
						.getThumbUrls()), 0, remark.toString().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				this.append(remark);
			}
			this.append(remain);
		}
		// append makes the buffer editable, so this copy holds the full accumulated text, earlier
		// comments included.
		SpannableString span = new SpannableString(this.getEditableText());
		SpanUtil.applySpans(getContext(), span);
		applyLinks(span);
		SmileyTextUtil.applySmileySpans(getContext(), span);
		this.setText(span);
	}

	/**
	 * Each topic found in the plain text gets a colour span and a click span over the same start
	 * to end range, and with no matches the text is unchanged.
	 */
	private static void applyLinks(SpannableString spannableString) {
		String content = spannableString.toString();
		List<TopicMatch> topicsSpan = TopicParser.parse(content);
		for (TopicMatch topicSpan : topicsSpan) {
			TopicClickSpan topicClickSpan = new TopicClickSpan(
					topicSpan.getTopic());
			spannableString.setSpan(new ForegroundColorSpan(Color
					.parseColor("#1487cc")), topicSpan.getStart(), topicSpan
					.getEnd(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(topicClickSpan, topicSpan.getStart(),
					topicSpan.getEnd(),
					SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
