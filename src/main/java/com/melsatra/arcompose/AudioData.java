package com.melsatra.arcompose;

/**
 * One encoded audio packet: its bytes in data[dataOffset, dataOffset + dataSize) and its time.
 */
public class AudioData {
    public byte[] data;
    public int dataOffset;
    public int dataSize;
    public long ptsUs;

    public AudioData(byte[] data, int dataOffset, int dataSize, long ptsUs) {
        this.data = data;
        this.dataOffset = dataOffset;
        this.dataSize = dataSize;
        this.ptsUs = ptsUs;
    }
}
