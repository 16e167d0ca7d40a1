package com.jason.atom2.squeeze.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Surface;

/**
 * Video decoder that renders every frame into a Surface. Each rendered frame is reported to the
 * listener with its presentation time; the end of the stream is reported once.
 */
public class VideoDecodeCore extends DecodeCore {

    private static final String TAG = "VideoDecodeCore";
    /**
     * Empty output polls in a row (each waits TIME_OUT) before the stream counts as ended, about 3 s.
     */
    private static final int MAX_EMPTY_OUTPUT = 300;

    private String file;
    private int width;
    private int height;
    private int rotation;
    private int frameRate;
    private int bitRate;
    private boolean outputDone;
    private int emptyOutputCount;

    /**
     * The whole clip is decoded: the end -1 is replaced by the track duration.
     */
    public VideoDecodeCore(String file) throws Exception {
        try {
            init(file, 0L, -1L);
        } catch (Exception e) {
            release();
            throw e;
        }
    }

    @Override
    protected void init(String file, long startMs, long endMs) throws Exception {
        super.init(file, startMs, endMs);
        this.file = file;
        int trackCount = extractor.getTrackCount();
        for (int index = 0; index < trackCount; index++) {
            MediaFormat format = extractor.getTrackFormat(index);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                trackIndex = index;
                mFormat = format;
                extractor.selectTrack(trackIndex);
                break;
            }
        }

        if (mFormat == null)
            throw new NullPointerException("can't find video track");

        width = mFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
        if (mFormat.containsKey(MediaFormat.KEY_DURATION)) {
            durationMs = mFormat.getLong(MediaFormat.KEY_DURATION) / 1000L;
        }
        if (endMs < 0) {
            if (durationMs > 0)
                this.endMs = durationMs;
            else
                throw new NullPointerException("video track duration < 0");
        }
        if (mFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            frameRate = mFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        if (mFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
            bitRate = mFormat.getInteger(MediaFormat.KEY_BIT_RATE);
        }
        rotation = readRotation();
        Log.d(TAG, "init: " + width + "x" + height + " , rotation = " + rotation + " , frameRate = " + frameRate
                + " , bitRate = " + bitRate + " , durationMs = " + durationMs);
    }

    /**
     * The rotation comes from the track format, or from the file's metadata when the format has
     * none; 0 when neither can be read.
     */
    private int readRotation() {
        if (mFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            return mFormat.getInteger(MediaFormat.KEY_ROTATION);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (Exception e) {
            Log.e(TAG, "readRotation: " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the codec with the Surface that receives the decoded frames.
     */
    public void prepare(Surface surface) throws Exception {
        decoder = MediaCodec.createDecoderByType(mime);
        decoder.configure(mFormat, surface, null, 0);
        decoder.start();
        inputBufs = decoder.getInputBuffers();
        outputDone = false;
        emptyOutputCount = 0;
        inited = true;
    }

    /**
     * Queues one sample and takes at most one frame out. A frame is rendered to the Surface before
     * the listener hears of it, so the listener can wait for it on the Surface.
     */
    public void decodeFrame() {
        if (outputDone)
            return;

        doInput(true);
        int index = decoder.dequeueOutputBuffer(bufferInfo, TIME_OUT);
        if (index >= 0) {
            emptyOutputCount = 0;
            boolean end = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            boolean render = bufferInfo.size > 0;
            decoder.releaseOutputBuffer(index, render);
            if (render) {
                currentMs = bufferInfo.presentationTimeUs / 1000L;
                if (decoderListner != null) {
                    decoderListner.onFrameDecoded(new CodecData(null, bufferInfo.presentationTimeUs, trackIndex,
                            CodecData.VIDEO_FLAG, 0, currentMs));
                }
            }
            if (end) {
                finish();
            }
        } else if (++emptyOutputCount > MAX_EMPTY_OUTPUT) {
            // The codec gives nothing back any more, not even its end-of-stream buffer.
            Log.w(TAG, "decodeFrame: no output from the codec, decodeDone = " + decodeDone);
            finish();
        }
    }

    private void finish() {
        outputDone = true;
        if (decoderListner != null) {
            decoderListner.onDecodeCompleted();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void release() {
        try {
            if (decoder != null) {
                if (inited) {
                    decoder.stop();
                }
                decoder.release();
                decoder = null;
            }

            if (extractor != null) {
                extractor.release();
                extractor = null;
            }

            this.inited = false;
            this.decodeDone = false;
            Log.i(TAG, "release video decoder completed......");
        } catch (Exception e) {
            Log.e(TAG, "release video decoder exception");
            e.printStackTrace();
        }
    }
}
