/*
 * Keeps one shared set of per-face boxes and key points for the video path, smoothing each new
 * value against the one stored last time. It also carries the view size, a rotation in degrees and
 * a flag on whether face video may be pushed. The usual order is initFaceLandMarkResult to size
 * the arrays, then setFaceBoxInfo for a face, then setFaceKeyPoints for that face, since the box
 * call is what creates the entry for an index. Consumers read the smoothed values through
 * getFaceLandMarkResults.
 */
package com.jason.atom2.helper;

import com.jason.common.utils.FaceInfo;
import com.jason.common.utils.FaceKeyPoint;
import com.jason.common.utils.FaceLandMarkResult;

public class FaceDetectInfoVideo {
    private static final String TAG = "FaceDetectInfo";
    private static FaceDetectInfoVideo faceDetectInfo;

    private FaceLandMarkResult[] faceLandMarkResults;
    private FaceLandMarkResult[] preFaceLandMarkResults;   // 上一次的数据

    private int width;
    private int height;
    /**
     * Public, so it can be written directly as well as through setVideoDegrees.
     */
    public int videoDegrees;
    /**
     * Starts false until setCanPushFaceVideo is called.
     */
    private boolean canPushFaceVideo;


    /**
     * Lazily builds the single instance, rechecking inside the class lock so concurrent first
     * calls end up sharing it.
     */
    public static FaceDetectInfoVideo getInstance() {
        if (faceDetectInfo == null) {
            synchronized (FaceDetectInfoVideo.class) {
                if (faceDetectInfo == null)
                    faceDetectInfo = new FaceDetectInfoVideo();
            }
        }
        return faceDetectInfo;
    }

    public void initFaceLandMarkResult(int vaceCount) {
        // Reallocation happens only on a count change. Keeping the same count preserves the
        // previous-frame values used for smoothing, and a changed count starts every face fresh.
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

        // Out-of-range face indexes are ignored without an error.
        if (index >= faceLandMarkResults.length)
            return;

        if (faceLandMarkResults[index] == null) {
            faceLandMarkResults[index] = new FaceLandMarkResult(null, null);
        }

        if (preFaceLandMarkResults[index] == null) {
            preFaceLandMarkResults[index] = new FaceLandMarkResult(null, null);
        }

        float x = 0, y = 0, w = 0, h = 0;
        // When a previous box exists, each field becomes 0.25 new plus 0.75 old. For example, an
        // old w of 80 and a new w of 40 give 70, which damps jitter at the cost of lag.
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

        // Writes distinct copies to the output and history arrays, so the smoothed box is what the
        // next frame blends against. The detector score passes through unblended.
        faceLandMarkResults[index].faceInfo = new FaceInfo(x, y, w, h, faceInfo.score);
        preFaceLandMarkResults[index].faceInfo = new FaceInfo(x, y, w, h, faceInfo.score);

    }

    public void setFaceKeyPoints(int index, int keyPointIndex, int keyPointNum, FaceKeyPoint faceKeyPoint) {
        float x = 0, y = 0;

        if (this.faceLandMarkResults == null || faceKeyPoint == null)
            return;

        if (index >= this.faceLandMarkResults.length)
            return;

        // The first call for a face fixes its key point count at keyPointNum, and later calls
        // cannot resize it.
        if (this.faceLandMarkResults[index].keyPoints == null) {
            this.faceLandMarkResults[index].keyPoints = new FaceKeyPoint[keyPointNum];
        }

        if (preFaceLandMarkResults[index].keyPoints == null) {
            preFaceLandMarkResults[index].keyPoints = new FaceKeyPoint[keyPointNum];
        }

        // A key point index beyond that count is discarded.
        if (keyPointIndex >= this.faceLandMarkResults[index].keyPoints.length)
            return;

        // The first value for a point is taken as is, and later values are blended 0.25 new to
        // 0.75 previous.
        if(preFaceLandMarkResults[index].keyPoints[keyPointIndex] != null){    // 有数据时
            x = faceKeyPoint.x * 0.25f + preFaceLandMarkResults[index].keyPoints[keyPointIndex].x * 0.75f;
            y = faceKeyPoint.y * 0.25f + preFaceLandMarkResults[index].keyPoints[keyPointIndex].y * 0.75f;
        }else {
            x = faceKeyPoint.x;
            y = faceKeyPoint.y;
        }

        this.faceLandMarkResults[index].keyPoints[keyPointIndex] = new FaceKeyPoint(x, y);
        preFaceLandMarkResults[index].keyPoints[keyPointIndex] = new FaceKeyPoint(x, y);

    }


    /**
     * The returned array is the stored field, not a copy.
     */
    public FaceLandMarkResult[] getFaceLandMarkResults() {
        return this.faceLandMarkResults;
    }


    public int getHeight() {
        return height;
    }

    public int getVideoDegrees() {
        return videoDegrees;
    }

    public int getWidth() {
        return width;
    }

    public boolean isCanPushFaceVideo() {
        return canPushFaceVideo;
    }

    public void setCanPushFaceVideo(boolean can) {
        this.canPushFaceVideo = can;
    }


    public void setVideoDegrees(int videoDegrees) {
        this.videoDegrees = videoDegrees;
    }



    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }


}
