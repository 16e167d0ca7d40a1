package com.jason.atom2.camera2;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import com.jason.atom2.utils.CameraParametersUtils;
import com.jason.atom2.utils.CameraUtils;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.jason.common.model.common.CameraVideoSize;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera2 preview controller. Starts and refreshes the preview session,
 * configures autofocus and metering on touch, and manages the image readers
 * and recorder used during preview.
 */
public class M2Camera2 {

    private CameraDevice mCameraDevice;
    private CameraCharacteristics mCameraCharacteristics;
    private CameraManager mCameraManager ;
    private CameraCaptureSession mPreviewSession;
    private CaptureRequest.Builder mPreviewBuilder;
    private SurfaceTexture mSurfaceTexture ;
    private Surface mSurface;
    private CaptureRequest mPreviewRequest;
    private Integer mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL;
    private ImageReader mImageReader;
    private ImageReader yuvImageReader;
    private ImageReader rawImageReader;
    private Handler mBackgroundHandler;
    private boolean isCameraConfig = false;
    private String cameraId;
    private int currentId;
    private boolean isRecorderInfoError;
    private boolean isShowFace;
    private boolean isHighSpeedSession = false;
    private boolean isAddImageSurface = false;
    private boolean isAddRawImageSurface = false;
    private boolean isDistortionMode = false;
    private boolean isStartDelay = false;


    /**
     * This is a 1x1 placeholder until focusOnTouch reads the sensor's active array size.
     */
    private Rect mActiveArraySize = new Rect(0, 0, 1, 1);
    private Camera2Recorder mCamera2_recorder;

    private boolean isRecordering = false;
    /**
     * This records whether the currently opened session was built with a raw reader output.
     * startPreview compares it against rawImageReader to decide whether to reopen the camera.
     */
    private boolean preHasRawImage;

