package com.jason.common.utils;

import com.jason.atom2.utils.FilterType;
import com.jason.common.filter.GPUImageFilter;

/**
 * The camera (OES) filters that SlideSwitchFilter swipes between, in the order of types.
 */
public class FilterTools {

    private static final String GRAY_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(vec3(dot(textureColor.rgb, W)), textureColor.a);\n" +
            "}";

    public static FilterType[] types = {
            FilterType.NONE,
            FilterType.GRAY
    };

    /** A new filter for the type; types without their own camera filter draw unchanged. */
    public static GPUImageFilter getFilterByType(FilterType type) {
        switch (type) {
            case GRAY:
                return new GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, GRAY_FRAGMENT_SHADER);
            case NONE:
            default:
                return new GPUImageFilter();
        }
    }

    /** Index is clamped into 0..types.length - 1. */
    public static GPUImageFilter getFilterByIndex(int index) {
        if (index > types.length - 1) {
            index = types.length - 1;
        }
        return getFilterByType(types[index < 0 ? 0 : index]);
    }

    /** Position of the type in types, or -1. */
    public static int getIndexByType(FilterType type) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) {
                return i;
            }
        }
        return -1;
    }
}
