/*
 * Runs a dedicated looper thread that draws a camera texture, shared from another EGL context,
 * into an offscreen surface and reads the pixels back for a gesture callback. Callers on other
 * threads post work through EncoderHandler. setFilter or the size setters send MSG_CONTEXT, which
 * builds the EGL core, surface, pixel buffer and filter on the looper. framePreview posts
 * MSG_FRAMEPREVIEW to draw and read one frame, and stopPreview posts MSG_STOPPREVIEW, which frees
 * the GL objects and then quits the looper. startPreview must run first, since every post needs
 * the handler it creates.
 */
package com.jason.atom2.encoder.ncnn_thread;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.EglCore;
import com.jason.atom2.encoder.OffscreenSurface;
import com.jason.atom2.filter.GPUImageFilter;
import com.jason.atom2.filter.HSBFilter;
import com.jason.atom2.filter.OpenGLUtils;
import com.jason.atom2.filter.Rotation;
import com.jason.atom2.filter.TextureRotationUtil;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.GestureRecognition;
import com.jason.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GestureThread implements Runnable {
    private static final String TAG = "GestureThread";

    /**
     * Message codes handled by EncoderHandler; each one runs on the looper thread, so all GL work
     * stays on the thread whose context is current.
     */
    private static final int MSG_INITFILTER = 0;
    private static final int MSG_FRAMEPREVIEW = 1;
    private static final int MSG_STOPPREVIEW = 2;
    private static final int MSG_CONTEXT = 3;
    private static final int MSG_TEXTUREID = 4;
    private static final int MSG_LISTENER = 5;
    private static final int MSG_QUIT = 8;
    private static final int MSG_CHANGE_FILTER = 9;

    private GestureRecognition mGestureRecognition;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile GestureThread ncnnThread;
    /**
     * Lock and wait/notify monitor guarding mReady, mRunning and encodeHandler between callers and
     * the looper thread.
     */
    private final Object mReadyFence = new Object();
    private EncoderHandler encodeHandler;
    private EglCore mEglCore;
    private OffscreenSurface offscreenSurface;
    private Bitmap mBitmap;
    private int srcWidth;
    private int srcHeight;

    private int mWidth;
    private int mHeight;
    /**
     * Timestamp from System.nanoTime taken just before each glReadPixels.
     */
    long pixelTime;
    /**
     * Read-back target; it is allocated with mWidth*mHeight*4 ints, and it is rebuilt whenever the
     * surface size changes.
     */
    private IntBuffer mIntBuffer;
    private ByteBuffer mByteBuffer;
    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;
    private GPUImageFilter mFilter;
    private int mTextureId;

    /**
     * Set by startPreview before the thread starts and cleared when the looper exits, so a second
     * startPreview cannot spawn another thread.
     */
    private boolean mRunning;
    private boolean mReady;
    /**
     * Each stop flag starts true, turns false when its listener is set and true again when null is
     * passed; canStopThread needs all five true.
     */
    private boolean isStopFaceDetectListener = true;
    private boolean isStopObjectsListener = true;
    private boolean isStopObjectTrackListener = true;
    private boolean isStopSimplePoseListener = true;
    private boolean isStopGesturesListener = true;
    /**
     * Set by stopPreview and reset by startPreview, so repeated stop calls post only one
     * MSG_STOPPREVIEW.
     */
    private boolean isStop = false;
    private boolean isTracking = false;
    private boolean isFrontCamera;

    private OnFaceDetectListener onFaceDetectListener;
    private OnObjectsListener onObjectsListener;
    private OnObjectTrackListener onObjectTrackListener;
    private OnSimplePoseListener onSimplePoseListener;
    private OnGesturesListener onGesturesListener;

    private EGLContext eglContext;
    private int currentRotation;

    private int currentDegrees = 0;

    private int defaultWidth;
    private int defaultHeight;
    /**
     * Fraction of the default size sent as the surface size when no listener is attached; see
     * changeSize.
     */
    private float frameScale;
    public static final int CNN_WIDTH = 720;
    public static final int CNN_HEIGHT = 1280;
    public static final float SCALE_P = 0.08f;

    public GestureThread() {
        if (mGLCubeBuffer == null) {
            // Direct, native-order buffers are needed so GL can read the vertex data; 4 bytes per
            // float.
            mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) mGLCubeBuffer.put(OpenGLUtils.CUBE)).position(0);
        }

        // Camera id 1 is treated as the front camera here and in setRotation.
        boolean cameraFront = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        if (mGLTextureBuffer == null) {
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) mGLTextureBuffer).position(0);
            // Front camera gets the 270 rotation with a vertical flip; any other id gets 90 with a
            // horizontal flip. setRotation overwrites these coordinates later.
            if (cameraFront) {
                ((Buffer) mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, false, true))).position(0);
            } else {
                ((Buffer) mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false))).position(0);
            }
        }

        frameScale = SCALE_P;
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists.
     */
    public static GestureThread getInstance() {
        if (ncnnThread == null) {
            synchronized (GestureThread.class) {
                if (ncnnThread == null) {
                    ncnnThread = new GestureThread();
                }
            }
        }

        return ncnnThread;
    }

    public interface OnFaceDetectListener {
        void onPixelReader(IntBuffer buffer, int width, int height);
    }

    /**
     * Passing null only raises the stop flag; the stored listener reference is left in place.
     */
    public void setOnFaceDetectListener(OnFaceDetectListener onFaceDetectListener) {
        Log.d(TAG, "setOnFaceDetectListener: listener = " + onFaceDetectListener);
        if (onFaceDetectListener == null) {
            this.isStopFaceDetectListener = true;
        } else {
            this.onFaceDetectListener = onFaceDetectListener;
            isStopFaceDetectListener = false;
        }
    }

    public interface OnObjectsListener {
        void onPixelReader(IntBuffer buffer, int width, int height);
    }

    public interface OnObjectTrackListener {
        void onPixelReader(IntBuffer buffer, int width, int height);
    }

    public interface OnSimplePoseListener {
        void onPixelReader(IntBuffer buffer, int width, int height);
    }

    /**
     * All five callbacks share one shape, but onDraw invokes only the gestures listener.
     */
    public interface OnGesturesListener {
        void onPixelReader(IntBuffer buffer, int width, int height);
    }

    @Override
    public void run() {
        // The looper must exist before the handler is built, so the handler binds to this thread's
        // queue.
        Looper.prepare();
        synchronized (mReadyFence) {
            encodeHandler = new EncoderHandler(this);
            mReady = true;
            // Wakes startPreview, which is blocked until mReady is true.
            mReadyFence.notify();
        }

        // Blocks here until MSG_QUIT calls quit; the code below then resets state so startPreview
        // can launch a fresh thread.
        Looper.loop();
        Log.w(TAG, "Encoder thread exiting");
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            encodeHandler = null;
            eglContext = null;
        }
    }

    public void startPreview() {
        Log.d(TAG, "Encoder: startPreview()");
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }

            mRunning = true;
            new Thread(this, "TextureEncoder").start();
            Log.d(TAG, "Encoder: startPreview() ---------");
            // Loops rather than waiting once so an interrupt or early wake-up keeps waiting until
            // the handler really exists.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException e) {
                }
            }

            Log.d(TAG, "Encoder: startPreview() end...");
            isStop = false;
        }
    }

    public void stopPreview() {
        // Returns when already stopping or when the looper never started.
        if (isStop || encodeHandler == null) {
            return;
        }

        // Refuses to stop while any listener stop flag is false.
        if (!canStopThread()) {
            return;
        }

        isStop = true;
        isTracking = false;
        // Drops queued frames and context changes so the stop request is handled next, not after
        // stale draws.
        encodeHandler.removeCallbacksAndMessages(null);

        encodeHandler.sendEmptyMessage(MSG_STOPPREVIEW);
    }

    public void release() {
        Log.d(TAG, "release: ----");
        // Runs on the looper thread via MSG_STOPPREVIEW; the GL objects are freed only when all
        // three exist.
        if (offscreenSurface != null && mFilter != null && mEglCore != null) {
            mFilter.destroy();
            offscreenSurface.releaseEglSurface();
            mEglCore.release();
            offscreenSurface = null;
            mFilter = null;
            mEglCore = null;
            if (mIntBuffer != null) {
                ((Buffer) mIntBuffer).clear();
                mIntBuffer = null;
            }
        }

        // Queued behind this stop handling, so the looper quits after release returns, also when
        // any of the three resources was missing.
        encodeHandler.sendEmptyMessage(MSG_QUIT);
    }

    /**
     * setDefaultWidth and setDefaultHeight each pass 0 for the other dimension, which changeSize
     * treats as keep the stored value.
     */
    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
        changeSize(defaultWidth, 0);
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
        changeSize(0, defaultHeight);
    }

    private void changeSize(int defaultWidth, int defaultHeight) {
        if (defaultWidth != 0) {
            this.defaultWidth = defaultWidth;
        }

        if (defaultHeight != 0) {
            this.defaultHeight = defaultHeight;
        }

        // Uses the height argument, not the field: 1280 gives 0.563*1280=720.64, truncated to 720,
        // while a call passing 0 sets both to 0.
        this.srcWidth = (int) (new BigDecimal(9.0 / 16.0).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * defaultHeight);
        this.srcHeight = defaultHeight;

        // Scaled size: for 1080x1920 this gives 86x153 (86.4 and 153.6 truncated).
        int sendWidth = (int) (this.defaultWidth * frameScale);
        int sendHeight = (int) (this.defaultHeight * frameScale);

        // Any attached listener replaces the scaled size with the fixed 720x1280.
        if (isChangePreviewThreadSize()) {
            sendWidth = CNN_WIDTH;
            sendHeight = CNN_HEIGHT;
        }

        // Local copy so the null check and the send use the same handler even if the looper thread
        // clears the field meanwhile; before startPreview the sizes are stored but no context is
        // built.
        EncoderHandler encodeHandler = this.encodeHandler;
        if (encodeHandler != null) {
            encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_CONTEXT, sendWidth, sendHeight));
        }
    }

    /**
     * Records the shared context and texture that MSG_CONTEXT and onDraw later use, then requests
     * a rebuild at the given size.
     */
    public void setFilter(EGLContext eglContext, int width, int height, int textureId) {
        this.eglContext = eglContext;
        this.mTextureId = textureId;
        changeSize(width, height);
    }

    /**
     * Must run on the looper thread, as it does through MSG_CHANGE_FILTER, because init needs the
     * current GL context; the new filter keeps the current surface size.
     */
    public void changeFilter(float progress) {
        Log.d(TAG, "changeFilter: -----");
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }

        mFilter = new HSBFilter();
        ((HSBFilter) mFilter).adjustBrigness(progress);
        mFilter.init();
        mFilter.onOutputSizeChanged(mWidth, mHeight);
    }

    public void handlerChangeFilter(float progress) {
        // Boxes progress into a Float that the handler unboxes; needs startPreview to have run,
        // since encodeHandler is used without a null check.
        encodeHandler.obtainMessage(MSG_CHANGE_FILTER, progress).sendToTarget();
    }

    /**
     * Called from MSG_CONTEXT; a null context returns before anything is torn down, keeping the
     * old surface.
     */
    public void setEglContext(EGLContext eglContext, int width, int height) {
        Log.d(TAG, "setEglContext: " + width + " , " + height + " , eglContext = " + eglContext);

        if (eglContext == null) {
            Log.e(TAG, "setEglContext: eglContext = null");
            return;
        }

        // Tears down the previous core, surface, filter and buffer before building new ones at the
        // new size.
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        if (offscreenSurface != null) {
            offscreenSurface.releaseEglSurface();
            offscreenSurface = null;
        }

        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }

        if (mIntBuffer != null) {
            ((Buffer) mIntBuffer).clear();
            mIntBuffer = null;
        }

        mWidth = width;
        mHeight = height;

        try {
            // Creates a core sharing the caller's context, so mTextureId from that context can be
            // sampled here.
            mEglCore = new EglCore(eglContext, 1);
            offscreenSurface = new OffscreenSurface(mEglCore, mWidth, mHeight);
            // Making the surface current is what directs the filter's draw and the later
            // glReadPixels to this offscreen surface.
            offscreenSurface.makeCurrent();
            mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);

            mFilter = new GPUImageFilter();
            mFilter.adjustBrigness(1.0f);
            mFilter.init();
            mFilter.onOutputSizeChanged(mWidth, mHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDraw() {
        try {
            // Draws only after startTracking or initTracker and once setEglContext has built a
            // filter.
            if (isTracking && mFilter != null) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                mFilter.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);
                if (mIntBuffer == null) {
                    mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);
                }

                ((Buffer) mIntBuffer).position(0);
                pixelTime = System.nanoTime();
                GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                // Listener runs on the looper thread with the buffer rewound to 0 and the surface
                // size.
                if (onGesturesListener != null && mIntBuffer != null) {
                    ((Buffer) mIntBuffer).position(0);
                    onGesturesListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    // Shares the instance lock with setOnGesturesListener; a null set takes effect
                    // here, after the next frame has been delivered.
                    synchronized (this) {
                        if (isStopGesturesListener) {
                            onGesturesListener = null;
                        }
                    }
                }
                offscreenSurface.swapBuffers();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void framePreview() {
        synchronized (mReadyFence) {
            // Skips frames until the looper thread has created its handler.
            if (!mReady) {
                return;
            }
        }

        // Local copy guards against run clearing the field between the check and the send.
        EncoderHandler encodeHandler = this.encodeHandler;
        if (encodeHandler == null) {
            return;
        }

        encodeHandler.sendEmptyMessage(MSG_FRAMEPREVIEW);
    }

    public void switchCamera() {
        // Rotation is refreshed only while tracking; otherwise startTracking will do it.
        if (!isTracking) {
            return;
        }

        currentRotation = CameraUtils.getInstance().getCameraRotation();
        setRotation();
        changeDegrees(currentDegrees);
    }

    /**
     * Rotation is computed before changeDegrees stores new degrees, so it uses the previously
     * stored degrees.
     */
    public void startTracking() {
        Log.d(TAG, "startTracking: " + CameraUtils.getInstance().isFrontCamera());
        currentRotation = CameraUtils.getInstance().getCameraRotation();
        setRotation();
        changeDegrees(currentDegrees);
        isTracking = true;
    }

    public void setFrontCamera(boolean frontCamera) {
        isFrontCamera = frontCamera;
        switchCamera();
    }

    /**
     * Stores the degrees that setRotation reads on its next call.
     */
    public void changeDegrees(int degrees) {
        this.currentDegrees = degrees;
        Rotation rotation = Rotation.ROTATION_270;
        Rotation zpRotation = Rotation.ROTATION_90;
        switch (currentDegrees) {
            case 0:
                rotation = Rotation.ROTATION_270;
                zpRotation = Rotation.ROTATION_90;
                break;
            case 90:
                rotation = Rotation.ROTATION_180;
                zpRotation = Rotation.NORMAL;
                break;
            case 180:
                rotation = Rotation.ROTATION_90;
                zpRotation = Rotation.ROTATION_270;
                break;
            case 270:
                rotation = Rotation.NORMAL;
                zpRotation = Rotation.ROTATION_180;
                break;
        }

        Log.d(TAG, "changeDegrees: isFrontCamera = " + isFrontCamera + " , currentDegrees = " + currentDegrees);
    }

    private void setRotation() {
        // Front is decided by camera id 1 for the flip, while the rotation angle follows the
        // M2Camera2 facing flag.
        boolean frontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        Rotation rotation = Rotation.ROTATION_90;
        int currentRotation = this.currentRotation;
        int degrees = currentDegrees;
        // round the device orientation to the nearest multiple of 90
        int angle = (degrees + 45) / 90 * 90;

        // With a sensor orientation, the CameraUtils rotation is replaced: back sensor 90 with
        // degrees 0 gives 90 and ROTATION_90; front sensor 270 with degrees 100 rounds to 90,
        // giving (270-90+360)%360=180 and ROTATION_180.
        Integer sensorOrientation = M2Camera2.getInstance().getCharacteristics_sensor_orientation();
        if (sensorOrientation != null) {
            if (M2Camera2.getInstance().isCharacteristics_is_front_facing()) {
                currentRotation = (sensorOrientation - angle + 360) % 360;
            } else {
                currentRotation = (sensorOrientation + angle) % 360;
            }
        }

        // Angles other than 0, 90, 180 and 270 fall to the default, which mirrors the
        // constructor's choice per camera.
        switch (currentRotation) {
            case 90:
                rotation = Rotation.ROTATION_90;
                break;
            case 270:
                rotation = Rotation.ROTATION_270;
                break;
            case 180:
                rotation = frontCamera ? Rotation.ROTATION_180 : Rotation.NORMAL;
                break;
            case 0:
                rotation = frontCamera ? Rotation.NORMAL : Rotation.ROTATION_180;
                break;
            default:
                rotation = frontCamera ? Rotation.ROTATION_270 : Rotation.ROTATION_90;
                break;
        }

        // Writes over the existing texture buffer from position 0; front flips both axes, back
        // only horizontally.
        if (frontCamera) {
            ((Buffer) mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, true, true))).position(0);
        } else {
            ((Buffer) mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, true, false))).position(0);
        }
    }

    /**
     * Unlike setRotation, allocates a new buffer sized to the matching rotation table; unknown
     * degrees use NORMAL.
     */
    public void changedRotation(int degree, boolean flipHorizontal, boolean flipVertical) {
        if (mGLTextureBuffer == null) {
            return;
        }

        switch (degree) {
            case 90:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipHorizontal, flipVertical));
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipHorizontal, flipVertical));
                break;
            case 270:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipHorizontal, flipVertical));
                break;
            case 0:
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;
        }
        ((Buffer) mGLTextureBuffer).position(0);
    }

    /**
     * True only when every listener has been unset or never set.
     */
    private boolean canStopThread() {
        return isStopFaceDetectListener && isStopSimplePoseListener && isStopGesturesListener && isStopObjectTrackListener && isStopObjectsListener;
    }

    /**
     * True when any of the five listener references is non-null; a stop flag alone does not make
     * it false.
     */
    private boolean isChangePreviewThreadSize() {
        if (onFaceDetectListener != null || onObjectTrackListener != null || onObjectsListener != null) {
            return true;
        } else {
            if (onGesturesListener != null || onSimplePoseListener != null) {
                return true;
            }
        }

        return false;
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

    /**
     * Enables drawing without refreshing rotation, unlike startTracking.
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

    public synchronized void setOnGesturesListener(OnGesturesListener onGesturesListener) {
        if (onGesturesListener == null) {
            this.isStopGesturesListener = true;
        } else {
            this.onGesturesListener = onGesturesListener;
            isStopGesturesListener = false;
        }
    }

    public void setOnObjectTrackListener(OnObjectTrackListener onObjectTrackListener) {
        if (onObjectTrackListener == null) {
            this.isStopObjectTrackListener = true;
        } else {
            this.onObjectTrackListener = onObjectTrackListener;
            isStopObjectTrackListener = false;
        }
    }

    public void setOnObjectsListener(OnObjectsListener onObjectsListener) {
        if (onObjectsListener == null) {
            this.isStopObjectsListener = true;
        } else {
            this.onObjectsListener = onObjectsListener;
            isStopObjectsListener = false;
        }
    }

    public void setOnSimplePoseListener(OnSimplePoseListener onSimplePoseListener) {
        if (onSimplePoseListener == null) {
            this.isStopSimplePoseListener = true;
        } else {
            this.onSimplePoseListener = onSimplePoseListener;
            isStopSimplePoseListener = false;
        }
    }

    public void stopTracking() {
        isTracking = false;
    }

    /**
     * Built inside run, so handleMessage executes serially on the looper thread; it calls the
     * outer instance's methods directly.
     */
    public class EncoderHandler extends Handler {
        private WeakReference<GestureThread> ncnnThreadWeakReference;

        public EncoderHandler(GestureThread encodeThread) {
            ncnnThreadWeakReference = new WeakReference<>(encodeThread);
        }

        @Override
        public void handleMessage(Message msg) {
            GestureThread ncnnThread = ncnnThreadWeakReference.get();
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                case MSG_FRAMEPREVIEW:
                    onDraw();
                    break;
                case MSG_STOPPREVIEW:
                    release();
                    break;
                case MSG_CONTEXT:
                    int w = msg.arg1;
                    int h = msg.arg2;
                    // Uses the context stored by setFilter with the size chosen in changeSize.
                    setEglContext(eglContext, w, h);
                    break;
                case MSG_CHANGE_FILTER:
                    float progress = (Float) msg.obj;
                    changeFilter(progress);
                    break;
                case MSG_QUIT:
                    Looper myLooper = Looper.myLooper();
                    if (myLooper != null) {
                        // Ends Looper.loop in run, which then resets the running state.
                        myLooper.quit();
                    }
                    break;
            }
        }
    }
}
