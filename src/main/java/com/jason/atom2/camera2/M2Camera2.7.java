package com.jason.atom2.camera2;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;

public class M2Camera2 {

    private CameraDevice mCameraDevice = null;
    private CameraCharacteristics mCameraCharacteristics = null;
    private CameraCaptureSession mPreviewSession = null;
    private CaptureRequest.Builder mPreviewBuilder = null;

    private Handler mBackgroundHandler = null;
    private ImageReader mImageReader = null;
    private ImageReader rawImageReader = null;
    private long min_exposure_time;

    private boolean isCameraConfig = false;
    private boolean isDistortionMode = false;

    /**
     * Builds the AF, AE and flash keys from the stored camera2 parameters. A mode is written only
     * if the device lists it; otherwise the builder keeps its previous value and the miss is only
     * logged.
     */
    private void setAutoAeMode(CaptureRequest.Builder previewbuilder, boolean isFocusMode) {
        if (mCameraCharacteristics == null) {
            return;
        }
        Integer flash_mode = Atom2Account.getInstance().userInfo.camera2Parameters.getFlashMode();
        int exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();
        int max_exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        long exposure_time = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time();
        float distance = Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
        boolean isAutoISO = Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso();

        int focuMode;
        int aeMode;

        // modesData is a shared scratch field, so each use reloads it from the characteristics
        // before reading it.
        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

        if (!isFocusMode) {
            // A positive stored focal length means manual focus, so AF is turned off and the
            // distance is applied. Exposure compensation is not written on this path.
            if (distance > 0.0F) {//手动修改了焦距
                focuMode = CameraMetadata.CONTROL_AF_MODE_OFF;
                previewbuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
            } else {
                focuMode = Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode();
                // Compensation is written only when the device's maximum is positive. A zero
                // maximum means the range is empty.
                if (max_exposure_compensation > 0) {
                    previewbuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation);
                }
            }
        } else {
            focuMode = Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode();
            previewbuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0F);
            previewbuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0);

            Atom2Account.getInstance().userInfo.camera2Parameters.setFocal_length(0.0F);
            Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_compensation(0);
        }

        boolean isSupported = false;
        if (modesData != null) {
            for (int mode : modesData) {
                if (mode == focuMode) {
                    isSupported = true;
                    previewbuilder.set(CaptureRequest.CONTROL_AF_MODE, focuMode);
                    break;
                }
            }
        }
        if (!isSupported) {
            Log.i("M2CAMERA2", "setAutoAeMode: focusMode = " + focuMode + " is not supported");
        }


        //是否自动iso
        if (isAutoISO) {
            if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0)
                aeMode = CameraMetadata.CONTROL_AE_MODE_ON;
            else
                aeMode = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
        } else {
            aeMode = CameraMetadata.CONTROL_AE_MODE_OFF;
            // A negative stored value leaves the frame duration untouched.
            if (exposure_time >= 0) {
                previewbuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, exposure_time);
            }
            // With AE off and no captured ISO yet, sensitivity keeps whatever the builder already
            // holds.
            if (currentISO != null) {
                previewbuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
            }
        }

        if (flash_mode == 2) {
            previewbuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
            // with the torch on, the AE mode follows the auto ISO flag
            aeMode = isAutoISO ? 1 : 0;
        } else {
            previewbuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        }

        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modesData != null) {
            for (int mode : modesData) {
                if (mode == aeMode) {
                    if (aeMode == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH) {
                        // Auto-flash is downgraded to plain ON when closeAEMode is set and the
                        // legacy flash_mode is 0. The same rule is repeated in setAEModeLock and
                        // setISOMode.
                        if (Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode && Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0) {
                            previewbuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        } else {
                            previewbuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
                        }
                    } else
                        previewbuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
                    // Returning here skips the "not supported" log below, which is reached only
                    // when no listed mode matched.
                    return;
                }
            }
        }
        Log.i("M2CAMERA2", "setAutoAeMode: aeMode " + aeMode + " is not supported");
    }

    /**
     * Works only after the camera is configured. Otherwise it returns false and the picture size
     * is not stored.
     */
    public boolean setPictureSize(CameraSize mPictureSize) {
        if (isCameraConfig) {
            // The configured flag is cleared before the readers are rebuilt and the preview
            // restarted.
            setCameraConfig(false);
            initImageReader(mPictureSize.getWidth(), mPictureSize.getHeight());
            startPreview();
        } else
            return false;

        // #NOTE 保存当前画幅
        Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(mPictureSize);
        return true;
    }

    private void initImageReader(int width, int height) {
        Log.d("M2CAMERA2", "changePictureMode initImageReader :  width = "+width+" , height = "+height);

        try {
            // Each reader is nulled in finally, so a failed close still drops the old instance
            // before a new one is made.
            if (mImageReader != null) mImageReader.close();
        } catch (Exception e) {
            Log.e("M2CAMERA2", "initImageReader: mImageReader.close() failed");
            e.printStackTrace();
        } finally {
            mImageReader = null;
        }
        try {
            if (rawImageReader != null) rawImageReader.close();
        } catch (Exception e) {
            Log.e("M2CAMERA2", "initImageReader: rawImageReader.close() failed");
            e.printStackTrace();
        } finally {
            rawImageReader = null;
        }


        int imageFormat = ImageFormat.JPEG;

        // At most 5 JPEG images can be held at once. Acquiring another before closing one fails.
        mImageReader = ImageReader.newInstance(width, height, imageFormat, 5);
        Log.d("M2CAMERA2", "initImageReader: imageFormat = " + imageFormat);

        mImageReader.setOnImageAvailableListener(onImageAvailableListener, mBackgroundHandler);
        // The raw reader is recreated only after the JPEG reader exists and has its listener.
        initRawImageReader();
    }

    public void setVideoSize(CameraSize size) {
        // Shooting model 4 is passed on as the recording flag.
        boolean isRecord = Atom2Account.getInstance().userInfo.currentShootingModel == 4;
        boolean isDelay = isDelay();
        Atom2Account.getInstance().userInfo.camera2Parameters.setVideoSize(size, isRecord, isDelay);
    }

    public void setPreviewSize(CameraSize size) {
        Atom2Account.getInstance().userInfo.camera2Parameters.setPreviewSize(size);
        startPreview();
    }

    private boolean setValueResult = false;

    /**
     * Acts only when the requested lock state differs from the stored one. If the builder is
     * missing or the camera is not configured, the stored flag stays unchanged, so a repeat call
     * will still apply.
     */
    public void setAEModeLock(boolean isLockAEMode, boolean is_ISO_Auto_model) {
        Log.d("M2CAMERA2", "setAEModeLock 1: " + Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIsAutoIso + " , " + Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode + " , " + isCameraConfig + " , " + isLockAEMode);
        if (Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode != isLockAEMode) {
            if (mPreviewBuilder != null && isCameraConfig) {
                Log.d("M2CAMERA2", "setAEModeLock 2: ------- --- ");
                Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode = isLockAEMode;

                setValueResult = false;

                modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                // Locking prefers AE OFF and falls back to ON. Either way the last captured ISO
                // and exposure time are pinned and stored.
                if (isLockAEMode) {
                    if (modesData != null) {
                        for (int mode : modesData) {
                            Log.d("M2CAMERA2", "setAEModeLock: ----  " + mode);
                            if (mode == CameraMetadata.CONTROL_AE_MODE_OFF) {
                                setValueResult = true;
                                break;
                            }
                        }
                    }
                    if (setValueResult)
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
                    else {
                        Log.i("M2CAMERA2", "setAEModeLock: CONTROL_AE_MODE_OFF is not supported");
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    }

                    if (currentISO != null) {
                        mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
                        Atom2Account.getInstance().userInfo.camera2Parameters.setIsoValue(currentISO);
                    }
                    if (currentExposureTime != null) {
                        mPreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
                        Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(currentExposureTime);
                    }
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                    Log.w("M2CAMERA2", "onCaptureCompleted  setAEModeLock: --------------  true , setValueResult = " + setValueResult);
                    // Locking always stores manual ISO, even when AE OFF was unavailable.
                    Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(false);
                } else {


                    // Unlocking asks for auto-flash. If the device lacks it, the AE mode set while
                    // locking stays in the builder.
                    if (modesData != null) {
                        for (int mode : modesData) {
                            if (mode == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH) {
                                setValueResult = true;
                                break;
                            }
                        }
                    }
                    if (setValueResult) {
                        if (Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode && Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0) {
                            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        } else
                            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    } else {
                        Log.i("M2CAMERA2", "setAEModeLock: CONTROL_AE_MODE_ON_AUTO_FLASH is not supported");
                    }

                    // Auto ISO is restored only when a captured ISO or exposure time is missing.
                    // With both known, the stored state stays manual after unlocking.
                    if (currentISO == null || currentExposureTime == null) Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(true);

                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                    Log.w("M2CAMERA2", "onCaptureCompleted  setAEModeLock: --------------  false");
                }

                setRepeatingRequest(null, null);
            }
        }
    }

    /**
     * An unsupported value changes neither the builder nor the stored focus mode, but the
     * repeating request is still resent.
     */
    public void setFocusMode(int value) {
        if (mCameraDevice != null && mPreviewBuilder != null && isCameraConfig) {
            if (mCameraCharacteristics == null) return;
            Log.d("M2CAMERA2", "setFocusMode  value = " + value + " , " + mPreviewBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            int[] afModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            boolean isSupported = false;
            if (afModes != null) {
                for (int mode : afModes) {
                    if (mode == value) {
                        isSupported = true;
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, value);
                        Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(value);
                        break;
                    }
                }
            }
            if (!isSupported) Log.i("M2CAMERA2", "setFocusMode: value " + value + "  is not supported");
            setRepeatingRequest(null, null);
        }
    }

    public void setWhiteBalance(int value) {
        if (mCameraDevice != null && isCameraConfig) {
            if (mCameraCharacteristics == null) return;
            Log.d("M2CAMERA2", "setWhiteBalance  value = " + value);
            isCanStopRecorder = false;
            setWhiteBalances(value, mPreviewBuilder);

            setRepeatingRequest(null, null);
            // The value is stored even when the device does not list it as an AWB mode.
            Atom2Account.getInstance().userInfo.camera2Parameters.setWhiteBalance(value);
        }
    }

    /**
     * Returns the same builder it was given, unchanged when it is null or the characteristics are
     * missing.
     */
    private CaptureRequest.Builder setWhiteBalances(int value, CaptureRequest.Builder previewBuilder) {
        if (mCameraCharacteristics == null || previewBuilder == null) return previewBuilder;
        int[] awbModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        boolean isSupported = false;
        if (awbModes != null) {
            for (int mode : awbModes) {
                if (mode == value) {
                    isSupported = true;
                    previewBuilder.set(CaptureRequest.CONTROL_AWB_MODE, value);
                    break;
                }
            }
        }
        if (!isSupported) Log.i("M2CAMERA2", "setWhiteBalances: value " + value + "  is not supported");
        return previewBuilder;
    }

    /**
     * Sends the request straight to the session instead of going through setRepeatingRequest. The
     * value is stored even when that call throws CameraAccessException.
     */
    public void setSceneMode(int value) {
        if (mCameraDevice == null) return;
        Log.d("M2CAMERA2", "setSceneMode");
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setSceneMode(value);
    }

    public void setZoom(float value) {
        if (mCameraDevice != null && mPreviewBuilder != null && isCameraConfig) {
            if (mCameraCharacteristics == null) return;

            // Requesting the current zoom is a no-op, with no request sent.
            if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom() == value) return;
            Rect mNewRect = null;
            try {
                // A failure while computing the crop rectangle leaves it null. Then neither the
                // crop region nor the stored zoom changes.
                mNewRect = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(mCameraCharacteristics, value, isDistortionMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mNewRect != null) {
                Log.d("M2CAMERA2", "setZoom: value = " + value + " , " + mNewRect.toString());
                isCanStopRecorder = false;
                mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, mNewRect);
                setRepeatingRequest(null, null);
                Atom2Account.getInstance().userInfo.camera2Parameters.setCameraZoom(value);
            } else {
                return;
            }
        }
    }

    public void setColorEffect(int value) {
        if (mCameraDevice == null) return;
        Log.d("M2CAMERA2", "setColorEffect");
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setColorEffect(value);
    }

    public void setAntibanding(int value) {
        if (mCameraDevice == null) return;
        Log.d("M2CAMERA2", "setColorEffect");
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setAntibanding(value);
    }

    private int paramterValue;

    public void setFlashMode(int value) {
        paramterValue = 1;
        if (mCameraDevice != null && mPreviewBuilder != null && mCameraCharacteristics != null && isCameraConfig) {
            Log.d("M2CAMERA2", "setFlashMode    FLASH_MODE : " + mPreviewBuilder.get(CaptureRequest.FLASH_MODE));
            Log.d("M2CAMERA2", "setFlashMode    CONTROL_AE_MODE : " + mPreviewBuilder.get(CaptureRequest.CONTROL_AE_MODE));
            isCanStopRecorder = false;
            // FLASH_MODE is written before the AE check, so it changes even when the chosen AE
            // mode is unsupported.
            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, value);

            // Flash value 0 (FLASH_MODE_OFF) maps to AE ON (1) when the legacy flash_mode is 0,
            // and to ON_AUTO_FLASH (2) otherwise. Any other flash value maps to AE ON.
            if (value == 0) {
                if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0) {
                    paramterValue = 1;
                } else {
                    paramterValue = 2;
                }
            } else {
                paramterValue = 1;
            }

            setValueResult = false;
            modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            if (modesData != null) {
                for (int mode : modesData) {
                    if (mode == paramterValue) {
                        setValueResult = true;
                        break;
                    }
                }
            }

            if (setValueResult) {
                Log.d("M2CAMERA2", "setFlashMode: ae_mode = " + paramterValue);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, paramterValue);
                // The flash and AE modes are stored only when the device supports the chosen AE
                // mode.
                Atom2Account.getInstance().userInfo.camera2Parameters.setFlashMode(value);
                Atom2Account.getInstance().userInfo.camera2Parameters.setAeMode(paramterValue);
            } else {
                Log.i("M2CAMERA2", "setFlashMode: ae_mode " + paramterValue + " is not supported");
            }

            setRepeatingRequest(null, null);
        }
    }

    /**
     * Uses the same mapping as setFlashMode, but sets the AE mode without a support check and
     * stores nothing.
     */
    public void setFlash(int value) {
        paramterValue = 1;
        if (mCameraDevice != null && mPreviewBuilder != null && mCameraCharacteristics != null && isCameraConfig) {
            Log.d("M2CAMERA2", "setFlashMode    FLASH_MODE : " + mPreviewBuilder.get(CaptureRequest.FLASH_MODE));
            Log.d("M2CAMERA2", "setFlashMode    CONTROL_AE_MODE : " + mPreviewBuilder.get(CaptureRequest.CONTROL_AE_MODE));
            isCanStopRecorder = false;
            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, value);


            if (value == 0) {
                if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0) {
                    paramterValue = 1;
                } else {
                    paramterValue = 2;
                }
            } else {
                paramterValue = 1;
            }

            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, paramterValue);


            setRepeatingRequest(null, null);
        }
    }

    private int[] modesData;

    private boolean has_AE_OFF = false;
    private boolean has_AE_AUTO_FLASH = false;
    private boolean has_AE_ON = false;

    /**
     * When istrue is false, manual ISO is set with AE OFF if available. When it is true, AE runs
     * automatically: stored flash mode 2 forces AE ON, otherwise auto-flash is used with the
     * closeAEMode downgrade.
     */
    public void setISOMode(int value, boolean istrue, boolean isSaveIso) {
        if (mCameraDevice != null && mPreviewBuilder != null && isCameraConfig && mCameraCharacteristics != null) {
            paramterValue = Atom2Account.getInstance().userInfo.camera2Parameters.getFlashMode();
            Log.d("M2CAMERA2", "setISOMode   value = " + value + " , " + istrue + " , " + paramterValue);
            isCanStopRecorder = false;
            // Sensitivity is written on both paths, not only the manual one.
            mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, value);

            has_AE_OFF = false;
            has_AE_AUTO_FLASH = false;
            has_AE_ON = false;

            modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
            if (modesData != null) {
                for (int mode : modesData) {
                    if (mode == CameraMetadata.CONTROL_AE_MODE_OFF) has_AE_OFF = true;
                    else if (mode == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH) has_AE_AUTO_FLASH = true;
                    else if (mode == CameraMetadata.CONTROL_AE_MODE_ON) has_AE_ON = true;
                }
            }

            if (istrue == false) {
                if (has_AE_OFF) mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
            } else {

                if (paramterValue == 2) {
                    if (has_AE_ON) mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                } else {
                    if (Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode && Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0) {
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    } else {
                        if (has_AE_AUTO_FLASH) mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        else if (has_AE_ON) mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    }
                }
            }

            min_exposure_time = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_exposure_time();
            long currentTime = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time();
            // When shutterPosition is 0, the live captured exposure time replaces the stored one
            // on the manual path.
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition == 0) {
                if (currentExposureTime != null) currentTime = currentExposureTime;
            }

            // Auto mode always sends the stored minimum exposure time.
            mPreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, istrue ? min_exposure_time : currentTime);

            setRepeatingRequest(null, null);
            // Without isSaveIso, the request is sent but nothing is stored.
            if (!isSaveIso) return;
            Atom2Account.getInstance().userInfo.camera2Parameters.setIsoValue(value);
            // The stored AE mode records ON_AUTO_FLASH or OFF from istrue, whichever mode the
            // device was actually given.
            Atom2Account.getInstance().userInfo.camera2Parameters.setAeMode(istrue ? CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH : CameraMetadata.CONTROL_AE_MODE_OFF);
            Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(istrue);
            saveIsoStatus();
        }
    }

    private CameraCaptureSession.CaptureCallback tempCallBack;

    /**
     * Needs a captured ISO. Until currentISO is known the call does nothing except replace
     * tempCallBack.
     */
    public void setExposure_time(long exposureTime, boolean isSave, CameraCaptureSession.CaptureCallback mPreviewCallback) {
        tempCallBack = mPreviewCallback;
        if (mCameraDevice != null && mPreviewBuilder != null && currentISO != null && isCameraConfig && mCameraCharacteristics != null) {
            // A null callback falls back to the session status callback, so setRepeatingRequest
            // always gets one.
            if (mPreviewCallback == null) tempCallBack = mSessionCaptureStatusCallback;
            isCanStopRecorder = false;
            paramterValue = Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue();
            Log.d("M2CAMERA2", "setExposure_time: iso = " + paramterValue);
            // The stored ISO is replaced by the live one when it is below the stored minimum or
            // when isoPosition is 0.
            if (paramterValue < Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue()
                    || Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition == 0) paramterValue = currentISO;
            mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, paramterValue);
            mPreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
            setAEMode(CameraMetadata.CONTROL_AE_MODE_OFF, mPreviewBuilder);

            Log.d("M2CAMERA2", "setExposure_time: setExposureTime : " + exposureTime + " , iso = " + paramterValue);
            setRepeatingRequest(tempCallBack, null);
            // The exposure time is stored even when isSave is false. isSave only controls whether
            // manual ISO and AE OFF are persisted.
            Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(exposureTime);
            if (!isSave) return;
            Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(false);
            Atom2Account.getInstance().userInfo.camera2Parameters.setAeMode(CameraMetadata.CONTROL_AE_MODE_OFF);
            saveIsoStatus();
        }
    }

    private boolean isCanStopRecorder = true;

    /**
     * Both stay null until captured values are known. Every path that pins them skips the write
     * while they are null.
     */
    private Long currentExposureTime = null;
    private Integer currentISO = null;
}
