/*
 * Wraps an Android MediaPlayer behind the interface it implements, forwarding MediaPlayer
 * callbacks to the listeners given through the setters and to the callback passed to the
 * constructor. A Runnable on a main-looper Handler reposts itself every 50 ms and reports the
 * position to the state listener while playing. State notifications from start, pause, resume,
 * stop and destroy are posted to the main thread rather than delivered inline. Use follows
 * MediaPlayer's order: the constructor calls initPlayer, then setSurface, then setDataSource,
 * which prepares asynchronously, and start once prepared; destroy ends the position loop and
 * releases the player.
 */
package cn.dradaria.neoshare.video.vr;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;

import org.rajawali3d.h.d.b_2;

public class Insta360MediaPlayer implements Runnable, b_2 {
    /**
     * Period in milliseconds between position reports in run().
     */
    private static final int PROGRESS_INTERVAL_CALLBACK = 50;
    private static final String TAG = "Insta360MediaPlayer";
    /**
     * Looping is handled here in onCompletion instead of MediaPlayer.setLooping: on completion,
     * start() is called again.
     */
    private boolean mLooping = false;
    private Handler mUiHandler;
    /**
     * Kept so the prepared callback can reapply it; 1 is full volume on both channels.
     */
    private float mVolume = 1;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private c mErrorListener;
    private h mStateChangedListener;
    private b_3 mCompletionListener;
    private e mPreparedListener;
    private g mSeekCompleteListener;
	private com.melsatra.insta360.sdk.render.b.b_2 mPlayerCallback;
	
	public Insta360MediaPlayer(com.melsatra.insta360.sdk.render.b.b_2 playerCallback){
		mPlayerCallback = playerCallback;
		// Bound to the main looper, so position reports and posted state callbacks run on the UI
		// thread whichever thread calls in.
		mUiHandler = new Handler(Looper.getMainLooper());
		initPlayer();
	}
	

    public void setOnRenderingFpsUpdateListener(f listener) {
		
	}

