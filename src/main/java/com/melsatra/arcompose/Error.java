package com.melsatra.arcompose;

/**
 * These are error codes reported by compose operations. All of them are negative.
 */
public class Error {
    /**
     * Compose playback failure error
     */
    public static final int ERR_PLAYER = -1;
    /**
     * Audio capture failure error
     */
    public static final int ERR_AUDIO_RECORD = -2;
}
