/*
 * Forwards encoder configuration, audio packets and GL texture frames to a native encoder
 * instance, one native method per public method. Native code reports results by calling
 * notifyEvent, which posts onError or onComplete to the given Handler's thread. The static block
 * loads the native libraries before any native method can run.
 */
package com.melsatra.arcompose;

import android.os.Handler;
import android.util.Log;

public class TextureEncoder {
    private static final String TAG = "TextureEncoder";
    private static final int TEXTUREENCODER_NOTIFICATION_ERROR = 1;
    private static final int TEXTUREENCODER_NOTIFICATION_COMPLETE = 2;

    public interface Callbacks {
        void onComplete();
        void onError(int code);
    }

    private long mNativeInstance;
    private Callbacks mCallbacks;
    private Handler mHandler;
    private boolean mReleased;

    public TextureEncoder(Callbacks callbacks, Handler handler) {
        mCallbacks = callbacks;
        mHandler = handler;

        nativeCreate();
    }

    /**
     * The arguments are passed unchanged to the native encoder.
     */
    public void setOutput(int width, int height, int frameRate, int bitRate, boolean byPass, String file) {
        nativeSetOutput(width, height, frameRate, bitRate, byPass, file);
    }

    public void setAudioInfo(int channels, int sampleRate,
                             byte[] audioSpecificConfig, int aacProfile, int bitsPerSample) {
        nativeSetAudioInfo(channels, sampleRate, audioSpecificConfig, aacProfile, bitsPerSample);
    }

    public void postAudioPacket(byte[] packets, int offset, int size, long pts) {
        nativePostAudioPacket(packets, offset, size, pts);
    }

    /**
     * Returns the native status code without checking it.
     */
    public int prepare() {
        return nativePrepare();
    }

    public void start() {
        nativeStart();
    }

    public void stop() {
        nativeStop();
    }

    /**
     * Marks the instance released so finalize does not release it a second time.
     */
    public void release() {
        nativeRelease();
        mReleased = true;
    }

    /**
     * Only GLES2_OES textures are flagged as OES, so the GLES2_2D textures from SurfaceSpirit are
     * sent with false, together with the native EGL context stored in the texture.
     */
    public void postFrame(ARTexture texture) {
        nativePostFrame(texture.textureId,
                        texture.type == ARTexture.Type.GLES2_OES ? true : false,
                        texture.nativeEglContext);
    }

    /**
     * Not called from Java code; the JNI layer calls it. Only errors pass code on to the callback,
     * extra is ignored, and mHandler must not be null because both cases post to it.
     */
    private void notifyEvent(int what, final int code, int extra) {
        switch (what) {
            case TEXTUREENCODER_NOTIFICATION_ERROR:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onError(code);
                    }
                });
                break;

            case TEXTUREENCODER_NOTIFICATION_COMPLETE:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallbacks.onComplete();
                    }
                });
                break;

            default:
                Log.e(TAG, "unknown message from jni: " + what);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (!mReleased) {
            Log.e(TAG, "TextureEncoder finalizing: found it's not released. MUST manually release it");
            release();
        }
        super.finalize();
    }

    static {
        NativeLibsLoader.load();
    }

    private native void nativeCreate();
    private native int nativePrepare();
    private native void nativeSetAudioInfo(int channels, int sampleRate,
                                           byte[] audioSpecificConfig,
                                           int aacProfile, int bitsPerSample);

    public native void nativePostAudioPacket(byte[] packets, int offset, int size, long pts);
    private native void nativeSetOutput(int width, int height, int frameRate, int bitRate,
                                        boolean byPass, String file);
    private native void nativeStart();
    private native void nativeStop();
    private native void nativeRelease();
    private native void nativePostFrame(int textureId, boolean isOES, long nativeEglContext);

}
