/*
 * Coordinates an activity's camera screen with the camera pipeline and a Bluetooth-linked yuntai
 * device. Most camera calls are forwarded to a CameraHelper that setCameraHelper injects, and most
 * of them skip the call while none is set. onCreate settles the camera selection from the shared
 * account and registers preview callbacks that rebuild or tear down face tracking. Commands to the
 * yuntai go through the Communication singleton, and each command that fails is retried on an
 * RxTimer that exitRelease cancels. A weakly referenced Handler runs three delayed jobs: a
 * deferred shooting-model switch, screen dimming in the models isDelayModel accepts, and a
 * firmware exception flag when a version request gets no answer within 5 seconds.
 */
package com.jason.atom2.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.communication.Communication;
import com.jason.atom2.communication.LoadMedia;
import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.atom2.encoder.ncnn_thread.ObjectDetectThread;
import com.jason.atom2.encoder.preview_thread.PreviewThread;
import com.jason.atom2.helper.CameraHelper;
import com.jason.atom2.helper.OnHelperListener;
import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.atom2.model.WideCameraInfo;
import com.jason.atom2.utils.LocationSupplier;
import com.jason.atom2.utils.RxTimer;
import com.jason.atom2.utils.SharedPreferencesUtils;
import com.jason.atom2.utils.WideCameraSyncServer;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2FirmWareVersionInfo;
import com.brimevio.main.hyperlandmark.jni.engine.FaceTracker;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.brimevio.main.hyperlandmark.jni.listener.FaceTrackerCallback;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * mCameraHelper 管理的一个功能模块
 * 包括 arncnn的控制， 转场的控制
 */

public class MainPresenter {

    /**
     * Set only by setCameraHelper. Until then, the forwarding methods that check it do nothing,
     * and the boolean queries return false.
     */
    private CameraHelper cameraHelper;
    /**
     * Used for window brightness, permission requests, camera resolution setup and face tracker
     * preparation. setLight and getScreenBrightness guard against it being null.
     */
    private Activity activity;
    private Context context;

    private static final String TAG = "MainPresenter";

    /**
     * Receives orientation, camera-open, exposure and focus callbacks. Every call site checks it
     * for null, so it may be left unset.
     */
    private MainPresenterLisener mainPresenterLisener;
    /**
     * Built by SetMainPresenterLisener and disabled in onDestroy.
     */
    private OrientationEventListener mOrientationListener ;
    /**
     * Last bucketed orientation, one of 0, 90, 180 or 270. Its starting value is 0.
     */
    private int currentDegress = 0;
    /**
     * Starts at -1, which no bucket produces, so the first bucketed reading always counts as a
     * change and reaches onDegressChanged.
     */
    private int oldDegress= -1;

    /**
     * Each retry timer is created lazily on its command's first failed send. It is cancelled
     * before every reuse, so only the newest retry loop runs, and exitRelease cancels and nulls
     * it.
     */
    private RxTimer sendSettingBTRxTimer;
    private RxTimer requestYunTaiVersionRxTimer;
    private RxTimer requestYuntaiFollowingModelRxTimer;
    private RxTimer requestrRockerDireRxTimer;
    private RxTimer requestrRockerSpeedRxTimer;
    private RxTimer settingYuntaiFollowingModelRxTimer;
    private RxTimer settingStaticFollowingModelRxTimer;
    private RxTimer sendZoomValueRxtimer;


    /**
     * Distinct "what" codes, so removeMessages can clear one kind of pending job without touching
     * the others.
     */
    private static final int MSG_DARKEN_SREEN = 0x01;
    private static final int MSG_REQUESTYUNTAIVERSION_NORESPON = 0x02;
    private static final int MSG_SWITCH_MODEL_DELAY =0x03;
    private MyHandler mHandler;

    /**
     * Resets the firmware-updating flag held by Communication to false whenever a presenter is
     * created.
     */
    public MainPresenter(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        mHandler = new MyHandler(this);
        Communication.getInstance().setFirmaWareUpdating(false);
    }

