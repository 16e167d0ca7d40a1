/*
 * Holds the pieces shared by the encoding pipeline: constants, a parameter holder for one
 * recording, the callback interfaces through which encoded video and audio and their track formats
 * are handed on, and a listener for the muxer's lifecycle. CodeMediaMux extends it and implements
 * both encoder interfaces, so encoded samples arrive as MediaMuxData objects tagged with a track
 * flag.
 */
package com.jason.atom2.encoder.yuv;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLContext;

public class CodeBase {
    protected static final int TIMEOUT_US = 10000;
    /**
     * Stored in MediaMuxData.code_flag; CodeMediaMux writes a sample to its audio track only when
     * the flag equals CODE_FLAG_AUDIO, and any other value goes to the video track.
     */
    protected static final int CODE_FLAG_VIDEO = 1;
    protected static final int CODE_FLAG_AUDIO = 2;

    /**
     * Plain holder with public fields; the constructor copies its arguments without checks, and
     * setEglContext replaces only the context.
     */
    public static class MediaInfo {
        public EGLContext mEglContext;
        public String filePath;
        public int width;
        public int height;
        public int bitRate;
        public int frameRate;
        public int frameInterval;
        public int audioSource;
        public int audioSampleRate;

        /**
         * @param mEglContext     EGL编码上下文
         * @param filePath        媒体文件保存路径
         * @param width           视频宽度
         * @param height          视频高度
         * @param bitRate         视频码率
         * @param frameRate       视频帧率
         * @param frameInterval   帧间隔
         * @param audioSource     音频源
         * @param audioSampleRate 音频采样频率
         */
        public MediaInfo(EGLContext mEglContext, String filePath,
                         int width, int height, int bitRate,
                         int frameRate, int frameInterval, int audioSource,
                         int audioSampleRate) {
            super();
            this.mEglContext = mEglContext;
            this.filePath = filePath;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.frameRate = frameRate;
            this.frameInterval = frameInterval;
            this.audioSource = audioSource;
            this.audioSampleRate = audioSampleRate;
        }

        /**
         * @param mEglContext EGL编码上下文
         */
        public void setEglContext(EGLContext mEglContext) {
            this.mEglContext = mEglContext;
        }
    }

    /**
     * CodeMediaMux's implementation ignores videoTimeUs and videoIndex; frames may be queued
     * before the track is ready and are written once the muxer starts.
     */
    public interface OnCodeVideoListener {
        /**
         * 转换完成，修改状态
         */
        void onVideoEncodeStop(long videoTimeUs);


        /**
         * @Description 视频轨道编码完成
         */
        void onVideoTrackReady(MediaFormat videoFormat, int videoIndex);

        /**
         * 视频的每一帧数据
         */
        void onVideoFrame(MediaMuxData mediaMuxData);
    }

    /**
     * CodeMediaMux's implementation ignores audioTimeUs and sampleRate, using only the format to
     * add the audio track.
     */
    public interface OnCodeAudioListener {
        /**
         * 转换完成，修改状态
         */
        void onAudioEncodeStop(long audioTimeUs);

        /**
         * @Description 音频轨道编码完成
         */
        void onAudioTrackReady(MediaFormat audioFormat, int sampleRate);

        /**
         * 音频的每一帧数据
         */
        void onAudioFrame(MediaMuxData mediaMuxData);
    }

    /**
     * CodeMediaMux calls onMediaMuxStart after the muxer starts, onMediaMuxCompleted with the file
     * path after stop and release, and onMediaMuxError once when it enters its error state.
     */
    public interface OnCodeMediaMuxListener {
        void onMediaMuxStart();

        void onMediaMuxCompleted(String path);

        void onMediaMuxError();
    }

    /**
     * A non-static inner class, so each instance needs an enclosing CodeBase; CodeMediaMux may
     * overwrite bufferInfo.presentationTimeUs and nulls data after writing.
     */
    protected class MediaMuxData {
        int code_flag;
        byte[] data;
        MediaCodec.BufferInfo bufferInfo;

        public MediaMuxData(int flag, byte[] data, MediaCodec.BufferInfo bufferInfo) {
            this.code_flag = flag;
            this.data = data;
            this.bufferInfo = bufferInfo;
        }
    }
}
