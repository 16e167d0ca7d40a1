/*
 * Computes the image helpers in Java, with no native library loaded. In alignAndAverage, mode is
 * not used; a file that fails to decode, or whose size differs from the first readable one, is
 * skipped; and -1 comes back when no file in the glob's folder matches or none decodes.
 * rgbPixel2Bitmap reads 4 bytes per pixel when the array is large enough for that, otherwise 3.
 */
package com.jason.host;

import android.graphics.Bitmap;

import com.jason.common.utils.ImageStruct;
import com.jason.common.utils.NDKLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native library ndkloader behind NDKLoader. The library is not loaded; the
 * image helpers are done in Java: mean brightness (BT.601 luma, 0..255), conversion of RGB/RGBA
 * bytes and of an ImageStruct to pixels, and the average of the pictures matching a glob (the
 * frames are averaged as they are: no alignment).
 */
@Implements(NDKLoader.class)
public class ShadowNDKLoader {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static double getAvgBrightness(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) {
            return 0;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        double sum = 0;
        for (int p : pixels) {
            sum += 0.299 * ((p >> 16) & 0xff) + 0.587 * ((p >> 8) & 0xff) + 0.114 * (p & 0xff);
        }
        return sum / pixels.length;
    }

    @Implementation
    protected static int alignAndAverage(String globPath, ImageStruct out, int mode) {
        File dir = new File(globPath).getParentFile();
        String pattern = new File(globPath).getName();
        String regex = pattern.replace(".", "\\.").replace("*", ".*");
        File[] files = dir == null ? null : dir.listFiles((d, name) -> name.matches(regex));
        if (files == null || files.length == 0) {
            return -1;
        }
        long[] sum = null;
        int w = 0;
        int h = 0;
        int count = 0;
        for (File f : files) {
            BufferedImage img;
            try {
                img = ImageIO.read(f);
            } catch (IOException e) {
                img = null;
            }
            if (img == null || (sum != null && (img.getWidth() != w || img.getHeight() != h))) {
                continue;
            }
            if (sum == null) {
                w = img.getWidth();
                h = img.getHeight();
                sum = new long[w * h * 3];
            }
            int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
            for (int i = 0; i < rgb.length; i++) {
                sum[i * 3] += (rgb[i] >> 16) & 0xff;
                sum[i * 3 + 1] += (rgb[i] >> 8) & 0xff;
                sum[i * 3 + 2] += rgb[i] & 0xff;
            }
            count++;
        }
        if (count == 0) {
            return -1;
        }
        out.width = w;
        out.height = h;
        out.image = new int[w * h];
        for (int i = 0; i < out.image.length; i++) {
            out.image[i] = 0xff000000 | (int) (sum[i * 3] / count) << 16
                    | (int) (sum[i * 3 + 1] / count) << 8 | (int) (sum[i * 3 + 2] / count);
        }
        return 0;
    }

    @Implementation
    protected static Bitmap struct2Bitmap(ImageStruct image, boolean recycle) {
        if (image == null || image.image == null || image.width <= 0 || image.height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(image.image, image.width, image.height, Bitmap.Config.ARGB_8888);
        if (recycle) {
            image.image = null;
        }
        return bitmap;
    }

    @Implementation
    protected static void rgbPixel2Bitmap(byte[] rgb, int width, int height, double scale, ImageStruct out) {
        int n = width * height;
        int step = n > 0 && rgb.length >= n * 4 ? 4 : 3;
        int w = scale > 0 ? Math.max(1, (int) Math.round(width * scale)) : width;
        int h = scale > 0 ? Math.max(1, (int) Math.round(height * scale)) : height;
        int[] pixels = new int[w * h];
        for (int j = 0; j < h; j++) {
            int sj = j * height / h;
            for (int i = 0; i < w; i++) {
                int p = (sj * width + i * width / w) * step;
                pixels[j * w + i] = 0xff000000 | (rgb[p] & 0xff) << 16 | (rgb[p + 1] & 0xff) << 8 | (rgb[p + 2] & 0xff);
            }
        }
        out.width = w;
        out.height = h;
        out.image = pixels;
    }
}
