/*
 * Records video from camera preview frames. A listener registered with M2Camera2 in the
 * constructor queues each YUV frame in a Vector capped at maxCache, dropping the oldest and
 * counting the drops, while a low-priority YuvEncodeThread drains the queue. For each frame, a
 * centered window of minusScale of the width and height is cropped, optionally moved by a queued
 * touch point, and sent to CodeVideo. On Android O and newer the frame is uploaded to a texture
 * and drawn through GPUImageYuvFilter onto the encoder's input surface; on older versions it is
 * cropped, scaled and converted to NV12 in software. The expected order is onYuvInit,
 * prepareEncode, startEncode, then stopEncode, after which the thread finishes the queue and
 * releases the encoders, and muxer results reach OnHelperListener through a Handler only while
 * isSave is set.
 */
package com.jason.atom2.helper;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.jason.common.utils.YuvUtil;
import com.snoppa.common.utils.GLCopyJni;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Vector;

public class YuvEncodeHelper extends CodeBase {
    private static final String TAG = "YuvEncodeHelper";
    /**
     * Message codes for YuvEncodeHandler; the message obj carries the output path or an error
     * text.
     */
    private static final int YUV_ON_COMPLETED = 0;
    private static final int YUV_ON_ERROR = 1;

    private String tempPath = Environment.getExternalStorageDirectory() + "/Snoppa/test/temp/";
    private MyGLSurfaceView mGLSurfaceView;
    private Context mContext;
    private CodeVideo codeVideo;
    private CodeMediaMux codeMediaMux;
    private CodeAudio codeAudio;

    /**
     * Frame currently being drawn or converted, taken from the head of dataVector.
     */
    private byte[] i420Data;
    private int mTextureId;
    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private GLCopyJni mGLCopyJni;

    /**
     * Frame queue shared by the camera callback, which appends, and the worker thread, which
     * removes from the front; Vector synchronizes each single call.
     */
    private Vector<byte[]> dataVector;
    /**
     * Touch points queued by addPoint; each processed frame takes at most one, and the last one
     * taken stays in currentPoint for later frames.
     */
    private Vector<PointF> pointVector;
    private YuvEncodeThread yuvEncodeThread;

    /**
     * Queue capacity in frames; once this is reached, onImageAvailable drops the oldest frame.
     */
    private int maxCache = 30;
    private int imageWidth;
    private int imageHeight;

    private int videoWidth;
    private int videoHeight;

    private String currentPath;
    private boolean isStartMediaMux;
    private boolean isStartEncode;
    private boolean hasOpenCamera;

    /**
     * Rotation in degrees; formatYuvFilter handles 0, 90, 180 and 270 and i420ToNv12 only 0 and
     * 270, and any other value leaves the window centered.
     */
    private int currentDegrees;
    private int displayWidth;
    private int displayHeight;
    /**
     * Last touch point taken from pointVector; it is never reset to null here, so the window keeps
     * following it until a newer point arrives.
     */
    private PointF currentPoint;
    /**
     * Scratch buffers for the software path, reallocated only when the crop size or the video size
     * changes.
     */
    private byte[] tempData;
    private byte[] temp1Data;
    private byte[] nv12Data;

    /**
     * Fraction of the preview width and height kept by the crop, so 0.6 keeps a 60% window that is
     * then stretched to the output size.
     */
    private float minusScale = 0.6f;
    private int minusWidth;
    private int minusHeight;
    private YuvEncodeHandler yuvEncodeHandler;
    private OnHelperListener onHelperListener;
    /**
     * Cleared by destroy, so muxer callbacks arriving afterwards are not forwarded to
     * onHelperListener.
     */
    private boolean isSave = true;
    /**
     * True when no new frames should be encoded; the worker thread still drains what is queued and
     * exits once dataVector is empty.
     */
    private boolean isStopEncode;
    private boolean isStopWriteThread;
    /**
     * False from startEncode until the worker thread has drained the queue and released the
     * encoders.
     */
    private boolean encodeCompleted;
    private boolean isCodeFromSurface;//是使用surface编码还是使用MediaCodec
    /**
     * Set by prepareEncode and cleared by setPause; startEncode starts audio recording only while
     * it is set.
     */
    private boolean isPrepare;
    private boolean requestStart;
    /**
     * Scratch value used to round ratios to three decimals with half-up rounding.
     */
    private BigDecimal bigDecimal;

