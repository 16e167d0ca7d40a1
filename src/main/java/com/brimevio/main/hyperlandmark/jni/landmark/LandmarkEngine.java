package com.brimevio.main.hyperlandmark.jni.landmark;

import android.util.SparseArray;

/**
 * Face landmarks of the camera preview, written by FaceTracker and read by the preview filters.
 */
public class LandmarkEngine {
    private final static String TAG = "LandmarkEngine";

    private final Object mSyncFence = new Object();
    private final SparseArray<OneFace> mFaceArrays = new SparseArray<>();

    // sensor orientation 0..3 at tracking time
    private int mOrientation;
    private boolean mNeedFlip;
    // screen rotation of the phone in degrees
    private int mCurrentDegrees;

    protected LandmarkEngine() {
    }

    private static class EngineHolder {
        public static LandmarkEngine instance = new LandmarkEngine();
    }

    public static LandmarkEngine getInstance() {
        return EngineHolder.instance;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setNeedFlip(boolean flip) {
        mNeedFlip = flip;
    }

    public void setCurrentDegrees(int degrees) {
        mCurrentDegrees = degrees;
    }

    /**
     * Keeps the first `size` faces; 0 removes every face.
     */
    public void setFaceSize(int size) {
        synchronized (mSyncFence) {
            if (mFaceArrays.size() > size) {
                mFaceArrays.removeAtRange(size, mFaceArrays.size() - size);
            }
        }
    }

    public boolean hasFace() {
        synchronized (mSyncFence) {
            return mFaceArrays.size() > 0;
        }
    }

    /**
     * Never null: an unknown index gives a new, unstored face.
     */
    public OneFace getOneFace(int index) {
        synchronized (mSyncFence) {
            OneFace oneFace = mFaceArrays.get(index);
            if (oneFace == null) {
                oneFace = new OneFace();
            }
            return oneFace;
        }
    }

    public void putOneFace(int index, OneFace oneFace) {
        synchronized (mSyncFence) {
            mFaceArrays.put(index, oneFace);
        }
    }

    public int getFaceSize() {
        synchronized (mSyncFence) {
            return mFaceArrays.size();
        }
    }

    public void clearAll() {
        synchronized (mSyncFence) {
            mFaceArrays.clear();
        }
    }
}
