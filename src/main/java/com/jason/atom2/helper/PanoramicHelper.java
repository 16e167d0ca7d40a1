/*
 * Runs a multi-shot panoramic capture and stitches the shots into one image with the native
 * Panorama library. startOrderReturn begins a run and starts a TestThread, and then each
 * takePanoramaPicture call fires one shot into a temporary folder. The camera completion listener,
 * or addPath, queues each finished shot's path in panoramicPictures. TestThread drains that queue
 * into the stitcher in arrival order, and once totalPhoto shots are in, it stitches, blends into
 * the media path and deletes the temporary folder. Outcomes, file saves and preview restarts are
 * posted to PanoramicHandler, so listener callbacks run on that handler's thread, and a timeout
 * message timed by setTotalPhoto fails a run that is still going.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.camera2.DngCreator;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.jason.atom2.R;
import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.utils.CameraUtils;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2CameraResolutions;
import com.jason.common.model.common.CameraSize;
import com.jason.common.utils.FileUtil;
import com.jason.common.utils.Panorama;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 全景拍摄帮助
 *
 */
public class PanoramicHelper extends Picture {
    /**
     * Also the key under which onCamera2ImageDataListener is registered with M2Camera2 in
     * startOrderReturn.
     */
    private static final String TAG = "PanoramicHelper";
    //合成完成的信息
    private static final int MSG_COMPOUND_SUCCEED = 0;
    //合成失败的信息
    private static final int MSG_COMPOUND_FAILED = 1;
    //保存文件的信息
    private static final int MSG_SAVE_PICTURE = 2;
    //保存压缩文件的信息
    private static final int MSG_SAVE_YUV_PICTURE = 3;
    //全景模式拍摄完成回调路径
    private static final int ON_COMPLETED_PATH = 5;
    //拍摄失败
    private static final int ON_PHOTO_FAILED = 6;
    //拍摄完成
    private static final int ON_PHOTO_PICTURE = 4;
    //重新开启预览
    private static final int START_PREVIEW = 7;
    //合成超时，失败
    private static final int MSG_COMPOUND_TIME_OUT = 8;

    /**
     * Built with the no-argument Handler constructor on the thread that creates this helper, so
     * that thread needs a Looper; every message and delayed runnable in this class runs there.
     */
    private PanoramicHandler panoramicHandler;
    private Context mContext;
    /**
     * Folder for the individual shots; blend reads its stitch data from here, and it is deleted
     * recursively after every stitch attempt.
     */
    private String temporaryPath;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    /**
     * Queue of finished shot paths, filled by the completion listener or addPath and drained from
     * the head by TestThread. Vector's methods are synchronized, so each single add and remove is
     * atomic across those threads.
     */
    private Vector<String> panoramicPictures;
    /**
     * One entry per takePanoramaPicture call, emptied by startOrderReturn; TestThread does not
     * read it.
     */
    private ArrayList<String> pathList;
    private TestThread testThread;
    private boolean isRunning;
    /**
     * Set by destroy or onCompleted; the feed loop checks it on every pass and leaves.
     */
    private boolean isStopThread;
    /**
     * Set once all totalPhoto shots have been added; run stitches only when this holds and index
     * equals totalPhoto.
     */
    private boolean isAddSucceed;
    /**
     * Number of shots a run waits for before stitching; 4 until setTotalPhoto changes it.
     */
    private int totalPhoto = 4;
    /**
     * Set by MSG_COMPOUND_TIME_OUT on the handler thread; it stops the feed loop and keeps a
     * stitch that finishes later from being saved or reported as a success.
     */
    private boolean isCompoundTimeOut;
    /**
     * Delay in milliseconds for MSG_COMPOUND_TIME_OUT. It stays 0 until setTotalPhoto runs, and a
     * 0 delay delivers the timeout as soon as the handler gets to it.
     */
    private long compoundTimeOut;
    /**
     * Passed unchanged to Panorama.initpanorama as its second argument.
     */
    private int panoramicType;
    private String select_directory;
    private String panoramic_path;
    private int panoramicCount;
    /**
     * Set by startOrderReturn; the completion listener queues shots only while it is true.
     */
    private boolean isTakingPicture;
    private OnPanoramicListener onPanoramicListener;
    private OnHelperListener onHelperListener;

