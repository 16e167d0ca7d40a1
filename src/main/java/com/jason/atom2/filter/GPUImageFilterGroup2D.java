package com.jason.atom2.filter;

/**
 * GPUImageFilterGroup of 2D filters, for still images (ImgRender). The group binds no texture
 * itself, so it needs nothing beyond the base group.
 */
public class GPUImageFilterGroup2D extends GPUImageFilterGroup {

    public GPUImageFilterGroup2D() {
        super(null);
    }
}
