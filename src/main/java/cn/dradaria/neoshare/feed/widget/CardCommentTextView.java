/*
 * A three-line, end-ellipsized text view that renders a feed comment as the author's name followed
 * by its content, with clickable spans for the author, an addressed user, a photo tip, mentioned
 * users and URLs, and smileys replaced last. setContent() first appends the name and then the
 * content to the view, copies the resulting text into a builder, adds mention and URL spans to it
 * and sets it back. consumedClick lets a touch handled inside the text stop the view's own click.
 */
package cn.dradaria.neoshare.feed.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.feed.model.Comment;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.utils.AtMentionParser;
import cn.dradaria.neoshare.utils.LinkSpanHelper;
import cn.dradaria.neoshare.utils.SmileyUtils;
import cn.dradaria.neoshare.utils.UrlSpan;
import cn.dradaria.neoshare.utils.UrlSpanInfo;
import cn.dradaria.neoshare.view.MultilineEllipseTextView;

import java.util.List;

public class CardCommentTextView extends MultilineEllipseTextView {

    public boolean consumedClick;
    private Feed feed;
    
    private final String emptyText = "";
    private final String commentSymbol = getResources().getString(R.string.comment_symbol);

    public CardCommentTextView(Context context) {
        super(context);
        initTextStyle();
    }

    public CardCommentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextStyle();
    }

    public CardCommentTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTextStyle();
    }

    private void initTextStyle() {
        setTextColor(getResources().getColor(R.color.c362828));
        setTextSize(12);

        setMaxLines(3);
        setMaxLines(3);
        setEllipsize(TextUtils.TruncateAt.END);
        // LinkMovementMethod routes taps on clickable spans in the text to those spans.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    /**
     * setFeed() has to be called before this for the photo span to receive the feed; both helpers
     * add text with append(), which adds to whatever text the view already holds.
     */
    public void setContent(Comment comment) {
        setUserName(comment);
        setCommentContent(comment);

        // append() leaves the buffer editable, so this copies the name and content just appended,
        // together with their profile and photo spans.
        SpannableStringBuilder builder = SpannableStringBuilder.valueOf(getEditableText());
        appendAtSpans(builder, comment.getAtUsers());
        // URL offsets are computed on the builder's string as it stands here, after the mention
        // spans and before smiley replacement.
        setUrlSpans(builder);

        SmileyUtils.replaceSmileys(getContext(), builder, getTextSize());

        setText(builder);
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    private void setUrlSpans(SpannableStringBuilder builder) {
        List<UrlSpanInfo> infos = LinkSpanHelper.extractUrlSpans(builder.toString());
        for (UrlSpanInfo info : infos) {
            UrlSpan span = new UrlSpan(info.getUrl());
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c362828)), info.getStart(), info.getEnd(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(span, info.getStart(), info.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void appendAtSpans(SpannableStringBuilder builder, List<AtUser> users) {
        AtMentionParser.linkifyAtMentionsWithUsers(getContext(), builder, users);
    }

    private void setUserName(Comment comment) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(comment.getUserAlias());

        // A null content takes the else branch, which follows the alias with the comment symbol
        // and a space.
        if (comment.getContent() != null && comment.getContent().startsWith(emptyText))
            ssb.append(" ");
        else {
            ssb.append(commentSymbol)
               .append(" ");
        }
        // One span covers the alias and its separator, with type 0 and the commenter's user name
        // as target.
        ssb.setSpan(new ProfileLinkSpan(getContext(), 0, comment.getUserName()), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        append(ssb);
    }

    private void setCommentContent(Comment comment) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        String content = SmileyUtils.emoticonsToCodes(comment.getContent());
        if (!TextUtils.isEmpty(comment.getDisplayThumbUrl())) {
            // Removes the thumbnail URL from the text, trims it and ends it with one space; the
            // photo is offered instead through the tip span below.
            content = content.replaceAll(comment.getDisplayThumbUrl(), "").trim().concat(" ");
        }
        int at = content.indexOf(emptyText);
        int colon = content.indexOf(commentSymbol);
        // Taken when the content starts with emptyText and contains it before the first comment
        // symbol; the text between the end of emptyText and that symbol becomes a type-1 profile
        // span.
        if (content.startsWith(emptyText) && at != -1 && colon != -1 && at < colon) {
            ssb.append(content);

            String atName = content.substring(emptyText.length(), colon);
            ssb.setSpan(new ProfileLinkSpan(getContext(), 1, atName), emptyText.length(), colon, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            append(ssb);
        } else {
            if(!TextUtils.isEmpty(comment.getDisplayThumbUrl())){
                // The tip string is spanned in full by a photo link carrying the thumbnail URL,
                // the alias and the feed, and is placed before the content.
                Spannable sp = new SpannableString(getContext().getString(R.string.card_remark_tip));
                PhotoLinkSpan photoLinkspan = new PhotoLinkSpan(getContext(), comment.getDisplayThumbUrl(), comment.getUserAlias());
                photoLinkspan.setFeed(feed);
                sp.setSpan(photoLinkspan, 0, sp.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                append(sp);
            }
            append(content);
        }
    }

    @Override
    public boolean performClick() {
        // When consumedClick was set during the current touch, the click is reported as handled
        // without running the view's own click handling.
        return consumedClick ? true : super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cleared at the start of every touch event, before normal handling, so only a value set
        // while this event is handled can suppress performClick().
        consumedClick = false;
        return super.onTouchEvent(event);
    }
}
