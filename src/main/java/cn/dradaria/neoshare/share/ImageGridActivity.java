/*
 * Lets the user pick a media item from a grid built by BaseImageSelectionActivity and returns that
 * item's file path to the caller. initContent supplies the flags the base class reads, and
 * onCreate adjusts the adapter once the base setup has run. The first item passed to
 * onMediaSelected sets RESULT_OK with the path and closes the activity. Each lifecycle override
 * wraps its super call with ActivityInfo calls.
 */
package cn.dradaria.neoshare.share;

import android.content.Intent;
import android.os.Bundle;

import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class ImageGridActivity extends BaseImageSelectionActivity {

	private static final String TAG = ImageGridActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
		// This runs after super.onCreate so the adapter already exists; the header count and the
		// data are refreshed so the grid redraws under mode 0.
		adapter.setSelectionMode(0);
		adapter.updateHeaderCount(); 
		adapter.notifyDataSetChanged(); 
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	@Override
	protected void initContent() {
		selectionType = 1;
		multiChoice = true;
	}

	@Override
	protected void onMediaSelected(int position, int from, long id, String filePath) {
		super.onMediaSelected(position, from, id, filePath);
		setTitleText2(filePath);
	}

    /**
     * The path goes back under the "selected_backgroud_path" extra, which the caller reads in
     * onActivityResult.
     */
    private void setTitleText2(String filePath) {
        NeoLog.debug(TAG, "backToSettingActivity: path = " + filePath);
        Intent data = new Intent();
        data.putExtra("selected_backgroud_path", filePath);
        setResult(RESULT_OK, data);
        finish();
    }

	@Override
	public void finish() {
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
