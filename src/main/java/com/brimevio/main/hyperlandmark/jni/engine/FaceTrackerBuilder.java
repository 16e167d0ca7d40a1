/*
 * Writes the tracking mode and callback into the shared FaceTrackParam singleton, then hands
 * starting over to the FaceTracker it was given.
 */
package com.brimevio.main.hyperlandmark.jni.engine;

import com.brimevio.main.hyperlandmark.jni.listener.FaceTrackerCallback;

/**
 * Collects the tracking mode and callback, then starts the tracker thread.
 */
public final class FaceTrackerBuilder {

    private final FaceTracker mFaceTracker;
    private final FaceTrackParam mFaceTrackParam;

    public FaceTrackerBuilder(FaceTracker tracker, FaceTrackerCallback callback) {
        mFaceTracker = tracker;
        mFaceTrackParam = FaceTrackParam.getInstance();
        // The callback is stored in the singleton, so constructing a later builder replaces it for
        // every reader of FaceTrackParam.
        mFaceTrackParam.trackerCallback = callback;
    }

    public FaceTrackerBuilder previewTrack(boolean previewTrack) {
        mFaceTrackParam.previewTrack = previewTrack;
        return this;
    }

    public void initTracker() {
        mFaceTracker.initTracker();
    }
}
