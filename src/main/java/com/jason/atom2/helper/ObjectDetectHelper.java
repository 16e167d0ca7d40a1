/*
 * Runs object detection on camera frames and turns detector boxes into rectangles drawn on a
 * ControlView. loadModel() creates the detector handle in the background. createObjectDetection
 * then registers an ObjectListener with the shared ObjectDetectThread, and the first frame that
 * listener gets picks a handle and, on success, starts a worker thread through
 * startObjectDetection. Later frames are queued in gesturesVectors under the helper's monitor, and
 * the worker drains them while sharing isTracking, pauseDetection and status with the callback.
 * Fail messages go through ObjectDetectHandler, which tears tracking down and reports to
 * OnHelperListener, while the formatRect methods map boxes into view coordinates for the current
 * rotation and merge-sort them before drawing.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jason.atom2.encoder.ControlView;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.atom2.encoder.ncnn_thread.ObjectDetectThread;
import com.jason.common.SnoppaApp;
import com.jason.common.model.Rect2D;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.utils.CNNUtils;
import com.jason.common.utils.FileUtil;
import com.jason.common.utils.RectGestures;
import com.jason.common.utils.YoloObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.IntBuffer;
import java.util.Vector;

public class ObjectDetectHelper {

    private static final String TAG = "ObjectDetectHelper";
    /**
     * What codes posted to ObjectDetectHandler: the fail code tears tracking down and reports
     * failure, and the frame code forwards a count to OnHelperListener.
     */
    private static final int MSG_Fail_GESTURES = 0;
    private static final int MSG_GESTURES_FRAME = 1;
    /**
     * States of the frame callback: DEFAULT makes the next frame select a model handle, START
     * queues frames, and FAIL clears the drawn rectangles and does nothing else.
     */
    private static final int TRACK_STATUS_DEFAULT = 0, TRACK_STATUS_START = 1, TRACK_STATUS_FAIL = 2;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private android.content.Context mContext;
    /**
     * Frame queue shared by onPixelReader, which appends, and the tracking thread, which removes
     * from the front; both take the helper's monitor so a size check and the removal that follows
     * it are not split by the other thread.
     */
    private Vector<int[]> gesturesVectors;
    /**
     * Set when a session is created or started and cleared by stopObjectDetection or the fail
     * message; once the tracking thread reads false it releases handles and exits.
     */
    private boolean isTracking;
    private ObjectListener objectsListener;
    private ObjectDetectHandler objectDetectHandler;
    private OnHelperListener onHelperListener;
    //检测模型句柄
    private long objectsCnnHandler = -1;
    /**
     * Handle returned by CNNUtils.trackercreate. It stays -1 until the background load finishes,
     * and onPixelReader treats any value above -1 as a usable model.
     */
    private long loadModel = -1;
    private boolean isDetectFace = false;
    /**
     * Read and written by the frame callback, the tracking thread, createObjectDetection,
     * stopObjectDetection and the fail path.
     */
    private int status = TRACK_STATUS_DEFAULT;
    long time = 0;
    /**
     * Checked by the tracking thread on each iteration; at 10 or more the thread resets it, marks
     * status FAIL, posts the fail message and exits.
     */
    private int trackErrorCount = 0;
    /**
     * Reused between calls of the formatRect methods and reallocated only when the detection count
     * changes, so each call overwrites the objects drawn by the previous one.
     */
    private RectGestures[] resultRectGestures;
    private GesturesInfo[] gesturesInfos;
    /**
     * Cycles 0..15 as frames are consumed: it counts up to 15, and the next frame after that
     * resets it to 0.
     */
    private int gesturesCount = 0;
    /**
     * When false the tracking thread drops dequeued frames without drawing; when true it clears
     * the drawn rectangles for each frame it dequeues.
     */
    private boolean pauseDetection;

    public ObjectDetectHelper(com.jason.atom2.encoder.MyGLSurfaceView mGLSurfaceView, ControlView mControlView, android.content.Context mContext) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
        // Handler's no-argument constructor binds to the calling thread's Looper, so the helper
        // must be built on a thread with a Looper, and fail messages are handled on that thread.
        objectDetectHandler = new ObjectDetectHandler(this);
        objectsListener = new ObjectListener();
        gesturesVectors = new Vector<>();
        isTracking = false;
    }

    //生命周期中的onStop
    public void onStop() {
        // Stops tracking first; then the listener's bitmap is recycled and the listener dropped,
        // so createObjectDetection builds a fresh one.
        stopObjectDetection();
        if (objectsListener != null) {
            objectsListener.clearListener();
            objectsListener = null;
        }
        if (gesturesVectors != null) {
            gesturesVectors.clear();
        }
    }

    //反初始化所有
    public void destroy() {
        // Same teardown as onStop; the CNN handle itself is released by the tracking thread or the
        // fail message once isTracking is false.
        stopObjectDetection();
        if (objectsListener != null) {
            objectsListener.clearListener();
            objectsListener = null;
        }
        if (gesturesVectors != null) {
            gesturesVectors.clear();
        }
    }

    public void loadModel() {
        Log.d(TAG, "loadDetectModel: loadModel loadModel = " + loadModel);
        // Model creation runs on a new thread that callers cannot wait on; a frame that arrives
        // before trackercreate returns sees loadModel at -1 and takes the failure path in
        // onPixelReader.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The already-loaded check runs on the worker thread, so once a handle above -1 is
                // stored, later calls return without creating another tracker.
                if (loadModel > -1) return;
                AssetManager mgr = SnoppaApp.getContext().getAssets();
                // Fallback thread count, kept when FileUtil.getNumCores throws.
                int cpu_thread = 4;
                try {
                    cpu_thread = FileUtil.getNumCores();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadModel = CNNUtils.trackercreate(mgr, cpu_thread);
            }
        }).start();
    }

    public void test() {
        Log.d(TAG, "loadDetectModel: unLoadModel loadModel = " + loadModel);
    }

    public void unLoadModel() {
        Log.d(TAG, "loadDetectModel: unLoadModel loadModel = " + loadModel);
    }

    // 注册帧回调，准备目标检测
    public void createObjectDetection() {
        Log.d(TAG, "createObjectDetection: status = " + status);
        // An active session that still has a listener attached is left alone; otherwise status
        // goes back to DEFAULT so the next frame selects the model handle again.
        if (status == TRACK_STATUS_START && ObjectDetectThread.getInstance().getOnObjectsListener() != null)
            return;
        status = TRACK_STATUS_DEFAULT;

        // onStop and destroy null the listener, so it is rebuilt here before ObjectDetectThread
        // starts delivering frames to it.
        if (objectsListener == null) objectsListener = new ObjectListener();
        objectsListener.prepareListener();
        ObjectDetectThread.getInstance().setOnObjectsListener(objectsListener);
        isTracking = true;
    }

    // 开启检测线程
    public void startObjectDetection() {
        Log.d(TAG, "startObjectDetection: ");
        isTracking = true;
        // Each call starts another tracking thread through startTracking; that thread runs until
        // isTracking turns false or the error count reaches 10.
        ObjectDetectThread.getInstance().startTracking();
        startTracking();
        // Cleared after the thread starts, so dequeued frames are dropped without touching the
        // view until pauseObjectDetection is called.
        pauseDetection = false;
    }

    public void stopObjectDetection() {
        Log.d(TAG, "stopObjectDetection: ");
        // The listener is detached and status reset only when a session is active; clearing the
        // drawn rectangle and setting the pause flag happen on every call.
        if (isTracking) {
            isTracking = false;
            ObjectDetectThread.getInstance().setOnObjectsListener(null);
            status = TRACK_STATUS_DEFAULT;
        }

        if (mControlView != null)
            mControlView.drawObjectDetectRect(null);
        pauseDetection = true;
    }

    /**
     * Worker loop that takes the helper's monitor once per iteration, so onPixelReader can enqueue
     * between iterations; an empty queue makes it poll again at once, with no sleep, until a frame
     * or a state change arrives.
     */
    private void startTracking() {
        new Thread(new Runnable() {
            BigDecimal bigDecimal;

            @Override
            public void run() {
                while (true) {
                    synchronized (ObjectDetectHelper.this) {
                        long t1 = System.nanoTime();

                        // Error exit: the fail message does the view and handle cleanup on the
                        // handler's thread, so the loop returns here without running the teardown
                        // branch below.
                        if (trackErrorCount >= 10) {
                            trackErrorCount = 0;
                            status = TRACK_STATUS_FAIL;
                            Log.e(TAG, "onPixelReaded_error : trackErrorCount >= 10");
                            objectDetectHandler.obtainMessage(MSG_Fail_GESTURES, 1, 0).sendToTarget();
                            return;
                        }
                        if (isTracking) {
                            // Nothing queued: leave the synchronized block, which releases the
                            // monitor, and poll again.
                            if (gesturesVectors.size() < 1) continue;
                            try {
                                // Discards the oldest queued frame; its pixel data is not read
                                // here.
                                gesturesVectors.remove(0);
                                if (gesturesCount < 15) {
                                    gesturesCount++;
                                }else {
                                    gesturesCount = 0;
                                }
                                if (!pauseDetection) continue;
                                if (mControlView != null)
                                    mControlView.drawObjectDetectRect(null);
                            } catch (Exception e) {
                                Log.d(TAG, "startTracking_run:    ArrayIndexOutOfBoundsException : " + gesturesVectors.size());
                                e.printStackTrace();
                            }
                            continue;
                        } else {
                            // Teardown once isTracking is false: queued frames are dropped and the
                            // face landmark handle released when face mode was used. unLoadModel
                            // is skipped when the account's currentShootingModel is 3, and the
                            // handle goes back to -1 so a later session selects it again.
                            mControlView.clearObjectRect();
                            gesturesVectors.clear();
                            if (objectsCnnHandler != -1) {
                                if (isDetectFace) {
                                    CNNUtils.faceLandmarkrelease(objectsCnnHandler);
                                }
                                if (Atom2Account.getInstance().userInfo.currentShootingModel != 3) {
                                    unLoadModel();
                                }
                                objectsCnnHandler = -1;
                            }
                            if (mControlView != null)
                                mControlView.drawObjectDetectRect(null);
                            Log.d(TAG, "startTracking_run: isTracking = false");
                        }
                        // Reached only from the teardown branch, and it ends the thread.
                        break;
                    }
                }
            }
        }).start();
    }

    //process绘制
    private void formatRectFromJni(YoloObject[] result) {
        // Maps detector boxes from a 320-unit square back to preview coordinates for the current
        // rotation, then draws them. With a 720x1280 source, scale = 320/1280 = 0.25.
        int srcWidth = NCNNThread.getInstance().getDefaultWidth();
        int srcHeight = NCNNThread.getInstance().getDefaultHeight();
        float scale = new BigDecimal((float) 320 / srcHeight).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        int currentDegrees = NCNNThread.getInstance().getCurrentDegrees();
        // An empty result clears the drawn boxes instead of leaving the previous frame's set on
        // screen.
        if (result.length == 0) {
            if (mControlView != null)
                mControlView.drawObjectDetectRect(null);
            return;
        }

        if (resultRectGestures == null || resultRectGestures.length != result.length) {
            resultRectGestures = new RectGestures[result.length];
            gesturesInfos = new GesturesInfo[result.length];
            for (int i = 0; i < result.length; i++) {
                resultRectGestures[i] = new RectGestures();
                gesturesInfos[i] = new GesturesInfo();
            }
        }
        // The difference is halved in integer arithmetic before scaling: with 720x1280,
        // (1280-720)/2 = 280 and hDiff = 280*0.25 = 70, so a box at x=100 at 0 degrees gets x=30
        // and rectF.left = 30/0.25 = 120.
        float hDiff = (srcHeight - srcWidth) / 2;
        hDiff = hDiff * scale;
        for (int i = 0; i < result.length; i++) {
            // 90 and 270 swap x/y and width/height and mirror one axis against 320; any other
            // angle leaves the previous values in the reused object.
            if (currentDegrees == 0) {
                resultRectGestures[i].x = result[i].x - hDiff;
                resultRectGestures[i].y = result[i].y;
                resultRectGestures[i].width = result[i].width;
                resultRectGestures[i].height = result[i].height;
            } else if (currentDegrees == 180) {
                resultRectGestures[i].x = (320 - result[i].x - result[i].width - hDiff);
                resultRectGestures[i].y = (320 - result[i].y - result[i].height);
                resultRectGestures[i].width = result[i].width;
                resultRectGestures[i].height = result[i].height;
            } else if (currentDegrees == 270) {
                resultRectGestures[i].x = (320 - result[i].y - hDiff - result[i].height);
                resultRectGestures[i].y = (result[i].x);
                resultRectGestures[i].width = result[i].height;
                resultRectGestures[i].height = result[i].width;
            } else if (currentDegrees == 90) {
                resultRectGestures[i].x = (result[i].y - hDiff);
                resultRectGestures[i].y = (320 - result[i].x - result[i].width);
                resultRectGestures[i].width = result[i].height;
                resultRectGestures[i].height = result[i].width;
            }
            resultRectGestures[i].prob = result[i].score;
            resultRectGestures[i].label = result[i].label;
            // Dividing by scale takes the box out of the 320-unit space.
            gesturesInfos[i].rectF.left = (resultRectGestures[i].x / scale);
            gesturesInfos[i].rectF.top = (resultRectGestures[i].y / scale);
            gesturesInfos[i].rectF.right = ((resultRectGestures[i].x + resultRectGestures[i].width) / scale);
            gesturesInfos[i].rectF.bottom = ((resultRectGestures[i].y + resultRectGestures[i].height) / scale);
            gesturesInfos[i].label = resultRectGestures[i].label;
        }
        if (mControlView != null) {
            mControlView.drawObjectDetectRect(gesturesInfos);
        }
    }

    //process绘制
    private void formatRectFromJniNew(YoloObject[] result) {
        int srcWidth = NCNNThread.getInstance().getDefaultWidth();
        int srcHeight = NCNNThread.getInstance().getDefaultHeight();
        // scale rounds 1.222222222 to 1.222. With 720x1280, newWidth ≈ 879.84 and newHeight ≈
        // 1564.16, so outX = 352/1564.16 ≈ 0.225; since 879.84 < 1280, outY = 352/1280 = 0.275.
        float scale = new BigDecimal(1.222222222f).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float newWidth = srcWidth * scale;
        float newHeight = srcHeight * scale;
        float outX = new BigDecimal(352 / newHeight).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        float outY;
        if (newWidth >= srcHeight) {
            outY = new BigDecimal(352 / newWidth).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        } else {
            outY = new BigDecimal(352f / srcHeight).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        int currentDegrees = NCNNThread.getInstance().getCurrentDegrees();
        if (result.length == 0) {
            if (mControlView != null)
                mControlView.drawObjectDetectRect(null);
            return;
        }

        if (resultRectGestures == null || resultRectGestures.length != result.length) {
            resultRectGestures = new RectGestures[result.length];
            gesturesInfos = new GesturesInfo[result.length];
            for (int i = 0; i < result.length; i++) {
                resultRectGestures[i] = new RectGestures();
                gesturesInfos[i] = new GesturesInfo();
            }
        }
        // With the same 720x1280 example, hDiff = (352-162)/2 = 95 and vDiff = (288-198)/2 = 45;
        // these offsets are removed before dividing by outX or outY.
        float hDiff = (352 - ((float) srcWidth * outX)) / 2;
        float vDiff = (288 - ((float) srcWidth * outY)) / 2;
        for (int i = 0; i < result.length; i++) {
            // Face mode drops detections scoring under 0.8; the skipped slot keeps whatever
            // rectangle it held from the previous call, and it is still sorted and drawn.
            if (isDetectFace) {
                if (result[i].score < 0.8f) {
                    continue;
                }
            }
            if (currentDegrees == 0) {
                resultRectGestures[i].x = ((result[i].x - hDiff) / outX);
                resultRectGestures[i].y = (result[i].y / outX);
                resultRectGestures[i].width = (result[i].width / outX);
                resultRectGestures[i].height = (result[i].height / outX);
            } else if (currentDegrees == 180) {
                resultRectGestures[i].x = ((352 - result[i].x - result[i].width - hDiff) / outX);
                resultRectGestures[i].y = ((288 - result[i].y - result[i].height) / outX);
                resultRectGestures[i].width = (result[i].width / outX);
                resultRectGestures[i].height = (result[i].height / outX);
            } else if (currentDegrees == 270) {
                // When the scaled width exceeds the source height, vDiff is recomputed from 352
                // and srcHeight and taken off the y axis instead of the x axis.
                if (newWidth > srcHeight) {
                    vDiff = (352 - ((float) srcHeight * outY)) / 2;
                    resultRectGestures[i].x = ((288 - result[i].y - result[i].height) / outY);
                    resultRectGestures[i].y = ((result[i].x - vDiff) / outY);
                    resultRectGestures[i].width = (result[i].height / outY);
                    resultRectGestures[i].height = (result[i].width / outY);
                } else {
                    resultRectGestures[i].x = ((288 - result[i].y - vDiff - result[i].height) / outY);
                    resultRectGestures[i].y = (result[i].x / outY);
                    resultRectGestures[i].width = (result[i].height / outY);
                    resultRectGestures[i].height = (result[i].width / outY);
                }
            } else if (currentDegrees == 90) {
                if (newWidth > srcHeight) {
                    vDiff = (352 - ((float) srcHeight * outY)) / 2;
                    resultRectGestures[i].x = (result[i].y / outY);
                    resultRectGestures[i].y = ((352 - result[i].x - result[i].width - vDiff) / outY);
                    resultRectGestures[i].width = (result[i].height / outY);
                    resultRectGestures[i].height = (result[i].width / outY);
                } else {
                    resultRectGestures[i].x = ((result[i].y - vDiff) / outY);
                    resultRectGestures[i].y = ((352 - result[i].x - result[i].width) / outY);
                    resultRectGestures[i].width = (result[i].height / outY);
                    resultRectGestures[i].height = (result[i].width / outY);
                }
            }
            resultRectGestures[i].prob = result[i].score;
            resultRectGestures[i].label = result[i].label;
            // Values are already in output units after the division by outX or outY, so they are
            // copied as they are.
            gesturesInfos[i].rectF.left = (resultRectGestures[i].x);
            gesturesInfos[i].rectF.top = (resultRectGestures[i].y);
            gesturesInfos[i].rectF.right = (resultRectGestures[i].x + resultRectGestures[i].width);
            gesturesInfos[i].rectF.bottom = (resultRectGestures[i].y + resultRectGestures[i].height);
            gesturesInfos[i].label = resultRectGestures[i].label;
        }
        // Orders boxes by screen position for the current rotation before drawing.
        sort(gesturesInfos);
        if (mControlView != null) {
            mControlView.drawObjectDetectRect(gesturesInfos);
        }
    }

    //process绘制
    private void formatRectFromJniTest(YoloObject[] result) {
        // Uses each detection's own bitmapDegrees and bitmap size instead of NCNNThread's
        // rotation, and divides every coordinate by 0.28; for example x=28 becomes 100.
        if (result.length == 0) {
            if (mControlView != null)
                mControlView.drawObjectDetectRect(null);
            return;
        }

        if (resultRectGestures == null || resultRectGestures.length != result.length) {
            resultRectGestures = new RectGestures[result.length];
            gesturesInfos = new GesturesInfo[result.length];
            for (int i = 0; i < result.length; i++) {
                resultRectGestures[i] = new RectGestures();
                gesturesInfos[i] = new GesturesInfo();
            }
        }
        for (int i = 0; i < result.length; i++) {
            // Null entries are skipped, and their slots keep the previous call's values.
            if (null == result[i]) continue;
            if (result[i].bitmapDegrees == 0) {
                resultRectGestures[i].x = result[i].x / 0.28f;
                resultRectGestures[i].y = result[i].y / 0.28f;
                resultRectGestures[i].width = result[i].width / 0.28f;
                resultRectGestures[i].height = result[i].height / 0.28f;
            } else if (result[i].bitmapDegrees == 90) {
                resultRectGestures[i].x = result[i].y / 0.28f;
                resultRectGestures[i].y = (result[i].bitmapHeight - result[i].x - result[i].width) / 0.28f;
                resultRectGestures[i].width = result[i].height / 0.28f;
                resultRectGestures[i].height = result[i].width / 0.28f;
            } else if (result[i].bitmapDegrees == 180) {
                resultRectGestures[i].x = (result[i].bitmapWidth - result[i].x - result[i].width) / 0.28f;
                resultRectGestures[i].y = (result[i].bitmapHeight - result[i].y - result[i].height) / 0.28f;
                resultRectGestures[i].width = result[i].width / 0.28f;
                resultRectGestures[i].height = result[i].height / 0.28f;
            } else if (result[i].bitmapDegrees == 270) {
                resultRectGestures[i].x = (result[i].bitmapWidth - result[i].y - result[i].height) / 0.28f;
                resultRectGestures[i].y = result[i].x / 0.28f;
                resultRectGestures[i].width = result[i].height / 0.28f;
                resultRectGestures[i].height = result[i].width / 0.28f;
            }
            resultRectGestures[i].prob = result[i].score;
            resultRectGestures[i].label = result[i].label;
            gesturesInfos[i].rectF.left = (resultRectGestures[i].x);
            gesturesInfos[i].rectF.top = (resultRectGestures[i].y);
            gesturesInfos[i].rectF.right = (resultRectGestures[i].x + resultRectGestures[i].width);
            gesturesInfos[i].rectF.bottom = (resultRectGestures[i].y + resultRectGestures[i].height);
            gesturesInfos[i].label = resultRectGestures[i].label;
        }
        sort(gesturesInfos);
        if (mControlView != null) {
            mControlView.drawObjectDetectRect(gesturesInfos);
        }
    }

    private void saveBitmap(Bitmap drawBitmap) {
        // Writes a quality-100 JPEG under ATOM2/test in external storage, named by the current
        // millisecond time. The directory is not created here; if it is absent, createNewFile and
        // the stream both fail, and the exceptions are printed.
        File file = new File(Environment.getExternalStorageDirectory() + "/ATOM2/test/" + System.currentTimeMillis() + "_test.jpg");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                drawBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                // Runs even when compress or flush throws, so the stream is closed either way.
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Top-down merge sort with one scratch array of the same length; an empty array gives right =
     * -1, and the method returns at once.
     */
    private void sort(GesturesInfo[] infos) {
        GesturesInfo[] temp = new GesturesInfo[infos.length];
        sort(infos, 0, infos.length - 1, temp);
    }

    private void sort(GesturesInfo[] infos, int left, int right, GesturesInfo[] temp) {
        if (left < right) {
            // Each half is sorted recursively and then merged; a range of one element ends the
            // recursion.
            int mid = (left + right) / 2;
            sort(infos, left, mid, temp);
            sort(infos, mid + 1, right, temp);
            merge(infos, left, mid, right, temp);
        }
    }

    //按当前旋转角度下的屏幕位置合并两段有序区间
    private void merge(GesturesInfo[] infos, int left, int mid, int right, GesturesInfo[] temp) {
        // Key per rotation: 0 sorts by ascending left, 90 by descending top, 180 by descending
        // left, and any other angle by ascending top. Swapped operands give the descending orders;
        // e.g. at 90 with tops 10 (left run) and 30 (right run), first=30 and second=10, the test
        // fails, and 30 is placed first. Ties take the left run, so equal keys keep their order.
        int j = mid + 1;
        int currentDegrees = ObjectDetectThread.getInstance().getCurrentDegrees();
        int k = 0;
        int i = left;
        int t = 0;
        while (i <= mid && j <= right) {
            float first;
            float second;
            if (currentDegrees == 0) {
                first = infos[i].rectF.left;
                second = infos[j].rectF.left;
            } else if (currentDegrees == 90) {
                first = infos[j].rectF.top;
                second = infos[i].rectF.top;
            } else if (currentDegrees == 180) {
                first = infos[j].rectF.left;
                second = infos[i].rectF.left;
            } else {
                first = infos[i].rectF.top;
                second = infos[j].rectF.top;
            }
            if (first <= second) {
                temp[t] = infos[i];
                t++;
                i++;
                continue;
            }
            temp[t] = infos[j];
            t++;
            j++;
        }
        // Copies whichever run still has elements; at most one of these two loops moves anything.
        for (; i <= mid; i++) {
            temp[t] = infos[i];
            t++;
        }
        for (; j <= right; j++) {
            temp[t] = infos[j];
            t++;
        }
        // temp is filled from index 0 in every merge and copied back to infos[left..right], with k
        // walking temp in step.
        while (left <= right) {
            infos[left] = temp[k];
            left++;
            k++;
        }
    }

    public boolean isDetectFace() {
        return isDetectFace;
    }

    /**
     * The listener stays attached; the tracking thread now clears the drawn rectangles for each
     * frame it dequeues.
     */
    public void pauseObjectDetection() {
        pauseDetection = true;
    }

    /**
     * Dequeued frames are dropped again without drawing.
     */
    public void resumeObjectDetection() {
        pauseDetection = false;
    }

    public void setDetectFace(boolean detectFace) {
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    /**
     * Static, with a WeakReference, so queued messages do not keep the helper reachable; a message
     * that arrives after the helper is collected is ignored.
     */
    public static class ObjectDetectHandler extends Handler {

        private WeakReference<ObjectDetectHelper> gesturesHelperWeakReference;

        public ObjectDetectHandler(ObjectDetectHelper gesturesHelper) {
            gesturesHelperWeakReference = new WeakReference<>(gesturesHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            ObjectDetectHelper gesturesHelper = gesturesHelperWeakReference.get();
            if (gesturesHelper == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GESTURES_FRAME:
                    // obj is unboxed as an Integer; when it is absent the listener gets -1.
                    int count = -1;
                    if (msg.obj != null) {
                        count = (int) msg.obj;
                    }
                    if (gesturesHelper.onHelperListener != null) {
                        gesturesHelper.onHelperListener.onGestureListener(false, count);
                    }
                    break;
                case MSG_Fail_GESTURES:
                    // With a view present, this repeats the tracking thread's teardown here; the
                    // listener is then told of the failure with count -1. The arg1 value of the
                    // message is not read.
                    if (gesturesHelper.mControlView != null) {
                        gesturesHelper.stopObjectDetection();
                        gesturesHelper.mControlView.clearObjectRect();
                        gesturesHelper.gesturesVectors.clear();
                        if (gesturesHelper.objectsCnnHandler != -1) {
                            if (gesturesHelper.isDetectFace) {
                                CNNUtils.faceLandmarkrelease(gesturesHelper.objectsCnnHandler);
                            }
                            if (Atom2Account.getInstance().userInfo.currentShootingModel != 3) {
                                gesturesHelper.unLoadModel();
                            }
                            gesturesHelper.objectsCnnHandler = -1;
                        }
                        gesturesHelper.mControlView.drawObjectDetectRect(null);
                        gesturesHelper.isTracking = false;
                    }
                    if (gesturesHelper.onHelperListener != null) {
                        gesturesHelper.stopObjectDetection();
                        gesturesHelper.onHelperListener.onGestureListener(true, -1);
                    }
                    break;
            }
        }
    }

    /**
     * Receives pixel buffers from ObjectDetectThread and moves status from DEFAULT to START or
     * FAIL.
     */
    private class ObjectListener implements ObjectDetectThread.OnObjectsListener {
        private int bitmapHeight;
        private int bitmapWidth;
        private Bitmap destBitmap;
        private Rect2D destRect2D = new Rect2D();
        private RectF srcRect;

        public ObjectListener() {
        }

        public void clearListener() {
            if (destBitmap != null && !destBitmap.isRecycled()) {
                destBitmap.recycle();
                destBitmap = null;
            }
        }

        @Override
        public void onPixelReader(IntBuffer buffer, int width, int height) {
            // Frames after tracking stops mark FAIL without posting a message, so later frames
            // only clear rectangles until createObjectDetection resets status.
            if (!isTracking) {
                Log.e(TAG, "onPixelReaded_error : isTracking = false");
                status = TRACK_STATUS_FAIL;
                return;
            }
            // A null buffer posts the fail message, which stops the session and notifies the
            // listener.
            if (buffer == null) {
                Log.e(TAG, "onPixelReaded_error : buffer.getBuffer() : " + buffer);
                status = TRACK_STATUS_FAIL;
                objectDetectHandler.obtainMessage(MSG_Fail_GESTURES, 1, 0).sendToTarget();
                return;
            }
            buffer.position(0);
            // Dimensions are recorded when no bitmap is held or when both width and height differ;
            // a change in only one of them is not recorded.
            if (destBitmap == null || (width != bitmapWidth && height != bitmapHeight)) {
                bitmapWidth = width;
                bitmapHeight = height;
            }
            switch (status) {
                case TRACK_STATUS_DEFAULT:
                    // First frame of a session: face mode creates a landmark handle from the
                    // assets, and other modes use the handle stored by loadModel(). Status leaves
                    // DEFAULT either way, so this branch does not run again until
                    // createObjectDetection or stopObjectDetection resets it.
                    trackErrorCount = 0;
                    AssetManager mgr = SnoppaApp.getContext().getAssets();
                    if (isDetectFace) {
                        objectsCnnHandler = CNNUtils.faceLandmarkinit(mgr);
                    } else {
                        objectsCnnHandler = loadModel;
                    }
                    Log.d(TAG, "onPixelReader: gesturesCnnHandler = " + objectsCnnHandler + " , loadModel = " + loadModel);
                    if (objectsCnnHandler > -1 && gesturesVectors != null) {//模型初始化成功
                        status = TRACK_STATUS_START;
                        startObjectDetection();
                    } else {
                        Log.e(TAG, "onPixelReaded_error: ndkLoader init error - " + isTracking);
                        status = TRACK_STATUS_FAIL;
                        objectDetectHandler.obtainMessage(MSG_Fail_GESTURES, 0, 0).sendToTarget();
                    }
                    break;
                case TRACK_STATUS_START:
                    // buffer.array() hands over the buffer's backing array, not a copy, and throws
                    // for a buffer without one. Once the queue holds more than 25 entries the last
                    // slot is overwritten, so it never grows past 26 frames.
                    synchronized (ObjectDetectHelper.this) {
                        buffer.position(0);
                        if (gesturesVectors.size() > 25) {
                            gesturesVectors.set(gesturesVectors.size() - 1, buffer.array());
                        } else {
                            gesturesVectors.add(buffer.array());
                        }
                    }
                    break;
                case TRACK_STATUS_FAIL:
                    // In FAIL, frames clear the drawn rectangles and are then dropped.
                    mControlView.clearObjectRect();
                    break;
            }
        }

        /**
         * Resets the recorded size so the next frame records fresh dimensions; the bitmap
         * reference is dropped without recycling.
         */
        public void prepareListener() {
            bitmapWidth = 0;
            bitmapHeight = 0;
            destBitmap = null;
        }
    }
}
