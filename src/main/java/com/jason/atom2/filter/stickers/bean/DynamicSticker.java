package com.jason.atom2.filter.stickers.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A decoded sticker resource: the folder it was read from and one entry per animated part.
 */
public class DynamicSticker {

    // folder holding the json and the frame folders
    public String unzipPath;
    public List<DynamicStickerNormalData> dataList = new ArrayList<>();

    public DynamicSticker() {
    }
}
