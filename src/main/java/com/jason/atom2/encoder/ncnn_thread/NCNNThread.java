/*
 * Runs a single looper thread that shares another EGL context, draws a camera texture through a
 * filter into an offscreen surface, and reads the pixels back with glReadPixels into one IntBuffer
 * that it passes in turn to whichever of five pixel listeners are registered. startPreview starts
 * the thread and waits until its handler exists. setFilter then posts MSG_CONTEXT so the EGL core,
 * surface, readback buffer and filter are built on that thread. After that, each framePreview
 * queues one onDraw, which does nothing until tracking is switched on. stopPreview goes through
 * MSG_STOPPREVIEW to release and then MSG_QUIT, but only once every listener has been
 * unregistered. The rotation methods rewrite the shared texture-coordinate buffer that onDraw
 * samples with.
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
import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Work is split across two threads: callers use the setters, startPreview, framePreview and
 * stopPreview, while onDraw, setEglContext, changeFilter and release run on the "TextureEncoder"
 * looper thread, where the offscreen surface is current.
 */
public class NCNNThread implements Runnable {
    private static final String TAG = "NCNNThread";

    /**
     * The field is volatile so the double-checked locking in getInstance never hands another
     * thread a partly constructed instance.
     */
    private static volatile NCNNThread ncnnThread;

    private int srcWidth, srcHeight;
    private int defaultWidth, defaultHeight;

    /**
     * When any listener is registered, the offscreen surface and readback use this fixed 352x288
     * size instead of the scaled default size.
     */
    public static final int CNN_WIDTH = 352;
    public static final int CNN_HEIGHT = 288;
    /**
     * Default frameScale when no listener is registered; for example, a 1080x1920 default gives
     * (int)(1080*0.08)=86 by (int)(1920*0.08)=153.
     */
    public static final float SCALE_P = 0.08F;

    /**
     * Written by setFilter on the caller's thread and read when MSG_CONTEXT is handled, so the
     * most recent setFilter call decides which context gets shared; it is cleared when the looper
     * exits.
     */
    private EGLContext eglContext;
    /**
     * mTextureId is sampled on every draw; mWidth and mHeight are both the offscreen surface size
     * and the glReadPixels region.
     */
    private int mTextureId, mWidth, mHeight;
    private OffscreenSurface offscreenSurface;
    private EncoderHandler encodeHandler;
    private EglCore mEglCore;
    private GPUImageFilter mFilter;
    /**
     * Reused for every frame and handed to every listener, so a listener that keeps the buffer
     * past its callback will see it overwritten by the next frame.
     */
    private IntBuffer mIntBuffer;
    /**
     * The lock that guards mReady and the handoff of encodeHandler between startPreview and run.
     */
    private final Object mReadyFence = new Object();
    private boolean mReady;
    private boolean mRunning;

    private Bitmap mBitmap;
    private ByteBuffer mByteBuffer;
    private GestureRecognition mGestureRecognition;

    /**
     * Each listener has a stop flag. Setting the flag only asks for removal, and onDraw clears the
     * reference after its next delivery. The flags start as true so that canStopThread allows a
     * stop before anything registers.
     */
    private OnFaceDetectListener onFaceDetectListener;
    private boolean isStopFaceDetectListener = true;

    private OnObjectsListener onObjectsListener;
    private boolean isStopObjectsListener = true;

    private OnObjectTrackListener onObjectTrackListener;
    private boolean isStopObjectTrackListener = true;

    private OnSimplePoseListener onSimplePoseListener;
    private boolean isStopSimplePoseListener = true;

    private OnGesturesListener onGesturesListener;
    private boolean isStopGesturesListener = true;

    /**
     * Stops stopPreview from posting a second stop; startPreview resets it.
     */
    private boolean isStop = false;

    public static NCNNThread getInstance() {
        if (ncnnThread == null) {
            synchronized (NCNNThread.class) {
                if (ncnnThread == null) {
                    ncnnThread = new NCNNThread();
                }
            }
        }
        return ncnnThread;
    }

    /**
     * Passing null does not clear the field; it only sets the stop flag. The method is
     * synchronized on this, the same lock onDraw takes before it tests the flag and drops the
     * reference.
     */
    public synchronized void setOnFaceDetectListener(OnFaceDetectListener onFaceDetectListener) {
        Log.d(TAG, "setOnFaceDetectListener: listener = " + onFaceDetectListener);
        if (onFaceDetectListener == null) {
            isStopFaceDetectListener = true;
        } else {
            this.onFaceDetectListener = onFaceDetectListener;
            isStopFaceDetectListener = false;
        }
    }

