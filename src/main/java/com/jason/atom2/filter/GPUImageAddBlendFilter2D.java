/*
 * Draws the input through the base 2D pass with a second texture on unit 3, whose coordinates come
 * from their own attribute. setBitmap only stores the bitmap. The first draw that finds no texture
 * yet uploads it and drops the reference, and onDestroy deletes the texture. setRotation rebuilds
 * the second set of texture coordinates, and the constructor calls it so that buffer exists before
 * any draw.
 */
package com.jason.atom2.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Adds a bitmap (the light-painting frame so far) onto the 2D input, channel by channel, capped at
 * white. The bitmap is uploaded on the first draw and then recycled: the filter owns it.
 */
public class GPUImageAddBlendFilter2D extends GPUImageFilter2D {

    /**
     * Passes both coordinate sets through unchanged, so the bitmap can be rotated separately from
     * the input.
     */
    public static final String TWO_INPUT_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "}";

    public static final String ADD_BLEND_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    gl_FragColor = vec4(min(base.rgb + overlay.rgb, vec3(1.0)), base.a);\n" +
            "}";

    private int mTexture2CoordinateAttribute;
    private int mTexture2UniformLocation;
    /**
     * Stays NO_TEXTURE until the first upload; while it does, draws bind texture 0.
     */
    private int mTexture2Id = OpenGLUtils.NO_TEXTURE;
    private FloatBuffer mTexture2CoordinatesBuffer;
    private Bitmap mBitmap;

    public GPUImageAddBlendFilter2D() {
        this(ADD_BLEND_FRAGMENT_SHADER);
    }

    protected GPUImageAddBlendFilter2D(String fragmentShader) {
        super(TWO_INPUT_VERTEX_SHADER, fragmentShader);
        setRotation(0);
    }

    @Override
    public void onInit() {
        super.onInit();
        mTexture2CoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        mTexture2UniformLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    }

    public void setBitmap(final Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /** Rotation in degrees (0, 90, 180 or 270) of the bitmap against the input. */
    public void setRotation(int rotation) {
        Rotation r;
        switch (rotation) {
            case 90:
                r = Rotation.ROTATION_90;
                break;
            case 180:
                r = Rotation.ROTATION_180;
                break;
            case 270:
                r = Rotation.ROTATION_270;
                break;
            // Any value other than 90, 180 or 270, such as -90 or 45, maps to NORMAL.
            default:
                r = Rotation.NORMAL;
                break;
        }
        mTexture2CoordinatesBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtil.getRotation(r, false, false));
    }

    @Override
    protected void onDrawArraysPre() {
        // Uploads only while no texture exists. Once one is loaded, a bitmap set later is kept but
        // not uploaded until onDestroy has cleared the texture.
        if (mTexture2Id == OpenGLUtils.NO_TEXTURE && mBitmap != null && !mBitmap.isRecycled()) {
            mTexture2Id = OpenGLUtils.loadTexture(mBitmap, OpenGLUtils.NO_TEXTURE, true);
            mBitmap = null;
        }
        GLES20.glEnableVertexAttribArray(mTexture2CoordinateAttribute);
        // Rewinds the buffer, because glVertexAttribPointer reads from its current position.
        mTexture2CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mTexture2CoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0,
                mTexture2CoordinatesBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        // Without a frame yet, texture 0 reads as black and adds nothing.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture2Id == OpenGLUtils.NO_TEXTURE ? 0 : mTexture2Id);
        // Sampler value 3 matches the GL_TEXTURE3 unit chosen above.
        GLES20.glUniform1i(mTexture2UniformLocation, 3);
        // Makes unit 0 active again so later texture binds in the pass do not land on unit 3.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTexture2Id != OpenGLUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{mTexture2Id}, 0);
            // Reset so that a later init and draw can upload a new bitmap.
            mTexture2Id = OpenGLUtils.NO_TEXTURE;
        }
    }
}