    /**
     * Stops pending yuntai work without destroying the camera. It drops the pending no-response
     * message, calls updataAccount(false), releases LoadMedia, then cancels every field-held retry
     * timer. Queued dim and model-switch messages stay in place; onDestroy removes those.
     */
    public void exitRelease() {
        Log.d(TAG, "exitRelease: ");
        mHandler.removeMessages(MSG_REQUESTYUNTAIVERSION_NORESPON);
        Atom2Account.getInstance().updataAccount(false);
        LoadMedia.getInstance().release();
        if (sendSettingBTRxTimer != null) sendSettingBTRxTimer.cancel();
        if (requestYunTaiVersionRxTimer != null) requestYunTaiVersionRxTimer.cancel();
        if (requestYuntaiFollowingModelRxTimer != null) requestYuntaiFollowingModelRxTimer.cancel();
        if(requestrRockerDireRxTimer != null) requestrRockerDireRxTimer.cancel();
        if(requestrRockerSpeedRxTimer != null) requestrRockerSpeedRxTimer.cancel();
        if(settingYuntaiFollowingModelRxTimer != null) settingYuntaiFollowingModelRxTimer.cancel();
        if(settingStaticFollowingModelRxTimer != null) settingStaticFollowingModelRxTimer.cancel();
        if(sendZoomValueRxtimer != null) sendZoomValueRxtimer.cancel();
        // With the fields nulled, the next failed send in each command method builds a fresh timer
        // instead of reusing a cancelled one.
        sendSettingBTRxTimer = null;
        requestYunTaiVersionRxTimer = null;
        requestYuntaiFollowingModelRxTimer = null;
        requestrRockerDireRxTimer = null;
        requestrRockerSpeedRxTimer = null;
        settingYuntaiFollowingModelRxTimer = null;
        settingStaticFollowingModelRxTimer = null;
        sendZoomValueRxtimer =null;
    }

    public void onCreate() {
        Log.e(TAG, "onCreate: " );

        WideCameraSyncServer.getSupportWideCameraInfoList();
        // Registers the activity and context with the application holder before any camera setup
        // below runs.
        SnoppaApp.setCurrentActivity(activity);
        SnoppaApp.setAppContext(context);

        // Applies only when the stored camera id is not front-facing. The wide-angle agility flag
        // then either switches to the extra camera and resets it, or resets the camera direction
        // and clears the extra camera id.
        if(Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() != Camera.CameraInfo.CAMERA_FACING_FRONT){
            if(Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                Atom2Account.getInstance().userInfo.camera2Parameters.switchExtraCameraId(true);
                Atom2Account.getInstance().userInfo.resetExtraCamera(context,Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraId());
            } else {
                Atom2Account.getInstance().userInfo.resetCameraDirection(false);
                Atom2Account.getInstance().userInfo.camera2Parameters.switchExtraCameraId(false);
            }
        }

        // Runs after the camera selection above is settled, so resolutions are initialised for the
        // id chosen there.
        Atom2Account.getInstance().userInfo.camera2Parameters.initCameraResolutions(activity);
        // onStartPreview rebuilds the face tracker for every preview size, and onCloseCamera
        // destroys it. The other three callbacks are relayed to the listener when one is set.
        M2Camera2.getInstance().setOnStartPreviewListener(new M2Camera2.OnStartPreviewListener() {
            @Override
            public void onStartPreview(int width, int height) {
                //需要重新初始化线程
                FaceTracker.getInstance().setFaceCallback(faceTrackerCallback).previewTrack(true).initTracker();
                // Reads cameraHelper, so setCameraHelper must have run before the first preview
                // starts. The back-camera flag is the inverse of isFrontCamera, and 90 is passed
                // along with the preview width and height.
                FaceTracker.getInstance().setBackCamera(!cameraHelper.isFrontCamera()).prepareFaceTracker(activity, 90, width, height);
            }

            @Override
            public void onCloseCamera() {
                Log.d(TAG, "onCloseCamera: ");
                // Destroying the tracker and clearing the landmark engine means the next
                // onStartPreview starts from empty tracking state.
                FaceTracker.getInstance().setTest();
                FaceTracker.getInstance().destroyTracker();
                LandmarkEngine.getInstance().clearAll();
            }

            @Override
            public void onOpened(boolean isSuccess) {
                if (mainPresenterLisener != null) mainPresenterLisener.cameraOpen(isSuccess);
            }

            @Override
            public void camaraParamterChange(String iso, String exposureTime, String whiteBlance) {
                if (mainPresenterLisener != null) mainPresenterLisener.camaraParamterChange(iso,exposureTime,whiteBlance);
            }

            @Override
            public void focusingChange(float focalLength) {
                if (mainPresenterLisener != null) mainPresenterLisener.focusingChange(focalLength);
            }

        });
    }

    public void onStart(){
        // Each start turns beauty comparison off before the helper resumes.
        Atom2Account.getInstance().userInfo.beautyParam.isComparisonBeauty = false;
        if(cameraHelper != null) cameraHelper.onStart();
    }

    public void onStop(){

        Log.e(TAG, "onStop: stopRecorder " );
        // Frees location listeners and turns off pose and face detection before the helper stops,
        // so neither detector is left enabled across the stop.
        LocationSupplier.getInstance().freeLocationListeners();

        setSimpleDetectStatus(false);
        setFaceDetectStatus(false);
        if(cameraHelper != null) cameraHelper.onStop();
    }

