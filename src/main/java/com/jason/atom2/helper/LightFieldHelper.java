/*
 * Captures a light-field (focus-stacked) series of JPEG stills, one per focus step, and can
 * re-render each saved frame on a background thread. takeMoveFocus sets the frame's output path
 * and moves focus, either to a touch point on a 3-column grid or to a manual lens distance. The
 * handler then fires the capture on a timeout or when the lens reaches the target. The JPEG
 * callback lands in saveJPEGImage, which writes the file, queues it for re-rendering and calls
 * takeMoveFocusContinue. That method either starts the next step or restores camera settings and
 * posts the close message that ends in closeOutputStream. focusIndexs, isTakingPicture,
 * startRotate and pictureInfoVector are shared across the camera callbacks, the handler and the
 * render thread.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ExifInterface;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jason.atom2.camera2.LightFieldPictureInfo;
import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.ImgRender;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.encoder.preview_thread.PreviewThread;
import com.jason.atom2.filter.GPUImageFilter2D;
import com.jason.atom2.filter.MagicBeauty2D;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.ExifInterfaceInfo;
import com.jason.common.model.atom2.Atom2Account;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Vector;

public class LightFieldHelper {

    private static final String TAG = "LightFieldHelper";

    private Context mContext;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;

    private static final int MSG_MOVE_FOCUS = 1002;
    private static final int MSG_FIELD_TAKE_PICTURE = 1006;
    private static final int MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM = 1008;
    private static final int MSG_FIELD_TIME_OUT = 1010;
    private static final int MSG_CONTINUE_FOCUS_RESET = 1011;

    /**
     * Frames written so far in the current sequence; it is reset only when a new sequence starts
     * at index 0.
     */
    private int pictureThreadCount = 0;
    /**
     * Frames expected in the sequence, copied from lightFieldCount on each step so saveJPEGImage
     * can detect the last frame.
     */
    private int pictureThreadAllCount = 0;

    private int takePictureMode = 0;// 0:无，1：光场

    /**
     * Index of the next focus step; takeMoveFocus increments it after setting up a step, so during
     * a capture it is one past the frame being taken.
     */
    private int focusIndexs = 0;
    private int lightFieldCount = 6;
    private float focus_distance = 0;
    private int field_nightScene_rotation = 0;
    private boolean isTakingPicture;// 拍照过程中
    private boolean isAbnormalDestroy;//是否非正常销毁
    /**
     * Queue of saved frames waiting for the render thread; Vector's methods are synchronized, and
     * it is filled on the camera callback path and drained by rotateLocalYuvImg's thread.
     */
    private Vector<LightFieldPictureInfo> pictureInfoVector;
    /**
     * Start of the current autofocus wait in milliseconds, or -1 when no wait is running; used for
     * the 2000 ms give-up check.
     */
    private long focusTime = -1L;
    private byte[] nv21;
    private Matrix rotateMatrix;
    /**
     * True while the render thread from rotateLocalYuvImg is running, so only one consumer thread
     * is started per sequence.
     */
    private boolean startRotate = false;

    /**
     * Only the JPEG callback is used; it routes every captured frame of the sequence into
     * saveJPEGImage.
     */
    private M2Camera2.OnCamera2ImageDataListener onCamera2ImageDataListener = new M2Camera2.OnCamera2ImageDataListener() {
        @Override
        public void onDngImageAvailable(DngCreator dngCreator, Image image) {

        }

        @Override
        public void onJpegImageAvailable(byte[] jpegImageData) {
            saveJPEGImage(jpegImageData);
        }

        @Override
        public void onBurstPicturesPath(String path) {

        }
    };
    /**
     * Handler bound to the constructing thread's Looper; the constructor creates it, so the helper
     * must be built on a thread that has one.
     */
    private LightFieldHandler lightFieldHandler;
    /**
     * Set once an autofocus scan is seen running; while true, setFocusAndMeteringArea skips
     * issuing a new touch-focus request.
     */
    private boolean autoFocus = false;

    public LightFieldHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
        lightFieldHandler = new LightFieldHandler(this);
        pictureInfoVector = new Vector<>();
    }

    /**
     * Sets up and triggers one focus step; it is called once per frame, either from
     * takeMoveFocusContinue or from the focus retry paths, and relies on focusIndexs to pick the
     * step.
     */
    public void takeMoveFocus() {
        isAbnormalDestroy = false;
        if (mContext == null) {
            Log.e(TAG, "takeMoveFocus: mContext = null");
            return;
        }
        if (mGLSurfaceView == null) {
            isTakingPicture = false;
            Log.e(TAG, "takeMoveFocus: mGLSurfaceView = null");
            return;
        }
        initPictureRotation();
        // A sequence starts at index 0, so the saved-frame counter is cleared only then and not
        // when a step is retried.
        if (focusIndexs == 0) {
            pictureThreadCount = 0;
        }
        isTakingPicture = true;
        takePictureMode = 1;
        // The shutter effect is suppressed per frame and shown once when the whole sequence has
        // finished.
        M2Camera2.getInstance().setShowShutter(false);
        M2Camera2.getInstance().setOnCamera2ImageDataListener(TAG, onCamera2ImageDataListener);

        CameraUtils.getInstance().setShowSaveToast(false);

        CameraUtils.getInstance().saveMediaPath(false, 1, mContext);
        Log.d(TAG, "takeMoveFocus: CameraUtils.getInstance().getCurrentPath() = " + CameraUtils.getInstance().getCurrentPath());
        // Selects the per-frame output path from the step index; saveJPEGImage later writes to
        // whatever path is current, so this must run before the capture.
        CameraUtils.getInstance().setLightFieldPath(focusIndexs);
        // Records the sequence's common path prefix before any frame is saved, so an interrupted
        // run can still be located.
        saveAbnormalFieldPath(true);
        Log.d(TAG, "takeMoveFocus: " + focusIndexs + " , " + CameraUtils.getInstance().getCurrentPath());

        // A stored count of 0 means no count is set: the default is 6 frames without a known
        // maximum focal length and 10 with one, and the choice is written back.
        lightFieldCount = Atom2Account.getInstance().userInfo.cameraParameter.lightFieldCount;
        if (lightFieldCount == 0) {
            if (Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length() == 0) {
                lightFieldCount = 6;
            } else {
                lightFieldCount = 10;
            }
            Atom2Account.getInstance().userInfo.cameraParameter.lightFieldCount = lightFieldCount;

        }
        // With no current lens distance, focus is stepped by touch point; otherwise the lens is
        // driven to a computed manual distance.
        if (M2Camera2.getInstance().getCurrentDistance() == null) {
            int width = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize().getWidth();
            int height = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize().getHeight();

            // Integer division lays the frames on a 3-column grid at cell centres; e.g. width
            // 1080, height 1920, 6 frames, index 4: x = 180 + 360*1 = 540, y = 1920/4 + 960*1 =
            // 1440.
            float x = width / 6 + width / 3 * (focusIndexs % 3);
            float y = height / (2 * lightFieldCount / 3) + height / (lightFieldCount / 3) * (focusIndexs / 3);
            setFocusAndMeteringArea(x, y, true);
        } else {
            // Exposure is locked so that only focus changes between frames of the stack.
            M2Camera2.getInstance().setAEModeLock(true, true);
            Float max_focal_length = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length();

            // Without a usable maximum focal length the step falls back to a locked-autofocus
            // capture instead of a manual distance.
            if (max_focal_length == null || max_focal_length <= 0) {
                lightFieldHandler.obtainMessage(MSG_FIELD_TAKE_PICTURE, true).sendToTarget();
            } else {
                // Distances are spread evenly up to the maximum; e.g. maximum 10 with 10 frames
                // gives 1.0 at index 0 up to 10.0 at index 9.
                focus_distance = max_focal_length / lightFieldCount * (focusIndexs + 1);
                Log.d(TAG, "takeMoveFocuss: " + focus_distance + " , " + focusIndexs + " , " + lightFieldCount);
                // When the current distance is exactly 0, no lens feedback is watched and a 500 ms
                // timeout alone triggers the capture.
                if (M2Camera2.getInstance().getCurrentDistance() == (float) 0) {
                    M2Camera2.getInstance().setFocalLength(focus_distance, false, null);
                    lightFieldHandler.sendEmptyMessageDelayed(MSG_FIELD_TIME_OUT, 500L);
                } else {
                    // Otherwise a 1000 ms timeout is a fallback, and
                    // FocalSessionCaptureStatusCallback can fire the capture earlier once the lens
                    // reaches the target.
                    lightFieldHandler.sendEmptyMessageDelayed(MSG_FIELD_TIME_OUT, 1000L);
                    M2Camera2.getInstance().setFocalLength(focus_distance, false, new FocalSessionCaptureStatusCallback());
                }
            }

        }

        pictureThreadAllCount = lightFieldCount;
        // Incremented after the setup above, so the retry paths decrement it before calling this
        // method again to redo the same step.
        focusIndexs++;
        lightFieldHandler.obtainMessage(MSG_MOVE_FOCUS, true).sendToTarget();
        if (onTakePictureListener != null) {
            onTakePictureListener.onTake();
        }
    }

    /**
     * Called after each saved frame: it either finishes the sequence when focusIndexs reaches
     * lightFieldCount or starts the next step.
     */
    public void takeMoveFocusContinue() {
        Log.d(TAG, "takeMoveFocusContinue: " + focusIndexs + " , " + lightFieldCount);
        if (focusIndexs == lightFieldCount) {
            focusIndexs = 0;
            CameraUtils.getInstance().setShowSaveToast(true);
            // In touch-grid mode the sequence is finished here, and isTakingPicture is cleared, so
            // closeOutputStream's later onCompleted check does not fire a second time.
            if (M2Camera2.getInstance().getCurrentDistance() == null) {
                M2Camera2.getInstance().takeShowShutter();
                M2Camera2.getInstance().unlockFocus(true);

                if (onTakePictureListener != null) {
                    onTakePictureListener.onCompleted();
                }
                isTakingPicture = false;
            }

            // Restores the saved focal length and releases the exposure lock set during the steps.
            float focal_length = Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
            M2Camera2.getInstance().setFocalLength(focal_length, false, null);
            M2Camera2.getInstance().setAEModeLock(false, false);

            M2Camera2.getInstance().setOnCamera2ImageDataListener(TAG, null);
            lightFieldHandler.obtainMessage(MSG_MOVE_FOCUS, false).sendToTarget();

            // Camera ISO and exposure restoration and the final cleanup run on the handler through
            // this message.
            lightFieldHandler.obtainMessage(MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM, true).sendToTarget();
        } else {
            takeMoveFocus();
        }
    }


    /**
     * Writes one captured JPEG to the current frame path, queues it for re-rendering when a beauty
     * filter or anamorphic lens is on, then drives the sequence onward.
     */
    public void saveJPEGImage(byte[] image) {

        if (image == null) {
            Log.d(TAG, "saveJPEGImage: data = null");
            return;
        }
        // The path is read before takeMoveFocusContinue below, because that call can set up the
        // next frame and change the current path.
        String path = CameraUtils.getInstance().getCurrentPath();
        File file = new File(path);
        OutputStream outputStream = null;
        try {

            Log.d(TAG, "takeMoveFocusContinue_saveJPEGImage: pictureThreadCount = " + pictureThreadCount);
            // If the file cannot be created the method returns early, so neither counter advances
            // nor is the next step requested.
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
            outputStream.write(image);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A write that throws is only logged; the count still advances and the sequence continues.
        pictureThreadCount++;
        // Frames need re-rendering only when a beauty filter or anamorphic lens is enabled; the
        // first queued frame starts the single consumer thread.
        if (CameraUtils.getInstance().isBeautyFilter() || Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens) {
            LightFieldPictureInfo pictureInfo = new LightFieldPictureInfo(path);
            pictureInfoVector.add(pictureInfo);
            if (!startRotate) {
                rotateLocalYuvImg();
                startRotate = true;
            }
        }

        takeMoveFocusContinue();
        // After the last expected frame the shutter effect is shown; with no re-rendering,
        // onComposedEnd fires here, otherwise the render thread fires it when it drains the queue.
        if (pictureThreadCount == pictureThreadAllCount) {
            M2Camera2.getInstance().takeShowShutter();
            if (!CameraUtils.getInstance().isBeautyFilter() && !Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens && onTakePictureListener != null) {
                onTakePictureListener.onComposedEnd();
            }

            takePictureMode = 0;
        }
    }

    /**
     * Starts a thread that renders queued frames one at a time through the shared ImgRender and
     * overwrites each file in place with the result.
     */
    private void rotateLocalYuvImg() {
        new Thread(new Runnable() {
            ExifInterfaceInfo exifInterfaceInfo;

            @Override
            public void run() {
                // Polls without sleeping while the queue is empty; it exits only once the queue is
                // empty and capture has ended, or on an abnormal destroy.
                while (true) {
                    if (pictureInfoVector.size() < 1) {
                        if (!isTakingPicture) {
                            startRotate = false;
                            break;
                        }
                    } else {
                        if (!isAbnormalDestroy) {
                            // Waits in one-second steps until ImgRender is free, then claims it
                            // with setPrepare(true) before use.
                            while (ImgRender.getInstance().isPrepare()) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            ImgRender.getInstance().setPrepare(true);
                            LightFieldPictureInfo pictureInfo = pictureInfoVector.remove(0);
                            try {
                                //旋转图片
                                ExifInterface exr = new ExifInterface(pictureInfo.getPath());
                                exifInterfaceInfo = new ExifInterfaceInfo(exr);
                                Bitmap bitmap = BitmapFactory.decodeFile(pictureInfo.getPath());
                                if (bitmap != null) {
                                    int jpegQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality();
                                    // Rotation is captured at the start of each step by
                                    // initPictureRotation; it is passed negated only on devices
                                    // whose brand contains the checked name.
                                    int rotation = field_nightScene_rotation;

                                    GPUImageFilter2D filter2D = null;
                                    if (CameraUtils.getInstance().isBeautyFilter()) {
                                        filter2D = new MagicBeauty2D();
                                    } else {
                                        filter2D = new GPUImageFilter2D();
                                    }

                                    if (Build.BRAND.toLowerCase(Locale.US).contains("xiaomi")) {
                                        ImgRender.getInstance().prepare(bitmap, false, -rotation, false, true, bitmap.getWidth(), bitmap.getHeight(), null, filter2D, !CameraUtils.getInstance().isBeautyFilter(), null);
                                    } else {
                                        ImgRender.getInstance().prepare(bitmap, false, 0, false, true, bitmap.getWidth(), bitmap.getHeight(), null, filter2D, !CameraUtils.getInstance().isBeautyFilter(), null);
                                    }


                                    // draw can return null, so it is retried with no delay until a
                                    // bitmap is produced.
                                    Bitmap svb = ImgRender.getInstance().draw();

                                    while (svb == null) {
                                        svb = ImgRender.getInstance().draw();
                                    }


                                    Log.d(TAG, "rotateLocalYuvImg : " + pictureInfo.getPath());
                                    File file = new File(pictureInfo.getPath());
                                    // The file is recreated so the rendered image replaces the
                                    // captured one; EXIF read before decoding is then copied onto
                                    // the new file.
                                    file.delete();
                                    file.createNewFile();
                                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                                    try {

                                        // Quality drops 20 per setting step: 0 gives 100, 1 gives
                                        // 80, 2 gives 60.
                                        svb.compress(Bitmap.CompressFormat.JPEG, 100 - jpegQuality * 20, fileOutputStream);
                                        exr = new ExifInterface(pictureInfo.getPath());
                                        exifInterfaceInfo.copyExifInterFace(exr);
                                        exr.saveAttributes();

                                        fileOutputStream.flush();
                                    } finally {
                                        fileOutputStream.close();
                                    }
                                    svb.recycle();
                                    bitmap.recycle();

                                } else {
                                    // An undecodable frame is skipped; the continue still runs the
                                    // finally block, so ImgRender is released.
                                    ImgRender.getInstance().setPrepare(false);
                                    continue;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Releases ImgRender after every frame, including failed ones, so
                                // the next frame's wait can proceed.
                                ImgRender.getInstance().release();
                            }
                            Log.i(TAG, "rotate img:" + pictureInfo.getPath());
                        } else {
                            // On an abnormal destroy the remaining queue is left unprocessed and
                            // the path prefix is kept for later recovery.
                            saveAbnormalFieldPath(true);
                            startRotate = false;
                            break;
                        }
                    }

                }
                // Reached on both exits of the loop, so onComposedEnd fires after a normal drain
                // and after an abnormal-destroy stop.
                Log.d(TAG, "run-----------------------------------------: " + onTakePictureListener);
                if (onTakePictureListener != null) {
                    onTakePictureListener.onComposedEnd();
                }
            }
        }).start();

    }

    /**
     * Reads the device rotation for the current step; the matrix is built only once, from the
     * first rotation seen.
     */
    private void initPictureRotation() {
        field_nightScene_rotation = M2Camera2.getInstance().getCurrent_rotation();
        Log.d(TAG, "initPictureRotation : field_nightScene_rotation = " + field_nightScene_rotation);
        if (rotateMatrix == null) {
            rotateMatrix = new Matrix();
            rotateMatrix.postRotate(field_nightScene_rotation);
        }

    }

    /**
     * With true, stores the current path up to and including its last '-' (e.g. "a-b-3.jpg" gives
     * "a-b-"), keeping any prefix already stored; with false, clears it.
     */
    private void saveAbnormalFieldPath(boolean isSave) {
        Log.d(TAG, "saveAbnormalFieldPath: isSave = " + isSave);
        if (isSave) {
            if (Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath != null)
                return;
            String currentPath = CameraUtils.getInstance().getCurrentPath();
            // A path without '-' leaves the stored prefix unchanged.
            int lastIndex = currentPath.lastIndexOf("-");
            if (lastIndex == -1)
                return;
            lastIndex += 1;
            String substring = currentPath.substring(0, lastIndex);
            Log.d(TAG, "saveAbnormalFieldPath: " + currentPath + " , " + substring);
            Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath = substring;
        } else {
            Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath = null;
        }
    }

    /**
     * Holds the helper weakly, so pending delayed messages do not keep it reachable; messages
     * arriving after it is collected are dropped.
     */
    public static class LightFieldHandler extends Handler {
        private WeakReference<LightFieldHelper> lightFieldHelperWeakReference;

        public LightFieldHandler(LightFieldHelper lightFieldHelper) {
            lightFieldHelperWeakReference = new WeakReference<>(lightFieldHelper);
        }

        /**
         * Runs capture triggers, timeouts, the end-of-sequence restore and the focus reset on the
         * handler's thread.
         */
        @Override
        public void handleMessage(Message msg) {
            LightFieldHelper lightFieldHelper = lightFieldHelperWeakReference.get();
            if (lightFieldHelper == null) {
                return;
            }
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                // true locks autofocus and captures at the current focus, false captures at the
                // computed manual focus_distance.
                case MSG_FIELD_TAKE_PICTURE:
                    if ((Boolean) msg.obj) {
                        M2Camera2.getInstance().lockFocus();
                    } else {
                        M2Camera2.getInstance().takePicture(M2Camera2.TAKEMODE_FOCUSING, false, lightFieldHelper.focus_distance);
                    }
                    break;
                // Restores ISO: if the ordinary mode is auto ISO but the camera is not in auto,
                // the minimum ISO is applied; otherwise the stored ordinary ISO and exposure time
                // are applied.
                case MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM:
                    boolean closeSession = (boolean) obj;
                    M2Camera2.getInstance().unlockFocus(true);
                    if (Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIsAutoIso) {
                        if (!Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso()) {
                            int minIso = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue();
                            M2Camera2.getInstance().setISOMode(minIso, true, true);
                        }
                    } else {
                        int ISO = Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIso;
                        long exposureTime = Atom2Account.getInstance().userInfo.cameraParameter.ordinaryExposureTime;
                        Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(exposureTime);
                        M2Camera2.getInstance().setISOMode(ISO, false, true);
                    }

                    lightFieldHelper.closeOutputStream();

                    break;
                // Timeout path: captures even if the lens never reported reaching the target
                // distance.
                case MSG_FIELD_TIME_OUT:
                    lightFieldHelper.lightFieldHandler.obtainMessage(MSG_FIELD_TAKE_PICTURE, false).sendToTarget();
                    break;
                // Posted three seconds after a completed touch focus to cancel autofocus.
                case MSG_CONTINUE_FOCUS_RESET:
                    lightFieldHelper.continuousFocusReset();
                    break;
            }
        }
    }

    /**
     * Cancels the autofocus triggered by a touch focus; used by the delayed reset message.
     */
    private void continuousFocusReset() {
        M2Camera2.getInstance().cancelAutoFocus();
    }

    /**
     * Final cleanup of a sequence: clears the stored path prefix unless destroyed mid-run,
     * notifies listeners, stops preview tracking and resets the capture state.
     */
    private void closeOutputStream() {
        boolean autoIso = Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso();
        if (!isAbnormalDestroy) {
            saveAbnormalFieldPath(false);
        }

        Log.d(TAG, "closeOutputStream: isAutoIso = " + autoIso);
        // onComposedStart signals that the render thread is still processing frames, and its own
        // onComposedEnd follows later.
        if (startRotate && onTakePictureListener != null && !isAbnormalDestroy) {
            onTakePictureListener.onComposedStart();
        }

        if (onTakePictureListener != null && isTakingPicture) {
            onTakePictureListener.onCompleted();
        }
        PreviewThread.getInstance().stopTracking();
        if (mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null) {
            mGLSurfaceView.getCameraRender().stopPreviewThread();
        } else {
            Log.e(TAG, "closeOutputStream: mGLSurfaceView = null");
        }

        PreviewThread.getInstance().setOnPixelReaderListener(null);
        isTakingPicture = false;
        focusIndexs = 0;
    }

    /**
     * Requests touch focus at (x, y); force lets the capture sequence bypass the guard that blocks
     * taps while a picture is being taken.
     */
    public void setFocusAndMeteringArea(float x, float y, boolean force) {
        if (!M2Camera2.getInstance().isCameraConfig()) {
            Log.e(TAG, "setFocusAndMeteringArea: M2Camera2.getInstance().isCameraConfig() = false");
            return;
        }
        if (isTakingPicture && !force) {
            Log.e(TAG, "setFocusAndMeteringArea: isTakingPicture = true");
            return;
        }
        if (mControlView == null) {
            Log.e(TAG, "setFocusAndMeteringArea: mControlView = null");
            return;
        }
        int cameraFocusMode = Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode();
        // Camera id 1 selects the front-focus support flag; any other id selects the back one.
        boolean supportFocus = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1 ? Atom2Account.getInstance().userInfo.camera2Parameters.isSupportFrontFocus() : Atom2Account.getInstance().userInfo.camera2Parameters.isSupportBackFocus();
        if (supportFocus && cameraFocusMode != 0) {
            // When an autofocus scan is already running, no new request is sent and only the focus
            // indicator is updated; a refused request returns before any UI change.
            if (!autoFocus && !M2Camera2.getInstance().focusOnTouch(x, y, mControlView.getWidth(), mControlView.getHeight(), new CameraAutoFocusCallBack(mControlView))) {
                return;
            }
            mControlView.setStart_focus_time(System.currentTimeMillis(), true, x, y);
            lightFieldHandler.removeMessages(MSG_CONTINUE_FOCUS_RESET);
        }
        // Clears the wait timer so the next scanning result starts a fresh 2000 ms window.
        focusTime = -1L;
    }

    /**
     * Tracks autofocus results after a touch focus, and during a capture it decides whether to
     * move on, retry the step or give up on focus.
     */
    private class CameraAutoFocusCallBack extends CameraCaptureSession.CaptureCallback implements Camera.AutoFocusCallback {
        private ControlView myControlView;

        public CameraAutoFocusCallBack(ControlView myControlView) {
            this.myControlView = myControlView;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d(TAG, "onAutoFocus: success : " + success);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            Integer mAFState = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            Log.d(TAG, "onCaptureCompleted:222 " + mAFState + " , " + autoFocus);

            // The else branch covers a null AF state or a focused-locked result after a scan was
            // seen; both count as focus finished.
            if (mAFState != null && (!autoFocus || mAFState != CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED)) {
                if (mAFState == CaptureRequest.CONTROL_AF_STATE_ACTIVE_SCAN || mAFState == CaptureRequest.CONTROL_AF_STATE_INACTIVE) {
                    if (focusTime == -1L) {
                        focusTime = System.currentTimeMillis();
                    }
                    // A scan or inactive state lasting more than 2000 ms is treated as a focus
                    // failure.
                    if (System.currentTimeMillis() - focusTime > 2000L) {
                        myControlView.setStart_focus_time(0, true);
                        myControlView.clearFocusRect();
                        autoFocus = false;
                        if (isTakingPicture) {
                            // Decrementing undoes takeMoveFocus's increment, so the same grid
                            // point is retried; e.g. index 3 becomes 2, and the retry sets it back
                            // to 3.
                            focusIndexs--;
                            M2Camera2.getInstance().setCameraConfig(true);
                            takeMoveFocus();
                        } else {
                            M2Camera2.getInstance().unlockFocus(false);
                            M2Camera2.getInstance().setCameraConfig(true);
                        }
                    } else {
                        // A scan still within the window marks autofocus as running, which stops
                        // setFocusAndMeteringArea from starting another.
                        autoFocus = true;
                    }

                } else if (mAFState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    // Not-focused-locked fails immediately, with the same retry of the current
                    // step as the timeout path.
                    myControlView.setStart_focus_time(0, true);
                    myControlView.clearFocusRect();
                    autoFocus = false;
                    if (isTakingPicture) {
                        focusIndexs--;
                        M2Camera2.getInstance().setCameraConfig(true);
                        takeMoveFocus();
                    } else {
                        M2Camera2.getInstance().unlockFocus(false);
                        M2Camera2.getInstance().setCameraConfig(true);
                    }
                }
            } else {
                myControlView.setStart_focus_time(0, true);
                myControlView.clearFocusRect();
                autoFocus = false;
                if (isTakingPicture) {
                    M2Camera2.getInstance().setCameraConfig(true);
                    // During a capture, focus success hands the current index to CameraUtils to
                    // continue the step; otherwise focus is unlocked.
                    CameraUtils.getInstance().handlerTakeMoveFocus(focusIndexs);
                } else {
                    M2Camera2.getInstance().unlockFocus(false);
                    M2Camera2.getInstance().setCameraConfig(true);
                }

                lightFieldHandler.sendEmptyMessageDelayed(MSG_CONTINUE_FOCUS_RESET, 3000);
            }
        }

        /**
         * A failed focus request clears the configured flag and the focus indicator, and reports
         * the reason to the camera.
         */
        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            Log.d(TAG, "onCaptureFailed: -------------------- ");
            if (M2Camera2.getInstance().isCameraConfig()) {
                M2Camera2.getInstance().setCameraConfig(false);
            }
            myControlView.setStart_focus_time(0, false);
            myControlView.clearFocusRect();
            M2Camera2.getInstance().captureFailed(failure.getReason());
        }
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /**
     * Marks the teardown as abnormal if a capture or the render thread is active, so the path
     * prefix survives and the render thread stops early.
     */
    public void destroy() {
        if (isTakingPicture) {
            isAbnormalDestroy = true;
        } else if (startRotate) {
            isAbnormalDestroy = true;
        } else {
            isAbnormalDestroy = false;
        }
        // Pending messages are cleared first; the finishing messages posted by
        // takeMoveFocusContinue below come afterwards, so they still run.
        lightFieldHandler.removeCallbacksAndMessages(null);
        // Jumping the index to the configured count makes takeMoveFocusContinue take its finishing
        // branch at once.
        if (isTakingPicture) {
            focusIndexs = Atom2Account.getInstance().userInfo.cameraParameter.lightFieldCount;
            takeMoveFocusContinue();
        }
    }

    /**
     * Watches lens distance after a manual focus move and fires the capture once when the lens is
     * close enough to the target.
     */
    private class FocalSessionCaptureStatusCallback extends CameraCaptureSession.CaptureCallback {
        private Float distance = (float) 0;
        private boolean isTake = false;
        /**
         * Allowed gap between the reported and target distance: 0.5 by default, 0.25 for 20- or
         * 30-frame sequences.
         */
        private float tolerance = (float) 0.5;
        private int count = 0;

        public FocalSessionCaptureStatusCallback() {
            if (lightFieldCount == 20) {
                tolerance = (float) 0.25;
            } else if (lightFieldCount == 30) {
                tolerance = (float) 0.25;
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            // Reads the reported lens distance; e.g. target 2.0 with tolerance 0.5 fires on a
            // reading of 1.6, a gap of 0.4.
            distance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
            Log.d(TAG, "FocalSessionCaptureStatusCallback : takePicture  " + distance + " , " + focus_distance + " ,  , " + count);
            // isTake makes sure only one capture is posted, and the pending timeout is removed so
            // it cannot post a second.
            if (isTakingPicture)
                if (Math.abs(distance - focus_distance) <= tolerance && !isTake) {
                    Log.d(TAG, "FocalSessionCaptureStatusCallback ------------ : ");
                    lightFieldHandler.removeMessages(MSG_FIELD_TIME_OUT);
                    lightFieldHandler.obtainMessage(MSG_FIELD_TAKE_PICTURE, false).sendToTarget();
                    isTake = true;
                }
        }

        public void setCount() {
            count = 0;
        }
    }


    public void setOnTakePictureListener(OnTakePictureListener onTakePictureListener) {
        this.onTakePictureListener = onTakePictureListener;
    }

    private OnTakePictureListener onTakePictureListener;

    /**
     * Sequence events: onTake for each step, onCompleted when capture ends, onComposedStart when
     * re-rendering is still pending, onComposedEnd when all frames are final.
     */
    public interface OnTakePictureListener {
        void onCompleted();

        void onTake();

        void onComposedEnd();

        void onComposedStart();

    }
}
