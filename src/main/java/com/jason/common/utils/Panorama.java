package com.jason.common.utils;

/**
 * Declares the native panorama stitcher. Handles at or below 0 and non-zero results are failures.
 */
public class Panorama {
    static {
        System.loadLibrary("panorama");
    }

    public static native long initpanorama(int total, int type, int mode, String projection, String outPath);

    public static native int addimg(long handle, String path, int index);

    public static native int stitching(long handle);

    public static native long initfromyaml(String dir, String projection);

    public static native int pushimg(long handle, int threads);

    public static native int blend(long handle, String outPath, boolean release);
}
