/*
 * Creates an offscreen EGL surface of the given size on an EglCore; release frees it.
 */
package com.jason.atom2.encoder;

public class OffscreenSurface extends EglSurfaceBase {
    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        createOffscreenSurface(width, height);
    }

    public void release(){
        releaseEglSurface();
    }
}
