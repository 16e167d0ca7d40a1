package com.jason.atom2.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.jason.atom2.filter.atom2.BrightnessFilter2D;
import com.jason.atom2.filter.atom2.GPUImageHueFilter;
import com.jason.atom2.filter.atom2.SaturationFilter2D;
import com.jason.atom2.filter.atom2.VignetteFilter2D;
import com.jason.atom2.filter.atom2.WhiteBalanceFilter2D;
import com.jason.atom2.filter.makeup.AtomFilterTools;
import com.jason.atom2.utils.FilterType;

/**
 * Makes the GPUImageFilter for a FilterType, for the filter groups of CameraRender, TextureEncoder
 * and ImgRender. NONE is the camera (OES) pass; every other type gives a GPUImageFilter2D, since
 * those filters follow the transform pass or read a bitmap. The colour lookup types (atom2Types
 * from ZIRAN on) are drawn by AtomIFImageLookupFilter in the Atom chain, so here they pass through.
 */
public class FilterTools {

    /** The filters offered by the beauty panel, in its order (same as AtomFilterTools). */
    public static FilterType[] atom2Types = AtomFilterTools.atom2Types;

    private static final String GRAY_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float luminance = dot(textureColor.rgb, W);\n" +
            "    gl_FragColor = vec4(vec3(luminance), textureColor.a);\n" +
            "}";

    private static final String EDGE_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 texelSize;\n" +
            "const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
            "float lum(vec2 offset)\n" +
            "{\n" +
            "    return dot(texture2D(inputImageTexture, textureCoordinate + offset * texelSize).rgb, W);\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    float tl = lum(vec2(-1.0, -1.0));\n" +
            "    float t = lum(vec2(0.0, -1.0));\n" +
            "    float tr = lum(vec2(1.0, -1.0));\n" +
            "    float l = lum(vec2(-1.0, 0.0));\n" +
            "    float r = lum(vec2(1.0, 0.0));\n" +
            "    float bl = lum(vec2(-1.0, 1.0));\n" +
            "    float b = lum(vec2(0.0, 1.0));\n" +
            "    float br = lum(vec2(1.0, 1.0));\n" +
            "    float h = -tl - 2.0 * t - tr + bl + 2.0 * b + br;\n" +
            "    float v = -bl - 2.0 * l - tl + br + 2.0 * r + tr;\n" +
            "    gl_FragColor = vec4(vec3(length(vec2(h, v))), 1.0);\n" +
            "}";

    /**
     * Builds a new filter on each call; never null (unknown types pass through). A null type
     * throws NullPointerException.
     */
    public static GPUImageFilter getFilterByType(FilterType type) {
        switch (type) {
            case NONE:
                return new GPUImageFilter();
            case BEAUTY:
            case BEAUTY2D:
            case MAGICBEAUTY:
            case MAGICBEAUTY2D:
                return new MagicBeauty2D();
            case GRAY:
                return new GPUImageFilter2D(GPUImageFilter.NO_FILTER_VERTEX_SHADER, GRAY_FRAGMENT_SHADER);
            case EDGEDETECTION:
                return new EdgeDetectionFilter2D();
            case LIGHT_PAINTING:
            case LIGHT_PAINTING2D:
                return new GPUImageAddBlendFilter2D();
            case CONTRASTFILTER2D:
                return new com.jason.atom2.filter.atom2.ContrastFilter2D();
            case ADDBLENDWITHCONTRAST2D:
                return new AddBlendWithContrastFilter2D(1.0f);
            case BRIGHTNESSFILTER2D:
                return new BrightnessFilter2D();
            case SATURATIONFILTER2D:
                return new SaturationFilter2D();
            case WHITEBALANCE2D:
                return new WhiteBalanceFilter2D();
            case VIGNETTEFILTER2D:
                return new VignetteFilter2D(new PointF(0.5f, 0.5f), new float[]{0f, 0f, 0f}, 0.3f, 0.75f);
            case NONE2D:
            default:
                return new GPUImageFilter2D();
        }
    }

    /** 3x3 Sobel edge magnitude; needs the texel size of its output. */
    private static class EdgeDetectionFilter2D extends GPUImageFilter2D {
        private int mTexelSizeLocation;

        EdgeDetectionFilter2D() {
            super(NO_FILTER_VERTEX_SHADER, EDGE_FRAGMENT_SHADER);
        }

        @Override
        public void onInit() {
            super.onInit();
            mTexelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
        }

        @Override
        protected void onDrawArraysPre() {
            if (mOutputWidth > 0 && mOutputHeight > 0) {
                GLES20.glUniform2f(mTexelSizeLocation, 1.0f / mOutputWidth, 1.0f / mOutputHeight);
            }
        }
    }

    /**
     * Maps a percentage onto the one parameter of the wrapped filter: hue, brightness, contrast,
     * saturation or white balance. Other filters cannot be adjusted.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(final GPUImageFilter filter) {
            this.filter = filter;
        }

        public boolean canAdjust() {
            return filter instanceof GPUImageHueFilter
                    || filter instanceof BrightnessFilter2D
                    || filter instanceof ContrastFilter2D
                    || filter instanceof SaturationFilter2D
                    || filter instanceof WhiteBalanceFilter2D;
        }

        /** 0..100; e.g. 50 gives hue 180, brightness 0, contrast 2, saturation 1, 5000 K. */
        public void adjust(final int percentage) {
            if (filter instanceof GPUImageHueFilter) {
                ((GPUImageHueFilter) filter).setHue(range(percentage, 0.0f, 360.0f));
            } else if (filter instanceof BrightnessFilter2D) {
                ((BrightnessFilter2D) filter).setBrightness(range(percentage, -1.0f, 1.0f));
            } else if (filter instanceof ContrastFilter2D) {
                ((ContrastFilter2D) filter).setContrast(range(percentage, 0.0f, 4.0f));
            } else if (filter instanceof SaturationFilter2D) {
                ((SaturationFilter2D) filter).setSaturation(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof WhiteBalanceFilter2D) {
                ((WhiteBalanceFilter2D) filter).setTemperature(range(percentage, 2000.0f, 8000.0f));
            }
        }

        private float range(final int percentage, final float start, final float end) {
            return (end - start) * percentage / 100.0f + start;
        }
    }
}
