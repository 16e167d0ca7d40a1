/*
 * Holds one serializable landmark position as two public float coordinates set by the constructor.
 */
package com.jason.common.utils;

import java.io.Serializable;

/**
 * One face landmark.
 */
public class FaceKeyPoint implements Serializable {
    public float x;
    public float y;

    public FaceKeyPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
