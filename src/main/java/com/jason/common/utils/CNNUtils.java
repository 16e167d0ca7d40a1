/*
 * Declares native entry points for detection, landmarks, pose, gestures and tracking, backed by a
 * native library loaded when the class is initialized. Each load, init or create method returns a
 * long handle. The detect, update, release and unload methods take such a handle back as
 * netHandle.
 */
package com.jason.common.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class CNNUtils{
    static {
        System.loadLibrary("cnn-lib");
    }

    public native static long loadModel(AssetManager from_asset,int modelType,int cpuMask);

    public native static long unLoadModel(long netHandle);

    /**
     * Takes an int array buffer with its width and height; the Bitmap variants below take a Bitmap
     * instead.
     */
    public native static YoloObject[] faceInfodetect(long netHandle, int[] buffer, int srcW, int srcH);

    public native static long faceLandmarkinit(Object from_asset);

    public native static void faceLandmarkrelease(long netHandle);

    public native static FaceLandMarkResult[] facelandmarkdetect(long netHandle, int[] buffer, int nWidth, int nHeight);

    public native static FaceLandMarkResult[] facelandmarkdetectNew(long netHandle, Bitmap bitmap, int nWidth, int nHeight);

    public native static long simplePoseInit(Object from_asset);

    public native static SimplePoseResult[] simplePoseUpdate(long netHandle, int[] buffer, int mWidth, int mHeight);

    public native static SimplePoseResult[] simplePoseUpdateNew(long netHandle, Bitmap bitmap, int mWidth, int mHeight);

    public native static void simplePoseRelease(long netHandle);

    public native static long gesturesInit(Object from_asset, int[] buffer, int nWidth, int nHeight);

    public native static RectGestures[] gesturesUpdate(long netHandle, int[] buffer,int Width,int Height);

    public native static void gesturesRelease(long netHandle);

    public native static long trackercreate(Object from_asset,int nTypeTracking);

    /**
     * Takes a first frame buffer and a rectangle object and returns a new handle, while
     * trackerinitv2 takes an existing handle and returns nothing.
     */
    public native static long trackerinit(Object from_asset, int[] buffer, int nWidth, int nHeight,
                                          int nTypeTracking, Object ncnnRect, boolean bResetTrack,int bDebug);
    public native static long trackerInitFix(Object from_asset, int[] buffer, int nWidth, int nHeight, Object ncnnRect,Object ncnnRect_copy,int bDebug);
    public native static void trackerinitv2(long netHandle,int[] buffer,int nWidth,int nHeight,Object ncnnRect,boolean bResetTrack);

    public native static void trackerupdate(long netHandle, int[] buffer, int nWidth,int nHeight,int itype,Object ncnnRect);

    public native static void trackerrelease(long netHandle);

    /**
     * Takes a tracking handle plus nTypeTracking and returns detections as a YoloObject array,
     * like faceInfodetect.
     */
    public native static YoloObject[] trackerdetect(long netHandle, int[] buffer, int nWidth, int nHeight,int nTypeTracking);
}
