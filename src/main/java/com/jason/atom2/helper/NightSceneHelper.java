/*
 * Takes a night-mode photo by capturing five frames and merging them with a native
 * align-and-average step. Once takeNightScenePicture starts the preview thread, the frame listener
 * measures average brightness. If a manual exposure time is set, it steps through the account's
 * exposure list, one step per NightSceneSessionCaptureStatusCallback, until brightness enters the
 * 80 to 130 band or the list runs out; otherwise it records a brightness gain for later. Each
 * capture request goes through nightSceneHandler to CameraUtils, and each JPEG comes back through
 * onJpegImageAvailable into saveJPEGImage, which requests the next frame; after the fifth frame a
 * background thread merges, filters and writes the result while the handler closes the run.
 * formatResolution separately picks a picture size from a saved index or an aspect ratio and
 * restarts the preview through the same handler.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jason.atom2.R;
import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.ImgRender;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.encoder.preview_thread.PreviewThread;
import com.jason.atom2.filter.GPUImageFilter2D;
import com.jason.atom2.filter.HSBFilter2D;
import com.jason.atom2.filter.MagicBeauty2D;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.FilterType;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2CameraResolutions;
import com.jason.common.model.common.CameraSize;
import com.jason.common.utils.ImageStruct;
import com.jason.common.utils.NDKLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Every run reuses the same fields: takeNightScenePicture resets the counters and flags at the
 * start, and closeOutputStream clears the listeners and flags at the end.
 */
public class NightSceneHelper {

    private static final String TAG = "NightSceneHelper";

    /**
     * Exposure time most recently requested by changeExposureTime. The capture callback waits for
     * a result that reports a value within a tenth of it.
     */
    private int configNightSceneTime;
    /**
     * Number of frames captured and merged per shot. It is also the value given to
     * pictureThreadAllCount.
     */
    private static final int EXPOSURE_TIME_PICTURE_COUNT = 5;
    /**
     * Bounds of the accepted average preview brightness from NDKLoader.getAvgBrightness. Frames
     * from 80 to 130 inclusive need no exposure step and no brightness correction.
     */
    private static final Integer EXPOSURE_TIME_PICTURE_LIGHT_MAX = 130;
    private static final Integer EXPOSURE_TIME_PICTURE_LIGHT_MIN = 80;
    /**
     * ISO reported with the latest preview frame while a manual exposure time is active. It is
     * written back to the parameters before each exposure step.
     */
    private int currentNightSceneISO;
    /**
     * Exposure time in effect on the first frame of a run. It picks the starting index in
     * exposureTimeList.
     */
    private Long currentNightSceneTime;

    /**
     * Set once a capture has been queued. From then on changeExposureTime returns at once, so
     * exposure stays fixed for the remaining frames.
     */
    private boolean isStartTakePicture = false;
    private boolean startRotate = false;
    private float nightSceneLightFilterValue = 1.0f;
    private boolean needChangePictureLight = false;


    /**
     * Count of JPEGs handled by saveJPEGImage. When it reaches pictureThreadAllCount, the merge
     * starts.
     */
    private int pictureThreadCount = 0;
    private int pictureThreadAllCount = 0;
    /**
     * Count of capture requests issued, incremented by the handler after each takeNightScene call
     * and passed to that call. Once it reaches five, takeExposureTimePicture closes the run
     * instead of capturing again.
     */
    private int nightScenePictureCount = 0;
    private int takePictureMode = 0;
    private int field_nightScene_rotation = 0;
    private Matrix rotateMatrix;
    /**
     * Direction of exposure stepping. -1 moves listIndex up through exposureTimeList, 1 moves it
     * down, and 0 means brightness was already in range.
     */
    private int changeExposureTimeFlags = 0;
    private int listIndex = 0;
    private int focusIndexs = 0;
    private boolean isTakeTimeOut = false;
    /**
     * 是否改变了滤镜的亮度
     */
    private boolean isChangeFilterLightValue = false;

    /**
     * Average brightness of the most recent preview frame. The frame listener rewrites it on every
     * frame, and the capture callback reads it to decide whether stepping is done.
     */
    private double lightValue;

    /**
     * Brightness gain for the merged image, computed only when no manual exposure time is set. A
     * value other than 1.0 selects HSBFilter2D in saveNightScenePicture.
     */
    private Double brightnessAdjust = 1.0;
    /**
     * When true, closeOutputStream keeps the abnormal path record and skips the onComposedStart
     * call.
     */
    private boolean isAbnormalDestroy;

    private Context mContext;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;

    private String temporaryPath;
    /**
     * Exposure times read from the account on the first frame of a manual-exposure run; listIndex
     * walks this list.
     */
    private ArrayList<Integer> exposureTimeList;

    private NightSceneHandler nightSceneHandler;
    private static final int MSG_NIGHT_SCENE_TAKE_PICTURE = 1;
    private static final int MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM = 2;
    private static final int MSG_NIGHT_SCENE_FAILED = 3;
    private static final int MSG_NIGHT_SCENE_COMPLETED = 4;
    private static final int START_PREVIEW = 5;

