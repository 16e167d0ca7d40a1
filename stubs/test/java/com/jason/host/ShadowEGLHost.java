/*
 * Window surfaces get handles counted up from 1001 and are kept in a static map. A swap on one of
 * them reports the frame to the encoder host, timestamped in microseconds, before Robolectric's
 * swap runs, whereas the platform's swap queues the buffer to the window's own consumer.
 */
package com.jason.host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the EGL window surfaces' buffer queues. Robolectric's EGL swaps into nothing; here a
 * swap on a window surface hands the frame to what consumes that window: an encoder's input
 * surface ({@link ShadowMediaCodecHost}) receives one frame per swap. Everything else is
 * Robolectric's EGL14.
 */
@Implements(EGL14.class)
public class ShadowEGLHost extends ShadowEGL14 {
    private static final Map<Long, Object> windows = Collections.synchronizedMap(new HashMap<>());
    private static long handles = 1000;

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object win,
                                                       int[] attribList, int offset) {
        if (win == null) {
            return ShadowEGL14.eglCreateWindowSurface(dpy, config, win, attribList, offset);
        }
        // each window surface gets its own handle, so swaps can be told apart
        long handle;
        synchronized (windows) {
            handle = ++handles;
            windows.put(handle, win);
        }
        return ReflectionHelpers.callConstructor(EGLSurface.class,
                ReflectionHelpers.ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        Object window = surface == null ? null : windows.get(surface.getNativeHandle());
        if (window != null) {
            ShadowMediaCodecHost.frameRendered(window, SystemClock.elapsedRealtimeNanos() / 1000);
        }
        return ShadowEGL14.eglSwapBuffers(dpy, surface);
    }

    // Robolectric takes static shadow methods from this class only: the rest of EGL14 as Robolectric's.

    @Implementation
    protected static EGLDisplay eglGetDisplay(int displayId) {
        return ShadowEGL14.eglGetDisplay(displayId);
    }

    @Implementation
    protected static boolean eglInitialize(EGLDisplay dpy, int[] major, int majorOffset, int[] minor, int minorOffset) {
        return ShadowEGL14.eglInitialize(dpy, major, majorOffset, minor, minorOffset);
    }

    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay dpy, int[] attribList, int attribListOffset, EGLConfig[] configs,
                                             int configsOffset, int configSize, int[] numConfig, int numConfigOffset) {
        return ShadowEGL14.eglChooseConfig(dpy, attribList, attribListOffset, configs, configsOffset, configSize,
                numConfig, numConfigOffset);
    }

    @Implementation
    protected static EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext shareContext,
                                                 int[] attribList, int offset) {
        return ShadowEGL14.eglCreateContext(dpy, config, shareContext, attribList, offset);
    }

    @Implementation
    protected static boolean eglQueryContext(EGLDisplay dpy, EGLContext ctx, int attribute, int[] value, int offset) {
        return ShadowEGL14.eglQueryContext(dpy, ctx, attribute, value, offset);
    }

    @Implementation
    protected static EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attribList, int offset) {
        return ShadowEGL14.eglCreatePbufferSurface(dpy, config, attribList, offset);
    }

    @Implementation
    protected static EGLContext eglGetCurrentContext() {
        return ShadowEGL14.eglGetCurrentContext();
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext ctx) {
        return ShadowEGL14.eglMakeCurrent(dpy, draw, read, ctx);
    }

    @Implementation
    protected static int eglGetError() {
        return ShadowEGL14.eglGetError();
    }
}
