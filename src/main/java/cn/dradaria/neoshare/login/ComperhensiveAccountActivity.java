/*
 * Hosts the binding flow in one activity and switches the R.id.frame_main container between
 * ComperhensivePhoneFragment and ComperhensiveEmailFragment. Both fragments receive the same
 * AccountInfo from the intent, plus the activity's handler, and they report back only by sending
 * it integer message codes. The handler turns each code into an action: show or hide a full-screen
 * progress overlay, swap fragments, return the account to the caller on phone success, or open
 * EmailVerifyActivity on email success. The overlay is added directly to the WindowManager, so it
 * has to be removed through hideProgress.
 */
package cn.dradaria.neoshare.login;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.umeng.EventTracker;
import cn.dradaria.neoshare.umeng.ReYunTracker;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * 
 * 综合页面,用于手机绑定，邮箱绑定时互相切换
 */
@Instrumented
public class ComperhensiveAccountActivity extends AbstractActivity {
    /**
     * Non-null while the overlay is attached to the window manager, which stops showProgress from
     * adding it twice.
     */
    private View progressView;
    private WindowManager windowManager;
    private AccountInfo accountInfo;
    /**
     * Passed only to the phone fragment; the email fragment never receives it.
     */
    private boolean certification = false;//是否来源于认证页面
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.root_framelayout);
        certification = getIntent().getBooleanExtra("certification", false);
		accountInfo = (AccountInfo) getIntent().getParcelableExtra("account_info");// 可能为null
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		showBackView();
        // This title is replaced right away: showPhoneBinding sets binding_mobile_phone, then
        // showPhoneFragment sets bind_phone again, so bind_phone is the one that stays.
        setTitleText(R.string.bind_phone);
        showPhoneBinding();
        ActivityInfo.endTraceActivity(getClass().getName());
    }
    
    /**
     * 配置手机绑定
     */
    public void showPhoneBinding() {
        setTitleText(R.string.binding_mobile_phone);
        showBackView();
        showPhoneFragment();
    }

    private void showPhoneFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putParcelable("account_info", accountInfo);
        args.putBoolean("certification",certification);
        // newInstance receives this activity's handler, so the fragment can send the codes handled
        // below.
        transaction.replace(R.id.frame_main, ComperhensivePhoneFragment.newInstance(handler, args));
        // Each switch is pushed onto the back stack, but onBackPressed finishes the activity
        // anyway.
        transaction.addToBackStack(null);
    	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved, at the cost of this change not being restored.
        transaction.commitAllowingStateLoss();
        setTitleText(R.string.bind_phone);
    }
    
    private void showEmailFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putParcelable("account_info", accountInfo);
        transaction.replace(R.id.frame_main, ComperhensiveEmailFragment.newInstance(handler, args));
        transaction.addToBackStack(null);
    	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commitAllowingStateLoss();
        setTitleText(R.string.bind_email);
    }
    
    private void showProgress() {
        // Further calls while the overlay is up do nothing, so several code-2 messages still
        // produce only one overlay.
        if (progressView == null) {
            progressView = View.inflate(this, R.layout.progress_view, null);
            ImageView progress_bar = (ImageView) progressView.findViewById(R.id.progressView);
            Animation alphaAnimation = AnimationUtils.loadAnimation(XApplication.getContext(),
                            R.anim.anim_rotate);
            progress_bar.startAnimation(alphaAnimation);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.gravity = Gravity.CENTER;
            // -1 is MATCH_PARENT, so the translucent overlay covers the whole window with the
            // spinner centred. It is not marked untouchable, so it takes touches and blocks the
            // form underneath; FLAG_NOT_FOCUSABLE keeps key focus from moving to it.
            params.height = -1;
            params.width = -1;
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.format = PixelFormat.TRANSLUCENT;
            windowManager.addView(progressView, params);
        }
    }

    public synchronized void hideProgress() {
        // When isActivityCommittable() is false the overlay stays, and progressView stays set so a
        // later call can still remove it.
        if (progressView != null && isActivityCommittable()) {
            windowManager.removeView(progressView);
            progressView = null;
        }
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops messages still queued for the handler at the moment the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed() may only pop a fragment off the back stack; the finish() call that
		// follows closes the activity anyway, so Back always leaves this screen.
		super.onBackPressed();
		finish();
	}
    
    /**
     * Codes: 2 shows the overlay and 3 hides it; 4 switches to the phone fragment and 5 to the
     * email fragment; 1 is phone success and 6 is email success. The email fragment sends 2, 3, 4
     * and 6.
     */
    private Handler handler = new Handler(){

    	@Override
    	public void handleMessage(Message msg) {
    		LogUtil2.logInfoTag("email", "SEND_BIND_EMAIL_FAIL:"+msg.what);
    		switch (msg.what) {
			case 2: // 等待绑定结果
				showProgress();
				break;
			case 1: // 手机绑定成功
				hideProgress();
				// Tracking runs only when the account, its user and its access info are all
				// present; the result is returned either way, with account_info possibly null.
				if(accountInfo!=null&&accountInfo.getUser()!=null&&accountInfo.getAccessInfo()!=null){
    					EventTracker.RegisterEvents.trackRegister(getApplicationContext(),accountInfo.getUser().getUserId(),accountInfo.getAccessInfo().getType());
    					ReYunTracker.trackRegisterSuccess(getApplicationContext(),accountInfo.getUser().getUserId());
				   }
				Intent data = new Intent();
				data.putExtra("account_info", accountInfo);
				setResult(RESULT_OK, data);
				finish();
				break;
			case 5: // 切换到邮箱绑定
				showEmailFragment();
				break;
			case 3: // 隐藏圈圈
				hideProgress();
				break;
			case 6: // 邮箱绑定成功
				hideProgress();
				Intent intent = new Intent(ComperhensiveAccountActivity.this,EmailVerifyActivity.class);
				// Code 6 must carry a data bundle with "email" and "psw"; both are forwarded to
				// EmailVerifyActivity before this activity closes.
				Bundle bundle = msg.getData();
				intent.putExtra("email",bundle.getString("email"));
				intent.putExtra("psw",bundle.getString("psw"));
				startActivity(intent);
				finish();
				break;
			case 4: // 切换到手机绑定
				showPhoneFragment();
				break;
			default:
				break;
			}
    	}
		
	};

	@Override
    public void finish() {
        super.finish();
        // The finish trace follows super.finish() on every path, including both success cases in
        // the handler.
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
