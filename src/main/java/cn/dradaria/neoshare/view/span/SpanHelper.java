package cn.dradaria.neoshare.view.span;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Makes one substring of a text view's content clickable with a BaseColorSpan.
 */
public class SpanHelper {

    public static void setClickableSpan(TextView textView, String content, String clickableText, BaseColorSpan span) {
        // Any missing argument returns without touching the view.
        if (textView == null || TextUtils.isEmpty(content) || TextUtils.isEmpty(clickableText) || span == null) {
            return;
        }

        // The movement method is what routes taps to the span. It is set even when the substring
        // is not found.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder spb = new SpannableStringBuilder(content);
        // Only the first match is linked. For content "Read the terms" and clickableText "terms",
        // position is 9 and the span covers characters 9 to 14.
        int position = content.indexOf(clickableText);
        if (position >= 0) {
            spb.setSpan(span, position, position + clickableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The text is replaced only when a match exists; otherwise the view keeps its old
            // text.
            textView.setText(spb);
        }
    }

}
