/*
 * Draws frames that a producer writes into a SurfaceTexture-backed Surface onto a window surface,
 * passing them through a GPU filter. The constructor builds two EGL cores that share one context.
 * One core holds an offscreen surface where the texture is sampled; the other wraps the Surface it
 * is given. Per frame, onFrameAvailable sets a flag that awaitImg waits for before latching the
 * frame into the texture. onDraw then drains queued GL tasks and draws with the filter, and the
 * caller sets the presentation time and swaps the window surface.
 */
package com.jason.atom2.squeeze.codec;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.jason.atom2.encoder.EglCore;
import com.jason.atom2.encoder.OffscreenSurface;
import com.jason.atom2.encoder.WindowSurface;
import com.jason.atom2.filter.GPUImageFilter;
import com.jason.atom2.filter.GPUImageFilterGroup;
import com.jason.atom2.filter.OpenGLUtils;
import com.jason.atom2.filter.Rotation;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EglCodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "ECOS";
    /**
     * GL work queued from any thread and run at the start of the next onDraw; every access
     * synchronizes on the queue itself.
     */
    private final Queue<Runnable> mRunOnDraw;
    private EglCore eglCore;
    private EglCore eglCoreEncode;
    private OffscreenSurface mEGLSurface;
    private WindowSurface mEncodeEGLSurface;
    private SurfaceTexture mSurfacetexture;
    private Object mFrameSyncObject = new Object();     // guards mFrameAvailable
    private Surface mOutputSurface;
    private int textureId;
    private GPUImageFilter mFilter;

    protected FloatBuffer mGLCubeBuffer;
    protected FloatBuffer mGLTextureBuffer;

    private List<GPUImageFilterGroup> filterGroups;
    private int mWidth;
    private int mHeight;
    private IntBuffer mIntBuffer;
    /**
     * Set by onFrameAvailable and cleared by awaitImg, always while holding mFrameSyncObject.
     */
    private boolean mFrameAvailable;

    public EglCodecOutputSurface(EGLContext context, Surface surface, int width, int height, Rotation rotation) {
        mWidth = width;
        mHeight = height;
        Log.d(TAG, "EglCodecOutputSurface: " + mWidth + " , " + mHeight + " , rotation = " + rotation);
        mRunOnDraw = new LinkedList<>();
        // eglSetup must come first because it creates mEGLSurface. setup must follow makeCurrent
        // because creating the texture and initialising the filter issue GL calls, which need a
        // current context.
        eglSetup(context, surface);
        mEGLSurface.makeCurrent();
        setup();
        mGLCubeBuffer = OpenGLUtils.getCubeBuffer();
        // A null rotation falls back to Rotation.NORMAL.
        if (rotation != null) {
            mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(rotation);
        } else {
            mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(Rotation.NORMAL);
        }
        filterGroups = new ArrayList<>();
    }

    /**
     * With a null context a standalone core is made; otherwise it shares the given one. The
     * window-surface core is created from eglCore's context, so the texture created later in setup
     * is usable from either core.
     */
    public void eglSetup(EGLContext context, Surface surface) {
        if (context == null) {
            eglCore = new EglCore();
        } else {
            eglCore = new EglCore(context, 1);
        }

        mEGLSurface = new OffscreenSurface(eglCore, mWidth, mHeight);

        eglCoreEncode = new EglCore(eglCore.getEGLContext(), 1);
        mEncodeEGLSurface = new WindowSurface(eglCoreEncode, surface, false);
    }

    /**
     * The new texture coordinates and output size are not applied now, only when the next onDraw
     * drains the queue.
     */
    public void onModelChanged(final Rotation rotation) {
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                if (rotation != null) {
                    mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(rotation);
                } else {
                    mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(Rotation.NORMAL);
                }
                mFilter.onOutputSizeChanged(mWidth, mHeight);
            }
        });
    }

    /**
     * Frames written to mOutputSurface land in textureId, and the listener routes their arrival to
     * onFrameAvailable. The filter's output size is queued so it is applied on the first onDraw.
     */
    private void setup() {
        textureId = OpenGLUtils.createTextureObj();
        mSurfacetexture = new SurfaceTexture(textureId);
        mOutputSurface = new Surface(mSurfacetexture);
        mSurfacetexture.setOnFrameAvailableListener(this);
        mFilter = new GPUImageFilter();
        mFilter.init();
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mFilter.onOutputSizeChanged(mWidth, mHeight);
            }
        });
    }

    /**
     * The lock is held for the whole drain, so runOnDraw from another thread blocks until it ends.
     * A task that queues another task on this thread re-enters the lock, and the new task runs in
     * the same drain.
     */
    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    private void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    public void swapBuffers() {
        mEncodeEGLSurface.swapBuffers();
    }

    public void makeRenderSurfaceCurrent() {
        mEGLSurface.makeCurrent();
    }

    public void makeEncodeSurfaceCurrent() {
        mEncodeEGLSurface.makeCurrent();
    }

    /**
     * Blocks until a frame has arrived, consumes the flag, then latches the newest frame into
     * textureId. A GL context must be current on the calling thread for updateTexImage.
     */
    public void awaitImg() {
        synchronized (mFrameSyncObject) {
            while (!mFrameAvailable) {
                try {
                    // Any single 2500 ms wait that ends with no frame throws instead of looping
                    // again. The loop only re-checks after wakeups where the flag is already set.
                    mFrameSyncObject.wait(2500);
                    if (!mFrameAvailable) {
                        throw new RuntimeException("frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            // Cleared under the lock so the next onFrameAvailable does not see a stale flag and
            // throw.
            mFrameAvailable = false;
        }
        mSurfacetexture.updateTexImage();
    }

    /**
     * The time is in nanoseconds and applies to the frame sent by the following swapBuffers.
     */
    public void setTimesEglSurfaceTimestamp(long nsecs) {
        mEncodeEGLSurface.setPresentationTime(nsecs);
    }

    /**
     * An exception is logged and swallowed, so the caller carries on even if this frame was not
     * fully drawn.
     */
    public void onDraw() {
        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            runAll(mRunOnDraw);
            mFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
        } catch (Exception e) {
            Log.e(TAG, "codec surface draw exception");
            e.printStackTrace();
        }

    }

    //创建bitmap，并保存
    public void createdBitmap(int width, int height, IntBuffer pixelBuffer) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // array() requires an array-backed buffer, and wrapping it starts the copy at index 0
        // whatever pixelBuffer's position is. It must hold width*height ints, for example 921600
        // for 720x1280.
        bmp.copyPixelsFromBuffer(IntBuffer.wrap(pixelBuffer.array()));
        try {
            // The directory is not created here; if it is missing, FileOutputStream throws and the
            // error is only logged.
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/ExampleCam/yuvMedia/" + System.nanoTime() + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "takeLightPainting: saveImage Exception");
            e.printStackTrace();
        } finally {
            // The bitmap is recycled whether saving worked or not.
            bmp.recycle();
        }
    }

    /**
     * Each resource is freed in its own try, so one failure does not stop the rest. Surfaces go
     * before the cores that own them. The surfaces, filter and cores are nulled so a second call
     * skips them.
     */
    public void release() {
        try {
            if (mEGLSurface != null) {
                mEGLSurface.release();
                mEGLSurface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mEncodeEGLSurface != null) {
                mEncodeEGLSurface.release();
                mEncodeEGLSurface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mOutputSurface != null) {
                mOutputSurface.release();
                mOutputSurface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mSurfacetexture != null) {
                mSurfacetexture.release();
                mSurfacetexture = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (filterGroups != null && filterGroups.size() > 0) {
                for (GPUImageFilterGroup filterGroup : filterGroups) {
                    filterGroup.destroy();
                }
            }

            if (mFilter != null) {
                mFilter.destroy();
                mFilter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (eglCore != null) {
                // Unbinds any current context before the core is torn down.
                eglCore.makeNothingCurrent();
                eglCore.release();
                eglCore = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (eglCoreEncode != null) {
                eglCoreEncode.makeNothingCurrent();
                eglCoreEncode.release();
                eglCoreEncode = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSyncObject) {
            if (mFrameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            mFrameAvailable = true;
            mFrameSyncObject.notifyAll();
        }
    }

    /**
     * The producer writes frames into this Surface. It stays valid until release.
     */
    public Surface getmOutputSurface() {
        return mOutputSurface;
    }
}
