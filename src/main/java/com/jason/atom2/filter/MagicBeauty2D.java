/*
 * Blends each pixel with a colour-weighted average of samples on a 7 by 7 grid spaced two pixels
 * apart, then mixes the result back with the original at a fixed level. The spacing comes from the
 * output size and is uploaded on each draw; the level is queued once after init.
 */
package com.jason.atom2.filter;

import android.opengl.GLES20;

/**
 * Skin smoothing for still images: each pixel is averaged with the neighbours of similar colour
 * (an edge-preserving blur), then mixed with the original.
 */
public class MagicBeauty2D extends GPUImageFilter2D {

    /**
     * Weight example: a sample at colour distance 0.1 from the centre gets 1 - 0.4 = 0.6, and one
     * at 0.25 or more gets 0, so edges between unlike colours stay sharp.
     */
    public static final String BEAUTY_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 singleStepOffset;\n" +
            "uniform mediump float smoothLevel;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 centre = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = centre.rgb;\n" +
            "    float weightSum = 1.0;\n" +
            "    for (int i = -3; i <= 3; i++) {\n" +
            "        for (int j = -3; j <= 3; j++) {\n" +
            "            vec2 offset = vec2(float(i), float(j)) * singleStepOffset * 2.0;\n" +
            "            vec3 sampleColor = texture2D(inputImageTexture, textureCoordinate + offset).rgb;\n" +
            "            float weight = 1.0 - min(distance(sampleColor, centre.rgb) * 4.0, 1.0);\n" +
            "            sum += sampleColor * weight;\n" +
            "            weightSum += weight;\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = vec4(mix(centre.rgb, sum / weightSum, smoothLevel), centre.a);\n" +
            "}";

    /**
     * With mix at 0.6 the result is 60 % average and 40 % original.
     */
    private static final float SMOOTH_LEVEL = 0.6f;
    private int mSingleStepOffsetLocation;

    public MagicBeauty2D() {
        super(NO_FILTER_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mSingleStepOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // Queued rather than set now, so it is uploaded at the next draw with this program in use.
        setFloat(GLES20.glGetUniformLocation(getProgram(), "smoothLevel"), SMOOTH_LEVEL);
    }

    @Override
    protected void onDrawArraysPre() {
        // Before onOutputSizeChanged both sizes are 0, so the step is skipped rather than divided
        // by zero; at 720 wide one step is 1/720 of the texture.
        if (mOutputWidth > 0 && mOutputHeight > 0) {
            GLES20.glUniform2f(mSingleStepOffsetLocation, 1.0f / mOutputWidth, 1.0f / mOutputHeight);
        }
    }
}
