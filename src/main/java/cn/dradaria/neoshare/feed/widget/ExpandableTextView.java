/*
 * Turns a feed post's raw string into styled text and folds it when it runs long. Emoticons become
 * codes, newlines become <br> for HTML parsing, and reply-user, @-mention, label, link and smiley
 * spans are added. buildCollapsedText then lays the text out with StaticLayout at availableWidth;
 * past four lines it keeps a three-line version ending in an expand label, plus a full version
 * ending in a collapse label, and records both heights. ExpandToggleSpan swaps between them
 * through height animators, driven by the span dispatch in onTouchEvent. setLeadingNumber later
 * rewrites the leading digits in all stored copies.
 */
package cn.dradaria.neoshare.feed.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.NeoLabel;
import cn.dradaria.neoshare.feed.model.AtUser;
import cn.dradaria.neoshare.utils.AtMentionParser;
import cn.dradaria.neoshare.utils.LinkSpanHelper;
import cn.dradaria.neoshare.utils.SmileyUtils;
import cn.dradaria.neoshare.utils.UrlSpan;
import cn.dradaria.neoshare.view.HtmlTagHandler;
import cn.dradaria.neoshare.view.span.NeoLabelSpan;
import cn.dradaria.neoshare.view.span.WebviewSpan;

import java.util.List;

public class ExpandableTextView extends TextView {

    /**
     * Text shown while folded. When the content fits in four lines, this is the same object as
     * expandedText.
     */
    private SpannableStringBuilder collapsedText;

    private SpannableStringBuilder expandedText;

    /**
     * Layout width used for every StaticLayout measurement: screen width minus horizontal padding,
     * computed once at construction.
     */
    private int availableWidth;

    /**
     * Folded height including vertical padding. It is the end value of the collapse animation and
     * is restored by the public setters.
     */
    private int collapsedHeight;

    private int expandedHeight;

    /**
     * 0 means no toggle (short text), 1 means collapsed and 2 means expanded. Only
     * ExpandToggleSpan switches between 1 and 2.
     */
    private int expandState;

    private final String expandLabel = getResources().getString(R.string.look_all_content);

    private final String collapseLabel = getResources().getString(R.string.collapse_all);

    private final String replyUserLabel = getResources().getString(R.string.comment_replyuser);

    private final String replySymbol = getResources().getString(R.string.comment_symbol);

    private boolean showLinkIcon = true;

    public ExpandableTextView(Context context) {
        super(context);
        initView();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setTextSize(14);
        setTextColor(getResources().getColor(R.color.c333));
        availableWidth = getResources().getDisplayMetrics().widthPixels - getPaddingRight()
                - getPaddingLeft();
    }

    /**
     * The height reset matters for reused views: an earlier expand animation leaves the view at
     * expandedHeight, and applyText alone does not change the height.
     */
    public void setTextWithUsers(String constructedString, String leadingNumber, List<AtUser> users) {
        applyText(leadingNumber + constructedString, users);
        if (collapsedHeight != 0 && getHeight() != collapsedHeight) {
            setHeight(collapsedHeight);
        }
    }

    /**
     * Prepends "#name#" only when the string lacks it, so applyLabelSpan can always find the tag.
     * The leading number stays in front either way.
     */
    public void setTextWithLabel(NeoLabel label, String constructedString, String leadingNumber,
            List<AtUser> users) {
        String labelStr = '#' + label.getName() + '#';
        applyLabelText(label, (!constructedString.contains(labelStr)) ? (leadingNumber + labelStr
                + constructedString) : leadingNumber + constructedString, users);
        if (collapsedHeight != 0 && getHeight() != collapsedHeight) {
            setHeight(collapsedHeight);
        }
    }

