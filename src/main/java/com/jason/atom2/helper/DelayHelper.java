/*
 * Runs timelapse recording: a message handler captures still frames at a chosen interval while the
 * GL renderer's encoder records, and it reconfigures camera sessions when sizes change.
 * startRecorder sets up the flash and the image reader, then calls startDelayRecorder, which arms
 * the first capture and starts the encoder. Each finished photo triggers the completion callback,
 * which counts frames, reports progress and schedules the next capture until the frame limit is
 * reached. Most camera work goes through the M2Camera2 singleton, and settings are read from the
 * Atom2Account user info. Posting to delayHandler runs the steps one at a time on the looper
 * thread that built the helper.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.utils.BottomMenuPictureUtils;
import com.jason.atom2.utils.BottomMenuVideoUtils;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.DataLoadsUtils;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2CameraResolutions;
import com.jason.common.model.common.CameraSize;
import com.jason.common.model.common.CameraVideoSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the recording state, the frame counter and the capture timing, all changed from handler
 * messages and camera callbacks.
 */
public class DelayHelper {
    private static final String TAG = "DelayHelper";

    /**
     * Message codes for delayHandler; RESTART_PREVIEW reuses the lowest value, and each code is
     * handled by one case in DelayHandler.
     */
    private static final int M2_TAKE_DELAY_PICTURE = 2;
    private static final int SET_IMAGEREADER_CALLBACK = 3;
    private static final int DELAY_RECORDER_TIMEOUT = 4;
    private static final int START_PREVIEW = 5;
    private static final int RESTART_PREVIEW = 1;
    private static final int ON_DELAY_FRAME = 6;
    private static final int DELAY_CHECK_REMAIN_BTMAP = 7;

    /**
     * Recorder states: the idle state is 0 because it has no initializer, recording is 1 and
     * paused is 2.
     */
    public static int is_Init_Recorder_Statu;
    public static int is_Recordering_Statu = 1;
    public static int is_Pause_Recorder_Statu = 2;


    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private Context mContext;
    /**
     * Bound to the looper of the thread that runs the constructor, since DelayHandler uses the
     * no-argument Handler constructor.
     */
    private DelayHandler delayHandler;

    /**
     * Output file of the current recording; ON_DELAY_FRAME hands it to the listener only when it
     * is non-empty.
     */
    private String videoPath;
    /**
     * The moment the current capture was scheduled to fire; the completion callback measures the
     * time a capture took from here.
     */
    private long takePictureTime;
    /**
     * Compared against the status constants above; stopDelayRecorder only does its cleanup while
     * this equals is_Recordering_Statu.
     */
    public int currentRecorderStatue = is_Init_Recorder_Statu;
    private OnHelperListener onHelperListener;

    public DelayHelper(MyGLSurfaceView glSurfaceView, ControlView controlView, Context context) {
        this.mGLSurfaceView = glSurfaceView;
        this.mControlView = controlView;
        this.mContext = context;
        delayHandler = new DelayHandler(this);
    }

    /**
     * Stops without an error flag and reports the encoding as unsuccessful to stopEncoder.
     */
    public void onStop() {
        stopRecorder(false, false);
    }

