package com.jason.common.utils;

/**
 * yuv转换工具类
 */

public class YuvUtil {

    static {
        // Loads libyuvutil when the class is first used. If the library is missing, class init
        // fails and every native method below becomes unusable.
        System.loadLibrary("yuvutil");
    }

    /**
     * An I420 or NV12 frame takes width*height*3/2 bytes. For example, 640x480 takes 460800 bytes.
     */
    public static native void i420ToNv12(byte[] bytesI420, byte[] bytesNv12, int width, int height);

    public static native void i420ToNv12New(byte data[], int width, int height, byte in[], int inWidth, int inHeight, int nLeft, int nTop, int type);

    public static native void cropYUV(byte data[], int width, int height, byte in[], int inWidth, int inHeight, int nLeft, int nTop);

    /**
     * 裁剪
     * @param data Byte of raw data
     * @param width width
     * @param height ht
     * @param in byte of cropped data
     * @param inWidth cropped width
     * @param inHeight cropped ht
     * @param nLeft Starting point on left
     * @param nTop starting point on top
     */
    public static native void cropYUVNew(byte data[], int width, int height, byte in[], int inWidth, int inHeight, int nLeft, int nTop);

    /**
     * Only the native signature is shown, so the parameters' exact meaning rests on the native
     * side.
     */
    public static native void compressYUV(byte[] data, int width, int height, byte[] out, int outWidth, int outxHeight, int quality, int ratio, boolean x);

    public static native void nv21ToI420(byte[] bytesNv21, byte[] bytesI420, int width, int height);

    public static native void yuvI420ToNV21(byte[] in, byte[] out, int width, int height);

    public static native void scalei420(byte[] inpixel_y, int inWidth, int inHeight, byte[] opixel_y, int outWidth, int outHeight, int premove);

    public static native void rgbaToNv21(byte[] inpixel, byte[] outPixel, int width, int height);

    public static native void bindId(long id);
}