    /**
     * True only when all five stop flags are set, which means every listener was either never
     * registered or has been unregistered.
     */
    private boolean canStopThread() {
        return this.isStopFaceDetectListener && this.isStopSimplePoseListener
                && this.isStopGesturesListener && this.isStopObjectTrackListener && this.isStopObjectsListener;
    }

    /**
     * The five interfaces share one callback; the buffer's position is reset to 0 before each
     * call, and the width and height are the readback size.
     */
    public interface OnFaceDetectListener {
        void onPixelReader(IntBuffer intBuffer, int mWidth, int mHeight);
    }

    public interface OnObjectsListener {
        void onPixelReader(IntBuffer intBuffer, int mWidth, int mHeight);
    }

    public interface OnObjectTrackListener {
        void onPixelReader(IntBuffer intBuffer, int mWidth, int mHeight);
    }

    public interface OnSimplePoseListener {
        void onPixelReader(IntBuffer intBuffer, int mWidth, int mHeight);
    }

    public interface OnGesturesListener {
        void onPixelReader(IntBuffer intBuffer, int mWidth, int mHeight);
    }

    /**
     * Codes sent to EncoderHandler; its switch acts on FRAMEPREVIEW, STOPPREVIEW, QUIT, CONTEXT
     * and CHANGE_FILTER.
     */
    private static final int MSG_INITFILTER = 0;

    private static final int MSG_FRAMEPREVIEW = 1;
    private static final int MSG_STOPPREVIEW = 2;
    private static final int MSG_CONTEXT = 3;
    private static final int MSG_TEXTUREID = 4;
    private static final int MSG_LISTENER = 5;
    private static final int MSG_QUIT = 8;
    private static final int MSG_CHANGE_FILTER = 9;

    /**
     * Camera rotation read from CameraUtils in startTracking and switchCamera; setRotation
     * switches on it.
     */
    private int currentRotation;
    /**
     * Set only through setFrontCamera and read by changeDegrees; setRotation and the constructor
     * ask CameraUtils instead.
     */
    private boolean isFrontCamera;

