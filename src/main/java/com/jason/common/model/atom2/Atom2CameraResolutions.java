/*
 * Holds the camera output sizes a device offers, reachable two ways: by a string key through the
 * "1"-suffixed methods, and by an int slot 0 to 3 through the unsuffixed ones. Video, high video
 * and photo keys map to twelve named CameraSize fields. The slow-motion keys X2 to X16 map onto
 * the same four CameraVideoSize slots that the int methods use, so setCameraVideoSize1(SLOW_X4, v)
 * and setCameraVideoSize(1, v) write the same field. The four cameraSize_ slots are reachable only
 * by int index.
 */
package com.jason.common.model.atom2;

import com.jason.common.model.common.CameraSize;
import com.jason.common.model.common.CameraVideoSize;

import java.io.Serializable;

public class Atom2CameraResolutions implements Serializable {

    /**
     * Keys for setCameraSize1 and getCameraSize1, each naming exactly one field; the high_
     * variants are stored apart from the plain ones, so "high_4K" and "4K" hold independent sizes.
     */
    public static final String VIDEO_HIGH_4K = "high_4K";
    public static final String VIDEO_HIGH_1080P = "high_1080P";
    public static final String VIDEO_HIGH_720P = "high_720P";
    public static final String VIDEO_HIGH_480P = "high_480P";
    public static final String VIDEO_4K = "4K";
    public static final String VIDEO_1080P = "1080P";
    public static final String VIDEO_720P = "720P";
    public static final String VIDEO_480P = "480P";

    /**
     * Photo keys; "full" is stored separately from the three ratio keys.
     */
    public static final String PHOTO_16_9 = "16:9";
    public static final String PHOTO_4_3 = "4:3";
    public static final String PHOTO_1_1 = "1:1";
    public static final String PHOTO_FULL = "full";

    /**
     * Slow-motion keys in slot order: X2 is slot 0 and X16 is slot 3 of the CameraVideoSize
     * fields.
     */
    public static final String SLOW_X2 = "X2";
    public static final String SLOW_X4 = "X4";
    public static final String SLOW_X8 = "X8";
    public static final String SLOW_X16 = "X16";

    private static final long serialVersionUID = 4924533458945231155L;
    /**
     * Read and written only through getCameraSize and setCameraSize by index 0 to 3.
     */
    private CameraSize cameraSize_1;
    private CameraSize cameraSize_2;
    private CameraSize cameraSize_3;
    private CameraSize cameraSize_4;

    /**
     * Shared by the slow-motion string keys and the int index methods.
     */
    private CameraVideoSize cameraVideoSize_1;
    private CameraVideoSize cameraVideoSize_2;
    private CameraVideoSize cameraVideoSize_3;
    private CameraVideoSize cameraVideoSize_4;

    private CameraSize cameraSize_video_4k;
    private CameraSize cameraSize_video_1080p;
    private CameraSize cameraSize_video_720p;
    private CameraSize cameraSize_video_480p;
    private CameraSize cameraSize_video_high_4k;
    private CameraSize cameraSize_video_high_1080p;
    private CameraSize cameraSize_video_high_720p;
    private CameraSize cameraSize_video_high_480p;


    private CameraSize cameraSize_photo_full;
    private CameraSize cameraSize_photo_16_9;
    private CameraSize cameraSize_photo_4_3;
    private CameraSize cameraSize_photo_1_1;


    /**
     * Stores the size in the field named by the key. Matching is exact and case-sensitive, so "4k"
     * matches no case and is silently dropped while "4K" is stored. A null key throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public void setCameraSize1(String type, CameraSize cameraSize) {
        switch (type) {
            case VIDEO_HIGH_4K:
                cameraSize_video_high_4k = cameraSize;
                break;
            case VIDEO_HIGH_1080P:
                cameraSize_video_high_1080p = cameraSize;
                break;
            case VIDEO_HIGH_720P:
                cameraSize_video_high_720p = cameraSize;
                break;
            case VIDEO_HIGH_480P:
                cameraSize_video_high_480p = cameraSize;
                break;
            case VIDEO_4K:
                cameraSize_video_4k = cameraSize;
                break;
            case VIDEO_1080P:
                cameraSize_video_1080p = cameraSize;
                break;
            case VIDEO_720P:
                cameraSize_video_720p = cameraSize;
                break;
            case VIDEO_480P:
                cameraSize_video_480p = cameraSize;
                break;
            case PHOTO_16_9:
                cameraSize_photo_16_9 = cameraSize;
                break;
            case PHOTO_4_3:
                cameraSize_photo_4_3 = cameraSize;
                break;
            case PHOTO_1_1:
                cameraSize_photo_1_1 = cameraSize;
                break;
            case PHOTO_FULL:
                cameraSize_photo_full = cameraSize;
                break;
        }
    }

    /**
     * Returns null when nothing was set or the key is unknown, so callers must null-check; a null
     * key throws NullPointerException.
     */
    public CameraSize getCameraSize1(String type) {
        switch (type) {
            case VIDEO_HIGH_4K:
                return cameraSize_video_high_4k;
            case VIDEO_HIGH_1080P:
                return cameraSize_video_high_1080p;
            case VIDEO_HIGH_720P:
                return cameraSize_video_high_720p;
            case VIDEO_HIGH_480P:
                return cameraSize_video_high_480p;
            case VIDEO_4K:
                return cameraSize_video_4k;
            case VIDEO_1080P:
                return cameraSize_video_1080p;
            case VIDEO_720P:
                return cameraSize_video_720p;
            case VIDEO_480P:
                return cameraSize_video_480p;
            case PHOTO_16_9:
                return cameraSize_photo_16_9;
            case PHOTO_4_3:
                return cameraSize_photo_4_3;
            case PHOTO_1_1:
                return cameraSize_photo_1_1;
            case PHOTO_FULL:
                return cameraSize_photo_full;
        }
        return null;
    }

