/*
 * Fixed vignette: the four parameters are given once to the constructor and sent to the shader in
 * onInitialized; there is no setter afterwards. The shader blends each pixel towards vignetteColor
 * by smoothstep of its distance from vignetteCenter. That distance is measured in texture
 * coordinates, so the shaded region follows the texture's 0..1 square rather than pixel distances.
 */
package com.jason.atom2.filter.atom2;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.jason.atom2.filter.GPUImageFilter2D;

/**
 * Darkens the image towards vignetteColor with the distance from center (texture coordinates),
 * from vignetteStart (no change) to vignetteEnd (full colour).
 */
public class VignetteFilter2D extends GPUImageFilter2D {

    /**
     * Worked case: center (0.5, 0.5), start 0.3, end 0.75. A corner is about 0.707 away, so t =
     * (0.707 - 0.3) / 0.45 ≈ 0.90 and smoothstep gives about 0.97, nearly the full colour. Any
     * pixel within 0.3 of the centre keeps its colour.
     */
    public static final String VIGNETTING_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform lowp vec2 vignetteCenter;\n" +
            "uniform lowp vec3 vignetteColor;\n" +
            "uniform highp float vignetteStart;\n" +
            "uniform highp float vignetteEnd;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 sourceImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp float d = distance(textureCoordinate, vec2(vignetteCenter.x, vignetteCenter.y));\n" +
            "    lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n" +
            "    gl_FragColor = vec4(mix(sourceImageColor.rgb, vignetteColor, percent), sourceImageColor.a);\n" +
            "}";

    private final PointF mVignetteCenter;
    /**
     * Sent with setFloatVec3, so the shader reads its first three values as r, g, b.
     */
    private final float[] mVignetteColor;
    private final float mVignetteStart;
    private final float mVignetteEnd;

    public VignetteFilter2D(final PointF vignetteCenter, final float[] vignetteColor,
                            final float vignetteStart, final float vignetteEnd) {
        super(NO_FILTER_VERTEX_SHADER, VIGNETTING_FRAGMENT_SHADER);
        mVignetteCenter = vignetteCenter;
        mVignetteColor = vignetteColor;
        mVignetteStart = vignetteStart;
        mVignetteEnd = vignetteEnd;
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // Locations are looked up here rather than stored, since each uniform is set only this
        // once.
        setFloatVec2(GLES20.glGetUniformLocation(getProgram(), "vignetteCenter"),
                new float[]{mVignetteCenter.x, mVignetteCenter.y});
        setFloatVec3(GLES20.glGetUniformLocation(getProgram(), "vignetteColor"), mVignetteColor);
        setFloat(GLES20.glGetUniformLocation(getProgram(), "vignetteStart"), mVignetteStart);
        setFloat(GLES20.glGetUniformLocation(getProgram(), "vignetteEnd"), mVignetteEnd);
    }
}
