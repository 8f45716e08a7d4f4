package com.melsatra.arcompose;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * An EGL display, config and GLES 2 context (optionally sharing another context), with window
 * and offscreen surfaces made in it.
 */
public class EglCore {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final EGL10 mEgl;
    private final EGLDisplay mDisplay;
    private final EGLConfig mConfig;
    private EGLContext mContext;

    public EglCore(EGLContext sharedContext, boolean recordable) {
        mEgl = (EGL10) EGLContext.getEGL();
        mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (mDisplay == EGL10.EGL_NO_DISPLAY || !mEgl.eglInitialize(mDisplay, new int[2])) {
            throw new RuntimeException("unable to initialize EGL");
        }
        int[] attributes = recordable
                ? new int[] {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL_RECORDABLE_ANDROID, 1, EGL10.EGL_NONE}
                : new int[] {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!mEgl.eglChooseConfig(mDisplay, attributes, configs, 1, count) || count[0] == 0) {
            throw new RuntimeException("no EGL config");
        }
        mConfig = configs[0];
        mContext = mEgl.eglCreateContext(mDisplay, mConfig,
                sharedContext == null ? EGL10.EGL_NO_CONTEXT : sharedContext,
                new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        if (mContext == null || mContext == EGL10.EGL_NO_CONTEXT) {
            throw new RuntimeException("unable to create EGL context");
        }
    }

    public EGLContext getEGLContext() {
        return mContext;
    }

    /** surface is a Surface or SurfaceTexture to draw into. */
    public EGLSurface createWindowSurface(Object surface) {
        EGLSurface eglSurface = mEgl.eglCreateWindowSurface(mDisplay, mConfig, surface, new int[] {EGL10.EGL_NONE});
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("unable to create window surface");
        }
        return eglSurface;
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        EGLSurface eglSurface = mEgl.eglCreatePbufferSurface(mDisplay, mConfig,
                new int[] {EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("unable to create offscreen surface");
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface drawSurface, EGLSurface readSurface) {
        if (!mEgl.eglMakeCurrent(mDisplay, drawSurface, readSurface, mContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        return mEgl.eglSwapBuffers(mDisplay, eglSurface);
    }

    public void destroyEglSurface(EGLSurface eglSurface) {
        mEgl.eglDestroySurface(mDisplay, eglSurface);
    }

    public void release() {
        if (mContext != null && mContext != EGL10.EGL_NO_CONTEXT) {
            mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEgl.eglDestroyContext(mDisplay, mContext);
            mEgl.eglTerminate(mDisplay);
            mContext = null;
        }
    }
}