    /**
     * startPreview only creates the session; the request itself is issued later through
     * updatePreview. It may instead close and reopen the camera and return early, and any
     * exception is only logged.
     */
    public void startPreview() {
        Log.d("M2CAMERA2", "mCameraDevice1 : " + mCameraDevice + " , " + isCameraConfig);
        if (null == mCameraDevice) {
            return;
        }
        try {
            currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
            setCameraConfig(false);
            CameraSize pictureSize  = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
            CameraSize previewSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize();
            CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            if (previewSize != null && previewSize.getWidth() != 0 && previewSize.getHeight() != 0) {
                Log.d("M2CAMERA2", "startPreview: " + pictureSize.toString() + " , " + previewSize.toString() + " , " + videoSize.toString());
                mSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }


            if (Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode && !isDelay()) {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            } else {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            }

            initYuvImage(videoSize);

            int[] rangeFps = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange();
            boolean isVideoMode = Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode;
            if (rangeFps != null) {
                Log.d("M2CAMERA2", "startPreview: ---------------------------- " + rangeFps[0] + " , " + rangeFps[1] + " , " + isVideoMode);
            }
            boolean isSetFps = false;
            // Higher frame ranges are applied only in plain video mode. rangeFps must hold at
            // least two entries, lower bound first.
            if (null != rangeFps && rangeFps[1] > 30 && isVideoMode && !isDelay()) {
                Range<Integer> fps_range = new Range<>(rangeFps[0], rangeFps[1]);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps_range);
                isSetFps = true;
            }
            List<Surface> surfaces = new ArrayList<>();
            mSurface = new Surface(mSurfaceTexture);
            surfaces.add(mSurface);

            Log.d("M2CAMERA2", "startPreview: isYuvPicture() = " + Atom2Account.getInstance().userInfo.camera2Parameters.isYuvPicture());
            initImageReader(pictureSize.getWidth(), pictureSize.getHeight());

            Log.d("M2CAMERA2", "startPreview: preHasRawImage = " + preHasRawImage + " , rawImageReader = " + rawImageReader + " , yuvImageReader = " + yuvImageReader);
            if (!Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode) {
                // Session outputs are fixed when the session is created, so a change in whether a
                // raw reader exists means the camera is closed and reopened. The flag is toggled
                // first so the reopened session matches, and this call then returns without
                // creating a session.
                if (Atom2Account.getInstance().userInfo.preModelID != 4 &&
                        ((!preHasRawImage && rawImageReader != null) ||
                                (preHasRawImage && rawImageReader == null))) {
                    preHasRawImage = ! preHasRawImage;
                    closeCamera();
                    openCamera(mSurfaceTexture, 0,0);
                    return;
                }
                if (null != mCamera2_recorder) {
                    mCamera2_recorder.resetRecord();
                    mCamera2_recorder.release();
                }
                Log.d("M2CAMERA2", "startPreview: cameraId = " + cameraId);
                if (Atom2Account.getInstance().userInfo.currentShootingModel == 2 && cameraId != null && ! cameraId.equals("1")) {
                    isAddImageSurface = false;
                    isAddRawImageSurface = false;
                    Log.d("M2CAMERA2", "startPreview: 11111 cameraId = " + cameraId + " , rawImageReader = " + rawImageReader);
                    surfaces.add(mImageReader.getSurface());
                    isAddImageSurface = true;
                    if (rawImageReader != null) {
                        surfaces.add(rawImageReader.getSurface());
                        isAddRawImageSurface = true;
                    }
                } else {
                    surfaces.add(mImageReader.getSurface());
                    isAddImageSurface = true;
                    isAddRawImageSurface = false;
                }
                initAFMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                if (isDelay()) {
                    // Delay sessions carry no raw output, so a session opened with raw is reopened
                    // without it before continuing.
                    if (preHasRawImage) {
                        preHasRawImage = false;
                        closeCamera();
                        openCamera(mSurfaceTexture, 0,0);
                        return;
                    }
                    CameraSize camera2_ordianrySize = CameraUtils.getInstance().getOrdianrySize();
                    if (camera2_ordianrySize.getWidth() != 0 && camera2_ordianrySize.getHeight() != 0) {
                        initImageReader(camera2_ordianrySize.getWidth(), camera2_ordianrySize.getHeight());
                    }
                    if (null != mCamera2_recorder) {
                        mCamera2_recorder.resetRecord();
                        mCamera2_recorder.release();
                    }
                    // On API 26 and later, delay mode delivers frames through the YUV reader.
                    // Earlier versions use the picture reader instead.
                    if (Build.VERSION.SDK_INT >= 26) {
                        surfaces.add(yuvImageReader.getSurface());
                    } else {
                        surfaces.add(mImageReader.getSurface());
                    }
                    isAddImageSurface = true;
                    isAddRawImageSurface = false;
                    initAFMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                } else {
                    // Recording sessions carry no raw output either, so a session opened with raw
                    // is reopened first.
                    if (preHasRawImage) {
                        preHasRawImage = false;
                        closeCamera();
                        openCamera(mSurfaceTexture, 0,0);
                        return;
                    }
                    Log.d("M2CAMERA2", "startPreview:  mCamera2_recorder =  " + mCamera2_recorder);
                    if (null != mCamera2_recorder) {
                        mCamera2_recorder.release();
                    }
                    // The picture readers are closed because the recording session lists only the
                    // preview and recorder surfaces.
                    if (null != mImageReader) {
                        mImageReader.close();
                        mImageReader = null;
                    }
                    if (null != rawImageReader) {
                        rawImageReader.close();
                        rawImageReader = null;
                    }

                    CameraUtils.getInstance().saveMediaPath(true, 0, SnoppaApp.getContext());

                    mCamera2_recorder = new Camera2Recorder(myInfoListener);

                    // The recorder surface joins the session only when a frame rate above 30 was
                    // applied. Otherwise the recorder is created here, but no session output feeds
                    // it.
                    if (isSetFps) {
                        mCamera2_recorder.initRecorder(videoSize, CameraUtils.getInstance().getCurrentPath());
                        CameraUtils.getInstance().addInitRecorderVector();
                        Surface recordSurface = mCamera2_recorder.getSurface();
                        surfaces.add(recordSurface);
                        // The record target is added to the builder once, here. updatePreview adds
                        // only the preview surface and the YUV reader.
                        mPreviewBuilder.addTarget(recordSurface);
                    }

                    isAddImageSurface = false;
                    isAddRawImageSurface = false;
                    initAFMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                }
            }

            if (Atom2Account.getInstance().userInfo.currentShootingModel == 3 && Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                if (yuvImageReader != null) {
                    surfaces.add(yuvImageReader.getSurface());
                }
            }

            CameraVideoSize camera2_highVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            CameraSize camera2_videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            Log.d("M2CAMERA2", "startPreview: isAddImageSurface = " + isAddImageSurface + " , isAddRawImageSurface = " + isAddRawImageSurface + " , currentId = " + Atom2Account.getInstance().userInfo.currentShootingModel + " , " +surfaces.size());

            // This check must stay identical to the one in updatePreview. That method casts
            // mPreviewSession to a constrained high-speed session on the same condition, and the
            // cast fails if the two checks disagree.
            if (isVideoMode && (((currentId == 4 && camera2_highVideoSize.isSupporedMaxFps(rangeFps)) || camera2_videoSize.getConfigVideoFps() > 30))) {
                mCameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = true;
            } else {
                mCameraDevice.createCaptureSession(surfaces, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = false;
            }

            Log.d("M2CAMERA2", "startPreview: isHighSpeedSession = " + isHighSpeedSession);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mode is stored only if the device lists it as available; otherwise the stored focus mode
     * is left unchanged. The builder itself is not touched here.
     */
    private void initAFMode(int mode) {
        if (mCameraCharacteristics == null) {
            return;
        }
        int [] availableModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (availableModes == null) {
            return;
        }

        for (int item : availableModes ) {
            if (item == mode) {
                Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(mode);
                break;
            }
        }
    }

    /**
     * The preview is refreshed only while delay mode is active.
     */
    public void setStartDelay(boolean isStartDelay) {
        this.isStartDelay = isStartDelay;

        int currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
        if (isDelay()) {
            updatePreview();
        }
    }

    /**
     * This rebuilds and reissues the repeating request for the current session. The config flag is
     * set back to true in finally, even when issuing the request fails.
     */
    private void updatePreview() {
        if (null == mCameraDevice) {
            return;
        }
        try {
            mPreviewBuilder = CameraParametersUtils.getIntance().getBuilder(mCameraCharacteristics, mPreviewBuilder);

            currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
            int[] rangeFps = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange();
            Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize().getMaxHighSpeedVideoFps();
            boolean isVideoMode = Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode;
            if (null != rangeFps && ((isRecordering || rangeFps[1] > 30) && isVideoMode && !isDelay())) {
                Log.d("M2CAMERA2", "updatePreview: " + rangeFps[0] + " , " + rangeFps[1]);
                // The range is pinned to its upper bound, e.g. {30, 120} becomes [120, 120]. This
                // differs from startPreview, which sets the range as given.
                Range<Integer> fps_range = new Range<>(rangeFps[1], rangeFps[1]);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps_range);

            }

            mPreviewBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, isShowFace?mFaceDetectMode: CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);

            // Crop is applied only for a positive zoom. A null rect from the helper leaves the
            // previous crop region in the builder.
            if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom() > 0) {
                float zoom = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom();
                float newZoom = zoom;
                Rect newRect = null;
                try {
                    newRect = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(mCameraManager.getCameraCharacteristics(cameraId), newZoom, isDistortionMode);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (newRect != null) {
                    mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, newRect);
                }
            }
            if (mSurface != null) {
                mPreviewBuilder.addTarget(mSurface);
            }

            Log.d("M2CAMERA2", "updatePreview: " + isDelay() + " , isStartDelay = " + isStartDelay);
            // Outside a started delay, both capture readers are removed from the repeating
            // request. They then receive frames only from explicit captures, not from every
            // preview frame.
            if (isDelay() && isStartDelay) {
                if (Build.VERSION.SDK_INT >= 26) {
                    if (yuvImageReader != null) {
                        mPreviewBuilder.addTarget(yuvImageReader.getSurface());
                    }
                }
            } else {
                if (mImageReader != null) {
                    mPreviewBuilder.removeTarget(mImageReader.getSurface());
                }

                if (yuvImageReader != null) {
                    mPreviewBuilder.removeTarget(yuvImageReader.getSurface());
                }
            }

            // This runs after the removals above, so tracking mode keeps the YUV reader as a
            // repeating target even though it was just removed.
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 3 && Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                if (yuvImageReader != null) {
                    mPreviewBuilder.addTarget(yuvImageReader.getSurface());
                }
            }

