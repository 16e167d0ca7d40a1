package com.jason.common.utils;

/**
 * An image the native code fills: width, height and ARGB pixels.
 */
public class ImageStruct {
    public int width;
    public int height;
    public int[] image;

    public ImageStruct() {
    }
}
