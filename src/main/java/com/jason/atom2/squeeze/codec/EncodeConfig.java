/*
 * Immutable set of settings: output path, video size, keyframe interval, frame rate and bitrate,
 * and audio channels, sample rate and bitrate. All fields are set once by the constructor. Its
 * parameters take video then audio values, an order that differs from the field declarations.
 */
package com.jason.atom2.squeeze.codec;

public class EncodeConfig {
    public final String output;
    public final int videoWidht;
    public final int videoHeight;
    public final int audioBitRate;
    public final int audioChannel;
    public final int videoFrameInterval;
    public final int videoframeRate;
    public final int videoBitRate;
    public final int audioSampleRate;

    public EncodeConfig(String output, int videoWidht, int videoHeight, int videoFrameInterval, int videoframeRate, int videoBitRate, int audioChannel, int audioSampleRate, int audioBitRate) {
        this.output = output;
        this.videoWidht = videoWidht;
        this.videoHeight = videoHeight;
        this.audioBitRate = audioBitRate;
        this.audioChannel = audioChannel;
        this.videoFrameInterval = videoFrameInterval;
        this.videoframeRate = videoframeRate;
        this.videoBitRate = videoBitRate;
        this.audioSampleRate = audioSampleRate;
    }
}
