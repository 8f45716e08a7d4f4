/*
 * Java entry points into two native image tone libraries, which are loaded once when the class
 * initialises. initHandle opens a model from a path and returns a handle. The processing calls
 * take that handle, and releaseHandle frees it when done.
 */
package com.sensetime.image;

import android.graphics.Bitmap;

public class NativeLibrary {

    /**
     * Status codes for the int-returning native calls; 0 means success.
     */
    public static int RESULT_OK = 0;
    static int ERROR_CODE_1 = -1;
    static int ERROR_CODE_2 = -2;
    static int ERROR_CODE_3 = -3;
    static int ERROR_CODE_4 = -4;
    static int ERROR_CODE_5 = -5;

    public static int MODE_4 = 4;
    public static int MODE_6 = 6;


    static {
        try {
            System.loadLibrary("cvimage_api");
            System.loadLibrary("stimage");
        } catch (UnsatisfiedLinkError e) {
            // missing libraries are ignored here; native calls fail later
        }
    }

    public static native long initHandle(String modelPath);

    public static native void releaseHandle(long handle);

    public static native int imageToneYuv(long handle, Bitmap inBitmap, int inBytesPerRow, int uOffset, int vOffset, int pixelStride, Bitmap outBitmap, int faceCount, int leftPadding, int topPadding, int resizeProcess, float a3d, int mMode, boolean portrait);

    public static native int imageBlending(long handle, Bitmap originBitmap, Bitmap resultBitmap, Bitmap outBitmap, float value);
}
