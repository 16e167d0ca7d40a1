/*
 * Mutable face box: a RectF owned by the instance plus a tracking id. clearRectF empties the box
 * and sets the id to -1, and resetRectF refills the same RectF. Equality and hashing use both the
 * id and the box.
 */
package com.jason.atom2.utils;

import android.graphics.RectF;

/**
 * A face box on the preview with its tracking id (-1 = none).
 */
public class CameraFace {

    private final RectF rectF = new RectF();
    private int id;

    public CameraFace(float left, float top, float right, float bottom, int id) {
        rectF.set(left, top, right, bottom);
        this.id = id;
    }

    public void clearRectF() {
        rectF.setEmpty();
        id = -1;
    }

    public void resetRectF(RectF rect, int id) {
        // A null rect keeps the old box but still takes the new id.
        if (rect != null) rectF.set(rect);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public RectF getRectF() {
        // Returns the internal RectF itself, so a caller that changes it changes this face and its
        // hash code.
        return rectF;
    }

    public float getLeft() {
        return rectF.left;
    }

    public float getTop() {
        return rectF.top;
    }

    public float getRight() {
        return rectF.right;
    }

    public float getBottom() {
        return rectF.bottom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraFace)) return false;
        CameraFace other = (CameraFace) o;
        return id == other.id && rectF.equals(other.rectF);
    }

    @Override
    public int hashCode() {
        // Both equals and hashCode read mutable state, so change a face only while it is not held
        // as a key in a hash-based collection.
        return 31 * rectF.hashCode() + id;
    }

    @Override
    public String toString() {
        return "CameraFace{" + "rectF=" + rectF + ", id=" + id + '}';
    }
}
