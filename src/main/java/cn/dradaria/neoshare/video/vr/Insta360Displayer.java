/*
 * Plays a 360-degree video mapped onto a sphere model inside a panorama GL view, with a top bar
 * and a play controller laid over it. Construction inflates the layout, measures both bars and
 * builds the renderer, a head-orientation tracker and a horizontal-only gesture controller;
 * initWithUrl then loads a source and swaps in a fresh sphere model. Player callbacks drive
 * mCurrentState and the controller's position display, while single taps slide the bars in and out
 * and a delayed Handler message slides them away again during playback. The host must call
 * onRenderResume, onRenderPause and onRenderDestroy in step with its lifecycle, and the view's
 * context must be an Activity.
 */
package cn.dradaria.neoshare.video.vr;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import cn.dradaria.neoshare.R;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.video.PlayController;
import cn.dradaria.neoshare.view.LoadingView;

import com.melsatra.insta360.arutils.exception.SourceException;
import com.melsatra.insta360.arutils.source.DataSource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.Callback;
import com.melsatra.insta360.sdk.render.orientation.GestureController;
import com.melsatra.insta360.sdk.render.orientation.OrientationTracker;
import com.melsatra.insta360.sdk.render.player.MediaPlayer2;
import com.melsatra.insta360.sdk.render.player.PlayerTextureProvider;
import com.melsatra.insta360.sdk.render.renderer.SourceRenderer;
import com.melsatra.insta360.sdk.render.renderer.angle.DefaultAngleProvider;
import com.melsatra.insta360.sdk.render.renderer.angle.ProjectionSet;
import com.melsatra.insta360.sdk.render.renderer.model.PanoModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphereModel;
import com.melsatra.insta360.sdk.render.renderer.selection.RenderItemFactory;
import com.melsatra.insta360.sdk.render.renderer.selection.SingleSelection;
import com.melsatra.insta360.sdk.render.source.SourceListener;
import com.melsatra.insta360.sdk.render.view.PanoramaView;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.materials.textures.ISurfacePlayer;

