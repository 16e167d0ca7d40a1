/*
 * Turns camera YUV frames into a delayed-capture video: it keeps only frames spaced by the chosen
 * interval, queues them, and a background thread draws each one with OpenGL onto the video
 * encoder's input surface. The camera callback (YuvDelayListener) and the encode thread share
 * dataVector and the stop flags, while muxer results and progress are posted to YuvEncodeHandler,
 * which calls OnHelperListener. onYuvInit must set the frame size before prepareEncode, and
 * startEncode follows prepareEncode. After stopEncode, the thread encodes what is still queued,
 * then releases the encoder and GL objects.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.EglCore;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.encoder.WindowSurface;
import com.jason.atom2.encoder.yuv.CodeAudio;
import com.jason.atom2.encoder.yuv.CodeBase;
import com.jason.atom2.encoder.yuv.CodeMediaMux;
import com.jason.atom2.encoder.yuv.CodeVideo;
import com.jason.atom2.filter.GPUImageYuvFilter;
import com.jason.atom2.filter.OpenGLUtils;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.DataLoadsUtils;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.jason.common.utils.YuvUtil;
import com.snoppa.common.utils.GLCopyJni;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

public class YuvDelayHelper extends CodeBase {

    private static final String TAG = "YuvDelayHelper";
    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private CodeVideo codeVideo;
    private GPUImageYuvFilter mGPUImageYuvFilter;
    private GLCopyJni mGLCopyJni;
    private int imageWidth;
    private int imageHeight;
    private int displayWidth;
    private int displayHeight;
    private OnHelperListener onHelperListener;
    private CodeAudio codeAudio;
    private CodeMediaMux codeMediaMux;
    private boolean isStartEncode;
    private String currentPath;
    private boolean isPrepare;
    private int videoWidth;
    private int videoHeight;
    private int currentDegrees;
    /**
     * Forwards muxer completion and errors as messages, so onCompletedPath and onFailed run on the
     * handler's looper thread rather than the muxer's.
     */
    private OnCodeMediaMuxListener onCodeMediaMuxListener = new OnCodeMediaMuxListener() {
        @Override
        public void onMediaMuxStart() {
            Log.d(TAG, "onMediaMuxStart: ");
        }

        @Override
        public void onMediaMuxError() {
            Log.d(TAG, "onMediaMuxError: ");
            if (yuvEncodeHandler != null) {
                yuvEncodeHandler.obtainMessage(YUV_DELAY_ERROR, "onMediaMuxError").sendToTarget();
            }
        }

        @Override
        public void onMediaMuxCompleted(String s) {
            Log.d(TAG, "onMediaMuxCompleted: ");
            if (yuvEncodeHandler != null) {
                yuvEncodeHandler.obtainMessage(YUV_DELAY_COMPLETED, s).sendToTarget();
            }
        }
    };
    /**
     * Holds accepted frames in arrival order: onImageAvailable appends and drawYuv removes from
     * the head on the encode thread, both through Vector's synchronized methods.
     */
    private Vector<byte[]> dataVector;
    private int mTextureId;
    private byte[] tempData;
    private byte[] temp1Data;
    private byte[] i420Data;
    private byte[] nv12Data;
    /**
     * True from construction until startEncode and again after stopEncode; while set, new camera
     * frames are dropped and the encode thread exits once the queue is empty.
     */
    private boolean isStopEncode;
    private YuvDelayListener mYuvDelayListener;
    /**
     * Message codes for YuvEncodeHandler; a FRAME message carries the frame count in arg1 and a
     * Boolean completion flag in obj.
     */
    private static final int YUV_DELAY_COMPLETED = 0;
    private static final int YUV_DELAY_ERROR = 1;
    private static final int YUV_DELAY_FRAME = 2;
    private Context mContext;
    private YuvEncodeHandler yuvEncodeHandler;
    private boolean isStopRecode;
    /**
     * False only while an encode thread owns the encoder; destroy and onYuvRelease check it so
     * they do not release resources the thread is still using.
     */
    private boolean encodeCompleted;
    private Vector<PointF> pointVector;
    private int removeDataCount;
    private YuvEncodeThread yuvEncodeThread;
    // 视频拍摄多少帧.
    private int staticDelayVideoCount = 0;
    /**
     * Wall-clock time in ms of the last accepted frame; 0 means no frame has been accepted since
     * startEncode.
     */
    private long preDelayFrameTime;
    // 计算延迟累积时间.
    private long delayIntervalTime = 0;
    /**
     * Gates the completed and failed callbacks; destroy clears it so an aborted recording reports
     * neither, and startEncode sets it again.
     */
    private boolean isSave = true;

    /**
     * The no-argument Handler constructor binds yuvEncodeHandler to the calling thread's Looper,
     * so this must be built on a looper thread. Both stop flags start true, so frames are dropped
     * and a release is allowed until startEncode.
     */
    public YuvDelayHelper(MyGLSurfaceView mMyGLSurfaceView, Context context) {
        this.mContext = context;
        yuvEncodeHandler = new YuvEncodeHandler(this);
        mYuvDelayListener = new YuvDelayListener();
        M2Camera2.getInstance().setOnYuvDelayListener(mYuvDelayListener);
        dataVector = new Vector<>();
        pointVector = new Vector<>();
        isStopEncode = true;
        encodeCompleted = true;
    }

    /**
     * While a recording is unfinished, this blocks the caller until the encode thread has drawn
     * every queued frame and released the encoder.
     */
    public void destroy() {
        if (!encodeCompleted) {
            try {
                if (yuvEncodeThread != null) {
                    isSave = false;
                    isStopEncode = true;
                    yuvEncodeThread.join();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (dataVector != null) {
            dataVector.clear();
        }

        if (pointVector != null) {
            pointVector.clear();
        }
    }

    /**
     * 停止编码并释放GL相关资源.
     */
    public void releaseEncode() {
        Log.d(TAG, "releaseEncode: codeVideo = " + codeVideo);
        if (codeVideo == null) {
            return;
        }
        // The finally block frees the GL objects even when stopping the video or audio throws;
        // this runs on the encode thread when it ends, or from onYuvRelease when no thread is
        // running.
        try {
            codeVideo.stopEncode();
            isStopRecode = true;
            if (codeAudio != null) {
                codeAudio.stopRecord();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
            if (mWindowSurface != null) {
                mWindowSurface.release();
                mWindowSurface = null;
            }
            if (mGLCopyJni != null) {
                mGLCopyJni.release();
                mGLCopyJni = null;
            }
            if (mGPUImageYuvFilter != null) {
                mGPUImageYuvFilter.destroy();
                mGPUImageYuvFilter = null;
            }
        }

        Log.d(TAG, "releaseEncode: 111 codeVideo = " + codeVideo);
    }

    /**
     * Pauses or resumes video, audio and muxer together; codeVideo must already exist. Clearing
     * isPrepare means a later startEncode does not start audio recording unless prepareEncode runs
     * again.
     */
    public void setPause(boolean flag) {
        if (flag) {
            codeVideo.pause();
            if (codeAudio != null) {
                codeAudio.pause();
            }

        } else {
            codeVideo.resume();
            if (codeAudio != null) {
                codeAudio.resume();
            }
        }
        if (codeMediaMux != null) {
            codeMediaMux.setPause(flag);
        }
        isPrepare = false;
    }

    /**
     * Needs videoWidth and videoHeight from onYuvInit: with a zero area the long division below
     * throws ArithmeticException.
     */
    public void prepareEncode() throws Exception {
        currentPath = CameraUtils.getInstance()
                .getRecorderPath(mContext);

        // 根据最大码率和画质计算每像素码率系数.
        int quality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
        long maxVideoBitRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        // The quotient is an integer division before it becomes a double: for example, a
        // 100,000,000 maximum over 1920x1080 gives 48, not 48.2.
        double quality1 = maxVideoBitRate / (videoWidth * videoHeight);
        // Scales by 1 - 0.2 * quality: with quality 1, 48 becomes about 38.4.
        quality1 = quality1 - (quality * 2) * (quality1 * 0.1f);
        Log.d(TAG, "prepareEncode: quality1111 = " + quality1 + " , maxBitRate = " + maxVideoBitRate);
        // Quality 0 keeps 3/5 (48 gives 28.8, so about 59.7 Mbit/s at 1920x1080); any other
        // quality halves the value (38.4 gives 19.2).
        if (quality == 0) {
            quality1 = quality1 * 3;
            quality1 = quality1 / 5;
        } else {
            quality1 = quality1 / 2;
        }
        // Floors the factor so the bitrate is never below one bit per pixel.
        if (quality1 < 1) {
            quality1 = 1;
        }

        MediaInfo mediaInfo = new MediaInfo(null, currentPath,
                videoWidth, videoHeight, (int) (videoWidth * videoHeight * quality1), 30,
                Atom2Account.getInstance().userInfo.camera2Parameters.getI_frame_interval(),
                1, 44100);
        // The muxer is prepared first because codeVideo.prepare takes the muxer's video listener.
        codeMediaMux = new CodeMediaMux();
        codeVideo = new CodeVideo();

        codeMediaMux.prepare(mediaInfo.filePath, true, false,
                onCodeMediaMuxListener);

        codeVideo.prepare(mediaInfo, codeMediaMux.getVideoListener());

        // The muxer's own path replaces the recorder path; the completion handling in
        // YuvEncodeHandler reports this value.
        if (codeMediaMux != null) {
            currentPath = codeMediaMux.getCurrentPath();
        }

        isPrepare = true;
        removeDataCount = 0;
    }

    public void startEncode() {
        Log.d(TAG, "startEncode: codeVideo = " + codeVideo);
        // Resetting the throttle state makes the first camera frame after this call be accepted at
        // once.
        delayIntervalTime = 0;
        preDelayFrameTime = 0;
        staticDelayVideoCount = 0;
        M2Camera2.getInstance().setStartDelay(true);
        if (isPrepare) {
            isStopRecode = false;
            if (codeAudio != null) {
                codeAudio.startRecord();
            }
        }
        // Setting the stop flag before join lets an earlier thread encode its remaining frames and
        // release its encoder before a new thread starts.
        try {
            if (yuvEncodeThread != null) {
                isStopEncode = true;
                yuvEncodeThread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isStopEncode = false;
        encodeCompleted = false;
        isSave = true;
        yuvEncodeThread = new YuvEncodeThread();
        yuvEncodeThread.setPriority(Thread.MIN_PRIORITY);
        long id = yuvEncodeThread.getId();
        Log.d(TAG, "startEncode: " + id);
        // The thread id goes to YuvUtil.bindId before the thread starts.
        YuvUtil.bindId(id);
        yuvEncodeThread.start();
        isStartEncode = true;
        // Flash mode 2 in the settings is applied to the camera while recording; stopEncode sets
        // it back to 0.
        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode
                == 2) {
            M2Camera2.getInstance().setFlashMode(2);
        }
    }

    /**
     * Only flips flags and returns without waiting; the encode thread finishes the queue, releases
     * everything and sets encodeCompleted.
     */
    public void stopEncode() {
        Log.d(TAG, "stopEncode: ");
        M2Camera2.getInstance().setStartDelay(false);
        isStopEncode = true;
        isStartEncode = false;
        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode
                == 2) {
            M2Camera2.getInstance().setFlashMode(0);
        }
    }

    /**
     * Runs only on the encode thread. On the first call, when mWindowSurface is null, it makes an
     * EGL context current on a window surface over the encoder's input surface, so all GL objects
     * belong to this thread.
     */
    private void drawYuv() {
        if (mWindowSurface == null) {
            Log.d(TAG, "draw: ======================");
            mEglCore = new EglCore();
            mWindowSurface = new WindowSurface(mEglCore,
                    codeVideo.getInputSurface(), true);
            mWindowSurface.makeCurrent();
            mTextureId = OpenGLUtils.createTextureObj();
            mGLCopyJni = new GLCopyJni(videoWidth, videoHeight, mTextureId);
            mGPUImageYuvFilter = new GPUImageYuvFilter();
            mGPUImageYuvFilter.init();
            mGPUImageYuvFilter.onOutputSizeChanged(videoWidth, videoHeight);
        }
        // Takes the oldest frame; the caller checks that the queue is not empty.
        i420Data = dataVector.remove(0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        mGLCopyJni.setBuffer(i420Data);
        mGPUImageYuvFilter.onDraw(mTextureId);
        try {
            // removeDataCount applies to one frame only, so it is reset after each call.
            codeVideo.codeVideoFrame(false, removeDataCount);
            removeDataCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // glFinish waits for the draw to complete before swapBuffers hands the frame to the
        // encoder surface.
        GLES20.glFinish();
        mWindowSurface.swapBuffers();
    }

    /**
     * Writes a raw buffer to a timestamped .yuv file under ATOM2/test on external storage; IO
     * errors are only printed.
     */
    private void save(byte[] data) {
        FileOutputStream fos = null;
        try {
            String path = Environment.getExternalStorageDirectory() +
                    "/ATOM2/test/" +
                    System.currentTimeMillis() + "_test.yuv";
            fos = new FileOutputStream(path);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the interval list by the user's interval setting and returns 0 when the index is
     * past the list's end. onImageAvailable compares the result with elapsed milliseconds.
     */
    private int getDelayTime() {
        List<Integer> delayListInteger =
                DataLoadsUtils.getInstance().getDelayIntervalListInteger();
        int mInt = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval;
        if (delayListInteger.size() >= mInt + 1) {
            return delayListInteger.get(mInt);
        }
        return 0;
    }

    /**
     * Returns the number of frames to capture: a duration in minutes, times 60,000, divided by the
     * interval. For example, 10 minutes at 2000 ms gives 300 frames. It returns 0, meaning no
     * limit, when there is no context, a value is missing or either value is 0.
     */
    private int getDelayAllCount() {
        if (mContext == null) {
            Log.e(TAG, "getDelayAllCount: mContext = null.");
            return 0;
        }
        int delayAllTime;
        int mInt;
        List<Integer> delayListStr;
        // Shooting model 5 uses the track duration list and its own duration setting.
        if (Atom2Account.getInstance().userInfo.currentShootingModel
                == 5) {
            delayListStr = DataLoadsUtils.getInstance().getDelayDurationListInterger(true);
            mInt = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg;
        } else {
            delayListStr = DataLoadsUtils.getInstance().getDelayDurationListInterger(false);
            mInt = Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg;
        }
        if (delayListStr.size() >= mInt + 1) {
            delayAllTime = delayListStr.get(mInt);
        } else {
            delayAllTime = 0;
        }
        int interval = getDelayTime();
        if (0 != delayAllTime && 0 != interval && delayAllTime > 0) {
            return delayAllTime * 60 * 1000 / interval;
        }
        return 0;
    }

    public boolean isRecoding() {
        return !isStopEncode;
    }

    public boolean isStopRecode() {
        return isStopRecode;
    }

    public void setCurrentDegrees(int currentDegrees) {
        this.currentDegrees = currentDegrees;
    }

    public void setDisplaySize(int displayWidth, int displayHeight) {
        if (displayWidth != this.displayWidth) {
            this.displayWidth = displayWidth;
        }
        if (displayHeight != this.displayHeight) {
            this.displayHeight = displayHeight;
        }
    }

    public interface OnYuvHelperListener {
        void onDraw();
    }

    /**
     * Keeps polling the queue; encoding stops only when stop has been requested and the queue is
     * empty, so frames accepted before stopEncode are still encoded.
     */
    private class YuvEncodeThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    if (isStopEncode) {
                        if (dataVector.size() >= 1) {
                            drawYuv();
                        } else {
                            break;
                        }
                    } else {
                        if (dataVector.size() >= 1) {
                            drawYuv();
                        } else {
                            // Waits 100 ms between checks while recording with nothing queued.
                            sleep(100);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Releases before setting encodeCompleted, so onYuvRelease and destroy never see
            // completion while the release is still running.
            releaseEncode();
            encodeCompleted = true;

        }
    }

    private class YuvDelayListener implements OnYuvEncodeListener {
        @Override
        public void onYuvInit(CameraSize mPreviewSize) {
            dataVector.clear();
            imageWidth = mPreviewSize.getWidth();
            imageHeight = mPreviewSize.getHeight();
            Log.d(TAG, "onYuvInit: preview = " + mPreviewSize.toString());
            videoWidth = imageWidth;
            videoHeight = imageHeight;
        }

        @Override
        public void onImageAvailable(byte[] data) {
            if (isStopEncode) {
                return;
            }

            // Accepts a frame once the gap since the last one reaches the interval minus the
            // accumulated overshoot. With a 1000 ms interval, a frame at 1030 ms sets the
            // overshoot to 30, so the next one needs only 970 ms. That keeps the average spacing
            // near the interval.
            int interval = getDelayTime();
            long delay = System.currentTimeMillis() - preDelayFrameTime;
            if (delay < interval - delayIntervalTime) {
                return;
            }
            if (preDelayFrameTime == 0) {
                //首帧.delay总是忽略的.
                delayIntervalTime = 0;
            } else {
                //累积的超出延迟时间.
                delayIntervalTime = delay - interval + delayIntervalTime;
            }
            //线程进度计算与显示,存储总帧数,当达到最终值时,视频结束.每帧+1.
            ++staticDelayVideoCount;
            // Recomputed on every accepted frame, so it follows the current settings.
            int delayAllCount = getDelayAllCount();
            // With no limit, only the count is reported; once the limit is reached, completion is
            // sent with arg1 0. The frame is still queued in both cases.
            if (delayAllCount == 0) {
                if (yuvEncodeHandler != null) {
                    yuvEncodeHandler.obtainMessage(
                            YUV_DELAY_FRAME, staticDelayVideoCount, 0, false).sendToTarget();
                }
            } else if (staticDelayVideoCount >= delayAllCount) {
                if (yuvEncodeHandler != null) {
                    yuvEncodeHandler.obtainMessage(
                            YUV_DELAY_FRAME, 0, 0, true).sendToTarget();
                }
            } else {
                if (yuvEncodeHandler != null) {
                    yuvEncodeHandler.obtainMessage(
                            YUV_DELAY_FRAME, staticDelayVideoCount, 0, false).sendToTarget();
                }
            }
            preDelayFrameTime = System.currentTimeMillis();
            dataVector.add(data);
        }

        @Override
        public void onYuvRelease() {
            // While recording, it only requests a stop and leaves the release to the encode
            // thread.
            if (isStopEncode) {
                // A thread still draining the queue releases the encoder itself when it finishes.
                if (encodeCompleted) {
                    releaseEncode();
                }
            } else {
                stopEncode();
            }
        }
    }

    /**
     * Holds the helper through a WeakReference so pending messages do not keep it alive; messages
     * that arrive after it is collected are ignored.
     */
    public static class YuvEncodeHandler extends Handler {

        private WeakReference<YuvDelayHelper> yuvEncodeHelperWeakReference;

        public YuvEncodeHandler(YuvDelayHelper yuvEncodeHelper) {
            yuvEncodeHelperWeakReference = new WeakReference<>(yuvEncodeHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            YuvDelayHelper yuvEncodeHelper
                    = yuvEncodeHelperWeakReference.get();
            if (yuvEncodeHelper == null) {
                return;
            }
            switch (msg.what) {
                case YUV_DELAY_COMPLETED:
                    // The muxer's file path is reported only while isSave is set.
                    String result = msg.obj != null ? (String) msg.obj : "";
                    if (yuvEncodeHelper.isSave) {
                        if (yuvEncodeHelper.onHelperListener != null) {
                            yuvEncodeHelper.onHelperListener.onCompletedPath(result);
                        }
                    }

                    break;
                case YUV_DELAY_FRAME:
                    int msgArg1 = msg.arg1;
                    boolean isComplete = msg.obj != null ? (boolean) msg.obj : false;
                    if (isComplete) {
                        // 回调完成路径后再停止编码.
                        if (yuvEncodeHelper.onHelperListener != null && !TextUtils.isEmpty(yuvEncodeHelper.currentPath)) {
                            yuvEncodeHelper.onHelperListener.onCompletedPath(yuvEncodeHelper.currentPath);
                            yuvEncodeHelper.stopEncode();
                        }
                    }
                    // onDelayFrame is called for every frame message, with the count (0 on
                    // completion) and the completion flag.
                    if (yuvEncodeHelper.onHelperListener != null) {
                        yuvEncodeHelper.onHelperListener.onDelayFrame(msgArg1,isComplete);
                    }
                    break;
                case YUV_DELAY_ERROR:
                    // The error text is reported through onFailed only while isSave is set.
                    String errorMsg = msg.obj != null ? (String) msg.obj : "";
                    if (yuvEncodeHelper.isSave) {
                        if (yuvEncodeHelper.onHelperListener != null) {
                            yuvEncodeHelper.onHelperListener.onFailed(errorMsg);
                        }
                    }
                    break;
            }
        }
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }
}
