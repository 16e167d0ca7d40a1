/*
 * Renders camera frames on the GLSurfaceView thread: onDrawFrame latches the SurfaceTexture image
 * and runs queued runOnDraw tasks. It then passes the camera texture through beauty, lookup,
 * stretch, waist and sticker filters, chosen each frame from Atom2Account settings, and draws the
 * result to screen. The same camera texture goes to the preview and detection threads and to
 * TextureEncoder, whose start, resume and stop follow the encodingStatus state machine. A second
 * recording path starts in startEncoder: camera frames from an M2Camera2 frame listener are queued
 * as files or decoded Bitmaps, and EncoderThread passes them one at a time through MyHandler to
 * DelayRender until the queue drains after stopEncoder. onSurfaceCreated and onSurfaceChanged must
 * both run before drawing, because they create and size every filter.
 */
package com.jason.atom2.encoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jason.atom2.R;
import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.delay_encoder.DelayEncoder;
import com.jason.atom2.encoder.delay_encoder.DelayRender;
import com.jason.atom2.encoder.ncnn_thread.GestureThread;
import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.atom2.encoder.ncnn_thread.ObjectDetectThread;
import com.jason.atom2.encoder.preview_thread.PreviewThread;
import com.jason.atom2.filter.FilterTools;
import com.jason.atom2.filter.GPUImageFacePointsFilter;
import com.jason.atom2.filter.GPUImageFaceReshapeFilter;
import com.jason.atom2.filter.GPUImageFilter;
import com.jason.atom2.filter.GPUImageFilter2D;
import com.jason.atom2.filter.GPUImageFilterGroup;
import com.jason.atom2.filter.OpenGLUtils;
import com.jason.atom2.filter.Rotation;
import com.jason.atom2.filter.TextureRotationUtil;
import com.jason.atom2.filter.atom2.BeautyParameter;
import com.jason.atom2.filter.atom2.BrightnessFilter2D;
import com.jason.atom2.filter.atom2.ContrastFilter2D;
import com.jason.atom2.filter.atom2.FilterConfig;
import com.jason.atom2.filter.atom2.GPUImageHueFilter;
import com.jason.atom2.filter.atom2.GPUImageTransformFilter;
import com.jason.atom2.filter.atom2.SaturationFilter2D;
import com.jason.atom2.filter.atom2.VignetteFilter2D;
import com.jason.atom2.filter.atom2.WhiteBalanceFilter2D;
import com.jason.atom2.filter.makeup.AtomFaceReshapeFilter;
import com.jason.atom2.filter.makeup.AtomFilterTools;
import com.jason.atom2.filter.makeup.AtomGPUImageFilter;
import com.jason.atom2.filter.makeup.AtomGPUImageFilter2D;
import com.jason.atom2.filter.makeup.AtomIFImageLookupFilter;
import com.jason.atom2.filter.makeup.AtomStretchFilter2D;
import com.jason.atom2.filter.makeup.AtomWaistFilter;
import com.jason.atom2.filter.makeup.AtomWaistPointsFilter;
import com.jason.atom2.filter.resource.ResourceHelper;
import com.jason.atom2.filter.resource.ResourceJsonCodec;
import com.jason.atom2.filter.resource.bean.ResourceData;
import com.jason.atom2.filter.stickers.GLImageDynamicStickerFilter;
import com.jason.atom2.filter.stickers.bean.DynamicSticker;
import com.jason.atom2.filter.utils.TextureRotationUtils;
import com.jason.atom2.helper.FaceDetectInfo;
import com.jason.atom2.helper.FaceDetectInfoVideo;
import com.jason.atom2.helper.OnHelperListener;
import com.jason.atom2.helper.SimplePoseInfo;
import com.jason.atom2.helper.SimplePoseInfoVideo;
import com.jason.atom2.helper.YuvEncodeHelper;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.FileUtil;
import com.jason.atom2.utils.FilterType;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2BeautyParam;
import com.jason.common.model.common.CameraSize;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraRender implements GLSurfaceView.Renderer {
    private static final int MSG_FRAME_BYTE = 10002;
    private static final int MSG_FRAME_IMAGE = 10001;
    /**
     * Posted by onDrawFrame when a vertex or texture buffer is null; the handler rebuilds the
     * buffers and asks for the camera to be reopened.
     */
    private static final int MSG_RESET_BUFFER = 1006;
    /**
     * Posted with a 1500 ms delay by every frame drawn while isStopOnDrawFrame is set; the first
     * one handled clears the flag and removes the rest.
     */
    private static final int MSG_RESET_STOP_DRAW_FRAME = 1005;
    private static final String TAG = "CAMERARENDER";
    /**
     * MSG_STOP_ENCORDER ends a delay session once the queue is empty; MSG_START_ENCORDER asks the
     * handler to encode the Bitmap held in mBitmap.
     */
    private static final int MSG_STOP_ENCORDER = 10003;
    private static final int MSG_START_ENCORDER = 10004;

    /**
     * Synchronized. A non-null listener makes sure the readback buffers exist, sized from the last
     * onSurfaceChanged values (zero-sized if called before it; onDrawFrame grows them again before
     * each readback). A null listener drops both buffers, so no readback happens until a listener
     * is set again.
     */
    public synchronized void setCaptureListner(CaptureListner captureListner) {
        this.captureListner = captureListner;
        if (captureListner != null) {
            if (mIntBuffer == null || mByteBuffer == null) {
                initBuffer(mOutputWidth, mOutputHeight);
            }
        } else {
            if (mIntBuffer != null) {
                mIntBuffer.clear();
                mIntBuffer = null;
            }
            if (mByteBuffer != null) {
                mByteBuffer.clear();
                mByteBuffer = null;
            }
        }
    }

    /**
     * Resource-list position of the loaded dynamic sticker, kept at 1 or more once a sticker is
     * loaded; -1 means none loaded, so the first non-zero trackPosition always differs and
     * triggers a load.
     */
    int saveIndex = -1;

    public void setIsOpening(boolean opening) {
        if (myGLSurfaceUtils != null) {
            myGLSurfaceUtils.setOpening(opening);
        }
    }

    /**
     * Only stores the flag; the actual start or stop of TextureEncoder happens on the next frame
     * in onCameraDrawFrame. Outside server mode the encoder is stopped at once without saving,
     * whatever the value of recording. encodingStatus is reset to RECORD_OFF, so the next frame
     * either starts a fresh recording (recording true) or does nothing (recording false).
     */
    public void setRecordingEnabled(boolean recording, boolean isServer, OnHelperListener onHelperListener) {
        recordingEnabled = recording;
        Log.i("CameraRender", "TextureEncoder setRecordingEnabled : " + recording);
        // isPause is the inverse of the recording flag; onCameraDrawFrame returns early while it
        // is true.
        isPause = recording ? false : true;
        this.onHelperListener = onHelperListener;
        if (!isServer) {// 非服务端模式时，同时停止录制
            if (encoder != null) {
                encoder.stopRecording(false, onHelperListener);
                encodingStatus = RECORD_OFF;
            }
        }
    }

    /**
     * 获取当前的录音声音大小
     */
    public Double getMicStatus() {
        // A missing encoder reports 0.0 rather than null, so callers can always unbox the result.
        if (encoder == null) {
            Log.d(TAG, "getMicStatus: TextureEncoder = null");
            return 0.0d;
        } else {
            return encoder.getMICStatus();
        }
    }

    /**
     * Passed to openCamera in sendStartCamera.
     */
    private boolean isDoubleCamera = false;

    /**
     * The constructor forces this to true; when true, startEncoder reads the sensor rotation from
     * M2Camera2, otherwise it uses 0.
     */
    private boolean isUseCamera2 = true;

    /**
     * GL texture name bound to surfaceTexture; it is the raw camera texture given to the filter
     * chain, the preview and detection threads and the encoder.
     */
    private int textureId;

    /**
     * Both stay 0 until onSurfaceChanged; every filter size, readback buffer and thread default
     * size comes from them.
     */
    private int mOutputWidth;// 设置的预览的宽
    private int mOutputHeight;// 设置的预览的高

    private FilterType filterType;
    private FilterType encoderFilterType;

    /**
     * States of the live-recording machine in onCameraDrawFrame: OFF starts on the next frame, ON
     * feeds frames, RESUME rebinds an encoder that was still recording to the current EGL context.
     */
    private static final int RECORD_OFF = 0; // not recording
    private static final int RECORD_ON = 1;  // recording
    private static final int RECORD_RESUME = 2; // recording, but need resume

    private int encodingStatus;

    /**
     * Captured on the first frame that gets through the whole draw path and never replaced;
     * getCurrentContext returns null before that.
     */
    private EGLContext currentContext;

    /**
     * SurfaceTexture
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Beauty-list index 7; adjustBeauty stores its value as noseThinIntensity.
     */
    private static final int RUDDY_INTENSITY = 7; // 红润
    /**
     * Filter added after originFilter and the face-reshape filter in gpuImageFilterGroup by
     * addFilter; onRotationChanged resizes it, and canAdjust and adjustFilter(int) operate on it.
     */
    private GPUImageFilter mFilter;
    private GPUImageFilter2D gpuImageFilter2D;
    private AtomGPUImageFilter2D atomGpuImageFilter2D;
    private AtomStretchFilter2D atomStretchFilter2D;
    /**
     * Rebuilt by addFilter, addFilterInstance and removeFilter. onDrawFrame draws through
     * atomGpuImageFilter and the atom filters, not through this group.
     */
    private GPUImageFilterGroup gpuImageFilterGroup;
    private GPUImageFaceReshapeFilter gpuImageFaceReshapeFilter;
    private AtomFaceReshapeFilter atomFaceReshapeFilter;
    private AtomIFImageLookupFilter atomIfImageLookupFilter;
    private GPUImageHueFilter gpuImageHueFilter;
    private AtomWaistFilter atomWaistFilter;
    private AtomWaistPointsFilter atomWaistPointsFilter;
    private AtomGPUImageFilter atomGpuImageFilter;
    /**
     * 第一层级 直接翻转用，不做别的事情
     */
    private GPUImageTransformFilter originFilter;

    private GPUImageFacePointsFilter gpuImageFacePointsFilter;
    private GLImageDynamicStickerFilter glImageDynamicStickerFilter;

    /**
     * Frame currently handed to DelayRender; set by EncoderThread, read by the handler and
     * recycled once its frame is encoded or dropped.
     */
    private Bitmap mBitmap;
    /**
     * Readback targets for light painting: mIntBuffer for RGBA reads, mByteBuffer for RGB reads,
     * chosen by openGlFormat.
     */
    private ByteBuffer mByteBuffer;
    private IntBuffer mIntBuffer;

    /*
     * 录像辅助类
     */
    private TextureEncoder encoder;
    /**
     * Set by setRecordingEnabled and cleared by onCameraDrawFrame when the encoder reports an
     * error.
     */
    private boolean recordingEnabled;
    private EncodeConfig encodeConfig;

    /**
     * Filter strength passed to encoder.updateFilter each recorded frame; set to the last adjust
     * percentage, or 100 when the filter cannot be adjusted or a new type was chosen.
     */
    private int encoderAdjust;

    /**
     * Path of the next delay frame, e.g. with startEncoderTime T and count 3 it is
     * delayFileDirectory + "T_delay_3.jpg".
     */
    private String currentPath;
    /**
     * Last frame file removed from the head of delayPathVector by removePath.
     */
    private File removeFile;
    /**
     * Head of delayPathVector that EncoderThread decodes into mBitmap in file mode.
     */
    private String bitmapPath;
    /**
     * Last position and progress applied by adjustFilter(int, int); since initDynamicStickerGroup
     * calls it every frame, this pair stops the lookup filter from being rebuilt unless a value
     * changed.
     */
    private int saveFilterIndex = 0;
    private int saveFilterValue = 0;
    /**
     * Created on first adjustBeauty and reused; holds the face-shape values pushed to
     * atomFaceReshapeFilter after each adjustment.
     */
    private BeautyParameter saveBeautyParameter;
    /**
     * One-shot request, consumed on the next full draw, to hand the current EGL context, size and
     * texture to the NCNN, object and gesture threads.
     */
    private boolean setNCNNFilter;

    /**
     * Last degrees from onRotationChanged; applied to the encoder when recording starts or
     * resumes.
     */
    private int rotation;
    private MyGLSurfaceUtils myGLSurfaceUtils;

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    private List<Camera.Size> cameraSizes;
    private Camera.Size currentSize;
    private Camera.Size defalutSize;

    public void setSize(List<Camera.Size> cameraSizes, Camera.Size currentSize, Camera.Size defalutSize) {
        this.cameraSizes = cameraSizes;
        this.currentSize = currentSize;
        this.defalutSize = defalutSize;
    }

    public void setUseCamera2(boolean useCamera2) {
        this.isUseCamera2 = useCamera2;
    }

    /**
     * Pauses drawing while the Camera2 session is closed and resumes it when the session opens;
     * sendStartCamera sets the same flag before opening the camera.
     */
    private M2Camera2.OnSessionListener onSessionListener = new M2Camera2.OnSessionListener() {
        @Override
        public void onClose() {
            isStopOnDrawFrame = true;
        }

        @Override
        public void onOpen() {
            isStopOnDrawFrame = false;
        }

    };
    /**
     * When true every frame is only cleared; clearCount adds that many cleared frames after it (3
     * after clearDraw(false), 1 after resetClearCount).
     */
    private boolean isClear = false;
    private int clearCount = 0;
    /**
     * isLightPainting requests one pixel readback on the next full draw, done only while
     * isStopLightPaint is false; onDrawFrame clears the request after reading.
     */
    private boolean isLightPainting = false;
    private boolean isStopLightPaint = false;
    /**
     * Running index of delay frames in this session, used in file names; reset in startEncoder.
     */
    private int delayBitmapCount = 0;
    /**
     * True from a successful startEncoder until stopEncoder; while false EncoderThread drains the
     * queue and then ends the session.
     */
    private boolean isStart = false;

    /**
     * While true onDrawFrame only latches the camera image and runs queued tasks.
     */
    private boolean isStopOnDrawFrame = false;
    private DelayRender delayRender;
    /**
     * Consecutive failed or unconfirmed encode attempts counted by the handler; EncoderThread
     * drops a memory frame at 5, and the handler forces progress once it exceeds 9.
     */
    private int encorderErrorCount = 0;
    /**
     * Set when a frame is queued during an active session; it lets EncoderThread skip its minimum
     * queue size check, and the handler clears it after each attempt.
     */
    private boolean isConfigEncoder = false;
    /**
     * Decides at session end whether the output path is reported or the file is deleted.
     */
    private boolean isSave = true;
    private int encorderResult = -1;
    private boolean isSleep = false;
    /**
     * Result of the last delayRender.draw(); a frame is only removed from the queue after a
     * success here and a success report from the encoder.
     */
    private boolean isDrawSucceed = true;
    private OnHelperListener onHelperListener;
    private OnDelayRecorderDialogListener delayRecorderDialogListener;
    /**
     * Taken at session start so that all frame files of one session share one name prefix.
     */
    private long startEncoderTime;

    /**
     * Gives exactly one cleared frame, unless clearDraw(true) is holding the screen blank.
     */
    public void resetClearCount() {
        clearCount = 1;
    }

    /**
     * Reads the GL pixel format from the camera parameters once and caches it in openGlFormat.
     * With light false, the next full frame is read back once and handed to the capture listener;
     * with light true the request stays set but no readback is done.
     */
    public synchronized void setStopLightPaint(boolean light) {
        if (openGlFormat == -1) {
            openGlFormat = Atom2Account.getInstance().userInfo.camera2Parameters.getOpenGLESFormat();
        }
        Log.d(TAG, "setStopLightPaint: openGlFormat = " + openGlFormat);
        isLightPainting = true;
        this.isStopLightPaint = light;
    }

    /**
     * Prepares DelayRender with the account's video size and fps, clears the frame directory and
     * queue, attaches a camera frame listener that queues each frame, and starts a new
     * EncoderThread. On failure it releases the renderer and throws, leaving isStart false so
     * stopEncoder returns early.
     */
    public void startEncoder(String outputPath) throws RuntimeException {
        startEncoderTime = System.currentTimeMillis();
        CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
        int frame = cameraSize.getConfigVideoFps();
        Log.d(TAG, "startEncoder: frame ===  " + frame);
        int width = cameraSize.getWidth();
        int height = cameraSize.getHeight();
        File outputFile = new File(outputPath);
        String cameraSizeString = "--------------";
        int videoQualityParam = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();

        // bitRate is a per-pixel rate: e.g. max 100,000,000 at 1920x1080 (2,073,600 pixels) gives
        // 48. Quality 0 then gives 48*3/5=28 and 28*3/5=16, so dreamBitRate is 2,073,600*16 =
        // 33,177,600. Quality 1 gives (int)(48-9.6)=38, 38/2=19 and 19*3/5=11.
        long maxBitRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        int maxSize = width * height;
        int bitRate = (int) (maxBitRate / maxSize);
        int parmCount = 2;
        // Each quality step removes 20% of the per-pixel rate; at quality 5 it reaches 0, and the
        // floor of 1 below then sets dreamBitRate equal to the pixel count.
        bitRate = (int) (bitRate - videoQualityParam * parmCount * (0.1f * bitRate));
        if (videoQualityParam == 0) {
            bitRate = bitRate * 3 / 5;
        } else {
            bitRate = bitRate / 2;
        }
        bitRate = bitRate * 3 / 5;
        if (bitRate < 1) {
            bitRate = 1;
        }

        cameraSizeString = cameraSize.toString();
        int dreamBitRate = maxSize * bitRate;
        Log.d(TAG, "startEncoder -- : " + cameraSizeString + " , " + bitRate + " , " + dreamBitRate);

        int current_rotation = 0;
        if (isUseCamera2) {
            current_rotation = M2Camera2.getInstance().getCurrent_rotation();
        }
        CameraSize size = null;
        // A sensor rotated by 90 or 270 records portrait (short side first), every other rotation
        // records landscape; e.g. 1920x1080 at 90 becomes 1080x1920.
        if (current_rotation == 90 || current_rotation == 270) {
            size = new CameraSize(width >= height ? height : width, width <= height ? height : width, null);
        } else {
            size = new CameraSize(width >= height ? width : height, width > height ? height : width, null);
        }

        delayBitmapCount = 0;
        encorderResult = -1;
        encorderErrorCount = 0;
        delayRender = new DelayRender();
        // Uses myEncodeConfig's EGL context and frame interval with this session's fps, bitrate
        // and output file.
        try {
            delayRender.prepareBuffer(current_rotation);
            delayRender.prepareEncoder(size.getWidth(), size.getHeight(), new GPUImageFilter2D(),
                    myEncodeConfig.mEglContext, frame, myEncodeConfig.mFrameInterval, dreamBitRate, outputFile,
                    myOnEncoderFrameListener);
        } catch (Exception e) {
            e.printStackTrace();
            isStart = false;
            delayRender.release();
            delayRender = null;
            throw new RuntimeException("startEncoder failed");
        }

        isStart = true;
        isDrawSucceed = true;

        File file = new File(delayFileDirectory);

        // Leftover frames from an earlier session are deleted before this one writes new ones.
        FileUtil.deleteAllFiles(file);
        // The constructor chose disk or memory from total device memory; only the queue for that
        // mode is reset here.
        if (isSaveBitmapFile) {
            if (!file.mkdirs()) {
                file.mkdirs();
            }
            Log.d(TAG, "startEncoder: delayPathVector.size() = " + delayPathVector.size());
            if (delayPathVector == null) {
                delayPathVector = new Vector<>();
            } else {
                delayPathVector.clear();
            }

        } else {
            Log.d(TAG, "startEncoder: bitmapVector.size() = " + bitmapVector.size());
            if (bitmapVector == null) {
                bitmapVector = new Vector<>();
            } else {
                bitmapVector.clear();
            }

        }

        // Each camera frame is named with the session time and running count, then written as a
        // file or decoded into a Bitmap and queued.
        M2Camera2.getInstance().setOnFrameListener((data, frameWidth, frameHeight) -> {
            currentPath = delayFileDirectory + startEncoderTime + "_delay_" + delayBitmapCount + ".jpg";
            if (isSaveBitmapFile) {
                saveFile(frameWidth, frameHeight, data, currentPath);
            } else {
                saveBitmap(data);
            }
            delayBitmapCount++;
        });
        if (delayRecorderDialogListener != null) {
            delayRecorderDialogListener.onStartRecorder();
        }
        // A fresh thread per session; it ends itself by posting MSG_STOP_ENCORDER once recording
        // has stopped and the queue is empty.
        new EncoderThread().start();
    }

    /**
     * Does not end encoding at once: it clears isStart and detaches the frame listener, so
     * EncoderThread encodes what is still queued and then posts MSG_STOP_ENCORDER. With errorPath
     * the in-memory queue is emptied and saving is turned off, so the handler deletes the output
     * file.
     */
    public void stopEncoder(boolean isSave, OnHelperListener onHelperListener, boolean errorPath) {
        if (delayRender == null) {
            return;
        }
        isStart = false;
        this.isSave = isSave;
        this.onHelperListener = onHelperListener;
        if (errorPath) {
            bitmapVector.clear();
            isSave = false;
            this.isSave = false;
        }
        Log.d(TAG, "stopEncoder: ----------------- isSave = " + isSave);
        M2Camera2.getInstance().setOnFrameListener(null);
        if (delayRecorderDialogListener != null) {
            delayRecorderDialogListener.onStopRecorder();
        }
    }

    /**
     * True while more than one frame waits in the active queue, e.g. 3 queued frames return true
     * and 1 returns false; a missing queue counts as nothing to wait for.
     */
    public boolean delayVideoNeedWaitToEncode() {
        if (isSaveBitmapFile) {
            if (delayPathVector == null) {
                return false;
            }
            if (delayPathVector.size() > 1) {
                return true;
            }
        } else {
            if (bitmapVector == null) {
                return false;
            }
            if (bitmapVector.size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes the compressed camera bytes into a full Bitmap held in memory until its frame is
     * encoded.
     */
    private void saveBitmap(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        addBitmap(bitmap);
    }

    /**
     * Locked on this; queuing a frame during an active session also sets isConfigEncoder so
     * EncoderThread stops waiting for a second frame.
     */
    private void addBitmap(Bitmap bitmap) {
        synchronized (this) {
            if (bitmapVector != null) {
                bitmapVector.add(bitmap);
                if (isStart) {
                    isConfigEncoder = true;
                }
            }

        }
    }

    /**
     * Removes the head, which is the same object as mBitmap; EncoderThread recycles it right after
     * this call.
     */
    private void removeBitmap() {
        synchronized (this) {
            if (bitmapVector != null && bitmapVector.size() > 0) {
                bitmapVector.remove(0);
            }
        }
    }

    /**
     * 保存文件
     */
    private void saveFile(int frameWidth, int frameHeight, byte[] bytes, String fileName) {

        File file = new File(fileName);
        if (!file.exists()) {
            try {
                if (fileName.contains(CameraUtils.Internal_SD_Card_Root)) {
                    // 创建设备文件
                    boolean isCreated = file.createNewFile();
                    if (!isCreated) {
                        Log.e(TAG, "MSG_SAVE_PICTURE : file created fail");
                        return;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        OutputStream fos = null;

        try {
            if (fileName.contains(CameraUtils.Internal_SD_Card_Root)) {
                // 创建输出流
                fos = new FileOutputStream(file);
            }
            // fos is null for paths outside the root; the return still passes through finally, and
            // nothing is queued.
            if (fos != null) {
                // 写入数据
                fos.write(bytes);
            } else {
                return;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Queueing only after the write keeps EncoderThread from decoding a frame that was never
        // stored.
        if (file.exists()) {
            addPath(fileName);
            if (isStart) {
                isConfigEncoder = true;
            }
        } else {
            Log.e(TAG, "saveFile: file save fail --- " + fileName);
        }
    }

    /**
     * Locked on this; a null path or missing queue is ignored.
     */
    private void addPath(String path) {
        synchronized (this) {
            if (delayPathVector != null && path != null) {
                try {
                    delayPathVector.add(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the encoded head path and deletes its file, but only under the SD-card root, so
     * frames do not pile up on disk during a long session.
     */
    private void removePath() {
        synchronized (this) {
            if (delayPathVector != null && delayPathVector.size() > 0) {
                removeFile = new File(delayPathVector.remove(0));
                if (removeFile.getAbsolutePath().contains(CameraUtils.Internal_SD_Card_Root)) {
                    removeFile.delete();
                }
            }
        }
    }

    /**
     * Feeds queued frames to delayRender one at a time. Before posting MSG_START_ENCORDER it sets
     * isSleep, and it posts nothing more until the handler clears isSleep after the draw, so only
     * one frame is ever in flight. encorderResult is -1 at start or after a failed frame, 0 while
     * a frame is in flight and 1 after a success. A new frame is sent only when it is not 0.
     */
    private class EncoderThread extends Thread {
        int errorCount = 0;

        @Override
        public void run() {
            while (true) {

                // Each pass holds the CameraRender class lock while it inspects the queue and
                // posts work.
                synchronized (CameraRender.class) {

                    if (!isSaveBitmapFile) {
                        // Session is over and nothing is left: ask the handler to finalize the
                        // file, then end this thread.
                        if (!isStart) {
                            if (bitmapVector.size() < 1) {
                                myHandler.sendEmptyMessage(MSG_STOP_ENCORDER);
                                return;
                            }
                        }

                        try {

                            // Polling interval: 100 ms for in-memory frames, 200 ms for file
                            // frames, which must be decoded from disk.
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Unless a new frame was just queued, an active session waits for at least
                        // two frames and a stopped one for at least one.
                        if (!isConfigEncoder) {
                            if (isStart) {
                                if (bitmapVector.size() < 2) {
                                    continue;
                                }
                            } else {
                                if (bitmapVector.size() < 1) {
                                    continue;
                                }
                            }
                        }

                        if (!isSleep && bitmapVector.size() >= 1 && encorderResult != 0) {
                            // Last frame was confirmed: drop it from the queue and recycle it, so
                            // the next head is loaded below; e.g. queue [A, B] after A succeeds
                            // becomes [B] with mBitmap = B.
                            if (encorderResult == 1 && isDrawSucceed) {
                                removeBitmap();
                                if (bitmapVector.size() < 1) {
                                    Log.e(TAG, "run: -1- bitmapVector.size() < 1");
                                    continue;
                                }
                                if (mBitmap != null && !mBitmap.isRecycled()) {
                                    mBitmap.recycle();
                                }
                                mBitmap = null;
                            } else if (encorderResult == -1 && isDrawSucceed) {
                                if (encorderErrorCount >= 5) {
                                    removeBitmap();
                                    if (bitmapVector.size() < 1) {
                                        Log.e(TAG, "run: -2- bitmapVector.size() < 1");
                                        continue;
                                    }
                                    if (mBitmap != null && !mBitmap.isRecycled()) {
                                        mBitmap.recycle();
                                    }
                                    mBitmap = null;
                                }
                            }
                            // mBitmap is null after a drop or at start, so the new head of the
                            // queue becomes the next frame to encode.
                            if (mBitmap == null || mBitmap.isRecycled()) {
                                try {
                                    mBitmap = bitmapVector.get(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (mBitmap == null || mBitmap.isRecycled()) {
                                Log.e(TAG, "handleMessage_MSG_START_ENCORDER: mBitmap = null");

                            } else {
                                // 将编码状态设置为编码中
                                if (encorderResult == 1) {
                                    encorderResult = 0;
                                }
                                isSleep = true;
                                myHandler.sendEmptyMessage(MSG_START_ENCORDER);
                            }
                        }

                    } else {

                        if (!isStart) {
                            if (delayPathVector.size() < 1) {
                                myHandler.sendEmptyMessage(MSG_STOP_ENCORDER);
                                return;
                            }
                        }

                        try {

                            sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (!isConfigEncoder) {
                            if (isStart) {
                                if (delayPathVector.size() < 2) {
                                    continue;
                                }
                            } else {
                                if (delayPathVector.size() < 1) {
                                    continue;
                                }
                            }
                        }

                        // Same protocol as the memory branch, except frames come from files and
                        // there is no drop at 5 failures; the handler's reset after more than 9
                        // failures is what moves past a failing frame.
                        if (!isSleep && delayPathVector.size() >= 1 && encorderResult != 0) {
                            if (encorderResult == 1 && isDrawSucceed) {
                                removePath();
                                if (delayPathVector.size() < 1) {
                                    Log.e(TAG, "run: -- delayPathVector.size() < 1");
                                    continue;
                                }
                                if (mBitmap != null && !mBitmap.isRecycled()) {
                                    mBitmap.recycle();
                                }
                                mBitmap = null;
                            }

                            // Read on every pass; a decode that returns null leaves mBitmap null,
                            // so the same path is decoded again on the next pass.
                            bitmapPath = delayPathVector.get(0);
                            if (mBitmap == null || mBitmap.isRecycled()) {
                                try {
                                    mBitmap = BitmapFactory.decodeFile(bitmapPath);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (mBitmap == null) {
                                Log.e(TAG, "handleMessage_MSG_START_ENCORDER: mBitmap = null");
                            } else {
                                // 将编码状态设置为编码中
                                if (encorderResult == 1) {
                                    encorderResult = 0;
                                }
                                isSleep = true;
                                myHandler.sendEmptyMessage(MSG_START_ENCORDER);
                            }
                        }

                    }

                }

            }
        }
    }

    /**
     * Called by DelayEncoder per frame: success sets encorderResult to 1 and failure to -1, which
     * EncoderThread reads to choose between advancing and retrying.
     */
    private DelayEncoder.OnEncoderFrameListener myOnEncoderFrameListener = new DelayEncoder.OnEncoderFrameListener() {

        @Override
        public void onFrameSucceed() {
            encorderResult = 1;
        }

        @Override
        public void onFrameFailed() {
            encorderResult = -1;
        }

        @Override
        public void onCompleted() {

        }

    };
    /**
     * Built in the constructor from the picture size; startEncoder takes only its EGL context and
     * frame interval, and passes its own size, fps, bitrate and output file.
     */
    private EncodeConfig myEncodeConfig;
    /**
     * Directory holding this session's frame files; emptied at session start and again when the
     * session ends.
     */
    private String delayFileDirectory;
    /**
     * Bound to the looper of the thread that constructed the renderer, as a Handler created with
     * no arguments is.
     */
    private MyHandler myHandler;
    private CaptureListner captureListner;
    private boolean isPause;

    /**
     * onStartRecorder and onStopRecorder come from startEncoder and stopEncoder; onDialogShow
     * fires after each frame encoded once recording has stopped, and onDialogDismiss when the
     * session is finalized.
     */
    public interface OnDelayRecorderDialogListener {
        void onDialogShow();

        void onDialogDismiss();

        void onStartRecorder();

        void onStopRecorder();
    }

    /**
     * True keeps delay frames as files on disk, false keeps decoded Bitmaps in memory; the
     * constructor picks it from total device memory.
     */
    private boolean isSaveBitmapFile;
    private Vector<String> delayPathVector;
    private Vector<Bitmap> bitmapVector;
    private YuvEncodeHelper.OnYuvHelperListener onYuvHelperListener;
    /**
     * Preview-thread state set by startPreviewThread and stopPreviewThread and acted on by
     * onPreviewDraw on the GL thread.
     */
    private int status = PREVIEW_THREAD_STATUS_DEFAULT;
    private static final int PREVIEW_THREAD_STATUS_DEFAULT = 0;
    private static final int PREVIEW_THREAD_STATUS_INIT = 1;
    private static final int PREVIEW_THREAD_STATUS_START = 2;
    private static final int PREVIEW_THREAD_STATUS_STOP = 3;

    /**
     * Runs before any GL context exists, so it only allocates CPU-side vertex and texture buffers,
     * queues and configuration; GL objects are created in onSurfaceCreated.
     */
    public CameraRender(MyGLSurfaceUtils myGLSurfaceUtils) {
        this.myGLSurfaceUtils = myGLSurfaceUtils;
        this.filterType = FilterType.NONE;
        this.encoderFilterType = FilterType.NONE;
        TextureEncoder.initialize();
        encoder = TextureEncoder.getInstance();

        mRunOnDraw = new LinkedList<Runnable>();

        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);

        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();

        mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
        mFilterTextureBuffer = OpenGLUtils
                .createFloatBuffer(TextureRotationUtils.TextureVertices);
        delayPathVector = new Vector<>();
        bitmapVector = new Vector<>();

        // This file only fills myEncodeConfig; the delay output path comes from startEncoder's
        // argument.
        String path = CameraUtils.BASE_PATH + "/1234.mp4";
        delayFileDirectory = CameraUtils.BASE_PATH + "Delay/";
        File file = new File(path);
        CameraSize cs = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
        Log.d(TAG, "CameraRenderCameraSize: " + cs.toString());
        int video_i_frame_interval = Atom2Account.getInstance().userInfo.camera2Parameters.getI_frame_interval();
        // The fourth argument is 5 x width x height, e.g. 60,000,000 for a 4000x3000 picture size.
        myEncodeConfig = new EncodeConfig(file, cs.width, cs.height, 5 * cs.width * cs.height, 30,
                video_i_frame_interval, 1, 44100,
                null);
        myHandler = new MyHandler();
        isUseCamera2 = true;
        // Defaults to keeping frames on disk and switches to memory only when getTotalMemorySize
        // reports at least 4*1024*1024*1024L.
        isSaveBitmapFile = true;
        try {
            if (SnoppaApp.getContext() != null) {
                long l = FileUtil.getTotalMemorySize(SnoppaApp.getContext());
                // The L suffix turns the last multiply into long arithmetic: 4*1024*1024 is the
                // int 4,194,304, and multiplying by 1024L gives 4,294,967,296. All-int arithmetic
                // would overflow to 0.
                if (l >= 4 * 1024 * 1024 * 1024L) {
                    isSaveBitmapFile = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the GL thread with a current context, so the camera texture, SurfaceTexture and
     * every filter are created and initialised here.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        textureId = OpenGLUtils.createTextureObj();
        surfaceTexture = new SurfaceTexture(textureId);

        Log.d(TAG,
                "onSurfaceCreated" + "  , textureId : " + textureId + " , surfaceTexture : " + surfaceTexture
                        + " , recordingEnabled : " + recordingEnabled);

        Log.d(TAG, "onSurfaceCreated: specular_mode = "
                + Atom2Account.getInstance().userInfo.cameraParameter.specular_mode);

        mFilter = new GPUImageFilter();
        mFilter.init();
        originFilter = new GPUImageTransformFilter();
        originFilter.init();
        gpuImageFilter2D = new GPUImageFilter2D();
        gpuImageFilter2D.init();
        gpuImageFaceReshapeFilter = new GPUImageFaceReshapeFilter(SnoppaApp.getContext());
        gpuImageFaceReshapeFilter.init();

        atomIfImageLookupFilter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0, R.drawable.lut_115);
        atomIfImageLookupFilter.init();
        atomFaceReshapeFilter = new AtomFaceReshapeFilter(SnoppaApp.getContext());
        atomFaceReshapeFilter.init();

        gpuImageHueFilter = new GPUImageHueFilter();
        gpuImageHueFilter.init();
        atomWaistFilter = new AtomWaistFilter();
        atomWaistFilter.init();
        atomWaistPointsFilter = new AtomWaistPointsFilter();
        atomWaistPointsFilter.init();

        gpuImageFilterGroup = new GPUImageFilterGroup(null);
        gpuImageFilterGroup.init();

        gpuImageFacePointsFilter = new GPUImageFacePointsFilter();
        gpuImageFacePointsFilter.init();
        atomGpuImageFilter = new AtomGPUImageFilter();
        atomGpuImageFilter.init();
        atomGpuImageFilter2D = new AtomGPUImageFilter2D();
        atomGpuImageFilter2D.init();
        /**
         * 拉伸滤镜
         */
        atomStretchFilter2D = new AtomStretchFilter2D();
        atomStretchFilter2D.init();

        // If TextureEncoder was still recording when the surface was rebuilt, RECORD_RESUME makes
        // the next frame rebind it to the new EGL context instead of starting over.
        recordingEnabled = encoder.isRecording();
        if (recordingEnabled) {
            encodingStatus = RECORD_RESUME;
        } else {
            encodingStatus = RECORD_OFF;
            encoder.initFilter(encoderFilterType);

        }
        // The initial filter goes through runOnDraw, so it is applied on the first drawn frame.
        M2Camera2.getInstance().setOnSessionListener(onSessionListener);
        if (Atom2Account.getInstance().userInfo.cameraParameter.beauty_mode) {
            addFilter(FilterType.MAGICBEAUTY2D);
        } else if (Atom2Account.getInstance().userInfo.cameraParameter.specular_mode) {
            addFilter(FilterType.EDGEDETECTION);
        } else {
            addFilter(FilterType.NONE);
        }
    }

    /**
     * Stores the output size and passes it to every filter, the preview and detection threads and
     * the pose and face helpers; it also requests NCNN setup on the next frame, which needs the
     * draw-time context.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged" + " , surfaceTexture : " + surfaceTexture + " , width : " + width + " , height : "
                + height);
        if (gl != null) {
            gl.glViewport(0, 0, width, height);
        }
        mOutputWidth = width;
        mOutputHeight = height;
        mFilter.onOutputSizeChanged(width, height);
        originFilter.onOutputSizeChanged(width, height);

        gpuImageFilterGroup.onOutputSizeChanged(width, height);
        gpuImageFaceReshapeFilter.onOutputSizeChanged(width, height);
        gpuImageFacePointsFilter.onOutputSizeChanged(width, height);
        atomGpuImageFilter.onOutputSizeChanged(width, height);
        atomGpuImageFilter2D.onOutputSizeChanged(width, height);
        gpuImageFilter2D.onOutputSizeChanged(width, height);
        atomIfImageLookupFilter.onOutputSizeChanged(width, height);
        atomFaceReshapeFilter.onOutputSizeChanged(width, height);
        gpuImageHueFilter.onOutputSizeChanged(width, height);
        atomWaistFilter.onOutputSizeChanged(width, height);
        atomWaistPointsFilter.onOutputSizeChanged(width, height);
        /**
         * 拉伸滤镜
         */
        atomStretchFilter2D.onOutputSizeChanged(width, height);

        // A camera start requested before the surface existed was deferred through isNeedStart and
        // is issued now that size and SurfaceTexture are known.
        if (isNeedStart) {
            sendStartCamera(false);
            isNeedStart = false;
        }
        PreviewThread.getInstance().setDefaultWidth(width);
        PreviewThread.getInstance().setDefaultHeight(height);
        NCNNThread.getInstance().setDefaultWidth(width);
        NCNNThread.getInstance().setDefaultHeight(height);

        ObjectDetectThread.getInstance().setDefaultWidth(width);
        ObjectDetectThread.getInstance().setDefaultHeight(height);

        GestureThread.getInstance().setDefaultWidth(width);
        GestureThread.getInstance().setDefaultHeight(height);

        SimplePoseInfo.getInstance().setViewSize(width, height);
        SimplePoseInfoVideo.getInstance().setViewSize(width, height);

        FaceDetectInfo.getInstance().setViewSize(width, height);
        FaceDetectInfoVideo.getInstance().setViewSize(width, height);
        setNCNNFilter();
    }

    /**
     * The four setters below pass a single value straight to gpuImageFaceReshapeFilter.
     */
    public void setTexelOffset(float beauty) {
        Log.d(TAG, "setTexelOffset: texelOffset = " + beauty);
        gpuImageFaceReshapeFilter.setTexelOffset(beauty);
    }

    public void setToneLevel(float beauty) {
        Log.d(TAG, "setToneLevel: toneLeve = " + beauty);
        gpuImageFaceReshapeFilter.setToneLevel(beauty);
    }

    public void setBeautyLevel(float beauty) {
        Log.d(TAG, "setBeautyLevel: beautyLeve = " + beauty);
        gpuImageFaceReshapeFilter.setBeautyLevel(beauty);
    }

    public void setBrightLevel(float beauty) {
        Log.d(TAG, "setBrightLevel: brightLevel = " + beauty);
        gpuImageFaceReshapeFilter.setBrightLevel(beauty);
    }

    /**
     * Detaches the session listener, stops the detection threads, destroys every filter and frees
     * the buffers. mBitmap is dropped without being recycled. The preview thread is stopped only
     * if it was started or stopping, and its state returns to default.
     */
    public void onDestroy() {
        M2Camera2.getInstance().setOnSessionListener(null);

        NCNNThread.getInstance().stopTracking();
        NCNNThread.getInstance().stopPreview();

        ObjectDetectThread.getInstance().stopTracking();
        ObjectDetectThread.getInstance().stopPreview();

        GestureThread.getInstance().stopTracking();
        GestureThread.getInstance().stopPreview();

        if (mFilter != null) {
            mFilter.destroy();
            mFilter = null;
        }

        if (originFilter != null) {
            originFilter.destroy();
            originFilter = null;
        }
        if (glImageDynamicStickerFilter != null) {
            glImageDynamicStickerFilter.destroy();
            glImageDynamicStickerFilter = null;
        }

        if (gpuImageFilterGroup != null) {
            gpuImageFilterGroup.destroy();
            gpuImageFilterGroup = null;
        }
        if (gpuImageFaceReshapeFilter != null) {
            gpuImageFaceReshapeFilter.destroy();
            gpuImageFaceReshapeFilter = null;
        }
        if (atomFaceReshapeFilter != null) {
            atomFaceReshapeFilter.destroy();
            atomFaceReshapeFilter = null;
        }

        if (atomIfImageLookupFilter != null) {
            atomIfImageLookupFilter.destroy();
            atomIfImageLookupFilter = null;
        }

        if (gpuImageHueFilter != null) {
            gpuImageHueFilter.destroy();
            gpuImageHueFilter = null;
        }

        if (atomWaistFilter != null) {
            atomWaistFilter.destroy();
            atomWaistFilter = null;
        }

        if (atomWaistPointsFilter != null) {
            atomWaistPointsFilter.destroy();
            atomWaistPointsFilter = null;
        }
        if (atomGpuImageFilter != null) {
            atomGpuImageFilter.destroy();
            atomGpuImageFilter = null;
        }
        if (atomGpuImageFilter2D != null) {
            atomGpuImageFilter2D.destroy();
            atomGpuImageFilter2D = null;
        }
        if (gpuImageFilter2D != null) {
            gpuImageFilter2D.destroy();
            gpuImageFilter2D = null;
        }
        /**
         * 拉伸滤镜
         */
        if (atomStretchFilter2D != null) {
            atomStretchFilter2D.destroy();
            atomStretchFilter2D = null;
        }

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap = null;
        }

        // Nulling these buffers makes any later onDrawFrame post MSG_RESET_BUFFER, which rebuilds
        // them and reopens the camera.
        if (mGLCubeBuffer != null) {
            mGLCubeBuffer.clear();
            mGLCubeBuffer = null;
        }
        if (mGLTextureBuffer != null) {
            mGLTextureBuffer.clear();
            mGLTextureBuffer = null;
        }
        if (mIntBuffer != null) {
            mIntBuffer.clear();
            mIntBuffer = null;
        }
        if (mByteBuffer != null) {
            mByteBuffer.clear();
            mByteBuffer = null;
        }

        if (status == PREVIEW_THREAD_STATUS_START || status == PREVIEW_THREAD_STATUS_STOP) {
            PreviewThread.getInstance().stopPreview();
        }
        status = PREVIEW_THREAD_STATUS_DEFAULT;

    }

    /**
     * 初始化读取数据的buffer
     */
    private void initBuffer(int width, int height) {
        if (mIntBuffer == null || mIntBuffer.capacity() < width * height * 4) {
            mIntBuffer = IntBuffer.allocate(width * height * 4);
        }
        mIntBuffer.clear();
        mIntBuffer.limit(width * height * 4);
        if (mByteBuffer == null || mByteBuffer.capacity() < width * height * 3) {
            mByteBuffer = ByteBuffer.allocate(mOutputWidth * mOutputHeight * 3);
        }
        mByteBuffer.order(ByteOrder.nativeOrder());
        mByteBuffer.clear();
        mByteBuffer.limit(width * height * 3);
    }

    private boolean isNeedStart = false;

    /**
     * Does nothing while a camera open is in progress or before the SurfaceTexture exists.
     * Otherwise it pauses drawing until the Camera2 session reports open, or the 1500 ms reset
     * fires, and opens the camera onto surfaceTexture at the current output size.
     */
    public void sendStartCamera(boolean isFromPressure) {
        Log.d(TAG, "sendStartCamera: 11111");
        if (myGLSurfaceUtils.isOpening())
            return;
        if (surfaceTexture != null) {
            Log.d(TAG, "sendStartCamera: 2222");
            isStopOnDrawFrame = true;
            myGLSurfaceUtils.setOpening(true);
            myGLSurfaceUtils.openCamera(isDoubleCamera, isUseCamera2, mOutputWidth, mOutputHeight, surfaceTexture,
                    isFromPressure);
        }
    }

    public void sendCloseCamera() {
        if (myGLSurfaceUtils != null) {
            myGLSurfaceUtils.closeCamera();
        }
    }

    private void release() {
        encoder.release();
    }

    /**
     * Once released, onDrawFrame's calls on surfaceTexture fail inside its try block and the rest
     * of that frame is skipped.
     */
    public void closeSurfaceTexture() {
        try {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "closeSurfaceTexture: surfaceTexture.release() failed");
            e.printStackTrace();
        }
    }

    /**
     * clearDraw(true) blanks every frame; clearDraw(false) stops that but keeps 3 more cleared
     * frames before normal drawing resumes.
     */
    public void clearDraw(boolean isClear) {
        this.isClear = isClear;
        int model = Atom2Account.getInstance().userInfo.currentShootingModel;
        if (!this.isClear) {
            clearCount = 3;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        try {
            if (isClear) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                surfaceTexture.updateTexImage();
                return;
            } else if (clearCount > 0) {
                clearCount--;
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                surfaceTexture.updateTexImage();
                return;

            }

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            if (mGLCubeBuffer == null || mGLTextureBuffer == null) {
                Log.e(TAG, "onDrawFrame: mGLCubeBuffer == null || mGLTextureBuffer == null");
                // Buffers are null after onDestroy; the handler recreates them and restarts the
                // camera.
                myHandler.sendEmptyMessage(MSG_RESET_BUFFER);
                surfaceTexture.updateTexImage();
                return;
            }

            if (isStopOnDrawFrame) {
                Log.e(TAG, "onDrawFrame: isStopOnDrawFrame == true");
                // Queued tasks still run while paused, so filter changes made during a camera
                // restart are not lost.
                myHandler.sendEmptyMessageDelayed(MSG_RESET_STOP_DRAW_FRAME, 1500);
                surfaceTexture.updateTexImage();
                runAll(mRunOnDraw);
                return;
            }

            surfaceTexture.updateTexImage();

            // Runs every frame: syncs beauty values, the lookup filter and the sticker filter from
            // the account settings.
            initDynamicStickerGroup();
            runAll(mRunOnDraw);

            int current = Atom2Account.getInstance().userInfo.currentShootingModel;

            // First pass draws the camera texture into an intermediate texture; each later stage
            // takes the previous stage's texture id and returns a new one.
            int drawTextureId = atomGpuImageFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);

            // The extra stages run only for shooting models 2 and 3 and only while before/after
            // comparison is off.
            if (!Atom2Account.getInstance().userInfo.beautyParam.isComparisonBeauty
                    && (current == 2 || current == 3)) {
                if (Atom2Account.getInstance().userInfo.beautyParam.filterPosition > 0) {
                    drawTextureId = atomIfImageLookupFilter.onDraw(drawTextureId, mGLCubeBuffer, mFilterTextureBuffer);
                }

                if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0) {
                    // 美型滤镜
                    drawTextureId = atomFaceReshapeFilter.onDraw(drawTextureId, mGLCubeBuffer, mFilterTextureBuffer);

                    try {
                        // 拉伸
                        ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
                        // Entry 8 drives stretch as progress/1000, e.g. 250 gives 0.25; entry 9
                        // drives the waist as progress/100, e.g. 40 gives 0.4. If the list has
                        // fewer than 10 entries the exception is caught and the frame keeps the
                        // texture from the earlier stages.
                        int intensity = faceBeautyList.get(8).getCurrentProgress();
                        atomStretchFilter2D.formatStretch(intensity / 1000.0F, mOutputWidth, mOutputHeight, 0);
                        drawTextureId = atomStretchFilter2D.onDraw(drawTextureId);

                        // 瘦腰
                        int longLegs = faceBeautyList.get(9).getCurrentProgress();
                        atomWaistFilter.mirrorY(false);
                        atomWaistFilter.setWaistValue(longLegs / 100.0F);
                        drawTextureId = atomWaistFilter.onDraw(drawTextureId, mGLCubeBuffer, mFilterTextureBuffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 动态贴纸
                if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0) {
                    // A sticker draw failure destroys the filter; initDynamicStickerGroup sees it
                    // null and loads it again on the next frame.
                    try {
                        if (glImageDynamicStickerFilter != null) {
                            drawTextureId = glImageDynamicStickerFilter.onDraw(drawTextureId, mGLCubeBuffer, mFilterTextureBuffer);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        glImageDynamicStickerFilter.destroy();
                        glImageDynamicStickerFilter = null;
                    }
                }
            }
            // Final pass draws the processed texture to the screen with the filter texture
            // coordinates.
            atomGpuImageFilter2D.drawFrame(drawTextureId, mGLCubeBuffer, mFilterTextureBuffer);

            // Preview and detection threads are signalled with the raw camera textureId, not the
            // filtered drawTextureId.
            NCNNThread.getInstance().framePreview();

            ObjectDetectThread.getInstance().framePreview();

            GestureThread.getInstance().framePreview();
            onPreviewDraw(EGL14.eglGetCurrentContext(), textureId);

            // Setup must happen here, where the EGL context is current, which is why
            // onSurfaceChanged only raises the flag.
            if (setNCNNFilter) {
                NCNNThread.getInstance().setFilter(EGL14.eglGetCurrentContext(), mOutputWidth, mOutputHeight,
                        textureId);

                ObjectDetectThread.getInstance().setFilter(EGL14.eglGetCurrentContext(), mOutputWidth, mOutputHeight, textureId);

                GestureThread.getInstance().setFilter(EGL14.eglGetCurrentContext(), mOutputWidth, mOutputHeight,
                        textureId);
                setNCNNFilter = false;
            }

            // Reads the frame just drawn from the framebuffer into the reused buffer matching
            // openGlFormat and hands it to the listener together with the output size.
            if (isLightPainting && !isStopLightPaint) {
                if (captureListner != null) {
                    initBuffer(mOutputWidth, mOutputHeight);
                    if (openGlFormat == GLES20.GL_RGBA) {
                        mIntBuffer.position(0);
                        gl.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
                                mIntBuffer);
                        captureListner.onFrameCapture(mIntBuffer, null, mOutputWidth, mOutputHeight, isStopLightPaint);
                    } else {
                        mByteBuffer.position(0);
                        gl.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GL10.GL_RGB, GL10.GL_UNSIGNED_BYTE,
                                mByteBuffer);
                        captureListner.onFrameCapture(null, mByteBuffer, mOutputWidth, mOutputHeight, isStopLightPaint);
                    }
                    isLightPainting = false;
                }
            }
            // The encoder also receives the raw camera texture, with the SurfaceTexture timestamp
            // in nanoseconds.
            onCameraDrawFrame(textureId, surfaceTexture.getTimestamp());
            if (currentContext == null) {
                currentContext = EGL14.eglGetCurrentContext();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (onYuvHelperListener != null) {
            onYuvHelperListener.onDraw();
        }

    }

    /**
     * -1 until setStopLightPaint reads it from the camera parameters; GL_RGBA selects the int
     * buffer, any other value the RGB byte buffer.
     */
    private int openGlFormat = -1;

    /**
     * For 90 or 270 degrees the rotated image is scaled by width/height and drawn at the origin of
     * a black canvas the size of the source, so the output keeps the source dimensions; e.g.
     * 1920x1080 uses scale 1920/1080 of about 1.78 and returns 1920x1080. Other angles return the
     * rotated bitmap at its rotated size.
     */
    private Bitmap rotateBimap(int rotation, Bitmap origen) {
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRotate(rotation);

        int width = origen.getWidth();
        int height = origen.getHeight();
        boolean falg = (rotation == 90 || rotation == 270);
        Bitmap bmp = null;
        if (falg) {
            float widthScale = (width * 1.0f) / height;
            matrix.postScale(widthScale, widthScale, (width * 1.0f) / 2, (height * 1.0f) / 2);
            bmp = Bitmap.createBitmap(origen, 0, 0, width, height, matrix, true);
            Bitmap dstbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Paint paint = new Paint();
            Canvas canvas = new Canvas(dstbmp);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bmp, 0, 0, paint);
            return dstbmp;
        } else {
            bmp = Bitmap.createBitmap(origen, 0, 0, width, height, matrix, true);
        }
        return bmp;
    }

    /**
     * Pauses the encoder directly, and isPause also makes onCameraDrawFrame skip feeding frames.
     */
    public void setPause(boolean isPause) {
        encoder.setPause(isPause);
        this.isPause = isPause;
    }

    /**
     * Acts only when recording is enabled and an EncodeConfig was given. OFF starts the encoder on
     * the current EGL context with the raw texture and rotation; RESUME rebinds an encoder that
     * survived a surface rebuild. A reported error disables recording. Otherwise the current
     * filter and strength are applied and the frame timestamp is signalled. A paused recorder
     * returns before any state change.
     */
    private void onCameraDrawFrame(int texId, long timestamp) {
        if (recordingEnabled && encodeConfig != null) {
            Log.d(TAG, "onCameraDrawFrame: isPause = " + isPause + " , encodingStatus = " + encodingStatus + " , "
                    + encoder.isError());
            if (isPause) {
                return;
            }
            switch (encodingStatus) {
                case RECORD_OFF:
                    // start recording
                    encodeConfig.updateEglContext(EGL14.eglGetCurrentContext());
                    encoder.startRecording(encodeConfig, delayRecorderDialogListener);
                    encoder.setRotation(rotation);

                    encoder.setTextureId(texId);
                    encodingStatus = RECORD_ON;
                    break;
                case RECORD_ON:
                    break;
                case RECORD_RESUME:
                    encoder.updateShareEglContext(EGL14.eglGetCurrentContext());
                    encoder.setTextureId(texId);
                    encoder.setRotation(rotation);
                    encodingStatus = RECORD_ON;
                    break;
                default:
                    throw new RuntimeException("unknow status:" + encodingStatus);
            }
            if (encoder.isError()) {
                recordingEnabled = false;
                return;
            }
            encoder.updateFilter(encoderFilterType, encoderAdjust);
            encoder.frameAvailable(timestamp);
        } else {
            // stop recording
            switch (encodingStatus) {
                case RECORD_ON:
                case RECORD_RESUME:
                    encoder.stopRecording(true, onHelperListener);
                    encodingStatus = RECORD_OFF;
                    break;
                case RECORD_OFF:
                    break;
                default:
                    throw new RuntimeException("unknow status:" + encodingStatus);
            }
        }
    }

    /**
     * GL calls must run on the GL thread, so other threads queue them here and onDrawFrame runs
     * them at the start of its next draw, even while drawing is paused.
     */
    public void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    /**
     * Holds the queue lock while the tasks run, so callers of runOnDraw wait until the drain
     * finishes. A task that queues another from the GL thread re-enters the same lock, and the new
     * task runs in the same drain because the loop checks again for an empty queue.
     */
    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    /**
     * Each config describes the filter of the same kind that getNormalGlobalGroup creates.
     */
    private FilterConfig whitBalanceFilterCfg;
    private FilterConfig vignetteFilterCfg;
    private FilterConfig brightnessFilterCfg;
    private FilterConfig contrastFilterCfg;
    private FilterConfig saturationFilterCfg;

    /**
     * type is the index in the face beauty list. Types 3 and 4 map 0..100 onto 0..1, e.g. 50 gives
     * 0.5. Type 10 maps onto a hue from 360 down to 320, so 50 gives 340. Types 5, 6 and 7 are
     * stored as value/100. Every call, even for an unhandled type, pushes the whole
     * saveBeautyParameter to atomFaceReshapeFilter.
     */
    public void adjustBeauty(int type, final int value) {
        if (saveBeautyParameter == null) {
            saveBeautyParameter = new BeautyParameter();
        }
        switch (type) {
            case RUDDY_INTENSITY:
                saveBeautyParameter.noseThinIntensity = value / 100.0f;
                break;
            case 3:
                atomFaceReshapeFilter.setBeautyValue(range(value, 0, 1));
                break;
            case 4:
                atomFaceReshapeFilter.setBrightLevel(range(value, 0, 1));
                break;
            case 5:
                saveBeautyParameter.faceNarrow = value / 100.0f;
                break;
            case 6:
                saveBeautyParameter.eyeEnlargeIntensity = value / 100.0f;
                break;
            case 10:
                gpuImageHueFilter.setHue(range(value, 360, 320));
                break;
            default:
                break;
        }
        atomFaceReshapeFilter.onBeauty(saveBeautyParameter);
    }

    /**
     * Position 0 means no lookup filter, and the current one is left untouched. A repeat of the
     * last position and progress returns early, so per-frame calls only rebuild on change. A
     * position past FilterTools.atom2Types is reset to 0. Rebuilding destroys the old lookup
     * filter, creates and sizes the new one, and queues the strength adjustment for the next draw.
     */
    public void adjustFilter(int position, int progress) {
        if (position == 0)
            return;

        if (saveFilterIndex == position && saveFilterValue == progress) {
            return;
        }
        saveFilterIndex = position;
        saveFilterValue = progress;

        if (position > FilterTools.atom2Types.length - 1) {
            position = 0;
        }
        if (atomIfImageLookupFilter != null) {
            atomIfImageLookupFilter.destroy();
            atomIfImageLookupFilter = null;
        }
        atomIfImageLookupFilter = (AtomIFImageLookupFilter) AtomFilterTools.getFilterByType(AtomFilterTools.atom2Types[position]);
        atomIfImageLookupFilter.init();
        atomIfImageLookupFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // encoderAdjust follows the preview strength so recordings match; a filter without
                // an adjustable strength records at 100.
                AtomFilterTools.FilterAdjuster adjuster = new AtomFilterTools.FilterAdjuster(atomIfImageLookupFilter);
                if (adjuster.canAdjust()) {
                    adjuster.adjust(progress);
                    encoderAdjust = progress;
                } else {
                    encoderAdjust = 100;
                }
            }
        });
    }

    private void initDynamicStickerGroup() {
        if (LandmarkEngine.getInstance().hasFace()) {
            atomFaceReshapeFilter.mirrorY(false);
        } else {
            atomFaceReshapeFilter.mirrorY(false);
        }

        ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam
                .getFaceBeautyList();
        // Reapplies every beauty value each frame, so changes in the account settings appear
        // without an explicit call.
        for (int i = 0; i < faceBeautyList.size(); i++) {
            int intentsity = faceBeautyList.get(i).getCurrentProgress();
            adjustBeauty(i, intentsity);
        }

        ArrayList<Atom2BeautyParam.Beauty> filterList = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
        int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        int filterProgress = filterList.get(filterPosition).getCurrentProgress();
        adjustFilter(filterPosition, filterProgress);

        // trackPosition 0 removes the sticker. A size change destroys the filter so it is rebuilt
        // at the current size. A new position or a missing filter loads sticker data from the
        // resource folder.
        int trackPosition = Atom2Account.getInstance().userInfo.beautyParam.trackPosition;
        if (trackPosition == 0) {
            if (glImageDynamicStickerFilter != null) {
                glImageDynamicStickerFilter.destroy();
                glImageDynamicStickerFilter = null;
            }
        } else {
            if (glImageDynamicStickerFilter != null) {
                if (glImageDynamicStickerFilter.getOutputWidth() != mOutputWidth
                        || glImageDynamicStickerFilter.getOutputHeight() != mOutputHeight) {
                    if (glImageDynamicStickerFilter != null) {
                        glImageDynamicStickerFilter.destroy();
                        glImageDynamicStickerFilter = null;
                    }
                }

            }

            // saveIndex is at least 1 and selects resource saveIndex-1, e.g. trackPosition 3 loads
            // resource 2. A failed decode leaves the filter null, so loading is tried again on the
            // next frame.
            if (glImageDynamicStickerFilter == null || trackPosition != saveIndex) {
                saveIndex = trackPosition;
                if (trackPosition < 1) {
                    saveIndex = 1;
                }
                if (glImageDynamicStickerFilter != null) {
                    glImageDynamicStickerFilter.destroy();
                    glImageDynamicStickerFilter = null;
                }
                String folderPath = ResourceHelper.getResourceDirectory(SnoppaApp.getCurrentActivity()) + File.separator
                        + ((ResourceData) ResourceHelper.getResourceList().get(saveIndex - 1)).unzipFolder;
                Log.d(TAG, "initDynamicStickerGroup: folderPath = " + folderPath);
                try {
                    DynamicSticker sticker = ResourceJsonCodec.decodeStickerData(folderPath);
                    Log.d(TAG, "initDynamicStickerGroup: sticker.dataList.size() = " + sticker.dataList.size());
                    glImageDynamicStickerFilter = new GLImageDynamicStickerFilter(SnoppaApp.getCurrentActivity(),
                            sticker);
                    glImageDynamicStickerFilter.init();
                    glImageDynamicStickerFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Linear map from a 0..100 percentage onto start..end, e.g. range(25, 0, 1) = 0.25 and
     * range(100, 360, 320) = 320; values outside 0..100 extrapolate past the ends.
     */
    protected float range(int percentage, float start, float end) {
        return (end - start) * percentage / 100.0f + start;
    }

    /**
     * Rebuilds gpuImageFilterGroup with originFilter first and, unless comparison mode is on, the
     * face-reshape filter, then reapplies the beauty and lookup values. Mirroring is off for
     * filter position 0 and otherwise on only while a face is detected.
     */
    private void initGPUImageFilterGroup() {

        int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        if (filterPosition == 0) {
            gpuImageFaceReshapeFilter.mirrorY(false);
        } else if (LandmarkEngine.getInstance().hasFace()) {
            gpuImageFaceReshapeFilter.mirrorY(true);
        } else {
            gpuImageFaceReshapeFilter.mirrorY(false);
        }

        gpuImageFilterGroup.clearFilter();
        gpuImageFilterGroup.addFilter(originFilter);

        if (Atom2Account.getInstance().userInfo.beautyParam.isComparisonBeauty) {
            gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            return;
        }

        gpuImageFilterGroup.addFilter(gpuImageFaceReshapeFilter);
        ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
        int faceBeautyPosition = Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition;
        faceBeautyList.get(faceBeautyPosition);

        for (int i = 0; i < faceBeautyList.size(); i++) {
            int intentsity = faceBeautyList.get(i).getCurrentProgress();
            adjustBeauty(i, intentsity);
        }

        ArrayList<Atom2BeautyParam.Beauty> filterList = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
        int fPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        int intentsity = filterList.get(fPosition).getCurrentProgress();
        adjustFilter(fPosition, intentsity);

        gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
    }

    /**
     * Deferred to the GL thread: rebuilds the group as origin, reshape and the given filter,
     * initialised here. mFilter and encoderFilterType keep their values.
     */
    public void addFilterInstance(FilterType filter, GPUImageFilter gpufilter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                gpuImageFilterGroup.clearFilter();
                gpuImageFilterGroup.addFilter(originFilter);
                gpuImageFilterGroup.addFilter(gpuImageFaceReshapeFilter);

                if (gpufilter != null) {
                    gpufilter.init();
                    gpuImageFilterGroup.addFilter(gpufilter);
                }

                filterType = filter;
                gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            }
        });
    }

    /**
     * Deferred to the GL thread. For any type but NONE the previous mFilter is destroyed and
     * replaced by the given instance, or by a new filter for the type if none is given. For NONE
     * the group holds only origin and reshape and mFilter is left as is. encoderFilterType follows
     * so recordings use the same type.
     */
    public void addFilter(FilterType filter, GPUImageFilter gpufilter) {
        Log.d(TAG, "addFilter:----- " + filter);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                gpuImageFilterGroup.clearFilter();
                gpuImageFilterGroup.addFilter(originFilter);
                gpuImageFilterGroup.addFilter(gpuImageFaceReshapeFilter);

                if (!filter.equals(FilterType.NONE)) {
                    if (mFilter != null) {
                        mFilter.destroy();
                        mFilter = null;
                    }
                    if (gpufilter != null) {
                        mFilter = gpufilter;
                    } else {
                        mFilter = FilterTools.getFilterByType(filter);
                    }
                    mFilter.init();
                    gpuImageFilterGroup.addFilter(mFilter);
                }
                gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
                filterType = filter;
                encoderFilterType = filter;

            }
        });
    }

    /**
     * Same as the two-argument form with a filter from FilterTools, and it also resets
     * encoderAdjust to 100 so the encoder uses full strength for the new type.
     */
    public void addFilter(final FilterType filter) {
        Log.d(TAG, "addFilter:----- " + filter);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                gpuImageFilterGroup.clearFilter();
                gpuImageFilterGroup.addFilter(originFilter);
                gpuImageFilterGroup.addFilter(gpuImageFaceReshapeFilter);

                if (!filter.equals(FilterType.NONE)) {
                    if (mFilter != null) {
                        mFilter.destroy();
                        mFilter = null;
                    }
                    mFilter = FilterTools.getFilterByType(filter);
                    mFilter.init();
                    gpuImageFilterGroup.addFilter(mFilter);
                }
                gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
                filterType = filter;
                encoderFilterType = filter;
                encoderAdjust = 100;

            }
        });
    }

    /**
     * On the GL thread, when the group holds more than one filter: mFilter is destroyed and
     * replaced by a new NONE filter that is not added to the group, both filter types become NONE,
     * and the last filter in the group is removed.
     */
    public void removeFilter(FilterType filter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Remove the last filter
                if (gpuImageFilterGroup.getFilters().size() > 1) {
                    mFilter.destroy();
                    mFilter = null;
                    filterType = FilterType.NONE;
                    encoderFilterType = FilterType.NONE;
                    mFilter = FilterTools.getFilterByType(filterType);
                    mFilter.init();
                    gpuImageFilterGroup.removeFilter(
                            gpuImageFilterGroup.getFilters().size() - 1);
                    gpuImageFilterGroup.onOutputSizeChanged(mOutputWidth, mOutputHeight);
                }
            }
        });
    }

    /**
     * Answers for the current mFilter; an adjuster is built on each call.
     */
    public boolean canAdjust() {
        return new FilterTools.FilterAdjuster(mFilter).canAdjust();
    }

    /**
     * Returns at once if there is no filter; otherwise the adjustment runs on the GL thread and
     * encoderAdjust follows the percentage, or 100 if the filter is not adjustable.
     */
    public void adjustFilter(final int percentage) {
        if (mFilter == null) {
            Log.e(TAG, "adjustFilter: --- mFilter = null");
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                FilterTools.FilterAdjuster adjuster =
                        new FilterTools.FilterAdjuster(mFilter);
                if (adjuster.canAdjust()) {
                    adjuster.adjust(percentage);
                    encoderAdjust = percentage;
                } else {
                    encoderAdjust = 100;
                }
            }
        });
    }

    /**
     * Parallel lists: the config at index i describes the filter at index i.
     */
    private List<GPUImageFilter> globalList;
    private List<FilterConfig> globalCfgList;

    /**
     * Creates each missing filter once and appends it, together with its config, in the order
     * vignette, brightness, contrast, white balance, saturation; later calls return the same list
     * without duplicates.
     */
    private List<GPUImageFilter> getNormalGlobalGroup() {
        if (globalList == null) {
            globalList = new ArrayList<>();
            globalCfgList = new ArrayList<>();
        }
        if (vignetteFilter2D == null) {
            vignetteFilter2D = new VignetteFilter2D(new PointF(0.5f, 0.5f),
                    new float[]{0f, 0f, 0f}, 0.75f, 0.75f);
            globalList.add(vignetteFilter2D);// 晕映滤镜
            vignetteFilterCfg = new FilterConfig(FilterType.VIGNETTEFILTER2D, null, null, null, null, null);
            globalCfgList.add(vignetteFilterCfg);
        }
        if (brightnessFilter2D == null) {
            brightnessFilter2D = new BrightnessFilter2D();
            globalList.add(brightnessFilter2D);
            brightnessFilterCfg = new FilterConfig(FilterType.BRIGHTNESSFILTER2D, null, null, null, null, null);
            globalCfgList.add(brightnessFilterCfg);
        }
        if (contrastFilter2D == null) {
            contrastFilter2D = new ContrastFilter2D();
            globalList.add(contrastFilter2D);
            contrastFilterCfg = new FilterConfig(FilterType.CONTRASTFILTER2D, null, null, null, null, null);
            globalCfgList.add(contrastFilterCfg);
        }
        if (whiteBalanceFilter2D == null) {
            whiteBalanceFilter2D = new WhiteBalanceFilter2D();
            globalList.add(whiteBalanceFilter2D);
            whitBalanceFilterCfg = new FilterConfig(FilterType.WHITEBALANCE2D, null, null, null, null, null);
            globalCfgList.add(whitBalanceFilterCfg);
        }
        if (saturationFilter2D == null) {
            saturationFilter2D = new SaturationFilter2D();
            globalList.add(saturationFilter2D);
            saturationFilterCfg = new FilterConfig(FilterType.SATURATIONFILTER2D, null, null, null, null, null);
            globalCfgList.add(saturationFilterCfg);
        }

        return globalList;
    }

    private BrightnessFilter2D brightnessFilter2D;
    private ContrastFilter2D contrastFilter2D;
    private WhiteBalanceFilter2D whiteBalanceFilter2D;
    private SaturationFilter2D saturationFilter2D;
    private VignetteFilter2D vignetteFilter2D;
    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;
    private FloatBuffer mFilterTextureBuffer;
    /**
     * Final, because it is also the lock used by runOnDraw and runAll.
     */
    private final Queue<Runnable> mRunOnDraw;

    /**
     * 设置美颜
     */
    public void setBeautyParam(BeautyParameter beautyParam) {

        if (gpuImageFaceReshapeFilter != null) {
            gpuImageFaceReshapeFilter.onBeauty(beautyParam);
        }
    }

    public EGLContext getCurrentContext() {
        return currentContext;
    }

    /**
     * 设置旋转
     */
    public void onRotationChanged(final int degress, final boolean flipH, final boolean flipV) {
        this.rotation = degress;
        if (encoder != null) {
            encoder.setRotation(degress);
        }
        Log.d(TAG, "onRotationChanged: degress = " + degress + " , flipH = " + flipH + " , flipV = " + flipV);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                changedRotation(degress, flipH, flipV);
                mFilter.onOutputSizeChanged(mOutputWidth, mOutputHeight);
            }
        });
    }

    /**
     * Replaces mGLTextureBuffer with new coordinates for the given angle and flips; any angle
     * other than 0, 90, 180 or 270 (e.g. 45) is treated as 0. With the wide-angle track setting
     * on, the camera's extra scale is applied to both buffers.
     */
    private void changedRotation(int degress, boolean flipH, boolean flipV) {
        switch (degress) {
            case 0:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();

                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipH, flipV, Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale()));
                } else {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipH, flipV));
                }
                break;
            case 90:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipH, flipV, Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale()));
                } else {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipH, flipV));
                }
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipH, flipV, Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale()));
                } else {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipH, flipV));
                }
                break;
            case 270:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipH, flipV, Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale()));
                } else {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipH, flipV));
                }
                break;
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipH, flipV, Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale()));
                } else {
                    mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipH, flipV));
                }
                break;
        }

        if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
            mFilterTextureBuffer = OpenGLUtils
                    .createFloatBuffer(TextureRotationUtils.TextureVertices, Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale());
        } else {
            mFilterTextureBuffer = OpenGLUtils
                    .createFloatBuffer(TextureRotationUtils.TextureVertices);
        }
    }

    /**
     * Exactly one buffer is non-null, depending on openGlFormat. The same buffer is cleared and
     * refilled on the next readback.
     */
    public interface CaptureListner {
        void onFrameCapture(IntBuffer intBuffer, ByteBuffer byteBuffer, int outputWidth, int outputHeight, boolean isStopLightPaint);
    }

    public GPUImageFilter getmFilter() {
        return mFilter;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public boolean isUseCamera2() {
        return isUseCamera2;
    }

    public int getEncodingStatus() {
        return encodingStatus;
    }

    /**
     * The value must be one of the RECORD_ states, otherwise onCameraDrawFrame throws on the next
     * frame.
     */
    public void setEncodingStatus(int encodingStatus) {
        this.encodingStatus = encodingStatus;
    }

    public boolean isStart() {
        return isStart;
    }

    public boolean isNeedStart() {
        return isNeedStart;
    }

    /**
     * Read by onSurfaceChanged, which starts the camera and clears the flag.
     */
    public void setNeedStart(boolean isNeedStart) {
        this.isNeedStart = isNeedStart;
    }

    public void setNCNNFilter() {
        setNCNNFilter = true;
    }

    /**
     * Only valid from the default state; the thread is actually started on the GL thread in
     * onPreviewDraw, because it needs the current EGL context.
     */
    public void startPreviewThread() {
        Log.d(TAG, "startPreviewThread: ");
        if (status != PREVIEW_THREAD_STATUS_DEFAULT) {
            Log.w(TAG, "startPreviewThread: thread is start");
            return;
        }
        status = PREVIEW_THREAD_STATUS_INIT;
    }

    /**
     * Only valid once the thread has started; the stop runs on the next frame.
     */
    public void stopPreviewThread() {
        Log.d(TAG, "stopPreviewThread: status = " + status);
        if (status != PREVIEW_THREAD_STATUS_START) {
            Log.w(TAG, "stopPreviewThread: thread is stop");
            return;
        }
        status = PREVIEW_THREAD_STATUS_STOP;
    }

    /**
     * Called each full frame: INIT starts the preview thread and hands it context, size and
     * texture, then moves to START; START signals a frame; STOP stops the thread and returns to
     * DEFAULT.
     */
    private void onPreviewDraw(EGLContext eglContext, int textureId) {
        switch (status) {
            case PREVIEW_THREAD_STATUS_DEFAULT:
                break;
            case PREVIEW_THREAD_STATUS_INIT:
                PreviewThread.getInstance().startPreview();
                Log.d(TAG, "onPreviewDraw: " + mOutputWidth + " , " + mOutputHeight);
                CameraUtils.getInstance().getCameraRotation();
                PreviewThread.getInstance().setFilter(eglContext, mOutputWidth, mOutputHeight, textureId);
                status = PREVIEW_THREAD_STATUS_START;
                break;
            case PREVIEW_THREAD_STATUS_START:
                PreviewThread.getInstance().framePreview();
                break;
            case PREVIEW_THREAD_STATUS_STOP:
                PreviewThread.getInstance().stopPreview();
                status = PREVIEW_THREAD_STATUS_DEFAULT;
                break;
            default:
                break;
        }
    }

    /**
     * Finalizes delay sessions and encodes frames handed over by EncoderThread, keeping
     * DelayRender calls on one looper thread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_RESET_STOP_DRAW_FRAME:
                    // Every paused frame posted one delayed message; the first handled removes the
                    // rest.
                    myHandler.removeMessages(MSG_RESET_STOP_DRAW_FRAME);
                    isStopOnDrawFrame = false;
                    break;
                case MSG_RESET_BUFFER:
                    // Buffers are rebuilt only if still missing, with unrotated coordinates, and
                    // the camera is reopened so drawing starts again.
                    myHandler.removeMessages(MSG_RESET_BUFFER);
                    if (mGLCubeBuffer == null || mGLTextureBuffer == null) {
                        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                                .order(ByteOrder.nativeOrder()).asFloatBuffer();
                        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
                        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                                .order(ByteOrder.nativeOrder()).asFloatBuffer();
                        if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                            mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, false, Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale()));
                        } else {
                            mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
                        }
                        if (Atom2Account.getInstance().userInfo.settingsParameter.openWideAngleAgilityTrack) {
                            mFilterTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices,
                                    Atom2Account.getInstance().userInfo.camera2Parameters.getExtraCameraMinusScale());
                        } else {
                            mFilterTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices);
                        }

                        sendStartCamera(false);
                    }
                    break;
                case MSG_STOP_ENCORDER:
                    Log.d(TAG, "handleMessage: MSG_STOP_ENCORDER   " + isSave);
                    String outputPath;
                    // The path must be read before release; the stored frames are then deleted and
                    // the output is reported when saving, or deleted under the SD-card root
                    // otherwise.
                    outputPath = delayRender.getFilePath();
                    delayRender.release();

                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        mBitmap.recycle();
                        mBitmap = null;
                    }

                    Log.d(TAG, "handleMessage: delayRecorderDialogListener = " + delayRecorderDialogListener);
                    if (delayRecorderDialogListener != null) {
                        delayRecorderDialogListener.onDialogDismiss();
                    }
                    FileUtil.deleteAllFiles(new File(delayFileDirectory));
                    if (isSave) {
                        if (onHelperListener != null) {
                            onHelperListener.onCompletedPath(outputPath);
                        }
                    } else {
                        if (!TextUtils.isEmpty(outputPath)) {
                            File file = new File(outputPath);
                            if (file.exists()) {
                                if (outputPath.contains(CameraUtils.Internal_SD_Card_Root)) {
                                    file.delete();
                                }
                            }
                        }

                    }

                    break;
                case MSG_START_ENCORDER:
                    // No usable Bitmap: clear the in-flight flags so EncoderThread can pick a
                    // frame again.
                    if (mBitmap == null || mBitmap.isRecycled()) {
                        Log.e(TAG, "handleMessage_MSG_START_ENCORDER: mBitmap = " + mBitmap);
                        isConfigEncoder = false;
                        isSleep = false;
                    } else {

                        delayRender.setBitmap(mBitmap);
                        // encorderErrorCount goes to 0 only when the draw succeeds and
                        // encorderResult is 1. Failures count up from 0, and the attempt after the
                        // count reaches 10 forces a success so EncoderThread drops the frame and
                        // moves on.
                        isDrawSucceed = delayRender.draw();
                        if ((encorderResult == 1) && isDrawSucceed) {
                            encorderErrorCount = 0;
                        } else if (encorderErrorCount > 9) {
                            // 连续失败过多时重置状态，继续下一帧
                            encorderResult = 1;
                            isDrawSucceed = true;
                            encorderErrorCount = 0;
                        } else {
                            encorderErrorCount++;
                        }

                        isConfigEncoder = false;
                        isSleep = false;
                        // Once recording has stopped, every frame drained from the queue fires
                        // onDialogShow.
                        if (!isStart) {
                            if (delayRecorderDialogListener != null) {
                                delayRecorderDialogListener.onDialogShow();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Until this is set, onCameraDrawFrame ignores recordingEnabled and never starts
     * TextureEncoder.
     */
    public void setEncodeConfig(EncodeConfig encodeConfig) {
        this.encodeConfig = encodeConfig;
    }

    public void setOnDelayRecorderDialogListener(OnDelayRecorderDialogListener delayRecorderDialogListener) {
        this.delayRecorderDialogListener = delayRecorderDialogListener;
    }

    /**
     * Its onDraw runs after every frame that is not cut short by an early return in onDrawFrame.
     */
    public void setOnYuvHelperListener(YuvEncodeHelper.OnYuvHelperListener onYuvHelperListener) {
        this.onYuvHelperListener = onYuvHelperListener;

    }
}