public class Insta360Displayer extends FrameLayout implements ISurfacePlayer.OnBufferingUpdateListener,
        ISurfacePlayer.OnCompletionListener, ISurfacePlayer.OnErrorListener, ISurfacePlayer.OnPreparedListener,
        ISurfacePlayer.OnSeekCompleteListener, ISurfacePlayer.OnStateChangedListener, GestureDetector.OnGestureListener {
    private static final String TAG = Insta360Displayer.class.getSimpleName();
    /**
     * Message code for the auto-hide of the top and bottom bars.
     */
    private static final int HANDLE_HIDE_TOP_BOTTOM = 1;
    /**
     * Milliseconds the bars stay shown before the auto-hide message fires.
     */
    private static final int DELAY_MS = 5000;
    private PanoramaView mSurfaceView;
    private LoadingView mLoadingView;
    private PlayController mPlayController;
    private OrientationTracker headTrackerController;
    private GestureController gestureController;
    private View.OnClickListener mViewClickListener;
    private View mBackView;
    private View mNextView;
    private View mTopLayout;
    /**
     * Natural heights from init, used as the exact slide distances; toggleTopBottomView compares
     * translations against these values for equality.
     */
    private int mTopHeight;
    private int mBottomHeight;
    private SourceRenderer mRenderer;
    private RenderItemFactory mBaseScreen;
    private PlayerTextureProvider playerDelegate;
    /**
     * Set on the first onPrepared, so the lifecycle methods only pause or resume a player that has
     * actually been started.
     */
    private boolean isStarted = false;
    /**
     * Starts true so the first onRenderResume does its work; the resume and pause methods each
     * check and flip it, so repeated calls of either one do nothing.
     */
    private boolean mRenderPause = true;
    /**
     * Changed only by the player callbacks, and read by the auto-hide handler.
     */
    private State mCurrentState = State.IDLE;

    /**
     * Created without a Looper argument, so it delivers messages on the thread that constructs the
     * view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_HIDE_TOP_BOTTOM:
                    // The message is dropped unless playback is still running and both bars are
                    // fully shown; otherwise the toggle would show bars the user had already
                    // hidden.
                    if (mCurrentState == State.PLAYING &&
                            mTopLayout.getTranslationY() == 0 &&
                            mPlayController.getTranslationY() == 0) {
                        toggleTopBottomView();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public enum State {
        IDLE,
        PREPARED,
        PLAYING,
        PAUSE,
        STOP
    }

    public Insta360Displayer(Context context) {
        super(context);
        init();
    }

    public Insta360Displayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Insta360Displayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflation must come before the findViewById calls, and initPlayer runs last, once the
     * panorama view and loading view are found.
     */
    private void init() {
        inflate(getContext(), R.layout.layout_insta_vr_displayer, this);
        mTopLayout = findViewById(R.id.top_layout);
        mBackView = findViewById(R.id.iv_back);
        mNextView = findViewById(R.id.tv_next_btn);
        mSurfaceView = (PanoramaView) findViewById(R.id.panorama_view);
        mLoadingView = (LoadingView) findViewById(R.id.loading);
        mLoadingView.setLoadingImage(R.anim.video_loading);
        mPlayController = (PlayController) findViewById(R.id.play_controller);
        mPlayController.setZoomIcon(android.R.color.transparent);
        mPlayController.setOnPlayControllerListener(mPlayControllerListener);
        // Measuring with UNSPECIFIED specs gives the natural height before any layout pass, when
        // getHeight would still be 0.
        mTopLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                , MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mTopHeight = mTopLayout.getMeasuredHeight();
        mPlayController.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                , MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mBottomHeight = mPlayController.getMeasuredHeight();
        NeoLog.debug(TAG, "top height: " + mTopHeight + " bottom height: "
                + mBottomHeight);
        // Stays visible until the source listener hides it or switches it to the error state.
        mLoadingView.showLoading();
        initPlayer();
    }

    public void hideController() {
        mPlayController.setVisibility(INVISIBLE);
    }

    public void showController() {
        mPlayController.setVisibility(VISIBLE);
    }

    public void hideNextView() {
        mNextView.setVisibility(GONE);
    }

    public void showNextView() {
        mNextView.setVisibility(VISIBLE);
    }

    /**
     * The back and next views share one listener, so the caller tells them apart by the View
     * passed to onClick.
     */
    public void setViewClickListener(View.OnClickListener viewClickListener) {
        this.mViewClickListener = viewClickListener;
        mBackView.setOnClickListener(mViewClickListener);
        mNextView.setOnClickListener(mViewClickListener);
    }

    /**
     * Does nothing once onRenderDestroy has nulled mRenderer. Both controllers are rebound to the
     * new model, since otherwise they would keep turning the model created in initPlayer.
     */
    public void initWithUrl(String url) {
        if (mRenderer != null) {
            mRenderer.getSourceManager().loadSource(SourceFactory.create(url));
            // replace model to a new one
            PanoModel model = new SphereModel();
            mRenderer.setModel(model, new Callback() {
                @Override
                public void callback() {
                    NeoLog.debug(TAG, "replaceRenderModel# callback");
                }
            });
            headTrackerController.setSceneObjects(new ATransformable3D[]{model});
            // replace gesture controller's object
            gestureController.setSceneObjects(new ATransformable3D[]{model.getChild(0)});
            gestureController.setCamera(model.getTracker());
        }
    }

    private void initPlayer() {
        // Init GL
        mSurfaceView.setFrameRate(60.0);
        mSurfaceView.setRenderMode(0);

        // Init Model
        MediaPlayer2.SessionController playerConfig =
                new MediaPlayer2.SessionController(MediaPlayer2.SessionController.TYPE_AR);

        ProjectionSet textureController =
                new DefaultAngleProvider();

        PanoModel model = new SphereModel();
        mBaseScreen = new SingleSelection();

        mRenderer = new SourceRenderer(getContext().getApplicationContext(),
                textureController,
                playerConfig,
                model,
                mBaseScreen);
        mSurfaceView.setRenderer(mRenderer);

        // Register Input Event Receiver
        headTrackerController = new OrientationTracker((Activity) getContext());
        headTrackerController.setEnabled(true);
        mRenderer.getInputDispatcher().register(OrientationTracker.class.getSimpleName(), headTrackerController);

        gestureController = new GestureController(getContext(), model.getTracker());
        gestureController.setGestureListener(this);
        gestureController.setEnabled(true);
        // Drags pan the view horizontally only.
        gestureController.setVerticalEnabled(false);
        gestureController.setHorizontalEnabled(true);
        mRenderer.getInputDispatcher().register(GestureController.class.getSimpleName(), gestureController);

        mRenderer.getSourceManager().setListener(new SourceListener() {
            @Override
            public void loadSourceFinish(DataSource source) {
                NeoLog.debug(TAG, "loadSourceFinish");
                // Posting to the view runs the change on the UI thread, whichever thread reports
                // the load.
                mLoadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingView.hideLoading();
                    }
                });
            }

            @Override
            public void loadSourceError(SourceException sourceException) {
                sourceException.printStackTrace();
                NeoLog.debug(TAG, "loadSourceError");
                mLoadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingView.showError();
                    }
                });
            }
        });
        // This view receives every playback callback from the renderer's player.
        playerDelegate = mRenderer.getPlayback().getPlayer();
        playerDelegate.setPreparedListener(this);
        playerDelegate.setSeekCompleteListener(this);
        playerDelegate.setCompletionListener(this);
        playerDelegate.setErrorListener(this);
        playerDelegate.setBufferingListener(this);
        playerDelegate.setPlaybackListener(this);
    }

    /**
     * Recomputes the seek bar width only while the controller is visible.
     */
    public void updateOrientationChanged() {
        if (mPlayController != null && mPlayController.getVisibility() == VISIBLE) {
            mPlayController.updateSeebarWidth();
        }
    }

    /**
     * Resumes the renderer and, if playback has begun, the player, and keeps the screen on while
     * rendering.
     */
    public void onRenderResume() {
        if(mRenderPause){
            if (mRenderer != null) {
                if (isStarted && mRenderer.getPlayback().getPlayer() != null) {
                    mRenderer.getPlayback().getPlayer().resume();
                }
                mRenderer.onResume();
            }
            ((Activity)getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mRenderPause = false;
        }
    }

    public void onRenderPause() {
        if(!mRenderPause){
            if (mRenderer != null) {
                // The renderer is paused before the player, which reverses the order used in
                // onRenderResume.
                mRenderer.onPause();
                if (isStarted && mRenderer.getPlayback().getPlayer() != null) {
                    mRenderer.getPlayback().getPlayer().pause();
                }
            }
            ((Activity)getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mRenderPause = true;
        }
    }

    /**
     * Nulling the renderer makes initWithUrl and the renderer steps in the lifecycle methods skip
     * afterwards.
     */
    public void onRenderDestroy() {
        if (mRenderer != null) {
            mRenderer.release();
            mRenderer = null;
        }
    }

    private PlayController.onPlayControllerListener mPlayControllerListener = new PlayController.onPlayControllerListener() {
        @Override
        public void onPlayClick() {
            NeoLog.debug(TAG, "PlayController: onPlayClick");
            // Both the player and the controller's play/pause display are updated, so the button
            // reflects the click at once.
            playerDelegate.start();
            mPlayController.play();
        }

        @Override
        public void onPauseClick() {
            NeoLog.debug(TAG, "PlayController: onPauseClick");
            playerDelegate.pause();
            mPlayController.pause();
        }

        @Override
        public void onSeekTo(int position) {//Second
            NeoLog.debug(TAG, "PlayController: onSeekTo" + position);
            // The controller reports whole seconds, and the player takes milliseconds: 12 becomes
            // 12000.
            playerDelegate.seekTo(position * 1000);
        }

        @Override
        public void onZoom() {

        }
    };

    /**
     * Acts only when each bar is at a rest position, fully shown or fully hidden, so taps during
     * the 300 ms slide are ignored. With mTopHeight 120 and both bars shown, the top moves to -120
     * and the controller down by mBottomHeight; when both return to 0, an auto-hide is scheduled.
     */
    private void toggleTopBottomView() {
        NeoLog.debug(TAG, "toggleTopBottomView" + mTopLayout.getTranslationY()
                + " : " + mPlayController.getTranslationY());
        float top = mTopLayout.getTranslationY();
        float bottom = mPlayController.getTranslationY();
        if ((top == 0 || top == -mTopHeight) && (bottom == 0 || bottom == mBottomHeight)) {
            int topOffset = top == 0 ? -mTopHeight : 0;
            int bottomOffset = bottom == 0 ? mBottomHeight : 0;
            mTopLayout.animate().translationY(topOffset).setDuration(300).setInterpolator(new LinearInterpolator());
            mPlayController.animate().translationY(bottomOffset).setDuration(300).setInterpolator(new LinearInterpolator());
            if (topOffset == 0 && bottomOffset == 0) {
                delayHide();
            }
        }
    }

    private void delayHide() {
        // Removing any pending message first keeps a single hide queued and restarts the
        // five-second wait from the latest show.
        mHandler.removeMessages(HANDLE_HIDE_TOP_BOTTOM);
        mHandler.sendEmptyMessageDelayed(HANDLE_HIDE_TOP_BOTTOM, DELAY_MS);
    }

    /**
     * Last duration from onPositionChanged, reused by onCompletion to reset the controller.
     */
    private long mDuration = 0;

    @Override
    public void onPrepared(ISurfacePlayer mediaPlayer) {
        NeoLog.debug(TAG, "onPrepared");
        mCurrentState = State.PREPARED;
        // Playback starts automatically as soon as the source is prepared.
        playerDelegate.start();
        isStarted = true;
        mPlayController.play();
    }

    @Override
    public void onSeekComplete(ISurfacePlayer mediaPlayer) {
        NeoLog.debug(TAG, "onSeekComplete");
    }

    @Override
    public void onCompletion(ISurfacePlayer mediaPlayer) {
        NeoLog.debug(TAG, "onCompletion");
        // Resets only the controller display to position 0 with the paused icon; mCurrentState is
        // not changed here.
        mPlayController.pause();
        mPlayController.setDuration((int) mDuration);
        mPlayController.setPosition(0);
    }

    @Override
    public boolean onError(ISurfacePlayer mediaPlayer, int what, int extra) {
        Log.d(TAG, "onError");
        // Only logs; returning false reports the error as not handled here.
        return false;
    }

    @Override
    public void onBufferingUpdate(ISurfacePlayer mediaPlayer, int percent) {
        NeoLog.debug(TAG, "onBufferingUpdate: " + percent);
    }

    @Override
    public void onPlaying() {
        NeoLog.debug(TAG, "MediaPlayer - onPlaying");
        mCurrentState = State.PLAYING;
        // Each entry into playback restarts the auto-hide countdown.
        delayHide();
    }

    @Override
    public void onPaused() {
        NeoLog.debug(TAG, "MediaPlayer -  onPaused");
        mCurrentState = State.PAUSE;
    }

    @Override
    public void onStopped() {
        NeoLog.debug(TAG, "MediaPlayer - onStopped");
        mCurrentState = State.STOP;
    }

    @Override
    public void onPositionChanged(long position, long duration) {
        NeoLog.debug(TAG, "onPositionChanged: " + position + "/" + duration);
        mDuration = duration;
        mPlayController.setDuration((int) mDuration);
        // Positions arrive in milliseconds and are shown in rounded seconds: 2600 becomes 2.6,
        // then 3.
        mPlayController.setPosition(Math.round((float) position / 1000));
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returns false for the down event and does nothing else.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        NeoLog.debug(TAG, "onSingleTapUp");
        // A single tap shows or hides the bars; returning false reports the tap as not consumed.
        toggleTopBottomView();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
