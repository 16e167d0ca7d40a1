/*
 * Frames are posted on the caller's handler. With a null handler on a thread that has no looper,
 * this stub falls back to the main looper, unlike the platform session, which throws
 * IllegalArgumentException.
 */
package com.jason.host;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.Face;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera device's capture pipeline behind a CameraCaptureSession. Robolectric's
 * session accepts requests but never answers them; this one answers as a sensor would: a capture
 * gets onCaptureStarted, onCaptureCompleted (with a result) and onCaptureSequenceCompleted once
 * its frame is exposed (33 ms, or its manual exposure time if longer), a repeating request does so
 * every 33 ms until it is stopped, replaced or the session closes. Each
 * frame is delivered to the request's targets: a SurfaceTexture target gets a frame-available
 * signal, an ImageReader target gets one image (a grey frame; see {@link ShadowImageHost}).
 * The result echoes the request's manual values (or auto values: ISO 100, 1/60 s), reports AE/AWB
 * converged, AF locked after a trigger (passive focused otherwise) and no faces.
 */
@Implements(CameraCaptureSessionImpl.class)
public class ShadowCaptureSessionHost extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_MS = 33;
    private static final List<ShadowCaptureSessionHost> open = new ArrayList<>();
    private static int sequenceIds;
    private static long frameNumbers;

    @RealObject
    private CameraCaptureSessionImpl session;
    private Repeating repeating;
    private boolean closed;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) {
        synchronized (this) {
            stopRepeatingLocked();
            if (closed) {
                throw new IllegalStateException("Session has been closed; further changes are illegal.");
            }
            repeating = new Repeating(request, callback, handlerOf(handler), nextSequence());
            repeating.handler.post(repeating);
        }
        synchronized (open) {
            if (!open.contains(this)) {
                open.add(this);
            }
        }
        return repeating.sequenceId;
    }

    @Implementation
    protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
                                    Handler handler) {
        // Only the last request of the burst is repeated, unlike the platform, which repeats every
        // request of the burst in order.
        return setRepeatingRequest(requests.get(requests.size() - 1), callback, handler);
    }

    @Implementation
    @Override
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("Session has been closed; further changes are illegal.");
            }
        }
        final int sequenceId = nextSequence();
        final Handler h = handlerOf(handler);
        h.postDelayed(() -> {
            long frame = deliver(request, callback, sequenceId);
            if (callback != null) {
                callback.onCaptureSequenceCompleted(session, sequenceId, frame);
            }
        }, frameTimeMs(request));
        return sequenceId;
    }

    @Implementation
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
                               Handler handler) {
        // Each request gets its own sequence id and its own onCaptureSequenceCompleted, and only
        // the last id is returned, unlike the platform, which gives the whole burst one sequence
        // id and one completion.
        int id = -1;
        for (CaptureRequest request : requests) {
            id = capture(request, callback, handler);
        }
        return id;
    }

    @Implementation
    protected void stopRepeating() {
        synchronized (this) {
            stopRepeatingLocked();
        }
    }

    @Implementation
    protected void abortCaptures() {
        synchronized (this) {
            stopRepeatingLocked();
        }
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            stopRepeatingLocked();
        }
        synchronized (open) {
            open.remove(this);
        }
        super.close();
    }

    /** The request the session repeats now, or null. */
    public synchronized CaptureRequest getRepeatingRequest() {
        return repeating == null ? null : repeating.request;
    }

    /** Id of the camera this session belongs to. */
    public String getCameraId() {
        return session.getDevice().getId();
    }

    /** Number of results delivered for the repeating request now set. */
    public synchronized int getRepeatingFrames() {
        return repeating == null ? 0 : repeating.frames;
    }

    /** Sessions that have a repeating request and are not closed (newest last). */
    public static List<ShadowCaptureSessionHost> openSessions() {
        synchronized (open) {
            return new ArrayList<>(open);
        }
    }

    /** Stops every repeating request (called when the host closes the app). */
    public static void stopAll() {
        for (ShadowCaptureSessionHost s : openSessions()) {
            synchronized (s) {
                s.stopRepeatingLocked();
            }
        }
        synchronized (open) {
            open.clear();
        }
    }

    private void stopRepeatingLocked() {
        if (repeating != null) {
            repeating.stopped = true;
            repeating.handler.removeCallbacks(repeating);
            repeating = null;
        }
    }

    private static synchronized int nextSequence() {
        return ++sequenceIds;
    }

    private static synchronized long nextFrame() {
        return ++frameNumbers;
    }

    private static Handler handlerOf(Handler handler) {
        if (handler != null) {
            return handler;
        }
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** A sensor needs at least one frame time, or the manual exposure time if longer, to expose a frame. */
    private static long frameTimeMs(CaptureRequest request) {
        Long exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        boolean manual = Integer.valueOf(CameraMetadata.CONTROL_AE_MODE_OFF).equals(request.get(CaptureRequest.CONTROL_AE_MODE));
        return manual && exposure != null ? Math.max(FRAME_MS, exposure / 1000000) : FRAME_MS;
    }

    /** One frame: callbacks with a result, and the frame written to the request's targets. */
    private long deliver(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, int sequenceId) {
        long frame = nextFrame();
        long timestamp = SystemClock.elapsedRealtimeNanos();
        if (callback != null) {
            callback.onCaptureStarted(session, request, timestamp, frame);
        }
        for (Surface target : request.getTargets()) {
            writeFrame(target, timestamp);
        }
        if (callback != null) {
            callback.onCaptureCompleted(session, request, result(request, timestamp, sequenceId, frame));
        }
        return frame;
    }

    private static void writeFrame(Surface target, long timestamp) {
        try {
            Object shadow = Shadow.extract(target);
            if (shadow instanceof ShadowSurface && ((ShadowSurface) shadow).getSurfaceTexture() != null) {
                SurfaceTexture texture = ((ShadowSurface) shadow).getSurfaceTexture();
                ShadowSurfaceTextureHost.frameArrived(texture, timestamp);
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
                return;
            }
            Canvas canvas = target.lockCanvas(null);
            canvas.drawColor(Color.GRAY);
            target.unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            // a released or busy surface drops the frame, as a real buffer queue does
        }
    }

    private static TotalCaptureResult result(CaptureRequest request, long timestamp, int sequenceId, long frame) {
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
        ReflectionHelpers.setField(CaptureResult.class, result, "mSequenceId", sequenceId);
        ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", frame);
        ShadowCaptureResult r = Shadow.extract(result);
        r.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        boolean manual = Integer.valueOf(CameraMetadata.CONTROL_AE_MODE_OFF).equals(request.get(CaptureRequest.CONTROL_AE_MODE));
        Integer iso = request.get(CaptureRequest.SENSOR_SENSITIVITY);
        Long exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
        r.set(CaptureResult.SENSOR_SENSITIVITY, manual && iso != null ? iso : 100);
        r.set(CaptureResult.SENSOR_EXPOSURE_TIME, manual && exposure != null ? exposure : 16666666L);
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        Float focus = request.get(CaptureRequest.LENS_FOCUS_DISTANCE);
        boolean afOff = afMode != null && afMode == CameraMetadata.CONTROL_AF_MODE_OFF;
        r.set(CaptureResult.LENS_FOCUS_DISTANCE, afOff && focus != null ? focus : 1.0f);
        int afState;
        if (afOff) {
            afState = CameraMetadata.CONTROL_AF_STATE_INACTIVE;
        } else if (Integer.valueOf(CameraMetadata.CONTROL_AF_TRIGGER_START).equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER))
                || afMode == null || afMode == CameraMetadata.CONTROL_AF_MODE_AUTO || afMode == CameraMetadata.CONTROL_AF_MODE_MACRO) {
            afState = CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED;
        } else {
            afState = CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        }
        r.set(CaptureResult.CONTROL_AF_STATE, afState);
        r.set(CaptureResult.CONTROL_AE_STATE, Boolean.TRUE.equals(request.get(CaptureRequest.CONTROL_AE_LOCK))
                ? CameraMetadata.CONTROL_AE_STATE_LOCKED : CameraMetadata.CONTROL_AE_STATE_CONVERGED);
        r.set(CaptureResult.CONTROL_AWB_STATE, CameraMetadata.CONTROL_AWB_STATE_CONVERGED);
        Integer ev = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        r.set(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, ev != null ? ev : 0);
        echo(r, request, CaptureRequest.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE);
        echo(r, request, CaptureRequest.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE);
        echo(r, request, CaptureRequest.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE);
        echo(r, request, CaptureRequest.FLASH_MODE, CaptureResult.FLASH_MODE);
        echo(r, request, CaptureRequest.SCALER_CROP_REGION, CaptureResult.SCALER_CROP_REGION);
        echo(r, request, CaptureRequest.CONTROL_ZOOM_RATIO, CaptureResult.CONTROL_ZOOM_RATIO);
        r.set(CaptureResult.STATISTICS_FACES, new Face[0]);
        return result;
    }

    private static <T> void echo(ShadowCaptureResult r, CaptureRequest request, CaptureRequest.Key<T> from,
                                 CaptureResult.Key<T> to) {
        T value = request.get(from);
        if (value != null) {
            r.set(to, value);
        }
    }

    private class Repeating implements Runnable {
        final CaptureRequest request;
        final CameraCaptureSession.CaptureCallback callback;
        final Handler handler;
        final int sequenceId;
        volatile boolean stopped;
        int frames;

        Repeating(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler,
                  int sequenceId) {
            this.request = request;
            this.callback = callback;
            this.handler = handler;
            this.sequenceId = sequenceId;
        }

        @Override
        public void run() {
            if (stopped) {
                return;
            }
            deliver(request, callback, sequenceId);
            synchronized (ShadowCaptureSessionHost.this) {
                frames++;
                if (!stopped) {
                    handler.postDelayed(this, FRAME_MS);
                }
            }
        }
    }
}
