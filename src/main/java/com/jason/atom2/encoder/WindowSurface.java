package com.jason.atom2.encoder;

import android.view.Surface;

/**
 * EGL window surface on a Surface, e.g. a MediaCodec input surface.
 */
public class WindowSurface extends EglSurfaceBase {
    private Surface mSurface;
    private boolean mReleaseSurface;

    /**
     * @param releaseSurface whether release() also releases the Surface
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    public void release() {
        releaseEglSurface();
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }

    /**
     * Builds the EGL surface again on a new EglCore (e.g. after the shared context changed); the
     * old EGL surface must have been released.
     */
    public void recreate(EglCore newEglCore) {
        if (mSurface == null) {
            throw new RuntimeException("surface already released");
        }
        mEglCore = newEglCore;
        createWindowSurface(mSurface);
    }
}
