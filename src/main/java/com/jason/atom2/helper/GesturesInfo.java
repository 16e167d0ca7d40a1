package com.jason.atom2.helper;

import android.graphics.RectF;

/**
 * One detection box on the preview (hand gesture or object), in view pixels.
 */
public class GesturesInfo {

    public RectF rectF = new RectF();
    public int label;
    public float score;

    public GesturesInfo() {
    }
}
