package com.jason.atom2.filter;

/**
 * Texture coordinates for OpenGLUtils.CUBE (bottom-left, bottom-right, top-left, top-right), one
 * set per rotation. TEXTURE_NO_ROTATION draws an image whose first row is at t = 0 upright.
 */
public class TextureRotationUtil {

    public static final float TEXTURE_NO_ROTATION[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    public static final float TEXTURE_ROTATED_90[] = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    public static final float TEXTURE_ROTATED_180[] = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    public static final float TEXTURE_ROTATED_270[] = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    protected TextureRotationUtil() {
    }

    /**
     * Returns a new array: the coordinates of the rotation, mirrored along x (flipHorizontal) and
     * along y (flipVertical).
     */
    public static float[] getRotation(final Rotation rotation, final boolean flipHorizontal,
                                      final boolean flipVertical) {
        float[] rotatedTex;
        switch (rotation) {
            case ROTATION_90:
                rotatedTex = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                rotatedTex = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                rotatedTex = TEXTURE_ROTATED_270;
                break;
            case NORMAL:
            default:
                rotatedTex = TEXTURE_NO_ROTATION;
                break;
        }
        float[] result = rotatedTex.clone();
        for (int i = 0; i < result.length; i += 2) {
            if (flipHorizontal) {
                result[i] = flip(result[i]);
            }
            if (flipVertical) {
                result[i + 1] = flip(result[i + 1]);
            }
        }
        return result;
    }

    /**
     * Same as getRotation, then keeps only the centred window of side minusScale (1 keeps the whole
     * texture, 0.6 keeps 0.2..0.8 on both axes).
     */
    public static float[] getRotation(final Rotation rotation, final boolean flipHorizontal,
                                      final boolean flipVertical, float minusScale) {
        float[] result = getRotation(rotation, flipHorizontal, flipVertical);
        float offset = (1.0f - minusScale) / 2.0f;
        for (int i = 0; i < result.length; i++) {
            result[i] = offset + result[i] * minusScale;
        }
        return result;
    }

    private static float flip(final float i) {
        if (i == 0.0f) {
            return 1.0f;
        }
        return 0.0f;
    }
}
