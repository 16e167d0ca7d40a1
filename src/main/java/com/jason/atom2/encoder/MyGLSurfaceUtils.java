/*
 * Runs camera setup in order on a Handler bound to the caller's Looper, and animates a
 * tap-to-focus frame. openCamera posts SETUP_CAMERA, delayed 200 ms while a Camera2 close is
 * pending. handleMessage then opens the camera if needed, asks the listener to reset rotation and
 * schedules OPEN_CAMERA 500 ms later, which reports onCameraOpen. Messages reach handleMessage
 * through CameraHandler on that Looper's thread, so the flags here change one step at a time.
 * setFocusRect is separate: it fills eight segments of a focus frame whose size pulses over 500
 * ms.
 */
package com.jason.atom2.encoder;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jason.atom2.camera2.M2Camera2;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;

public class MyGLSurfaceUtils implements CameraHandlerListner {

    private static final String TAG = "MyGLSurfaceUtils";

    private static final int PORTRAIT = 1;
    private static final int LANDSCAPE = 2;
    private CameraHandler cameraHandler;

    /**
     * Read once from the resource configuration at construction and not updated in this class.
     */
    private int mOrientation;                           //手机横屏和竖屏的标识
    private SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener;   //SurfaceTexture监听

    private boolean isDoubleCamera;

    private OnGlSurfaceListner mOnGlSurfaceListner;

    private boolean hasNoFace = false;
    /**
     * Forces SETUP_CAMERA to reopen even when a Camera2 device already exists.
     */
    private boolean replaceCamera = false;
    private int myWidth;
    private int myHeight;

    /**
     * Cleared when SETUP_CAMERA finishes, finds no open is needed, or the open throws. It stays
     * set if no current activity exists.
     */
    private boolean isOpening = false;                  //打开相机关闭相机锁
    private boolean isUseCamera2;

    public interface OnGlSurfaceListner {
        void onResetCameraRotation();
        void onCameraOpen();
    }

    public void setOnGlSurfaceListner(OnGlSurfaceListner onGlSurfaceListner) {
        mOnGlSurfaceListner = onGlSurfaceListner;
    }

    public boolean isOpening() {
        return isOpening;
    }

    /**
     * The only way in this class to set the flag to true; handleMessage only clears it.
     */
    public void setOpening(boolean opening) {
        isOpening = opening;
    }

    public MyGLSurfaceUtils(Context context, Looper looper, SurfaceTexture.OnFrameAvailableListener l) {

        cameraHandler = new CameraHandler(looper, this);
        //关于一些变量的初始化操作
        mOnFrameAvailableListener = l;

        init(context);
    }

