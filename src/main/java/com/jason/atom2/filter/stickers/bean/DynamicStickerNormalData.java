package com.jason.atom2.filter.stickers.bean;

/**
 * One animated part of a sticker, placed on a face by landmark indices (106-point layout).
 * Frames are PNGs named stickerName_000.png … in the folder stickerName.
 */
public class DynamicStickerNormalData {

    public String stickerName;
    public int frames;
    // milliseconds per frame
    public int duration;
    public boolean stickerLooping = true;
    // frame size in pixels
    public int width;
    public int height;
    // landmarks whose mean is the sticker centre
    public int[] centerIndexList;
    // centre shift in sticker widths / heights
    public float offsetX;
    public float offsetY;
    // the sticker width is baseScale times the distance startIndex..endIndex
    public int startIndex;
    public int endIndex;
    public float baseScale = 1.0f;

    public DynamicStickerNormalData() {
    }
}
