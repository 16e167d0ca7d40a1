/*
 * Stores a person detection as a serializable box given by two corner points, with a score and an
 * integer label. The fields are public and mutable, and toString prints every value for logging.
 */
package com.jason.common.utils;

import java.io.Serializable;

/**
 * The box of a detected person (corners x1,y1 and x2,y2), its score and label.
 */
public class SimplePoseBoxInfo implements Serializable {
    public float x1;
    public float y1;
    public float x2;
    public float y2;
    public float score;
    public int label;

    public SimplePoseBoxInfo(float x1, float y1, float x2, float y2, float score, int label) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.score = score;
        this.label = label;
    }

    public String toString() {
        return "SimplePoseBoxInfo{" +
                "x1=" + x1 +
                ", y1=" + y1 +
                ", x2=" + x2 +
                ", y2=" + y2 +
                ", score=" + score +
                ", label=" + label +
                '}';
    }
}
