/*
 * Describes one camera output size together with its high-speed frame-rate ranges and a chosen
 * video frame rate. The main constructor copies the ranges and scans them once to derive the
 * lowest and highest fps and a high-speed flag. The copy constructor reuses those derived values
 * but takes a new configured rate. Equality uses width, height, highest fps and configured rate.
 */
package com.jason.common.model.common;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraSize implements Serializable {

    private static final long serialVersionUID = 4924533458953211155L;

    public int width;
    public int height;

    // high-speed video 最小值
    private int minHighSpeedVideoFps;

    // high-speed video 最大值
    private int maxHighSpeedVideoFps;

    private boolean isSupportHighSpeed;

    private int configVideoFps;

    private ArrayList<int[]> highRangeList = new ArrayList<>();

    public CameraSize(int width, int height, ArrayList<int[]> highRangeList) {
        this.width = width;
        this.height = height;
        // Starting at 30 means the scan can only lower the minimum and raise the maximum; with no
        // ranges both stay 30 and high speed stays off.
        this.minHighSpeedVideoFps = 30;
        this.maxHighSpeedVideoFps = 30;
        this.configVideoFps = 30;

        this.isSupportHighSpeed = false;
        this.highRangeList.clear();
        if(highRangeList != null) {
            this.highRangeList.addAll(highRangeList);
        }
        initHighSpeedInfo();
    }

    /**
     * Copies the derived values without rescanning; the new list holds the same int[] objects as
     * the source.
     */
    public CameraSize(CameraSize cameraSize, int fps) {
        width = cameraSize.getWidth();
        height = cameraSize.getHeight();
        maxHighSpeedVideoFps = cameraSize.getMaxHighSpeedVideoFps();
        minHighSpeedVideoFps = cameraSize.getMinHighSpeedVideoFps();
        configVideoFps = fps;
        isSupportHighSpeed = cameraSize.isSupportHighSpeed();
        this.highRangeList.clear();
        this.highRangeList.addAll(cameraSize.getHighRangeList());
    }

    /**
     * Reads index 0 as a range's lower fps and index 1 as its upper fps. With {30,120} and
     * {60,240}, min stays 30, max becomes 240 and high speed turns on. With only {15,30}, max
     * stays 30 and high speed stays off.
     */
    private void initHighSpeedInfo() {
        if (highRangeList.size() == 0) {
            return;
        }
        for(int[] ints : highRangeList) {
            if (ints[0] < minHighSpeedVideoFps) {
                minHighSpeedVideoFps = ints[0];
            }
            if (ints[1] > maxHighSpeedVideoFps) {
                maxHighSpeedVideoFps = ints[1];
            }
        }
        if (maxHighSpeedVideoFps > 30) {
            isSupportHighSpeed = true;
        }
    }

    /**
     * 1920x1080 has divisor 120 and gives "16:9"; when both sides are 0 the divisor is 0 and the
     * result is "0:0".
     */
    public String getAspectRatio() {
        int newWidth = width;
        int newHeight = height;
        int gcd = greatestCommonFactor(width, height);
        if (gcd > 0) {
            newWidth = newWidth / gcd;
            newHeight = newHeight / gcd;
        }
        return newWidth + ":" + newHeight;
    }

    /**
     * Euclid's algorithm: (1920,1080) steps to (1080,840), (840,240), (240,120), (120,0) and
     * returns 120.
     */
    private int greatestCommonFactor(int width, int height) {
        while (height > 0) {
            int temp = width;
            width = height;
            height = temp % height;
        }
        return width;
    }



    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        if (obj instanceof CameraSize) {
            CameraSize size = (CameraSize) obj;
            boolean equal = width == size.width
                    && height == size.height
                    && maxHighSpeedVideoFps == size.maxHighSpeedVideoFps
                    && configVideoFps == size.configVideoFps;
            return equal;
        }

        return false;
    }

    /**
     * Uses the same fields as equals; setConfigVideoFps changes the hash, so avoid calling it
     * while the instance sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        int result = width;
        result = 31 * result + height;
        result = 31 * result + maxHighSpeedVideoFps;
        result = 31 * result + configVideoFps;
        return result;
    }

    @Override
    public String toString() {
        return "CameraSize{" +
                "width=" + width +
                ", height=" + height +
                ", minHighSpeedVideoFps=" + minHighSpeedVideoFps +
                ", maxHighSpeedVideoFps=" + maxHighSpeedVideoFps +
                ", isSupportHighSpeed=" + isSupportHighSpeed +
                ", configVideoFps=" + configVideoFps +
                ", highRangeList=" + highRangeList +
                '}';
    }

    public int getConfigVideoFps() {
        return configVideoFps;
    }

    public int getHeight() {
        return height;
    }

    public ArrayList<int[]> getHighRangeList() {
        return highRangeList;
    }

    public int getMaxHighSpeedVideoFps() {
        return maxHighSpeedVideoFps;
    }

    public int getMinHighSpeedVideoFps() {
        return minHighSpeedVideoFps;
    }

    public int getWidth() {
        return width;
    }

    public boolean isSupportHighSpeed() {
        return isSupportHighSpeed;
    }

    public void setConfigVideoFps(int size) {
        configVideoFps = size;
    }
}
