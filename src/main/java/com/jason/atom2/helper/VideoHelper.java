/*
 * Starts, pauses, resumes and stops video recording along one of two routes. When face tracking,
 * beauty or a filter is active, the camera id is 1, or a model-specific slow-motion case applies,
 * frames are encoded from the GL render. Otherwise the Camera2 recorder is used: the preview
 * session is closed and recording starts later from a delayed handler message. The same handler
 * reopens the preview after resolution changes, using session-close callbacks registered under
 * this class's tag. currentRecorderStatue tracks the state between calls, and the global account
 * settings are re-read on each call rather than cached.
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
import com.jason.atom2.encoder.CameraEncoderCore;
import com.jason.atom2.encoder.CameraRender;
import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.EncodeConfig;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.utils.BottomMenuPictureUtils;
import com.jason.atom2.utils.BottomMenuVideoUtils;
import com.jason.atom2.utils.CameraUtils;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2BeautyParam;
import com.jason.common.model.atom2.Atom2CameraResolutions;
import com.jason.common.model.common.CameraSize;
import com.jason.common.model.common.CameraVideoSize;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoHelper {
    private static final String TAG = "VideoHelper";

    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;

    private Context mContext;

    /**
     * Message codes handled by VideoHandler; each scheduling path removes pending messages of the
     * same code first, so only the latest request of each kind runs.
     */
    private static final int START_PREVIEW = 2;
    private static final int ON_VIDEO_PATH = 3;
    private static final int ON_VIDEO_FAILED = 4;
    private static final int M2_START_RECORDER = 0;
    private static final int RESTART_PREVIEW = 1;

    private OnHelperListener onHelperListener;
    private VideoHandler videoHandler;
    private MyCameraEncoderCoreListener myCameraEncoderCoreListener = new MyCameraEncoderCoreListener();
    /**
     * Kept after a GL start so stopRecorder can find the output file to delete when the take is
     * not saved.
     */
    private EncodeConfig myEncodeConfig;

    /**
     * Recorder states stored in currentRecorderStatue: 0 idle, 1 recording, 2 paused. They are
     * public, static and not final, so other code can reassign them.
     */
    public static int is_Pause_Recorder_Statu = 2;
    public static int is_Recordering_Statu = 1;
    public static int is_Init_Recorder_Statu = 0;
    public int currentRecorderStatue = is_Init_Recorder_Statu;

    /**
     * The handler is built with Handler's no-argument constructor, so it binds to the Looper of
     * the constructing thread. That thread must have one, and all delayed starts and preview
     * restarts run there.
     */
    public VideoHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context context) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = context;

        videoHandler = new VideoHandler(this);
    }

    public void onStop() {
        stopRecorder(false);
    }

    /**
     * Decides whether to use the GL path, only in shooting modes 2 and 3. It returns true if face
     * tracking is on (trackPosition > 0). Otherwise it returns true if faceBeautyPosition > 0 and
     * any face beauty item has progress > 0. Failing that, it checks the filter at filterPosition:
     * position 0 and positions at or past the list end count as no filter, and any other position
     * counts only if its progress is above 0.
     */
    private boolean isBeautyFilter() {
        //是否打开了美颜或Filter
        boolean isBeautyFilter = false;
        int shootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        if (shootingModel == 2 || shootingModel == 3) {//仅在模式2和3支持
            //跟踪脸部数据
            Atom2BeautyParam atom2BeautyParam = Atom2Account.getInstance().userInfo.beautyParam;

            if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0) {
                isBeautyFilter = true;
            } else {
                //美颜参数
                ArrayList<Atom2BeautyParam.Beauty> list = atom2BeautyParam.getFaceBeautyList();
                if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0) {
                    for (Atom2BeautyParam.Beauty beauty : list) {
                        if (beauty.getCurrentProgress() > 0) {
                            isBeautyFilter = true;
                            break;
                        }
                    }
                }

                if (!isBeautyFilter) {
                    //filter
                    ArrayList<Atom2BeautyParam.Beauty> list2 = atom2BeautyParam.getFilterList();
                    int position = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;

                    if (position < list2.size()) {
                        if (position == 0) {//origin
                            isBeautyFilter = false;
                        } else {
                            Atom2BeautyParam.Beauty b = list2.get(position);
                            if (b.getCurrentProgress() > 0) {
                                isBeautyFilter = true;
                            }
                        }
                    }
                }
            }
        }

        return isBeautyFilter;
    }

    /**
     * Returns false only when the configured size has a zero side or the Camera2 scheduling
     * throws; both cases also post ON_VIDEO_FAILED. It returns true even when nothing new starts,
     * such as when the GL encoder is already busy or Camera2 is already recording.
     */
    public boolean startRecorder() {//开始录像
        int videoFrame = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoFrame();
        CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        // A zero dimension would give a division by zero in the bit-rate math below, so the
        // attempt is cancelled first.
        if (videoSize.getWidth() == 0 || videoSize.getHeight() == 0) {
            stopRecorder(false);
            Log.e(TAG, "startRecorder: videoSize = " + videoSize.toString());
            if (videoHandler != null)
                videoHandler.obtainMessage(ON_VIDEO_FAILED, "startRecorder: videoSize = " + videoSize.toString()).sendToTarget();
            return false;
        }

        int videoQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
        long maxBitRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();

        // The division is done on long and int values, so the fraction is dropped before the
        // result becomes a double. For example, 20,000,000 / (1920*1080) gives 9, not 9.64.
        double quality1 = maxBitRate / (videoSize.getWidth() * videoSize.getHeight());
        // Each quality step takes away 20% of the per-pixel value. With 9 and videoQuality 1 this
        // gives 9 - 1*2*0.9 = 7.2.
        quality1 -= videoQuality * 2 * (quality1 * 0.1f);
        Log.d(TAG, "start: quality1111 = " + quality1 + " , maxBitRate = " + maxBitRate);
        // Quality 0 scales by 3/5, so 9 becomes 5.4. Any other quality halves the value, so 7.2
        // becomes 3.6. The value is then floored at 1 bit per pixel.
        if (videoQuality == 0) {
            quality1 *= 3;
            quality1 /= 5f;
        } else {
            quality1 /= 2f;
        }


        if (quality1 < 1f) quality1 = 1f;

        Log.d(TAG, "start: quality2222 = " + quality1 + " , " + (videoSize.width * videoSize.height * quality1));

        final String filePath = CameraUtils.getInstance().getRecorderPath(mContext);

        boolean result = false;
        // Matches model strings containing "sm-g93". In shooting mode 3 with a configured fps of
        // 30 or less, this forces the GL encoder.
        if (Build.MODEL.toLowerCase(Locale.US).contains("sm-g93")) {// 三星S7 且模式3时 用GL编码录像
            boolean isSloMo = Atom2Account.getInstance().userInfo.currentShootingModel == 3;
            if (videoSize.getConfigVideoFps() <= 30 && isSloMo) {
                result = true;
            }
        }
        boolean isOpenBeautyFilter = isBeautyFilter();
        boolean openSelfileMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
        int cameraId = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId();
        Log.d(TAG, "start_build: " + Build.BRAND + " , " + Build.MODEL + " , " + videoSize.getConfigVideoFps() + " , result = " + result + " , isBeautyFilter = " + isOpenBeautyFilter);
        // The same three-way condition is rebuilt in stopRecorder and getMICStatus. Stop picks its
        // branch from the settings at stop time, so they must still match the ones used to start.
        if (result || isOpenBeautyFilter || cameraId == 1) {//开了美颜的话
            // With no GL view or render, the GL branch is skipped silently and control falls
            // through to the Camera2 path below.
            if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
                // Encoding starts only when the render reports status 0 or 2. stopRecorder treats
                // 1 as actively encoding, and for any other status this method still returns true
                // without starting.
                if (mGLSurfaceView.getCameraRender().getEncodingStatus() == 0 || mGLSurfaceView.getCameraRender().getEncodingStatus() == 2) {
                    File outputFile = new File(filePath);
                    CameraSize cs = videoSize;
                    // Normalises to portrait first (width <= height). A camera rotation of 0 or
                    // 180 then swaps the sides back. For example, 1920x1080 becomes 1080x1920,
                    // which stays as is at rotation 90 and becomes 1920x1080 at rotation 0.
                    if (cs.getWidth() > cs.getHeight()) {
                        cs = new CameraSize(cs.getHeight(), cs.getWidth(), cs.getHighRangeList());
                    }
                    CameraUtils cameraUtils = CameraUtils.getInstance();
                    int rotation = cameraUtils.getCameraRotation();
                    int videoWidth = cs.width;
                    int videoHeight = cs.height;
                    if (rotation == 0 || rotation == 180) {
                        videoWidth = cs.height;
                        videoHeight = cs.width;
                    }
                    // The fractional quality is used here. For example, 1920*1080*3.6 = 7,464,960.
                    // The Camera2 path truncates quality to an int instead.
                    int bitRates = (int) (videoWidth * videoHeight * quality1);
                    int fps = videoFrame;
                    int key = Atom2Account.getInstance().userInfo.camera2Parameters.getI_frame_interval();
                    myEncodeConfig = new EncodeConfig(outputFile, videoWidth, videoHeight, bitRates, fps, key, 1, 44100, myCameraEncoderCoreListener);
                    Log.d(TAG, "startRecorder: myEncodeConfig.mOutputFile.getPath() = " + myEncodeConfig.mOutputFile.getPath());
                    startRecording(myEncodeConfig);//开始录像

                    // With flash mode 2, the torch is switched on when recording starts and
                    // switched off again in stopRecorder.
                    currentRecorderStatue = is_Recordering_Statu;
                    if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {//如果是物理的话就开闪光灯
                        M2Camera2.getInstance().setFlashMode(2);
                    }
                }

                return true;
            }
        }


        // The Camera2 path re-reads the size. Shooting mode 4 keeps the frame rate from
        // camera2Parameters, while every other mode uses the fps configured on the size itself.
        videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();

        if (Atom2Account.getInstance().userInfo.currentShootingModel == 4) {
            videoFrame = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoFrame();
        } else {
            videoFrame = videoSize.getConfigVideoFps();
        }


        Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();
        Log.d(TAG, "startRecorder: " + videoSize.toString() + " , quality = " + quality1 + " , videoQuality = " + videoQuality);

        Log.d(TAG, "initMediaRecorder: " + filePath);
        //Camera2API

        try {
            //先判断下视频有没有录像 再启动
            if (!M2Camera2.getInstance().getIsRecordering()) {
                Message message = new Message();
                message.what = M2_START_RECORDER;
                message.obj = filePath;
                message.arg1 = videoFrame;
                // Quality is truncated here, so 3.6 becomes 3 and the handler later computes
                // 1920*1080*3 = 6,220,800 as the bit rate.
                message.arg2 = (int) quality1;
                final int frame = videoFrame;
                final int quality = message.arg2;

                // When the preview session reports it has closed, any pending start is replaced
                // with one due in 50 ms. The fixed 1200 ms message below only serves as a fallback
                // if that callback never arrives.
                M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
                    @Override
                    public void onClose() {
                        Message message = new Message();
                        message.what = M2_START_RECORDER;
                        message.obj = filePath;
                        message.arg1 = frame;
                        message.arg2 = quality;

                        videoHandler.removeMessages(M2_START_RECORDER);
                        videoHandler.sendMessageDelayed(message, 50);
                    }
                });

                // With no open session there is nothing to close, so the start is scheduled in 50
                // ms. Otherwise the start is scheduled first and the session is closed after it.
                if (M2Camera2.getInstance().getmPreviewSession() == null) {
                    videoHandler.removeMessages(M2_START_RECORDER);
                    videoHandler.sendMessageDelayed(message, 50);
                } else {
                    videoHandler.sendMessageDelayed(message, 1200);//关闭会话后延时启动录像
                    M2Camera2.getInstance().closePreviewSession();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopRecorder(false);//停止录制
            if (videoHandler != null)
                videoHandler.obtainMessage(ON_VIDEO_FAILED, e.getMessage()).sendToTarget();
            return false;
        }

        currentRecorderStatue = is_Recordering_Statu;
        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {//如果是物理的话就开闪光灯
            M2Camera2.getInstance().setFlashMode(2);
        }

        return true;
    }

    /**
     * Static and holding only a weak reference, so the handler does not keep the helper alive.
     * Messages that arrive after the helper has been collected are dropped.
     */
    public static class VideoHandler extends Handler {
        private WeakReference<VideoHelper> videoHelperWeakReference;

        public VideoHandler(VideoHelper videoHelper) {
            videoHelperWeakReference = new WeakReference<>(videoHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoHelper videoHelper = videoHelperWeakReference.get();
            if (videoHelper == null) return;
            switch (msg.what) {
                case M2_START_RECORDER:
                    Log.d(TAG, "handleMessage: M2_START_RECORDER 111");
                    try {
                        // Removes any duplicate start left by the fallback or by the session-close
                        // callback, so the recorder is initialised once per request.
                        videoHelper.videoHandler.removeMessages(M2_START_RECORDER);

                        // The size is read when the message runs, not when it was scheduled, while
                        // frame rate and quality come from the message arguments.
                        CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
                        int videoFrame = msg.arg1;
                        int videoQuality = msg.arg2;
                        String path = (String) msg.obj;

                        M2Camera2.getInstance().initRecorder(
                                1, 2, 2, 3, 2,
                                videoFrame, videoSize.getWidth() * videoSize.getHeight() * videoQuality, videoSize, path,
                                Atom2Account.getInstance().userInfo.currentShootingModel);

                        // The close listener is cleared before recording starts, so a later
                        // session close does not schedule another start.
                        M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                        M2Camera2.getInstance().startRecorder();

                        Log.d(TAG, "handleMessage: M2_START_RECORDER 222");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed initialisation or start rolls back through stopRecorder(false),
                        // which resets the state and deletes any partial file.
                        videoHelper.stopRecorder(false);
                    }
                    break;
                // Runs after restartCamera2Preview has closed the session and camera. It resizes
                // the GL surface for the current mode and asks the render to reopen the camera.
                case RESTART_PREVIEW:
                    videoHelper.videoHandler.removeMessages(RESTART_PREVIEW);

                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);

                    videoHelper.changeSurfaceSize(Atom2Account.getInstance().userInfo.currentShootingModel);
                    videoHelper.mGLSurfaceView.getCameraRender().sendStartCamera(true);
                    break;
                // Runs after formatResolution or a cancelled start has closed the session. It
                // reopens the Camera2 preview and clears the GL view without the flag used during
                // close.
                case START_PREVIEW:
                    videoHelper.videoHandler.removeMessages(START_PREVIEW);

                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    M2Camera2.getInstance().startPreview();

                    videoHelper.mGLSurfaceView.clearDraw(false);
                    break;
                // Both cases forward the string in msg.obj to the listener, as a finished path or
                // a failure text. A null obj leaves the listener uncalled.
                case ON_VIDEO_PATH:
                    if (msg.obj == null) return;
                    String path = (String) msg.obj;
                    if (videoHelper.onHelperListener != null)
                        videoHelper.onHelperListener.onCompletedPath(path);
                    break;
                case ON_VIDEO_FAILED:
                    if (msg.obj == null) return;
                    path = (String) msg.obj;
                    if (videoHelper.onHelperListener != null)
                        videoHelper.onHelperListener.onFailed(path);
                    break;
            }
        }
    }

    /**
     * Stops on the same route startRecorder chose, then deletes the file when isSave is false. It
     * can be called when nothing is recording: both branches check first, and the state and flash
     * are still reset.
     */
    public void stopRecorder(boolean isSave) {//停止录像
        final int shootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        final CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        boolean slowMo = false;
        if (Build.MODEL.toLowerCase(Locale.US).contains("sm-g93")) {// 三星S7 且模式3时
            boolean isSloMo = shootingModel == 3;
            if (videoSize.getConfigVideoFps() <= 30 && isSloMo) {
                slowMo = true;
            }
        }


        boolean isOpenBeautyFilter = isBeautyFilter();
        boolean openSelfileMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
        int cameraId = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId();

        String path = null;
        if (slowMo || isOpenBeautyFilter || cameraId == 1) {
            // The GL encoder is stopped only while the render reports status 1, and only then is
            // the output path taken for deletion.
            if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null && mGLSurfaceView.getCameraRender().getEncodingStatus() == 1) {
                stopRecording(isSave);//停止录像
                if (myEncodeConfig != null)
                    path = myEncodeConfig.mOutputFile.getPath();
            }
        } else {
            // In shooting modes 6 and 7 no Camera2 recorder is stopped here, so no path is found
            // and no file is deleted.
            if (shootingModel != 6 && shootingModel != 7) {
                // A pending M2_START_RECORDER means the session was already closed but recording
                // has not begun yet, so that start is cancelled here.
                if (videoHandler != null && videoHandler.hasMessages(M2_START_RECORDER)) {
                    videoHandler.removeMessages(M2_START_RECORDER);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    // The start had closed the preview session, so bring the preview back.
                    videoHandler.sendEmptyMessage(START_PREVIEW);
                }
                Log.d(TAG, "stopRecorder: " + M2Camera2.getInstance().getIsRecordering() + " , " + M2Camera2.getInstance().getmCamera2_recorder());
                if (M2Camera2.getInstance().getIsRecordering() && M2Camera2.getInstance().getmCamera2_recorder() != null) {//如果有录像状态才停止
                    // The output path is read before stopRecorder is called on the recorder, so it
                    // is known for the delete step below.
                    path = M2Camera2.getInstance().getmCamera2_recorder().getOutputPath();
                    M2Camera2.getInstance().stopRecorder(
                            false,
                            false,
                            isSave,
                            null);
                }
            }
        }

        //不保存时删除视频录像
        Log.d(TAG, "stopRecorder: ------------------ isSave = " + isSave + " , videoPath = " + path);
        // Deletion needs a known path. The GL route gets its path from myEncodeConfig and the
        // Camera2 route from the recorder's output path.
        if (!isSave && path != null) {
            File videoFile = new File(path);
            videoFile.delete();
        }

        currentRecorderStatue = is_Init_Recorder_Statu;

        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {//如果是物理的话就关闪光灯
            M2Camera2.getInstance().setFlashMode(0);
        }
    }

    /**
     * Returns false only when there is no GL view or render, and the Camera2 route also needs
     * those to exist. In modes 6 and 7 nothing is paused on the Camera2 route, but the state is
     * still set to paused.
     */
    public boolean pauseRecorder() {//暂停录像
        if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null) {
            Log.e(TAG, "pauseRecorder: mGLSurfaceView = " + mGLSurfaceView);
            return false;
        }

        // The route is picked by CameraUtils.isBeautyFilter, not by the three-way condition used
        // to start. The Camera2 pause is skipped when already paused, so repeated calls are
        // harmless.
        if (CameraUtils.getInstance().isBeautyFilter()) {
            mGLSurfaceView.getCameraRender().setPause(true);
        } else {
            if (Atom2Account.getInstance().userInfo.currentShootingModel != 6
                    && Atom2Account.getInstance().userInfo.currentShootingModel != 7) {
                if (!M2Camera2.getInstance().getIsPauseRecorder())
                    M2Camera2.getInstance().pauseRecorder();
            }
        }


        currentRecorderStatue = is_Pause_Recorder_Statu;
        return true;
    }

    /**
     * Mirrors pauseRecorder, but the Camera2 resume has no mode 6/7 check; it only runs when the
     * recorder reports paused.
     */
    public void resumeRecorder() {//继续录像
        if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null) {
            Log.e(TAG, "resumeRecorder: mGLSurfaceView = " + mGLSurfaceView);
            return;
        }

        if (CameraUtils.getInstance().isBeautyFilter()) {
            mGLSurfaceView.getCameraRender().setPause(false);
        } else {
            if (M2Camera2.getInstance().getIsPauseRecorder())
                M2Camera2.getInstance().resumeRecorder();
        }

        currentRecorderStatue = is_Recordering_Statu;

        if (Atom2Account.getInstance().userInfo.currentShootingModel == 6) {
            float continuouSpeed = Atom2Account.getInstance().userInfo.cameraParameter.photo_interval;
        }
    }

    /**
     * Reads the microphone level from the GL render when the slow-motion case or a beauty filter
     * is on and a render exists. Otherwise it reads it from Camera2.
     */
    public double getMICStatus() {
        final CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        boolean slowMo = false;
        if (Build.MODEL.toLowerCase(Locale.US).contains("sm-g93")) {// 三星S7 且模式3时
            boolean isSloMo = Atom2Account.getInstance().userInfo.currentShootingModel == 3;
            if (videoSize.getConfigVideoFps() <= 30 && isSloMo) {
                slowMo = true;
            }
        }

        CameraRender cameraRender = mGLSurfaceView != null ? mGLSurfaceView.getCameraRender() : null;
        if ((!slowMo && !CameraUtils.getInstance().isBeautyFilter()) || cameraRender == null) {
            return M2Camera2.getInstance().getMICStatus();
        } else {
            return cameraRender.getMicStatus();
        }
    }

    /**
     * Only sizes above 1920*1080 = 2,073,600 pixels are stepped down, and the Camera2 preview is
     * restarted after the change.
     */
    public void changeFaceTrackingVideoSize() {
        CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        if (!(cameraSize.getWidth() * cameraSize.getHeight() > 1920 * 1080)) return;
        set1080pVideoSize(get1080pVideoSizeIndex(), true);
    }


    /**
     * Returns the index of 1920x1080 when it comes after the current size in the list. For
     * example, with [3840x2160, 2560x1440, 1920x1080] and the current size at 0, it returns 2. It
     * returns -1 when the current size is not listed, or when 1080p is missing and the current
     * size is larger. Every other case returns 0.
     */
    public int get1080pVideoSizeIndex() {//获取1080P分辨率
        List<CameraSize> videoSizes = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();
        CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        //遍历拿到当前的索引值
        int currentIndex = -1;
        for (int i = 0; i < videoSizes.size(); i++) {
            CameraSize size = videoSizes.get(i);
            if (videoSize.getWidth() == size.getWidth() &&
                    videoSize.getHeight() == size.getHeight()) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex == -1) {
            Log.e(TAG, "get1080pVideoSizeIndex: currentSize is not exist");
            return -1;
        }

        int videoSizeIndex = -1;
        for (int i = 0; i < videoSizes.size(); i++) {
            if (videoSizes.get(i).getWidth() == 1920 &&
                    videoSizes.get(i).getHeight() == 1080) {
                videoSizeIndex = i;
                break;
            }
        }
        // If 1080p is missing but the current size is not above 1080p, videoSizeIndex stays -1. It
        // is then never greater than currentIndex, so 0 is returned.
        if (videoSizeIndex == -1 && videoSize.getWidth() * videoSize.getHeight() > 1920 * 1080) {
            Log.e(TAG, "get1080pVideoSizeIndex: 1080P is not exist");
            return -1;
        }

        if (currentIndex < videoSizeIndex) {
            return videoSizeIndex;
        }

        return 0;
    }


    /**
     * Index 0 is the no-change result of get1080pVideoSizeIndex, so it returns at once. Index -1
     * picks the first size with both sides under 1920, which skips 1920x1080 itself because its
     * width is 1920. Any other value is used as a list index.
     */
    public void set1080pVideoSize(final int index, final boolean restart) {//设置1080P分辨率
        if (index == 0) return;
        List<CameraSize> videoSizes = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();
        CameraSize cameraSize = null;
        if (index == -1) {
            for (CameraSize size : videoSizes) {
                if (size.width >= 1920 || size.height >= 1920) {
                } else {
                    cameraSize = size;
                    break;
                }
            }
        } else {
            cameraSize = videoSizes.get(index);
        }
        if (cameraSize == null) return;
        setVideoSize(cameraSize);
        Log.d(TAG, "set1080pVideoSize: 111111111111111111111");

        if (restart) restartCamera2Preview();
    }

    /**
     * Shooting mode ids 1, 2, 6 and 7 size the GL surface from the picture size, and 3, 4 and 5
     * from the video size. Any other id, or a null size, leaves the surface unchanged.
     */
    public void changeSurfaceSize(int pageID) {
        CameraSize cameraSize = null;
        switch (pageID) {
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
                // Mode 4 uses the selected high-frame-rate size whenever such sizes exist. Only
                // its width and height are copied, so the high-range list is null.
                if (Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size() > 0) {//如果是大于30帧的几个高帧率的参数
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

    /**
     * Does nothing unless both the camera device and the preview session exist. It then closes the
     * session and the camera and posts RESTART_PREVIEW with a 1200 ms fallback; the session-close
     * callback brings this forward to 200 ms.
     */
    private void restartCamera2Preview() {
        if (M2Camera2.getInstance().getmCameraDevice() == null || M2Camera2.getInstance().getmPreviewSession() == null)
            return;

        M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                videoHandler.removeMessages(RESTART_PREVIEW);
                videoHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
            }
        });

        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            videoHandler.removeMessages(RESTART_PREVIEW);
            videoHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
        } else {
            M2Camera2.getInstance().closePreviewSession();
            M2Camera2.getInstance().closeCamera();
            mGLSurfaceView.clearDraw(true);

            videoHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 1200);//延时重启预览
        }
    }

    /**
     * With a beauty filter on, sizes whose width is above 1920 and whose height is above 1080 are
     * ignored without notice. For example, 3840x2160 is ignored while 2560x1080 still passes.
     */
    public void setVideoSize(CameraSize size) {
        if (CameraUtils.getInstance().isBeautyFilter()) { //有美颜
            if (size.getWidth() > 1920 && size.getHeight() > 1080) {
                return;
            }
        }
        M2Camera2.getInstance().setVideoSize(size);
    }

    private void startRecording(EncodeConfig encodeConfig) {
        Log.d(TAG, "startRecording: ");
        // The config must be set before recording is enabled, because the render starts encoding
        // with whatever config it holds.
        mGLSurfaceView.getCameraRender().setEncodeConfig(encodeConfig);
        mGLSurfaceView.getCameraRender().setRecordingEnabled(true, true, onHelperListener);
    }

    private void stopRecording(boolean isSave) {
        Log.d(TAG, "stopRecording: ");
        mGLSurfaceView.getCameraRender().setRecordingEnabled(false, isSave, onHelperListener);
    }

    /**
     * When no video resolution table or index string exists, the label is matched to a target
     * size: "4K" to 3840x2160, "1080P" to 1920x1080, "720P" to 1280x720, anything else to 720x480.
     * Otherwise the size comes from the resolution table. The fps range, camera size and GL
     * preview are then updated, and the preview session is restarted unless the flag is set.
     */
    public void formatResolution(String resolution, boolean cameraId_no_restart_cameraSession) {
        String resolution1 = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(3);

        Log.d(TAG, "formatResolution: videoIndex = " + resolution1 + " , resolution = " + resolution);
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
            resolution1 = Atom2Account.getInstance().userInfo.cameraParameter.replaceVideoResolutions(resolution1);
        }

        Atom2CameraResolutions resolutions = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraResolutions_video();

        CameraSize cameraSize = null;
        if (resolutions == null || TextUtils.isEmpty(resolution1)) {
            // The resolution passed in wins. The stored index string is used only when the passed
            // value is empty.
            String res = TextUtils.isEmpty(resolution) ? resolution1 : resolution;
            List<CameraSize> list = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSizes();
            Log.d(TAG, "formatResolution: list.size() = " + list.size());
            if (list.size() < 1) return;
            Size size;
            if (res.contains("4K")) {
                size = new Size(3840, 2160);
            } else if (res.contains("1080P")) {
                size = new Size(1920, 1080);
            } else if (res.contains("720P")) {
                size = new Size(1280, 720);
            } else {
                size = new Size(720, 480);
            }
            Log.d(TAG, "formatResolution: destSize = " + size);

            // Matching falls through four passes: an exact size; then the same height with at
            // least the target width (1080P would accept 2560x1080); then the first size whose
            // area is not larger than the target's; and finally the last list entry.
            for (CameraSize c : list) {
                if (c.getWidth() == size.getWidth() && c.getHeight() == size.getHeight()) {
                    cameraSize = c;
                    break;
                }
            }

            if (cameraSize == null) {
                for (CameraSize c : list) {
                    if (c.getWidth() >= size.getWidth() && c.getHeight() == size.getHeight()) {
                        cameraSize = c;
                        break;
                    }
                }
            }

            if (cameraSize == null) {
                for (CameraSize c : list) {
                    if (c.getWidth() * c.getHeight() <= size.getWidth() * size.getHeight()) {
                        cameraSize = c;
                        break;
                    }
                }
            }

            if (cameraSize == null) cameraSize = list.get(list.size() - 1);
        } else {
            Log.d(TAG, "formatResolution: 1111111111111");
            cameraSize = resolutions.getCameraSize1(resolution1);
        }

        Log.d(TAG, "formatResolution: cameraSize = " + cameraSize);
        if (cameraSize == null) {
            Log.e(TAG, "formatResolution: cameraSize = " + cameraSize);
            return;
        }
        Log.d(TAG, "formatResolution: resolution = " + resolution);
        Log.d(TAG, "formatResolution: cameraSize = " + cameraSize.toString());
        // The fps range is locked to a single value, so a size configured for 60 fps gives [60,
        // 60].
        int[] fps = new int[]{cameraSize.getConfigVideoFps(), cameraSize.getConfigVideoFps()};
        Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(fps);
        M2Camera2.getInstance().setVideoSize(cameraSize);
        mGLSurfaceView.setPreviewSize(cameraSize, mControlView);
        M2Camera2.getInstance().setVideoSize(cameraSize);

        // With the flag set, the new size is stored and the surface resized, but the preview
        // session is left running.
        if (cameraId_no_restart_cameraSession) return;

        M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                videoHandler.removeMessages(START_PREVIEW);
                videoHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
            }
        });

        // Same pattern as the other restarts: 200 ms when there is no session, otherwise close it
        // and post a 1000 ms fallback that the close callback brings forward to 200 ms.
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            videoHandler.removeMessages(START_PREVIEW);
            videoHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
        } else {
            M2Camera2.getInstance().closePreviewSession();
            mGLSurfaceView.clearDraw(true);
            videoHandler.sendEmptyMessageDelayed(START_PREVIEW, 1000);
        }
    }

    /**
     * Reapplies the resolution label saved in the shooting-mode parameters and always restarts the
     * preview session.
     */
    public void resetSaveResolution() {//对之前的分辨率进行还原
        int preModelID = Atom2Account.getInstance().userInfo.preModelID;
        formatResolution(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution, false);
    }

    public int getRecorderStatus() {
        return currentRecorderStatue;
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    /**
     * Passed to every EncodeConfig built in startRecorder. When the GL encoder finishes, the state
     * returns to idle even without a call to stopRecorder.
     */
    private class MyCameraEncoderCoreListener implements CameraEncoderCore.CameraEncoerCoreListener {

        @Override
        public void onCameraEncoerCompleted() {
            Log.d(TAG, "onCameraEncoerCompleted: ");
            currentRecorderStatue = is_Init_Recorder_Statu;
        }

        @Override
        public void onCameraEncoerFrame() {

        }
    }
}
