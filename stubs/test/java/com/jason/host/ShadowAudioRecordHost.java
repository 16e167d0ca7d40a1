package com.jason.host;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * Stand-in for the phone's microphone (16-bit PCM). Robolectric's AudioRecord hands out a full buffer
 * at once on every read, far faster than sound comes in; this one gives silence at the pace a
 * microphone gives sound: sampleRate x channels x 2 bytes per second from startRecording(), each
 * blocking read waiting until its bytes are due. A read leaves the buffer's position where it was.
 */
@Implements(AudioRecord.class)
public class ShadowAudioRecordHost {

    @RealObject
    private AudioRecord audioRecord;

    private long startNanos;
    private long deliveredBytes;

    /** 40 ms of 16-bit frames, about what a phone's input asks for. */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return sampleRateInHz * channelCount * 2 / 25;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        startNanos = System.nanoTime();
        deliveredBytes = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object jBuffer, int sizeInBytes, boolean isBlocking) {
        ByteBuffer buffer = ((ByteBuffer) jBuffer).duplicate();
        int bytes = Math.min(sizeInBytes, buffer.remaining());
        long bytesPerSecond = (long) audioRecord.getSampleRate() * audioRecord.getChannelCount() * 2;
        long due = startNanos + (deliveredBytes + bytes) * 1000000000L / bytesPerSecond;
        try {
            for (long wait = due - System.nanoTime(); wait > 0; wait = due - System.nanoTime()) {
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        buffer.put(new byte[bytes]);
        deliveredBytes += bytes;
        return bytes;
    }
}
