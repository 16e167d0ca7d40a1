/*
 * Keeps one shared, lazily created set of pose-detection results for video frames and smooths them
 * with a low-pass filter that takes 25% of each new value and 75% of the previous smoothed value.
 * Callers size the per-person arrays with initSimplePoseResult. For each person they pass the box
 * through setSimplePoseBoxInfo before its keypoints through setSimplePosePoints, because the
 * second call relies on the entries the first creates. setLegs separately smooths keypoints 11 to
 * 16 for the largest box seen, then derives six waist points through formatWaists. Each smoothed
 * value is written twice: once to an array returned by the getters and once to a private "pre"
 * copy that feeds the next frame's filter.
 */
package com.jason.atom2.helper;

import android.graphics.PointF;

import com.jason.common.utils.SimplePoseBoxInfo;
import com.jason.common.utils.SimplePosePoint;
import com.jason.common.utils.SimplePoseResult;

/**
 *  视频——人体骨骼ui——帮助类
 */
public class SimplePoseInfoVideo {
    private static final String TAG = "SimplePoseInfo";
    /**
     * The single instance returned by getInstance; every field below lives in it, so all callers
     * share the same smoothing history.
     */
    private static SimplePoseInfoVideo simplePoseInfo;

    //--------------------------------------------主要逻辑代码-----------------------------------------
    //1、这段代码是在处理运动算法中关键点数据的平滑处理（低通滤波）

    private int width = 0;
    private int height = 0;
    /**
     * Only stored and returned; nothing in this class uses it to transform coordinates.
     */
    public int videoDegrees = 0;
    /**
     * This flag and isClearSimplePose are only stored and read through their accessors; nothing
     * here acts on them.
     */
    private boolean canPushSimpleVideo = false;
    private boolean isClearSimplePose = false;

    /**
     * The smoothed results handed out by getmSimplePoseResults. Index i here and in
     * preSimplePoseResults refers to the same person.
     */
    private SimplePoseResult[] mSimplePoseResults;
    /**
     * The previous smoothed values, kept as separate objects so the filter input is not the object
     * the caller receives.
     */
    private SimplePoseResult[] preSimplePoseResults;

    /***  人体骨骼点——小腿 大腿  自 11, 12, 13, 14, 15, 16  ****/
    /*** 11 12 是腰的位置 **/
    private PointF[] legs;
    /**
     * Scratch points that hold the six smoothed leg values before they are copied into legs and
     * preLegs.
     */
    private PointF pointF_1, pointF_2, pointF_3, pointF_4, pointF_5, pointF_6;
    private PointF[] preLegs;
    /**
     * Largest box area accepted so far by setLegs. It only grows until clearPrePersonArea resets
     * it to 0.
     */
    private float prePersonArea = 0f;

    /*** 人体骨骼点——腰部   自 5, 6, 11, 12****/
    private PointF[] waists;
    private PointF pointF_waist_1, pointF_waist_2, pointF_waist_3, pointF_waist_4, pointF_waist_5, pointF_waist_6;
    private PointF[] preWaists;

    //是否检测到人
    private boolean hasPersonLeg = false;

    /**
     * Creates the instance on first use, with double-checked locking so concurrent first calls
     * build only one object.
     */
    public static SimplePoseInfoVideo getInstance() {
        if (simplePoseInfo == null) {
            synchronized (SimplePoseInfoVideo.class) {
                if (simplePoseInfo == null) {
                    simplePoseInfo = new SimplePoseInfoVideo();
                }
            }
        }
        return simplePoseInfo;
    }

