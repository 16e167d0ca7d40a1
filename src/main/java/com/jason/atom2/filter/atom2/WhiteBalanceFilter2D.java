/*
 * White balance in one pass: the shader converts to YIQ with the constant matrices and shifts the
 * third component by tint × 0.05226, clamped to ±0.5226, then converts back. It builds an overlay
 * blend of the pixel with warmFilter and mixes between the plain and the overlaid colour by the
 * temperature uniform. setTemperature maps kelvin to that mix factor; tint is sent once from
 * onInitialized as mTint / 100.
 */
package com.jason.atom2.filter.atom2;

import android.opengl.GLES20;

import com.jason.atom2.filter.GPUImageFilter2D;

/**
 * Shifts the white point: temperature in kelvin (5000 leaves the image unchanged, lower is cooler)
 * and tint (0 unchanged, negative green, positive magenta).
 */
public class WhiteBalanceFilter2D extends GPUImageFilter2D {

    /**
     * Overlay per channel: red 0.25 becomes 2 × 0.25 × 0.93 = 0.465, and red 0.75 becomes 1 - 2 ×
     * 0.25 × 0.07 = 0.965. Blue becomes 0 below 0.5 and 2b - 1 above, since warmFilter.b is 0.
     */
    public static final String WHITE_BALANCE_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform lowp float temperature;\n" +
            "uniform lowp float tint;\n" +
            "const lowp vec3 warmFilter = vec3(0.93, 0.54, 0.0);\n" +
            "const mediump mat3 RGBtoYIQ = mat3(0.299, 0.587, 0.114, 0.596, -0.274, -0.322, 0.212, -0.523, 0.311);\n" +
            "const mediump mat3 YIQtoRGB = mat3(1.0, 0.956, 0.621, 1.0, -0.272, -0.647, 1.0, -1.105, 1.702);\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 source = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    mediump vec3 yiq = RGBtoYIQ * source.rgb;\n" +
            "    yiq.b = clamp(yiq.b + tint * 0.5226 * 0.1, -0.5226, 0.5226);\n" +
            "    lowp vec3 rgb = YIQtoRGB * yiq;\n" +
            "    lowp vec3 processed = vec3(\n" +
            "        (rgb.r < 0.5 ? (2.0 * rgb.r * warmFilter.r) : (1.0 - 2.0 * (1.0 - rgb.r) * (1.0 - warmFilter.r))),\n" +
            "        (rgb.g < 0.5 ? (2.0 * rgb.g * warmFilter.g) : (1.0 - 2.0 * (1.0 - rgb.g) * (1.0 - warmFilter.g))),\n" +
            "        (rgb.b < 0.5 ? (2.0 * rgb.b * warmFilter.b) : (1.0 - 2.0 * (1.0 - rgb.b) * (1.0 - warmFilter.b))));\n" +
            "    gl_FragColor = vec4(mix(rgb, processed, temperature), source.a);\n" +
            "}";

    /**
     * Default 5000 maps to a mix factor of 0, and tint 0 to no shift.
     */
    private float mTemperature = 5000.0f;
    private float mTint = 0.0f;
    private int mTemperatureLocation;
    private int mTintLocation;

    public WhiteBalanceFilter2D() {
        super(NO_FILTER_VERTEX_SHADER, WHITE_BALANCE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mTemperatureLocation = GLES20.glGetUniformLocation(getProgram(), "temperature");
        mTintLocation = GLES20.glGetUniformLocation(getProgram(), "tint");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        setTemperature(mTemperature);
        // Tint is divided by 100 before upload, so a tint of 100 moves the third YIQ component by
        // 0.05226.
        setFloat(mTintLocation, mTint / 100.0f);
    }

    public void setTemperature(final float temperature) {
        mTemperature = temperature;
        // Before initialisation only mTemperature changes; onInitialized converts and sends it.
        if (!mIsInitialized) {
            return;
        }
        // Two slopes meet at 5000. 4000 gives 0.0004 × -1000 = -0.4, mixing away from the warm
        // overlay. 7000 gives 0.00006 × 2000 = 0.12, a small step towards it. Below 5000, each
        // kelvin counts about 6.7 times as much.
        setFloat(mTemperatureLocation, mTemperature < 5000 ? (float) (0.0004 * (mTemperature - 5000.0))
                : (float) (0.00006 * (mTemperature - 5000.0)));
    }
}
