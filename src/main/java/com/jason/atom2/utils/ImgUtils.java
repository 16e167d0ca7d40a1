/*
 * Copies a YUV_420_888 camera Image into one NV21 byte array. The luma rows are read first and the
 * subsampled chroma after them, each through its plane's row and pixel strides so that row padding
 * is skipped; any other format, or null, gives null.
 */
package com.jason.atom2.utils;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Image conversions for camera frames.
 */
public class ImgUtils {

    /**
     * YUV_420_888 frame to NV21 (Y plane, then interleaved V/U), honouring row and pixel strides.
     */
    public static byte[] yuv420888ToNV21(Image image) {
        if (image == null || image.getFormat() != ImageFormat.YUV_420_888) return null;
        int width = image.getWidth();
        int height = image.getHeight();
        // NV21 needs width*height luma bytes plus half as many chroma bytes: 640x480 gives 307200
        // + 153600 = 460800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            // Starting each row at row * rowStride skips the padding bytes that follow the first
            // width bytes of the row.
            yBuffer.position(row * yRowStride);
            yBuffer.get(nv21, pos, width);
            pos += width;
        }
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // The U plane's strides are used for both chroma planes; each output pair holds V
                // first and then U, as NV21 requires.
                int index = row * uvRowStride + col * uvPixelStride;
                nv21[pos++] = vBuffer.get(index);
                nv21[pos++] = uBuffer.get(index);
            }
        }
        return nv21;
    }
}
