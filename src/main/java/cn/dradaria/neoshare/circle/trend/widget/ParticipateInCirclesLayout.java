/*
 * Inflates the joined-circles section into itself and turns taps on its see-more area into a
 * launch of the full joined-circles list screen. It also creates a CircleDataManager from the same
 * context.
 */
package cn.dradaria.neoshare.circle.trend.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.CircleTrendsParticipateInListActivity;
import cn.dradaria.neoshare.data.CircleDataManager;

/**
 * "参与的圈子"列表入口和视图容器
 */
public class ParticipateInCirclesLayout extends LinearLayout implements
        View.OnClickListener {
    private LinearLayout contentLayout;
    private TextView seeMoreText;
    private View seeMoreWrapper;
    private CircleDataManager circlesLoader = null;

    public ParticipateInCirclesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ParticipateInCirclesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this view as the root attaches the layout's children directly to it, so
        // the findViewById calls below search that content.
        inflate(context, R.layout.fragment_circle_trends_joined, this);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        seeMoreWrapper = findViewById(R.id.fl_see_more_wrapper);
        // The wrapper and its text share one listener, so a tap on either opens the list.
        seeMoreWrapper.setOnClickListener(this);
        seeMoreText = (TextView) findViewById(R.id.tv_see_more);
        seeMoreText.setOnClickListener(this);
        circlesLoader = new CircleDataManager(context);
    }

    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        switch (viewId) {
            case R.id.fl_see_more_wrapper:
            case R.id.tv_see_more: {
                final Intent intent = new Intent();
                intent.setClass(getContext(),
                        CircleTrendsParticipateInListActivity.class);
                // getContext() need not be an Activity, and starting an activity from a
                // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
            break;
            default: {

            }
            break;
        }

    }

}
