/*
 * Shows a web page through WebviewActivity and, when the second action button is tapped, logs in
 * with the e-mail and password passed in the launching Intent. onCreate reads the "email" and
 * "psw" extras and clears the WebView cookies. onOprBtnClick2 calls LoginManager, whose listener
 * posts 0 or 1 to resultHandler, so navigation runs on the thread that built that handler. Success
 * stores the account data and opens ProfileInitActivity; failure saves the e-mail and password as
 * credentials and returns to the login screen. The lifecycle overrides wrap the superclass calls
 * in ActivityInfo trace calls.
 */
package cn.dradaria.neoshare.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.view.WebviewActivity;
import cn.dradaria.neoshare.login.model.AccessInfo;
import cn.dradaria.neoshare.login.model.AccountInfo;
import cn.dradaria.neoshare.login.model.EmailCredentials;
import cn.dradaria.neoshare.login.view.NubiaLoginActivity;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class EmailVerifyWebViewActivity extends WebviewActivity {

    String email;
    String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        hideMenuView();
        email = getIntent().getStringExtra("email");
        password = getIntent().getStringExtra("psw");
        LogUtil2.logErrorTag("wangmin", "onCreate email:" + email);
        // The second action button is relabelled with login_string only when the Intent carried an
        // "email" extra; getStringExtra returns null when the extra is absent.
        if (email != null) {
            setOprBtnText2(R.string.login_string);
        }

        registerProfileReceiver();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    // 0: 登录成功，进入资料初始化；1: 登录失败，保存邮箱和密码后回到登录页
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created when the activity object is built, so it uses that thread's
            // looper; startActivity and finish therefore run there, not on the login listener's
            // thread.
            switch (msg.what) {
                case 0:
                    Intent intent = new Intent(EmailVerifyWebViewActivity.this,
                            ProfileInitActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 1:
                    Intent intent2 = new Intent(EmailVerifyWebViewActivity.this,
                            NubiaLoginActivity.class);
                    // The credentials are written to AccountPrefs before the login screen starts,
                    // and the "init" extra is set to true. The values are whatever the launching
                    // Intent supplied, which may be null.
                    intent2.putExtra("init", true);
                    EmailCredentials credentials2 = new EmailCredentials();
                    credentials2.setKey(email);
                    credentials2.setValue(password);
                    AccountPrefs.saveEmailCredentials(XApplication.getContext(), credentials2);
                    startActivity(intent2);
                    finish();
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onOprBtnClick2() {
        // Uses the email and password captured in onCreate. Only onAccountInfo and onError act;
        // onAccessInfo, onCancel and onStart are empty, so those callbacks change nothing.
        LoginManager.getInstance().loginWithAccount(this, email, password,
                new ThirdPartyListener() {

                    @Override
                    public void onAccountInfo(AccountInfo info) {
                        // Any saved e-mail credentials are removed first. Then the account info
                        // and account type 1 are stored and LOGIN_STATUS_CHANGED is broadcast, all
                        // before message 0 triggers the screen change.
                        AccountPrefs.clearEmailCredentials(XApplication.getContext());
                        // 保存登录信息
                        AccountPrefs.saveAccountInfo(XApplication.getContext(), info);
                        AccountPrefs.saveAccountType(XApplication.getContext(), 1);
                        XApplication.getContext().sendBroadcast(
                                new Intent("LOGIN_STATUS_CHANGED"));
                        resultHandler.sendEmptyMessage(0);

                        LogUtil2.logErrorTag("llxie", "login succ  ");
                    }

                    @Override
                    public void onAccessInfo(AccessInfo info) {

                    }

                    @Override
                    public void onError(String arg0) {
                        resultHandler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onStart() {

                    }
                });
    }

    private void registerProfileReceiver() {

        // Wipes every cookie in the app's WebView cookie store; the method name aside, this is all
        // it does.
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void finish() {
        // Overriding finish means both finish calls in resultHandler are also reported to
        // ActivityInfo.finishActivity.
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

    public void onStart(){
        ActivityInfo.onStartTrace(this.getClass().getSimpleName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        // Here the superclass runs before the trace call, the reverse of onPause, where tracing
        // comes first.
        super.onStop();
        ActivityInfo.stopActivity();
    }
}
