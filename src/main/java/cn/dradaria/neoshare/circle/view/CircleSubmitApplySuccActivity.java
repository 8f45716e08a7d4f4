/*
 * Confirmation screen shown after a circle application has been submitted. The title-bar back
 * click, the system back key and the "look circle square" view all route through openCircleSquare,
 * which starts the main tab intent from SquareIntentFactory.
 */
package cn.dradaria.neoshare.circle.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.sdk.helper.SquareIntentFactory;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * 申请圈子成功页面
 *
 */
@Instrumented
public class CircleSubmitApplySuccActivity extends AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
		initTitleBar();
		setContentView(R.layout.circle_submit_apply_succ);
		initViews();
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	private void initTitleBar() {
		showBackView();
		setTitleText(R.string.submit_apply_succ);
	}

	/**
	 * Back from the title bar opens the square rather than closing this screen.
	 */
	@Override
	protected void onBackClick() {
		openCircleSquare();
	}

	private void initViews() {
		((TextView) findViewById(R.id.look_circle_square)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CrashTrail.getInstance().onClickEventEnter(v, CircleSubmitApplySuccActivity.class);
						openCircleSquare();
					}
				});
	}

	/**
	 * Only starts the activity; this screen does not call finish here.
	 */
	private void openCircleSquare() {
		startActivity(SquareIntentFactory.createMainTabIntent());
	}

	/**
	 * The system back key behaves the same as the title-bar back click and never calls super.
	 */
	@Override
	public void onBackPressed() {
		openCircleSquare();
	}
	
	/**
	 * Lifecycle overrides report to ActivityInfo around the super calls.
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
