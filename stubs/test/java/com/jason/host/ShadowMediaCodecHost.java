package com.jason.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for a hardware encoder's input surface. Robolectric's MediaCodec returns null from
 * createInputSurface(); this one returns a valid Surface (over a SurfaceTexture, the buffer queue
 * an encoder would consume), so the app's EGL window surfaces for recording can be made. Everything
 * else is Robolectric's MediaCodec. A frame swapped into that surface (see ShadowEGLHost) is taken
 * by the encoder as one input buffer, so it comes out as an encoded sample as on a phone. An audio
 * encoder gets input buffers of a phone's size.
 */
@Implements(MediaCodec.class)
public class ShadowMediaCodecHost extends ShadowMediaCodec {

    private static final int FRAME_BYTES = 64;
    // A phone's AAC encoder takes input buffers of this size; Robolectric's default (512 bytes) is
    // smaller than one audio frame of the app.
    private static final int AUDIO_BUFFER_BYTES = 8192;
    private static final Map<Object, MediaCodec> inputs = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private MediaCodec codec;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && nameIsType && name.startsWith("audio/")) {
            addEncoder(name, new CodecConfig(AUDIO_BUFFER_BYTES, AUDIO_BUFFER_BYTES, (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        inputs.put(surface, codec);
        return surface;
    }

    /** A frame was swapped into the given window: if it is an encoder's input surface, the encoder takes it. */
    static void frameRendered(Object window, long presentationTimeUs) {
        MediaCodec target = inputs.get(window);
        if (target == null) {
            return;
        }
        try {
            int index = target.dequeueInputBuffer(0);
            if (index >= 0) {
                ByteBuffer buffer = target.getInputBuffer(index);
                int size = Math.min(FRAME_BYTES, buffer.capacity());
                buffer.clear();
                buffer.put(new byte[size]);
                target.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
            }
        } catch (IllegalStateException e) {
            // the encoder was stopped or released: the frame is dropped
        }
    }
}
