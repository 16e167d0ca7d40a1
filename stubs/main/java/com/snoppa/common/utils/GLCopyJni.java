// Stand-in for the maker's com.snoppa.common.utils.GLCopyJni (a native copy library that no registry
// here serves). A small replacement written from the app's calls (YuvDelayHelper, YuvEncodeHelper),
// doing the copy in plain Java with GLES20 calls.
package com.snoppa.common.utils;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Uploads I420 frames into a GL texture. The texture is one GL_LUMINANCE plane of
 * width x (height * 3 / 2) texels holding the I420 bytes as they are: rows 0..height-1 are Y,
 * then the U plane and the V plane follow, each width/2 x height/2 bytes packed two rows per
 * texture row. A shader samples it with GL_NEAREST (set here) and splits the planes itself.
 * Must be created, fed and released on the thread whose EGL context owns the texture.
 */
public class GLCopyJni {
    private static final String TAG = "GLCopyJni";

    private final int width;
    private final int height;
    private int textureId;
    private ByteBuffer buffer;

    public GLCopyJni(int width, int height, int textureId) {
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        int size = width * height * 3 / 2;
        buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Storage is allocated once; setBuffer only replaces the texels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height * 3 / 2, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Copies one I420 frame of width x height into the texture. */
    public void setBuffer(byte[] i420) {
        if (buffer == null || i420 == null) {
            return;
        }
        if (i420.length < buffer.capacity()) {
            Log.e(TAG, "setBuffer: frame too small " + i420.length + " < " + buffer.capacity());
            return;
        }
        buffer.clear();
        buffer.put(i420, 0, buffer.capacity());
        buffer.position(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height * 3 / 2,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Drops the frame buffer. The texture belongs to the caller, which deletes it. */
    public void release() {
        buffer = null;
        textureId = 0;
    }
}
