/*
 * A serializable set of public fields for one tag's placement, animation frames and index ranges.
 * Each field is zero, false or null until it is assigned.
 */
package com.jason.atom2.model;

import java.io.Serializable;

public class TagsModel implements Serializable {
    public float baseScale;
    public float offsetX;
    public float offsetY;
    public boolean isGif;
    public boolean stickerLooping;
    public int stickerName;
    public int frames;
    public int action;


    public int startIndex;
    public int endIndex;

    public int[] centerIndexList;

    /**
     * 动画持续的时候
     */
    public int duration;
    public int width;
    public int height;
    public int maxCount;

}