    public void onWindowFocusChanged(){
        // Only logs the display rotation, the current degrees and the preview size; no state
        // changes.
        Log.d(TAG, "onWindowFocusChanged: mDisplayRotate = "+M2Camera2.getInstance().getCameraDisplayRotation(Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId())
                   +" , currentDegress = "+currentDegress+" , getPreviewSize = "+Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize().toString());
    }

    public void onDestroy() {
        Log.e(TAG, "onDestroy: " );
        // Clearing the flag means a later onCreate on a non-front camera takes the
        // resetCameraDirection branch, unless the flag is set again first.
        Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack = false;

        if (mOrientationListener != null) mOrientationListener.disable();
        // Sends zoom 1.0 to the yuntai. sendZoomValueChange returns at once when the Bluetooth
        // link is not really connected.
        sendZoomValueChange(1.0f);
        Atom2Account.getInstance().updataAccount(false);
        // A null token removes every pending message, including a deferred model switch and a
        // scheduled dim.
        mHandler.removeCallbacksAndMessages(null);
        if(cameraHelper != null)  cameraHelper.destroy();
    }

    public void setVideoData(String videoData, boolean isOnRecording) {
        // The resolution string is forwarded only while recording; otherwise it is ignored.
        if (isOnRecording && cameraHelper != null) {
            cameraHelper.setVideoResolution(videoData);
        }
    }

    /**
     * The four showParameter methods forward a display string to the helper's matching parameter
     * slot 1 to 4.
     */
    public void showParameter1(String str){
        if(cameraHelper != null) cameraHelper.setParameter1(str);
    }
    public void showParameter2(String str){
        if(cameraHelper != null) cameraHelper.setParameter2(str);
    }
    public void showParameter3(String str){
        if(cameraHelper != null) cameraHelper.setParameter3(str);
    }
    public void showParameter4(String str){
        if(cameraHelper != null) cameraHelper.setParameter4(str);
    }

    /**
     * The helper is dereferenced directly, so it must not be null. Its listener is attached and
     * its detect model is loaded at once.
     */
    public void setCameraHelper(CameraHelper cameraHelper , OnHelperListener onHelperListener) {
        this.cameraHelper = cameraHelper;
        this.cameraHelper.setOnHelperListener(onHelperListener);
        this.cameraHelper.loadDetectModel(true);
    }

    public void setISO(String iso ){
        if(cameraHelper!= null ) cameraHelper.setISO(iso);
    }

    public void setExposureTime(String exposureTime){
        if(cameraHelper!= null ) cameraHelper.setExposureTime(exposureTime);
    }

    public void setCompensation(String compensation){
        if(cameraHelper!= null ) cameraHelper.setCompensation(compensation);
    }

    public void setWhiteBalance(String whiteBalance){
        if(cameraHelper!= null ) cameraHelper.setWhiteBalance(whiteBalance);
    }

    public void setFlashMode(int flashMode) {
        if(cameraHelper!= null ) cameraHelper.setFlashMode(flashMode);
    }

    public void selfileMirror() { if(cameraHelper!= null ) cameraHelper.selfileMirror();  }

    public void setCurrentDegrees(int degrees) { if(cameraHelper!= null ) cameraHelper.setCurrentDegrees(degrees);  }

    public void setYuvEncodeInfo(int yuvWidth , int yuvHeight , PointF realVideoSize) {
        if(cameraHelper!= null ) cameraHelper.setYuvEncodeInfo(yuvWidth , yuvHeight ,realVideoSize);
    }

    public void setAnamorphicLens() {
        if(cameraHelper!= null ) cameraHelper.setAnamorphicLens();
    }

    public boolean clickRecoderButtom(){
        // Returns the helper's start result, or false when no helper is set.
        if(cameraHelper== null ) return false;
        return cameraHelper.start();
    }

    public boolean isFrontCamera(){
        if( cameraHelper == null ) return false;
        return cameraHelper.isFrontCamera();
    }

    public void switchCamera(){
        if(cameraHelper != null ) cameraHelper.switchCamera();
    }

    /**
     * Default values of 0 and 1.0. isSupportExtraCamera overwrites them when a matching phone
     * model is found, and switchExtraCamera passes whatever they hold, so call
     * isSupportExtraCamera first to use the device's values.
     */
    private int extraCameraId = 0;
    private float extraCameraMinusScale = 1.0f;
    public void switchExtraCamera(boolean isExtraCamera){
        if(cameraHelper != null ) cameraHelper.switchExtraCamera( isExtraCamera , extraCameraId,extraCameraMinusScale);
    }

    public void setObjectTrackStatus(boolean enable){
        if(cameraHelper != null ) cameraHelper.setObjectTrackStatus(enable);
    }

