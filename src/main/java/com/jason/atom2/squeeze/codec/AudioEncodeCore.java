/*
 * Forwards already-encoded audio frames to a muxer through the listener instead of running an
 * encoder. The first frame registers the stored format as track 1 and starts the muxer. Each frame
 * is then written with its size, timestamp and flags, and a call with end set reports
 * onAudioEncodeStop.
 */
package com.jason.atom2.squeeze.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

public class AudioEncodeCore extends EncodeCore {

    private static final String TAG = "AudioEncodeCore";

    private MediaFormat audioFormat;

    public boolean isAudioTrackReady = false;

    public AudioEncodeCore(MediaFormat format) {
        this.audioFormat = format;
    }

    public void prepareAudioTrack() {

    }

    /**
     * The end call and every write use encodeListner without a null check, so a listener must be
     * set before the first call.
     */
    public void encodeOutputFrame(CodecData data, boolean end) throws Exception {

        if (end) {
            encodeListner.onAudioEncodeStop();
            return;
        }

        // isAudioTrackReady makes track registration and muxer start happen once.
        if (!isAudioTrackReady) {
            if (encodeListner != null) {
                encodeListner.onAddTrack(audioFormat, 1);
                encodeListner.onStartMuxer(1);
            }

            isAudioTrackReady = true;
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.sampleSize, data.timestamp, data.sampleFlag);

        encodeListner.onWriteData(new MediaMuxerData(info,
                1, data.buffer));

    }

    public void onInput(byte[] data) {

    }

    public void stopEncoder() {

    }

    public void release() {
    }
}
