package com.brimevio.main.hyperlandmark.jni.listener;

/**
 * Told once per tracked frame, after the landmark engine has been updated.
 */
public interface FaceTrackerCallback {
    void onTrackingFinish();
}
