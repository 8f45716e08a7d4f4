/*
 * Runs a dedicated GL thread with its own looper and EGL context, exposes an input Surface backed
 * by a SurfaceTexture on an external OES texture, and for each new frame draws that texture
 * through a renderer into an FBO, then reports the FBO's 2D texture through Callbacks. The
 * constructor blocks until setup on the GL thread finishes. updatePanoOffset and release post
 * their work to that thread, and the renderer, FBO and EGL objects are created and freed there.
 */
package com.melsatra.arcompose;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * 这个类将输入Surface上的画面渲染到FBO纹理（有panoOffset时为全景图，否则保持原尺寸），以供后续编码用。
 * <p>
 * SurfaceSpirit输入SurfaceTexture为GL_TEXTURE_EXTERNAL_OES纹理，输出纹理为GL_TEXTURE_2D
 */
public class SurfaceSpirit {
    public static final String TAG = "SurfaceSpirit";

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x00008d65;

    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;        //1x1离屏EGLSurface，仅用于makeCurrent
    /**
     * Name of the external OES texture that the SurfaceTexture writes into; -1 means none has been
     * generated or it has been deleted.
     */
    private int mTextureId = -1;

    private int mWidth;
    private int mHeight;
    private Handler mGLHandler;
    private EglCore mEglCore;
    private FboTarget mFboTarget;
    private SurfaceTexture mSurfaceTexture;
    private Surface mInputSurface;
    private Renderer mRenderer;
    /**
     * Output size chosen by recreateRenderer and returned by getOutputWidth/getOutputHeight; it
     * stays 0 until the first renderer is built.
     */
    private int mDstWidth;
    private int mDstHeight;
    /**
     * Written on the caller's thread and read on the GL thread in recreateRenderer; a null value
     * selects plain pass-through rendering.
     */
    private String mPanoOffset;
    /**
     * Native handle of the EGL context, captured once while it is current and passed with every
     * ARTexture so native consumers can reach the same context.
     */
    private long mEGLContextNativeHandle;
    private boolean mReleased;
    private Thread mGLThread;
    private Callbacks mCallbacks;
    /**
     * When null, callbacks run directly on the thread that handles the frame-available event
     * instead of being posted.
     */
    private Handler mCallbacksHandler;

    public interface Callbacks {
        void onTextureUpdate(SurfaceSpirit spirit, ARTexture texture);
    }

