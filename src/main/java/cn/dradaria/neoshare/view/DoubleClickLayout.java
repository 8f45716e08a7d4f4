package cn.dradaria.neoshare.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The clickable frame of a title bar button (back, more, publish) around its icon or text. A tap
 * that follows the previous one too quickly is dropped, so a double tap acts only once.
 */
public class DoubleClickLayout extends RelativeLayout {
    private static final long MIN_INTERVAL_MS = 500;

    public interface OnDoubleClickListener {
        void onDoubleClick(View view);
    }

    public DoubleClickLayout(Context context) {
        super(context);
    }

    public DoubleClickLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(final OnDoubleClickListener listener) {
        setOnClickListener(dropQuickRepeats(listener::onDoubleClick));
    }

    /**
     * Passes a tap on to the target unless it follows the previous one that it passed within
     * MIN_INTERVAL_MS: the double-click views' shared rule.
     */
    static OnClickListener dropQuickRepeats(final OnClickListener target) {
        return new OnClickListener() {
            private long lastClick = -MIN_INTERVAL_MS;

            @Override
            public void onClick(View view) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastClick >= MIN_INTERVAL_MS) {
                    lastClick = now;
                    target.onClick(view);
                }
            }
        };
    }
}
