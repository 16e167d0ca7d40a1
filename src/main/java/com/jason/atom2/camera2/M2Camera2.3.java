package com.jason.atom2.camera2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.core.app.ActivityCompat;
import com.jason.atom2.helper.OnYuvEncodeListener;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.brimevio.main.hyperlandmark.jni.utils.ImageConvert;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one Camera2 device. It opens the device from the account's stored parameters, holds image
 * readers for picture, RAW and YUV output, and tears them down again.
 */
public class M2Camera2 {

    private static final String TAG = "M2CAMERA2";
    private String cameraId;
    private Rect characteristics_active_array_size;
    private boolean characteristics_is_front_facing;
    private Integer characteristics_sensor_orientation;
    private boolean isRecordering = false;
    private Surface mSurface;
    private ImageReader mImageReader,rawImageReader;
    private SurfaceTexture mSurfaceTexture;
    private CameraCharacteristics mCameraCharacteristics;
    private CameraDevice mCameraDevice;
    private CameraManager mCameraManager;
    private Size mPixelSize;
    private Handler mBackgroundHandler;//子线程的Handler管理器
    private CameraCaptureSession mPreviewSession;
    private DngCreator dngCreator;
    private ImageReader yuvImageReader;
    private final Object yuvImageLock = new Object();
    private RawImageAvailableListener rawImageAvailableListener = new RawImageAvailableListener();
    private boolean isCloseCompleted=false;
    private OnSessionListener onSessionListener;
    private OnStartPreviewListener onStartPreviewListener;
    private OnYuvEncodeListener onYuvDelayListener;
    private OnYuvEncodeListener onYuvEncodeListener;
    private StreamConfigurationMap streamConfigurationMap;
    /**
     * There is one permit, so only one open or close sequence can hold the camera at a time.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * Preset to 2, but openCamera replaces it with the highest reported mode whenever maxFace is
     * positive.
     */
    private Integer mFaceDetectMode = 2;
    private boolean mFaceDetectSupported = false;
    private int maxFace = 0;
    private int errorCount = 0;
    private boolean isCameraClose = false;

    public interface OnSessionListener {
        void onClose();

        void onOpen();
    }

    public interface OnStartPreviewListener{
        void onStartPreview(int width, int height);
        void onCloseCamera();
        void onOpened(boolean isOk);
        void focusingChange(float value);
        void camaraParamterChange(String type,String paramter1,String paramter2);
    }

    //录像
    private Camera2Recorder mCamera2_recorder;

