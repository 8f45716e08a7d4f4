/*
 * Lets the user pick one of two feed list display modes and saves the choice when the finish
 * button is pressed. onCreate loads the stored mode from Settings into displayMode. A tap on
 * either option row rewrites displayMode and redraws the selection marks through refreshSelection.
 * Nothing is stored until onNextClick, which writes Settings and broadcasts only when the pending
 * mode differs from the stored one, then closes the screen.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.Settings;
import cn.dradaria.neoshare.umeng.UmengEventTracker;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ShowWaySettingActivity extends AbstractActivity implements View.OnClickListener{

    /**
     * Option rows whose clicks set displayMode to 1 or 2; each row holds its own selection
     * ImageView.
     */
    private View firstShowWayView;
    private View secondShowWayView;

    private ImageView firstShowWaySelect;
    private ImageView secondShowWaySelect;

    private TextView finishButton;

    /**
     * Pending choice, 1 or 2 as tested in refreshSelection. It reaches Settings only in
     * onNextClick, so a value picked here is not saved unless the finish button is pressed.
     */
    private int displayMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        initTitleBar();
        setContentView(R.layout.show_way_setting);
        initViews();
        // The stored mode is read after initViews because refreshSelection draws into the
        // ImageViews that initViews looks up.
        displayMode = Settings.INSTANCE.getFeedListDisplayMode();
        refreshSelection();
        ActivityInfo.endTraceActivity(getClass().getName());
	}

    /**
     * Marks exactly one of the two option images as selected and reports an analytics event for
     * the mode shown, including on the first call from onCreate. Any value other than 1 or 2
     * leaves both images as they were and sends no event.
     */
    private void refreshSelection() {
        if(displayMode == 1) {
        	UmengEventTracker.SettingEvents.followViewGrid();
            firstShowWaySelect.setSelected(true);
            secondShowWaySelect.setSelected(false);
        } else if(displayMode == 2) {
        	UmengEventTracker.SettingEvents.followViewCard();
            firstShowWaySelect.setSelected(false);
            secondShowWaySelect.setSelected(true);
        }
    }
    private void initTitleBar() {
        showBackView();
        setTitleText(R.string.firstpage_show_way);
    }

    private void initViews() {
        firstShowWayView = this.findViewById(R.id.first_show_way);
        firstShowWayView.setOnClickListener(this);
        // The selection image is searched for within its row's own subtree, not the whole layout.
        firstShowWaySelect = (ImageView) firstShowWayView.findViewById(R.id.first_show_way_select);

        secondShowWayView = this.findViewById(R.id.second_show_way);
        secondShowWayView.setOnClickListener(this);
        secondShowWaySelect = (ImageView) secondShowWayView.findViewById(R.id.second_show_way_select);

        finishButton = (TextView)this.findViewById(R.id.tv_show_way_setting_finish);
        finishButton.setOnClickListener(this);
    }

    @Override
    protected void onNextClick() {
    	Intent intent = new Intent();
    	if(displayMode != Settings.INSTANCE.getFeedListDisplayMode()) {
        	Settings.INSTANCE.setFeedListDisplayMode(displayMode);
        	intent.setAction("feedlist_display_mode_changed");
        	sendBroadcast(intent);
        }

    	// The screen closes whether or not the mode changed.
    	this.finish();
    }

    @Override
    public void onClick(View v) {
    	// The click is recorded before it is dispatched on the view id.
    	CrashTrail.getInstance().onClickEventEnter(v,this);
        switch (v.getId()) {
        case R.id.first_show_way:
            displayMode = 1;
            refreshSelection();
            break;
        case R.id.second_show_way:
            displayMode = 2;
            refreshSelection();
            break;
        // The finish button goes through the same path as onNextClick.
        case R.id.tv_show_way_setting_finish:
            onNextClick();
            break;
        default:
            break;
        }

    }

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
    	ActivityInfo.resumeActivity(getClass().getName(), getClass()
				.getName());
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
