/*
 * Runs a single worker thread with its own Looper that draws the camera texture offscreen at
 * reduced size, reads the pixels back and passes them to detection listeners. Callers start the
 * thread with startPreview, which blocks until the worker's handler exists. setFilter then posts
 * MSG_CONTEXT, and the worker builds an EGL core sharing the caller's context, an offscreen
 * surface and a filter. startTracking or initTracker enables drawing, and each framePreview queues
 * one draw. Each draw is read back with glReadPixels into one IntBuffer, which is handed in turn
 * to each of five listener slots. A slot set to null is only flagged as stopped, and the draw loop
 * clears it after its next callback; stopPreview proceeds only once all five slots are flagged,
 * then releases GL resources and quits the looper.
 */
package com.jason.atom2.encoder.ncnn_thread;

import android.graphics.Bitmap;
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
import com.jason.atom2.utils.GestureRecognition;
import com.jason.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

// java 版本的滤镜线程
public class ObjectDetectThread implements Runnable {
    private static final String TAG = "ObjectDetectThread";
    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built instance.
     */
    private static volatile ObjectDetectThread objectDetectThread;
    // 预览界面推荐的高度和宽度
    private int defaultHeight;
    /**
     * defaultWidth and defaultHeight hold the unscaled preview size; changeSize keeps the last
     * nonzero value of each and multiplies it by frameScale.
     */
    private int defaultWidth;

    /**
     * Codes dispatched by EncoderHandler.handleMessage on the worker thread.
     */
    private static final int MSG_FRAMEPREVIEW = 1;
    private static final int MSG_STOPPREVIEW = 2;
    private static final int MSG_CONTEXT = 3;
    private static final int MSG_TEXTUREID = 4;
    private static final int MSG_LISTENER = 5;
    private static final int MSG_INITFILTER = 0;
    private static final int MSG_QUIT = 8;
    private static final int MSG_CHANGE_FILTER = 9;
    /**
     * Set by setFilter on the caller's thread and read on the worker when MSG_CONTEXT arrives;
     * cleared when the looper exits.
     */
    private EGLContext eglContext;
    /**
     * Texture drawn each frame; it is visible here only because mEglCore shares eglContext.
     */
    private int mTextureId;
    private GPUImageFilter mFilter;
    /**
     * mWidth and mHeight are the scaled size set in setEglContext, used for the offscreen surface,
     * the filter output and the readback.
     */
    private int mWidth;
    private int mHeight;
    private EglCore mEglCore;
    private OffscreenSurface offscreenSurface;
    private ByteBuffer mByteBuffer;
    /**
     * Single readback buffer shared by every listener; each listener gets it rewound to position
     * 0.
     */
    private IntBuffer mIntBuffer;
    private Bitmap mBitmap;
    // 是否释放
    private boolean isStopFaceDetectListener = true;
    /**
     * These flags start true, so canStopThread passes until some listener is registered; a flag
     * set to true lets onDraw drop that listener after its next callback.
     */
    private boolean isStopObjectsListener = true;
    private boolean isStopObjectTrackListener = true;
    private boolean isStopSimplePoseListener = true;
    private boolean isStopGesturesListener = true;

    /**
     * Set by stopPreview so repeat calls return early; startPreview resets it.
     */
    private boolean isStop = false;

    /**
     * Gates all drawing in onDraw; set by startTracking and initTracker, cleared by stopTracking
     * and stopPreview.
     */
    private boolean isTracking = false;

    //摄像机的旋转角度
    private int currentRotation;

    //预览的时候要转的旋转角度
    private int currentDegrees = 0;

    // 转向信息
    private boolean isFrontCamera;

    private int srcWidth;


    private int srcHeight;
    /**
     * Created on the worker thread inside run under mReadyFence; null before the thread is ready
     * and after its looper exits.
     */
    private EncoderHandler encodeHandler;


