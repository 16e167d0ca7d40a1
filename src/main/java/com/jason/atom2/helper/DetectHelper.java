package com.jason.atom2.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;

import java.nio.IntBuffer;

/**
 * Shared part of the preview detection helpers (face, pose, gestures): the read-back thread hands
 * frames to offerFrame, one worker thread binds the model on the first frame and runs detection
 * on the newest frame only. Same life cycle as ObjectDetectHelper.
 */
abstract class DetectHelper {

    private static final String TAG = "DetectHelper";

    protected MyGLSurfaceView mGLSurfaceView;
    protected ControlView mControlView;
    protected Context mContext;
    protected OnHelperListener onHelperListener;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Object frameLock = new Object();
    private int[] frame;
    private int[] work;
    private int frameWidth;
    private int frameHeight;
    private boolean hasFrame;
    private volatile boolean isTracking;
    private Thread worker;
    //检测模型句柄
    private long cnnHandler = -1;

    DetectHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
    }

    /** Binds the model with the first frame; a value above -1 is a valid handle. */
    protected abstract long initModel(int[] pixels, int width, int height);

    /** Runs one detection on a top-down frame. */
    protected abstract void detect(long handler, int[] pixels, int width, int height);

    protected abstract void releaseModel(long handler);

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    protected boolean isTracking() {
        return isTracking;
    }

    /**
     * Copies a read-back frame (GL rows are bottom-up) into a top-down array. Only the newest
     * frame is kept, so a slow model drops frames instead of queueing them.
     */
    protected void offerFrame(IntBuffer buffer, int width, int height) {
        if (!isTracking || buffer == null || width <= 0 || height <= 0) {
            return;
        }
        synchronized (frameLock) {
            if (frame == null || frame.length != width * height) {
                frame = new int[width * height];
            }
            buffer.position(0);
            for (int row = 0; row < height && buffer.remaining() >= width; row++) {
                buffer.get(frame, (height - 1 - row) * width, width);
            }
            buffer.position(0);
            frameWidth = width;
            frameHeight = height;
            hasFrame = true;
            frameLock.notifyAll();
        }
    }

    protected synchronized void startDetection() {
        isTracking = true;
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, getClass().getSimpleName());
        worker.start();
    }

    protected void stopDetection() {
        isTracking = false;
        synchronized (frameLock) {
            hasFrame = false;
            frameLock.notifyAll();
        }
    }

    private void loop() {
        while (isTracking) {
            int width;
            int height;
            synchronized (frameLock) {
                while (isTracking && !hasFrame) {
                    try {
                        frameLock.wait(500);
                    } catch (InterruptedException e) {
                        isTracking = false;
                    }
                }
                if (!isTracking) {
                    break;
                }
                if (work == null || work.length != frame.length) {
                    work = new int[frame.length];
                }
                System.arraycopy(frame, 0, work, 0, frame.length);
                width = frameWidth;
                height = frameHeight;
                hasFrame = false;
            }
            try {
                if (cnnHandler == -1) {
                    cnnHandler = initModel(work, width, height);
                    Log.d(TAG, "loop: " + getClass().getSimpleName() + " model = " + cnnHandler);
                    if (cnnHandler <= -1) {
                        cnnHandler = -1;
                        isTracking = false;
                        onFailed();
                        break;
                    }
                    continue;
                }
                detect(cnnHandler, work, width, height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cnnHandler != -1) {
            releaseModel(cnnHandler);
            cnnHandler = -1;
        }
        synchronized (this) {
            worker = null;
            // started again while this worker was finishing
            if (isTracking) {
                startDetection();
            }
        }
    }

    /** The model could not be bound. */
    protected void onFailed() {
        Log.e(TAG, "onFailed: " + getClass().getSimpleName() + " model not available");
    }
}
