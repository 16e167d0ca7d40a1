/*
 * Declares one callback, onClearDraw, that passes a single boolean to implementers.
 */
package com.jason.atom2.myinterface;

public interface OnGLSurfaceViewListener {

    void onClearDraw(boolean clear);
}
