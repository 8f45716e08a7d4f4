/*
 * A linear layout that inflates its content into itself and keeps one text view from it, for
 * setting and toggling a message.
 */
package cn.dradaria.neoshare.feed.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

public class FollowingEmptyView extends LinearLayout {

    private TextView messageView;

    public FollowingEmptyView(Context context) {
        this(context, null);
    }

    public FollowingEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowingEmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_following_empty_view, this);
        messageView = (TextView) findViewById(R.id.tv_following_empty_view);
    }

    public void setText(int resId) {
        messageView.setText(resId);
    }

    /**
     * Only the message text changes visibility; the container keeps its own visibility.
     */
    public void show() {
        messageView.setVisibility(VISIBLE);
    }

    public void hide() {
        messageView.setVisibility(GONE);
    }
}
