package com.jason.host;

import com.jason.common.utils.Panorama;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native panorama stitcher behind Panorama. The library is not loaded; a session
 * opens (a positive handle) and takes the pictures that exist, but it cannot stitch: stitching and
 * blending report failure (-1) and write no panorama.
 */
@Implements(Panorama.class)
public class ShadowPanorama {
    private static final AtomicLong handles = new AtomicLong();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long initpanorama(int total, int type, int mode, String projection, String outPath) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static int addimg(long handle, String path, int index) {
        return handle > 0 && path != null && new File(path).isFile() ? 0 : -1;
    }

    @Implementation
    protected static int stitching(long handle) {
        return -1;
    }

    @Implementation
    protected static long initfromyaml(String dir, String projection) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static int pushimg(long handle, int threads) {
        return handle > 0 ? 0 : -1;
    }

    @Implementation
    protected static int blend(long handle, String outPath, boolean release) {
        return -1;
    }
}
