/*
 * Packs the luma plane and both chroma planes of a YUV_420_888 image, limited to its crop
 * rectangle, into one I420 or NV21 array. It walks each plane row by row and honours the plane's
 * row stride and pixel stride.
 */
package com.brimevio.main.hyperlandmark.jni.utils;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Copies a YUV_420_888 camera image into one packed byte array (crop rectangle only).
 */
public class ImageConvert {
    private static final String TAG = "ImageConvert";

    // semi-planar: Y, then V/U interleaved
    public static final int COLOR_FormatNV21 = 1;
    // planar: Y, then U, then V (what the GL upload of the encoders expects)
    public static final int COLOR_FormatI420 = 2;

    /**
     * @param colorFormat COLOR_FormatI420 or COLOR_FormatNV21
     * @return width * height * 3 / 2 bytes, or null for another image format
     */
    public static byte[] getDataFromImage(Image image, int colorFormat) {
        if (colorFormat != COLOR_FormatI420 && colorFormat != COLOR_FormatNV21) {
            throw new IllegalArgumentException("only support COLOR_FormatI420 and COLOR_FormatNV21");
        }
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            Log.e(TAG, "getDataFromImage: unsupported image format " + image.getFormat());
            return null;
        }
        Rect crop = image.getCropRect();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        // YUV_420_888 reports 12 bits per pixel, so a 640x480 crop gives 460800 bytes: 307200 of Y
        // and 76800 for each chroma plane.
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
        // Scratch row for strided copies; it is grown below when a plane needs a longer run.
        byte[] rowData = new byte[planes[0].getRowStride()];

        int channelOffset = 0;
        int outputStride = 1;
        for (int i = 0; i < planes.length; i++) {
            switch (i) {
                case 0:
                    channelOffset = 0;
                    outputStride = 1;
                    break;
                case 1:
                    // U
                    if (colorFormat == COLOR_FormatI420) {
                        channelOffset = width * height;
                        outputStride = 1;
                    } else {
                        // NV21 puts V first: V starts at width*height and U one byte later, each
                        // written to every second byte. For 640x480, V lands at 307200, 307202 and
                        // on, and U at 307201, 307203 and on.
                        channelOffset = width * height + 1;
                        outputStride = 2;
                    }
                    break;
                case 2:
                    // V
                    if (colorFormat == COLOR_FormatI420) {
                        // In I420, U fills 76800 bytes from 307200 for a 640x480 crop, so V starts
                        // at 384000, which is width*height*1.25.
                        channelOffset = (int) (width * height * 1.25);
                        outputStride = 1;
                    } else {
                        channelOffset = width * height;
                        outputStride = 2;
                    }
                    break;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // Chroma planes are subsampled by two in both directions, so they cover half the width
            // and height and start at half the crop offsets.
            int shift = (i == 0) ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;
            buffer.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));
            for (int row = 0; row < h; row++) {
                int length;
                // When both source and destination are tightly packed, each row is one bulk read.
                if (pixelStride == 1 && outputStride == 1) {
                    length = w;
                    buffer.get(data, channelOffset, length);
                    channelOffset += length;
                } else {
                    // Otherwise only the bytes up to the row's last sample are read, then every
                    // pixelStride-th byte is kept. For example, 320 samples at pixel stride 2 need
                    // 639 bytes.
                    length = (w - 1) * pixelStride + 1;
                    if (rowData.length < length) {
                        rowData = new byte[length];
                    }
                    buffer.get(rowData, 0, length);
                    for (int col = 0; col < w; col++) {
                        data[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }
                // the last row of a plane may be shorter than rowStride
                if (row < h - 1) {
                    // Skips the row padding so the buffer sits at the first sample of the next
                    // row.
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }
        return data;
    }
}
