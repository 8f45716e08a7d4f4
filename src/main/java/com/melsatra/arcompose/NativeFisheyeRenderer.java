/*
 * Renderer that does all its work in native code. The constructor only stores the offset, target
 * height, OES-texture flag and Y-rotation flag, and init passes them to the native side. Every
 * method delegates to a native method on this object; init ignores the native result and always
 * returns 0, while render returns the native code.
 */
package com.melsatra.arcompose;

public class NativeFisheyeRenderer implements Renderer {

    static {
        NativeLibsLoader.load();
    }

    private String mOffset;
    private int mTargetHeight;
    private final boolean mOESTexture;
    private boolean mRotateY;
    private long mNativeInstance;

    public NativeFisheyeRenderer(String offset, int targetHeight, boolean oesTexture, boolean rotateY) {
        mOffset = offset;
        mTargetHeight = targetHeight;
        mOESTexture = oesTexture;
        mRotateY = rotateY;
    }

    @Override
    public int init() {
        nativeInit(mOffset, mTargetHeight, mOESTexture, mRotateY);
        return 0;
    }

    @Override
    public void deInit() {
        nativeDeinit();
    }

    @Override
    public int render(int textureId, float[] matrix) {
        return nativeRender(textureId, matrix);
    }

    @Override
    public void setTargetFb(int fb) {
        nativeSetTargetFb(fb);
    }

    private native int nativeInit(String offset, int targetHeight, boolean oesTexture, boolean rotateY);

    private native void nativeDeinit();

    private native int nativeRender(int textureId, float[] matrix);

    private native void nativeSetTargetFb(int fb);
}
