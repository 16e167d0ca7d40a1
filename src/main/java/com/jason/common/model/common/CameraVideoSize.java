/*
 * Keeps a video size with its supported frame-rate ranges, sorted once in the constructor so the
 * list runs from the lowest upper bound to the highest. Queries match only on a range's upper
 * bound.
 */
package com.jason.common.model.common;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CameraVideoSize implements Serializable {

    private static final long serialVersionUID = 4924539758445687155L;

    private int width;
    private int height;
    private ArrayList<int[]> fps = new ArrayList<>();

    public CameraVideoSize(int width, int height, ArrayList<int[]> highRangeList) {
        this.width = width;
        this.height = height;

        // A null list leaves fps empty, so isSupporedMaxFps then returns false for any input.
        if(highRangeList != null) {
            this.fps.clear();
            this.fps.addAll(highRangeList);
            Collections.sort(fps, new Comparator<int[]>() {
                @Override
                public int compare(int[] o1, int[] o2) {
                    // Sorts by upper fps ascending, and for equal upper fps by lower fps
                    // descending: {30,60}, {60,60}, {30,120} becomes {60,60}, {30,60}, {30,120}.
                    if (o1[1] == o2[1]) {
                        return o2[0] - o1[0];
                    }
                    return o1[1] - o2[1];
                }
            });
        }
    }

    /**
     * True when any stored range has the same upper fps as getFps[1]; the lower bound is not
     * compared, so {15,60} matches a stored {30,60}.
     */
    public boolean isSupporedMaxFps(int[] getFps) {
        if (getFps == null) {
            return false;
        }
        for(int[] f : fps) {
            Log.e("ssssssssssssss", "isSupporedMaxFps: " +f[0] + " , " + f[1]);
            if (getFps[1] == f[1]) {
                return true;
            }
        }
        return false;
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
                    && height == size.height;
            return equal;
        }

        return false;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        for(int[] f : fps) {
            builder.append(" [ " +f[0] + " , " + f[1] + " ] ");
        }
        // Appends Object's default toString, the class name and hash code, after the range list.
        return "CameraSize{" +
                "width=" + width +
                ", height=" + height +
                "} fps : " + builder.toString() +
                super.toString();
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public ArrayList<int[]> getSupporHighFps() {
        return fps;
    }
}
