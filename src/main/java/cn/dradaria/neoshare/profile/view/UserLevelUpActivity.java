/*
 * Shows a popup screen with a level badge chosen from the level passed in the launching intent,
 * plus a close image that finishes the activity. onCreate reads the level string first, then
 * initViews maps it through getLevelDrawable to one of eight badge drawables. The order matters
 * because the mapping reads the level field. The lifecycle overrides add tracing hooks around the
 * framework calls.
 */
package cn.dradaria.neoshare.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.dradaria.neoshare.BaseFragmentActivity;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.R;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class UserLevelUpActivity extends BaseFragmentActivity {

    /**
     * Level as a decimal string from the intent's "level" extra; it stays null when there is no
     * intent.
     */
    private String level;

    /**
     * Badge images indexed by getLevelDrawable; with four levels per entry, eight entries cover
     * levels 1 to 32.
     */
    private static final int[] levelDrawables =
            {R.drawable.lv1, R.drawable.lv2, R.drawable.lv3, R.drawable.lv4, R.drawable.lv5,
                    R.drawable.lv6, R.drawable.lv7, R.drawable.lv8};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	ActivityInfo.startTraceActivity(getClass().getName());
    	LogUtil2.logErrorTag("credit", "UserLevelUpActivity");
        super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, because window features must be
		// set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.user_point_pop);
        readLevelFromIntent();
        initViews();
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    private void readLevelFromIntent() {
        Intent intent = this.getIntent();
        if (intent != null) {
            level = intent.getStringExtra("level");
        }
    }

    private void initViews() {
        // The close image finishes the activity; no result is returned to the caller.
        ImageView iv = (ImageView) this.findViewById(R.id.cancel_view);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The class is passed instead of this, since this here refers to the anonymous
            	// listener.
            	CrashTrail.getInstance().onClickEventEnter(v,UserLevelUpActivity.class);
                finish();
            }
        });
        ImageView levelView = (ImageView) this.findViewById(R.id.lv_view);
        levelView.setImageResource(getLevelDrawable(level));
    }

    /**
     * Integer division truncates toward zero. For example, "6" gives 5/4 = 1 (lv2), "1" to "4"
     * give 0, "0" gives -1/4 = 0, "33" gives 8 and "-5" gives -6/4 = -1. Indexes outside 0 to 7
     * fall back to the first drawable.
     */
    private int getLevelDrawable(String level) {
        // every four levels share one badge drawable
        int id = (Integer.parseInt(level) - 1) / 4;
        LogUtil2.logErrorTag("lvtag", "lv id = " + id);
        // Both range checks are needed: the index can be negative or past the end of the array.
        if (id >= 0 && id < levelDrawables.length) {
            return levelDrawables[id];
        } else {
            return levelDrawables[0];
        }
    }

    @Override
    public void finish() {
    	// The tracing hook runs after the framework has finished the activity.
    	super.finish();
    	ActivityInfo.finishActivity(getClass().getName());
    }
    @Override
    public void onPause() {
    	// onPause reports before super and onStop reports after it, while onResume and onStart
    	// wrap their super calls.
    	ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
    }
    @Override
    public void onResume() {
    	ActivityInfo.resumeActivity(getClass().getName(), getClass()
			.getName());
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
