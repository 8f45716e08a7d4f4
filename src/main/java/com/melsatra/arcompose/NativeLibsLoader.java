/*
 * Loads the C++ runtime, then arffmpeg, then arcompose, once per process under a lock, so several
 * static blocks may call load repeatedly and from any thread. If a loadLibrary call throws,
 * mLoaded stays false and the next call tries again.
 */
package com.melsatra.arcompose;

import android.util.Log;

public class NativeLibsLoader {

    private static final String TAG = "NativeLibsLoader";

    private static final Object mSyncObject = new Object();
    private static boolean mLoaded = false;

    public static void load() {
        synchronized (mSyncObject) {
            if (!mLoaded) {
                Log.i(TAG, "load arcompose native libs");
                System.loadLibrary("c++_shared");
                System.loadLibrary("arffmpeg");
                System.loadLibrary("arcompose");
                mLoaded = true;
                Log.i(TAG, "arcompose native libs loaded");
            }
        }
    }

}
