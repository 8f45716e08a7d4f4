/*
 * Shows a placeholder layout while Weibo authorization runs, then reports the outcome by broadcast
 * and finishes. Success sends "weibo_auth_success"; error and cancel both send
 * "weibo_auth_failed", so receivers cannot tell those two apart. onActivityResult passes the
 * matching request's result to the shared manager's SSO handler. The lifecycle overrides add
 * tracing around the framework calls.
 */
package cn.dradaria.neoshare.share;

import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.WeiboAuthManager;
import cn.dradaria.neoshare.utils.WeiboCallbacks;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

@Instrumented
public class WeiboAuthActivity extends AbstractActivity
{
	private final String tag = "WeiboAuthActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ActivityInfo.startTraceActivity(getClass().getName());
		// The base class may already have finished the activity here; returning early skips
		// authorization but still closes the trace started above.
		super.onCreate(savedInstanceState, false);
		if (isFinishing())
		{
			ActivityInfo.endTraceActivity(getClass().getName());
			return;
		}
		setContentView(R.layout.wx_layout);
		// Each callback branch finishes the activity, so it closes as soon as any outcome arrives.
		WeiboAuthManager.getInstance().authorize(this,
				new WeiboCallbacks.AuthCallback()
				{
					@Override
					public void onSuccess(Oauth2AccessToken mAccessToken)
					{
						LogUtil2.logDebugTag(tag, "onAuthorizeSuccess");
						Intent intent = new Intent(
								"weibo_auth_success");
						WeiboAuthActivity.this.sendBroadcast(intent);
						WeiboAuthActivity.this.finish();
					}

					@Override
					public void onError()
					{
						LogUtil2.logDebugTag(tag, "onAuthorizeFail");
						Intent intent = new Intent(
								"weibo_auth_failed");
						WeiboAuthActivity.this.sendBroadcast(intent);
						WeiboAuthActivity.this.finish();
					}

					@Override
					public void onCancel()
					{
						// A cancel is reported exactly like an error, with the same broadcast and
						// log text.
						LogUtil2.logDebugTag(tag, "onAuthorizeFail");
						Intent intent = new Intent(
								"weibo_auth_failed");
						WeiboAuthActivity.this.sendBroadcast(intent);
						WeiboAuthActivity.this.finish();
					}
				});
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for other request codes are handled only by the base class.
		super.onActivityResult(requestCode, resultCode, data);
		// result of the SSO authorization request
		if (requestCode == 32973)
		{
			WeiboAuthManager.getInstance().getSsoHandler()
					.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}

	@Override
	public void onPause()
	{
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume()
	{
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(getClass().getName());
	}

	@Override
	public void onStart()
	{
		ActivityInfo.onStartTrace(getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(getClass().getSimpleName());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
