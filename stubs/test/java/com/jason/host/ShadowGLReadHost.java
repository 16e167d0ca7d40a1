package com.jason.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Stand-in for the GPU's pixel read-back (glReadPixels). Robolectric's GL draws nothing, so a read
 * leaves the buffer as it was. Here the read gives back the scene the camera looks at: while a
 * scene colour is set ({@link #setScene}), every pixel read is that colour, as RGBA bytes in memory
 * (an int of an IntBuffer holds 0xAABBGGRR, as on a little-endian phone). With no scene set the
 * buffer is left untouched. Everything else is Robolectric's GLES20.
 */
@Implements(GLES20.class)
public class ShadowGLReadHost extends ShadowGLES20 {
    private static volatile Integer scene;

    /** The camera now sees one plain colour (ARGB, e.g. Color.GREEN); null = nothing to show. */
    public static void setScene(Integer argb) {
        scene = argb;
    }

    @Resetter
    public static void reset() {
        scene = null;
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        Integer argb = scene;
        if (argb == null || pixels == null || format != GLES20.GL_RGBA || type != GLES20.GL_UNSIGNED_BYTE) {
            return;
        }
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int a = (argb >>> 24) & 0xFF;
        int start = pixels.position();
        if (pixels instanceof IntBuffer) {
            IntBuffer ints = (IntBuffer) pixels;
            int value = (a << 24) | (b << 16) | (g << 8) | r;
            int n = Math.min(width * height, ints.remaining());
            for (int i = 0; i < n; i++) {
                ints.put(start + i, value);
            }
        } else if (pixels instanceof ByteBuffer) {
            ByteBuffer bytes = (ByteBuffer) pixels;
            int n = Math.min(width * height, bytes.remaining() / 4);
            for (int i = 0; i < n; i++) {
                int p = start + i * 4;
                bytes.put(p, (byte) r).put(p + 1, (byte) g).put(p + 2, (byte) b).put(p + 3, (byte) a);
            }
        }
    }
}
