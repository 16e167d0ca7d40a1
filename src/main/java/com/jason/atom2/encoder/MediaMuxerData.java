package com.jason.atom2.encoder;

import android.media.MediaCodec;

/**
 * One encoded sample for the muxer: trackFlag 0 is video, 1 is audio.
 */
public class MediaMuxerData {
    public final MediaCodec.BufferInfo bufferInfo;
    public final int trackFlag;
    public final byte[] data;

    public MediaMuxerData(MediaCodec.BufferInfo bufferInfo, int trackFlag, byte[] data) {
        this.bufferInfo = bufferInfo;
        this.trackFlag = trackFlag;
        this.data = data;
    }
}
