/*
 * Same colour-matrix pass as GPUImageColorMatrixFilter, but it samples a sampler2D so it can
 * follow the 2D passes of a filter group.
 */
package com.jason.atom2.filter;

import android.opengl.GLES20;

/**
 * GPUImageColorMatrixFilter for a 2D texture input.
 */
public class GPUImageColorMatrixFilter2D extends GPUImageFilter2D {

    public static final String COLOR_MATRIX_FRAGMENT_SHADER_2D = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp mat4 colorMatrix;\n" +
            "uniform lowp float intensity;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 outputColor = colorMatrix * textureColor;\n" +
            "    gl_FragColor = (intensity * outputColor) + ((1.0 - intensity) * textureColor);\n" +
            "}";

    protected float[] mColorMatrix;
    /**
     * Nothing in this class changes it, so each draw outputs the matrix result alone.
     */
    private float mIntensity = 1.0f;
    private int mColorMatrixLocation;
    private int mIntensityLocation;

    public GPUImageColorMatrixFilter2D() {
        super(NO_FILTER_VERTEX_SHADER, COLOR_MATRIX_FRAGMENT_SHADER_2D);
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

    /**
     * Keeps the array itself; its values are read at each draw, and it must hold at least 16
     * floats.
     */
    public void setColorMatrix(final float[] colorMatrix) {
        mColorMatrix = colorMatrix;
    }

    @Override
    protected void onDrawArraysPre() {
        // Sent every draw, untransposed, so array elements 0 to 3 form the first column in GLSL.
        // For example, setting element 0 to 0.5 halves the red the output takes from the input's
        // red.
        GLES20.glUniformMatrix4fv(mColorMatrixLocation, 1, false, mColorMatrix, 0);
        GLES20.glUniform1f(mIntensityLocation, mIntensity);
    }
}
