/*
 * Callback that receives a frame's pixel buffer with its width and height.
 */
package com.jason.atom2.encoder.ncnn_thread;

import java.nio.IntBuffer;

public interface OnObjectListener {
    void onObjectDetect(IntBuffer pixels, int width, int height);
}
