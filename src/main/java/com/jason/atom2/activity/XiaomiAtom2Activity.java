/*
 * Runs the camera shooting screen for a Bluetooth-connected device: it wires a GL preview surface,
 * an overlay ControlView, top, bottom and recorder layouts and three presenters together, and acts
 * as the listener for all of them. User actions come in through the layout and presenter callback
 * interfaces, while device and app events arrive as BroadcastActionEvent strings that EventBus
 * delivers on the main thread. clickRecord dispatches on the shooting model number held in the
 * Atom2Account singleton, and changeRecorderUi then brings layouts and dialogs in line with the
 * start or stop result. High-rate camera-parameter and focus callbacks are throttled and handed to
 * the UI through MyHandler, which also runs the delayed auto-track, flash-off and time-lapse
 * timeout steps. The camera first starts on the first window focus; onStop closes it and sets a
 * flag so that onStart reopens it.
 */
package com.jason.atom2.activity;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.jason.atom2.R;
import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.communication.Communication;
import com.jason.atom2.communication.LoadMedia;
import com.jason.atom2.dialog.DialogControl;
import com.jason.atom2.dialog.YuntaiHeatAlertDialog;
import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.encoder.ncnn_thread.GestureThread;
import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.atom2.encoder.ncnn_thread.ObjectDetectThread;
import com.jason.atom2.encoder.preview_thread.PreviewThread;
import com.jason.atom2.filter.resource.MakeupHelper;
import com.jason.atom2.filter.resource.ResourceHelper;
import com.jason.atom2.helper.CameraHelper;
import com.jason.atom2.helper.OnHelperListener;
import com.jason.atom2.layout.RecorderLayout;
import com.jason.atom2.layout.TopControlLayout;
import com.jason.atom2.layout.XiaomiBottomLayout;
import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.atom2.myinterface.GestureStartStopDialogLisener;
import com.jason.atom2.myinterface.NightExposureDialogLisener;
import com.jason.atom2.myinterface.OnSettingHolderAutoCorrection;
import com.jason.atom2.myinterface.OnTopControlLayoutListener;
import com.jason.atom2.myinterface.TakingPictureInterface;
import com.jason.atom2.presenter.AgileTrackingPresenter;
import com.jason.atom2.presenter.MainPresenter;
import com.jason.atom2.presenter.PanoramaPresenter;
import com.jason.atom2.utils.DataLoadsUtils;
import com.jason.atom2.utils.LocationSupplier;
import com.jason.atom2.utils.UpdateVersionUtil;
import com.jason.atom2.utils.UtilsTool;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2FirmWareVersionInfo;
import com.jason.common.base.BaseActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers itself as the listener on its child views and presenters in onCreate, initView and
 * initData, so every one of these interface methods can be reached from those objects. Several
 * callbacks are deliberately left with empty bodies.
 */
