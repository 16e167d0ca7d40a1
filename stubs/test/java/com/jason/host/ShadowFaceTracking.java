package com.jason.host;

import android.content.Context;

import com.brimevio.main.hyperlandmark.jni.Face;
import com.brimevio.main.hyperlandmark.jni.FaceTracking;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native library hyperlandmark behind FaceTracking (106-point face tracker). The
 * library is not loaded; init does nothing and no face is ever found (Update returns an empty list).
 */
@Implements(FaceTracking.class)
public class ShadowFaceTracking {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void init(Context context, int width, int height) {
    }

    @Implementation
    protected List<Face> Update(byte[] data, int height, int width, int angle, boolean mirror) {
        return new ArrayList<>();
    }
}
