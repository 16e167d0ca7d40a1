/*
 * Runs one Camera2 device as a process-wide singleton: it opens the camera chosen in the stored
 * account parameters, builds sessions for preview, still capture and recording, and hands JPEG,
 * DNG and YUV frames to registered listeners. Control runs openCamera, then
 * StateCallBack.onOpened, then startPreview, which asks for a session;
 * mSessionStatusCallback.onConfigured then calls updatePreview to start the repeating request.
 * Setters change the shared mPreviewBuilder and resend it, while mSessionCaptureStatusCallback
 * reads ISO, exposure and focus from each result and steps the lockFocus, precapture and
 * takePicture states through mState. The one-permit mCameraOpenCloseLock keeps opening, closing
 * and stopping a recording from overlapping. Recording stops in two steps: stopRecorder closes the
 * session and posts MSG_STOP_RECORDER, and continueStopRecorder releases the recorder and restarts
 * preview.
 */
package com.jason.atom2.camera2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import com.brimevio.main.hyperlandmark.jni.utils.ImageConvert;
import com.jason.atom2.helper.OnHelperListener;
import com.jason.atom2.helper.OnYuvEncodeListener;
import com.jason.atom2.utils.BottomMenuPictureUtils;
import com.jason.atom2.utils.CameraParametersUtils;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.ImgUtils;
import com.jason.atom2.utils.LocationSupplier;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.jason.common.model.common.CameraVideoSize;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Desc   :相机操作类
 * Wraps one Camera2 device. It opens the device from the account's stored parameters, holds image
 * readers for picture, RAW and YUV output, and tears them down again.
 * Camera2 preview controller. Starts and refreshes the preview session,
 * configures autofocus and metering on touch, and manages the image readers
 * and recorder used during preview.
 */
public class M2Camera2 {

    private static final String TAG = "M2CAMERA2";

    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    /**
     * Held while the JPEG listener handles a frame and while the RAW listener pairs an image with
     * its capture result, so a result set from a capture callback can't race a frame arriving on
     * the reader.
     */
    private final Object imageReaderLock = new Object();
    /**
     * Guards yuvImageReader, so closeCamera or initYuvImage can't close the reader while its
     * listener is still converting a frame.
     */
    private final Object yuvImageLock = new Object();
    /**
     * Serialises recorder info events and capture failures, so a max-duration stop and a
     * failed-capture stop can't run stopRecorder at the same time.
     */
    private final Object infoListenerLock = new Object();
    /**
     * Guards sessionCloseInfos for both registration and the close notification loop in
     * closeSessionCallback.
     */
    private final Object sessionLock = new Object();
    /**
     * Lazily created by getInstance; every caller shares this one object and its device, session
     * and readers.
     */
    private static M2Camera2 m2Camera2;
    /**
     * Checked and, if missing, requested by openCamera; only CAMERA is then required to go on
     * opening.
     */
    private static final String[] VIDEO_PERMISSIONS = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

    /**
     * The three characteristics fields are filled in openCamera from the opened camera and are
     * only read back through their getters.
     */
    private Rect characteristics_active_array_size;
    private boolean characteristics_is_front_facing;
    private Integer characteristics_sensor_orientation;

    private Activity mActivity;
    private Surface mSurface;
    private SurfaceTexture mSurfaceTexture;
    /**
     * The last request built by updatePreview; setters rebuild from mPreviewBuilder instead of
     * reusing this.
     */
    private CaptureRequest mPreviewRequest;
    /**
     * The one mutable builder that every setter edits; startPreview and startRecorder replace it,
     * and an edit takes effect only when the builder is sent again through setRepeatingRequest or
     * a direct session call.
     */
    private CaptureRequest.Builder mPreviewBuilder;
    /**
     * Set in onConfigured and cleared by closePreviewSession; most capture and setter methods
     * return early while it is null.
     */
    private CameraCaptureSession mPreviewSession;
    /**
     * RAW_SENSOR reader, present only when initRawImageReader's conditions hold; its frames go to
     * rawImageAvailableListener.
     */
    private ImageReader rawImageReader;
    /**
     * YUV_420_888 reader sized to the video size, feeding the encode and delay listeners.
     */
    private ImageReader yuvImageReader;
    /**
     * JPEG reader for still captures, rebuilt by initImageReader at each picture size change.
     */
    private ImageReader mImageReader;
    /**
     * Supplied by setHandler; every session, reader and capture callback runs on it, and
     * stopRecorder posts its delayed stop here.
     */
    private Handler mBackgroundHandler;

    private OnFrameListener onFrameListener;
    private AutoFocusListener mAutoFocusListener;
    private Camera2Recorder mCamera2_recorder;
    private onFaceFoundListener mOnFaceFoundListener;
    private OnStartPreviewListener onStartPreviewListener;
    private OnYuvEncodeListener onYuvEncodeListener;
    /**
     * Receives YUV frames only while a delay shooting model is active.
     */
    private OnYuvEncodeListener onYuvDelayListener;
    private DelayImageFormatConfigListener delayImageFormatConfigListener;
    private CompleteTakePhotoListener completeTakePhotoListener;
    /**
     * When set, JPEG-reader frames are converted and handed here instead of to the JPEG data
     * listeners.
     */
    private GetBitmap getBitmap;

    /**
     * Built from the first completed preview result after a session starts and cleared when the
     * session closes; processImage builds a fresh one for each RAW image.
     */
    private DngCreator dngCreator;
    private OnSessionListener onSessionListener;

    private CameraCharacteristics mCameraCharacteristics;
    private StreamConfigurationMap streamConfigurationMap;
    private Size mPixelSize;
    private Float maxFocal;
    /**
     * Scratch array for the AF or AE mode lists, reused by several setters; nothing relies on its
     * value between calls.
     */
    private int[] modesData;

    /**
     * Set only through setCameraId; used for characteristics lookups when zooming and building
     * DNGs, and an id of "1" or null keeps the RAW reader from being created. openCamera opens the
     * id from the account parameters instead.
     */
    private String cameraId;
    /**
     * Most recent stop request; the same object is posted as the MSG_STOP_RECORDER payload from
     * stopRecorder and its close listener.
     */
    private StopRecorder stopRecorder;
    /**
     * Callback for the latest exposure or focus change, defaulting to
     * mSessionCaptureStatusCallback when the caller passes null.
     */
    private CameraCaptureSession.CaptureCallback tempCallBack;

    private Context mContext;
    /**
     * Replaced in openCamera by the highest mode the camera lists, but only when the stored
     * maximum face count is above zero.
     */
    private Integer mFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL;
    /**
     * Last AE state seen in a capture result, or null when the result had none.
     */
    private Integer capture_result_ae;
    /**
     * Single permit shared by open, close and stop: openCamera holds it until the device callback
     * releases it, so a second open or a close waits for the first to settle.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private boolean mFaceDetectSupported = false;
    private boolean isShowFace;
    /**
     * Gates the shutter sound in takePicture and takeMoveFocusPicture.
     */
    private boolean isShowShutter = true;
    /**
     * True while the session accepts parameter changes; most setters ignore calls while it is
     * false, and each change goes through setCameraConfig so the registered config listeners hear
     * it.
     */
    private boolean isCameraConfig = false;
    private boolean isTakeLightPainting = false;
    /**
     * Cleared when closeCamera closes a device and set again in StateCallBack.onClosed, so callers
     * can tell when the close has finished.
     */
    private boolean isCloseCompleted = false;
    /**
     * Chosen when the session is created; decides whether requests go out as high-speed request
     * lists with setRepeatingBurst or as single repeating requests.
     */
    private boolean isHighSpeedSession = false;

    /**
     * Take modes decide what a still capture's callback does afterwards: DEFAULT always unlocks
     * focus, EXPOSURE unlocks only when asked, and FOCUSING resets the triggers and resends the
     * preview.
     */
    public static final int TAKEMODE_DEFAULT = 1;
    public static final int TAKEMODE_EXPOSURE = 2;
    public static final int TAKEMODE_FOCUSING = 3;

    /**
     * Still-capture states read by process(): PREVIEW does nothing, then WAITING_LOCK waits for
     * AF, WAITING_PRECAPTURE and WAITING_NON_PRECAPTURE follow the AE precapture, and
     * PICTURE_TAKEN holds once the shot is requested.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * what code of the delayed message stopRecorder posts on mBackgroundHandler, carrying a
     * StopRecorder.
     */
    public static final int MSG_STOP_RECORDER = 0;

    /**
     * Moved by lockFocus, runPrecaptureSequence and process(), and reset to PREVIEW by
     * onConfigured, unlockFocus and focusing captures.
     */
    private int mState = STATE_PREVIEW;
    /**
     * Ensures an empty faces array is passed on only once after faces vanish, instead of on every
     * frame.
     */
    private boolean hasNoFace = true;
    private double ratio;
    /**
     * Stored maximum face count; face detection is switched on only when this is above zero.
     */
    private int maxFace = 0;
    /**
     * Shooting model read at the start of startPreview, updatePreview and startRecorder; model 4
     * takes part in the high-speed session decision.
     */
    private int currentId;
    /**
     * Start time of the current wait in process(), or -1 when no wait is running; the 1000 ms and
     * 500 ms timeouts are measured from it.
     */
    private long take_prepare_time = -1;
    /**
     * Only returned by getImageFormat; initImageReader always creates JPEG readers.
     */
    private int mImageFormat = ImageFormat.YUV_420_888;
    private Size mVideoSize;
    /**
     * Degrees written as JPEG_ORIENTATION, passed to the recorder and mapped to EXIF for DNGs; it
     * starts at 90 until setCurrent_rotation changes it.
     */
    private int current_rotation = 90;
    /**
     * Last ISO and exposure time read from a completed result, filled only when AE off is
     * supported; null means the overlay shows AUTO and captures fall back to auto exposure.
     */
    private Integer currentISO = null;
    /**
     * Exposure compensation from the last completed result, passed to the overlay as text.
     */
    private Integer currentEV = null;
    private Long currentExposureTime = null;
    /**
     * Last reported lens focus distance; a change is pushed to focusingChange.
     */
    private Float currentDistance = null;
    /**
     * Cleared by each parameter setter and set again when stopRecorder starts a stop.
     */
    private boolean isCanStopRecorder = true;
    /**
     * Records whether startPreview put the JPEG reader's surface into the session; read through
     * isAddImageSurface.
     */
    private boolean isAddImageSurface = false; //是否添加imageReader surface
    private boolean isAddRawImageSurface = false;
    /**
     * Turns true once results report distortion correction OFF and is passed to getNewRect so zoom
     * crops are taken from the pre-correction array.
     */
    private boolean isDistortionMode = false;
    /**
     * One-shot request for a delay frame: setTakeDelayPicture sets it and the JPEG listener clears
     * it when it delivers that frame.
     */
    private boolean isTakeDelayPicture = false;
    /**
     * Last distortion correction mode seen in a result; currentRectSize switches to the
     * pre-correction array key when it reads OFF.
     */
    private Integer distortion_mode = CaptureRequest.DISTORTION_CORRECTION_MODE_OFF;
    private CameraCharacteristics.Key<Rect> currentRectSize = CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE;

    /**
     * Reset to zero whenever a capture sequence completes; read and written through its getter and
     * setter.
     */
    private int errorCount = 0;

    private long min_exposure_time;
    /**
     * Set at the start of closeCamera and cleared in onOpened; continueStopRecorder and
     * resetAfterStopRecorder skip stopping and restarting preview while it is set.
     */
    private boolean isCameraClose = false;
    private boolean isStartDelay = false; //相机延时摄影功能是否打开

    /**
     * A 1x1 placeholder until focusOnTouch reads the real active array, which it falls back to
     * when the request has no crop region.
     */
    private Rect mActiveArraySize = new Rect(0, 0, 1, 1);
    /**
     * Divisor for the recorder's max amplitude in getMICStatus: an amplitude of 6000 gives a ratio
     * of 10 and so 20 dB.
     */
    private static final int BASE = 600;
    /**
     * Scratch value shared by the flash, ISO and exposure setters; it holds an AE mode in
     * setFlashMode and setFlash, a flash mode in setISOMode and an ISO in setExposure_time.
     */
    private int paramterValue;
    private double resultMic;

    /**
     * Set when setOnFrameListener gets null; the frame listener is dropped in clear() after the
     * frame in progress, not at once.
     */
    private boolean resetFrameListener;
    /**
     * Scratch result of an AE mode support search in setAEModeLock and setFlashMode.
     */
    private boolean setValueResult = false;
    /**
     * Stops captureFailed from stopping the same recording twice; the next completed preview
     * result clears it.
     */
    private boolean isCaptureFail = false;
    /**
     * True from startRecorder until the stop finishes in continueStopRecorder, and it gates
     * stopRecorder.
     */
    private boolean isRecordering = false;
    private boolean isPauseRecorder = false;
    /**
     * Tag-keyed listener lists; each list holds at most one entry per tag, and a null listener
     * removes that tag.
     */
    private ArrayList<CameraConfigInfo> cameraConfigInfos = new ArrayList<>();
    private ArrayList<SessionCloseInfo> sessionCloseInfos = new ArrayList<>();

