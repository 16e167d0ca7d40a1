package com.jason.atom2.camera2;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import com.jason.atom2.helper.OnYuvEncodeListener;
import com.jason.atom2.utils.LocationSupplier;
import com.jason.common.model.atom2.Atom2Account;
import java.util.ArrayList;
import java.util.Iterator;

public class M2Camera2 {

    private static final String[] VIDEO_PERMISSIONS = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    private OnFrameListener onFrameListener;

    private AutoFocusListener mAutoFocusListener;//自动对焦监听
    private onFaceFoundListener mOnFaceFoundListener;//人像对焦框
    private CameraDevice mCameraDevice;
    private OnStartPreviewListener onStartPreviewListener;
    private CameraCaptureSession mPreviewSession;
    private SurfaceTexture mSurfaceTexture;
    private CaptureRequest.Builder mPreviewBuilder;
    private String cameraId;
    private boolean resetFrameListener;
    private Handler mBackgroundHandler;
    private GetBitmap getBitmap;
    private CameraCharacteristics mCameraCharacteristics;
    private boolean characteristics_is_front_facing;
    private Rect characteristics_active_array_size;
    private Integer characteristics_sensor_orientation;
    private CompleteTakePhotoListener completeTakePhotoListener;
    /**
     * The shutter is shown by default.
     */
    private boolean isShowShutter = true;
    private DelayImageFormatConfigListener delayImageFormatConfigListener;
    private Activity mActivity;
    private Camera2Recorder mCamera2_recorder;
    private CameraManager mCameraManager;
    private Size mPixelSize;
    private Surface mSurface;
    private OnSessionListener onSessionListener;
    private OnYuvEncodeListener onYuvDelayListener;
    /**
     * Guards only sessionCloseInfos; the image data listeners use the class lock instead.
     */
    private final Object sessionLock = new Object();
    private boolean isCameraConfig = false;
    private boolean isCloseCompleted = false;
    /**
     * Defaults to 90 until setCurrent_rotation is called.
     */
    private int current_rotation = 90;
    private boolean isAddImageSurface = false;
    private boolean isAddRawImageSurface = false;

    /**
     * Clears the pause flag even when there is no recorder to resume.
     */
    public void resumeRecorder() {
        if (mCamera2_recorder != null) {
            mCamera2_recorder.resumeRecord();
        }
        isPauseRecorder = false;
    }

    /**
     * Tags are matched with equals, so at most one entry exists per tag. A null listener removes
     * that tag's entry. This list has no lock, unlike the other two registries.
     */
    public void setCameraConfigListener(String tag, CameraConfigListener configListener) {
        CameraConfigInfo cameraConfigInfo = null;
        for (CameraConfigInfo config : cameraConfigInfos) {
            if (config.getTag().equals(tag)) {
                cameraConfigInfo = config;
                config.setConfigListener(configListener);
                break;
            }
        }
        if (cameraConfigInfo == null) {
            cameraConfigInfo = new CameraConfigInfo(tag, configListener);
            cameraConfigInfos.add(cameraConfigInfo);
        }
        if (configListener == null) {
            cameraConfigInfos.remove(cameraConfigInfo);
        }
    }

    /**
     * Same tag rules as setCameraConfigListener, but guarded by sessionLock.
     */
    public void setOnSessionCloseListener(String tag, OnSessionCloseListener sessionCloseListener) {
        synchronized (sessionLock) {
            SessionCloseInfo sessionCloseInfo = null;
            for (SessionCloseInfo info : sessionCloseInfos) {
                if (info.getTag().equals(tag)) {
                    sessionCloseInfo = info;
                    info.setSessionCloseListener(sessionCloseListener);
                    break;
                }
            }
            if (sessionCloseInfo == null) {
                sessionCloseInfo = new SessionCloseInfo(tag, sessionCloseListener);
                sessionCloseInfos.add(sessionCloseInfo);
            }
            if (sessionCloseListener == null) {
                sessionCloseInfos.remove(sessionCloseInfo);
            }
        }
    }

    /**
     * Tag keyed: an existing tag gets the new listener, a null listener removes the entry, and a
     * new tag with null is added and removed again. Guarded by the class lock that processImage
     * uses while iterating.
     */
    public void setOnCamera2ImageDataListener(String tag, OnCamera2ImageDataListener imageDataListener) {
        synchronized (M2Camera2.class) {
            Camera2ImageDataInfo imageDataInfo = null;
            for (Camera2ImageDataInfo info : camera2ImageDataListeners) {
                if (info.getTag().equals(tag)) {
                    imageDataInfo = info;
                    info.setCamera2ImageDataListener(imageDataListener);
                    break;
                }
            }
            if (imageDataInfo == null) {
                imageDataInfo = new Camera2ImageDataInfo(tag, imageDataListener);
                camera2ImageDataListeners.add(imageDataInfo);
            }
            if (imageDataListener == null) {
                camera2ImageDataListeners.remove(imageDataInfo);
            }
        }
    }

