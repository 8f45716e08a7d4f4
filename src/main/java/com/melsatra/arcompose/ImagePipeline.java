/*
 * Runs a dedicated looper thread that feeds pushed image data or a video file into an ARPlayer,
 * receives each decoded frame as a texture through SurfaceSpirit, and sends that texture to
 * pending still captures, to the video encoder while recording, and to an optional output window
 * surface. Most state is touched only on that thread: public methods post work to mHandler, and
 * the constructor and setSurface block on a latch until the work has run. Results and errors reach
 * the client through Callbacks, posted to the client's handler when one is given. The player is
 * rebuilt after any error, and release quits the looper so deInit tears everything down on the
 * same thread.
 */
package com.melsatra.arcompose;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.melsatra.arplayer.ARPlayer;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;

public class ImagePipeline {

    private static final String TAG = "ImagePipeline";

    /**
     * Recording lifecycle: NotStart until the encoder is prepared and started, Recording while
     * frames are posted to it, Stopping after stopRecordVideo until the encoder's completion or an
     * error returns it to NotStart.
     */
    private enum RecordState {
        NotStart,
        Recording,
        Stopping,
    }

    /**
     * Becomes Prepare when prepareAsync is issued and Start when playback begins; the player
     * listeners ignore events unless the state matches.
     */
    private enum PlayerState {
        Idle,
        Prepare,
        Start
    }

    /**
     * Output size, frame rate and bitrate, handed unchanged to TextureEncoder.setOutput when
     * recording starts.
     */
    public static class RecordParam {
        public int width;
        public int height;
        public int fps;
        public int bitrate;

