package com.jason.common.utils;

import java.io.Serializable;

/**
 * A detected face box (x, y, w, h in frame pixels) and its score.
 */
public class FaceInfo implements Serializable {
    public float x;
    public float y;
    public float w;
    public float h;
    public float score;

    public FaceInfo(float x, float y, float w, float h, float score) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.score = score;
    }

    public String toString() {
        return "FaceInfo{" +
                "x=" + x +
                ", y=" + y +
                ", w=" + w +
                ", h=" + h +
                ", score=" + score +
                '}';
    }
}
