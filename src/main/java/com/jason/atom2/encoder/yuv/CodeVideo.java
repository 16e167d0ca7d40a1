/*
 * Wraps an Android MediaCodec encoder that turns video frames into H.264 output and hands each
 * encoded frame, with a computed timestamp, to a listener. prepare must run first: it rounds the
 * size to multiples of 16, clamps the bit rate to the range reported by the first matching
 * platform encoder, configures and starts the codec, and on API 26 and above creates an input
 * surface. Frames enter either as raw bytes through encode or through that surface, and
 * codeVideoFrame drains whatever output is ready. encode, codeVideoFrame and stopEncode share one
 * lock, the running timestamp and the track-ready flag. Either codeVideoFrame at end of stream or
 * stopEncode stops and releases the codec and reports the final timestamp.
 */
package com.jason.atom2.encoder.yuv;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.jason.common.model.atom2.Atom2Account;

import java.nio.ByteBuffer;
import java.util.Locale;

public class CodeVideo extends CodeBase{
    private static final String TAG = "CodeVideo";

    /**
     * Set when the codec first reports its output format; a second format change on either drain
     * path throws, so the track-ready callback fires once per prepare.
     */
    private boolean isVideoTrackReady;
    private int mWidth;
    private int mHeight;
    private int mFrameRate = 30;
    /**
     * Duration of one frame in microseconds, set by setSampleTimeUs; at 30 fps it is 1000000 / 30
     * = 33333.
     */
    private long sampleTimeUs;
    /**
     * Running presentation time given to the listener, advanced by a fixed step per emitted frame
     * rather than read from the clock, and reported on stop.
     */
    private long videoSmapleTimestampUs;

    private Surface inputSurface;
    /**
     * Once true, output buffers are still released back to the codec but their data is dropped,
     * and the codeVideoFrame loop exits after the next real buffer.
     */
    private boolean mRequestStop;
    /**
     * While true, encoded buffers are released without being passed on and without advancing the
     * timestamp.
     */
    private boolean mRequestPause;
    /**
     * Chosen once in the constructor: on API 26 and above the encoder gets a Surface input and the
     * surface color format, below that a flexible YUV 420 byte-buffer input.
     */
    private boolean isCodeFromSurface;
    private boolean spsPpsSetted;

    private static final String VIDEO_H264 = "video/avc";
    private static final String VIDEO_H265 = "video/hevc";
    private String encorderFormat = VIDEO_H264;
    /**
     * Fetched after start and fetched again on INFO_OUTPUT_BUFFERS_CHANGED; both drain paths index
     * into it with the codec's output index.
     */
    private ByteBuffer[] outputBufs;
    private ByteBuffer byteBuffer;
    /**
     * Bounds from the matching encoder's bit rate range; while null, no clamping is applied.
     */
    private Integer maxVideoBitRate;
    private Integer minVideoBitRate;
    private MediaCodec.BufferInfo bufferInfo;
    private long presentTimeUs;
    private MediaCodec videoCodec;
    private int keyFrameInterval = 0;
    private int biteRate;
    private int trackIndex;

    // 宽高必须是16的倍数
    private static final int HEIGHT_COEFFICIENT = 16;
    /**
     * Serialises encode, codeVideoFrame and stopEncode so the codec is not fed, drained and
     * released at the same time.
     */
    private final Object videoLock = new Object();

    private CodeBase.OnCodeVideoListener onCodeVideoListener;

    private static final long FRAME_TIME = 1000000000;


