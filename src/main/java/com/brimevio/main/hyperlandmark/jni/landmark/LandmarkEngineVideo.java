package com.brimevio.main.hyperlandmark.jni.landmark;

/**
 * Face landmarks of the recorded video, written by FaceTracker and read by the encoder filters.
 * Same store as LandmarkEngine, kept apart so the three sources never mix.
 */
public final class LandmarkEngineVideo extends LandmarkEngine {

    private LandmarkEngineVideo() {
    }

    private static class EngineHolder {
        public static LandmarkEngineVideo instance = new LandmarkEngineVideo();
    }

    public static LandmarkEngineVideo getInstance() {
        return EngineHolder.instance;
    }
}
