/*
 * Connects the shared detection worker to the face landmark model. Frames read back by NCNNThread
 * go through offerFrame, initModel binds the landmark model from the assets, and detect passes the
 * results through FaceDetectInfo for smoothing and then to FaceTracker for both landmark stores.
 * createObjectDetection registers the frame listener and starts the worker. stopObjectDetection
 * unregisters it, stops the worker and clears both stores, so the filters stop drawing on faces.
 */
package com.jason.atom2.helper;

import android.content.Context;

import com.brimevio.main.hyperlandmark.jni.engine.FaceTracker;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineVideo;
import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.common.utils.CNNUtils;
import com.jason.common.utils.FaceLandMarkResult;

import java.nio.IntBuffer;

/**
 * Face landmarks of the preview: NCNNThread frames -> CNN landmark model -> FaceDetectInfo
 * (smoothed) -> FaceTracker, which fills LandmarkEngine (preview) and LandmarkEngineVideo
 * (recording) for the reshape and sticker filters.
 */
public class FaceDetectHelper extends DetectHelper {

    private static final String TAG = "FaceDetectHelper";

    private final NCNNThread.OnFaceDetectListener faceDetectListener = new NCNNThread.OnFaceDetectListener() {
        @Override
        public void onPixelReader(IntBuffer intBuffer, int mWidth, int mHeight) {
            offerFrame(intBuffer, mWidth, mHeight);
        }
    };

    public FaceDetectHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext) {
        super(mGLSurfaceView, mControlView, mContext);
    }

    // 注册帧回调，准备人脸检测
    public void createObjectDetection() {
        NCNNThread.getInstance().setOnFaceDetectListener(faceDetectListener);
        startDetection();
    }

    public void stopObjectDetection() {
        NCNNThread.getInstance().setOnFaceDetectListener(null);
        stopDetection();
        // The stores are cleared on the calling thread after stopDetection; detect checks
        // isTracking before it hands results to FaceTracker.
        LandmarkEngine.getInstance().clearAll();
        LandmarkEngineVideo.getInstance().clearAll();
    }

    public void destroy() {
        stopObjectDetection();
    }

    @Override
    protected long initModel(int[] pixels, int width, int height) {
        // Binding this model needs only the assets; the first frame's pixels and size are not
        // used.
        return CNNUtils.faceLandmarkinit(mContext.getAssets());
    }

    @Override
    protected void detect(long handler, int[] pixels, int width, int height) {
        FaceLandMarkResult[] results = CNNUtils.facelandmarkdetect(handler, pixels, width, height);
        FaceLandMarkResult[] smoothed = null;
        if (results != null && results.length > 0) {
            FaceDetectInfo info = FaceDetectInfo.getInstance();
            // Results are sized to this frame's face count; a null entry is skipped and gives no
            // box or points.
            info.initFaceLandMarkResult(results.length);
            for (int i = 0; i < results.length; i++) {
                if (results[i] == null) {
                    continue;
                }
                info.setFaceBoxInfo(i, results[i].faceInfo);
                if (results[i].keyPoints != null) {
                    for (int j = 0; j < results[i].keyPoints.length; j++) {
                        // Each point is passed with the total point count of its face.
                        info.setFaceKeyPoints(i, j, results[i].keyPoints.length, results[i].keyPoints[j]);
                    }
                }
            }
            // The tracker gets the smoothed copy from FaceDetectInfo, not the raw results; with no
            // faces, smoothed stays null.
            smoothed = info.getFaceLandMarkResults();
        }
        if (!isTracking()) {
            return;
        }
        // an empty result clears the faces of both engines
        FaceTracker.getInstance().faceDetect(smoothed, width, height, false);
        // The same faces are passed again with the flag set to true, so both landmark stores
        // receive this frame.
        FaceTracker.getInstance().faceDetect(smoothed, width, height, true);
    }

    @Override
    protected void releaseModel(long handler) {
        // Called by the worker once its loop ends, with the handle initModel returned.
        CNNUtils.faceLandmarkrelease(handler);
    }
}
