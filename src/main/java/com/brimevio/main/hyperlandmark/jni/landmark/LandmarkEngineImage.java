package com.brimevio.main.hyperlandmark.jni.landmark;

/**
 * Face landmarks of a still picture, written by ImgRender and read by its filters.
 * Same store as LandmarkEngine, kept apart so the three sources never mix.
 */
public final class LandmarkEngineImage extends LandmarkEngine {

    private LandmarkEngineImage() {
    }

    private static class EngineHolder {
        public static LandmarkEngineImage instance = new LandmarkEngineImage();
    }

    public static LandmarkEngineImage getInstance() {
        return EngineHolder.instance;
    }
}