        public RecordParam(int width, int height, int fps, int bitrate) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate = bitrate;
        }
    }

    /**
     * One queued still-capture request; each decoded frame serves at most one request, oldest
     * first.
     */
    public static class ImageCaptureParam {
        public int width;
        public int height;
        public int quality;
        public String path;

        public ImageCaptureParam(int width, int height, int quality, String path) {
            this.width = width;
            this.height = height;
            this.quality = quality;
            this.path = path;
        }
    }

    /**
     * Delivered through invokeCallback, so they run on mCallbackHandler's thread when one is set,
     * otherwise on the pipeline thread. onRecordComplete gets 0 on normal completion or the
     * encoder's error code, and onError is raised with what -2 when audio recording fails.
     */
    public interface Callbacks {
        void onRecordComplete(ImagePipeline pipeline, int error);
        void onImageCaptured(ImagePipeline pipeline, int width, int height, int quality, String path);
        void onError(ImagePipeline pipeline, int what, int extra, String msg);
    }

    private Context mContext;
    private String mPanoOffset;
    private String mVideoPath;
    /**
     * True when a video path is given; playback then waits for fakeStartPlayer instead of starting
     * as soon as the player is prepared.
     */
    private boolean mFakeMode;
    /**
     * Exists only when no video path is given; putImage feeds it, and deInit ends it with an empty
     * put.
     */
    private ARPlayer.CustomSource mPlayerSource;
    private ARPlayer mPlayer;
    /**
     * Guards creation of the player and the swap of the custom source against putImage calls from
     * other threads.
     */
    private final Object mPlayerSyncObj = new Object();
    private PlayerState mPlayerState = PlayerState.Idle;
    private RecordState mRecordState = RecordState.NotStart;
    private TextureEncoder mTextureEncoder;
    private ImageCapture mImageCapture;
    private int mVideoWidth;
    private int mVideoHeight;
    private AudioStreamingRecorder mAudioRecoder;
    private EglCore mEglCore;
    /**
     * Window surface on mOutSurface; EGL_NO_SURFACE means the next frame must create it again
     * before drawing.
     */
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    private Renderer mRenderer;
    private SurfaceSpirit mSurfaceSpirit;
    private Thread mThread;
    private Handler mHandler;
    private Callbacks mCallbacks;
    private Handler mCallbackHandler;
    /**
     * Concurrent because captureImage adds from any thread while the pipeline thread removes.
     */
    private ConcurrentLinkedQueue<ImageCaptureParam> mImageCaptureRequests = new ConcurrentLinkedQueue<ImageCaptureParam>();
    /**
     * EGL context of the last texture seen; a frame that carries a different context makes
     * mEglCore be rebuilt to share the new one.
     */
    private EGLContext mSharedEglContext = EGL10.EGL_NO_CONTEXT;
    private Surface mOutSurface;
    private int mOutSurfaceWidth;
    private int mOutSurfaceHeight;
    /**
     * Together decide when playback starts in fake mode: the player starts once both prepared and
     * started are true, whichever comes last.
     */
    private volatile boolean mFakePrepared;
    private volatile boolean mFakeStarted;
    /**
     * Set after release has joined the thread, so finalize does not release a second time.
     */
    private boolean mReleased;
    /**
     * Read on the pipeline thread when a recording starts, so a change only affects later
     * recordings.
     */
    private boolean mEnableRecordAudio = false;
    private long mRenderTime;

    public ImagePipeline(Context context, String panoOffset, Callbacks callbacks, Handler handler) {
        // Passes no video path, so the player reads images pushed through putImage.
        this(context, panoOffset, callbacks, handler, null);
    }

    /**
     * Returns only after the pipeline thread has run init, so mHandler and all components exist
     * for the public methods. A non-null videoPath turns on fake mode.
     */
    public ImagePipeline(Context context, String panoOffset, Callbacks callbacks, Handler handler, String videoPath) {
        mContext = context;
        mPanoOffset = panoOffset;
        mCallbacks = callbacks;
        mCallbackHandler = handler;

        mVideoPath = videoPath;
        if (mVideoPath != null) {
            mFakeMode = true;
        }

        initLooper();
    }

    private void initLooper() {
        // Without this wait, a public method called right after construction could post to a null
        // mHandler.
        final CountDownLatch latch = new CountDownLatch(1);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "GL thread start");
                Thread.currentThread().setName("ImagePipeline");
                Looper.prepare();
                mHandler = new Handler(Looper.myLooper());
                init();
                latch.countDown();
                Looper.loop();
                // Runs only after the looper quits from release, so teardown happens on the thread
                // that created the player and GL objects.
                deInit();
                Log.i(TAG, "GL thread end");
            }
        });
        mThread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the player through reset or creates one, applies options, attaches either a new
     * custom source or the file path, then starts async preparation. Called from init and again
     * after every player error.
     */
    private void reInitPlayer() {
        synchronized (mPlayerSyncObj) {
            if (mPlayer != null) {
                mPlayer.reset();
            } else {
                mPlayer = new ARPlayer(mContext, null);
            }
            mPlayer.setOption("disable_hardware_codec", false);
            mPlayer.setOption("enable_convert_to_yv12", false);
            mPlayer.setOption("pause_playback_when_no_surface", true);
            if (mVideoPath == null) {
                mPlayerSource = new ARPlayer.CustomSource();
                mPlayer.setCustomSource(mPlayerSource);
            } else {
                mPlayer.setDataSource(mVideoPath);
            }
            mPlayer.setOnPreparedListener(new ARPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(ARPlayer player) {
                    // Events are acted on only in the expected state and only for the current
                    // mPlayer instance.
                    if (mPlayerState == PlayerState.Prepare && mPlayer == player) {
                        performPlayerPrepared();
                    }
                }
            });
            mPlayer.setOnErrorListener(new ARPlayer.OnErrorListener() {
                @Override
                public void onError(ARPlayer player, int what, int extra) {
                    if ((mPlayerState == PlayerState.Prepare || mPlayerState == PlayerState.Start) && mPlayer == player) {
                        performPlayerError(what);
                    }
                }
            });
            mPlayer.setOnCompletionListener(new ARPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(ARPlayer player) {
                    if ((mPlayerState == PlayerState.Prepare || mPlayerState == PlayerState.Start) && mPlayer == player) {
                        // Loops playback by seeking back to the start instead of letting the
                        // player stop.
                        mPlayer.seekTo(0);
                    }
                }
            });
            mPlayer.prepareAsync();
            mPlayerState = PlayerState.Prepare;
        }
    }

    /**
     * Runs on the pipeline thread before the constructor's latch is released. Encoder and image
     * capture get mHandler, so their callbacks come back to this thread; the player is started and
     * captured audio is forwarded to the encoder.
     */
    private void init() {
        mTextureEncoder = new TextureEncoder(new TextureEncoder.Callbacks() {
            @Override
            public void onError(final int errorCode) {
                performEncoderError(errorCode);
            }

            @Override
            public void onComplete() {
                performEncoderComplete();
            }
        }, mHandler);
        mImageCapture = new ImageCapture(new ImageCapture.Callbacks() {
            @Override
            public void onImageCaptured(int width, int height, int quality, String path) {
                performImageCaptured(width, height, quality, path);
            }
        }, mHandler);
        reInitPlayer();
        mAudioRecoder = new AudioStreamingRecorder();
        mAudioRecoder.setCallbacks(new AudioStreamingRecorder.Callbacks() {
            @Override
            public void onDataUpdate(AudioData data) {
                // Audio buffers go straight to the encoder with their own timestamps; they flow
                // only after startRecordVideo has started mAudioRecoder.
                mTextureEncoder.postAudioPacket(data.data, data.dataOffset, data.dataSize, data.ptsUs);
            }

            @Override
            public void onError() {
                performAudioRecordingError();
            }
        }, mHandler);
    }

    /**
     * Order matters: the custom source is ended with an empty buffer before the player is stopped
     * and released, then capture, audio, encoder and renderer go, and the EGL surface is destroyed
     * before the EglCore that owns it.
     */
    private void deInit() {
        if (mPlayerSource != null) {
            Log.i(TAG, "put one empty buffer to notify custom source end");
            mPlayerSource.put(null, 0, 0);
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        mPlayerSource = null;
        if (mImageCapture != null) {
            mImageCapture.release();
            mImageCapture = null;
        }
        if (mAudioRecoder != null) {
            mAudioRecoder.stop();
            mAudioRecoder = null;
        }
        if (mTextureEncoder != null) {
            mTextureEncoder.release();
            mTextureEncoder = null;
        }
        if (mRenderer != null) {
            mRenderer.deInit();
            mRenderer = null;
        }
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEglCore.destroyEglSurface(mEglSurface);
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        if (mSurfaceSpirit != null) {
            mSurfaceSpirit.release();
            mSurfaceSpirit = null;
        }
    }

    /**
     * Posts a looper quit and joins the thread, so when this returns deInit has finished. Must not
     * be called on the pipeline thread, since it joins that thread.
     */
    public void release() {
        Log.i(TAG, "release");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        });
        try {
            mThread.join();
        } catch (InterruptedException e) {
            // Ignore
            e.printStackTrace();
        }
        mReleased = true;
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            release();
        }
        super.finalize();
    }

    public void updatePanoOffset(final String offset) {
        // Null-safe comparison on the caller's thread; null against null, or "a" against "a",
        // posts nothing. The stored offset is also used by any SurfaceSpirit created at a later
        // prepare.
        final boolean unchanged = offset != null ? mPanoOffset != null && offset.equals(mPanoOffset) : mPanoOffset == null;
        if (!unchanged) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPanoOffset = offset;
                    if (mSurfaceSpirit != null) {
                        mSurfaceSpirit.updatePanoOffset(mPanoOffset);
                    }
                }
            });
        }
    }

    /**
     * With no handler the callback runs inline, which for every caller here means on the pipeline
     * thread.
     */
    private void invokeCallback(Runnable runnable) {
        if (mCallbackHandler != null) {
            mCallbackHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Builds a SurfaceSpirit sized to the decoded video and points the player at its input
     * surface; each frame SurfaceSpirit produces then drives performTextureUpdate. Starts playback
     * at once in normal mode, and in fake mode only if fakeStartPlayer has already run.
     */
    private void performPlayerPrepared() {
        mVideoWidth = mPlayer.getVideoWidth();
        mVideoHeight = mPlayer.getVideoHeight();
        Log.i(TAG, "video resolution: " + mVideoWidth + "x" + mVideoHeight);
        mSurfaceSpirit = new SurfaceSpirit(mVideoWidth, mVideoHeight, mPanoOffset, new SurfaceSpirit.Callbacks() {
            @Override
            public void onTextureUpdate(SurfaceSpirit surfaceSpirit, ARTexture texture) {
                // Frames from an older SurfaceSpirit, left over from an earlier prepare, are
                // ignored.
                if (surfaceSpirit == mSurfaceSpirit) {
                    performTextureUpdate(texture);
                }
            }
        }, mHandler);
        mPlayer.setSurface(mSurfaceSpirit.getInputSurface());
        mFakePrepared = true;
        if (!mFakeMode || mFakeStarted) {
            mPlayer.start();
            mPlayerState = PlayerState.Start;
        }
    }

    /**
     * Does nothing outside fake mode. Records the start request and starts the player now if
     * prepare is done; otherwise performPlayerPrepared starts it later.
     */
    public void fakeStartPlayer() {
        if (mFakeMode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFakeStarted = true;
                    if (mFakePrepared) {
                        mPlayer.start();
                        mPlayerState = PlayerState.Start;
                    }
                }
            });
        }
    }

    /**
     * Clears the start request so a later prepare will not auto-start, and pauses only if already
     * playing. The state stays Start, so a following fakeStartPlayer calls start again.
     */
    public void fakePausePlayer() {
        if (mFakeMode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mFakeStarted = false;
                    if (mPlayerState == PlayerState.Start) {
                        mPlayer.pause();
                    }
                }
            });
        }
    }

    /**
     * The error code is not inspected; any error leads to a full reset and re-prepare of the
     * player.
     */
    private void performPlayerError(int error) {
        Log.e(TAG, "player met error, re-init it");
        reInitPlayer();
    }

    /**
     * Per-frame work on the pipeline thread: serve one pending capture, post to the encoder while
     * recording, then draw to the output surface if one is set.
     */
    private void performTextureUpdate(ARTexture texture) {
        long startTimeMs = System.currentTimeMillis();

        try {
            // remove throws NoSuchElementException on an empty queue, which is caught as the
            // no-request case. One request per frame means three queued captures take three
            // frames.
            ImageCaptureParam param = mImageCaptureRequests.remove();
            mImageCapture.capture(texture, param.width, param.height, param.quality, param.path);
        } catch (NoSuchElementException e) {
            // Ignore
        }

        if (mRecordState == RecordState.Recording) {
            mTextureEncoder.postFrame(texture);
        }

        // When the texture's context changes, the EglCore and its window surface are discarded so
        // a new one can be made that shares the context owning this texture.
        if (null != mEglCore) {
            if (mSharedEglContext != texture.eglContext) {
                if (mEglSurface != EGL10.EGL_NO_SURFACE) {
                    mEglCore.destroyEglSurface(mEglSurface);
                    mEglSurface = EGL10.EGL_NO_SURFACE;
                }
                mEglCore.release();
                mEglCore = null;
            }
        }

        if (null == mEglCore) {
            mSharedEglContext = texture.eglContext;
            mEglCore = new EglCore(mSharedEglContext, false);
        }

        if (null != mOutSurface) {
            // The window surface is created on the first frame after a surface is set or changed.
            // The surface buffer is sized to SurfaceSpirit's output size, and the renderer is
            // rebuilt for that size.
            if (mEglSurface == EGL10.EGL_NO_SURFACE) {
                mOutSurfaceWidth = mSurfaceSpirit.getOutputWidth();
                mOutSurfaceHeight = mSurfaceSpirit.getOutputHeight();
                Log.i(TAG, "set out surface buffer size to " + mOutSurfaceWidth + "x" + mOutSurfaceHeight);
                JniUtils.setSurfaceBufferSize(mOutSurface, mOutSurfaceWidth, mOutSurfaceHeight);
                mEglSurface = mEglCore.createWindowSurface(mOutSurface);
                mEglCore.makeCurrent(mEglSurface, mEglSurface);
                if (null != mRenderer) {
                    mRenderer.deInit();
                }
                mRenderer = new DefaultTexRenderer(TextureType.GL2_2D, mOutSurfaceWidth, mOutSurfaceHeight, false);
                mRenderer.init();
            }
        }

        // Frames still reach capture and the encoder above when there is no window surface; only
        // this drawing step is skipped.
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEglCore.makeCurrent(mEglSurface, mEglSurface);
            mRenderer.render(texture.textureId, texture.matrix);
            mEglCore.swapBuffers(mEglSurface);
        }

        long endTimeMs = System.currentTimeMillis();
        long updateDeltaTime = endTimeMs - startTimeMs;
        long frameDeltaTime = endTimeMs - mRenderTime;
        mRenderTime = endTimeMs;
    }

    private void performImageCaptured(final int width, final int height, final int quality, final String path) {
        invokeCallback(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onImageCaptured(ImagePipeline.this, width, height, quality, path);
            }
        });
    }

    /**
     * Does nothing when already NotStart, for example after performEncoderError has already
     * reported; otherwise reports success with 0.
     */
    private void performEncoderComplete() {
        if (mRecordState != RecordState.NotStart) {
            mRecordState = RecordState.NotStart;
            invokeCallback(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onRecordComplete(ImagePipeline.this, 0);
                }
            });
        }
    }

    /**
     * Used both for encoder errors at run time and for a failed prepare in startRecordVideo; it
     * resets the state in either case.
     */
    private void performEncoderError(final int err) {
        mRecordState = RecordState.NotStart;
        invokeCallback(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onRecordComplete(ImagePipeline.this, err);
            }
        });
    }

    private void performAudioRecordingError() {
        invokeCallback(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onError(ImagePipeline.this, -2, 0, null);
            }
        });
    }

    /**
     * Acts only on a different Surface object and destroys the current window surface so the next
     * frame rebuilds it. Passing null stops drawing, because nothing is created or drawn while
     * mOutSurface is null.
     */
    private void performSetSurface(Surface surface) {
        if (mOutSurface != surface) {
            mOutSurface = surface;
            mOutSurfaceWidth = 0;
            mOutSurfaceHeight = 0;
            if (mEglSurface != EGL10.EGL_NO_SURFACE) {
                mEglCore.destroyEglSurface(mEglSurface);
                mEglSurface = EGL10.EGL_NO_SURFACE;
            }
        }
    }

    /**
     * Callable from any thread; the lock keeps reInitPlayer from swapping the source during a put.
     * Data is dropped whenever no custom source exists, as in file mode.
     */
    public void putImage(byte[] data, int dataOffset, int dataSize) {
        synchronized (mPlayerSyncObj) {
            if (mPlayerSource == null) {
                Log.i(TAG, "drop images before surface init.");
            } else {
                mPlayerSource.put(data, dataOffset, dataSize);
            }
        }
    }

    /**
     * Blocks until the pipeline thread has swapped the surface, so on return the old surface's EGL
     * window surface has already been destroyed.
     */
    public void setSurface(final Surface surface) {
        final CountDownLatch latch = new CountDownLatch(1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                performSetSurface(surface);
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void enableRecordAudio(boolean enable) {
        mEnableRecordAudio = enable;
    }

    /**
     * Posted to the pipeline thread. If audio fails to start, recording continues without an audio
     * track. If encoder prepare fails, audio is stopped and onRecordComplete reports the error;
     * otherwise the state becomes Recording and later frames are encoded.
     */
    public void startRecordVideo(final RecordParam recordParam, final String videoPath) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Thrown on the pipeline thread, not to the caller, when a recording is active or
                // stopping.
                if (mRecordState != RecordState.NotStart) {
                    throw new IllegalStateException("Record state: " + mRecordState);
                }
                boolean audioRecordStarted = false;
                if (mEnableRecordAudio) {
                    Log.i(TAG, "audio enabled");
                    try {
                        mAudioRecoder.start();
                        audioRecordStarted = true;
                    } catch (IOException e) {
                        Log.e(TAG, "audio recorder start failed, won't add audio track");
                    }
                    if (audioRecordStarted) {
                        Log.i(TAG, "get audio info...");
                        AudioInfo info = mAudioRecoder.getAudioInfo();
                        Log.i(TAG, "get audio info complete");
                        // Passes the audio format and the whole csd0 array, from offset 0, to the
                        // encoder before it is prepared.
                        mTextureEncoder.setAudioInfo(info.channelCount, info.sampleRate, info.csd0, 0, info.csd0.length);
                    }
                }
                mTextureEncoder.setOutput(recordParam.fps, recordParam.width, recordParam.height, recordParam.bitrate, true, videoPath);
                int error = mTextureEncoder.prepare();
                if (error != 0) {
                    Log.e(TAG, "prepare texture encoder failed: " + error);
                    if (audioRecordStarted) {
                        mAudioRecoder.stop();
                    }
                    performEncoderError(error);
                } else {
                    mTextureEncoder.start();
                    mRecordState = RecordState.Recording;
                }
            }
        });
    }

    /**
     * Acts only while Recording. It moves to Stopping, and the encoder's completion callback later
     * returns to NotStart and reports to the client.
     */
    public void stopRecordVideo() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRecordState == RecordState.Recording) {
                    mAudioRecoder.stop();
                    mTextureEncoder.stop();
                    mRecordState = RecordState.Stopping;
                }
            }
        });
    }

    /**
     * Callable from any thread. The next decoded frame serves the oldest request, and the result
     * comes back through onImageCaptured.
     */
    public void captureImage(int width, int height, int quality, String path) {
        mImageCaptureRequests.add(new ImageCaptureParam(width, height, quality, path));
    }

}