    /**
     * Writes the slot for X2, X4, X8 or X16; any other key changes nothing.
     */
    public void setCameraVideoSize1(String type, CameraVideoSize cameraVideoSize) {
        switch (type) {
            case SLOW_X2:
                cameraVideoSize_1 = cameraVideoSize;
                break;
            case SLOW_X4:
                cameraVideoSize_2 = cameraVideoSize;
                break;
            case SLOW_X8:
                cameraVideoSize_3 = cameraVideoSize;
                break;
            case SLOW_X16:
                cameraVideoSize_4 = cameraVideoSize;
                break;
        }
    }

    /**
     * Unlike getCameraSize1, an unknown key falls back to slot 0, so getCameraVideoSize1("X3")
     * returns the X2 size rather than null.
     */
    public CameraVideoSize getCameraVideoSize1(String type) {
        switch (type) {
            case SLOW_X2:
                return cameraVideoSize_1;
            case SLOW_X4:
                return cameraVideoSize_2;
            case SLOW_X8:
                return cameraVideoSize_3;
            case SLOW_X16:
                return cameraVideoSize_4;
        }
        return cameraVideoSize_1;
    }

    /**
     * Prints only the eight index-slot fields; the twelve key-named sizes do not appear.
     */
    @Override
    public String toString() {
        return "Atom2CameraResolutions{" +
                "cameraSize_1=" + cameraSize_1 +
                ", cameraSize_2=" + cameraSize_2 +
                ", cameraSize_3=" + cameraSize_3 +
                ", cameraSize_4=" + cameraSize_4 +
                ", cameraVideoSize_1=" + cameraVideoSize_1 +
                ", cameraVideoSize_2=" + cameraVideoSize_2 +
                ", cameraVideoSize_3=" + cameraVideoSize_3 +
                ", cameraVideoSize_4=" + cameraVideoSize_4 +
                '}';
    }


    /**
     * Any index outside 0 to 3, such as -1 or 4, returns slot 0 rather than failing.
     */
    public CameraSize getCameraSize(int i) {
        switch (i) {
            case 0:
                return cameraSize_1;
            case 1:
                return cameraSize_2;
            case 2:
                return cameraSize_3;
            case 3:
                return cameraSize_4;
            default:
                return cameraSize_1;
        }
    }

    /**
     * Same fallback as getCameraSize: index 5 returns slot 0, the value stored for SLOW_X2.
     */
    public CameraVideoSize getCameraVideoSize(int i) {
        switch (i) {
            case 0:
                return cameraVideoSize_1;
            case 1:
                return cameraVideoSize_2;
            case 2:
                return cameraVideoSize_3;
            case 3:
                return cameraVideoSize_4;
            default:
                return cameraVideoSize_1;
        }
    }

    /**
     * Indexes outside 0 to 3 are ignored, so setCameraSize(4, s) changes nothing, yet
     * getCameraSize(4) returns slot 0.
     */
    public void setCameraSize(int i, CameraSize cameraSize) {
        switch (i) {
            case 0:
                cameraSize_1 = cameraSize;
                break;
            case 1:
                cameraSize_2 = cameraSize;
                break;
            case 2:
                cameraSize_3 = cameraSize;
                break;
            case 3:
                cameraSize_4 = cameraSize;
                break;
        }
    }

    /**
     * Index 0 to 3 stands for X2 to X16; other indexes are ignored.
     */
    public void setCameraVideoSize(int i, CameraVideoSize cameraVideoSize) {
        switch (i) {
            case 0:
                cameraVideoSize_1 = cameraVideoSize;
                break;
            case 1:
                cameraVideoSize_2 = cameraVideoSize;
                break;
            case 2:
                cameraVideoSize_3 = cameraVideoSize;
                break;
            case 3:
                cameraVideoSize_4 = cameraVideoSize;
                break;
        }
    }
}
