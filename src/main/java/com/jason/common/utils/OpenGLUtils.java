package com.jason.common.utils;

/**
 * com.jason.atom2.filter.OpenGLUtils under its common name (CUBE, createTextureObj, ...).
 */
public class OpenGLUtils extends com.jason.atom2.filter.OpenGLUtils {

    private OpenGLUtils() {
    }
}
