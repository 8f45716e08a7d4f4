package cn.dradaria.neoshare.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A like button with its count: a heart that is filled when liked. A tap shows the new state and
 * count at once and is then handed to the listener, which sends the like.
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
    private int likeCount;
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
                setLikeCount(likeCount + (liked ? -1 : 1));
                setLikeStatus(!liked);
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
        setText((liked ? "\u2665 " : "\u2661 ") + likeCount);
    }
}