    public YuvEncodeHelper(MyGLSurfaceView glSurfaceView, Context context) {
        mGLSurfaceView = glSurfaceView;
        mContext = context;
        // Android O and newer encode through the encoder's input surface with OpenGL; older
        // versions convert to NV12 in software and feed CodeVideo directly.
        isCodeFromSurface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        // The handler is created on the constructing thread, so its messages are handled on that
        // thread's Looper, and the helper must be built on a thread that has one.
        yuvEncodeHandler = new YuvEncodeHandler(this);
        yuvEncodeListener = new YuvEncodeListener();
        M2Camera2.getInstance().setOnYuvEncodeListener(yuvEncodeListener);
        dataVector = new Vector<>();
        pointVector = new Vector<>();

        // Starts idle; with encodeCompleted true, frames are still queued, up to maxCache, before
        // recording starts.
        isStopEncode = true;
        encodeCompleted = true;
        isStopWriteThread = true;
    }

    /**
     * If a recording is still finishing, isSave is cleared so its result is not reported, and the
     * caller blocks in join until the worker drains the queue and releases the encoders; the
     * camera listener is unregistered before the queues are cleared.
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
        M2Camera2.getInstance().setOnYuvEncodeListener(null);
        if (dataVector != null) {
            dataVector.clear();
        }
        if (pointVector != null) {
            pointVector.clear();
        }
    }

    public void addPoint(PointF pointF) {
        // Points are kept only while recording or draining, so touches made while idle do not pile
        // up and later move the first recorded frames.
        if (isStartEncode || !encodeCompleted) {
            pointVector.add(pointF);
        }

    }

    private GPUImageYuvFilter mGPUImageYuvFilter;
    private boolean isRecoding;
    private boolean isStopRecode;

    /**
     * Stops the video encoder and then the audio; the GL objects are released in finally even if
     * stopping throws. When called at the end of the worker thread, the EGL context and surface
     * are released on the thread that made them current in drawYuv.
     */
    public void releaseEncode() {
        Log.d(TAG, "releaseEncode: codeVideo = " + codeVideo);
        if (codeVideo == null) return;
        try {
            codeVideo.stopEncode();
            isRecoding = false;
            // isStopRecode becomes true here and turns false again only in a startEncode that
            // follows prepareEncode.
            isStopRecode = true;
            requestStart = false;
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
     * Requires prepareEncode to have created codeVideo. Clearing isPrepare means the next
     * startEncode neither restarts audio recording nor resets the recording flags; the encoders'
     * own pause and resume carry the state.
     */
    public void setPause(boolean pause) {
        if (pause) {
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
            codeMediaMux.setPause(pause);
        }
        isPrepare = false;
        requestStart = false;
    }

    /**
     * Needs videoWidth and videoHeight from onYuvInit; if either is zero, the long division below
     * throws ArithmeticException.
     */
    public void prepareEncode() throws Exception {
        currentPath = CameraUtils.getInstance().getRecorderPath(mContext);
        int videoQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
        long maxBitRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        // Long divided by int is whole-number division, so bits per pixel are truncated before
        // becoming a double; e.g. 20000000 over 1920x1080 (2073600) gives 9.
        double quality1 = maxBitRate / (videoWidth * videoHeight);
        // Each quality step removes 20% of that base: with a base of 9, videoQuality 0 gives 9, 1
        // gives 7.2 and 2 gives 5.4.
        double quality = quality1 - 2 * videoQuality * (quality1 * 0.1f);
        Log.d(TAG, "prepareEncode: quality1111 = " + quality + " , maxBitRate = " + maxBitRate);
        // Quality 0 is then scaled by 3/5 and other values are halved, so the example becomes 5.4,
        // 3.6 or 2.7 bits per pixel; the floor below keeps at least 1.
        if (videoQuality == 0) {
            quality *= 3;
            quality /= 5;
        } else {
            quality /= 2;
        }
        if (quality < 1) {
            quality = 1;
        }
        int frameInterval = Atom2Account.getInstance().userInfo.camera2Parameters.getI_frame_interval();
        // The bitrate is pixel count times bits per pixel; e.g. 2073600 x 5.4 is about 11.2
        // million, truncated to int.
        MediaInfo mediaInfo = new MediaInfo(null, currentPath, videoWidth, videoHeight, (int) (videoWidth * videoHeight * quality), 30, frameInterval, 1, 44100);
        codeMediaMux = new CodeMediaMux();
        codeVideo = new CodeVideo();
        codeAudio = new CodeAudio();
        // The muxer is prepared first because the video and audio encoders are handed its
        // listeners.
        codeMediaMux.prepare(mediaInfo.filePath, true, true, onCodeMediaMuxListener);
        codeVideo.prepare(mediaInfo, codeMediaMux.getVideoListener());
        codeAudio.prepare(mediaInfo.audioSource, mediaInfo.audioSampleRate, false, 1, codeMediaMux.getAudioListener());
        if (codeMediaMux != null) {
            // The path actually used comes from the muxer and replaces the one requested above.
            currentPath = codeMediaMux.getCurrentPath();
        }
        isPrepare = true;
        // Drops counted before this recording are discarded.
        removeDataCount = 0;
    }

    private int removeDataCount;

    public void startEncode() {
        Log.d(TAG, "startEncode: codeVideo = " + codeVideo);
        // Only a freshly prepared session starts audio and resets the recording flags; after
        // setPause this step is skipped.
        if (isPrepare) {
            isRecoding = true;
            isStopRecode = false;
            if (codeAudio != null) {
                codeAudio.startRecord();
            }
        }
        requestStart = true;
        isSave = true;
        try {
            // A previous worker is told to stop and is joined, so it finishes its queue and runs
            // releaseEncode before a new one starts; the caller blocks meanwhile.
            if (yuvEncodeThread != null) {
                isStopEncode = true;
                yuvEncodeThread.join();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isStopEncode = false;
        encodeCompleted = false;//打开编码开关
        yuvEncodeThread = new YuvEncodeThread();
        // Minimum priority, so the encoding loop yields CPU to other threads.
        yuvEncodeThread.setPriority(Thread.MIN_PRIORITY);
        long id = yuvEncodeThread.getId();
        Log.d(TAG, "startEncode: " + id);
        // The new thread's id is passed to YuvUtil.bindId before start, so the binding exists
        // before the thread processes its first frame.
        YuvUtil.bindId(id);
        yuvEncodeThread.start();
        isStartEncode = true;

        // Flash mode 2 from the settings is applied only for the recording and is set back to 0 in
        // stopEncode.
        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
            M2Camera2.getInstance().setFlashMode(2);
        }
    }

    /**
     * 录像停止
     */
    public void stopEncode() {
        // Only flags change here: the worker keeps encoding what is already queued,
        // onImageAvailable discards new frames meanwhile, and the encoders are released once the
        // queue is empty.
        Log.d(TAG, "stopEncode: ");
        isStopEncode = true;//只是停止YUV数据的写入
        isStartEncode = false;

        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2) {
            M2Camera2.getInstance().setFlashMode(0);
        }
    }

    /**
     * GL setup is deferred to the first frame, so the EGL context is created and made current on
     * the worker thread, where every later draw runs.
     */
    private void drawYuv() {
        if (mWindowSurface == null) {
            Log.d(TAG, "draw: ======================");
            mEglCore = new EglCore();
            mWindowSurface = new WindowSurface(mEglCore, codeVideo.getInputSurface(), true);
            mWindowSurface.makeCurrent();
            mTextureId = OpenGLUtils.createTextureObj();
            //利用c的代码绘制出改yuv数据的纹理
            mGLCopyJni = new GLCopyJni(videoWidth, videoHeight, mTextureId);
            mGPUImageYuvFilter = new GPUImageYuvFilter();
            mGPUImageYuvFilter.init();
            mGPUImageYuvFilter.onOutputSizeChanged(videoWidth, videoHeight);
        }

        // The worker loop has already checked that the queue is not empty; GLCopyJni uploads this
        // frame into mTextureId.
        i420Data = dataVector.remove(0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        mGLCopyJni.setBuffer(i420Data);

        // The crop window is set on the filter before each draw, so every frame uses the latest
        // point and rotation.
        formatYuvFilter();
        mGPUImageYuvFilter.onDraw(mTextureId);

        try {
            // The drop count gathered since the last frame is passed with this frame and then
            // reset.
            codeVideo.codeVideoFrame(false,removeDataCount);
            removeDataCount=0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // glFinish waits for the draw to complete before the frame is presented to the encoder
        // surface.
        GLES20.glFinish();
        mWindowSurface.swapBuffers();

    }

    /**
     * Writes one raw frame to a .yuv file named by the current time; IO errors are only printed.
     */
    private void save(byte[] data) {
        try {
            String fileName = Environment.getExternalStorageDirectory() + "/ATOM2/test/" + System.currentTimeMillis() + "_test.yuv";
            FileOutputStream fos = new FileOutputStream(fileName);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Computes the filter's texture window as normalized offsets in 0..1, with a side of
     * minusScale on both axes. Without a point the window is centered: a 1920x1080 preview at 0.6
     * gives startX1 384 and startY1 216, both 0.2 of the size, so every rotation yields offsets of
     * 0.2.
     */
    private void formatYuvFilter() {
        int preW = imageWidth;
        int preH = imageHeight;
        int minusW = (int) (preW * minusScale);
        int minusH = (int) (preH * minusScale);
        // Rounded down to an even pixel count.
        minusW = minusW / 2 * 2;
        minusH = minusH / 2 * 2;
        if (minusW > preW) {
            minusW = preW;
        }
        if (minusH > preH) {
            minusH = preH;
        }
        int startX = (preW - minusW) / 2;
        int startY = (preH - minusH) / 2;


        Log.d(TAG, "formatYuvFilter: currentDegrees = " + currentDegrees + " , displayWidth = " + displayWidth + " , displayHeight = " + displayHeight);
        // Default centered offset: (1 - 0.6) / 2 = 0.2.
        float offsetX = (1f - minusScale) / 2f;
        float offsetY = (1f - minusScale) / 2f;
        if (pointVector.size() > 0) {
            currentPoint = pointVector.remove(0);
        }
        // A touch point is normalized by the display size, with width and height swapped for 90
        // and 270 degrees, and moves the window from its default. At 0 degrees, point (540, 960)
        // on 1080x1920 gives 0.5 on both axes, so offsetY = 0.2 + 0.4 - 0.5 = 0.1 and offsetX =
        // 0.7, which the clamp lowers to 0.4. A zero display size makes the ratio infinite or NaN,
        // and BigDecimal then throws NumberFormatException.
        if (currentPoint != null) {
            if (currentDegrees == 0) {
                bigDecimal = new BigDecimal((float) currentPoint.x / displayWidth);
                offsetY += (1f - minusScale) - bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal((float) currentPoint.y / displayHeight);
                offsetX += bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            } else if (currentDegrees == 90) {
                bigDecimal = new BigDecimal((float) currentPoint.x / displayHeight);
                offsetX += (1f - minusScale) - bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal((float) currentPoint.y / displayWidth);
                offsetY += (1f - minusScale) - bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();

            } else if (currentDegrees == 180) {
                bigDecimal = new BigDecimal((float) currentPoint.x / displayWidth);
                offsetY += minusScale - bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal((float) currentPoint.y / displayHeight);
                offsetX += (1f - minusScale) - bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            } else if (currentDegrees == 270) {
                bigDecimal = new BigDecimal((float) currentPoint.x / displayHeight);
                offsetX += bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal((float) currentPoint.y / displayWidth);
                offsetY += bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }
        } else {
            if (currentDegrees == 0) {
                //y轴往上为正向下为负,x轴向右为正,画面拉伸为先执行画面旋转操作再执行画面拉伸操作
                int startY1 = (preH - minusH) / 2;
                int startX1 = (preW - minusW) / 2;
                bigDecimal = new BigDecimal((float) startY1 / preH);
                offsetY = (1f - minusScale) - bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal((float) startX1 / preW);
                offsetX = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();


            } else if (currentDegrees == 90) {
                int startX1 = (preW - minusW) / 2;
                int startY1 = (preH - minusH) / 2;
                bigDecimal = new BigDecimal((float) startX1 / preW);
                offsetX = (1f - minusScale) - bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal((float) startY1 / preH);
                offsetY = (1f - minusScale) - bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            } else if (currentDegrees == 180) {
                int startY1 = (preH - minusH) / 2;
                int startX1 = (preW - minusW) / 2;
                bigDecimal = new BigDecimal((float) startY1 / preH);
                offsetY = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal((float) startX1 / preW);
                offsetX = (1f - minusScale) - bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            } else if (currentDegrees == 270) {
                int startX1 = (preW - minusW) / 2;
                int startY1 = (preH - minusH) / 2;
                bigDecimal = new BigDecimal((float) startX1 / preW);
                offsetX = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal((float) startY1 / preH);
                offsetY = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }
        }
        // The clamps keep the window inside the texture, with each offset in [0, 1 - minusScale].
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }
        if (offsetX + minusScale > 1) {
            offsetX = 1 - minusScale;
        }
        if (offsetY + minusScale > 1) {
            offsetY = 1 - minusScale;
        }
        mGPUImageYuvFilter.formatTextureBuffer(offsetX, offsetY, minusScale);

    }

    /**
     * Software path: crops the window out of the I420 frame in pixels, scales it to the video
     * size, converts it to NV12 and hands it to codeVideo.encode.
     */
    private void i420ToNv12() {
        i420Data = dataVector.remove(0);

        int preW = imageWidth;
        int preH = imageHeight;
        int minusW = (int) (preW * minusScale);
        int minusH = (int) (preH * minusScale);
        minusW = minusW / 2 * 2;
        minusH = minusH / 2 * 2;
        if (minusW > preW) {
            minusW = preW;
        }
        if (minusH > preH) {
            minusH = preH;
        }
        // Centered window: 1920x1080 at 0.6 gives 1152x648 starting at (384, 216).
        int startX = (preW - minusW) / 2;
        int startY = (preH - minusH) / 2;
        if (pointVector.size() > 0) {
            currentPoint = pointVector.remove(0);
        }
        if (currentPoint != null) {
            if (currentDegrees == 0) {
                bigDecimal = new BigDecimal((float) currentPoint.x / displayWidth);
                // The compound assignment truncates to int; a point ratio of 0.5 on 1080 lines
                // moves startY by -540, from 216 to -324, which the clamp below raises to 0.
                startY += (-1) * bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * imageHeight;
                bigDecimal = new BigDecimal((float) currentPoint.y / displayHeight);
                startX += bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * imageWidth;
            } else if (currentDegrees == 270) {
                bigDecimal = new BigDecimal((float) currentPoint.x / displayWidth);
                startY += (-1) * bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * imageHeight;
                bigDecimal = new BigDecimal((float) currentPoint.y / displayHeight);
                startX += bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue() * imageWidth;
            }
            // Clamped so the window stays inside the preview frame.
            if (startX < 0) {
                startX = 0;
            }
            if (startY < 0) {
                startY = 0;
            }
            if (startX + minusW > imageWidth) {
                startX = imageWidth - minusW;
            }
            if (startY + minusH > imageHeight) {
                startY = imageHeight - minusH;
            }
        }


        // I420 chroma is subsampled by two on both axes, so even offsets keep the luma and chroma
        // crops aligned.
        startX = startX / 2 * 2;
        startY = startY / 2 * 2;
        // 4:2:0 frames take width x height x 3/2 bytes, e.g. 3110400 for 1920x1080; buffers are
        // reused while sizes stay the same.
        if (nv12Data == null || nv12Data.length != videoWidth * videoHeight * 3 / 2) {
            nv12Data = new byte[videoWidth * videoHeight * 3 / 2];
        }
        if (tempData == null || tempData.length != minusW * minusH * 3 / 2) {
            tempData = new byte[minusW * minusH * 3 / 2];
        }
        if (temp1Data == null || temp1Data.length != videoWidth * videoHeight * 3 / 2) {
            temp1Data = new byte[videoWidth * videoHeight * 3 / 2];
        }
        //裁剪yuv分辨率降低,这是一个破坏性的编辑
        YuvUtil.cropYUV(i420Data, imageWidth, imageHeight, tempData, minusW, minusH, startX, startY);

        // The configured frame rate is passed to YuvUtil.scalei420 along with the sizes.
        int videoFPS = Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS;
        YuvUtil.scalei420(tempData, minusW, minusH, temp1Data, videoWidth, videoHeight, videoFPS);

        YuvUtil.i420ToNv12(temp1Data, nv12Data, videoWidth, videoHeight);

        // As in drawYuv, the drop count travels with this frame and is then reset.
        if (codeVideo != null) {
            codeVideo.encode(nv12Data, removeDataCount);
            removeDataCount = 0;
        }

    }

    public float getMinusScale() {
        return minusScale;
    }

    /**
     * True from startEncode until stopEncode, including while nothing has been queued yet.
     */
    public boolean isRecoding() {
        return !isStopEncode;
    }

    public boolean isStopRecode() {
        return isStopRecode;
    }

    public void setCurrentDegrees(int degrees) {
        currentDegrees = degrees;
    }

    /**
     * Display size in pixels, used to normalize touch points; it must be non-zero before a point
     * is processed.
     */
    public void setDisplaySize(int width, int height) {
        if (displayWidth != width) {
            displayWidth = width;
        }
        if (displayHeight != height) {
            displayHeight = height;
        }
    }

    public void setMinusScale(float scale) {
        minusScale = scale;
    }


    /**
     * Drains dataVector until stopped and empty, then releases the encoders and sets
     * encodeCompleted, all on this thread.
     */
    private class YuvEncodeThread extends Thread {//相机录像绑定线程编码
        @Override
        public void run() {
            while (true) {
                try {
                    // After a stop, the loop still encodes every queued frame and exits only once
                    // the queue is empty; while running, it polls every 100 ms when the queue is
                    // empty.
                    if (isStopEncode) {
                        if (dataVector.size() < 1) {
                            break;
                        }
                    } else {
                        if (dataVector.size() < 1) {
                            sleep(100);
                            continue;
                        }
                    }

                    long time = System.currentTimeMillis();
                    if (isCodeFromSurface) {//surface编码
                        drawYuv();
                    } else {//mediacodec编码
                        i420ToNv12();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Release runs before encodeCompleted is set, so code that sees it true finds the
            // encoders already stopped.
            releaseEncode();
            encodeCompleted = true;
        }
    }

    public interface OnYuvHelperListener {
        void onDraw();
    }

    private OnYuvEncodeListener yuvEncodeListener;

    private class YuvEncodeListener implements OnYuvEncodeListener {

        @Override
        public void onImageAvailable(byte[] data) {//相机回来的数据先存储下
            // While a stopped recording is still draining, new frames are discarded so the queue
            // can empty and the worker can exit.
            if (isStopEncode && !encodeCompleted) {
                return;
            }
            // When the queue is full, the oldest frame is dropped; drops are counted only while
            // recording, e.g. a frame arriving with 30 queued raises removeDataCount to 1, and the
            // next encoded frame reports and resets it.
            if (dataVector.size() >= maxCache) {
                dataVector.remove(0);//丢帧策略
                if (isStartEncode) {
                    removeDataCount++;
                }
            }
            dataVector.add(data);//放入
        }

        @Override
        public void onYuvInit(CameraSize preSize) {
            // Frames of the previous size are discarded before the new size takes effect.
            dataVector.clear();
            imageWidth = preSize.getWidth();
            imageHeight = preSize.getHeight();
            Log.d(TAG, "onYuvInit: preview = " + preSize.toString());
            // If resolution index 3 is 1080P, the software path encodes at 1920x1080; otherwise
            // the video keeps the preview size.
            String recodeFilter = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(3);
            videoWidth = imageWidth;
            videoHeight = imageHeight;
            if ("1080P".equals(recodeFilter)) {
                if (!isCodeFromSurface) {//mediacodec编码需要单独指定编码宽高 默认使用surface编码视频宽高和录制渲染宽高一致
                    videoWidth = 1920;
                    videoHeight = 1080;
                }
            }
        }

        @Override
        public void onYuvRelease() {
            // Idle and finished: release directly. Recording: stop accepting frames and let the
            // worker drain and release. Stopped but still draining: nothing to do, since the
            // worker releases when done.
            if (isStopEncode) {
                if (encodeCompleted) {
                    releaseEncode();
                }
            } else {
                stopEncode();
            }

        }

    }


    /**
     * Muxer callbacks are posted to yuvEncodeHandler, so listener calls happen on the handler's
     * Looper thread.
     */
    private CodeBase.OnCodeMediaMuxListener onCodeMediaMuxListener = new CodeBase.OnCodeMediaMuxListener() {
        @Override
        public void onMediaMuxStart() {
            Log.d(TAG, "onMediaMuxStart: ");
        }

        @Override
        public void onMediaMuxError() {
            Log.d(TAG, "onMediaMuxError: ");
            if (yuvEncodeHandler != null) {
                // The error text itself is sent as obj and reaches onFailed in place of a path.
                yuvEncodeHandler.obtainMessage(YUV_ON_ERROR, "onMediaMuxError").sendToTarget();
            }
        }

        @Override
        public void onMediaMuxCompleted(String filePath) {
            Log.d(TAG, "onMediaMuxCompleted: ");
            if (yuvEncodeHandler != null) {
                yuvEncodeHandler.obtainMessage(YUV_ON_COMPLETED, filePath).sendToTarget();
            }
        }
    };

    public void setOnHelperListener(OnHelperListener listener) {
        onHelperListener = listener;
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the helper alive;
     * messages arriving after it is collected are ignored.
     */
    public static class YuvEncodeHandler extends Handler {
        private WeakReference<YuvEncodeHelper> yuvEncodeHelperWeakReference;

        public YuvEncodeHandler(YuvEncodeHelper yuvEncodeHelper) {
            yuvEncodeHelperWeakReference = new WeakReference<>(yuvEncodeHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            YuvEncodeHelper yuvEncodeHelper = yuvEncodeHelperWeakReference.get();
            if (yuvEncodeHelper == null) {
                return;
            }
            int what = msg.what;
            Object object = msg.obj;
            switch (what) {
                case YUV_ON_COMPLETED:
                    // isSave is false after destroy, which suppresses both callbacks; a null obj
                    // is passed on as an empty string.
                    if (yuvEncodeHelper.isSave) {
                        String filePath = "";
                        if (object != null) {
                            filePath = (String) object;
                        }
                        if (yuvEncodeHelper.onHelperListener != null) {
                            yuvEncodeHelper.onHelperListener.onCompletedPath(filePath);
                        }
                    }

                    break;
                case YUV_ON_ERROR:
                    if (yuvEncodeHelper.isSave) {
                        String filePath = "";
                        if (object != null) {
                            filePath = (String) object;
                        }
                        if (yuvEncodeHelper.onHelperListener != null) {
                            yuvEncodeHelper.onHelperListener.onFailed(filePath);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }
}
