/*
 * Saturation filter: the shader computes luminance with weights 0.2125, 0.7154 and 0.0721, then
 * mixes from that grey towards the original colour by saturation, keeping alpha. With saturation
 * 2, a channel of 0.6 whose luminance is 0.4 becomes 0.4 + 2 × 0.2 = 0.8.
 */
package com.jason.atom2.filter.atom2;

import android.opengl.GLES20;

import com.jason.atom2.filter.GPUImageFilter2D;

/**
 * Mixes each pixel with its luminance: saturation 0 gives grey, 1 leaves it unchanged, 2 doubles
 * the colour.
 */
public class SaturationFilter2D extends GPUImageFilter2D {

    public static final String SATURATION_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float saturation;\n" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp float luminance = dot(textureColor.rgb, luminanceWeighting);\n" +
            "    lowp vec3 greyScaleColor = vec3(luminance);\n" +
            "    gl_FragColor = vec4(mix(greyScaleColor, textureColor.rgb, saturation), textureColor.w);\n" +
            "}";

    /**
     * Default 1 leaves the image unchanged until setSaturation is called.
     */
    private float mSaturation = 1.0f;
    private int mSaturationLocation;

    public SaturationFilter2D() {
        super(NO_FILTER_VERTEX_SHADER, SATURATION_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mSaturationLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // Sends the stored value once the program exists.
        setSaturation(mSaturation);
    }

    public void setSaturation(final float saturation) {
        mSaturation = saturation;
        // Before initialisation the value is only stored; onInitialized sends it then.
        if (mIsInitialized) {
            setFloat(mSaturationLocation, mSaturation);
        }
    }
}
