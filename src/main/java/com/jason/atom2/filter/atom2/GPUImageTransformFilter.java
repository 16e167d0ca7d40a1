package com.jason.atom2.filter.atom2;

import com.jason.atom2.filter.GPUImageFilter;

/**
 * First filter of a camera group: draws the camera's external OES texture as it is, so the filters
 * after it read a plain 2D framebuffer texture.
 */
public class GPUImageTransformFilter extends GPUImageFilter {

    public GPUImageTransformFilter() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }
}
