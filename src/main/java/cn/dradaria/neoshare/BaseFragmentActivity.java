/*
 * Common base for fragment activities that pins the font scale and tracks whether fragment
 * transactions may still be committed. It also counts started activities across every subclass to
 * tell when the app as a whole enters the foreground or background. The committable flag is true
 * after create, restart and resume, and false after pause and state save; Committable and
 * onBackPressed read it. Entering the foreground starts the push heartbeat service. Entering the
 * background stops it and requests an unread-message update.
 */
package cn.dradaria.neoshare;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import cn.dradaria.neoshare.constants.BuildConfig;
import cn.dradaria.neoshare.message.data.MessageDataManager;
import cn.dradaria.neoshare.presentation.Committable;
import cn.dradaria.neoshare.service.push.PushHeartBeatService;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.utils.UserPointsManager;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class BaseFragmentActivity extends FragmentActivity implements Committable {
    protected Context mContext;

    protected Context getContext() {
        return mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        mCommittable = true;
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = 1;// 这里设定的是固定值，也就是说设置APP的字体大小不会随系统字体大小变化而变化
        getResources().updateConfiguration(configuration,
                getResources().getDisplayMetrics());
        mContext = this;
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        mCommittable = false;
        super.onPause();
        // Skipped only when debugFlag and preset are both true; debugFlag true with preset false
        // still reports.
        if (!BuildConfig.debugFlag || !BuildConfig.preset) {
           UmengEventTracker.reportPause(this);
        }
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName(), this.getClass().getName());
        mCommittable = true;
        super.onResume();
        if (!BuildConfig.debugFlag || !BuildConfig.preset) {
            UmengEventTracker.reportResume(this);
        }
     ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    /**
     * Static, so it is shared by every instance of every subclass. It counts activities between
     * onStart and onStop.
     */
    private static int startedActivityCount = 0;

    @Override
    protected void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getName());
        super.onStart();
        startedActivityCount++;
        // Only the 0-to-1 step means the app came forward. Going from A to B starts B (count 2)
        // before A stops (back to 1), so in-app navigation never triggers it.
        if (1 == startedActivityCount) {
            applicationEnterForeground();
        }
        if (!BuildConfig.debugFlag || !BuildConfig.preset) {
            UserPointsManager.getInstance().scheduleLoginCheck();
        }
     ActivityInfo.endStartTrace(this.getClass().getName());
    }

    @Override
    protected void onStop() {
        ActivityInfo.stopActivity();
        startedActivityCount--;
        // Hits zero only when the last started activity stops, e.g. Home from a single screen
        // takes 1 to 0.
        if (startedActivityCount == 0) {
            applicationEnterBackground();
        }
        super.onStop();
    }

    private volatile boolean mCommittable = true;

    @Override
    protected void onRestart() {
        mCommittable = true;
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Fragment transactions committed after state is saved are rejected, so the flag drops
        // before super saves.
        mCommittable = false;
        super.onSaveInstanceState(outState);
    }

    public void applicationEnterBackground() {
        MessageDataManager.requestUnreadUpdate(false);
        stopService(new Intent(this, PushHeartBeatService.class));
    }

    public void applicationEnterForeground() {
        startService(new Intent(this, PushHeartBeatService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected boolean isActivityCommittable() {
        return mCommittable;
    }

    @Override
    public boolean isCommittable() {
        return isActivityCommittable();
    }

    @Override
    public void onBackPressed() {
        // Once state may be saved, the default back handling is bypassed and the activity ends
        // through ActivityCompat.finishAfterTransition instead.
        if (isActivityCommittable()) {
            super.onBackPressed();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }
}
