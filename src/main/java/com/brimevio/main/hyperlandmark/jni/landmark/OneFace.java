package com.brimevio.main.hyperlandmark.jni.landmark;

/**
 * One tracked face (or body object): pose angles and landmark points in GL space (-1..1),
 * interleaved x, y.
 */
public class OneFace {

    public float pitch;
    public float yaw;
    public float roll;
    public float confidence;
    public float[] vertexPoints;

    public OneFace() {
    }
}
