/*
 * One 2D pass that first moves the texture coordinate through the reshape function from
 * AtomFaceReshapeFilter, then smooths, brightens and reddens the sampled colour. The setters and
 * mirrorY only store values. onDrawArraysPre sends them along with the texel size of the output.
 * mReshape sends its own uniforms, taken from the preview LandmarkEngine and the BeautyParameter
 * passed to onBeauty. Uniform locations are looked up in onInit, so draws need an initialised
 * filter.
 */
package com.jason.atom2.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.jason.atom2.filter.atom2.BeautyParameter;
import com.jason.atom2.filter.atom2.IBeautify;
import com.jason.atom2.filter.makeup.AtomFaceReshapeFilter;

/**
 * GPUImage-family beauty pass for the filter groups: smoothing (texel offset 0..6, level
 * 0..2.5), whitening (0.5..0.8), ruddy tone (0..3.5) and the face reshape of
 * AtomFaceReshapeFilter on the preview landmarks.
 */
public class GPUImageFaceReshapeFilter extends GPUImageFilter2D implements IBeautify {
    private static final String TAG = "GPUImageFaceReshapeFilter";

    /**
     * With mirrorY set, y becomes 1 - y (for example 0.2 reads from 0.8), which flips the input
     * vertically.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 scaleMatrix;\n" +
            "uniform int mirrorY;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = scaleMatrix * position;\n" +
            "    vec2 temp = inputTextureCoordinate.xy;\n" +
            "    if (mirrorY > 0) {\n" +
            "        temp.y = 1.0 - temp.y;\n" +
            "    }\n" +
            "    textureCoordinate = temp;\n" +
            "}";

    /**
     * Smoothing mixes each pixel with a 3x3 blur weighted 4 at the centre, 2 at the sides and 1 at
     * the corners (16 in total), spread over texelOffset texels. A pixel that differs from its
     * blur by 1/6 or more counts as an edge and gets no mix. On a flat area, beautyLevel 1.25
     * mixes in half of the blur.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "uniform float texelOffset;\n" +
            "uniform float beautyLevel;\n" +
            "uniform float brightLevel;\n" +
            "uniform float toneLevel;\n" +
            AtomFaceReshapeFilter.RESHAPE_FUNCTIONS +
            "void main()\n" +
            "{\n" +
            "    vec2 tc = reshape(textureCoordinate);\n" +
            "    vec4 color = texture2D(inputImageTexture, tc);\n" +
            "    if (beautyLevel > 0.0 && texelOffset > 0.0) {\n" +
            "        vec2 o = texelSize * texelOffset;\n" +
            "        vec3 sum = color.rgb * 4.0;\n" +
            "        sum += texture2D(inputImageTexture, tc + vec2(o.x, 0.0)).rgb * 2.0;\n" +
            "        sum += texture2D(inputImageTexture, tc - vec2(o.x, 0.0)).rgb * 2.0;\n" +
            "        sum += texture2D(inputImageTexture, tc + vec2(0.0, o.y)).rgb * 2.0;\n" +
            "        sum += texture2D(inputImageTexture, tc - vec2(0.0, o.y)).rgb * 2.0;\n" +
            "        sum += texture2D(inputImageTexture, tc + o).rgb;\n" +
            "        sum += texture2D(inputImageTexture, tc - o).rgb;\n" +
            "        sum += texture2D(inputImageTexture, tc + vec2(o.x, -o.y)).rgb;\n" +
            "        sum += texture2D(inputImageTexture, tc + vec2(-o.x, o.y)).rgb;\n" +
            "        vec3 blur = sum / 16.0;\n" +
            "        float edge = 1.0 - clamp(length(color.rgb - blur) * 6.0, 0.0, 1.0);\n" +
            "        color.rgb = mix(color.rgb, blur, clamp(beautyLevel / 2.5, 0.0, 1.0) * edge);\n" +
            "    }\n" +
            "    if (brightLevel > 0.0) {\n" +
            "        float b = 1.0 + brightLevel * 4.0;\n" +
            "        color.rgb = log(color.rgb * (b - 1.0) + 1.0) / log(b);\n" +
            "    }\n" +
            "    if (toneLevel > 0.0) {\n" +
            "        vec3 ruddy = color.rgb * vec3(1.08, 0.98, 0.96);\n" +
            "        color.rgb = mix(color.rgb, clamp(ruddy, 0.0, 1.0), clamp(toneLevel / 3.5, 0.0, 1.0));\n" +
            "    }\n" +
            "    gl_FragColor = color;\n" +
            "}";

    private float texelOffset;
    private float beautyLevel;
    /**
     * brightLevel sets a log curve with base b = 1 + 4 * level, which keeps 0 and 1 in place. At
     * level 0.5, b = 3, and 0.25 becomes ln 1.5 / ln 3, about 0.37.
     */
    private float brightLevel;
    /**
     * toneLevel 3.5 applies the red-leaning scale (1.08, 0.98, 0.96) in full; 1.75 applies half of
     * it.
     */
    private float toneLevel;
    private boolean mirrorY;

