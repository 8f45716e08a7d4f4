/*
 * Hosts the password recovery flow in one frame and swaps child fragments in and out. Every child
 * fragment receives a single message handler. Fragments post integer codes to that handler to
 * switch between the phone and email recovery screens, open the reset screen with a code and phone
 * number, show or hide a full-screen progress overlay, or leave for login, email verification or
 * the main tabs. The overlay is added directly to the window manager and tracked in progressView,
 * so show and hide calls must pair up. onDestroy tries to remove the overlay before pending
 * messages are dropped.
 */
package cn.dradaria.neoshare.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ForgetPswActivity extends AbstractActivity {

	private WindowManager windowManager;
	private View progressView;
	/**
	 * Created during construction with the no-argument constructor, so it runs on the main looper.
	 * Each case swaps the content fragment, toggles the overlay, or leaves this screen. Codes not
	 * listed are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				showFindPswPhoneFragment();
				break;
			case 8:
				goToLogin();
				break;
			case 7:
				// msg.obj must be an AccountInfo; any other object throws ClassCastException here.
				onLoginSuccess((AccountInfo) msg.obj);
				break;
			case 1:// 跳转到通过邮箱找回密码页面
				showFindPswEmailFragment();
				break;
			case 4:
				showProgress();
				break;
			case 5:
				hideProgress();
				break;
			case 3:
				hideProgress();
				// The sender must attach data with code and phone keys. A missing key passes null
				// to ResetPswFragment.newInstance.
				Bundle bundle = msg.getData();
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.replace(R.id.frame_main, ResetPswFragment.newInstance(
						bundle.getString("code"), bundle.getString("phone"),
						handler));
				ft.addToBackStack(null);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Commits only while ActivityStack still lists this activity. It allows state
				// loss, so a commit after onSaveInstanceState does not throw.
				if (ActivityStack.getInstance().containsActivity(
						ForgetPswActivity.this)) {
					ft.commitAllowingStateLoss();
				}
				setTitleText(R.string.reset_psw);
				break;
			case 6:
				Intent intent = new Intent(ForgetPswActivity.this,
						EmailVerifyActivity.class);
				intent.putExtra("email", msg.getData().getString(
						"email"));
				startActivity(intent);
				// Closing here means back from the email verification screen does not return to
				// this flow.
				finish();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(this.getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_framelayout);
		// Must be set before any show message arrives, because showProgress adds the overlay
		// through it.
		windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		initView();
		ActivityInfo.endTraceActivity(this.getClass().getName());
	}

	private void initView() {
		showBackView();
		// The phone screen is always the first screen and goes on the back stack like every later
		// screen.
		showFindPswPhoneFragment();
	}

	@Override
	protected void onDestroy() {
		// Tries to remove the overlay, then drops queued messages so no pending fragment switch or
		// overlay change runs after destruction.
		hideProgress();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void goToLogin() {
		hideProgress();
		startActivity(new Intent(ForgetPswActivity.this, NubiaLoginActivity.class));
		finish();
	}

	private void onLoginSuccess(AccountInfo accountInfo) {
		hideProgress();
		// Clears the stored account before saving the new one, and records login type 1. The
		// broadcast tells other receivers that the login state changed.
		AccountPrefs.clearAccountInfo(XApplication.getContext());
		AccountPrefs.saveAccountInfo(XApplication.getContext(), accountInfo);
		AccountPrefs.setLoginType(XApplication.getContext(),
				1);
		XApplication.getContext().sendBroadcast(
				new Intent("LOGIN_STATUS_CHANGED"));
		startActivity(new Intent(ForgetPswActivity.this,
				FragmentTabsActivity.class));
		// Asks ActivityStack to finish the login activities it tracks, then closes this one as
		// well.
		ActivityStack.getInstance().finishLoginActivities();
		finish();
	}
	/**
	 * 验证手机号码界面
	 */
	private void showFindPswPhoneFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frame_main, FindPswPhoneFragment.newInstance(handler));
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// The transaction is built but only committed when the base class isCommittable allows it;
		// otherwise the screen stays as it is.
		if (isCommittable()) {
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * 找回密码界面
	 */
	private void showFindPswEmailFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frame_main, FindPswEmailFragment.newInstance(handler));
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		if (isCommittable()) {
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * 显示菊花进度条
	 */
	private void showProgress() {
		// Guards against a second overlay. progressView stays non-null until hideProgress removes
		// it, so repeated show messages add only one view.
		if (progressView == null && isActivityCommittable() && !isFinishing()) {
			progressView = View.inflate(ForgetPswActivity.this,
					R.layout.progress_view, null);
			ImageView imageView = (ImageView) progressView
					.findViewById(R.id.progressView);
			imageView.startAnimation(AnimationUtils.loadAnimation(
					XApplication.getContext(), R.anim.anim_rotate));

			LayoutParams params = new LayoutParams();
			params.gravity = Gravity.CENTER;
			params.height = LayoutParams.MATCH_PARENT;
			params.width = LayoutParams.MATCH_PARENT;
			// Not focusable, so key input is not taken by the overlay. The layout flags let it
			// cover the full screen, and the translucent format lets the page show through around
			// the spinner.
			params.flags = LayoutParams.FLAG_NOT_FOCUSABLE
					| LayoutParams.FLAG_KEEP_SCREEN_ON
					| LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			params.format = PixelFormat.TRANSLUCENT;
			windowManager.addView(progressView, params);
		}
	}

	/**
	 * 隐藏菊花进度条
	 */
	public synchronized void hideProgress() {
		// Removes the view and nulls the field, so a later showProgress can add a fresh overlay.
		// With no overlay it does nothing.
		if (progressView != null && isActivityCommittable() && !isFinishing()) {
			windowManager.removeView(progressView);
			progressView = null;
		}
	}

	@Override
	public void onBackPressed() {
		// super pops one fragment off the back stack, but the finish right after closes the whole
		// activity, so one back press always leaves the flow.
		super.onBackPressed();
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Reports the finish to ActivityInfo after the platform finish has run.
		ActivityInfo.finishActivity(this.getClass().getName());
	}
	@Override
	public void onPause() {
		// This and the following lifecycle overrides only wrap the super call with ActivityInfo
		// timing reports.
		ActivityInfo.pauseActivity(this.getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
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
