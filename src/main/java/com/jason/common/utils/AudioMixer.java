/*
 * Mixes audio byte buffers through a native library loaded at class initialization.
 */
package com.jason.common.utils;

public class AudioMixer {

    static {
        System.loadLibrary("AudioMixer");
    }

    public native static byte[] audioMix(byte a[], byte b[], byte out[], float fa, float fb);

    public static byte[] mixByte(byte[][] ys, float f1, float f2) {
        if (ys == null || ys.length == 0) {
            return null;
        }

        byte[] dst = ys[0];

        if (ys.length == 1) {
            return dst;
        }
        // Only the first two buffers are mixed, and the first one is also passed as the output
        // array.
        return AudioMixer.audioMix(dst, ys[1], dst, f1, f2);
    }
}
