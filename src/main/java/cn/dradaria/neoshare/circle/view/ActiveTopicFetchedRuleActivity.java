/*
 * Static screen that shows the fetching-rule layout with a title and a back button and loads no
 * data.
 */
package cn.dradaria.neoshare.circle.view;

import android.os.Bundle;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ActiveTopicFetchedRuleActivity extends AbstractActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The trace is started before super.onCreate and ended after setup, so it covers layout
        // inflation and title setup.
        ActivityInfo.startTraceActivity(getClass().getName());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_of_fetching_topic);
        setTitleText(R.string.fetch_rule);
        showBackView();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    /**
     * The remaining overrides only add ActivityInfo trace calls. Finish and stop are reported
     * after the superclass call, pause before it, and start and resume bracket it.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