    /**
     * Stops the recording when the recorder reports its maximum duration or file size, passing
     * isCaptureFailed false and isSave true with an error tag; nothing happens once the recorder
     * or context is gone.
     */
    private MediaRecorder.OnInfoListener myInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            synchronized (infoListenerLock) {
                Log.d(TAG, "onInfo_error: " + what);
                Context context = SnoppaApp.getContext();
                if (mCamera2_recorder == null || context == null) {
                    return;
                }
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) { //达到最大录像时间
                    isRecorderInfoError = true;
                    stopRecorder(true, false, true, "m2_video_max_duration");
                } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {   //达到最大录像大小

                    isRecorderInfoError = true;
                    stopRecorder(true, false, true, "m2_video_max_filesize");
                }
            }
        }
    };
    /**
     * Set by the info listener when a limit stops the recording and cleared by the next successful
     * updatePreview.
     */
    private boolean isRecorderInfoError;
    /**
     * Receives JPEG bytes, DNG images and burst paths; iterated and changed only while holding the
     * M2Camera2 class monitor.
     */
    private ArrayList<Camera2ImageDataInfo> camera2ImageDataListeners = new ArrayList<>();


    /**
     * Preview events for the UI: open result, YUV stream size, live exposure readout, focus
     * distance changes and camera close.
     */
    public interface OnStartPreviewListener {
        /**
         * Receives true when the opened device's id is "1".
         */
        void onOpened(boolean success);
        /**
         * Called from initYuvImage with the width and height of the new YUV reader.
         */
        void onStartPreview(int width, int height);
        /**
         * Arguments are ISO text, exposure text such as "1/100", and the exposure compensation as
         * text.
         */
        void camaraParamterChange(String type, String value, String parameter);
        void focusingChange(float currentFocus);
        /**
         * Called from closeCamera's finally block, so it runs even when closing threw.
         */
        void onCloseCamera();
    }

    /**
     * Used only in delay shooting models, for the single frame asked for by
     * setTakeDelayPicture(true).
     */
    public interface OnFrameListener {
        void onFrame(byte[] imageBytes, int width, int height);
    }

    /**
     * Receives each JPEG-reader frame converted to NV21 bytes, and in that case the normal JPEG
     * delivery is skipped.
     */
    public interface GetBitmap {
        void returnBitmap(byte[] bytes, int width, int height);
    }

    public interface AutoFocusListener {
        void onAutoFocus();
    }

    /**
     * onOpen follows startPreview in StateCallBack.onOpened; onClose runs first in closeCamera.
     */
    public interface OnSessionListener {
        void onOpen();
        void onClose();
    }

    /**
     * Called after each handled JPEG frame, except delay-model frames that were not asked for.
     */
    public interface CompleteTakePhotoListener {
        void complete();
    }

    /**
     * configStart follows the preview restart in setImageReaderCallBack, and configEnd comes from
     * onConfigured once the new session is ready.
     */
    public interface DelayImageFormatConfigListener {
        void configStart();
        void configEnd();
    }

    /**
     * Payload of MSG_STOP_RECORDER, keeping the stop's flags, video path and error tag until the
     * handler acts on it.
     */
    public static class StopRecorder {
        boolean isCaptureFailed;
        boolean isSave;
        String videoPath;
        String errorTag;

        /**
         * Argument order differs from stopRecorder's, which passes isCaptureFailed, isSave, the
         * recorder's output path and errorTag.
         */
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

    /**
     * Gets the faces of each completed result while faces are present, and one empty array when
     * they disappear.
     */
    public interface onFaceFoundListener {
        void onFace(Face[] faces);
    }

    /**
     * Pairs a tag with a session close listener so setOnSessionCloseListener can replace or remove
     * it by tag.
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
     * Pairs a tag with a config listener for setCameraConfigListener's replace-or-remove by tag.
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
     * Pairs a tag with an image data listener for setOnCamera2ImageDataListener.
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

        // Frame state shared between onImageAvailable and clear(); a second frame is held back by
        // imageReaderLock until clear() resets it.
        private Image image = null;
        // False only for an unrequested delay frame, which keeps clear() from reporting a finished
        // photo.
        private boolean isCompleteTake = true;
        private ByteBuffer buffer;

        // Handles each frame from the JPEG reader, sending it to exactly one place: the drain for
        // RAW-only shots, the NV21 bitmap callback, the one-shot delay frame, or the JPEG data
        // listeners.
        @Override
        public void onImageAvailable(ImageReader reader) {
            boolean isFront = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
            if (reader == null) {
                Log.e(TAG, "onImageAvailable: JPEG  reader = null");
                return;
            }
            // In shooting model 2 with picture format 1 on a camera other than id 1, JPEG frames
            // are taken and closed unused, so the reader's five slots stay free while the RAW
            // reader gives the output.
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 2
                    && Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && !isFront) {
                Log.e(TAG, "onImageAvailable: JPEG  picture_format_position = 1");
                image = reader.acquireNextImage();
                image.close();
                image = null;
                return;
            }
            // Everything from here holds imageReaderLock, so RAW result pairing and JPEG delivery
            // don't interleave.
            synchronized (imageReaderLock) {
                image = reader.acquireNextImage();
                if (image == null) {
                    return;
                }
                // A bitmap listener takes priority over all other deliveries, and the frame is
                // closed right after conversion.
                if (getBitmap != null){
                    getBitmap.returnBitmap(ImgUtils.yuv420888ToNV21(image), image.getWidth(), image.getHeight());
                    image.close();
                    image = null;
                    return;
                }

                isCompleteTake = true;
                // In delay models only a frame asked for with setTakeDelayPicture(true) is passed
                // on; the flag is cleared first, so frames that arrive later are dropped and don't
                // count as finished photos.
                if (isDelay()) {
                    if (onFrameListener != null && isTakeDelayPicture && image != null) {
                        setTakeDelayPicture(false);
                        Log.d(TAG, "onImageAvailable: image.getTimestamp() = " + image.getTimestamp());
                        buffer = image.getPlanes()[0].getBuffer();
                        if (buffer == null) {
                            return;
                        }
                        // Copies the remaining bytes of plane 0, which for a JPEG image holds the
                        // whole compressed file.
                        byte[] data = new byte[buffer.remaining()];
                        buffer.get(data);
                        onFrameListener.onFrame(data, image.getWidth(), image.getHeight());
                    } else {
                        isCompleteTake = false;
                    }
                    clear();
                    return;
                }
                buffer = image.getPlanes()[0].getBuffer();
                if (buffer == null) {
                    return;
                }
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                // Takes the same monitor as setOnCamera2ImageDataListener, so the list can't
                // change while frames are delivered.
                synchronized (M2Camera2.class) {
                    for (Camera2ImageDataInfo info : camera2ImageDataListeners) {
                        Log.d(TAG, "onImageAvailable: info.getTag() = " + info.getTag());
                        info.getCamera2ImageDataListener().onJpegImageAvailable(data);
                    }
                }
                clear();
            }
        }

        // Closes the buffer and image, applies a deferred frame listener removal, and reports a
        // finished photo unless the frame was an unrequested delay frame.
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

    /**
     * One instance lives with the camera; capture callbacks give it results and its reader gives
     * it images, and it pairs them up.
     */
    private RawImageAvailableListener rawImageAvailableListener = new RawImageAvailableListener();
    /**
     * Scratch flags that setISOMode fills from the camera's AE mode list on each call.
     */
    private boolean has_AE_OFF = false;
    private boolean has_AE_AUTO_FLASH = false;
    private boolean has_AE_ON = false;

    /**
     * Callback for repeating preview requests and one-shot triggers: it keeps ISO, exposure,
     * focus, distortion and face readings current and steps the still-capture states in process().
     */
    private CameraCaptureSession.CaptureCallback mSessionCaptureStatusCallback = new CameraCaptureSession.CaptureCallback() {
        // Working copies for process(); focusState and notFocusState are the two AF states that
        // end a focus lock.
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
            // Partial results also go through process(), so the state timeouts can fire without
            // waiting for full results.
            super.onCaptureProgressed(session, request, partialResult);
            process(partialResult, false);
        }

        /**
         * 输出结果
         */
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            // All reads sit in one try, so a failure partway through skips the rest of this
            // frame's updates, including the overlay update.
            super.onCaptureCompleted(session, request, result);
            try {
                // ISO and exposure time are tracked only when AE off is supported; otherwise they
                // stay null and later captures and the overlay treat the exposure as automatic.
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


                // Only a change is pushed to focusingChange, and a null distance is stored but not
                // reported.
                Float foucs_distance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);

                if (!Objects.equals(currentDistance, foucs_distance)) {

                    currentDistance = foucs_distance;

                    if (onStartPreviewListener != null) {
                        if (currentDistance != null) {
                            onStartPreviewListener.focusingChange(currentDistance);
                        }
                    }
                }


                // Once a result reports distortion correction OFF, zoom crops switch to the
                // pre-correction array; no later result switches them back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Integer mode = result.get(CaptureResult.DISTORTION_CORRECTION_MODE);
                    if (!Objects.equals(distortion_mode, mode)) {
                        distortion_mode = mode;
                        Log.d("M2CAMERA2", "onCaptureCompleted: DISTORTION_CORRECTION_MODE = " + distortion_mode);
                        if (distortion_mode != null) {
                            int ddistortion_mode = distortion_mode;
                            if (ddistortion_mode == CaptureResult.DISTORTION_CORRECTION_MODE_OFF) {
                                currentRectSize = CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE;
                                isDistortionMode = true;
                            }
                        }
                    }
                }

                // The first completed result of a session seeds dngCreator; closePreviewSession
                // clears it so the next session seeds it again.
                if (dngCreator == null && mCameraCharacteristics != null) {
                    dngCreator = new DngCreator(mCameraCharacteristics, result);
                }

                process(result, true);


                // Any completed result ends the pending auto-focus flag held by
                // BottomMenuPictureUtils.
                if (BottomMenuPictureUtils.getInstance().isAutoFocus()) {
                    BottomMenuPictureUtils.getInstance().setAutoFocus(false);
                }
                // Example: faces in one frame and none in the next gives one call with the empty
                // array, and then silence until faces come back.
                if (mOnFaceFoundListener != null) {
                    Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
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

                // The first completed result after a session starts marks the camera as configured
                // and tells the config listeners.
                if (!isCameraConfig) {
                    setCameraConfig(true);
                }

                currentEV = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);

                String exposureStr = null;

                // Exposure time is in nanoseconds: 10,000,000 gives 1e9 / 1e7 = 100, so "1/100";
                // 2,000,000,000 gives a quotient of 0, so the whole seconds "2" are shown instead.
                if (currentExposureTime != null && currentExposureTime != 0) {

                    if (1000000000L / currentExposureTime > 0) {
                        exposureStr = "1/" + 1000000000L / currentExposureTime;
                    } else {
                        exposureStr = "" + currentExposureTime / 1000000000L;
                    }

                }

                // A null ISO is shown as AUTO and a missing exposure string as AUTO; a missing EV
                // comes out as the text "null".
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
            // Records the AE state of every result, full or partial, in capture_result_ae.
            ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
            if (ae_state == null) {
                capture_result_ae = null;
            } else if (!ae_state.equals(capture_result_ae)) {
                capture_result_ae = ae_state;
            }

            switch (mState) {
                case STATE_PREVIEW: {
                    // While previewing, the wait timer is kept reset so a new lock starts timing
                    // from scratch.
                    take_prepare_time = -1;
                    break;
                }
                // Waiting for AF to lock after lockFocus: a locked result, either focused or not,
                // or a full second since the timer started, moves on to the shot or the AE
                // precapture.
                case STATE_WAITING_LOCK: {
                    Log.d("M2CAMERA2", "process: STATE_WAITING_LOCK");
                    afState = result.get(isTotal ? CaptureResult.CONTROL_AF_STATE : CaptureResult.CONTROL_AF_STATE);
                    // Without AF state, for example when autofocus is off, the first result starts
                    // the timer and a result more than 1000 ms later takes the picture.
                    if (afState == null) {
                        //关闭自动对焦  afState 可能会为null
                        if (take_prepare_time == -1) {
                            take_prepare_time = System.currentTimeMillis();
                        } else {
                            if (System.currentTimeMillis() - take_prepare_time > 1000) {
                                mState = STATE_PICTURE_TAKEN;
                                takePicture(TAKEMODE_DEFAULT, true, -1);
                            }
                        }
                    } else if (Objects.equals(focusState, afState) || Objects.equals(notFocusState, afState) || (take_prepare_time != -1 && System.currentTimeMillis() - take_prepare_time > 1000)) {
                        // If AE has already converged or reports no state, the picture is taken
                        // now; otherwise the AE precapture is started first.
                        ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
                        tempState = CaptureResult.CONTROL_AE_STATE_CONVERGED;
                        if (ae_state == null || Objects.equals(ae_state, tempState)) {
                            mState = STATE_PICTURE_TAKEN;
                            takePicture(TAKEMODE_DEFAULT, true, -1);
                        } else {
                            runPrecaptureSequence();
                            // The timer keeps its start from the lock stage if it already had one,
                            // so the precapture's 500 ms limit counts from that earlier start.
                            if (take_prepare_time == -1) {
                                take_prepare_time = System.currentTimeMillis();
                            }
                        }

                    } else {
                        // AF still searching: only start the timer, so the one-second limit above
                        // can fire on a later result.
                        if (take_prepare_time == -1) {
                            take_prepare_time = System.currentTimeMillis();
                        }
                    }
                    break;
                }
                // Waits for AE to enter PRECAPTURE, or gives up after 500 ms, then restarts the
                // timer for the next stage.
                case STATE_WAITING_PRECAPTURE: {
                    Log.d("M2CAMERA2", "process: STATE_WAITING_PRECAPTURE");
                    ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
                    tempState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
                    if (ae_state == null || Objects.equals(ae_state, tempState)) {
                        mState = STATE_WAITING_NON_PRECAPTURE;
                        take_prepare_time = System.currentTimeMillis();
                    } else {
                        if (take_prepare_time != -1 && System.currentTimeMillis() - take_prepare_time > 500) {
                            mState = STATE_WAITING_NON_PRECAPTURE;
                            take_prepare_time = System.currentTimeMillis();
                        }
                    }
                    break;
                }
                // Waits for AE to leave PRECAPTURE and then shoots; if it stays there more than
                // 500 ms the picture is taken anyway.
                case STATE_WAITING_NON_PRECAPTURE: {
                    Log.d("M2CAMERA2", "process: STATE_WAITING_NON_PRECAPTURE");
                    ae_state = result.get(isTotal ? CaptureResult.CONTROL_AE_STATE : CaptureResult.CONTROL_AE_STATE);
                    tempState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
                    if (ae_state == null || !Objects.equals(ae_state, tempState)) {
                        mState = STATE_PICTURE_TAKEN;
                        take_prepare_time = -1;
                        takePicture(TAKEMODE_DEFAULT, true, -1);
                    } else {
                        if (take_prepare_time != -1 && System.currentTimeMillis() - take_prepare_time > 500) {
                            Log.d("M2CAMERA2", "process:   CONTROL_AE_STATE_PRECAPTURE  time out  ");
                            mState = STATE_PICTURE_TAKEN;
                            take_prepare_time = -1;
                            takePicture(TAKEMODE_DEFAULT, true, -1);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }


        // A finished capture sequence clears the error count kept for callers.
        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            if (errorCount > 0) {
                errorCount = 0;
            }
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        // The failure reason goes to captureFailed, which acts only on REASON_ERROR while an HEVC
        // recording runs.
        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);

            Log.e("M2CAMERA2", "onCaptureFailed: --------- ");
            captureFailed(failure.getReason());
        }
    };

    /**
     * Session lifecycle callback shared by startPreview and startRecorder.
     */
    private CameraCaptureSession.StateCallback mSessionStatusCallback = new CameraCaptureSession.StateCallback() {

        // Consecutive configure failures: the first two reopen the camera, a third in a row gives
        // up, and a successful configure resets the count.
        private int configureFailedCount = 0;

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // A session configured after the device was closed is ignored and never stored.
            if (mCameraDevice == null) {
                return;
            }
            mPreviewSession = session;
            Log.d("M2CAMERA2", "onConfigured  :  " + session.isReprocessable());
            Log.d("M2CAMERA2", "mSessionStatusCallback --- onConfigured updatePreview:---");
            // Resets the still-capture state and starts the repeating preview on the new session
            // before notifying the delay listener.
            mState = STATE_PREVIEW;
            updatePreview();
            configureFailedCount = 0;
            if (delayImageFormatConfigListener != null) {
                delayImageFormatConfigListener.configEnd();
            }

        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Log.e("M2CAMERA2", "mSessionStatusCallback --- onConfigureFailed");
            configureFailedCount++;
            if (configureFailedCount < 3) {
                try {
                    // openCamera ignores its width and height, so zeros are passed.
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
            // Runs the registered session close listeners, such as the one stopRecorder uses to
            // finish a recording.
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


    /**
     * Decides whether the last known setup had a RAW reader: photo mode with a non-zero stored RAW
     * size counts as RAW, and startPreview reopens the camera when this disagrees with the readers
     * it builds.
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
     * Creates the shared instance on first use, with the class monitor stopping two threads from
     * each creating one.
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

    /**
     * Stores the flag and tells every registered listener, even when the value hasn't changed.
     */
    public void setCameraConfig(boolean config) {
        this.isCameraConfig = config;
        synchronized (cameraConfigInfos) {
            for (CameraConfigInfo configInfo : cameraConfigInfos) {
                if (configInfo.getConfigListener() != null) {
                    configInfo.getConfigListener().onConfig(isCameraConfig);
                }
            }
        }
    }

    /**
     * Must come before openCamera: the permission check uses mContext, and openCamera returns
     * without opening while mCameraManager is null.
     */
    public void setContext(Context context) {
        this.mContext = context;
        this.mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
    }


    /**
     * True only when every permission in the array is granted; an empty array gives true.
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
        if (!shouldShowRequestPermissionRationale(videoPermissions)) {
            ActivityCompat.requestPermissions(mActivity, videoPermissions, 1);
        }
    }

    /**
     * True when any of the permissions needs a rationale shown first.
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs mActivity and setContext first. It closes any open device, reads the account's camera
     * characteristics, builds the JPEG and RAW readers, then opens the device; the permit stays
     * held until StateCallBack releases it. A missing picture size returns without opening, and
     * other failures are rethrown with their message.
     */
    public void openCamera(SurfaceTexture surfaceTexture, int width, int height) throws Exception {
        // Missing permissions are requested but the method carries on; only CAMERA is then
        // required to proceed.
        if (!hasPermissionsGranted(VIDEO_PERMISSIONS)) {
            requestVideoPermissions();
        }
        Log.d(TAG, "onOpened updatePreview:---");

        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || mCameraManager == null) {
            Log.d(TAG, "openCamera not permission");
            return;
        }

        boolean locked = false;
        try {
            // Waits up to 2.5 s for a pending open or close to finish before giving up with a
            // timeout.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            locked = true;
            if (mCameraDevice != null) {
                // Both take the single permit themselves, so it is handed back while they run.
                mCameraOpenCloseLock.release();
                locked = false;
                closePreviewSession();
                closeCamera();
                mCameraOpenCloseLock.acquire();
                locked = true;
            }
            // Tells config listeners that parameters can't be changed until the new session
            // completes a frame.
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
            // Face detection uses the highest listed mode, so modes {0, 1, 2} give 2; it is
            // enabled only when the stored face count is above zero.
            int[] fdModes = mCameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            maxFace = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxFace();
            if (fdModes != null && fdModes.length > 0) {
                List<Integer> fdModesList = new ArrayList<>();
                for (int mode : fdModes) {
                    fdModesList.add(mode);
                    Log.d(TAG, "setUpCameraOutputs: FD type:" + Integer.toString(mode));
                }
                Log.d(TAG, "setUpCameraOutputs: FD count" + Integer.toString(maxFace));
                if (maxFace > 0) {
                    mFaceDetectSupported = true;
                    mFaceDetectMode = Collections.max(fdModesList);
                }
            }
            int[] awbModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);//支持的白平衡 模式
            // White balance modes are only logged here; setWhiteBalances checks support again on
            // each change.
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

            // Without a stored picture size the permit is given back and the camera isn't opened.
            CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
            if (cameraSize == null) {
                Log.e(TAG, "openCamera: pictureSize = null");
                mCameraOpenCloseLock.release();
                return;
            }
            Log.d(TAG, "openCamera: cameraSize : " + cameraSize);
            // Readers are built before opening so startPreview finds them; startPreview then
            // rebuilds them at the stored picture size.
            initImageReader(cameraSize.getWidth(), cameraSize.getHeight());
            Log.d(TAG, "openCamera:getSurface : " + mImageReader.getSurface());
            // Without a stream configuration map no sizes can be checked, so opening fails.
            streamConfigurationMap = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamConfigurationMap == null) {
                throw new RuntimeException("Cannot get available preview/video sizes");
            }
            // The output size and format loops below only log; nothing from them is stored.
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
            // Front facing only when LENS_FACING is FRONT; a missing value keeps the earlier
            // setting.
            if (integer != null) {
                characteristics_is_front_facing = integer != CameraCharacteristics.LENS_FACING_FRONT ? false : true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Log.d(TAG, "openCamera: result" + (mCameraCharacteristics.get(CameraCharacteristics.LENS_DISTORTION)));
            }


            //打开摄像头
            mCameraManager.openCamera(openCameraId, new StateCallBack(), null);

            // The permit is still held here; StateCallBack.onOpened or its teardown gives it back.
            isRecordering=false;
        } catch (Exception e) {
            e.printStackTrace();
            // The permit is released only when this call still holds it, and the cause comes back
            // as a plain Exception carrying its message.
            if (locked) {
                mCameraOpenCloseLock.release();
            }
            throw new Exception(e.getMessage());
        }

    }

    /**
     * 关闭摄像头资源
     */
    public void closeCamera() {
        // Notifies the session listener, marks the camera closed, then takes the permit so it
        // can't overlap an open, and releases the recorder, device, readers and YUV listeners. The
        // permit is always given back and onCloseCamera always fires.
        Log.d(TAG, "closeCamera  -111-   mCameraDevice = " + mCameraDevice);
        try {
            if (onSessionListener != null) {
                onSessionListener.onClose();
            }
            // Set before waiting for the permit, so a stop already queued skips restarting preview
            // on a camera that is closing.
            isCameraClose = true;
            mCameraOpenCloseLock.acquire();
            if (mCamera2_recorder != null){
                mCamera2_recorder.release();
                mCamera2_recorder=null;
            }
            if (null != mCameraDevice) {
                // Cleared here and set again by StateCallBack.onClosed once the device reports
                // closed.
                isCloseCompleted = false;
                mCameraDevice.close();
                streamConfigurationMap=null;
                mCameraDevice = null;
                mSurface=null;
                errorCount=0;
                setCameraConfig(false);
            }

            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
            if (rawImageReader != null) {
                rawImageReader.close();
                rawImageReader = null;
            }
            // The YUV reader is closed under its lock so a frame still being converted finishes
            // first.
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
        // When the stored parameters say sessions are not closed, nothing is closed and only the
        // close listeners run, so a pending stop is triggered at once.
        Log.d(TAG, "closePreviewSession: isCloseSession = "+Atom2Account.getInstance().userInfo.camera2Parameters.isCloseSession());
        if (!Atom2Account.getInstance().userInfo.camera2Parameters.isCloseSession()) {
            closeSessionCallback();
            return;
        }
        try {
            // Takes the open/close permit so the session isn't torn down while a device is opening
            // or closing.
            mCameraOpenCloseLock.acquire();
            if (mPreviewSession != null) {//释放Session
                try {
                    Log.d(TAG, "closePreviewSession    "+isRecordering);
                    if (mBackgroundHandler != null) {
                        // Drops every queued message and callback on the handler, including a
                        // pending MSG_STOP_RECORDER.
                        mBackgroundHandler.removeCallbacksAndMessages(null);
                    }
                    // Stops the repeating request, drops queued captures, then closes; a failure
                    // here is logged and the rest still runs.
                    mPreviewSession.stopRepeating();//停止从此会话捕获图片
                    mPreviewSession.abortCaptures();//尽可能快地丢弃当前排队和正在进行的捕获
                    mPreviewSession.close();
                    mPreviewSession = null;
                    // The next session's first completed result seeds a new dngCreator.
                    dngCreator = null;
                } catch (Exception e) {
                    Log.e(TAG, "closePreviewSession: close error");
                    e.printStackTrace();
                }
            }
            // Manual focus distance and exposure compensation go back to their defaults in the
            // stored parameters when the session closes.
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

    /**
     * Returns the clockwise degrees from display to camera image. With wide-angle tracking, camera
     * 1 is taken as 270 and others as 90: camera 0 at ROTATION_90 gives (90 - 90 + 360) % 360 = 0,
     * camera 1 gives (270 + 90) % 360 = 0. Otherwise the legacy camera info supplies orientation
     * and facing, and a lookup failure leaves both at 0.
     */
    public int getCameraDisplayRotation(int cameraId) {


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
                result = (info_orientation - degress + 360) % 360;
            }
            Log.i(TAG, "rotate degress:" + result);
            return result;
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int rotation = 0;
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
     * Checks whether MediaRecorder output at pSize reaches 24 fps: a minimum frame duration of
     * 33,333,333 ns gives 30 fps and true, 50,000,000 ns gives 20 and false. It returns false
     * before a camera is opened or when the lookup throws.
     */
    public boolean isSupporMediaRecorder_24(Size pSize) {
        boolean result = false;
        if (streamConfigurationMap == null) {
            return false;
        }
        try {
            long minFrameDuration = streamConfigurationMap.getOutputMinFrameDuration(MediaRecorder.class, pSize);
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
        // A RAW reader is made only in shooting model 2, with a non-zero stored RAW size, and when
        // cameraId is set and isn't "1"; otherwise rawImageReader stays null and no RAW surface is
        // added.
        try {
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
            // Five images can be held at once; acquiring more throws IllegalStateException in the
            // RAW listener.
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
        // Any old YUV reader is closed first under its lock, so a frame being converted finishes
        // before the reader goes away.
        synchronized (yuvImageLock) {
            if (yuvImageReader != null) {
                yuvImageReader.close();
                yuvImageReader = null;
            }
        }
        // A null size leaves no YUV reader, and neither the listeners nor onStartPreview are told.
        if (cameraSize != null) {
            if (onYuvEncodeListener != null) {
                onYuvEncodeListener.onYuvInit(cameraSize);
            }
            if (onYuvDelayListener != null) {
                onYuvDelayListener.onYuvInit(cameraSize);
            }
            // Three buffers; each frame is closed at the end of the listener so the camera can
            // keep filling them.
            yuvImageReader = ImageReader.newInstance(
                    cameraSize.getWidth(),
                    cameraSize.getHeight(),
                    ImageFormat.YUV_420_888,
                    3);
            // onStartPreview reports the YUV stream size, not the preview surface size.
            if (onStartPreviewListener != null) {
                onStartPreviewListener.onStartPreview(cameraSize.getWidth(), cameraSize.getHeight());
            }
            yuvImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                // Counts frames; nothing reads it.
                int test = 0;

                @Override
                public void onImageAvailable(ImageReader reader) {
                    synchronized (yuvImageLock) {
                        Image image = reader.acquireNextImage();
                        test++;
                        byte[] data = null;
                        // The format argument passed to ImageConvert is 2 from Android O on and 1
                        // before it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            data = ImageConvert.getDataFromImage(image, 2);
                        } else {
                            data = ImageConvert.getDataFromImage(image, 1);
                        }

                        // The encode listener sees every frame, and the delay listener only sees
                        // frames while a delay model is active.
                        if (onYuvEncodeListener != null) {
                            onYuvEncodeListener.onImageAvailable(data);
                        }
                        if (isDelay()) {
                            if (onYuvDelayListener != null) {
                                onYuvDelayListener.onImageAvailable(data);
                            }
                        }
                        image.close();
                    }
                }
            }, mBackgroundHandler);
        }
    }

    /**
     * Builds a fresh builder and surface list for the current mode and asks the device for a
     * session; onConfigured later starts the repeating request. Photo mode adds the JPEG reader
     * and possibly RAW, delay mode adds a YUV or JPEG surface, and video mode adds a recorder only
     * at high frame rates. When the RAW setup no longer matches preHasRawImage it reopens the
     * camera instead.
     */
    public void startPreview() {
        Log.d("M2CAMERA2", "mCameraDevice1 : " + mCameraDevice + " , " + isCameraConfig);
        // Only runs after StateCallBack.onOpened has stored the device.
        if (null == mCameraDevice) {
            return;
        }
        try {
            currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
            // Setters are refused from here until the new session delivers a frame or
            // updatePreview finishes.
            setCameraConfig(false);
            CameraSize pictureSize  = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
            CameraSize previewSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize();
            CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            // The preview buffer is resized only when a non-zero preview size is stored.
            if (previewSize != null && previewSize.getWidth() != 0 && previewSize.getHeight() != 0) {
                Log.d("M2CAMERA2", "startPreview: " + pictureSize.toString() + " , " + previewSize.toString() + " , " + videoSize.toString());
                mSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }


            // Recording template for plain video, preview template for photo and delay modes.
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
            // Example: a stored range [30, 60] in video mode is set on the request and later adds
            // the recorder surface; [24, 30] keeps the template default.
            if (null != rangeFps && rangeFps[1] > 30 && isVideoMode && !isDelay()) {
                Range<Integer> fps_range = new Range<>(rangeFps[0], rangeFps[1]);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps_range);
                isSetFps = true;
            }
            List<Surface> surfaces = new ArrayList<>();
            // Any old preview surface is released and a new one made from the current texture.
            if (mSurface != null) {
                mSurface.release();
            }
            mSurface = new Surface(mSurfaceTexture);
            surfaces.add(mSurface);

            Log.d("M2CAMERA2", "startPreview: isYuvPicture() = " + Atom2Account.getInstance().userInfo.camera2Parameters.isYuvPicture());
            // Rebuilds the JPEG reader at the picture size, which also rebuilds or drops the RAW
            // reader.
            initImageReader(pictureSize.getWidth(), pictureSize.getHeight());

            Log.d("M2CAMERA2", "startPreview: preHasRawImage = " + preHasRawImage + " , rawImageReader = " + rawImageReader + " , yuvImageReader = " + yuvImageReader);
            if (!Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode) {
                // Photo mode: a RAW reader that appeared or vanished since the last open flips
                // preHasRawImage and reopens the camera; previous model 4 is exempt.
                if (Atom2Account.getInstance().userInfo.preModelID != 4 &&
                        ((!preHasRawImage && rawImageReader != null) ||
                                (preHasRawImage && rawImageReader == null))) {
                    preHasRawImage = ! preHasRawImage;
                    closeCamera();
                    openCamera(mSurfaceTexture, 0,0);
                    return;
                }
                // Any leftover recorder is reset and released before a photo session.
                if (null != mCamera2_recorder) {
                    mCamera2_recorder.resetRecord();
                    mCamera2_recorder.release();
                }
                Log.d("M2CAMERA2", "startPreview: cameraId = " + cameraId);
                // Model 2 on a camera whose id isn't "1" adds the RAW surface when one exists;
                // other photo models add the JPEG reader alone.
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
                // Stores continuous-picture AF as the focus mode only if the camera supports it.
                initAFMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else {
                // Delay modes never use RAW, so a camera last opened with RAW is reopened first.
                if (isDelay()) {
                    if (preHasRawImage) {
                        preHasRawImage = false;
                        closeCamera();
                        openCamera(mSurfaceTexture, 0,0);
                        return;
                    }
                    // A non-zero ordinary size replaces the picture-size JPEG reader made above.
                    CameraSize camera2_ordianrySize = CameraUtils.getInstance().getOrdianrySize();
                    if (camera2_ordianrySize.getWidth() != 0 && camera2_ordianrySize.getHeight() != 0) {
                        initImageReader(camera2_ordianrySize.getWidth(), camera2_ordianrySize.getHeight());
                    }
                    if (null != mCamera2_recorder) {
                        mCamera2_recorder.resetRecord();
                        mCamera2_recorder.release();
                    }
                    // From API 26 the delay stream comes from the YUV reader; before that, from
                    // the JPEG reader.
                    if (Build.VERSION.SDK_INT >= 26) {
                        surfaces.add(yuvImageReader.getSurface());
                    } else {
                        surfaces.add(mImageReader.getSurface());
                    }
                    isAddImageSurface = true;
                    isAddRawImageSurface = false;
                    initAFMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                } else {
                    // Plain video: a camera last opened with RAW is reopened first.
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
                    // Video sessions carry no still readers, so both are closed and cleared.
                    if (null != mImageReader) {
                        mImageReader.close();
                        mImageReader = null;
                    }
                    if (null != rawImageReader) {
                        rawImageReader.close();
                        rawImageReader = null;
                    }

                    CameraUtils.getInstance().saveMediaPath(true, 0, SnoppaApp.getContext());

                    // A new recorder is made for each video preview, but its surface joins the
                    // session only when the high frame rate range was applied above.
                    mCamera2_recorder = new Camera2Recorder(myInfoListener);

                    if (isSetFps) {
                        mCamera2_recorder.initRecorder(videoSize, CameraUtils.getInstance().getCurrentPath());
                        CameraUtils.getInstance().addInitRecorderVector();
                        Surface recordSurface = mCamera2_recorder.getSurface();
                        surfaces.add(recordSurface);
                        mPreviewBuilder.addTarget(recordSurface);
                    }

                    isAddImageSurface = false;
                    isAddRawImageSurface = false;
                    initAFMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                }
            }

            // Model 3 with wide-angle tracking also streams YUV for analysis.
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 3 && Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                if (yuvImageReader != null) {
                    surfaces.add(yuvImageReader.getSurface());
                }
            }

            CameraVideoSize camera2_highVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            CameraSize camera2_videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            Log.d("M2CAMERA2", "startPreview: isAddImageSurface = " + isAddImageSurface + " , isAddRawImageSurface = " + isAddRawImageSurface + " , currentId = " + Atom2Account.getInstance().userInfo.currentShootingModel + " , " +surfaces.size());

            // High speed session for video when model 4's stored range is supported or the
            // configured video fps is above 30; updatePreview and setRepeatingRequest rely on
            // isHighSpeedSession set here.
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
     * Stores the mode as the focus mode only when the camera lists it; the builder is untouched
     * here, and the stored mode takes effect through unlockFocus or setAutoAeMode.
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
     * Records whether delay capture is running; in a delay model the repeating request is rebuilt
     * right away so the YUV target is added or dropped.
     */
    public void setStartDelay(boolean isStartDelay) {
        this.isStartDelay = isStartDelay;

        int currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
        if (isDelay()) {
            updatePreview();
        }
    }

    /**
     * Applies the stored parameters to mPreviewBuilder, picks fps, face detection, zoom crop and
     * targets, then starts the repeating request in the form that fits the session type. It always
     * marks the camera configured when it ends, even after a failure.
     */
    private void updatePreview() {
        if (null == mCameraDevice) {
            return;
        }
        try {
            // CameraParametersUtils returns the builder to use, and it replaces the field.
            mPreviewBuilder = CameraParametersUtils.getIntance().getBuilder(mCameraCharacteristics, mPreviewBuilder);

            currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
            int[] rangeFps = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange();
            Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize().getMaxHighSpeedVideoFps();
            boolean isVideoMode = Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode;
            // Recording or a range above 30 in video mode fixes fps at the top of the range, so
            // [30, 60] becomes [60, 60].
            if (null != rangeFps && ((isRecordering || rangeFps[1] > 30) && isVideoMode && !isDelay())) {
                Log.d("M2CAMERA2", "updatePreview: " + rangeFps[0] + " , " + rangeFps[1]);
                Range<Integer> fps_range = new Range<>(rangeFps[1], rangeFps[1]);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps_range);

            }

            // Face detection is on only after setFaceDetect(true), at the mode chosen in
            // openCamera.
            mPreviewBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, isShowFace?mFaceDetectMode: CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);

            // A stored zoom above zero is applied as a crop region from the characteristics of
            // cameraId.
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
            // While a delay capture runs, the YUV reader is added as a repeating target on API 26
            // and up; otherwise both still readers are removed so the repeating request only feeds
            // the preview.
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

            // Model 3 with wide-angle tracking keeps YUV frames coming on every preview frame.
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 3 && Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                if (yuvImageReader != null) {
                    mPreviewBuilder.addTarget(yuvImageReader.getSurface());
                }
            }

            Log.d("M2CAMERA2", "updatePreview: ae = " + mPreviewBuilder.get(CaptureRequest.CONTROL_AE_MODE) + " , af = " + mPreviewBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            // Built once here and reused for the high-speed list or the single repeating request.
            mPreviewRequest = mPreviewBuilder.build();
            CameraVideoSize camera2_highVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            CameraSize camera2_videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            Log.e("M2CAMERA2", "updatePreview: " + camera2_highVideoSize.toString() );
            Log.e("M2CAMERA2", "updatePreview:----- " + camera2_highVideoSize.isSupporedMaxFps(rangeFps) + " , " + mPreviewSession +  " , " + isCameraConfig + " , " + Atom2Account.getInstance().userInfo.currentShootingModel);
            // Same decision as in startPreview, so the request matches the kind of session created there
            if (((currentId == 4 && camera2_highVideoSize.isSupporedMaxFps(rangeFps)) || camera2_videoSize.getConfigVideoFps() > 30) && isVideoMode) {
                Log.d("M2CAMERA2", "updatePreview:--1111--- ");
                CameraConstrainedHighSpeedCaptureSession session = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                session.setRepeatingBurst(session.createHighSpeedRequestList(mPreviewRequest), mSessionCaptureStatusCallback, mBackgroundHandler);
            } else {
                Log.d("M2CAMERA2", "updatePreview:--2222--- ");
                mPreviewSession.setRepeatingRequest(mPreviewRequest, mSessionCaptureStatusCallback, mBackgroundHandler);
            }
            // Only checks that an AE mode is set on the builder and logs when it isn't.
            formatFlashStatus(mPreviewBuilder);

            // A successful restart clears the record-limit flag set by the info listener.
            isRecorderInfoError = false;
        } catch (Exception e) {
            Log.e("M2CAMERA2", "updatePreview: ---------------------------------------------");
            e.printStackTrace();
        } finally {
            setCameraConfig(true);
        }
    }

    /**
     * Turns a tap at (x, y) in a width x height view into a metering rectangle in sensor
     * coordinates, switches AF to AUTO and triggers a focus scan. It returns true once the trigger
     * is queued or sent, and false when the camera, session or preview size isn't ready or sending
     * fails. With a null listener the START trigger stays on mPreviewBuilder for the next request
     * instead of being sent here.
     */
    public boolean focusOnTouch(float x, float y, int width, int height, CameraCaptureSession.CaptureCallback listener) {
        Log.d("M2CAMERA2", "focusOnTouch: isCameraConfig = " + isCameraConfig);
        if (null == mCameraDevice || mPreviewSession == null || mPreviewBuilder == null || mCameraCharacteristics == null) {
            return false;
        }

        // Without a caller callback, results go through the shared state callback.
        CameraCaptureSession.CaptureCallback captureCallback = listener;
        if (listener == null) {
            captureCallback = mSessionCaptureStatusCallback;
        }
        Log.d("M2CAMERA2", "focusOnTouch: ");
        // The rotation decides whether the preview's width and height swap and how tap axes map to
        // the sensor.
        int rotation = getCameraDisplayRotation(Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId());

        // This is the one area the sensor is looking at
        mActiveArraySize = mCameraCharacteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // The whole mapping is skipped, returning false, when no preview size is stored.
        CameraSize previewSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize();

        if (previewSize != null && previewSize.getWidth() != 0 && previewSize.getHeight() != 0) {
            CaptureRequest.Builder request = mPreviewBuilder;
            CaptureRequest previewRequest = request.build();

            double tapX = (double) x;
            double tapY = (double) y;
            // 预览图像的宽高可能跟view的宽高不一样，按比例缩放
            int previewWidth = previewSize.width;
            int previewHeight = previewSize.height;
            // At 90 or 270 degrees the view shows the preview turned, so its width and height are
            // swapped before fitting it to the view.
            if (90 == rotation || 270 == rotation) {
                previewWidth = previewSize.height;
                previewHeight = previewSize.width;
            }
            double viewRatio;
            double offsetX = 0.0;
            double offsetY = 0.0;
            // Fits the preview to the view and centres the excess. Example: a 1920x1080 preview at
            // 90 degrees is 1080x1920; in a 1080x2160 view, 1920 * 1080 is not greater than 1080 *
            // 2160, so viewRatio = 2160 / 1920 = 1.125 and offsetX = (1080 - 960) / 2 = 60. A tap
            // at (540, 1080) maps to (540, 960).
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
                // At 90 degrees the axes are swapped back: with the example above, tmp = 1080 -
                // 540 = 540, so the tap becomes (960, 540), the centre of the 1920x1080 frame.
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
            // A request without a crop region is mapped onto the full active array.
            if (null == cropRect) {
                Log.e("M2CAMERA2", "can't get crop region");
                cropRect = mActiveArraySize;
            }
            int displayWidth = cropRect.width();
            int displayHeight = cropRect.height();
            double cropRatio;
            double cropOffsetX = 0.0;
            double cropOffsetY = 0.0;

            // Fits the preview into the crop region and centres it. Example: a 4000x3000 crop with
            // a 1920x1080 preview uses cropRatio = 4000 / 1920 ≈ 2.083 and cropOffsetY = (3000 -
            // 2250) / 2 = 375, so the tap (960, 540) lands at sensor (2000, 1500) plus the crop's
            // left and top.
            if (previewSize.height * displayWidth > previewSize.width * displayHeight) {
                cropRatio = (double) displayHeight * 1.0d / previewSize.height;
                cropOffsetX = (displayWidth - previewSize.width * cropRatio) / 2;
            } else {
                cropRatio = (double) displayWidth * 1.0d / previewSize.width;
                cropOffsetY = (displayHeight - previewSize.height * cropRatio) / 2;
            }
            double sensorScaleX = tapX * cropRatio + cropOffsetX + cropRect.left;
            double sensorScaleY = tapY * cropRatio + cropOffsetY + cropRect.top;

            // Read before AF is switched to AUTO below; nothing else depends on the value.
            Integer currentMode = request.get(CaptureRequest.CONTROL_AF_MODE);

            // Metering area of 20% of the crop region around the tap point
            Rect focusRect = new Rect();
            // Each edge sits 10% of the crop size from the tap, giving an area 20% wide and high.
            // Example: crop width 4000 and tap x 2000 give left 1600 and right 2400, each clamped
            // to the crop region's bounds.
            focusRect.left = clamp((int) (sensorScaleX - cropRect.width() * 0.1), cropRect.left, cropRect.right);
            focusRect.right = clamp((int) (sensorScaleX + cropRect.width() * 0.1), cropRect.left, cropRect.right);
            focusRect.top = clamp((int) (sensorScaleY - cropRect.height() * 0.1), cropRect.top, cropRect.bottom);
            focusRect.bottom = clamp((int) (sensorScaleY + 0.1 * cropRect.height()), cropRect.top, cropRect.bottom);
            // Keep the area at least one pixel wide and high
            if (focusRect.left == focusRect.right && focusRect.right < cropRect.right) {
                focusRect.right = focusRect.left + 1;
            } else if (focusRect.left == focusRect.right) {
                focusRect.left = focusRect.right - 1;
            }
            if (focusRect.top == focusRect.bottom && focusRect.bottom < cropRect.bottom) {
                focusRect.bottom = focusRect.top + 1;
            } else if (focusRect.top == focusRect.bottom) {
                focusRect.top = focusRect.bottom - 1;
            }
            Log.d("M2CAMERA2", "focusOnTouch: " + focusRect.toString() + " , " + mActiveArraySize.toString() + " , " + cropRect.toString());

            // One region with weight 1000, the highest Camera2 allows, is used for both AF and AE.
            request.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(focusRect, 1000)});
            request.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(focusRect, 1000)});
            // The region goes out first with an IDLE trigger, and the START trigger follows in a
            // separate capture.
            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // Passing true clears manual focus distance and exposure compensation, both in the
            // request and in the stored parameters.
            setAutoAeMode(request, true);
            if (currentMode != null && currentMode != CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                currentMode.intValue();
            }
            // AUTO mode is needed for the START trigger to run a single scan, and it is stored so
            // unlockFocus later restores AUTO.
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
            setRepeatingRequest(captureCallback, request);
            // Without a caller callback the START trigger is left on the builder, so it is sent
            // with the next request any other code builds.
            if (listener == null) {
                request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                return true;
            }
            try {
                // High-speed sessions need request lists: the IDLE request repeats, then one burst
                // carries the START trigger.
                if (isHighSpeedSession) {
                    CameraConstrainedHighSpeedCaptureSession session = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                    session.setRepeatingBurst(session.createHighSpeedRequestList(request.build()), captureCallback, mBackgroundHandler);
                    request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    session.captureBurst(session.createHighSpeedRequestList(request.build()), captureCallback, mBackgroundHandler);
                    // Setters stay blocked until the next successful setRepeatingRequest marks the
                    // camera configured again.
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

    /**
     * Builds and sends one still capture like takePicture, but leaves the repeating preview
     * running and plays no shutter sound. The still's callback hands its result to the RAW
     * listener and then restores the preview according to takemode.
     */
    public void takeBurstPicturesNew(int takemode, final boolean isUnLockFocus, float distance) {
        Log.d("M2CAMERA2", "takeBurstPicturesNew: mCameraDevice = " + mCameraDevice + " , takemode = " + takemode + " , isUnLockFocus = " + isUnLockFocus + " , distance = " + distance + " , current_rotation = " + current_rotation);
        if (null == mCameraDevice || mPreviewSession == null) {
            return;
        }
        // Account camera id 1 gives flag 1; the flag picks a branch below that adds the same JPEG
        // target in both cases.
        final int cameraFlag = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1 ? 1 : 0;
        int whiteBalance = Atom2Account.getInstance().userInfo.camera2Parameters.getWhiteBalance();
        int mexposureCompensation = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();
        int mMaxEV = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        try {
            CaptureRequest.Builder captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

            // A white balance is applied only when stored as a positive value and listed by the
            // camera.
            if (whiteBalance > 0) {
                setWhiteBalances(whiteBalance, captureRequestBuilder);
            }
            // Exposure compensation is applied only when the camera reports a compensation range
            // above zero.
            if (mMaxEV > 0) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mexposureCompensation);
            }
            //判断是否锁定测光模式
            if (takemode == TAKEMODE_EXPOSURE && Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                int aeSensity = Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue();
                long exposureTime = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time();
                captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, aeSensity);
                captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
                setAEMode(0, captureRequestBuilder);

            } else {
                // Auto ISO, or no ISO measured yet, uses auto exposure; otherwise the last
                // measured ISO and exposure time are used with AE off.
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
            // Delay captures carry no JPEG orientation; other captures use current_rotation.
            if (!isDelay()) {  //是否开启延时拍照
                Log.d("M2CAMERA2", "takeBurstPicturesNew: current_rotation = " + current_rotation);
                captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, current_rotation);
            }

            // A distance of 0 or more sets manual focus; the default -1 from the state machine
            // leaves focus alone unless the mode is FOCUSING. Distance 0 in a delay model keeps AF
            // in AUTO.
            if (takemode == TAKEMODE_FOCUSING || distance >= 0) {
                captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);//对焦
                if (isDelay() && distance == 0) { //是否开启延时拍照
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);

                }
            }
            //设置照片质量
            byte quality = (byte) ((90 - (Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20)));
            // Stored quality q becomes 90 - 20q, so 0 gives 90, 1 gives 70 and 2 gives 50.
            captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, quality);


            //存GPS信息
            if (LocationSupplier.getInstance().getLocation() != null) {
                // GPS data goes into the JPEG only when a location is available.
                captureRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationSupplier.getInstance().getLocation());
            }

            // The crop region for a stored zoom comes from cameraId's characteristics; a lookup
            // failure leaves the capture uncropped.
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


            // The callback compares this tag with ==, which works because both sides are the same
            // interned string literal.
            captureRequestBuilder.setTag("capture");

            //设置存储RAW图片
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && rawImageReader != null && Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
                // RAW captures in model 2 with picture format 1 also ask for the lens shading map.
                captureRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
            }
            // Whenever a RAW reader exists it gets this capture's image too.
            if (rawImageReader != null) {
                Log.d("M2CAMERA2", "takeBurstPicturesNew: captureRequestBuilder.addTarget(rawImageReader.getSurface());");
                captureRequestBuilder.addTarget(rawImageReader.getSurface());
            }


            // With no JPEG reader, setters are unblocked again and the capture goes out with only
            // the RAW target, if any.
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
            // Flash mode 2 turns the torch on for the shot through the preview builder, and the
            // callback turns it off again.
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

                    // Hands the result to the RAW listener, which builds a DNG once the matching
                    // image has arrived.
                    if (request.getTag() == "capture")
                        rawImageAvailableListener.setCapture_result(result);
                    // DEFAULT always restores preview, EXPOSURE only when asked, FOCUSING resets
                    // the triggers and resends the preview without touching AF mode, and any other
                    // value restores preview as DEFAULT does.
                    if (takemode == TAKEMODE_DEFAULT) {


                        unlockFocus(true);


                    } else if (takemode == TAKEMODE_EXPOSURE) {
                        if (isUnLockFocus) {

                            unlockFocus(true);

                        }
                    } else if (takemode == TAKEMODE_FOCUSING) {
                        mState = STATE_PREVIEW;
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
            // Clearing the RAW listener's old result first keeps a stale result from pairing with
            // this capture's image.
            int result = mPreviewSession.capture(captureRequestBuilder.build(), captureCallback, mBackgroundHandler);
            Log.d("M2CAMERA2", "takeBurstPicturesNew : result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Still capture for the current mode. The repeating preview is stopped first so the shot gets
     * the sensor alone, and the callback restarts it through unlockFocus or setRepeatingRequest
     * according to shootingMode. A shutter sound plays when both the instance flag and the stored
     * sound setting allow it.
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
            if (shootingMode == TAKEMODE_EXPOSURE && Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode) {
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

            if (shootingMode == TAKEMODE_FOCUSING || distance >= 0) {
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
                    if (shootingMode == TAKEMODE_DEFAULT) {


                        unlockFocus(true);


                    } else if (shootingMode == TAKEMODE_EXPOSURE) {
                        if (isUnLockFocus) {

                            unlockFocus(true);

                        }
                    } else if (shootingMode == TAKEMODE_FOCUSING) {
                        mState = STATE_PREVIEW;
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
            // The repeating preview stops before the shot; only the capture callback restarts it,
            // so a capture that never completes leaves the preview stopped.
            mPreviewSession.stopRepeating();
            int result = mPreviewSession.capture(captureRequestBuilder.build(), captureCallback, mBackgroundHandler);
            Log.d("M2CAMERA2", "takePicture : result = " + result);

            // The sound plays right after the capture is queued, not when the image arrives.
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
        // Adds index to the number between the last '-' and the last '.': "IMG-0005.jpg" with
        // index 3 becomes "IMG-8.jpg", losing any leading zeros. A path without a number there
        // makes parseLong throw.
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
     * Sends an AF CANCEL as a repeating request and as a single capture, then IDLE, and restores
     * the focus mode: focusing mode 2 gives AUTO (1), otherwise CONTINUOUS_PICTURE (4) in photo
     * and delay modes and CONTINUOUS_VIDEO (3) in plain video.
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
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);

            // High-speed sessions need the cancel sent as request lists.
            if (isHighSpeedSession) {
                CameraConstrainedHighSpeedCaptureSession temp = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                temp.setRepeatingBurst(temp.createHighSpeedRequestList(mPreviewBuilder.build()), mSessionCaptureStatusCallback, mBackgroundHandler);
                temp.captureBurst(temp.createHighSpeedRequestList(mPreviewBuilder.build()), mSessionCaptureStatusCallback, mBackgroundHandler);
                // Setters stay blocked until setRepeatingRequest below marks the camera configured
                // again.
                setCameraConfig(false);

            } else {
                mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
                mPreviewSession.capture(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
                setCameraConfig(false);
            }

            formatFlashStatus(mPreviewBuilder);
            // The trigger must go back to IDLE, or every later repeating frame would cancel AF
            // again.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            setRepeatingRequest(null, mPreviewBuilder);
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

	/**
	 * Queues 100 still captures in one burst with the same settings as takePicture, stopping the
	 * repeating preview first. Before frames 1 to 99 are built, each data listener gets a path
	 * numbered from the current path. The callback counts completions and restores preview only
	 * after the last one.
	 */
	public void takeBurstPictures(int takemode, boolean isUnLockFocus, float distance) {
		Log.d("M2CAMERA2", "takeBurstPictures: mCameraDevice = " + mCameraDevice + " , takemode = " + takemode + " , isUnLockFocus = " + isUnLockFocus + " , distance = " + distance + " , current_rotation = " + current_rotation);
		if (mCameraDevice == null) {
			return;
		}
		if (mPreviewSession == null) {
			return;
		}
		CaptureRequest.Builder captureRequestBuilder;
		// Fixed burst length; the callback counts completions up to this many.
		int burst_count = 100;
		ArrayList<CaptureRequest> captureList = new ArrayList<>();
		try {
			for (int i = 0; i < burst_count; i++) {
				// Frame 0 uses the current path itself, so numbered paths start at index 1.
				if (i > 0) {
					synchronized (M2Camera2.class) {
						for (Camera2ImageDataInfo camera2ImageDataInfo : camera2ImageDataListeners) {
							String imagePath = CameraUtils.getInstance().getCurrentPath();
							camera2ImageDataInfo.getCamera2ImageDataListener().onBurstPicturesPath(getPathFromText(imagePath, i));
						}
					}
				}
				int picture_format_position = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1 ? 1 : 0;
				int whitebalance_position = Atom2Account.getInstance().userInfo.camera2Parameters.getWhiteBalance();
				int exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();
				int max_exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
				captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
				captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
				if (whitebalance_position > 0) {
					setWhiteBalances(whitebalance_position, captureRequestBuilder);
				}
				if (max_exposure_compensation > 0) {
					captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation);//设置曝光补偿
				}

				if (takemode == TAKEMODE_EXPOSURE && Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode) {
					captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
					captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue());
					captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time());
					setAEMode(0, captureRequestBuilder);
				} else if (!Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso() && currentISO != null) {
					Log.d("M2CAMERA2", "takeBurstPictures: 11111111111111");
					captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
					captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
					setAEMode(0, captureRequestBuilder);
					captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
				} else {
					Log.d("M2CAMERA2", "takeBurstPictures: 22222222222222");
					setAutoAeMode(captureRequestBuilder, false);
				}
				if (!isDelay()) {
					Log.d("M2CAMERA2", "takeBurstPictures: current_rotation = " + current_rotation);
					captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, current_rotation);
				}
				if (takemode == TAKEMODE_FOCUSING || distance >= 0) {
					captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
					if (isDelay() && distance == 0) {
						captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
					} else {
						captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
					}
				}
				{
					byte jpeg_quality = (byte) (90 - (Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20));
					captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, jpeg_quality);
					if (LocationSupplier.getInstance().getLocation() != null) {
						captureRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationSupplier.getInstance().getLocation());
					}
				}
				if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom() > 0) {
					float mFinalZoom = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom();
					Rect mCurrentRegion = null;
					try {
						mCurrentRegion = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(mCameraManager.getCameraCharacteristics(cameraId), mFinalZoom, isDistortionMode);
					} catch (CameraAccessException e) {
						e.printStackTrace();
					}
					if (mCurrentRegion != null) {
						captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mCurrentRegion);
					}
				}
				captureRequestBuilder.setTag("capture");
				// 拍照RAW
				if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && rawImageReader != null && Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
					captureRequestBuilder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
				}
				if (rawImageReader != null) {
					Log.d("M2CAMERA2", "takeBurstPictures: captureRequestBuilder.addTarget(rawImageReader.getSurface());");
					captureRequestBuilder.addTarget(rawImageReader.getSurface());
				}

				if (mImageReader == null) {
					Log.e("M2CAMERA2", "takeBurstPictures: mImageReader == null");
					setCameraConfig(true);
				} else if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && Atom2Account.getInstance().userInfo.currentShootingModel == 2 && picture_format_position == 0) {
					Log.d("M2CAMERA2", "takeBurstPictures: picture_format_position = 1");
					captureRequestBuilder.addTarget(mImageReader.getSurface());
				} else {
					Log.d("M2CAMERA2", "takeBurstPictures: captureRequestBuilder.addTarget(mImageReader.getSurface());");
					captureRequestBuilder.addTarget(mImageReader.getSurface());
				}

				// Each frame gets its own built request, though every setting comes from the same
				// stored values.
				captureList.add(captureRequestBuilder.build());
			}
			if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
				// Torch on for the whole burst; the callback turns it off after the last frame.
				setFlashMode(CaptureRequest.FLASH_MODE_TORCH);
			}

			CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {
				int mPictureCounter = 0;

				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
					Log.d("M2CAMERA2", "takeBurstPictures onCaptureCompleted: " + request.getTag() + " , afMode : " + result.get(TotalCaptureResult.CONTROL_AF_MODE) + " , aeMode : " + result.get(TotalCaptureResult.CONTROL_AE_MODE) + " , falshMode : " + result.get(TotalCaptureResult.FLASH_MODE));
					if (request.getTag() == "capture") {
						rawImageAvailableListener.setCapture_result(result);
					}
					mPictureCounter++;
					// Returns until every request in the burst has reported, so preview is
					// restored once.
					if (mPictureCounter < captureList.size()) {
						return;
					}
					if (takemode == TAKEMODE_DEFAULT) {
						unlockFocus(true);
					} else if (takemode == TAKEMODE_EXPOSURE) {
						if (isUnLockFocus) {
							unlockFocus(true);
						}
					} else if (takemode == TAKEMODE_FOCUSING) {
						// 拍摄指定焦距的照片
						mState = STATE_PREVIEW;
						mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
						mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
						setRepeatingRequest(null, null);

					} else {
						unlockFocus(true);
					}
					if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
						setFlashMode(CaptureRequest.FLASH_MODE_OFF);
					}
				}
			};
			rawImageAvailableListener.setCapture_result(null);
			// Preview stays stopped for the whole burst; the restore after the last frame starts
			// it again.
			mPreviewSession.stopRepeating();
			int result = mPreviewSession.captureBurst(captureList, CaptureCallback, mBackgroundHandler);
			Log.d("M2CAMERA2", "takeBurstPictures : result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Captures one delay frame to the JPEG reader while the repeating preview keeps running; it
	 * adds no orientation, RAW target or GPS-dependent format changes, and its callback always
	 * unlocks focus. The JPEG listener delivers the frame because setTakeDelayPicture set the flag
	 * first.
	 */
	private void takeDelayPicture() {
		if (mCameraDevice == null) {
			return;
		}
		if (mPreviewSession == null) {
			return;
		}
		CaptureRequest.Builder captureRequestBuilder;

		int picture_format_position = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1 ? 1 : 0;
		int whitebalance_position = Atom2Account.getInstance().userInfo.camera2Parameters.getWhiteBalance();
		int exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();
		int max_exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
		try {
			captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureRequestBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
			if (whitebalance_position > 0) {
				setWhiteBalances(whitebalance_position, captureRequestBuilder);
			}
			if (max_exposure_compensation > 0) {
				captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure_compensation);//设置曝光补偿
			}
			{
				// Manual ISO with a measured value reuses the measured ISO and exposure with AE
				// off; otherwise auto exposure.
				if (!Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso() && currentISO != null) {
					Log.d("M2CAMERA2", "takePicture: 11111111111111");
					captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
					captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
					setAEMode(0, captureRequestBuilder);
					captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, currentExposureTime);
				} else {
					Log.d("M2CAMERA2", "takePicture: 22222222222222");
					setAutoAeMode(captureRequestBuilder, false);
				}
			}

			// 对焦
			float fm_focal_length = Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
			// Example: a stored focal length of 0 in a delay model sets distance 0 with AF in
			// AUTO; 0.5 sets distance 0.5 with AF off.
			if (fm_focal_length >= 0) {
				captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, fm_focal_length);
				if (isDelay() && fm_focal_length == 0) {
					captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
				} else {
					captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
				}
			}
			{
				byte jpeg_quality = (byte) (90 - (Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20));
				captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, jpeg_quality);
				if (LocationSupplier.getInstance().getLocation() != null) {
					captureRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, LocationSupplier.getInstance().getLocation());
				}
			}
			if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom() > 0) {
				float mFinalZoom = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom();
				Rect mCurrentRegion = null;
				try {
					mCurrentRegion = Atom2Account.getInstance().userInfo.camera2Parameters.getNewRect(mCameraManager.getCameraCharacteristics(cameraId), mFinalZoom, isDistortionMode);
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}
				if (mCurrentRegion != null) {
					captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, mCurrentRegion);
				}
			}

			// With no JPEG reader the capture has no target and setters are simply unblocked
			// again.
			if (mImageReader == null) {
				Log.e("M2CAMERA2", "takePicture: mImageReader == null");
				setCameraConfig(true);
			} else if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1 && Atom2Account.getInstance().userInfo.currentShootingModel == 2 && picture_format_position == 0) {
				Log.d("M2CAMERA2", "takePicture: picture_format_position = 1");
				captureRequestBuilder.addTarget(mImageReader.getSurface());
			} else {
				Log.d("M2CAMERA2", "takePicture: captureRequestBuilder.addTarget(mImageReader.getSurface());");
				captureRequestBuilder.addTarget(mImageReader.getSurface());
			}

			CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {
				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
					Log.d("M2CAMERA2", "takePicture onCaptureCompleted: " + request.getTag() + " , afMode : " + result.get(TotalCaptureResult.CONTROL_AF_MODE) + " , aeMode : " + result.get(TotalCaptureResult.CONTROL_AE_MODE) + " , falshMode : " + result.get(TotalCaptureResult.FLASH_MODE));
					unlockFocus(true);
				}
			};
			int result = mPreviewSession.capture(captureRequestBuilder.build(), CaptureCallback, mBackgroundHandler);
			Log.d("M2CAMERA2", "takePicture : result = " + result);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the platform shutter click through the field's MediaActionSound.
	 */
	private void playShootingVoice() {
		media_action_sound.play(MediaActionSound.SHUTTER_CLICK);
	}

	/**
	 * Saves the new picture size and restarts preview, which rebuilds the readers, removes the
	 * "ImageReaderCallBack" close listener, then calls configStart; configEnd comes from
	 * onConfigured when the session is ready. A null size does nothing.
	 */
	public void setImageReaderCallBack(CameraSize imageFormat) {
		if (null == imageFormat) {
			return;
		}
		Log.d("M2CAMERA2", "changePictureMode : imageFormat = " + mImageFormat + " , " + imageFormat.toString() + " , mCameraDevice = " + mCameraDevice);
		Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(imageFormat);
		startPreview();
		setOnSessionCloseListener("ImageReaderCallBack", null);
		if (delayImageFormatConfigListener != null) {
			delayImageFormatConfigListener.configStart();
		}
	}

	/**
	 * Setting true also captures the delay frame at once; the JPEG listener clears the flag when
	 * it delivers that frame.
	 */
	public void setTakeDelayPicture(boolean isTakeDelayPicture) {
		this.isTakeDelayPicture = isTakeDelayPicture;
		if (this.isTakeDelayPicture) {
			takeDelayPicture();
		}
	}

	/**
	 * Maps current_rotation to an EXIF orientation for DNGs, mirroring 90 and 270 on the front
	 * camera: 90 gives 6 on the back camera and 8 on the front. Adding 360 first turns -90 into
	 * 270, and any value not a multiple of 90 gives 1.
	 */
	private int getExifOrientation() {
		int camera_id = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId();
		boolean is_front_facing = camera_id == 1;
		int exif_orientation;
		// EXIF orientation values:
		// 1 = Horizontal (normal)
		// 3 = Rotate 180
		// 6 = Rotate 90 CW
		// 8 = Rotate 270 CW
		switch ((current_rotation + 360) % 360) {
			case 0:
				exif_orientation = 1;
				break;
			case 90:
				if (is_front_facing)
					exif_orientation = 8;
				else
					exif_orientation = 6;
				break;
			case 180:
				exif_orientation = 3;
				break;
			case 270:
				if (is_front_facing)
					exif_orientation = 6;
				else
					exif_orientation = 8;
				break;
			default:
				Log.e("M2CAMERA2", "unexpected rotation: " + current_rotation);
				exif_orientation = 1;
				break;
		}
		return exif_orientation;
	}

	/**
	 * Minimal still capture at the current rotation to the JPEG reader, with the preview stopped
	 * and results sent to the shared state callback; nothing here restarts the preview.
	 */
	public void takeMoveFocusPicture() {
		if (mCameraDevice == null) {
			return;
		}
		final CaptureRequest.Builder stillBuilder;
		try {
			stillBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			stillBuilder.set(CaptureRequest.JPEG_ORIENTATION, current_rotation);
			stillBuilder.addTarget(mImageReader.getSurface()); // Add mImageReader surface as target
			mPreviewSession.stopRepeating();
			mPreviewSession.capture(stillBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
			if (isShowShutter) {
				playShootingVoice();
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the shutter sound on request, apart from any capture.
	 */
	public void takeShowShutter() {
		if (media_action_sound == null) {
			Log.e("M2CAMERA2", "takeShowShutter: media_action_sound == null");
			return;
		}
		playShootingVoice();
	}

	/**
	 * Starts a still capture through the AF state machine: it sends one AF START request and moves
	 * to WAITING_LOCK, and process() then finishes the shot. It does nothing until the camera is
	 * configured; account camera id 1 skips the focus and shoots at once, as does a failed
	 * trigger.
	 */
	public void lockFocus() {
		Log.d("M2CAMERA2", "lockFocus: " + isCameraConfig);
		if (mCameraDevice == null || !isCameraConfig || mPreviewSession == null || mPreviewBuilder == null) {
			Log.e("M2CAMERA2", "lockFocus: mCameraDevice = null");
			return;
		}
		if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
			takePicture(TAKEMODE_DEFAULT, true, -1);
			return;
		}
		try {
			// 触发一次对焦
			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
			setAutoAeMode(mPreviewBuilder, false);
			mState = STATE_WAITING_LOCK;
			mPreviewSession.capture(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
		} catch (Exception e) {
			e.printStackTrace();
			takePicture(TAKEMODE_DEFAULT, true, -1);
		}
	}

	/**
	 * Sends one AE precapture START request and waits in WAITING_PRECAPTURE; process() then takes
	 * the picture when AE is done or the timer runs out.
	 */
	private void runPrecaptureSequence() {
		if (mCameraDevice == null) {
			Log.e("M2CAMERA2", "runPrecaptureSequence: mCameraDevice = null");
			return;
		}
		try {
			// 请求曝光预捕获序列。
			mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			setAutoAeMode(mPreviewBuilder, false);
			mState = STATE_WAITING_PRECAPTURE;
			mPreviewSession.capture(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns to normal preview after a capture. It restores the stored focus mode when supported
	 * and reapplies the auto exposure settings, then sends CANCEL and IDLE as two repeating
	 * requests; the second replaces the first, so CANCEL applies only until IDLE takes over.
	 */
	public void unlockFocus(boolean isTriggerPreview) {
		Log.d("M2CAMERA2", "unlockFocus: isCameraConfig = " + isCameraConfig);
		if (mCameraDevice == null || mPreviewBuilder == null) {
			Log.e("M2CAMERA2", "unlockFocus: mCameraDevice = null");
			return;
		}
		try {
			// Passing false keeps the current AF mode on the builder.
			if (isTriggerPreview && mCameraCharacteristics != null) {
				int focus = Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode();
				int[] afAvailableModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
				boolean afMode_supported = false;
				if (afAvailableModes != null) {
					for (int availableMode : afAvailableModes) {
						if (availableMode == focus) {
							afMode_supported = true;
						}
					}
				}
				if (afMode_supported) {
					Log.d("M2CAMERA2", "unlockFocus: focus = " + focus);
					mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, focus);
				} else {
					Log.i("M2CAMERA2", "unlockFocus: focus = " + focus + " is not supported");
				}
			}
			setAutoAeMode(mPreviewBuilder, false);
			mState = STATE_PREVIEW;
			// 取消对焦状态，以便可以进一步连拍。
			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
			mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
			setRepeatingRequest(null, null);

			mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
			mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
			setRepeatingRequest(null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Writes focus and exposure settings from the stored parameters into previewbuilder, each only
     * when the camera lists the mode. A positive stored distance means manual focus; isFocusMode
     * true clears manual distance and compensation, in the request and in storage, as a tap to
     * focus needs. Auto ISO selects AE ON or ON_AUTO_FLASH by flash setting; manual ISO selects AE
     * OFF.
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

        modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

        if (!isFocusMode) {
            // A manual distance turns AF off and sets that distance; compensation is only
            // reapplied when AF isn't manual.
            if (distance > 0.0F) {//手动修改了焦距
                focuMode = CameraMetadata.CONTROL_AF_MODE_OFF;
                previewbuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
            } else {
                focuMode = Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode();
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
            // Manual exposure: the stored exposure time is written as SENSOR_FRAME_DURATION, and
            // the last measured ISO is reused when one exists.
            aeMode = CameraMetadata.CONTROL_AE_MODE_OFF;
            if (exposure_time >= 0) {
                previewbuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, exposure_time);
            }
            if (currentISO != null) {
                previewbuilder.set(CaptureRequest.SENSOR_SENSITIVITY, currentISO);
            }
        }

        // Stored flash mode 2 turns the torch on and sets AE to 1 (ON) with auto ISO or 0 (OFF)
        // without, replacing the choice made above.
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
                    // Auto-flash AE becomes plain AE when closeAEMode is set and the flash setting
                    // is 0.
                    if (aeMode == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH) {
                        if (Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode && Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0) {
                            previewbuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        } else {
                            previewbuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
                        }
                    } else
                        previewbuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
                    return;
                }
            }
        }
        // Reached only when the chosen AE mode isn't listed, leaving the builder's AE mode
        // unchanged.
        Log.i("M2CAMERA2", "setAutoAeMode: aeMode " + aeMode + " is not supported");
    }

    /**
     * Changes the picture size only while configured and returns true; otherwise nothing is stored
     * and false is returned. startPreview rebuilds the readers again after the direct call here.
     */
    public boolean setPictureSize(CameraSize mPictureSize) {
        if (isCameraConfig) {
            setCameraConfig(false);
            Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(mPictureSize);
            initImageReader(mPictureSize.getWidth(), mPictureSize.getHeight());
            startPreview();
        } else
            return false;

        // #NOTE 保存当前画幅
        Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(mPictureSize);
        return true;
    }

    /**
     * Closes both old readers, nulling them even if closing throws, then makes a JPEG reader with
     * five slots on the background handler and rebuilds the RAW reader under its own rules.
     */
    private void initImageReader(int width, int height) {
        Log.d("M2CAMERA2", "changePictureMode initImageReader :  width = "+width+" , height = "+height);

        try {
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

        mImageReader = ImageReader.newInstance(width, height, imageFormat, 5);
        Log.d("M2CAMERA2", "initImageReader: imageFormat = " + imageFormat);

        mImageReader.setOnImageAvailableListener(onImageAvailableListener, mBackgroundHandler);
        initRawImageReader();
    }

    /**
     * Stores the video size with model 4 as recording and the delay flag, so the stored parameters
     * can keep a size per use.
     */
    public void setVideoSize(CameraSize size) {
        boolean isRecord = Atom2Account.getInstance().userInfo.currentShootingModel == 4;
        boolean isDelay = isDelay();
        Atom2Account.getInstance().userInfo.camera2Parameters.setVideoSize(size, isRecord, isDelay);
    }

    /**
     * Stores the size and restarts the preview so the texture buffer and session pick it up.
     */
    public void setPreviewSize(CameraSize size) {
        Atom2Account.getInstance().userInfo.camera2Parameters.setPreviewSize(size);
        startPreview();
    }

    /**
     * Locks or unlocks AE, only when the flag changes and the camera is configured; otherwise the
     * stored flag stays as it was. Locking uses AE off when supported, otherwise ON, freezes the
     * last measured ISO and exposure, sets AE_LOCK and turns auto ISO off. Unlocking returns to
     * auto-flash AE, or plain AE under closeAEMode with flash setting 0, and clears AE_LOCK.
     */
    public void setAEModeLock(boolean isLockAEMode, boolean is_ISO_Auto_model) {
        Log.d("M2CAMERA2", "setAEModeLock 1: " + Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIsAutoIso + " , " + Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode + " , " + isCameraConfig + " , " + isLockAEMode);
        if (Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode != isLockAEMode) {
            if (mPreviewBuilder != null && isCameraConfig) {
                Log.d("M2CAMERA2", "setAEModeLock 2: ------- --- ");
                Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode = isLockAEMode;

                setValueResult = false;

                modesData = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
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
                    Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(false);
                } else {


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

                    // Auto ISO comes back on only when no measured ISO or exposure exists;
                    // otherwise the stored auto ISO flag is left as it was.
                    if (currentISO == null || currentExposureTime == null) Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(true);

                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                    Log.w("M2CAMERA2", "onCaptureCompleted  setAEModeLock: --------------  false");
                }

                setRepeatingRequest(null, null);
            }
        }
    }

    /**
     * Applies and stores an AF mode only when the camera lists it, but resends the preview either
     * way; nothing happens until the camera is configured.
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

    /**
     * Applies the white balance when listed and stores the value either way, so an unsupported
     * value is stored but not sent.
     */
    public void setWhiteBalance(int value) {
        if (mCameraDevice != null && isCameraConfig) {
            if (mCameraCharacteristics == null) return;
            Log.d("M2CAMERA2", "setWhiteBalance  value = " + value);
            isCanStopRecorder = false;
            setWhiteBalances(value, mPreviewBuilder);

            setRepeatingRequest(null, null);
            Atom2Account.getInstance().userInfo.camera2Parameters.setWhiteBalance(value);
        }
    }

    /**
     * Sets CONTROL_AWB_MODE only when the camera lists value, and returns the same builder either
     * way.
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
     * Sends the scene mode straight to the session without the isCameraConfig check, and stores it
     * even when sending fails.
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

    /**
     * Zooms by crop region while configured; the same value as stored does nothing, and the value
     * is stored only when getNewRect produced a crop.
     */
    public void setZoom(float value) {
        if (mCameraDevice != null && mPreviewBuilder != null && isCameraConfig) {
            if (mCameraCharacteristics == null) return;

            if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom() == value) return;
            Rect mNewRect = null;
            try {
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

    /**
     * Sends the color effect straight to the session and stores it even when sending fails.
     */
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

    /**
     * Sends the antibanding mode straight to the session and stores it even when sending fails.
     */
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

    /**
     * Sets FLASH_MODE to value and picks the AE mode: value 0 gives AE ON (1) when the flash
     * setting is 0 and ON_AUTO_FLASH (2) otherwise, and any other value gives AE ON. Example:
     * value 2 (torch) gives AE 1. Both are stored only when that AE mode is listed, but the
     * request is resent either way.
     */
    public void setFlashMode(int value) {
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
                Atom2Account.getInstance().userInfo.camera2Parameters.setFlashMode(value);
                Atom2Account.getInstance().userInfo.camera2Parameters.setAeMode(paramterValue);
            } else {
                Log.i("M2CAMERA2", "setFlashMode: ae_mode " + paramterValue + " is not supported");
            }

            setRepeatingRequest(null, null);
        }
    }

    /**
     * Same flash and AE choice as setFlashMode, but without checking support or storing anything.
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

    /**
     * Sets a manual or auto ISO on the preview; istrue means auto. Example: (400, false, true)
     * sets ISO 400 with AE off, uses the stored exposure time, or the measured one when
     * shutterPosition is 0, and stores auto ISO false. With istrue the AE mode follows the flash
     * setting and exposure is set to the minimum. isSaveIso false changes only the live preview.
     */
    public void setISOMode(int value, boolean istrue, boolean isSaveIso) {
        if (mCameraDevice != null && mPreviewBuilder != null && isCameraConfig && mCameraCharacteristics != null) {
            paramterValue = Atom2Account.getInstance().userInfo.camera2Parameters.getFlashMode();
            Log.d("M2CAMERA2", "setISOMode   value = " + value + " , " + istrue + " , " + paramterValue);
            isCanStopRecorder = false;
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

                // Stored flash mode 2 (torch) uses plain AE; otherwise auto flash is used unless
                // closeAEMode with flash setting 0 forces plain AE.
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
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition == 0) {
                if (currentExposureTime != null) currentTime = currentExposureTime;
            }

            // Auto ISO gets the minimum exposure time; manual ISO keeps the chosen or measured
            // time.
            mPreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, istrue ? min_exposure_time : currentTime);

            setRepeatingRequest(null, null);
            if (!isSaveIso) return;
            Atom2Account.getInstance().userInfo.camera2Parameters.setIsoValue(value);
            Atom2Account.getInstance().userInfo.camera2Parameters.setAeMode(istrue ? CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH : CameraMetadata.CONTROL_AE_MODE_OFF);
            Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(istrue);
            saveIsoStatus();
        }
    }

    /**
     * Sets a manual exposure time with AE off and always stores it. It needs a measured ISO: the
     * stored ISO is used unless it is below the minimum or isoPosition is 0, in which case the
     * measured ISO is used. Only with isSave are auto ISO and AE mode stored as manual.
     */
    public void setExposure_time(long exposureTime, boolean isSave, CameraCaptureSession.CaptureCallback mPreviewCallback) {
        tempCallBack = mPreviewCallback;
        if (mCameraDevice != null && mPreviewBuilder != null && currentISO != null && isCameraConfig && mCameraCharacteristics != null) {
            if (mPreviewCallback == null) tempCallBack = mSessionCaptureStatusCallback;
            isCanStopRecorder = false;
            paramterValue = Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue();
            Log.d("M2CAMERA2", "setExposure_time: iso = " + paramterValue);
            if (paramterValue < Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue()
                    || Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition == 0) paramterValue = currentISO;
            mPreviewBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, paramterValue);
            mPreviewBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
            setAEMode(CameraMetadata.CONTROL_AE_MODE_OFF, mPreviewBuilder);

            Log.d("M2CAMERA2", "setExposure_time: setExposureTime : " + exposureTime + " , iso = " + paramterValue);
            setRepeatingRequest(tempCallBack, null);
            Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(exposureTime);
            if (!isSave) return;
            Atom2Account.getInstance().userInfo.camera2Parameters.setAutoIso(false);
            Atom2Account.getInstance().userInfo.camera2Parameters.setAeMode(CameraMetadata.CONTROL_AE_MODE_OFF);
            saveIsoStatus();
        }
    }

    /**
     * Sets CONTROL_AE_MODE only when the camera lists aeMode, and returns the builder unchanged
     * otherwise or when either input is null.
     */
    private CaptureRequest.Builder setAEMode(int aeMode, CaptureRequest.Builder mPreviewBuilder) {
        if (null == mCameraCharacteristics) {
            return mPreviewBuilder;
        }
        if (null == mPreviewBuilder) {
            return mPreviewBuilder;
        }
        boolean hasAEMode = false;
        int[] modes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modes != null) {
            for (int x : modes) {
                if (x == aeMode) {
                    hasAEMode = true;
                    break;
                }
            }
        }

        if (hasAEMode) {
            // With the flash switched off, auto-flash AE falls back to plain AE when requested
            if (aeMode == CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH && Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode && Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 0) {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            } else {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
            }
        } else {
            Log.i(TAG, "setAEMode: aemode " + aeMode + " is not supported");
        }
        return mPreviewBuilder;
    }

    /**
     * Sends the compensation without the configured check and always stores it.
     */
    public void setCompensation(int value) {
        if (mCameraDevice == null) {
            return;
        }
        Log.d(TAG, "setColorEffect  ---  value = " + value);
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        setRepeatingRequest(null, null);
        Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_compensation(value);
    }


    /**
     * Sends the aperture straight to the session and stores it even when sending fails.
     */
    public void setAperture(Float value) {
        if (mCameraDevice == null) {
            return;
        }
        try {
            mPreviewBuilder.set(CaptureRequest.LENS_APERTURE, value);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureStatusCallback, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setApertures(value);
    }

    /**
     * Sets a manual focus distance with AF off, only while configured and when value lies within 0
     * to the stored maximum; the same value as stored, or a null or zero maximum, does nothing.
     * The value is stored only with isSave, so unsaved moves keep comparing against the old stored
     * value.
     */
    public void setFocalLength(float value, boolean isSave, CameraCaptureSession.CaptureCallback callBack) {
        tempCallBack = callBack;
        if (mCameraDevice == null || !isCameraConfig || mPreviewBuilder == null) {
            return;
        }

        if (tempCallBack == null) {
            tempCallBack = mSessionCaptureStatusCallback;
        }
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length() == value) {
            return;
        }
        maxFocal = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length();
        Log.d(TAG, "setFocalLength: max =" + maxFocal + ",value =" + value);
        if (null == maxFocal || (maxFocal != null && maxFocal.floatValue() == 0)) {
            return;
        }
        if ((value < 0) || (value > maxFocal)) {
            return;
        }
        Log.d(TAG, "setFocalLength set_LENS_FOCUS_DISTANCE : " + value);

        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        mPreviewBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, value);
        setRepeatingRequest(tempCallBack, null);
        if (isSave) {
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocal_length(value);
        }

    }


    /**
     * Always records the flag and listener, so updatePreview applies them later; the live request
     * changes only while configured and outside high-speed sessions.
     */
    public void setFaceDetect(boolean isShow, onFaceFoundListener listener) {
        isShowFace = isShow;
        mOnFaceFoundListener = listener;
        if (mCameraDevice == null || !isCameraConfig || isHighSpeedSession) {
            return;
        }
        if (mPreviewBuilder == null) {
            return;
        }
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, isShow ? mFaceDetectMode : CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF);
        setRepeatingRequest(null, null);
    }

    /**
     * Sets the AE target fps range on the preview and resends it, with no configured check.
     */
    public void set(Range<Integer>
                            range) {
        if (mCameraDevice == null) {
            return;
        }
        if (mPreviewBuilder == null) {

            return;
        }
        isCanStopRecorder = false;
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range);
        setRepeatingRequest(null, null);

    }

    /**
     * Central resend for setter changes: null arguments fall back to the shared callback and
     * builder, and high-speed sessions get a request list. Success marks the camera configured; an
     * Exception is logged and leaves the flag unchanged.
     */
    private void setRepeatingRequest(CameraCaptureSession.CaptureCallback tempCallBack, CaptureRequest.Builder mPreviewBuilder) {
        if (mPreviewSession == null) {
            Log.e(TAG, "setRepeatingRequest: mPreviewSession = null");
            return;
        }
        if (tempCallBack == null) {
            tempCallBack = mSessionCaptureStatusCallback;
        }
        if (mPreviewBuilder == null) {
            mPreviewBuilder = this.mPreviewBuilder;
        }
        try {
            if (isHighSpeedSession) {

                CameraConstrainedHighSpeedCaptureSession highSpeedSession = (CameraConstrainedHighSpeedCaptureSession) mPreviewSession;
                List mPreviewList = highSpeedSession.createHighSpeedRequestList(mPreviewBuilder.build());
                highSpeedSession.setRepeatingBurst(mPreviewList, tempCallBack, mBackgroundHandler);

            } else {
                mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), tempCallBack, mBackgroundHandler);
            }
            formatFlashStatus(mPreviewBuilder);
        } catch (Exception e) {
            // A failed request leaves the configuration flag untouched
            e.printStackTrace();
            return;
        } catch (Throwable t) {
            // Errors that aren't Exceptions still unblock setters before being rethrown.
            setCameraConfig(true);
            throw t;
        }
        setCameraConfig(true);
    }

    /**
     * Calls every registered close listener under sessionLock; an exception from one listener ends
     * the loop, so the rest are skipped for that close.
     */
    private void closeSessionCallback() {
        try {
            synchronized (sessionLock) {
                Iterator<SessionCloseInfo> i = sessionCloseInfos.iterator();
                while (i.hasNext()) {
                    SessionCloseInfo info = i.next();
                    if (info.getSessionCloseListener() != null) {
                        info.getSessionCloseListener().onClose();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes both still readers, nulling each even if its close throws; the device teardown uses
     * it.
     */
    private void closeImageReader() {
        try {
            if (mImageReader != null)
                mImageReader.close();
        } catch (Exception e) {
            Log.e(TAG, "initImageReader: mImageReader.close() failed");
            e.printStackTrace();
        } finally {
            mImageReader = null;
        }
        try {
            if (rawImageReader != null)
                rawImageReader.close();
        } catch (Exception e) {
            Log.e(TAG, "initImageReader: rawImageReader.close() failed");
            e.printStackTrace();
        } finally {
            rawImageReader = null;
        }
    }

    /**
     * Acts only while a recorder exists: a REASON_ERROR failure (0) during an HEVC recording turns
     * off HEVC high frame rate, switches the stored format to 0 and stops the recording as a
     * failed capture without saving, once per failure until a completed result clears
     * isCaptureFail.
     */
    public void captureFailed(int captureSessionId) {
        synchronized (infoListenerLock) {
            if (mCamera2_recorder == null || SnoppaApp.getContext() == null) {
                return;
            }
            Log.d(TAG, "captureFailed: -- result = " + captureSessionId);
            // HEVC recording failed: fall back to the default format and stop the recording
            if (isRecordering && captureSessionId == 0
                    && Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat == 1) {
                if (isCaptureFail) {
                    return;
                }
                isCaptureFail = true;
                Atom2Account.getInstance().userInfo.camera2Parameters.setSupportHighFramInHEVC(false);
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat = 0;
                stopRecorder(false, true, false, null);
            }
        }
    }

    /**
     * Returns the input level in dB over BASE, or 0 without an active recorder: max amplitude 6000
     * gives 20 * log10(10) = 20; 600 or less gives 0.
     */
    public double getMICStatus() {
        if(mCamera2_recorder==null) {
            return 0;
        }
        if(mCamera2_recorder.getMyMediaRecorder()==null) {
            return 0;
        }
        if(mCamera2_recorder.getRecorderStatus()==0) {
            return 0;
        }
        resultMic = 0;
        try {
            ratio = mCamera2_recorder.getMyMediaRecorder().getMaxAmplitude() / (double) BASE;
            if (ratio > 1) {
                resultMic = 20 * Math.log10(ratio);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultMic = 0;
        }
        return resultMic;
    }

    /**
     * Replaces any recorder with a fresh one set up from these settings. The rotation argument is
     * only logged; current_rotation is what the recorder gets. On failure the new recorder is
     * reset and an IOException is thrown.
     */
    public void initRecorder(int videoSource, int outputFormat, int videoEncoder, int audioSource, int audioEncoder,
                             int videoFrameRate, int videoEncodingBitRate, CameraSize videoSize, String outputPath,
                             int rotation) throws IOException {
        try {
            if (mCamera2_recorder != null) {
                mCamera2_recorder.release();
            }
            mCamera2_recorder = new Camera2Recorder(myInfoListener);
            mCamera2_recorder.initRecorder(videoSource, outputFormat, videoEncoder, audioSource, audioEncoder,
                    videoFrameRate, videoEncodingBitRate, videoSize, outputPath, current_rotation);
            Log.d(TAG, "initRecorder: isCameraConfig = " + isCameraConfig + " , " + rotation + " , " + current_rotation
                    + " , " + videoFrameRate);
        } catch (Exception e) {
            e.printStackTrace();
            mCamera2_recorder.resetRecord();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Rebuilds the session with preview and recorder surfaces, plus YUV for model 3 tracking, and
     * starts the recorder right after asking for the session; onConfigured then starts the
     * repeating request with the recording fps. On failure the recorder is released and recording
     * is marked off.
     */
    public void startRecorder() throws Exception {
        if (mCameraDevice == null) {
            return;
        }
        try {
            currentId = Atom2Account.getInstance().userInfo.currentShootingModel;
            setCameraConfig(false);
            CameraSize pictureSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
            CameraSize previewSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize();
            CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            if (previewSize != null && previewSize.getWidth() != 0 && previewSize.getHeight() != 0) {
                Log.d(TAG, "startRecorder: " + pictureSize.toString() + " , " + previewSize.toString() + " , "
                        + videoSize.toString());
                mSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }
            initYuvImage(videoSize);
            if (Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode && !isDelay()) {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            } else {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            }
            // The capture intent is video recording whichever template was chosen.
            mPreviewBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CameraMetadata.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);
            int[] fpsRange = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange();
            boolean isVideoMode = Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode;
            List<Surface> surfaces = new ArrayList<>();
            // The existing preview surface is reused, unlike startPreview, which always makes a
            // new one.
            if (mSurface == null) {
                mSurface = new Surface(mSurfaceTexture);
            }
            surfaces.add(mSurface);
            mPreviewBuilder.addTarget(mSurface);
            CameraVideoSize highVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
            CameraSize configVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            // The recorder must have been set up by initRecorder; without one the session has no
            // recorder surface and startRecord below fails.
            if (mCamera2_recorder != null) {
                Log.d(TAG, "startRecorder: -----------------------   isSupportIFrame = "
                        + Atom2Account.getInstance().userInfo.camera2Parameters.isSupportIFrame());
                Surface recorderSurface = mCamera2_recorder.getSurface();
                surfaces.add(recorderSurface);
                mPreviewBuilder.addTarget(recorderSurface);
            }
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 3
                    && Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                if (yuvImageReader != null) {
                    surfaces.add(yuvImageReader.getSurface());
                }
            }
            // Set before the session exists so updatePreview fixes the fps for recording.
            isRecordering = true;
            Log.d(TAG, "startRecorder: isAddImageSurface = " + isAddImageSurface + " , currentId = " + currentId);
            // High frame rates need a constrained high speed session
            if (isVideoMode && (currentId == 4 && highVideoSize.isSupporedMaxFps(fpsRange)
                    || configVideoSize.getConfigVideoFps() > 30)) {
                mCameraDevice.createConstrainedHighSpeedCaptureSession(surfaces, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = true;
            } else {
                mCameraDevice.createCaptureSession(surfaces, mSessionStatusCallback, mBackgroundHandler);
                isHighSpeedSession = false;
            }
            Log.d(TAG, "startRecorder: isHighSpeedSession = " + isHighSpeedSession);
            mCamera2_recorder.startRecord();
        } catch (Exception e) {
            e.printStackTrace();
            isRecordering = false;
            SnoppaApp.getContext();
            if (mCamera2_recorder != null) {
                mCamera2_recorder.getOutputPath();
                Log.e(TAG, "startRecorder: error");
                mCamera2_recorder.release();
                mCamera2_recorder = null;
            }
        }
    }

    /**
     * Stops only while recording. It saves a StopRecorder, registers a close listener that posts
     * MSG_STOP_RECORDER 50 ms after the session closes, queues a 1200 ms fallback, then closes the
     * session. isForce is only logged.
     */
    public void stopRecorder(boolean isForce, boolean isCaptureFailed, boolean isSave, String errorTag) {
        Log.d(TAG, "stopRecorder: isRecordering = " + isRecordering + " , " + isForce);
        if (!isRecordering) {
            return;
        }
        try {
            String videoPath = mCamera2_recorder != null ? mCamera2_recorder.getOutputPath() : null;
            stopRecorder = new StopRecorder(isCaptureFailed, isSave, videoPath, errorTag);
            // Once the session is closed, finish stopping shortly afterwards
            setOnSessionCloseListener("M2Camera2_StopRecorder", new OnSessionCloseListener() {
                @Override
                public void onClose() {
                    mBackgroundHandler.removeMessages(MSG_STOP_RECORDER);
                    mBackgroundHandler.sendMessageDelayed(mBackgroundHandler.obtainMessage(MSG_STOP_RECORDER, stopRecorder), 50L);
                }
            });
            // Fallback in case the session close callback never arrives
            mBackgroundHandler.removeMessages(MSG_STOP_RECORDER);
            mBackgroundHandler.sendMessageDelayed(mBackgroundHandler.obtainMessage(MSG_STOP_RECORDER, stopRecorder), 1200L);
            isCanStopRecorder = true;
            closePreviewSession();
            // closePreviewSession drops every pending message, the fallback too, so it is queued
            // again unless the close callback has already queued its own stop.
            if (!mBackgroundHandler.hasMessages(MSG_STOP_RECORDER)) {
                mBackgroundHandler.sendMessageDelayed(mBackgroundHandler.obtainMessage(MSG_STOP_RECORDER, stopRecorder), 1200L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes a stop, under the open/close permit. While recording on an open camera it stops the
     * recorder when its status is 3, or 2 on a capture that didn't fail, then resets and releases
     * it and restarts preview. In every case the listener gets the video path, though when
     * recording, only if isNotify is true.
     */
    public void continueStopRecorder(boolean isCaptureFailed, boolean isNotify, String errorTag, String videoPath,
                                     OnHelperListener listener) {
        Log.d(TAG, "StopRecorderRunnable_run: " + mCamera2_recorder + " , " + isRecordering + " , " + isCameraClose);
        try {
            mCameraOpenCloseLock.acquire();
            if (mCamera2_recorder != null && isRecordering && !isCameraClose) {
                try {
                    videoPath = mCamera2_recorder.getOutputPath();
                    // && binds before ||, so status 3 stops the recorder even after a failed
                    // capture.
                    if (!isCaptureFailed && mCamera2_recorder.getRecorderStatus() == 2
                            || mCamera2_recorder.getRecorderStatus() == 3) {
                        mCamera2_recorder.stopRecord();
                    }
                    mCamera2_recorder.resetRecord();
                    mCamera2_recorder.release();
                    mCamera2_recorder = null;
                    isRecordering = false;
                    setOnSessionCloseListener("M2Camera2_StopRecorder", null);
                    // Also deletes the file of a failed capture and restarts preview when the
                    // camera is open.
                    resetAfterStopRecorder(isCaptureFailed, videoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mCamera2_recorder != null) {
                        mCamera2_recorder.release();
                        isRecordering = false;
                        setOnSessionCloseListener("M2Camera2_StopRecorder", null);
                    }
                } finally {
                    if (isNotify) {
                        Log.d(TAG, "run:StopRecorderRunnable  videoPath = " + videoPath);
                        if (listener != null) {
                            listener.onCompletedPath(videoPath);
                        }
                    }
                }
                Log.d(TAG, "run: onCaptureFailed  1111111");
                SnoppaApp.getContext();
                return;
            }
            // Not recording or camera closed: the recorder is still released, but preview isn't
            // restarted.
            if (mCamera2_recorder != null) {
                mCamera2_recorder.resetRecord();
                mCamera2_recorder.release();
                mCamera2_recorder = null;
                isRecordering = false;
                setOnSessionCloseListener("M2Camera2_StopRecorder", null);
            }
            if (listener != null) {
                listener.onCompletedPath(videoPath);
            }
        } catch (Exception e) {
            Log.e(TAG, "InterruptedException  ");
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Deletes the video file after a failed capture, then restarts the preview unless the camera
     * is closing.
     */
    private void resetAfterStopRecorder(boolean isCaptureFailed, String path) {
        Log.d(TAG, "resetAfterStopRecorder: isCaptureFailed = " + isCaptureFailed + " , path = " + path);
        // A failed capture leaves no usable video, so its file is removed
        if (isCaptureFailed && path != null) {
            Log.d(TAG, "resetAfterStopRecorder: 2222");
            File file = new File(path);
            if (file.exists()) {
                Log.d(TAG, "resetAfterStopRecorder: 3333");
                file.delete();
            }
        }
        if (!isCameraClose) {
            startPreview();
        }
    }

    /**
     * Copies exposure time, auto ISO and ISO to the ordinary-mode settings, except in models 0, 5,
     * 6 and 7.
     */
    private void saveIsoStatus() {
        int currentModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        if (currentModel != 6 && currentModel != 7 && currentModel != 5 && currentModel != 0) {
            Atom2Account.getInstance().userInfo.cameraParameter.ordinaryExposureTime =
                    Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_time();
            Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIsAutoIso =
                    Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso();
            Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIso =
                    Atom2Account.getInstance().userInfo.camera2Parameters.getIsoValue();
        }
    }

    /**
     * The paused flag is set even when no recorder exists.
     */
    public void pauseRecorder() {
        if (mCamera2_recorder != null) {
            mCamera2_recorder.pauseRecord();
        }
        isPauseRecorder = true;
    }

    public void resumeRecorder() {
        if (mCamera2_recorder != null) {
            mCamera2_recorder.resumeRecord();
        }
        isPauseRecorder = false;
    }

    /**
     * Tags are matched with equals, so at most one entry exists per tag. A null listener removes
     * that tag's entry. This list is guarded by its own monitor, as setCameraConfig is.
     */
    public void setCameraConfigListener(String tag, CameraConfigListener configListener) {
        synchronized (cameraConfigInfos) {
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
            // A null listener first adds an entry for a new tag and then removes it, so the list
            // ends with no entry for that tag.
            if (configListener == null) {
                cameraConfigInfos.remove(cameraConfigInfo);
            }
        }
    }

    /**
     * Tag-keyed registration like setCameraConfigListener, guarded by sessionLock, which
     * closeSessionCallback also holds while it calls the listeners.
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
     * Tag-keyed registration under the class monitor, the same monitor the JPEG, RAW and burst
     * paths hold while calling the listeners.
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
        // Only checks that the builder carries an AE mode while closeAEMode is set, and logs when
        // it doesn't; the builder is not changed.
        if (Atom2Account.getInstance().userInfo.cameraParameter.closeAEMode && builder != null) {
            Integer aeMode = builder.get(CaptureRequest.CONTROL_AE_MODE);
            if (aeMode == null) {
                Log.e("M2CAMERA2", "formatFlashStatus: aeMode == null");
            }
        }
    }

    // 拍摄模式 5、6、7 为延时拍摄
    private boolean isDelay() {
        // True for shooting models 5, 6 and 7.
        int currentShootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        return currentShootingModel == 6 || currentShootingModel == 7 || currentShootingModel == 5;
    }

    /**
     * Keeps x within [min, max]: clamp(-50, 0, 4000) is 0 and clamp(4100, 0, 4000) is 4000.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    public static String[] getVideoPermissions() {
        return VIDEO_PERMISSIONS;
    }

    /**
     * Returns the id set through setCameraId, which openCamera doesn't update.
     */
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

    /**
     * Only the handler is kept; the thread argument isn't stored.
     */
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
     * A null listener is not cleared here; clear() drops it after the frame being handled, so an
     * in-flight delay frame still arrives.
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

    /**
     * Registered per tag through setOnSessionCloseListener and called from closeSessionCallback.
     */
    public interface OnSessionCloseListener {
        void onClose();
    }

    /**
     * 摄像头状态监听
     */
    private class StateCallBack extends CameraDevice.StateCallback {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.d("M2CAMERA2", "StateCallBack--updatePreview--onOpened : mCameraDevice : " + mCameraDevice + " , cameraDevice : " + cameraDevice);
            // Gives back the permit openCamera took, before the preview is started.
            mCameraOpenCloseLock.release();
            try {
                if (onStartPreviewListener != null) {
                    // Reports true when the opened device's id is "1".
                    onStartPreviewListener.onOpened("1".equals(cameraDevice.getId()));
                }
                // A request is built and thrown away; if this throws, mCameraDevice stays unset
                // and no preview starts.
                cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                Log.d("M2CAMERA2", "StateCallBack camera device create complete");
                // The device is stored before startPreview, which returns early without it.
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
            // A disconnect uses the same teardown as an error, without stopping a recording.
            close(cameraDevice, "onDisconnected");
        }

        @Override
        public void onError(CameraDevice cameraDevice, int what) {
            Log.d("M2CAMERA2", "StateCallBack--updatePreview--onError : what = " + what + " , isRecordering = " + isRecordering);
            // Errors also stop a running recording before the shared teardown.
            close(cameraDevice, "onError");
        }

        @Override
        public void onClosed(CameraDevice camera) {
            //close camera
            Log.d("M2CAMERA2", "StateCallBack--updatePreview--onOpened : close camera id=" + camera.getId());
            super.onClosed(camera);
            // Marks the close as finished, as closeCamera waits for.
            isCloseCompleted = true;
            // A device the app closed itself (closeCamera, or the teardown below) was torn down
            // then; a reopen may already own the readers, so only a device still held is.
            if (camera == mCameraDevice) {
                close(camera, "onClosed");
            }
        }

        /**
         * Shared teardown for disconnect, error and close. Both onDisconnected and onError may
         * arrive for one device, so every step must tolerate an already cleared state.
         */
        private void close(CameraDevice cameraDevice, String reason) {
            // Gives back the open permit that openCamera still holds when the device fails before
            // onOpened.
            mCameraOpenCloseLock.release();
            if ("onError".equals(reason)) {
                if (isRecordering) {
                    if (mCamera2_recorder != null) {
                        mCamera2_recorder.stopRecord();
                    }
                }
            }
            // Each step works when the state is already cleared, since a device can report both a
            // disconnect and an error.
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
                mSurface = null;
            }
            // Closes and nulls both still readers; the YUV reader is left for closeCamera.
            closeImageReader();
        }

    }


    /**
     * Pairs a RAW image with its capture result, whichever comes first: each side stores its half
     * under imageReaderLock, and the second to arrive builds the DNG and hands it on.
     */
    private class RawImageAvailableListener implements ImageReader.OnImageAvailableListener {
        private Image image = null;
        private CaptureResult capture_result = null;

        /**
         * Null clears the stored result before a new capture; a real result is processed at once
         * if its image is waiting.
         */
        public void setCapture_result(CaptureResult capture_result) {
            synchronized (imageReaderLock) {
                this.capture_result = capture_result;
                Log.d("M2CAMERA2", "onImageAvailable: RAW  setCapture_result: " + capture_result + " , " + image);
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
            // Model 2 with JPEG picture format drops RAW frames at once so the reader's slots stay
            // free.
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
                    // acquireLatestImage drops older queued frames and keeps only the newest.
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
         * Builds a new DngCreator from cameraId's characteristics and the paired result, sets EXIF
         * orientation and location, and gives creator and image to every data listener. The image
         * isn't closed here; the references are dropped after the listeners return, and nothing
         * happens until both halves are present.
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
                if (LocationSupplier.getInstance().getLocation() != null) {
                    dngCreator.setLocation(LocationSupplier.getInstance().getLocation());
                }
                Log.d("M2CAMERA2", "onImageAvailable: raw   orientation = " + M2Camera2.this.getExifOrientation() + " , " + LocationSupplier.getInstance().getLocation());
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

    /**
     * Told each time setCameraConfig runs; true means parameter changes are accepted.
     */
    public interface CameraConfigListener {
        void onConfig(boolean isSuccess);
    }

    /**
     * Burst paths come from takeBurstPictures, JPEG bytes from the JPEG reader, and DNG creator
     * with image from the RAW listener.
     */
    public interface OnCamera2ImageDataListener {
        void onBurstPicturesPath(String path);

        void onJpegImageAvailable(byte[] data);

        void onDngImageAvailable(DngCreator dngCreator, Image image);
    }

}