    /**
     * temporaryPath is fixed here under CameraUtils.BASE_PATH, and init() is called last, after
     * the handler and both lists exist.
     */
    public PanoramicHelper(Context context, MyGLSurfaceView GLSurfaceView, ControlView controlView) {
        panoramicHandler = new PanoramicHandler(this);
        mContext = context;
        mGLSurfaceView = GLSurfaceView;
        mControlView = controlView;
        panoramicPictures = new Vector<>();
        pathList = new ArrayList<>();
        temporaryPath = CameraUtils.BASE_PATH + "temporary/";
        init();
    }

    public void destroy() {
        // A running TestThread sees this on its next check, within one 300 ms sleep if it is
        // waiting for a shot; clear() is then called without waiting for the thread.
        isStopThread = true;
        clear();
    }

    @Override
    public void onSaveFile(String path) {
        if (panoramicHandler != null) {
            // Forwarded as a message so the write happens on the handler thread; the JPEG bytes
            // are taken from jpegBitmapVector only when the message is handled.
            panoramicHandler.obtainMessage(MSG_SAVE_PICTURE, path).sendToTarget();
        }
    }

    @Override
    public void onSaveFilterJpeg(String path) {
        if (panoramicHandler != null) {
            // The rotation is read now and carried in arg1, so a later rotation change does not
            // alter this file.
            panoramicHandler.obtainMessage(MSG_SAVE_YUV_PICTURE, CameraUtils.getInstance().getCameraRotation(), 0, path).sendToTarget();
        }
    }

    @Override
    public void onFailed(String message) {
        if (panoramicHandler != null) {
            // Reaches onHelperListener.onFailed on the handler thread; a null message is dropped
            // there.
            panoramicHandler.obtainMessage(ON_PHOTO_FAILED, message).sendToTarget();
        }
    }

    @Override
    public void onCompletedPath(String path) {

    }

    @Override
    public void onSaveDng(boolean isFront) {

    }

    @Override
    public void onSaveJpeg(boolean isFront) {

    }