    public CodeVideo() {
        isCodeFromSurface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Must run before any encode or drain call. If setup fails, the partly built codec is reset
     * and released and the exception is rethrown.
     */
    public void prepare(CodeBase.MediaInfo mediaInfo, CodeBase.OnCodeVideoListener onCodeVideoListener) throws Exception{
        this.onCodeVideoListener = onCodeVideoListener;
        if (mediaInfo == null)
            throw new NullPointerException("mediaInfo = null");

        mWidth = mediaInfo.width;
        mHeight = mediaInfo.height;
        spsPpsSetted = true;
        // The account's current shooting model, together with the device model, decides whether
        // the size is rounded up or down.
        int currentShootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        // XQ-AS52 在拍摄模式 5、6、7 下宽高向上取整到16的倍数
        if (android.os.Build.MODEL.toLowerCase(Locale.US).contains("xq-as52") && (currentShootingModel == 6 || currentShootingModel == 7 || currentShootingModel == 5)) {
            mWidth = mWidth / HEIGHT_COEFFICIENT;
            mHeight = mHeight / HEIGHT_COEFFICIENT;
            mWidth = (mWidth + 1) * HEIGHT_COEFFICIENT;
            mHeight = (mHeight + 1) * HEIGHT_COEFFICIENT;
        } else {
            // Otherwise the size is rounded down: 1080 becomes 67 * 16 = 1072, while 1920 stays
            // 1920.
            mWidth = mWidth / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT;
            mHeight = mHeight / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT;
        }

        mFrameRate = mediaInfo.frameRate;
        keyFrameInterval = mediaInfo.frameInterval;
        biteRate = mediaInfo.bitRate;

        Log.d(TAG, "prepare: mWidth = " + mWidth + " , mHeight = " + mHeight + " , mFrameRate = " + mFrameRate + " , keyFrameInterval = " + keyFrameInterval + " , biteRate = " + biteRate);

        encorderFormat = VIDEO_H264;

        // Runs before createVideoFormat so the bit rate range is known when the format clamps the
        // requested bit rate.
        initBiteRate(encorderFormat);
        setSampleTimeUs(mFrameRate);

        try {
            MediaFormat mediaFormat = createVideoFormat();
            // 创建编码器
            videoCodec = MediaCodec.createEncoderByType(encorderFormat);

            // 配置编码器
            videoCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface can only be created between configure and start, so this step must
            // stay at this point.
            if (isCodeFromSurface)
                inputSurface = videoCodec.createInputSurface();

            bufferInfo = new MediaCodec.BufferInfo();
            presentTimeUs = System.nanoTime() / 1000;
            spsPpsSetted = false;
            videoCodec.start();
            outputBufs = videoCodec.getOutputBuffers();
            // Reset on every prepare, so a re-prepared encoder can report its track again and
            // restart its timestamps from zero.
            isVideoTrackReady = false;
            trackIndex = -1;
            videoSmapleTimestampUs = 0;
        } catch (Exception e) {
            e.printStackTrace();

            if (videoCodec != null) {
                videoCodec.reset();
                videoCodec.release();
            }
            throw e;
        }
    }

    /**
     * A zero frame rate keeps the previous frame duration rather than dividing by zero.
     */
    public void setSampleTimeUs(int mFrameRate) {
        if (mFrameRate == 0)
            return;
        sampleTimeUs = 1000000 / mFrameRate;
    }

    public void stop() {
        if (videoCodec != null)
            videoCodec.stop();
    }

    /**
     * Setting videoCodec to null makes a later codeVideoFrame call find no codec and return. Any
     * exception from release is logged and swallowed.
     */
    public void release() {
        try {
            if (videoCodec != null) {
                videoCodec.release();
                videoCodec = null;
            }
            inputSurface = null;
        } catch (Exception e) {
            Log.e(TAG, "release video encoder exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    // 停止编码并释放所有资源
    public void stopEncode() {
        synchronized (videoLock) {
            // The flag is set under the lock, so a drain waiting on that lock will not forward
            // data from a codec that is about to be released.
            mRequestStop = true;
            stop();
            release();
            if (onCodeVideoListener != null) {
                onCodeVideoListener.onVideoEncodeStop(videoSmapleTimestampUs);
            }
        }
    }

    /**
     * Byte-buffer path: copies one raw frame into an input buffer, then handles at most one output
     * result. Each emitted frame moves the timestamp forward by (1 + fillByteCount) frame
     * durations.
     */
    public void encode(byte[] data, int fillByteCount) {
        synchronized (videoLock) {
            int inputBufferIndex = videoCodec.dequeueInputBuffer(TIMEOUT_US);
            ByteBuffer inputBuffer = videoCodec.getInputBuffer(inputBufferIndex);
            // If no input buffer is obtained, the frame is dropped and no output is drained.
            if (inputBuffer == null) {
                Log.e(TAG, "encode: inputBuffer == null");
                return;
            }

            inputBuffer.clear();
            inputBuffer.put(data);

            // This input timestamp is wall-clock milliseconds; output timestamps are replaced
            // below, so this value never reaches the listener.
            videoCodec.queueInputBuffer(inputBufferIndex, 0, data.length, System.currentTimeMillis(), 0);

            MediaCodec.BufferInfo mVideoBufferInfo = new MediaCodec.BufferInfo();
            // 获取ByteBuffer的下标，同样是超时参数
            int outputBufferIndex = videoCodec.dequeueOutputBuffer(mVideoBufferInfo, TIMEOUT_US);
            if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (isVideoTrackReady) {
                        throw new IllegalStateException("video output format change twice");
                    }

                    MediaFormat newFormat = videoCodec.getOutputFormat();
                    spsPpsSetted = true;

                    isVideoTrackReady = true;
                    if (onCodeVideoListener != null) onCodeVideoListener.onVideoTrackReady(newFormat, 1);
                }
                else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBufs = videoCodec.getOutputBuffers();
                }
                else if (outputBufferIndex >= 0) {
                    // The bounds check stops a stale buffer array from being read past its end;
                    // the buffer is released below either way.
                    if (!mRequestStop && outputBufs != null && outputBufferIndex < outputBufs.length) {
                        byteBuffer = outputBufs[outputBufferIndex];

                        mVideoBufferInfo.presentationTimeUs = System.nanoTime() / 1000 - presentTimeUs;

                        if (mVideoBufferInfo.size != 0 && !mRequestPause) {
                            // adjust the ByteBuffer values to match BufferInfo (not needed?)
                            byteBuffer.clear();
                            // Narrows the buffer to the bytes the codec reported, so exactly size
                            // bytes are copied out.
                            byteBuffer.position(mVideoBufferInfo.offset);
                            byteBuffer.limit(mVideoBufferInfo.offset + mVideoBufferInfo.size);
                            byte[] out = new byte[mVideoBufferInfo.size];
                            byteBuffer.get(out);

                            // Example: at 30 fps with fillByteCount 2, the timestamp moves forward
                            // by 33333 + 66666 = 99999 microseconds.
                            videoSmapleTimestampUs += sampleTimeUs + (sampleTimeUs * fillByteCount);
                            MediaCodec.BufferInfo muxerBufferInfo = new MediaCodec.BufferInfo();
                            mVideoBufferInfo.presentationTimeUs = videoSmapleTimestampUs;
                            // The listener gets a new BufferInfo with offset 0, because the data
                            // now sits in its own array.
                            muxerBufferInfo.set(0, mVideoBufferInfo.size, mVideoBufferInfo.presentationTimeUs, mVideoBufferInfo.flags);
                            // 有效完整帧回调
                            if (onCodeVideoListener != null) onCodeVideoListener.onVideoFrame(new CodeBase.MediaMuxData(1, out, muxerBufferInfo));
                            if (byteBuffer != null) byteBuffer.clear();
                        }
                    }
                    // Every dequeued buffer goes back to the codec, even when its data was
                    // dropped; otherwise the codec runs out of output buffers.
                    videoCodec.releaseOutputBuffer(outputBufferIndex, false);
                } else {
                    Log.w(TAG, "unexpect output outputBufferIndex:" + outputBufferIndex);
                }
            }
        }
    }

    /**
     * With endOfStream set, it first signals end of input, then keeps polling through
     * INFO_TRY_AGAIN_LATER until the end-of-stream flag arrives, and then tears down. If the codec
     * is already gone at end of stream, it only runs finishVideoStream so the listener still
     * learns of the stop.
     */
    public void codeVideoFrame(boolean endOfStream, int fillByteCount) throws Exception {
        synchronized (videoLock) {
            // At end of stream the encoder is drained to its last buffer before it is released.
            if (endOfStream) {
                if (videoCodec == null) {
                    finishVideoStream();
                    return;
                }
                videoCodec.signalEndOfInputStream();
            }
            if (videoCodec == null) {
                Log.e(TAG, "codeVideoFrame: videoCodec = null");
                return;
            }
            // Drains until the codec has nothing ready, or at end of stream until its last buffer.
            // Once a stop is requested, the loop breaks after the first real output buffer.
            while (true) {
                int outputBufferIndex = videoCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                // Without end of stream, nothing more is ready, so return; at end of stream, keep
                // waiting for the final buffer.
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (isVideoTrackReady)
                        throw new IllegalStateException("video output format change twice");

                    MediaFormat newFormat = videoCodec.getOutputFormat();
                    spsPpsSetted = true;

                    isVideoTrackReady = true;
                    if (onCodeVideoListener != null)
                        onCodeVideoListener.onVideoTrackReady(newFormat, 1);
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBufs = videoCodec.getOutputBuffers();
                } else if (outputBufferIndex < 0) {
                    Log.w(TAG, "unexpect output index:" + outputBufferIndex);
                } else {
                    if (!mRequestStop) {
                        byteBuffer = outputBufs[outputBufferIndex];

                        bufferInfo.presentationTimeUs = System.nanoTime() / 1000 - presentTimeUs;

                        if (bufferInfo.size != 0 && !mRequestPause) {
                            // adjust the ByteBuffer values to match BufferInfo (not needed?)
                            byteBuffer.clear();
                            byteBuffer.position(bufferInfo.offset);
                            byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
                            byte[] out = new byte[bufferInfo.size];
                            byteBuffer.get(out);
                            // Uses the same step as encode, so both paths advance one shared
                            // timeline.
                            videoSmapleTimestampUs += sampleTimeUs + (sampleTimeUs * fillByteCount);
                            MediaCodec.BufferInfo muxerBufferInfo = new MediaCodec.BufferInfo();
                            bufferInfo.presentationTimeUs = videoSmapleTimestampUs;
                            muxerBufferInfo.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                            if (onCodeVideoListener != null) onCodeVideoListener.onVideoFrame(new MediaMuxData(1, out, muxerBufferInfo));
                            if (byteBuffer != null) byteBuffer.clear();
                        }
                    }
                    videoCodec.releaseOutputBuffer(outputBufferIndex, false);
                    // A stop request ends draining after one real buffer, even at end of stream.
                    if (mRequestStop) {
                        break;
                    }
                    // The end-of-stream flag marks the codec's last buffer; nothing follows it.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            if (endOfStream) {
                finishVideoStream();
            }
        }
    }

    /**
     * Same teardown as stopEncode but without taking the lock, since its only caller,
     * codeVideoFrame, already holds it.
     */
    private void finishVideoStream() {
        mRequestStop = true;
        stop();
        release();
        if (onCodeVideoListener != null) {
            onCodeVideoListener.onVideoEncodeStop(videoSmapleTimestampUs);
        }
    }

    private MediaFormat createVideoFormat() {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(encorderFormat, mWidth, mHeight);

        if (isCodeFromSurface)
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        else
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        // Clamped to the encoder's range; for example, with a range of 1000 to 20000000, a request
        // of 50000000 becomes 20000000.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, initBiteRate(biteRate));
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

        // I帧间隔(GOP)
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        // Only the byte-buffer path sets a maximum input size: one YUV 420 frame takes width *
        // height * 3 / 2 bytes, so 1280 x 720 gives 1382400.
        if (!isCodeFromSurface)
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mWidth * mHeight * 3 / 2);
        return mediaFormat;
    }

