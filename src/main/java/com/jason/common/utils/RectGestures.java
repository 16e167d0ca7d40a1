package com.jason.common.utils;

import java.io.Serializable;

/**
 * A detected hand gesture: its box, class label and probability.
 */
public class RectGestures implements Serializable {
    public float x;
    public float y;
    public float width;
    public float height;
    public float prob;
    public int label;

    public RectGestures() {
    }
}
