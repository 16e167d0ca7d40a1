/*
 * Runs face landmark tracking on one background looper thread and writes the results into the
 * shared landmark engines. The FaceTracker singleton holds one TrackerThread, guarded by
 * mSyncFence. initTracker must run before prepareFaceTracker, trackFace or faceDetect, or those
 * calls do nothing. Each of those calls posts a Runnable, so the work runs in call order on the
 * tracker thread. Raw NV21 frames go through the native FaceTracking.Update and are then
 * reordered, smoothed and normalized, while externally detected 106-point results skip the native
 * step and are only normalized. Settings live in the FaceTrackParam singleton, and each frame that
 * finishes without an exception ends in the tracker callback's onTrackingFinish.
 */
package com.brimevio.main.hyperlandmark.jni.engine;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jason.common.utils.FaceKeyPoint;
import com.jason.common.utils.FaceLandMarkResult;
import com.brimevio.main.hyperlandmark.jni.Face;
import com.brimevio.main.hyperlandmark.jni.FaceTracking;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineVideo;
import com.brimevio.main.hyperlandmark.jni.landmark.OneFace;
import com.brimevio.main.hyperlandmark.jni.listener.FaceTrackerCallback;
import com.brimevio.main.hyperlandmark.jni.utils.ConUtil;
import com.brimevio.main.hyperlandmark.jni.utils.SensorEventUtil;

import java.util.List;

/**    
 *  FaceTracker Instantiation method:
 *      FaceTrackerBuilder builder = FaceTracker.getInstance().setFaceCallback(FaceTrackerCallback)
 *
 * Obtaining image data and preprocessing
 *      mFaceTracker.prepareFaceTracker(Context context, int rotateAngle, int width, int height) is called once before tracking.
 *      mFaceTracker.trackFace(nv21Buffer, width, height) sync stream image data
 * destroy resource
 *      mFaceTracker.destroyTracker();
 */
public final class FaceTracker {
    private static final String TAG = "FaceTracker";
    /**
     * Set to true, so the debug logs in initTracker, prepareFaceTracker, destroyTracker and
     * internalPrepareFaceTracker are always written; the log in setBackCamera ignores this flag.
     */
    private static final boolean VERBOSE = true;

    /**
     * Monitor held around every read and write of mTrackerThread, so a post cannot run while
     * destroyTracker is clearing the field.
     */
    private final Object mSyncFence = new Object();


    /**
     * Null until initTracker runs and again after destroyTracker; while it is null,
     * prepareFaceTracker, trackFace and faceDetect return without doing anything.
     */
    private TrackerThread mTrackerThread;
    /**
     * The same shared settings object the tracker thread fetches with FaceTrackParam.getInstance()
     * on every frame; the chained setters below write into it.
     */
    private FaceTrackParam mFaceTrackParam = FaceTrackParam.getInstance();
    /**
     * When true, faceDetect drops its input. setTest turns it on and prepareFaceTracker turns it
     * off again.
     */
    private boolean isReturnDetect;


    /**
     * Private, so the only instance is the one held by FaceTrackerHolder.
     */
    private FaceTracker() {

    }

    /**
     * The JVM initializes the holder class once, on the first call, even when several threads call
     * at the same time.
     */
    public static FaceTracker getInstance(){
        return FaceTrackerHolder.instance;
    }

    /**
     * Initializes the native FaceTracking instance that the NV21 path later calls Update on, then
     * sets canFaceTrack in the shared parameters. It does not start the tracker thread;
     * initTracker does that.
     */
    public static void requestFaceNetwork(Context context, int width, int height){
        FaceTracking.getInstance().init(context, width, height);
        FaceTrackParam.getInstance().canFaceTrack = true;
    }

    /**
     * Hands this singleton and the callback to a new FaceTrackerBuilder on every call; nothing is
     * stored in this class.
     */
    public FaceTrackerBuilder setFaceCallback(FaceTrackerCallback callback){
        return new FaceTrackerBuilder(this, callback);
    }

    /**
     * 启动异步线程
     */
    void initTracker(){
        if(VERBOSE)Log.d(TAG, "initTracker: ------------");
        // Runs under mSyncFence and blocks until the new thread has its Handler, so the next
        // caller to take the lock finds a thread that can accept posts.
        synchronized (mSyncFence){
            mTrackerThread = new TrackerThread("FaceTrackerThread");
            mTrackerThread.start();
            mTrackerThread.waitUntilReady();
        }
    }


    /**
     * 准备识别准备
     * @param context 上下文
     * @param rotateAngle 人脸旋转角度
     * @param width  为nv21帧宽
     * @param height 为nv21帧高
     */
    public void prepareFaceTracker(Context context, int rotateAngle, int width, int height){
        if(VERBOSE)Log.d(TAG, "prepareFaceTracker: ------------");
        // Reset before the lock is taken, so faceDetect accepts input again even when no tracker
        // thread exists yet.
        this.isReturnDetect = false;
        synchronized (mSyncFence){
            // Only posts the work; the sensor and angle setup run later on the tracker thread,
            // ahead of any frame posted after this call.
            if(mTrackerThread != null)mTrackerThread.prepareFaceTracker(context, rotateAngle, width, height);
        }
    }

    /**
     * 人脸识别
     * @param data   图像数据
     */
    public void trackFace(byte[] data,int width,int height){
        // The posted Runnable keeps a reference to the data array and does not copy it, so the
        // caller must not overwrite the buffer until the tracker thread has processed it.
        synchronized (mSyncFence){
            if(mTrackerThread != null)  mTrackerThread.trackFace(data, width, height);
        }
    }

    /**
     * Feeds externally detected landmarks; width and height are handed to the tracker thread swapped.
     */
    public void faceDetect(FaceLandMarkResult[] faceLandMarkResults, int width, int height, boolean video){
        // Checked outside mSyncFence; while the test flag is set, detected results are discarded
        // before any work is queued.
        if(isReturnDetect){
            return;
        }
        synchronized (mSyncFence){
            // Height and width go in swapped, so inside the tracker thread the parameter named
            // height holds the caller's width. The normalization then divides x by the caller's
            // width and y by the caller's height; with 720 by 1280, point (360, 320) becomes (0,
            // 0.5).
            if(mTrackerThread != null)mTrackerThread.detectFace(faceLandMarkResults, height, width, video);
        }
    }


