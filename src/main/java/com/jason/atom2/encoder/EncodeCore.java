/*
 * Holds the control flags and listener shared by encoders: callers flip mRequestStop and
 * mRequestPause through the recorder methods, encoding code reads them, and muxer events are
 * reported through MuxerStartListner.
 */
package com.jason.atom2.encoder;

import android.media.MediaFormat;

public class EncodeCore {

    protected static final long QUEUE_TIMEOUT = 10000;
    protected static final String TAG = "EncodeCore";

    /**
     * Volatile so a flag written by the controlling thread is seen by encoding threads without
     * locking.
     */
    protected volatile boolean mRequestStop;
    protected volatile boolean mRequestPause;

    public static final int ACC_SAMPLE = 1024;   //AAC的一个frame采样数量必须是1024
    protected MuxerStartListner muxerListner;

    public long getAudioSampleIntervalMs(int sampleRate) {

        // Both products fit in an int for usual rates; 44100 Hz gives 1024000000 / 44100000 = 23
        // ms, truncated from about 23.2.
        return ACC_SAMPLE * 1000000 / (sampleRate * 1000);
    }

    public void pauseRecorder() {

        // Once stopped, pause and resume requests are ignored until startRecorder clears the stop
        // flag.
        if(mRequestStop) return;

        mRequestPause = true;
    }

    public void resumeRecorder() {

        if(mRequestStop) return;

        mRequestPause = false;
    }

    public void setMuxerListner(MuxerStartListner listner) {

        this.muxerListner = listner;
    }

    public void startRecorder() {
        mRequestPause = false;
        mRequestStop = false;
    }

    public void stopRecorder() {

        if(mRequestStop) return;

        mRequestPause = false;
        mRequestStop = true;
    }

    public interface MuxerStartListner {

        void onStartMuxer(int count);
        void onAddTrack(MediaFormat format, int videoFlag);
        void onVideoEncodeStop(long pts);
        void onAudioEncodeStop(long pts);
        void onWriteData(MediaMuxerData data);
    }

}
