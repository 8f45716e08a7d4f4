/*
 * Edit text that, once it holds more than four lines, asks its parent to stop intercepting
 * touches, so that drags reach the text field instead of an enclosing scrolling container.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

public class ScrowViewEditText extends EditText{
    public ScrowViewEditText(Context context) {
        super(context);
    }

    public ScrowViewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrowViewEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The request is repeated on every dispatched event while the line count is over four; the
        // parent must be a ViewGroup.
        if (getLineCount() > 4){
            ViewGroup parentView = (ViewGroup) getParent();
            parentView.requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }
}
