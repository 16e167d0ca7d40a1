/*
 * Sends a start or stop tracking order through the Communication singleton, retrying on an RxTimer
 * while the send fails. It also turns reported x/y values into a smoothed screen offset for the
 * current rotation. Each order resets the smoothing history to the origin, and
 * yuntaiAgileTrackingDataReturn blends every new point with the previous output. release drops any
 * pending retry and then sends a stop.
 */
package com.jason.atom2.presenter;

import android.graphics.PointF;
import android.util.Log;

import com.jason.atom2.communication.Communication;
import com.jason.atom2.utils.RxTimer;

public class AgileTrackingPresenter {

    private RxTimer sendOrderTimer;

    private static final String TAG = "AgileTracking";

    /**
     * Previous smoothed output; each data call reads it and then overwrites it.
     */
    private PointF lastPont;

    public AgileTrackingPresenter() {
        lastPont = new PointF();
    }

    public void release() {
        Log.d(TAG, "release: ");
        if (sendOrderTimer != null) {
            sendOrderTimer.cancel();
        }
        sendOrderTimer = null;

        // The timer is cleared first because a send that succeeds below does not cancel an older
        // retry series.
        sendAgileTrackingOrder(false);
    }



    public void sendAgileTrackingOrder(final boolean start) {
        Log.d(TAG, "sendAgileTrackingOrder: start =" + start);
        if (lastPont == null) {
            lastPont = new PointF();
        }
        lastPont.x = 0.0f;
        lastPont.y = 0.0f;
        if (!Communication.getInstance().sendAgileTrackingOrder(start)) {
            if (sendOrderTimer != null) {
                sendOrderTimer.cancel();
            }
            sendOrderTimer = new RxTimer();
            // Retry sending the order until it succeeds or the retries run out
            sendOrderTimer.interval(50, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer rxTimer) {
                    // Once number exceeds 5 it gives up silently, and no failure is reported.
                    if (Communication.getInstance().sendAgileTrackingOrder(start) || number > 5){
                        rxTimer.cancel();
                    }
                }
            });
        }
    }

    public void sendAgileTrackingOrderReturn(boolean start) {
        Log.d(TAG, "sendAgileTrackingOrderReturn: start =" + start);
    }

    public PointF yuntaiAgileTrackingDataReturn(float x, float y, int currentDegress, int videoWidth, int videoHeight) {
        Log.d(TAG, "yuntaiAgileTrackingDataReturn: x = " + x + ",y = " + y + ",currentDegress =" + currentDegress + ",videoWidth =" + videoWidth + ",videoHeight =" + videoHeight);
        PointF point = new PointF();
        float realy;
        float realx;
        switch (currentDegress) {
            case 0:
                // Example at 0 degrees: x = 10 and videoWidth = 1920 give 10 * 2.5 / 100 * 960 =
                // 240; note that videoWidth / 2 is integer division.
                realx = (x * 2.5f) * 1.0F / 100 * (videoWidth / 2);
                realy = (y * 0.3f) * 1.0F / 100 * (videoHeight / 2);
                break;
            case 90:
                // At 90 and 270 the axes swap, so x is scaled by the height and y by the width,
                // with 90 negating the new y and 270 the new x.
                realx = (y * 0.3f) * 1.0F / 100 * (videoHeight / 2);
                realy = -((x * 2.5f) * 1.0F / 100 * (videoWidth / 2));
                break;
            case 180:
                realx = -((x * 2.5f) * 1.0F / 100 * (videoWidth / 2));
                realy = -((y * 0.3f) * 1.0F / 100 * (videoHeight / 2));
                break;
            case 270:
                realx = -((y * 0.3f) * 1.0F / 100 * (videoHeight / 2));
                realy = (x * 2.5f) * 1.0F / 100 * (videoWidth / 2);
                break;
            default:
                // Any other rotation gives a zero raw point, which still pulls the smoothed output
                // three quarters of the way toward the origin.
                realx = 0;
                realy = 0;
                break;
        }
        // The int cast truncates toward zero; continuing the example, 240 * 1.5 = 360.
        point.x = (int) (realx * 1.5F);
        point.y = (int) (realy * 1.5F);

        // 数据校正
        point.x = point.x * 0.25f + lastPont.x * 0.75f;
        point.y = point.y * 0.25f + lastPont.y * 0.75f;

        lastPont.x = point.x;
        lastPont.y = point.y;
        Log.e(TAG, "sdfsafa yuntaiAgileTrackingDataReturn: point =" + point );
        return point;
    }
}