    private void applyText(String text, List<AtUser> users) {
        String emoticonString = SmileyUtils.emoticonsToCodes(text);

        String newLineText = emoticonString.replace("\n", "<br>");
        SpannableStringBuilder stringBuilder = SpannableStringBuilder.valueOf(fromHtmlCompat(
                newLineText, null, new HtmlTagHandler()));
        setReplySpans(stringBuilder);
        applyAtSpans(stringBuilder, users);
        setUrlSpans(stringBuilder);
        setSmileySpan(stringBuilder);
        setText(buildCollapsedText(stringBuilder));
        setFocusable(false);
    }

    /**
     * Uses the same pipeline as applyText, with the label span added after the mentions and before
     * the links. Span order matters because later steps such as applyUrlSpans insert characters
     * and shift offsets.
     */
    private void applyLabelText(NeoLabel label, String text, List<AtUser> users) {
        String emoticonString = SmileyUtils.emoticonsToCodes(text);

        String newLineText = emoticonString.replace("\n", "<br>");
        SpannableStringBuilder stringBuilder = SpannableStringBuilder.valueOf(fromHtmlCompat(
                newLineText, null, new HtmlTagHandler()));
        setReplySpans(stringBuilder);
        applyAtSpans(stringBuilder, users);
        if (label != null) {
            applyLabelSpan(stringBuilder, label);
        }
        setUrlSpans(stringBuilder);
        setSmileySpan(stringBuilder);
        setText(buildCollapsedText(stringBuilder));
        setFocusable(false);
    }

    private void setSmileySpan(SpannableStringBuilder stringBuilder) {
        SmileyUtils.replaceSmileys(getContext(), stringBuilder, getTextSize());
    }