    /**
     * Vertex positions for the filter; a direct buffer in native byte order, 4 bytes per float, as
     * GL client arrays need.
     */
    private FloatBuffer mGLCubeBuffer;
    /**
     * Texture coordinates that set the rotation and flip of the drawn frame; setRotation
     * overwrites it in place and changedRotation replaces it.
     */
    private FloatBuffer mGLTextureBuffer;
    /**
     * Fraction of the preview size used for readback; for example 1080x1920 becomes (int)302.4 by
     * (int)537.6, that is 302x537.
     */
    public static final float SCALE_P = 0.28f;
    // 分辨率的大小
    private float frameScale;
    /**
     * mRunning and mReady are read and written under mReadyFence during startup and shutdown.
     */
    private boolean mRunning;
    private boolean mReady;
    private final Object mReadyFence = new Object();

    /**
     * Camera id 1 is treated as the front camera, giving initial coordinates of ROTATION_270
     * flipped vertically; any other id gives ROTATION_90 flipped horizontally.
     */
    public ObjectDetectThread() {
        if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
            isFrontCamera = true;
        } else {
            isFrontCamera = false;
        }
        if (mGLCubeBuffer == null) {
            mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            // put leaves the position at the end, so position(0) rewinds it for GL to read from
            // the start.
            mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        }
        if (mGLTextureBuffer == null) {
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.position(0);

            if (isFrontCamera) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, false, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
            }
        }
        frameScale = SCALE_P;
    }

    /**
     * Lazily creates the one shared instance, locking only while it is still null.
     */
    public static ObjectDetectThread getInstance() {
        if (objectDetectThread == null) {
            synchronized (ObjectDetectThread.class) {
                if (objectDetectThread == null) {
                    objectDetectThread = new ObjectDetectThread();
                }
            }
        }
        return objectDetectThread;
    }

    private OnFaceDetectListener onFaceDetectListener;
    private GestureRecognition mGestureRecognition;

    /**
     * A null argument keeps the old listener but flags it stopped, so it still gets one more frame
     * before onDraw clears it; this shares the monitor of onDraw's clearing blocks.
     */
    public synchronized void setOnFaceDetectListener(OnFaceDetectListener listener) {
        Log.d(TAG, "setOnFaceDetectListener: listener = " + listener);
        if (listener == null) {
            isStopFaceDetectListener = true;
        } else {
            this.onFaceDetectListener = listener;
            isStopFaceDetectListener = false;
        }
    }

    private OnSimplePoseListener onSimplePoseListener;

    /**
     * Every listener interface takes the same RGBA readback buffer with the scaled width and
     * height.
     */
    public interface OnSimplePoseListener {
        void onPixelReader(IntBuffer pixels, int width, int height);
    }

    private OnGesturesListener onGesturesListener;

    public interface OnGesturesListener {
        void onPixelReader(IntBuffer pixels, int width, int height);
    }

    private OnObjectsListener onObjectsListener;

    public interface OnObjectsListener {
        void onPixelReader(IntBuffer pixels, int width, int height);
    }

    private OnObjectTrackListener onObjectTrackListener;

    public interface OnObjectTrackListener {
        void onPixelReader(IntBuffer pixels, int width, int height);
    }

    public interface OnFaceDetectListener {
        void onPixelReader(IntBuffer pixels, int width, int height);
    }

    /**
     * Timestamp in nanoseconds taken just before each readback; only written in onDraw.
     */
    long pixelTime;

    @Override
    public void run() {
        // The looper must be prepared before the handler is created, since a Handler binds to the
        // current thread's looper.
        Looper.prepare();
        synchronized (mReadyFence) {
            encodeHandler = new EncoderHandler(this);
            mReady = true;
            // Wakes startPreview, which is waiting on the same fence for mReady.
            mReadyFence.notify();
        }
        Looper.loop();
        Log.w(TAG, "Encoder thread exiting");
        // Runs once MSG_QUIT stops the loop; resetting these lets a later startPreview start a
        // fresh thread.
        synchronized (mReadyFence) {
            mRunning = false;
            mReady = false;
            encodeHandler = null;
            eglContext = null;
        }
    }

    /**
     * 启动子线程
     */
    public void startPreview() {
        // Blocks the caller until run has created encodeHandler; if the thread is already running
        // it returns at once, and interrupts are ignored so the wait continues.
        Log.d(TAG, "Encoder: startPreview()");
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureEncoder").start();
            Log.d(TAG, "Encoder: startPreview() ---------");
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
            Log.d(TAG, "Encoder: startPreview() end...");
            isStop = false;
        }
    }

    /**
     * Does nothing while any listener is still active, or if the thread was never started or is
     * already stopping.
     */
    public void stopPreview() {
        if (isStop || encodeHandler == null) {
            return;
        }
        if (!canStopThread()) {
            return;
        }
        isStop = true;
        isTracking = false;
        // Drops every queued frame, size change and filter change, so nothing draws after release
        // runs.
        encodeHandler.removeCallbacksAndMessages(null);
        // release then runs on the worker thread, where the EGL context is current.
        encodeHandler.sendEmptyMessage(MSG_STOPPREVIEW);
    }

    /**
     * Meant to run on the worker via MSG_STOPPREVIEW; the filter is destroyed before the surface
     * and core because its GL objects belong to that context.
     */
    public void release() {
        Log.d(TAG, "release: ----");
        // If any of the three resources is missing, nothing is freed, but MSG_QUIT is still
        // posted, so the looper exits.
        if (offscreenSurface == null || mFilter == null || mEglCore == null) {
            encodeHandler.sendEmptyMessage(MSG_QUIT);
            return;
        }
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
        // Queued behind any remaining messages; when handled, Looper.loop returns in run, which
        // resets the thread state.
        encodeHandler.sendEmptyMessage(MSG_QUIT);
    }

    /**
     * Only stores the values on this thread; GL setup happens on the worker via the MSG_CONTEXT
     * that changeSize posts, and nothing is posted if the thread is not started.
     */
    public void setFilter(EGLContext eglContext, int width, int height, int mTextureId) {
        this.eglContext = eglContext;
        this.mTextureId = mTextureId;

        this.changeSize(width, height);
    }

    /**
     * Runs on the worker via MSG_CHANGE_FILTER so the GL context is current; it replaces the
     * filter with an HSBFilter at the current output size.
     */
    public void changeFilter(float value) {
        Log.d(TAG, "changeFilter: -----");
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        mFilter = new HSBFilter(); // 亮度滤镜
        ((HSBFilter) mFilter).adjustBrigness(value); // 这里是 调节亮度
        mFilter.init();
        mFilter.onOutputSizeChanged(mWidth, mHeight);
    }

    public void handlerChangeFilter(float value) {
        // The float is boxed into msg.obj and unboxed as a Float in handleMessage.
        encodeHandler.obtainMessage(MSG_CHANGE_FILTER, value).sendToTarget();

    }

    /**
     * 在共享的 eglContext 上创建离屏绘制环境和默认滤镜
     */
    public void setEglContext(EGLContext eglContext, int preview_width, int preview_height) {
        // Runs on the worker via MSG_CONTEXT and tears down the filter, surface, core and buffer
        // before rebuilding, so repeated size changes do not stack resources; a null context
        // returns and keeps the old ones.
        Log.d(TAG, "setEglContext: " + preview_width + " , " + preview_height + " , eglContext = " + eglContext);
        if (eglContext == null) {
            Log.e(TAG, "setEglContext: eglContext = null");
            return;
        }

        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        if (offscreenSurface != null) {
            offscreenSurface.releaseEglSurface();
            offscreenSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }

        if (mIntBuffer != null) {
            mIntBuffer.clear();
            mIntBuffer = null;
        }


        this.mWidth = preview_width;
        this.mHeight = preview_height;
        // 创建 绘制的线程的 环境  ， 因为 要离线绘制
        try {
            // Sharing eglContext lets this thread sample mTextureId created by the renderer.
            mEglCore = new EglCore(eglContext, 1);
            // 创建一个离屏的 EGLSurface
            offscreenSurface = new OffscreenSurface(mEglCore, mWidth, mHeight);
            // 切换
            offscreenSurface.makeCurrent();

            mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);
            mFilter = new GPUImageFilter();
            mFilter.adjustBrigness(1.0f); // 这里是 调节亮度

            mFilter.init();
            // 这里要 初始化这两个属性 ，要不然绘制的时候 会是空的
            mFilter.onOutputSizeChanged(mWidth, mHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A zero argument keeps the previous default, so changeSize(0, 1920) with defaultWidth 1080
     * posts 302x537.
     */
    private void changeSize(int width, int height) {

        if (width != 0) {
            defaultWidth = width;
        }
        if (height != 0) {
            defaultHeight = height;
        }

        width = (int) (defaultWidth * frameScale);
        height = (int) (defaultHeight * frameScale);

        // Before startPreview the handler is null and only the defaults are updated.
        if (encodeHandler != null) {
            encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_CONTEXT, width, height));
        }
    }

    /**
     * Runs on the worker for each MSG_FRAMEPREVIEW and draws only while tracking with a filter
     * built. Listeners run on this thread in a fixed order: face, gestures, track, pose, objects;
     * each must finish with the buffer before returning.
     */
    public void onDraw() {
        try {
            if (isTracking) {
                if (mFilter == null) {
                    return;
                }
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                mFilter.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);
                if (mIntBuffer == null) {
                    mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);
                }
                mIntBuffer.position(0);
                // 这里  记录当前的时间戳
                pixelTime = System.nanoTime();
                // Reads the frame just drawn back synchronously; GL rows start at the bottom-left.
                GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                // 进行真实的传递
                if (onFaceDetectListener != null && mIntBuffer != null) {
                    // Rewound before each callback because the previous listener may have moved
                    // the position.
                    mIntBuffer.position(0);
                    onFaceDetectListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    // Checked after the callback under the setters' lock, so a listener set to
                    // null still sees this frame before being dropped.
                    synchronized (this) {
                        if (isStopFaceDetectListener) {
                            onFaceDetectListener = null;
                        }
                    }
                }

                if (onGesturesListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    onGesturesListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    synchronized (this) {
                        if (isStopGesturesListener) {
                            onGesturesListener = null;
                        }
                    }
                }

                if (onObjectTrackListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    onObjectTrackListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    synchronized (this) {
                        if (isStopObjectTrackListener) {
                            onObjectTrackListener = null;
                        }
                    }
                }

                if (onSimplePoseListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    onSimplePoseListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    synchronized (this) {
                        if (isStopSimplePoseListener) {
                            onSimplePoseListener = null;
                        }
                    }
                }

                if (onObjectsListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    onObjectsListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    synchronized (this) {
                        if (isStopObjectsListener) {
                            onObjectsListener = null;
                        }
                    }
                }

                // Swapped only after the readback, so the pixels come from the frame just drawn.
                offscreenSurface.swapBuffers();

            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callable from any thread; frames are dropped until the worker is ready, and each call queues
     * one draw with no merging.
     */
    public void framePreview() {
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }

        if (encodeHandler == null) {
            return;
        }

        this.encodeHandler.sendEmptyMessage(MSG_FRAMEPREVIEW);
    }

    /**
     * Acts only while tracking; it re-reads the camera rotation and rewrites the texture
     * coordinates.
     */
    public void switchCamera() {
        if (isTracking) {
            currentRotation = CameraUtils.getInstance().getCameraRotation();
            setRotation();
            changeDegrees(currentDegrees);
        }
    }

    public void startTracking() {
        Log.d(TAG, "startTracking: " + CameraUtils.getInstance().isFrontCamera());
        // The coordinates are set before isTracking turns on, so the first drawn frame already has
        // the new rotation.
        currentRotation = CameraUtils.getInstance().getCameraRotation();
        setRotation();
        changeDegrees(currentDegrees);
        isTracking = true;
    }

    /**
     * The new flag selects the flip used by setRotation.
     */
    public void setFrontCamera(boolean isFrontCamera) {
        this.isFrontCamera = isFrontCamera;
        switchCamera();
    }

    public void changeDegrees(int degrees) {
        // This value is what getCurrentDegrees returns; unknown values fall through to the 0 case.
        currentDegrees = degrees;

        // 前置和后置摄像头对应的旋转方向（目前未使用）
        Rotation frontRotation;
        Rotation backRotation;
        switch (currentDegrees) {
            case 90:
                frontRotation = Rotation.ROTATION_180;
                backRotation = Rotation.NORMAL;
                break;
            case 180:
                frontRotation = Rotation.ROTATION_90;
                backRotation = Rotation.ROTATION_270;
                break;
            case 270:
                frontRotation = Rotation.NORMAL;
                backRotation = Rotation.ROTATION_180;
                break;
            case 0:
            default:
                frontRotation = Rotation.ROTATION_270;
                backRotation = Rotation.ROTATION_90;
                break;
        }
        Log.d(TAG, "changeDegrees: isFrontCamera = " + isFrontCamera + " , currentDegrees = " + currentDegrees);
    }

    /**
     * Shooting model 3 uses fixed coordinates. Otherwise currentRotation maps to a Rotation, with
     * unknown values giving 270 for the front camera and 90 for the back; the front camera flips
     * both axes and the back flips only horizontally. For example, the back camera at 0 gives
     * ROTATION_180 with a horizontal flip. The existing buffer is overwritten in place.
     */
    private void setRotation() {

        Log.d(TAG, "setRotation: ----------------------");

        if (Atom2Account.getInstance().userInfo.currentShootingModel == 3) {
            Log.d(TAG, "setRotation: isFrontCamera = " + isFrontCamera);
            if (isFrontCamera) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, true, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
            }
            return;
        }
        Rotation rotation;
        if (isFrontCamera) {
            switch (currentRotation) {
                case 0:
                    rotation = Rotation.NORMAL;
                    break;
                case 90:
                    rotation = Rotation.ROTATION_90;
                    break;
                case 180:
                    rotation = Rotation.ROTATION_180;
                    break;
                case 270:
                    rotation = Rotation.ROTATION_270;
                    break;
                default:
                    rotation = Rotation.ROTATION_270;
                    break;
            }
        } else {
            switch (currentRotation) {
                case 0:
                    rotation = Rotation.ROTATION_180;
                    break;
                case 90:
                    rotation = Rotation.ROTATION_90;
                    break;
                case 180:
                    rotation = Rotation.NORMAL;
                    break;
                case 270:
                    rotation = Rotation.ROTATION_270;
                    break;
                default:
                    rotation = Rotation.ROTATION_90;
                    break;
            }
        }

        if (isFrontCamera) {
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, true, true)).position(0);
        } else {
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, true, false)).position(0);
        }
    }

    /**
     * Allocates a new buffer on each call, sized from the array that matches the angle; unknown
     * angles fall back to NORMAL. It does nothing when the buffer is null.
     */
    public void changedRotation(int rationAngle, boolean flipHorizontal, boolean flipVertical) {
        if (mGLTextureBuffer == null) {
            return;
        }
        switch (rationAngle) {
            case 0:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(
                        TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;
            case 90:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(
                        TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipHorizontal, flipVertical));
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(
                        TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipHorizontal, flipVertical));
                break;
            case 270:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(
                        TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipHorizontal, flipVertical));
                break;
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(
                        TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;

        }
        // put left the position at the end; rewinding it lets GL read from the first coordinate.
        mGLTextureBuffer.position(0);
    }

    /**
     * True only when every listener slot is flagged stopped, which is also the state before any
     * listener is registered.
     */
    private boolean canStopThread() {
        return isStopFaceDetectListener &&
                isStopSimplePoseListener &&
                isStopGesturesListener &&
                isStopObjectTrackListener &&
                isStopObjectsListener;
    }

    /**
     * True while any listener field still holds an object, including a stopped listener that
     * onDraw has not yet cleared.
     */
    private boolean isChangePreviewThreadSize() {
        if (onFaceDetectListener != null) {
            return true;
        }
        if (this.onObjectTrackListener != null || onObjectsListener != null) {
            return true;
        }
        if (this.onGesturesListener != null) {
            return true;
        }

        if (onSimplePoseListener != null) {
            return true;
        }
        return false;
    }

    /**
     * Created inside run, so it binds to the worker's looper and every message is handled on that
     * thread.
     */
    public class EncoderHandler extends Handler {
        private WeakReference<ObjectDetectThread> ncnnThreadWeakReference;

        public EncoderHandler(ObjectDetectThread ncnnThread) {
            ncnnThreadWeakReference = new WeakReference<>(ncnnThread);
        }

        @Override
        public void handleMessage(Message msg) {
            ObjectDetectThread thread = ncnnThreadWeakReference.get();
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                case MSG_FRAMEPREVIEW:
                    // 预览帧回调
                    ObjectDetectThread.this.onDraw();
                    break;
                case MSG_STOPPREVIEW:
                    ObjectDetectThread.this.release();
                    break;
                case MSG_CONTEXT:    // 指定要显示的控件的大小
                    // arg1 and arg2 carry the scaled size computed in changeSize.
                    int lastWidth = msg.arg1;
                    int lastHeight = msg.arg2;
                    // 初始化 eglcontext
                    ObjectDetectThread.this.setEglContext(ObjectDetectThread.this.eglContext, lastWidth, lastHeight);
                    break;
                case MSG_QUIT:
                    // Quitting makes Looper.loop return in run, which then clears the handler and
                    // context.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                case MSG_CHANGE_FILTER: // 收到之后 需要 重新初始化 filter
                    float value = (Float) msg.obj;
                    ObjectDetectThread.this.changeFilter(value);
                    break;
            }
        }
    }

    public OnObjectsListener getOnObjectsListener() {
        return onObjectsListener;
    }

    /**
     * Same semantics as setOnFaceDetectListener: null only flags the slot stopped.
     */
    public synchronized void setOnObjectsListener(OnObjectsListener onObjectsListener) {
        if (onObjectsListener == null) {
            isStopObjectsListener = true;
        } else {
            this.onObjectsListener = onObjectsListener;
            isStopObjectsListener = false;
        }
    }

    public synchronized void setOnSimplePoseListener(OnSimplePoseListener onSimplePoseListener) {
        if (onSimplePoseListener == null) {
            isStopSimplePoseListener = true;
        } else {
            this.onSimplePoseListener = onSimplePoseListener;
            isStopSimplePoseListener = false;
        }
    }

    public synchronized void setOnGesturesListener(OnGesturesListener onGesturesListener) {
        if (onGesturesListener == null) {
            isStopGesturesListener = true;
        } else {
            this.onGesturesListener = onGesturesListener;
            isStopGesturesListener = false;
        }
    }

    public synchronized void setOnObjectTrackListener(OnObjectTrackListener onObjectTrackListener) {
        if (onObjectTrackListener == null) {
            isStopObjectTrackListener = true;
        } else {
            this.onObjectTrackListener = onObjectTrackListener;
            isStopObjectTrackListener = false;
        }
    }

    public void setDefaultWidth(int defaultWidth) {
        // Takes effect at the next changeSize call with a zero width.
        this.defaultWidth = defaultWidth;
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public int getCurrentDegrees() {
        return currentDegrees;
    }

    /**
     * Enables drawing without recomputing the texture coordinates, unlike startTracking.
     */
    public void initTracker() {
        isTracking = true;
    }

    /**
     * Reports whether an object-track listener is held, not the isTracking field that gates
     * drawing.
     */
    public boolean isTracking() {
        return onObjectTrackListener != null;
    }

    public void stopTracking() {
        isTracking = false;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    public boolean isRunning() {
        // Read without mReadyFence, so it may lag a concurrent start or stop.
        return mRunning;
    }
}