    public void setGesturesStatus(boolean enable){
        if(cameraHelper != null ) cameraHelper.setGesturesStatus(enable);
    }

    public void setObjectsDetectStatus(boolean enable){
        if(cameraHelper != null ) cameraHelper.setObjectsDetectStatus(enable);
    }

    public void setFaceDetectStatus(boolean enable) {
        if(cameraHelper != null ) cameraHelper.setFaceDetectStatus(enable);
    }

    public void setSimpleDetectStatus(boolean enable){
        if(cameraHelper != null ) cameraHelper.setSimplePoseDetectStatus(enable );
    }

    public void setFocusAndMeteringArea(float posX , float posY , boolean autoFocus){
        if(cameraHelper != null ) cameraHelper.setFocusAndMeteringArea(posX,posY,autoFocus);
    }

    public boolean isRecorder() {
        if (cameraHelper != null) return cameraHelper.isRecorder();
        return false;
    }

    public void setFlashMode(boolean isTorch) {
        cameraHelper.setFlashMode(isTorch);
    }
    public void setNightExposureTimeOut() {
        cameraHelper.setTakeTimeOut(true);
    }


    /**
     * Scans the stored wide-camera list for the first entry whose phone model equals Build.MODEL,
     * skipping null entries. For example, an entry with id "2" and scale "0.6" sets extraCameraId
     * to 2 and the scale to 0.6, pushes 0.6 to the helper and returns true. A null list or no
     * match returns false.
     */
    public boolean isSupportExtraCamera(){
        List<WideCameraInfo> list = SharedPreferencesUtils.getWideCameraInfoList(context);
        Log.d(TAG, "isSupportExtraCamera: Build.MODEL = "+Build.MODEL);
        if(list == null) return false;

        for(WideCameraInfo info:list) {
            if (info == null) continue;
            if (Build.MODEL.equals(info.getPhoneBuildModel())) {
                try {
                    // A parse failure, including a null string, returns false. If the id parses
                    // but the scale does not, extraCameraId keeps the new value while the scale
                    // keeps its old one.
                    extraCameraId = Integer.parseInt(info.getWideCameraID());
                    extraCameraMinusScale = Float.parseFloat(info.getExtraCameraScale());
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // The scale reaches the helper only when both values parsed.
                if (cameraHelper != null) cameraHelper.setMinusScale(extraCameraMinusScale);
                return true;
            }
        }

        return false;
    }


//    ShootingModel
    public void switchShootingModel(int shootingModel, boolean isInVideo) {
        // Computed before the helper check; it reads false when no helper is set.
        boolean isFrontCamera = isFrontCamera();
        Log.e(TAG, "switchShootingModel: shootingModel ="+shootingModel+",isFrontCamera  ="+isFrontCamera+" , openWideAngleAgilityTrack = "
                +Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack);

        if(cameraHelper == null) return;

       // 模式 0、1、4 下前置摄像头需先切换到后置
       if((shootingModel == 0 || shootingModel == 1 || shootingModel == 4) && isFrontCamera) {
           switchCamera();
       } else {
           // Uses the main camera: if the extra camera is active, it switches back first. Only
           // when no camera change is needed is the model applied immediately.
           if(cameraHelper.isExtraCamera()) {
               switchExtraCamera(false);
           } else {
               cameraHelper.switchModel(shootingModel , isInVideo);
               return;
           }
       }

       // After a camera switch, the model change is posted 500 ms later so the switch gets a head
       // start. obj carries isInVideo boxed, and arg1 carries the model; MyHandler unpacks both.
       Message message = new Message();
       message.what = MSG_SWITCH_MODEL_DELAY;
       message.obj = isInVideo;
       message.arg1 = shootingModel;
       mHandler.sendMessageDelayed(message,500);
    }

    public void setBitmapCallBack(boolean isFrontCamera , CameraHelper.OnCameraHelperListener onCameraHelperListener){
        if(cameraHelper != null) cameraHelper.setBitmapCallBack(isFrontCamera,onCameraHelperListener);
    }

    /**
     * Zoom is applied locally and sent to the yuntai only when isSend is true. With no helper,
     * neither happens.
     */
    public void setCameraZoom(float zoomValue ,boolean isSend) {
        Log.d(TAG, "setCameraZoom: zoomValue =" + zoomValue +",send ="+isSend);
        if(cameraHelper != null) {
            cameraHelper.setCameraZoom(zoomValue);
            if(isSend) sendZoomValueChange(zoomValue);
        }
    }

    public void burstCapture(boolean isBurstCapture) {
        if(isBurstCapture) cameraHelper.startBurstCapture();
        else cameraHelper.stopBurstCapture();
    }

    /**
     * No-op unless the Bluetooth link is really connected. The first send is direct. On failure,
     * any earlier retry is cancelled so only the newest value is retried on a 20 interval,
     * stopping on success, once the counter exceeds 5, or when the link drops.
     */
    public void sendZoomValueChange(final float zoomValue) {
        Log.d(TAG, "sendZoomValueChange:zoomValue = " + zoomValue );
        if(!Communication.getInstance().isBtRealConnect()) return;
        if (!Communication.getInstance().setZoomValue(zoomValue)) {
            if (sendZoomValueRxtimer == null) {
                sendZoomValueRxtimer = new RxTimer();
            }
            sendZoomValueRxtimer.cancel();
            sendZoomValueRxtimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer rxTimer) {
                    if (!Communication.getInstance().setZoomValue(zoomValue)) {
                        if (number > 5 || !Communication.getInstance().isBtRealConnect()) {
                            rxTimer.cancel();
                        }
                    } else {
                        rxTimer.cancel();
                    }
                }
            });
        }
    }

    public void setCameraFocalLength(float focalLength) {
        if(cameraHelper != null) cameraHelper.setCameraFocalLength(focalLength);
    }

    /**
     * Passes both floats straight through as the first two arguments of the three-argument form,
     * with autoFocus false.
     */
    public void setFocusAndMeteringArea(float focusMode ,float autoFocus) {
        if(cameraHelper != null) cameraHelper.setFocusAndMeteringArea(focusMode,autoFocus ,false);
    }

    // 权限请求
    private void requestLocationPermission() {
        Log.d(TAG, "requestLocationPermission");
        // Requests fine and coarse location together only when the system says no rationale should
        // be shown for either permission. The result comes back to the activity with request code
        // 11.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.
                shouldShowRequestPermissionRationale(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.d(TAG, "requesting loacation permissions...");

            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 11);

        }
    }

    /**
     * Stores the listener and builds an orientation listener that both forwards raw angles and
     * reports bucketed degrees.
     */
    public void SetMainPresenterLisener(MainPresenterLisener mainPresenterLisener){
        this.mainPresenterLisener = mainPresenterLisener;

        mOrientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {

                //用于 适配不同机型的横屏 和竖屏转向
                if(MainPresenter.this.mainPresenterLisener != null) MainPresenter.this.mainPresenterLisener.onOrientationChanged(orientation);

                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device
                // lies flat; it leaves the current bucket unchanged.
                if (orientation == -1) {
                    return;
                }

                // Buckets are within about 10 of 0 and 180, and about 20 of 90 and 270. For
                // example, 95 gives 90 and 265 gives 270. Angles in the gaps, such as 30, 200 or
                // exactly 10, return early and keep the last bucket.
                if (orientation > 350 || orientation < 10) { //0度

                    currentDegress = 0;

                } else if (orientation > 70 && orientation < 110) { //90度

                    currentDegress = 90;

                } else if (orientation > 170 && orientation < 190) { //180度
                    // Only the 180 bucket pushes a rotation to the preview, NCNN and object-detect
                    // threads; the other buckets just record the degrees.
                    PreviewThread.getInstance().changeDegrees(180);
                    NCNNThread.getInstance().changeDegrees(180);
                    ObjectDetectThread.getInstance().changeDegrees(180);
                    currentDegress = 180;
                } else if (orientation > 250 && orientation < 290) { //270度
                    currentDegress = 270;
                } else return;

                // The listener hears only about transitions. Repeated readings in the same bucket
                // are filtered out by comparing with oldDegress.
                if(oldDegress != currentDegress) {
                    oldDegress = currentDegress;
                    if(MainPresenter.this.mainPresenterLisener != null) MainPresenter.this.mainPresenterLisener.onDegressChanged(currentDegress);
                }
            }
        };
        // Enabled only when the device can report orientation; otherwise no callbacks arrive and
        // currentDegress stays at its last value.
        if (mOrientationListener.canDetectOrientation()) mOrientationListener.enable();
        else mOrientationListener.disable();
    }

    // 更新媒体目录
    public void updataMedia(final String filePath){
        // Adds the file to the media store. Once the scan completes, a media-change event carrying
        // the path is posted on EventBus and the path is added to LoadMedia.
        MediaScannerConnection.scanFile(SnoppaApp.getContext(), new String[] { filePath }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.e(TAG, "meitiku onScanCompleted: " + path);
                        EventBus.getDefault().post(new BroadcastActionEvent("action_media_change",path));
                        LoadMedia.getInstance().addFile(path);
                    }
                });
    }

