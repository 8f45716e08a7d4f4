/*
 * Runs a share from any context by starting an invisible activity that hosts a ShareHandler.
 * start() packs a ForwardInfo and target flags into the Intent. The two-argument onCreate shrinks
 * the window to a non-touchable 1x1 pixel and starts the share right away. The handler reports
 * back through onSuccess or onFailure, and both finish the activity. Results for two request codes
 * are passed back to the handler.
 */
package cn.dradaria.neoshare.sharesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.XApplication;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ShareActivity extends AbstractActivity implements ShareCallback {

	private ForwardInfo info;
	private int shareTo;
	private ShareHandler presenter;

	public static void start(ForwardInfo info, int flags) {
		Context context = XApplication.getContext();
		// The application context is used, so FLAG_ACTIVITY_NEW_TASK is required to start an
		// activity from outside an activity.
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra("info", info);
		intent.putExtra("shareTo", flags);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void startWithDefaultTargets(ForwardInfo info) {
		// Only the fifth target flag is set.
		start(info, ShareFlags.buildFlags(false, false, false, false, true));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState, boolean isBaseOnWidth) {
		// Always passes false upward, whatever value of isBaseOnWidth is received.
		super.onCreate(savedInstanceState, false);
		// Not focusable, not touchable and not touch-modal, so input goes to whatever lies beneath
		// this window.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		WindowManager.LayoutParams params = window.getAttributes();
		params.x = 0;
		params.y = 0;
		// A 1x1 window pinned to the bottom-left corner keeps the activity out of sight while the
		// share runs.
		params.height = 1;
		params.width = 1;
		window.setAttributes(params);
		info = getIntent().getParcelableExtra("info");
		// Falls back to 0 when no shareTo extra is present.
		shareTo = getIntent().getIntExtra("shareTo", 0);
		presenter = new ShareHandler(this, info, shareTo, this);
		presenter.share();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request codes whose results are handed to the share handler
		if (requestCode == 10104 || requestCode == 10103) {
			presenter.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSuccess() {
		// Success and failure both just close the invisible activity.
		finish();
	}

	@Override
	public void onFailure() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(this.getClass().getName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(this.getClass().getName());
		super.onCreate(savedInstanceState);
		// This overload only adds tracing calls around the superclass call.
		ActivityInfo.endTraceActivity(this.getClass().getName());
	}

	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(this.getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass()
				.getName());
		super.onResume();
		ActivityInfo.endResumeTrace(this.getClass().getName());
	}

	@Override
	public void onStart() {
		ActivityInfo.onStartTrace(this.getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
