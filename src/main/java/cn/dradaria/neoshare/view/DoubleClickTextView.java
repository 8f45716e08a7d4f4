package cn.dradaria.neoshare.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text button (login, withdraw) that acts once for a double tap: a tap that follows the previous one too quickly is
 * dropped.
 */
public class DoubleClickTextView extends TextView {
    private static final long MIN_INTERVAL_MS = 500;

    public interface DoubleClickListener {
        void onDoubleClick(View view);
    }

    private long lastClick = -MIN_INTERVAL_MS;

    public DoubleClickTextView(Context context) {
        super(context);
    }

    public DoubleClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(final DoubleClickListener listener) {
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
