package com.brimevio.main.hyperlandmark.jni;

/**
 * One face from the native tracker: landmarks interleaved x, y in frame pixels (divided by 5).
 */
public class Face {

    public int[] landmarks;

    public Face() {
    }
}
