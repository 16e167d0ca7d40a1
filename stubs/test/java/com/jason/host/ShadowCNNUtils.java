package com.jason.host;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.jason.common.utils.CNNUtils;
import com.jason.common.utils.FaceLandMarkResult;
import com.jason.common.utils.RectGestures;
import com.jason.common.utils.SimplePoseResult;
import com.jason.common.utils.YoloObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library cnn-lib behind CNNUtils (NCNN detectors and tracker). The library
 * is not loaded; models "load" (a positive handle each time) but nothing is ever detected: every
 * detector returns an empty array and the tracker leaves the box it was given unchanged.
 */
@Implements(CNNUtils.class)
public class ShadowCNNUtils {
    private static final AtomicLong handles = new AtomicLong();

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
        return new RectGestures[0];
    }

    @Implementation
    protected static long trackercreate(Object from_asset, int nTypeTracking) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static long trackerinit(Object from_asset, int[] buffer, int nWidth, int nHeight, int nTypeTracking,
                                      Object ncnnRect, boolean bResetTrack, int bDebug) {
        return handles.incrementAndGet();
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