    /**
     * 闪光灯模式配置
     */
    private void formatFlashStatus(CaptureRequest.Builder builder) {
        // Only inspects the builder when closeAEMode is set. A missing AE mode is logged and the
        // builder is left unchanged.
        if (Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode && builder != null) {
            Integer aeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
            if (aeMode == null) {
                Log.e("M2CAMERA2", "formatFlashStatus: aeMode == null");
            }
        }
    }

    // 拍摄模式 5、6、7 为延时拍摄
    private boolean isDelay() {
        // Any other mode value is treated as not delayed.
        int currentShootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        return currentShootingModel == 6 || currentShootingModel == 7 || currentShootingModel == 5;
    }

    private int errorCount = 0;

    private boolean isHighSpeedSession = false;

    //正在录视频
    private boolean isRecordering = false;
    //暂停录制
    private boolean isPauseRecorder = false;

    /**
     * Frames are YUV_420_888 unless this is changed.
     */
    private int mImageFormat = ImageFormat.YUV_420_888;
    private ArrayList<CameraConfigInfo> cameraConfigInfos = new ArrayList<>();

    /**
     * Holds one tag and its config listener; the tag is the key in cameraConfigInfos.
     */
    private class CameraConfigInfo {
        private String Tag;
        private CameraConfigListener configListener;

        CameraConfigInfo(String tag, CameraConfigListener configListener) {
            Tag = tag;
            this.configListener = configListener;
        }

        String getTag() {
            return Tag;
        }

        void setTag(String tag) {
            Tag = tag;
        }

        CameraConfigListener getConfigListener() {
            return configListener;
        }

        void setConfigListener(CameraConfigListener configListener) {
            this.configListener = configListener;
        }
    }

    /**
     * Holds one tag and its session close listener; the tag is the key in sessionCloseInfos.
     */
    private class SessionCloseInfo {
        private String Tag;
        private OnSessionCloseListener sessionCloseListener;

        SessionCloseInfo(String tag, OnSessionCloseListener sessionCloseListener) {
            Tag = tag;
            this.sessionCloseListener = sessionCloseListener;
        }

        public String getTag() {
            return Tag;
        }

        public OnSessionCloseListener getSessionCloseListener() {
            return sessionCloseListener;
        }

        public void setSessionCloseListener(OnSessionCloseListener sessionCloseListener) {
            this.sessionCloseListener = sessionCloseListener;
        }

        public void setTag(String tag) {
            Tag = tag;
        }
    }

    /**
     * Holds one tag and its image data listener; the tag is the key in camera2ImageDataListeners.
     */
    private class Camera2ImageDataInfo {
        private String Tag;
        private OnCamera2ImageDataListener camera2ImageDataListener;

        public Camera2ImageDataInfo(String tag, OnCamera2ImageDataListener camera2ImageDataListener) {
            Tag = tag;
            this.camera2ImageDataListener = camera2ImageDataListener;
        }

        public String getTag() {
            return Tag;
        }

        public OnCamera2ImageDataListener getCamera2ImageDataListener() {
            return camera2ImageDataListener;
        }

        public void setCamera2ImageDataListener(OnCamera2ImageDataListener camera2ImageDataListener) {
            this.camera2ImageDataListener = camera2ImageDataListener;
        }

        public void setTag(String tag) {
            Tag = tag;
        }
    }

    private ArrayList<SessionCloseInfo> sessionCloseInfos = new ArrayList<>();
    private ArrayList<Camera2ImageDataInfo> camera2ImageDataListeners = new ArrayList<>();//拍照成功监听
    /**
     * These three stay null until a value has been recorded, so callers must handle null.
     */
    private Integer currentISO = null;//当前camera2的ISO
    private Long currentExposureTime = null;//当前曝光时间
    private Float currentDistance = null;//当前的焦距

