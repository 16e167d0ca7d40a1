/*
 * Callbacks through which a helper reports paths, failures, tracking boxes, gestures, photo start
 * and stop, delayed frames and hand loss.
 */
package com.jason.atom2.helper;

import android.graphics.RectF;

public interface OnHelperListener {
   void onCompletedPath(String path);
   void onFailed(String msg);
   void onObjectTrack(RectF rectF);
   void onObjectTrackFailed();
   void onGestureListener(boolean switchSixAxis, int gesture_id);
   void onPhotoPicture(boolean is_start, boolean isTimer);
   void onDelayFrame(int currentFrame, boolean isDrawSp);
   void onLoseHand();
}
