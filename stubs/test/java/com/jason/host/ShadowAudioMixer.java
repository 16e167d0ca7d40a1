package com.jason.host;

import com.jason.common.utils.AudioMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library AudioMixer. The library is not loaded; audioMix mixes two
 * buffers of 16-bit little-endian PCM in Java: out = a * fa + b * fb per sample, clipped to 16 bits,
 * over the length of the shorter buffer; out is returned.
 */
@Implements(AudioMixer.class)
public class ShadowAudioMixer {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static byte[] audioMix(byte[] a, byte[] b, byte[] out, float fa, float fb) {
        int n = Math.min(Math.min(a.length, b.length), out.length) & ~1;
        for (int i = 0; i < n; i += 2) {
            int sa = (short) ((a[i] & 0xff) | (a[i + 1] << 8));
            int sb = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
            int mixed = Math.round(sa * fa + sb * fb);
            mixed = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
            out[i] = (byte) mixed;
            out[i + 1] = (byte) (mixed >> 8);
        }
        return out;
    }
}
