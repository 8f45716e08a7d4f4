/*
 * A pass-through screen that rebuilds a label from the intent, either a serialized NeoLabel under
 * "data" or JSON under "datajson", and forwards the same intent to ContestActivity or
 * LabelDetailActivity depending on the label's classify, then finishes. When no label can be built
 * it only logs an error before finishing. Results it receives are relayed unchanged to its own
 * caller through onActivityResult.
 */
package cn.dradaria.neoshare.discovery.label;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.discovery.model.ILabel;
import cn.dradaria.neoshare.discovery.model.NeoLabel;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.Serializable;

@Instrumented
public class NeoLabelSkipActivity extends AbstractActivity {
	
	/**
	 * Set only during onCreate, and null when the intent carries neither usable extra.
	 */
	NeoLabel label;

//-------bonree插桩代码------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState,false);
		
		LogUtil2.logCtError("NeoLabelSkipActivity", "NeoLabelSkipActivity  onCreate");
		
		// If the activity is already finishing after super, forwarding is skipped, but the trace
		// is still closed.
		if ( isFinishing() ) {
			ActivityInfo.endTraceActivity(getClass().getName());
			return;
        }else{
		
		Intent intent = getIntent();
		// The serialized extra takes priority, and the JSON is read only when "data" is absent; a
		// "data" value that is not a NeoLabel makes the cast throw.
		Serializable obj = intent.getSerializableExtra("data");
		if(obj != null){
			label = (NeoLabel)obj;
		}else{
			String jsonStr = intent.getStringExtra("datajson");
			// A missing or empty JSON string leaves label null.
			if(!TextUtils.isEmpty(jsonStr)){
				label = new NeoLabel();
				label.parse(jsonStr);
			}
		}
		
		if(label ==null){
			Log.e("NeoLabelSkipActivity", "Error! NeoLabelSkipActivity data is null!");
		}else{

		
		// A classify other than CONTEST or TAG has no target screen, so nothing is started for
		// it.
		if(label.getClassify() == ILabel.CLASSIFY.CONTEST ){
			// The incoming intent is reused, so the target screen receives the same "data" or
			// "datajson" extras.
			intent.setClass(this,ContestActivity.class);
		}else if(label.getClassify() == ILabel.CLASSIFY.TAG ){
			intent.setClass(this,LabelDetailActivity.class);
		}
		
		if(label.getClassify() == ILabel.CLASSIFY.CONTEST || label.getClassify() == ILabel.CLASSIFY.TAG){
			startActivity(intent);
		}
		}
		// Finishing happens on every path past the isFinishing check, whether or not a label was
		// built or a screen was started.
		finish();
		ActivityInfo.endTraceActivity(getClass().getName());
		}
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,  resultCode,  data);
        // The result code and data are passed through unchanged to whoever started this activity.
        setResult(resultCode,data);
    }

    @Override
    protected void onDestroy() {
    	LogUtil2.logCtError("NeoLabelSkipActivity", "NeoLabelSkipActivity  onDestroy");
    	super.onDestroy();
    }

//-----bonree插桩代码-----------------------
    @Override
    public void finish() {
        // The lifecycle overrides pair each super call with the matching ActivityInfo trace calls,
        // in the same order used by the label list screen.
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
        ActivityInfo.resumeActivity(getClass().getName(),getClass().getName());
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
