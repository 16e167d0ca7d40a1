/*
 * Every create or init call takes the next value of one process-wide counter, so handles start at
 * 1 and never repeat within a JVM. Only trackerinit keeps a box under its handle; trackerupdate
 * copies it out, or sets isTracked false for a handle without a box (such as one from
 * trackerInitFix), and trackerrelease drops it.
 */
package com.jason.host;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.jason.common.model.Rect2D;
import com.jason.common.utils.CNNUtils;
import com.jason.common.utils.FaceLandMarkResult;
import com.jason.common.utils.RectGestures;
import com.jason.common.utils.SimplePoseResult;
import com.jason.common.utils.YoloObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library cnn-lib behind CNNUtils (NCNN detectors and tracker). The library
 * is not loaded; models "load" (a positive handle each time); the face, pose and object detectors
 * find nothing (empty arrays).
 * Gestures follow one plain rule on the frame given: a frame whose pixels are at least 90 % the
 * marker green (R < 64, G > 192, B < 64; ints as RGBA bytes, 0xAABBGGRR) shows an open hand
 * (label 13, the whole frame, prob 1); any other frame shows no hand. The tracker (trackerinit /
 * trackerupdate) keeps reporting the box it was started with, as tracked.
 */
@Implements(CNNUtils.class)
public class ShadowCNNUtils {
    private static final AtomicLong handles = new AtomicLong();
    private static final int OPEN_HAND = 13;
    private static final Map<Long, Rect2D> tracked = new ConcurrentHashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long loadModel(AssetManager from_asset, int modelType, int cpuMask) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static YoloObject[] faceInfodetect(long netHandle, int[] buffer, int srcW, int srcH) {
        return new YoloObject[0];
    }

    @Implementation
    protected static long faceLandmarkinit(Object from_asset) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static FaceLandMarkResult[] facelandmarkdetect(long netHandle, int[] buffer, int nWidth, int nHeight) {
        return new FaceLandMarkResult[0];
    }

    @Implementation
    protected static FaceLandMarkResult[] facelandmarkdetectNew(long netHandle, Bitmap bitmap, int nWidth, int nHeight) {
        return new FaceLandMarkResult[0];
    }

    @Implementation
    protected static long simplePoseInit(Object from_asset) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static SimplePoseResult[] simplePoseUpdate(long netHandle, int[] buffer, int mWidth, int mHeight) {
        return new SimplePoseResult[0];
    }

    @Implementation
    protected static SimplePoseResult[] simplePoseUpdateNew(long netHandle, Bitmap bitmap, int mWidth, int mHeight) {
        return new SimplePoseResult[0];
    }

    @Implementation
    protected static long gesturesInit(Object from_asset, int[] buffer, int nWidth, int nHeight) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static RectGestures[] gesturesUpdate(long netHandle, int[] buffer, int width, int height) {
        int n = Math.min(buffer == null ? 0 : buffer.length, width * height);
        int marker = 0;
        for (int i = 0; i < n; i++) {
            int p = buffer[i];
            if ((p & 0xFF) < 64 && ((p >> 8) & 0xFF) > 192 && ((p >> 16) & 0xFF) < 64) {
                marker++;
            }
        }
        if (n == 0 || marker < n * 0.9) {
            return new RectGestures[0];
        }
        RectGestures hand = new RectGestures();
        hand.width = width;
        hand.height = height;
        hand.prob = 1f;
        hand.label = OPEN_HAND;
        return new RectGestures[]{hand};
    }

    @Implementation
    protected static long trackercreate(Object from_asset, int nTypeTracking) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static long trackerinit(Object from_asset, int[] buffer, int nWidth, int nHeight, int nTypeTracking,
                                      Object ncnnRect, boolean bResetTrack, int bDebug) {
        long handle = handles.incrementAndGet();
        Rect2D given = (Rect2D) ncnnRect;
        Rect2D box = new Rect2D();
        box.x = given.x;
        box.y = given.y;
        box.width = given.width;
        box.height = given.height;
        tracked.put(handle, box);
        return handle;
    }

    @Implementation
    protected static void trackerupdate(long netHandle, int[] buffer, int nWidth, int nHeight, int itype, Object ncnnRect) {
        Rect2D box = tracked.get(netHandle);
        Rect2D out = (Rect2D) ncnnRect;
        out.isTracked = box != null;
        out.isAi = false;
        if (box != null) {
            out.x = box.x;
            out.y = box.y;
            out.width = box.width;
            out.height = box.height;
        }
    }

    @Implementation
    protected static void trackerrelease(long netHandle) {
        tracked.remove(netHandle);
    }

    @Implementation
    protected static long trackerInitFix(Object from_asset, int[] buffer, int nWidth, int nHeight, Object ncnnRect,
                                         Object ncnnRect_copy, int bDebug) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static YoloObject[] trackerdetect(long netHandle, int[] buffer, int nWidth, int nHeight, int nTypeTracking) {
        return new YoloObject[0];
    }
}
