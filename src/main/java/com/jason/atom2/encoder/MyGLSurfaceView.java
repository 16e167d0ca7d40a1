/*
 * Shows the camera preview through an OpenGL ES 2.0 renderer that draws only when asked, and sizes
 * itself to match the chosen capture aspect ratio. init builds a CameraRender around a
 * MyGLSurfaceUtils that runs on its own HandlerThread, and that helper calls back here when the
 * camera opens or the rotation must be reset. Rotation and mirroring are recomputed from the
 * selected camera id and the screen rotation whenever the configuration or the filter set changes.
 * setPreviewSize picks a capture size and classes it as 4:3, 16:9 or other. changePreviewSize then
 * stores the preview, capture and surface sizes in the shared account parameters and gives this
 * view and the ControlView overlay matching margins.
 */
package com.jason.atom2.encoder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.ncnn_thread.GestureThread;
import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.atom2.encoder.preview_thread.PreviewThread;
import com.jason.atom2.myinterface.OnGLSurfaceViewListener;
import com.jason.atom2.utils.BottomMenuPictureUtils;
import com.jason.atom2.utils.BottomMenuVideoUtils;
import com.jason.atom2.utils.CameraParametersUtils;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.FilterType;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.jason.common.model.common.CameraVideoSize;

public class MyGLSurfaceView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener,SurfaceHolder.Callback, MyGLSurfaceUtils.OnGlSurfaceListner{
    public MyGLSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private static final String TAG = "MyGLSurfaceView";

    private CameraRender cameraRender;
    /**
     * Rotation in degrees, stored from outside through setCurrentDegrees and 0 until then;
     * changePreviewSize trims the height for the anamorphic lens when it is a multiple of 180, and
     * the width otherwise.
     */
    private int currentDegrees;
    private Context mContext;

