package com.jason.atom2.squeeze.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.jason.atom2.squeeze.Code;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 encoder fed through its input Surface, plus the pass-through audio of the source, written
 * into one MP4. Samples that arrive before every track is known wait until the muxer starts.
 */
public class MediaEncoder implements EncodeCore.EncodeListner {

    private static final String TAG = "MediaEncoder";
    private static final String VIDEO_MIME = "video/avc";
    private static final int TIME_OUT = 10000;
    /**
     * Empty output polls allowed while draining at the end of the stream, about 3 s.
     */
    private static final int MAX_DRAIN_TRIES = 300;

    public interface EncoderListner {

        void onFrameError();

        void onFrameEncode(boolean isVideo, long currentTimeMs);

        void onEncodeCompleted();
    }

    private final Object muxerLock = new Object();
    private MediaCodec videoEncoder;
    private MediaCodec.BufferInfo bufferInfo;
    private Surface inputSurface;
    private AudioEncodeCore audioEncodeCore;
    private MediaMuxer mediaMuxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean isMuxerStarted;
    private boolean isAudioEnd;
    private final List<MediaMuxerData> pendingData = new ArrayList<>();
    private EncoderListner encoderListner;

    /**
     * audioFormat is the source's compressed audio format, or null for a clip without sound.
     */
    public MediaEncoder(EncodeConfig config, MediaFormat audioFormat) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, config.videoWidht, config.videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.videoBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.videoframeRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.videoFrameInterval);
        Log.d(TAG, "MediaEncoder: " + format + " , output = " + config.output);

        try {
            videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
            videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be made between configure() and start().
            inputSurface = videoEncoder.createInputSurface();
            videoEncoder.start();
            bufferInfo = new MediaCodec.BufferInfo();

            mediaMuxer = new MediaMuxer(config.output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        }

        if (audioFormat != null) {
            audioEncodeCore = new AudioEncodeCore(audioFormat);
            audioEncodeCore.setEncodeListner(this);
        } else {
            isAudioEnd = true;
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void setEncoderListner(EncoderListner encoderListner) {
        this.encoderListner = encoderListner;
    }

    /**
     * Takes out what the encoder has ready. At the end of the stream it signals the end of input
     * and drains until the encoder's own end-of-stream buffer.
     */
    public void encodeVideo(boolean endOfStream) {
        if (endOfStream) {
            videoEncoder.signalEndOfInputStream();
        }
        int emptyTries = 0;
        while (true) {
            int index = videoEncoder.dequeueOutputBuffer(bufferInfo, TIME_OUT);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++emptyTries > MAX_DRAIN_TRIES) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onAddTrack(videoEncoder.getOutputFormat(), Code.CODE_FLAG_VIDEO);
                onStartMuxer(Code.CODE_FLAG_VIDEO);
            } else if (index >= 0) {
                emptyTries = 0;
                // Codec config (SPS/PPS) reaches the muxer through the output format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0) {
                    ByteBuffer outputBuffer = videoEncoder.getOutputBuffer(index);
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] data = new byte[bufferInfo.size];
                    outputBuffer.get(data);
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    onWriteData(new MediaMuxerData(info, Code.CODE_FLAG_VIDEO, data));
                }
                videoEncoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * A null sample ends the audio track.
     */
    public void encodeAudio(CodecData data) throws Exception {
        if (audioEncodeCore == null) {
            return;
        }
        audioEncodeCore.encodeOutputFrame(data, data == null);
    }

    @Override
    public void onAddTrack(MediaFormat format, int trackFlag) {
        synchronized (muxerLock) {
            if (isMuxerStarted) {
                Log.e(TAG, "onAddTrack: muxer already started, track " + trackFlag + " dropped");
                return;
            }
            if (trackFlag == Code.CODE_FLAG_VIDEO) {
                videoTrack = mediaMuxer.addTrack(format);
            } else {
                audioTrack = mediaMuxer.addTrack(format);
            }
        }
    }

    /**
     * The muxer starts once the video track is known and the audio track is known or ended; the
     * samples held back until then are written in the order they came.
     */
    @Override
    public void onStartMuxer(int trackFlag) {
        synchronized (muxerLock) {
            if (isMuxerStarted || videoTrack < 0 || (audioTrack < 0 && !isAudioEnd)) {
                return;
            }
            mediaMuxer.start();
            isMuxerStarted = true;
            Log.d(TAG, "onStartMuxer: videoTrack = " + videoTrack + " , audioTrack = " + audioTrack);
            for (MediaMuxerData data : pendingData) {
                writeSample(data);
            }
            pendingData.clear();
        }
    }

    @Override
    public void onWriteData(MediaMuxerData data) {
        synchronized (muxerLock) {
            if (!isMuxerStarted) {
                pendingData.add(data);
                return;
            }
            writeSample(data);
        }
    }

    @Override
    public void onAudioEncodeStop() {
        synchronized (muxerLock) {
            isAudioEnd = true;
        }
        onStartMuxer(Code.CODE_FLAG_AUDIO);
    }

    private void writeSample(MediaMuxerData data) {
        boolean isVideo = data.trackFlag == Code.CODE_FLAG_VIDEO;
        int track = isVideo ? videoTrack : audioTrack;
        if (track < 0) {
            return;
        }
        mediaMuxer.writeSampleData(track, ByteBuffer.wrap(data.data), data.bufferInfo);
        if (encoderListner != null) {
            encoderListner.onFrameEncode(isVideo, data.bufferInfo.presentationTimeUs / 1000L);
        }
    }

    /**
     * Finishes the file; throws when the muxer never started or cannot be stopped.
     */
    public void stop() {
        synchronized (muxerLock) {
            if (!isMuxerStarted) {
                throw new IllegalStateException("muxer was never started");
            }
            mediaMuxer.stop();
            isMuxerStarted = false;
        }
    }

    /**
     * Each part is released on its own, so one failure does not keep the rest.
     */
    public void release() {
        try {
            if (videoEncoder != null) {
                videoEncoder.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mediaMuxer != null) {
                mediaMuxer.release();
                mediaMuxer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (audioEncodeCore != null) {
            audioEncodeCore.release();
            audioEncodeCore = null;
        }
    }
}