    /**
     * Stays -1 until onInit; GL ignores uniform calls at location -1.
     */
    private int texelSizeLocation = -1;
    private int texelOffsetLocation = -1;
    private int beautyLevelLocation = -1;
    private int brightLevelLocation = -1;
    private int toneLevelLocation = -1;
    private int mirrorYLocation = -1;
    private final AtomFaceReshapeFilter.Reshape mReshape = new AtomFaceReshapeFilter.Reshape();

    public GPUImageFaceReshapeFilter(Context context) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        int program = getProgram();
        texelSizeLocation = GLES20.glGetUniformLocation(program, "texelSize");
        texelOffsetLocation = GLES20.glGetUniformLocation(program, "texelOffset");
        beautyLevelLocation = GLES20.glGetUniformLocation(program, "beautyLevel");
        brightLevelLocation = GLES20.glGetUniformLocation(program, "brightLevel");
        toneLevelLocation = GLES20.glGetUniformLocation(program, "toneLevel");
        mirrorYLocation = GLES20.glGetUniformLocation(program, "mirrorY");
        // mReshape finds its own uniforms in the same program, and its upload in onDrawArraysPre
        // depends on this.
        mReshape.locate(program);
    }

    public void setTexelOffset(float texelOffset) {
        this.texelOffset = texelOffset;
    }

    public void setBeautyLevel(float beautyLevel) {
        this.beautyLevel = beautyLevel;
    }

    public void setBrightLevel(float brightLevel) {
        this.brightLevel = brightLevel;
    }

    public void setToneLevel(float toneLevel) {
        this.toneLevel = toneLevel;
    }

    public void mirrorY(boolean mirrorY) {
        this.mirrorY = mirrorY;
    }

    @Override
    public void onBeauty(BeautyParameter beautyParameter) {
        // Only the reshape takes the parameter; smoothing, whitening and tone come from the
        // setters.
        mReshape.setBeauty(beautyParameter);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // A zero output size falls back to 1 so the division below cannot divide by zero; the
        // texel size then spans the whole texture.
        int width = mOutputWidth > 0 ? mOutputWidth : 1;
        int height = mOutputHeight > 0 ? mOutputHeight : 1;
        GLES20.glUniform2f(texelSizeLocation, 1.0f / width, 1.0f / height);
        GLES20.glUniform1f(texelOffsetLocation, texelOffset);
        GLES20.glUniform1f(beautyLevelLocation, beautyLevel);
        GLES20.glUniform1f(brightLevelLocation, brightLevel);
        GLES20.glUniform1f(toneLevelLocation, toneLevel);
        GLES20.glUniform1i(mirrorYLocation, mirrorY ? 1 : 0);
        // Always reads the preview engine, whatever source the input came from.
        mReshape.upload(LandmarkEngine.getInstance(), width, height);
    }
}
