package cn.dradaria.neoshare.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.regex.Matcher;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.utils.AtMentionParser;
import cn.dradaria.neoshare.utils.SmileyUtils;
import cn.dradaria.neoshare.utils.UrlSpan;

/**
 * Text of posts, comments and messages: smiley codes show as pictures, @names and web addresses
 * become links, and a long press may copy the text.
 */
public class CustomTextView extends TextView {

    private boolean linkIcons = true;
    private boolean copyEnabled;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContent(String content) {
        SpannableString text = new SpannableString(content == null ? "" : content);
        SmileyUtils.replaceSmileys(getContext(), text, getTextSize());
        AtMentionParser.linkifyAtMentions(getContext(), text);
        showLinked(text);
    }

    public void setCustomText(String content) {
        setContent(content);
    }

    /** As {@link #setContent}, with the @names of the given users made links to them. */
    public void setAtContent(String content, List<AtUser> atUsers) {
        SpannableStringBuilder text = new SpannableStringBuilder(content == null ? "" : content);
        SmileyUtils.replaceSmileys(getContext(), text, getTextSize());
        AtMentionParser.linkifyAtMentionsWithUsers(getContext(), text, atUsers);
        showLinked(text);
    }

    /**
     * As {@link #setAtContent}, led by the post's topic label as "#name# " when it has one.
     */
    public void setLabelContent(NeoLabel label, String content, List<AtUser> atUsers) {
        String topic = label != null && !TextUtils.isEmpty(label.getName()) ? "#" + label.getName() + "# " : "";
        setAtContent(topic + (content == null ? "" : content), atUsers);
    }

    /** A reply as a list row shows it: the name of who wrote it, then the text. */
    public void setReplyContent(String name, String content, String source) {
        setContent(name + ": " + (content == null ? "" : content));
    }

    /** As {@link #setReplyContent}, with the @names of the given users made links to them. */
    public void setReplyContentWithAt(String name, String content, String source, List<AtUser> atUsers) {
        setAtContent(name + ": " + (content == null ? "" : content), atUsers);
    }

    private void showLinked(Spanned text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (linkIcons) {
            Matcher matcher = Patterns.WEB_URL.matcher(builder);
            while (matcher.find()) {
                builder.setSpan(new UrlSpan(matcher.group()), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(builder);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Web addresses stay plain text, e.g. in chat bubbles. */
    public void disableLinkIcons() {
        linkIcons = false;
    }

    /** A long press that no listener takes copies the text. */
    public void enableCopy() {
        copyEnabled = true;
        setLongClickable(true);
    }

    @Override
    public boolean performLongClick() {
        boolean handled = super.performLongClick();
        if (!handled && copyEnabled) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("text", getText().toString()));
            Toast.makeText(getContext(), R.string.copy_text_succ, Toast.LENGTH_SHORT).show();
            return true;
        }
        return handled;
    }

    /** A picture in a line of text, scaled to the height of the text and centred on it. */
    public static class ScaledImageSpan extends ImageSpan {

        public ScaledImageSpan(Drawable drawable) {
            super(drawable);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Drawable drawable = getDrawable();
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            int height = metrics.descent - metrics.ascent;
            int width = drawable.getIntrinsicHeight() > 0
                    ? height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() : height;
            drawable.setBounds(0, 0, width, height);
            if (fm != null) {
                fm.ascent = metrics.ascent;
                fm.descent = metrics.descent;
                fm.top = metrics.top;
                fm.bottom = metrics.bottom;
            }
            return width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            Drawable drawable = getDrawable();
            canvas.save();
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            canvas.translate(x, y + metrics.ascent);
            drawable.draw(canvas);
            canvas.restore();
        }
    }
}
