package com.jason.atom2.filter;

import android.opengl.GLES20;

/**
 * Stretches the colours of a 2D texture around mid grey: contrast 1 leaves them unchanged, above
 * 1 strengthens, below 1 flattens. Used by light painting with its strength.
 */
public class ContrastFilter2D extends GPUImageFilter2D {

    public static final String CONTRAST_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float contrast;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n" +
            "}";

    private float mContrast;
    private int mContrastLocation;
    private int mRotation;

    public ContrastFilter2D(float contrast) {
        super(NO_FILTER_VERTEX_SHADER, CONTRAST_FRAGMENT_SHADER);
        mContrast = contrast;
    }

    @Override
    public void onInit() {
        super.onInit();
        mContrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        setContrast(mContrast);
    }

    public void setContrast(final float contrast) {
        mContrast = contrast;
        if (mIsInitialized) {
            setFloat(mContrastLocation, mContrast);
        }
    }

    /**
     * Rotation in degrees of the light-painting frames this pass goes with. The contrast pass reads
     * only the camera image, so it only keeps the value.
     */
    public void setRotation(int rotation) {
        mRotation = rotation;
    }
}
