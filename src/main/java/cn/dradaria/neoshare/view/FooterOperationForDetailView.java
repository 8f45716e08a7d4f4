/*
 * Builds a footer bar from feed_detail_footer_operate, with comment, like and share areas. Each
 * area's taps go to this view's onClick, which branches on the clicked view's id and checks for an
 * OperationListener before acting. The comment area is hidden as soon as the layout is inflated.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;

public class FooterOperationForDetailView extends FrameLayout implements
        View.OnClickListener {

    public interface OperationListener {

    }

    private View commentView, likeView, shareView;
    private TextView likeText;
    private OperationListener listener;

    public FooterOperationForDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FooterOperationForDetailView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Shared by both constructors. Inflating with this as root attaches the layout's children
     * directly to this view, so findViewById on this view finds them.
     */
    private void initViews() {
        inflate(getContext(), R.layout.feed_detail_footer_operate, this);
        commentView = findViewById(R.id.comment_view);
        // The comment entry is hidden from the start. It still gets a click listener below, but a
        // GONE view receives no touch events.
        commentView.setVisibility(View.GONE);
        likeView = findViewById(R.id.like_view);
        shareView = findViewById(R.id.share_view);
        likeText = (TextView) findViewById(R.id.like_text);

        commentView.setOnClickListener(this);
        likeView.setOnClickListener(this);
        shareView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case matches an id from the inflated layout, so a renamed view id there must be
        // renamed here too.
        switch (v.getId()) {
            case R.id.comment_view:
                if (listener != null) {
                }
                break;
            case R.id.like_view:
                if (listener != null) {
                }
                break;
            case R.id.share_view:
                if (listener != null) {
                }
                break;
        }
    }
}
