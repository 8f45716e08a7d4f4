package cn.dradaria.neoshare.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A shaped image that acts once on a double tap: a tap that follows the previous one too quickly
 * is dropped.
 */
public class DoubleClickShapeImageView extends ShapeImageView {
    private static final long MIN_INTERVAL_MS = 500;

    public interface OnViewClickListener {
        void onViewClick(View v);
    }

    private long lastClick = -MIN_INTERVAL_MS;

    public DoubleClickShapeImageView(Context context) {
        super(context);
    }

    public DoubleClickShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(final OnViewClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastClick >= MIN_INTERVAL_MS) {
                    lastClick = now;
                    listener.onViewClick(view);
                }
            }
        });
    }
}
