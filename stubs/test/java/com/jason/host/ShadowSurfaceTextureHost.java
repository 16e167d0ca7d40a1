package com.jason.host;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceTexture;

/**
 * Stand-in for the buffer queue behind a SurfaceTexture: the timestamp of the image latched by
 * updateTexImage. Robolectric's SurfaceTexture always reports 0; here each frame the camera
 * stand-in writes carries its sensor time, and updateTexImage latches the newest one, so
 * getTimestamp() gives it (0 before the first frame, as on a phone).
 */
@Implements(SurfaceTexture.class)
public class ShadowSurfaceTextureHost extends ShadowSurfaceTexture {
    private volatile long queued;
    private volatile long latched;

    /** Called by the camera stand-in when it writes a frame into this texture. */
    static void frameArrived(SurfaceTexture texture, long timestampNs) {
        Object shadow = Shadow.extract(texture);
        if (shadow instanceof ShadowSurfaceTextureHost) {
            ((ShadowSurfaceTextureHost) shadow).queued = timestampNs;
        }
    }

    @Implementation
    protected void nativeUpdateTexImage() {
        latched = queued;
    }

    @Implementation
    protected long nativeGetTimestamp() {
        return latched;
    }
}