    /**
     * Both constructors run this. The EGL client version must be set before setRenderer, and the
     * render mode is set after it, so the order of these calls matters.
     */
    private void init(Context context) {
        Log.d(TAG, "init_myglsurfaceview: ");
        setEGLContextClientVersion(2);;
        // start must run before getLooper, because getLooper returns null for a thread that has
        // not been started.
        HandlerThread handlerThread = new HandlerThread("GlSurfaceView");
        handlerThread.start();
        MyGLSurfaceUtils myGLSurfaceUtils = new MyGLSurfaceUtils(context,handlerThread.getLooper(),this);
        myGLSurfaceUtils.setOnGlSurfaceListner(this);
        cameraRender = new CameraRender(myGLSurfaceUtils);
        mContext = context;
        setRenderer(cameraRender);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG,"on rotation changed");
        resetCameraRotation();
    }

    /**--------------------------从MyGLSurfaceUtils接受到事件----------------------------*/
    @Override
    public void onResetCameraRotation() {
        Log.d(TAG, "onResetCameraRotation: --- onRotationChanged");
        resetCameraRotation();
    }

    @Override
    public void onCameraOpen() {
        clearDraw(false);
        requestRender();

        boolean filter;
        // Only camera id 1 sets the flag to true; any other id gives false.
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1){
            filter= true;
        }else {
            filter= false;
        }
        PreviewThread.getInstance().setFrontCamera(filter);
        NCNNThread.getInstance().setFrontCamera(filter);
        GestureThread.getInstance().setFrontCamera(filter);
    }



    /**-------------------------添加滤镜的接口-------------------*/
    public void onFilterChanged(FilterType filterType) {
        cameraRender.addFilter(filterType);
        resetCameraRotation();
    }

    public void removeFilter(FilterType filterType) {
        cameraRender.removeFilter(filterType);
        resetCameraRotation();
    }

    public FilterType getCurrentFilterType() {
        return cameraRender.getFilterType();
    }

    public void adjustFilter(int progress) {
        cameraRender.adjustFilter(progress);
    }

    public boolean canAdjustFilter() {
        return cameraRender.canAdjust();
    }

    /**
     * Needs a current activity from SnoppaApp. It gets the display rotation for the selected
     * camera from M2Camera2 and passes it to the renderer with two flip flags. For camera id 1 the
     * flag goes in the third argument when the screen is at ROTATION_0 or ROTATION_180, and in the
     * second argument otherwise. Example: camera 1 at ROTATION_90 calls onRotationChanged(degress,
     * true, false). Any other camera gets both flags false.
     */
    private void resetCameraRotation() {
        int cameraId = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId();
        int degress =  M2Camera2.getInstance().getCameraDisplayRotation(cameraId);
        int screenRotation = SnoppaApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();
        Log.d(TAG, "resetCameraRotation: degress = " +degress + " , rotation = " + screenRotation + " , currentDegrees = " + currentDegrees + " , cameraId = " + cameraId);

        boolean vflip = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
        if (cameraId == 1){
            boolean hflip;
            Log.d(TAG, "resetCameraRotation: isFront = true");
            hflip = true;
            //横竖屏
            if (screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180){
                if (currentDegrees == 90 || currentDegrees == 270){
                    cameraRender.onRotationChanged(degress, false, hflip);
                }else {
                    cameraRender.onRotationChanged(degress, false, hflip);
                }
            }else {
                if (currentDegrees == 90 || currentDegrees == 270){
                    cameraRender.onRotationChanged(degress, hflip,false);
                }else {
                    cameraRender.onRotationChanged(degress, hflip,false);
                }
            }
        }else {
            Log.d(TAG, "resetCameraRotation: isFront = false");
            cameraRender.onRotationChanged(degress, false, false);
        }
    }


    /**-----------------------------------------------------------------------------*/
    public int getCameraDisplayRotation(int cameraId){
        //找到对应的摄像头方向
        Camera.CameraInfo info = new Camera.CameraInfo();
        int rotation = 0;
        try {
            Camera.getCameraInfo(cameraId, info);
            WindowManager WM = SnoppaApp.getCurrentActivity().getWindowManager();
            rotation = WM.getDefaultDisplay().getRotation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "getCameraDisplayRotation : rotation -- "+rotation + " , info.orientation : "+info.orientation  + " , info.facing : "+info.facing);

        int degress = 0;
        switch (rotation){
            case Surface.ROTATION_0:
                degress = 0;
                break;
            case Surface.ROTATION_180:
                degress = 180;
                break;
            case Surface.ROTATION_90:
                degress = 90;
                break;
            case Surface.ROTATION_270:
                degress = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degress = (info.orientation + degress) % 360;
        } else {
            degress = (info.orientation - degress + 360) % 360;
        }

        Log.i(TAG,"rotate degress:" + degress);
        return degress;
    }


    /**
     * A null size is chosen by shooting model: 1, 2, 5, 6 and 7 take the picture size, 3 the video
     * size, 4 the picture size replaced by the high video size when one is listed, and any other
     * model the camera2 video size. The size is then classed by cross-multiplying its long and
     * short sides, so no division rounds: exactly 4:3 is proportion 0, exactly 16:9 is 1, anything
     * else is 2. Example: 1920x1080 gives 1920*9 = 17280 = 1080*16, so proportion 1.
     */
    public void setPreviewSize(CameraSize cameraSize, ControlView controlView) {
        Log.d(TAG, "setPreviewSize: "+ cameraSize + " , " + controlView);
        if (cameraSize == null){
            int shootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
            Log.d(TAG, "setPreviewSize: shootingModel = " + shootingModel);
            switch (shootingModel){
                case 1:
                case 2:
                case 5:
                case 6:
                case 7:

                    CameraSize pictureSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                    Log.d(TAG, "changeSurfaceSize: cameraSize = " + cameraSize);
                    cameraSize = pictureSize;
                    break;
                case 3:
                    cameraSize = BottomMenuVideoUtils.getInstance().getVideoSize();
                    break;
                case 4:
                    cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
                    if (Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSizes().size()>0){
                        CameraVideoSize videoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getHighVideoSize();
                        if (videoSize != null){
                            cameraSize = new CameraSize(videoSize.getWidth(),videoSize.getHeight(),null);
                        }
                    }
                    break;
                default:
                    cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
                    break;
            }
        }

        Log.d(TAG, "setPreviewSize: size = " + cameraSize);
        int width = cameraSize.getWidth();
        int height = cameraSize.getHeight();
        // Using the long and short side makes orientation irrelevant, so 1080x1920 and 1920x1080
        // fall into the same class.
        int long_side;
        int short_side;
        if (width > height) {
            long_side = width;
        } else {
            long_side = height;
        }
        if (width < height) {
            short_side = width;
        } else {
            short_side = height;
        }
        if (long_side * 3 == short_side * 4) {
            changePreviewSize(0, cameraSize, controlView);
        } else if (long_side * 9 == short_side * 16) {
            changePreviewSize(1, cameraSize, controlView);
        } else {
            changePreviewSize(2, cameraSize, controlView);
        }
    }

    /**
     * Takes the screen size, subtracts the notch height, and for 4:3 also the top and bottom crop,
     * which are both 0 dp here. It gets a preview size for the proportion, falls back to the
     * capture size when none is found, and always uses the capture size in shooting model 4. It
     * stores that size and sends the capture size to the video or picture setting. It then fits a
     * width to the available height and gives this view and the ControlView identical margins, so
     * the two overlap exactly.
     */
    private void changePreviewSize(int proportion, CameraSize cameraSize, ControlView controlView) {
        int surfaceWidth = CameraParametersUtils.getIntance().getScreenSize().getWidth();
        int surfaceHeight = CameraParametersUtils.getIntance().getScreenSize().getHeight();
        Log.d(TAG, "changePreviewSize: surfaceWidth = " + surfaceWidth + " , surfaceHeight = " + surfaceHeight);
        // Both views must sit in a RelativeLayout, or these casts throw ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) controlView.getLayoutParams();
        layoutParams1.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams1.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        int height_crop_top = 0;
        int height_crop_bottom = 0;


        // Converted from dp; with 0 dp both stay 0, so the 4:3 margin terms add nothing.
        height_crop_top = dip2px(mContext, height_crop_top);
        height_crop_bottom = dip2px(mContext, height_crop_bottom);
        int notchHeight = CameraParametersUtils.getIntance().getNotchHeight();
        Log.d(TAG, "changePreviewSize: notchHeight = " + notchHeight);
        surfaceHeight = (proportion == 0) ? surfaceHeight - height_crop_bottom - height_crop_top : surfaceHeight;
        surfaceHeight = surfaceHeight - notchHeight;
        CameraSize size = getPreviewSize(proportion,surfaceWidth,surfaceHeight);
        if (size == null){
            size = cameraSize;
        }
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 4){
            size = cameraSize;
        }
        Atom2Account.getInstance().userInfo.camera2Parameters.setPreviewSize(size);
        Log.d(TAG, "changePreviewSize: " +Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode + " , size = " + size + " , cameraSize = " + cameraSize);
        if (Atom2Account.getInstance().userInfo.cameraParameter.isVideoMode){
            M2Camera2.getInstance().setVideoSize(cameraSize);
        }else {
            Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(cameraSize);
        }

        int width = surfaceWidth;
        int height = surfaceHeight;
        // Starts at the full screen width and narrows by 10 px until width*size.width/size.height
        // is no more than 10 px above the available height. Example: width 1080, 2000 px
        // available, preview 1920x1080 gives 1080*1920/1080 = 1920, which fits on the first pass.
        while (width > 0) {
            height = width * size.width / size.height;
            if (height - surfaceHeight <= 10) {
                break;
            }
            width -= 10;
        }
        // If the loop brought width down to zero or below without a fit, the full screen width is
        // restored; height keeps the value from the last pass.
        if (width <= 0) {
            width = surfaceWidth;
        }
        int anamorphic_width = 0;
        int anamorphic_height = 0;
        // With the anamorphic lens on, one dimension is scaled by the coefficient and rounded down
        // to a multiple of 16, which is the rule VideoEncodeCore uses for its encoded height. The
        // removed pixels become equal margins on both sides. Example: height 1920 and coefficient
        // 0.75 give 1440/16*16 = 1440, so the margins are (1920-1440)/2 = 240 at top and bottom.
        if (Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens){
            if (currentDegrees % 180 ==0 ){
                float coefficient = Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient();
                int inter_h = (int) (height * coefficient);
                int result_h = (height - inter_h / 16 * 16) / 2;
                anamorphic_height = result_h;
            }else {
                float coefficient = Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient();
                int inter_w = (int) (width * coefficient);
                int result_w = (width - inter_w / 16 * 16) / 2;
                anamorphic_width = result_w;
            }
        }
        // The surface size stored for other code is the visible area left after anamorphic
        // trimming.
        CameraSize currentSize = new CameraSize(width-2*anamorphic_width,height-2*anamorphic_height,null);
        Atom2Account.getInstance().userInfo.camera2Parameters.setSurfaceSize(currentSize);
        Log.d(TAG, "changePreviewSize: width = " + width + " , height = " + height + " , anamorphic_width = " + anamorphic_width + " , anamorphic_height = " + anamorphic_height + " , surfaceTempHeight = " + surfaceHeight);
        // Margins center the fitted size in the available area. Because the fit allows up to 10 px
        // of overshoot, the vertical margins can be as low as -5 px.
        if (proportion == 0) {
            layoutParams.setMargins((surfaceWidth - width) / 2 + anamorphic_width, ((surfaceHeight - height) / 2) + height_crop_top+ anamorphic_height, (surfaceWidth - width) / 2 + anamorphic_width, ((surfaceHeight - height) / 2) + height_crop_bottom+ anamorphic_height);
            layoutParams1.setMargins((surfaceWidth - width) / 2 + anamorphic_width, ((surfaceHeight - height) / 2) + height_crop_top+ anamorphic_height, (surfaceWidth - width) / 2 + anamorphic_width, ((surfaceHeight - height) / 2) + height_crop_bottom+ anamorphic_height);
        } else {
            layoutParams.setMargins((surfaceWidth - width) / 2 + anamorphic_width, ((surfaceHeight - height) / 2)+ anamorphic_height, (surfaceWidth - width) / 2 + anamorphic_width, ((surfaceHeight - height) / 2)+ anamorphic_height);
            layoutParams1.setMargins((surfaceWidth - width) / 2 + anamorphic_width, ((surfaceHeight - height) / 2)+ anamorphic_height, (surfaceWidth - width) / 2 + anamorphic_width, ((surfaceHeight - height) / 2)+ anamorphic_height);
        }
        this.setLayoutParams(layoutParams);
        controlView.setLayoutParams(layoutParams1);
    }

    /**
     * Keeps one preview size per proportion in camera2Parameters. 16:9 and 4:3 reuse the stored
     * size and call CameraUtils.getChangeSize only when none is stored yet, then store the result.
     * Proportion 2 is never stored, so it is computed on every call. Because stored sizes are
     * reused, later calls with a different surface size get the size computed for the first one.
     */
    private static CameraSize getPreviewSize(int proportion, int surfaceWidth, int surfaceHeight) {
        CameraSize size = null;
        if (proportion == 1) {
            size = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize_16to9();
        } else if (proportion == 0) {
            size = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSize_3to4();
        }
        Log.d(TAG, "getPreviewSize: proportion = " + proportion + " , surfaceWidth = " + surfaceWidth + " , surfaceTempHeight = " + surfaceHeight);
        if (size == null) {
            size = CameraUtils.getInstance().getChangeSize(surfaceWidth, surfaceHeight, proportion);
            if (proportion == 1) {
                Atom2Account.getInstance().userInfo.camera2Parameters.setPreviewSize_16to9(size);
            } else if (proportion == 0) {
                Atom2Account.getInstance().userInfo.camera2Parameters.setPreviewSize_3to4(size);
            }
        }

        Log.d(TAG, "getPreviewSize: " + size);
        return size;
    }

    /**
     * 将dip或dp值转换为px值，保证尺寸大小不变
     *
     * @param context
     * @param dpValue
     * @return
     */
    private int dip2px(Context context, int dpValue) {
        if (context == null)
            return dpValue;
        final float SCALE = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * SCALE + 0.5f);
    }


    /*****************自定义事件传递实现回调***************************/
    private OnGLSurfaceViewListener mOnGLSurfaceViewListener;
    /**
     * Notifies the outside listener first, if one is set, then the renderer, and requests a frame
     * so the change shows even when no new camera frame arrives.
     */
    public void clearDraw(boolean isClear) {
        if (mOnGLSurfaceViewListener != null){
            mOnGLSurfaceViewListener.onClearDraw(isClear);
        }
        cameraRender.clearDraw(isClear);
        requestRender();
    }

    /**
     * Resets the renderer's clear counter and redraws at once, without waiting for the next camera
     * frame.
     */
    public void resetClear() {
        cameraRender.resetClearCount();
        requestRender();
    }


    public CameraRender getCameraRender() {
        return cameraRender;
    }


    /**
     * Only stores the value; it takes effect at the next changePreviewSize call, not immediately.
     */
    public void setCurrentDegrees(int rotation) {
        this.currentDegrees = rotation;
    }

    public void setOnGLSurfaceViewListener(OnGLSurfaceViewListener onGLSurfaceViewListener) {
        this.mOnGLSurfaceViewListener = onGLSurfaceViewListener;
    }
}
