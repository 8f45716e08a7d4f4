package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A picture button (the photo editor's entry) that acts once for a double tap: a tap that follows the previous one too quickly is
 * dropped.
 */
public class DoubleClickImageView extends ImageView {
    public interface OnDoubleClickListener {
        void onDoubleClick(View view);
    }

    public DoubleClickImageView(Context context) {
        super(context);
    }

    public DoubleClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(final OnDoubleClickListener listener) {
        setOnClickListener(DoubleClickLayout.dropQuickRepeats(listener::onDoubleClick));
    }
}