    private MyNightSceneFrameListener myNightSceneFrameListener;


    public NightSceneHelper(MyGLSurfaceView glSurfaceView, ControlView controlView, Context context) {
        this.mGLSurfaceView = glSurfaceView;
        this.mControlView = controlView;
        this.mContext = context;
        // The no-argument Handler binds to the constructing thread's looper, so capture requests,
        // closing and result callbacks all run there whichever thread posts them.
        nightSceneHandler = new NightSceneHandler(this);
        exposureTimeList = new ArrayList<>();
    }

    /**
     * Receives read-back preview pixels and measures brightness on each frame. On the first frame
     * after preperaListener, it decides whether to capture at once or to start stepping the
     * exposure.
     */
    private class MyNightSceneFrameListener implements PreviewThread.OnNightSceneListener {


        private Bitmap mBitmap;
        private int temp = 0;
        private boolean isFrist = true;
        private boolean isTake = false;
        private int count = 0;
        private int bitmapWidth;
        private int bitmapHeight;

        /**
         * Recycles the reused frame bitmap. closeOutputStream calls it after stopping the preview
         * thread.
         */
        public void clearListener() {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }

        @Override
        public void onPixelReader(IntBuffer intBuffer, int width, int height) {
            if (intBuffer == null) {
                Log.e(TAG, "onPixelReader: intBuffer = null");
                return;
            }
            // Rewinds the buffer so copyPixelsFromBuffer reads from the start of the frame.
            intBuffer.position(0);
            // Reuses one ARGB_8888 bitmap across frames and reallocates only when the frame size
            // changes. copyPixelsFromBuffer needs the buffer to hold at least width times height
            // pixels.
            if (mBitmap == null || bitmapWidth != width || bitmapHeight != height) {
                mBitmap = Bitmap.createBitmap(width,
                        height, Bitmap.Config.ARGB_8888);
                bitmapWidth = width;
                bitmapHeight = height;
            }
            mBitmap.copyPixelsFromBuffer(intBuffer);
            // Stored on every frame, not only the first, because
            // NightSceneSessionCaptureStatusCallback reads it to judge each exposure step.
            lightValue = NDKLoader.getAvgBrightness(mBitmap);
            // With no manual exposure time, exposure is not stepped. Brightness is corrected after
            // merging through brightnessAdjust instead.
            if (M2Camera2.getInstance().getCurrentExposureTime() == null) {
                if (isFrist) {
                    isStartTakePicture = false;
                    nightScenePictureCount = 0;
                    isFrist = false;
                    if (lightValue >= EXPOSURE_TIME_PICTURE_LIGHT_MIN
                            && lightValue <= EXPOSURE_TIME_PICTURE_LIGHT_MAX) {
                        changeExposureTimeFlags = 0;
                        brightnessAdjust = 1.0;
                    } else if (lightValue < EXPOSURE_TIME_PICTURE_LIGHT_MIN) {
                        changeExposureTimeFlags = -1;
                        //提亮
                        brightnessAdjust = 1 + ((EXPOSURE_TIME_PICTURE_LIGHT_MIN - lightValue) / EXPOSURE_TIME_PICTURE_LIGHT_MIN) * 4;
                    } else {
                        changeExposureTimeFlags = 1;
                        //降低亮度
                        brightnessAdjust = 1 - ((lightValue - EXPOSURE_TIME_PICTURE_LIGHT_MAX) / lightValue);
                    }
                    // Captures straight away; the first-frame flag makes this happen once per run.
                    takeExposureTimePicture();
                }
            } else {
                // Refreshed on every frame, so the ISO written back in changeExposureTime is the
                // latest one reported.
                if (M2Camera2.getInstance().getCurrentISO() != null) {
                    currentNightSceneISO = M2Camera2.getInstance().getCurrentISO();
                }
                if (isFrist) {
                    if (M2Camera2.getInstance().getCurrentExposureTime() != null) {
                        currentNightSceneTime = M2Camera2.getInstance().getCurrentExposureTime();
                    }
                    nightScenePictureCount = 0;
                    listIndex = 0;
                    changeExposureTimeFlags = 0;
                    isStartTakePicture = false;

                    // Starts at the first list entry greater than the current exposure time, and
                    // listIndex stays 0 if no entry is greater. Example: list 100, 200, 400 with
                    // current 150 gives index 1.
                    exposureTimeList = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_timeList();
                    int i = 0;
                    while (i < exposureTimeList.size()) {
                        if (currentNightSceneTime < exposureTimeList.get(i)) {
                            listIndex = i;
                            break;
                        }
                        i++;
                    }
                    isFrist = false;
                    // In range, the frame is captured with the current exposure and the method
                    // returns. Otherwise it takes one step now, and later steps come from
                    // NightSceneSessionCaptureStatusCallback once the camera reports the new
                    // exposure.
                    if (lightValue >= EXPOSURE_TIME_PICTURE_LIGHT_MIN
                            && lightValue <= EXPOSURE_TIME_PICTURE_LIGHT_MAX) {
                        changeExposureTimeFlags = 0;
                        takeExposureTimePicture();
                        return;
                    } else if (lightValue < EXPOSURE_TIME_PICTURE_LIGHT_MIN) {
                        changeExposureTimeFlags = -1;
                        changeExposureTime();
                    } else {
                        changeExposureTimeFlags = 1;
                        changeExposureTime();
                    }
                }
            }
        }