    /**
     * 退出异步发送
     */
    public void destroyTracker(){
        if(VERBOSE)Log.d(TAG, "destroyTracker: ---------------");
        // quitSafely still delivers messages that are already due, which includes every Runnable
        // posted so far because none are delayed. After that, run() releases the sensor listener
        // and the wake lock on the tracker thread itself. This method does not wait for the thread
        // to end.
        synchronized (mSyncFence){
            // Clears mTrackerThread, so later calls do nothing until initTracker() runs again.
            if(mTrackerThread != null)mTrackerThread.quitSafely();
            mTrackerThread = null;
        }
    }


    /**
     * Like the chained setters below, this writes straight into the shared FaceTrackParam and
     * returns this. The tracker thread reads isBackCamera on each frame to choose the roll formula
     * and the point mapping, and internalPrepareFaceTracker reads it to decide whether to mirror
     * the rotation angle.
     */
    public FaceTracker setBackCamera(boolean backCamera) {
        Log.d(TAG, "setBackCamera: ---------------- backCamera = " + backCamera);
        this.mFaceTrackParam.isBackCamera = backCamera;
        return this;
    }

    /**
     * Like the six setters after it, stores one value in the shared FaceTrackParam from the
     * caller's thread without any lock, and returns this so calls can be chained.
     */
    public FaceTracker enable3DPose(boolean enable3DPose) {
        this.mFaceTrackParam.enable3DPose = enable3DPose;
        return this;
    }

    public FaceTracker enableROIDetect(boolean enableROIDetect) {
        this.mFaceTrackParam.enableROIDetect = enableROIDetect;
        return this;
    }

    public FaceTracker enable106Points(boolean enable106Points) {
        this.mFaceTrackParam.enable106Points = enable106Points;
        return this;
    }

    public FaceTracker enableMultiFace(boolean multiFace) {
        this.mFaceTrackParam.enableMultiFace = multiFace;
        return this;
    }

    public FaceTracker enableFaceProperty(boolean enableFaceProperty) {
        this.mFaceTrackParam.enableFaceProperty = enableFaceProperty;
        return this;
    }

    public FaceTracker minFaceSize(int minFaceSize) {
        this.mFaceTrackParam.minFaceSize = minFaceSize;
        return this;
    }

    public FaceTracker detectInterval(int detectInterval) {
        this.mFaceTrackParam.detectInterval = detectInterval;
        return this;
    }

    /**
     * Turns on the flag that makes faceDetect ignore its input. It stays on until the next
     * prepareFaceTracker call.
     */
    public void setTest() {
        this.isReturnDetect = true;
    }


    /**
     * The instance is built when this nested class is first touched, which is the first
     * getInstance call.
     */
    private static class FaceTrackerHolder {
        private static FaceTracker instance = new FaceTracker();
    }

    /**
     * A Thread that runs its own Looper, much like Android's HandlerThread, and executes the
     * posted tracking steps one at a time. Its synchronized methods share the thread object's
     * monitor with run() and getLooper(), while mStartLock and mReady signal when the Handler
     * exists.
     */
    private static class TrackerThread  extends Thread{
        /**
         * Guards mReady. Waiting here does not hold the thread object's monitor, which the
         * tracking methods use.
         */
        private final Object mStartLock = new Object();

        /**
         * True from just after the Handler is created until the loop has ended and cleanup is
         * done.
         */
        private boolean mReady = false;
        /**
         * Set once in run() under the thread object's monitor; getLooper waits on that monitor
         * until it is non-null.
         */
        private Looper mLooper;
        /**
         * Created in run() on this thread, so every posted Runnable executes here; set back to
         * null after the loop ends.
         */
        private Handler mHandler;

        //跟踪工具
        private SensorEventUtil mSensorUtil;

        public TrackerThread(String name) {
            super(name);
        }

        /**
         * Sets up the Looper and Handler and announces readiness. It then blocks in Looper.loop()
         * until quitSafely ends it, and finally tears down on this same thread.
         */
        @Override
        public void run() {
            Looper.prepare();
            synchronized (this){
                mLooper = Looper.myLooper();
                // Wakes any getLooper caller waiting for mLooper; the Handler is created before
                // the monitor is released.
                notifyAll();
                mHandler = new Handler(mLooper);
            }

            // mReady is set only after the Handler exists, so waitUntilReady never returns while
            // mHandler is still null.
            synchronized (mStartLock){
                mReady = true;
                mStartLock.notify();
            }
            // Blocks here, running posted Runnables in order, until the looper is told to quit.
            Looper.loop();


            synchronized (this){
                // Cleanup runs on this thread after the last message, under the same monitor as
                // the synchronized tracking methods.
                release();
                // Drops anything still left in the queue, such as messages that were not yet due
                // when the loop quit.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

            synchronized (mStartLock){
                // Marks the thread as no longer ready once cleanup is done; a later waitUntilReady
                // on this object will wait again.
                mReady = false;
            }
        }


        /**
         * Blocks the calling thread until run() has created the Handler. Each post method calls
         * this first so that mHandler is non-null when it is used.
         */
        public void waitUntilReady(){
            synchronized (mStartLock){
                while (!mReady){
                    try{
                        // An interrupt is swallowed; the loop checks mReady again and goes back to
                        // waiting.
                        mStartLock.wait();
                    }catch (InterruptedException ie){
                    }
                }
            }
        }

        /**
         * Returns false when the thread is not alive, because getLooper then gives null. Otherwise
         * it asks the looper to stop once the messages already due have run, and returns true.
         */
        public boolean quitSafely() {
            Looper looper = getLooper();
            if (looper != null) {
                looper.quitSafely();
                return true;
            }

            return false;
        }

        public Looper getLooper() {
            // A thread that has not started yet, or has already ended, gives null here without
            // waiting.
            if (!isAlive()) {
                return null;
            }

            // If the thread has been started, wait until the looper has been created.
            synchronized (this) {
                // isAlive is checked again, so a thread that dies before creating its looper does
                // not leave the caller waiting. Java also notifies a Thread object's monitor when
                // the thread ends, and run()'s notifyAll wakes this wait once mLooper is set.
                while (isAlive() && mLooper == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return mLooper;
        }

        /**
         * Waits for readiness, then posts the setup; the captured context is used later on the
         * tracker thread.
         */
        public void prepareFaceTracker(Context context, int rotateAngle, int width, int height) {
            waitUntilReady();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    internalPrepareFaceTracker(context, rotateAngle, width, height);
                }
            });
        }


