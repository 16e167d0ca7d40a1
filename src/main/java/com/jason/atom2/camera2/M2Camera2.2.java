package com.jason.atom2.camera2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.media.MediaActionSound;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import com.jason.atom2.utils.BottomMenuPictureUtils;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import java.util.ArrayList;
import java.util.Objects;

public class M2Camera2 {
    private static M2Camera2 m2Camera2;
    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
    private long take_prepare_time = -1;
    //当前ISO值
    private Integer currentISO = null;
    //当前曝光补偿值
    private Integer currentEV = null;
    //当前曝光时间值
    private Long currentExposureTime = null;
    //当前对焦距离值
    private Float currentDistance = null;

    private boolean isDistortionMode = false;
    private Integer distortion_mode = 0;
    private CameraCharacteristics.Key<Rect> currentRectSize = CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE;

    private Integer capture_result_ae;
    private boolean isCameraConfig = false;

    private SurfaceTexture mSurfaceTexture;

    private DngCreator dngCreator;


    /**
     * Raw capture is assumed outside video mode, unless the stored raw size has a zero width or
     * height. Any exception is only logged, and preHasRawImage keeps whatever value it had when
     * the exception happened.
     */
    public M2Camera2() {
        try {
            //视屏模式
            boolean isVideoMode = Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode;
            preHasRawImage = !isVideoMode;
            if (!isVideoMode) {
                //获取RAW图片尺寸，如果获取到了。说明该设备支持RAW图片格式
                CameraSize rawPictureSize = Atom2Account.getInstance().userInfo.camera2Parameters.getRawPictureSize();
                if (rawPictureSize.getWidth() == 0 || rawPictureSize.getHeight() == 0) {
                    preHasRawImage = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates the single shared instance on first use.
     */
    public static M2Camera2 getInstance() {
        if (m2Camera2 == null) {
            synchronized (M2Camera2.class) {
                if (m2Camera2 == null) {
                    m2Camera2 = new M2Camera2();
                }
            }
        }
        return m2Camera2;
    }

    private CameraManager mCameraManager;

    private CameraDevice mCameraDevice;

    private CameraCharacteristics mCameraCharacteristics;

    private CameraCaptureSession mPreviewSession;

    private onFaceFoundListener mOnFaceFoundListener;
    private DelayImageFormatConfigListener delayImageFormatConfigListener;
    private OnStartPreviewListener onStartPreviewListener;

    private Context mContext;

    private Activity mActivity;

    /**
     * Every registered listener is told the new state; entries without a listener are skipped.
     */
    public void setCameraConfig(boolean config) {
        this.isCameraConfig = config;
        for (CameraConfigInfo configInfo : cameraConfigInfos) {
            if (configInfo.getConfigListener() != null) {
                configInfo.getConfigListener().onConfig(isCameraConfig);
            }
        }
    }

    /**
     * Must be called before permission checks or camera access, since both mContext and
     * mCameraManager are set only here.
     */
    public void setContext(Context context) {
        this.mContext = context;
        this.mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    }


    /**
     * Returns true for an empty array. It stops at the first permission not granted.
     */
    private boolean hasPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(mContext, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests permissions necessary for recording video.
     */
    private void requestVideoPermissions() {
        String[] videoPermissions = VIDEO_PERMISSIONS;
        // The request, with code 1, is made only when no permission needs a rationale shown first;
        // otherwise nothing is requested here.
        if (!shouldShowRequestPermissionRationale(videoPermissions)) {
            ActivityCompat.requestPermissions(mActivity, videoPermissions, 1);
        }
    }

    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                return true;
            }
        }
        return false;
    }

    private CameraCaptureSession.CaptureCallback mSessionCaptureStatusCallback = new CameraCaptureSession.CaptureCallback() {
        private Integer ae_state;
        private Integer afState;
        //对焦锁定结束的两种 AF 状态
        private Integer focusState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        private Integer notFocusState = CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
        private Integer tempState;

        /**
         * 输出中间流程
         */
        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
            process(partialResult, false);
        }

        /**
         * 输出结果
         */
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            try {
                // Sensor ISO and exposure time are tracked only when the device supports turning
                // AE off. Otherwise both stay null and are shown as "AUTO".
                if (Atom2Account.getInstance().userInfo.camera2Parameters.isSupportAEModeOff()) {
                    Integer ae_iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
                    if (!Objects.equals(currentISO, ae_iso)) {
                        currentISO = ae_iso;
                    }
                    Long ae_exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    if (!Objects.equals(currentExposureTime, ae_exposure)) {
                        currentExposureTime = ae_exposure;
                    }
                }


                // The listener hears only about changes to the focus distance, and never about a
                // null distance.
                Float foucs_distance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);

                if (!Objects.equals(currentDistance, foucs_distance)) {

                    currentDistance = foucs_distance;

                    if (onStartPreviewListener != null) {
                        if (currentDistance != null) {
                            onStartPreviewListener.focusingChange(currentDistance);
                        }
                    }
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Integer mode = result.get(CaptureResult.DISTORTION_CORRECTION_MODE);
                    if (!Objects.equals(distortion_mode, mode)) {
                        distortion_mode = mode;
                        Log.d("M2CAMERA2", "onCaptureCompleted: DISTORTION_CORRECTION_MODE = " + distortion_mode);
                        if (distortion_mode != null) {
                            int ddistortion_mode = distortion_mode;
                            // This block only ever switches to the pre-correction active array. It
                            // does not switch back if the mode changes again later.
                            if (ddistortion_mode == CaptureResult.DISTORTION_CORRECTION_MODE_OFF) {
                                currentRectSize = CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE;
                                isDistortionMode = true;
                            }
                        }
                    }
                }

                // Built once, from the first completed result that arrives after the
                // characteristics are set.
                if (dngCreator == null && mCameraCharacteristics != null) {
                    dngCreator = new DngCreator(mCameraCharacteristics, result);
                }

                process(result, true);


                if (BottomMenuPictureUtils.getInstance().isAutoFocus()) {
                    BottomMenuPictureUtils.getInstance().setAutoFocus(false);
                }
                if (mOnFaceFoundListener != null) {
                    Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
                    // Faces are reported on every frame that has them. When they disappear, the
                    // empty array is reported only once; hasNoFace starts true, so nothing is
                    // reported before the first face. A null face array is ignored.
                    if (faces != null && faces.length > 0) {
                        mOnFaceFoundListener.onFace(faces);
                        hasNoFace = false;
                    } else {
                        if (faces != null && !hasNoFace) {
                            mOnFaceFoundListener.onFace(faces);
                            hasNoFace = true;
                        }
                    }

                }

                if (isCaptureFail) {
                    isCaptureFail = false;
                }

                // The first completed result marks the camera as configured and notifies the
                // listeners once.
                if (!isCameraConfig) {
                    setCameraConfig(true);
                }

                currentEV = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);

                String exposureStr = null;

                // The zero check avoids a division by zero below.
                if (currentExposureTime != null && currentExposureTime != 0) {

                    if (1000000000L / currentExposureTime > 0) {
                        // Exposure is in nanoseconds, so 10,000,000 ns (10 ms) gives "1/100".
                        // Integer division drops the remainder, so 3,000,000 ns gives "1/333".
                        exposureStr = "1/" + 1000000000L / currentExposureTime;
                    } else {
                        exposureStr = "" + 1000000000L / currentExposureTime;
                    }

                }

                if (onStartPreviewListener != null) {
                    String iso = currentISO == null ? "AUTO" : currentISO + "";
                    String sEv = currentEV + "";
                    onStartPreviewListener.camaraParamterChange(iso, exposureStr == null ? "AUTO" : exposureStr, sEv);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // mState: 0 预览, 1 等待对焦锁定, 2 等待 AE 预捕获, 3 等待 AE 预捕获结束, 4 开始拍照
        private void process(CaptureResult result, boolean isTotal) {
            // capture_result_ae mirrors the latest AE state and becomes null when the result lacks
            // one.
            ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
            if (ae_state == null) {
                capture_result_ae = null;
            } else if (!ae_state.equals(capture_result_ae)) {
                capture_result_ae = ae_state;
            }

            switch (mState) {
                case 0: {
                    // Reset on every preview frame, so each capture's waits start from a fresh
                    // timer.
                    take_prepare_time = -1;
                    break;
                }
                case 1: {
                    Log.d("M2CAMERA2", "process: STATE_WAITING_LOCK");
                    afState = result.get(isTotal ? CaptureResult.CONTROL_AF_STATE : CaptureResult.CONTROL_AF_STATE);
                    // Without an AF state, the capture goes ahead once 1000 ms have passed since
                    // the first frame that waited.
                    if (afState == null) {
                        //关闭自动对焦  afState 可能会为null
                        if (take_prepare_time == -1) {
                            take_prepare_time = System.currentTimeMillis();
                        } else {
                            if (System.currentTimeMillis() - take_prepare_time > 1000) {
                                // mState is set to 4 before takePicture so later frames, which
                                // fall to default, cannot start a second capture.
                                mState = 4;
                                takePicture(1, true, -1);
                            }
                        }
                    } else if (Objects.equals(focusState, afState) || Objects.equals(notFocusState, afState) || (take_prepare_time != -1 && System.currentTimeMillis() - take_prepare_time > 1000)) {
                        ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
                        tempState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
                        // A missing or converged AE state needs no precapture, so the picture is
                        // taken at once.
                        if (ae_state == null || Objects.equals(ae_state, tempState)) {
                            mState = 4;
                            takePicture(1, true, -1);
                        } else {
                            runPrecaptureSequence();
                            // The timer is kept if already running, so the 1000 ms limit counts
                            // from the first waiting frame.
                            if (take_prepare_time == -1) {
                                take_prepare_time = System.currentTimeMillis();
                            }
                        }

                    } else {
                        if (take_prepare_time == -1) {
                            take_prepare_time = System.currentTimeMillis();
                        }
                    }
                    break;
                }
                case 2: {
                    Log.d("M2CAMERA2", "process: STATE_WAITING_PRECAPTURE");
                    ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
                    tempState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
                    // A missing AE state is treated like PRECAPTURE. The timer restarts here so
                    // the next state gets its own 500 ms.
                    if (ae_state == null || Objects.equals(ae_state, tempState)) {
                        mState = 3;
                        take_prepare_time = System.currentTimeMillis();
                    } else {
                        // This timeout applies only if a timer was already started; with -1 it
                        // waits for the AE state.
                        if (take_prepare_time != -1 && System.currentTimeMillis() - take_prepare_time > 500) {
                            mState = 3;
                            take_prepare_time = System.currentTimeMillis();
                        }
                    }
                    break;
                }
                case 3: {
                    Log.d("M2CAMERA2", "process: STATE_WAITING_NON_PRECAPTURE");
                    ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
                    tempState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
                    // Any AE state other than PRECAPTURE, or none, ends the wait. After 500 ms the
                    // capture is taken anyway.
                    if (ae_state == null || !Objects.equals(ae_state, tempState)) {
                        mState = 4;
                        take_prepare_time = -1;
                        takePicture(1, true, -1);
                    } else {
                        if (take_prepare_time != -1 && System.currentTimeMillis() - take_prepare_time > 500) {
                            Log.d("M2CAMERA2", "process:   CONTROL_AE_STATE_PRECAPTURE  time out  ");
                            mState = 4;
                            take_prepare_time = -1;
                            takePicture(1, true, -1);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }


        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            // A finished capture sequence clears the error count.
            if (errorCount > 0) {
                errorCount = 0;
            }
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);

            Log.e("M2CAMERA2", "onCaptureFailed: --------- ");
            captureFailed(failure.getReason());
        }
    };
    /**
     * True until a face is seen, so the first frame without faces does not trigger an empty
     * report.
     */
    private boolean hasNoFace = true;
    /**
     * 4 means a capture has been started; process ignores it.
     */
    private int mState = 0;

    private int errorCount = 0;
    private boolean isCaptureFail = false;
    private ArrayList<CameraConfigInfo> cameraConfigInfos = new ArrayList<>();

    private CameraCaptureSession.StateCallback mSessionStatusCallback = new CameraCaptureSession.StateCallback() {

        private int configureFailedCount = 0;

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // Drops a session configured after the device was cleared.
            if (mCameraDevice == null) {
                return;
            }
            mPreviewSession = session;
            Log.d("M2CAMERA2", "onConfigured  :  " + session.isReprocessable());
            Log.d("M2CAMERA2", "mSessionStatusCallback --- onConfigured updatePreview:---");
            // Returns to the preview state before the repeating preview request starts.
            mState = 0;
            updatePreview();
            configureFailedCount = 0;
            if (delayImageFormatConfigListener != null) {
                delayImageFormatConfigListener.configEnd();
            }

        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Log.e("M2CAMERA2", "mSessionStatusCallback --- onConfigureFailed");
            // The counter lives in this callback object and is cleared on success. That allows two
            // reopen attempts, at counts 1 and 2, before giving up.
            configureFailedCount++;
            if (configureFailedCount < 3) {
                try {
                    openCamera(mSurfaceTexture, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            super.onClosed(session);
            Log.d("M2CAMERA2", "mSessionStatusCallback --- onClosed");
            closeSessionCallback();
        }

        @Override
        public void onActive(@NonNull CameraCaptureSession session) {
            super.onActive(session);
            Log.d("M2CAMERA2", "mSessionStatusCallback --- onActive");
        }

        @Override
        public void onReady(@NonNull CameraCaptureSession session) {
            super.onReady(session);
            Log.d("M2CAMERA2", "mSessionStatusCallback --- onReady");
        }

        @Override
        public void onSurfacePrepared(@NonNull CameraCaptureSession session, @NonNull Surface surface) {
            super.onSurfacePrepared(session, surface);
            Log.d("M2CAMERA2", "mSessionStatusCallback --- onSurfacePrepared");
        }
    };

    private final MediaActionSound media_action_sound = new MediaActionSound();
    private boolean preHasRawImage;

    private class CameraConfigInfo {
        private String Tag;
        private CameraConfigListener configListener;

        CameraConfigInfo(String Tag, CameraConfigListener listener) {
            this.Tag = Tag;
            this.configListener = listener;
        }

        void setTag(String Tag) {
            this.Tag = Tag;
        }

        void setConfigListener(CameraConfigListener configListener) {
            this.configListener = configListener;
        }

        CameraConfigListener getConfigListener() {
            return configListener;
        }

        String getTag() {
            return Tag;
        }
    }

}
