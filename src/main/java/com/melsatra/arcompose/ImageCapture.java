/*
 * Renders an AR texture offscreen on a dedicated GL thread, saves the pixels as a JPEG, then
 * reports the result on the caller's handler. The constructor starts a looper thread and blocks
 * until that thread's handler exists, and capture posts each job to it. performCapture lazily
 * builds an EGL context, a 1x1 surface, a framebuffer target and a renderer, and reuses them until
 * the texture's context or the requested size changes. release quits the looper, after which the
 * thread itself tears down the GL objects.
 */
package com.melsatra.arcompose;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

public class ImageCapture {
    private static final String TAG = "ImageCapture";
    private Thread mThread;
    private Handler mHandler;
    private Handler mCallbackHandler;
    private Callbacks mCallbacks;
    /**
     * EGL_NO_SURFACE is the sentinel that decides whether a surface must be created or destroyed.
     */
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    private EglCore mEglCore;
    /**
     * Holds the texture whose nativeEglContext the current EglCore was built from; each capture
     * compares against it to detect a context change.
     */
    private ARTexture mCurrentTexture;
    private DefaultTexRenderer mRenderer;
    private FboTarget mFboTarget;
    private int mTargetWidth, mTargetHeight;
    private boolean mReleased;

    public ImageCapture(final Callbacks callbacks, Handler handler) {
        mCallbacks = callbacks;
        mCallbackHandler = handler;
        // Makes the constructor wait until mHandler is assigned, so capture or release called
        // right after construction never sees a null handler.
        final CountDownLatch latch = new CountDownLatch(1);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "GL thread start");
                Thread.currentThread().setName("ImageCapture");
                Looper.prepare();
                mHandler = new Handler(Looper.myLooper());
                latch.countDown();
                Looper.loop();
                // Runs only after the looper quits, on the same thread that used the context, so
                // GL teardown happens where the context was current.
                releaseGL();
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
     * Blocks until the GL thread ends, so it must not be called from that thread, where join would
     * wait on itself.
     */
    public void release() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Looper looper = Looper.myLooper();
                if (looper != null) looper.quit();
            }
        });
        try {
            mThread.join();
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

    private void releaseGL() {
        if (mRenderer != null) {
            mRenderer.deInit();
            mRenderer = null;
        }

        if (mFboTarget != null) {
            mFboTarget.release();
            mFboTarget = null;
        }

        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEglCore.destroyEglSurface(mEglSurface);
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }

        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        mCurrentTexture = null;
    }

    public void capture(final ARTexture texture, final int width, final int height, final int quality, final String path) {
        // The queued job gets the result of clone() instead of the caller's reference.
        final ARTexture tex = (ARTexture) texture.clone();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                performCapture(tex, width, height, quality, path);
            }
        });
    }

    private void performCapture(ARTexture texture, int width, int height, final int quality, final String path) {
        // On the first capture, or when the texture comes from a different native context,
        // everything is rebuilt from the texture's eglContext, since surface, target and renderer
        // belong to the old context.
        if (mCurrentTexture == null || mCurrentTexture.nativeEglContext != texture.nativeEglContext) {
            Log.i(TAG, "create or recreate egl context");
            if (mEglCore != null) {
                releaseGL();
            }
            mCurrentTexture = texture;
            mEglCore = new EglCore(mCurrentTexture.eglContext, false);
        }

        if (mEglSurface == EGL10.EGL_NO_SURFACE) {
            Log.i(TAG, "create  egl surface");
            // The 1x1 surface only lets the context be made current; drawing goes into the
            // framebuffer target.
            mEglSurface = mEglCore.createOffscreenSurface(1, 1);
        }

        mEglCore.makeCurrent(mEglSurface, mEglSurface);

        // A 1920x1080 request followed by a 1280x720 one rebuilds the target at 1280x720; a
        // repeated size reuses it.
        if (mFboTarget == null || mTargetWidth != width || mTargetHeight != height) {
            if (mFboTarget != null) {
                mFboTarget.release();
                mFboTarget = null;
            }
            mTargetWidth = width;
            mTargetHeight = height;
            mFboTarget = new FboTarget(mTargetWidth, mTargetHeight);
        }

        if (mRenderer == null) {
            mRenderer = new DefaultTexRenderer(TextureType.GL2_2D, mTargetWidth, mTargetHeight, true);
            // A nonzero init result throws on the GL thread and no callback is posted.
            if (mRenderer.init() != 0) {
                throw new RuntimeException("render init failed");
            }
        }

        mFboTarget.bind();
        mRenderer.render(texture.textureId, texture.matrix);
        // Four bytes per RGBA pixel, so 1280x720 needs 3,686,400 bytes; a direct buffer can be
        // handed to native code.
        ByteBuffer buffer = ByteBuffer.allocateDirect(mTargetWidth * mTargetHeight * 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, mTargetWidth, mTargetHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

        // Row stride is width*4 because RGBA rows read back at the default pack alignment of 4 are
        // tightly packed.
        JniUtils.compressToJpeg(buffer, mTargetWidth, mTargetHeight, mTargetWidth * 4, path);
        JniUtils.writePanoInfo(path);
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onImageCaptured(mTargetWidth, mTargetHeight, quality, path);
            }
        });
    }

    private static void saveFile(ByteBuffer buffer, String path) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(path);
            // The array spans the full capacity, so get() throws BufferUnderflowException unless
            // the buffer's position is still zero.
            byte[] data = new byte[buffer.capacity()];
            Log.i(TAG, "buffer size: " + buffer.remaining());
            buffer.get(data);
            os.write(data);
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Invoked on the handler given to the constructor, after the JPEG and pano info are written.
     */
    public interface Callbacks {
        public void onImageCaptured(int width, int height, int quality, String path);
    }

}
