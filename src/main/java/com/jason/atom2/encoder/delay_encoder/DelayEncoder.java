/*
 * Wraps a MediaCodec H.264 encoder that is fed through its input Surface, plus a MediaMuxer that
 * writes one MP4 video track. The constructor configures and starts both. Callers draw into
 * getInputSurface and then call encodeOutputFrame(false) after each frame to pull whatever the
 * encoder has ready. At the end they call encodeOutputFrame(true) and then release. drain adds the
 * track and starts the muxer when the encoder reports its output format, so samples can be written
 * only after that. Every drain call reuses the encoder, the muxer, the one BufferInfo and the
 * frame counter.
 */
package com.jason.atom2.encoder.delay_encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.jason.atom2.encoder.EncodeConfig;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Time-lapse video encoder: frames drawn into getInputSurface become an H.264 MP4 without audio.
 * Each written frame is stamped frame index / frame rate, so one frame per capture plays at the
 * configured rate whatever the capture interval. After each drain the listener hears whether
 * the encoder is still healthy (onFrameSucceed) or failed (onFrameFailed).
 */
public class DelayEncoder {
    private static final String TAG = "DelayEncoder";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Wait per dequeueOutputBuffer call, in microseconds (10 ms).
     */
    private static final long TIMEOUT_US = 10000;
    /** End of stream is awaited at most this many empty dequeues (about 1 s). */
    private static final int MAX_EOS_TRIES = 100;

    private final OnEncoderFrameListener listener;
    private final String currentPath;
    private final int frameRate;
    private MediaCodec encoder;
    private Surface inputSurface;
    private MediaMuxer mediaMuxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until the muxer has a track; it is set once, when the output format arrives.
     */
    private int trackIndex = -1;
    private boolean muxerStarted;
    /**
     * Counts written samples only, so timestamps have no gaps: at 30 fps, sample 3 gets 3 *
     * 1000000 / 30 = 100000 us.
     */
    private long frameCount;

    public DelayEncoder(EncodeConfig config, OnEncoderFrameListener listener) throws Exception {
        this.listener = listener;
        this.currentPath = config.mOutputFile.getAbsolutePath();
        // A missing or non-positive rate falls back to 30, so the timestamp division in drain
        // never divides by zero.
        this.frameRate = config.mFrameRate > 0 ? config.mFrameRate : 30;
        // Creates the output folder first so the muxer can create its file inside it.
        File parent = config.mOutputFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.mWidth, config.mHeight);
        // COLOR_FormatSurface makes the codec take frames from the Surface created below instead
        // of from input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.mFrameInterval);
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec allows createInputSurface only after configure and before start, which
            // fixes this order.
            inputSurface = encoder.createInputSurface();
            encoder.start();
            mediaMuxer = new MediaMuxer(currentPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Log.e(TAG, "DelayEncoder: " + e.getMessage());
            // Frees whatever was already built before rethrowing, so a failed constructor leaves
            // no running codec or open muxer.
            releaseCodec();
            throw e;
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Writes the encoded frames that are ready. With endOfStream the stream is ended and drained
     * until the encoder's last frame.
     */
    public void encodeOutputFrame(boolean endOfStream) throws Exception {
        try {
            drain(endOfStream);
        } catch (Exception e) {
            Log.e(TAG, "encodeOutputFrame: " + e.getMessage());
            // Only per-frame drains report to the listener; the final drain with endOfStream
            // reports nothing here, and release reports onCompleted instead.
            if (!endOfStream && listener != null) {
                listener.onFrameFailed();
            }
            throw e;
        }
        if (!endOfStream && listener != null) {
            listener.onFrameSucceed();
        }
    }

    private void drain(boolean endOfStream) {
        if (endOfStream) {
            // With surface input, the codec emits its END_OF_STREAM buffer only after this call.
            encoder.signalEndOfInputStream();
        }
        int emptyTries = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without endOfStream, the first empty dequeue ends the drain because the next
                // frame has not been drawn yet. While ending the stream, up to MAX_EOS_TRIES empty
                // waits are allowed before giving up.
                if (!endOfStream || ++emptyTries >= MAX_EOS_TRIES) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new IllegalStateException("format changed twice");
                }
                // The muxer can start only after its tracks are added, and the track comes from
                // this format.
                trackIndex = mediaMuxer.addTrack(encoder.getOutputFormat());
                mediaMuxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer encodedData = encoder.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Sent to the muxer with the format already.
                    bufferInfo.size = 0;
                }
                // A sample is written only once the muxer has started; anything dequeued before
                // the format arrives is released unwritten.
                if (bufferInfo.size != 0 && muxerStarted && encodedData != null) {
                    // Narrows the buffer to this sample's bytes, which is the range
                    // writeSampleData reads.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    bufferInfo.presentationTimeUs = frameCount * 1000000L / frameRate;
                    mediaMuxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                    frameCount++;
                }
                // Every output buffer goes back to the codec, written or not; otherwise the codec
                // runs out of output buffers.
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /** Stops the encoder and finishes the file; then onCompleted. */
    public void release() {
        releaseCodec();
        if (listener != null) {
            listener.onCompleted();
        }
    }

    /** The input surface belongs to the WindowSurface drawn on it, which releases it. */
    private void releaseCodec() {
        if (encoder != null) {
            try {
                // stop can throw if the codec is in an error state; the catch lets release and the
                // muxer cleanup still run.
                encoder.stop();
            } catch (Exception e) {
                Log.e(TAG, "release: encoder stop " + e.getMessage());
            }
            encoder.release();
            encoder = null;
        }
        if (mediaMuxer != null) {
            try {
                // stop is skipped for a muxer that never started, because it would throw; the file
                // is finished only when stop runs.
                if (muxerStarted) {
                    mediaMuxer.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "release: muxer stop " + e.getMessage());
            }
            mediaMuxer.release();
            mediaMuxer = null;
            muxerStarted = false;
        }
    }

    public interface OnEncoderFrameListener {
        void onFrameSucceed();

        void onFrameFailed();

        void onCompleted();
    }
}
