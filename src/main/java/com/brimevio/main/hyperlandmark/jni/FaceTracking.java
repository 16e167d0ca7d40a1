package com.brimevio.main.hyperlandmark.jni;

import android.content.Context;

import java.util.List;

/**
 * Declares the native 106-point face tracker implemented in the hyperlandmark library. The static
 * block loads the library when the class is first initialised.
 */
public class FaceTracking {
    static {
        System.loadLibrary("hyperlandmark");
    }

    private static class FaceTrackingHolder {
        private static final FaceTracking instance = new FaceTracking();
    }

    public static FaceTracking getInstance() {
        return FaceTrackingHolder.instance;
    }

    /**
     * Loads the tracking models for frames of the given size.
     */
    public native void init(Context context, int width, int height);

    /**
     * Tracks faces in one NV21 frame; returns the faces found (empty or null when none).
     */
    public native List<Face> Update(byte[] data, int height, int width, int angle, boolean mirror);
}
