/*
 * Process-wide singleton that wraps one MediaPlayer and plays a path onto a Surface built from a
 * TextureView's SurfaceTexture. openVideo returns early until both a path and a surface exist;
 * setVideoPath calls it, and VideoView calls it again once a surface arrives. mCurrentState tracks
 * the player's real state and mTargetState what callers asked for, so start() and seekTo() issued
 * while preparing are applied in onPrepared. When caching is on, the path is fetched through an
 * HttpProxyCache backed by a file under Constant.mmtPath. During playback, audio focus and call
 * state are watched to pause and resume, and a Handler reports progress to the VideoListener every
 * second.
 */
package cn.dradaria.neoshare.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.ActivityStack;
import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.constants.Constant;
import cn.dradaria.neoshare.utils.CommonUtils;
import cn.dradaria.neoshare.video.cache.FileCache;
import cn.dradaria.neoshare.video.cache.HttpProxyCache;
import cn.dradaria.neoshare.video.cache.HttpUrlSource;
import cn.dradaria.neoshare.video.cache.ProxyCacheException;

import java.io.File;

/**
 * 视频的底层播放支持封装
 */
public enum VideoPlayer implements IMediaPlayer{
	INSTANCE;
    private static final String TAG = "VideoPlayer";
	
	// all possible internal states
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;
	/**
	 * Message id for the one-second progress tick handled by mHandler.
	 */
	private static final int HANDLE_UPDATE_PROGRESS = 1;
	/**
	 * Actual player state, one of the STATE_ constants; reported to the listener through
	 * notifyStateChanged.
	 */
	private int mCurrentState = STATE_IDLE;
	/**
	 * State requested by callers; onPrepared starts playback only when this is STATE_PLAYING.
	 */
	private int mTargetState = STATE_IDLE;

	// All the stuff we need for playing and showing a video
	private Surface mSurfaceHolder = null;
	private MediaPlayer mMediaPlayer = null;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private String mVideoPath;
	/**
	 * Non-null only while a cached open is active; release(boolean) shuts it down.
	 */
	private HttpProxyCache mProxyCache;
	/**
	 * Whether openVideo routes the path through a local proxy cache; set by setVideoPath and
	 * defaults to true.
	 */
	private boolean bCache = true;
	private VideoListener mVideoListener;

	private AudioManager mAudioManager;
	/**
	 * Set only when a transient focus loss paused playback, so regaining focus resumes in that
	 * case alone.
	 */
	private boolean mPausedByTransientLossOfFocus;
	private TelephonyManager mTeleManager;
	/**
	 * Set only when a ringing call paused playback, so the return to idle resumes in that case
	 * alone.
	 */
	private boolean mPausedInCall = false;

