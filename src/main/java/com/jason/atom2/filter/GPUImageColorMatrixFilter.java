package com.jason.atom2.filter;

import android.opengl.GLES20;

/**
 * Multiplies each camera (OES) pixel by a 4x4 colour matrix, given row by row in the row-vector
 * convention (colour' = colour x M), then mixes with the original by intensity. Uploaded
 * untransposed, the row-major array reads as its transpose in GLSL, hence colorMatrix * colour.
 */
public class GPUImageColorMatrixFilter extends GPUImageFilter {

    public static final String COLOR_MATRIX_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "uniform lowp mat4 colorMatrix;\n" +
            "uniform lowp float intensity;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 outputColor = colorMatrix * textureColor;\n" +
            "    gl_FragColor = (intensity * outputColor) + ((1.0 - intensity) * textureColor);\n" +
            "}";

    protected float[] mColorMatrix;
    private float mIntensity = 1.0f;
    private int mColorMatrixLocation;
    private int mIntensityLocation;

    public GPUImageColorMatrixFilter() {
        super(NO_FILTER_VERTEX_SHADER, COLOR_MATRIX_FRAGMENT_SHADER);
        mColorMatrix = new float[]{
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        };
    }

    @Override
    public void onInit() {
        super.onInit();
        mColorMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "colorMatrix");
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    public void setColorMatrix(final float[] colorMatrix) {
        mColorMatrix = colorMatrix;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniformMatrix4fv(mColorMatrixLocation, 1, false, mColorMatrix, 0);
        GLES20.glUniform1f(mIntensityLocation, mIntensity);
    }
}
