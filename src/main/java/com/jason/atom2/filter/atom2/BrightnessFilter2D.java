/*
 * Brightness filter on a 2D texture: the fragment shader adds brightnessOffset to r, g and b and
 * keeps alpha, so an offset of 0.2 turns a channel of 0.5 into 0.7. The value is kept in
 * mBrightness and goes to the uniform through setFloat only while the filter is initialized.
 */
package com.jason.atom2.filter.atom2;

import android.opengl.GLES20;

import com.jason.atom2.filter.GPUImageFilter2D;

/**
 * Adds brightness (-1..1, 0 leaves the image unchanged) to each colour channel.
 */
public class BrightnessFilter2D extends GPUImageFilter2D {

    public static final String BRIGHTNESS_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float brightnessOffset;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4((textureColor.rgb + vec3(brightnessOffset)), textureColor.w);\n" +
            "}";

    private float mBrightness = 0.0f;
    private int mBrightnessLocation;

    public BrightnessFilter2D() {
        super(NO_FILTER_VERTEX_SHADER, BRIGHTNESS_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Needs the program, so it runs after super.onInit.
        mBrightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightnessOffset");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        // Re-sends the stored value so a brightness set before initialisation reaches the shader.
        setBrightness(mBrightness);
    }

    public void setBrightness(final float brightness) {
        mBrightness = brightness;
        // Before initialisation only the field changes; onInitialized applies it later.
        if (mIsInitialized) {
            setFloat(mBrightnessLocation, mBrightness);
        }
    }
}
