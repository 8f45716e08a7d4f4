/*
 * Shows one video inside a RelativeLayout by linking the shared VideoPlayer.INSTANCE to a
 * TextureView-based VideoView, a loading view, a play controller, an optional title bar and a
 * close button. When a surface becomes available, it hands this layout's media listener and that
 * surface to the shared player and may start playback at once. Player callbacks are turned into
 * the State enum, and setState drives every visibility change. An optional trim window in
 * milliseconds shifts seeks, progress and duration, and playback stops at its end. The controls
 * hide themselves DELAY_HIDE ms after playback starts, and a tap while playing toggles them.
 */
package cn.dradaria.neoshare.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.view.LoadingView;
import cn.dradaria.neoshare.view.ToastUtil;

import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.welvilio.agent.android.instrumentation.Instrumented;

import java.util.List;

@Instrumented
public class VideoDisplayer extends RelativeLayout implements TextureView.SurfaceTextureListener, View.OnClickListener {

    /**
     * Callbacks to the hosting screen. onZoom fires both for the controller's zoom button and for
     * the close button.
     */
    public interface OnVideoDisplayerListener {
        public void onZoom();

        public void onStateChanged(State state);

        public void onProgressChanged(int currentPosition, final int duration);
    }

    /**
     * START_LOADING is entered by open(). PREPARING is entered from the player callback without
     * notifying the listener.
     */
    public enum State {
        IDLE, START_LOADING, PREPARING, PLAYING, PAUSE
    }

    private final String TAG = "VideoDisplayer";

    /**
     * Message codes for mHandler. The hide message is removed before it is re-sent, so at most one
     * pending hide counts.
     */
    private final int HANDLE_HIDE_PLAYCONTROLLER = 1;

    private final int HANDLE_SURFACE_AVAILABLE = 3;

    /**
     * Delay in milliseconds before the title bar and play controller are hidden after playback
     * starts or after a tap.
     */
    private final int DELAY_HIDE = 5000;

    private Activity mActivity;

    private LoadingView mLoadingView;

    private PlayController mPlayController;

    private VideoView mVideoView;

    private ImageView mCloseView;

    private String mVideoUrl;

    /**
     * Passed straight to VideoView.setVideoPath in open().
     */
    private boolean useCache = true;

    private boolean mShowTitle;

    /**
     * When true, pausing or going IDLE shows the controller, and the auto-hide paths keep it up
     * unless video is playing.
     */
    private boolean mShowPlayControllerWhenPauseOrStop;

    /**
     * Trim bounds in milliseconds. A value of -1 means no bound, and onPrepared seeks to the start
     * bound only when it is non-negative.
     */
    private int mVideoStartTime = -1;

    private int mVideoEndTime = -1;

    /**
     * Both values are stored as given and nothing checks that start is before end. For example,
     * (5000, 15000) gives a 10 s trim window.
     */
    public void setVideoTrimData(int start, int end) {
        mVideoStartTime = start;
        mVideoEndTime = end;
        LogUtil2.logInfoTag(TAG, "start=" + mVideoStartTime + ";end=" + mVideoEndTime);
    }

    /**
     * Set to true one handler message after onSurfaceTextureAvailable, and set back to false in
     * onSurfaceTextureDestroyed. It decides whether startPlay(String) always releases the player
     * and whether resetVideoView swaps in a new view.
     */
    private boolean mIsVideoViewAvailable;

    private boolean mVideoAutoPlay = true;

    private State mState = State.IDLE;

    private OnVideoDisplayerListener mOnVideoDisplayerListener;

    private LinearLayout mTitleLayout;