    /**
     * 摄像头状态监听
     */
    private class StateCallBack extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.d("M2CAMERA2", "StateCallBack--updatePreview--onOpened : mCameraDevice : " + mCameraDevice + " , cameraDevice : " + cameraDevice);
            // Released before any other work, so an opener waiting on the lock resumes even if the
            // preview setup below throws.
            mCameraOpenCloseLock.release();
            try {
                if (onStartPreviewListener != null) {
                    // Reports front facing only when the device id is exactly "1".
                    onStartPreviewListener.onOpened("1".equals(cameraDevice.getId()));
                }
                // The returned builder is discarded. If this call throws, mCameraDevice stays
                // unassigned and the preview is not started; the exception is only printed.
                cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                Log.d("M2CAMERA2", "StateCallBack camera device create complete");
                mCameraDevice = cameraDevice;
                isCameraClose = false;
                startPreview();
                if (onSessionListener != null) {
                    onSessionListener.onOpen();
                }
                Log.d("M2CAMERA2", "StateCallBack camera device start preivew complete");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.d("M2CAMERA2", "StateCallBack--updatePreview--onDisconnected");
            close(cameraDevice, "onDisconnected");
        }

        @Override
        public void onError(CameraDevice cameraDevice, int what) {
            Log.d("M2CAMERA2", "StateCallBack--updatePreview--onError : what = " + what + " , isRecordering = " + isRecordering);
            close(cameraDevice, "onError");
        }

        @Override
        public void onClosed(CameraDevice camera) {
            //close camera
            Log.d("M2CAMERA2", "StateCallBack--updatePreview--onOpened : close camera id=" + camera.getId());
            super.onClosed(camera);
            // Set before the shared teardown runs, so a reader of isCloseCompleted sees true even
            // if that teardown throws.
            isCloseCompleted = true;
            close(camera, "onClosed");
        }

