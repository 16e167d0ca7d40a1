/*
 * Renders a texture from another EGL context into a small offscreen surface on its own looper
 * thread, and passes the read-back pixels to up to three listeners. One lazily created instance
 * owns the thread. startPreview starts the thread and blocks until its handler exists. After that,
 * setFilter or the size setters post MSG_CONTEXT, and that message builds the EGL core, surface,
 * pixel buffer and filter on the preview thread. Each framePreview posts MSG_FRAMEPREVIEW, whose
 * onDraw draws, reads pixels once per registered listener and swaps, but only while tracking is
 * on. stopPreview frees the GL objects on that thread and then quits the looper.
 */
package com.jason.atom2.encoder.preview_thread;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jason.atom2.encoder.EglCore;
import com.jason.atom2.encoder.OffscreenSurface;
import com.jason.atom2.filter.GPUImageFilter;
import com.jason.atom2.filter.HSBFilter;
import com.jason.atom2.filter.OpenGLUtils;
import com.jason.atom2.filter.Rotation;
import com.jason.atom2.filter.TextureRotationUtil;
import com.jason.atom2.utils.CameraUtils;
import com.jason.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PreviewThread implements Runnable {

    private static final String TAG = "PreviewThread";
    /**
     * Guards the handoff of mReady and encodeHandler between the caller of startPreview and the
     * new thread, and the mRunning check.
     */
    private final Object mReadyFence = new Object();      // 同步锁
    private EncoderHandler encodeHandler;
    private int mTextureId;             // 贴图
    /**
     * Read on the preview thread when MSG_CONTEXT is handled, not when it is posted, and cleared
     * once the loop exits.
     */
    private EGLContext eglContext;
    private int srcWidth, srcHeight;
    private boolean mRunning;           // 线程运行
    private boolean mReady;             // 线程准备就绪

    private OffscreenSurface offscreenSurface;
    private GPUImageFilter mFilter;

    private EglCore mEglCore;                   // EGL核心类
    /**
     * Surface size and glReadPixels size, already multiplied by frameScale in changeSize.
     */
    private int mWidth;
    private int mHeight;

    /**
     * A single buffer reused by all three listener reads in onDraw, allocated with mWidth *
     * mHeight * 4 ints.
     */
    private IntBuffer mIntBuffer;

    private static final int MSG_INITFILTER = 0x000;
    private static final int MSG_FRAMEPREVIEW = 0x001;
    private static final int MSG_STOPPREVIEW = 0x002;
    private static final int MSG_CONTEXT = 0x003;
    private static final int MSG_TEXTUREID = 0x004;
    private static final int MSG_LISTENER = 0x005;
    private static final int MSG_QUIT = 0x008;

    private static final int MSG_CHANGE_FILTER = 0x009;

    private OnPixelReaderListener onPixelReaderListener;

    private OnNightSceneListener onNightSceneListener;

    private OnTimeLapseListener onTimeLapseListener;

    /**
     * Set when a setter gets null. onDraw then delivers one more frame to that listener and clears
     * it afterwards, under the instance lock that the setters also hold.
     */
    private boolean isStopNightSceneListener = false;

    private boolean isStopPixelReaderListener = false;

    private boolean isStopTimeLapseListener = false;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile PreviewThread previewThread;

    private int defaultWidth;

    private int defaultHeight;

    /**
     * Stops stopPreview from posting MSG_STOPPREVIEW twice. startPreview clears it once the new
     * handler exists.
     */
    private boolean isStop = false;

    /**
     * onDraw does nothing while this is false.
     */
    private boolean isTracking = false;

    private int currentDegrees = 0;

    /**
     * Vertex and texture-coordinate buffers passed to the filter on each draw. setRotation
     * rewrites the texture buffer in place, and changedRotation replaces it.
     */
    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;
    private boolean isFrontCamera;

    private float frameScale = SCALE_P;

    private int currentRotation;

    /**
     * nanoTime taken just before the read for OnPixelReaderListener, written on the preview
     * thread.
     */
    long pixelTime;

    private PreviewThread() {
        if (mGLCubeBuffer == null) {
            // The buffers are direct and in native order so GL can read them, with 4 bytes per
            // float.
            mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        }
        if (mGLTextureBuffer == null) {
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.position(0);
            // Initial mapping from the camera facing at construction: front is 270 and flipped
            // vertically, back is 90 and flipped horizontally. setRotation later overwrites it.
            if (CameraUtils.getInstance().isFrontCamera()) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, false, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
            }
        }
        frameScale = SCALE_P;
    }

    public static PreviewThread getInstance() {
        if (previewThread == null) {
            synchronized (PreviewThread.class) {
                if (previewThread == null) {
                    previewThread = new PreviewThread();
                }
            }
        }
        return previewThread;
    }

    /**
     * encoder线程入口函数
     */
    @Override
    public void run() {
        // The looper must be prepared before the handler is built, so that the handler binds to
        // this thread's queue.
        Looper.prepare();
        synchronized (mReadyFence) {
            encodeHandler = new EncoderHandler(this);
            mReady = true;
            // The handler exists before mReady is set, so a woken startPreview always finds
            // encodeHandler non-null.
            mReadyFence.notify();   // 发送通知，ready标志位置true 后释放同步锁（这时已绑定了本地的handler上，使用mHandler可向本线程发送端口）
        }
        // Blocks until MSG_QUIT calls quit, then falls through to the cleanup below.
        Looper.loop();

        Log.w(TAG, "Encoder thread exiting");
        synchronized (mReadyFence) {
            // Clearing mRunning under the fence lets a later startPreview start a fresh thread.
            mReady = mRunning = false;
            encodeHandler = null;
            eglContext = null;
            // 清空mHandle，置准备状态标志位为false，线程运行标志位置false
        }
    }

    /**
     * encoder线程准备
     */
    public void startPreview() {
        Log.d(TAG, "Encoder: startRecording()");
        // wait releases the fence so run can take it and set mReady. The loop guards against
        // spurious wakeups, and interrupts are swallowed so waiting continues. A second call while
        // running returns at once.
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;                // 置线程启动标志位后，开始视频编码，执行run函数
            new Thread(this, "TextureEncoder").start();
            while (!mReady) {           // 如果线程未就绪，那么等待
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
            isStop = false;
        }
    }

    public void stopPreview() {
        Log.d(TAG, "stopPreview: isStop = " + isStop + " , encodeHandler = " + encodeHandler);
        // If no handler exists yet, isStop stays false, so a later call can still post the stop.
        if (!isStop) {
            if (encodeHandler != null) {
                isStop = true;
                encodeHandler.sendEmptyMessage(MSG_STOPPREVIEW);
            }
        }
    }

    /**
     * Runs on the preview thread when MSG_STOPPREVIEW is handled, so the GL objects are freed in
     * the thread that owns the current context.
     */
    public void release() {
        Log.d(TAG, "release: ");
        if (offscreenSurface == null || mFilter == null || mEglCore == null) {
            encodeHandler.sendEmptyMessage(MSG_QUIT);
            return;
        }

        // The filter is destroyed first, while the surface and context still exist, and EglCore is
        // released last. If any of the three is already null, nothing is freed, but MSG_QUIT is
        // still sent, so the looper exits.
        mFilter.destroy();
        offscreenSurface.releaseEglSurface();
        mEglCore.release();

        offscreenSurface = null;
        mFilter = null;
        mEglCore = null;

        if (mIntBuffer != null) {
            mIntBuffer.clear();
            mIntBuffer = null;
        }

        encodeHandler.sendEmptyMessage(MSG_QUIT);
    }

    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
        // Passing 0 as height keeps the stored default height, as changeSize treats 0 as
        // "unchanged".
        changeSize(defaultWidth, 0);
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
        changeSize(0, defaultHeight);
    }

    /**
     * A zero argument keeps the stored default. A message is posted only once the thread has a
     * handler; before that the sizes are stored and nothing is rebuilt.
     */
    private void changeSize(int w, int h) {
        if (w != 0) defaultWidth = w;
        if (h != 0) defaultHeight = h;
        if (h != srcWidth) srcWidth = h;
        if (h != srcHeight) srcHeight = h;

        // The cast truncates. For example, 1280 x 720 at 0.08 gives 102.4 and 57.6, which become
        // 102 x 57.
        int width = (int) (defaultWidth * frameScale);
        int height = (int) (defaultHeight * frameScale);

        if (encodeHandler != null) {
            // arg1 and arg2 carry the scaled size, and the handler rebuilds the whole GL setup at
            // that size.
            encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_CONTEXT,
                    width, height));

        }
    }

    public void setFilter(EGLContext eglContext, int width, int height, int textId) {
        // The context and texture are stored before changeSize posts MSG_CONTEXT, so the handler
        // sees them.
        this.eglContext = eglContext;

        mTextureId = textId;

        changeSize(width, height);
    }

    /**
     * Makes GL calls and needs the offscreen context current, so it is reached through
     * handlerChangeFilter on the preview thread. The new HSBFilter keeps the current surface size.
     */
    public void changeFilter(float progress) {
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        mFilter = new HSBFilter();
        mFilter.adjustBrigness(progress);
        mFilter.init();
        mFilter.onOutputSizeChanged(mWidth, mHeight);
    }

    public void handlerChangeFilter(float progress) {
        // progress is boxed into a Float and unboxed by the cast in handleMessage. encodeHandler
        // is used without a null check, so call this only after startPreview.
        encodeHandler.obtainMessage(MSG_CHANGE_FILTER, progress).sendToTarget();
    }

    public void setEglContext(EGLContext eglContext, int width, int height) {
        Log.d(TAG, "setEglContext: " + width + " , " + height + " , eglContext = " + eglContext);

        // A null context returns before teardown and leaves the previous surface, filter and core
        // in place.
        if (null == eglContext) {
            Log.e(TAG, "setEglContext: eglContext = null");
            return;
        }

        // Teardown goes surface, then filter, then core, before rebuilding at the new size.
        if(null != offscreenSurface ){
            offscreenSurface.releaseEglSurface();
            offscreenSurface = null;
        }
        if(null != mFilter ){
            mFilter.destroy();
            mFilter = null;
        }
        if (null != mEglCore) {
            mEglCore.release();
            mEglCore = null;
        }
        if (null != mIntBuffer) {
            mIntBuffer.clear();
            mIntBuffer = null;
        }

        this.mWidth = width;
        this.mHeight = height;
        // An exception is only printed and can leave later objects null. onDraw then throws, and
        // its RuntimeException catch absorbs the failure.
        try {
            // Built from the passed context so that mTextureId, which comes from that context, can
            // be drawn here.
            mEglCore = new EglCore(eglContext, 1);
            offscreenSurface = new OffscreenSurface(mEglCore, width, height);
            // The surface must be current before filter init, because init creates GL objects in
            // the current context.
            offscreenSurface.makeCurrent();
            mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);
            mFilter = new GPUImageFilter();
            // Starts with the plain filter at brightness 1.0. changeFilter later swaps in an
            // HSBFilter.
            mFilter.adjustBrigness(1.0f);
            mFilter.init();
            mFilter.onOutputSizeChanged(mWidth, mHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners are read in a fixed order: pixel reader, then time-lapse, then night scene. Each
     * one triggers its own glReadPixels into the same mIntBuffer, so a listener that keeps the
     * buffer sees it overwritten by the next read.
     */
    public void onDraw() {
        try{
            if (isTracking) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                //keep原有滤镜效果
                mFilter.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);
                if (null != onPixelReaderListener) {
                    if (mIntBuffer != null) {
                        // Rewinds the buffer so glReadPixels fills it from the start.
                        mIntBuffer.position(0);
                        pixelTime = System.nanoTime();
                        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                        onPixelReaderListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                        // Same lock as the synchronized setters, so a stop request and a new
                        // listener cannot interleave with the clear.
                        synchronized (this) {
                            if (isStopPixelReaderListener) {
                                onPixelReaderListener = null;
                            }
                        }
                    }
                }
                if (null != onTimeLapseListener) {
                    if (mIntBuffer != null) {
                        mIntBuffer.position(0);
                        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                        onTimeLapseListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                        synchronized (this) {
                            if (isStopTimeLapseListener) {
                                onTimeLapseListener = null;
                            }
                        }
                    }
                }

                if (null != onNightSceneListener) {
                    if (mIntBuffer != null) {
                        mIntBuffer.position(0);
                        GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                        onNightSceneListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                        synchronized (this) {
                            if (isStopNightSceneListener) {
                                onNightSceneListener = null;
                            }
                        }
                    }
                }

                // Swaps only after all reads, so each read sees the frame just drawn.
                offscreenSurface.swapBuffers();
            }
        }catch(RuntimeException e){
            e.printStackTrace();
        }

    }

    /**
     * 向encoder线程发送消息
     */
    public void framePreview() {
        // Frames are dropped until the thread is ready. encodeHandler is checked again after the
        // lock is released, because run clears it when the loop exits.
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }

        if (encodeHandler == null) {
            return;
        }
        encodeHandler.sendEmptyMessage(MSG_FRAMEPREVIEW);
    }

    /**
     * All three listener interfaces share this signature. The buffer belongs to PreviewThread and
     * is refilled on later frames, so a listener must copy the pixels it keeps.
     */
    public interface OnPixelReaderListener {
        void onPixelReader(IntBuffer intBuffer, int width, int height);
    }

    public interface OnTimeLapseListener {
        void onPixelReader(IntBuffer intBuffer, int width, int height);
    }

    public interface OnNightSceneListener {
        void onPixelReader(IntBuffer intBuffer, int width, int height);
    }

    /**
     * Encoder线程handler
     */
    public class EncoderHandler extends Handler {

        /**
         * Held weakly. handleMessage calls the outer instance's methods directly.
         */
        private WeakReference<PreviewThread> previewThread;

        public EncoderHandler(PreviewThread previewThread) {
            this.previewThread = new WeakReference<>(previewThread);
        }

        /**
         * Runs on the preview thread, so every GL call below runs in the offscreen surface's
         * context.
         */
        @Override
        public void handleMessage(Message msg) {
            PreviewThread thread = previewThread.get();
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                case MSG_STOPPREVIEW:
                    release();
                    break;
                case MSG_FRAMEPREVIEW:
                    onDraw();
                    break;
                case MSG_CONTEXT:
                    int width = msg.arg1;
                    int height = msg.arg2;
                    // Uses whatever eglContext holds at handling time, and the size from the
                    // message arguments.
                    setEglContext(eglContext, width, height);
                    break;
                case MSG_CHANGE_FILTER:
                    float progress = (float) msg.obj;
                    changeFilter(progress);
                    break;
                case MSG_QUIT:
                    // myLooper is the preview thread's looper here, so quit ends the loop in run.
                    Looper looper = Looper.myLooper();
                    if (looper != null) looper.quit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Acts only while tracking is on. It reloads the camera rotation and rewrites the texture
     * coordinates in place.
     */
    public void switchCamera() {
        if(isTracking) {
            currentRotation = CameraUtils.getInstance().getCameraRotation();
            setRotation();
            changeDegrees(currentDegrees);
        }
    }

    /**
     * Sets the orientation from the current camera before enabling tracking, so the first drawn
     * frame already uses it.
     */
    public void startTracking() {
        Log.d(TAG, "startTracking: " + CameraUtils.getInstance().isFrontCamera());
        currentRotation = CameraUtils.getInstance().getCameraRotation();
        setRotation();
        changeDegrees(currentDegrees);
        isTracking = true;
    }

    /**
     * This field feeds only the log and the getter. setRotation reads the facing from CameraUtils
     * instead.
     */
    public void setFrontCamera(boolean frontCamera) {
        isFrontCamera = frontCamera;
        switchCamera();
    }

    /**
     * Stores degrees for getCurrentDegrees. Values other than 0, 90, 180 and 270 take the same
     * branch as 0.
     */
    public void changeDegrees(int degrees) {
        currentDegrees = degrees;
        Rotation normalFontRotation;
        Rotation normalBackRotation;
        switch (currentDegrees) {
            case 0:
                normalFontRotation = Rotation.ROTATION_270;
                normalBackRotation = Rotation.ROTATION_90;
                break;
            case 90:
                normalFontRotation = Rotation.ROTATION_180;
                normalBackRotation = Rotation.NORMAL;
                break;
            case 180:
                normalFontRotation = Rotation.ROTATION_90;
                normalBackRotation = Rotation.ROTATION_270;
                break;
            case 270:
                normalFontRotation = Rotation.NORMAL;
                normalBackRotation = Rotation.ROTATION_180;
                break;
            default:
                normalFontRotation = Rotation.ROTATION_270;
                normalBackRotation = Rotation.ROTATION_90;
                break;
        }
        Log.d(TAG, "changeDegrees: isFrontCamera = " + isFrontCamera + " , currentDegrees = " + currentDegrees);
    }

    /**
     * With shooting model 3, a fixed mapping is chosen from the facing alone. Otherwise the camera
     * rotation picks the mapping: for example, 0 gives NORMAL for front and ROTATION_180 for back.
     * Front always flips both axes and back flips only horizontally.
     */
    private void setRotation() {
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 3) {
            if (CameraUtils.getInstance().isFrontCamera()) {
                // put writes from position 0, because every earlier write ends with position(0),
                // so the whole buffer is overwritten.
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, true, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
            }
            return;
        }
        Rotation rotation;
        boolean frontCamera = CameraUtils.getInstance().isFrontCamera();
        switch (currentRotation) {
            case 0:
                rotation = frontCamera ? Rotation.NORMAL : Rotation.ROTATION_180;
                break;
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 180:
                rotation = frontCamera ? Rotation.ROTATION_180 : Rotation.NORMAL;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
            default:
                rotation = frontCamera ? Rotation.ROTATION_270 : Rotation.ROTATION_90;
                break;
        }
        if (frontCamera) {
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, true, true)).position(0);
        } else {
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, true, false)).position(0);
        }
    }

    /**
     * Allocates a new texture buffer on each call. Any degree other than 90, 180 or 270 maps to
     * NORMAL with the given flips.
     */
    public void changedRotation(int orientationDegree, boolean flipHorizontal,
                                boolean flipVertical) {
        if (mGLTextureBuffer == null) {
            return;
        }
        switch (orientationDegree) {
            case 90:
                mGLTextureBuffer = ByteBuffer
                        .allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(
                        TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipHorizontal,
                                flipVertical));
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer
                        .allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(
                        TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipHorizontal,
                                flipVertical));
                break;
            case 270:
                mGLTextureBuffer = ByteBuffer
                        .allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(
                        TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipHorizontal,
                                flipVertical));
                break;
            case 0:
                mGLTextureBuffer = ByteBuffer
                        .allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(
                        TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal,
                                flipVertical));
                break;
            default:
                mGLTextureBuffer = ByteBuffer
                        .allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(
                        TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal,
                                flipVertical));
                break;

        }
    }


    public int getCurrentDegrees() {
        return currentDegrees;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public float getFrameScale() {
        return frameScale;
    }

    /**
     * Turns tracking on without recomputing rotation, unlike startTracking.
     */
    public void initTracker() {
        isTracking = true;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Takes effect only on the next changeSize, which is where the size is scaled.
     */
    public void setFrameScale(float frameScale) {
        this.frameScale = frameScale;
    }

    /**
     * A null argument only marks the listener for removal after its next frame. A non-null
     * argument replaces it and cancels any pending removal.
     */
    public synchronized void setOnNightSceneListener(OnNightSceneListener onTimeLapseListener) {
        if(onTimeLapseListener == null) {
            this.isStopNightSceneListener = true;
        }else {
            this.onNightSceneListener = onTimeLapseListener;
            this.isStopNightSceneListener = false;
        }
    }

    public synchronized void setOnPixelReaderListener(OnPixelReaderListener onPixelReaderListener) {
        if(onPixelReaderListener == null) {
            this.isStopPixelReaderListener = true;
        }else {
            this.onPixelReaderListener = onPixelReaderListener;
            this.isStopPixelReaderListener = false;
        }
    }

    public synchronized void setOnTimeLapseListener(OnTimeLapseListener onTimeLapseListener) {
        if(onTimeLapseListener == null) {
            this.isStopTimeLapseListener = true;
        }else {
            this.onTimeLapseListener = onTimeLapseListener;
            this.isStopTimeLapseListener = false;
        }
    }

    /**
     * onDraw skips drawing and reading until tracking is turned on again.
     */
    public void stopTracking() {
        isTracking = false;
    }

    /**
     * Default scale applied to the default width and height before the surface is built.
     */
    public static final float SCALE_P = 0.08f;
}
