/*
 * Switches GPUImageFilter's sampler and texture target from external OES to GL_TEXTURE_2D, keeping
 * the same vertex shader, uniforms and draw path.
 */
package com.jason.atom2.filter;

import android.opengl.GLES20;

/**
 * GPUImageFilter whose input is a 2D texture (a bitmap or a framebuffer texture).
 */
public class GPUImageFilter2D extends GPUImageFilter {

    /**
     * Same as the default external shader except that it samples a sampler2D; brightness still
     * scales RGB and leaves alpha.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER_2D = "" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float brightness;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(color.rgb * brightness, color.a);\n" +
            "}";

    public GPUImageFilter2D() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER_2D);
    }

    public GPUImageFilter2D(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    protected int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }
}
