package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.discovery.model.NeoLabel;

/**
 * A label chip: a checkable name, whose button carries its {@link NeoLabel} as the tag, with an
 * optional delete mark in the top-right corner. A chip given a click listener is a plain button.
 */
public class LabelView extends FrameLayout {
    private final CheckBox labelButton;
    private final ImageView deleteButton;
    private NeoLabel label;
    private boolean defaultBackground;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public LabelView(Context context) {
        super(context);
        int margin = dp(6);
        labelButton = new CheckBox(context);
        labelButton.setButtonDrawable(null);
        labelButton.setGravity(Gravity.CENTER);
        labelButton.setTextSize(13);
        labelButton.setTextColor(Color.DKGRAY);
        labelButton.setPadding(dp(12), dp(5), dp(12), dp(5));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        params.rightMargin = margin;
        addView(labelButton, params);
        deleteButton = new ImageView(context);
        deleteButton.setImageResource(R.drawable.ic_post_delete);
        deleteButton.setVisibility(GONE);
        addView(deleteButton, new LayoutParams(dp(16), dp(16), Gravity.TOP | Gravity.RIGHT));
        labelButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateBackground();
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
        setDefaultBackground();
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setLabel(NeoLabel label) {
        this.label = label;
        labelButton.setText(label.getName());
        labelButton.setTag(label);
    }

    public NeoLabel getLabel() {
        return label;
    }

    public void setLabelText(int resId) {
        labelButton.setText(resId);
    }

    public void setLabelTextColor(int color) {
        labelButton.setTextColor(color);
    }

    /** The chip's background follows its checked state. */
    public void setDefaultBackground() {
        defaultBackground = true;
        updateBackground();
    }

    public void setLabelBackground(int resId) {
        defaultBackground = false;
        labelButton.setBackgroundResource(resId);
    }

    private void updateBackground() {
        if (defaultBackground) {
            labelButton.setBackgroundResource(labelButton.isChecked() ? R.drawable.label_bg_normal : R.drawable.label_bg_unchecked);
        }
    }

    public void setChecked(boolean checked) {
        labelButton.setChecked(checked);
    }

    public void setShowDelete(boolean show) {
        deleteButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void setOnDeleteListener(OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    public void setLabelCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Touches pass through the name to the chip itself, which is then a button.
        labelButton.setClickable(listener == null);
        super.setOnClickListener(listener);
    }
}
