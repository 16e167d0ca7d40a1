package com.jason.atom2.encoder;

import android.os.Message;

/**
 * Receives the messages of MyGLSurfaceUtils.CameraHandler on the camera thread.
 */
public interface CameraHandlerListner {
    void handleMessage(Message msg);
}
