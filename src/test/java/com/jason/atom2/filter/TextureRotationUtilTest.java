package com.jason.atom2.filter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Jobs C3 / C21: the texture coordinates per rotation and mirror decide whether a photo comes out
 * upright. Vertex order is OpenGLUtils.CUBE: bottom-left, bottom-right, top-left, top-right; a
 * bitmap's first row is at t = 0.
 */
public class TextureRotationUtilTest {

    @Test
    public void c3_rotationAndMirrorCoordinates() {
        // upright: the top-left corner shows the bitmap's first pixel
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0},
                TextureRotationUtil.getRotation(Rotation.NORMAL, false, false), 0f);
        // selfie mirror: left and right swap
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0},
                TextureRotationUtil.getRotation(Rotation.NORMAL, true, false), 0f);
        // 90 degrees clockwise: the first pixel goes to the top-right corner
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0},
                TextureRotationUtil.getRotation(Rotation.ROTATION_90, false, false), 0f);
        // 270 degrees mirrored both ways is 90 degrees
        assertArrayEquals(TextureRotationUtil.TEXTURE_ROTATED_90,
                TextureRotationUtil.getRotation(Rotation.ROTATION_270, true, true), 0f);
        // wide-angle mode keeps the centred 60 % window
        assertArrayEquals(new float[]{0.2f, 0.8f, 0.8f, 0.8f, 0.2f, 0.2f, 0.8f, 0.2f},
                TextureRotationUtil.getRotation(Rotation.NORMAL, false, false, 0.6f), 1e-6f);
    }
}