            Log.d("M2CAMERA2", "updatePreview: ae = " + mPreviewBuilder.get(CaptureRequest.CONTROL_AE_MODE) + " , af = " + mPreviewBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            mPreviewRequest = mPreviewBuilder.build();
            CameraVideoSize camera2_highVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            CameraSize camera2_videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            Log.e("M2CAMERA2", "updatePreview: " + camera2_highVideoSize.toString() );
            Log.e("M2CAMERA2", "updatePreview:----- " + camera2_highVideoSize.isSupporedMaxFps(rangeFps) + " , " + mPreviewSession +  " , " + isCameraConfig + " , " + Atom2Account.getInstance().userInfo.currentShootingModel);
            // Same decision as in startPreview, so the request matches the kind of session created there
            if (((currentId == 4 && camera2_highVideoSize.isSupporedMaxFps(rangeFps)) || camera2_videoSize.getConfigVideoFps() > 30) && isVideoMode) {
                Log.d("M2CAMERA2", "updatePreview:--1111--- ");
                // The cast is valid only because startPreview used the same condition to create a
                // constrained high-speed session.
                CameraConstrainedHighSpeedCaptureSession session = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                session.setRepeatingBurst(session.createHighSpeedRequestList(mPreviewRequest), mSessionCaptureStatusCallback, mBackgroundHandler);
            } else {
                Log.d("M2CAMERA2", "updatePreview:--2222--- ");
                mPreviewSession.setRepeatingRequest(mPreviewRequest, mSessionCaptureStatusCallback, mBackgroundHandler);
            }
            formatFlashStatus(mPreviewBuilder);

            isRecorderInfoError = false;
        } catch (Exception e) {
            Log.e("M2CAMERA2", "updatePreview: ---------------------------------------------");
            e.printStackTrace();
        } finally {
            setCameraConfig(true);
        }
    }

    /**
     * Returns false when the camera, session, builder or characteristics are missing, when the
     * preview size is unknown, or when a request fails. A null listener falls back to the session
     * callback and skips the explicit trigger capture.
     */
    public boolean focusOnTouch(float x, float y, int width, int height, CameraCaptureSession.CaptureCallback listener) {
        Log.d("M2CAMERA2", "focusOnTouch: isCameraConfig = " + isCameraConfig);
        if (null == mCameraDevice || mPreviewSession == null || mPreviewBuilder == null || mCameraCharacteristics == null) {
            return false;
        }

        CameraCaptureSession.CaptureCallback captureCallback = listener;
        if (listener == null) {
            captureCallback = mSessionCaptureStatusCallback;
        }
        Log.d("M2CAMERA2", "focusOnTouch: ");
        int rotation = getCameraDisplayRotation(Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId());

        // This is the one area the sensor is looking at
        mActiveArraySize = mCameraCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        CameraSize previewSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize();

        if (previewSize != null && previewSize.getWidth() != 0 && previewSize.getHeight() != 0) {
            // request is the shared preview builder, not a copy. The AF/AE regions and the AUTO
            // focus mode set below stay in every later request built from it, including those
            // built in updatePreview.
            CaptureRequest.Builder request = mPreviewBuilder;
            // This request is built only to read the crop region that is currently applied.
            CaptureRequest previewRequest = request.build();

            double tapX = (double) x;
            double tapY = (double) y;
            // 预览图像的宽高可能跟view的宽高不一样，按比例缩放
            int previewWidth = previewSize.width;
            int previewHeight = previewSize.height;
            // For 90 and 270 degrees the preview axes are swapped to match the view's orientation.
            if (90 == rotation || 270 == rotation) {
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;
            }
            double viewRatio;
            double offsetX = 0.0;
            double offsetY = 0.0;
            // The preview is scaled to cover the view, so the larger of the two scale factors is
            // chosen and the part of the preview cut off on one axis becomes an offset. Example: a
            // rotated preview of 1080x1920 in a 1080x2400 view gives viewRatio 2400/1920 = 1.25
            // and offsetX (1080 - 1080/1.25)/2 = 108, so a tap at x = 0 lands at preview x 108.
            if (previewHeight * width > previewWidth * height) {
                viewRatio = (double) width * 1.0d / previewWidth;
                offsetY = (previewHeight - height / viewRatio) / 2;
            } else {
                viewRatio = (double) height * 1.0d / previewHeight;
                offsetX = (previewWidth - width / viewRatio) / 2;
            }
            tapX = tapX / viewRatio + offsetX;
            tapY = tapY / viewRatio + offsetY;

            // 计算tap区域在画面中的实际位置
            if (90 == rotation) {
                double tmp = previewSize.height - tapX;
                tapX = tapY;
                tapY = tmp;
            } else if (270 == rotation) {
                double tmp = previewSize.width - tapY;
                tapY = tapX;
                tapX = tmp;
            }

            // 计算映射后区域坐标
            Rect cropRect = previewRequest.get(CaptureRequest.SCALER_CROP_REGION);
            // With no crop region set, the whole active array is used, i.e. no zoom.
            if (null == cropRect) {
                Log.e("M2CAMERA2", "can't get crop region");
                cropRect = mActiveArraySize;
            }
            int displayWidth = cropRect.width();
            int displayHeight = cropRect.height();
            double cropRatio;
            double cropOffsetX = 0.0;
            double cropOffsetY = 0.0;

            // This time the smaller scale factor is chosen, so the preview fits inside the crop
            // region and is centred in it. Example: crop 4000x3000 and preview 1920x1080 give
            // cropRatio 4000/1920 ≈ 2.083 and cropOffsetY (3000 - 1080*2.083)/2 ≈ 375.
            if (previewSize.height * displayWidth > previewSize.width * displayHeight) {
                cropRatio = (double) displayHeight * 1.0d / previewSize.height;
                cropOffsetX = (displayWidth - previewSize.width * cropRatio) / 2;
            } else {
                cropRatio = (double) displayWidth * 1.0d / previewSize.width;
                cropOffsetY = (displayHeight - previewSize.height * cropRatio) / 2;
            }
            // The crop offset is added so the point is in active-array coordinates, which is what
            // metering regions use.
            double sensorScaleX = tapX * cropRatio + cropOffsetX + cropRect.left;
            double sensorScaleY = tapY * cropRatio + cropOffsetY + cropRect.top;

            Integer currentMode = request.get(CaptureRequest.CONTROL_AF_MODE);

            // Metering area of 20% of the crop region around the tap point
            Rect focusRect = new Rect();
            // Each edge sits 10% of the crop size from the tap, giving an area 20% wide and high.
            // Example: crop width 4000 and tap x 2000 give left 1600 and right 2400, each clamped
            // to 0..crop width.
            focusRect.left = clamp((int) (sensorScaleX - cropRect.width() * 0.1), 0, cropRect.width());
            focusRect.right = clamp((int) (sensorScaleX + cropRect.width() * 0.1), 0, cropRect.width());
            focusRect.top = clamp((int) (sensorScaleY - cropRect.height() * 0.1), 0, cropRect.height());
            focusRect.bottom = clamp((int) (sensorScaleY + 0.1 * cropRect.height()), 0, cropRect.height());
            // Keep the area at least one pixel wide and high
            if (focusRect.left == focusRect.right && focusRect.right < cropRect.width()) {
                focusRect.right = focusRect.left + 1;
            } else if (focusRect.left == focusRect.right) {
                focusRect.left = focusRect.right - 1;
            }
            if (focusRect.top == focusRect.bottom && focusRect.bottom < cropRect.height()) {
                focusRect.bottom = focusRect.top + 1;
            } else if (focusRect.top == focusRect.bottom) {
                focusRect.top = focusRect.bottom - 1;
            }
            Log.d("M2CAMERA2", "focusOnTouch: " + focusRect.toString() + " , " + mActiveArraySize.toString() + " , " + cropRect.toString());

            // 1000 is the maximum weight a MeteringRectangle accepts.
            request.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(focusRect, 1000)});
            request.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(focusRect, 1000)});
            // The repeating request must carry TRIGGER_IDLE. A START left in a repeating request
            // would restart the focus scan on every frame, so START is sent only in the single
            // capture that follows.
            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            setAutoAeMode(request, true);
            if (currentMode != null && currentMode != CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                currentMode.intValue();
            }
            // AUTO mode makes the trigger run a single focus scan instead of continuous focusing.
            // The choice is also stored in the shared parameters.
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
            setRepeatingRequest(captureCallback, request);
            // With no listener, no single capture is sent. START is left on the shared builder, so
            // the next request built from it carries the trigger.
            if (listener == null) {
                request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                return true;
            }
            try {
                // A constrained high-speed session takes requests only as lists from
                // createHighSpeedRequestList, through setRepeatingBurst or captureBurst.
                // isHighSpeedSession must match the session that startPreview actually created.
                if (isHighSpeedSession) {
                    CameraConstrainedHighSpeedCaptureSession session = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                    session.setRepeatingBurst(session.createHighSpeedRequestList(request.build()), captureCallback, mBackgroundHandler);
                    request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    session.captureBurst(session.createHighSpeedRequestList(request.build()), captureCallback, mBackgroundHandler);
                    setCameraConfig(false);
                } else {
                    mPreviewSession.setRepeatingRequest(request.build(), captureCallback, mBackgroundHandler);
                    request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    mPreviewSession.capture(request.build(), captureCallback, mBackgroundHandler);
                    setCameraConfig(false);
                }
                formatFlashStatus(request);
                return true;
            } catch (Exception e) {
                Log.e("M2CAMERA2", "setRepeatingRequest failed, " + e.getMessage());
                return false;
            }
        }
        return false;
    }

}
