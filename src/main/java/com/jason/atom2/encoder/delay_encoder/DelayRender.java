/*
 * Draws one still bitmap through a GPU filter onto the input surface of a DelayEncoder, so that
 * each draw call becomes one encoded video frame. The order of calls matters: prepareBuffer fills
 * the vertex and texture-coordinate buffers, and prepareEncoder creates the EGL context, encoder
 * and window surface and makes that surface current. After that, setBitmap uploads the texture and
 * draw renders and submits a frame, which it can do repeatedly. Finally, release ends the encoder
 * and frees the GL objects. The texture id and the isInit flag track whether the bitmap must be
 * uploaded again into the current context.
 */
package com.jason.atom2.encoder.delay_encoder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;

import com.jason.atom2.encoder.EglCore;
import com.jason.atom2.encoder.EncodeConfig;
import com.jason.atom2.encoder.WindowSurface;
import com.jason.atom2.filter.GPUImageFilter2D;
import com.jason.atom2.filter.OpenGLUtils;
import com.jason.atom2.filter.Rotation;
import com.jason.atom2.filter.TextureRotationUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DelayRender {
    private static final String TAG = "DelayRender";
    /**
     * A value of -1 means no texture is loaded; draw reloads the bitmap when it sees -1, and
     * release resets it to -1.
     */
    private int mTextureId = -1;
    private DelayEncoder delayEncoder;
    private int mWidth;
    private int mHeight;
    private GPUImageFilter2D mFilter;
    private EglCore mEglCore;
    private WindowSurface encodeSurface;
    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;
    /**
     * This is true only after setBitmap has uploaded the texture. prepareEncoder and release clear
     * it, so the next draw uploads the bitmap again into the current context.
     */
    private boolean isInit;

    private Bitmap srcBitmap;

    /**
     * The cube buffer is allocated once and refilled on each call. The texture buffer is allocated
     * again for the requested orientation, at 4 bytes per float.
     */
    public void prepareBuffer(int orientation) {
        if (mGLCubeBuffer == null) {
            mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }

        // Rewinding to position 0 lets the filter read the vertices from the start.
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);

        // The orientation is given in degrees. Any value other than 90, 180 or 270 falls to the
        // unrotated coordinates; for example, 45 takes the NORMAL branch.
        switch (orientation) {
            case 90:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, false, false));
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, false, false));
                break;
            case 270:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, false, false));
                break;
            case 0:
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, false));
                break;
        }
        // The put calls above leave the position at the end of the buffer, so it is rewound before
        // drawing.
        mGLTextureBuffer.position(0);

    }


    public void prepareEncoder(int width, int height, GPUImageFilter2D filter, EGLContext shareContext, int fps, int iFrameInterval, int bitRate, File outputFile, DelayEncoder.OnEncoderFrameListener listener) throws RuntimeException {
        try {
            mWidth = width;
            mHeight = height;
            Log.d(TAG, "prepareEncoder: mWidth = " + mWidth + " , mHeight = " + mHeight + " , shareContext = " + shareContext);
            mFilter = filter;
            isInit = false;
            // A non-null shareContext is handed to EglCore, so this context is created with that
            // context as its share context.
            if (shareContext != null) {
                mEglCore = new EglCore(shareContext, 1);
            } else {
                mEglCore = new EglCore();
            }
            // 1 audio channel, 44100 Hz sample rate
            EncodeConfig encodeConfig = new EncodeConfig(outputFile, mWidth, mHeight, bitRate, fps, iFrameInterval, 1, 44100, null);
            delayEncoder = new DelayEncoder(encodeConfig, listener);
            // The surface must be made current before mFilter.init so the filter's GL setup
            // happens in this context on this thread.
            encodeSurface = new WindowSurface(mEglCore, delayEncoder.getInputSurface(), true);
            encodeSurface.makeCurrent();

            if (mFilter == null) {
                mFilter = new GPUImageFilter2D();
            }
            mFilter.init();
            mFilter.onOutputSizeChanged(mWidth, mHeight);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (encodeSurface != null) {
                    encodeSurface.release();
                }
                if (delayEncoder != null) {
                    delayEncoder.release();
                }
                if (mEglCore != null) {
                    mEglCore.release();
                }
            } catch (Exception ignored) {
            }
            encodeSurface = null;
            delayEncoder = null;
            mEglCore = null;
            throw new RuntimeException("prepare encoder failed");
        }
    }

    public String getFilePath() {
        if (delayEncoder == null) {
            return null;
        } else {
            return delayEncoder.getCurrentPath();
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.srcBitmap = bitmap;
        // This needs the encoder's EGL context to be current on the calling thread, so it must
        // come after prepareEncoder. The current id is passed to the loader and replaced by the id
        // it returns.
        mTextureId = OpenGLUtils.loadTexture(bitmap, mTextureId, false);
        isInit = true;
    }


    public boolean draw() {
        try {
            Log.d(TAG, "draw: mTextureId = " + mTextureId + " , srcBitmap = " + srcBitmap);
            if (srcBitmap == null) {
                return false;
            }

            // The bitmap is uploaded again whenever no texture is recorded, for example after
            // release cleared it.
            if (!isInit || (mTextureId == -1)) {
                setBitmap(srcBitmap);
            }

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            mFilter.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);
            // The encoder is drained with false before the new frame is submitted. The
            // presentation time comes from System.nanoTime, so frame timing follows the moments
            // draw is called.
            if (delayEncoder != null && encodeSurface != null) {
                delayEncoder.encodeOutputFrame(false);
                encodeSurface.setPresentationTime(System.nanoTime());
                encodeSurface.swapBuffers();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "draw: error");
            return false;
        }

    }

    /**
     * The final encodeOutputFrame uses true, unlike the false used on each frame in draw, and then
     * the encoder is released. The delayEncoder field itself is not cleared here.
     */
    private void stop() {
        if (delayEncoder == null) {
            return;
        }

        try {
            delayEncoder.encodeOutputFrame(true);
            delayEncoder.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop runs first so the encoder finishes before its input surface and the EGL context are
     * torn down. An exception inside the try skips the remaining steps, but the finally block
     * still clears the state.
     */
    public void release() {

        stop();

        try {
            mFilter.destroy();
            encodeSurface.release();
            mEglCore.release();

            // The caller's bitmap is recycled here, so it must not be used after release.
            if (srcBitmap != null) {
                if (!srcBitmap.isRecycled()) {
                    srcBitmap.recycle();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isInit = false;
            mFilter = null;
            mEglCore = null;
            encodeSurface = null;
            srcBitmap = null;

            mTextureId = -1;

            // The buffers are kept and rewound rather than dropped, and prepareBuffer reuses the
            // cube buffer.
            if (mGLCubeBuffer != null) {
                mGLCubeBuffer.position(0);
            }

            if (mGLTextureBuffer != null) {
                mGLTextureBuffer.position(0);
            }

            Log.i(TAG, "release img render completed");
        }
    }
}