    /**
     * Only the first occurrence of each marker is used, and only when the user label comes before
     * the symbol. The trimmed name between them gets a profile span over the untrimmed range.
     */
    private void setReplySpans(SpannableStringBuilder stringBuilder) {
        String text = stringBuilder.toString();
        if (text.contains(replyUserLabel) && text.contains(replySymbol)) {
            int replyUserStart = text.indexOf(replyUserLabel);
            int replyUserLabelLength = replyUserLabel.length();
            int replyUserEnd = text.indexOf(replySymbol);
            if (replyUserStart < replyUserEnd) {
                String userName = text.substring(replyUserStart + replyUserLabelLength,
                        replyUserEnd).trim();
                ProfileLinkSpan2 mProfileLinkSpan = new ProfileLinkSpan2(getContext(),
                        1, userName, Color.parseColor("#1a0909"));
                stringBuilder.setSpan(mProfileLinkSpan, replyUserStart + replyUserLabelLength,
                        replyUserEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Replaces every URLSpan. With replaceAsIcon, a space carrying the scaled link icon is
     * inserted before the link text and a WebviewSpan covers the text; otherwise a UrlSpan is
     * used.
     */
    private SpannableStringBuilder applyUrlSpans(SpannableStringBuilder stringBuilder,
            boolean replaceAsIcon) {
        final int standardSize = getResources()
                .getDimensionPixelSize(R.dimen.nom_text_size);

        // Scales the icon with the view's text size relative to the standard dimension. For
        // example, 28px text against a 42px standard gives 0.67.
        final float scale = getTextSize() / standardSize;

        Drawable mLinkIcon = ContextCompat.getDrawable(getContext(), R.drawable.link);
        mLinkIcon.setBounds(0, 0, (int) (mLinkIcon.getIntrinsicWidth() * scale),
                (int) (mLinkIcon.getIntrinsicHeight() * scale));

        URLSpan[] urlSpans = stringBuilder.getSpans(0, stringBuilder.length(), URLSpan.class);
        if (urlSpans != null && urlSpans.length != 0) {
            // Walks the spans backwards, because inserting a space shifts every later offset.
            // Handling later spans first keeps the stored starts and ends of earlier spans valid.
            for (int index = urlSpans.length - 1; index >= 0; index--) {
                URLSpan urlSpan = urlSpans[index];
                int spanStart = stringBuilder.getSpanStart(urlSpan);
                int spanEnd = stringBuilder.getSpanEnd(urlSpan);

                if (urlSpan instanceof URLSpan) {
                    String webUrl = urlSpan.getURL();
                    stringBuilder.removeSpan(urlSpan);
                    if (replaceAsIcon) {
                        stringBuilder.insert(spanStart, " ");
                        // After the insert, the link text sits one character to the right. Both
                        // bounds move by one and the icon takes the freed slot [spanStart-1,
                        // spanStart).
                        spanStart += " ".length();
                        spanEnd += " ".length();
                        stringBuilder.setSpan(new CenteredImageSpan(mLinkIcon), spanStart
                                - " ".length(), spanStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        stringBuilder.setSpan(new WebviewSpan(getContext(), webUrl),
                                spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        UrlSpan mUrlSpan = new UrlSpan(webUrl);
                        stringBuilder
                                .setSpan(mUrlSpan, spanStart, spanEnd,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return stringBuilder;
    }

    private void applyAtSpans(SpannableStringBuilder stringBuilder, List<AtUser> users) {
        AtMentionParser.linkifyAtMentionsWithUsers(getContext(), stringBuilder, users);
    }

    private void applyLabelSpan(SpannableStringBuilder stringBuilder, NeoLabel label) {
        String labelStr = '#' + label.getName() + '#';
        int labelIndex = stringBuilder.toString().indexOf(labelStr);
        if (labelIndex >= 0) {
            NeoLabelSpan mLabelSpan = new NeoLabelSpan(getContext(), label);
            stringBuilder.setSpan(mLabelSpan, labelIndex, labelIndex
                    + labelStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private void setUrlSpans(SpannableStringBuilder stringBuilder) {
        stringBuilder = LinkSpanHelper.linkify(stringBuilder, showLinkIcon);
        applyUrlSpans(stringBuilder, showLinkIcon);
    }

    /**
     * Builds and measures both versions. The collapse label is pushed right by mDotNum spaces on
     * its own final line. For example, with width 1080, label 120 and space 10, that is 96 spaces.
     * Stores heights and state, and returns the text to display.
     */
    private SpannableStringBuilder buildCollapsedText(SpannableStringBuilder text) {
        TextPaint textPaint = getPaint();

        float space = textPaint.measureText(" ");

        float collapseLabelWidth = textPaint.measureText(collapseLabel);

        int mDotNum = (int) ((availableWidth - collapseLabelWidth) / space);

        {
            expandedText = new SpannableStringBuilder(text);

            // Drops one trailing newline so the appended "\n" doesn't leave an empty line before
            // the collapse label.
            if (expandedText.length() > 0
                    && expandedText.charAt(expandedText.length() - 1) == '\n') {
                expandedText.delete(expandedText.length() - 1, expandedText.length());
            }
            expandedText.append("\n").append(repeatString(" ", mDotNum)).append(collapseLabel);

            StaticLayout layout = new StaticLayout(expandedText, textPaint, availableWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, getLineSpacingExtra(), true);

            int lines = layout.getLineCount();

            expandedHeight = layout.getHeight() + getPaddingBottom() + getPaddingTop();

            // More than four lines folds the text. Line index 2 is the third line, so the
            // collapsed text keeps three lines, the last of them cut to fit the label.
            if (lines > 4) {
                expandedText.setSpan(new ExpandToggleSpan(), expandedText.length()
                        - collapseLabel.length(), expandedText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                expandState = 1;

                int lineStart = layout.getLineStart(2);
                int lineEnd = layout.getLineEnd(2);

                // A newline ending the third line is turned into a space in text. Without this the
                // expand label would wrap onto a fourth line. expandedText was already copied, so
                // it keeps the newline.
                if (lineEnd > 0 && text.charAt(lineEnd - 1) == '\n') {
                    text.replace(lineEnd - 1, lineEnd, " ");
                }

                String lastLineText = text.toString().substring(lineStart, lineEnd);

                String ellipsizedLabel = "... " + expandLabel;

                final int expandLabelWidth = (int) textPaint.measureText(ellipsizedLabel);

                int endWhiteSpaceWidth = (int) textPaint.measureText(lastLineText);

                final int tailSpaceStuffing = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

                final int minTailSpace = tailSpaceStuffing;

                int overStuffedDotNum;
                if (endWhiteSpaceWidth + expandLabelWidth + minTailSpace < availableWidth) {
                    overStuffedDotNum = (availableWidth - endWhiteSpaceWidth - expandLabelWidth);
                    ellipsizedLabel = "... " + repeatString(" ",
                            (int) (overStuffedDotNum / space)) + expandLabel;
                } else {
                    ellipsizedLabel = "... " + repeatString(" ", (int) (tailSpaceStuffing / space))
                            + expandLabel;
                }

                collapsedText = new SpannableStringBuilder(text);

                // endIdx is where the kept text stops inside the third line. Everything after it
                // is replaced by the ellipsis label, and only the expandLabel characters are
                // clickable.
                int endIdx = lineEnd - measureFitLength(lastLineText, ellipsizedLabel);
                collapsedText.delete(endIdx, collapsedText.length()).append(ellipsizedLabel);
                collapsedText.setSpan(new ExpandToggleSpan(), collapsedText.length()
                        - expandLabel.length(), collapsedText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                layout = new StaticLayout(collapsedText, textPaint, availableWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, getLineSpacingExtra(), true);

                collapsedHeight = layout.getHeight() + getPaddingBottom() + getPaddingTop();
            } else {
                // Short text: no toggle span is added, and both fields point to the same builder
                // so setLeadingNumber edits it once.
                expandState = 0;
                collapsedText = text;
                expandedText = collapsedText;

                layout = new StaticLayout(collapsedText, textPaint, availableWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, getLineSpacingExtra(), true);

                collapsedHeight = layout.getHeight() + getPaddingBottom() + getPaddingTop();
            }

        }

        return collapsedText;
    }

    // Number of trailing characters to drop from the line so that the label still fits.
    private int measureFitLength(String lastLineText, String labelText) {

        TextPaint tp = getPaint();

        float measureTotalWidth = tp.measureText(labelText);
        int remainingWidth = (int) (availableWidth - measureTotalWidth);

        int pos = 0;

        for (pos = 0; pos < lastLineText.length(); pos++) {

            String frontText = lastLineText.substring(0, lastLineText.length() - pos);

            int frontWidth = (int) tp.measureText(frontText);

            if (frontWidth <= remainingWidth) {
                return pos;
            }
        }
        return 0;
    }

    /**
     * A repeat of 0 yields an empty string. The padding counts above come from truncating width
     * divided by space width.
     */
    private String repeatString(String src, int repeat) {
        if (src == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(src.length() * repeat);
        for (int i = 0; i < repeat; i++) {
            result.append(src);
        }
        return result.toString();
    }

    /**
     * Animates the "height" property from expandedHeight down to collapsedHeight over 250ms. The
     * folded text is swapped in when the animation starts, so the view shrinks around the short
     * text.
     */
    private void animateToCollapsed(final SpannableStringBuilder collapsedText) {
        ObjectAnimator anim2 = ObjectAnimator.ofInt(this, "height", expandedHeight, collapsedHeight);
        anim2.setDuration(250);
        anim2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationEnd(animation);
                setText(collapsedText);
                setFocusable(false);
            }
        });
        anim2.start();
    }

    /**
     * Mirror of animateToCollapsed: the full text is set at the start and the height then grows
     * from collapsedHeight to expandedHeight.
     */
    private void animateToExpanded(final SpannableStringBuilder expandedText) {
        ObjectAnimator anim2 = ObjectAnimator.ofInt(this, "height", collapsedHeight,
                expandedHeight);
        anim2.setDuration(250);
        anim2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationEnd(animation);
                setText(expandedText);
                setFocusable(false);
            }
        });
        anim2.start();
    }

    /**
     * Updates the displayed copy and both stored versions, so toggling later still shows the new
     * count. The identity check avoids editing a shared builder twice.
     */
    public void setLeadingNumber(int count) {
        SpannableStringBuilder newText = SpannableStringBuilder.valueOf(getText());
        replaceLeadingNumber(newText, String.valueOf(count));
        replaceLeadingNumber(collapsedText, String.valueOf(count));
        if (expandedText != collapsedText) {
            replaceLeadingNumber(expandedText, String.valueOf(count));
        }
        setText(newText);
    }

    /**
     * Replaces the run of leading digits, or at least one character when there is none. For
     * example, "12abc" with "13" becomes "13abc".
     */
    private static void replaceLeadingNumber(SpannableStringBuilder sb, String number) {
        int end = 0;
        while (end < sb.length() && Character.isDigit(sb.charAt(end))) {
            end++;
        }
        sb.replace(0, Math.max(end, 1), number);
    }

    public static class CenteredImageSpan extends ImageSpan {

        public CenteredImageSpan(Drawable d) {
            super(d);
        }

        /**
         * Sets the line metrics so the drawable is centred on the middle of the font. For example,
         * with ascent -40, descent 10 and a 40px drawable: fontHeight 50, centerY -15, ascent -35,
         * bottom 5. The width is the drawable's right bound.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt fm) {
            Rect rect = getDrawable().getBounds();
            if (fm != null) {
                Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
                int fontHeight = fmPaint.descent - fmPaint.ascent;
                int drHeight = rect.bottom - rect.top;
                int centerY = fmPaint.ascent + fontHeight / 2;

                fm.ascent = centerY - drHeight / 2;
                fm.top = fm.ascent;
                fm.bottom = centerY + drHeight / 2;
                fm.descent = fm.bottom;
            }
            return rect.right;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                int y, int bottom, Paint paint) {
            Drawable b = getDrawable();
            canvas.save();

            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            // Recomputes the font centre relative to the baseline y and translates the canvas so
            // the drawable's middle lands on it, matching getSize.
            int centerY = y + fmPaint.descent - fontHeight / 2;

            int drHeight = b.getBounds().bottom - b.getBounds().top;
            int transY = centerY - drHeight / 2;

            float transX = x;

            canvas.translate(transX, transY);
            b.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * API 24 and later need the flags overload; older levels fall back to the original
     * three-argument fromHtml.
     */
    private static Spanned fromHtmlCompat(String html, Html.ImageGetter imageGetter,
            Html.TagHandler tagHandler) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler)
                : Html.fromHtml(html, imageGetter, tagHandler);
    }

    /**
     * Dispatches clicks to ClickableSpans directly instead of using a movement method, and returns
     * false when the touch is not on a span. DOWN on a span returns true so the matching UP
     * arrives, and the click fires only on UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        SpannableStringBuilder buffer = SpannableStringBuilder.valueOf(getText());
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_CANCEL) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts view coordinates into layout coordinates by removing padding and adding
            // scroll, before looking up the line and character offset.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();
            x += getScrollX();
            y += getScrollY();
            Layout layout = getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                int start = buffer.getSpanStart(link[0]);
                int end = buffer.getSpanEnd(link[0]);
                if (off >= start && off < end) {
                    // A tap past the end of a line's text maps to the line's last offset. It is
                    // rejected here so blank space doesn't trigger a span ending there.
                    if (off >= layout.getLineEnd(line)) {
                        return false;
                    }
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(this);
                    }
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Clickable label at the end of either version. Each tap starts the opposite animation with
     * the stored text and flips expandState between 1 and 2. State 0 never has this span.
     */
    private class ExpandToggleSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            if (expandState == 1) {
                animateToExpanded(expandedText);
                expandState = 2;
            } else if (expandState == 2) {
                animateToCollapsed(collapsedText);
                expandState = 1;
            }
        }

        /**
         * Draws the label in light gray without the default underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.color_light_gray));
            ds.setUnderlineText(false);
        }

    }
}
