package com.jason.common.utils;

import java.io.Serializable;

/**
 * A face box with its landmarks; either part may be null.
 */
public class FaceLandMarkResult implements Serializable {
    public FaceInfo faceInfo;
    public FaceKeyPoint[] keyPoints;

    public FaceLandMarkResult(FaceInfo faceInfo, FaceKeyPoint[] keyPoints) {
        this.faceInfo = faceInfo;
        this.keyPoints = keyPoints;
    }
}
