/*
 * Connects the shared detection worker to the hand gesture model. GestureThread read-back frames
 * enter offerFrame, initModel binds the model with the first frame, and each detect scales the
 * boxes to the ControlView size and draws them. It then reports the most confident gesture at or
 * above MIN_PROB on the main thread. hasHand records that a gesture was reported, so onLoseHand is
 * posted once when a later frame finds nothing. A model that cannot be bound is reported as
 * onGestureListener(true, -1).
 */
package com.jason.atom2.helper;

import android.content.Context;

import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.encoder.ncnn_thread.GestureThread;
import com.jason.common.utils.CNNUtils;
import com.jason.common.utils.RectGestures;

import java.nio.IntBuffer;

/**
 * Hand gestures of the preview: GestureThread frames -> CNN gesture model -> boxes on ControlView
 * and, for a confident gesture, OnHelperListener.onGestureListener(false, label); onLoseHand when
 * the hand has left.
 */
public class GesturesHelper extends DetectHelper {

    private static final String TAG = "GesturesHelper";
    // below this a box is drawn but not acted on
    private static final float MIN_PROB = 0.6f;

    /**
     * Box objects are reused and rebuilt only when the number of results changes; the array itself
     * is handed to ControlView.
     */
    private GesturesInfo[] gesturesInfos;
    /**
     * Set when a confident gesture is posted; cleared by an empty frame, which then posts
     * onLoseHand, and by stop.
     */
    private boolean hasHand;

    private final GestureThread.OnGesturesListener gesturesListener = new GestureThread.OnGesturesListener() {
        @Override
        public void onPixelReader(IntBuffer buffer, int width, int height) {
            offerFrame(buffer, width, height);
        }
    };

    public GesturesHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext) {
        super(mGLSurfaceView, mControlView, mContext);
    }

    public void createGesturesDetection() {
        GestureThread.getInstance().setOnGesturesListener(gesturesListener);
        startDetection();
    }

    public void stopGesturesDetection() {
        GestureThread.getInstance().setOnGesturesListener(null);
        stopDetection();
        // Clearing here means the first empty frame after a restart posts no onLoseHand for a hand
        // seen before the stop.
        hasHand = false;
        if (mControlView != null) {
            // null clears the boxes on the overlay.
            mControlView.drawGesturesRect(null);
        }
    }

    public void destroy() {
        stopGesturesDetection();
    }

    @Override
    protected long initModel(int[] pixels, int width, int height) {
        // Unlike the face and pose models, this model is bound with the first frame's pixels and
        // size.
        return CNNUtils.gesturesInit(mContext.getAssets(), pixels, width, height);
    }

    @Override
    protected void detect(long handler, int[] pixels, int width, int height) {
        RectGestures[] result = CNNUtils.gesturesUpdate(handler, pixels, width, height);
        // A result that arrives after stop is dropped here without drawing or callbacks.
        if (!isTracking()) {
            return;
        }
        if (result == null || result.length == 0) {
            if (mControlView != null) {
                mControlView.drawGesturesRect(null);
            }
            if (hasHand) {
                hasHand = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onHelperListener != null) {
                            onHelperListener.onLoseHand();
                        }
                    }
                });
            }
            return;
        }
        // detector pixels -> overlay pixels
        float sx = 1f;
        float sy = 1f;
        // Example: a 320x240 detector frame on a 1080x810 view gives sx = sy = 3.375; before the
        // view is laid out, boxes stay in detector pixels.
        if (mControlView != null && mControlView.getWidth() > 0 && mControlView.getHeight() > 0) {
            sx = mControlView.getWidth() / (float) width;
            sy = mControlView.getHeight() / (float) height;
        }
        if (gesturesInfos == null || gesturesInfos.length != result.length) {
            gesturesInfos = new GesturesInfo[result.length];
            for (int i = 0; i < result.length; i++) {
                gesturesInfos[i] = new GesturesInfo();
            }
        }
        int best = -1;
        for (int i = 0; i < result.length; i++) {
            RectGestures r = result[i];
            if (r == null) {
                // A null result empties its box, so a box from an earlier frame is not drawn in
                // its slot.
                gesturesInfos[i].rectF.set(0, 0, 0, 0);
                continue;
            }
            gesturesInfos[i].rectF.set(r.x * sx, r.y * sy, (r.x + r.width) * sx, (r.y + r.height) * sy);
            gesturesInfos[i].label = r.label;
            gesturesInfos[i].score = r.prob;
            // Strictly greater keeps the first of equal scores: probabilities 0.5, 0.7, 0.7 pick
            // index 1, and 0.5 alone picks none.
            if (r.prob >= MIN_PROB && (best < 0 || r.prob > result[best].prob)) {
                best = i;
            }
        }
        if (mControlView != null) {
            mControlView.drawGesturesRect(gesturesInfos);
        }
        // A frame whose boxes are all below MIN_PROB still draws them, leaves hasHand as it was
        // and posts nothing.
        if (best >= 0) {
            hasHand = true;
            // The label is copied into a final local for the posted Runnable.
            final int label = result[best].label;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onHelperListener != null) {
                        onHelperListener.onGestureListener(false, label);
                    }
                }
            });
        }
    }

    /**
     * The gesture model could not be bound: reported like ObjectDetectHelper does (true, -1).
     */
    @Override
    protected void onFailed() {
        // The base logs the failure; the callback is then posted to the main thread, with true and
        // label -1 marking that the model is unavailable.
        super.onFailed();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onHelperListener != null) {
                    onHelperListener.onGestureListener(true, -1);
                }
            }
        });
    }

    @Override
    protected void releaseModel(long handler) {
        // Called by the worker once its loop ends, with the handle initModel returned.
        CNNUtils.gesturesRelease(handler);
    }
}
