package com.jason.atom2.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shared GL helpers: the full-screen quad, buffers, textures, shaders and programs.
 */
public class OpenGLUtils {
    private static final String TAG = "OpenGLUtils";

    public static final int NO_TEXTURE = -1;

    /** Full-screen quad as a triangle strip: bottom-left, bottom-right, top-left, top-right. */
    public static final float CUBE[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    protected OpenGLUtils() {
    }

    /**
     * Generates a texture name without binding it: the name takes its target on first bind, so it
     * serves a SurfaceTexture (external OES) as well as a 2D upload.
     */
    public static int createTextureObj() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        return textures[0];
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(coords).position(0);
        return buffer;
    }

    /**
     * Texture coordinates cropped to the centred window of side minusScale (1 keeps all).
     */
    public static FloatBuffer createFloatBuffer(float[] coords, float minusScale) {
        float offset = (1.0f - minusScale) / 2.0f;
        float[] scaled = new float[coords.length];
        for (int i = 0; i < coords.length; i++) {
            scaled[i] = offset + coords[i] * minusScale;
        }
        return createFloatBuffer(scaled);
    }

    public static FloatBuffer getCubeBuffer() {
        return createFloatBuffer(CUBE);
    }

    public static FloatBuffer getTextureFloatBuffer(Rotation rotation) {
        return createFloatBuffer(TextureRotationUtil.getRotation(rotation, false, false));
    }

    /**
     * Uploads the bitmap into usedTexId, or into a new texture when usedTexId is NO_TEXTURE, and
     * returns the texture. The bitmap is recycled afterwards when recycle is true.
     */
    public static int loadTexture(final Bitmap img, final int usedTexId, final boolean recycle) {
        if (img == null || img.isRecycled()) {
            return usedTexId;
        }
        int[] textures = new int[1];
        if (usedTexId == NO_TEXTURE) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            textures[0] = usedTexId;
        }
        // texImage2D (not texSubImage2D) so a bitmap of another size also fits.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (recycle) {
            img.recycle();
        }
        return textures[0];
    }

    /** Logs the GL error, if any, raised by the operation op. */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /** Compiles a shader; returns 0 when compiling fails. */
    public static int loadShader(final String source, final int type) {
        int[] compiled = new int[1];
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "loadShader: compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** Builds a program from the two shader sources; returns 0 when a step fails. */
    public static int loadProgram(final String vertexSource, final String fragmentSource) {
        int vertexShader = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] link = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, link, 0);
        // The shaders are flagged for deletion; the program keeps them while it lives.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (link[0] <= 0) {
            Log.e(TAG, "loadProgram: link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
