package com.jason.atom2.camera2;

import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import com.jason.atom2.utils.LocationSupplier;
import com.jason.common.model.atom2.Atom2Account;

/**
 * Desc   :相机操作类
 */
public class M2Camera2 {


    private boolean isShowShutter = true;//是否播放拍照声音

    private CameraManager mCameraManager;//相机管理者
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mPreviewSession;//捕获会话，用于处理拍照和预览的工作
    /**
     * When true, mPreviewSession must be a CameraConstrainedHighSpeedCaptureSession, since
     * cancelAutoFocus casts it.
     */
    private boolean isHighSpeedSession = false;


    //AF对焦状态
    private int mState = 0;
    private CaptureRequest.Builder mPreviewBuilder;

    private ImageReader mImageReader;
    /**
     * Written as JPEG_ORIENTATION, which Camera2 accepts only as a multiple of 90.
     */
    private int current_rotation = 90;
    private Handler mBackgroundHandler;
    private String cameraId;
    /**
     * A null ISO makes still captures fall back to auto exposure, even when auto ISO is off.
     */
    private Integer currentISO = null;
    private Long currentExposureTime = null;
    //是否是畸变模式
    private boolean isDistortionMode = false;

    /**
     * When non-null, every still request also targets this reader's surface.
     */
    private ImageReader rawImageReader;
    /**
     * Receives the total capture result of the most recent "capture" request; it is set to null
     * just before each capture.
     */
    private RawImageAvailableListener rawImageAvailableListener = new RawImageAvailableListener();