    /**
     * Both permissions are requested together, but openCamera checks only CAMERA before
     * continuing.
     */
    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };


    private Activity mActivity;

    /**
     * Opening is asynchronous. This returns after handing a StateCallBack to CameraManager, and
     * the device arrives later in that callback. It returns without opening when the permission or
     * CameraManager is missing, or when no picture size is stored.
     */
    public void openCamera(SurfaceTexture surfaceTexture, int width, int height) throws Exception {
        if (!hasPermissionsGranted(VIDEO_PERMISSIONS)) {
            // The request does not wait for the user's answer, so on first use the check below
            // fails and the call returns without opening.
            requestVideoPermissions();
        }
        Log.d(TAG, "onOpened updatePreview:---");

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || mCameraManager == null) {
            Log.d(TAG, "openCamera not permission");
            return;
        }

        try {
            // Waits at most 2.5 s for the single permit. A timeout reaches the caller as the plain
            // Exception rethrown below.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // An already open device is shut first, so only one device is held at a time.
            if (mCameraDevice != null) {
                closePreviewSession();
                closeCamera();
            }
            setCameraConfig(false);
            mSurfaceTexture = surfaceTexture;
            String[] strings = mCameraManager.getCameraIdList();
            for (int i = 0; i < strings.length; i++) {
                Log.d(TAG, "openCamera: ------ id = " + strings[i]);
            }
            //获取摄像头的ID
            String openCameraId = "" + Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId();
            Log.d(TAG, "cameraId : " + openCameraId + " , mSurfaceTexture : " + mSurfaceTexture + " , mSurface : " + mSurface);
            //获取当前摄像头的相关属性
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(openCameraId);
            //sensor width height
            mPixelSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
            int[] fdModes = mCameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            maxFace = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxFace();
            if (fdModes != null && fdModes.length > 0) {
                List<Integer> fdModesList = new ArrayList<>();
                for (int mode : fdModes) {
                    fdModesList.add(mode);
                    Log.d(TAG, "setUpCameraOutputs: FD type:" + Integer.toString(mode));
                }
                Log.d(TAG, "setUpCameraOutputs: FD count" + Integer.toString(maxFace));
                // Face detection is enabled only when the stored limit is positive.
                // Collections.max then picks the highest listed mode, and because OFF, SIMPLE and
                // FULL are 0, 1 and 2, that is the most detailed mode available.
                if (maxFace > 0) {
                    mFaceDetectSupported = true;
                    mFaceDetectMode = Collections.max(fdModesList);
                }
            }
            int[] awbModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);//支持的白平衡 模式
            for (int value : awbModes) {
                Log.e(TAG, "openCamera: white ---- value = " + value);
            }
            float[] apertures = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);//可用光圈数
            Range[] ranges = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (ranges != null) {
                for (Range range : ranges) {
                    Log.d(TAG, "openCamera: item : " + range.toString());
                }
            }

            CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
            if (cameraSize == null) {
                Log.e(TAG, "openCamera: pictureSize = null");
                return;
            }
            Log.d(TAG, "openCamera: cameraSize : " + cameraSize);
            // The picture reader is built before the stream map is checked, so a missing map
            // throws with that reader already created.
            initImageReader(cameraSize.getWidth(), cameraSize.getHeight());
            Log.d(TAG, "openCamera:getSurface : " + mImageReader.getSurface());
            streamConfigurationMap = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamConfigurationMap == null) {
                throw new RuntimeException("Cannot get available preview/video sizes");
            }
            Size[] supportedVideoSizes = streamConfigurationMap.getOutputSizes(MediaRecorder.class);
            for (int i = 0; i < supportedVideoSizes.length; i++) {
                Log.d(TAG, "openCamera: size = " + supportedVideoSizes[i].toString());
            }

            Size[] supportedPictures = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
            for (int i = 0; i < supportedPictures.length; i++) {
                Log.d(TAG, "openCamera: pictures = " + supportedPictures[i].toString());
            }
            //获取支持的输入与输出格式
            int[] formats = streamConfigurationMap.getOutputFormats();
            int[] inFormats = streamConfigurationMap.getInputFormats();
            if (inFormats != null) {
                for (int i = 0; i < inFormats.length; i++) {
                    Log.d(TAG, "openCamera: inputFormats " + inFormats[i]);
                }
            }
            if (formats != null) {
                for (int i = 0; i < formats.length; i++) {
                    Log.d(TAG, "openCamera: outputFormats " + formats[i]);
                }
                Log.d(TAG, "openCamera: YUV_420_888 = " + ImageFormat.YUV_420_888 + " , RAW_SENSOR = " + ImageFormat.RAW_SENSOR);
            }
            Log.d(TAG, "openCamera: " + mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF));
            Log.d(TAG, "openCamera: LENS_INFO_MINIMUM_FOCUS_DISTANCE : " + mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));
            Log.d(TAG, "openCamera: SENSOR_INFO_EXPOSURE_TIME_RANGE : " + mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE));


            //摄像头屏幕偏移角度
            characteristics_sensor_orientation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            //获取摄像头拍照大小
            characteristics_active_array_size = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            //获取是否是前置摄像头
            Integer integer = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            // When LENS_FACING is absent, the flag keeps its value from the previous open.
            if (integer != null) {
                characteristics_is_front_facing = integer != CameraCharacteristics.LENS_FACING_FRONT ? false : true;
            }

            // LENS_DISTORTION exists only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.d(TAG, "openCamera: result" + (mCameraCharacteristics.get(CameraCharacteristics.LENS_DISTORTION)));
            }


            //打开摄像头
            mCameraManager.openCamera(openCameraId, new StateCallBack(), null);

            // This is reset as soon as the open is requested, before the device has actually
            // opened.
            isRecordering=false;
        } catch (Exception e) {
            e.printStackTrace();
            // Callers get only the message. The original type and stack trace appear only in the
            // log.
            throw new Exception(e.getMessage());
        }

    }

    /**
     * 关闭摄像头资源
     */
    public void closeCamera() {
        Log.d(TAG, "closeCamera  -111-   mCameraDevice = " + mCameraDevice);
        try {
            // The listener is told before the permit is taken, so it runs even while another open
            // or close holds the camera.
            if (onSessionListener != null) {
                onSessionListener.onClose();
            }
            isCameraClose = true;
            mCameraOpenCloseLock.acquire();
            if (mCamera2_recorder != null){
                mCamera2_recorder.release();
                mCamera2_recorder=null;
            }
            if (null != mCameraDevice) {
                isCloseCompleted = false;
                mCameraDevice.close();
                streamConfigurationMap=null;
                mCameraDevice = null;
                mSurface=null;
                errorCount=0;
                setCameraConfig(false);
            }

            // The readers are closed whether or not a device was open.
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
            if (rawImageReader != null) {
                rawImageReader.close();
                rawImageReader = null;
            }
            // This runs under the same lock as the YUV frame callback, so a frame already being
            // converted finishes before its reader is closed and the listeners are released.
            synchronized (yuvImageLock) {
                if (yuvImageReader != null) {
                    yuvImageReader.close();
                    yuvImageReader = null;
                }
                if (onYuvEncodeListener != null) {
                    onYuvEncodeListener.onYuvRelease();
                }
                if (onYuvDelayListener != null) {
                    onYuvDelayListener.onYuvRelease();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "InterruptedException  ");
            e.printStackTrace();
        } finally {
            mCameraOpenCloseLock.release();
            // This runs on every path, including when acquiring the permit failed.
            if (onStartPreviewListener != null) {
                onStartPreviewListener.onCloseCamera();
            }
        }
        Log.d(TAG, "closeCamera  -222-   mCameraDevice = " + mCameraDevice);
    }

    /**
     * 关闭正在运行的请求
     */
    public void closePreviewSession() {
        Log.d(TAG, "closePreviewSession: isCloseSession = "+Atom2Account.getInstance().userInfo.camera2Parameters.isCloseSession());
        // When this setting is off, the session stays open and only closeSessionCallback runs.
        if (!Atom2Account.getInstance().userInfo.camera2Parameters.isCloseSession()) {
            closeSessionCallback();
            return;
        }
        try {
            mCameraOpenCloseLock.acquire();
            if (mPreviewSession != null) {//释放Session
                try {
                    Log.d(TAG, "closePreviewSession    "+isRecordering);
                    if (mBackgroundHandler != null) {
                        // This drops every pending message and callback on the background handler,
                        // not only camera work.
                        mBackgroundHandler.removeCallbacksAndMessages(null);
                    }
                    // The repeating request is stopped first, then queued captures are aborted,
                    // then the session is closed. An exception at any step leaves mPreviewSession
                    // non-null.
                    mPreviewSession.stopRepeating();//停止从此会话捕获图片
                    mPreviewSession.abortCaptures();//尽可能快地丢弃当前排队和正在进行的捕获
                    mPreviewSession.close();
                    mPreviewSession = null;
                    dngCreator = null;
                } catch (Exception e) {
                    Log.e(TAG, "closePreviewSession: close error");
                    e.printStackTrace();
                }
            }
            // Focal length and exposure compensation go back to 0 even when there was no session
            // to close.
            if (Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length() > 0){
                Atom2Account.getInstance().userInfo.camera2Parameters.setFocal_length(0);
            }
            if (Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation() != 0){
                Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_compensation(0);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException  ");
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    public int getCameraDisplayRotation(int cameraId) {


        // In wide-angle tracking mode the sensor orientation is not read from the camera. Id 1 is
        // taken as 270 and treated like a front camera, and every other id as 90. Example: at
        // display ROTATION_90, id 0 gives (90 - 90 + 360) % 360 = 0 and id 1 gives (270 + 90) %
        // 360 = 0.
        if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {


            int degress = 0;
            int info_orientation;
            if (cameraId == 0) {
                info_orientation = 90;
            } else if (cameraId == 1) {
                info_orientation = 270;
            } else {
                info_orientation = 90;
            }

            int rotation = SnoppaApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();
            Log.d(TAG, "getCameraDisplayRotation : rotation -- " + rotation + " , " + "info.orientation : " + info_orientation + " , cameraId : " + cameraId);


            switch (rotation) {
                case Surface.ROTATION_0:
                    degress = 0;
                    break;
                case Surface.ROTATION_90:
                    degress = 90;
                    break;
                case Surface.ROTATION_180:
                    degress = 180;
                    break;
                case Surface.ROTATION_270:
                    degress = 270;
                    break;
            }
            int result;
            if (cameraId == 1) {
                result = (info_orientation + degress) % 360;
            } else {
                // Adding 360 keeps the value non-negative before the modulo: orientation 90 and
                // display 270 give (90 - 270 + 360) % 360 = 180.
                result = (info_orientation - degress + 360) % 360;
            }
            Log.i(TAG, "rotate degress:" + result);
            return result;
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int rotation = 0;
            // If getCameraInfo throws, rotation stays 0 and info keeps its defaults (orientation
            // 0, back facing), so the result is 0.
            try {
                Camera.getCameraInfo(cameraId, info);
                rotation = SnoppaApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "getCameraDisplayRotation : rotation -- " + rotation + " , " + "info.orientation : " + info.orientation + " , info.facing : " + info.facing);
            int degress = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degress = 0;
                    break;
                case Surface.ROTATION_90:
                    degress = 90;
                    break;
                case Surface.ROTATION_180:
                    degress = 180;
                    break;
                case Surface.ROTATION_270:
                    degress = 270;
                    break;
            }
            int result;
            // A front camera adds the display rotation instead of subtracting it: orientation 270
            // at ROTATION_90 gives (270 + 90) % 360 = 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degress) % 360;
            } else {
                result = (info.orientation - degress + 360) % 360;
            }
            Log.i(TAG, "rotate degress:" + result);
            return result;
        }
    }

    /**
     * Returns true only when the stream map exists and MediaRecorder can take this size at 24 fps
     * or more. Before openCamera has fetched the map, and on any lookup failure, it returns false.
     */
    public boolean isSupporMediaRecorder_24(Size pSize) {
        boolean result = false;
        if (streamConfigurationMap == null) {
            return false;
        }
        try {
            long minFrameDuration = streamConfigurationMap.getOutputMinFrameDuration(MediaRecorder.class, pSize);
            // Minimum frame duration is in nanoseconds, so fps = 1e9 / duration: 33,333,333 ns
            // gives 30. The int cast truncates, so 41,666,667 ns (23.99... fps) gives 23 and fails
            // the 24 check.
            int fps = (int) (1.0 / minFrameDuration * 1e9);
            result = fps >= 24;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 初始化 rawimageReader
     */
    private void initRawImageReader() {
        try {
            // A RAW reader is created only in shooting model 2, with a nonzero stored RAW width
            // and a camera id other than "1". Every other case leaves rawImageReader unchanged.
            if (Atom2Account.getInstance().userInfo.currentShootingModel != 2) {
                Log.i(TAG, "initRawImageReader: currentModelID != R.string.m2_ordinary_photo ");
                return;
            }
            CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getRawPictureSize();
            if (cameraSize == null || cameraSize.getWidth() == 0) {
                return;
            }
            if (cameraId == null || cameraId.equals("1")) {
                return;
            }
            Log.d(TAG, "initRawImageReader: " + cameraSize.getWidth());
            // Up to 5 RAW images can be held at once.
            rawImageReader = ImageReader.newInstance(cameraSize.getWidth(), cameraSize.getHeight(), ImageFormat.RAW_SENSOR, 5);

            rawImageReader.setOnImageAvailableListener(rawImageAvailableListener, mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * CSS yuv reader
     */
    private void initYuvImage(CameraSize cameraSize) {
        synchronized (yuvImageLock) {
            if (yuvImageReader != null) {
                yuvImageReader.close();
                yuvImageReader = null;
            }
        }
        if (cameraSize != null) {
            // The listeners get the size before the reader exists. onStartPreview reports this YUV
            // size, not the picture size.
            if (onYuvEncodeListener != null) {
                onYuvEncodeListener.onYuvInit(cameraSize);
            }
            if (onYuvDelayListener != null) {
                onYuvDelayListener.onYuvInit(cameraSize);
            }
            // With maxImages 3, every frame must be closed in the callback; once three images are
            // held, the next acquireNextImage throws instead of delivering.
            yuvImageReader = ImageReader.newInstance(
                    cameraSize.getWidth(),
                    cameraSize.getHeight(),
                    ImageFormat.YUV_420_888,
                    3);
            if (onStartPreviewListener != null) {
                onStartPreviewListener.onStartPreview(cameraSize.getWidth(), cameraSize.getHeight());
            }
            yuvImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                int test = 0;

                @Override
                public void onImageAvailable(ImageReader reader) {
                    synchronized (yuvImageLock) {
                        Image image = reader.acquireNextImage();
                        test++;
                        byte[] data = null;
                        // The conversion argument differs below API 26.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            data = ImageConvert.getDataFromImage(image, 2);
                        } else {
                            data = ImageConvert.getDataFromImage(image, 1);
                        }

                        // Both listeners receive the same byte array instance.
                        if (onYuvEncodeListener != null) {
                            onYuvEncodeListener.onImageAvailable(data);
                        }
                        if (isDelay()) {
                            if (onYuvDelayListener != null) {
                                onYuvDelayListener.onImageAvailable(data);
                            }
                        }
                        // Closing returns the buffer to the reader's pool of three.
                        image.close();
                    }
                }
            }, mBackgroundHandler);
        }
    }

}