	private OnCompletionListener mCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			LogUtil2.logInfoTag(TAG, "onCompletion");
			mCurrentState = STATE_PLAYBACK_COMPLETED;
			mTargetState = STATE_PLAYBACK_COMPLETED;
			if (mVideoListener != null) {
				mVideoListener.onCompletion();
			}
			// Completion can arrive with no current activity; the flag is then left alone.
			setKeepScreenOn(false);
		}
	};

	private OnErrorListener mErrorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
			LogUtil2.logInfoTag(TAG, "Error: " + framework_err + "," + impl_err);
			// Returning true marks the error handled, so MediaPlayer does not also invoke the
			// completion listener.
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			if (mVideoListener != null) {
				mVideoListener.onError();
			}
			return true;
		}
	};
	private OnBufferingUpdateListener mBufferingUpdateListener = new OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mVideoListener != null) {
				mVideoListener.onBufferingUpdate(percent);
			}
		}
	};

	
	MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {

			// mTargetState is left as is so a start() issued during preparation can run below.
			mCurrentState = STATE_PREPARED;

			// We don't know these vaues until prepared.
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			if (mVideoListener != null) {
				mVideoListener.onPrepared();
			}

			int seekToPosition = mSeekWhenPrepared; // mSeekWhenPrepared may be
													// changed after seekTo()
													// call
			LogUtil2.logInfoTag(TAG, "onPrepared seek:" + seekToPosition);

			// Example: seekTo(5000) while preparing stores 5000; it is replayed here, and since
			// the state is now prepared, seekTo resets the stored value to 0.
			if (seekToPosition != 0) {
				seekTo(seekToPosition);
			}

			LogUtil2.logInfoTag(TAG, "onPrepared mTargetState:" + mTargetState);
			if (mTargetState == STATE_PLAYING) {
				start();
			}
		}
	};
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLE_UPDATE_PROGRESS:
					// Reports only when duration and position are both positive and playback is
					// running; the tick reschedules itself only while playing, so pause or stop
					// ends the loop until updateProgress restarts it.
					if (getDuration() > 0 && getCurrentPosition() > 0 && mVideoListener != null && isPlaying()) {
						LogUtil2.logInfoTag(TAG, "onProgressChanged:" + getCurrentPosition() + ";" + getDuration());
						mVideoListener.onProgressChanged(getCurrentPosition(), getDuration());
					}
					if (isPlaying()) {
						sendEmptyMessageDelayed(HANDLE_UPDATE_PROGRESS, 1000);
					}
					break;
			}
		}
	};
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Focus changes that arrive after the player is released just give focus back.
			if (mMediaPlayer == null) {
				mAudioManager.abandonAudioFocus(this);
				return;
			}
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					if (mPausedByTransientLossOfFocus) {
						mPausedByTransientLossOfFocus = false;
						start();
					}
					break;
	
				// Ducking is handled like a full transient loss: playback pauses and resumes on
				// regain.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					if (isPlaying()) {
						mPausedByTransientLossOfFocus = true;
						pause();
					}
					break;
	
				// A permanent loss pauses without setting the resume flag, so a later gain does
				// not restart playback.
				case AudioManager.AUDIOFOCUS_LOSS:
					mPausedByTransientLossOfFocus = false;
					pause();
					break;
			}
		}
	};

	/**
	 * Starts at once in a prepared, paused or completed state; otherwise it only records the
	 * request for onPrepared. Focus and call-state listeners are registered in both cases, but
	 * only after openVideo has created the managers.
	 */
	public void start() {
		LogUtil2.logInfoTag(TAG, "start");
		//禁止自动锁屏
		setKeepScreenOn(true);
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
			notifyStateChanged();
			updateProgress();
		}
		// Set even when not yet prepared, so onPrepared calls start() again.
		mTargetState = STATE_PLAYING;
		if (mAudioManager != null) {
			mAudioManager.requestAudioFocus(mAudioFocusListener,
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		if (mTeleManager != null) {
			mTeleManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	@Override
	public void start(int msec) {
		LogUtil2.logInfoTag(TAG, "start msec:" + msec);
		start();
		seekTo(msec);
	}
	/**
	 * The target becomes STATE_PAUSED even when nothing is playing, which keeps onPrepared from
	 * auto-starting.
	 */
	public void pause() {
		if (isInPlaybackState()) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mCurrentState = STATE_PAUSED;
				notifyStateChanged();
			}
		}
		mTargetState = STATE_PAUSED;
		setKeepScreenOn(false);
	}

	/**
	 * Stops and releases the player directly; unlike release(boolean), it leaves the proxy cache,
	 * audio focus, call listener and progress messages alone.
	 */
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCurrentState = STATE_IDLE;
			mTargetState = STATE_IDLE;
			setKeepScreenOn(false);
			notifyStateChanged();
		}
	}
	@Override
	public void resume() {
		openVideo();
		setKeepScreenOn(true);
	}

	/** Sets or clears FLAG_KEEP_SCREEN_ON on the current activity; does nothing when there is none. */
	private void setKeepScreenOn(boolean on) {
		Activity activity = ActivityStack.getInstance().getCurrentActivity();
		if (activity == null) {
			return;
		}
		if (on) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Clears the target state and drops the listener, so the next setVideoPath must supply a new
	 * one.
	 */
	public void release() {
		LogUtil2.logInfoTag(TAG, "release");
		release(true);
		mVideoListener = null;
	}

	/**
	 * Before preparation the position is stored for onPrepared; a seek on a live player clears any
	 * stored position.
	 */
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			LogUtil2.logErrorTag(TAG, "seekTo msec:" + msec);
			mMediaPlayer.seekTo(msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	/**
	 * True for the prepared, playing, paused and completed states with a live player.
	 */
	private boolean isInPlaybackState() {
		return (mMediaPlayer != null && mCurrentState != STATE_ERROR &&
		mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
	}

	private int mSeekWhenPrepared; // recording the seek position while
									// preparing

	public void setVideoPath(String path, VideoListener listener) {
		setVideoPath(path, listener, true);
	}

	public void setVideoPath(String path, VideoListener listener, boolean isCache) {
		mVideoListener = listener;
		bCache = isCache;
		mVideoPath = path;
		// A new path starts at 0 rather than at a seek kept from the previous video.
		mSeekWhenPrepared = 0;
		openVideo();
	}

	public void setVideoListener(VideoListener listener) {
		mVideoListener = listener;
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * Cached duration; -1 means unknown and forces a fresh query once prepared.
	 */
	private int mDuration;

	/**
	 * Example: once prepared, the first call reads 120000 from the player and later calls return
	 * the cached 120000; outside a playback state the cache is reset and -1 returned.
	 */
	public int getDuration() {
		if (isInPlaybackState()) {
			if (mDuration > 0) {
				return mDuration;
			}
			mDuration = mMediaPlayer.getDuration();
			return mDuration;
		}

		mDuration = -1;
		return mDuration;
	}

	public void openVideo() {
		LogUtil2.logInfoTag(TAG, "openVideo:" + mVideoPath + ";mSurfaceHolder->" + mSurfaceHolder);

		if (TextUtils.isEmpty(mVideoPath) || mSurfaceHolder == null) {
			// not ready for playback just yet, will try again later
			return;
		}

		Uri uri = Uri.parse(mVideoPath);
		// Drops any previous player and proxy cache but keeps mTargetState.
		release(false);

		LogUtil2.logInfoTag(TAG, "openVideo:" + mVideoPath);
		try {
			if (bCache) {
				// When caching, the player reads from the proxy's local URL; a null from
				// newProxyCache makes getUrl throw, and the catch below turns that into an error
				// state.
				mProxyCache = newProxyCache();
				LogUtil2.logInfoTag(TAG, "openVideo cache url:" + mProxyCache.getUrl());
				uri = Uri.parse(mProxyCache.getUrl());
			}

			mMediaPlayer = new MediaPlayer();
			mAudioManager = (AudioManager) XApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
			mTeleManager = (TelephonyManager) XApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			// Reset so getDuration queries the new source.
			mDuration = -1;
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);

			// we shouldn't clear the target state, because somebody might have
			// called start() previously

			mMediaPlayer.setDataSource(XApplication.getContext(), uri);
			mMediaPlayer.setSurface(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			// Preparation is asynchronous; mPreparedListener completes the setup.
			mMediaPlayer.prepareAsync();
			mCurrentState = STATE_PREPARING;
			notifyStateChanged();
		} catch (Exception ex) {
			LogUtil2.logInfoTag(TAG, "Unable to open content: " + mVideoPath);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			// Routes open failures through the same error listener, so the VideoListener sees them
			// like playback errors.
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
	}

	/*
	 * release the media player in any state
	 */
	private void release(boolean cleartargetstate) {
		LogUtil2.logInfoTag(TAG, "release");
		if (mMediaPlayer != null) {
			// stop() only in a playback state; reset() and release() cover calls made while
			// preparing or after errors.
			if (isInPlaybackState()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCurrentState = STATE_IDLE;
			notifyStateChanged();
			if (cleartargetstate) {
				mTargetState = STATE_IDLE;
			}
			// Keep-screen-on is cleared only on an activity that is not finishing.
			Activity activity = ActivityStack.getInstance().getCurrentActivity();
			if (null != activity && !activity.isFinishing()) {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
			}
		}

		// Cache, call listener, audio focus and progress tick are cleaned up even when no player
		// existed.
		if (mProxyCache != null) {
			mProxyCache.shutdown();
			mProxyCache = null;

		}
		if (mTeleManager != null) {
			mTeleManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		if (mAudioManager != null) {
			mAudioManager.abandonAudioFocus(mAudioFocusListener);
		}
		mHandler.removeMessages(HANDLE_UPDATE_PROGRESS);
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	/**
	 * Unlike isInPlaybackState, this excludes STATE_PLAYBACK_COMPLETED.
	 */
	public boolean isPrepared() {
		return (mMediaPlayer != null
		   && (mCurrentState == STATE_PREPARED || mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSED));
	}

	private void updateProgress() {
		if (mHandler != null) {
			// Removes any pending tick first so repeated start() calls keep a single one-second
			// loop.
			mHandler.removeMessages(HANDLE_UPDATE_PROGRESS);
			mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_PROGRESS, 1000);
		}
	}

	public void notifyStateChanged() {

		if (mVideoListener != null) {
			mVideoListener.onStateChange(mCurrentState);
		}

	}

	private HttpProxyCache newProxyCache() {

		// Each cached open writes to a new file named from the current time in milliseconds.
		String name = String.valueOf(System.currentTimeMillis()) + ".dat";
		try {
			// 如果不存在，创建目录。
			CommonUtils.ensureDirExists(Constant.mmtPath);
			FileCache fileCache = new FileCache(new File(Constant.mmtPath, name));
			HttpUrlSource source = new HttpUrlSource(mVideoPath);
			return new HttpProxyCache(source, fileCache);
		} catch (ProxyCacheException e) {

		}
		// Reached when building the cache throws ProxyCacheException.
		return null;
	}

	/**
	 * A new texture replaces and releases the previous Surface and is attached to a live player at
	 * once; null means the texture is gone, so the player is fully released and the listener
	 * dropped.
	 */
	public void setDisplaySurface(SurfaceTexture tarface) {
		LogUtil2.logInfoTag(TAG, "setDisplaySurface:" + tarface);
		if (tarface != null) {
			if (mSurfaceHolder != null) {
				mSurfaceHolder.release();
			}
			mSurfaceHolder = new Surface(tarface);
			// if is playing the media , set the display surface on
			if (mMediaPlayer != null) {
				mMediaPlayer.setSurface(mSurfaceHolder);
			}

		} else {
			mSurfaceHolder = null;
			release();
		}
	}

	@Override
	public boolean isPaused() {
		return mMediaPlayer != null && mCurrentState == STATE_PAUSED;
	}
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only ringing pauses; CALL_STATE_OFFHOOK is ignored, and returning to idle resumes
			// only playback this listener paused.
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				if (isPlaying()) {
					pause();
					mPausedInCall = true;
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (mPausedInCall) {
					start();
					mPausedInCall = false;
				}
			}
		}
	};
	public String getVideoPath() {
		return mVideoPath;
	}
}
