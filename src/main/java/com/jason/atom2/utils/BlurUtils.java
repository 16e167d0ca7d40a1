/*
 * Blurs a bitmap by running three horizontal-then-vertical box-blur passes over its ARGB pixels,
 * using a running sum per line. The instance methods only forward to the static blurBitmap.
 * blurBitmap copies an immutable input to a mutable ARGB_8888 bitmap, reads its pixels into an
 * array, alternates between that array and a scratch array, and writes the result back.
 */
package com.jason.atom2.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur in plain Java (three passes come close to a gaussian), no RenderScript.
 */
public class BlurUtils {

    public BlurUtils(Context context) {
    }

    /**
     * Blurs the bitmap and returns the result (the input itself when it is mutable).
     */
    public Bitmap blur(Bitmap bitmap, int radius) {
        return blurBitmap(bitmap, radius);
    }

    public void onDestroy() {
    }

    static Bitmap blurBitmap(Bitmap source, int radius) {
        // A null bitmap or a radius below 1 returns the input unchanged.
        if (source == null || radius < 1) return source;
        Bitmap bitmap = source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        // If the copy fails, the original bitmap comes back unblurred.
        if (bitmap == null) return source;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == 0 || h == 0) return bitmap;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, temp, w, h, radius, true);
            // Each pair writes rows into temp and then columns back into pixels, so after the loop
            // the final result sits in pixels.
            boxBlur(temp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One running-sum pass along rows (horizontal) or columns, from src into dst.
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            // Each channel has its own long sum. Alpha is extracted with >>> so it stays unsigned.
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            // The first window covers -r..r with indices clamped to the line, so edge pixels
            // repeat. For example, r=2 on a line of length 5 sums pixels 0,0,0,1,2. count always
            // ends at 2r+1, so later averages divide by the same value.
            for (int i = -r; i <= r; i++) {
                int k = Math.min(Math.max(i, 0), len - 1);
                int p = src[index(line, k, w, horizontal)];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                count++;
            }
            for (int i = 0; i < len; i++) {
                dst[index(line, i, w, horizontal)] = (int) ((a / count) << 24 | (red / count) << 16 | (g / count) << 8 | (b / count));
                // After pixel i is written, the window slides: the pixel at i-r leaves and the one
                // at i+r+1 enters, both clamped to the line's ends. Each output therefore costs
                // the same work whatever the radius.
                int out = src[index(line, Math.max(i - r, 0), w, horizontal)];
                int in = src[index(line, Math.min(i + r + 1, len - 1), w, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // When horizontal, line is the row and i the column; otherwise line is the column and i
        // the row.
        return horizontal ? line * w + i : i * w + line;
    }
}
