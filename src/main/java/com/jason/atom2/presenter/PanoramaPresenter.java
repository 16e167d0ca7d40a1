/*
 * Runs a multi-shot panorama. It sends start, turn-to-index and end orders through the
 * Communication singleton, lets PanoramicHelper take each picture and compose the result, and
 * reports progress to an AnalogPanoramicLisener. The order of events is: startAnalogPanoramic,
 * then startOrderReturn and sendAnalogPanoramicNextOrderReturn as acknowledgements arrive, with
 * onTakePicture requesting the next index until the last photo. After that, stopAnalogPanoramic
 * and stopOrderReturn start composing. Each successful send arms a MyHandler no-response timeout,
 * and a ten-minute timeout covers the whole run. release cancels all timers and messages and
 * resets the counters.
 */
package com.jason.atom2.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jason.atom2.communication.Communication;
import com.jason.atom2.helper.OnHelperListener;
import com.jason.atom2.helper.PanoramicHelper;
import com.jason.atom2.utils.RxTimer;
import com.jason.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;

public class PanoramaPresenter {

    /**
     * Receives index, compose-start, success and failure events; it is never null-checked, so the
     * constructor argument must not be null.
     */
    private AnalogPanoramicLisener panoramicLisener;
    private static final int MSG_YT_NORESPONSE = 1;
    private static final int MSG_COMPOUND_TIME_OUT = 2;

    /**
     * Milliseconds to wait for a reply after a successful send; the start order waits twice this,
     * 20 s.
     */
    private int YUNTAIREPONSETIME = 10000;
    /**
     * Ten minutes in milliseconds, armed at each start and removed only by release.
     */
    private int COMPOUND_TIME_OUT = 10 * 60 * 1000;

    private MyHandler mHandler;
    private RxTimer startAnalogPanoramicRxTimer;
    private RxTimer analogPanoramicEndRxTimer;
    private RxTimer sendTakePhotoNextOrderRxTimer;

    // 照片数量
    private int totalPhotoCount;
    // 当前拍照index
    private int currentPhotoIndex;

    /**
     * Angles sent with the start order; release does not reset them, so they carry over from the
     * previous run.
     */
    private int analogPanoramicLandscape = 90;
    private int analogPanoramicLengthways = 0;

    private PanoramicHelper panoramicHelper;

    private static final String TAG = "PanoramaPresenter";

    public PanoramaPresenter(AnalogPanoramicLisener analogLisener, Context context) {
        this.panoramicLisener = analogLisener;
        // The no-argument Handler binds to the constructing thread's Looper, so the presenter must
        // be built on a thread that has one.
        mHandler = new MyHandler(this);

        panoramicHelper = new PanoramicHelper(context, null, null);
    }

    /**
     * Called at start, on every terminal failure path and on success, so a later run begins with
     * no stale timers, messages or counters.
     */
    public void release() {
        Log.d(TAG, "release: ");
        if (startAnalogPanoramicRxTimer != null) {
            startAnalogPanoramicRxTimer.cancel();
        }
        startAnalogPanoramicRxTimer = null;

        if (analogPanoramicEndRxTimer != null) {
            analogPanoramicEndRxTimer.cancel();
        }
        analogPanoramicEndRxTimer = null;

        if (sendTakePhotoNextOrderRxTimer != null) {
            sendTakePhotoNextOrderRxTimer.cancel();
        }
        sendTakePhotoNextOrderRxTimer = null;

        // 初始化数据
        currentPhotoIndex = 0;
        totalPhotoCount = 0;
        if (panoramicHelper != null) {
            panoramicHelper.destroy();
        }
        // Passing null removes every pending message, including the ten-minute timeout.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setOnHelperListener(OnHelperListener listener) {
        if (panoramicHelper != null) {
            panoramicHelper.setOnHelperListener(listener);
        }
    }

