/*
 * Coordinates slow-motion recording on Camera2: it sizes the preview surface for the shooting
 * mode, derives the recording frame rate and a bit-rate multiplier, and starts, pauses, resumes
 * and stops recording through the M2Camera2 singleton. Settings are read from, and partly written
 * back to, Atom2Account's user info. Any step that must replace the camera session goes through
 * SlowHandler. It registers a session-close listener under TAG, closes the current session and
 * posts a delayed fallback message. Whichever copy of that message runs first removes the other
 * copies and clears the listener, so the follow-up runs once.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.CameraRender;
import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.utils.BottomMenuPictureUtils;
import com.jason.atom2.utils.BottomMenuVideoUtils;
import com.jason.atom2.utils.CameraUtils;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2CameraResolutions;
import com.jason.common.model.common.CameraSize;
import com.jason.common.model.common.CameraVideoSize;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class SlowHelper {

    /**
     * Status codes stored in currentRecorderStatue; they are public static ints and not final.
     */
    public static int is_Init_Recorder_Statu = 0,
            is_Recordering_Statu = 1,
            is_Pause_Recorder_Statu = 2;

    /**
     * Moves to recording once startRecorder has queued the start, even though the recorder itself
     * only starts later in SlowHandler; stopRecorder resets it to init.
     */
    public int currentRecorderStatue = is_Init_Recorder_Statu;
    private final static String TAG = "SlowHelper";

    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    /**
     * Frame rate handed to the recorder. It is recomputed by initVideoFrame and keeps its previous
     * value, 0 at first, when no high-speed range is usable.
     */
    private int slowFrame;
    private Context mContext;
    /**
     * Message codes for SlowHandler, one for each deferred step: starting the recorder, restarting
     * the camera, and starting preview.
     */
    private final static int M2_START_RECORDER = 0,
            RESTART_PREVIEW = 1,
            START_PREVIEW = 2;

    /**
     * Created in the constructor, so the handler binds to that thread's Looper. Construction
     * therefore needs a thread with a Looper.
     */
    private SlowHandler slowHandler;
    public SlowHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext){
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
        slowHandler = new SlowHandler(this);
    }


    /**
     * Modes 1, 2, 6 and 7 use the picture size, and modes 3 and 5 use the video size. Mode 4
     * prefers the current high-speed size and falls back to the video size when none is set. Any
     * other mode leaves cameraSize null, and the surface is left unchanged.
     */
    public void changeSurfaceSize(int shootingModel) {

        CameraSize cameraSize = null;
        switch (shootingModel) {
            case 1:
            case 2:
            case 6:
            case 7:
                cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                Log.d(TAG, "changeSurfaceSize: cameraSize = " + cameraSize);
                break;
            case 3:
            case 5:
                cameraSize = BottomMenuVideoUtils.getInstance().getVideoSize();
                break;
            case 4:
                cameraSize = BottomMenuVideoUtils.getInstance().getVideoSize();
                if (Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size() > 0) {
                    CameraVideoSize cameraVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
                    if (cameraVideoSize != null){
                        cameraSize = new CameraSize(cameraVideoSize.getWidth(), cameraVideoSize.getHeight(), null);
                    }
                }
                break;
        }

        if (cameraSize != null) {
            mGLSurfaceView.setPreviewSize(cameraSize, mControlView);
        }

    }


    /**
     * 启動录制
     */
    public boolean startRecorder() {
        // Runs first so that slowFrame matches the current slow speed before it is packed into the
        // start message.
        initVideoFrame();

        CameraSize cSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        // A zero dimension would make the long division below throw ArithmeticException, so the
        // attempt is abandoned and any partial file is discarded.
        if (cSize.getWidth() == 0 || cSize.getHeight() == 0) {
            stopRecorder(false);
            Log.e(TAG, "startRecorder: videoSize = " + cSize.toString());
            return false;
        }

        int videoQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
        long maxBitRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        // This is long division, so the fraction is dropped before the value becomes a double. For
        // example, 20,000,000 / (1920*1080) gives 9, not 9.64.
        double quality = maxBitRate / (cSize.getWidth() * cSize.getHeight());
        double offsetRate = 0.1f;
        // This works out to quality * (1 - 0.2 * videoQuality), since offsetRate is about 0.1.
        // With quality 9, a videoQuality of 1 gives 7.2.
        double quality1 = quality - 2 * videoQuality * (quality * offsetRate);
        double quality3;
        Log.d(TAG, "start: quality1111 = " + quality1 + " , maxBitRate = " + maxBitRate);
        // Continuing the example, videoQuality 0 gives 9*3/5 = 5.4 and videoQuality 1 gives 7.2/2
        // = 3.6. These become 5 and 3 after the int cast below. The floor of 1 keeps the bit rate
        // from reaching zero.
        if (videoQuality == 0) {
            quality1 = quality1 * 3;
            quality3 = 5.0;
        } else {
            quality3 = 2.0;
        }

        quality = quality1 / quality3;

        if (quality < 1.0) {
            quality = 1.0;
        }

        Log.d(TAG, "start: quality2222 = " + quality + " , " + (cSize.width * cSize.height * quality));

        String videoPath = CameraUtils.getInstance().getRecorderPath(mContext);
        String model = Build.MODEL.toLowerCase(Locale.US);
        if (model.contains("sm-g93")) {
            int shootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
            if (shootingModel == 3) {
            }

            cSize.getConfigVideoFps();
        }
        cSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();

        Log.d(TAG, "startRecorder: " + cSize.toString() + " , quality = " + quality
                + " , videoQuality = " + videoQuality);
        Log.d(TAG, "initMediaRecorder: " + videoPath);

        try {
            // When a recording is already running, nothing is queued, yet the method still marks
            // the status as recording and returns true.
            if (!M2Camera2.getInstance().getIsRecordering()) {

                // The listener builds its own copy of this message, because a Message that has
                // already been sent cannot be sent again.
                Message message = new Message();
                message.what = M2_START_RECORDER;
                message.obj = videoPath;
                message.arg1 = slowFrame;
                message.arg2 = (int) quality;

                final String path = videoPath;
                final int videoframe = slowFrame;
                final int videoquality = (int) quality;
                // Registered before the session is closed, so the close callback can move the
                // start to 50 ms after the session actually closes.
                M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
                    @Override
                    public void onClose() {
                        Message message = new Message();
                        message.what = M2_START_RECORDER;
                        message.obj = path;
                        message.arg1 = videoframe;
                        message.arg2 = videoquality;

                        slowHandler.removeMessages(M2_START_RECORDER);
                        slowHandler.sendMessageDelayed(message, 50);
                    }
                });
                // With no open session, the start follows after 50 ms. Otherwise a 1200 ms
                // fallback is queued before the close, in case the close callback never arrives.
                if (M2Camera2.getInstance().getmPreviewSession() == null) {
                    slowHandler.removeMessages(M2_START_RECORDER);
                    slowHandler.sendMessageDelayed(message, 50);
                } else {
                    slowHandler.sendMessageDelayed(message, 1200);
                    M2Camera2.getInstance().closePreviewSession();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            stopRecorder(false);
            return false;
        }

        currentRecorderStatue = is_Recordering_Statu;

        // Flash mode 2 is applied while recording and is set back to 0 in stopRecorder.
        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
            M2Camera2.getInstance().setFlashMode(2);
        }

        return true;
    }




    /**
     * 停止錄制
     */
    public void stopRecorder(boolean isMerge) {

        int shootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        CameraSize cSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        String model = Build.MODEL.toLowerCase(Locale.US);
        if (model.contains("sm-g93")) {
            cSize.getConfigVideoFps();
        }

        String videoPath = null;
        M2Camera2 m2Camera2 = M2Camera2.getInstance();
        // The output path has to be read before the recorder is stopped, because it comes from the
        // recorder object.
        if (m2Camera2.getIsRecordering()) {
            if (m2Camera2.getmCamera2_recorder() != null) {
                videoPath = m2Camera2.getmCamera2_recorder().getOutputPath();
                m2Camera2.stopRecorder(false, false, isMerge, null);
            }
        }
        Log.d(TAG, "stopRecorder: ------------------ isSave = " + isMerge + " , videoPath = " + videoPath);


        // When isMerge is false, the recorded file is deleted. Failure paths elsewhere in this
        // class rely on this by calling stopRecorder(false).
        if (!isMerge) {
            if (videoPath != null) {
                new File(videoPath).delete();
            }
        }

        currentRecorderStatue = is_Init_Recorder_Statu;

        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
            M2Camera2.getInstance().setFlashMode(0);
        }
    }


    /**
     * 暂停录制
     */
    public boolean pauseRecorder() {
        // Without a render there is nothing to pause, and the status stays unchanged.
        if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null) {
            Log.e(TAG, "pauseRecorder: mGLSurfaceView = " + mGLSurfaceView);
            return false;
        }
        // With the beauty filter on, recording is paused in the render. Otherwise the Camera2
        // recorder is paused, except in modes 6 and 7 or when it is already paused. Either way,
        // the status becomes paused.
        if (CameraUtils.getInstance().isBeautyFilter()) {
            mGLSurfaceView.getCameraRender().setPause(true);
        } else {
            if (Atom2Account.getInstance().userInfo.currentShootingModel != 6
                    && Atom2Account.getInstance().userInfo.currentShootingModel != 7
                    && !M2Camera2.getInstance().getIsPauseRecorder()) {

                M2Camera2.getInstance().pauseRecorder();
            }
        }
        currentRecorderStatue = is_Pause_Recorder_Statu;
        return true;
    }


    /**
     * 恢復錄制
     */
    public void resumeRecorder() {
        if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null) {
            Log.e(TAG, "resumeRecorder: mGLSurfaceView = " + mGLSurfaceView);
            return;
        }
        // This mirrors pauseRecorder, but without the mode 6 and 7 exclusion. The recorder is
        // resumed only if it reports being paused.
        if (CameraUtils.getInstance().isBeautyFilter()) {
            mGLSurfaceView.getCameraRender().setPause(false);
        } else {
            if (M2Camera2.getInstance().getIsPauseRecorder()) {
                M2Camera2.getInstance().resumeRecorder();
            }
        }
        currentRecorderStatue = is_Recordering_Statu;
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 6) {
            float photo_interval = Atom2Account.getInstance().userInfo.cameraParameter.photo_interval;

        }

    }


    /**
     * 获取录音状态
     */
    public double getMICStatus() {
        CameraSize cSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        String model = Build.MODEL.toLowerCase(Locale.US);
        boolean isUseAudio = false;
        // Audio from the render is used only on models whose name contains "sm-g93", in mode 3, at
        // 30 fps or less.
        if (model.contains("sm-g93")) {
            int shootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
            boolean isVideoMode = shootingModel == 3;
            int videoFps = cSize.getConfigVideoFps();
            isUseAudio = videoFps <= 30 && isVideoMode;
        }


        CameraRender cameraRender = null;
        if (mGLSurfaceView != null){
            cameraRender = mGLSurfaceView.getCameraRender();
        }

        double audioStatus = 0;
        // The level comes from M2Camera2 unless the render path applies, meaning render audio or
        // the beauty filter. It also comes from M2Camera2 whenever no render exists.
        if ((!isUseAudio && !CameraUtils.getInstance().isBeautyFilter())
                || cameraRender == null) {
            audioStatus = M2Camera2.getInstance().getMICStatus();
        } else {
            audioStatus = cameraRender.getMicStatus();
        }

        return audioStatus;
    }


    /**
     * 重启camera2预览
     */
    private void restartCamera2Preview() {

        // Acts only when both a device and a session exist. In that case it closes the session and
        // the camera, clears the surface, and reopens the camera through RESTART_PREVIEW, either
        // 200 ms after the close callback or after a 1200 ms fallback.
        if (M2Camera2.getInstance().getmCameraDevice() != null
                && M2Camera2.getInstance().getmPreviewSession() != null) {

            M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
                @Override
                public void onClose() {
                    slowHandler.removeMessages(RESTART_PREVIEW);
                    slowHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
                }
            });

            if (M2Camera2.getInstance().getmPreviewSession() == null) {
                slowHandler.removeMessages(RESTART_PREVIEW);
                slowHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
            } else {
                M2Camera2.getInstance().closePreviewSession();
                M2Camera2.getInstance().closeCamera();
                mGLSurfaceView.clearDraw(true);
                slowHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 1200);
            }
        }
    }

    /**
     * The divisor is 2^(slowSpeed+1), applied to the lower bound of the first supported range. For
     * example, 240 fps with slowSpeed 1 gives 240/4 = 60. A null high-speed size throws at the log
     * call.
     */
    public void initVideoFrame() {
        CameraVideoSize cameraVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
        Log.d(TAG, "initVideoFrame: cameraVideoSize = " + cameraVideoSize.toString());
        List<int[]> supporFps = cameraVideoSize.getSupporHighFps();
        int slowIdx = Atom2Account.getInstance().userInfo.shootingModelParameter.slowSpeed;
        int fastVideoFpsTimes = (int) Math.pow(2, slowIdx + 1);
        if (supporFps.size() > 0) {
            int fps = supporFps.get(0)[0];
            if (fps > 0) {
                slowFrame = fps / fastVideoFpsTimes;
            }
        }
    }

    public void initVideoFormat(String resolution) {
    }

    /**
     * 切换慢动作分辨率
     */
    public void formatResolution(String resolution2, boolean isSlowViewClick) {
        Log.d(TAG, "formatResolution: resolution = " + resolution2);
        // The saved resolution index for mode 4, the slow-motion mode.
        String videoIndex = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(4);
        Atom2CameraResolutions cameraResolutions = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraResolutions_slow();
        Log.d(TAG, "formatResolution: videoIndex = " + videoIndex + " , cameraResolutions = " + cameraResolutions);

        CameraVideoSize cameraVideoSize = null;
        // A saved index together with a resolution table wins. Otherwise resolution2, when it is
        // not empty, replaces the index, and the first high-speed size whose first range reaches
        // the target fps is chosen.
        if (cameraResolutions != null && !TextUtils.isEmpty(videoIndex)) {
            cameraVideoSize = cameraResolutions.getCameraVideoSize1(videoIndex);
        } else {
            if (!TextUtils.isEmpty(resolution2)){
                videoIndex = resolution2;
            }
            List<CameraVideoSize> videoSizeList =
                    Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes();
            Log.d(TAG, "formatResolution: list.size() = " + videoSizeList.size());
            if (videoSizeList.size() < 1) {
                return;
            }

            // X2, X4 and X8 map to 60, 120 and 240 fps; any other index, including null, asks for
            // 480.
            int currentFps = 480;
            if ("X2".equals(videoIndex)) {
                currentFps = 60;
            } else if ("X4".equals(videoIndex)) {
                currentFps = 120;
            } else if ("X8".equals(videoIndex)) {
                currentFps = 240;
            }

            for (CameraVideoSize sizeTemp : videoSizeList) {
                // Entries with no range, a null range or a range shorter than two values are
                // skipped instead of throwing.
                if (sizeTemp.getSupporHighFps().size() >= 1
                        && sizeTemp.getSupporHighFps().get(0) != null
                        && sizeTemp.getSupporHighFps().get(0).length >= 2
                        && sizeTemp.getSupporHighFps().get(0)[1] >= currentFps) {
                    cameraVideoSize = sizeTemp;
                    break;
                }
            }
        }
        Log.d(TAG, "formatResolution: cameraVideoSize = " + cameraVideoSize);

        if (cameraVideoSize == null) {
            return;
        }

        // Nothing changes when the size is the same and a resolution was given. A null resolution2
        // forces the settings to be applied again.
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize().equals(cameraVideoSize) && resolution2 != null) {
            return;
        }

        Atom2Account.getInstance().userInfo.camera2Parameters.setHighVideoSize(cameraVideoSize);

        List<int[]> supporFps = cameraVideoSize.getSupporHighFps();
        int[] selectedFps = Atom2Account.getInstance().userInfo.camera2Parameters.getSelectedFps(supporFps);

        Log.d(TAG, "formatResolution ---- : " + selectedFps[0] + " , " + selectedFps[1]);

        Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(selectedFps);
        CameraSize cSize = new CameraSize(cameraVideoSize.getWidth(), cameraVideoSize.getHeight(), null);

        // The recorder size, the stored size and the surface size are all updated before any
        // session restart, so the restarted preview uses the new size.
        M2Camera2.getInstance().setVideoSize(cSize);

        mGLSurfaceView.setPreviewSize(cSize, mControlView);

        // On a slow-view click, the settings and the surface are updated without restarting the
        // session.
        if(isSlowViewClick){
            return;
        }

        M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                slowHandler.removeMessages(START_PREVIEW);
                slowHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
            }
        });

        // Preview restarts 200 ms after the close callback, or after a 1000 ms fallback. The
        // surface is cleared here and drawn again in START_PREVIEW.
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            slowHandler.removeMessages(START_PREVIEW);
            slowHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
        } else {
            M2Camera2.getInstance().closePreviewSession();
            mGLSurfaceView.clearDraw(true);
            slowHandler.sendEmptyMessageDelayed(START_PREVIEW, 1000);
        }

    }

    public int getRecorderStatus() {
        return currentRecorderStatue;
    }

    /**
     * Static, and holding only a weak reference, so delayed messages still in the queue do not
     * keep the helper alive.
     */
    public static class SlowHandler extends Handler{
        private WeakReference<SlowHelper> slowHelperWeakReference;
        public SlowHandler(SlowHelper slowHelper){
            slowHelperWeakReference = new WeakReference<>(slowHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            SlowHelper slowHelper = slowHelperWeakReference.get();
            // The helper may already have been collected while messages were pending
            if (slowHelper == null) {
                return;
            }

            int what = msg.what;
            // Only M2_START_RECORDER carries a String path; for empty messages this cast simply
            // yields null.
            String msg_path = (String) msg.obj;
            switch (what){
                case M2_START_RECORDER:
                    try {
                        Log.d(TAG, "handleMessage: M2_START_RECORDER 111");
                        // Drops the duplicate start message from the other path, either the close
                        // callback or the fallback, so the recorder is set up once.
                        slowHelper.slowHandler.removeMessages(M2_START_RECORDER);
                        CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
                        int fps = msg.arg1;
                        int quality = msg.arg2;
                        // The size is read again when the message is handled. The bit rate is
                        // width*height*quality in int arithmetic; for example, 1920*1080*5 gives
                        // 10,368,000.
                        M2Camera2.getInstance().initRecorder(
                                1,
                                2,
                                2,
                                3,
                                2,
                                fps,
                                cameraSize.getWidth() * cameraSize.getHeight() * quality,
                                cameraSize,
                                msg_path,
                                Atom2Account.getInstance().userInfo.currentShootingModel);

                        // Clears the listener so that later session closes do not queue another
                        // start.
                        M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                        M2Camera2.getInstance().startRecorder();
                        Log.d(TAG, "handleMessage: M2_START_RECORDER 222");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed start removes the partial file and resets the status to init.
                        slowHelper.stopRecorder(false);
                    }
                    break;
                case RESTART_PREVIEW:
                    slowHelper.slowHandler.removeMessages(RESTART_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);

                    // Resizes the surface for the current mode before asking the render to reopen
                    // the camera.
                    slowHelper.changeSurfaceSize(Atom2Account.getInstance().userInfo.currentShootingModel);
                    slowHelper.mGLSurfaceView.getCameraRender().sendStartCamera(true);
                    break;
                case START_PREVIEW:
                    slowHelper.slowHandler.removeMessages(START_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    // Starts preview on the new session, then lets the surface draw again after
                    // the clear done in formatResolution.
                    M2Camera2.getInstance().startPreview();
                    slowHelper.mGLSurfaceView.clearDraw(false);
                    break;
            }
        }
    }

}
