/*
 * Static wrappers over native functions whose libraries the static block loads before first use.
 * They read or set a Surface's buffer size, return the current EGL context's native handle, write
 * a width-by-height buffer to a JPEG file at a quality, and write pano info to a path. Return
 * codes come straight from the native side; ImagePipeline ignores the one from
 * setSurfaceBufferSize.
 */
package com.melsatra.arcompose;

import android.view.Surface;

import java.nio.ByteBuffer;

public class JniUtils {

    static {
        // Runs once per class load, before any native method here is called.
        NativeLibsLoader.load();
    }

    public static int getSurfaceWidth(Surface surface) {
        return nativeGetSurfaceWidth(surface);
    }

    public static int getSurfaceHeight(Surface surface) {
        return nativeGetSurfaceHeight(surface);
    }

    public static int setSurfaceBufferSize(Surface surface, int width, int height) {
        return nativeSetSurfaceBufferSize(surface, width, height);
    }

    public static long getCurrentEglContextNativeHandle() {
        return nativeGetCurrentEglContextNativeHandle();
    }

    public static int compressToJpeg(ByteBuffer buffer, int width, int height, int quality, String path) {
        return nativeCompressToJpeg(buffer, width, height, quality, path);
    }

    public static int writePanoInfo(String path) {
        return nativeWritePanoInfo(path);
    }

    private static native int nativeGetSurfaceWidth(Surface surface);

    private static native int nativeGetSurfaceHeight(Surface surface);

    private static native int nativeSetSurfaceBufferSize(Surface surface, int w, int h);

    private static native long nativeGetCurrentEglContextNativeHandle();

    private static native int nativeCompressToJpeg(ByteBuffer buffer, int w, int h, int quality, String path);

    private static native int nativeWritePanoInfo(String path);

}
