/*
 * Pairs a bitmap with a name and keeps two more bitmap slots, one for a default image and one for
 * an adjusted image, which callers fill in separately.
 */
package com.jason.atom2.model;

import android.graphics.Bitmap;

public class BitmapStringModel {
    private Bitmap bitmap;
    private String name;
    private Bitmap defaultBitmap;
    private Bitmap adjustBitmap;

    /**
     * Only the main bitmap and the name are set here, so defaultBitmap and adjustBitmap stay null
     * until their setters run.
     */
    public BitmapStringModel(Bitmap bitmap, String name){
        this.bitmap = bitmap;
        this.name = name;
    }

    public Bitmap getAdjustBitmap() {
        return adjustBitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getDefaultBitmap() {
        return defaultBitmap;
    }

    public String getName() {
        return name;
    }

    public void setAdjustBitmap(Bitmap adjustBitmap) {
        this.adjustBitmap = adjustBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setDefaultBitmap(Bitmap defaultBitmap) {
        this.defaultBitmap = defaultBitmap;
    }

    public void setName(String name) {
        this.name = name;
    }
}
