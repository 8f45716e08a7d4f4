package com.melsatra.arcompose;

import javax.microedition.khronos.egl.EGLContext;

/**
 * A texture handed along the pipeline: its id, target, transform matrix and the EGL context it
 * lives in (also as the native handle that the encoder takes).
 */
public class ARTexture implements Cloneable {
    public static final float[] IDENTITY_MATRIX = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};

    public enum Type {
        GLES2_2D,
        GLES2_OES
    }

    public int textureId;
    public Type type;
    public float[] matrix;
    public EGLContext eglContext;
    public long nativeEglContext;

    public ARTexture(int textureId, Type type, float[] matrix, EGLContext eglContext, long nativeEglContext) {
        this.textureId = textureId;
        this.type = type;
        this.matrix = matrix;
        this.eglContext = eglContext;
        this.nativeEglContext = nativeEglContext;
    }

    @Override
    public Object clone() {
        return new ARTexture(textureId, type, matrix.clone(), eglContext, nativeEglContext);
    }
}