        /**
         * Posts one NV21 frame. Frames queue in call order, and each one is fully processed before
         * the next starts.
         */
        public void trackFace(final byte[] data, int width,int height) {
            waitUntilReady();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    internalTrackFace(data, width, height);
                }
            });
        }

        /**
         * Posts detected landmarks. isVideo chooses the engine that receives them:
         * LandmarkEngineVideo when true, LandmarkEngine when false.
         */
        public void detectFace(final FaceLandMarkResult[] faceLandMarkResults, int width, int height, boolean isVideo) {
            waitUntilReady();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isVideo){
                        internalTrackFaceVideo(faceLandMarkResults, width, height);
                    }else {
                        internalTrackFace(faceLandMarkResults, width, height);
                    }
                }
            });
        }

        /**
         * Undoes what internalPrepareFaceTracker set up: the sensor listener is unregistered and
         * dropped, and the wake lock is released. It runs at the start of each prepare and again
         * after the loop ends.
         */
        private void release() {
            if (mSensorUtil != null) {
                mSensorUtil.unregisterListener();
            }
            mSensorUtil = null;
            ConUtil.releaseWakeLock();
        }


        /**
         * Runs on the tracker thread. A repeated prepare first unregisters the old listener and
         * releases the old wake lock before it acquires new ones. It then stores the rotation
         * angle that the frame paths read.
         */
        private synchronized void internalPrepareFaceTracker(Context context, int rotateAngle, int width, int height) {
            FaceTrackParam faceTrackParam = FaceTrackParam.getInstance();
            release();
            // Always true after release(), so every prepare builds a new SensorEventUtil with the
            // given context.
            if (mSensorUtil == null) {
                mSensorUtil = new SensorEventUtil(context);
            }
            ConUtil.acquireWakeLock(context);
            if(VERBOSE)Log.d(TAG, "internalPrepareFaceTracker: faceTrackParam.previewTrack = "+faceTrackParam.previewTrack+" , faceTrackParam.isBackCamera = "+faceTrackParam.isBackCamera);
            // Outside preview tracking the angle is stored unchanged, and in preview the back
            // camera's angle is stored unchanged too.
            if(!faceTrackParam.previewTrack){
                faceTrackParam.rotateAngle = rotateAngle;
            }else {
                // With the front camera in preview mode the angle is mirrored. For example, 90
                // becomes 270, 270 becomes 90, and 0 stays 0.
                faceTrackParam.rotateAngle = faceTrackParam.isBackCamera?rotateAngle:(360 - rotateAngle) % 360;
            }
        }


        /**
         * Writes externally detected landmarks into LandmarkEngineVideo. Slots are packed: results
         * that are null or have fewer than 106 key points are skipped and take no slot, so
         * faceCount, not i, is both the slot index and the final face size. Any exception is
         * caught and printed, and the frame then ends without setFaceSize or onTrackingFinish.
         */
        private synchronized void internalTrackFaceVideo(FaceLandMarkResult[] faceLandMarkResults , int width, int height){
            try {
                FaceTrackParam faceTrackParam = FaceTrackParam.getInstance();
                // With no results the engine is told there are zero faces, so faces from an
                // earlier frame no longer count, and the callback still fires.
                if (faceLandMarkResults == null || faceLandMarkResults.length == 0) {
                    Log.e(TAG, "internalTrackFace: faceLandMarkResults = "+faceLandMarkResults);
                    LandmarkEngineVideo.getInstance().setFaceSize(0);
                    if (FaceTrackParam.getInstance().trackerCallback != null) {
                        FaceTrackParam.getInstance().trackerCallback.onTrackingFinish();
                    }
                    return;
                }
                // The sensor orientation is read only in preview tracking, and it needs the
                // mSensorUtil created by prepareFaceTracker. If that object is missing, the read
                // throws and the catch below ends the frame.
                int orientation1 = faceTrackParam.previewTrack ? mSensorUtil.orientation : 0;
                int rotateAngle = faceTrackParam.rotateAngle;
                LandmarkEngineVideo.getInstance().setOrientation(orientation1);
                boolean mNeedFlip = faceTrackParam.previewTrack && faceTrackParam.isBackCamera;
                // On this path the engine's flip flag is forced off for every camera.
                LandmarkEngineVideo.getInstance().setNeedFlip(false);
                int faceCount = 0;
                if (faceLandMarkResults != null && faceLandMarkResults.length > 0) {
                    for (int i = 0; i < faceLandMarkResults.length; i++) {
                        FaceLandMarkResult faceLandMarkResult = faceLandMarkResults[i];
                        // Key points 104 and 105 are read below, so at least 106 are required.
                        if (faceLandMarkResult != null && faceLandMarkResult.keyPoints != null && faceLandMarkResult.keyPoints.length >= 106) {
                            // Reuses the engine's object for this slot and overwrites its fields.
                            // Pitch and yaw are fixed at 0 and confidence at 1, since nothing here
                            // estimates them.
                            OneFace oneFace = LandmarkEngineVideo.getInstance().getOneFace(faceCount);
                            // Cycles from 1 to 10, once per face: at 10 it resets to 0 and is then
                            // incremented to 1. It is a field, so the value carries over between
                            // frames and between the tracking paths.
                            if (count == 10) {
                                count = 0;
                            }
                            count++;
                            oneFace.pitch = 0;
                            oneFace.yaw = 0;
                            oneFace.confidence = 1;
                            boolean needFlip = faceTrackParam.previewTrack && faceTrackParam.isBackCamera;
                            // The array holds an x and a y for each key point, so a face with 106
                            // points gets 212 floats.
                            if (oneFace.vertexPoints == null || oneFace.vertexPoints.length != faceLandMarkResult.keyPoints.length) {
                                oneFace.vertexPoints = new float[faceLandMarkResult.keyPoints.length * 2];
                            }
                            FaceKeyPoint[] pointFArrays = faceLandMarkResult.keyPoints;
                            // Roll is the direction of the vector from key point 104 to key point
                            // 105, minus pi. A vector pointing along +x gives atan2 = 0, so roll =
                            // -pi.
                            double roll = (Math.atan2(pointFArrays[105].y - pointFArrays[104].y, pointFArrays[105].x - pointFArrays[104].x) - Math.PI);
                            // An offset set by the camera and the angle is added, and the sum is
                            // negated. For example, a back camera at angle 0 gives -(-pi + pi/2) =
                            // pi/2. Angles 0 and 180 have their own cases, and every other angle
                            // shares the last case.
                            if (faceTrackParam.isBackCamera) {
                                if (rotateAngle == 0) {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle + 90) * Math.PI / 180);
                                } else if (rotateAngle == 180) {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle + 90) * Math.PI / 180);
                                } else {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle + 270) * Math.PI / 180);
                                }
                            } else {
                                if (rotateAngle == 0) {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle - 90) * Math.PI / 180);
                                } else if (rotateAngle == 180) {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle + 270) * Math.PI / 180);
                                } else {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle - 270) * Math.PI / 180);
                                }
                            }
                            for (int j = 0; j < pointFArrays.length; j++) {
                                float[] point = new float[2];
                                // Pixels are mapped to the range -1 to 1, with y negated so it
                                // points up. height here holds the caller's width, because
                                // faceDetect swapped them.
                                point[0] = (pointFArrays[j].x / height) * 2 - 1.0f;
                                point[1] = -((pointFArrays[j].y / width) * 2 - 1.0f);
                                if (faceTrackParam.previewTrack) {
                                    oneFace.vertexPoints[j * 2] = point[0];
                                } else {
                                    oneFace.vertexPoints[j * 2] = point[0];
                                }
                                oneFace.vertexPoints[j * 2 + 1] = point[1];

                            }
                            // faceCount advances only for accepted faces.
                            LandmarkEngineVideo.getInstance().putOneFace(faceCount++, oneFace);
                        }
                    }
                }
                // Set after the loop, so the engine's face count matches the slots filled in this
                // frame.
                LandmarkEngineVideo.getInstance().setFaceSize(faceCount);
                if (FaceTrackParam.getInstance().trackerCallback != null) {
                    FaceTrackParam.getInstance().trackerCallback.onTrackingFinish();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Follows the same steps as internalTrackFaceVideo but fills LandmarkEngine instead; the
         * width and height that faceDetect swapped apply here too.
         */
        private synchronized void internalTrackFace(FaceLandMarkResult[] faceLandMarkResults , int width, int height){
            try {
                FaceTrackParam faceTrackParam = FaceTrackParam.getInstance();
                if (faceLandMarkResults == null || faceLandMarkResults.length == 0) {
                    Log.e(TAG, "internalTrackFace: faceLandMarkResults = " + faceLandMarkResults);
                    LandmarkEngine.getInstance().setFaceSize(0);
                    if (FaceTrackParam.getInstance().trackerCallback != null) {
                        FaceTrackParam.getInstance().trackerCallback.onTrackingFinish();
                    }
                    return;
                }
                int orientation = faceTrackParam.previewTrack ? mSensorUtil.orientation : 0;
                int rotateAngle = faceTrackParam.rotateAngle;
                LandmarkEngine.getInstance().setOrientation(orientation);
                boolean mNeedFlip = faceTrackParam.previewTrack && faceTrackParam.isBackCamera;
                LandmarkEngine.getInstance().setNeedFlip(false);
                int faceCount = 0;
                if (faceLandMarkResults != null && faceLandMarkResults.length > 0) {
                    for (int i = 0; i < faceLandMarkResults.length; i++) {
                        FaceLandMarkResult faceLandMarkResult = faceLandMarkResults[i];
                        // Entries that fail this check are skipped without taking a slot, exactly
                        // as in the video path.
                        if (faceLandMarkResult != null && faceLandMarkResult.keyPoints != null && faceLandMarkResult.keyPoints.length >= 106) {
                            OneFace oneFace = LandmarkEngine.getInstance().getOneFace(faceCount);
                            if (count == 10) {
                                count = 0;
                            }
                            count++;
                            oneFace.pitch = 0;
                            oneFace.yaw = 0;
                            oneFace.confidence = 1;
                            boolean needFlip = faceTrackParam.previewTrack && faceTrackParam.isBackCamera;
                            if (oneFace.vertexPoints == null || oneFace.vertexPoints.length != faceLandMarkResult.keyPoints.length) {
                                oneFace.vertexPoints = new float[faceLandMarkResult.keyPoints.length * 2];
                            }
                            FaceKeyPoint[] pointFArrays = faceLandMarkResult.keyPoints;
                            double roll = (Math.atan2(pointFArrays[105].y - pointFArrays[104].y, pointFArrays[105].x - pointFArrays[104].x) - Math.PI);
                            if (faceTrackParam.isBackCamera) {
                                if (rotateAngle == 0) {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle + 90) * Math.PI / 180);
                                } else if (rotateAngle == 180) {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle + 90) * Math.PI / 180);
                                } else {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle + 270) * Math.PI / 180);
                                }
                            } else {
                                if (rotateAngle == 0) {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle - 90) * Math.PI / 180);
                                } else if (rotateAngle == 180) {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle + 270) * Math.PI / 180);
                                } else {
                                    oneFace.roll = (float) -((float) roll + (rotateAngle - 270) * Math.PI / 180);
                                }
                            }
                            for (int j = 0; j < pointFArrays.length; j++) {
                                float[] point = new float[2];
                                point[0] = (pointFArrays[j].x / height) * 2 - 1.0f;
                                point[1] = -((pointFArrays[j].y / width) * 2 - 1.0f);
                                if (faceTrackParam.previewTrack) {
                                    oneFace.vertexPoints[j * 2] = point[0];
                                } else {
                                    oneFace.vertexPoints[j * 2] = point[0];
                                }
                                oneFace.vertexPoints[j * 2 + 1] = point[1];
                            }
                            LandmarkEngine.getInstance().putOneFace(faceCount++, oneFace);
                        }
                    }
                }
                LandmarkEngine.getInstance().setFaceSize(faceCount);
                if (FaceTrackParam.getInstance().trackerCallback != null) {
                    FaceTrackParam.getInstance().trackerCallback.onTrackingFinish();
                }
            }catch(Exception e){
                // An exception in any face also skips setFaceSize and the callback for this frame,
                // so the engine keeps its previous face count.
                e.printStackTrace();
            }
        }

        /**
         * Tracks one NV21 frame with the native tracker. The sensor orientation chooses the angle
         * passed to FaceTracking.Update, and sortPonit reorders and scales the returned landmarks.
         * The first face is then smoothed, roll is derived, and each point is mapped to -1..1
         * coordinates that follow the device orientation. There is no try block here, so an
         * exception ends the frame without the callback.
         */
        private synchronized void internalTrackFace(byte[] data, int width,int height) {
            FaceTrackParam faceTrackParam = FaceTrackParam.getInstance();
            // Outside preview tracking the orientation is 0, so the stored rotation angle is used
            // as is.
            int orientation = faceTrackParam.previewTrack?mSensorUtil.orientation:0;
            int rotateAngle = 0;
            // Orientation 0 keeps the prepared angle, 1 and 2 force 0 and 180, and 3 mirrors the
            // prepared angle. For example, a prepared 90 gives 270 at orientation 3, and 0 stays
            // 0. Any other value leaves the angle at 0.
            if(orientation == 0){
                rotateAngle = faceTrackParam.rotateAngle;
            }else if(orientation == 1){
                rotateAngle = 0;
            }else if(orientation == 2){
                rotateAngle = 180;
            }else if(orientation == 3){
                rotateAngle = (360 - faceTrackParam.rotateAngle) % 360;
            }
            LandmarkEngine.getInstance().setOrientation(orientation);
            // Flip is asked for only for the front camera in preview tracking; the
            // detected-landmark paths always turn it off.
            boolean mNeedFlip = faceTrackParam.previewTrack && !faceTrackParam.isBackCamera;
            // The frame size is passed as height and then width, with the chosen angle and flip
            // flag; the result is a list of faces or null.
            List<Face> faceInfoList = FaceTracking.getInstance().Update(
                    data,
                    height,
                    width,
                    rotateAngle,
                    mNeedFlip
            );
            // The engine gets the same flip flag, set after Update returns.
            LandmarkEngine.getInstance().setNeedFlip(mNeedFlip);
            if (faceInfoList != null && faceInfoList.size() > 0) {
                for (int i = 0; i < faceInfoList.size(); i++) {
                    Face face = faceInfoList.get(i);
                    // The slot index is the list index, since this path skips no faces.
                    OneFace oneFace = LandmarkEngine.getInstance().getOneFace(i);
                    if(count == 10){
                        count = 0;
                    }
                    count++;
                    oneFace.pitch = 0;
                    oneFace.yaw = 0;
                    oneFace.confidence = 1;
                    if(faceTrackParam.previewTrack){
                        // In preview at orientation 1 or 2 the local width and height are swapped,
                        // but only while handling the first face. The swap then holds for every
                        // later face in the frame; swapping for each face would undo it every
                        // other time.
                        if(i == 0 && (orientation == 1 || orientation == 2)){
                            int temp = height;
                            height = width;
                            width = temp;
                        }
                    }
                    // face.landmarks holds x and y values in turn, so its length already equals
                    // the number of floats needed.
                    if(oneFace.vertexPoints == null || oneFace.vertexPoints.length != face.landmarks.length){
                        oneFace.vertexPoints = new float[face.landmarks.length];
                    }
                    // sortPonit reads up to index 211 and fills points 0 to 105, so landmarks need
                    // at least 212 values.
                    int size = face.landmarks.length / 2;
                    PointF[] pointFArrays = new PointF[size];
                    // Order matters. The points are rebuilt and scaled first, then the first face
                    // is smoothed against the previous frame, and only then is roll taken from
                    // points 104 and 105.
                    sortPonit(pointFArrays, face.landmarks);
                    if(i == 0) filterPoint(pointFArrays);
                    double roll = (Math.atan2(pointFArrays[105].y - pointFArrays[104].y, pointFArrays[105].x - pointFArrays[104].x) - Math.PI);
                    if(faceTrackParam.isBackCamera){
                        if(rotateAngle == 0){
                            oneFace.roll = (float) -((float) roll + (rotateAngle+90) * Math.PI / 180);
                        }else if(rotateAngle == 180){
                            oneFace.roll = (float) -((float) roll + (rotateAngle+90) * Math.PI / 180);
                        }else{
                            oneFace.roll = (float) -((float) roll + (rotateAngle+270) * Math.PI / 180);
                        }
                    }else{
                        // For the front camera this path adds the offset without negating the sum,
                        // while the back camera and both detected-landmark paths negate it.
                        if(rotateAngle == 0){
                            oneFace.roll = (float) ((float) roll + (rotateAngle-90) * Math.PI / 180);
                        }else if(rotateAngle == 180){
                            oneFace.roll = (float) ((float) roll + (rotateAngle+270) * Math.PI / 180);
                        }else{
                            oneFace.roll = (float) ((float) roll + (rotateAngle-270) * Math.PI / 180);
                        }
                    }
                    for (int j = 0; j < size; j++) {
                        // widthPercent divides x by height and heightPercent divides y by width,
                        // after any swap above. With width 720, height 1280 and no swap, point
                        // (960, 180) gives 0.5 and -0.5, so the default mapping below gives (0.5,
                        // 0.5).
                        float widthPercent = (pointFArrays[j].x / height) * 2 - 1.0f;
                        float heightPercent = (pointFArrays[j].y / width) * 2 - 1.0f;
                        float[] point = new float[2];
                        point[0] = widthPercent;
                        point[1] = -heightPercent;
                        // Orientations 1 and 2 trade the two axes, with signs that depend on
                        // whether this is a back camera in preview. Orientation 3 negates both
                        // default components, and orientation 0 keeps the default.
                        if(orientation == 1){
                            if(faceTrackParam.previewTrack && faceTrackParam.isBackCamera){
                                point[0] = -heightPercent;
                                point[1] = -widthPercent;
                            }else{
                                point[0] = heightPercent;
                                point[1] = widthPercent;
                            }
                        }else if(orientation == 2){
                            if(faceTrackParam.previewTrack && faceTrackParam.isBackCamera){
                                point[0] = heightPercent;
                                point[1] = widthPercent;
                            }else{
                                point[0] = -heightPercent;
                                point[1] = -widthPercent;
                            }
                        }else if(orientation == 3){
                            point[0] = -widthPercent;
                            point[1] = heightPercent;
                        }

                        // Only the front camera in preview mirrors x, so the example point above
                        // would be stored with x = -0.5.
                        if(faceTrackParam.previewTrack){
                            if(faceTrackParam.isBackCamera){
                                oneFace.vertexPoints[j * 2] = point[0];
                            }else{
                                oneFace.vertexPoints[j * 2] = -point[0] ;
                            }
                        }else{
                            oneFace.vertexPoints[j * 2] = point[0];
                        }
                        oneFace.vertexPoints[j * 2 + 1] = point[1];
                    }
                    LandmarkEngine.getInstance().putOneFace(i, oneFace);
                }

            }
            // Counts every face returned, since none are skipped on this path; a null list gives
            // 0.
            LandmarkEngine.getInstance().setFaceSize(faceInfoList != null?faceInfoList.size():0);
            if(FaceTrackParam.getInstance().trackerCallback != null){
                FaceTrackParam.getInstance().trackerCallback.onTrackingFinish();
            }
        }

        // Smooths the points against the previous frame (75% previous, 25% current).
        private void filterPoint(PointF[] pointFArrays) {
            // A null array leaves the stored history unchanged.
            if(pointFArrays == null){
                return;
            }
            // The first frame, or a change in point count, only seeds the history and is returned
            // unsmoothed.
            if(lastPintFArrays == null || lastPintFArrays.length != pointFArrays.length){
                lastPintFArrays = pointFArrays;
                return;
            }
            if (lastPintFArrays.length == pointFArrays.length) {
                for (int i = 0; i < pointFArrays.length; i++) {
                    // The history is itself the smoothed result, so each frame moves a quarter of
                    // the way toward the new position. For example, a previous x of 100 and a new
                    // x of 120 give 105.
                    pointFArrays[i].x = lastPintFArrays[i].x * 0.75f + pointFArrays[i].x * 0.25f;
                    pointFArrays[i].y = lastPintFArrays[i].y * 0.75f + pointFArrays[i].y * 0.25f;
                }
            }
            // The history is this same array, not a copy; the caller then reads the same array for
            // roll and vertices.
            lastPintFArrays = pointFArrays;
        }
        /**
         * History for filterPoint, taken from the first face of the last NV21 frame; null until
         * that first frame.
         */
        private PointF[] lastPintFArrays;
        /**
         * Shared by all the tracking paths and kept across frames.
         */
        private int count = 0;
        // Reorders the native landmarks into the 106-point layout, scaled by 5.
        private void sortPonit(PointF[] pointFArrays, int[] floatBuffers) {
            // Every slot gets a fresh PointF first, so if more than 106 points are passed, the
            // extra ones stay at (0, 0).
            for (int i = 0; i < pointFArrays.length; i++) {
                PointF pointF = new PointF();
                pointFArrays[i] = pointF;
                // Each case copies one x,y pair that starts at an even source index. The int
                // values are multiplied by 5 in integer arithmetic and then stored as floats.
                switch (i){
                    case 0:
                        pointFArrays[i].x = floatBuffers[22] * 5;
                        pointFArrays[i].y = floatBuffers[23] * 5;
                        break;
                    case 1:
                        pointFArrays[i].x = floatBuffers[20] * 5;
                        pointFArrays[i].y = floatBuffers[21] * 5;
                        break;
                    case 2:
                        pointFArrays[i].x = floatBuffers[18] * 5;
                        pointFArrays[i].y = floatBuffers[19] * 5;
                        break;
                    case 3:
                        pointFArrays[i].x = floatBuffers[16] * 5;
                        pointFArrays[i].y = floatBuffers[17] * 5;
                        break;
                    case 4:
                        pointFArrays[i].x = floatBuffers[14] * 5;
                        pointFArrays[i].y = floatBuffers[15] * 5;
                        break;
                    case 5:
                        pointFArrays[i].x = floatBuffers[12] * 5;
                        pointFArrays[i].y = floatBuffers[13] * 5;
                        break;
                    case 6:
                        pointFArrays[i].x = floatBuffers[10] * 5;
                        pointFArrays[i].y = floatBuffers[11] * 5;
                        break;
                    case 7:
                        pointFArrays[i].x = floatBuffers[204] * 5;
                        pointFArrays[i].y = floatBuffers[205] * 5;
                        break;
                    case 8:
                        pointFArrays[i].x = floatBuffers[132] * 5;
                        pointFArrays[i].y = floatBuffers[133] * 5;
                        break;
                    case 9:
                        pointFArrays[i].x = floatBuffers[164] * 5;
                        pointFArrays[i].y = floatBuffers[165] * 5;
                        break;
                    case 10:
                        pointFArrays[i].x = floatBuffers[162] * 5;
                        pointFArrays[i].y = floatBuffers[163] * 5;
                        break;
                    case 11:
                        pointFArrays[i].x = floatBuffers[160] * 5;
                        pointFArrays[i].y = floatBuffers[161] * 5;
                        break;
                    case 12:
                        pointFArrays[i].x = floatBuffers[114] * 5;
                        pointFArrays[i].y = floatBuffers[115] * 5;
                        break;
                    case 13:
                        pointFArrays[i].x = floatBuffers[156] * 5;
                        pointFArrays[i].y = floatBuffers[157] * 5;
                        break;
                    case 14:
                        pointFArrays[i].x = floatBuffers[154] * 5;
                        pointFArrays[i].y = floatBuffers[155] * 5;
                        break;
                    case 15:
                        pointFArrays[i].x = floatBuffers[152] * 5;
                        pointFArrays[i].y = floatBuffers[153] * 5;
                        break;
                    case 16:
                        pointFArrays[i].x = floatBuffers[0] * 5;
                        pointFArrays[i].y = floatBuffers[1] * 5;
                        break;
                    case 17:
                        pointFArrays[i].x = floatBuffers[194] * 5;
                        pointFArrays[i].y = floatBuffers[195] * 5;
                        break;
                    case 18:
                        pointFArrays[i].x = floatBuffers[190] * 5;
                        pointFArrays[i].y = floatBuffers[191] * 5;
                        break;
                    case 19:
                        pointFArrays[i].x = floatBuffers[192] * 5;
                        pointFArrays[i].y = floatBuffers[193] * 5;
                        break;
                    case 20:
                        pointFArrays[i].x = floatBuffers[200] * 5;
                        pointFArrays[i].y = floatBuffers[201] * 5;
                        break;
                    case 21:
                        pointFArrays[i].x = floatBuffers[202] * 5;
                        pointFArrays[i].y = floatBuffers[203] * 5;
                        break;
                    case 22:
                        pointFArrays[i].x = floatBuffers[196] * 5;
                        pointFArrays[i].y = floatBuffers[197] * 5;
                        break;
                    case 23:
                        pointFArrays[i].x = floatBuffers[198] * 5;
                        pointFArrays[i].y = floatBuffers[199] * 5;
                        break;
                    case 24:
                        pointFArrays[i].x = floatBuffers[98] * 5;
                        pointFArrays[i].y = floatBuffers[99] * 5;
                        break;
                    case 25:
                        pointFArrays[i].x = floatBuffers[112] * 5;
                        pointFArrays[i].y = floatBuffers[113] * 5;
                        break;
                    case 26:
                        pointFArrays[i].x = floatBuffers[36] * 5;
                        pointFArrays[i].y = floatBuffers[37] * 5;
                        break;
                    case 27:
                        pointFArrays[i].x = floatBuffers[136] * 5;
                        pointFArrays[i].y = floatBuffers[137] * 5;
                        break;
                    case 28:
                        pointFArrays[i].x = floatBuffers[32] * 5;
                        pointFArrays[i].y = floatBuffers[33] * 5;
                        break;
                    case 29:
                        pointFArrays[i].x = floatBuffers[34] * 5;
                        pointFArrays[i].y = floatBuffers[35] * 5;
                        break;
                    case 30:
                        pointFArrays[i].x = floatBuffers[28] * 5;
                        pointFArrays[i].y = floatBuffers[29] * 5;
                        break;
                    case 31:
                        pointFArrays[i].x = floatBuffers[30] * 5;
                        pointFArrays[i].y = floatBuffers[31] * 5;
                        break;
                    case 32:
                        pointFArrays[i].x = floatBuffers[26] * 5;
                        pointFArrays[i].y = floatBuffers[27] * 5;
                        break;
                    case 33:
                        pointFArrays[i].x = floatBuffers[38] * 5;
                        pointFArrays[i].y = floatBuffers[39] * 5;
                        break;
                    case 34:
                        pointFArrays[i].x = floatBuffers[168] * 5;
                        pointFArrays[i].y = floatBuffers[169] * 5;
                        break;
                    case 35:
                        pointFArrays[i].x = floatBuffers[58] * 5;
                        pointFArrays[i].y = floatBuffers[59] * 5;
                        break;
                    case 36:
                        pointFArrays[i].x = floatBuffers[158] * 5;
                        pointFArrays[i].y = floatBuffers[159] * 5;
                        break;
                    case 37:
                        pointFArrays[i].x = floatBuffers[56] * 5;
                        pointFArrays[i].y = floatBuffers[57] * 5;
                        break;
                    case 38:
                        pointFArrays[i].x = floatBuffers[48] * 5;
                        pointFArrays[i].y = floatBuffers[49] * 5;
                        break;
                    case 39:
                        pointFArrays[i].x = floatBuffers[146] * 5;
                        pointFArrays[i].y = floatBuffers[147] * 5;
                        break;
                    case 40:
                        pointFArrays[i].x = floatBuffers[140] * 5;
                        pointFArrays[i].y = floatBuffers[141] * 5;
                        break;
                    case 41:
                        pointFArrays[i].x = floatBuffers[150] * 5;
                        pointFArrays[i].y = floatBuffers[151] * 5;
                        break;
                    case 42:
                        pointFArrays[i].x = floatBuffers[148] * 5;
                        pointFArrays[i].y = floatBuffers[149] * 5;
                        break;
                    case 43:
                        pointFArrays[i].x = floatBuffers[42] * 5;
                        pointFArrays[i].y = floatBuffers[43] * 5;
                        break;
                    case 44:
                        pointFArrays[i].x = floatBuffers[46] * 5;
                        pointFArrays[i].y = floatBuffers[47] * 5;
                        break;
                    case 45:
                        pointFArrays[i].x = floatBuffers[44] * 5;
                        pointFArrays[i].y = floatBuffers[45] * 5;
                        break;
                    case 46:
                        pointFArrays[i].x = floatBuffers[138] * 5;
                        pointFArrays[i].y = floatBuffers[139] * 5;
                        break;
                    case 47:
                        pointFArrays[i].x = floatBuffers[176] * 5;
                        pointFArrays[i].y = floatBuffers[177] * 5;
                        break;
                    case 48:
                        pointFArrays[i].x = floatBuffers[178] * 5;
                        pointFArrays[i].y = floatBuffers[179] * 5;
                        break;
                    case 49:
                        pointFArrays[i].x = floatBuffers[92] * 5;
                        pointFArrays[i].y = floatBuffers[93] * 5;
                        break;
                    case 50:
                        pointFArrays[i].x = floatBuffers[174] * 5;
                        pointFArrays[i].y = floatBuffers[175] * 5;
                        break;
                    case 51:
                        pointFArrays[i].x = floatBuffers[172] * 5;
                        pointFArrays[i].y = floatBuffers[173] * 5;
                        break;
                    case 52:
                        pointFArrays[i].x = floatBuffers[188] * 5;
                        pointFArrays[i].y = floatBuffers[189] * 5;
                        break;
                    case 53:
                        pointFArrays[i].x = floatBuffers[2] * 5;
                        pointFArrays[i].y = floatBuffers[3] * 5;
                        break;
                    case 54:
                        pointFArrays[i].x = floatBuffers[106] * 5;
                        pointFArrays[i].y = floatBuffers[107] * 5;
                        break;
                    case 55:
                        pointFArrays[i].x = floatBuffers[118] * 5;
                        pointFArrays[i].y = floatBuffers[119] * 5;
                        break;
                    case 56:
                        pointFArrays[i].x = floatBuffers[134] * 5;
                        pointFArrays[i].y = floatBuffers[135] * 5;
                        break;
                    case 57:
                        pointFArrays[i].x = floatBuffers[24] * 5;
                        pointFArrays[i].y = floatBuffers[25] * 5;
                        break;
                    case 58:
                        pointFArrays[i].x = floatBuffers[54] * 5;
                        pointFArrays[i].y = floatBuffers[55] * 5;
                        break;
                    case 59:
                        pointFArrays[i].x = floatBuffers[208] * 5;
                        pointFArrays[i].y = floatBuffers[209] * 5;
                        break;
                    case 60:
                        pointFArrays[i].x = floatBuffers[170] * 5;
                        pointFArrays[i].y = floatBuffers[171] * 5;
                        break;
                    case 61:
                        pointFArrays[i].x = floatBuffers[40] * 5;
                        pointFArrays[i].y = floatBuffers[41] * 5;
                        break;
                    case 62:
                        pointFArrays[i].x = floatBuffers[94] * 5;
                        pointFArrays[i].y = floatBuffers[95] * 5;
                        break;
                    case 63:
                        pointFArrays[i].x = floatBuffers[102] * 5;
                        pointFArrays[i].y = floatBuffers[103] * 5;
                        break;
                    case 64:
                        pointFArrays[i].x = floatBuffers[124] * 5;
                        pointFArrays[i].y = floatBuffers[125] * 5;
                        break;
                    case 65:
                        pointFArrays[i].x = floatBuffers[166] * 5;
                        pointFArrays[i].y = floatBuffers[167] * 5;
                        break;
                    case 66:
                        pointFArrays[i].x = floatBuffers[116] * 5;
                        pointFArrays[i].y = floatBuffers[117] * 5;
                        break;
                    case 67:
                        pointFArrays[i].x = floatBuffers[120] * 5;
                        pointFArrays[i].y = floatBuffers[121] * 5;
                        break;
                    case 68:
                        pointFArrays[i].x = floatBuffers[88] * 5;
                        pointFArrays[i].y = floatBuffers[89] * 5;
                        break;
                    case 69:
                        pointFArrays[i].x = floatBuffers[108] * 5;
                        pointFArrays[i].y = floatBuffers[109] * 5;
                        break;
                    case 70:
                        pointFArrays[i].x = floatBuffers[142] * 5;
                        pointFArrays[i].y = floatBuffers[143] * 5;
                        break;
                    case 71:
                        pointFArrays[i].x = floatBuffers[96] * 5;
                        pointFArrays[i].y = floatBuffers[97] * 5;
                        break;
                    case 72:
                        pointFArrays[i].x = floatBuffers[68] * 5;
                        pointFArrays[i].y = floatBuffers[69] * 5;
                        break;
                    case 73:
                        pointFArrays[i].x = floatBuffers[6] * 5;
                        pointFArrays[i].y = floatBuffers[7] * 5;
                        break;
                    case 74:
                        pointFArrays[i].x = floatBuffers[110] * 5;
                        pointFArrays[i].y = floatBuffers[111] * 5;
                        break;
                    case 75:
                        pointFArrays[i].x = floatBuffers[82] * 5;
                        pointFArrays[i].y = floatBuffers[83] * 5;
                        break;
                    case 76:
                        pointFArrays[i].x = floatBuffers[86] * 5;
                        pointFArrays[i].y = floatBuffers[87] * 5;
                        break;
                    case 77:
                        pointFArrays[i].x = floatBuffers[104] * 5;
                        pointFArrays[i].y = floatBuffers[105] * 5;
                        break;
                    case 78:
                        pointFArrays[i].x = floatBuffers[70] * 5;
                        pointFArrays[i].y = floatBuffers[71] * 5;
                        break;
                    case 79:
                        pointFArrays[i].x = floatBuffers[182] * 5;
                        pointFArrays[i].y = floatBuffers[183] * 5;
                        break;
                    case 80:
                        pointFArrays[i].x = floatBuffers[180] * 5;
                        pointFArrays[i].y = floatBuffers[181] * 5;
                        break;
                    case 81:
                        pointFArrays[i].x = floatBuffers[184] * 5;
                        pointFArrays[i].y = floatBuffers[185] * 5;
                        break;
                    case 82:
                        pointFArrays[i].x = floatBuffers[62] * 5;
                        pointFArrays[i].y = floatBuffers[63] * 5;
                        break;
                    case 83:
                        pointFArrays[i].x = floatBuffers[186] * 5;
                        pointFArrays[i].y = floatBuffers[187] * 5;
                        break;
                    case 84:
                        pointFArrays[i].x = floatBuffers[90] * 5;
                        pointFArrays[i].y = floatBuffers[91] * 5;
                        break;
                    case 85:
                        pointFArrays[i].x = floatBuffers[74] * 5;
                        pointFArrays[i].y = floatBuffers[75] * 5;
                        break;
                    case 86:
                        pointFArrays[i].x = floatBuffers[78] * 5;
                        pointFArrays[i].y = floatBuffers[79] * 5;
                        break;
                    case 87:
                        pointFArrays[i].x = floatBuffers[76] * 5;
                        pointFArrays[i].y = floatBuffers[77] * 5;
                        break;
                    case 88:
                        pointFArrays[i].x = floatBuffers[52] * 5;
                        pointFArrays[i].y = floatBuffers[53] * 5;
                        break;
                    case 89:
                        pointFArrays[i].x = floatBuffers[66] * 5;
                        pointFArrays[i].y = floatBuffers[67] * 5;
                        break;
                    case 90:
                        pointFArrays[i].x = floatBuffers[100] * 5;
                        pointFArrays[i].y = floatBuffers[101] * 5;
                        break;
                    case 91:
                        pointFArrays[i].x = floatBuffers[8] * 5;
                        pointFArrays[i].y = floatBuffers[9] * 5;
                        break;
                    case 92:
                        pointFArrays[i].x = floatBuffers[60] * 5;
                        pointFArrays[i].y = floatBuffers[61] * 5;
                        break;
                    case 93:
                        pointFArrays[i].x = floatBuffers[64] * 5;
                        pointFArrays[i].y = floatBuffers[65] * 5;
                        break;
                    case 94:
                        pointFArrays[i].x = floatBuffers[128] * 5;
                        pointFArrays[i].y = floatBuffers[129] * 5;
                        break;
                    case 95:
                        pointFArrays[i].x = floatBuffers[130] * 5;
                        pointFArrays[i].y = floatBuffers[131] * 5;
                        break;
                    case 96:
                        pointFArrays[i].x = floatBuffers[122] * 5;
                        pointFArrays[i].y = floatBuffers[123] * 5;
                        break;
                    case 97:
                        pointFArrays[i].x = floatBuffers[80] * 5;
                        pointFArrays[i].y = floatBuffers[81] * 5;
                        break;
                    case 98:
                        pointFArrays[i].x = floatBuffers[72] * 5;
                        pointFArrays[i].y = floatBuffers[73] * 5;
                        break;
                    case 99:
                        pointFArrays[i].x = floatBuffers[50] * 5;
                        pointFArrays[i].y = floatBuffers[51] * 5;
                        break;
                    case 100:
                        pointFArrays[i].x = floatBuffers[84] * 5;
                        pointFArrays[i].y = floatBuffers[85] * 5;
                        break;
                    case 101:
                        pointFArrays[i].x = floatBuffers[4] * 5;
                        pointFArrays[i].y = floatBuffers[5] * 5;
                        break;
                    case 102:
                        pointFArrays[i].x = floatBuffers[206] * 5;
                        pointFArrays[i].y = floatBuffers[207] * 5;
                        break;
                    case 103:
                        pointFArrays[i].x = floatBuffers[126] * 5;
                        pointFArrays[i].y = floatBuffers[127] * 5;
                        break;
                    case 104:
                        pointFArrays[i].x = floatBuffers[144] * 5;
                        pointFArrays[i].y = floatBuffers[145] * 5;
                        break;
                    // Point 105 comes from the last pair, indices 210 and 211, which sets the
                    // minimum landmark length.
                    case 105:
                        pointFArrays[i].x = floatBuffers[210] * 5;
                        pointFArrays[i].y = floatBuffers[211] * 5;
                        break;
                }
            }
        }
    }
    
}
