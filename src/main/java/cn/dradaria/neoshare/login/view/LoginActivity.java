/*
 * Shows a full-screen login landing screen with login, register and a "look around" or "later"
 * button, and hands the login flow to a presenter. onCreate starts a worker thread that decodes
 * the background drawable, then inflates the layout, builds the presenter, binds the views and
 * asks the presenter to check for updates. The presenter reports back through showLoading,
 * hideLoading (success, which navigates away) and showLoginError. Results for request codes 10000
 * and 10001 are passed back to the presenter, and the lifecycle overrides report each stage to a
 * tracing agent.
 */
package cn.dradaria.neoshare.login.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.FragmentTabsActivity;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.login.rebuild.RegisterActivity;
import cn.dradaria.neoshare.login.presenter.LoginPresenterImpl;
import cn.dradaria.neoshare.login.presenter.LoginFlowContract.LoginFlowPresenter;
import cn.dradaria.neoshare.login.presenter.LoginFlowContract.LoginFlowView;
import cn.dradaria.neoshare.presentation.PresenterView;
import cn.dradaria.neoshare.umeng.ReYunTracker;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * 登陆界面
 */
@Instrumented
public class LoginActivity extends AbstractActivity implements View.OnClickListener,LoginFlowView {

    TextView loginButton;
    TextView registerButton;
    TextView lookAroundButton;
    private ImageView backgroundView;
    private LoginFlowPresenter presenter;
    private View loadingView;
    private Drawable background;



    /**
     * Read from the "show_look_around" extra; it picks the third button's label and whether
     * leaving opens the main tabs.
     */
    private boolean showLookAround = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState, false);
        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Started before inflation so decoding overlaps layout work; the thread's applyBackground
        // may run before backgroundView is assigned, which the null check in applyBackground
        // absorbs.
        loadBackgroundAsync();
        setContentView(R.layout.login_activity_new);
        // The argument is ignored; this must run before checkUpdate and before any click can reach
        // the presenter.
        setPresenter(null);
        initViews();

        presenter.checkUpdate();


        ReYunTracker.trackLoginRegisterView(getApplicationContext());
        // Second attempt covers the case where the loader thread finished before initViews
        // assigned backgroundView; whichever call runs last with both set shows the image.
        applyBackground();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }


    private void initViews() {
        // Defaults to false when the extra is absent, giving the "later on" label.
        showLookAround = this.getIntent().getBooleanExtra(
                "show_look_around", false);

        backgroundView = (ImageView) findViewById(R.id.iv_login_new_bg);

        loginButton = (TextView) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);

        registerButton = (TextView) findViewById(R.id.register_btn);
        registerButton.setOnClickListener(this);

        lookAroundButton = (TextView) findViewById(R.id.look_around_btn);
        if(showLookAround){
            lookAroundButton.setText(R.string.look_around);
        }else{
            lookAroundButton.setText(R.string.later_on);
        }
        lookAroundButton.setOnClickListener(this);
        loadingView = findViewById(R.id.loading);


    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.login_btn:
                // Passes false here, while the no-data result path in onActivityResult passes
                // true.
                presenter.openLogin(false);
                break;
            case R.id.register_btn:
                openRegister();
                break;
            case R.id.look_around_btn:
                openLookAround();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping the drawable means a loader callback that lands after this finds null and
        // leaves the view alone.
        background = null;
        super.onDestroy();
        presenter.onUpdate();
        if (loadingView != null) {
            loadingView.clearAnimation();
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        NeoLog.info("LoginActivity", "onActivityResult requestCode=" + requestCode + ";resultCode="
                + resultCode);
        switch (requestCode) {
            // Handled by request code only; resultCode is logged but not checked.
            case 10000:
                presenter.requestSystemAccount(this, true);
                break;
            case 10001:
                if (data != null) {
                    // The chosen user id comes in the "result" extra, or -1 when that extra is
                    // missing.
                    int userId = data.getIntExtra("result", -1);
                    presenter.handleAccountChoice(userId);
                } else {
                    // With no data, for example when the chooser is dismissed, the flow falls back
                    // to the regular login.
                    presenter.openLogin(true);
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void showLoading(boolean show) {
        // findViewById returns null if the layout has no loading view, so both show and hide
        // become no-ops then.
        if(loadingView != null){
            if(show) {
                loadingView.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.comment_sending);
                loadingView.startAnimation(animation);
            }else{
                loadingView.clearAnimation();
                loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean isAttached() {
        // True until finish() has been called; applyBackground uses it to skip updating a closing
        // screen.
        return !this.isFinishing();
    }

    @Override
    public void setPresenter(PresenterView view) {
        presenter = new LoginPresenterImpl(this, this.getIntent());
        presenter.onReset();
    }


    /**
     * Serves as the login-success callback: a target intent from the presenter wins, otherwise the
     * main tabs open.
     */
    @Override
    public void hideLoading() {
        NeoLog.info("LoginActivity", "loginSuccess");
        // 退出登陆界面,进入主界面
        // 如果被拦截，进入拦截指向的页面，否则默认跳转
        Intent intent = presenter.handleComingIntent();
        if(intent == null){
            intent = new Intent(this, FragmentTabsActivity.class);
            PackageManager pm = XApplication.getContext().getPackageManager();
            // Other activities are cleared only when the tabs activity actually resolves, so the
            // app is not left without a screen to show.
            if(pm.resolveActivity(intent, 0) != null) {
                ActivityStack.getInstance().finishAllActivities();
            }
            // NEW_TASK is added only on the default path, not to an intent supplied by the
            // presenter.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
        finish();
    }


    @Override
    public void showLoginError() {
        // Login errors are not shown here; control passes to the account client's alternative
        // login paths.
        XApplication.getAccountFullClient().loginBySystemAccountOrOhterWays(this);
    }

    private void openLookAround() {
        UmengEventTracker.HaveALookEvents.haveALookClick();
        ReYunTracker.trackLaterOnClick(getApplicationContext());
        // When not in look-around mode the screen just closes, returning to whatever lies beneath
        // it.
        if(showLookAround){
            startActivity(new Intent(this, FragmentTabsActivity.class));
        }
        finish();
    }


    private void openRegister() {
        UmengEventTracker.RegisterEvents.clickRegister();

        // This screen stays open, so back from registration returns here.
        startActivity(new Intent(this, RegisterActivity.class));
    }



    private void loadBackgroundAsync(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The theme-aware getDrawable overload exists only from API 21; older devices use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    background = getResources().getDrawable(R.drawable.login_bg, LoginActivity.this.getTheme());
                } else {
                    background = getResources().getDrawable(R.drawable.login_bg);
                }
                applyBackground();
            }
        }).start();
    }


    private void applyBackground() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the update if the screen is finishing, the view is not yet bound, or the
                // drawable is missing or was released in onDestroy.
                if(isAttached() && backgroundView != null && background != null){
                    backgroundView.setImageDrawable(background);
                }
            }
        });
    }

    /**
     * These lifecycle overrides wrap the framework calls with matching start, end and stop reports
     * to the tracing agent, keyed by class name.
     */
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
    }

    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
