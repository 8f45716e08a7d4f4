package com.melsatra.arcompose;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the microphone (44.1 kHz mono, 16 bit) and encodes it to AAC-LC packets, which are
 * handed to the callbacks on the given handler's thread.
 */
public class AudioStreamingRecorder {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;
    private static final int BIT_RATE = 64000;
    /** AudioSpecificConfig: object type 2 (AAC-LC), frequency index 4 (44100 Hz), one channel. */
    private static final byte[] CSD0 = {0x12, 0x08};

    public interface Callbacks {
        void onDataUpdate(AudioData data);

        void onError();
    }

    private Callbacks mCallbacks;
    private Handler mHandler;
    private AudioRecord mRecord;
    private MediaCodec mEncoder;
    private Thread mThread;
    private volatile boolean mRunning;

    public void setCallbacks(Callbacks callbacks, Handler handler) {
        mCallbacks = callbacks;
        mHandler = handler;
    }

    public void start() throws IOException {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 8192));
        if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            mRecord.release();
            mRecord = null;
            throw new IOException("microphone not available");
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
        mRecord.startRecording();
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioStreamingRecorder");
        mThread.start();
    }

    public AudioInfo getAudioInfo() {
        return new AudioInfo(CHANNELS, SAMPLE_RATE, CSD0.clone());
    }

    public void stop() {
        mRunning = false;
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
    }

    private void record() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] pcm = new byte[2048];
        long startNs = System.nanoTime();
        try {
            while (mRunning) {
                int read = mRecord.read(pcm, 0, pcm.length);
                if (read < 0) {
                    throw new IllegalStateException("AudioRecord read " + read);
                }
                int in = mEncoder.dequeueInputBuffer(10000);
                if (in >= 0) {
                    ByteBuffer input = mEncoder.getInputBuffer(in);
                    input.clear();
                    input.put(pcm, 0, read);
                    mEncoder.queueInputBuffer(in, 0, read, (System.nanoTime() - startNs) / 1000, 0);
                }
                int out;
                while ((out = mEncoder.dequeueOutputBuffer(info, 0)) >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer output = mEncoder.getOutputBuffer(out);
                        byte[] packet = new byte[info.size];
                        output.position(info.offset);
                        output.get(packet);
                        post(new AudioData(packet, 0, packet.length, info.presentationTimeUs));
                    }
                    mEncoder.releaseOutputBuffer(out, false);
                }
            }
        } catch (RuntimeException e) {
            postError();
        } finally {
            mRecord.stop();
            mRecord.release();
            mRecord = null;
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
    }

    private void post(final AudioData data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onDataUpdate(data);
            }
        });
    }

    private void postError() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.onError();
            }
        });
    }
}