    /**
     * Uses the no-arg Handler, so messages run on the looper of the thread that builds this view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLE_HIDE_PLAYCONTROLLER:
                hideTitleLayout();
                LogUtil2.logErrorTag(TAG, "hidePlayController 2");
                hidePlayController(false);
                break;
            case HANDLE_SURFACE_AVAILABLE:
                // Posting this lets onSurfaceTextureAvailable finish its own startPlay() before
                // the flag is raised and the shared player is told to re-notify its state.
                mIsVideoViewAvailable = true;
                VideoPlayer.INSTANCE.notifyStateChanged();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Translates controller actions into calls on this layout and its video view.
     */
    private PlayController.onPlayControllerListener mOnPlayControllerListener = new PlayController.onPlayControllerListener() {

        @Override
        public void onSeekTo(int position) {
            LogUtil2.logErrorTag(TAG, "onSeekTo position:" + position);
            if (mVideoStartTime >= 0) {
                // Controller positions are in seconds and the view seeks in milliseconds, offset
                // by the trim start. With start 5000 and position 3, this seeks to 8000.
                mVideoView.seekTo(mVideoStartTime + (position * 1000));
            } else {
                mVideoView.seekTo(position * 1000);
            }
        }

        @Override
        public void onPlayClick() {
            LogUtil2.logErrorTag(TAG, "onPlayClick");
            // Goes through the public startPlay, so a different URL loaded in the shared player is
            // released first.
            startPlay(mVideoUrl);
        }

        @Override
        public void onPauseClick() {
            LogUtil2.logErrorTag(TAG, "onPauseClick");
            pause();
        }

        @Override
        public void onZoom() {
            LogUtil2.logErrorTag(TAG, "onZoom");
            if (mOnVideoDisplayerListener != null) {
                mOnVideoDisplayerListener.onZoom();
            }
        }
    };

    private VideoListener mMediaPlayerListener = new VideoListener() {

        @Override
        public void onVideoSizeChanged(int width, int height) {
        }

        // Maps the player's integer states. Code 2 and any other code are ignored. PREPARING is
        // set without notifying, so listeners see only the other transitions.
        @Override
        public void onStateChange(int state) {
            LogUtil2.logErrorTag(TAG, "onStateChange state：" + state);
            switch (state) {
            case 0:
                setState(State.IDLE);
                break;
            case 1:
                setState(State.PREPARING, false);
                break;
            case 3:
                setState(State.PLAYING);
                break;
            case 4:
                setState(State.PAUSE);
                break;
            default:
                break;
            }
        }

        // Makes the reported progress relative to the trim window before it reaches the
        // controller.
        @Override
        public void onProgressChanged(int time, int duration) {
            LogUtil2.logErrorTag(TAG, "onProgressChanged = " + time + ";duration=" + duration);
            int actualTime;
            int actualDuration;
            if (mVideoStartTime < 0 && mVideoEndTime < 0) {
                actualTime = time;
                actualDuration = duration;
            } else {
                // Example with start 5000, end 15000 and time 9400: actualTime is 4400 and
                // actualDuration is 10000, so the controller shows position round(4.4) = 4.
                actualTime = time - mVideoStartTime;
                actualDuration = (mVideoEndTime - mVideoStartTime);
            }
            LogUtil2.logErrorTag(TAG, "onProgressChanged = " + time + ";actualPosition=" + actualTime
                    + ";actualDuration=" + actualDuration);
            mPlayController.setDuration(actualDuration);
            // Clamps the position to the duration so the controller never runs past the trim end.
            actualTime = (actualTime > actualDuration) ? actualDuration : actualTime;
            mPlayController.setPosition(Math.round(actualTime / 1000f));

            // stop once the trimmed end point is reached
            if (mVideoEndTime > 0 && time >= mVideoEndTime) {
                // Compares the raw player time, not the shifted one, with the end bound. A value
                // of 0 or -1 disables the stop.
                mVideoView.stop();
                LogUtil2.logErrorTag(TAG, "onProgressChanged 2");
            }
        }

        @Override
        public void onError() {
            // Going IDLE hides the loading view and resets the video view before the error toast
            // shows.
            setState(State.IDLE);
            ToastUtil.showToast(R.string.video_play_error);
        }

        // Plays in a loop: the controller is told the run is done, the player is released, and
        // then the same URL is opened again.
        @Override
        public void onCompletion() {
            NeoLog.debug(TAG, "Play complate,ready to restart.");
            if (mVideoStartTime
                    >= 0) {
                mPlayController.onCompletion(mVideoStartTime, mVideoEndTime);
            } else {
                mPlayController.onCompletion();
            }
            stop();
            startPlay(mVideoUrl);
        }

        @Override
        public void onPrepared() {

            // Uses the trim length as the duration when a start bound exists, else the full media
            // duration. The seek to the start bound also happens only then.
            if (mVideoStartTime >= 0) {
                LogUtil2.logInfoTag(TAG, "onPrepared durattion=" + (mVideoEndTime - mVideoStartTime));
                mPlayController.setDuration((mVideoEndTime - mVideoStartTime));
            } else {
                mPlayController.setDuration(mVideoView.getDuration());
            }
            if (mVideoStartTime >= 0) {
                mVideoView.seekTo(mVideoStartTime);
            }
            // The video's own size is known now, so the view can be fitted to it.
            updateVideoViewSize();
        }

        @Override
        public void onBufferingUpdate(int percent) {
            LogUtil2.logErrorTag(TAG, "onBufferingUpdate percent:" + percent);
        }
    };