    public SurfaceSpirit(int width, int height, String panoOffset,
                         Callbacks callbacks, Handler callbacksHandler) {
        mWidth = width;
        mHeight = height;
        mPanoOffset = panoOffset;
        mCallbacks = callbacks;
        mCallbacksHandler = callbacksHandler;

        // Lets the constructor wait until initGL has either succeeded or failed and cleaned up, so
        // getInputSurface is set when the constructor returns after a successful setup.
        final CountDownLatch latch = new CountDownLatch(1);
        mGLThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "GL thread start");
                Thread.currentThread().setName(TAG);
                Looper.prepare();
                mGLHandler = new Handler(Looper.myLooper());
                try {
                    initGL();
                } catch (RuntimeException e) {
                    Log.e(TAG, "initGL failed", e);
                    // A failed setup frees whatever part was created and ends the thread without
                    // entering the loop; the finally block still releases the waiting constructor.
                    try {
                        releaseGL();
                    } finally {
                        latch.countDown();
                    }
                    return;
                }
                latch.countDown();
                Looper.loop();
                // loop returns only after release posts quit, so GL teardown runs on this thread
                // while its context is still current.
                releaseGL();
                Log.i(TAG, "GL thread end");
            }
        });
        mGLThread.start();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int getOutputWidth() {
        return mDstWidth;
    }

    public int getOutputHeight() {
        return mDstHeight;
    }

    /**
     * The quit runs on the GL thread after any work already queued there, and join waits until
     * releaseGL has finished.
     */
    public void release() {

        //通知GL线程结束，然后join等待结束
        mGLHandler.post(new Runnable() {
            @Override
            public void run() {
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }
            }
        });

        try {
            mGLThread.join();
        } catch (InterruptedException e) {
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

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * A null offset switches back to pass-through output at the input size; the output size can
     * change after this call.
     */
    public void updatePanoOffset(String panoOffset) {
        mPanoOffset = panoOffset;
        mGLHandler.post(new Runnable() {
            @Override
            public void run() {
                recreateRenderer();
            }
        });
    }


    /**
     * Frees the old renderer and FBO before building new ones. With an offset the output is twice
     * the input height wide, for example an input height of 960 gives 1920x960; without one it
     * keeps the input size. A renderer whose init returns nonzero makes this throw.
     */
    private void recreateRenderer() {
        if (mRenderer != null) {
            mRenderer.deInit();
            mRenderer = null;
        }

        if (mFboTarget != null) {
            mFboTarget.release();
            mFboTarget = null;
        }

        if (mPanoOffset != null) {
            mDstWidth = mHeight * 2;
            mDstHeight = mHeight;

            mRenderer = new NativeFisheyeRenderer(mPanoOffset, mDstHeight, true, true);

        } else {
            mDstWidth = mWidth;
            mDstHeight = mHeight;
            mRenderer = new DefaultTexRenderer(TextureType.GL2_OES, mDstWidth, mDstHeight, false);
        }

        if (mRenderer.init() != 0) {
            throw new RuntimeException("Renderer init failed");
        }

        mFboTarget = new FboTarget(mDstWidth, mDstHeight);
        // The FBO is bound before its framebuffer is given to the renderer as the draw target.
        mFboTarget.bind();

        mRenderer.setTargetFb(mFboTarget.getFramebuffer());

        Log.i(TAG, "renderer created");
    }

    private void initGL() {
        mEglCore = new EglCore(EGL10.EGL_NO_CONTEXT, false);
        mEglSurface = mEglCore.createOffscreenSurface(1, 1);
        mEglCore.makeCurrent(mEglSurface, mEglSurface);

        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        mTextureId = textureIds[0];
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                onFrameUpdated(surfaceTexture);
            }
        });
        mInputSurface = new Surface(mSurfaceTexture);

        // Must run after makeCurrent, because it reads whichever context is current.
        mEGLContextNativeHandle = JniUtils.getCurrentEglContextNativeHandle();
        recreateRenderer();
    }

    /**
     * Each step checks for null, so this also works after an initGL that stopped partway. GL
     * objects are deleted before the EGL core is released, while the context is still current.
     */
    private void releaseGL() {
        if (mRenderer != null) {
            mRenderer.deInit();
            mRenderer = null;
        }

        if (mFboTarget != null) {
            mFboTarget.release();
            mFboTarget = null;
        }

        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        GLES20.glDeleteTextures(1, new int[] {mTextureId}, 0);
        mTextureId = -1;

        if (mEglCore != null) {
            mEglCore.destroyEglSurface(mEglSurface);
            mEglSurface = EGL10.EGL_NO_SURFACE;
            mEglCore.release();
            mEglCore = null;
        }

    }

    private void onFrameUpdated(SurfaceTexture surfaceTexture) {
        // Frames from a SurfaceTexture that this object no longer holds are dropped.
        if (mSurfaceTexture != surfaceTexture) {
            return;
        }

        mFboTarget.bind();
        mSurfaceTexture.updateTexImage();
        float[] matrix = new float[16];
        mSurfaceTexture.getTransformMatrix(matrix);

        // The renderer applies the SurfaceTexture transform here, which is why the output texture
        // is reported with the identity matrix.
        mRenderer.render(mTextureId, matrix);
        // Waits for drawing to complete before the texture is handed to a consumer that may read
        // it from another thread or context.
        GLES20.glFinish();

        // The same FBO texture is reported for every frame until the renderer is recreated, so the
        // next frame overwrites its content.
        final ARTexture texture = new ARTexture(mFboTarget.getTexture(), ARTexture.Type.GLES2_2D,
                ARTexture.IDENTITY_MATRIX, mEglCore.getEGLContext(), mEGLContextNativeHandle);
        if (mCallbacksHandler != null) {
            mCallbacksHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallbacks.onTextureUpdate(SurfaceSpirit.this, texture);
                }
            });
        } else {
            mCallbacks.onTextureUpdate(this, texture);
        }
    }

}