        /**
         * Shared teardown for disconnect, error and close. After onError or onDisconnected the
         * device is closed here, which can lead to onClosed, so this can run more than once per
         * device and every step must tolerate an already cleared state.
         */
        private void close(CameraDevice cameraDevice, String reason) {
            // Released first, so a thread waiting on the lock is never left blocked, even when a
            // later step throws.
            mCameraOpenCloseLock.release();
            if ("onError".equals(reason)) {
                // Only the error path stops an active recording; a disconnect or a normal close
                // leaves the recorder alone.
                if (isRecordering) {
                    if (mCamera2_recorder != null) {
                        mCamera2_recorder.stopRecord();
                    }
                }
            }
            cameraDevice.close();
            mCameraDevice = null;
            try {
                if (mSurface != null) {
                    mSurface.release();
                }
            } catch (Exception e) {
                Log.e("M2CAMERA2", "initImageReader: mSurface.release() failed");
                e.printStackTrace();
            } finally {
                // Cleared in finally, so a surface whose release threw is dropped rather than
                // released again on the next teardown.
                mSurface = null;
            }
            closeImageReader();
        }

    }

    /**
     * Result of stopping a recording. The constructor is package private, so only code in this
     * package can build one, and there is no setter, so a built instance is changed only by direct
     * field writes inside this package.
     */
    public static class StopRecorder {
        boolean isCaptureFailed;
        boolean isSave;
        String videoPath;
        String errorTag;

        StopRecorder(boolean isCaptureFailed, boolean isSave, String videoPath, String errorTag) {
            this.isCaptureFailed = isCaptureFailed;
            this.isSave = isSave;
            this.videoPath = videoPath;
            this.errorTag = errorTag;
        }

        public boolean isCaptureFailed() {
            return isCaptureFailed;
        }

        public boolean isSave() {
            return isSave;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public String getErrorTag() {
            return errorTag;
        }
    }


    /**
     * Pairs one RAW image with its capture result. Whichever of the two arrives second triggers
     * processImage, and both fields are read and written only under imageReaderLock.
     */
    private class RawImageAvailableListener implements ImageReader.OnImageAvailableListener {
        private Image image = null;
        private CaptureResult capture_result = null;

        public void setCapture_result(CaptureResult capture_result) {
            synchronized (imageReaderLock) {
                this.capture_result = capture_result;
                Log.d("M2CAMERA2", "onImageAvailable: RAW  setCapture_result: " + capture_result + " , " + image);
                // A null result only clears the stored one; a waiting image is kept until a result
                // arrives.
                if (capture_result == null) {
                    return;
                }
                processImage();
            }
        }

        @Override
        public void onImageAvailable(ImageReader myImageReader) {
            if (myImageReader == null) {
                Log.e("M2CAMERA2", "onImageAvailable: raw  reader = null");
                return;
            }
            Log.e("M2CAMERA2", "onImageAvailable: RAW --------" + myImageReader.getWidth() + " , " + myImageReader.getHeight());
            // In shooting mode 2 with pictureFormat 0, RAW frames are taken and closed at once, so
            // the reader queue cannot fill while RAW output is unwanted.
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 0) {
                    image = myImageReader.acquireLatestImage();
                    if (image != null) {
                        image.close();
                        image = null;
                    }
                    return;
                }
            }
            Log.d("M2CAMERA2", "onImageAvailable: RAW ---CameraUtils-- , " + capture_result);
            synchronized (imageReaderLock) {
                try {
                    // acquireLatestImage drops older queued frames, and it throws
                    // IllegalStateException when the reader's maxImages are already held, which
                    // the catch below handles.
                    image = myImageReader.acquireLatestImage();
                    if (capture_result != null) {
                        processImage();
                    }
                } catch (IllegalStateException e) {
                    Log.e("M2CAMERA2", "Too many images queued for saving, dropping image for request: ");
                }
            }
        }

        /**
         * The image is not closed here. Every registered listener receives the same Image object,
         * and both fields are cleared afterwards, so the next frame must arrive with a new result.
         */
        private void processImage() {
            synchronized (imageReaderLock) {
                Log.d("M2CAMERA2", "onImageAvailable: RAW processImage:  CameraUtils  " + image);
                if (image == null) {
                    return;
                }
                try {
                    dngCreator = new DngCreator(mCameraManager.getCameraCharacteristics(cameraId), capture_result);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                dngCreator.setOrientation(M2Camera2.this.getExifOrientation());
                // A location is written into the DNG only when one is available.
                if (LocationSupplier.getInstance().getLocation() != null) {
                    dngCreator.setLocation(LocationSupplier.getInstance().getLocation());
                }
                Log.d("M2CAMERA2", "onImageAvailable: raw   orientation = " + M2Camera2.this.getExifOrientation() + " , " + LocationSupplier.getInstance().getLocation());
                // Same class lock as setOnCamera2ImageDataListener, so the list cannot change
                // during this loop. The lock is shared by every instance of this class.
                synchronized (M2Camera2.class) {
                    for (Camera2ImageDataInfo info : camera2ImageDataListeners) {
                        Log.d("M2CAMERA2", "onImageAvailable: info.getTag() = " + info.getTag());
                        info.getCamera2ImageDataListener().onDngImageAvailable(dngCreator, image);
                    }
                }
                image = null;
                capture_result = null;
            }
        }
    }

    public interface DelayImageFormatConfigListener {
        void configStart();

        void configEnd();
    }

    public interface CameraConfigListener {
        void onConfig(boolean isSuccess);
    }

    /**
     * Assumes min <= max. With bounds 0 and 10: 15 gives 10, -3 gives 0, 7 gives 7.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * Returns the shared static array itself, so a caller that writes into it changes it for every
     * later caller.
     */
    public static String[] getVideoPermissions() {
        return VIDEO_PERMISSIONS;
    }

    public String getCameraId() {
        return cameraId;
    }

    public Rect getCharacteristics_active_array_size() {
        return characteristics_active_array_size;
    }

    public Integer getCharacteristics_sensor_orientation() {
        return characteristics_sensor_orientation;
    }

    public Float getCurrentDistance() {
        return currentDistance;
    }

    public Long getCurrentExposureTime() {
        return currentExposureTime;
    }

    public Integer getCurrentISO() {
        return currentISO;
    }

    public int getCurrent_rotation() {
        return current_rotation;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getImageFormat() {
        return mImageFormat;
    }

    public boolean getIsPauseRecorder() {
        return isPauseRecorder;
    }

    public boolean getIsRecordering() {
        return isRecordering;
    }

    public Activity getmActivity() {
        return mActivity;
    }

    public Camera2Recorder getmCamera2_recorder() {
        return mCamera2_recorder;
    }

    public CameraCharacteristics getmCameraCharacteristics() {
        return mCameraCharacteristics;
    }

    public CameraDevice getmCameraDevice() {
        return mCameraDevice;
    }

    public CameraManager getmCameraManager() {
        return mCameraManager;
    }

    public Size getmPixelSize() {
        return mPixelSize;
    }

    public CaptureRequest.Builder getmPreviewBuilder() {
        return mPreviewBuilder;
    }

    public CameraCaptureSession getmPreviewSession() {
        return mPreviewSession;
    }

    public SurfaceTexture getmSurfaceTexture() {
        return mSurfaceTexture;
    }

    public boolean isAddImageSurface() {
        return isAddImageSurface;
    }

    public boolean isAddRawImageSurface() {
        return isAddRawImageSurface;
    }

    public boolean isCameraConfig() {
        return isCameraConfig;
    }

    public boolean isCharacteristics_is_front_facing() {
        return characteristics_is_front_facing;
    }

    public boolean isCloseCompleted() {
        return isCloseCompleted;
    }

    public boolean isHighSpeedSession() {
        return isHighSpeedSession;
    }

    public boolean isShowShutter() {
        return isShowShutter;
    }

    public void setAddImageSurface(boolean isAddImageSurface) {
        this.isAddImageSurface = isAddImageSurface;
    }

    public void setAddRawImageSurface(boolean isAddRawImageSurface) {
        this.isAddRawImageSurface = isAddRawImageSurface;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public void setCompleteTakePhotoListener(CompleteTakePhotoListener completeTakePhotoListener) {
        this.completeTakePhotoListener = completeTakePhotoListener;
    }

    public void setCurrent_rotation(int current_rotation) {
        this.current_rotation = current_rotation;
    }

    public void setDelayImageFormatConfigListener(DelayImageFormatConfigListener delayImageFormatConfigListener) {
        this.delayImageFormatConfigListener = delayImageFormatConfigListener;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setGetBitmap(GetBitmap getBitmap) {
        this.getBitmap = getBitmap;
    }

    public void setHandler(HandlerThread thread, Handler mBackgroundHandler) {
        this.mBackgroundHandler = mBackgroundHandler;
    }

    public void setOnAutoFocusListener(AutoFocusListener mAutoFocusListener) {
        this.mAutoFocusListener = mAutoFocusListener;
    }

    public void setOnFaceFoundListener(onFaceFoundListener mOnFaceFoundListener) {
        this.mOnFaceFoundListener = mOnFaceFoundListener;
    }

    /**
     * Passing null does not drop the stored listener; it only sets resetFrameListener, and the old
     * reference is kept.
     */
    public void setOnFrameListener(OnFrameListener onFrameListener) {
        if (onFrameListener == null) {
            resetFrameListener = true;
        } else {
            resetFrameListener = false;
            this.onFrameListener = onFrameListener;
        }
    }

    public void setOnSessionListener(OnSessionListener onSessionListener) {
        this.onSessionListener = onSessionListener;
    }

    public void setOnStartPreviewListener(OnStartPreviewListener onStartPreviewListener) {
        this.onStartPreviewListener = onStartPreviewListener;
    }

    public void setOnYuvDelayListener(OnYuvEncodeListener onYuvDelayListener) {
        this.onYuvDelayListener = onYuvDelayListener;
    }

    public void setOnYuvEncodeListener(OnYuvEncodeListener onYuvEncodeListener) {
        this.onYuvEncodeListener = onYuvEncodeListener;
    }

    public void setRecordering(boolean isRecordering) {
        this.isRecordering = isRecordering;
    }

    public void setShowShutter(boolean isShowShutter) {
        this.isShowShutter = isShowShutter;
    }

    public void setmActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void setmCameraCharacteristics(CameraCharacteristics mCameraCharacteristics) {
        this.mCameraCharacteristics = mCameraCharacteristics;
    }

    public void setmCameraDevice(CameraDevice mCameraDevice) {
        this.mCameraDevice = mCameraDevice;
    }

    public void setmPreviewBuilder(CaptureRequest.Builder mPreviewBuilder) {
        this.mPreviewBuilder = mPreviewBuilder;
    }

    public void setmPreviewSession(CameraCaptureSession mPreviewSession) {
        this.mPreviewSession = mPreviewSession;
    }

    public void setmSurfaceTexture(SurfaceTexture mSurfaceTexture) {
        this.mSurfaceTexture = mSurfaceTexture;
    }

    public interface OnSessionCloseListener {
        void onClose();
    }

    /**
     * A DNG is delivered together with its open Image; this class does not close that Image after
     * the call.
     */
    public interface OnCamera2ImageDataListener {
        void onBurstPicturesPath(String path);

        void onJpegImageAvailable(byte[] data);

        void onDngImageAvailable(DngCreator dngCreator, Image image);
    }

    public interface onFaceFoundListener {
        void onFace(Face[] faces);
    }

    public interface OnStartPreviewListener {
        void camaraParamterChange(String iso, String exposureTime, String distance);

        void focusingChange(float distance);

        void onCloseCamera();

        /**
         * isFront is derived only from whether the device id is "1".
         */
        void onOpened(boolean isFront);

        void onStartPreview(int width, int height);
    }

    public interface CompleteTakePhotoListener {
        void complete();
    }

    public interface OnFrameListener {
        void onFrame(byte[] data, int width, int height);
    }

    public interface GetBitmap {
        void returnBitmap(byte[] data, int width, int height);
    }

    public interface AutoFocusListener {
        void onAutoFocus();
    }

    /**
     * 摄像头会话开启和关闭监听
     */
    public interface OnSessionListener {
        void onOpen();

        void onClose();
    }

}
