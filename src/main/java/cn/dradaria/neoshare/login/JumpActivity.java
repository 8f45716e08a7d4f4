/*
 * Routes an incoming launch by login state and always closes itself without showing a layout. A
 * logged-in user is sent to the web page named by the url query parameter of a view intent. Anyone
 * else goes to LoginActivity with a copy of the original intent. The remaining overrides only
 * report lifecycle timing to ActivityInfo.
 */
package cn.dradaria.neoshare.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.dradaria.neoshare.BaseFragmentActivity;
import cn.dradaria.neoshare.login.view.LoginActivity;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.web.H5WebActivity;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * 根据登录状态跳转到登陆页面或H5页面
 *
 */
@Instrumented
public class JumpActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        routeByLoginState();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    private void routeByLoginState() {


        NeoLog.i("JumpActivity","JumpActivity onCreateImp");
        if (AccountPrefs.isLoggedIn(getContext())) {
            openH5Url();
        } else {
            if (getIntent() != null) {
                // Cloning keeps the original action, data and extras, so LoginActivity receives
                // the same link. Only the target class changes, and from_jump_activity marks where
                // the launch came from.
                Intent intent = (Intent) getIntent().clone();
                intent.setClass(getContext(), LoginActivity.class);
                intent.putExtra("from_jump_activity", true);
                startActivity(intent);
            }
            // Finishes even when there was no intent to forward.
            finish();
        }
    }

    private void openH5Url() {
        // Only ACTION_VIEW launches carry a link. For example, data whose query is url=abc gives
        // abc. Without the parameter or data nothing opens, but this activity still finishes.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String h5Url = uri.getQueryParameter("url");
                NeoLog.d("JumpActivity", "h5Url: " + h5Url);
                if (h5Url != null) {
                    H5WebActivity.start(mContext, h5Url, true);
                }
            }
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }
	/**
	 * Lifecycle overrides here only report timing to ActivityInfo around the super call.
	 */
	@Override
	public void onPause() {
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
