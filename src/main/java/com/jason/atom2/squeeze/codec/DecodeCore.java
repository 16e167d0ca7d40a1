/*
 * Holds the shared state for a MediaExtractor paired with a MediaCodec decoder on one track, plus
 * the play range in milliseconds. Subclasses call init first, then pick a track and start the
 * codec. doInput then feeds one extracted sample per call into the codec until end of stream. The
 * start, end and seek methods move the extractor within the range, and reset flushes the codec and
 * rewinds to startMs.
 */
package com.jason.atom2.squeeze.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class DecodeCore {
    protected static final String TAG = "DecodeCore";
    /**
     * Input dequeue timeout; MediaCodec takes microseconds, so 10000 is 10 ms.
     */
    protected static final int TIME_OUT = 10000;
    public static final int ACC_SAMPLE = 1024;

    public interface DecoderListner {

        int onFrameDecoded(CodecData data);

        void onDecodeCompleted();

        void onVideoTargetFrameRateChanged(int rate);

        void onLastSec(int sec);
    }

    protected MediaFormat mFormat;
    protected MediaExtractor extractor;
    protected MediaCodec decoder;
    /**
     * volatile so that a value written on one thread is seen by other threads calling isDecodeDone
     * or setDecodeDone.
     */
    protected volatile boolean decodeDone;
    protected String mime;
    protected ByteBuffer[] inputBufs;
    protected ByteBuffer[] outputBufs;
    protected DecoderListner decoderListner;
    protected MediaCodec.BufferInfo bufferInfo;
    protected int trackIndex;

    protected long startMs;
    protected long endMs;
    protected long currentMs;
    protected long durationMs;

    protected boolean inited;

    private int count = 0;

    /**
     * Records the range with currentMs at startMs and opens the extractor; subclasses must still
     * select a track and create the decoder before doInput.
     */
    protected void init(String file, long startMs, long endMs)
            throws Exception {
        this.startMs = startMs;
        this.endMs = endMs;
        this.currentMs = startMs;

        extractor = new MediaExtractor();
        extractor.setDataSource(file);

        bufferInfo = new MediaCodec.BufferInfo();

        decodeDone = false;
    }

    public void doInput(boolean play) {
        try {

            // A negative index means no buffer freed up within the timeout, and the step is
            // skipped; once decodeDone is set, no more input is queued.
            int inputIndex = decoder.dequeueInputBuffer(TIME_OUT);
            // buffer was input ready
            if (inputIndex >= 0 && !decodeDone) {
                ByteBuffer inputBuf = inputBufs[inputIndex];
                int sampleSize = extractor.readSampleData(inputBuf, 0);
                ++count;

                // A negative size means the extractor has no more samples, so an empty buffer
                // flagged END_OF_STREAM tells the codec to drain.
                if (sampleSize < 0) {
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0L,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    decodeDone = true;
                } else {
                    decoder.queueInputBuffer(inputIndex, 0, sampleSize,
                            extractor.getSampleTime(), 0);
                    // Without play the extractor is not advanced, so the next call queues the same
                    // sample again.
                    if (play)
                        extractor.advance();
                }

            }

        } catch (Exception e) {

            Log.e(TAG, "do input decode exception");
            e.printStackTrace();
        }

    }

    public void seekTo(long timeMs) {
        if (!inited)
            return;

        // Milliseconds become microseconds, e.g. 2500 becomes 2,500,000; the extractor lands on
        // the closest sync sample, which may be before or after the target.
        extractor.seekTo(timeMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        currentMs = timeMs;
    }

    public void seekToPre(long timeMs) {
        if (!inited)
            return;

        // Lands on the sync sample at or before the target; unlike seekTo, this leaves currentMs
        // unchanged.
        extractor.seekTo(timeMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    public void onStartChanged(long startMs) {

        if (!inited)
            return;

        // A start equal to endMs is accepted; negative or later starts are ignored without error.
        if (startMs < 0 || startMs > endMs) {
            return;
        } else {
            this.startMs = startMs;
        }

        seekTo(startMs);
    }

    public void onEndChanged(long endMs) {
        if (!inited)
            return;

        // The new end is accepted only between startMs and durationMs inclusive.
        if (endMs < startMs || endMs > this.durationMs)
            return;

        this.endMs = endMs;
    }

    public void onStartEndCHanged(long startMs, long endMs) {
        // There is no inited check here, so the range is stored even before init, and the seek
        // that follows then does nothing; equal start and end are rejected.
        if (startMs >= endMs || startMs < 0 || endMs > durationMs)
            return;

        this.startMs = startMs;
        this.endMs = endMs;

        seekTo(startMs);

    }

    public long getVideoSampleIntervalMs(int rate) {
        // Integer milliseconds per frame, truncated, e.g. a rate of 30 gives 33; a rate of 0
        // throws ArithmeticException.
        return 1000 / rate;
    }

    public long getAudioSampleIntervalMs(int rate) {
        // Length of a 1024-sample frame in integer milliseconds, e.g. 44100 gives 1,024,000,000 /
        // 44,100,000 = 23.
        return 1024 * 1000000 / (rate * 1000);
    }

    public long getCurrentMs() {
        return currentMs;
    }

    public long getDurationMs() {
        return durationMs;

    }

    public long getEffectMs() {
        return (endMs - startMs);
    }

    public long getEndMs() {
        return endMs;
    }

    public long getStartMs() {
        return startMs;
    }

    public boolean hasListner() {
        return decoderListner != null;
    }

    public boolean isDecodeDone() {
        return this.decodeDone;
    }

    public void reset() {

        if (!inited)
            return;

        // Flushing before the seek discards buffers queued from the old position.
        decoder.flush();
        seekTo(startMs);
        decodeDone = false;
    }

    public void setCurrentMs(long ms) {
        this.currentMs = ms;
    }

    public void setDecodeDone(boolean decodeDone) {
        this.decodeDone = decodeDone;
    }

    public void setDecoderListner(DecoderListner decoderListner) {
        this.decoderListner = decoderListner;
    }
}