    /**全景拍摄实现*/
    public void takePanoramaPicture(int count) {
        Log.d(TAG, "takePanoramaPicture: currentPhotoIndex = " + count);
        CameraUtils.getInstance().saveMediaPath(false, 5, mContext);
        CameraUtils.getInstance().setShowSaveToast(false);
        M2Camera2.getInstance().lockFocus();
        File tempFile = new File(temporaryPath);
        // The folder is recreated on demand because every finished stitch attempt deletes it.
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }
        CameraUtils.getInstance().takeAnalogPanoramic(temporaryPath, count);
        // getCurrentPath is read right after the capture is requested; the queue TestThread reads
        // is filled separately by the completion listener.
        pathList.add(CameraUtils.getInstance().getCurrentPath());
    }

    /**
     * Registered in startOrderReturn; each callback acts only while currentShootingModel is 1 and
     * ignores data otherwise.
     */
    private M2Camera2.OnCamera2ImageDataListener onCamera2ImageDataListener = new M2Camera2.OnCamera2ImageDataListener() {

        @Override
        public void onJpegImageAvailable(byte[] data) {
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 1) {
                saveJPEGPicture(data);
            }

        }

        @Override
        public void onDngImageAvailable(DngCreator dngCreator, Image mImage) {
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 1) {
                saveDngPicture(dngCreator, mImage);
            }
        }

        @Override
        public void onBurstPicturesPath(String pictureArrayPath) {
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 1) {
                addPathVector(pictureArrayPath);
            }
        }

    };

    //开始排序返回路径
    public void startOrderReturn() {
        // Must come before the shots, since the completion listener queues nothing until
        // isTakingPicture is set, and after setTotalPhoto, since the timeout below uses
        // compoundTimeOut.
        isTakingPicture = true;
        pathList.clear();
        M2Camera2.getInstance().setOnCamera2ImageDataListener(TAG, onCamera2ImageDataListener);
        File file = new File(CameraUtils.BASE_PATH + "analogPanoramic/");
        if (!file.exists()) {
            file.mkdirs();
        }
        // Paths left from an earlier run are dropped so the first queued path of this run is its
        // first shot.
        if (panoramicPictures != null) {
            panoramicPictures.clear();
        } else {
            panoramicPictures = new Vector<>();
        }
        // Reset before the thread starts; TestThread's constructor resets isStopThread and
        // isAddSucceed again.
        isStopThread = false;
        isCompoundTimeOut = false;
        testThread = new TestThread();
        testThread.start();
        if (panoramicHandler != null) {
            // Example: setTotalPhoto(4, type) gives 120000 ms, after which MSG_COMPOUND_TIME_OUT
            // fails the run unless onCompleted has removed it first.
            panoramicHandler.sendEmptyMessageDelayed(MSG_COMPOUND_TIME_OUT, compoundTimeOut);
        }
    }

    /**
     * 删除某个文件夹下的所有文件夹和文件
     */
    private void deleteDirWihtFile(File dir)  {
        Log.d(TAG, "deleteDirWihtFile: ");
        // Null, missing or non-directory input does nothing.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        // Depth-first, because File.delete on a directory succeeds only when it is empty: files
        // are deleted and subfolders recursed into before the folder itself. Failed deletes are
        // ignored and exceptions only logged.
        try {
            if (dir.listFiles() != null) {
                for (File file : dir.listFiles()) {
                    if (file.isFile()) {
                        file.delete(); // 删除所有文件
                    } else if (file.isDirectory()) {
                        deleteDirWihtFile(file); // 递规的方式删除文件夹
                    }
                }
            }
            // Fails without any error if something inside could not be removed.
            dir.delete();// 删除目录本身
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setCompletePhotoListener(boolean flag, final OnPanoramicListener listener) {
        // The listener is kept even when flag is false; only the camera completion callback is
        // removed then.
        onPanoramicListener = listener;
        if (flag) {
            M2Camera2.getInstance().setCompleteTakePhotoListener(new M2Camera2.CompleteTakePhotoListener() {
                @Override
                public void complete() {
                    // Shots that finish before startOrderReturn has set isTakingPicture are not
                    // queued.
                    if (isTakingPicture) {
                        // Runs on the handler thread 100 ms after the camera signals completion,
                        // and queues whatever getCurrentPath returns at that moment; each queued
                        // path counts as one shot for TestThread.
                        panoramicHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (panoramicPictures != null) {
                                    panoramicPictures.add(CameraUtils.getInstance().getCurrentPath());
                                }
                                if (listener != null) {
                                    listener.onTakePicture();
                                }
                            }
                        }, 100);
                    }
                }
            });
        } else {
            M2Camera2.getInstance().setCompleteTakePhotoListener(null);
        }
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    public void setTotalPhoto(int totalPhoto, int panoramicType) {
        this.totalPhoto = totalPhoto;
        this.panoramicType = panoramicType;
        // Int arithmetic widened to long: 4 shots give 4 * 30 * 1000 = 120000 ms.
        compoundTimeOut = totalPhoto * 30 * 1000;
    }

    public void addPath(String path) {
        // Feeds the same queue the completion listener fills, creating it if it is missing.
        if (panoramicPictures == null) {
            panoramicPictures = new Vector<>();
        }
        panoramicPictures.add(path);
    }

    public void formatResolution(String ratioName) {
        final String resolutionName = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(1);
        Atom2CameraResolutions cameraResolutions = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraResolutions_panorama();
        Log.d(TAG, "formatResolution: panoramaIndex = " + resolutionName + " , cameraResolutions = " + cameraResolutions);
        CameraSize result = null;
        // A stored panorama resolution table plus a non-empty name picks the size directly;
        // otherwise a picture size is chosen by aspect ratio.
        if (cameraResolutions == null || TextUtils.isEmpty(resolutionName)) {
            // An empty ratioName falls back to the stored resolution name; if that is empty too,
            // no branch below matches and the ratio becomes 1.0.
            if (TextUtils.isEmpty(ratioName)) {
                ratioName = resolutionName;
            }
            CameraSize display_size = Atom2Account.getInstance().userInfo.camera2Parameters.getDisplaySize();
            BigDecimal ratioDecimal;
            if ("full".equals(ratioName) || mContext.getString(R.string.full_screen).equals(ratioName)) {
                // Long side over short side, so orientation does not matter; for example, 2340 x
                // 1080 gives 2.1666…, rounded below to 2.167.
                if (display_size.getWidth() > display_size.getHeight()) {
                    ratioDecimal = new BigDecimal((float) display_size.getWidth() / display_size.getHeight());
                } else {
                    ratioDecimal = new BigDecimal((float) display_size.getHeight() / display_size.getWidth());
                }
            } else if ("16:9".equals(ratioName)) {
                // Float 16/9 is 1.7777778, rounded below to 1.778; 4:3 becomes 1.333, and any
                // other name gives 1.0.
                ratioDecimal = new BigDecimal(16.0f / 9.0f);
            } else if ("4:3".equals(ratioName)) {
                ratioDecimal = new BigDecimal(4.0f / 3.0f);
            } else {
                ratioDecimal = new BigDecimal(1.0d);
            }
            // Rounded to three decimals, half-up, the same way getOptimalSize rounds each size's
            // ratio, so an exact match compares as equal.
            double ratio = ratioDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            List<CameraSize> cameraSizes = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSizes();
            for (CameraSize size : cameraSizes) {
                Log.d(TAG, "formatResolution: cameraSize = " + size.getWidth() + " x " + size.getHeight());
            }
            result = getOptimalSize(cameraSizes, ratio);
        } else {
            result = cameraResolutions.getCameraSize1(resolutionName);
        }
        Log.d(TAG, "formatResolution: result = " + result);
        // With no size found, the picture size, the preview and the session are left untouched.
        if (result == null) {
            Log.e(TAG, "formatResolution: result = " + result);
            return;
        }
        // The size is stored and the preview view resized before restartPreview runs.
        Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(result);
        if (mGLSurfaceView != null) {
            mGLSurfaceView.setPreviewSize(result , mControlView);
        }
        restartPreview();
    }

    private void restartPreview() {
        // The close listener uses the key "PhotoHelper", which START_PREVIEW unregisters again; on
        // close it replaces any pending START_PREVIEW with one 200 ms later.
        M2Camera2.getInstance().setOnSessionCloseListener("PhotoHelper", new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                panoramicHandler.removeMessages(START_PREVIEW);
                panoramicHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
            }
        });

        // With no session there is nothing to close, so the restart is only scheduled.
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            panoramicHandler.removeMessages(START_PREVIEW);
            panoramicHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
        } else {
            // The 1000 ms START_PREVIEW posted below is a fallback; if onClose fires, it
            // reschedules to 200 ms, and START_PREVIEW removes any copies still queued, so the
            // preview starts once.
            M2Camera2.getInstance().closePreviewSession();
            if (mGLSurfaceView != null) {
                // Drawing is cleared while the session is down; START_PREVIEW turns it back on
                // with clearDraw(false).
                mGLSurfaceView.clearDraw(true);
            }
            panoramicHandler.sendEmptyMessageDelayed(START_PREVIEW, 1000);
        }
    }

    public void stopOrderReturn(boolean flag) {}


    private CameraSize getOptimalSize(List<CameraSize> sizes, double ratio) {
        Log.d(TAG, "getOptimalPreviewSize()");
        // A null list returns null, which formatResolution treats as no change.
        if (sizes == null) return null;

        CameraSize optimalSize = null;

        double minRatioDiff;

        double targetRatio;

        CameraSize currentSize;

        double currentRatio;

        // A ratio of 0 means the current activity's screen ratio, swapped to landscape so it is at
        // least 1.
        if (ratio == 0) {
            Point display_size = new Point();
            WindowManager wm = SnoppaApp.getCurrentActivity().getWindowManager();
            Display display = wm.getDefaultDisplay();
            display.getSize(display_size);
            if (display_size.x < display_size.y) {
                display_size.set(display_size.y, display_size.x);
            }
            Log.d(TAG, "display_size: " + display_size.x + " x " + display_size.y);
            targetRatio = new BigDecimal((float) display_size.x / display_size.y).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
        } else {
            targetRatio = ratio;
        }

        Log.d(TAG, "getOptimalPreviewSize: ratio = " + targetRatio);

        // only sizes whose ratio differs by less than the target ratio itself are taken
        minRatioDiff = targetRatio;

        // Each size's ratio is rounded the same way, and the strict < keeps the first of equally
        // close sizes. Example: target 1.778 with 4000x3000 (1.333, off by 0.445) then 1920x1080
        // (1.778, off by 0) picks 1920x1080.
        for (CameraSize size : sizes) {
            currentSize = size;
            currentRatio = new BigDecimal((float) currentSize.getWidth() / currentSize.getHeight()).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
            double ratioDelta = targetRatio - currentRatio;
            if (Math.abs(ratioDelta) < minRatioDiff) {
                minRatioDiff = Math.abs(ratioDelta);
                optimalSize = size;
            }
        }
        Log.d(TAG, "getOptimalPreviewSize: optimalSize = " + optimalSize);
        // If no size came within the target ratio itself, the first listed size is used; an empty
        // list throws IndexOutOfBoundsException here.
        if (optimalSize == null) {
            optimalSize = sizes.get(0);
        }

        return optimalSize;
    }


    /**
     * All callbacks run on the handler thread: the compound ones come from messages, and
     * onTakePicture comes from the delayed runnable in setCompletePhotoListener.
     */
    public interface OnPanoramicListener {
        //合成失败
        void compoundFaild();

        //合成成功
        void compoundSucceed();

        //拍摄完成
        void onTakePicture();
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep the helper alive; once
     * the helper is collected, messages are dropped.
     */
    public static class PanoramicHandler extends Handler {
        private WeakReference<PanoramicHelper> photoHelperWeakReference;

        public PanoramicHandler(PanoramicHelper photoHelper) {
            this.photoHelperWeakReference = new WeakReference<>(photoHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            PanoramicHelper panoramicHelper = photoHelperWeakReference.get();
            if (panoramicHelper == null) {
                return;
            }
            Object object = msg.obj;
            boolean isFirst;
            boolean hasVoice;

            switch (what) {
                case MSG_COMPOUND_SUCCEED:
                    //合成成功
                    if (panoramicHelper.onPanoramicListener != null) {
                        panoramicHelper.onPanoramicListener.compoundSucceed();
                    }
                    break;
                case MSG_COMPOUND_FAILED:
                    //合成失败
                    if (panoramicHelper.onPanoramicListener != null) {
                        panoramicHelper.onPanoramicListener.compoundFaild();
                    }
                    break;
                case MSG_SAVE_PICTURE:
                    String currentPath = (String) msg.obj;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_PICTURE-- currentPath = " + currentPath);
                    // This takes the oldest queued JPEG, so each MSG_SAVE_PICTURE must
                    // correspond to exactly one JPEG queued earlier, in the same order.
                    byte[] bytes = panoramicHelper.jpegBitmapVector.remove(0);
                    panoramicHelper.saveFile(bytes, currentPath);
                    break;
                case MSG_SAVE_YUV_PICTURE:
                    String path = (String) msg.obj;
                    // Rotation captured when onSaveFilterJpeg was called.
                    int rotation = msg.arg1;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_YUV_PICTURE-- currentPath = " + path);
                    panoramicHelper.saveFile(path, rotation);
                    break;
                case ON_PHOTO_PICTURE:
                    // TestThread's success message sends arg1 1 and arg2 0, so isFirst is true and
                    // hasVoice false.
                    isFirst = msg.arg1 == 1;
                    hasVoice = msg.arg2 == 1;
                    if (panoramicHelper.onHelperListener != null) {
                        panoramicHelper.onHelperListener.onPhotoPicture(isFirst, hasVoice);
                    }
                    break;
                case ON_COMPLETED_PATH:
                    // A null obj skips the listener call.
                    if (object != null) {
                        String completedPath = (String) object;
                        if (panoramicHelper.onHelperListener != null) {
                            panoramicHelper.onHelperListener.onCompletedPath(completedPath);
                        }
                    }
                    break;
                case ON_PHOTO_FAILED:
                    if (object != null) {
                        String message1 = (String) object;
                        if (panoramicHelper.onHelperListener != null) {
                            panoramicHelper.onHelperListener.onFailed(message1);
                        }
                    }
                    break;
                case START_PREVIEW:
                    // Drops any other START_PREVIEW still queued by restartPreview, so the preview
                    // starts once.
                    panoramicHelper.panoramicHandler.removeMessages(START_PREVIEW);
                    // Unregisters the close listener that restartPreview set under the same key.
                    M2Camera2.getInstance().setOnSessionCloseListener("PhotoHelper", null);
                    M2Camera2.getInstance().startPreview();
                    if (panoramicHelper.mGLSurfaceView != null) {
                        panoramicHelper.mGLSurfaceView.clearDraw(false);
                    }
                    break;
                case MSG_COMPOUND_TIME_OUT:
                    // TestThread reads this flag: it stops feeding and will not save a stitch that
                    // finishes after this point.
                    panoramicHelper.isCompoundTimeOut = true;
                    //合成失败
                    if (panoramicHelper.onPanoramicListener != null) {
                        panoramicHelper.onPanoramicListener.compoundFaild();
                    }
                    if (panoramicHelper.onHelperListener != null) {
                        panoramicHelper.onHelperListener.onFailed("MSG_COMPOUND_TIME_OUT");
                    }
                    break;
            }
        }
    }

    /**
     * Consumer and stitcher for one run. It polls panoramicPictures, adds each shot to the native
     * stitcher in order, then stitches and blends into the path from CameraUtils. index counts
     * paths taken from the queue.
     */
    private class TestThread extends Thread {
        private int index;
        private String path;

        public TestThread() {
            isAddSucceed = false;
            isStopThread = false;
            index = 0;
            path = null;
        }


        @Override
        public void run() {
            isRunning = true;
            // With no context or no output path, no native work begins.
            if (mContext == null) {
                onCompleted();
                return;
            }
            // The stitched result is written to this currentPath.
            CameraUtils.getInstance().saveMediaPath(false, 5, mContext);
            final String currentPath = CameraUtils.getInstance().getCurrentPath();
            if (TextUtils.isEmpty(currentPath)) {
                onCompleted();
                return;
            }
            // Handle to the native stitcher; zero or negative means initialization failed.
            long handler = Panorama.initpanorama(totalPhoto, panoramicType, 1, "spherical", currentPath);

            if (handler <= 0) {
                Log.e(TAG, "NewCompoundThread_run: initResult = " + handler);
                onCompleted();
                return;
            }
            // The outer loop repeats only when an exception escapes the feed loop, such as an
            // interrupted sleep; index survives, so feeding resumes at the next queued shot. Every
            // other path returns at the end.
            while (true) {
                try {
                    // feed the taken pictures to the stitcher until all are added or it fails
                    while (true) {
                        // Checked on every pass, so destroy, onCompleted or the timeout end a wait
                        // within one 300 ms sleep.
                        if (isStopThread || panoramicPictures == null || isCompoundTimeOut) {
                            Log.w(TAG, "run: 44444444444444");
                            onCompleted();
                            break;
                        }

                        Log.d(TAG, "NewCompoundThread_run: compoundVector.size() = " + panoramicPictures.size() + " , index = " + index);
                        // With an empty queue, the thread polls every 300 ms until a shot arrives,
                        // unless all shots are already in.
                        if (panoramicPictures.size() < 1) {
                            if (index != totalPhoto) {
                                sleep(300);
                                continue;
                            } else {
                                isAddSucceed = true;
                                break;
                            }
                        }
                        // Paths queued beyond totalPhoto are left unread.
                        if (index == totalPhoto) {
                            isAddSucceed = true;
                            break;
                        }
                        // index is counted before the checks, so it is 1-based here: the first
                        // shot makes index 1 and goes to addimg as position 0.
                        path = panoramicPictures.remove(0);
                        index++;
                        Log.d(TAG, "NewCompoundThread_run: path = " + path);
                        // An empty path ends the run through onCompleted without any failure
                        // message.
                        if (TextUtils.isEmpty(path)) {
                            Log.w(TAG, "run: 33333333333333333333333");
                            onCompleted();
                            break;
                        } else if (index < 1 || !new File(path).exists()) {
                            Log.w(TAG, "run: 1111111111111111111111111111111");
                            panoramicHandler.sendEmptyMessage(MSG_COMPOUND_FAILED);
                            panoramicHandler.obtainMessage(ON_PHOTO_FAILED, "NewCompoundThread_run: path = " + path).sendToTarget();
                            onCompleted();
                            break;
                        }
                        // A non-zero result fails the run. With totalPhoto 4, the fourth
                        // successful add, at index 4, breaks with isAddSucceed true.
                        int addResult = Panorama.addimg(handler, path, index - 1);
                        if (addResult == 0) {
                            if (index == totalPhoto) {
                                isAddSucceed = true;
                                Log.w(TAG, "run: 2222222222222222222");
                                break;
                            }

                        } else {
                            Log.e(TAG, "NewCompoundThread_run: addResult = " + addResult);
                            panoramicHandler.sendEmptyMessage(MSG_COMPOUND_FAILED);
                            panoramicHandler.obtainMessage(ON_PHOTO_FAILED, "NewCompoundThread_run: addResult = " + addResult).sendToTarget();
                            onCompleted();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                Log.d(TAG, "NewCompoundThread_run: index = " + index + " , totalPhoto = " + totalPhoto + " , isAddSucceed = " + isAddSucceed);
                // onCompleted resets index to 0, so a run that ended early skips stitching; only a
                // complete, successful feed gets through.
                if (index == totalPhoto && isAddSucceed) {
                    int compoundResult = Panorama.stitching(handler);
                    Log.d(TAG, "run: compoundResult = " + compoundResult + " , isCompoundTimeOut = " + isCompoundTimeOut);
                    // Stitching, blending and the timeout check must all pass. blend reads from
                    // temporaryPath, so the folder is deleted only after it returns.
                    if (compoundResult == 0 && blend(temporaryPath, currentPath) && !isCompoundTimeOut) {
                        CameraUtils.getInstance().saveMedia(currentPath, true);
                        panoramicHandler.sendEmptyMessage(MSG_COMPOUND_SUCCEED);
                        // The shot folder is deleted on both outcomes.
                        deleteDirWihtFile(new File(temporaryPath));
                        if (panoramicHandler != null) {
                            panoramicHandler.obtainMessage(ON_PHOTO_PICTURE, 1, 0).sendToTarget();
                        }
                        if (panoramicHandler != null) {
                            // Hands the stitched file path to onHelperListener.onCompletedPath.
                            panoramicHandler.obtainMessage(ON_COMPLETED_PATH, currentPath).sendToTarget();
                        }
                    } else {
                        Log.e(TAG, "NewCompoundThread_run: compoundResult = " + compoundResult);
                        deleteDirWihtFile(new File(temporaryPath));
                        panoramicHandler.sendEmptyMessage(MSG_COMPOUND_FAILED);
                        if (panoramicHandler != null) {
                            panoramicHandler.obtainMessage(ON_PHOTO_FAILED, "NewCompoundThread_run: compoundResult = " + compoundResult).sendToTarget();
                        }
                    }
                    // Clears the run state and cancels the pending timeout now that stitching is
                    // over.
                    onCompleted();
                }
                return;
            }
        }

        private boolean blend(String temporaryPath, String currentPath) {
            // Second native pass: reloads the stitch state from temporaryPath, pushes the images
            // with one worker per core, then blends into currentPath. Only a negative handle is
            // rejected, and any non-zero step result returns false.
            long handler = Panorama.initfromyaml(temporaryPath, "spherical");
            if (handler < 0) {
                Log.e(TAG, "blend: handler = " + handler);
                return false;
            }
            // 4 is kept if the core count cannot be read.
            int threadNum = 4;
            try {
                threadNum = FileUtil.getNumCores();
            } catch (Exception e) {
                e.printStackTrace();
            }
            int ret = Panorama.pushimg(handler, threadNum);
            if (ret != 0) {
                Log.e(TAG, "blend: ret = " + ret);
                return false;
            }
            int stitchResult = Panorama.blend(handler, currentPath, true);
            Log.d(TAG, "blend: stitchResult = " + stitchResult);
            return stitchResult == 0;
        }

        /**
         * Every exit path of TestThread ends here. Setting isStopThread makes any later feed check
         * exit, and removing MSG_COMPOUND_TIME_OUT stops a finished or abandoned run from
         * reporting a timeout. After an early exit other than a rejected or missing picture,
         * listeners therefore hear nothing from this run.
         */
        private void onCompleted() {
            Log.d(TAG, "NewCompoundThread_run: onCompleted");
            // This is what makes a feed loop still checking isStopThread leave on its next pass.
            isStopThread = true;
            path = null;
            index = 0;
            isRunning = false;
            if (panoramicHandler != null) {
                panoramicHandler.removeMessages(MSG_COMPOUND_TIME_OUT);
            }
        }
    }
}
