/*
 * Compound view that inflates a fixed layout into itself and offers setters for two text slots, an
 * icon above the first slot, and an action label that can be hidden.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

/**
 * Board showing two parameters and an action label.
 */
public class AchieveBoardView extends LinearLayout {

    private LinearLayout container;
    private TextView param1View;
    private TextView param2View;
    private TextView actionView;

    public AchieveBoardView(Context context) {
        super(context);
        initViews();
    }

    public AchieveBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AchieveBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Every constructor calls this, so all four view fields are set before any setter runs; the
     * layout is attached to this view as its root.
     */
    private void initViews() {
        inflate(getContext(), R.layout.layout_achieve, this);
        container = (LinearLayout) findViewById(R.id.ll);
        param1View = (TextView) findViewById(R.id.tv_param_1);
        param2View = (TextView) findViewById(R.id.tv_param_2);
        actionView = (TextView) findViewById(R.id.tv_action);
    }

    /**
     * Only the inner container gets padding, and its left and right padding are always set to
     * zero.
     */
    public void setContentPadding(int topPadding, int bottomPadding) {
        container.setPadding(0, topPadding, 0, bottomPadding);
    }

    public void setParam1View(String text) {
        param1View.setText(text);
    }

    public void setParam1View(Drawable drawable) {
        // The drawable goes in the top position at its intrinsic size, and the other three sides
        // are cleared to null.
        param1View.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    public void setParam2View(String text) {
        param2View.setText(text);
    }

    public void setActionView(String text) {
        actionView.setText(text);
    }

    /**
     * GONE frees the label's space; no method here makes it visible again.
     */
    public void hideActionView() {
        actionView.setVisibility(View.GONE);
    }

}
