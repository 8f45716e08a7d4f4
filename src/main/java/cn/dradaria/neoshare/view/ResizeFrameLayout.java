/*
 * Frame layout that forwards every size change to a listener and reads a change in height as the
 * soft keyboard appearing or disappearing. The listener receives the raw sizes first, then one
 * keyboard callback.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ResizeFrameLayout extends FrameLayout{

    public interface OnResizeListener{
        void onKeyboardShown();
        void onKeyboardHidden();
        void onResize(int w, int h, int oldw, int oldh);
    }

    private OnResizeListener resizeListener;

    public ResizeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change reports onResize, then onKeyboardShown if the height shrank and
        // onKeyboardHidden otherwise. That includes the first layout, where oldh is 0, and changes
        // to the width alone.
        if (null != resizeListener){
            resizeListener.onResize(w, h, oldw, oldh);
            if (h < oldh){
                resizeListener.onKeyboardShown();
            } else {
                resizeListener.onKeyboardHidden();
            }
        }
    }

    public void setOnResizeListener(OnResizeListener listener){
        this.resizeListener = listener;
    }
}
