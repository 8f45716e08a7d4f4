/*
 * Header for a user's event awards. updateAwards writes the count text and shows two buttons, one
 * opening the contest list and one the active topic list, only when there are no awards and the
 * caller allows it.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.circle.view.ActiveTopicListActivity;
import cn.dradaria.neoshare.contest.ContestListActivity;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * Head view showing the award count, with links to contests and topics when there are none.
 */
@Instrumented
public class AchieveEventAwardsHeadView extends LinearLayout implements View
        .OnClickListener {

    private TextView countView;
    private TextView contestButton;
    private TextView topicButton;

    public AchieveEventAwardsHeadView(Context context) {
        super(context);
        initViews();
    }

    public AchieveEventAwardsHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AchieveEventAwardsHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Only the two buttons use this view as their click listener, so onClick receives just those
     * two ids; any other id would fall through with no action.
     */
    private void initViews() {
        inflate(getContext(), R.layout.layout_achieve_event_awards_head_view, this);
        countView = (TextView) findViewById(R.id.tv_count);
        contestButton = (TextView) findViewById(R.id.tv_action_contest);
        topicButton = (TextView) findViewById(R.id.tv_action_topic);
        contestButton.setOnClickListener(this);
        topicButton.setOnClickListener(this);
    }

    /**
     * The two buttons are switched together, so they are always both shown or both hidden.
     */
    public void updateAwards(int count, boolean showAction) {
        countView.setText(getResources().getString(
                R.string.achieve_award_count, count));
        // Both conditions must hold: count 0 with showAction false hides the buttons, and so does
        // count 3 with either flag.
        if (count == 0 && showAction) {
            contestButton.setVisibility(View.VISIBLE);
            topicButton.setVisibility(View.VISIBLE);
        } else {
            contestButton.setVisibility(View.GONE);
            topicButton.setVisibility(View.GONE);
        }
        invalidate();
    }

    @Override
    public void onClick(View view) {
        // The click is reported to CrashTrail before it is handled.
        CrashTrail.getInstance().onClickEventEnter(view, AchieveEventAwardsHeadView.class);
        switch (view.getId()) {
            case R.id.tv_action_contest:
                Intent intentContest = new Intent(getContext(), ContestListActivity.class);
                getContext().startActivity(intentContest);
                break;
            case R.id.tv_action_topic:
                Intent intentTopic = new Intent(getContext(), ActiveTopicListActivity.class);
                getContext().startActivity(intentTopic);
                break;
        }
    }
}