    /**
     * Builds and queues one still capture without stopping the repeating preview and without a
     * shutter sound. It returns silently when there is no device or session; any exception is only
     * printed.
     */
    public void takeBurstPicturesNew(int takemode, final boolean isUnLockFocus, float distance) {
        Log.d("M2CAMERA2", "takeBurstPicturesNew: mCameraDevice = " + mCameraDevice + " , takemode = " + takemode + " , isUnLockFocus = " + isUnLockFocus + " , distance = " + distance + " , current_rotation = " + current_rotation);
        if (null == mCameraDevice || mPreviewSession == null) {
            return;
        }
        final int cameraFlag = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1 ? 1 : 0;
        int whiteBalance = Atom2Account.getInstance().userInfo.camera2Parameters.getWhiteBalance();
        int mexposureCompensation = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();
        int mMaxEV = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        try {
            CaptureRequest.Builder captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

            if (whiteBalance > 0) {
                setWhiteBalances(whiteBalance, captureRequestBuilder);
            }
            // Exposure compensation is applied only when the camera reports a positive maximum.
            if (mMaxEV > 0) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mexposureCompensation);
            }
            //判断是否锁定测光模式
            if (takemode == 2 && Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                int aeSensity = Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue();
                long exposureTime = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time();
                captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, aeSensity);
                captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                setAEMode(0, captureRequestBuilder);

            } else {
                if (Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso() || currentISO == null) {
                    Log.d("M2CAMERA2", "takeBurstPicturesNew: 22222222222222");
                    setAutoAeMode(captureRequestBuilder, false);
                } else {
                    Log.d("M2CAMERA2", "takeBurstPicturesNew: 11111111111111");
                    captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF);
                    setAEMode(0, captureRequestBuilder);
                    captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
                }
            }
            // Orientation is written only when the delay option is off; delayed shots keep the
            // template's orientation.
            if (!isDelay()) {  //是否开启延时拍照
                Log.d("M2CAMERA2", "takeBurstPicturesNew: current_rotation = " + current_rotation);
                captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, current_rotation);
            }

            // A manual focus distance is applied in mode 3 or whenever distance is not negative.
            // AF switches to AUTO only for a delayed shot at distance 0, otherwise it is turned
            // off. A negative distance outside mode 3 keeps the template's focus settings.
            if (takemode == 3 || distance >= 0) {
                captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);//对焦
                if (isDelay() && distance == 0) { //是否开启延时拍照
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);

                }
            }
            //设置照片质量
            byte quality = (byte) ((90 - (Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20)));
            captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, quality);


            //存GPS信息
            if (LocationSupplier.getInstance().getLocation() != null) {
                captureRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationSupplier.getInstance().getLocation());
            }

            float zoom = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom();
            // Zoom applies only above 0. If the characteristics can't be read or no rect comes
            // back, the crop region stays at the template default.
            if (zoom > 0) {
                Rect zoomRect = null;
                try {
                    CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(cameraId);
                    zoomRect = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(cameraCharacteristics, zoom, isDistortionMode);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (zoomRect != null)
                    captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            }


            captureRequestBuilder.setTag("capture");

            //设置存储RAW图片
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && rawImageReader != null && Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
                captureRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
            }
            if (rawImageReader != null) {
                Log.d("M2CAMERA2", "takeBurstPicturesNew: captureRequestBuilder.addTarget(rawImageReader.getSurface());");
                captureRequestBuilder.addTarget(rawImageReader.getSurface());
            }


            if (mImageReader == null) {

                Log.e("M2CAMERA2", "takeBurstPicturesNew: mImageReader == null");
                setCameraConfig(true);

            } else {
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && Atom2Account.getInstance().userInfo.currentShootingModel == 2 && cameraFlag == 0) {
                    Log.d("M2CAMERA2", "takeBurstPicturesNew: picture_format_position = 1");
                    captureRequestBuilder.addTarget(mImageReader.getSurface());
                } else {
                    Log.d("M2CAMERA2", "takeBurstPicturesNew: captureRequestBuilder.addTarget(mImageReader.getSurface());");
                    captureRequestBuilder.addTarget(mImageReader.getSurface());
                }
            }
            // Flash mode 2 is switched on just for this shot and switched back to 0 in the
            // completion callback.
            if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
                setFlashMode(2);
            }
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    Log.d("M2CAMERA2", "takeBurstPicturesNew onCaptureCompleted: " + request.getTag()
                            + " , afMode : " + result.get(TotalCaptureResult.CONTROL_AF_MODE)
                            + " , aeMode : " + result.get(TotalCaptureResult.CONTROL_AE_MODE)
                            + " , falshMode : " + result.get(TotalCaptureResult.FLASH_MODE));

                    // Only the request tagged "capture" hands its result to the raw listener; the
                    // tag is set in this method from the same literal.
                    if (request.getTag() == "capture")
                        rawImageAvailableListener.setCapture_result(result);
                    if (takemode == 1) {


                        unlockFocus(true);


                    } else if (takemode == 2) {
                        // In mode 2 focus stays locked after the shot unless the caller asked for
                        // unlocking; modes 1, 3 and any other value always get an outcome.
                        if (isUnLockFocus) {

                            unlockFocus(true);

                        }
                    } else if (takemode == 3) {
                        // Mode 3 does not unlock focus here. It clears the AF state and the AF and
                        // precapture triggers on the preview builder and restarts the repeating
                        // request, so mPreviewBuilder must be non-null by the time a mode 3 shot
                        // completes.
                        mState = 0;
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                        setRepeatingRequest(null, null);

                    } else {
                        unlockFocus(true);
                    }
                    // The flash is reset only if the setting still reads 2 when the shot
                    // completes; a change in between leaves the flash in mode 2.
                    if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
                        setFlashMode(0);
                    }
                }
            };

            //置空捕获图片的结果
            rawImageAvailableListener.setCapture_result(null);
            // The returned value is the capture sequence id and is only logged.
            int result = mPreviewSession.capture(captureRequestBuilder.build(), captureCallback, mBackgroundHandler);
            Log.d("M2CAMERA2", "takeBurstPicturesNew : result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request as takeBurstPicturesNew, except the repeating preview is stopped before the
     * capture and the shutter sound may play afterwards.
     */
    public void takePicture(final int shootingMode, final boolean isUnLockFocus, float distance) {
        Log.d("M2CAMERA2", "takePicture: mCameraDevice = " + mCameraDevice + " , takemode = " + shootingMode + " , isUnLockFocus = " + isUnLockFocus + " , distance = " + distance + " , current_rotation = " + current_rotation);
        if (null == mCameraDevice || mPreviewSession == null) {
            return;
        }
        final int cameraFlag = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1 ? 1 : 0;
        int whiteBalance = Atom2Account.getInstance().userInfo.camera2Parameters.getWhiteBalance();
        int mexposureCompensation = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();
        int mMaxEV = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        try {
            CaptureRequest.Builder captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

            if (whiteBalance > 0) {
                setWhiteBalances(whiteBalance, captureRequestBuilder);
            }

            if (mMaxEV > 0) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mexposureCompensation);

            }

            //判断是否锁定测光模式
            if (shootingMode == 2 && Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                int aeSensity = Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue();
                long exposureTime = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time();
                captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, aeSensity);
                captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                setAEMode(0, captureRequestBuilder);
            } else {
                if (Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso() || currentISO == null) {
                    Log.d("M2CAMERA2", "takePicture: 22222222222222");
                    setAutoAeMode(captureRequestBuilder, false);
                } else {
                    Log.d("M2CAMERA2", "takePicture: 11111111111111");

                    captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
                    captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF);
                    setAEMode(0, captureRequestBuilder);
                    captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
                }
            }

            if (!isDelay()) {  //是否开启延时拍照
                Log.d("M2CAMERA2", "takePicture: current_rotation = " + current_rotation);
                captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, current_rotation);
            }

            if (shootingMode == 3 || distance >= 0) {
                captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);//对焦
                if (isDelay() && distance == 0) { //是否开启延时拍照
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);

                }
            }
            //设置照片质量
            byte quality = (byte) ((90 - (Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20)));
            captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, quality);


            //存GPS信息
            if (LocationSupplier.getInstance().getLocation() != null) {
                captureRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationSupplier.getInstance().getLocation());
            }

            float zoom = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom();
            if (zoom > 0) {
                Rect zoomRect = null;
                try {
                    CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(cameraId);
                    zoomRect = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(cameraCharacteristics, zoom, isDistortionMode);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                if (zoomRect != null)
                    captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            }

            captureRequestBuilder.setTag("capture");

            //设置存储RAW图片
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && rawImageReader != null && Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
                captureRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
            }
            if (rawImageReader != null) {
                Log.d("M2CAMERA2", "takePicture: captureRequestBuilder.addTarget(rawImageReader.getSurface());");
                captureRequestBuilder.addTarget(rawImageReader.getSurface());
            }


            if (mImageReader == null) {

                Log.e("M2CAMERA2", "takePicture: mImageReader == null");
                setCameraConfig(true);

            } else {
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && Atom2Account.getInstance().userInfo.currentShootingModel == 2 && cameraFlag == 0) {
                    Log.d("M2CAMERA2", "takePicture: picture_format_position = 1");
                    captureRequestBuilder.addTarget(mImageReader.getSurface());
                } else {
                    Log.d("M2CAMERA2", "takePicture: captureRequestBuilder.addTarget(mImageReader.getSurface());");
                    captureRequestBuilder.addTarget(mImageReader.getSurface());
                }
            }
            if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
                setFlashMode(2);
            }
            CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    Log.d("M2CAMERA2", "takePicture onCaptureCompleted: " + request.getTag()
                            + " , afMode : " + result.get(TotalCaptureResult.CONTROL_AF_MODE)
                            + " , aeMode : " + result.get(TotalCaptureResult.CONTROL_AE_MODE)
                            + " , falshMode : " + result.get(TotalCaptureResult.FLASH_MODE));

                    if (request.getTag() == "capture")
                        rawImageAvailableListener.setCapture_result(result);
                    if (shootingMode == 1) {


                        unlockFocus(true);


                    } else if (shootingMode == 2) {
                        if (isUnLockFocus) {

                            unlockFocus(true);

                        }
                    } else if (shootingMode == 3) {
                        mState = 0;
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                        setRepeatingRequest(null, null);

                    } else {
                        unlockFocus(true);

                    }

                    if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
                        setFlashMode(0);
                    }
                }
            };
            //置空捕获图片的结果
            rawImageAvailableListener.setCapture_result(null);
            // Preview frames stop before the still is queued; unlike takeBurstPicturesNew, this
            // method halts the repeating request. In mode 3 the completion callback restarts it
            // through setRepeatingRequest.
            mPreviewSession.stopRepeating();
            int result = mPreviewSession.capture(captureRequestBuilder.build(), captureCallback, mBackgroundHandler);
            Log.d("M2CAMERA2", "takePicture : result = " + result);

            // The sound needs both this flag and the user's shutter sound setting.
            if (isShowShutter) {
                if (Atom2Account.getInstance().userInfo.cameraParameter.shutter_sound_mode)
                    playShootingVoice();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*根据原始文件名获取下一个张uri*/
    private String getPathFromText(String uri, int index) {
        // The name must have a '-' followed by a number before the last '.'; otherwise substring
        // or parseLong throws. Leading zeros are not kept: "a-007.jpg" with index 1 gives
        // "a-8.jpg".
        int u = uri.lastIndexOf("-");
        int e = uri.lastIndexOf(".");
        String uri_text = uri.substring(0, u + 1);
        long num = Long.parseLong(uri.substring(u + 1, e));
        String uri_suffix = uri.substring(e);
        StringBuilder s = new StringBuilder();
        s.append(uri_text);
        s.append(num + index);
        s.append(uri_suffix);
        return s.toString();
    }

    /**
     * Cancels a running autofocus, restarts the preview and then picks the focus mode again. It
     * does nothing without a device, session or preview builder.
     */
    public void cancelAutoFocus() {
        try {
            Log.d("M2CAMERA2", "cancelAutoFocus: ");
            if (null == mCameraDevice || mPreviewSession == null) {
                return;
            }
            if (mPreviewBuilder == null) {
                return;
            }
            // CANCEL is sent once as a repeating request and once as a single capture, and the
            // trigger is reset further down.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

            if (isHighSpeedSession) {
                // A high-speed session only takes request lists built by
                // createHighSpeedRequestList, so the cancel trigger is sent as a repeating burst
                // plus a one-off burst rather than single requests.
                CameraConstrainedHighSpeedCaptureSession temp = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                temp.setRepeatingBurst(temp.createHighSpeedRequestList(mPreviewBuilder.build()), mSessionCaptureStatusCallback, mBackgroundHandler);
                temp.captureBurst(temp.createHighSpeedRequestList(mPreviewBuilder.build()), mSessionCaptureStatusCallback, mBackgroundHandler);
                setCameraConfig(false);

            } else {
                mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
                mPreviewSession.capture(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
                setCameraConfig(false);
            }

            formatFlashStatus(mPreviewBuilder);
            // The trigger goes back to IDLE before the preview repeats again; left at CANCEL,
            // every repeated frame would cancel focusing again.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            setRepeatingRequest(null, mPreviewBuilder);
            // The delay option counts as preview even in video mode. Focusing mode 2 always maps
            // to 1; otherwise preview gets 4 and video gets 3.
            boolean isPreview = isDelay() || !Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode;
            int mode = Atom2Account.getInstance().userInfo.cameraParameter.focusing_mode;
            if (isPreview) {
                setFocusMode(mode == 2 ? 1 : 4);
            } else {
                setFocusMode(mode == 2 ? 1 : 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
