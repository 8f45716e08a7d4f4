/*
 * Image view that implements Checkable by adding state_checked to its drawable state, so
 * state-list drawables can show the checked look. setChecked refreshes the state only when the
 * value changes. onCreateDrawableState merges the checked flag, and drawableStateChanged redraws
 * the view.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean checked = false;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 改变选择状态
     */
    @Override
    public void setChecked(boolean check) {
        if (check != this.checked) {
            this.checked = check;
            refreshDrawableState();
        }
    }

    /**
     * 判断选择状态
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * 切换选择状态
     */
    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the checked state merged below.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        //根据选择状态改变自身
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws at once so that the new drawable state becomes visible.
        invalidate();
    }
}
