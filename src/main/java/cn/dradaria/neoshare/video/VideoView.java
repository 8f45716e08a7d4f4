/*
 * TextureView that forwards every IMediaPlayer call to the shared VideoPlayer.INSTANCE and hands
 * it its SurfaceTexture. Because all state lives in that singleton, every VideoView instance
 * drives the same player. Destroying the texture of any one view releases the shared player. A
 * path set before the texture is ready gets opened once onSurfaceTextureAvailable supplies the
 * surface.
 */
package cn.dradaria.neoshare.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import cn.dradaria.neoshare.LogUtil2;

public class VideoView extends TextureView implements TextureView.SurfaceTextureListener, IMediaPlayer {

	private final String TAG = VideoView.class.getSimpleName();

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LogUtil2.logDebugTag(TAG, "VideoView(Context context, AttributeSet attrs, int defStyle)");
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LogUtil2.logDebugTag(TAG, "VideoView(Context context, AttributeSet attrs)");
		initVideoView();
	}

	public VideoView(Context context) {
		super(context);
		LogUtil2.logDebugTag(TAG, "VideoView(Context context)");
		initVideoView();
	}

	/**
	 * Registers itself as the texture listener so the surface lifecycle drives the player.
	 */
	private void initVideoView() {

		setSurfaceTextureListener(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}



	/**
	 * Uses the caching path through the two-argument VideoPlayer overload.
	 */
	public void setVideoPath(String path, VideoListener listener) {
		LogUtil2.logInfoTag(TAG, "setVideoPath");
		VideoPlayer.INSTANCE.setVideoPath(path, listener);
	}

	// 支持缓存与非缓存
	@Override
	public void setVideoPath(String path, VideoListener listener, boolean isCace) {
		// isCace false plays the path directly, with no local file cache.
		VideoPlayer.INSTANCE.setVideoPath(path, listener, isCace);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		LogUtil2.logInfoTag(TAG, "onSurfaceTextureAvailable");
		// The surface must be set first, because openVideo returns early without one.
		VideoPlayer.INSTANCE.setDisplaySurface(surface);
		VideoPlayer.INSTANCE.openVideo();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		LogUtil2.logInfoTag(TAG, "onSurfaceTextureSizeChanged");

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		LogUtil2.logInfoTag(TAG, "onSurfaceTextureDestroyed surface:" + surface);

		// Null releases the player and drops its listener; returning true lets the TextureView
		// release the SurfaceTexture itself.
		VideoPlayer.INSTANCE.setDisplaySurface(null);
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}


	@Override
	public void stop() {
		VideoPlayer.INSTANCE.stop();

	}

	@Override
	public void start() {
		VideoPlayer.INSTANCE.start();

	}
	@Override
	public void start(int msec) {
		VideoPlayer.INSTANCE.start(msec);
	}
	@Override
	public void pause() {
		VideoPlayer.INSTANCE.pause();

	}

	@Override
	public void resume() {
		VideoPlayer.INSTANCE.resume();

	}

	@Override
	public int getDuration() {
		return VideoPlayer.INSTANCE.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return VideoPlayer.INSTANCE.getCurrentPosition();
	}

	@Override
	public void seekTo(int msec) {
		VideoPlayer.INSTANCE.seekTo(msec);

	}

	@Override
	public boolean isPlaying() {
		return VideoPlayer.INSTANCE.isPlaying();
	}

	@Override
	public void release() {

		// Clears the target state and listener in the singleton, which affects every view.
		VideoPlayer.INSTANCE.release();
	}

	@Override
	public int getVideoHeight() {
		return VideoPlayer.INSTANCE.getVideoHeight();
	}

	@Override
	public int getVideoWidth() {
		return VideoPlayer.INSTANCE.getVideoWidth();
	}

	@Override
	public boolean isPrepared() {
		return VideoPlayer.INSTANCE.isPrepared();
	}

	@Override
	public boolean isPaused() {
		return VideoPlayer.INSTANCE.isPaused();
	}

}
