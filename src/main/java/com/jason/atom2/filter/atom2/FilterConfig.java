/*
 * Holds one filter choice: a filter type, an integer adjustment, a rotation, a bitmap and two
 * scale models, all set by the constructor. The first four can be changed later through setters.
 * getFilter turns the stored type into a filter object through FilterTools each time it is called.
 */
package com.jason.atom2.filter.atom2;

import android.graphics.Bitmap;

import com.jason.atom2.filter.FilterTools;
import com.jason.atom2.filter.GPUImageFilter;
import com.jason.atom2.filter.Rotation;
import com.jason.atom2.filter.ScaleModel;
import com.jason.atom2.utils.FilterType;

public class FilterConfig {

    private FilterType filter;
    private Integer adjustInt;
    private Rotation rotation;
    private Bitmap bitmap;
    private ScaleModel scaleM;
    private ScaleModel translateM;

    public FilterConfig(FilterType filter,
                        Integer adjustInt,
                        Rotation rotation,
                        Bitmap bitmap,
                        ScaleModel scaleM,
                        ScaleModel translateM) {
        this.filter = filter;
        this.adjustInt = adjustInt;
        this.rotation = rotation;
        this.bitmap = bitmap;
        this.scaleM = scaleM;
        this.translateM = translateM;
    }

    /**
     * When no type is set, this returns null without calling FilterTools.
     */
    public GPUImageFilter getFilter() {
        if (filter == null) return null;
        return FilterTools.getFilterByType(filter);
    }

    /**
     * Two configs are equal when both the type and the adjustment match, and a null matches only a
     * null. Rotation, bitmap and both scale models are ignored, so configs that differ only in
     * those compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for a null argument, so equals(null) returns false here.
        if (!(obj instanceof FilterConfig)) return false;
        FilterConfig config = (FilterConfig) obj;
        return (this.filter == null ? config.filter == null : this.filter.equals(config.filter))
                && (this.adjustInt == null ? config.adjustInt == null : this.adjustInt.equals(config.adjustInt));
    }

    public Integer getAdjustInt() {
        return adjustInt;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public FilterType getFilterType() {
        return filter;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void setAdjustInt(Integer adjustInt) {
        this.adjustInt = adjustInt;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setFilter(FilterType filter) {
        this.filter = filter;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }
}