    // 将码率限制在编码器支持的范围内
    private int initBiteRate(int biteRate) {
        // With both bounds null, the value passes through unchanged.
        int radioBiteRate = biteRate;
        if (maxVideoBitRate != null && radioBiteRate > maxVideoBitRate) {
            radioBiteRate = maxVideoBitRate;
        }

        if (minVideoBitRate != null && biteRate < minVideoBitRate) {
            radioBiteRate = minVideoBitRate;
        }

        return radioBiteRate;
    }

    /**
     * Picks the first encoder in the platform codec list that supports formatType and stores its
     * bit rate range. If no encoder or range is found, the bounds keep their earlier values.
     */
    public void initBiteRate(String formatType) {
        MediaCodecInfo codecinfo = null;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs && codecinfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length && !isFound; j++) {
                if (types[j].equals(formatType)) {
                    System.out.println("found");
                    isFound = true;
                }
            }
            if (!isFound)
                continue;
            codecinfo = info;
        }
        if (codecinfo == null) {
            return;
        }

        MediaCodecInfo.CodecCapabilities cap = codecinfo.getCapabilitiesForType(formatType);
        MediaCodecInfo.VideoCapabilities enCap = cap.getVideoCapabilities();
        Range<Integer> bitRate = enCap.getBitrateRange();

        if (bitRate == null)
            return;

        ///< 保存对应格式范围的常量，包括上限与下限
        Log.d(TAG, "getSupportColorFormat: range : " + bitRate.toString());
        minVideoBitRate = bitRate.getLower();
        maxVideoBitRate = bitRate.getUpper();

    }

    public int getHeight() {
        return mHeight;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * Pausing only drops encoded output: the codec keeps running and the timestamp does not move
     * while paused.
     */
    public void pause() {
        mRequestPause = true;
    }

    public void resume() {
        this.mRequestPause = false;
    }
}
