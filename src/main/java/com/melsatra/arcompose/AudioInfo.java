package com.melsatra.arcompose;

/**
 * The format of the recorded audio track: channels, sample rate and the AAC AudioSpecificConfig
 * (csd-0).
 */
public class AudioInfo {
    public int channelCount;
    public int sampleRate;
    public byte[] csd0;

    public AudioInfo(int channelCount, int sampleRate, byte[] csd0) {
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.csd0 = csd0;
    }
}