    public void startAnalogPanoramic() {
        int panoramaAngle;
        Log.d(TAG, "startAnalogPanoramic: ");
        // release runs first so that timers from a previous run cannot fire into this one; because
        // release also removes the compound timeout, that timeout is armed again right after.
        release();
        mHandler.sendEmptyMessageDelayed(MSG_COMPOUND_TIME_OUT, COMPOUND_TIME_OUT);
        panoramaAngle = Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle;
        // For values 0 and 3 this gives 100/0 with 5 photos, 1 gives 175/0 with 8, and 2 gives
        // 25/25 with 4; any other value leaves totalPhotoCount at 0 from release and keeps the old
        // angles.
        switch (panoramaAngle) {
            case 0:
                analogPanoramicLandscape = 100;
                analogPanoramicLengthways = 0;
                totalPhotoCount = 5;
                break;
            case 1:
                analogPanoramicLandscape = 175;
                analogPanoramicLengthways = 0;
                totalPhotoCount = 8;
                break;
            case 2:
                analogPanoramicLandscape = 25;
                analogPanoramicLengthways = 25;
                totalPhotoCount = 4;
                break;
            case 3:
                analogPanoramicLandscape = 100;
                analogPanoramicLengthways = 0;
                totalPhotoCount = 5;
                break;
        }
        Log.e(TAG, "startAnalogPanoramic: analogPanoramicLandscape =" + analogPanoramicLandscape + ",analogPanoramicLengthways =" + analogPanoramicLengthways + ",totalPhotoCount =" + totalPhotoCount);
        if (panoramicHelper != null) {
            panoramicHelper.setTotalPhoto(totalPhotoCount, 1);
        }
        if (Communication.getInstance().analogPanoramicStart(analogPanoramicLandscape, analogPanoramicLengthways)) {
            mHandler.removeMessages(MSG_YT_NORESPONSE);
            // A successful first try skips the retry timer entirely.
            mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE, YUNTAIREPONSETIME * 2);
        } else {
            startAnalogPanoramicRxTimer = new RxTimer();
            // Retries every 100 ms; each tick clears the pending no-response message before
            // deciding, so a give-up leaves no timeout behind, only the ten-minute one.
            startAnalogPanoramicRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    boolean start = Communication.getInstance().analogPanoramicStart(analogPanoramicLandscape, analogPanoramicLengthways);
                    mHandler.removeMessages(MSG_YT_NORESPONSE);
                    if (start) {
                        mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE, YUNTAIREPONSETIME * 2);
                        startAnalogPanoramicRxTimer.cancel();
                    } else if (number > 5) {
                        startAnalogPanoramicRxTimer.cancel();
                        panoramicLisener.analogPanoramicFaild();
                    }
                }
            });

        }
    }

    /**
     * The index is reset to 0 so that the first reply with index 1 starts stitching; on success
     * the 20 s start timeout stays armed until a later send replaces it.
     */
    public void startOrderReturn(boolean interval) {
        Log.d(TAG, "startOrderReturn: succeed =" + interval);
        currentPhotoIndex = 0;
        if (!interval) {
            release();
            panoramicLisener.analogPanoramicFaild();
        }


    }

    /**
     * The start retry is cancelled first so that a late start order cannot follow the end order.
     */
    public void stopAnalogPanoramic() {
        Log.d(TAG, "stopAnalogPanoramic: ");
        if (startAnalogPanoramicRxTimer != null) {
            startAnalogPanoramicRxTimer.cancel();
        }
        startAnalogPanoramicRxTimer = null;

        if (Communication.getInstance().analogPanoramicEnd()) {
            mHandler.removeMessages(MSG_YT_NORESPONSE);
            mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE, YUNTAIREPONSETIME);
        } else {
            // The timer object is reused across calls, and cancel runs before interval so that
            // only one retry series is active.
            if (analogPanoramicEndRxTimer == null) {
                analogPanoramicEndRxTimer = new RxTimer();
            }
            analogPanoramicEndRxTimer.cancel();
            analogPanoramicEndRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    boolean end = Communication.getInstance().analogPanoramicEnd();
                    mHandler.removeMessages(MSG_YT_NORESPONSE);
                    if (end) {
                        mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE, YUNTAIREPONSETIME);
                        analogPanoramicEndRxTimer.cancel();
                    } else if (number > 5) {
                        analogPanoramicEndRxTimer.cancel();
                        panoramicLisener.analogPanoramicFaild();
                    }
                }
            });

        }
    }

    /**
     * This clears the end-order timeout and tells the listener that composing begins; it hands the
     * helper the shared listener with false, where sendAnalogPanoramicNextOrderReturn uses true.
     */
    public void stopOrderReturn() {
        Log.d(TAG, "stopOrderReturn: ");
        mHandler.removeMessages(MSG_YT_NORESPONSE);
        panoramicLisener.analogPanoramicCompoundStart();
        if (panoramicHelper != null) {
            panoramicHelper.setCompletePhotoListener(false, onPanoramicListener);
            panoramicHelper.stopOrderReturn(true);
        }
    }

    /**
     * The parameter shadows the field, so the retry closure resends the index passed in, even if
     * the field changes meanwhile.
     */
    public void sendAnalogPanoramicNextOrder(final int currentPhotoIndex) {
        final boolean sendTakePhotoNextOrderSendSucceed = Communication.getInstance().request_AnalogPanoram_TurnTOIndex(currentPhotoIndex);
        Log.d(TAG, "sendAnalogPanoramicNextOrder: currentPhotoIndex =" + currentPhotoIndex + ",sendTakePhotoNextOrderSendSucceed =" + sendTakePhotoNextOrderSendSucceed);
        if (sendTakePhotoNextOrderSendSucceed) {
            mHandler.removeMessages(MSG_YT_NORESPONSE);
            mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE, YUNTAIREPONSETIME);
        } else {
            if (sendTakePhotoNextOrderRxTimer == null) {
                sendTakePhotoNextOrderRxTimer = new RxTimer();
            }
            sendTakePhotoNextOrderRxTimer.cancel();
            sendTakePhotoNextOrderRxTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    boolean sendTakePhotoNextOrderReturnSendSucceed = Communication.getInstance().request_AnalogPanoram_TurnTOIndex(currentPhotoIndex);
                    mHandler.removeMessages(MSG_YT_NORESPONSE);
                    if (sendTakePhotoNextOrderReturnSendSucceed) {
                        sendTakePhotoNextOrderRxTimer.cancel();
                        mHandler.sendEmptyMessageDelayed(MSG_YT_NORESPONSE, YUNTAIREPONSETIME);
                    } else if (number > 5) {
                        sendTakePhotoNextOrderRxTimer.cancel();
                        panoramicLisener.analogPanoramicFaild();
                    }
                }
            });

        }
    }

    /**
     * Stitching starts only on the step from 0 to 1, and an index equal to the current one is
     * ignored, so a duplicate reply cannot trigger a second picture.
     */
    public void sendAnalogPanoramicNextOrderReturn(int index) {
        Log.d(TAG, "sendAnalogPanoramicNextOrderReturn: index =" + index + ",currentPhotoIndex =" + currentPhotoIndex + ",totalPhotoCount =" + totalPhotoCount);
        if (currentPhotoIndex == 0 && index == 1) {
            // 开始拼接
            if (panoramicHelper != null) {
                panoramicHelper.setCompletePhotoListener(true, onPanoramicListener);
                panoramicHelper.startOrderReturn();
            }
        }
        if (currentPhotoIndex != index) {
            currentPhotoIndex = index;
            panoramicLisener.analogPanoramicIndex(currentPhotoIndex);
            if (panoramicHelper != null) {
                panoramicHelper.takePanoramaPicture(currentPhotoIndex);
            }
        }

    }

    /**
     * Shared by both helper listener registrations; the success and failure paths notify the
     * listener before release resets the state.
     */
    private PanoramicHelper.OnPanoramicListener onPanoramicListener = new PanoramicHelper.OnPanoramicListener() {

        @Override
        public void onTakePicture() {
            Log.d(TAG, "onTakePicture: currentPhotoIndex =" + currentPhotoIndex);
            // Example with 5 photos: after the picture at index 5 the run ends with
            // stopAnalogPanoramic instead of another turn order.
            if (currentPhotoIndex == totalPhotoCount) {
                stopAnalogPanoramic();
            } else {
                sendAnalogPanoramicNextOrder(currentPhotoIndex);
            }
        }

        @Override
        public void compoundSucceed() {
            Log.d(TAG, "compoundSucceed: ");
            panoramicLisener.analogPanoramicCompoundSucceed();
            release();
        }

        @Override
        public void compoundFaild() {
            Log.d(TAG, "compoundFaild: ");
            panoramicLisener.analogPanoramicFaild();
            release();
        }

    };

    /**
     * Holds the presenter weakly so that delayed messages, which can wait up to ten minutes, do
     * not keep it alive.
     */
    static class MyHandler extends Handler {

        private WeakReference<PanoramaPresenter> weakReference;

        MyHandler(PanoramaPresenter activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PanoramaPresenter activity = weakReference.get();
            if (activity == null || activity.mHandler == null) {
                return;
            }
            // MSG_YT_NORESPONSE means no acknowledgement arrived within its window, and
            // MSG_COMPOUND_TIME_OUT that the run did not end within ten minutes, so failure is
            // reported and everything is torn down.
            switch (msg.what) {
                case MSG_YT_NORESPONSE:
                case MSG_COMPOUND_TIME_OUT:
                    activity.panoramicLisener.analogPanoramicFaild();
                    activity.release();
                    break;
            }
        }
    }

    /**
     * Failure is reported from retry give-ups (without release), from handler timeouts, from
     * startOrderReturn(false) and from compoundFaild, so one run can report failure more than
     * once.
     */
    public interface AnalogPanoramicLisener {
        void analogPanoramicIndex(int index);
        void analogPanoramicCompoundStart();
        void analogPanoramicCompoundSucceed();
        void analogPanoramicFaild();

    }

}