    @Override
    public void run() {
        // Looper.prepare must come before the Handler is created, because a Handler binds to the
        // current thread's looper.
        Looper.prepare();
        // The handler is published and mReady set under the fence before notify, so the waiting
        // startPreview sees both together.
        synchronized (mReadyFence) {
            encodeHandler = new EncoderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }
        // Blocks here, handling messages, until MSG_QUIT calls quit.
        Looper.loop();
        Log.w(TAG, "Encoder thread exiting");
        // Resetting these lets a later startPreview launch a fresh thread; because eglContext is
        // cleared, setFilter must be called again.
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            encodeHandler = null;
            eglContext = null;
        }
    }

    /**
     * Blocks the caller until the new thread's handler exists; a call while the thread is already
     * running returns at once and does not reset isStop.
     */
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
            // The flag is tested under the lock, so a notify sent before the wait is not missed;
            // interrupts are ignored and the wait continues.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
            Log.d(TAG, "Encoder: startPreview() end...");
        }
        isStop = false;
    }

    /**
     * Returns without doing anything when a stop is already under way, when the thread was never
     * started, or when any listener is still registered.
     */
    public void stopPreview() {
        if (isStop) return;
        if (encodeHandler == null) return;
        if (!canStopThread()) {
            return;
        }
        isStop = true;
        // Turning tracking off makes any onDraw that still runs skip drawing; removing the pending
        // messages drops queued frames and context rebuilds so the stop is handled next.
        isTracking = false;
        encodeHandler.removeCallbacksAndMessages(null);
        encodeHandler.sendEmptyMessage(MSG_STOPPREVIEW);
    }

    /**
     * Runs on the GL thread through MSG_STOPPREVIEW. It tears down only when filter, surface and
     * EGL core all exist. MSG_QUIT is posted in every case, so the looper exits after any GL
     * objects are freed.
     */
    public void release() {
        Log.d(TAG, "release: ----");
        if (offscreenSurface != null && mFilter != null && mEglCore != null) {
            // The filter's GL objects are deleted first, while the surface made current in
            // setEglContext still is; the surface is released next and the EGL core last.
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
        }
        // release runs on the looper thread, so encodeHandler is still set here; the posted quit
        // ends Looper.loop in run.
        encodeHandler.sendEmptyMessage(MSG_QUIT);
    }

    /**
     * A zero width or height keeps the previous default, but srcWidth and srcHeight always follow
     * h. For example, h=1080 gives srcWidth=(int)(1.222*1080)=1319. The resulting size is sent in
     * arg1 and arg2 of MSG_CONTEXT and is dropped if the thread has not started.
     */
    private void changeSize(int w, int h) {
        if (w != 0) {
            defaultWidth = w;
        }

        if (h != 0) {
            defaultHeight = h;
        }

        // The constant is rounded half-up to three places (1.222) before the multiply, and the
        // cast truncates the result.
        srcWidth = (int) (new BigDecimal(1.2222222089767456).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * h);
        srcHeight = h;
        int width = (int) (defaultWidth * frameScale);
        int height = (int) (defaultHeight * frameScale);

        // Checked at the time of the call, so a listener registered afterwards does not resize the
        // surface until changeSize runs again.
        if (isChangePreviewThreadSize()) {
            width = CNN_WIDTH;
            height = CNN_HEIGHT;
        }

        if (encodeHandler != null) {
            encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_CONTEXT, width, height));
        }
    }

    // 默认的顶点坐标和纹理坐标
    private FloatBuffer mGLCubeBuffer;
    /**
     * Texture coordinates read by onDraw. changeDegrees and setRotation overwrite it in place,
     * while changedRotation replaces it with a new buffer.
     */
    private FloatBuffer mGLTextureBuffer;
    /**
     * Both fields are null at this point, so both allocations always run. The texture coordinates
     * depend on CameraUtils' current camera: front uses ROTATION_270 with flags (false, true),
     * back uses ROTATION_90 with flags (true, false).
     */
    public NCNNThread() {
        if (mGLCubeBuffer == null) {
            // A direct buffer in native byte order, 4 bytes per float, as GLES vertex attribute
            // arrays expect.
            mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) mGLCubeBuffer.put(OpenGLUtils.CUBE)).position(0);
        }
        if (mGLTextureBuffer == null) {
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) mGLTextureBuffer).position(0);
            if (CameraUtils.getInstance().isFrontCamera()) {
                ((Buffer) mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, false, true))).position(0);
            } else {
                ((Buffer) mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false))).position(0);
            }
        }
        frameScale = SCALE_P;
    }

    /**
     * Only stores the context and texture; the GL work happens when the looper thread handles
     * MSG_CONTEXT, so startPreview has to have run first.
     */
    public void setFilter(EGLContext eglContext, int width, int height, int textureId) {
        this.eglContext = eglContext;
        this.mTextureId = textureId;
        changeSize(width, height);
    }

    /**
     * Applied to the default size only when no listener is registered.
     */
    private float frameScale;
    /**
     * Must run on the looper thread, where the surface is current. It swaps in an HSBFilter at the
     * given brightness, sized to the current surface.
     */
    public void changeFilter(float brightness) {
        Log.d(TAG, "changeFilter: -----");
        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }
        mFilter = new HSBFilter();
        ((HSBFilter) mFilter).adjustBrigness(brightness);
        mFilter.init();
        mFilter.onOutputSizeChanged(mWidth, mHeight);
    }

    /**
     * The float is boxed into msg.obj and unboxed by the handler; encodeHandler must already
     * exist, so call this after startPreview.
     */
    public void handlerChangeFilter(float brightness) {
        encodeHandler.obtainMessage(MSG_CHANGE_FILTER, brightness).sendToTarget();
    }

    /**
     * A null context returns and keeps the old objects. Otherwise everything is torn down and
     * rebuilt at the new size, and the filter becomes a plain GPUImageFilter at brightness 1.0, so
     * a resize discards any HSBFilter set by changeFilter.
     */
    public void setEglContext(EGLContext eglContext, int width, int height) {
        Log.d(TAG, "setEglContext: " + width + " , " + height + " , eglContext = " + eglContext);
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
        this.mWidth = width;
        this.mHeight = height;
        // If a step throws, the objects built before it stay set and later ones stay null; onDraw
        // skips drawing while mFilter is null.
        try {
            // Built on the shared context so that textures created there, such as mTextureId, can
            // be sampled on this thread.
            mEglCore = new EglCore(eglContext, 1);
            offscreenSurface = new OffscreenSurface(mEglCore, mWidth, mHeight);
            // Binds the context to this thread; every later GL call on the looper relies on it.
            offscreenSurface.makeCurrent();

            // Holds mWidth*mHeight*4 ints, e.g. 352*288*4 = 405,504; GL_RGBA with GL_UNSIGNED_BYTE
            // fills one int per pixel.
            mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);

            mFilter = new GPUImageFilter();
            mFilter.adjustBrigness(1.0f);
            mFilter.init();
            mFilter.onOutputSizeChanged(mWidth, mHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Timestamp in nanoseconds taken just before each glReadPixels.
     */
    long pixelTime;

    /**
     * Unlike startTracking, this turns drawing on without recomputing the texture rotation.
     */
    public void initTracker() {
        isTracking = true;
    }

    /**
     * Handles one MSG_FRAMEPREVIEW: draws, reads the pixels back, delivers them to listeners in a
     * fixed order (face, gestures, object track, pose, objects) and swaps. A RuntimeException from
     * any step is printed so that one bad frame does not end the looper.
     */
    public void onDraw() {
        try {
            if (isTracking && mFilter != null) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                // The crop scale is only adjusted while a listener is registered.
                if (isChangePreviewThreadSize()) {
                    float scaleP = 0.0f;
                    // scaleP is the difference between srcWidth and defaultWidth divided by the
                    // larger of the two. For example, 1319 and 1080 give 239/1319 = 0.1812, which
                    // rounds to 0.181, so the x scale becomes 0.819.
                    if (srcWidth >= defaultWidth) {
                        scaleP = (srcWidth - defaultWidth) * 1.0f / srcWidth;
                        scaleP = new BigDecimal(scaleP).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                    } else {
                        scaleP = (defaultWidth - srcWidth) * 1.0f / defaultWidth;
                        scaleP = new BigDecimal(scaleP).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                    }

                    // Angles other than 0, 90, 180 and 270 leave the scale matrix as it was set on
                    // an earlier frame.
                    switch (currentDegrees) {
                        case 90:
                        case 270:
                            float scaleP1 = 0.0f, scaleP2 = 0.0f;
                            // For defaultWidth=1080 and defaultHeight=1920: scaleW = 1319.76,
                            // which is below 1920, so scaleP2 = (1080 - 1319.76*1080/1920)/1080 =
                            // 0.313 and the matrix is (1.0, 0.687, 1.0).
                            float scaleW = new BigDecimal(1.2222222089767456).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * defaultWidth;
                            if (scaleW >= defaultHeight) {
                                scaleP1 = (scaleW - defaultHeight) / scaleW;
                                scaleP1 = new BigDecimal(scaleP1).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                            } else {
                                scaleP2 = (defaultWidth - scaleW * defaultWidth / defaultHeight) / defaultWidth;
                                scaleP2 = new BigDecimal(scaleP2).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                            }
                            mFilter.setScaleMatrix(1.0f - scaleP1, 1.0f - scaleP2, 1.0f);
                            break;
                        // At 0 and 180 degrees only the x axis is cropped, by scaleP.
                        case 0:
                        case 180:
                            mFilter.setScaleMatrix(1.0f - scaleP, 1.0f, 1.0f);
                            break;
                    }
                }
                // Draws the camera texture into the offscreen surface that setEglContext made
                // current.
                mFilter.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);

                // Recreated if release cleared it, so the read below always has a target.
                if (mIntBuffer == null) {
                    mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);
                }

                // glReadPixels writes from the buffer's current position, so it must start at 0.
                mIntBuffer.position(0);
                pixelTime = System.nanoTime();
                GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                // The listener gets the frame synchronously on this thread. The stop flag is
                // tested after the call, under the setter's lock, so an unregistered listener
                // receives at most one more frame before its reference is dropped.
                if (onFaceDetectListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    onFaceDetectListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    synchronized (this) {
                        if (isStopFaceDetectListener) {
                            onFaceDetectListener = null;
                        }
                    }
                }
                // Same deliver-then-drop pattern; the buffer is rewound because the previous
                // listener may have moved its position.
                if (onGesturesListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    onGesturesListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    synchronized (this) {
                        if (isStopGesturesListener) {
                            onGesturesListener = null;
                        }
                    }
                }
                // Same pattern for the object-track listener.
                if (onObjectTrackListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    onObjectTrackListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    synchronized (this) {
                        if (isStopObjectTrackListener) {
                            onObjectTrackListener = null;
                        }
                    }
                }
                // Same pattern for the pose listener.
                if (onSimplePoseListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    onSimplePoseListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    synchronized (this) {
                        if (isStopSimplePoseListener) {
                            onSimplePoseListener = null;
                        }
                    }
                }
                // Same pattern for the objects listener, which is always called last.
                if (onObjectsListener != null && mIntBuffer != null) {
                    mIntBuffer.position(0);
                    onObjectsListener.onPixelReader(mIntBuffer, mWidth, mHeight);
                    synchronized (this) {
                        if (isStopObjectsListener) {
                            onObjectsListener = null;
                        }
                    }
                }
                // The swap happens only after every listener has returned, so a slow listener
                // holds up the next queued frame.
                offscreenSurface.swapBuffers();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * True while any listener reference is non-null, including one that has been unregistered but
     * not yet dropped by onDraw. It chooses the 352x288 size, turns on the crop scaling and lets
     * changeDegrees rewrite the coordinates.
     */
    private boolean isChangePreviewThreadSize() {
        if (onFaceDetectListener != null || onObjectTrackListener != null || onObjectsListener != null ||
                onGesturesListener != null || onSimplePoseListener != null) {
            return true;
        }
        return false;
    }

    /**
     * Called once per camera frame; each call queues one onDraw, and frames are dropped until the
     * looper thread is ready.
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
        encodeHandler.sendEmptyMessage(MSG_FRAMEPREVIEW);
    }

    /**
     * Gates onDraw. startTracking and initTracker set it; stopTracking and stopPreview clear it.
     */
    private boolean isTracking = false;

    /**
     * Does nothing unless tracking is on. setRotation writes the coordinates, then changeDegrees
     * overwrites them if a listener is registered.
     */
    public void switchCamera() {
        if (isTracking) {
            currentRotation = CameraUtils.getInstance().getCameraRotation();
            setRotation();
            changeDegrees(currentDegrees);
        }
    }

    /**
     * Order matters: the rotation is read, setRotation and then changeDegrees write the
     * coordinates, and drawing is enabled only after that.
     */
    public void startTracking() {
        Log.d(TAG, "startTracking: " + CameraUtils.getInstance().isFrontCamera());
        currentRotation = CameraUtils.getInstance().getCameraRotation();
        setRotation();
        changeDegrees(currentDegrees);
        isTracking = true;
    }

    public void stopTracking() {
        isTracking = false;
    }

    /**
     * changeDegrees uses this stored flag, while setRotation asks CameraUtils which camera is
     * active.
     */
    public void setFrontCamera(boolean isFrontCamera) {
        this.isFrontCamera = isFrontCamera;
        switchCamera();
    }

    /**
     * The angle last passed to changeDegrees; onDraw uses it to choose the crop axes.
     */
    private int currentDegrees = 0;
    public int getCurrentDegrees() {
        return currentDegrees;
    }

    /**
     * Maps the angle to two rotations: the front camera uses the first with flags (true, true) and
     * the back camera the second with (true, false). For example, at 90 the front gets
     * ROTATION_180 and the back gets NORMAL. Unknown angles behave like 0, and without a listener
     * only the angle is recorded.
     */
    public void changeDegrees(int currentDegrees) {
        this.currentDegrees = currentDegrees;
        Rotation mRotation1;
        Rotation mRotation2;
        switch (this.currentDegrees) {
            case 0:
                mRotation1 = Rotation.ROTATION_270;
                mRotation2 = Rotation.ROTATION_90;
                break;
            case 90:
                mRotation1 = Rotation.ROTATION_180;
                mRotation2 = Rotation.NORMAL;
                break;
            case 180:
                mRotation1 = Rotation.ROTATION_90;
                mRotation2 = Rotation.ROTATION_270;
                break;
            case 270:
                mRotation1 = Rotation.NORMAL;
                mRotation2 = Rotation.ROTATION_180;
                break;
            default:
                mRotation1 = Rotation.ROTATION_270;
                mRotation2 = Rotation.ROTATION_90;
                break;
        }

        Log.d(TAG, "changeDegrees: isFrontCamera = " + this.isFrontCamera + " , currentDegrees = " + this.currentDegrees);

        if (isChangePreviewThreadSize()) {
            if (isFrontCamera) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(mRotation1, true, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(mRotation2, true, false)).position(0);
            }
        }
    }

    /**
     * Shooting model 3 ignores currentRotation and uses ROTATION_270 for front or ROTATION_90 for
     * back. Otherwise the rotation comes from the table below; for example, 0 with the back camera
     * gives ROTATION_180 with flags (true, false).
     */
    private void setRotation() {
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 3) {
            if (CameraUtils.getInstance().isFrontCamera()) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, true, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, true, false)).position(0);
            }
        } else {
            boolean isFront = CameraUtils.getInstance().isFrontCamera();
            Rotation mRotation = null;
            switch (currentRotation) {
                case 0:
                    if (isFront) {
                        mRotation = Rotation.NORMAL;
                    } else {
                        mRotation = Rotation.ROTATION_180;
                    }
                    break;
                case 90:
                    mRotation = Rotation.ROTATION_90;
                    break;
                case 180:
                    if (isFront) {
                        mRotation = Rotation.ROTATION_180;
                    } else {
                        mRotation = Rotation.NORMAL;
                    }
                    break;
                case 270:
                    if (isFront) {
                        mRotation = Rotation.ROTATION_270;
                    } else {
                        mRotation = Rotation.ROTATION_270;
                    }
                    break;
                // Angles outside 0, 90, 180 and 270 fall back to ROTATION_270 for front and
                // ROTATION_90 for back.
                default:
                    if (isFront) {
                        mRotation = Rotation.ROTATION_270;
                    } else {
                        mRotation = Rotation.ROTATION_90;
                    }
                    break;
            }

            if (isFront) {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(mRotation, true, true)).position(0);
            } else {
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(mRotation, true, false)).position(0);
            }
        }
    }

    /**
     * Unlike the other rotation methods, this one allocates a new direct buffer sized from the
     * matching table and replaces the field; an unknown degree is treated as 0, and a null buffer
     * makes it return at once.
     */
    public void changedRotation(int degree, boolean flipHorizontal, boolean flipVertical) {
        if (mGLTextureBuffer == null) {
            return;
        }
        switch (degree) {
            case 0:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;
            case 90:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipHorizontal, flipVertical));
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipHorizontal, flipVertical));
                break;
            case 270:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipHorizontal, flipVertical));
                break;
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;
        }
        ((Buffer) mGLTextureBuffer).position(0);
    }

    /**
     * Same rule as setOnFaceDetectListener: null only sets the stop flag, and onDraw drops the
     * reference after its next delivery. The gesture, object-track and objects setters below work
     * the same way.
     */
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

    public synchronized void setOnObjectsListener(OnObjectsListener onObjectsListener) {
        if (onObjectsListener == null) {
            isStopObjectsListener = true;
        } else {
            this.onObjectsListener = onObjectsListener;
            isStopObjectsListener = false;
        }
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Does not rebuild the surface; onDraw's crop reads the new value on the next frame, but the
     * surface size changes only on the next changeSize.
     */
    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
    }

    /**
     * Runs on the looper thread that created it, and every case calls back through
     * NCNNThread.this.
     */
    public class EncoderHandler extends Handler {

        private WeakReference<NCNNThread> ncnnThreadWeakReference;

        public EncoderHandler(NCNNThread ncnnThread) {
            this.ncnnThreadWeakReference = new WeakReference<NCNNThread>(ncnnThread);
        }

        /**
         * MSG_CONTEXT carries width and height in arg1 and arg2 and reads eglContext when the
         * message is handled. MSG_CHANGE_FILTER carries a boxed Float. MSG_QUIT's quit discards
         * any messages still pending. Other codes are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            NCNNThread encoderThread = ncnnThreadWeakReference.get();
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                case MSG_FRAMEPREVIEW:
                    NCNNThread.this.onDraw();
                    break;
                case MSG_STOPPREVIEW:
                    NCNNThread.this.release();
                    break;
                case MSG_QUIT:
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                case MSG_CONTEXT:
                    int w = msg.arg1;
                    int h = msg.arg2;
                    NCNNThread.this.setEglContext(NCNNThread.this.eglContext, w, h);
                    break;
                case MSG_CHANGE_FILTER:
                    float brightness = (Float) msg.obj;
                    changeFilter(brightness);
                    break;
            }
        }
    }
}
