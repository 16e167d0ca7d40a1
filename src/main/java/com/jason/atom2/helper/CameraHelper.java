/*
 * Routes every camera-screen action to one of a set of per-feature helpers, picking the helper by
 * the shooting model number kept in the shared Atom2Account singleton. The helpers cover photo,
 * video, delay, slow motion, night scene, panorama, filters, beauty, tracking and detection, and
 * all draw on one GL surface and one control view. Camera settings are read from and written to
 * that account's userInfo before calls go to the M2Camera2 singleton and to the preview, NCNN,
 * object-detect and gesture thread singletons. onStart creates a background HandlerThread and
 * hands it to M2Camera2, which posts recorder-stop messages to it; onStop turns detection off and
 * ends that thread, and destroy releases the remaining helpers. A static CameraHandler on the
 * constructing thread's looper runs delayed preview restarts and the repeating burst-capture loop.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jason.atom2.R;
import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.encoder.ncnn_thread.GestureThread;
import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.atom2.encoder.ncnn_thread.ObjectDetectThread;
import com.jason.atom2.encoder.preview_thread.PreviewThread;
import com.jason.atom2.utils.BottomMenuPictureUtils;
import com.jason.atom2.utils.BottomMenuVideoUtils;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.FilterType;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.jason.common.model.common.CameraVideoSize;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class CameraHelper {

    /**
     * Besides tagging logs, this string is the key for registering the session-close listener with
     * M2Camera2, and the RESTART_PREVIEW handler clears that listener by the same key.
     */
    private static final String TAG = "CameraHelper";
    private Context mContext;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private CameraHandler cameraHandler;
    /**
     * Message codes for cameraHandler: RESTART_PREVIEW reopens the camera after its session has
     * closed, and BURST_CAPTURE takes one burst frame and schedules the next until
     * stopBurstCapture runs.
     */
    private static final int RESTART_PREVIEW = 0x00;
    private static final int BURST_CAPTURE = 0x01;

    /**
     * The feature helpers below are all assigned in the constructor and never reassigned. Each
     * public method picks one of them by the account's currentShootingModel.
     */
    private PhotoHelper photoHelper;
    private VideoHelper videoHelper;
    private DelayHelper delayHelper;

    private SlowHelper slowHelper;
    private LightPaintingHelper lightPaintingHelper;
    private LightFieldHelper lightFieldHelper;
    private NightSceneHelper nightSceneHelper;
    private FilterHelper filterHelper;
    private BeautyHelper beautyHelper;
    private PanoramicHelper panoramicHelper;
    private ObjectTrackHelper objectTrackHelper;
    private GesturesHelper gesturesHelper;
    private ObjectDetectHelper objectDetectHelper;
    private SimplePoseHelper simplePoseHelper;
    private FaceDetectHelper faceDetectHelper;
    private YuvEncodeHelper yuvEncodeHelper;
    private YuvDelayHelper yuvDelayHelper;

    /**
     * Last beauty state applied by setBeautyFilter; calls that pass the same value are skipped. It
     * starts false, so the first call with true applies the filter.
     */
    private boolean isBeautyFilter = false;

    /**
     * Set in the constructor from the camera id and recomputed by switchCamera and
     * switchCameraNew. It is pushed to the tracking threads and decides whether switchExtraCamera
     * does anything.
     */
    private boolean isFrontCamera;
    /**
     * Starts from the wide-angle agility-track setting and is replaced whenever switchExtraCamera
     * runs on the back camera.
     */
    private boolean isExtraCamera;

    /**
     * While the tracker runs on the back camera, object detection is paused. With the front
     * camera, detection keeps running and only its drawn boxes are hidden. onObjectTrackStop
     * reverses whichever of the two was done.
     */
    private ObjectTrackHelper.OnObjectTrackListener onObjectTrackListener = new ObjectTrackHelper.OnObjectTrackListener() {
        @Override
        public void onObjectTrackStart() {
            if (objectDetectHelper != null) {
                if (isFrontCamera) {
                    if (mControlView != null)
                        mControlView.setDrawObjectDetectInfos(false);
                } else
                    objectDetectHelper.pauseObjectDetection();
            }
        }

        @Override
        public void onObjectTrackStop() {
            if (objectDetectHelper != null) {
                if (isFrontCamera) {
                    if (mControlView != null)
                        mControlView.setDrawObjectDetectInfos(true);
                } else
                    objectDetectHelper.resumeObjectDetection();
            }
        }
    };

    /**
     * All helpers share the same surface, control view and context; the panoramic helper takes
     * them in a different argument order. Account state is configured before the front-camera flag
     * is spread to the helpers and threads.
     */
    public CameraHelper(MyGLSurfaceView glSurfaceView, ControlView controlView, Context context) {
        this.mGLSurfaceView = glSurfaceView;
        this.mControlView = controlView;
        this.mContext = context;
        // The handler keeps only a weak reference to this object, so queued delayed messages do
        // not keep it alive.
        cameraHandler = new CameraHandler(this);
        this.photoHelper = new PhotoHelper(glSurfaceView, controlView, context);
        this.videoHelper = new VideoHelper(glSurfaceView, controlView, context);
        this.delayHelper = new DelayHelper(glSurfaceView, controlView, context);

        this.slowHelper = new SlowHelper(glSurfaceView, controlView, context);
        this.lightPaintingHelper = new LightPaintingHelper(glSurfaceView, controlView, context);
        this.lightFieldHelper = new LightFieldHelper(glSurfaceView, controlView, context);
        this.nightSceneHelper = new NightSceneHelper(glSurfaceView, controlView, context);
        this.filterHelper = new FilterHelper(glSurfaceView, controlView, context);
        this.beautyHelper = new BeautyHelper(glSurfaceView, controlView, context);
        this.panoramicHelper = new PanoramicHelper(context, glSurfaceView, controlView);
        this.objectTrackHelper = new ObjectTrackHelper(glSurfaceView, controlView, context);
        this.gesturesHelper = new GesturesHelper(glSurfaceView, controlView, context);
        this.objectDetectHelper = new ObjectDetectHelper(glSurfaceView, controlView, context);
        this.simplePoseHelper = new SimplePoseHelper(glSurfaceView, controlView, context);
        this.faceDetectHelper = new FaceDetectHelper(glSurfaceView, controlView, context);
        this.yuvEncodeHelper = new YuvEncodeHelper(glSurfaceView, context);
        this.yuvDelayHelper = new YuvDelayHelper(glSurfaceView, context);


        // Records the model active at construction as the previous model before any mode switch
        // changes currentShootingModel.
        Atom2Account.getInstance().userInfo.preModelID = Atom2Account.getInstance().userInfo.currentShootingModel;

        // Resets zoom and focal length to zero and fills the exposure-time list if it is still
        // empty.
        initExposureTime();
        // isDestroy is true here, so resetVideoSizes gets false for its delay flag whatever the
        // current model is; the slow flag is true only for model 4.
        initSlowMotionVideoConfiguration(Atom2Account.getInstance().userInfo.currentShootingModel == 4,
                true,
                Atom2Account.getInstance().userInfo.currentShootingModel);
        CameraUtils.getInstance().initHandler();
        CameraSize cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
        // The front flag comes from comparing the account's camera id with the legacy Camera API
        // front-facing constant.
        this.isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT ? true : false;
        this.isExtraCamera = Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack;
        Log.d(TAG, "CameraHelper: cameraSize = " + cameraSize);

        // The listener makes tracker start and stop pause or hide object detection.
        objectTrackHelper.setOnObjectTrackListener(onObjectTrackListener);

        // Both detectors and all four frame-processing threads get the same front flag, so they
        // agree on which camera they are reading.
        objectTrackHelper.setDetectFace(isFrontCamera);
        objectDetectHelper.setDetectFace(isFrontCamera);

        PreviewThread.getInstance().setFrontCamera(isFrontCamera);
        NCNNThread.getInstance().setFrontCamera(isFrontCamera);
        ObjectDetectThread.getInstance().setFrontCamera(isFrontCamera);
        GestureThread.getInstance().setFrontCamera(isFrontCamera);
    }

    /**
     * Releases CameraUtils first, then each helper that has a destroy method, then the YUV delay
     * listener, and last passes false to loadDetectModel.
     */
    public void destroy() {
        CameraUtils.getInstance().clearInitRecorderVector();
        CameraUtils.getInstance().destroy();
        if (lightPaintingHelper != null) {
            lightPaintingHelper.destroy();
        }

        if (lightFieldHelper != null) {
            lightFieldHelper.destroy();
        }

        if (photoHelper != null) {
            photoHelper.destroy();
        }

        if (panoramicHelper != null) {
            panoramicHelper.destroy();
        }

        if (objectTrackHelper != null) {
            objectTrackHelper.destroy();
        }

        if (gesturesHelper != null) {
            gesturesHelper.destroy();
        }

        if (objectDetectHelper != null) {
            objectDetectHelper.destroy();
        }

        if (simplePoseHelper != null) {
            simplePoseHelper.destroy();
        }

        if (faceDetectHelper != null) {
            faceDetectHelper.destroy();
        }
        // yuvDelayHelper.destroy() runs on every onStop and the helper is used again after
        // onStart, so its camera listener is dropped only here.
        M2Camera2.getInstance().setOnYuvDelayListener(null);

        loadDetectModel(false);
    }

    private OnHelperListener onHelperListener;
    private boolean isTakePointPicture;

    /**
     * Gives the same listener to every helper that reports capture events and keeps a copy.
     * BackGroundHandler passes that copy into M2Camera2's continueStopRecorder. The slow-motion,
     * panorama, filter, beauty and light helpers are not given it.
     */
    public void setOnHelperListener(OnHelperListener onHelperListener) {
        if (videoHelper != null) {
            videoHelper.setOnHelperListener(onHelperListener);
        }
        if (photoHelper != null) {
            photoHelper.setOnHelperListener(onHelperListener);
        }
        if (delayHelper != null) {
            delayHelper.setOnHelperListener(onHelperListener);
        }
        if (objectTrackHelper != null) {
            objectTrackHelper.setOnHelperListener(onHelperListener);
        }
        if (nightSceneHelper != null) {
            nightSceneHelper.setOnHelperListener(onHelperListener);
        }
        if (gesturesHelper != null) {
            gesturesHelper.setOnHelperListener(onHelperListener);
        }
        if (objectDetectHelper != null) {
            objectDetectHelper.setOnHelperListener(onHelperListener);
        }
        if (simplePoseHelper != null) {
            simplePoseHelper.setOnHelperListener(onHelperListener);
        }
        if (faceDetectHelper != null) {
            faceDetectHelper.setOnHelperListener(onHelperListener);
        }
        if (yuvEncodeHelper != null) {
            yuvEncodeHelper.setOnHelperListener(onHelperListener);
        }
        if (yuvDelayHelper != null) {
            yuvDelayHelper.setOnHelperListener(onHelperListener);
        }

        this.onHelperListener = onHelperListener;
    }

    /**
     * Both YUV encoders receive the same rotation so recordings from either path are oriented
     * alike.
     */
    public void setCurrentDegrees(int optDegrees) {
        if (yuvEncodeHelper != null) {
            yuvEncodeHelper.setCurrentDegrees(optDegrees);
        }
        if (yuvDelayHelper != null) {
            yuvDelayHelper.setCurrentDegrees(optDegrees);
        }
    }

    /**
     * Sets the display size before adding the point, so the point can be read against the current
     * display dimensions.
     */
    public void setYuvEncodeInfo(int displayWidth, int displayHeight, PointF pointF) {
        if (yuvEncodeHelper != null) {
            yuvEncodeHelper.setDisplaySize(displayWidth, displayHeight);
            yuvEncodeHelper.addPoint(pointF);
        }
    }

    /**
     * The background thread starts first so M2Camera2 has a handler before any recording can be
     * stopped. Models 2 and 3 always turn on pose and face detection and add tracking and gestures
     * only when their settings are on. Model 7 turns on tracking only, and other models enable
     * nothing here.
     */
    public void onStart() {
        startBackgroundThread();
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 2
                || Atom2Account.getInstance().userInfo.currentShootingModel == 3) {
            setSimplePoseDetectStatus(true);
            setFaceDetectStatus(true);
            if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                setObjectsDetectStatus(true);
                setObjectTrackStatus(true);
            }
            if (Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation_right) {
                setGesturesStatus(true);
            }
        }

        if (Atom2Account.getInstance().userInfo.currentShootingModel == 7) {
            if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                setObjectsDetectStatus(true);
                setObjectTrackStatus(true);
            }
        }
    }

    /**
     * Every detection feature is switched off first. This clears PreviewThread's pixel-reader
     * listener and stops the NCNN, object-detect and gesture threads before their helpers are
     * destroyed.
     */
    public void onStop() {
        setGesturesStatus(false);
        setObjectsDetectStatus(false);
        setObjectTrackStatus(false);
        setSimplePoseDetectStatus(false);
        setFaceDetectStatus(false);

        if (delayHelper != null)
            delayHelper.onStop();
        if (videoHelper != null)
            videoHelper.onStop();

        // Pose, face, tracking, gesture and YUV helpers are destroyed on every stop. Object
        // detection only gets onStop, so its loaded model can stay for the next onStart.
        if (simplePoseHelper != null) {
            simplePoseHelper.destroy();
        }
        if (faceDetectHelper != null) {
            faceDetectHelper.destroy();
        }

        if (objectDetectHelper != null) {
            objectDetectHelper.onStop();
        }
        if (objectTrackHelper != null) {
            objectTrackHelper.destroy();
        }
        if (gesturesHelper != null) {
            gesturesHelper.destroy();
        }
        if (yuvEncodeHelper != null) {
            yuvEncodeHelper.destroy();
        }

        if (yuvDelayHelper != null) {
            yuvDelayHelper.destroy();
        }

        CameraUtils.getInstance().destroy();
        PreviewThread.getInstance().stopPreview();

        // Runs last. quitSafely still delivers messages that are already due, so a recorder-stop
        // message posted by the stops above is handled before the thread ends.
        stopBackgroundThread();
    }

    private HandlerThread mBackgroundThread;
    private BackGroundHandler mBackgroundHandler;

    /**
     * Each call creates a new thread. The handler and M2Camera2's copy of it are set under the
     * same class lock that stopBackgroundThread uses, so the two change together.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();

        synchronized (CameraHandler.class) {
            mBackgroundHandler = new BackGroundHandler(mBackgroundThread.getLooper());
            M2Camera2.getInstance().setHandler(mBackgroundThread, mBackgroundHandler);
        }
    }

    /**
     * Must follow startBackgroundThread, because mBackgroundThread is dereferenced without a
     * check. join waits for the looper to finish its due messages before the handler is cleared
     * and nulls are handed to M2Camera2. If join is interrupted, both fields and M2Camera2's
     * references stay as they were.
     */
    private void stopBackgroundThread() {
        //释放资源
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            synchronized (CameraHandler.class) {
                mBackgroundHandler.removeCallbacksAndMessages(null);
                mBackgroundHandler = null;
                M2Camera2.getInstance().setHandler(mBackgroundThread, mBackgroundHandler);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the CameraBackground thread and handles only MSG_STOP_RECORDER, whose payload
     * carries the failure flag, save flag, error tag and video path. Exceptions are caught and
     * printed, so a failing stop does not end the looper.
     */
    private class BackGroundHandler extends Handler {

        BackGroundHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == M2Camera2.MSG_STOP_RECORDER) {
                try {
                    M2Camera2.StopRecorder stopRecorder = (M2Camera2.StopRecorder) msg.obj;
                    if (stopRecorder != null) {
                        M2Camera2.getInstance().continueStopRecorder(stopRecorder.isCaptureFailed(),
                                stopRecorder.isSave(),
                                stopRecorder.getErrorTag(),
                                stopRecorder.getVideoPath(),
                                onHelperListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Hides the shutter and restores ordinary exposure first, so only the chosen case turns them
     * back on. Each case then sets focus, video-or-photo state and resolution, and switches the
     * detection features. At the end the ordinary size follows isVideoMode as just set: model 3
     * reaches initVideoModel, isVideoMode becomes true, and the video size is used.
     */
    public void switchModel(final int shootingModel, boolean isChangeSize) {
        Log.d(TAG, "switchModel: shootingModel = " + shootingModel + " , " + Atom2Account.getInstance().userInfo.currentShootingModel);
        M2Camera2.getInstance().setShowShutter(false);

        // Resets ISO and exposure from any earlier night scene; case 0 reapplies the night values
        // after initPictureModel.
        setNightSceneStatus(false);

        switch (shootingModel) {
            // 夜景模式
            case 0:
                initPictureModel();

                setNightSceneStatus(true);
                setSimplePoseDetectStatus(false);
                setFaceDetectStatus(false);
                setObjectsDetectStatus(false);
                setObjectTrackStatus(false);
                setGesturesStatus(false);
                break;
            // 全景模式
            case 1:
                initPanoramaModel();

                setSimplePoseDetectStatus(false);
                setFaceDetectStatus(false);
                setObjectsDetectStatus(false);
                setObjectTrackStatus(false);
                setGesturesStatus(false);
                break;
            // 拍照
            case 2:
                setSimplePoseDetectStatus(true);
                setFaceDetectStatus(true);
                // Only model 2 turns the shutter display back on after it was cleared at the top.
                M2Camera2.getInstance().setShowShutter(true);
                initPictureModel();

                if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                    setObjectsDetectStatus(true);
                    setObjectTrackStatus(true);
                }
                if (Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation_right) {
                    setGesturesStatus(true);
                }
                break;
            // 视频
            case 3:
                setSimplePoseDetectStatus(true);
                setFaceDetectStatus(true);
                initVideoModel(shootingModel, isChangeSize);

                if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                    setObjectsDetectStatus(true);
                    setObjectTrackStatus(true);
                }
                if (Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation_right) {
                    setGesturesStatus(true);
                }
                break;
            // 慢动作
            case 4:
                initVideoModel(shootingModel, isChangeSize);
                setSimplePoseDetectStatus(false);
                setFaceDetectStatus(false);
                setObjectsDetectStatus(false);
                setObjectTrackStatus(false);
                setGesturesStatus(false);
                break;
            // Models 5, 6 and 7 all go through initDelayModel. Model 7 alone may keep object
            // detection and tracking, and only when the tracking setting is on.
            case 5:
                initDelayModel(shootingModel);
                setSimplePoseDetectStatus(false);
                setFaceDetectStatus(false);
                setObjectsDetectStatus(false);
                setObjectTrackStatus(false);
                setGesturesStatus(false);
                break;
            case 6:
                initDelayModel(shootingModel);
                setSimplePoseDetectStatus(false);
                setFaceDetectStatus(false);
                setObjectsDetectStatus(false);
                setObjectTrackStatus(false);
                setGesturesStatus(false);
                break;
            case 7:
                initDelayModel(shootingModel);
                setSimplePoseDetectStatus(false);
                setFaceDetectStatus(false);
                if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                    setObjectsDetectStatus(true);
                    setObjectTrackStatus(true);
                }
                setGesturesStatus(false);
                break;
        }

        // isVideoMode was just written by the init method of the chosen case, so this reads the
        // new mode's value. For a model number outside 0–7 it keeps the previous value.
        if (Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode) {
            CameraUtils.getInstance().setOrdinarySize(BottomMenuVideoUtils.getInstance().getVideoSize());
        } else {
            CameraUtils.getInstance().setOrdinarySize(BottomMenuPictureUtils.getInstance().getPictureSize());
        }
    }


    /**
     * Passes isDestroy false, so the delay flag given to resetVideoSizes depends on the model.
     * Focus mode 2 selects auto focus; any other value selects continuous video focus.
     */
    private void initVideoModel(int shootingModel, boolean isChangeSize) {
        initSlowMotionVideoConfiguration(shootingModel == 4,
                false,
                shootingModel);
        if (Atom2Account.getInstance().userInfo.cameraParameter.focusing_mode == 2)
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
        else
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode = true;
        // The helper is chosen by the account's currentShootingModel, not by the shootingModel
        // argument used for the fps setup above. The account value must therefore already hold the
        // new model when switchModel runs.
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 4) {
            if (slowHelper != null)
                slowHelper.formatResolution(null, isChangeSize);
        } else {
            if (videoHelper != null)
                videoHelper.formatResolution(null, isChangeSize);
        }
    }

    /**
     * Reached only from switchModel with 5, 6 or 7, so the slow flag is false. The delay flag
     * inside initSlowMotionVideoConfiguration is true for 6 and 7 and false for 5.
     */
    private void initDelayModel(int shootingModel) {

        initSlowMotionVideoConfiguration(shootingModel == 4,
                false,
                shootingModel);
        if (Atom2Account.getInstance().userInfo.cameraParameter.focusing_mode == 2)
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
        else
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode = true;
        if (delayHelper != null)
            delayHelper.resetSaveResolution();
    }

    /**
     * Panorama is treated as a still mode (isVideoMode false) but uses the same focus selection as
     * the video modes; a null ratio lets the helper choose its own format.
     */
    private void initPanoramaModel() {
        if (Atom2Account.getInstance().userInfo.cameraParameter.focusing_mode == 2)
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
        else
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode = false;
        Log.d(TAG, "initPanoramaModel: panoramicHelper = " + panoramicHelper);
        if (panoramicHelper != null)
            panoramicHelper.formatResolution(null);
    }

    /**
     * Same focus rule as the other modes; isVideoMode false makes switchModel take the picture
     * size as the ordinary size.
     */
    private void initPictureModel() {
        if (Atom2Account.getInstance().userInfo.cameraParameter.focusing_mode == 2)
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
        else
            Atom2Account.getInstance().userInfo.camera2Parameters.setFocuMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode = false;

        if (photoHelper != null)
            photoHelper.formatResolution(null);
    }

    /**
     * Does nothing unless a camera device and preview session both exist. The close listener,
     * keyed by TAG, schedules a restart 200 ms after the session closes. Because the session was
     * already checked, the else branch normally closes session and camera itself and also
     * schedules a restart after 1200 ms. The first RESTART_PREVIEW to run removes the other one
     * and unregisters the listener, so the camera reopens once.
     */
    private void restartCamera2Preview() {
        if (M2Camera2.getInstance().getmCameraDevice() != null && M2Camera2.getInstance().getmPreviewSession() != null) {
            // restart the preview once the session has been closed
            M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
                @Override
                public void onClose() {
                    cameraHandler.removeMessages(RESTART_PREVIEW);
                    cameraHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
                }
            });
            if (M2Camera2.getInstance().getmPreviewSession() == null) {
                cameraHandler.removeMessages(RESTART_PREVIEW);
                cameraHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 200);
            } else {
                M2Camera2.getInstance().closePreviewSession();
                M2Camera2.getInstance().closeCamera();
                mGLSurfaceView.clearDraw(true);
                cameraHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 1200);
            }
        }
    }

    /**
     * Closes the current camera before anything is reconfigured. isFrontCamera is derived from the
     * camera id the account holds at this point by comparing it with LENS_FACING_BACK.
     * resetCameraDirection then gets that flag, the resolutions and surface are rebuilt, and the
     * camera is restarted. Object detection stays off during the switch and is turned back on only
     * for models 2, 3 and 7 with tracking enabled; tracking itself is not restarted here.
     */
    public void switchCamera() {
        if (mControlView != null) {
            mControlView.autoCloseTrackObject();
        }
        setObjectsDetectStatus(false);
        M2Camera2.getInstance().closePreviewSession();
        M2Camera2.getInstance().closeCamera();
        mGLSurfaceView.clearDraw(true);
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == CameraCharacteristics.LENS_FACING_BACK) {
            this.isFrontCamera = false;
        } else {
            this.isFrontCamera = true;
        }

        if (objectTrackHelper != null)
            objectTrackHelper.setDetectFace(isFrontCamera);
        if (objectDetectHelper != null)
            objectDetectHelper.setDetectFace(isFrontCamera);
        Atom2Account.getInstance().userInfo.resetCameraDirection(isFrontCamera);
        // Leaves any extra-lens id, so the switch always lands on a standard camera.
        Atom2Account.getInstance().userInfo.camera2Parameters.switchExtraCameraId(false);
        Atom2Account.getInstance().userInfo.camera2Parameters.initCameraResolutions(SnoppaApp.getCurrentActivity());
        changeSurfaceSize(Atom2Account.getInstance().userInfo.currentShootingModel);
        mGLSurfaceView.getCameraRender().sendStartCamera(true);

        PreviewThread.getInstance().setFrontCamera(isFrontCamera);
        NCNNThread.getInstance().setFrontCamera(isFrontCamera);
        ObjectDetectThread.getInstance().setFrontCamera(isFrontCamera);
        GestureThread.getInstance().setFrontCamera(isFrontCamera);

        if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right &&
                (Atom2Account.getInstance().userInfo.currentShootingModel == 3 ||
                Atom2Account.getInstance().userInfo.currentShootingModel == 2 ||
                Atom2Account.getInstance().userInfo.currentShootingModel == 7))
            setObjectsDetectStatus(true);
    }

    /**
     * Does the same state and thread updates as switchCamera but does not close the session, close
     * the camera, clear the surface or send a start-camera request.
     */
    public void switchCameraNew() {
        if (mControlView != null) {
            mControlView.autoCloseTrackObject();
        }
        setObjectsDetectStatus(false);
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == CameraCharacteristics.LENS_FACING_BACK) {
            this.isFrontCamera = false;
        } else {
            this.isFrontCamera = true;
        }

        if (objectTrackHelper != null)
            objectTrackHelper.setDetectFace(isFrontCamera);
        if (objectDetectHelper != null)
            objectDetectHelper.setDetectFace(isFrontCamera);
        Atom2Account.getInstance().userInfo.resetCameraDirection(isFrontCamera);
        Atom2Account.getInstance().userInfo.camera2Parameters.switchExtraCameraId(false);
        Atom2Account.getInstance().userInfo.camera2Parameters.initCameraResolutions(SnoppaApp.getCurrentActivity());
        changeSurfaceSize(Atom2Account.getInstance().userInfo.currentShootingModel);

        PreviewThread.getInstance().setFrontCamera(isFrontCamera);
        NCNNThread.getInstance().setFrontCamera(isFrontCamera);
        ObjectDetectThread.getInstance().setFrontCamera(isFrontCamera);
        GestureThread.getInstance().setFrontCamera(isFrontCamera);

        if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right &&
                (Atom2Account.getInstance().userInfo.currentShootingModel == 3 ||
                        Atom2Account.getInstance().userInfo.currentShootingModel == 2 ||
                        Atom2Account.getInstance().userInfo.currentShootingModel == 7))
            setObjectsDetectStatus(true);
    }

    /**
     * Ignored while the front camera is active. On the back camera it closes the device, then
     * either selects the extra camera with its scale or goes back to the normal back camera, and
     * reopens. The surface size is not recomputed here, unlike switchCamera.
     */
    public void switchExtraCamera(boolean extraCamera, final int extraCameraID, float minusScale) {
        if (!isFrontCamera) {
            M2Camera2.getInstance().closePreviewSession();
            M2Camera2.getInstance().closeCamera();
            if (extraCamera) {
                Atom2Account.getInstance().userInfo.resetExtraCamera(mContext, extraCameraID);
                Atom2Account.getInstance().userInfo.camera2Parameters.switchExtraCameraId(true);
                Atom2Account.getInstance().userInfo.camera2Parameters.setExtraCameraMinusScale(minusScale);
            } else {
                Atom2Account.getInstance().userInfo.resetCameraDirection(false);
                Atom2Account.getInstance().userInfo.camera2Parameters.switchExtraCameraId(false);
            }
            this.isExtraCamera = extraCamera;
            Atom2Account.getInstance().userInfo.camera2Parameters.initCameraResolutions(SnoppaApp.getCurrentActivity());
            mGLSurfaceView.getCameraRender().sendStartCamera(true);
        }
    }

    /**
     * Only the YUV encode path receives the scale.
     */
    public void setMinusScale(float minusScale) {
        if (yuvEncodeHelper != null)
            yuvEncodeHelper.setMinusScale(minusScale);
    }

    public void selfileMirror() {
        Log.d(TAG, "selfileMirror: isFrontCamera = " + isFrontCamera);
    }

    /**
     * Models 3 and 4 size the preview from the video size; every other model, delay models
     * included, uses the picture size. The surface then resizes its preview to that size and the
     * control view.
     */
    public void setAnamorphicLens() {
        Log.d(TAG, "setAnamorphicLens: openAnamorphicLens = " +
                Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens);
        boolean isVideoSize = false;
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 3:
            case 4:
                isVideoSize = true;
                break;
        }
        CameraSize cameraSize;
        if (isVideoSize) {
            cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        } else {
            cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
        }
        Log.d(TAG, "setAnamorphicLens: isVideoSize = " + isVideoSize + " , cameraSize = " + cameraSize);
        mGLSurfaceView.setPreviewSize(cameraSize, mControlView);
    }

    /**
     * Asks the control view to close any object currently being tracked.
     */
    public void closeTrackObject() {
        if (mControlView != null) {
            mControlView.autoCloseTrackObject();
        }
    }


    /**
     * Enabling returns at once. Disabling clears PreviewThread's single pixel-reader listener,
     * which every disable method here clears whichever feature installed it, and then stops the
     * tracker.
     */
    public void initObjectTrack(boolean status) {
        if (status) {
            return;
        }
        PreviewThread.getInstance().setOnPixelReaderListener(null);
        if (objectTrackHelper != null) {
            objectTrackHelper.stopTracker();
        }
    }

    /**
     * Enabling creates gesture detection. Disabling clears the shared pixel-reader listener before
     * stopping gesture detection.
     */
    public void initGestures(boolean status) {
        if (status) {
            if (gesturesHelper != null) {
                gesturesHelper.createGesturesDetection();
            }
        } else {
            PreviewThread.getInstance().setOnPixelReaderListener(null);
            if (gesturesHelper != null) {
                gesturesHelper.stopGesturesDetection();
            }
        }
    }

    /**
     * true loads the object-detection model; destroy passes false.
     */
    public void loadDetectModel(boolean load) {
        Log.d(TAG, "loadDetectModel: isLoad = " + load + " , objectDetectHelper = " + objectDetectHelper);
        if (load) {
            if (objectDetectHelper != null) {
                objectDetectHelper.loadModel();
            }
        } else {
            if (objectDetectHelper != null) {
                objectDetectHelper.test();
            }
        }
    }

    /**
     * Same pattern as the other init methods: create detection on enable, clear the shared
     * pixel-reader listener and stop detection on disable.
     */
    public void initObjectsDetect(boolean status) {
        if (status) {
            if (objectDetectHelper != null) {
                objectDetectHelper.createObjectDetection();
            }
        } else {
            PreviewThread.getInstance().setOnPixelReaderListener(null);
            if (objectDetectHelper != null) {
                objectDetectHelper.stopObjectDetection();
            }
        }
    }

    /**
     * Face detection uses its own helper with the same create and stop pattern as object
     * detection.
     */
    public void initFaceDetect(boolean status) {
        if (status) {
            if (faceDetectHelper != null) {
                faceDetectHelper.createObjectDetection();
            }
        } else {
            PreviewThread.getInstance().setOnPixelReaderListener(null);
            if (faceDetectHelper != null) {
                faceDetectHelper.stopObjectDetection();
            }
        }
    }

    /**
     * Pose detection follows the same enable and disable pattern as the other detectors.
     */
    public void initSimplePoseDetect(boolean status) {
        if (status) {
            if (simplePoseHelper != null) {
                simplePoseHelper.createSimplePoseDetection();
            }
        } else {
            PreviewThread.getInstance().setOnPixelReaderListener(null);
            if (simplePoseHelper != null) {
                simplePoseHelper.stopSimplePoseDetection();
            }
        }
    }

    /**
     * Requires a non-null control view, which is dereferenced without a check. The drawn object
     * rectangle is shown or hidden before the tracker and threads change.
     */
    public void setObjectTrackStatus(boolean status) {
        mControlView.showObjectRect(status);
        initObjectTrack(status);
        setNCNNThreadStatus(status);
    }

    public void setGesturesStatus(boolean status) {
        initGestures(status);
        setGestureThreadStatus(status);
    }

    /**
     * Requires a non-null control view. Old detection boxes are cleared before drawing is
     * switched, so stale rectangles are not shown when detection comes back.
     */
    public void setObjectsDetectStatus(boolean status) {

        mControlView.clearObjectDetectRect();
        mControlView.setDrawObjectDetectInfos(status);
        initObjectsDetect(status);
        setNCNNThreadStatus(status);
    }

    /**
     * Shares setNCNNThreadStatus with the other detectors.
     */
    public void setFaceDetectStatus(boolean status) {
        initFaceDetect(status);
        setNCNNThreadStatus(status);
    }

    /**
     * Shares setNCNNThreadStatus with the other detectors.
     */
    public void setSimplePoseDetectStatus(boolean status) {
        initSimplePoseDetect(status);
        setNCNNThreadStatus(status);
    }

    /**
     * Enabling locks AE and sets the maximum ISO with the night-scene exposure time. Disabling
     * restores ordinary settings: with ordinary auto ISO, auto mode is set only if camera2 is not
     * already in it; otherwise the saved ordinary ISO and exposure are written back. Throughout
     * this class, setISOMode's second argument is true on automatic paths and false on manual
     * ones.
     */
    private void setNightSceneStatus(boolean status) {
        if (status) {
            int iso = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_isoValue();
            long tem = Atom2Account.getInstance().userInfo.camera2Parameters.getNightSceneExposure();
            Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(tem);
            M2Camera2.getInstance().setAEModeLock(true, true);
            M2Camera2.getInstance().setISOMode(iso, false, true);
        } else {
            if (Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIsAutoIso) {
                if (!Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso()) {
                    int iso = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue();
                    M2Camera2.getInstance().setISOMode(iso, true, true);
                }
            } else {
                int iso = Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIso;
                long tem = Atom2Account.getInstance().userInfo.cameraParameter.ordinaryExposureTime;
                Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(tem);
                M2Camera2.getInstance().setISOMode(iso, false, true);
            }
        }

    }

    /**
     * The NCNN and object-detect threads are shared by tracking, object, face and pose detection.
     * Any single disable stops both for all of them, and each enable restarts them and reinstalls
     * the NCNN filter. For example, switchModel case 0 turning pose off stops the threads even if
     * another detector had started them.
     */
    private void setNCNNThreadStatus(boolean status) {
        if (status) {
            NCNNThread.getInstance().startPreview();
            NCNNThread.getInstance().initTracker();
            ObjectDetectThread.getInstance().startPreview();
            ObjectDetectThread.getInstance().initTracker();
            if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
                mGLSurfaceView.getCameraRender().setNCNNFilter();
            }
        } else {
            NCNNThread.getInstance().stopPreview();
            ObjectDetectThread.getInstance().stopPreview();
        }
    }

    /**
     * The gesture thread is separate from the NCNN threads and starts or stops only through
     * gesture status.
     */
    private void setGestureThreadStatus(boolean status) {
        if (status) {
            GestureThread.getInstance().startPreview();
            GestureThread.getInstance().initTracker();
            if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
                mGLSurfaceView.getCameraRender().setNCNNFilter();
            }
        } else {
            GestureThread.getInstance().stopPreview();
        }
    }

    /**
     * Last flash mode from the UI, as stored in cameraParameter.flash_mode.
     */
    private int flashMode;

    /**
     * UI modes 0, 1 and 2 all map to flash value 0 and mode 3 maps to 2; for example mode 3 sends
     * 2 to M2Camera2 and to camera2Parameters. For any other value neither is changed, but the raw
     * value is still stored in flash_mode.
     */
    public void setFlashMode(int mode) {
        this.flashMode = mode;
        if (mode == 1)
            M2Camera2.getInstance().setFlashMode(0);
        else if (mode == 2)
            M2Camera2.getInstance().setFlashMode(0);
        else if (mode == 3)
            M2Camera2.getInstance().setFlashMode(2);
        else if (mode == 0)
            M2Camera2.getInstance().setFlashMode(0);

        if (flashMode == 1)
            Atom2Account.getInstance().userInfo.camera2Parameters.setFlashMode(0);
        else if (flashMode == 2)
            Atom2Account.getInstance().userInfo.camera2Parameters.setFlashMode(0);
        else if (flashMode == 3)
            Atom2Account.getInstance().userInfo.camera2Parameters.setFlashMode(2);
        else if (flashMode == 0)
            Atom2Account.getInstance().userInfo.camera2Parameters.setFlashMode(0);
        Atom2Account.getInstance().userInfo.cameraParameter.flash_mode = flashMode;
    }

    /**
     * Uses the same 2 and 0 values that the int overload sends for on and off.
     */
    public void setFlashMode(boolean openFlash) {
        if (openFlash) {
            M2Camera2.getInstance().setFlash(2);
        } else {
            M2Camera2.getInstance().setFlash(0);
        }
    }

    /**
     * Holds the camera2Parameters list object itself; initExposureTime appends to it in place.
     */
    private ArrayList<Integer> exposureTimeList;

    /**
     * Resets zoom and focal length to 0, then fills the exposure list only when the list exists
     * and is empty. Nothing is added when min equals max.
     */
    protected void initExposureTime() {
        Atom2Account.getInstance().userInfo.camera2Parameters.setCameraZoom(0);
        Atom2Account.getInstance().userInfo.camera2Parameters.setFocal_length(0);
        exposureTimeList = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_timeList();
        if (exposureTimeList != null && exposureTimeList.size() <= 0) {
            long min = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_exposure_time();
            long max = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_time();
            if (min == max)
                return;
            int[] entries = mContext.getResources().getIntArray(R.array.atom2_exposuretime_values);
            // Walks the resource values from last to first, so the list comes out in reverse
            // resource order. Each value is multiplied by 1000 and kept only inside [min, max]; a
            // value of 500 becomes 500000 and is kept when min ≤ 500000 ≤ max.
            for (int i = entries.length - 1; i >= 0; i--) {
                int data = entries[i];
                if ((data * 1000) <= max && (data * 1000) >= min)
                    exposureTimeList.add(data * 1000);
            }
            Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_timeList(exposureTimeList);
        }
    }

    /**
     * Turns the stored resolution index into a ratio string for the active helper: 0 is "4:3", 1
     * is "16:9", 2 is "1:1", and any other index is "full". For example nightSceneResolution 2
     * gives "1:1". Model numbers outside 0–7 change nothing.
     */
    public void changeSurfaceSize(int shootingM) {
        switch (shootingM) {
            case 0:    //夜景模式
                CameraSize cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                Log.d(TAG, "changeSurfaceSize: cameraSize = " + cameraSize);
                int resolution = Atom2Account.getInstance().userInfo.shootingModelParameter.nightSceneResolution;
                if (resolution == 0) {
                    nightSceneHelper.formatResolution("4:3");
                } else if (resolution == 1) {
                    nightSceneHelper.formatResolution("16:9");
                } else if (resolution == 2) {
                    nightSceneHelper.formatResolution("1:1");
                } else {
                    nightSceneHelper.formatResolution("full");
                }
                break;
            case 1:  //全景模式
                CameraSize cameraSize1 = BottomMenuPictureUtils.getInstance().getPictureSize();
                Log.d(TAG, "changeSurfaceSize: cameraSize = " + cameraSize1);
                int resolution1 = Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaResolution;
                if (resolution1 == 0) {
                    panoramicHelper.formatResolution("4:3");
                } else if (resolution1 == 1) {
                    panoramicHelper.formatResolution("16:9");
                } else if (resolution1 == 2) {
                    panoramicHelper.formatResolution("1:1");
                } else {
                    panoramicHelper.formatResolution("full");
                }
                break;
            case 2:    //拍照
                int resolution3 = Atom2Account.getInstance().userInfo.shootingModelParameter.pictureSize;
                if (resolution3 == 0) {
                    photoHelper.formatResolution("4:3");
                } else if (resolution3 == 1) {
                    photoHelper.formatResolution("16:9");
                } else if (resolution3 == 2) {
                    photoHelper.formatResolution("1:1");
                } else {
                    photoHelper.formatResolution("full");
                }
                break;
            case 3:    //视频
                String videoResulution = Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution;
                videoHelper.formatResolution(videoResulution, false);
                break;
            // Starts from the video size and replaces it with the selected high-speed size only
            // when high sizes exist and one is selected. A null result leaves the preview size
            // unchanged.
            case 4: //慢动作
                CameraSize videoSize = BottomMenuVideoUtils.getInstance().getVideoSize();
                if (Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size() > 0) {
                    CameraVideoSize highVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
                    if (highVideoSize != null)
                        videoSize = new CameraSize(highVideoSize.getWidth(),
                                highVideoSize.getHeight(), null);
                }
                if (videoSize != null)
                    mGLSurfaceView.setPreviewSize(videoSize, mControlView);
                break;
            case 5:
            case 6:
            case 7:
                // The returned size is discarded; the delay helper formats from the stored
                // resolution string.
                BottomMenuVideoUtils.getInstance().getVideoSize();
                String videoResulution01 = Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution;
                delayHelper.formatResolution(videoResulution01);
                break;
        }
    }

    /**
     * Capture rate is reset to -1 on every call and set only for slow motion, to the upper fps of
     * the first high-speed range when more than one range exists. A first range of [120, 240]
     * gives capture rate 240.
     */
    public void initSlowMotionVideoConfiguration(boolean slow, boolean isDestroy, int shootingModel) {
        Log.d(TAG, "initSlowMotionVideoConfiguration: isSlowMotionVideo = " +
                slow + " , isDestroy = " + isDestroy + " , shootingModel = " + shootingModel);
        Atom2Account.getInstance().userInfo.camera2Parameters.setCaptureRate(-1);
        if (slow) {
            ArrayList<int[]> fpsHighRanges = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsHighRanges();
            if (fpsHighRanges.size() > 1) {
                Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(fpsHighRanges.get(0));
                Atom2Account.getInstance().userInfo.camera2Parameters.setCaptureRate(fpsHighRanges.get(0)[1]);
            }
        } else {
            // A configured fps above 30 or exactly 24 pins the range at that value, so 60 fps
            // gives [60, 60]. Any other fps takes the first listed range when more than one
            // exists; with only one range the previous range is kept.
            ArrayList<int[]> fpsRanges = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRanges();
            CameraSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            if (videoSize.getConfigVideoFps() > 30) {
                int[] fpsRange = new int[]{videoSize.getConfigVideoFps(), videoSize.getConfigVideoFps()};
                Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(fpsRange);
            } else if (videoSize.getConfigVideoFps() == 24) {
                int[] fpsRange = new int[]{videoSize.getConfigVideoFps(), videoSize.getConfigVideoFps()};
                Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(fpsRange);
            } else if (fpsRanges.size() > 1) {
                Atom2Account.getInstance().userInfo.camera2Parameters.setFpsRange(fpsRanges.get(0));
            }
        }

        boolean beautyFilter = CameraUtils.getInstance().isBeautyFilter();
        boolean isDelayShooting = shootingModel == 6 ||
                shootingModel == 7;
        // isDestroy forces the delay flag to false; otherwise it is true for models 6 and 7.
        if (isDestroy) {
            Atom2Account.getInstance().userInfo.camera2Parameters.resetVideoSizes(slow, false, beautyFilter);
        } else {
            Atom2Account.getInstance().userInfo.camera2Parameters.resetVideoSizes(slow, isDelayShooting, beautyFilter);
        }

        int[] range = Atom2Account.getInstance().userInfo.camera2Parameters.getFpsRange();
        // Requires getFpsRange to return a range with two entries.
        Log.d(TAG, "initSlowMotionVideoConfiguration: --- " + range[0] + " , " + range[1]);
    }

    /**
     * Acts as a toggle: each call starts or stops capture for the current model. Photo and night
     * models take a picture, and model 1 does nothing. The result is false only when a start
     * fails; stops and recorders in any other state return true.
     */
    public boolean start() {
        boolean isRecordingStatu = true;
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 2:
                // 拍照
                photoHelper.takePicture();
                break;
            case 3:
                // 视频

                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    //是否采用YuvEncode  yuvEncodeHelper  videoHelper
                    if (yuvEncodeHelper.isRecoding()) {
                        yuvEncodeHelper.stopEncode();
                    } else {
                        try {
                            yuvEncodeHelper.prepareEncode();
                            yuvEncodeHelper.startEncode();
                        } catch (Exception e) {
                            e.printStackTrace();
                            isRecordingStatu = false;
                        }
                    }
                } else {
                    isRecordingStatu = true;
                    if (videoHelper.getRecorderStatus() == VideoHelper.is_Recordering_Statu) {

                        // After a normal stop, face and pose info are no longer pushed into video.
                        videoHelper.stopRecorder(true);
                        FaceDetectInfoVideo.getInstance().setCanPushFaceVideo(false);
                        SimplePoseInfoVideo.getInstance().setCanPushSimpleVideo(false);
                        if (mControlView != null) {
                            if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                            }
                        }

                    } else if (videoHelper.getRecorderStatus() == VideoHelper.is_Init_Recorder_Statu) {
                        // Face and pose video data take the NCNN thread's current rotation, fixed
                        // only when the recording actually starts.
                        isRecordingStatu = videoHelper.startRecorder();
                        if (isRecordingStatu) {
                            FaceDetectInfoVideo.getInstance().setVideoDegrees(NCNNThread.getInstance().getCurrentDegrees());
                            FaceDetectInfoVideo.getInstance().setCanPushFaceVideo(true);
                            SimplePoseInfoVideo.getInstance().setVideoDegrees(NCNNThread.getInstance().getCurrentDegrees());
                            SimplePoseInfoVideo.getInstance().setCanPushSimpleVideo(true);
                            if (mControlView != null) {
                                if (Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right) {
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                break;
            case 5:
            case 6:
            case 7:
                // API level 26 or higher records delay models through the YUV encoder; older
                // levels use the delay helper's recorder.
                if(Build.VERSION.SDK_INT >=26) {
                    isRecordingStatu = true;
                    if (yuvDelayHelper.isRecoding()) {
                        yuvDelayHelper.stopEncode();
                    } else {
                        try {
                            yuvDelayHelper.prepareEncode();
                            Log.i("yuvDelayHelper","yuvDelayHelper");
                            yuvDelayHelper.startEncode();
                        } catch (Exception e) {
                            e.printStackTrace();
                            isRecordingStatu = false;
                        }
                    }
                }else
                {
                    if (delayHelper.getRecorderStatus() == DelayHelper.is_Recordering_Statu) {
                        delayHelper.stopRecorder(true,true);
                        isRecordingStatu = true;
                    } else if (delayHelper.getRecorderStatus() == DelayHelper.is_Init_Recorder_Statu) {
                        Log.i("yuvDelayHelper","yuvDelayHelper1");
                        isRecordingStatu = delayHelper.startRecorder();
                    }
                }
                break;
            case 4:
                // Slow motion only toggles between recording and the initialised state; any other
                // status leaves the result true.
                if (slowHelper.getRecorderStatus() == SlowHelper.is_Recordering_Statu) {
                    slowHelper.stopRecorder(true);
                    isRecordingStatu = true;
                } else if (slowHelper.getRecorderStatus() == SlowHelper.is_Init_Recorder_Statu) {
                    isRecordingStatu = slowHelper.startRecorder();
                }
                break;
            case 0:
                nightSceneHelper.takeNightScenePicture();
                break;
        }
        return isRecordingStatu;
    }

    /**
     * Uses the same branch choice as start, so both agree on which recorder is asked. Photo models
     * and unrecognised recorder states give false.
     */
    public boolean isRecorder() {
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 3:
                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    if (yuvEncodeHelper.isRecoding()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (videoHelper.getRecorderStatus() == VideoHelper.is_Recordering_Statu)
                        return true;
                    else if (videoHelper.getRecorderStatus() == VideoHelper.is_Init_Recorder_Statu) {
                        return false;
                    }
                }
                break;
            case 5:
            case 6:
            case 7:

                if(Build.VERSION.SDK_INT >=26) {
                    if (yuvDelayHelper.isRecoding()) {
                        return true;
                    } else {
                        return false;
                    }
                }else
                {
                    if (delayHelper.getRecorderStatus() == DelayHelper.is_Recordering_Statu)
                        return true;
                    else if (delayHelper.getRecorderStatus() == DelayHelper.is_Init_Recorder_Statu) {
                        return false;
                    }
                }
                break;
            case 4:
                if (slowHelper.getRecorderStatus() == SlowHelper.is_Recordering_Statu)
                    return true;
                else if (slowHelper.getRecorderStatus() == SlowHelper.is_Init_Recorder_Statu) {
                    return false;
                }
                break;
        }
        return false;
    }

    /**
     * Model 3 reformats video and models 5 and 6 reformat delay; model 7 and all others are left
     * unchanged.
     */
    public void setVideoResolution(String resolution) {
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 3:
                if (videoHelper != null)
                    videoHelper.formatResolution(resolution, false);
                break;
            case 5:
            case 6:
                if (delayHelper != null) {
                    delayHelper.formatResolution(resolution);
                }
                break;
        }
    }

    /**
     * Video and slow motion take the text as their resolution; other models ignore it.
     */
    public void setParameter1(String text) {
        Log.d(TAG, "setParameter1: text = " + text);
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 3:
                if (videoHelper != null) {
                    videoHelper.formatResolution(text, false);
                }
                break;
            case 4:
                if (slowHelper != null) {
                    slowHelper.formatResolution(text, false);
                }
                break;
        }
    }

    /**
     * Model 2 ignores the text and reformats with null; model 1 passes the text to panorama.
     */
    public void setParameter2(String text) {
        Log.d(TAG, "setParameter2: text = " + text);
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 2:
                if (photoHelper != null)
                    photoHelper.formatResolution(null);
                break;
            case 1:
                if (panoramicHelper != null)
                    panoramicHelper.formatResolution(text);
                break;
        }
    }

    /**
     * All three delay models take the text as their resolution.
     */
    public void setParameter3(String text) {
        Log.d(TAG, "setParameter1: text = " + text);
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 5:
            case 6:
            case 7:
                if (delayHelper != null)
                    delayHelper.formatResolution(text);
                break;
        }
    }

    /**
     * Applies the text as the resolution for models 0–3. For model 3 the video helper is called
     * without a null check.
     */
    public void setParameter4(String text) {
        Log.d(TAG, "setParameter1: text = " + text);
        switch (Atom2Account.getInstance().userInfo.currentShootingModel) {
            case 3:
                videoHelper.formatResolution(text, false);
                break;
            case 2:
                if (photoHelper != null)
                    photoHelper.formatResolution(text);
                break;
            case 1:
                if (panoramicHelper != null)
                    panoramicHelper.formatResolution(text);
                break;
            case 0:  //夜景模式
                if (nightSceneHelper != null)
                    nightSceneHelper.formatResolution(text);
                break;
        }
    }

    /**
     * Zoom handling is left to CameraUtils.
     */
    public void setCameraZoom(float zoom) {
        CameraUtils.getInstance().setCameraZoom(zoom);
    }

    /**
     * Clamps to [0, max focal length]; with a max of 10, an input of 12 becomes 10 and -1 becomes
     * 0.
     */
    public void setCameraFocalLength(float percent) {
        float max_focal_length = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length();
        Log.d(TAG, "setCameraFocalLength: maxFocal_Length = " + max_focal_length);
        Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
        if (percent < 0.0f)
            percent = 0.0f;
        if (percent > max_focal_length)
            percent = max_focal_length;
        M2Camera2.getInstance().setFocalLength(percent, true, null);
    }

    /**
     * Empty input is logged and ignored. Text that does not parse leaves value 0, which means
     * automatic ISO using the minimum ISO. Other values are clamped to [min, max]: with 100 and
     * 3200, "6400" becomes 3200.
     */
    public void setISO(String str) {
        if (TextUtils.isEmpty(str)) {
            Log.e(TAG, "setISO: value = " + str);
            return;
        }
        int value = 0;
        try {
            value = Integer.valueOf(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int min = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue();
        int max = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_isoValue();
        Log.d(TAG, "setISO: min = " + min + " , max = " + max + " , value = " + str);
        if (value == 0) {
            int iso = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue();
            M2Camera2.getInstance().setISOMode(iso, true, true);
        } else {
            if (value < min)
                value = min;
            else if (value > max)
                value = max;
            Log.d(TAG, "setISO: iso = " + value);
            M2Camera2.getInstance().setISOMode(value, false, true);
        }
    }

    /**
     * "AUTO", or anything that resolves to 0, switches to automatic ISO. A name from the resource
     * list uses its paired value times 100, and when names repeat the last match wins because the
     * loop does not break. Any other text is read as whole seconds: "2" becomes 2000000000 ns and
     * is then clamped to [min, max].
     */
    public void setExposureTime(String str) {
        if (TextUtils.isEmpty(str)) {
            Log.e(TAG, "setExposureTime: value = " + str);
            return;
        }
        if (mContext == null) {
            Log.e(TAG, "setExposureTime: mContext = null.");
            return;
        }
        Log.d(TAG, "setExposureTime: value = " + str);
        long min = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_exposure_time();
        long max = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_time();
        Log.d(TAG, "setExposureTime: min = " + min + " , max = " + max);
        // Equal limits mean the device reports no manual exposure range, so nothing is set.
        if (min == max) {
            Log.e(TAG, "setExposureTime: min = " + min + " , max = " + max);
            return;
        }
        long tem = 0;
        if (str.equals("AUTO")) {
            tem = 0;
        } else {
            String[] exposureName = mContext.getResources().getStringArray(R.array.atom2_exposuretime_entrise);
            int[] exposureValue = mContext.getResources().getIntArray(R.array.atom2_exposuretime_values);
            tem = -1;
            for (int i = 0; i < exposureName.length; i++) {
                if (str.equals(exposureName[i])) {
                    tem = exposureValue[i] * 100;
                }
            }
        }
        if (tem == -1) {
            tem = 0;
            try {
                // seconds to nanoseconds
                tem = Long.valueOf(str);
                tem *= 1000L * 1000 * 1000;
            } catch (Exception e) {
                e.printStackTrace();
                tem = 0;
            }
        }
        if (tem == 0) {
            int iso = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue();
            M2Camera2.getInstance().setISOMode(iso, true, true);
        } else {
            if (tem < min)
                tem = min;
            else if (tem > max)
                tem = max;
            // With AE locked, the clamped time is also stored as the lock exposure.
            if (Atom2Account.getInstance().userInfo.cameraParameter.isLockAEMode) {
                Atom2Account.getInstance().userInfo.cameraParameter.aeLockExposureTime = tem;
            }
            M2Camera2.getInstance().setExposure_time(tem, true, null);
        }
    }

    /**
     * Needs a range that includes 0 and has two different ends. The parsed value is clamped and
     * then truncated toward zero by the int cast, so "1.7" gives 1 and "-1.7" gives -1. Unparsable
     * text gives 0.
     */
    public void setCompensation(String str) {
        if (TextUtils.isEmpty(str)) {
            Log.e(TAG, "setCompensation: value = " + str);
            return;
        }
        int min = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_exposure_compensation();
        int max = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        Log.d(TAG, "setCompensation: min = " + min + " , max = " + max);
        if (max < 0 || min > 0 || max == min) {
            Log.e(TAG, "setCompensation: max = " + max + ", min = " + min);
            return;
        }
        float tem = 0.0f;
        try {
            tem = Float.valueOf(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "setCompensation: tem = " + tem);
        if (tem > max)
            tem = max;
        else if (tem < min)
            tem = min;
        M2Camera2.getInstance().setCompensation((int) tem);
    }

    /**
     * Values 0 to 4 map to auto, daylight, cloudy, incandescent and fluorescent. Unparsable text
     * falls back to 0, which is auto, and other numbers change nothing.
     */
    public void setWhiteBalance(String str) {
        if (TextUtils.isEmpty(str)) {
            Log.e(TAG, "setCompensation: value = " + str);
            return;
        }
        int i = 0;
        try {
            i = Integer.valueOf(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (i == 0) {
            M2Camera2.getInstance().setWhiteBalance(CaptureRequest.CONTROL_AWB_MODE_AUTO);
        } else if (i == 1) {
            M2Camera2.getInstance().setWhiteBalance(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT);
        } else if (i == 2) {
            M2Camera2.getInstance().setWhiteBalance(CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
        } else if (i == 3) {
            M2Camera2.getInstance().setWhiteBalance(CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT);
        } else if (i == 4) {
            M2Camera2.getInstance().setWhiteBalance(CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT);
        }
    }

    /**
     * Focus and metering go through the light field helper in every mode.
     */
    public void setFocusAndMeteringArea(float x, float y, boolean isAC_Button) {
        if (lightFieldHelper != null)
            lightFieldHelper.setFocusAndMeteringArea(x, y, isAC_Button);
    }

    /**
     * Static with a weak reference, so delayed restart and burst messages do not keep a
     * CameraHelper alive; if it has been collected, the message is dropped. Runs on the looper of
     * the thread that built the CameraHelper.
     */
    public static class CameraHandler extends Handler {

        private WeakReference<CameraHelper> cameraHelperWeakReference;

        public CameraHandler(CameraHelper cameraHelper) {
            this.cameraHelperWeakReference = new WeakReference<>(cameraHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraHelper cameraHelper = cameraHelperWeakReference.get();
            if (cameraHelper == null)
                return;

            switch (msg.what) {
                case RESTART_PREVIEW:
                    // Clears any other pending restart and the close listener first, so the camera
                    // reopens only once.
                    cameraHelper.cameraHandler.removeMessages(RESTART_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    cameraHelper.changeSurfaceSize(Atom2Account.getInstance().userInfo.currentShootingModel);
                    cameraHelper.mGLSurfaceView.getCameraRender().sendStartCamera(true);
                    break;
                case BURST_CAPTURE:
                    Object object = msg.obj;
                    Log.d(TAG, "handleMessage: helper.burstCaptureIndex = " + cameraHelper.burstCaptureIndex + " , helper.isStopBurstCapture = " + cameraHelper.isStopBurstCapture);
                    // Each pass shoots with the current index, schedules the next after 100 ms and
                    // then increments. After startBurstCapture takes index 0, the first message
                    // comes at 200 ms with index 1, then 2, 3 and so on every 100 ms.
                    if (!cameraHelper.isStopBurstCapture) {
                        cameraHelper.photoHelper.takeBurstPictures(cameraHelper.burstCaptureIndex);
                        cameraHelper.cameraHandler.sendEmptyMessageDelayed(BURST_CAPTURE, 100);
                        cameraHelper.burstCaptureIndex++;
                    }
                    break;
            }
        }
    }

    /**
     * Receives the bitmap captured by setBitmapCallBack after takePointPicture.
     */
    public interface OnCameraHelperListener {
        void onPreviewThread(Bitmap bitmap);
    }

    /**
     * Returns early when the surface or its current filter is null, or when the value matches the
     * last one applied. Turning beauty off with specular mode on adds the edge-detection filter
     * rather than removing MAGICBEAUTY. The new state is saved both here and in the account.
     */
    public void setBeautyFilter(boolean beautyFilter) {
        Log.d(TAG, "setBeautyFilter: beautyFilter = " + beautyFilter);
        if (mGLSurfaceView == null) {
            Log.e(TAG, "setBeautyFilter: mGLSurfaceView = " + mGLSurfaceView);
            return;
        }

        if (mGLSurfaceView.getCurrentFilterType() == null) {
            Log.e(TAG, "setBeautyFilter: getCurrentFilterType = null");
            return;
        }
        Log.d(TAG, "setBeautyFilter: isBeautyFilter = " + isBeautyFilter + " , beautyFilter = " + beautyFilter);
        if (isBeautyFilter == beautyFilter)
            return;

        if (!beautyFilter) {
            if (Atom2Account.getInstance().userInfo.cameraParameter.specular_mode) {
                mGLSurfaceView.getCameraRender().addFilter(FilterType.EDGEDETECTION);
            } else {
                mGLSurfaceView.removeFilter(FilterType.MAGICBEAUTY);
            }
        } else {
            mGLSurfaceView.onFilterChanged(FilterType.MAGICBEAUTY);
        }
        isBeautyFilter = beautyFilter;
        Atom2Account.getInstance().userInfo.cameraParameter.beauty_mode = beautyFilter;
    }

    /**
     * Switches the edge-detection filter on the surface and saves the choice as specular_mode,
     * which setBeautyFilter reads.
     */
    public void setEdgeDetectionFilter(boolean specular_mode) {
        if (mGLSurfaceView == null) {
            Log.e(TAG, "setEdgeDetectionFilter: mGLSurfaceView = " + mGLSurfaceView);
            return;
        }
        if (specular_mode) {
            mGLSurfaceView.onFilterChanged(FilterType.EDGEDETECTION);
        } else {
            mGLSurfaceView.removeFilter(FilterType.EDGEDETECTION);
        }
        Atom2Account.getInstance().userInfo.cameraParameter.specular_mode = specular_mode;
    }

    /**
     * Beauty changes go through beautyHelper only.
     */
    public void addBeauty(int beautyIndex) {
        if (beautyHelper != null)
            beautyHelper.setBeautyIndex(beautyIndex);
    }

    public void adjustBeauty(int progress) {
        if (beautyHelper != null) {
            beautyHelper.adjustBeauty(progress);
        }
    }

    /**
     * Filter selection and strength go through filterHelper.
     */
    public void changeFilter(int filterIndex) {
        if (filterHelper != null) {
            filterHelper.changeFilter(filterIndex);
        }
    }

    public void adjustFilter(int progress) {
        if (filterHelper != null) {
            filterHelper.adjustFilter(progress);
        }
    }

    /**
     * Reports false when there is no filter helper.
     */
    public boolean canAdjustFilter() {
        if (filterHelper != null) {
            return filterHelper.canAdjustFilter();
        }
        return false;
    }

    /**
     * Uses FilterHelper's static check for the given index; the instance is used only for the null
     * test.
     */
    public boolean canAdjustFilter(int which) {
        if (filterHelper != null) {
            return FilterHelper.canAdjustFilter(which);
        }
        return false;
    }

    /**
     * Showing installs a listener at frame scale 0.1 and starts the preview thread and tracking.
     * Hiding clears the flag and listener, sets scale 0.08, and stops tracking and the preview
     * thread. Only frames that arrive while isTakePointPicture is set become bitmaps, so each
     * takePointPicture yields one bitmap.
     */
    public void setBitmapCallBack(boolean isShow, final OnCameraHelperListener onCameraHelperListener) {
        Log.e(TAG, "setBitmapCallBack: isStart =" + isShow);
        if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null) {
            Log.e(TAG, "setBitmapCallBack: mGLSurfaceView = " + mGLSurfaceView);
            return;
        }

        if (isShow) {
            PreviewThread.getInstance().setFrameScale(0.1f);
            PreviewThread.getInstance().setOnTimeLapseListener(new PreviewThread.OnTimeLapseListener() {
                @Override
                public void onPixelReader(IntBuffer bitmapBuffer, int width, int height) {
                    if (isTakePointPicture) {
                        Log.d(TAG, "onPixelReader:  ---------- ");
                        // Rewinds the buffer because copyPixelsFromBuffer reads from its current
                        // position.
                        bitmapBuffer.position(0);
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);//创建一个空的图片
                        bitmap.copyPixelsFromBuffer(bitmapBuffer);//从输出中读取缓存数据
                        if (onCameraHelperListener != null) {
                            onCameraHelperListener.onPreviewThread(bitmap);
                        }
                        // Cleared after delivery so later frames are skipped until the next
                        // takePointPicture.
                        isTakePointPicture = false;
                    }
                }
            });
            mGLSurfaceView.getCameraRender().startPreviewThread();
            PreviewThread.getInstance().startTracking();
        } else {
            isTakePointPicture = false;
            PreviewThread.getInstance().setFrameScale(0.08f);
            PreviewThread.getInstance().setOnTimeLapseListener(null);
            PreviewThread.getInstance().stopTracking();
            mGLSurfaceView.getCameraRender().stopPreviewThread();
        }
    }

    /**
     * Arms a single capture, delivered by the listener from setBitmapCallBack only while that
     * callback is shown.
     */
    public void takePointPicture() {
        isTakePointPicture = true;
    }

    /**
     * The timeout flag applies only to the night-scene helper.
     */
    public void setTakeTimeOut(boolean isTimeOut) {
        if (nightSceneHelper != null) {
            nightSceneHelper.setTakeTimeOut(isTimeOut);
        }
    }

    public void setYuvEncodeStatus(boolean enable) {
    }

    /**
     * Resets the index and stop flag, takes frame 0 at once and schedules frame 1 after 200 ms;
     * after that the handler repeats every 100 ms.
     */
    public void startBurstCapture() {
        Log.d(TAG, "startBurstCapture: ");
        burstCaptureIndex = 0;
        isStopBurstCapture = false;
        photoHelper.takeBurstPictures(burstCaptureIndex);
        burstCaptureIndex++;
        cameraHandler.sendEmptyMessageDelayed(BURST_CAPTURE, 200);
    }

    /**
     * Removing queued messages ends the cycle. The flag also makes any BURST_CAPTURE that still
     * reaches the handler do nothing.
     */
    public void stopBurstCapture() {
        Log.d(TAG, "stopBurstCapture: ");
        isStopBurstCapture = true;
        cameraHandler.removeMessages(BURST_CAPTURE);
    }

    /**
     * Burst state shared with CameraHandler. The stop flag starts true, so a BURST_CAPTURE before
     * the first burst shoots nothing.
     */
    private int burstCaptureIndex = 0;
    private boolean isStopBurstCapture = true;

    public boolean isExtraCamera() {
        return isExtraCamera;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }
}
