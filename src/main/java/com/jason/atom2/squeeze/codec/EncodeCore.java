package com.jason.atom2.squeeze.codec;

import android.media.MediaFormat;

/**
 * Base of the squeeze encoders: tracks and samples go to the listener that owns the muxer.
 */
public class EncodeCore {

    protected EncodeListner encodeListner;

    public interface EncodeListner {

        void onAddTrack(MediaFormat format, int trackFlag);

        void onStartMuxer(int trackFlag);

        void onWriteData(MediaMuxerData data);

        void onAudioEncodeStop();
    }

    public void setEncodeListner(EncodeListner encodeListner) {
        this.encodeListner = encodeListner;
    }
}