    /**
     * Reallocates an array only when its length differs from count. With the same count, existing
     * entries survive, so the smoothing carries on across frames.
     */
    public void initSimplePoseResult(int count) {
        if (mSimplePoseResults == null || mSimplePoseResults.length != count) {
            mSimplePoseResults = new SimplePoseResult[count];
        }
        if (preSimplePoseResults == null || preSimplePoseResults.length != count) {
            preSimplePoseResults = new SimplePoseResult[count];
        }
    }
    /**
     * Only stored here and returned by getWidth and getHeight.
     */
    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    /**
     * Silently ignores a null box, arrays not yet initialised, or an index past the end.
     */
    public void setSimplePoseBoxInfo(int index, SimplePoseBoxInfo simplePoseBoxInfo) {
        if (mSimplePoseResults == null
                || simplePoseBoxInfo == null
                || index >= mSimplePoseResults.length) {
            return;
        }
        // New entries start with a null box and null points. A null box in the previous entry
        // marks the first frame for this index.
        if (mSimplePoseResults[index] == null) {
            mSimplePoseResults[index] = new SimplePoseResult(null, null);
        }
        if (preSimplePoseResults[index] == null) {
            preSimplePoseResults[index] = new SimplePoseResult(null, null);
        }
        float x1, y1, x2, y2;
        // Example: previous x1 = 100 and new x1 = 200 give 200 * 0.25 + 100 * 0.75 = 125. The box
        // therefore moves a quarter of the way toward each new detection.
        if (preSimplePoseResults[index].simplePoseBoxInfo != null) {
            //低通滤波(当前帧与前一帧加权取平均)
            x1 = (simplePoseBoxInfo.x1 * 0.25f) + (preSimplePoseResults[index].simplePoseBoxInfo.x1 * 0.75f);
            y1 = (simplePoseBoxInfo.y1 * 0.25f) + (preSimplePoseResults[index].simplePoseBoxInfo.y1 * 0.75f);
            x2 = (simplePoseBoxInfo.x2 * 0.25f) + (preSimplePoseResults[index].simplePoseBoxInfo.x2 * 0.75f);
            y2 = (simplePoseBoxInfo.y2 * 0.25f) + (preSimplePoseResults[index].simplePoseBoxInfo.y2 * 0.75f);
        } else {
            // On the first frame there is no history, so the raw coordinates are used unfiltered.
            x1 = simplePoseBoxInfo.x1;
            y1 = simplePoseBoxInfo.y1;
            x2 = simplePoseBoxInfo.x2;
            y2 = simplePoseBoxInfo.y2;
        }
        // Two separate objects are built with the same values, so later changes to the returned
        // result do not alter the filter history. Score and label are copied raw, not averaged.
        mSimplePoseResults[index].simplePoseBoxInfo = new SimplePoseBoxInfo(x1, y1, x2, y2, simplePoseBoxInfo.score, simplePoseBoxInfo.label);
        preSimplePoseResults[index].simplePoseBoxInfo = new SimplePoseBoxInfo(x1, y1, x2, y2, simplePoseBoxInfo.score, simplePoseBoxInfo.label);
    }
    /**
     * Assumes setSimplePoseBoxInfo has already run for this index, because both entries are
     * dereferenced without a null check.
     */
    public void setSimplePosePoints(int index, int i, int len, SimplePosePoint point) {
        if (mSimplePoseResults == null || point == null || index >= mSimplePoseResults.length) {
            return;
        }
        // len matters only when the point array is first created. Later calls with a different len
        // keep the original size.
        if (mSimplePoseResults[index].simplePosePoints == null) {
            mSimplePoseResults[index].simplePosePoints = new SimplePosePoint[len];
        }
        if (preSimplePoseResults[index].simplePosePoints == null) {
            preSimplePoseResults[index].simplePosePoints = new SimplePosePoint[len];
        }
        // Point indices beyond the allocated length are dropped without error.
        if (i >= mSimplePoseResults[index].simplePosePoints.length) {
            return;
        }
        float temX, temY;
        // Filtered per point with the same 0.25 and 0.75 weights as the box. A point seen for the
        // first time is taken raw. prob is copied raw, not averaged.
        if (preSimplePoseResults[index].simplePosePoints[i] != null) {
            temX = (point.x * 0.25f) + (preSimplePoseResults[index].simplePosePoints[i].x * 0.75f);
            temY = (point.y * 0.25f) + (preSimplePoseResults[index].simplePosePoints[i].y * 0.75f);
        } else {
            temX = point.x;
            temY = point.y;
        }
        mSimplePoseResults[index].simplePosePoints[i] = new SimplePosePoint(temX, temY, point.prob);
        preSimplePoseResults[index].simplePosePoints[i] = new SimplePosePoint(temX, temY, point.prob);
    }
    /**** 处理人体骨骼点——小腿 大腿  自 11, 12, 13, 14, 15, 16  ****/
    public void setLegs(SimplePoseBoxInfo simplePoseBoxInfo, SimplePosePoint[] simplePosePoints) {
        // Indices 11 to 16 are read below, so at least 17 points are required.
        if (simplePosePoints.length < 17) return;
        //过滤掉面积小的框
        if (Math.abs(simplePoseBoxInfo.x2 - simplePoseBoxInfo.x1) * Math.abs(simplePoseBoxInfo.y2 - simplePoseBoxInfo.y1) <= prePersonArea) {
            return;
        }

        prePersonArea = Math.abs(simplePoseBoxInfo.x2 - simplePoseBoxInfo.x1) * Math.abs(simplePoseBoxInfo.y2 - simplePoseBoxInfo.y1);
        if (pointF_1 == null) pointF_1 = new PointF();
        if (pointF_2 == null) pointF_2 = new PointF();
        if (pointF_3 == null) pointF_3 = new PointF();
        if (pointF_4 == null) pointF_4 = new PointF();
        if (pointF_5 == null) pointF_5 = new PointF();
        if (pointF_6 == null) pointF_6 = new PointF();
        // The arrays are created on the first accepted call, and that call stores the raw
        // keypoints as the starting filter state.
        if (legs == null) {
            legs = new PointF[6];
            preLegs = new PointF[6];
            for (int i = 0; i < legs.length; i++) {
                legs[i] = new PointF();
                preLegs[i] = new PointF();
            }
            pointF_1.set(simplePosePoints[11].x, simplePosePoints[11].y);
            pointF_2.set(simplePosePoints[12].x, simplePosePoints[12].y);
            pointF_3.set(simplePosePoints[13].x, simplePosePoints[13].y);
            pointF_4.set(simplePosePoints[14].x, simplePosePoints[14].y);
            pointF_5.set(simplePosePoints[15].x, simplePosePoints[15].y);
            pointF_6.set(simplePosePoints[16].x, simplePosePoints[16].y);
        }else {
            //低通滤波(当前帧与前一帧加权取平均)
            pointF_1.set((simplePosePoints[11].x * 0.25f) + (preLegs[0].x * 0.75f), (simplePosePoints[11].y * 0.25f) + (preLegs[0].y * 0.75f));
            pointF_2.set((simplePosePoints[12].x * 0.25f) + (preLegs[1].x * 0.75f), (simplePosePoints[12].y * 0.25f) + (preLegs[1].y * 0.75f));
            pointF_3.set((simplePosePoints[13].x * 0.25f) + (preLegs[2].x * 0.75f), (simplePosePoints[13].y * 0.25f) + (preLegs[2].y * 0.75f));
            pointF_4.set((simplePosePoints[14].x * 0.25f) + (preLegs[3].x * 0.75f), (simplePosePoints[14].y * 0.25f) + (preLegs[3].y * 0.75f));
            pointF_5.set((simplePosePoints[15].x * 0.25f) + (preLegs[4].x * 0.75f), (simplePosePoints[15].y * 0.25f) + (preLegs[4].y * 0.75f));
            pointF_6.set((simplePosePoints[16].x * 0.25f) + (preLegs[5].x * 0.75f), (simplePosePoints[16].y * 0.25f) + (preLegs[5].y * 0.75f));
        }
        // legs goes to callers through getLegs, while preLegs is kept private as the filter
        // history. A caller writing into the returned points therefore does not change the next
        // frame's smoothing.
        legs[0].set(pointF_1.x, pointF_1.y);
        legs[1].set(pointF_2.x, pointF_2.y);
        legs[2].set(pointF_3.x, pointF_3.y);
        legs[3].set(pointF_4.x, pointF_4.y);
        legs[4].set(pointF_5.x, pointF_5.y);
        legs[5].set(pointF_6.x, pointF_6.y);
        preLegs[0].set(pointF_1.x, pointF_1.y);
        preLegs[1].set(pointF_2.x, pointF_2.y);
        preLegs[2].set(pointF_3.x, pointF_3.y);
        preLegs[3].set(pointF_4.x, pointF_4.y);
        preLegs[4].set(pointF_5.x, pointF_5.y);
        preLegs[5].set(pointF_6.x, pointF_6.y);
        // The waists are computed only when the leg update was accepted, so they come from the
        // same box and keypoints.
        formatWaists(simplePosePoints);
    }