        /**
         * Resets the first-frame state so the next frame triggers a new decision. Dropping mBitmap
         * without recycling forces a fresh allocation.
         */
        public void preperaListener() {
            isFrist = true;
            isTake = false;
            count = 0;
            bitmapWidth = 0;
            bitmapHeight = 0;
            mBitmap = null;
        }
    }


    /**
     * A new instance is passed with each setExposure_time call, so its isTake guard lets each
     * exposure step react only once even when many capture results arrive.
     */
    private class NightSceneSessionCaptureStatusCallback extends CameraCaptureSession.CaptureCallback {
        private Long exposureTime = (long) 0;
        private boolean isTake = false;

        public NightSceneSessionCaptureStatusCallback() {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Integer currentISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
            // Acts only on results whose exposure is within a tenth of the requested value, using
            // integer division; for example, a request of 200 accepts 180 to 220. Results that
            // still carry the old exposure are ignored.
            if (isTakingPicture && (Math.abs(exposureTime - configNightSceneTime) <= (configNightSceneTime / 10))) {
                if (isTake) {
                    return;
                }
                Log.d(TAG, "onCaptureCompleted11111: exposureTime = " + exposureTime + " , configNightSceneTime = " + configNightSceneTime + " , lightValue = " + lightValue);
                // Stops stepping and captures once brightness has crossed the bound on the side it
                // started from; otherwise it takes another step. Overshooting the far bound still
                // counts as done.
                if (changeExposureTimeFlags == -1
                        && lightValue >= EXPOSURE_TIME_PICTURE_LIGHT_MIN) {
                    takeExposureTimePicture();
                } else if (changeExposureTimeFlags == 1
                        && lightValue <= EXPOSURE_TIME_PICTURE_LIGHT_MAX) {
                    takeExposureTimePicture();
                } else {
                    changeExposureTime();
                }
                // Set after acting, so later results with the same exposure start neither a second
                // step nor a second capture.
                isTake = true;
            }
        }
    }

    /**
     * True from takeNightScenePicture until closeOutputStream. Capture results that arrive outside
     * this window are ignored.
     */
    public boolean isTakingPicture;

