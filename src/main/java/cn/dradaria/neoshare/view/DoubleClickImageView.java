package cn.dradaria.neoshare.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A picture button (the photo editor's entry) that acts once for a double tap: a tap that follows the previous one too quickly is
 * dropped.
 */
public class DoubleClickImageView extends ImageView {
    private static final long MIN_INTERVAL_MS = 500;

    public interface OnDoubleClickListener {
        void onDoubleClick(View view);
    }

    private long lastClick = -MIN_INTERVAL_MS;

    public DoubleClickImageView(Context context) {
        super(context);
    }

    public DoubleClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(final OnDoubleClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastClick >= MIN_INTERVAL_MS) {
                    lastClick = now;
                    listener.onDoubleClick(view);
                }
            }
        });
    }
}
