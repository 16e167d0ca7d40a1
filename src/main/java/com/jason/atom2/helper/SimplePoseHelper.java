/*
 * Connects the shared detection worker to the body pose model. NCNNThread frames enter offerFrame,
 * initModel binds the model from the assets, and detect scales boxes and keypoints from detector
 * pixels to the size held by SimplePoseInfo and writes them there. Each person with at least 17
 * keypoints is passed to setLegs, and the hasPersonLeg and clearSimplePose flags tell the readers
 * whether legs are present. An empty result, a late result or a stop clears the pose through
 * clearPose.
 */
package com.jason.atom2.helper;

import android.content.Context;

import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.common.utils.CNNUtils;
import com.jason.common.utils.SimplePoseBoxInfo;
import com.jason.common.utils.SimplePosePoint;
import com.jason.common.utils.SimplePoseResult;

import java.nio.IntBuffer;

/**
 * Body pose of the preview: NCNNThread frames -> CNN pose model -> SimplePoseInfo (smoothed, in
 * view pixels), whose legs drive the leg stretch filter.
 */
public class SimplePoseHelper extends DetectHelper {

    private static final String TAG = "SimplePoseHelper";

    private final NCNNThread.OnSimplePoseListener simplePoseListener = new NCNNThread.OnSimplePoseListener() {
        @Override
        public void onPixelReader(IntBuffer intBuffer, int mWidth, int mHeight) {
            offerFrame(intBuffer, mWidth, mHeight);
        }
    };

    public SimplePoseHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext) {
        super(mGLSurfaceView, mControlView, mContext);
    }

    public void createSimplePoseDetection() {
        NCNNThread.getInstance().setOnSimplePoseListener(simplePoseListener);
        startDetection();
    }

    public void stopSimplePoseDetection() {
        NCNNThread.getInstance().setOnSimplePoseListener(null);
        stopDetection();
        clearPose();
    }

    public void destroy() {
        stopSimplePoseDetection();
    }

    /**
     * Marks that no legs are present and asks for the stored pose to be cleared.
     */
    private void clearPose() {
        SimplePoseInfo.getInstance().setHasPersonLeg(false);
        SimplePoseInfo.getInstance().setClearSimplePose(true);
    }

    @Override
    protected long initModel(int[] pixels, int width, int height) {
        return CNNUtils.simplePoseInit(mContext.getAssets());
    }

    @Override
    protected void detect(long handler, int[] pixels, int width, int height) {
        SimplePoseResult[] results = CNNUtils.simplePoseUpdate(handler, pixels, width, height);
        SimplePoseInfo info = SimplePoseInfo.getInstance();
        // Checked after the model has run, so a frame that finishes after stop clears the pose
        // instead of writing it.
        if (results == null || results.length == 0 || !isTracking()) {
            clearPose();
            return;
        }
        // detector pixels -> view pixels (the stretch filter divides by the view size)
        float sx = info.getWidth() > 0 ? info.getWidth() / (float) width : 1f;
        float sy = info.getHeight() > 0 ? info.getHeight() / (float) height : 1f;
        info.initSimplePoseResult(results.length);
        // the largest person of this frame wins setLegs
        info.clearPrePersonArea();
        boolean hasLeg = false;
        for (int i = 0; i < results.length; i++) {
            SimplePoseResult result = results[i];
            // A person missing its box or points is skipped and gives no legs.
            if (result == null || result.simplePoseBoxInfo == null || result.simplePosePoints == null) {
                continue;
            }
            SimplePoseBoxInfo box = result.simplePoseBoxInfo;
            // New objects are built, so the detector's own results stay in detector pixels.
            SimplePoseBoxInfo scaledBox = new SimplePoseBoxInfo(box.x1 * sx, box.y1 * sy, box.x2 * sx, box.y2 * sy, box.score, box.label);
            info.setSimplePoseBoxInfo(i, scaledBox);
            SimplePosePoint[] points = new SimplePosePoint[result.simplePosePoints.length];
            for (int j = 0; j < points.length; j++) {
                SimplePosePoint p = result.simplePosePoints[j];
                // A missing point becomes a default SimplePosePoint, which keeps each index in
                // place for setSimplePosePoints and setLegs.
                points[j] = p == null ? new SimplePosePoint() : new SimplePosePoint(p.x * sx, p.y * sy, p.prob);
                info.setSimplePosePoints(i, j, points.length, points[j]);
            }
            // With fewer than 17 points, the box and points are stored but setLegs is not called.
            if (points.length >= 17) {
                info.setLegs(scaledBox, points);
                hasLeg = true;
            }
        }
        // hasLeg is true if any person reached setLegs, and clearSimplePose is set to its
        // opposite.
        info.setHasPersonLeg(hasLeg);
        info.setClearSimplePose(!hasLeg);
    }

    @Override
    protected void releaseModel(long handler) {
        // Called by the worker once its loop ends, with the handle initModel returned.
        CNNUtils.simplePoseRelease(handler);
    }
}
