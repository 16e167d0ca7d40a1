package com.jason.common.utils;

import android.graphics.Bitmap;

/**
 * Declares the native image helpers (brightness, frame averaging, pixel conversion).
 */
public class NDKLoader {
    static {
        System.loadLibrary("ndkloader");
    }

    public static native double getAvgBrightness(Bitmap bitmap);

    /**
     * Aligns and averages the images matching globPath into out; 0 means success.
     */
    public static native int alignAndAverage(String globPath, ImageStruct out, int mode);

    public static native Bitmap struct2Bitmap(ImageStruct image, boolean recycle);

    public static native void rgbPixel2Bitmap(byte[] rgb, int width, int height, double scale, ImageStruct out);
}