    /**
     * Chooses the preview size from the shooting mode: mode 3 uses the video size, mode 4 prefers
     * the high video size when one exists, and 1, 2, 5, 6 and 7 use the picture size; any other
     * mode leaves the preview unchanged.
     */
    public void changeSurfaceSize(int videoMode) {
        CameraSize cameraSize = null;
        switch (videoMode) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
                cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                Log.d(TAG, "changeSurfaceSize: cameraSize = " + cameraSize);
                break;
            case 3:
                cameraSize = BottomMenuVideoUtils.getInstance().getVideoSize();
                break;
            case 4:
                cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                // Falls back to the picture size set just above when the list of high video sizes
                // is empty or no entry is selected.
                if (Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size() > 0) {
                    CameraVideoSize cameraVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
                    if (cameraVideoSize != null) {
                        cameraSize = new CameraSize(cameraVideoSize.getWidth(), cameraVideoSize.getHeight(), null);
                    }
                }
                break;
        }
        if (cameraSize != null) {
            mGLSurfaceView.setPreviewSize(cameraSize, mControlView);
        }
    }

    public boolean startRecorder() {
        Atom2Account.getInstance().userInfo.camera2Parameters.getVideoFrame();
        CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        // A zero width or height stops any running recording and returns false before the flash or
        // camera is touched.
        if (videoSize.getWidth() == 0 || videoSize.getHeight() == 0) {
            stopRecorder(false, false);
            Log.e(TAG, "startRecorder: videoSize = " + videoSize.toString());
            return false;
        }
        int videoQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
        long maxbitRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        double quality = maxbitRate / (videoSize.getWidth() * videoSize.getHeight());
        quality = quality - (videoQuality * 2) * (quality * 0.1f);
        Log.d(TAG, "startRecorder: quality1111 = " + quality + " , maxBitRate = " + maxbitRate);
        double div = 2.f;
        if (videoQuality == 0) {
            quality = quality * 3;
            div = 5.f;
        }
        quality = quality / div;
        quality = quality < 1 ? 1 : quality;
        Log.d(TAG, "startRecorder: quality2222 = " + quality + " , " + videoSize.width * videoSize.height * quality);

        String currentPath = CameraUtils.getInstance().getRecorderPath(mContext);
        // Torch mode is only asked for when the flash setting is 2 on API 26 or later; otherwise
        // the flash is forced off for the recording.
        if(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            M2Camera2.getInstance().setFlashMode(2);
        }else {
            M2Camera2.getInstance().setFlashMode(0);
        }
        // Without an image surface the session is rebuilt first, and recording starts only in
        // configEnd, so true is returned before recording has started and any later failure is
        // only logged.
        if(!M2Camera2.getInstance().isAddImageSurface()) {
            CameraSize cameraSize = getPictureSizeFromQuality();
            setImageReadeCallback(cameraSize, null);
            M2Camera2.getInstance().setDelayImageFormatConfigListener(new M2Camera2.DelayImageFormatConfigListener() {
                @Override
                public void configStart() {
                }

                @Override
                public void configEnd() {
                    // The listener removes itself first so that a later session rebuild cannot
                    // start a second recording.
                    M2Camera2.getInstance().setDelayImageFormatConfigListener(null);
                    M2Camera2.getInstance().setStartDelay(true);
                    try {
                        startDelayRecorder(currentPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }else {
            // When the image surface already exists, exposure is locked and recording starts at
            // once, so a failure here returns false.
            M2Camera2.getInstance().setAEModeLock(true, true);
            M2Camera2.getInstance().setStartDelay(true);
            try {
                startDelayRecorder(currentPath);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


    /**
     * Restores the flash to off only when the flash setting is 2, which matches the torch case in
     * startRecorder.
     */
    public void stopRecorder(boolean isDataError, boolean encorsuccess) {
        stopDelayRecorder(isDataError, encorsuccess);
        if(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
            M2Camera2.getInstance().setFlashMode(0);
        }
    }

    /**
     * A missing GL view or renderer is logged and returns without error, so callers still see
     * success.
     */
    private void startDelayRecorder(String recoderPath) throws Exception {
        if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null) {
            Log.e(TAG, "startDelayRecorder: mGLSurfaceView = " + mGLSurfaceView);
            return;
        }
        Log.d(TAG, "startDelayRecorder: currentPath = " + recoderPath);
        CameraUtils.getInstance().setFocusMode();
        Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
        Atom2Account.getInstance().userInfo.cameraParameter.pixelReaderRotation = CameraUtils.getInstance().getCameraRotation();
        M2Camera2.getInstance().setShowShutter(false);
        // Only shooting modes 5, 6 and 7 take periodic stills; other modes just run the encoder.
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 6 || Atom2Account.getInstance().userInfo.currentShootingModel == 7 || Atom2Account.getInstance().userInfo.currentShootingModel == 5) {
            setTakePictureCallBack();
            staticDelayVideoCount = 0;
            int delayTime = getDelayTime();
            // The message carries the interval in arg1 and the posting time in obj, which
            // M2_TAKE_DELAY_PICTURE uses to work out when the capture was due.
            Message msg = delayHandler.obtainMessage(M2_TAKE_DELAY_PICTURE, delayTime, 0, System.currentTimeMillis());
            delayHandler.sendMessageDelayed(msg, delayTime);
        }
        // The state is set before the encoder starts so that the stopDelayRecorder call in the
        // catch block passes its recording check and undoes the capture setup.
        currentRecorderStatue = is_Recordering_Statu;
        try {
            videoPath = recoderPath;
            mGLSurfaceView.getCameraRender().startEncoder(recoderPath);
        } catch (Exception e) {
            e.printStackTrace();
            stopDelayRecorder(false, false);
            throw e;
        }
    }

    /**
     * Returns false when there is no GL view; a present view must also have a renderer, because
     * its result is used without a null check.
     */
    private boolean delayVideoNeedWaitToEncode() {
        if(mGLSurfaceView == null) {
            return false;
        }
        return mGLSurfaceView.getCameraRender().delayVideoNeedWaitToEncode();
    }

    /**
     * Pending handler messages and the start-delay flag are cleared on every call, even when
     * nothing is recording; the camera and encoder cleanup below runs only while recording.
     */
    private void stopDelayRecorder(boolean isDataError, boolean encorsuccess) {
        Log.d(TAG, "stopDelayRecorder : ----------------- videoPath = " + videoPath);
        M2Camera2.getInstance().setStartDelay(false);
        delayHandler.removeCallbacksAndMessages(null);
        if (currentRecorderStatue != is_Recordering_Statu) return;
        M2Camera2.getInstance().setCompleteTakePhotoListener(null);
        M2Camera2.getInstance().setShowShutter(true);
        M2Camera2.getInstance().setAEModeLock(false, false);
        if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null){
            // The third argument is the opposite of encorsuccess, so a successful stop passes
            // false here.
            mGLSurfaceView.getCameraRender().stopEncoder(isDataError, onHelperListener, !encorsuccess);
        }
        currentRecorderStatue = is_Init_Recorder_Statu;
        Log.d(TAG, "stopDelayRecorder: -----------------end ");
    }

    /**
     * Rebuilds the session with an image reader of the given size; a null sessionType registers
     * the close listener under TAG.
     */
    public void setImageReadeCallback(final CameraSize cameraSize, String sessionType) {
        Log.d(TAG, "setImageReadeCallback: " + cameraSize + " , " + sessionType);
        if(sessionType == null) {
            sessionType = TAG;
        }
        // The close listener and the fallback below both post SET_IMAGEREADER_CALLBACK, and its
        // handler removes any other pending copy, so the reader is configured once.
        M2Camera2.getInstance().setOnSessionCloseListener(sessionType, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                delayHandler.removeMessages(SET_IMAGEREADER_CALLBACK);
                delayHandler.obtainMessage(SET_IMAGEREADER_CALLBACK, cameraSize).sendToTarget();
            }
        });
        M2Camera2.getInstance().setCameraConfig(false);
        // With no open session there is nothing to wait for, so the message is posted at once;
        // otherwise the session is closed and a message after 1000 ms covers the case where
        // onClose never arrives.
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            delayHandler.removeMessages(SET_IMAGEREADER_CALLBACK);
            delayHandler.obtainMessage(SET_IMAGEREADER_CALLBACK, cameraSize).sendToTarget();
        } else {
            M2Camera2.getInstance().closePreviewSession();
            delayHandler.sendMessageDelayed(delayHandler.obtainMessage(SET_IMAGEREADER_CALLBACK, cameraSize), 1000);
        }
    }


    /**
     * Number of stills finished in the current recording; it is reset to 0 before the first
     * capture is scheduled.
     */
    private int staticDelayVideoCount = 0;

    /**
     * Each completed photo cancels any pending capture and timeout messages, so only the schedule
     * set here stays active.
     */
    private void setTakePictureCallBack() {
        M2Camera2.getInstance().setCompleteTakePhotoListener(new M2Camera2.CompleteTakePhotoListener() {
            @Override
            public void complete() {
                long tempTime = System.currentTimeMillis() - takePictureTime;
                staticDelayVideoCount += 1;
                delayHandler.removeMessages(M2_TAKE_DELAY_PICTURE);
                Log.d(TAG, "setTakePictureCallBack  complete: staticDelayVideoCount = " + staticDelayVideoCount);
                delayHandler.removeMessages(DELAY_RECORDER_TIMEOUT);
                // While paused, the frame is counted but nothing is reported and no further
                // capture is scheduled.
                if (currentRecorderStatue == is_Pause_Recorder_Statu) return;
                int delayAllCount = getDelayAllCount();
                Log.d(TAG, "setTakePictureCallBack  complete: delayAllCount = " + delayAllCount);
                // A total of 0 means no frame limit, so every frame is reported and capturing goes
                // on.
                if(delayAllCount == 0) {
                    if(delayHandler!=null)delayHandler.obtainMessage(ON_DELAY_FRAME, staticDelayVideoCount, 0, false).sendToTarget();
                }else if (staticDelayVideoCount >= delayAllCount&&onHelperListener!=null) {
                    if(delayHandler!=null)delayHandler.obtainMessage(ON_DELAY_FRAME, 0, 0, true).sendToTarget();
                    return;
                }else  if(onHelperListener!=null&&delayHandler!=null) {
                    delayHandler.obtainMessage(ON_DELAY_FRAME, staticDelayVideoCount, 0, false).sendToTarget();
                }

                int delayTime = getDelayTime();
                Log.d(TAG, "complete: delayTime = " + delayTime + " , tempTime = " + tempTime + " , takePictureTime = " + takePictureTime);
                // Subtracts the time the capture took from the interval so frames stay on a fixed
                // period: with a 5000 ms interval and a 1200 ms capture, the next capture fires
                // after 3800 ms, and a capture longer than the interval fires the next one at
                // once.
                long videoIntervalTime = delayTime - tempTime;
                videoIntervalTime = videoIntervalTime < 0 ? 0 : videoIntervalTime;
                Log.d(TAG, "setTakePictureCallBack  complete: delayTime = " + videoIntervalTime);
                Message msg = delayHandler.obtainMessage(M2_TAKE_DELAY_PICTURE, (int) videoIntervalTime, 0, System.currentTimeMillis());
                delayHandler.sendMessageDelayed(msg, videoIntervalTime);
            }
        });

    }

    /**
     * Maps picture quality 0 and 1 to the first two sizes and any other value to the third; with
     * fewer than three sizes it returns the first one, or 1280x720 when the list is empty.
     */
    public CameraSize getPictureSizeFromQuality() {
        int quality = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality();
        ArrayList<CameraSize> list = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSizes();
        if (list.size() < 3) {
            Log.e(TAG, "getPictureSizeFromQuality: list.size() < 3...list.size() = " + list.size());
            if (list.size() < 1) {
                return new CameraSize(1280, 720, null);
            }
            return list.get(0);
        }
        if (quality == 0) {
            return list.get(0);
        } else if (quality == 1) {
            return list.get(1);
        } else {
            return list.get(2);
        }
    }


    /**
     * Picks the timelapse resolution, stores it with a fixed 30 fps range, resizes the preview and
     * restarts the camera preview.
     */
    public void formatResolution(String resolution) {
        String delayIndex = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(6);//delay_resolution
        Log.d(TAG, "formatResolution: delayIndex = " + delayIndex);
        Atom2CameraResolutions atom2CameraResolutions = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraResolutions_delay();
        CameraSize cameraSize = null;
        // With no resolution table or no saved index, a size is matched from the picture sizes by
        // label; an empty argument falls back to the saved index, and unknown labels map to
        // 720x480.
        if (atom2CameraResolutions == null || TextUtils.isEmpty(delayIndex)) {
            if (TextUtils.isEmpty(resolution)) {
                resolution = delayIndex;
            }
            ArrayList<CameraSize> list = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSizes();
            Log.d(TAG, "formatResolution: list.size() = " + list.size());
            if (list.size() < 1) return;
            Size size = null;
            if ("4K".equals(resolution)) {
                size = new Size(3840, 2160);
            } else if ("1080P".equals(resolution)) {
                size = new Size(1920, 1080);
            } else if ("720P".equals(resolution)) {
                size = new Size(1280, 720);
            } else {
                size = new Size(720, 480);
            }
            Log.d(TAG, "formatResolution: destSize = " + size);

            // Searches in list order: an exact match first, then the first size with the same
            // height and at least the target width, then the first size no larger in area, and
            // finally the last entry.
            for (CameraSize s : list) {
                if (s.getWidth() == size.getWidth() && s.getHeight() == size.getHeight()) {
                    cameraSize = s;
                    break;
                }
            }
            if (cameraSize == null) {
                // With 1920x1080 as the target and the list 4032x3024, 2560x1440, 1600x1200,
                // 1280x720, the first two searches find nothing and the area search picks
                // 1600x1200, because 1,920,000 does not exceed 2,073,600.
                for (CameraSize s : list) {
                    if (s.getWidth() >= size.getWidth() && s.getHeight() == size.getHeight()) {
                        cameraSize = s;
                        break;
                    }
                }
                if (cameraSize == null) {
                    // first size whose area does not exceed the target area
                    for (CameraSize s : list) {
                        if (s.getWidth() * s.getHeight() <= size.getWidth() * size.getHeight()) {
                            cameraSize = s;
                            break;
                        }
                    }
                    if (cameraSize == null) {
                        // Reached only when every size is larger in area than the target.
                        cameraSize = list.get(list.size() - 1);
                    }
                }
            }
        } else {
            // When a table and an index both exist, the size comes from the table and the
            // picture-size list is not used.
            cameraSize = atom2CameraResolutions.getCameraSize1(delayIndex);
        }
        Log.d(TAG, "formatResolution: cameraSize = " + cameraSize);
        if (cameraSize == null) {
            Log.e(TAG, "formatResolution: cameraSize = " + cameraSize);
            return;
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(new int[]{30,30});
        Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(cameraSize);
        mGLSurfaceView.setPreviewSize(cameraSize, mControlView);
        // As in setImageReadeCallback, the session close and the fallback both post START_PREVIEW,
        // and its handler drops any duplicates, so the preview restarts once.
        M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                delayHandler.removeMessages(START_PREVIEW);
                delayHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
            }
        });
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            delayHandler.removeMessages(START_PREVIEW);
            delayHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
        } else {
            // The drawing is cleared while the session closes, and the START_PREVIEW handler
            // enables it again.
            M2Camera2.getInstance().closePreviewSession();
            mGLSurfaceView.clearDraw(true);
            delayHandler.sendEmptyMessageDelayed(START_PREVIEW, 1000);
        }
    }

    /**
     * Skips timelapse modes 5, 6 and 7 as the previous mode; otherwise it reapplies the saved
     * video resolution through formatResolution.
     */
    public void resetSaveResolution() {
        int shootingModel = Atom2Account.getInstance().userInfo.preModelID;
        if (shootingModel == 5 || shootingModel == 7 || shootingModel == 6) {
            return;
        }
        String isFacetrackDelayConfig = Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution;
        formatResolution(isFacetrackDelayConfig);
    }

    /**
     * Looks up the capture interval in milliseconds by its saved index, so with the list 1000,
     * 2000, 5000 and index 2 it returns 5000; an index past the end gives 0.
     */
    private int getDelayTime() {
        List<Integer> list_delay_interval = DataLoadsUtils.getInstance().getDelayIntervalListInteger();
        int delayTime = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval;
        return list_delay_interval.size() >= delayTime + 1 ? list_delay_interval.get(delayTime) : 0;
    }

    /**
     * Returns how many frames fit in the chosen duration, given in minutes: 10 minutes at a 5000
     * ms interval gives 600000 / 5000 = 120. A missing context, a zero interval or a zero or
     * negative duration returns 0, which the completion callback treats as no limit.
     */
    private int getDelayAllCount() {
        if (mContext == null) {
            Log.e(TAG, "getDelayAllCount: mContext = null.");
            return 0;
        }
        List<Integer> list_store_interval;
        int shootDurationTime;
        // Shooting mode 5 reads its duration from a separate list and setting from the other
        // timelapse modes.
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 5) {
            list_store_interval = DataLoadsUtils.getInstance().getDelayDurationListInterger(true);
            shootDurationTime = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg;
        } else {
            list_store_interval = DataLoadsUtils.getInstance().getDelayDurationListInterger(false);
            shootDurationTime = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg;

        }
        int durationTime = 0;
        if (list_store_interval.size() >= shootDurationTime + 1) {
            durationTime = list_store_interval.get(shootDurationTime);
        }
        int delayTime = getDelayTime();
        if (durationTime != 0 && delayTime != 0) {
            return durationTime > 0 ? (durationTime * 60 * 1000) / delayTime : 0;
        }
        return 0;
    }

    public int getRecorderStatus() {
        return currentRecorderStatue;
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the helper alive;
     * messages that arrive after it has been collected are ignored.
     */
    public static class DelayHandler extends Handler {
        private WeakReference<DelayHelper> delayHelperWeakReference;

        public DelayHandler(DelayHelper helper) {
            delayHelperWeakReference = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            DelayHelper helper = delayHelperWeakReference.get();
            if (helper == null) {
                return;
            }
            int what = msg.what;
            Object data = msg.obj;
            switch (what) {
                // Clears the close listener, resizes the surface for the current shooting mode and
                // asks the renderer to start the camera again.
                case RESTART_PREVIEW:
                    helper.delayHandler.removeMessages(RESTART_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    helper.changeSurfaceSize(Atom2Account.getInstance().userInfo.currentShootingModel);//设置surfaceview大小
                    helper.mGLSurfaceView.getCameraRender().sendStartCamera(true);
                    break;
                case M2_TAKE_DELAY_PICTURE:

                    // While the encoder still has a frame to process, the capture is held back and
                    // retried after 50 ms through DELAY_CHECK_REMAIN_BTMAP.
                    boolean delayVideoNeedWaitToEncode = helper.delayVideoNeedWaitToEncode();
                    Log.d(TAG, "setTakePictureCallBack  complete: MSG_M2_TAKE_DELAY_PICTURE delayVideoNeedWaitToEncode =" + delayVideoNeedWaitToEncode);
                    if (delayVideoNeedWaitToEncode) {
                        helper.delayHandler.removeMessages(DELAY_CHECK_REMAIN_BTMAP);
                        helper.delayHandler.sendEmptyMessageDelayed(DELAY_CHECK_REMAIN_BTMAP, 50);
                        return;
                    }
                    // Works out the time the capture was due, the posting time plus the interval:
                    // posted at 1000 with arg1 5000 and handled at 6030, the lateness is 30, so
                    // takePictureTime becomes 6000 and handler lag counts as part of the capture
                    // time.
                    int delayTime = msg.arg1;
                    long takeDelayTime = System.currentTimeMillis();
                    long startTime = msg.obj != null ? (long) msg.obj : takeDelayTime + delayTime;
                    takeDelayTime = System.currentTimeMillis() - startTime;
                    takeDelayTime = takeDelayTime - delayTime;
                    helper.takePictureTime = System.currentTimeMillis() - takeDelayTime;
                    M2Camera2.getInstance().setTakeDelayPicture(true);
                    break;
                case SET_IMAGEREADER_CALLBACK:
                    helper.delayHandler.removeMessages(SET_IMAGEREADER_CALLBACK);
                    CameraSize finalCameraSize = (CameraSize) msg.obj;
                    Log.d(TAG, "handleMessage: SET_IMAGEREADER_CALLBACK -- " + finalCameraSize);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    M2Camera2.getInstance().setImageReaderCallBack(finalCameraSize);
                    break;
                // Reports the end of recording to the listener with frame 0.
                case DELAY_RECORDER_TIMEOUT:
                    if(helper.onHelperListener!=null){
                        helper.onHelperListener.onDelayFrame(0,true);
                    }
                    break;
                // Removes queued duplicates, clears the close listener so it cannot post again,
                // starts the preview and enables drawing again.
                case START_PREVIEW:
                    helper.delayHandler.removeMessages(START_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    M2Camera2.getInstance().startPreview();
                    helper.mGLSurfaceView.clearDraw(false);
                    break;
                case ON_DELAY_FRAME:
                    int arg1 = msg.arg1;
                    boolean e = msg.obj!=null?(boolean) msg.obj:false;
                    // On the final frame with a listener and a recorded path, the path is
                    // delivered before the recorder stops, and the frame is reported after that.
                    if (e && helper.onHelperListener != null&&!TextUtils.isEmpty(helper.videoPath)) {
                        helper.onHelperListener.onCompletedPath(helper.videoPath);
                        helper.stopRecorder(true,true);
                    }
                    if(helper.onHelperListener!=null){
                        helper.onHelperListener.onDelayFrame(arg1,e);
                    }
                    break;
                // Posts a capture at once, with interval 0 and the current time, so it goes
                // through the encoder check again without extra delay.
                case DELAY_CHECK_REMAIN_BTMAP:
                    Message msg2 = helper.delayHandler.obtainMessage(M2_TAKE_DELAY_PICTURE, 0, 0, System.currentTimeMillis());
                    helper.delayHandler.sendMessageDelayed(msg2, 0);
                    break;
            }
        }
    }
}