    private void init(Context context) {
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public void openCamera(boolean isDoubleCamera, boolean isUseCamera2, int width, int height, SurfaceTexture surfaceTexture, boolean replaceCamera) {
        this.isDoubleCamera = isDoubleCamera;
        this.isUseCamera2 = isUseCamera2;
        this.replaceCamera = replaceCamera;

        Atom2Account.getInstance().userInfo.camera2Parameters.getOpenCameraDelay();
        // While a previous Camera2 close is unfinished, any pending setup is removed and this one
        // is delayed 200 ms, so repeated calls keep only the latest arguments.
        if (isUseCamera2 && !M2Camera2.getInstance().isCloseCompleted()) {
            cameraHandler.removeMessages(CameraHandler.SETUP_CAMERA);
            cameraHandler.sendMessageDelayed(cameraHandler.obtainMessage(CameraHandler.SETUP_CAMERA, width, height, surfaceTexture), 200);
        } else {
            // Otherwise the setup is queued at once without removing earlier ones.
            cameraHandler.sendMessage(cameraHandler.obtainMessage(CameraHandler.SETUP_CAMERA, width, height, surfaceTexture));
        }
    }

    public void closeCamera() {
        // Drops every queued or delayed message, including a pending SETUP_CAMERA or OPEN_CAMERA;
        // the camera itself is not touched here.
        if (cameraHandler != null) {
            cameraHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CameraHandler.SETUP_CAMERA:
                // Setup runs when a replacement is requested, the legacy path is used, or no
                // Camera2 device is open; otherwise the request is dropped and only the opening
                // flag is cleared.
                if (replaceCamera || !isUseCamera2 || M2Camera2.getInstance().getmCameraDevice() == null) {

                    int width = msg.arg1;
                    int height = msg.arg2;
                    SurfaceTexture surfaceTexture = (SurfaceTexture) msg.obj;
                    myWidth = width;
                    myHeight = height;
                    surfaceTexture.setOnFrameAvailableListener(mOnFrameAvailableListener);
                    // Clears the queue of other pending setups, rotation updates and OPEN_CAMERA
                    // before this setup schedules its own follow-ups.
                    cameraHandler.removeCallbacksAndMessages(null);

                    Log.d(TAG, "CameraHandler.SETUP_CAMERA:isDoubleCamera---onRotationChanged : "+isDoubleCamera+" , surfaceTexture : "+surfaceTexture+" , isUseCamera2 : "+isUseCamera2);
                    if (isUseCamera2) {
                        if (SnoppaApp.getCurrentActivity() == null) {
                            Log.e(TAG, "run: SnoppaApp.getCurrentActivity() = null");
                            return;
                        }
                        M2Camera2.getInstance().setmActivity(SnoppaApp.getCurrentActivity());
                        M2Camera2.getInstance().setContext(SnoppaApp.getCurrentActivity());
                        // The numeric id is turned into a string by concatenation.
                        M2Camera2.getInstance().setCameraId(Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() + "");
                        try {
                            //打开 Camera2
                            M2Camera2.getInstance().openCamera(surfaceTexture, width, height);
                        } catch (Exception e) {
                            Log.d(TAG, "run: open error");
                            e.printStackTrace();
                            // The opening flag is cleared, replaceCamera stays as it was and no
                            // open callback follows.
                            isOpening = false;
                            break;
                        }
                    }
                    // Reached on a successful open, or on the legacy path with nothing opened
                    // here; the break in the catch skips all of this.
                    isOpening = false;
                    Log.d(TAG, "handleMessage:--- SETUP_CAMERA isUseCamera2 = " + isUseCamera2+" , "+mOnGlSurfaceListner);
                    if (mOnGlSurfaceListner != null) {
                        mOnGlSurfaceListner.onResetCameraRotation();
                    }

                    // Replacing any pending OPEN_CAMERA makes onCameraOpen fire once, 500 ms after
                    // the latest setup.
                    cameraHandler.removeMessages(CameraHandler.OPEN_CAMERA);
                    cameraHandler.sendEmptyMessageDelayed(CameraHandler.OPEN_CAMERA, 500);

                    // The legacy path queues START_PREIVEW, which here only posts a log line.
                    if (!isUseCamera2) {
                        cameraHandler.sendEmptyMessage(CameraHandler.START_PREIVEW);
                    }

                    // A later setup with the device still open is then skipped unless openCamera
                    // asks for replacement again.
                    replaceCamera = false;
                } else {
                    isOpening = false;
                }

                break;
            case CameraHandler.CONFIG_CAMERA:
                Log.d(TAG, "handleMessage:--- onRotationChanged isUseCamera2 = " + isUseCamera2+" , "+mOnGlSurfaceListner);

                if (!isUseCamera2) {
                    cameraHandler.sendEmptyMessage(CameraHandler.START_PREIVEW);
                }

                break;
            case CameraHandler.START_PREIVEW:
                // Posted rather than run inline, so the work runs after messages already queued on
                // this thread.
                cameraHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "CameraHandler.START_PREIVEW: " + isDoubleCamera);
                    }
                });
                break;
            case CameraHandler.ROTATION_CHANGED:
                cameraHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnGlSurfaceListner != null) {
                            mOnGlSurfaceListner.onResetCameraRotation();
                        }
                    }
                });
                break;
            // With no break, this case falls into default, which only breaks.
            case CameraHandler.OPEN_CAMERA:
                if(mOnGlSurfaceListner != null) {
                    mOnGlSurfaceListner.onCameraOpen();
                }
            default:
                break;
        }
    }

    /**
     * 设置焦点框的坐标范围
     */
    public RectF getFocusRectF(RectF rect, float left, float top, float right, float bottom) {
        // Writes the four edges as given, with no sorting, so a line segment can be stored;
        // returns the same object.
        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
        return rect;
    }

    /**
     * Needs at least eight preallocated RectF entries, which are overwritten and returned. The
     * radius grows from r1 to r2 in the first 250 ms after millis, shrinks back by 500 ms and then
     * stays at r1; a timestamp not yet passed also gives r1.
     */
    public RectF[] setFocusRect(RectF[] focusRect, Point point, long millis, float density) {

        float radius;
        long t = System.currentTimeMillis() - millis;
        float r1 = 40*density+0.5f;
        float r2 = 45*density+0.5f;
        // Example with density 2: r1 = 80.5 and r2 = 90.5; t = 125 gives radius 85.5, t = 250
        // gives 90.5, t = 375 gives 85.5 and t of 500 or more gives 80.5.
        if(t > 0) {

            float frac = t/500f;
            Log.d(TAG, "setFocusRect: frac = "+frac);
            if(frac > 1)
                frac = 1f;
            if(frac < 0.5f) {
                frac *= 2;
                radius = (1-frac)*r1+frac*r2;
            }else {
                frac = (frac-0.5f)*2;
                radius = (1-frac)*r2+frac*r1;
            }

        }else {
            radius = r1;
        }

        Log.d(TAG, "setFocusRect: radius = "+radius);

        // Truncated toward zero, so 80.5 becomes 80, and every segment uses this value.
        int radius_int = (int) radius;

        //前四个是上下两条边的线段，后四个是左右两条边的线段
        int x = point.x;
        int y = point.y;
        // Each RectF holds one zero-width or zero-height segment, half the radius long, at a
        // corner. For point (100, 100) and radius 80, entry 0 runs from (20, 20) to (60, 20) and
        // entry 4 from (20, 20) to (20, 60).
        getFocusRectF(focusRect[0], x-radius_int, y-radius_int, x-0.5f*radius_int, y-radius_int);
        getFocusRectF(focusRect[1], x+0.5f*radius_int, y-radius_int, x+radius_int, y-radius_int);
        getFocusRectF(focusRect[2], x-radius_int, y+radius_int, x-0.5f*radius_int, y+radius_int);
        getFocusRectF(focusRect[3], x+0.5f*radius_int, y+radius_int, x+radius_int, y+radius_int);

        getFocusRectF(focusRect[4], x-radius_int, y-radius_int, x-radius_int, y-0.5f*radius_int);
        getFocusRectF(focusRect[5], x-radius_int, y+0.5f*radius_int, x-radius_int, y+radius_int);
        getFocusRectF(focusRect[6], x+radius_int, y-radius_int, x+radius_int, y-0.5f*radius_int);
        getFocusRectF(focusRect[7], x+radius_int, y+0.5f*radius_int, x+radius_int, y+radius_int);
        return focusRect;
    }


    /**
     * Forwards every message to the listener on the given Looper, so camera steps run one at a
     * time on that thread.
     */
    public static class CameraHandler extends Handler {
        public static final int SETUP_CAMERA = 1001;
        public static final int CONFIG_CAMERA = 1002;
        public static final int START_PREIVEW = 1003;
        public static final int ROTATION_CHANGED = 1004;
        public static final int OPEN_CAMERA = 1005;

        private CameraHandlerListner listner;

        public CameraHandler(Looper looper, CameraHandlerListner listner) {
            super(looper);
            this.listner = listner;
        }

        @Override
        public void handleMessage(Message msg) {
            listner.handleMessage(msg);
        }
    }
}
