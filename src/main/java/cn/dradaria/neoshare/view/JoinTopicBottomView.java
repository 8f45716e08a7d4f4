package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

/** The bar at the bottom of a topic or contest: one button that joins it (posts a photo to it). */
public class JoinTopicBottomView extends LinearLayout {

    /** Told of a tap on the join button; implement either form. */
    public interface JoinListener {
        default void onJoin() {
        }

        default void onJoinClick() {
            onJoin();
        }
    }

    public interface OnJoinListener extends JoinListener {
    }

    public interface JoinTopicListener extends JoinListener {
    }

    private final TextView joinText;
    private JoinListener listener;

    public JoinTopicBottomView(Context context) {
        this(context, null);
    }

    public JoinTopicBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0x2e, 0x7d, 0x32));
        joinText = new TextView(context);
        joinText.setId(R.id.join_text);
        joinText.setTextColor(Color.WHITE);
        joinText.setText(R.string.action_join_topic);
        int padding = (int) (14 * getResources().getDisplayMetrics().density);
        joinText.setPadding(padding, padding, padding, padding);
        addView(joinText);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onJoinClick();
                }
            }
        });
    }

    public void setJoinListener(JoinListener listener) {
        this.listener = listener;
    }

    public void setOnJoinListener(JoinListener listener) {
        setJoinListener(listener);
    }
}
