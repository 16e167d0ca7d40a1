package com.jason.atom2.filter.utils;

/**
 * Texture coordinates for the cube when the input is a framebuffer texture (origin bottom-left),
 * as in the Atom filter chain: TextureVertices keeps the image as drawn, TextureVertices_flipx
 * mirrors it left to right.
 */
public class TextureRotationUtils {

    public static final float[] TextureVertices = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static final float[] TextureVertices_flipx = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };
}
