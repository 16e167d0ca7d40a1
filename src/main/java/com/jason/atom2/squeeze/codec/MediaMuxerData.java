package com.jason.atom2.squeeze.codec;

import android.media.MediaCodec;

/**
 * One encoded sample on its way to the muxer. trackFlag is Code.CODE_FLAG_VIDEO or
 * Code.CODE_FLAG_AUDIO, not a muxer track index.
 */
public class MediaMuxerData {
    public MediaCodec.BufferInfo bufferInfo;
    public int trackFlag;
    public byte[] data;

    public MediaMuxerData(MediaCodec.BufferInfo bufferInfo, int trackFlag, byte[] data) {
        this.bufferInfo = bufferInfo;
        this.trackFlag = trackFlag;
        this.data = data;
    }
}
