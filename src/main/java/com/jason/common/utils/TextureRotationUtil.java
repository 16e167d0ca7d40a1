package com.jason.common.utils;

/**
 * com.jason.atom2.filter.TextureRotationUtil under its common name.
 */
public class TextureRotationUtil extends com.jason.atom2.filter.TextureRotationUtil {

    private TextureRotationUtil() {
    }
}
