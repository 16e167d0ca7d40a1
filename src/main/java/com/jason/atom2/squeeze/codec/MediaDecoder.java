package com.jason.atom2.squeeze.codec;

import android.util.Log;

/**
 * The video and audio decoders of one clip. audioCore is null when the clip has no audio track.
 */
public class MediaDecoder {

    private static final String TAG = "MediaDecoder";

    public VideoDecodeCore videoCore;
    public AudioDecodeCore audioCore;

    public MediaDecoder(String file) throws Exception {
        videoCore = new VideoDecodeCore(file);
        try {
            audioCore = new AudioDecodeCore(file);
        } catch (Exception e) {
            Log.w(TAG, "MediaDecoder: no audio in " + file + " : " + e.getMessage());
            audioCore = null;
        }
    }

    public void release() {
        videoCore.release();
        if (audioCore != null) {
            audioCore.release();
        }
    }
}
