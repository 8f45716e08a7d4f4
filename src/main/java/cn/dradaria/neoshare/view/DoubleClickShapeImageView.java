package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A shaped image that acts once on a double tap: a tap that follows the previous one too quickly
 * is dropped.
 */
public class DoubleClickShapeImageView extends ShapeImageView {
    public interface OnViewClickListener {
        void onViewClick(View v);
    }

    public DoubleClickShapeImageView(Context context) {
        super(context);
    }

    public DoubleClickShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(final OnViewClickListener listener) {
        setOnClickListener(DoubleClickLayout.dropQuickRepeats(listener::onViewClick));
    }
}
