/*
 * Rotates bitmaps for Glide by a fixed number of degrees. equals, hashCode and the disk cache key
 * all include the degrees, so Glide caches each rotation of an image separately.
 */
package com.jason.atom2.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that turns the image by the given degrees (e.g. its EXIF rotation).
 */
public class RotateTransformation extends BitmapTransformation {
    private static final String ID = "com.jason.atom2.utils.RotateTransformation";

    private final int degrees;

    public RotateTransformation(int degrees) {
        this.degrees = degrees;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Any multiple of 360, including 0 and -360, returns the input bitmap unchanged and
        // creates no new bitmap.
        if (degrees % 360 == 0) return toTransform;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the rotated pixels; for 90 or 270 degrees the result has width and
        // height swapped.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RotateTransformation && ((RotateTransformation) o).degrees == degrees;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + degrees;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key text is ID with the degrees appended, encoded as UTF-8, so 90 and 180 give
        // different keys.
        messageDigest.update((ID + degrees).getBytes(Charset.forName("UTF-8")));
    }
}
