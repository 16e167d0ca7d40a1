/*
 * Swaps the plain add-blend shader for one that pushes the input away from mid grey before adding
 * the bitmap, with the contrast fixed at construction.
 */
package com.jason.atom2.filter;

import android.opengl.GLES20;

/**
 * GPUImageAddBlendFilter2D that first applies the light-painting contrast to the input.
 */
public class AddBlendWithContrastFilter2D extends GPUImageAddBlendFilter2D {

    /**
     * Example: base 0.7 at contrast 2 gives (0.7 - 0.5) * 2 + 0.5 = 0.9; adding overlay 0.3 gives
     * 1.2, which is capped at 1. Alpha comes from the input.
     */
    public static final String ADD_BLEND_CONTRAST_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp float contrast;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    lowp vec3 contrasted = clamp((base.rgb - vec3(0.5)) * contrast + vec3(0.5), 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(min(contrasted + overlay.rgb, vec3(1.0)), base.a);\n" +
            "}";

    private final float mContrast;

    public AddBlendWithContrastFilter2D(float contrast) {
        super(ADD_BLEND_CONTRAST_FRAGMENT_SHADER);
        mContrast = contrast;
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // The uniform is set once here; mContrast is final, so the value cannot change afterwards.
        setFloat(GLES20.glGetUniformLocation(getProgram(), "contrast"), mContrast);
    }
}
