/*
 * Holds the display and slider settings for one entry. These are a name, two image resource ids
 * for the normal and selected states, and a current progress with its default and bounds. Each
 * field is read and written only through plain getters and setters, with no checks between them.
 */
package com.jason.atom2.model;

import com.jason.common.model.BaseModel;

public class BeautyRecycleAdapterItem extends BaseModel {

    private String name;
    private int currentProgress;
    /**
     * A new item reports a default of 10 within the range 0 to 100, but currentProgress starts at
     * 0 rather than at the default until setCurrentProgress is called.
     */
    private int defaultProgress = 10;
    private int maxProgress = 100;
    private int minProgress = 0;
    private int normalImageId;
    private int selectImageId;


    public int getCurrentProgress() {
        return currentProgress;
    }

    public int getDefaultProgress() {
        return defaultProgress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public int getMinProgress() {
        return minProgress;
    }

    public String getName() {
        return name;
    }

    public int getNormalImageId() {
        return normalImageId;
    }

    public int getSelectImageId() {
        return selectImageId;
    }

    /**
     * Stores the value as given, without comparing it to minProgress or maxProgress.
     */
    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }


    public void setDefaultProgress(int defaultProgress) {
        this.defaultProgress = defaultProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setMinProgress(int minProgress) {
        this.minProgress = minProgress;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setNormalImageId(int normalImageId) {
        this.normalImageId = normalImageId;
    }

    public void setSelectImageId(int selectImageId) {
        this.selectImageId = selectImageId;
    }
}
