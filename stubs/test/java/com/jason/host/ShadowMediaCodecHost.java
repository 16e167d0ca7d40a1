package com.jason.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for a hardware encoder's input surface. Robolectric's MediaCodec returns null from
 * createInputSurface(); this one returns a valid Surface (over a SurfaceTexture, the buffer queue
 * an encoder would consume), so the app's EGL window surfaces for recording can be made. Everything
 * else is Robolectric's MediaCodec.
 */
@Implements(MediaCodec.class)
public class ShadowMediaCodecHost extends ShadowMediaCodec {

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(false));
    }
}
