/*
 * Glide bitmap transformation that draws the source, scaled down by the sampling factor, into a
 * pooled ARGB_8888 bitmap and then box-blurs that small copy with BlurUtils. The constructor
 * clamps radius and sampling. Together these two values form the identity Glide uses for equals,
 * hashCode and the disk cache key, so instances with equal values share cached results.
 */
package com.jason.atom2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation: scales the image down by sampling, then blurs it with radius.
 */
public class BlurTransformation extends BitmapTransformation {
    private static final String ID = "com.jason.atom2.utils.BlurTransformation";

    private final int radius;
    private final int sampling;

    public BlurTransformation(Context context, int radius, int sampling) {
        // Box blur radii above 25 look the same on the scaled-down image.
        this.radius = Math.max(1, Math.min(radius, 25));
        // Sampling of 0 or less becomes 1, which keeps the divisions in transform from dividing by
        // zero.
        this.sampling = Math.max(1, sampling);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Integer division with a floor of 1. For example, a 1000×750 source with sampling 4 gives
        // a 250×187 bitmap.
        int width = Math.max(1, toTransform.getWidth() / sampling);
        int height = Math.max(1, toTransform.getHeight() / sampling);
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas scale maps the full-size source onto the small bitmap, and the filter flag
        // smooths the downscale.
        canvas.scale(1f / sampling, 1f / sampling);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(toTransform, 0, 0, paint);
        // The result keeps the reduced size; outWidth and outHeight play no part.
        return BlurUtils.blurBitmap(bitmap, radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius
                && ((BlurTransformation) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + radius * 1000 + sampling * 10;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key text names both values, so changing either one gives a separate cache entry.
        messageDigest.update((ID + "(radius=" + radius + ", sampling=" + sampling + ")").getBytes(Charset.forName("UTF-8")));
    }
}