    /**
     * 夜景模式拍照
     */
    public void takeNightScenePicture() {
        // Without a surface no frames can be measured, so the run ends before any camera state
        // changes.
        if (mGLSurfaceView == null) {
            Log.e(TAG, "takeNightScenePicture: mGLSurfaceView = null");
            isTakingPicture = false;
            return;
        }
        // Locks auto-exposure and applies the account's maximum ISO and night exposure before
        // measuring. The close message handler reapplies the same values at the end.
        int field_nightScene_iso = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_isoValue();
        long exposureTime = Atom2Account.getInstance().userInfo.camera2Parameters.getNightSceneExposure();
        Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(exposureTime);
        M2Camera2.getInstance().setAEModeLock(true, true);
        M2Camera2.getInstance().setISOMode(field_nightScene_iso, false, true);

        temporaryPath = CameraUtils.BASE_PATH + "temporary/";
        isTakingPicture = true;
        nightSceneLightFilterValue = 1.0f;
        needChangePictureLight = false;
        // saveJPEGImage compares its count against this value to know when all frames are in.
        pictureThreadAllCount = EXPOSURE_TIME_PICTURE_COUNT;//照片个数
        pictureThreadCount = 0;
        nightScenePictureCount = 0;
        takePictureMode = 2;
        isTakeTimeOut = false;
        // The listener is created once and reused; preperaListener resets its first-frame state
        // for this run.
        if (myNightSceneFrameListener == null) {
            myNightSceneFrameListener = new MyNightSceneFrameListener();
        }
        myNightSceneFrameListener.preperaListener();
        initPictureRotation();
        M2Camera2.getInstance().setShowShutter(false);
        // Registered under TAG, so closeOutputStream can remove the same entry by that key.
        M2Camera2.getInstance().setOnCamera2ImageDataListener(TAG, onCamera2ImageDataListener);
        CameraUtils.getInstance().setShowSaveToast(false);
        // Frames go to temporary/; saveNightScenePicture merges every .jpg there and then deletes
        // the directory.
        CameraUtils.getInstance().createdDirWithPath(temporaryPath, true);
        CameraUtils.getInstance().createdDirWithPath(CameraUtils.BASE_PATH + "nightScene/", false);
        // Starting the preview thread and attaching the frame listener is what sets the whole
        // sequence going. With no renderer, the run is closed at once.
        if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
            PreviewThread.getInstance().initTracker();
            mGLSurfaceView.getCameraRender().startPreviewThread();
            PreviewThread.getInstance().setOnNightSceneListener(myNightSceneFrameListener);
            Log.d(TAG, "takeNightScenePicture: lightValue = " + lightValue);
        } else {
            Log.e(TAG, "takeNightScenePicture: mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null");
            closeOutputStream();
        }
    }

    /**
     * 相机返回的图像数据回调
     */
    private M2Camera2.OnCamera2ImageDataListener onCamera2ImageDataListener = new M2Camera2.OnCamera2ImageDataListener() {

        @Override
        public void onBurstPicturesPath(String localPath) {

        }

        @Override
        public void onJpegImageAvailable(byte[] jcomData) {
            // Only shooting model 0 saves the frame. Otherwise this callback never advances the
            // frame count, so no merge starts from it.
            int shootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
            if (shootingModel == 0) {
                saveJPEGImage(jcomData);
            }
        }

        @Override
        public void onDngImageAvailable(DngCreator dngCreator, Image image) {
        }


    };

    /**
     * Tears down a run: on a normal exit it clears the abnormal-exit path, then reports
     * completion, stops tracking and the preview thread, and unregisters both listeners. It runs
     * from the close message, or directly when takeNightScenePicture finds no renderer.
     */
    private void closeOutputStream() {
        final boolean isAutoIso = Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso();
        if (!isAbnormalDestroy) {
            // 正常退出
            saveAbnormalFieldPath(false);
        }
        Log.d(TAG, "closeOutputStream: isAutoIso = " + isAutoIso);

        // onComposedStart is sent here only when startRotate is set and the exit is normal.
        if (startRotate) {
            if (onTakePictureListener != null && !isAbnormalDestroy) {
                onTakePictureListener.onComposedStart();
            }
        }
        //回调拍照完成
        if (onTakePictureListener != null) {
            onTakePictureListener.onCompleted();
        }
        PreviewThread.getInstance().stopTracking();
        M2Camera2.getInstance().setOnCamera2ImageDataListener(TAG, null);
        if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
            mGLSurfaceView.getCameraRender().stopPreviewThread();
        } else {
            Log.e(TAG, "closeOutputStream: mGLSurfaceView = null");
        }
        if (myNightSceneFrameListener != null) {
            myNightSceneFrameListener.clearListener();
        }
        PreviewThread.getInstance().setOnNightSceneListener(null);
        // Clearing this stops late capture results from starting further exposure steps.
        isTakingPicture = false;
        needChangePictureLight = false;
        focusIndexs = 0;
    }


    /**
     * Moves listIndex one step in the direction of changeExposureTimeFlags and requests that
     * exposure with a fresh callback, after writing currentNightSceneISO and the new time into the
     * parameters. Running off either end of the list captures at the last setting instead, and a
     * flag of 0 does nothing.
     */
    private void changeExposureTime() {
        // Once a capture is queued, the exposure must stay fixed for the rest of the frames.
        if (isStartTakePicture || mGLSurfaceView == null) {
            Log.e(TAG, "changeExposureTime: isStartTakePicture || mGLSurfaceView == null"
                    + isStartTakePicture + " , " + mGLSurfaceView);
            return;
        }
        if (changeExposureTimeFlags == -1) {
            //由小到大
            listIndex++;
            Log.d(TAG, "changeExposureTime  : -1 : " + listIndex + " , " + exposureTimeList.size());
            // Example: with three entries, listIndex 2 moves to 3, which is past the end, so the
            // frame is captured at the exposure already set.
            if (listIndex >= exposureTimeList.size()) {
                Log.e(TAG, "changeExposureTime: listIndex >= exposureTimeList.size()");
                takeExposureTimePicture();
                return;
            }
            configNightSceneTime = exposureTimeList.get(listIndex);
            Atom2Account.getInstance().userInfo.camera2Parameters.setIsoValue(currentNightSceneISO);
            Atom2Account.getInstance().userInfo.cameraParameter.aeLockExposureTime = configNightSceneTime;
            M2Camera2.getInstance().setExposure_time(configNightSceneTime, false, new NightSceneSessionCaptureStatusCallback());
        } else if (changeExposureTimeFlags == 1) {
            //由大到小
            listIndex--;
            Log.d(TAG, "changeExposureTime  : 1 : " + listIndex + " , " + exposureTimeList.size());
            if (listIndex < 0) {
                Log.e(TAG, "changeExposureTime: listIndex < 0");
                takeExposureTimePicture();
                return;
            }
            configNightSceneTime = exposureTimeList.get(listIndex);
            Atom2Account.getInstance().userInfo.camera2Parameters.setIsoValue(currentNightSceneISO);
            Atom2Account.getInstance().userInfo.cameraParameter.aeLockExposureTime = configNightSceneTime;
            M2Camera2.getInstance().setExposure_time(configNightSceneTime, false, new NightSceneSessionCaptureStatusCallback());
        }
    }


    /**
     * Called once to start capturing and again after each saved JPEG. The handler increments
     * nightScenePictureCount after each request, so after five requests the next call sends the
     * close message instead. obj carries true, which tells the handler to count the request.
     */
    private void takeExposureTimePicture() {
        Log.d(TAG, "takeExposureTimePicture : nightScenePictureCount = " + nightScenePictureCount + " , " + M2Camera2.getInstance().getCurrentExposureTime() + " , " + M2Camera2.getInstance().getCurrentISO());
        if (nightScenePictureCount == EXPOSURE_TIME_PICTURE_COUNT) {
            nightSceneHandler.obtainMessage(MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM, false).sendToTarget();
        } else {
            nightSceneHandler.obtainMessage(MSG_NIGHT_SCENE_TAKE_PICTURE, nightScenePictureCount, 1, true).sendToTarget();
            // Freezes exposure stepping for the rest of the run.
            isStartTakePicture = true;
        }
    }


    /**
     * 照片合成  还有滤镜效果
     */
    private void saveNightScenePicture() {
        // Merging and filtering run off the calling thread, and results come back through
        // nightSceneHandler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSaveMediaOK = true;
                //这个变量在图片失败时是空的
                String resultPath = null;
                // ImgRender is a shared singleton. This polls once a second until no other user
                // holds it, then claims it with setPrepare(true).
                while (ImgRender.getInstance().isPrepare()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ImgRender.getInstance().setPrepare(true);
                if (onTakePictureListener != null) {
                    onTakePictureListener.onComposedStart();
                }
                temporaryPath = CameraUtils.BASE_PATH + "temporary/";
                CameraUtils.getInstance().saveMediaPath(false, 3, mContext);
                File temporaryDir = new File(temporaryPath);
                OutputStream outputStream = null;
                try {
                    ImageStruct imageStruct = new ImageStruct();
                    // Aligns and averages every .jpg in the temporary directory into imageStruct;
                    // a result of 0 means success.
                    int result = NDKLoader.alignAndAverage(temporaryPath + "*.jpg",
                            imageStruct, 1);
                    Log.d(TAG, "saveNightScenePicture : result = " + result);

                    if (result == 0) {
                        Bitmap bitmap = NDKLoader.struct2Bitmap(imageStruct, true);
                        Bitmap bitmap1 = null;
                        resultPath = CameraUtils.getInstance().getCurrentPath();
                        File file = new File(resultPath);
                        outputStream = new FileOutputStream(file);
                        // The quality setting maps linearly: 0 gives 100, 1 gives 80 and 2 gives
                        // 60.
                        int quality = 100 - Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality() * 20;
                        Log.d(TAG, "saveNightScenePicture  :  field_nightScene_rotation = " + field_nightScene_rotation);
                        // Filter order: beauty when a manual exposure is active and beauty is on.
                        // With no manual exposure, HSB correction applies if brightnessAdjust
                        // differs from 1.0, otherwise beauty if it is on. Next comes the
                        // anamorphic path; failing all of these, the merged bitmap is written
                        // directly.
                        if (CameraUtils.getInstance().isBeautyFilter() && M2Camera2.getInstance().getCurrentExposureTime() != null) {
                            Log.d(TAG, "saveNightScenePicture run: 111111111111111111");
                            ImgRender.getInstance().prepare(bitmap, false, 0, false, true, bitmap.getWidth(), bitmap.getHeight(), null, new MagicBeauty2D(), false, null);
                            //等待渲染出结果
                            while (bitmap1 == null) {
                                bitmap1 = ImgRender.getInstance().draw();
                            }
                            bitmap1.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                        } else if (M2Camera2.getInstance().getCurrentExposureTime() == null && (brightnessAdjust != 1.0 || CameraUtils.getInstance().isBeautyFilter())) {
                            Log.d(TAG, "saveNightScenePicture run: 222222222222222222");
                            // Brightness correction takes precedence over beauty: when both apply,
                            // only HSBFilter2D runs.
                            GPUImageFilter2D gpuImageFilter2D = brightnessAdjust == 1.0 ? new MagicBeauty2D() : new HSBFilter2D(brightnessAdjust.floatValue());
                            ImgRender.getInstance().prepare(bitmap, false, 0, false, true, bitmap.getWidth(), bitmap.getHeight(), null, gpuImageFilter2D, false, null);
                            while (bitmap1 == null) {
                                bitmap1 = ImgRender.getInstance().draw();
                            }
                            bitmap1.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                        } else if (Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens) {
                            // Same render path with a plain filter; the tenth argument is true
                            // only here, for the anamorphic lens setting.
                            ImgRender.getInstance().prepare(bitmap, false, 0, false, true, bitmap.getWidth(), bitmap.getHeight(), null, new GPUImageFilter2D(), true, null);
                            while (bitmap1 == null) {
                                bitmap1 = ImgRender.getInstance().draw();
                            }
                            bitmap1.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                        }

                        outputStream.flush();
                        outputStream.close();
                        bitmap.recycle();
                        if (bitmap1 != null) {
                            bitmap1.recycle();
                        }
                        // takeNightScenePicture turned the save toast off for the single frames,
                        // and it is turned back on only after a successful merge.
                        CameraUtils.getInstance().setShowSaveToast(true);
                    } else {
                        Log.w(TAG, "img average failed");
                        // Handled by the catch block, which reports the failure; the finally
                        // block then deletes the temporary frames.
                        ImgRender.getInstance().setPrepare(false);
                        throw new IOException("img average failed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isSaveMediaOK = false;
                    // After a timeout, neither failure nor completion is reported.
                    if (!isTakeTimeOut) {
                        nightSceneHandler.obtainMessage(MSG_NIGHT_SCENE_FAILED, e.getMessage()).sendToTarget();
                    }
                } finally {
                    // Runs on success and failure alike: the temporary frames are deleted,
                    // onComposedEnd fires and ImgRender is released before the outcome message is
                    // sent.
                    close(temporaryDir);
                    ImgRender.getInstance().release();
                    if (outputStream != null) {
                        try {
                            // A second close is harmless after the one in the try block, and it
                            // also covers an exception thrown before that one.
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // resultPath is the file this merge wrote. It goes to onCompletedPath through
                    // the handler.
                    if (isSaveMediaOK && !isTakeTimeOut) {
                        nightSceneHandler.obtainMessage(MSG_NIGHT_SCENE_COMPLETED, resultPath).sendToTarget();
                        M2Camera2.getInstance().takeShowShutter();
                    }
                }
            }

            // Deleting the frame directory means the next run's *.jpg merge sees only its own
            // frames.
            private void close(File temporaryDir) {
                //删除照片
                CameraUtils.getInstance().deleteDirWithFile(temporaryDir);
                if (onTakePictureListener != null) {
                    onTakePictureListener.onComposedEnd();
                }
            }
        });
        thread.start();
    }


    /**
     * 初始化旋转的正确角度
     */
    private void initPictureRotation() {
        // The rotation is read from the camera at the start of each run.
        field_nightScene_rotation = M2Camera2.getInstance().getCurrent_rotation();
        Log.d(TAG, "initPictureRotation : field_nightScene_rotation = " + field_nightScene_rotation);
        // The matrix is built only on the first call, so it keeps the rotation read then, while
        // field_nightScene_rotation is refreshed every run.
        if (rotateMatrix == null) {
            rotateMatrix = new Matrix();
            rotateMatrix.postRotate(field_nightScene_rotation);
        }
    }

    /**
     * 保存未完成合成的最终图片路径
     */
    private void saveAbnormalFieldPath(boolean isSave) {
        // With true, records the current output path up to and including its last hyphen, unless a
        // path is already recorded; for example, .../IMG-12-3.jpg stores .../IMG-12-. With false,
        // it clears the record.
        Log.d(TAG, "saveAbnormalFieldPath: isSave = " + isSave);
        if (isSave) {
            if (Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath != null) {
                return;
            }
            String currentPath = CameraUtils.getInstance().getCurrentPath();
            int lastIndex = currentPath.lastIndexOf("-");
            if (lastIndex == -1) {
                return;
            }
            String currentPathHead = currentPath.substring(0, lastIndex + 1);
            Log.d(TAG, "saveAbnormalFieldPath: " + currentPath + " , " + currentPathHead);
            Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath = currentPathHead;
        } else {
            Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath = null;
        }
    }


    /**
     * Writes one captured frame to CameraUtils' current path, then requests the next frame. A
     * write exception is only logged and the frame still counts, but a failed file creation
     * returns before counting, so no further capture is requested from here.
     */
    public void saveJPEGImage(final byte[] data) {
        if (null == data) {
            Log.d(TAG, "saveJPEGImage: data = null");
            return;
        }
        final String path = CameraUtils.getInstance().getCurrentPath();
        Log.d(TAG, "saveJPEGImage: takeExposureTimePicture --- path =  " + path + " , data.length = " + data.length);
        File file = new File(path);
        OutputStream outputStream = null;

        try {
            Log.d(TAG, "takeMoveFocusContinue_saveJPEGImage: pictureThreadCount = " + pictureThreadCount);
            if (!file.exists()) {
                boolean isOK = file.createNewFile();
                Log.d(TAG, "MSG_SAVE_PICTURE: isOK = " + isOK);
                if (!isOK) {
                    Log.e(TAG, "MSG_SAVE_PICTURE : file created fail");
                    return;
                }
            }
            outputStream = new FileOutputStream(file);
            Log.e(TAG, "run: path =" + path);
            outputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The next capture, or the close, is requested before the total is checked, so on the
        // fifth frame the close message is already queued when the merge thread starts.
        pictureThreadCount++;
        takeExposureTimePicture();
        if (pictureThreadCount == pictureThreadAllCount) {
            saveNightScenePicture();
            if (mGLSurfaceView != null) {
                // Resets the preview filter to none once all frames are in.
                mGLSurfaceView.getCameraRender().addFilter(FilterType.NONE);
            }
            takePictureMode = 0;
        }
    }

    private OnHelperListener onHelperListener;

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }


    /**
     * Chooses the picture size for this mode, applies it to the parameters and the preview view,
     * then restarts the preview. ratio3x4 names the aspect ratio as full, 16:9 or 4:3; when it is
     * empty, the saved resolution index is used as the ratio string.
     */
    public void formatResolution(String ratio3x4) {
        //根据当前的比例设置分辨率
        String nightSceneIndex = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(0);
        Atom2CameraResolutions cameraResolutions = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraResolutions_panorama();
        CameraSize result;
        Log.d(TAG, "formatResolution: nightSceneIndex = " + nightSceneIndex + " , cameraResolutions = " + cameraResolutions);
        // A saved resolution index together with a resolution table wins. Otherwise a target ratio
        // is derived and matched against the supported picture sizes.
        if (cameraResolutions != null && !TextUtils.isEmpty(nightSceneIndex)) {
            result = cameraResolutions.getCameraSize1(nightSceneIndex);
        } else {
            if (TextUtils.isEmpty(ratio3x4)) {
                ratio3x4 = nightSceneIndex;
            }
            CameraSize displaySize = Atom2Account.getInstance().userInfo.camera2Parameters.getDisplaySize();
            BigDecimal ratio = null;

            // Full screen uses the display's long side over its short side, so the ratio is at
            // least 1.
            if ("full".equals(ratio3x4) || mContext.getString(R.string.full_screen).equals(ratio3x4)) {
                if (displaySize.getWidth() > displaySize.getHeight()) {
                    ratio = new BigDecimal((float) displaySize.getWidth() / (float) displaySize.getHeight());
                } else {
                    ratio = new BigDecimal((float) displaySize.getHeight() / (float) displaySize.getWidth());
                }
            } else if ("16:9".equals(ratio3x4)) {
                // Float literals for 16/9 and 4/3; rounded to three places they become 1.778 and
                // 1.333. Any other string falls back to 0.8.
                ratio = new BigDecimal(1.77777779f);
            } else if ("4:3".equals(ratio3x4)) {
                ratio = new BigDecimal(1.33333337f);
            } else {
                ratio = new BigDecimal(0.8f);
            }
            double doubleValue = ratio.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            ArrayList<CameraSize> cameraSizeArrayList = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSizes();
            for (CameraSize cameraSize : cameraSizeArrayList) {
                Log.d(TAG, "formatResolution: cameraSize = " + cameraSize.getWidth() + " x " + cameraSize.getHeight());
            }
            result = getOptimalSize(cameraSizeArrayList, doubleValue);
        }
        Log.d(TAG, "formatResolution: result = " + result);
        // With no size found, the picture size and preview stay untouched and no restart happens.
        if (result == null) {
            Log.e(TAG, "formatResolution: result = " + result);
            return;
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(result);
        if (mGLSurfaceView != null) {
            mGLSurfaceView.setPreviewSize(result, mControlView);
        }
        //重新开启预览
        restartPreview();
    }

    /**
     * With no open session, START_PREVIEW is posted after 200 ms. Otherwise the session is closed,
     * the view cleared and START_PREVIEW posted after 1000 ms; if the close listener fires first,
     * it removes that message and posts one 200 ms later instead. The handler then removes any
     * other pending START_PREVIEW and unregisters the listener, so startPreview runs once.
     */
    private void restartPreview() {
        M2Camera2.getInstance().setOnSessionCloseListener(TAG, new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                nightSceneHandler.removeMessages(START_PREVIEW);
                nightSceneHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
            }
        });
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            nightSceneHandler.removeMessages(START_PREVIEW);
            nightSceneHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
        } else {
            M2Camera2.getInstance().closePreviewSession();
            if (mGLSurfaceView != null) {
                mGLSurfaceView.clearDraw(true);
            }
            nightSceneHandler.sendEmptyMessageDelayed(START_PREVIEW, 1000);
        }
    }

    /**
     * Static, with a weak reference, so queued messages don't keep the helper alive; messages that
     * arrive after it has been collected are dropped.
     */
    public static class NightSceneHandler extends Handler {
        private WeakReference<NightSceneHelper> nightSceneHelperWeakReference;

        public NightSceneHandler(NightSceneHelper nightSceneHelper) {
            nightSceneHelperWeakReference = new WeakReference<>(nightSceneHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            NightSceneHelper nightSceneHelper = nightSceneHelperWeakReference.get();
            if (nightSceneHelper == null) {
                return;
            }
            final int what = msg.what;
            final Object object = msg.obj;
            switch (what) {
                case MSG_NIGHT_SCENE_TAKE_PICTURE:
                    // After a timeout, a pending capture turns into a close.
                    if (nightSceneHelper.isTakeTimeOut) {
                        nightSceneHelper.nightSceneHandler.obtainMessage(MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM, false).sendToTarget();
                        return;
                    }
                    final boolean isAddCount = (boolean) msg.obj;
                    Log.d(TAG, "handleMessage: MSG_NIGHT_SCENE_TAKE_PICTURE : isAddCount = " + isAddCount + " , " + nightSceneHelper.nightScenePictureCount);
                    int index = msg.arg2;
                    // The boolean passed to takeNightScene is true when no manual exposure time is
                    // set, matching the path in onPixelReader that skips exposure stepping.
                    if (M2Camera2.getInstance().getCurrentExposureTime() == null) {
                        CameraUtils.getInstance().takeNightScene(nightSceneHelper.temporaryPath, nightSceneHelper.nightScenePictureCount, true);
                    } else {
                        CameraUtils.getInstance().takeNightScene(nightSceneHelper.temporaryPath, nightSceneHelper.nightScenePictureCount, false);
                    }
                    if (isAddCount) {
                        nightSceneHelper.nightScenePictureCount++;
                    }
                    break;
                case MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM:
                    boolean needUnLockFocus = (boolean) msg.obj;
                    // Unlocks focus and restores the account's maximum ISO and night exposure, as
                    // takeNightScenePicture set them, before tearing down the run.
                    M2Camera2.getInstance().unlockFocus(true);
                    int field_nightScene_iso = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_isoValue();
                    long exposureTime = Atom2Account.getInstance().userInfo.camera2Parameters.getNightSceneExposure();
                    Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(exposureTime);
                    M2Camera2.getInstance().setISOMode(field_nightScene_iso, false, true);
                    nightSceneHelper.closeOutputStream();
                    break;
                case MSG_NIGHT_SCENE_FAILED:
                    Log.d(TAG, "handleMessage: MSG_NIGHT_SCENE_FAILED");
                    // The exception message can be null, and then the listener is not called.
                    if (msg.obj != null) {
                        String message = (String) msg.obj;
                        if (nightSceneHelper.onHelperListener != null) {
                            nightSceneHelper.onHelperListener.onFailed(message);
                        }
                    }
                    break;
                case MSG_NIGHT_SCENE_COMPLETED:
                    Log.d(TAG, "handleMessage: MSG_NIGHT_SCENE_COMPLETED");
                    // Only non-empty paths are forwarded to the listener.
                    if (msg.obj != null) {
                        String completedPath = (String) msg.obj;
                        if (nightSceneHelper.onHelperListener != null && !TextUtils.isEmpty(completedPath)) {
                            nightSceneHelper.onHelperListener.onCompletedPath(completedPath);
                        }
                    }
                    break;
                case START_PREVIEW:
                    // Removing the other pending START_PREVIEW and the close listener makes this
                    // the only restart from one restartPreview call.
                    nightSceneHelper.nightSceneHandler.removeMessages(START_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener(TAG, null);
                    M2Camera2.getInstance().startPreview();
                    if (nightSceneHelper.mGLSurfaceView != null) {
                        nightSceneHelper.mGLSurfaceView.clearDraw(false);
                    }
                    break;
            }
        }
    }

    private OnTakePictureListener onTakePictureListener;

    public void setOnTakePictureListener(OnTakePictureListener onTakePictureListener) {
        this.onTakePictureListener = onTakePictureListener;
    }

    /**
     * Progress callbacks for a night shot. onComposedStart and onComposedEnd run on the merge
     * thread in saveNightScenePicture, and onComposedStart also from closeOutputStream;
     * onCompleted comes from closeOutputStream.
     */
    public interface OnTakePictureListener {

        /**
         * 完成拍照
         */
        void onCompleted();


        /**
         * 拍照
         */
        void onTake();

        /**
         * 合成开始
         */
        void onComposedStart();

        /**
         * 合成结束
         */
        void onComposedEnd();
    }

    /**
     * Returns the size whose width-to-height ratio, rounded to three places, is closest to the
     * target ratio. A null list gives null.
     */
    private CameraSize getOptimalSize(List<CameraSize> sizes, double ratio) {
        Log.d(TAG, "getOptimalPreviewSize()");
        if (sizes == null) return null;
        CameraSize optimalSize = null;
        double diff;
        // A ratio of 0 is replaced by the current display's long side over its short side, rounded
        // to three places.
        if (ratio == 0) {
            Point displaySize = new Point();
            SnoppaApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
            if (displaySize.x < displaySize.y) {
                displaySize.set(displaySize.y, displaySize.x);
            }
            Log.d(TAG, "display_size: " + displaySize.x + " x " + displaySize.y);
            ratio = (float) displaySize.x / displaySize.y;
            ratio = new BigDecimal(ratio).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        Log.d(TAG, "getOptimalPreviewSize: ratio = " + ratio);
        // minDiff starts at the target ratio, so a size is accepted only if its rounded ratio
        // differs by less than the target itself, and ties keep the earlier size. Example: target
        // 1.778 with 4000x3000 (1.333, off by 0.445) and 1920x1080 (1.778, off by 0) picks
        // 1920x1080.
        double minDiff = ratio;
        for (CameraSize size : sizes) {
            double sizeRatio = (float) size.getWidth() / (float) size.getHeight();
            sizeRatio = new BigDecimal(sizeRatio).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            diff = ratio - sizeRatio;
            if (Math.abs(diff) < minDiff) {

                optimalSize = size;
                minDiff = Math.abs(diff);

            }
        }
        Log.d(TAG, "getOptimalPreviewSize: optimalSize = " + optimalSize);
        // If no size is close enough, the first listed size is used.
        if (optimalSize == null) {
            optimalSize = sizes.get(0);
        }
        return optimalSize;
    }

    /**
     * Once set, a queued capture closes the run instead of capturing, and the merge thread reports
     * neither failure nor completion; takeNightScenePicture clears the flag at the start of each
     * run.
     */
    public void setTakeTimeOut(boolean takeTimeOut) {
        isTakeTimeOut = takeTimeOut;
    }

}