    public VideoDisplayer(Context context) {
        super(context);
        init();
    }

    public VideoDisplayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoDisplayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor runs this. The inflated layout must contain all five ids, because the
     * lookups are cast and used without null checks.
     */
    private void init() {
        LogUtil2.logInfoTag(TAG, "VideoDisplayer init");
        inflate(getContext(), R.layout.video_displayer, this);
        mLoadingView = (LoadingView) findViewById(R.id.loading);
        mPlayController = (PlayController) findViewById(R.id.play_controller);
        mPlayController.setOnPlayControllerListener(mOnPlayControllerListener);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setSurfaceTextureListener(this);
        mCloseView = (ImageView) findViewById(R.id.close);
        mCloseView.setOnClickListener(this);
        mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setVideoUrl(String url) {
        mVideoUrl = url;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    /**
     * Does nothing when no URL is set or video is already playing. Opens a source only if the view
     * is not prepared and no prepare is under way, then asks the view to start.
     */
    private void startPlay() {
        LogUtil2.logInfoTag(TAG, "startPlay mState:" + mState + ";mVideoUrl:" + mVideoUrl);
        if (null != mVideoUrl && !mVideoView.isPlaying()) {
            if (!mVideoView.isPrepared() && !mState.equals(State.PREPARING)) {
                open();
            }
            mVideoView.start();
        }
    }

    /**
     * An empty or null URL only shows an error toast. Without a surface the player is always
     * released. With one, it is released only if it holds a different non-empty path, compared
     * ignoring case, so the same video resumes instead of reloading.
     */
    public void startPlay(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            ToastUtil.showToast(R.string.video_play_error);
        } else {
            setVideoUrl(videoUrl);
            if (!mIsVideoViewAvailable) {
                mVideoView.release();
            } else {
                String playingVideoPath = VideoPlayer.INSTANCE.getVideoPath();
                if (!TextUtils.isEmpty(playingVideoPath) && !videoUrl.equalsIgnoreCase(playingVideoPath)) {
                    mVideoView.release();
                }
            }
            startPlay();
        }
    }

    /**
     * The state goes to START_LOADING before the path is set, so the spinner and this layout are
     * visible while the source loads.
     */
    private void open() {
        LogUtil2.logErrorTag(TAG, "openVideo   " + "1111");
        setState(State.START_LOADING);
        LogUtil2.logInfoTag(TAG, "ct-->openVideo videourl" + "   222:" + mVideoUrl);
        mVideoView.setVideoPath(mVideoUrl, mMediaPlayerListener, useCache);
    }

    public void enableShowTitle(boolean enable) {
        this.mShowTitle = enable;
    }

    public void enableShowPlayControllerWhenPauseOrStop(boolean enable) {
        this.mShowPlayControllerWhenPauseOrStop = enable;
    }

    public void setOnVideoDisplayerListener(OnVideoDisplayerListener li) {
        mOnVideoDisplayerListener = li;
    }

    public void setState(State state) {
        setState(state, true);
    }

    /**
     * Does nothing when the state is unchanged, and then the listener is not called either. After
     * a change, the UI is updated first and the listener is notified last, if asked.
     */
    private void setState(State state, boolean notify) {
        LogUtil2.logErrorTag(TAG, "setState:" + state + ";mState:" + mState);

        if (!mState.equals(state)) {
            this.mState = state;
            switch (mState) {
            case IDLE:
                // IDLE hides the whole layout unless the controller should stay shown, and it
                // always resets the video view and clears the black letterbox background.
                mPlayController.pause();
                if (mShowPlayControllerWhenPauseOrStop) {
                    showPlayController();
                } else {
                    LogUtil2.logErrorTag(TAG, "hidePlayController 1");
                    hidePlayController(false);
                    setVisibility(INVISIBLE);
                }
                showTitleLayout();
                mLoadingView.hideLoading();
                resetVideoView();
                setBackgroundColor(Color.TRANSPARENT);
                break;
            case START_LOADING:
                LogUtil2.logErrorTag(TAG, "PREPARING mLoadingView.isLoading:" + mLoadingView.isLoading());
                LogUtil2.logErrorTag(TAG, "PREPARING getVisible:" + getVisibility());
                LogUtil2.logErrorTag(TAG, "PREPARING mVideoView.getVisible:" + mVideoView.getVisibility());
                if (!mLoadingView.isLoading()) {
                    mLoadingView.setLoadingImage(R.anim.video_loading);
                    mLoadingView.showLoading();
                }
                // The video view and this layout are made visible again here, undoing what IDLE
                // did.
                setupVideoView();
                setVisibility(VISIBLE);
                break;
            case PLAYING:
                mLoadingView.hideLoading();
                mPlayController.play();
                // Restarts the auto-hide timer, so any earlier pending hide is dropped.
                mHandler.removeMessages(HANDLE_HIDE_PLAYCONTROLLER);
                mHandler.sendEmptyMessageDelayed(HANDLE_HIDE_PLAYCONTROLLER, DELAY_HIDE);
                break;
            case PAUSE:
                mPlayController.pause();
                showTitleLayout();
                if (mShowPlayControllerWhenPauseOrStop) {
                    showPlayController();
                } else {
                    hidePlayController(false);
                }
                break;
            }

            if (notify) {
                notifyStateChange();
            }
        }
    }

    private void notifyStateChange() {
        if (mOnVideoDisplayerListener != null) {
            mOnVideoDisplayerListener.onStateChanged(mState);
        }
    }

    /**
     * Releases the player through the view. The state changes only when the player reports it.
     */
    public void stop() {
        mVideoView.release();
    }

    public void setupVideoView() {
        mVideoView.setVisibility(View.VISIBLE);
    }

    // replaces the video view with a fresh one so that a new surface is created
    private void resetVideoView() {
        mVideoView.setVisibility(View.INVISIBLE);
        LogUtil2.logInfoTag(TAG, "mVideoView.isAvailable():" + mVideoView.isAvailable());
        LogUtil2.logInfoTag(TAG, "mIsVideoViewAvailable:" + mIsVideoViewAvailable);
        // Without a live surface, the view is only hidden and kept as it is.
        if (!mIsVideoViewAvailable) {
            return;
        }
        // The new view goes in at the same child index, so its stacking among the overlay siblings
        // stays the same. The old view's listener is cleared first so its late surface callbacks
        // do not reach this layout.
        for (int i = 0; i < getChildCount(); i++) {
            LogUtil2.logInfoTag(TAG, "stop index:" + i);
            View view = getChildAt(i);
            if (view == mVideoView) {
                removeViewAt(i);
                mVideoView.setSurfaceTextureListener(null);
                mVideoView = new VideoView(getContext());
                mVideoView.setSurfaceTextureListener(this);
                mVideoView.setVisibility(View.INVISIBLE);
                addView(mVideoView, i);
                break;
            }
        }

    }

    public void setZoomIcon(int resId) {
        mPlayController.setZoomIcon(resId);
    }

    /**
     * Returns to IDLE without telling the listener.
     */
    public void reset() {
        setState(State.IDLE, false);
    }

    public void setVideoViewVisible() {
        mVideoView.setVisibility(View.VISIBLE);
    }

    public void setVideoViewInVisible() {
        mVideoView.setVisibility(View.INVISIBLE);
    }

    public void pause() {
        mVideoView.pause();
    }

    /**
     * Hides only while video plays or when the controller is not meant to stay up. With animation
     * false, the controller is set to GONE at once.
     */
    public void hidePlayController(boolean animation) {
        LogUtil2.logErrorTag(TAG, "hidePlayController mPlayController.getVisibility():" + mPlayController.getVisibility());
        if (mVideoView.isPlaying() || !mShowPlayControllerWhenPauseOrStop) {
            if (mPlayController.getVisibility() == View.VISIBLE) {
                if (animation) {
                    mPlayController.hideWithAnimation();
                } else {
                    mPlayController.setVisibility(View.GONE);
                }
            }
        }
    }

    public void showPlayController() {
        mPlayController.showWithAnimation();
    }

    @SuppressWarnings({
            "deprecation"
    })
    @SuppressLint("NewApi")
    public void updateVideoViewSize() {

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                // Outside FullScreenVideoActivity the listener removes itself after one pass.
                // Inside it, the listener stays and refits on every layout, for example after
                // rotation.
                if (isNotFullScreenActivity()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);// 这个方法是API16后才使用的
                    } else {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
                int containerWidth = getWidth();
                int containerHeight = getHeight();
                LogUtil2.logErrorTag(TAG, "updateVideoViewSize" + " width:" + containerWidth + ";" + "height:" + containerHeight);

                if (containerWidth > 0 && containerHeight > 0) {
                    float containerRadio = containerWidth / (float) containerHeight;
                    Configuration ctf = getResources().getConfiguration();
                    LogUtil2.logErrorTag(TAG, "updateVideoViewSize" + " containerRadio:" + containerRadio);
                    // A zero video height gives Infinity or NaN here. Both paths below then give a
                    // zero side, which the size check later skips.
                    float videoRadio = mVideoView.getVideoWidth() / (float) mVideoView.getVideoHeight();
                    LogUtil2.logErrorTag(TAG,
                            "updateVideoViewSize" + " VideoWidth:" + mVideoView.getVideoWidth() + ";" + "VideoHeight:"
                                    + mVideoView.getVideoHeight());
                    LogUtil2.logErrorTag(TAG, "updateVideoViewSize" + " videoRadio:" + videoRadio);
                    int videoTargetWidth = 0;
                    int videoTargetHeight = 0;
                    // A video wider than the container fills the width; otherwise it fills the
                    // height. Example: a 1080x1920 container (ratio 0.5625) with a 1280x720 video
                    // (ratio 1.78) gives 1080x607.
                    if (videoRadio >= containerRadio) {
                        videoTargetWidth = containerWidth;
                        videoTargetHeight = (int) (containerWidth / videoRadio);

                    } else {
                        videoTargetWidth = (int) (containerHeight * videoRadio);
                        videoTargetHeight = containerHeight;

                    }
                    // The title bar and controller backgrounds use one color in portrait and
                    // another in landscape.
                    int bgColor = getResources().getColor(R.color.black55);
                    if (ctf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        bgColor = getResources().getColor(R.color.black60);
                    }
                    mPlayController.setBackgroundColor(bgColor);
                    mTitleLayout.setBackgroundColor(bgColor);
                    LogUtil2.logErrorTag(TAG, "updateVideoViewSize" + " videoTargetWidth:" + videoTargetWidth + ";" + "videoTargetHeight:"
                            + videoTargetHeight);

                    if (videoTargetWidth > 0 && videoTargetHeight > 0) {
                        LayoutParams lp = new LayoutParams(videoTargetWidth, videoTargetHeight);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        mVideoView.setLayoutParams(lp);
                        // Any gap around the fitted video is shown as black bars. IDLE makes them
                        // transparent again.
                        if (videoTargetWidth < containerWidth || videoTargetHeight < containerHeight) {
                            setBackgroundColor(Color.BLACK);
                        }
                    }
                }
            }
        });
    }

    /**
     * A null activity counts as not full screen.
     */
    private boolean isNotFullScreenActivity() {
        return null == mActivity || !(mActivity instanceof FullScreenVideoActivity);
    }

    /**
     * Hiding is animated here, while the timed hide in mHandler is not. Showing restarts the
     * auto-hide timer.
     */
    private void toggleTopAndBottomBar() {
        if (mPlayController.getVisibility() == View.VISIBLE) {
            hideTitleLayout();
            LogUtil2.logErrorTag(TAG, "hidePlayController 3");
            hidePlayController(true);
        } else {
            showTitleLayout();
            showPlayController();
            mHandler.removeMessages(HANDLE_HIDE_PLAYCONTROLLER);
            mHandler.sendEmptyMessageDelayed(HANDLE_HIDE_PLAYCONTROLLER, DELAY_HIDE);
        }
    }

    /**
     * Slides in only if titles are enabled and the bar is not already visible, so repeated calls
     * do not restart the animation.
     */
    public void showTitleLayout() {
        if (mShowTitle && mTitleLayout.getVisibility() != View.VISIBLE) {
            mTitleLayout.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
            mTitleLayout.startAnimation(anim);
        }
    }

    /**
     * Uses the same condition as hidePlayController, so the title bar and controller stay up
     * together while paused.
     */
    private void hideTitleLayout() {
        if (mVideoView.isPlaying() || !mShowPlayControllerWhenPauseOrStop) {
            if (mTitleLayout.getVisibility() == View.VISIBLE) {
                mTitleLayout.setVisibility(View.GONE);
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
                mTitleLayout.startAnimation(anim);
            }
        }
    }

    /**
     * Touches are handled only in PLAYING. Returning true for ACTION_DOWN is what makes Android
     * deliver the matching ACTION_UP, which then toggles the bars. All other cases go to the
     * default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil2.logErrorTag(TAG, "onTouchEvent event.getAction:"+event.getAction());
        boolean result = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mState.equals(State.PLAYING)) {
                    result = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                LogUtil2.logErrorTag(TAG, "onTouchEvent mState:"+mState);
                if (mState.equals(State.PLAYING)) {
                    toggleTopAndBottomBar();
                    result = true;
                }
                break;
        }
        if (!result) {
            return super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * The listener must be set before the surface is handed over, so the shared player reports to
     * this layout. Autoplay runs before the availability flag is raised by the posted message.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LogUtil2.logInfoTag(TAG, "onSurfaceTextureAvailable");
        VideoPlayer.INSTANCE.setVideoListener(mMediaPlayerListener);
        updateVideoViewSize();
        VideoPlayer.INSTANCE.setDisplaySurface(surface);
        if (mVideoAutoPlay) {
            startPlay();
        }
        mHandler.sendEmptyMessage(HANDLE_SURFACE_AVAILABLE);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        LogUtil2.logInfoTag(TAG, "onSurfaceTextureSizeChanged");
    }

    /**
     * Returning true lets the TextureView release its SurfaceTexture. When the top activity is
     * FullScreenVideoActivity, it returns false and the texture is kept, while this layout goes
     * IDLE. Because the flag is already false, resetVideoView then only hides the view.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogUtil2.logInfoTag(TAG, "onSurfaceTextureDestroyed surface:" + surface);
        mIsVideoViewAvailable = false;
        boolean enterFullScreen = isEnteringFullScreenVideo();
        LogUtil2.logInfoTag(TAG, "onSurfaceTextureDestroyed surface:" + enterFullScreen);
        if (!enterFullScreen) {
            VideoPlayer.INSTANCE.setDisplaySurface(null);
        } else {
            setState(State.IDLE);
        }
        return !enterFullScreen;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setVideoAutoPlay(boolean autoPlay) {
        this.mVideoAutoPlay = autoPlay;
    }

    private boolean isEnteringFullScreenVideo() {
        // Looks only at the top task's top activity and compares its class name with
        // FullScreenVideoActivity. An empty task list or a null component counts as not entering
        // full screen.
        ActivityManager activityManager = (ActivityManager) XApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appTaskList = activityManager.getRunningTasks(1);
        if (appTaskList.size() > 0) {
            ComponentName cn = appTaskList.get(0).topActivity;
            if (null != cn) { return cn.getClassName().equals(FullScreenVideoActivity.class.getCanonicalName()); }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        CrashTrail.getInstance().onClickEventEnter(v, VideoDisplayer.class);
        switch (v.getId()) {
        // The close button is reported to the host as a zoom request, not handled here.
        case R.id.close:
            if (mOnVideoDisplayerListener != null) {
                mOnVideoDisplayerListener.onZoom();
            }
            break;
        }
    }

    /**
     * Delegates to the controller, which owns the seek bar.
     */
    public void updateSeebarWidth() {
        mPlayController.updateSeebarWidth();
    }
}
