package cn.dradaria.neoshare.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that shows at most a given number of lines and ends the last one with an ellipsis
 * when the text is longer.
 */
public class MultilineEllipseTextView extends TextView {

    public MultilineEllipseTextView(Context context) {
        super(context);
    }

    public MultilineEllipseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultilineEllipseTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Lines shown before the text is cut off with an ellipsis. */
    public void setMaxLine(int maxLine) {
        setMaxLines(maxLine);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
