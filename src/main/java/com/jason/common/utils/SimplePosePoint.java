/*
 * Serializable 2D point with a probability score; the no-argument constructor gives (0, 0, 0).
 */
package com.jason.common.utils;

import java.io.Serializable;

public class SimplePosePoint implements Serializable {
    public SimplePosePoint() {
        this(0, 0, 0);
    }

    public SimplePosePoint(float x, float y, float p) {
        this.x = x;
        this.y = y;
        prob = p;
    }

    public String toString() {
        return "SimplePosePoint{" +
                "x=" + x +
                ", y=" + y +
                ", prob=" + prob +
                '}';
    }

    public float x;
    public float y;
    public float prob;
}
