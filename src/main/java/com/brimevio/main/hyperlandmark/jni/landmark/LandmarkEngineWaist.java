/*
 * Keeps three separate sets of OneFace objects keyed by int, one each for the default, image and
 * video modes, behind a single shared instance. Every method takes a mode value; 1 selects the
 * image set, 2 selects the video set, and any other value falls through to the default set. Each
 * set is read and changed only while holding its own lock object, so work on one mode never waits
 * on another. Callers store faces with putOneFace, query or trim them, and then copy a face's
 * vertexPoints into a drawing buffer, either raw or remapped into the 0 to 1 range.
 */
package com.brimevio.main.hyperlandmark.jni.landmark;

import android.util.SparseArray;

public final class LandmarkEngineWaist {
    private final static String TAG = "LandmarkEngineWaist";

    private final Object mSyncFence = new Object();
    /**
     * Default-mode faces, guarded by mSyncFence; the image and video sets below follow the same
     * pairing of array and fence.
     */
    private final SparseArray<OneFace> mObjectArrays = new SparseArray<>();

    private final Object mSyncFenceImage = new Object();
    private final SparseArray<OneFace> mImageObjectArrays = new SparseArray<>();

    private final Object mSyncFenceVideo = new Object();
    private final SparseArray<OneFace> mVideoObjectArrays = new SparseArray<>();

    public static final int WAIST_MODEL_DEFAULT = 0;
    public static final int WAIST_MODEL_IMAGE = 1;
    public static final int WAIST_MODEL_VIDEO = 2;


    private LandmarkEngineWaist() {
    }

    /**
     * The holder class is initialised by the JVM on the first getInstance call, which creates the
     * single instance lazily and without explicit locking.
     */
    private static class EngineHolder {
        public static LandmarkEngineWaist instance = new LandmarkEngineWaist();
    }

    public static LandmarkEngineWaist getInstance() {
        return EngineHolder.instance;
    }

    /**
     * Trims by position, not by key: removeAtRange drops every entry from index size to the end in
     * ascending key order; with five entries and size 2, three entries at indices 2, 3 and 4 are
     * removed. A set that is already no larger than size is left unchanged and never grown.
     */
    public void setObjectSize(int size, int waistModel) {
        if (waistModel == WAIST_MODEL_IMAGE) {
            synchronized (mSyncFenceImage) {
                if (mImageObjectArrays.size() > size) {
                    mImageObjectArrays.removeAtRange(size, mImageObjectArrays.size() - size);
                }
            }
        } else if (waistModel == WAIST_MODEL_VIDEO) {
            synchronized (mSyncFenceVideo) {
                if (mVideoObjectArrays.size() > size) {
                    mVideoObjectArrays.removeAtRange(size, mVideoObjectArrays.size() - size);
                }
            }
        } else {
            synchronized (mSyncFence) {
                if (mObjectArrays.size() > size) {
                    mObjectArrays.removeAtRange(size, mObjectArrays.size() - size);
                }
            }
        }
    }

    /**
     * True when the chosen set holds at least one entry, whatever its keys.
     */
    public boolean hasObject(int waistModel) {
        boolean hasFace = false;
        if (waistModel == WAIST_MODEL_IMAGE) {
            synchronized (mSyncFenceImage) {
                if (mImageObjectArrays.size() > 0) {
                    hasFace = true;
                }
            }
        } else if (waistModel == WAIST_MODEL_VIDEO) {
            synchronized (mSyncFenceVideo) {
                if (mVideoObjectArrays.size() > 0) {
                    hasFace = true;
                }
            }
        } else {
            synchronized (mSyncFence) {
                if (mObjectArrays.size() > 0) {
                    hasFace = true;
                }
            }
        }
        return hasFace;
    }


    /**
     * Looks the face up by key. When no entry exists, a new OneFace is returned without being
     * stored, so changes to it persist only if it is passed back through putOneFace.
     */
    public OneFace getOneFace(int index, int waistModel) {
        if (waistModel == WAIST_MODEL_IMAGE) {
            synchronized (mSyncFenceImage) {
                OneFace oneFace = mImageObjectArrays.get(index);
                if (oneFace == null) {
                    oneFace = new OneFace();
                }
                return oneFace;
            }
        } else if (waistModel == WAIST_MODEL_VIDEO) {
            synchronized (mSyncFenceVideo) {
                OneFace oneFace = mVideoObjectArrays.get(index);
                if (oneFace == null) {
                    oneFace = new OneFace();
                }
                return oneFace;
            }
        } else {
            synchronized (mSyncFence) {
                OneFace oneFace = mObjectArrays.get(index);
                if (oneFace == null) {
                    oneFace = new OneFace();
                }
                return oneFace;
            }
        }
    }

