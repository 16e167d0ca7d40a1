/*
 * Encodes frames drawn into a MediaCodec input surface as H.264 or H.265 and passes the compressed
 * samples to a muxer listener. The constructor takes size, frame rate, key interval, bitrate and
 * codec from its arguments and the account settings, then configures and starts the encoder.
 * Callers render into getInputSurface and call encodeOutputFrame repeatedly to drain output. The
 * first format change adds track 0 and starts the muxer, and each later sample is stamped with a
 * per-frame duration that is measured again every second.
 */
package com.jason.atom2.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.jason.common.model.atom2.Atom2Account;

import java.nio.ByteBuffer;

public class VideoEncodeCore extends EncodeCore {

    /**
     * One second in nanoseconds, the window over which written frames are counted.
     */
    private static final long FRAME_TIME = 1000_000_000;// nano time: 1 S = 1_000_000_000 nanos
    private static final float BPP = 0.25f;
    /**
     * When the anamorphic lens is on, the encoded height is rounded down to a multiple of this.
     */
    private static final int HEIGHT_COEFFICIENT = 16;

    public boolean isVideoTrackReady;

    /** 音视频相关 */
    private MediaCodec encoder;
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] outputBufs;

    private int trackIndex;
    private Surface inputSurface;
    /**
     * Running presentation time in microseconds. Each written sample adds sampleTimeUs, so
     * timestamps come from the measured rate and not from the codec.
     */
    private long videoSmapleTimestampUs;
    private int mFrameRate = 30;
    /**
     * Duration of one frame in microseconds, 1_000_000 divided by the frame rate; 30 fps gives
     * 33333.
     */
    private long sampleTimeUs;
    private int keyFrameInterval = 0;
    private static final String VIDEO_H264 = "video/avc";
    private static final String VIDEO_H265 = "video/hevc";
    private String encorderFormat = VIDEO_H264;

    private int mWidth;
    private int mHeight;
    private int biteRate;

    /**
     * While this is 0, every sample is written. A nonzero value would skip samples until it counts
     * up to encoderFilterCount; both start at 0.
     */
    private int encoderFilter = 0;
    private int encoderFilterCount = 0;
    /**
     * Frames counted in the last full second. It starts at the requested frame rate, or at 0 when
     * none is given, while mFrameRate stays at 30.
     */
    private int currentFrame;

    private int frameCount;
    private long startFrameTime;
    private ByteBuffer buf;
    private MediaCodec.BufferInfo buffer = new MediaCodec.BufferInfo();

    /**
     * With the anamorphic lens on, height is scaled by the coefficient and rounded down to a
     * multiple of 16: 1080 with 0.75 gives 810, and 810/16*16 = 800. The default bitrate uses the
     * unscaled height, width*height*10, for example 1920*1080*10 = 20,736,000. videoFormat 0
     * selects H.264 and any other value H.265. On failure the codec is reset and released and the
     * exception is rethrown.
     */
    public VideoEncodeCore(int width, int height, Integer frameRate, Integer keyInterval, Integer bitRate) throws Exception {
        mWidth = width;
        if (Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens){
            float coefficient = Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient();
            int inter_h = (int) (height * coefficient);
            mHeight = inter_h/HEIGHT_COEFFICIENT*HEIGHT_COEFFICIENT;
        }else {
            mHeight = height;
        }


        Log.d(TAG, "VideoEncodeCore: mWidth = " + mWidth + " , mHeight = " + mHeight);

        if (frameRate != null) {
            mFrameRate = frameRate;
            currentFrame = frameRate;
        }
        setSampleTimeUs(mFrameRate);
        if(keyInterval != null){
            keyFrameInterval = keyInterval;
        }
        if (bitRate != null) {
            biteRate = bitRate;
        } else {
            biteRate = mWidth * height * 10;
        }

        if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat == 0){
            encorderFormat = VIDEO_H264;
        }else {
            encorderFormat = VIDEO_H265;
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        // 创建视频格式
        try {
            // MediaCodec needs this order: configure, then createInputSurface, then start;
            // getOutputBuffers is valid only after start.
            MediaFormat format = createVideoFormat();
            // 创建编码器
            encoder = MediaCodec.createEncoderByType(encorderFormat);
            // 配置
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // 创建输入Surface
            inputSurface = encoder.createInputSurface();
            // 创建Buffer对象
            bufferInfo = new MediaCodec.BufferInfo();
            // 启动编码器
            encoder.start();
            // 创建输出 ByteBuffer
            outputBufs = encoder.getOutputBuffers();
            // The track becomes ready only on the first format change seen in encodeOutputFrame.
            isVideoTrackReady = false;
            trackIndex = -1;
            videoSmapleTimestampUs = 0;

            startFrameTime = 0;
            frameCount = 0;

        } catch (Exception e) {
            e.printStackTrace();
            if (encoder != null) {
                encoder.reset();
                encoder.release();
            }
            throw e;
        }
    }

    /**
     * COLOR_FormatSurface makes the codec read frames from its input Surface instead of byte
     * buffers. The bitrate passes through initBiteRate, and the bitrate mode comes from the
     * account settings. KEY_I_FRAME_INTERVAL is in seconds, and the default of 0 asks for every
     * frame to be a key frame.
     */
    public MediaFormat createVideoFormat() {

        // First, prepare the format for the media type that we want to end up with.
        MediaFormat format = MediaFormat.createVideoFormat(encorderFormat, mWidth, mHeight);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);


        format.setInteger(MediaFormat.KEY_BIT_RATE, initBiteRate(biteRate));
        // C. Set the frame rate to the media format.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);

        format.setInteger(MediaFormat.KEY_BITRATE_MODE, Atom2Account.getInstance().userInfo.camera2Parameters.getBitrateMode());

        // D. Give configuration details to the media format.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);

        Log.d(TAG, "createVideoFormat: keyFrameInterval = "+keyFrameInterval);
        return format;
    }

    /**
     * Calculates the bit rate from the frame rate and the video size.
     *
     * @return bit rate
     */
    protected int calcBitRate(int biteRate) {
        final int bitrate = (int)(BPP * biteRate * mWidth * mHeight);
        Log.i(TAG, String.format("bitrate=%5.2f[Mbps]", bitrate / 1024f / 1024f));
        return bitrate;
    }


    /**
     * A request outside the range in camera2Parameters is replaced by the maximum rather than
     * moved to the nearer bound. Example: with a range of 1 to 20 Mbps, both 500 kbps and 40 Mbps
     * become 20 Mbps. Values inside the range pass through unchanged.
     */
    private int initBiteRate(int requestBiteRate) {
        long min_biteRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMinVideoBitRate();
        long max_biteRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        if ((long) requestBiteRate < min_biteRate || (long) requestBiteRate > max_biteRate) {
            requestBiteRate = (int) max_biteRate;
        }
        Log.d(TAG, "getSupportColorFormat: biteRate : " + requestBiteRate + " , max = " + max_biteRate + " , min = " + min_biteRate);

        return requestBiteRate;
    }

    /**
     * Drains encoder output until nothing is ready. With endOfStream set, it signals end of input,
     * and if a muxer listener is present it reports the last timestamp and returns without
     * draining.
     */
    public void encodeOutputFrame(boolean endOfStream) throws Exception {
        if (endOfStream) {
            mRequestStop = true;
            encoder.signalEndOfInputStream();
            if (muxerListner != null){
                muxerListner.onVideoEncodeStop(videoSmapleTimestampUs);
                return;
            }
        }
        while (true) {
            // The timeout is in microseconds: 10 * 1000 is 10 ms per dequeue.
            int index = encoder.dequeueOutputBuffer(bufferInfo, 10 * 1000);
            Log.d(TAG, "encodeOutputFrame: index = "+index);
            // In normal operation, no ready output ends the drain; at end of stream it keeps
            // polling instead.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                } else {
                    continue;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format is expected once; a second change throws because track 0 has already
                // been added.
                if (isVideoTrackReady) {
                    throw new IllegalStateException("video output format change twice");
                }
                MediaFormat format = encoder.getOutputFormat();
                isVideoTrackReady = true;
                // Video is track 0, and the muxer is started from here once this format is known.
                muxerListner.onAddTrack(format, 0);
                muxerListner.onStartMuxer(0);
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // With the buffer-array API, the array must be fetched again whenever the codec
                // replaces its buffers.
                outputBufs = encoder.getOutputBuffers();
            } else if (index < 0) {
                Log.w(TAG, "unexpect output index:" + index);
            } else {
                // After a stop request, the dequeued buffer is released without writing and
                // draining ends.
                if (!mRequestStop){
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        bufferInfo.size = 0;
                    }
                    // Empty buffers and samples that arrive while paused are not written, but they
                    // are still released below.
                    if (bufferInfo.size != 0 && !mRequestPause) {

                        // Once a second, the number of frames written becomes the new rate for
                        // timestamp spacing: 24 counted frames make sampleTimeUs 1_000_000/24 =
                        // 41666. The first frame only starts the clock, and the frame that closes
                        // a second is not counted.
                        if (encoderFilter == 0) {

                            /** 每一秒统计一次帧数：startFrameTime == 0说明是第一帧 */
                            if (startFrameTime == 0){
                                startFrameTime = System.nanoTime();

                            }else {
                                /** 当前时间与第一次采集的时间差 >= 1S 则说明已经经历了1S */
                                if (System.nanoTime()-startFrameTime>= FRAME_TIME){
                                    /** 记录新的时间，用于下一次取值 */
                                    startFrameTime = System.nanoTime();
                                    /** frameCount 被赋值给currentFrame用于计算每一帧的SampleTimeUs */
                                    currentFrame = frameCount;
                                    frameCount = 0;
                                    setSampleTimeUs(currentFrame);
                                }else {
                                    frameCount++;
                                }
                            }
                            // The codec buffer is bounded to this sample and copied into a new
                            // array, so it can be handed back to the codec right after.
                            buf = outputBufs[index];
                            buf.position(bufferInfo.offset);
                            buf.limit(bufferInfo.offset + bufferInfo.size);

                            byte[] buffer = new byte[bufferInfo.size];
                            buf.get(buffer);
                            // The time advances before it is used, so the first written sample is
                            // stamped sampleTimeUs and not 0.
                            videoSmapleTimestampUs += sampleTimeUs;

                            Log.d(TAG, "encodeOutputFrame: bufferInfo.size = " + bufferInfo.size + " , " + frameCount + " , " + currentFrame + " , " + sampleTimeUs);
                            MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

                            bufferInfo.presentationTimeUs = videoSmapleTimestampUs;
                            // The copy starts at index 0, so the new info has offset 0 and keeps
                            // the codec's size and flags.
                            mInfo.set(0,bufferInfo.size,bufferInfo.presentationTimeUs,bufferInfo.flags);

                            muxerListner.onWriteData(new MediaMuxerData(mInfo,0,buffer));
                        }else {
                            encoderFilter++;
                            if (encoderFilter == encoderFilterCount){
                                encoderFilter = 0;
                            }
                        }
                        if (buf != null){
                            buf.clear();
                        }
                    }

                    // Every dequeued buffer goes back to the codec, written or not; otherwise the
                    // codec runs out of output buffers.
                    encoder.releaseOutputBuffer(index, false);
                }else {
                    encoder.releaseOutputBuffer(index, false);
                    break;
                }
            }
        }
    }

    /**
     * Integer division in microseconds, so 30 gives 33333. A zero rate is ignored, which avoids
     * dividing by zero and keeps the previous duration.
     */
    public void setSampleTimeUs(int framePer) {
        if(framePer == 0){
            return;
        }
        sampleTimeUs = 1000*1000/framePer;
    }

    /**
     * Stops the codec but keeps the object; release frees it and sets the field to null, so a
     * second release does nothing.
     */
    public void stopRecord(){
        if (encoder != null){
            encoder.stop();
        }
    }

    public void release() {
        try {
            if (encoder != null) {
                encoder.release();
                encoder = null;
            }

        } catch (Exception e) {
            Log.e(TAG, "release video encoder exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

}