	@Override
	public void initPlayer() {
		// Schedules the first tick of run(), which then reschedules itself.
		mUiHandler.postDelayed(this, PROGRESS_INTERVAL_CALLBACK);
		//Release current MediaPlayer
		try {
			// Releases any earlier player before a new one is created. An exception from stop or
			// release is only logged, and the field is overwritten below.
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "MediaPlayer release has error !!!");
		}
		
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, final int what, final int extra) {
				Log.i(TAG, "(what, extra)=(" + what + "," + extra + ")");
				// The constructor callback is posted to the main thread, while mErrorListener is
				// called directly on the thread MediaPlayer uses for callbacks.
				mUiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mPlayerCallback != null) {
							mPlayerCallback.a(what);
						}
					}
				}, 0);
				if (mErrorListener != null ){
					mErrorListener.onError(Insta360MediaPlayer.this, what, extra);
				}
				// Returning true keeps MediaPlayer from calling the completion listener after an error.
				return true;
			}
		});
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// When looping, playback restarts at once and no final position or completion is
				// reported.
				if (mLooping) {
					start();
				} else {
					if(mStateChangedListener != null){
						// Reports the position as equal to the duration, so progress ends full,
						// before notifying completion.
						mStateChangedListener.onPositionChanged(getDuration(), getDuration());
					}
					if(mCompletionListener != null){
						mCompletionListener.onCompletion(Insta360MediaPlayer.this);
					}
				}
			}
		});

        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				if(mSeekCompleteListener != null){
					mSeekCompleteListener.onSeekComplete(Insta360MediaPlayer.this);
				}
			}
        });
        
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Reapplies a volume that setVolume stored before the player was prepared.
				mMediaPlayer.setVolume(mVolume, mVolume);
				if (mPlayerCallback != null) {
					mPlayerCallback.b();
				}
				if (mPreparedListener != null) {
					mPreparedListener.onPrepared(Insta360MediaPlayer.this);
				}
			}
		});
		
	}
	@Override
	public void run() {
        // Nothing is reported while paused or stopped, but the loop keeps rescheduling until
        // destroy removes it.
        if( mStateChangedListener != null && isPlaying() ){
        	mStateChangedListener.onPositionChanged(getCurrentPosition(), getDuration());
        }
		mUiHandler.postDelayed(this, PROGRESS_INTERVAL_CALLBACK);
	}

	@Override
	public String getGyro() {
		return null;
	}
	
	@Override
	public void setOnBufferingUpdateListener(a_2 listener) {
	}
	
	@Override
	public void setSurface(Surface surface) {
		Log.d(TAG, "setSurface");
		if (mMediaPlayer != null) {
			// The old Surface is released when it is replaced or cleared, but not when the same
			// surface is set again. With no player, the surface is not stored at all.
			if (mSurface != null && (surface == null || !mSurface.equals(surface))) {
				mSurface.release();
			}
			mSurface = surface;
			mMediaPlayer.setSurface(mSurface);
		}
	}
	@Override
	public Surface getSurface() {
		return mSurface;
	}
	
	@Override
	public boolean isPlaying() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		}
		return false;
	}
	@Override
	public void destroy() {
		Log.i(TAG, "destroy");
		if (mMediaPlayer != null) {
			if (mUiHandler != null) {
				// Ends the position loop; this happens only while a player exists.
				mUiHandler.removeCallbacks(this);
			}
				
			try {
				mMediaPlayer.stop();
				// The listeners are cleared before release so nothing calls back into this object
				// afterwards.
				mMediaPlayer.setOnPreparedListener(null);
				mMediaPlayer.setOnErrorListener(null);
				mMediaPlayer.setOnCompletionListener(null);
				mMediaPlayer.setOnSeekCompleteListener(null);
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {
				Log.e(TAG, "MediaPlayer release has error !!!");
			}
			
			// onStopped is posted, so the listener hears of it after the player has already been
			// released.
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (mStateChangedListener != null) {
						mStateChangedListener.onStopped();
					}
				}
			});
		}
	}
    
	public void setDataSource(FileDescriptor fileDescriptor) {
	}
	@Override
	public void setDataSource(String path) {
		Log.i(TAG,"setDataSource :" + path);
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.setScreenOnWhilePlaying(true);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The stream volumes are only logged and do not change the player's volume.
				AudioManager audioManager = (AudioManager) mPlayerCallback.a().getSystemService(Context.AUDIO_SERVICE); 
				int streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				int streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				Log.i("AudioManager", "current:" + streamVolumeCurrent + " max:" + streamVolumeMax);
				mMediaPlayer.setDataSource(path);  
				Log.d (TAG, " proxy: " + path);
				// Returns at once; readiness arrives through onPrepared, which is the point where
				// start is valid. An IOException from setDataSource is reported with
				// MEDIA_ERROR_UNKNOWN, and to mErrorListener also with MEDIA_ERROR_IO as the
				// extra.
				mMediaPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				if (mPlayerCallback != null) {
					mPlayerCallback.a(MediaPlayer.MEDIA_ERROR_UNKNOWN);
				}
				if (mErrorListener != null) {
					mErrorListener.onError(Insta360MediaPlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
				}
			}
		}
	}
	@Override
	public void setDataSource(Context context, Uri uri) {
	}

	@Override
    public void setDataSource(FileDescriptor fileDescriptor, long l, long l1) {
    }

    /**
	 * 开始播放
	 */
	@Override
	public void start() {
		Log.i(TAG,"startPlay");
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (mStateChangedListener != null) {
						mStateChangedListener.onPlaying();
					}
				}
			});
		}
	}
	/**
	 * 停止播放
	 */
	@Override
	public void stop() {
		Log.i(TAG,"stop");
		if (mMediaPlayer != null) {
			// Stop is a seek to 0 plus a pause, so the player stays prepared and start or resume
			// plays from the beginning. The listener then receives onPaused followed by onStopped.
			seekTo(0);
			pause();
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (mStateChangedListener != null) {
						mStateChangedListener.onStopped();
					}
				}
			});
		}
	}

	/**
	 * 循环
	 */
	public void setLooping(boolean looping) {
		Log.i(TAG,"setLooping");
		this.mLooping = looping;
	}
	
	/**
	 * 拖动
	 */
	@Override
	public void seekTo(int i) {
		Log.i(TAG,"seekTo :" + i);
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(i);
		}
	}
	
	/**
	 * 获取影片时长
	 */
	@Override
	public long getDuration() {
		long duration = 0;
		if (mMediaPlayer != null) {
			try {
				// Duration in milliseconds; any exception leaves it 0, and with no player the
				// result is 0.
				duration = (int)mMediaPlayer.getDuration();
			} catch (Exception e) {
			}
			duration = (int)duration;
		}
		return duration;
	}
	
	/**
	 * 获取影片当前播放位置
	 */
	public int getCurrentPosition(){
		int currentPosition = 0;
		if (mMediaPlayer != null) {
			// Unlike getDuration, exceptions from MediaPlayer are not caught here.
			currentPosition = mMediaPlayer.getCurrentPosition();
		}
		return currentPosition;
	}
	
	/**
	 * 暂停播放
	 */
	@Override
	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (mStateChangedListener != null) {
						mStateChangedListener.onPaused();
					}
				}
			});
		}
	}
	/**
	 * 恢复播放
	 */
	@Override
	public void resume() {
		Log.i(TAG,"resume");
		if (mMediaPlayer != null) {
			// Works exactly like start, including the onPlaying notification.
			mMediaPlayer.start();
			runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (mStateChangedListener != null) {
						mStateChangedListener.onPlaying();
					}
				}
			});
		}
	}

	/**
	 * 设置播放音量
	 */
	public void setVolume(float volume) {
		Log.i(TAG,"setVolume");
		Log.i("AudioManager", "setVolume:" + volume);
		// Stored even without a player and applied to both channels, now and again in onPrepared.
		mVolume = volume;
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * 获取播放音量
	 */
	public float getVolume() {
		Log.i(TAG,"getVolume");
		Log.i("AudioManager", "getVolume:" + mVolume);
		return mVolume;
	}
	

	private void runOnUIThread(Runnable runnable) {
		// Posts even when already on the main thread, so the callback runs after the current
		// message finishes.
		mUiHandler.post(runnable);
	}

	@Override
	public void setOnStateChangedListener(h l) {
		this.mStateChangedListener = l;
	}
	@Override
	public void setOnErrorListener(c l) {
		mErrorListener = l;
	}
	
	public void setOnInfoListener(d arg0) {
	}

	@Override
	public void setOnPreparedListener(e l) {
		this.mPreparedListener = l;
	}

	@Override
	public void setOnSeekCompleteListener(g seekCompleteListener) {
		this.mSeekCompleteListener = seekCompleteListener;
	}

	@Override
	public void setOnCompletionListener(b_3 l) {
		mCompletionListener = l;
	}
}
