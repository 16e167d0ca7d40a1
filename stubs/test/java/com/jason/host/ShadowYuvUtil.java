/*
 * Converts and reshapes YUV frames in Java. Each plane offset is taken from width*height, with
 * quarter-size chroma planes, so every array must be at least 1.5 times width*height bytes long.
 * cropYUV and cropYUVNew both run the same I420 crop, which rounds the offset down to even (left 5
 * becomes 4) before copying a window of the output size. rgbaToNv21 uses BT.601 integer weights
 * and takes each chroma pair from the top-left pixel of a 2×2 block, not from an average of the
 * block.
 */
package com.jason.host;

import com.jason.common.utils.YuvUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library yuvutil behind YuvUtil. The library is not loaded; the
 * conversions are done in Java (I420 = Y plane, U plane, V plane; NV12 = Y, interleaved UV;
 * NV21 = Y, interleaved VU; BT.601 for RGBA). bindId only ties the native side to a thread: no-op.
 * i420ToNv12New and compressYUV, which the app never calls, stay no-ops.
 */
@Implements(YuvUtil.class)
public class ShadowYuvUtil {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void i420ToNv12(byte[] i420, byte[] nv12, int width, int height) {
        int y = width * height;
        int q = y / 4;
        System.arraycopy(i420, 0, nv12, 0, y);
        for (int i = 0; i < q; i++) {
            nv12[y + 2 * i] = i420[y + i];
            nv12[y + 2 * i + 1] = i420[y + q + i];
        }
    }

    @Implementation
    protected static void cropYUV(byte[] data, int width, int height, byte[] in, int inWidth, int inHeight,
                                  int nLeft, int nTop) {
        cropI420(data, width, height, in, inWidth, inHeight, nLeft, nTop);
    }

    @Implementation
    protected static void cropYUVNew(byte[] data, int width, int height, byte[] in, int inWidth, int inHeight,
                                     int nLeft, int nTop) {
        cropI420(data, width, height, in, inWidth, inHeight, nLeft, nTop);
    }

    @Implementation
    protected static void nv21ToI420(byte[] nv21, byte[] i420, int width, int height) {
        int y = width * height;
        int q = y / 4;
        System.arraycopy(nv21, 0, i420, 0, y);
        for (int i = 0; i < q; i++) {
            i420[y + q + i] = nv21[y + 2 * i];
            i420[y + i] = nv21[y + 2 * i + 1];
        }
    }

    @Implementation
    protected static void yuvI420ToNV21(byte[] in, byte[] out, int width, int height) {
        int y = width * height;
        int q = y / 4;
        System.arraycopy(in, 0, out, 0, y);
        for (int i = 0; i < q; i++) {
            out[y + 2 * i] = in[y + q + i];
            out[y + 2 * i + 1] = in[y + i];
        }
    }

    /** Nearest-neighbour scaling of an I420 frame (the last argument is not used). */
    @Implementation
    protected static void scalei420(byte[] in, int inWidth, int inHeight, byte[] out, int outWidth, int outHeight,
                                    int premove) {
        scalePlane(in, 0, inWidth, inHeight, out, 0, outWidth, outHeight);
        int inQ = inWidth * inHeight / 4;
        int outQ = outWidth * outHeight / 4;
        int inY = inWidth * inHeight;
        int outY = outWidth * outHeight;
        scalePlane(in, inY, inWidth / 2, inHeight / 2, out, outY, outWidth / 2, outHeight / 2);
        scalePlane(in, inY + inQ, inWidth / 2, inHeight / 2, out, outY + outQ, outWidth / 2, outHeight / 2);
    }

    @Implementation
    protected static void rgbaToNv21(byte[] rgba, byte[] out, int width, int height) {
        int y = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = (j * width + i) * 4;
                int r = rgba[p] & 0xff;
                int g = rgba[p + 1] & 0xff;
                int b = rgba[p + 2] & 0xff;
                out[j * width + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int uv = y + (j / 2) * width + i;
                    out[uv] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    @Implementation
    protected static void bindId(long id) {
    }

    private static void cropI420(byte[] src, int width, int height, byte[] dst, int w, int h, int left, int top) {
        left &= ~1;
        top &= ~1;
        for (int j = 0; j < h; j++) {
            System.arraycopy(src, (top + j) * width + left, dst, j * w, w);
        }
        int srcY = width * height;
        int dstY = w * h;
        int srcQ = srcY / 4;
        int dstQ = dstY / 4;
        for (int j = 0; j < h / 2; j++) {
            int s = (top / 2 + j) * (width / 2) + left / 2;
            System.arraycopy(src, srcY + s, dst, dstY + j * (w / 2), w / 2);
            System.arraycopy(src, srcY + srcQ + s, dst, dstY + dstQ + j * (w / 2), w / 2);
        }
    }

    private static void scalePlane(byte[] src, int srcOff, int sw, int sh, byte[] dst, int dstOff, int dw, int dh) {
        for (int j = 0; j < dh; j++) {
            int sj = j * sh / dh;
            for (int i = 0; i < dw; i++) {
                dst[dstOff + j * dw + i] = src[srcOff + sj * sw + i * sw / dw];
            }
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
