/*
 * Base activity that reacts to an "account_block" broadcast for as long as it exists by handing
 * the block to CommonUtils.onAccountBlocked, and reports its lifecycle steps to ActivityInfo. The
 * receiver is registered in onCreate and unregistered in onDestroy, so subclasses that override
 * those must call super to keep the pair balanced.
 */
package cn.dradaria.neoshare;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.dradaria.neoshare.utils.CommonUtils;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class BaseAccountBlockActivity extends Activity {

    private BroadcastReceiver accountBlockReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
        	AppLog.d("zpy","onReceive 1");
            if ("account_block".equals(intent.getAction())) {
                // When the broadcast is sent ordered, abortBroadcast keeps it from reaching
                // further receivers, so the block is handled once rather than by every open
                // activity of this type.
                abortBroadcast();
                CommonUtils.onAccountBlocked(BaseAccountBlockActivity.this);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("account_block");
    	registerReceiver(accountBlockReceiver, intentFilter);
    };
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(accountBlockReceiver);
    }
	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}
	
	@Override
	protected void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		ActivityInfo.resumeActivity(getClass().getName(), getClass().getSimpleName());
		super.onResume();
	}
	
	@Override
    protected void onStop() {
	   super.onStop();
	   ActivityInfo.stopActivity();
    }
    
}
