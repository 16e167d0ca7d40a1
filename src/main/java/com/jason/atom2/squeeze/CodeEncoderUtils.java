/*
 * Sets up an Android MediaCodec H.264 encoder that takes frames through an input Surface and
 * passes each encoded frame to a listener. initVideoCodec must run first: it reads the source
 * rotation, swaps width and height for 90 or 270 degrees, works out a bitrate, then configures and
 * starts the codec and creates the surface. The caller draws frames into getInputSurface() and
 * calls encoderVideo to drain output, which reports the track format, each frame's bytes and
 * completion through the listener. The inherited isRequestStop flag is cleared on setup and set at
 * end of stream; while it is set, drained frames are dropped.
 */
package com.jason.atom2.squeeze;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Surface;

import com.jason.atom2.filter.Rotation;
import com.jason.common.model.atom2.Atom2Account;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;

public class CodeEncoderUtils extends Code {
    private static final String TAG = "CodeEncoderUtils";
    private static final String VIDEO_MIME = "video/avc";  //h264编码
    private static final int DEFAULT_FRAME = 25;
    /**
     * Created by initVideoCodec and set back to null by releaseVideoCodec; encoderVideo treats
     * null as an already finished encoder.
     */
    private MediaCodec videoMediaCodec;
    private MediaCodec audioMediaCodec;
    /**
     * Created by the codec between configure and start; whatever the caller renders here is what
     * gets encoded.
     */
    private Surface inputSurface;
    /**
     * Reused on every dequeue, so encoderVideo copies its values into a new BufferInfo before
     * handing a frame on.
     */
    private MediaCodec.BufferInfo videoBufferInfo;

    /**
     * Indexed by the buffer index that dequeueOutputBuffer returns, and refreshed when the codec
     * reports INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] videoInputBuffers, videoOutputBuffers;

    /**
     * Defaults that stay in use when the source format has no width or height key.
     */
    private int videoWidth = 1920,
            videoHeight = 1080;

    private Code.OnCodeEncoderListener onCodeEncoderListener;

    private Vector<CodeData> audioByteVector;
    private byte[] resultByte;
    private MediaMuxerData audioMuxerData, videoMuxerData;

    /**
     * Stays null when the rotation is unknown or is not 0, 90, 180 or 270.
     */
    private Rotation mRotation;

    private ByteBuffer byteBuffer;


    public CodeEncoderUtils(Context context, Code.OnCodeEncoderListener onCodeEncoderListener) {
        super();
        this.mContext = context;
        this.onCodeEncoderListener = onCodeEncoderListener;
        isRequestStop = false;
        audioByteVector = new Vector<>();
    }


    public void initVideoCodec(String mime, MediaFormat mediaFormat) {
        // Null means the rotation could not be read, which leaves mRotation unchanged and disables
        // the width/height swap below.
        Integer degress = null;
        try {
            if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                degress = mediaFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                // Fallback when the format has no rotation key: the inherited videoPath is read
                // instead. A missing metadata value makes parseInt throw, so degress stays null
                // and the catch below logs it.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoPath);
                    degress = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } finally {
                    retriever.release();
                }
            }

