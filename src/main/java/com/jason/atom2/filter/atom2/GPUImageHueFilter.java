/*
 * Hue rotation in the fragment shader: each pixel is converted to YIQ, and the (I, Q) chroma
 * vector is turned by -hueAdjust radians while its length and the luma Y stay the same. The result
 * is converted back to RGB, and alpha is kept. setHue takes degrees and converts them before
 * upload, and onInitialized re-applies a value set before initialisation.
 */
package com.jason.atom2.filter.atom2;

import android.opengl.GLES20;

import com.jason.atom2.filter.GPUImageFilter2D;

/**
 * Rotates the hue of a 2D texture by the given angle in degrees (0 or 360 leave it unchanged).
 */
public class GPUImageHueFilter extends GPUImageFilter2D {

    public static final String HUE_FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform mediump float hueAdjust;\n" +
            "const highp vec4 kRGBToYPrime = vec4(0.299, 0.587, 0.114, 0.0);\n" +
            "const highp vec4 kRGBToI = vec4(0.595716, -0.274453, -0.321263, 0.0);\n" +
            "const highp vec4 kRGBToQ = vec4(0.211456, -0.522591, 0.31135, 0.0);\n" +
            "const highp vec4 kYIQToR = vec4(1.0, 0.9563, 0.6210, 0.0);\n" +
            "const highp vec4 kYIQToG = vec4(1.0, -0.2721, -0.6474, 0.0);\n" +
            "const highp vec4 kYIQToB = vec4(1.0, -1.1070, 1.7046, 0.0);\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    highp float YPrime = dot(color, kRGBToYPrime);\n" +
            "    highp float I = dot(color, kRGBToI);\n" +
            "    highp float Q = dot(color, kRGBToQ);\n" +
            "    highp float hue = atan(Q, I);\n" +
            "    highp float chroma = sqrt(I * I + Q * Q);\n" +
            "    hue += (-hueAdjust);\n" +
            "    Q = chroma * sin(hue);\n" +
            "    I = chroma * cos(hue);\n" +
            "    highp vec4 yIQ = vec4(YPrime, I, Q, 0.0);\n" +
            "    color.r = dot(yIQ, kYIQToR);\n" +
            "    color.g = dot(yIQ, kYIQToG);\n" +
            "    color.b = dot(yIQ, kYIQToB);\n" +
            "    gl_FragColor = color;\n" +
            "}";

    private float mHue = 0.0f;
    private int mHueLocation;

    public GPUImageHueFilter() {
        super(NO_FILTER_VERTEX_SHADER, HUE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mHueLocation = GLES20.glGetUniformLocation(getProgram(), "hueAdjust");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // Re-applies mHue so a hue set before initialisation reaches the shader.
        setHue(mHue);
    }

    public void setHue(final float hue) {
        mHue = hue;
        // Reduces by 360, then converts degrees to radians. 450 gives 90, so π/2 ≈ 1.571. Java's %
        // keeps the sign, so -90 stays -90 and gives -π/2. 720 gives 0, which is no change.
        float hueAdjust = (mHue % 360.0f) * (float) Math.PI / 180.0f;
        // Before initialisation only mHue is stored; the radians are computed again in
        // onInitialized.
        if (mIsInitialized) {
            setFloat(mHueLocation, hueAdjust);
        }
    }
}
