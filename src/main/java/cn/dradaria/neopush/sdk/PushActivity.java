/*
 * Relays a RECEIVE_MESSAGE intent that arrives as an activity start to this app's own receiver. It
 * rebuilds the broadcast intent, restricted to this package and carrying the same extras, and
 * finds the first matching receiver in this package. That class is instantiated by reflection and
 * its onReceive is called directly; the activity then finishes without showing anything. The other
 * lifecycle overrides only report timing to the ActivityInfo tracing helper around the framework
 * calls.
 */
package cn.dradaria.neopush.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import cn.dradaria.neopush.commons.PushLog;

import java.util.List;

@Instrumented
public class PushActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(this.getClass().getName());
		super.onCreate(savedInstanceState);
		PushLog.infoTag("luzhi","PushActivity oncreate");
		Intent intent = getIntent();
		try {
			PushLog.info("PushMessageHandler onHandleIntent="+getPackageName());
			if(intent != null && "cn.dradaria.neopush.RECEIVE_MESSAGE".equals(intent.getAction())) {
		        Intent recIntent = new Intent("cn.dradaria.neopush.RECEIVE_MESSAGE");
		        recIntent.setPackage(getPackageName()); 
		        recIntent.putExtras(intent);

		        List<ResolveInfo> receivers= getPackageManager().queryBroadcastReceivers(
		        		recIntent, PackageManager.GET_INTENT_FILTERS);
		       
		        android.content.pm.ActivityInfo info = null;
		        if(receivers != null) {
			        for(ResolveInfo ri : receivers) {
			        	  android.content.pm.ActivityInfo i = ri.activityInfo;
			        	  if(i != null && i.packageName.equals(getPackageName())) {
			        		  PushLog.info("PushMessageHandler hasActivityInfo");
			        		  info = i;
			        		  break;
			        	  }
			        }
		        }
		        
		        if(info != null ) {
			        // The class named in the manifest is created with its no-argument constructor
			        // and must be a PushMessageReceiver. Any failure, such as a cast or
			        // instantiation error, is only logged, and the activity still finishes.
			        PushMessageReceiver receiver = (PushMessageReceiver)(Class.forName(info.name).newInstance());
				    receiver.onReceive(getApplicationContext(), recIntent);
		        }
			}
		}catch(Exception e) {
			PushLog.info("PushMessageHandler onHandleIntent="+e.getMessage());
		}
		
		// finish runs on every path, so the activity never stays on screen.
		finish();
		ActivityInfo.endTraceActivity(this.getClass().getName());
	}

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(this.getClass().getName());
	}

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