    /**** 处理人体骨骼点——腰部   自 5, 6, 11, 12****/
    private void formatWaists(SimplePosePoint[] simplePosePoints) {
        if (pointF_waist_1 == null) pointF_waist_1 = new PointF();
        if (pointF_waist_2 == null) pointF_waist_2 = new PointF();
        if (pointF_waist_3 == null) pointF_waist_3 = new PointF();
        if (pointF_waist_4 == null) pointF_waist_4 = new PointF();
        if (pointF_waist_5 == null) pointF_waist_5 = new PointF();
        if (pointF_waist_6 == null) pointF_waist_6 = new PointF();
        // As with the legs, the first call starts the history from unfiltered values.
        if (waists == null) {
            waists = new PointF[6];
            preWaists = new PointF[6];
            for (int i = 0; i < waists.length; i++) {
                waists[i] = new PointF();
                preWaists[i] = new PointF();
            }
            pointF_waist_1.set(simplePosePoints[5].x, simplePosePoints[5].y);
            pointF_waist_2.set(simplePosePoints[6].x, simplePosePoints[6].y);
            pointF_waist_3.set(simplePosePoints[5].x, interpolateWaistY(simplePosePoints[5].y, simplePosePoints[11].y));
            pointF_waist_4.set(simplePosePoints[6].x, interpolateWaistY(simplePosePoints[6].y, simplePosePoints[12].y));
            pointF_waist_5.set(simplePosePoints[11].x, simplePosePoints[11].y);
            pointF_waist_6.set(simplePosePoints[12].x, simplePosePoints[12].y);

        }else {
            //低通滤波(当前帧与前一帧加权取平均)
            pointF_waist_1.set((simplePosePoints[5].x * 0.25f) + (preWaists[0].x * 0.75f), (simplePosePoints[5].y * 0.25f) + (preWaists[0].y * 0.75f));
            pointF_waist_2.set((simplePosePoints[6].x * 0.25f) + (preWaists[1].x * 0.75f), (simplePosePoints[6].y * 0.25f) + (preWaists[1].y * 0.75f));
            // The waist y is interpolated from the raw shoulder and hip y before being filtered,
            // rather than being derived from the smoothed shoulder and hip points.
            pointF_waist_3.set((simplePosePoints[5].x * 0.25f) + (preWaists[2].x * 0.75f), (interpolateWaistY(simplePosePoints[5].y, simplePosePoints[11].y) * 0.25f) + (preWaists[2].y * 0.75f));
            pointF_waist_4.set((simplePosePoints[6].x * 0.25f) + (preWaists[3].x * 0.75f), (interpolateWaistY(simplePosePoints[6].y, simplePosePoints[12].y) * 0.25f) + (preWaists[3].y * 0.75f));
            pointF_waist_5.set((simplePosePoints[11].x * 0.25f) + (preWaists[4].x * 0.75f), (simplePosePoints[11].y * 0.25f) + (preWaists[4].y * 0.75f));
            pointF_waist_6.set((simplePosePoints[12].x * 0.25f) + (preWaists[5].x * 0.75f), (simplePosePoints[12].y * 0.25f) + (preWaists[5].y * 0.75f));
        }
        waists[0].set(pointF_waist_1.x, pointF_waist_1.y);
        waists[1].set(pointF_waist_2.x, pointF_waist_2.y);
        waists[2].set(pointF_waist_3.x, pointF_waist_3.y);
        waists[3].set(pointF_waist_4.x, pointF_waist_4.y);
        waists[4].set(pointF_waist_5.x, pointF_waist_5.y);
        waists[5].set(pointF_waist_6.x, pointF_waist_6.y);
        // preWaists mirrors waists in the same way preLegs mirrors legs.
        preWaists[0].set(pointF_waist_1.x, pointF_waist_1.y);
        preWaists[1].set(pointF_waist_2.x, pointF_waist_2.y);
        preWaists[2].set(pointF_waist_3.x, pointF_waist_3.y);
        preWaists[3].set(pointF_waist_4.x, pointF_waist_4.y);
        preWaists[4].set(pointF_waist_5.x, pointF_waist_5.y);
        preWaists[5].set(pointF_waist_6.x, pointF_waist_6.y);
    }
    /**
     * 左右肩(5, 6)、左右胯(11, 12)顺序颠倒时交换
     */
    public void test() {
        // For each person, compares the stored previous points and, where point 5 lies to the
        // right of point 6 (or 11 to the right of 12), writes the pair swapped into the current
        // result. The previous arrays are not changed.
        if (mSimplePoseResults == null || preSimplePoseResults == null) return;
        for (int i = 0; i < preSimplePoseResults.length; i++) {
            // Skips people with no points or with fewer than 13, because indices 5, 6, 11 and 12
            // are read.
            if (preSimplePoseResults[i].simplePosePoints == null || preSimplePoseResults[i].simplePosePoints.length < 13) {
                continue;
            }
            if (preSimplePoseResults[i].simplePosePoints[5].x > preSimplePoseResults[i].simplePosePoints[6].x) {
                mSimplePoseResults[i].simplePosePoints[6].x = preSimplePoseResults[i].simplePosePoints[5].x;
                mSimplePoseResults[i].simplePosePoints[6].y = preSimplePoseResults[i].simplePosePoints[5].y;

                mSimplePoseResults[i].simplePosePoints[5].x = preSimplePoseResults[i].simplePosePoints[6].x;
                mSimplePoseResults[i].simplePosePoints[5].y = preSimplePoseResults[i].simplePosePoints[6].y;
            }
            if (preSimplePoseResults[i].simplePosePoints[11].x > preSimplePoseResults[i].simplePosePoints[12].x) {
                mSimplePoseResults[i].simplePosePoints[12].x = preSimplePoseResults[i].simplePosePoints[11].x;
                mSimplePoseResults[i].simplePosePoints[12].y = preSimplePoseResults[i].simplePosePoints[11].y;

                mSimplePoseResults[i].simplePosePoints[11].x = preSimplePoseResults[i].simplePosePoints[12].x;
                mSimplePoseResults[i].simplePosePoints[11].y = preSimplePoseResults[i].simplePosePoints[12].y;
            }
        }
    }

