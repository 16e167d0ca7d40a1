/*
 * YUV encoding callbacks: frame size at init, each frame's bytes, then release.
 */
package com.jason.atom2.helper;

import com.jason.common.model.common.CameraSize;

public interface OnYuvEncodeListener {
   void onYuvInit(CameraSize encodeYuvSize);

   void onImageAvailable(byte[] yuvBytes);

   void onYuvRelease();
}