//    RecoderBuutom
    public boolean isDelayModel(){
        // True only for models 5, 6 and 7. These are the models in which screen dimming applies.
        int currentShootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        if(currentShootingModel == 7
                || currentShootingModel == 5
                || currentShootingModel == 6) return true;

        return false;
    }

    private boolean isNeedScreenBrightness(){
        // Dimming needs a delay model and delayKeepScreenOn equal to 1; any other value disables
        // it.
        return isDelayModel() && Atom2Account.getInstance().userInfo.shootingModelParameter.delayKeepScreenOn== 1;
    }

    public void singleTouchView(){
        // While recording in such a model, a touch restores system brightness and restarts the 3 s
        // dim countdown. Removing the old message first keeps at most one dim pending.
        if(isNeedScreenBrightness() && isRecorder()) {
            mHandler.removeMessages(MSG_DARKEN_SREEN);
            screenBrightnessChange(true);
            mHandler.sendEmptyMessageDelayed(MSG_DARKEN_SREEN,3000);
        }
    }

    /**
     * When recording starts, the first dim is scheduled 3 s out under the same condition as
     * isNeedScreenBrightness. When it stops, any delay model cancels the dim and restores
     * brightness, whatever delayKeepScreenOn holds.
     */
    public void recdoerStatusChange(boolean isRecording ){
        if(isRecording) {
            if(isDelayModel() && Atom2Account.getInstance().userInfo.shootingModelParameter.delayKeepScreenOn== 1) {
                mHandler.removeMessages(MSG_DARKEN_SREEN);
                mHandler.sendEmptyMessageDelayed(MSG_DARKEN_SREEN, 3000);
            }

        }
        else {
            if(isDelayModel()) {
                mHandler.removeMessages(MSG_DARKEN_SREEN);
                screenBrightnessChange(true);
            }
        }
    }

    /**
     * true restores the system brightness. false dims to 5 only while in a delay model or
     * recording; otherwise it leaves the screen alone.
     */
    public void screenBrightnessChange( boolean isAdd){
        if(isAdd) {
            setLight( getScreenBrightness());
        } else{
            if(isDelayModel() || isRecorder()) setLight(5 );
        }
    }

    private void setLight(int brightness )
    {
        if(activity == null) return;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Maps the 0 to 255 scale onto the window's 0 to 1 range; for example, 5 becomes about
        // 0.0196 and 255 becomes 1.0.
        lp.screenBrightness = Float.valueOf(brightness) * (1f/255f);
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Returns 100 when there is no activity and 0 when the system setting is missing. Otherwise it
     * returns the system value unchanged.
     */
    private int getScreenBrightness() {
        int value = 0;
        if(activity == null) return 100;
        ContentResolver cr = activity.getContentResolver();
        try {
            value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    //云台蓝牙连接状态变化
    public void bleStatueChange(boolean isConnected) {
        // Every connection change clears the pending no-response timeout and zeroes the stored
        // battery level.
        mHandler.removeMessages(MSG_REQUESTYUNTAIVERSION_NORESPON);
        Communication.getInstance().setYuntaiBatteryLevel(0);
        if(isConnected){
            // Each query retries on its own timer. The heartbeat is sent once and then started,
            // and the stored zoom is resent so the yuntai matches the camera after a reconnect.
            requestYunTaiVersion();
            requestYuntaiFollowingModel();
            requestrRockerDirection();
            requestrRockerSpeed();
            Communication.getInstance().sendHeartbeat();
            Communication.getInstance().startHeartbeat();
            //重连发送一次 zoom值
            sendZoomValueChange(Atom2Account.getInstance().userInfo.zoomValue);

            // In model 6, the static following state is sent as whether recording is in progress.
            if(Atom2Account.getInstance().userInfo.currentShootingModel == 6){
                setStaticFollowingModel(isRecorder());
            }

            // Model 1 sends analogPanoramicEnd and model 5 sends cancelTimeLapsePhoto. Their retry
            // timers are local, on a 100 interval, and are not among the timers exitRelease
            // cancels. Each stops itself on success or once the counter exceeds 5, without
            // checking the link.
            if(Atom2Account.getInstance().userInfo.currentShootingModel == 1) {
                if (!Communication.getInstance().analogPanoramicEnd()) {
                    RxTimer rxTimer = new RxTimer();
                    rxTimer.interval(100, new RxTimer.RxTimerAction() {
                        @Override
                        public void action(long number, RxTimer rxTimer) {
                            if (!Communication.getInstance().analogPanoramicEnd()) {
                                if(number >5)
                                    rxTimer.cancel();
                            }else {
                                rxTimer.cancel();
                            }
                        }
                    });
                }
            } else if(Atom2Account.getInstance().userInfo.currentShootingModel == 5) {

                if (!Communication.getInstance().cancelTimeLapsePhoto()) {
                    RxTimer rxTimer = new RxTimer();
                    rxTimer.interval(100, new RxTimer.RxTimerAction() {
                        @Override
                        public void action(long number, RxTimer rxTimer) {
                            if (!Communication.getInstance().cancelTimeLapsePhoto()) {
                                if(number >5)
                                    rxTimer.cancel();
                            }else {
                                rxTimer.cancel();
                            }
                        }
                    });
                }
            }
        } else{
            // On disconnect, only the heartbeat is stopped; retry timers already running stop
            // through their own isBtRealConnect checks.
            Communication.getInstance().stopHeartbeat();
        }
    }

    /**
     * Lets callers drop the pending no-response message so the firmware exception state is not
     * posted.
     */
    public void removeMsgRequestyuntaiversionNorespon() {
        mHandler.removeMessages(MSG_REQUESTYUNTAIVERSION_NORESPON);
    }

    /**
     * Unlike the other commands, it does not check the link first. A successful send arms the 5 s
     * timeout. Failures retry on a 100 interval until the counter exceeds 10 or the link drops,
     * and a retry that succeeds re-arms the timeout.
     */
    public void requestYunTaiVersion() {
        mHandler.removeMessages(MSG_REQUESTYUNTAIVERSION_NORESPON);
        if(Communication.getInstance().requestYunTaiVersion()) {
            //如果执行成功了， 设置计时器 如果5秒内没有及时告诉 atom2 那么就显示 云台断开的状态
            mHandler.sendEmptyMessageDelayed(MSG_REQUESTYUNTAIVERSION_NORESPON,5000);
        } else{
            if (requestYunTaiVersionRxTimer == null) {
                requestYunTaiVersionRxTimer = new RxTimer();
            }
            requestYunTaiVersionRxTimer.cancel();
            requestYunTaiVersionRxTimer.interval(100, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer rxTimer) {
                    if (!Communication.getInstance().requestYunTaiVersion()) {
                        if (number > 10|| !Communication.getInstance().isBtRealConnect()) {
                            rxTimer.cancel();
                        }
                    } else {
                        //如果执行成功了， 设置计时器 如果5秒内没有及时告诉 atom2 那么就显示 云台断开的状态
                        mHandler.removeMessages(MSG_REQUESTYUNTAIVERSION_NORESPON);
                        mHandler.sendEmptyMessageDelayed(MSG_REQUESTYUNTAIVERSION_NORESPON,5000);
                        rxTimer.cancel();
                    }
                }
            });
        }
    }

    //云台跟拍下的状态跟随
    protected void requestYuntaiFollowingModel(){
        if(!Communication.getInstance().requestYunTaiFollowingModel()) {
            if (requestYuntaiFollowingModelRxTimer == null) {
                requestYuntaiFollowingModelRxTimer = new RxTimer();
            }
            requestYuntaiFollowingModelRxTimer.cancel();
            requestYuntaiFollowingModelRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer rxTimer) {
                    if (!Communication.getInstance().requestYunTaiFollowingModel()) {
                        if (number > 5 || !Communication.getInstance().isBtRealConnect()) {
                            rxTimer.cancel();
                        }
                    } else {
                        rxTimer.cancel();
                    }
                }
            });
        }
    }

    /**
     * Does nothing when the link is down or the index is negative. The final index is captured by
     * the retry action, which follows the same 20-interval, counter-above-5 rule.
     */
    public void settingsYuntaiFollowingModel(final int index){
        Log.d(TAG, "  settingsYuntaiFollowingModel: index ="+index);
        if(!Communication.getInstance().isBtRealConnect()) return;
        if (index < 0) {
            return;
        }
        if(!Communication.getInstance().settingYuntaiFollowingModel(index)) {
            if (settingYuntaiFollowingModelRxTimer == null) {
                settingYuntaiFollowingModelRxTimer = new RxTimer();
            }
            settingYuntaiFollowingModelRxTimer.cancel();
            settingYuntaiFollowingModelRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer rxTimer) {
                    if (!Communication.getInstance().settingYuntaiFollowingModel(index)) {
                        if (number > 5 || !Communication.getInstance().isBtRealConnect()) {
                            rxTimer.cancel();
                        }
                    } else {
                        rxTimer.cancel();
                    }
                }
            });
        }
    }


    /**
     * Skipped when the link is down. A failed send retries the same isOpen value until it
     * succeeds, the counter exceeds 5, or the link drops.
     */
    public void setStaticFollowingModel(final boolean isOpen){
        if(!Communication.getInstance().isBtRealConnect()) return;
        if(!Communication.getInstance().setStaticFollowingModel(isOpen)) {
            if (settingStaticFollowingModelRxTimer == null) {
                settingStaticFollowingModelRxTimer = new RxTimer();
            }
            settingStaticFollowingModelRxTimer.cancel();
            settingStaticFollowingModelRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer rxTimer) {
                    if (!Communication.getInstance().setStaticFollowingModel(isOpen)) {
                        if (number > 5 || !Communication.getInstance().isBtRealConnect()) {
                            rxTimer.cancel();
                        }
                    } else {
                        rxTimer.cancel();
                    }
                }
            });
        }
    }

    /**
     * Same single-send-then-retry pattern as requestYuntaiFollowingModel, using its own timer
     * field.
     */
    protected void requestrRockerDirection(){
        if(!Communication.getInstance().requestrRockerDirection()) {
            if (requestrRockerDireRxTimer == null) {
                requestrRockerDireRxTimer = new RxTimer();
            }
            requestrRockerDireRxTimer.cancel();
            requestrRockerDireRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer rxTimer) {
                    if (!Communication.getInstance().requestrRockerDirection()) {
                        if (number > 5 || !Communication.getInstance().isBtRealConnect()) {
                            rxTimer.cancel();
                        }
                    } else {
                        rxTimer.cancel();
                    }
                }
            });
        }
    }

    /**
     * Same retry pattern for the rocker speed, with a separate timer so it does not cancel the
     * direction retry.
     */
    protected void requestrRockerSpeed(){
        if(!Communication.getInstance().requestrRockerSpeed()) {
            if (requestrRockerSpeedRxTimer == null) {
                requestrRockerSpeedRxTimer = new RxTimer();
            }
            requestrRockerSpeedRxTimer.cancel();
            requestrRockerSpeedRxTimer.interval(20, new RxTimer.RxTimerAction() {
                @Override
                public void action(long number, RxTimer rxTimer) {
                    if (!Communication.getInstance().requestrRockerSpeed()) {
                        if (number > 5 || !Communication.getInstance().isBtRealConnect()) {
                            rxTimer.cancel();
                        }
                    } else {
                        rxTimer.cancel();
                    }
                }
            });
        }
    }

    /**
     * Passed to FaceTracker on every preview start. onTrackingFinish has an empty body, so a
     * tracking-finish callback has no effect here.
     */
    private FaceTrackerCallback faceTrackerCallback = new FaceTrackerCallback() {
        @Override
        public void onTrackingFinish() {
        }
    };




    public void closeTrackObject() {
        if(cameraHelper != null){
            cameraHelper.closeTrackObject();
        }
    }

    /**
     * onOrientationChanged gets the raw sensor angle, including -1. onDegressChanged gets only a
     * new 0, 90, 180 or 270 bucket. The other three relay camera callbacks from M2Camera2.
     */
    public interface MainPresenterLisener{
        void onOrientationChanged(int degress);
        void onDegressChanged(int degress);
        void cameraOpen(boolean isSuccess);
        void camaraParamterChange(String iso, String exposureTime, String whiteBlance);
        void focusingChange(float focalLength);
    }

    /**
     * Static, and holding the presenter only weakly, so queued delayed messages do not keep the
     * presenter reachable. The no-argument Handler constructor binds it to the looper of the
     * thread that built the presenter.
     */
    static class MyHandler extends Handler {
        private WeakReference<MainPresenter> weakReference;

        MyHandler (MainPresenter mainPresenter){
            weakReference = new WeakReference<MainPresenter>(mainPresenter);
        }

        @Override
        public void handleMessage(Message msg) {

            MainPresenter mainPresenter = weakReference.get();
            // Messages that arrive after the presenter has been collected are ignored.
            if(mainPresenter == null) return;
            if(mainPresenter.mHandler == null) return;
            switch (msg.what){
                case MSG_SWITCH_MODEL_DELAY:
                    // Unboxes the isInVideo flag and model number packed by switchShootingModel.
                    if(msg.obj != null ){
                        boolean isInvideo = (boolean) msg.obj;
                        int shootingModel = msg.arg1;
                        mainPresenter.cameraHelper.switchModel(shootingModel,isInvideo);
                    }
                    break;
                case MSG_DARKEN_SREEN:
                    // Dims the screen. screenBrightnessChange still checks the delay model and
                    // recording state at the moment the message runs.
                    mainPresenter.screenBrightnessChange(false);
                    break;
                case MSG_REQUESTYUNTAIVERSION_NORESPON:
                    // No version answer arrived in time, so firmware info with state 1 is stored
                    // and the exception event is posted for subscribers.
                    Atom2FirmWareVersionInfo info = new Atom2FirmWareVersionInfo();
                    info.state = 1;
                    Communication.getInstance().setYuntaifirmWareVersionInfo(info);
                    EventBus.getDefault().post(new BroadcastActionEvent("atom2_firmaware_exception_state"));
                    break;
                default:
                    break;
            }
        }
    }
}
