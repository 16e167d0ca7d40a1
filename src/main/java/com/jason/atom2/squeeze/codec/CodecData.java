/*
 * Plain holder for one media sample handed between decoders, encoders and listeners: its bytes,
 * timestamp, track index, flags, size and an extra millisecond timestamp, with a toString for
 * logging.
 */
package com.jason.atom2.squeeze.codec;

public class CodecData {

    public static final int VIDEO_FLAG = 0;
    public static final int AUDIO_FLAG = 1;
    public static final int MUSIC_FLAG = 2;

    public byte[] buffer;
    /**
     * AudioDecodeCore fills this from MediaExtractor.getSampleTime, which is in microseconds.
     */
    public long timestamp;
    public int trackIndex;
    /**
     * AudioDecodeCore stores the extractor's sample flags here.
     */
    public int sampleFlag;
    public int sampleSize;
    public long oringTimestampMs;

    public CodecData(byte[] buffer, long timestamp, int trackId, int sampleFlag, int sampleSize, long oringTimestampMs) {
        this.buffer = buffer;
        this.sampleFlag = sampleFlag;
        this.timestamp = timestamp;
        this.trackIndex = trackId;
        this.sampleSize = sampleSize;
        this.oringTimestampMs = oringTimestampMs;
    }

    @Override
    public String toString() {
        return "CodecData<|>sampleSize=" + sampleSize + "<|>timestamp=" + timestamp + "<|>trackIndex="
                + trackIndex + "<|>sampleFlag=" + sampleFlag + "<|>orginTimestampMs=" + oringTimestampMs;
    }

}
