/*
 * Callbacks through which the shared player reports preparation, completion, errors, buffering,
 * state codes, progress and video size.
 */
package cn.dradaria.neoshare.video;

/**
 * 视频监听器
 */
public interface VideoListener {
	void onPrepared();

	void onCompletion();

	void onError();

	void onBufferingUpdate(int percent);

	void onStateChange(int state);

	void onProgressChanged(int current, int max);
    void onVideoSizeChanged(int width, int height);
}