            if (degress != null) {
                switch (degress) {
                    case 0:
                        mRotation = Rotation.NORMAL;
                        break;
                    case 90:
                        mRotation = Rotation.ROTATION_90;
                        break;
                    case 180:
                        mRotation = Rotation.ROTATION_180;
                        break;
                    case 270:
                        mRotation = Rotation.ROTATION_270;
                        break;
                    default:
                        mRotation = null;
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get video rotation exception");
            e.printStackTrace();
        }
        initBiteRate(mime);
        int bitrate = 0;
        try {
            // For a quarter turn the encoder gets the upright size, e.g. a 1920x1080 source
            // rotated 90 is encoded as 1080 wide and 1920 high.
            if (degress != null && (degress == 90 || degress == 270)) {
                videoWidth = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                videoHeight = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            } else {
                videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            }
            // If a key is missing the exception skips the rest of this block, so bitrate stays 0
            // and is derived below, and any size not yet read keeps its earlier value.
            bitrate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 0 when the key is missing, which later selects DEFAULT_FRAME (25).
        int frameRate = 0;
        try {
            frameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initVideoCodec: e.getMessage() = " + e.getMessage());
        }
        int keyFrameInterval = 1;
        try {
            keyFrameInterval = mediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
        } catch (Exception e) {
            keyFrameInterval = -1;
            e.printStackTrace();
        }

        // 关键帧间隔固定为1
        if (keyFrameInterval != 1) {
            keyFrameInterval = 1;
        }

        // Read only for the log line; VBR is always requested below.
        int biteRateMode = 0;
        try {
            biteRateMode = mediaFormat.getInteger(MediaFormat.KEY_BITRATE_MODE);
        } catch (Exception e) {
            biteRateMode = -1;
            e.printStackTrace();
        }

        // Derives bits per pixel from the account's maximum bitrate and quality setting. Example
        // with a ratio of 10: quality 1 gives 10 - 1*2*1 = 8, halved to 4; quality 0 gives 10,
        // then 10*3/5 = 6. The floor of 1 keeps the result at or above one bit per pixel before
        // the cap below.
        if (bitrate == 0) {
            int quality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();

            double quality1 = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate() /
                    (videoWidth * videoHeight);

            quality1 = quality1 - (quality * 2 * (quality1 * 0.1f));
            Log.d(TAG, "start: quality1111 = " + quality1);
            if (quality == 0) {
                quality1 *= 3;
                quality1 = quality1 / 5;
            } else {
                quality1 = quality1 / 2;
            }

            if (quality1 < 1) {
                quality1 = 1;
            }

            bitrate = (int) (videoWidth * videoHeight * quality1);
        }

        try {
            videoMediaCodec = MediaCodec.createEncoderByType(mime);
            Log.d(TAG, "initVideoCodec: " +
                    "height = " + videoHeight +
                    " , width = " + videoWidth +
                    " , bitrate = " + bitrate +
                    " , mime = " + mime +
                    " , degress = " + degress +
                    " , keyFrameInterval = " + keyFrameInterval +
                    " , frame = " + frameRate +
                    " , biteRateMode = " + biteRateMode
            );
            MediaFormat mMediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME,
                    videoWidth,
                    videoHeight);
            // Surface colour format is what allows createInputSurface to be used instead of
            // filling input buffers by hand.
            mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // One bit per pixel (2073600 at 1080p), never above a bitrate the source gives.
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, Math.min(bitrate, videoWidth * videoHeight));
            // A missing or zero source frame rate falls back to 25.
            mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate > 0 ? frameRate : DEFAULT_FRAME);
            mMediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            // MediaCodec requires configure, then createInputSurface, then start, in this order;
            // the surface cannot be created after start.
            videoMediaCodec.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = videoMediaCodec.createInputSurface();
            videoBufferInfo = new MediaCodec.BufferInfo();
            videoMediaCodec.start();
            // These legacy buffer arrays are what encoderVideo indexes by the dequeued buffer
            // index.
            videoInputBuffers = videoMediaCodec.getInputBuffers();
            videoOutputBuffers = videoMediaCodec.getOutputBuffers();
            Log.d(TAG, "initVideoCodec: video start ");
            // Cleared so a new encode is not treated as stopped by a flag left from a previous
            // run.
            isRequestStop = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each call drains at most one encoded frame, except the end-of-stream call, which drains until
     * the encoder ends. A format change is reported and the loop
     * continues, so the track is ready before the frame that follows it.
     */
    public void encoderVideo(boolean endOfStream, long presentationTimeUs) {
        try {
            // With no codec (setup failed or already released) completion is reported at once, so
            // a caller waiting for it is not left hanging.
            if (videoMediaCodec == null) {
                isRequestStop = true;
                if (onCodeEncoderListener != null) {
                    onCodeEncoderListener.onEncoderCompleted(CODE_FLAG_VIDEO);
                }
                return;
            } else {
                // After end of input is signalled, output still queued inside the codec is
                // drained below before the codec is stopped.
                if (endOfStream) {
                    videoMediaCodec.signalEndOfInputStream();
                }
            }
            while (true) {
                // This waits up to 10 ms for output. Unless end of stream was signalled,
                // TRY_AGAIN_LATER ends the call.
                final int outputBufferIndex = videoMediaCodec.dequeueOutputBuffer(videoBufferInfo, CODE_TIMEOUT);
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Log.w(TAG, "encoderVideo video encoder try agin later");
                    if (!endOfStream) {
                        break;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (onCodeEncoderListener != null) {
                        onCodeEncoderListener.onEncoderTrackReady(CODE_FLAG_VIDEO, videoMediaCodec.getOutputFormat());
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    videoOutputBuffers = videoMediaCodec.getOutputBuffers();
                    if (!endOfStream) {
                        break;
                    }
                } else {
                    // Once stopping has been requested, the frame is given back to the codec
                    // without being passed on.
                    if (isRequestStop) {
                        videoMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        break;
                    }
                    // Codec-config buffers carry the stream headers, which already come with the
                    // output format given to onEncoderTrackReady; zeroing the size keeps them from
                    // being sent as a frame.
                    if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        videoBufferInfo.size = 0;
                    }
                   Log.d(TAG, "encoderVideo: doOutput 222222222222");
                    if (videoBufferInfo.size != 0) {
                        // Position and limit bound the copy to this frame's bytes, from offset to
                        // offset + size.
                        ByteBuffer outputBuffer = videoOutputBuffers[outputBufferIndex];
                        ((Buffer) outputBuffer).position(videoBufferInfo.offset);
                        ((Buffer) outputBuffer).limit(videoBufferInfo.offset + videoBufferInfo.size);
                        int outputBufferLength = outputBuffer.remaining();
                        byte[] resultByte = new byte[outputBufferLength];
                        Log.d(TAG, "encoderVideo: resultByte.length = " + outputBufferLength);
                        outputBuffer.get(resultByte);

                        // Offset is 0 because the bytes now start at index 0 of the copied array;
                        // a fresh object is needed since videoBufferInfo is overwritten on the
                        // next dequeue.
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        info.set(0, videoBufferInfo.size, videoBufferInfo.presentationTimeUs, videoBufferInfo.flags);
                        videoMuxerData = new MediaMuxerData(info, CODE_FLAG_VIDEO, resultByte);
                        if (onCodeEncoderListener != null) {
                            onCodeEncoderListener.onEncoderFrame(CODE_FLAG_VIDEO, videoMuxerData);
                        }
                        ((Buffer) outputBuffer).clear();
                    }
                    // The buffer goes back to the codec only after its bytes were copied, since
                    // the codec may reuse it at once.
                    videoMediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                    if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.w(TAG, "video encoder end");
                        break;
                    }
                    if (!endOfStream) {
                        break;
                    }
                }
            }
            // Stopping and releasing here sets the codec to null, so any later call takes the
            // early completion path above.
            if (endOfStream) {
                isRequestStop = true;
                releaseVideoCodec();
                if (onCodeEncoderListener != null) {
                    onCodeEncoderListener.onEncoderCompleted(CODE_FLAG_VIDEO);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop must come before release; nulling the field marks the encoder as finished for
     * encoderVideo.
     */
    private void releaseVideoCodec() {
        if (videoMediaCodec != null) {
            videoMediaCodec.stop();
            videoMediaCodec.release();
            videoMediaCodec = null;
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Null when initVideoCodec has not run or found no right-angle rotation.
     */
    public Rotation getmRotation() {
        return mRotation;
    }
}