public class XiaomiAtom2Activity extends BaseActivity implements ControlView.ControlViewInterfaceLisener,
        MainPresenter.MainPresenterLisener,PanoramaPresenter.AnalogPanoramicLisener,
        XiaomiBottomLayout.BottomLayoutLisener,XiaomiBottomLayout.BottomToTopSetInVisible,
        OnTopControlLayoutListener,OnHelperListener,
        OnSettingHolderAutoCorrection, YuntaiHeatAlertDialog.StartCloseDialog{
    private static final String TAG = "XiaoMiAtom2Activity_log";
    /**
     * Last orientation other than 180; this is the angle passed to dialogs, layouts and the
     * frame-processing threads.
     */
    private int currentDegress = 0;    //角度
    /**
     * Holds every reported orientation, including 180, and is used only for mapping tracked-object
     * coordinates in onObjectTrack.
     */
    private int phoneDegress = 0;
    /**
     * Message codes 1 to 5 are dispatched in MyHandler.handleMessage; each posting site pairs a
     * code with the bundle keys or delay that its case expects.
     */
    private static final int msg_update_professionalRegulation_parameter = 1;
    private static final int msg_update_focusing = 2;
    private static final int msg_auto_object_detect = 3;
    private static final int msg_send_track_delay_start_timeout = 4;  //延时超时
    private static final int msg_close_flaselight = 5;
    private static final int msg_yuntai_heat_alert_dialog = 6;
    private RelativeLayout relative1;
    private ControlView myControlView;
    private MyGLSurfaceView myglsurface;
    private TopControlLayout top_control_layout;
    private XiaomiBottomLayout xiaomiBottomLayout;
    private RecorderLayout recorderLayout;
    /**
     * Becomes true once the first focus gain has sized the preview, so the preview is set up only
     * once per activity instance.
     */
    private boolean hasWindowFocusChanged;
    private MainPresenter mainPresenter;
    private PanoramaPresenter panoramaPresenter;
    private AgileTrackingPresenter agileTrackingPresenter;
    private OnSettingHolderAutoCorrection mOnSettingHolderAutoCorrection;

    /**
     * Together with lastHandLabel, this drops repeated gesture callbacks: the same label is acted
     * on again only after onLoseHand has set this back to true.
     */
    private boolean isLoseHand = true;
    private int lastHandLabel = -1;
    private long time = 0L;
    private long tenThousand = 10000L;
    /**
     * Last frame index from onDelayFrame; it is sent back to the device when a
     * "yuntai_check_the_progress" event arrives during recording.
     */
    private int delayPhotoIndex = 1;
    /**
     * Used by camaraParamterChange to let through at most one UI update per 300 ms.
     */
    private long lastcamaraParamterChangeTime;     //上次相机参数改变时间
    /**
     * Used by focusingChange to let through at most one UI update per 200 ms.
     */
    private long lastFocusingChangeTime;     //上次对焦改变时间
    private MyHandler mHandler;
    /**
     * True between onStart and onStop; onObjectTrack sends nothing to the device while it is
     * false.
     */
    private boolean acitivityStart;  //activity 的start状态
    /**
     * Starts at -1 so the first shootingModelChange call from initData is not skipped by the
     * same-mode check.
     */
    private int currentShootingModelPosition = -1;
    /**
     * Set in onStop after the camera is closed; onStart then restarts the camera and clears it, so
     * a cold start is left to onWindowFocusChanged.
     */
    private boolean isNeedToResume;
    /**
     * Time of the last accepted clickRecord; presses within 1500 ms of it are ignored.
     */
    private long lastClickShootingKey;
    /**
     * Makes sure the "yuntai_rotate_to_the_starting_position" event starts recording only once per
     * time-lapse run; clickRecord and "time_lapse_finish_return" clear it.
     */
    private boolean isTurnOver;

    /**
     * Static handler holding only a weak reference, so queued or delayed messages do not keep a
     * finished activity reachable. It is built in onCreate without an explicit Looper, so it binds
     * to the main thread's looper and handleMessage runs where the layouts may be touched.
     */
    private static class MyHandler extends Handler{
        private WeakReference<XiaomiAtom2Activity> weakReference;

        MyHandler(XiaomiAtom2Activity xiaomiAtom2Activity) {
            weakReference = new WeakReference<>(xiaomiAtom2Activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message when the activity has already been garbage-collected.
            XiaomiAtom2Activity xiaomiAtom2Activity = this.weakReference.get();
            if (xiaomiAtom2Activity == null || xiaomiAtom2Activity.mHandler == null){
                return;
            }

            switch (msg.what){
                case msg_update_professionalRegulation_parameter:
                    // Reads the "iso", "shutter" and "ev" keys written by camaraParamterChange and
                    // pushes the same three strings to both the bottom and the top layout.
                    Bundle bundle = msg.getData();
                    if (bundle !=null){
                        xiaomiAtom2Activity.xiaomiBottomLayout.changeProfessionalUI(bundle.getString("iso"),bundle.getString("shutter"),bundle.getString("ev"));
                        xiaomiAtom2Activity.top_control_layout.setAutoParameter(bundle.getString("iso"),bundle.getString("shutter"),bundle.getString("ev"));
                    }
                    break;
                case msg_update_focusing:
                    Bundle focusingBundle = msg.getData();
                    if (focusingBundle!=null){
                        // "focusing" is the float key that focusingChange puts in the bundle.
                        float focusing = focusingBundle.getFloat("focusing");
                        xiaomiAtom2Activity.xiaomiBottomLayout.changeFocusUI(focusing);
                    }
                    break;
                case msg_auto_object_detect:
                    // Posted 500 ms after a gesture start or after the bottom layout's track
                    // toggle, giving the preview time to settle before automatic tracking begins.
                    if (xiaomiAtom2Activity.myControlView!=null){
                        xiaomiAtom2Activity.myControlView.autoTrackObject();
                    }
                    break;
                case msg_send_track_delay_start_timeout:
                    // Fires 10 s after a time-lapse start request, unless clickRecord has
                    // cancelled it, so the processing dialog cannot stay open without a device
                    // reply.
                    xiaomiAtom2Activity.dialogControl.dismissTrackDelayProcessingDialog();
                    break;
                case msg_close_flaselight:
                    // Turns the flash off 100 ms after openFlashLight turned it on, which makes a
                    // short blink.
                    xiaomiAtom2Activity.mainPresenter.setFlashMode(false);
                    break;
            }
        }
    }

    /**
     * Only logs the call.
     */
    @Override
    public void onPhotoPicture(boolean JPEG, boolean start) {
        Log.d(TAG, "OnHelperListener onPhotoPicture: isJPEG ="+JPEG+",isStart ="+start);
    }

    /**
     * When finish is true, model 5 also cancels the time-lapse on the device, and the recorder UI
     * returns to idle as a success. Otherwise the index is just kept for later progress queries.
     */
    @Override
    public void onDelayFrame(int index, boolean finish) {
        if (finish){
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 5){
                Communication.getInstance().cancelTimeLapsePhoto();
            }
            changeRecorderUi(false,false,true,Atom2Account.getInstance().userInfo.currentShootingModel,1);
            return;
        }
        delayPhotoIndex = index;
    }

    /**
     * Registers the saved file with the media store through the presenter and closes the countdown
     * dialog. Only models 0 and 1, which run as a single capture, reset the recorder UI here;
     * other models do it in clickRecord.
     */
    @Override
    public void onCompletedPath(String s) {
        mainPresenter.updataMedia(s);
        dialogControl.dissmissTakingPictureDialog();

        int currentModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        if (currentModel == 1 || currentModel == 0){
            changeRecorderUi(false,false,true,currentModel,2);
        }
    }

    /**
     * Only closes the taking-picture dialog; the recorder UI state is left unchanged.
     */
    @Override
    public void onFailed(String s) {
        dialogControl.dissmissTakingPictureDialog();
    }


    // SnoppaActivity's battery receiver ends with that screen, so this screen follows the phone battery itself.
    private final BroadcastReceiver phoneBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_CHANGED carries the charge in "level" and the charging state in
            // "status". The defaults 0 and 1 are used when an extra is missing, and 1 is
            // BatteryManager's unknown status. Posting the event makes broadcastAction refresh the
            // top layout on the main thread.
            Communication.getInstance().phoneleve = intent.getIntExtra("level", 0);
            Communication.getInstance().phonelevestatus = intent.getIntExtra("status", 1);
            EventBus.getDefault().post(new BroadcastActionEvent("action_phone_battery_changed"));
        }
    };

    /**
     * The order matters. The presenters must exist before initView, which hands mainPresenter a
     * CameraHelper. The views must exist before initData, whose shootingModelChange updates the
     * bottom layout. The EventBus subscription and receiver come last so that no event reaches a
     * half-built screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xiaomi_atom2_activity_layout);
        MakeupHelper.initAssetsMakeup(this);
        ResourceHelper.initAssetsResource(this);

        // Clears both tracking flags before initData; shootingModelChange then sets
        // openObjTrack_right again from the starting model.
        Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right = false;
        Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition_right = false;

        // Created first because nearly every later callback may post to it.
        mHandler = new MyHandler(this);
        dialogControl = new DialogControl();
        mainPresenter = new MainPresenter(this,this);
        mainPresenter.onCreate();
        panoramaPresenter = new PanoramaPresenter(this,this);
        agileTrackingPresenter = new AgileTrackingPresenter();
        panoramaPresenter.setOnHelperListener(this);

        initView();
        initData();
        EventBus.getDefault().register(this);
        // The battery broadcast is sticky, so this registration also delivers the current level
        // right away and the top layout shows it without waiting for a change.
        registerReceiver(phoneBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Starts the media load whose "action_media_change" and "action_media_load_complete"
        // events update the album icon.
        LoadMedia.getInstance().initLoad(getApplicationContext());
        // Both labels read the current device state from Communication, so they show "unknown"
        // until a connection or version reply exists and are refreshed by later events.
        updateSettingGeneralVersionUI();
        updateSettingGeneralDeviceNameUI();
    }

    /**
     * Restarts the camera only after onStop has closed it; the first start after onCreate happens
     * in onWindowFocusChanged instead.
     */
    @Override
    protected void onStart() {
        super.onStart();
        acitivityStart = true;
        mainPresenter.onStart();
        if (isNeedToResume){
            myglsurface.getCameraRender().sendStartCamera(true);
            isNeedToResume = false;
        }
    }

    /**
     * Any capture that is still running is ended as a success with isPresenterRelease set to true,
     * which for a panorama also stops the presenter. The camera session is closed only after that,
     * and the heat alert is reset so it is not left showing when the screen comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        acitivityStart = false;
        if (isRecodeingUI()){
            if(Atom2Account.getInstance().userInfo.currentShootingModel == 5){
                Communication.getInstance().cancelTimeLapsePhoto();
            }
            changeRecorderUi(true,false,true,Atom2Account.getInstance().userInfo.currentShootingModel,2);
        }
        mainPresenter.onStop();
        // the camera is let go while the screen is hidden; onStart opens it again
        M2Camera2.getInstance().closePreviewSession();
        M2Camera2.getInstance().closeCamera();
        isNeedToResume = true;
        dialogControl.resetYuntaiHeatAlertDialog();
    }

    //判断当前是否在录制或者拍摄模式中
    private boolean isRecodeingUI(){
        if (mainPresenter.isRecorder()){
            return true;
        }
        //全景， 拍照倒计时， 夜景曝光 的弹窗处理
        if (dialogControl.panoramicDialogisRecodering()||dialogControl.takingPictureDialogIsShowing()||dialogControl.nightExposureDialogisRecodering()){
            return true;
        }

        if (recorderLayout.getVisibility() == View.VISIBLE && recorderLayout.isRecodingUI()){
           return true;
        }
        return false;
    }

    /**
     * Runs its body only on the first focus gain, when the view sizes are known. If the render's
     * SurfaceTexture is not ready yet, it marks the render with setNeedStart(true) and returns
     * without starting the camera. Because hasWindowFocusChanged is already true by then, later
     * focus gains do not retry this path.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !hasWindowFocusChanged){
            MyGLSurfaceView myGLSurfaceView = myglsurface;
            if (myGLSurfaceView!= null && myControlView != null){
                myGLSurfaceView.setPreviewSize(null,myControlView);
                hasWindowFocusChanged = true;
                myGLSurfaceView.getCameraRender().setNeedStart(false);
                if (myGLSurfaceView.getCameraRender().getSurfaceTexture()==null){
                    myGLSurfaceView.getCameraRender().setNeedStart(true);
                    return;
                }
                mainPresenter.onWindowFocusChanged();
                myglsurface.getCameraRender().sendStartCamera(false);
                Log.i("relative1",relative1.getHeight()+","+ relative1.getWidth());
            }
        }

    }

    /**
     * The presenters are released before super.onBackPressed finishes the activity, so camera and
     * tracking resources go away while the views still exist.
     */
    @Override
    public void onBackPressed() {
        mainPresenter.exitRelease();
        agileTrackingPresenter.release();
        super.onBackPressed();
    }

    /**
     * Calls sendMessageToBtNeedResponse with false, while a new connection calls it with the
     * foreground state. The presenters, media loader, EventBus subscription and battery receiver
     * registered in onCreate are all released here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendMessageToBtNeedResponse(false);
        mainPresenter.onDestroy();
        panoramaPresenter.release();
        LoadMedia.getInstance().release();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(phoneBatteryReceiver);
        // Null checks guard the teardown of views that initView may not have reached.
        if (top_control_layout != null){
            top_control_layout.onBackPressed();
        }
        if (null != myglsurface){
            myglsurface.getCameraRender().onDestroy();
        }
    }

    //角度变化，即手机方向变化
    @Override
    public void onDegressChanged(int paraDegress) {
        phoneDegress = paraDegress;
        if (paraDegress == 180) {
            return;
        }
        currentDegress = paraDegress;
        dialogControl.derecitonChange(paraDegress);
        recorderLayout.derecitonChange(paraDegress);
        if(null!=myglsurface)
            myglsurface.setCurrentDegrees(currentDegress);
        xiaomiBottomLayout.derecitonChange(paraDegress);
        top_control_layout.derecitonChange(paraDegress);
        mainPresenter.setAnamorphicLens();
//		控制前端预览角度的变化
        mainPresenter.setCurrentDegrees(currentDegress);
//		人脸68点的角度用到
        LandmarkEngine.getInstance().setCurrentDegrees(currentDegress);
//		处理预览帧
        PreviewThread.getInstance().changeDegrees(currentDegress);
        NCNNThread.getInstance().changeDegrees(currentDegress);
        ObjectDetectThread.getInstance().changeDegrees(currentDegress);
        GestureThread.getInstance().changeDegrees(currentDegress);
    }

    @Override
    public void onOrientationChanged(int angle) {
        myControlView.onOrientationChanged(angle);
    }

    @Override
    public void camaraParamterChange(String iso, String shutter, String ev) {
        if (System.currentTimeMillis() - lastcamaraParamterChangeTime < 300){
            return;
        }
        lastcamaraParamterChangeTime = System.currentTimeMillis();
        Message updateProfessionalRegulationMsg = new Message();
        Bundle updateProfessionalRegulationBundle = new Bundle();
        updateProfessionalRegulationBundle.putString("iso",iso);
        updateProfessionalRegulationBundle.putString("shutter",shutter);
        updateProfessionalRegulationBundle.putString("ev",ev);
        updateProfessionalRegulationMsg.setData(updateProfessionalRegulationBundle);
        updateProfessionalRegulationMsg.what = msg_update_professionalRegulation_parameter;
        mHandler.sendMessage(updateProfessionalRegulationMsg);
    }

    @Override
    public void focusingChange(float focusing) {
        if (System.currentTimeMillis() - lastFocusingChangeTime < 200){
            return;
        }
        lastFocusingChangeTime = System.currentTimeMillis();
        Message updateFocusngMsg = new Message();
        Bundle updateFocusingBundle = new Bundle();
        updateFocusingBundle.putFloat("focusing",focusing);
        updateFocusngMsg.setData(updateFocusingBundle);
        updateFocusngMsg.what  = msg_update_focusing;
        mHandler.sendMessage(updateFocusngMsg);
    }

    @Override
    public void onGestureListener(boolean isFailed, int label) {
        Log.d(TAG, "onGestureListener: isFailed ="+isFailed+",label ="+label);
        if (lastHandLabel == label && !isLoseHand){
            Log.w(TAG, "onGestureListener: gestureLog lastHandLabel == label && !isLoseHand");
            return;
        }

        lastHandLabel = label;
        isLoseHand = false;
        if (label == 13){
            //开始或者停止拍摄
            gesturesStartOrStopRecoding();
        }else if (label == 4){
            //切换跟踪目标
            gesturesChangeTrakingTarget();
        }
    }

    /**
     * Chooses stop when either the UI or the presenter reports a capture. On start, it also
     * schedules auto-tracking 500 ms later when gesture follow is enabled, the model is not 0, 1,
     * 4 or 7, and nothing is being tracked yet. This happens right after the dialog opens, not
     * after its countdown ends.
     */
    private void gesturesStartOrStopRecoding(){
        if (isRecodeingUI() || mainPresenter.isRecorder()){
            //停止录制
            showGestureStartStopDialog(false);
        }else {
            //开始录制, 第一步弹窗，开始倒计时
            showGestureStartStopDialog(true);
            //部分拍摄模式下不启动目标跟踪
            if (Atom2Account.getInstance().userInfo.settingsParameter.openGestureShootingAndFollowing){
                int currentModel = Atom2Account.getInstance().userInfo.currentShootingModel;
                if (currentModel == 1|| currentModel == 4 || currentModel == 0 || currentModel == 7){
                    return;
                }

                if (!ObjectDetectThread.getInstance().isTracking()){
                    mHandler.sendEmptyMessageDelayed(msg_auto_object_detect,500);
                }
            }
        }
    }

    /**
     * Start is refused while the gesture dialog or any other dialog reported by hasDialogShow is
     * open, so recording begins only from the dialog's dismiss callback. Stop happens at once, but
     * not while the gesture countdown is still open.
     */
    private void showGestureStartStopDialog(boolean isStart){
        Log.e(TAG, "gestureLog showGestureStartStopDialog: onGestureListener start = "+isStart);
        if (isStart){
            if (dialogControl.gestureStartStopDialogIsShow()){
                return;
            }

            int position = dialogControl.hasDialogShow();
            if (position != -1){
                Log.d(TAG, "showGestureStartStopDialog: hasDialogShow ="+position);
                return;
            }

            // The dialog drives the countdown: each tick plays a sound and blinks the flash, and
            // dismissal calls clickRecord, which is still subject to its 1500 ms debounce.
            dialogControl.showGestureStartStopDialog(XiaomiAtom2Activity.this, currentDegress, new GestureStartStopDialogLisener() {
                //倒计时结束后开始录制，倒计时中播放提示音并开启闪光灯
                @Override
                public void dismiss() {
                    clickRecord();
                }

                @Override
                public void countDownTime(boolean isGestureVoice) {
                    playDownTimeVoice(isGestureVoice);
                    openFlashLight();
                }
            });
        }else {
            if (dialogControl.gestureStartStopDialogIsShow()){
                return;
            }
            clickRecord();
            playDownTimeVoice(true);
            openFlashLight();
        }
    }

    /**
     * Creates a new player for each tick and releases it when playback completes, so overlapping
     * ticks never share one player. The flag chooses between the finishing sound and the normal
     * tick sound.
     */
    private void playDownTimeVoice(boolean isGestureVoice){
        //播放语音
        MediaPlayer mediaPlayer = MediaPlayer.create(this,isGestureVoice?R.raw.downvoice_finish:R.raw.downvoice);
        // create returns null when the sound cannot be prepared.
        if (mediaPlayer == null){
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        mediaPlayer.start();
    }

    //倒计时的时候开手机后置灯
    private void openFlashLight(){
        if (mainPresenter.isFrontCamera()){
            return;
        }

        mainPresenter.setFlashMode(true);
        mHandler.removeMessages(msg_close_flaselight);
        mHandler.sendEmptyMessageDelayed(msg_close_flaselight,100);
    }

    //张开手掌的时候选择拍摄目标
    private void gesturesChangeTrakingTarget(){

        Log.e(TAG, "gestureLog gesturesChangeTrakingTarget: ");
        if (null != myControlView && mainPresenter.isFrontCamera() ){
            myControlView.changeSelectedObjectIndex();
        }
    }

    /**
     * Connects the GL surface's events to the ControlView and shares the surface's camera render
     * with it, so taps on the overlay reach the camera. Both views then go into the CameraHelper
     * that mainPresenter uses to drive the camera.
     */
    private void initView() {
        relative1 = (RelativeLayout) findViewById(R.id.relative1);
        myControlView = (ControlView) findViewById(R.id.my_control_view);
        myglsurface = (MyGLSurfaceView) findViewById(R.id.myglsurface);
        myglsurface.setOnGLSurfaceViewListener(myControlView.getMyOnGLSurfaceViewListener());
        top_control_layout = (TopControlLayout) findViewById(R.id.top_control_layout);
        xiaomiBottomLayout = (XiaomiBottomLayout) findViewById(R.id.xiaomiBottomLayout);
        recorderLayout = (RecorderLayout) findViewById(R.id.rl_recorder_layout);

        myControlView.setCameraRender(myglsurface.getCameraRender());
        myControlView.setControlViewInterfaceLisener(this);
        top_control_layout.setOnTopControlLayoutListener(this);
        top_control_layout.setHolderAutoCorrectionListener(this);
        xiaomiBottomLayout.setLayoutLisener(this);
        xiaomiBottomLayout.setBottomToTopSetInVisibleListener(this);
        mainPresenter.setCameraHelper(new CameraHelper(myglsurface,myControlView,this),this);
    }

    private boolean havebeenRemainLowBattery;
    /**
     * Because currentShootingModelPosition starts at -1, this first shootingModelChange always
     * applies the saved model, with isInit set to true.
     */
    private void initData() {
        LocationSupplier.getInstance().initLocationSupplier(this);
        shootingModelChange(Atom2Account.getInstance().userInfo.currentShootingModel,true);
        mainPresenter.SetMainPresenterLisener(this);
    }

    /**
     * Created in onCreate before initView; every dialog shown by this screen goes through it.
     */
    private DialogControl dialogControl;

    /**
     * Clears any previous heat alert so the new one starts fresh, then shows it with the given
     * picture id and registers this activity as its StartClose listener.
     */
    private void showYuntaiHeatAlert(byte prictureid){

        // 再次显示前强制清空弹框,恢复原始状态
        resetYuntaiHeatAlertDialog();

        AsyncHttpClient.log.i("msg_yuntai_heat_alert_dialog1",""+time);

        dialogControl.showYuntaiHeatAlertDialog(XiaomiAtom2Activity.this, currentDegress,prictureid);
        dialogControl.getYuntaiHeatAlertDialog().setStartClose(this);
    }

    private void resetYuntaiHeatAlertDialog(){
        dialogControl.resetYuntaiHeatAlertDialog();
    }

    /**
     * Returns true only when hasDialogShow reports -1, meaning no dialog is open.
     */
    private boolean getDialogShow(){
        int position = dialogControl.hasDialogShow();

        if (position != -1){
            return false;
        }
        return true;
    }

    /**
     * EventBus runs this on the main thread, so every branch may touch views directly. A null
     * action is ignored and unknown actions fall through the switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent broadcastActionEvent) {
        String action = broadcastActionEvent.getAction();
        if(action == null) return;
        switch (action) {
            case "yunta_working":
                dialogControl.yuntaiPushWorkingOrder();
                break;
            // Closes the current push dialog and the heat alert before showing the protection
            // state dialog (type 1), so only that dialog remains visible.
            case "yunta_push_protect":  //云台产品保护
                Log.i("YUNTA_PUSH_PROTECT","YUNTA_PUSH_PROTECT");
                dialogControl.yuntaiPushclose();
                resetYuntaiHeatAlertDialog();
                dialogControl.yuntaiPushWorkingOrder();
                dialogControl.showYuntaiPushStateDialog(XiaomiAtom2Activity.this,currentDegress,1);
                break;
            case "yunta_push_turen_ouver":
                dialogControl.showHintDialog(XiaomiAtom2Activity.this,currentDegress,R.string.yuntai_turn_over);
                break;
            // Records that a low-battery warning was shown, so the battery-change branch below
            // does not repeat it until the next connection change clears the flag.
            case "yunta_push_low_battery":
                dialogControl.showYuntaiPushStateDialog(XiaomiAtom2Activity.this,currentDegress,0);
                havebeenRemainLowBattery = true;
                break;

            case "yunta_push_remove_phone":
                dialogControl.showHintDialog(XiaomiAtom2Activity.this,currentDegress,R.string.remove_phone_try_again);
                break;

            case "yunta_push_zero_lose":
                dialogControl.showYuntaiPushStateDialog(XiaomiAtom2Activity.this,currentDegress,2);
                break;

            case "yunta_switch_land_screen_fail":
                dialogControl.showYuntaiPushStateDialog(XiaomiAtom2Activity.this,currentDegress,4);
                break;

            case "yunta_switch_portrait_screen_fail":
                dialogControl.showYuntaiPushStateDialog(XiaomiAtom2Activity.this,currentDegress,3);
                break;
            // Resets the previous heat alert first and passes the event's byte to pick the content
            // of the new one.
            case "yunta_push_heat_alert":
                resetYuntaiHeatAlertDialog();
                dialogControl.showYuntaiHeatAlertDialog(XiaomiAtom2Activity.this,currentDegress,broadcastActionEvent.getaByte());
                break;
            case "yunta_unstart":
                dialogControl.showHintDialog(this,currentDegress,R.string.please_start_yuntai_hint);
                break;
            // Clears isTurnOver for the next run. Recording is stopped and the UI reset only in
            // model 5 and only if the presenter is still recording.
            case "time_lapse_finish_return":
                isTurnOver = false;
                if (Atom2Account.getInstance().userInfo.currentShootingModel != 5){
                    break;
                }
                if (mainPresenter.isRecorder()){
                    mainPresenter.clickRecoderButtom();
                    changeRecorderUi(false,false,true,Atom2Account.getInstance().userInfo.currentShootingModel,7);
                }
                break;
            // Offers an update only when both the device's version info and the latest server info
            // exist with state 0 and the reported updateState is non-zero. The first-use rocker
            // hint is dismissed so it does not sit above the update dialog.
            case "atom2_query_server_firmaware_return": {
                int updateState = broadcastActionEvent.getAnInt1();
                Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo = Communication.getInstance().getYuntaifirmWareVersionInfo();
                Atom2FirmWareVersionInfo latestFirmWareVersionInfo = Communication.getInstance().getLatestFirmWareVersionInfo();
                if (yuntaifirmWareVersionInfo != null && latestFirmWareVersionInfo != null
                        && yuntaifirmWareVersionInfo.state == 0 && latestFirmWareVersionInfo.state == 0){
                    if (updateState == 0){
                        break;
                    }
                    dialogControl.dissMissRockerFirstHintDialog();
                    dialogControl.showFirmWareUpdateDialog(XiaomiAtom2Activity.this,currentDegress,updateState,yuntaifirmWareVersionInfo,latestFirmWareVersionInfo);
                }
                break;
            }
            // A true flag means the device accepted the start, so only the processing dialog
            // closes. False returns the recorder UI to idle.
            case "yuntai_track_delay_start":
                if (broadcastActionEvent.isaBoolean()){
                    dialogControl.dismissTrackDelayProcessingDialog();
                }else {
                    changeRecorderUi(false,false,true,Atom2Account.getInstance().userInfo.currentShootingModel,5);
                }
                break;
            // Outside model 5, this cancels the time-lapse and closes the processing dialog. In
            // model 5, the rotate command is sent on every event, but recording starts only on the
            // first event after a start request. The result of clickRecoderButtom chooses between
            // the recording UI and idle.
            case "yuntai_rotate_to_the_starting_position":
                if (Atom2Account.getInstance().userInfo.currentShootingModel != 5){
                    Communication.getInstance().cancelTimeLapsePhoto();
                    dialogControl.dismissTrackDelayProcessingDialog();
                    break;
                }
                Communication.getInstance().yunTaiRotateOriginalState();
                if (!isTurnOver){
                    dialogControl.dismissTrackDelayProcessingDialog();
                    isTurnOver = true;
                    if (mainPresenter.clickRecoderButtom()){
                        changeRecorderUi(false,true,true,5,18);
                    }else {
                        changeRecorderUi(false,false,true,5,6);
                    }
                }
                break;
            // Sends the last frame index from onDelayFrame, but only while the presenter is
            // recording.
            case "yuntai_check_the_progress":
                if (mainPresenter.isRecorder()){
                    Communication.getInstance().yunTaiCheckProgress(delayPhotoIndex);
                }
                break;
            // Each connection change re-arms the low-battery warning. Connecting refreshes the
            // device name and reports the foreground state. Disconnecting opens the Bluetooth
            // connect screen and ends a running model 1 panorama as failed without releasing the
            // presenter.
            case "action_bleconnect_state_change":
                boolean hasConnect = broadcastActionEvent.isaBoolean();
                Log.e(TAG, "broadcastAction:hasConnect = "+hasConnect);
                havebeenRemainLowBattery = false;
                mainPresenter.bleStatueChange(hasConnect);
                top_control_layout.bleStauteChange(hasConnect,2);
                if (hasConnect){
                    updateSettingGeneralDeviceNameUI();
                    sendMessageToBtNeedResponse(isApplicationForeground());
                }else {
                    //启动蓝牙dialog
                    Intent intent = new Intent(XiaomiAtom2Activity.this,Atom2bluetoothConnectDialogActivity.class);
                    startActivity(intent);
                    if (Atom2Account.getInstance().userInfo.currentShootingModel == 1&&dialogControl.panoramicDialogisRecodering()){
                        changeRecorderUi(false,false,false,Atom2Account.getInstance().userInfo.currentShootingModel,4);
                    }
                }
                break;
            // Both media events carry the album icon source in the event's extra.
            case "action_media_change":
                xiaomiBottomLayout.updateAlbumIcom(broadcastActionEvent.getExtra());
                break;
            case "action_media_load_complete":
                xiaomiBottomLayout.updateAlbumIcom(broadcastActionEvent.getExtra());
                break;
            case "action_phone_battery_changed":
                top_control_layout.showPhoneBattery();
                break;
            // Warns once when the device battery is at 20 or below; for example, a level of 20
            // warns and 21 does not. The flag stays set until the next connection change.
            case "action_yuntai_battery_changed":
                top_control_layout.showYuntaiBattery();
                if (Communication.getInstance().getYuntaiBatteryLevel()<=20 && !havebeenRemainLowBattery){
                    havebeenRemainLowBattery = true;
                    dialogControl.showYuntaiPushStateDialog(XiaomiAtom2Activity.this,currentDegress,0);
                }
                break;
            // The version reply updates the settings label, cancels the presenter's no-response
            // message and then asks for server firmware info, which comes back as
            // "atom2_query_server_firmaware_return".
            case "yuntai_apply_firmware_version_return":
                // 设备版本信息显示处理
                updateSettingGeneralVersionUI();
                mainPresenter.removeMsgRequestyuntaiversionNorespon();
                UpdateVersionUtil.requestFirmwareInfo();
                break;
            // The hardware key events pass their byte on to the bottom layout, which handles the
            // key action.
            case "key_zoom_top":
                xiaomiBottomLayout.increaseZoomKey(broadcastActionEvent.getaByte(),true);
                break;
            case "key_zoom_bottom":
                xiaomiBottomLayout.reduceZoomKey(broadcastActionEvent.getaByte(),true);
                break;
            case "key_function":
                xiaomiBottomLayout.functionKey(broadcastActionEvent.getaByte());
                break;
            case "key_shooting":
                xiaomiBottomLayout.shootingKey(broadcastActionEvent.getaByte());
                break;
            case "key_trigger":
                xiaomiBottomLayout.triggerKey(broadcastActionEvent.getaByte());
                break;
            // The three analog panorama events return device replies to panoramaPresenter in
            // protocol order: start, each turn index, then end.
            case "analog_panoramic_start_data":
                panoramaPresenter.startOrderReturn(broadcastActionEvent.isaBoolean());
                break;

            case "analog_panoramic_yuntai_turn_index_data":
                panoramaPresenter.sendAnalogPanoramicNextOrderReturn(broadcastActionEvent.getAnInt1());
                break;

            case "analog_panoramic_end_data":
                panoramaPresenter.stopOrderReturn();
                break;

            // Cancels tracking only if tracking is on, and also removes any pending auto-track
            // message so it cannot restart tracking.
            case "yuntai_trace_face_object_cancle":
                if (ObjectDetectThread.getInstance().isTracking()){
                    mHandler.removeMessages(msg_auto_object_detect);
                    mainPresenter.closeTrackObject();
                }
                break;

            // Keeps the bottom and top layouts showing the same follow model.
            case "yuntai_contextual_model":
                int model  =  broadcastActionEvent.getAnInt1();
                xiaomiBottomLayout.changeFollowModelUI(model);
                top_control_layout.changeFollowModel(model);
                break;

            // A true flag lets the bottom layout toggle recording. With false, only a stop is
            // done: an active recording is stopped the same way, and otherwise a recorder UI that
            // is still counting down is cancelled. That means a night-exposure timeout in model 0
            // or a panorama release in model 1, after which the UI is reset as failed.
            case "recoder_key":
                if (broadcastActionEvent.isaBoolean()){
                    xiaomiBottomLayout.clickkeyRecoder();
                }else {
                    if (mainPresenter.isRecorder()){
                        xiaomiBottomLayout.clickkeyRecoder();
                    }else if (recorderLayout.isRecodingUI()){
                        if (Atom2Account.getInstance().userInfo.currentShootingModel == 0){
                            mainPresenter.setNightExposureTimeOut();
                        }else if (1 == Atom2Account.getInstance().userInfo.currentShootingModel){
                            panoramaPresenter.release();
                        }
                        changeRecorderUi(false,false,false,Atom2Account.getInstance().userInfo.currentShootingModel,3);
                    }
                }
                break;
        }
    }

    // 更新设置界面的设备版本
    private void updateSettingGeneralVersionUI(){
        String deviceVerison = "unknown";
        Atom2FirmWareVersionInfo atom2FirmWareVersionInfo = Communication.getInstance().getYuntaifirmWareVersionInfo();
        if (atom2FirmWareVersionInfo!=null) {
            deviceVerison = atom2FirmWareVersionInfo.latestVersion;
        }

        top_control_layout.updateSettingGeneralVersionUI(deviceVerison);
    }

    // 更新设置界面的设备名称
    public void updateSettingGeneralDeviceNameUI(){
        String deviceName = "unknown";

        BluetoothDevice bluetoothDevice = Communication.getInstance().getBluetoothDevice();
        if(bluetoothDevice != null && bluetoothDevice.getName() != null) {
            deviceName = bluetoothDevice.getName();
        }

        top_control_layout.updateSettingGeneralDeviceNameUI(deviceName);
    }

    //相册点击事件
    @Override
    public void openAlbum() {
        startActivity(new Intent(this, PhotoAlbumActivity.class));
    }

    @Override
    public boolean openGesture(boolean is) {
        Log.d(TAG, "openGesture: open ="+is);
        Atom2Account.getInstance().userInfo.settingsParameter.openGestureOperation_right = is;
        mainPresenter.setGesturesStatus(is);
        return false;
    }

    @Override
    public boolean clickRecord() {
        if (!isStart){
            return false;
        }

        if (System.currentTimeMillis()- lastClickShootingKey <1500){
            return false;
        }
        lastClickShootingKey = System.currentTimeMillis();
        int currentModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        switch (currentModel){
            // The front camera is refused. Otherwise the start result of clickRecoderButtom is
            // passed as isStart, so a failed start leaves the UI idle.
            case 0:   //夜景曝光
                if (mainPresenter.isFrontCamera()){
                    dialogControl.showHintDialog(XiaomiAtom2Activity.this,currentDegress,R.string.frontcamera_no_surport_funciton);
                    return false;
                }
                changeRecorderUi(false, mainPresenter.clickRecoderButtom(),true, currentModel,8);
                break;
            // Needs a real Bluetooth connection, the rear camera and no panorama dialog already
            // open. The UI switches to the panorama dialog before the presenter starts, so its
            // progress callbacks find the dialog showing.
            case 1:   //全景
                if (Communication.getInstance().isBtRealConnect()){
                    if (mainPresenter.isFrontCamera()){
                        dialogControl.showHintDialog(XiaomiAtom2Activity.this,currentDegress,R.string.frontcamera_no_surport_funciton);
                        return false;
                    }
                    if (dialogControl.panoramicDialogIsShow()){
                        return false;
                    }
                    changeRecorderUi(false,true,true,currentModel,10);
                    panoramaPresenter.startAnalogPanoramic();
                }else {
                    dialogControl.showHintDialog(XiaomiAtom2Activity.this,currentDegress,R.string.please_conneted_device);
                }
                break;
            case 2: //拍照
                // Maps the setting index to a countdown in seconds: 0 gives 0, 1 gives 3, 2 gives
                // 5 and 3 gives 7. Any other index also gives 0 and captures at once. For example,
                // pictureCountDown 2 opens a 5 s countdown dialog.
                int pictureTime = Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown;
                int showTime = 0;
                switch (pictureTime){
                    case 0:
                        showTime = 0;
                        break;
                    case 1:
                        showTime = 3;
                        break;
                    case 2:
                        showTime = 5;
                        break;
                    case 3:
                        showTime = 7;
                        break;
                }
                Log.e(TAG, "clickRecord: countDownTime ="+showTime);
                if (showTime == 0){
                    mainPresenter.clickRecoderButtom();
                    changeRecorderUi(false,false,true,currentModel, 9);
                }else {
                    // The dialog calls startTakePicture when the countdown ends. Model 2 is passed
                    // as a literal because the callback may run after the model has changed.
                    dialogControl.showTakingPictureDialog(XiaomiAtom2Activity.this, currentDegress, showTime, false, new TakingPictureInterface() {
                        @Override
                        public void startTakePicture() {
                            mainPresenter.clickRecoderButtom();
                            changeRecorderUi(false,false,true,2, 9);
                        }

                        @Override
                        public void countDownTime(boolean finish) {
                            //倒计时中播放提示音并开启闪光灯
                            playDownTimeVoice(finish);
                            openFlashLight();
                        }

                        @Override
                        public void startTakePictureTimeout() {

                        }
                    });
                }
                break;
            // While recording, the UI returns to idle right away and the presenter stops 200 ms
            // later through a posted runnable. On start, the result of clickRecoderButtom decides
            // between the recording UI and a failed reset.
            case 3:
                if (mainPresenter.isFrontCamera()&&4 ==currentModel){     //前置摄像头不支持此功能
                    dialogControl.showHintDialog(XiaomiAtom2Activity.this,currentDegress,R.string.frontcamera_no_surport_funciton);
                    return false;
                }
                if (mainPresenter.isRecorder()){    //停止
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainPresenter.clickRecoderButtom();
                        }
                    },200);

                    changeRecorderUi(false,false,true,currentModel,11);
                }else {
                    if (!mainPresenter.clickRecoderButtom()){
                        changeRecorderUi(false,false,false,currentModel,13);
                    }else {
                        changeRecorderUi(false,true,true,currentModel,12);
                    }
                }
                break;
            // Same start and stop flow as model 3, except that a stop reaches the presenter
            // immediately. The front-camera check applies only to model 4.
            case 4:
            case 6:
            case 7:
                if (mainPresenter.isFrontCamera()&&4 ==currentModel){     //前置摄像头不支持此功能
                    dialogControl.showHintDialog(XiaomiAtom2Activity.this,currentDegress,R.string.frontcamera_no_surport_funciton);
                    return false;
                }
                if (mainPresenter.isRecorder()){    //停止
                    mainPresenter.clickRecoderButtom();
                    changeRecorderUi(false,false,true,currentModel,14);
                }else {
                    if (!mainPresenter.clickRecoderButtom()){
                        changeRecorderUi(false,false,false,currentModel,16);
                    }else {
                        changeRecorderUi(false,true,true,currentModel,15);
                    }
                }
                break;
            // Equal start and end angles are refused. A connection is needed only to start;
            // stopping works offline and also cancels the time-lapse on the device. The start
            // itself waits for the device event "yuntai_rotate_to_the_starting_position".
            case 5:
                int startAngle = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle;
                int endAngle = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle;
                if (startAngle == endAngle){
                    dialogControl.showHintDialog(XiaomiAtom2Activity.this,currentDegress,R.string.angle_setting_parmerater_erro);
                    return false;
                }
                boolean isRecoder =  mainPresenter.isRecorder();
                if (!Communication.getInstance().isBtRealConnect() && !isRecoder){
                    dialogControl.showHintDialog(XiaomiAtom2Activity.this,currentDegress,R.string.please_conneted_device);
                    return false;
                }
                Log.d(TAG, "clickRecord: isRecorder ="+isRecoder);
                if (isRecoder){         //正在录制，则停止拍摄
                    dialogControl.dismissTrackDelayProcessingDialog();
                    mainPresenter.clickRecoderButtom();
                    changeRecorderUi(false,false,true,currentModel,17);
                    Communication.getInstance().cancelTimeLapsePhoto();
                }else {
                    isTurnOver = false;
                    // Both positions index lookup lists in DataLoadsUtils, and the photo count is
                    // the duration value times 60000 divided by the interval value. For example,
                    // values 10 and 5000 give 10*60000/5000 = 120. The interval value must not be
                    // zero.
                    int intervalsPosition = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval;
                    int interval = DataLoadsUtils.getInstance().getDelayIntervalListInteger().get(intervalsPosition);
                    int photoPosition = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg;
                    int photoCount = DataLoadsUtils.getInstance().getDelayDurationListInterger(true).get( photoPosition);
                    int count = photoCount *60000/interval;
                    Communication.getInstance().sendTakePhotoPoint(
                            DataLoadsUtils.getInstance().getDelayAngleIntervalList().get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle),
                            DataLoadsUtils.getInstance().getDelayAngleIntervalList().get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle),
                            count,interval);

                    // Replaces any older timeout and arms a new 10 s one, so only the latest
                    // request can close the processing dialog.
                    mHandler.removeMessages(msg_send_track_delay_start_timeout);
                    mHandler.sendEmptyMessageDelayed(msg_send_track_delay_start_timeout,10000);
                    dialogControl.showTrackDelayProcessingDialog(XiaomiAtom2Activity.this,currentDegress);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Only toggles the follow-mode view in the top layout.
     */
    @Override
    public void openFollowModel(boolean isOpen) {
        //开启或者关闭跟随模式
        if (null != top_control_layout){
            top_control_layout.showFollowModeView(isOpen);
        }
    }

    //前后后置摄像头切换
    @Override
    public void switchCamera() {
        if (!isRecodeingUI() && !mainPresenter.isRecorder()){
            mainPresenter.switchCamera();
        }

    }

    @Override
    public void zoomSeekBarChange(float progress,boolean move) {
         mainPresenter.setCameraZoom(progress,move);
    }

    //焦距变化
    @Override
    public void focusSeekBarChange(float degrees) {
        mainPresenter.setCameraFocalLength(degrees);
    }

    /**
     * Routes bottom-layout mode picks through shootingModelChange with isInit set to false.
     */
    @Override
    public void changeShootingModel(int commingShootingModel) {
        shootingModelChange(commingShootingModel,false);
    }

    @Override
    public void bottomControlLayoutControlLayoutObjTrack(boolean isOpen) {
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 1
                || Atom2Account.getInstance().userInfo.currentShootingModel == 4
                || Atom2Account.getInstance().userInfo.currentShootingModel == 0
                || Atom2Account.getInstance().userInfo.currentShootingModel == 7){
            return;
        }

        if (!ObjectDetectThread.getInstance().isTracking()){
            mHandler.sendEmptyMessageDelayed(msg_auto_object_detect,500);
        }else {
            mHandler.removeMessages(msg_auto_object_detect);
            mainPresenter.closeTrackObject();
        }
    }

    @Override
    public void burstCapture(boolean onShooting) {
        int currentModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        if (currentModel == 2){
            changeRecorderUi(false, onShooting,true,currentModel,22);
            mainPresenter.burstCapture(onShooting);
        }
    }

    @Override
    public void onDetectObjectAreaTooSmall() {
    }

    @Override
    public void onBeautyShowFilterHint() {
    }

    /**
     * Re-arms gesture handling, so the next label is acted on even if it matches the previous one.
     */
    @Override
    public void onLoseHand() {
        isLoseHand = true;
        lastHandLabel = -1;
    }

    @Override
    public void onBeautyUpdate() {
    }

    @Override
    public void onCountDownUpdate() {
    }

    @Override
    public void onParameterISO(String iso) {
        mainPresenter.setISO(iso);
    }

    /**
     * Besides passing the shutter to the presenter, this also updates the bottom layout's shutter
     * display.
     */
    @Override
    public void onParameterShutter(String shutter) {
        mainPresenter.setExposureTime(shutter);
        if (null != xiaomiBottomLayout){
            xiaomiBottomLayout.changeShutterUI(shutter);
        }
    }

    @Override
    public void onParameterEV(String ev) {
        mainPresenter.setCompensation(ev);
    }

    /**
     * setVideoData's second argument tells a resolution (true) apart from a frame rate (false).
     */
    @Override
    public void onVideoResolution(String resolution) {
        mainPresenter.setVideoData(resolution, true);
    }

    @Override
    public void onVideoFPS(String fps) {
        mainPresenter.setVideoData(fps, false);
    }

    @Override
    public void onSettingCleanUpdate() {

    }

    @Override
    public void onParameterModel(boolean model) {
    }

    @Override
    public void onSlowSpeedUpdate(String speed) {
        mainPresenter.showParameter1(speed);
    }

    @Override
    public void onFollowModelUpdate(int status) {
        xiaomiBottomLayout.changeFollowModelUI(status);
        mainPresenter.settingsYuntaiFollowingModel(status);
    }

    @Override
    public void onFollowModelClose() {
        if(null != xiaomiBottomLayout) xiaomiBottomLayout.closeFollowModel();
    }

    @Override
    public void onSettingMirrorUpdate() {
        mainPresenter.selfileMirror();
    }


    @Override
    public void onSettingFlashUpdate(int mode) {
        mainPresenter.setFlashMode(mode);

    }

    @Override
    public void onSettingResolutionUpdate(String mode) {
        mainPresenter.showParameter4(mode);
    }

    @Override
    public void onSettingWhiteBalanceUpdate(int mode) {
        mainPresenter.setWhiteBalance(""+mode);
    }

    /**
     * Showing the grid calls setLines(0) and hiding it calls setLines(2).
     */
    @Override
    public void onSettingGridUpdate(boolean isShow) {
        if (isShow){
            myControlView.setLines(0);
        }else {
            myControlView.setLines(2);
        }
    }

    @Override
    public void onSettingAimingUpdate() {

    }

    @Override
    public void onTouchUpGLView() {
    }

    /**
     * A touch on the preview goes both to the presenter and to the top layout.
     */
    @Override
    public void onTouchDownGLView() {
        mainPresenter.singleTouchView();
        top_control_layout.onTouchDownGLView();
    }

    @Override
    public void onFocus(float x, float y) {
        mainPresenter.setFocusAndMeteringArea(x, y);
    }

    //连接蓝牙
    @Override
    public void clickBleButton() {
        if (!Communication.getInstance().isBtRealConnect()){
            Intent intent = new Intent(XiaomiAtom2Activity.this,Atom2bluetoothConnectDialogActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void purificationHomePage(boolean isOnclick) {
        xiaomiBottomLayout.purificationHomePage(isOnclick);
    }

    @Override
    public void gunsight(boolean isOnClick) {
        xiaomiBottomLayout.gunsight(isOnClick);
    }

    @Override
    public void cameraOpen(boolean isSupportPre) {
    }

    @Override
    public void settingHolderAutoCorrection() {
        xiaomiBottomLayout.autoCorrection();
    }

    @Override
    public void setBottomToTopSetInVisible() {
        top_control_layout.setSettingInVisible();
    }

    /**
     * Maps the detected rectangle to a device point using the surface size, the unfiltered
     * phoneDegress and the camera facing. The point is sent only while the activity is started.
     */
    @Override
    public void onObjectTrack(RectF rectF) {
        if (!acitivityStart){
            return;
        }
       Point finalRect = UtilsTool.transfromPoint(rectF,myglsurface.getWidth(),myglsurface.getHeight(),phoneDegress,mainPresenter.isFrontCamera());
        Communication.getInstance().requestYunTaiTraceFaceOrObject(finalRect.x,finalRect.y);
    }

    @Override
    public void onObjectTrackFailed() {
    }

    /**
     * Finishes the screen whatever deviceType is.
     */
    @Override
    public void onBackHome(boolean deviceType) {
        this.finish();
    }


    private static byte by;

    /**
     * Every call first resets the shared state: the bottom layout's recorder UI, a visible top
     * layout and an idle recorder layout. The model-specific step follows, and model 2 has no
     * case, so it gets only this reset. The last argument is used only in the log line, to tell
     * call sites apart. For example, model 3 with isStart true hides the top layout and zoom text,
     * shows the recording layout and tells the presenter that recording started.
     */
    private void changeRecorderUi(boolean isPresenterRelease,boolean isStart, boolean isSucceed,int currentId,int i){
        Log.e(TAG, "  changeRecorderUi: isStart ="+isStart+",isInit =" +isPresenterRelease+",succeed ="+isSucceed+",currentId ="+currentId+",position ="+i);
        xiaomiBottomLayout.setRecorderUI(isStart,isPresenterRelease);
        top_control_layout.setVisibility(View.VISIBLE);
        recorderLayout.click(false);
        switch (currentId){
            case 0:   //夜景曝光
                if (isStart){
                    top_control_layout.setVisibility(View.GONE);
                    xiaomiBottomLayout.zoomAndFocusTextLayout_isVisible(false);
                    if (!dialogControl.nightExposureDialogIsShow()){
                        // When the night-exposure dialog times out, the UI is reset as failed and
                        // the presenter is told that the exposure ended.
                        dialogControl.showNightExposureDialog(XiaomiAtom2Activity.this, currentDegress, new NightExposureDialogLisener() {
                            @Override
                            public void timeOut() {
                                changeRecorderUi(false,false,false,0,19);
                                mainPresenter.setNightExposureTimeOut();

                            }
                        });
                    }
                }else {
                    xiaomiBottomLayout.zoomAndFocusTextLayout_isVisible(true);
                    top_control_layout.setVisibility(View.VISIBLE);
                    // On stop, the night-exposure dialog switches to its result view using
                    // isSucceed.
                    dialogControl.nightExposureDialogShowResultView(isSucceed);
                }
                break;
            case 1:   //全景
                if (isStart){
                    xiaomiBottomLayout.zoomAndFocusTextLayout_isVisible(false);
                    top_control_layout.setVisibility(View.GONE);
                    dialogControl.showPanoramicDialog(XiaomiAtom2Activity.this, currentDegress);
                }else {
                    xiaomiBottomLayout.zoomAndFocusTextLayout_isVisible(true);
                    // A result is shown only while the panorama dialog is open, and the presenter
                    // is stopped only when isPresenterRelease is true, as in onStop.
                    if (dialogControl.panoramicDialogIsShow()){
                        dialogControl.panoramicDialogShowCompoundResult(isSucceed);
                        if (isPresenterRelease){
                            panoramaPresenter.stopAnalogPanoramic();
                        }
                    }
                }
                break;
            case 3:
            case 4:
            case 5:
            case 7:
                if (isStart){
                    top_control_layout.setVisibility(View.GONE);

                    xiaomiBottomLayout.zoomAndFocusTextLayout_isVisible(false);
                    xiaomiBottomLayout.relativeGesture();
                }else {
                    xiaomiBottomLayout.zoomAndFocusTextLayout_isVisible(true);
                }
                recorderLayout.click(isStart);
                mainPresenter.recdoerStatusChange(isStart);
                break;
            // Model 6 additionally turns the presenter's static following mode on or off together
            // with recording.
            case 6:
                if (isStart){
                    top_control_layout.setVisibility(View.GONE);
                    xiaomiBottomLayout.zoomAndFocusTextLayout_isVisible(false);
                } else {
                    xiaomiBottomLayout.zoomAndFocusTextLayout_isVisible(true);
                }
                recorderLayout.click(isStart);
                mainPresenter.setStaticFollowingModel(isStart);
                mainPresenter.recdoerStatusChange(isStart);
                break;
        }
    }

    //切换拍摄模式
    private void shootingModelChange(int comming,boolean isInit){
        if (currentShootingModelPosition == comming){
            return;
        }

        if (top_control_layout != null){
            top_control_layout.updateModel(comming);
        }

        currentShootingModelPosition = comming;
        Atom2Account.getInstance().userInfo.zoomValue = 1.0f;
        mainPresenter.setCameraZoom(1.0f,true);
        xiaomiBottomLayout.changeZoom(1.0f);

        boolean isOpenObjStatus = comming == 2 || comming == 3 || comming == 5;
        Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right = isOpenObjStatus;
        mainPresenter.setObjectsDetectStatus(isOpenObjStatus);
        mainPresenter.setObjectTrackStatus(isOpenObjStatus);
        mainPresenter.switchShootingModel(comming,isInit);
    }

    /**
     * A failure is shown only if the user is still in model 1.
     */
    @Override
    public void analogPanoramicFaild() {
        if(Atom2Account.getInstance().userInfo.currentShootingModel == 1){
            changeRecorderUi(false,false,false,Atom2Account.getInstance().userInfo.currentShootingModel,20);
        }
    }

    /**
     * Ends the panorama as a success in whatever model is current.
     */
    @Override
    public void analogPanoramicCompoundSucceed() {
        changeRecorderUi(false,false,true,Atom2Account.getInstance().userInfo.currentShootingModel,21);
    }

    /**
     * Updates the remaining-picture count in the panorama dialog.
     */
    @Override
    public void analogPanoramicIndex(int index) {
        dialogControl.panoramicDialogUpdateRemainPictureUI(index);
    }

    @Override
    public void analogPanoramicCompoundStart() {
        dialogControl.panoramicDialogShowCompoundView();
    }

    @Override
    public void setStartClose() {
    }

    //屏幕适配比例
    public float getRATIO(){
        DisplayMetrics dm =new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        //计算比例
        float widthRatio = (float) screenWidth / 480.0f;
        float heightRatio = (float) screenHeight / 800.0f;
        float finalRATIO = Math.min(widthRatio,heightRatio);
        if (widthRatio != heightRatio){
            if (finalRATIO == widthRatio){
                Math.round((screenHeight-800.0f*finalRATIO)/2.0f);
            }else {
                Math.round((screenWidth-480.0f*finalRATIO)/2.0f);
            }

        }

        return finalRATIO;
    }




}
