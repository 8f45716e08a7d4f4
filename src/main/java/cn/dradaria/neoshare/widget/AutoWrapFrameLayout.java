/*
 * Places a second TextView right after the last visible line of a first TextView, and shortens the
 * first view's text when it would exceed its line limit. Each measure pass runs the normal frame
 * layout measure, then sets the second view's top margin from the last visible line's width and a
 * font-based line height, then truncates the text.
 */
package cn.dradaria.neoshare.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.utils.NeoLog;

public class AutoWrapFrameLayout extends FrameLayout{

    private Context context;

    public AutoWrapFrameLayout(Context context) {
        super(context);
        this.context = context;
    }

    public AutoWrapFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The content view must be child 0 and the user view child 1, both TextViews; otherwise
        // only the normal frame measure applies.
        View textView = getChildAt(0);
        View userInfoView = getChildAt(1);
        if(textView == null || !(textView instanceof TextView)){
            return;
        }
        if(userInfoView == null || !(userInfoView instanceof TextView)){
            return;
        }
        TextView contentView = (TextView) textView;
        TextView userView = (TextView) userInfoView;
        FrameLayout.LayoutParams userParams = (FrameLayout.LayoutParams) userView.getLayoutParams();
        int lineCount = contentView.getLineCount();
        NeoLog.info("ldd","lineCount="+lineCount+" contentView="+contentView.getText().toString());
        int maxLines = contentView.getMaxLines();
        int lineIndex = Math.min(lineCount, maxLines);
        int lineEndEdge = (int) contentView.getLayout().getLineWidth(lineIndex-1);
        int totalWidth = getMeasuredWidth();
        int lineHeight = lineHeight(contentView.getTextSize());
        NeoLog.info("ldd","totalWidth=="+totalWidth+"\n"+"lastLineWidth=="+lineEndEdge+" lineHeight=="+lineHeight);
        // With more than 50dp free after the last line, the user view shares that line (margin =
        // lineHeight × (lineIndex − 1)); otherwise it drops to the line below.
        if((totalWidth - lineEndEdge)>dpToPx(context,50)){
            int targetIndex = lineIndex - 1;
            userParams.topMargin = targetIndex * lineHeight;
        }else{
            userParams.topMargin = lineIndex * lineHeight;
        }

        userView.setLayoutParams(userParams);
        truncateText(contentView);
    }

    private int lineHeight(float textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Height runs from the font's top to its descent, rounded up, using a fresh Paint with
        // only the text size set.
        return (int) Math.ceil(fontMetrics.descent - fontMetrics.top);
    }

    private void truncateText(TextView tvText) {
        if(tvText == null){
            return;
        }
        String text = tvText.getText().toString().trim();
        int maxLine = tvText.getMaxLines();
        float width = tvText.getPaint().measureText(text);
        // Compares against this layout's measured width, not the TextView's own width.
        float tvWidth =getMeasuredWidth();
        NeoLog.info("ldd", "maxLine=="+maxLine+" content="+text);
        NeoLog.info("ldd", "width=="+width+" tvWidth="+tvWidth);
        // Allows 0.8 of the last line, e.g. maxLines 2 gives 1.8; text measured as one line at 3.0
        // widths with 90 chars keeps 90 × 1.8 / 3.0 = 54 chars plus the ellipsis.
        double v = maxLine - 1 + 0.8;
        if(width/tvWidth>v){
            float i1 = width / tvWidth;
            int i2 = (int) (text.length() * (v / i1));
            String truncatedText = text.substring(0, i2) + "...";
            tvText.setText(truncatedText);
        }
    }

    /**
     * Adding 0.5 before the cast rounds to nearest, e.g. 50dp at density 3 gives 150.
     */
    private int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

}
