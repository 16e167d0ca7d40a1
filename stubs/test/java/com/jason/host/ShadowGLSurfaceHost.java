package com.jason.host;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's GL surface host: GLSurfaceView's GL thread and its EGL window surface.
 * Robolectric never creates a surface, so a GLSurfaceView would never call its Renderer. This shadow
 * runs the Renderer on its own thread as the GL thread does: once the view is attached and laid out,
 * onSurfaceCreated and onSurfaceChanged(width, height), then onDrawFrame (continuously, or after
 * requestRender) and the events given to queueEvent. GL calls go to Robolectric's no-op GLES, so
 * `gl` and `config` are null. The thread stops on onPause and on detach (the surface is then lost,
 * as without preserved EGL context) and starts again on onResume / attach.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceHost extends ShadowSurfaceView {
    private static final String TAG = "GLSurfaceHost";
    private static final long FRAME_MS = 33;
    private static final List<ShadowGLSurfaceHost> live = new ArrayList<>();

    @RealObject
    private GLSurfaceView glView;
    private GLSurfaceView.Renderer renderer;
    private final Object lock = new Object();
    private final ArrayList<Runnable> events = new ArrayList<>();
    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean dirty = true;
    private boolean paused;
    private GLThread thread;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        this.renderer = renderer;
        glView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                startThread();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stopThread();
            }
        });
        startThread();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        synchronized (lock) {
            this.renderMode = renderMode;
            lock.notifyAll();
        }
    }

    @Implementation
    protected int getRenderMode() {
        synchronized (lock) {
            return renderMode;
        }
    }

    @Implementation
    protected void requestRender() {
        synchronized (lock) {
            dirty = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        synchronized (lock) {
            events.add(r);
            lock.notifyAll();
        }
    }

    @Implementation
    protected void onPause() {
        synchronized (lock) {
            paused = true;
        }
        stopThread();
    }

    @Implementation
    protected void onResume() {
        synchronized (lock) {
            paused = false;
        }
        startThread();
    }

    /** The renderer given to setRenderer, or null while none was set. */
    public GLSurfaceView.Renderer getRenderer() {
        return renderer;
    }

    private void startThread() {
        synchronized (lock) {
            if (renderer == null || paused || thread != null || !glView.isAttachedToWindow()) {
                return;
            }
            thread = new GLThread();
            dirty = true;
            thread.start();
        }
        synchronized (live) {
            live.add(this);
        }
    }

    private void stopThread() {
        GLThread t;
        synchronized (lock) {
            t = thread;
            thread = null;
            if (t == null) {
                return;
            }
            t.exit = true;
            lock.notifyAll();
        }
        if (Thread.currentThread() != t) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (live) {
            live.remove(this);
        }
    }

    /** Stops every GL thread still running, so none outlives the app (called when the host closes it). */
    public static void stopAll() {
        List<ShadowGLSurfaceHost> hosts;
        synchronized (live) {
            hosts = new ArrayList<>(live);
        }
        for (ShadowGLSurfaceHost host : hosts) {
            host.stopThread();
        }
    }

    private class GLThread extends Thread {
        volatile boolean exit;

        GLThread() {
            super("GLThread(host)");
            setDaemon(true);
        }

        @Override
        public void run() {
            boolean created = false;
            int width = 0;
            int height = 0;
            while (true) {
                Runnable event = null;
                boolean draw = false;
                synchronized (lock) {
                    if (exit) {
                        break;
                    }
                    if (!events.isEmpty()) {
                        event = events.remove(0);
                    } else if (glView.getWidth() > 0 && glView.getHeight() > 0) {
                        draw = renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || dirty;
                        dirty = false;
                    }
                    if (event == null && !draw) {
                        waitLock(created ? FRAME_MS : 20);
                        continue;
                    }
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (!created) {
                    Log.d(TAG, "onSurfaceCreated: " + renderer.getClass().getSimpleName());
                    renderer.onSurfaceCreated(null, null);
                    created = true;
                }
                int w = glView.getWidth();
                int h = glView.getHeight();
                if (w != width || h != height) {
                    width = w;
                    height = h;
                    renderer.onSurfaceChanged(null, width, height);
                }
                renderer.onDrawFrame(null);
                synchronized (lock) {
                    if (!exit && renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                        waitLock(FRAME_MS);
                    }
                }
            }
            // Events queued before the pause still run on this thread, as on the GL thread.
            while (true) {
                Runnable event;
                synchronized (lock) {
                    if (events.isEmpty()) {
                        break;
                    }
                    event = events.remove(0);
                }
                event.run();
            }
        }

        private void waitLock(long ms) {
            try {
                lock.wait(ms);
            } catch (InterruptedException e) {
                exit = true;
            }
        }
    }
}
