package com.brimevio.main.hyperlandmark.jni.engine;

import com.brimevio.main.hyperlandmark.jni.listener.FaceTrackerCallback;

/**
 * Settings shared by the face tracker and the picture renderer (one instance).
 */
public final class FaceTrackParam {

    // set once the native tracker is initialised
    public boolean canFaceTrack = false;
    public boolean isBackCamera = true;
    public boolean enable3DPose = false;
    public boolean enableROIDetect = false;
    public boolean enable106Points = true;
    public boolean enableMultiFace = true;
    public boolean enableFaceProperty = false;
    // true: preview frames (sensor orientation applies); false: still images
    public boolean previewTrack = true;
    public int minFaceSize = 40;
    public int detectInterval = 25;
    // angle of the camera frame relative to the screen
    public int rotateAngle = 0;
    public FaceTrackerCallback trackerCallback;

    private FaceTrackParam() {
    }

    private static class FaceParamHolder {
        public static FaceTrackParam instance = new FaceTrackParam();
    }

    public static FaceTrackParam getInstance() {
        return FaceParamHolder.instance;
    }
}
