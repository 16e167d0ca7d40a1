/*
 * Holds one shared set of per-face detection results, each a bounding box plus key points, and
 * smooths every incoming value against the value stored on the previous update. A caller sizes the
 * arrays with initFaceLandMarkResult. Then, for each face, it calls setFaceBoxInfo before
 * setFaceKeyPoints, because only the box call creates the result entry for an index. Two parallel
 * arrays are kept: one is read by consumers through getFaceLandMarkResults, and the other holds
 * the previous smoothed values. The view width and height are stored alongside for readers of the
 * results.
 */
package com.jason.atom2.helper;

import com.jason.common.utils.FaceInfo;
import com.jason.common.utils.FaceKeyPoint;
import com.jason.common.utils.FaceLandMarkResult;

public class FaceDetectInfo {
    private static final String TAG = "FaceDetectInfo";
    public static final float SCORE_MAX = 0.9f;
    private static FaceDetectInfo faceDetectInfo;

    private FaceLandMarkResult[] faceLandMarkResults;
    private FaceLandMarkResult[] preFaceLandMarkResults;   // 上一次的数据

    private int width;
    private int height;


    /**
     * Creates the instance lazily on first use, and every caller gets that same object. The
     * synchronized recheck keeps two first callers from each building one.
     */
    public static FaceDetectInfo getInstance() {
        if (faceDetectInfo == null) {
            synchronized (FaceDetectInfo.class) {
                if (faceDetectInfo == null)
                    faceDetectInfo = new FaceDetectInfo();
            }
        }
        return faceDetectInfo;
    }

    public void initFaceLandMarkResult(int vaceCount) {
        // Arrays are replaced only when the face count changes. With an unchanged count, the
        // previous values survive and keep feeding the smoothing, while a new count drops all
        // history.
        if (faceLandMarkResults == null || faceLandMarkResults.length != vaceCount) {
            faceLandMarkResults = new FaceLandMarkResult[vaceCount];
        }

        if (preFaceLandMarkResults == null || preFaceLandMarkResults.length != vaceCount) {
            preFaceLandMarkResults = new FaceLandMarkResult[vaceCount];
        }
    }

    public void setFaceBoxInfo(int index, FaceInfo faceInfo) {
        if (faceLandMarkResults == null || faceInfo == null)
            return;

        // An index past the sized count is ignored rather than growing the arrays.
        if (index >= faceLandMarkResults.length)
            return;

        if (faceLandMarkResults[index] == null) {
            faceLandMarkResults[index] = new FaceLandMarkResult(null, null);
        }

        if (preFaceLandMarkResults[index] == null) {
            preFaceLandMarkResults[index] = new FaceLandMarkResult(null, null);
        }

        float x = 0, y = 0, w = 0, h = 0;
        // Blends a quarter of the new value with three quarters of the previous one. For example,
        // a previous x of 100 and a new x of 120 give 105.
        if(preFaceLandMarkResults[index].faceInfo != null){    // 有数据时
            x = faceInfo.x * 0.25f + preFaceLandMarkResults[index].faceInfo.x * 0.75f;
            y = faceInfo.y * 0.25f + preFaceLandMarkResults[index].faceInfo.y * 0.75f;
            w = faceInfo.w * 0.25f + preFaceLandMarkResults[index].faceInfo.w * 0.75f;
            h = faceInfo.h * 0.25f + preFaceLandMarkResults[index].faceInfo.h * 0.75f;
        }else {
            x = faceInfo.x;
            y = faceInfo.y;
            w = faceInfo.w;
            h = faceInfo.h;
        }

        // Separate objects go into both arrays, so the smoothed box becomes the next call's
        // previous value. The score is stored unsmoothed.
        faceLandMarkResults[index].faceInfo = new FaceInfo(x, y, w, h, faceInfo.score);
        preFaceLandMarkResults[index].faceInfo = new FaceInfo(x, y, w, h, faceInfo.score);

    }

    public void setFaceKeyPoints(int index, int keyPointIndex, int keyPointNum, FaceKeyPoint faceKeyPoint) {
        float x = 0, y = 0;

        if (this.faceLandMarkResults == null || faceKeyPoint == null)
            return;

        if (index >= this.faceLandMarkResults.length)
            return;

        // The key point array length is fixed by keyPointNum on the first call for this face, and
        // later keyPointNum values are ignored.
        if (this.faceLandMarkResults[index].keyPoints == null) {
            this.faceLandMarkResults[index].keyPoints = new FaceKeyPoint[keyPointNum];
        }

        if (preFaceLandMarkResults[index].keyPoints == null) {
            preFaceLandMarkResults[index].keyPoints = new FaceKeyPoint[keyPointNum];
        }

        // Key point indexes past that fixed length are dropped silently.
        if (keyPointIndex >= this.faceLandMarkResults[index].keyPoints.length)
            return;

        if(preFaceLandMarkResults[index].keyPoints[keyPointIndex] != null){    // 有数据时
            x = faceKeyPoint.x * 0.25f + preFaceLandMarkResults[index].keyPoints[keyPointIndex].x * 0.75f;
            y = faceKeyPoint.y * 0.25f + preFaceLandMarkResults[index].keyPoints[keyPointIndex].y * 0.75f;
        }else {
            x = faceKeyPoint.x;
            y = faceKeyPoint.y;
        }

        // Both arrays receive the same smoothed point, so smoothing compounds across frames as a
        // running average.
        this.faceLandMarkResults[index].keyPoints[keyPointIndex] = new FaceKeyPoint(x, y);
        preFaceLandMarkResults[index].keyPoints[keyPointIndex] = new FaceKeyPoint(x, y);

    }


    /**
     * Returns the live array itself, so later updates show up in what a caller already holds.
     */
    public FaceLandMarkResult[] getFaceLandMarkResults() {
        return this.faceLandMarkResults;
    }


    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }


}
