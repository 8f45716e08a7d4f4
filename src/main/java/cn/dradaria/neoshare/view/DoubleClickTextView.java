package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A text button (login, withdraw) that acts once for a double tap: a tap that follows the previous one too quickly is
 * dropped.
 */
public class DoubleClickTextView extends TextView {
    public interface DoubleClickListener {
        void onDoubleClick(View view);
    }

    public DoubleClickTextView(Context context) {
        super(context);
    }

    public DoubleClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener(final DoubleClickListener listener) {
        setOnClickListener(DoubleClickLayout.dropQuickRepeats(listener::onDoubleClick));
    }
}
