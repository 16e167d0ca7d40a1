package com.jason.atom2.camera2;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import com.jason.atom2.helper.OnYuvEncodeListener;
import com.jason.atom2.utils.ImgUtils;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class M2Camera2 {

    private static final String TAG = "M2CAMERA2";

    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private final Object imageReaderLock = new Object();
    private final Object yuvImageLock = new Object();
    private final Object infoListenerLock = new Object();
    private final Object sessionLock = new Object();
    private static M2Camera2 m2Camera2;
    private static final String[] VIDEO_PERMISSIONS = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    private Rect characteristics_active_array_size;
    private boolean characteristics_is_front_facing;
    private Integer characteristics_sensor_orientation;

    private Activity mActivity;
    private Surface mSurface;
    private SurfaceTexture mSurfaceTexture;
    private CaptureRequest mPreviewRequest;
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraCaptureSession mPreviewSession;
    private ImageReader rawImageReader;
    private ImageReader yuvImageReader;
    private ImageReader mImageReader;
    private Handler mBackgroundHandler;

    private OnFrameListener onFrameListener;
    private AutoFocusListener mAutoFocusListener;
    private Camera2Recorder mCamera2_recorder;
    private onFaceFoundListener mOnFaceFoundListener;
    private OnStartPreviewListener onStartPreviewListener;
    private OnYuvEncodeListener onYuvEncodeListener;
    private OnYuvEncodeListener onYuvDelayListener;
    private DelayImageFormatConfigListener delayImageFormatConfigListener;
    private CompleteTakePhotoListener completeTakePhotoListener;
    private GetBitmap getBitmap;

    private DngCreator dngCreator;
    private OnSessionListener onSessionListener;

    private CameraCharacteristics mCameraCharacteristics;
    private StreamConfigurationMap streamConfigurationMap;
    private Size mPixelSize;
    private Float maxFocal;
    private int[] modesData;

    private String cameraId;
    private StopRecorder stopRecorder;
    private CameraCaptureSession.CaptureCallback tempCallBack;

    private Context mContext;
    private Integer mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL;
    private Integer capture_result_ae;
    /**
     * A single permit makes opening and closing the camera mutually exclusive.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private boolean mFaceDetectSupported = false;
    private boolean isShowFace;
    private boolean isShowShutter = true;
    private boolean isCameraConfig = false;
    private boolean isTakeLightPainting = false;
    private boolean isCloseCompleted = false;
    private boolean isHighSpeedSession = false;

    public static final int TAKEMODE_DEFAULT = 1;
    public static final int TAKEMODE_EXPOSURE = 2;
    public static final int TAKEMODE_FOCUSING = 3;

    /**
     * These are the steps of the capture sequence. Lock, precapture and picture-taken follow
     * preview in that order.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    public static final int MSG_STOP_RECORDER = 0;

    /**
     * Each capture sequence starts from preview.
     */
    private int mState = STATE_PREVIEW;
    private boolean hasNoFace = true;
    private double ratio;
    private int maxFace = 0;
    private int currentId;
    private long take_prepare_time = -1;
    private int mImageFormat = ImageFormat.YUV_420_888;
    private Size mVideoSize;
    private int current_rotation = 90;
    /**
     * A null value means the parameter has not been set by the user, as opposed to a set value of
     * zero.
     */
    private Integer currentISO = null;
    private Integer currentEV = null;
    private Long currentExposureTime = null;
    private Float currentDistance = null;
    private boolean isCanStopRecorder = true;
    private boolean isAddImageSurface = false; //是否添加imageReader surface
    private boolean isAddRawImageSurface = false;
    private boolean isDistortionMode = false;
    private boolean isTakeDelayPicture = false;
    private Integer distortion_mode = CaptureRequest.DISTORTION_CORRECTION_MODE_OFF;
    private CameraCharacteristics.Key<Rect> currentRectSize = CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE;

    private int errorCount = 0;

    private long min_exposure_time;
    private boolean isCameraClose = false;
    private boolean isStartDelay = false; //相机延时摄影功能是否打开

    /**
     * This holds a 1x1 rectangle until the real active array is known, so its width and height are
     * never zero.
     */
    private Rect mActiveArraySize = new Rect(0, 0, 1, 1);
    private static final int BASE = 600;
    private int paramterValue;
    private double resultMic;

    private boolean resetFrameListener;
    private boolean setValueResult = false;
    private boolean isCaptureFail = false;
    private boolean isRecordering = false;
    private boolean isPauseRecorder = false;
    private ArrayList<CameraConfigInfo> cameraConfigInfos = new ArrayList<>();
    private ArrayList<SessionCloseInfo> sessionCloseInfos = new ArrayList<>();

    private MediaRecorder.OnInfoListener myInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            // Serializes recorder info events, so a duration limit and a size limit cannot both
            // start a stop at the same time.
            synchronized (infoListenerLock) {
                Log.d(TAG, "onInfo_error: " + what);
                Context context = SnoppaApp.getContext();
                // Events that arrive after the recorder is gone, or with no app context, are
                // ignored.
                if (mCamera2_recorder == null || context == null) {
                    return;
                }
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) { //达到最大录像时间
                    // The flag is set before stopRecorder so that the stop path can tell a
                    // limit-triggered stop from a user stop.
                    isRecorderInfoError = true;
                    stopRecorder(true, false, true, "m2_video_max_duration");
                } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {   //达到最大录像大小

                    isRecorderInfoError = true;
                    stopRecorder(true, false, true, "m2_video_max_filesize");
                }
            }
        }
    };
    private boolean isRecorderInfoError;
    private ArrayList<Camera2ImageDataInfo> camera2ImageDataListeners = new ArrayList<>();


    public interface OnStartPreviewListener {
        void onOpened(boolean success);
        void onStartPreview(int width, int height);
        void camaraParamterChange(String type, String value, String parameter);
        void focusingChange(float currentFocus);
        void onCloseCamera();
    }

    public interface OnFrameListener {
        void onFrame(byte[] imageBytes, int width, int height);
    }

    public interface GetBitmap {
        void returnBitmap(byte[] bytes, int width, int height);
    }

    public interface AutoFocusListener {
        void onAutoFocus();
    }

    public interface OnSessionListener {
        void onOpen();
        void onClose();
    }

    public interface CompleteTakePhotoListener {
        void complete();
    }

    public interface DelayImageFormatConfigListener {
        void configStart();
        void configEnd();
    }

    /**
     * This carries the outcome of stopping a recording: whether capture failed, whether to keep
     * the file, its path, and a tag naming the cause, such as m2_video_max_duration.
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

        public String getErrorTag() {
            return errorTag;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public boolean isCaptureFailed() {
            return isCaptureFailed;
        }

        public boolean isSave() {
            return isSave;
        }
    }

    public interface onFaceFoundListener {
        void onFace(Face[] faces);
    }

    /**
     * This pairs a tag with a listener so entries can be found and removed by tag.
     */
    private class SessionCloseInfo {

        private String Tag;
        private OnSessionCloseListener sessionCloseListener;

        SessionCloseInfo(String Tag, OnSessionCloseListener sessionCloseListener) {
            this.Tag = Tag;
            this.sessionCloseListener = sessionCloseListener;
        }


        public OnSessionCloseListener getSessionCloseListener() {
            return sessionCloseListener;
        }

        public String getTag() {
            return Tag;
        }

        public void setTag(String tag) {
            Tag = tag;
        }

        public void setSessionCloseListener(OnSessionCloseListener sessionCloseListener) {
            this.sessionCloseListener = sessionCloseListener;
        }
    }

    /**
     * This pairs a tag with a config listener so entries can be found and removed by tag.
     */
    private class CameraConfigInfo {

        private String Tag;
        private CameraConfigListener configListener;

        CameraConfigInfo(String Tag, CameraConfigListener configListener) {
            this.Tag = Tag;
            this.configListener = configListener;
        }

        CameraConfigListener getConfigListener() {
            return configListener;
        }

        String getTag() {
            return Tag;
        }

        void setTag(String tag) {
            Tag = tag;
        }

        void setConfigListener(CameraConfigListener configListener) {
            this.configListener = configListener;
        }
    }

    /**
     * This pairs a tag with an image-data listener. Each registered entry receives a copy of every
     * JPEG frame.
     */
    private class Camera2ImageDataInfo {

        private String Tag;
        private OnCamera2ImageDataListener camera2ImageDataListener;

        public Camera2ImageDataInfo(String Tag, OnCamera2ImageDataListener camera2ImageDataListener) {
            this.Tag = Tag;
            this.camera2ImageDataListener = camera2ImageDataListener;
        }

        public OnCamera2ImageDataListener getCamera2ImageDataListener() {
            return camera2ImageDataListener;
        }

        public String getTag() {
            return Tag;
        }

        public void setCamera2ImageDataListener(OnCamera2ImageDataListener camera2ImageDataListener) {
            this.camera2ImageDataListener = camera2ImageDataListener;
        }

        public void setTag(String tag) {
            Tag = tag;
        }
    }

    /*帧数据回调*/
    private ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        // These fields are shared across callbacks; they only stay consistent because frames are
        // handled under imageReaderLock.
        private Image image = null;
        // This defaults to true, so any frame not dropped by delay mode counts as a completed
        // take.
        private boolean isCompleteTake = true;
        private ByteBuffer buffer;

        @Override
        public void onImageAvailable(ImageReader reader) {
            // Camera id 1 is treated as the front camera here.
            boolean isFront = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
            if (reader == null) {
                Log.e(TAG, "onImageAvailable: JPEG  reader = null");
                return;
            }
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 2
                    && Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && !isFront) {
                Log.e(TAG, "onImageAvailable: JPEG  picture_format_position = 1");
                // The frame is acquired and closed right away so the reader's image queue keeps
                // draining; images left open would stop new frames from arriving. This path
                // applies only to shooting model 2 with picture format 1 on a non-front camera.
                image = reader.acquireNextImage();
                image.close();
                image = null;
                return;
            }
            synchronized (imageReaderLock) {
                image = reader.acquireNextImage();
                if (image == null) {
                    return;
                }
                // When getBitmap is set, it takes every frame as NV21 and the frame is closed.
                // Delay mode and the JPEG listeners never see it.
                if (getBitmap != null){
                    getBitmap.returnBitmap(ImgUtils.yuv420888ToNV21(image), image.getWidth(), image.getHeight());
                    image.close();
                    image = null;
                    return;
                }

                isCompleteTake = true;
                // In delay mode only one frame is passed on: the flag is cleared before delivery,
                // so later frames are dropped. Dropped frames set isCompleteTake to false, so they
                // do not fire the completion callback.
                if (isDelay()) {
                    if (onFrameListener != null && isTakeDelayPicture && image != null) {
                        setTakeDelayPicture(false);
                        Log.d(TAG, "onImageAvailable: image.getTimestamp() = " + image.getTimestamp());
                        buffer = image.getPlanes()[0].getBuffer();
                        if (buffer == null) {
                            return;
                        }
                        // The bytes are copied because the plane buffer becomes invalid once the
                        // image is closed in clear().
                        byte[] data = new byte[buffer.remaining()];
                        buffer.get(data);
                        onFrameListener.onFrame(data, image.getWidth(), image.getHeight());
                    } else {
                        isCompleteTake = false;
                    }
                    clear();
                    return;
                }
                // Only plane 0 is read, which for JPEG holds the whole encoded image.
                buffer = image.getPlanes()[0].getBuffer();
                if (buffer == null) {
                    return;
                }
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                // The listener list is walked while holding the class lock, so adding or removing
                // entries must take the same lock. Otherwise the loop can hit a concurrent
                // modification.
                synchronized (M2Camera2.class) {
                    for (Camera2ImageDataInfo info : camera2ImageDataListeners) {
                        Log.d(TAG, "onImageAvailable: info.getTag() = " + info.getTag());
                        info.getCamera2ImageDataListener().onJpegImageAvailable(data);
                    }
                }
                clear();
            }
        }

        // Releases the buffer and image first, then handles callbacks. The completion callback
        // runs only for frames that were actually delivered. Clearing onFrameListener here makes
        // resetFrameListener act as a single-frame subscription.
        private void clear() {
            if (buffer != null) {
                buffer.clear();
                buffer = null;
            }
            if (image != null) {
                image.close();
                image = null;
            }
            if (resetFrameListener) {
                onFrameListener = null;
            }
            if (completeTakePhotoListener != null && isCompleteTake) {
                completeTakePhotoListener.complete();
            }
        }
    };

    private RawImageAvailableListener rawImageAvailableListener = new RawImageAvailableListener();
    private boolean has_AE_OFF = false;
    private boolean has_AE_AUTO_FLASH = false;
    private boolean has_AE_ON = false;

}