    /**
     * An existing entry under the same key is replaced.
     */
    public void putOneFace(int key, OneFace oneFace, int waistModel) {
        if (waistModel == WAIST_MODEL_IMAGE) {
            synchronized (mSyncFenceImage) {
                mImageObjectArrays.put(key, oneFace);
            }
        } else if (waistModel == WAIST_MODEL_VIDEO) {
            synchronized (mSyncFenceVideo) {
                mVideoObjectArrays.put(key, oneFace);
            }
        } else {
            synchronized (mSyncFence) {
                mObjectArrays.put(key, oneFace);
            }
        }
    }

    public int getObjectSize(int waistModel) {
        if (waistModel == WAIST_MODEL_IMAGE) {
            synchronized (mSyncFenceImage) {
                return mImageObjectArrays.size();
            }
        } else if (waistModel == WAIST_MODEL_VIDEO) {
            synchronized (mSyncFenceVideo) {
                return mVideoObjectArrays.size();
            }
        } else {
            synchronized (mSyncFence) {
                return mObjectArrays.size();
            }
        }
    }

    /**
     * Empties only the set for the given mode; the other two keep their faces.
     */
    public void clearAll(int waistModel) {
        if (waistModel == WAIST_MODEL_IMAGE) {
            synchronized (mSyncFenceImage) {
                mImageObjectArrays.clear();
            }
        } else if (waistModel == WAIST_MODEL_VIDEO) {
            synchronized (mSyncFenceVideo) {
                mVideoObjectArrays.clear();
            }
        } else {
            synchronized (mSyncFence) {
                mObjectArrays.clear();
            }
        }
    }

    /**
     * The index is checked against the entry count and then used as a key, so a face is found when
     * faces are stored under keys 0 to size-1. A null buffer or a missing face returns early and
     * leaves drawPoints untouched.
     */
    public void calculateObjectPoints(float[] drawPoints, int index, int waistModel) {

        OneFace face = null;

        if (waistModel == WAIST_MODEL_IMAGE) {
            synchronized (mSyncFenceImage) {
                if (drawPoints == null ||
                        index >= mImageObjectArrays.size() ||
                        mImageObjectArrays.get(index) == null) {
                    return;
                }
                face = mImageObjectArrays.get(index);
            }
        } else if (waistModel == WAIST_MODEL_VIDEO) {
            synchronized (mSyncFenceVideo) {
                if (drawPoints == null ||
                        index >= mVideoObjectArrays.size() ||
                        mVideoObjectArrays.get(index) == null) {
                    return;
                }
                face = mVideoObjectArrays.get(index);
            }
        } else {

            synchronized (mSyncFence) {
                if (drawPoints == null ||
                        index >= mObjectArrays.size() ||
                        mObjectArrays.get(index) == null) {
                    return;
                }
                face = mObjectArrays.get(index);
            }
        }

        // The copy runs after the lock is released, and drawPoints must be at least as long as
        // vertexPoints or arraycopy throws.
        float[] triangles = face.vertexPoints;

        System.arraycopy(triangles, 0, drawPoints, 0, triangles.length);

    }

    public void updateObjectAdjustPoints(float[] points, float[] adjustPoints, int index, int waistModel) {

        // With a null buffer on either side, the method returns before any lookup or conversion.
        if (points == null || adjustPoints == null) {
            return;
        }

        // If no face is found here, points keeps its earlier contents and the loop below still
        // converts them.
        calculateObjectPoints(points, index, waistModel);

        // Runs over points.length, so adjustPoints must be at least that long.
        for (int i = 0; i < points.length; i++) {
            // Maps each coordinate from the -1 to 1 range into 0 to 1: -1 becomes 0, 0 becomes 0.5
            // and 1 becomes 1.
            adjustPoints[i] = points[i] * 0.5f + 0.5f;
        }
    }

    /**
     * Returns the stored array itself and reads it outside any fence, so access through the
     * returned array is not covered by the locks used in the other methods.
     */
    public SparseArray<OneFace> getFaceArrays(int waistModel) {
        if (waistModel == WAIST_MODEL_IMAGE) {
            return mImageObjectArrays;
        } else if (waistModel == WAIST_MODEL_VIDEO) {
            return mVideoObjectArrays;
        } else {
            return mObjectArrays;
        }
    }

}
