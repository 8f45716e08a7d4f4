package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A like button with its count: a heart that is filled when liked, and no number until its caller
 * gives a count. A tap is handed to the listener, which sends the like and then sets the new state
 * and count (a caller that declines leaves the button as it was).
 */
public class LikeView extends TextView {

    public interface OnLikeClickListener {
        default void onLike(View view) {
        }

        default void onLikeClick(View view) {
            onLike(view);
        }
    }

    private boolean liked;
    private int likeCount = -1;
    private OnLikeClickListener listener;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLikeClick(LikeView.this);
                }
            }
        });
        render();
    }

    public void setOnLikeClickListener(OnLikeClickListener listener) {
        this.listener = listener;
    }

    public void setLikeStatus(boolean liked) {
        this.liked = liked;
        render();
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLikeCount(int count) {
        likeCount = Math.max(count, 0);
        render();
    }

    public int getLikeCount() {
        return likeCount;
    }

    private void render() {
        setSelected(liked);
        setTextColor(liked ? Color.rgb(0xe5, 0x39, 0x35) : Color.GRAY);
        setText((liked ? "\u2665" : "\u2661") + (likeCount < 0 ? "" : " " + likeCount));
    }
}
