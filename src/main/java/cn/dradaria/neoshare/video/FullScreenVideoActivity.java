/*
 * Full-screen player screen that configures a VideoDisplayer view from intent extras and ties its
 * playback to the activity lifecycle. initView reads the video path, cache flag and trim bounds,
 * sets up the title, controller and zoom icon, prepares the view and turns on autoplay. A missing
 * path shows a toast and leaves the view unconfigured. Pausing hides the view and pauses playback,
 * and resuming only shows it again. The zoom button or back key stops playback and clears the
 * shared VideoPlayer surface before leaving.
 */
package cn.dradaria.neoshare.video;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dradaria.neoshare.AbstractActivity;
import cn.dradaria.neoshare.AppLog;
import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.umeng.UmengEventTracker;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;

@Instrumented
public class FullScreenVideoActivity extends AbstractActivity {
    private final String TAG = FullScreenVideoActivity.class.getSimpleName();
    private VideoDisplayer mVideoDisplayer;
    private String mVideoPath;
    /**
     * Zooming out leaves through onBackPressed, and returning to IDLE paints the displayer black.
     * Progress is only logged.
     */
    private VideoDisplayer.OnVideoDisplayerListener mOnVideoDisplayerListener = new VideoDisplayer.OnVideoDisplayerListener() {

        @Override
        public void onZoom() {
            onBackPressed();
        }

        @Override
        public void onStateChanged(VideoDisplayer.State state) {
            if (VideoDisplayer.State.IDLE.equals(state)) {
                mVideoDisplayer.setBackgroundColor(Color.BLACK);
            }
        }

        @Override
        public void onProgressChanged(int percent, int playTime) {
            AppLog.logInfoTag("zpy", "onProgressChanged=" + percent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean arg1) {
        super.onCreate(savedInstanceState, false);
        AppLog.logInfoTag("VideoPlayer", "fullscreen create");
        setContentView(R.layout.fullscreen_video);
        // Records an analytics event for full-screen playback before the views are set up.
        UmengEventTracker.VideoPlayEvents.playFullscreenVideo();
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        mVideoPath = intent.getStringExtra("video_path");
        // The displayer is looked up first: onResume and onPause use it even without a video.
        mVideoDisplayer = (VideoDisplayer) findViewById(R.id.video_displayer);
        if (TextUtils.isEmpty(mVideoPath)) {
            ToastUtil.showToast(R.string.video_noexist);
            return;
        }
        setStatusBarColor(XApplication.getXResource().getColor(R.color.c464646_35));
        // The cache flag defaults to true, so caching is turned off only when the caller
        // explicitly sends false.
        if (!intent.getBooleanExtra("play_video_use_cache", true)) {
            mVideoDisplayer.setUseCache(false);
        }
        // START_TIME and END_TIME arrive as -1 when the caller leaves them out.
        mVideoDisplayer.setVideoTrimData(intent.getIntExtra("START_TIME", -1),
                intent.getIntExtra("END_TIME", -1));
        mVideoDisplayer.setVideoUrl(mVideoPath);
        mVideoDisplayer.setZoomIcon(R.drawable.zoomin_btn);
        mVideoDisplayer.enableShowTitle(true);
        mVideoDisplayer.enableShowPlayControllerWhenPauseOrStop(true);
        mVideoDisplayer.showPlayController();
        mVideoDisplayer.showTitleLayout();
        mVideoDisplayer.setOnVideoDisplayerListener(mOnVideoDisplayerListener);
        mVideoDisplayer.setupVideoView();
        mVideoDisplayer.setVideoAutoPlay(true);
        mVideoDisplayer.setActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLog.logErrorTag(TAG, "onConfigurationChanged newConfig.orientation:" + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
        // Recomputes the video view and seek bar sizes for the new screen dimensions after the
        // superclass handles the change.
        mVideoDisplayer.updateVideoViewSize();
        mVideoDisplayer.updateSeebarWidth();
    }

    @Override
    protected void onDestroy() {
        AppLog.logInfoTag("VideoPlayer", "FullScreen onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        ActivityInfo.onStartTrace(getClass().getName());
        AppLog.logInfoTag("VideoPlayer", "FullScreen onStart");
        super.onStart();
        ActivityInfo.endStartTrace(getClass().getName());
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(getClass().getName(), getClass().getName());
        AppLog.logInfoTag("VideoPlayer", "FullScreen onResume");
        super.onResume();
        mVideoDisplayer.setVideoViewVisible();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        AppLog.logInfoTag("VideoPlayer", "FullScreen onPause");
        super.onPause();
        // onResume only makes the view visible again and does not restart the playback paused
        // here.
        mVideoDisplayer.setVideoViewInVisible();
        mVideoDisplayer.pause();
    }

    @Override
    protected void onStop() {
        ActivityInfo.stopActivity();
        AppLog.logInfoTag("VideoPlayer", "FullScreen onStop");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        AppLog.logInfoTag("VideoPlayer", "FullScreen onBackPressed");
        // Playback is stopped and the shared VideoPlayer surface is set to null before finishing,
        // so the player is left with no surface from this screen.
        mVideoDisplayer.stop();
        VideoPlayer.INSTANCE.setDisplaySurface(null);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wraps the superclass call in start and end traces; the layout and views are set up in
        // the two-argument overload.
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        ActivityInfo.endTraceActivity(getClass().getName());
    }
}
