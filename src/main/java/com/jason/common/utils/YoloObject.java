package com.jason.common.utils;

import java.io.Serializable;

/**
 * The classic box of YOLO after detection
 */

public class YoloObject implements Serializable {
    /**
     * Classification of recognized objects, has been converted into real image coordinates<br>
     * The upper left corner of the real image is (0.0, 0.0)<br>
     * 识别到的对象 的分类，已经转换成 真实图片坐标<br>
     * 真实图片的左上角（0.0, 0.0）
     */
    public float x;
    /**
     * The real position of y<br>
     */
    public float y;
    /**
     * Box size, read together with x and y, whose origin is the top-left corner of the real image.
     */
    public float width;
    public float height;
    /**
     * identification scoring 识别到的 评分
     */
    public float score;
    /**
     * identification to the classification and results of 识别到的分类结果
     */
    public int label;
    /**
     * The box marked after the Bitmap, The ratio of x to y<br>
     */
    public int bitmapWidth;
    public int bitmapHeight;
    /**
     * Rotation is stored as given; nothing here normalises it.
     */
    public int bitmapDegrees;

    /**
     * All fields default to zero here; callers fill them in one by one.
     */
    public YoloObject() {
    }

    /**
     * Argument order is x, y, width, height, score, label, then the bitmap size and rotation.
     * Neighbouring floats or ints can be swapped without a compile error.
     */
    public YoloObject(float x, float y, float width, float height, float score, int label, int bitmapWidth, int bitmapHeight, int bitmapDegrees) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.score = score;
        this.label = label;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.bitmapDegrees = bitmapDegrees;
    }

    @Override
    public String toString() {
        return "YoloObject{" +
                "x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                ", score=" + score +
                ", label=" + label +
                ", bitmapWidth=" + bitmapWidth +
                ", bitmapHeight=" + bitmapHeight +
                ", bitmapDegrees=" + bitmapDegrees +
                '}';
    }
}