    /**
     * 计算腰的 y 坐标
     *
     * @param y1 肩膀的 y 坐标
     * @param y2 臀部的 y 坐标
     * @return 腰的 y 坐标
     */
    private float interpolateWaistY(float y1, float y2) {
        // Places the waist one third of the way from the hip toward the shoulder. Example:
        // shoulder y = 100 and hip y = 400 give 400 - 300 / 3 = 300.
        return y2 - (y2 - y1) / 3;
    }
    /**
     * Lets the next setLegs call accept a box of any positive area, because the size threshold
     * returns to 0.
     */
    public void clearPrePersonArea() {
        prePersonArea = 0f;
    }
    /**
     * Only stored and returned here; nothing in this class sets it from the detections.
     */
    public boolean isHasPersonLeg() {
        return hasPersonLeg;
    }
    public void setHasPersonLeg(boolean hasPersonLeg) {
        this.hasPersonLeg = hasPersonLeg;
    }
    public void setVideoDegrees(int videoDegrees) {
        this.videoDegrees = videoDegrees;
    }
    public int getVideoDegrees() {
        return videoDegrees;
    }
    /**
     * Returns the live array, not a copy, so its contents change with the next setter calls.
     */
    public SimplePoseResult[] getmSimplePoseResults() {
        return mSimplePoseResults;
    }
    /**
     * Null until setLegs has accepted its first box.
     */
    public PointF[] getLegs() {
        return legs;
    }
    /**
     * Null until the first accepted setLegs call has run formatWaists.
     */
    public PointF[] getWaists() {
        return waists;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public boolean isCanPushSimpleVideo() {
        return canPushSimpleVideo;
    }
    public void setCanPushSimpleVideo(boolean canPushSimpleVideo) {
        this.canPushSimpleVideo = canPushSimpleVideo;
    }
    public boolean isClearSimplePose() {
        return isClearSimplePose;
    }
    public void setClearSimplePose(boolean isClearSimplePose) {
        this.isClearSimplePose = isClearSimplePose;
    }
}
