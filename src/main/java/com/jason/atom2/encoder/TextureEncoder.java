/*
 * Records video on a dedicated looper thread that owns its own EGL context, shared with the
 * caller's, so the caller's texture can be drawn through a chain of GPU filters into the input
 * surface of a CameraEncoderCore. The public methods run on other threads and either post a
 * message to EncoderHandler or set a field. The handle* methods run on the encoder thread, and
 * mReadyFence guards the handoff of mReady, mRunning and encodeHandler between the two sides. Call
 * initialize() first, then getInstance(). startRecording must come before frameAvailable,
 * updateFilter, stopRecording and the other posting calls, because encodeHandler stays null until
 * the thread is up. Each frame lazily builds the filters and re-reads beauty, filter, sticker and
 * mirror settings from Atom2Account, so setting changes show on the next frame. stopRecording
 * releases every GL object and quits the thread 500 ms later, deleting the output file if the
 * start failed.
 */
package com.jason.atom2.encoder;

import android.hardware.Camera;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jason.atom2.R;
import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.atom2.filter.FilterTools;
import com.jason.atom2.filter.GPUImageFaceReshapeFilter;
import com.jason.atom2.filter.GPUImageFilter;
import com.jason.atom2.filter.GPUImageFilterGroup;
import com.jason.atom2.filter.OpenGLUtils;
import com.jason.atom2.filter.Rotation;
import com.jason.atom2.filter.TextureRotationUtil;
import com.jason.atom2.filter.atom2.BeautyParameter;
import com.jason.atom2.filter.atom2.GPUImageHueFilter;
import com.jason.atom2.filter.atom2.GPUImageTransformFilter;
import com.jason.atom2.filter.makeup.AtomFaceReshapeFilter;
import com.jason.atom2.filter.makeup.AtomFilterTools;
import com.jason.atom2.filter.makeup.AtomGPUImageFilter;
import com.jason.atom2.filter.makeup.AtomGPUImageFilter2D;
import com.jason.atom2.filter.makeup.AtomIFImageLookupFilter;
import com.jason.atom2.filter.makeup.AtomStretchFilter2D;
import com.jason.atom2.filter.makeup.AtomWaistFilter;
import com.jason.atom2.filter.resource.ResourceHelper;
import com.jason.atom2.filter.resource.ResourceJsonCodec;
import com.jason.atom2.filter.resource.bean.ResourceData;
import com.jason.atom2.filter.stickers.GLImageDynamicStickerFilter;
import com.jason.atom2.filter.stickers.bean.DynamicSticker;
import com.jason.atom2.filter.utils.TextureRotationUtils;
import com.jason.atom2.helper.OnHelperListener;
import com.jason.atom2.helper.SimplePoseInfoVideo;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.FilterType;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2BeautyParam;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineVideo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * 用于视频编码的类，此类为单例模式
 * use initialize() method to init the encoder and get the instance()
 * */
public class TextureEncoder implements Runnable {
    private static final String TAG = "TextureEncoder";

    /**
     * Codes dispatched by the switch in EncoderHandler.handleMessage; each value must stay
     * distinct because that switch selects on it alone.
     */
    public static final int MSG_AUDIO_TRACK_READY = 11;
    public static final int MSG_VIDEO_TRACK_READY = 10;
    private static final int MSG_UPDATE_ROTATION = 9;
    private static final int MSG_REMOVE_FILTER = 2; //移除滤镜
    private static final int MSG_UPDATE_FILTER = 7; //滤镜参数调整
    private static final int MSG_SET_TEXTURE_ID = 4;
    private static final int MSG_STOP_RECORDING = 1;//停止录制
    private static final int MSG_START_RECORDING = 0;//开始录制
    /**
     * A frame message carries its 64-bit timestamp split across arg1 and arg2, because Message has
     * only int arguments.
     */
    private static final int MSG_FRAME_AVAILABLE = 3; // SurfaceTexture有新的frame数据待处理
    private static final int MSG_UPDATE_SHARED_CONTEXT = 6;
    private static final int MSG_QUIT = 8;//释放资源，关闭线程
    /**
     * Filter kept at index 1 of gpuImageFilterGroup, behind the transform filter at index 0; it is
     * rebuilt whenever the filter type changes.
     */
    private GPUImageFilter currentFilter; //当前已设置的滤镜
    /**
     * Assigned on the encoder thread in run() and read by callers on other threads, hence
     * volatile; it is null before the first start and again after the looper exits.
     */
    private volatile EncoderHandler encodeHandler;//接收其他线程传递过来的消息，在这里处理
    /**
     * Guarded by mReadyFence; true from startRecording until run() leaves its loop, and it stops a
     * second thread from being started.
     */
    private boolean mRunning;
    private EglCore mEglCore;//简单的egl环境管理工具
    private WindowSurface encodeSurface;
    /**
     * Volatile so the double-checked locking in initialize() never publishes a half-built instance
     * to another thread.
     */
    private static volatile TextureEncoder instance;
    /**
     * Last adjustment value applied to currentFilter; it is reset to 100 whenever a new filter is
     * created, and handleUpdateFilter skips any value equal to it.
     */
    private int filterAdjust;//当前滤镜操作的调节值 对应着 currentFilter
    private FilterType filterType;//当前设置的滤镜
    private GPUImageFilterGroup gpuImageFilterGroup;
    private GPUImageTransformFilter gpuImageTransformFilter;
    /**
     * Set when prepareEncoder throws; most handlers then return early, and its value rides in the
     * MSG_QUIT message to decide whether the output file is deleted.
     */
    private boolean isError;
    /**
     * Defaults only; prepareEncoder overwrites both with the requested size before any filter is
     * sized.
     */
    private int mWidth = 1920;//视频的宽，应该等于预设的分辨率。
    private int mHeight = 1080;//视频的高，应该等于预设的分辨率。
    /**
     * Written from the caller's thread by setTextureId and read on the encoder thread for every
     * frame; it names a texture in the shared EGL context.
     */
    private int mTextureId;// 摄像头或屏幕裁剪图片的纹理id
    /**
     * Lock for mReady, mRunning and the encodeHandler handoff; startRecording waits on it until
     * run() signals it.
     */
    private final Object mReadyFence = new Object();
    private boolean mReady;
    private FloatBuffer mGLCubeBuffer;//存放视频图像顶点的Buffer
    private FloatBuffer mGLTextureBuffer;//视频图像顶点在纹理坐标系中的位置的Buffer（计算得到）
    private OnHelperListener onHelperListener;
    /**
     * Static so the MSG_QUIT branch of the static handler can reach it; cleared in prepareEncoder,
     * then set to the encoder core's current output path.
     */
    private static String filePath = "";
    private CameraEncoderCore encodeCore;
    private GLImageDynamicStickerFilter glImageDynamicStickerFilter;

    /**
     * 创建一个TextureEncoder实例，并初始化
     * */
    public static void initialize() {
        // Double-checked locking: the outer check skips the lock once built, and the inner check
        // stops two racing callers from both constructing an instance. Only the object is created
        // here; no thread is started.
        if (instance == null) {
            synchronized (TextureEncoder.class) {
                if (instance == null) {
                    instance = new TextureEncoder();
                }
            }
        }
    }

    /**
     * Body of the thread started by startRecording. Looper.prepare must run before the Handler is
     * built, since a Handler binds to the looper of the thread that creates it.
     */
    @Override
    public void run() {
        Looper.prepare();//初始化Looper
        // 创建Handler，使用Looper
        synchronized (mReadyFence) {
            encodeHandler = new EncoderHandler(this);//创建消息处理Handler
            mReady = true;
            // Wakes the wait loop in startRecording, which may then post MSG_START_RECORDING
            // safely.
            mReadyFence.notify();//解锁，告诉其他线程初始化完毕
        }

        //开始消息循环，等待消息
        Looper.loop();

        // Reached only after MSG_QUIT calls looper.quit(). Clearing mRunning and mReady lets a
        // later startRecording create a fresh thread and makes the mReady guards drop calls in the
        // meantime.
        Log.w(TAG, "Encoder thread exiting");
        synchronized (mReadyFence) {
            mReady = mRunning = false;
            encodeHandler = null;
        }
    }

    private CameraRender.OnDelayRecorderDialogListener dialogListener;

    /**
     * 启动一个新的视频编码线程，线程中做了初始化工作
     * */
    public void startRecording(EncodeConfig config, CameraRender.OnDelayRecorderDialogListener listener) {
        // Blocks the caller until the new thread has built its handler, so the message posted at
        // the end always finds a non-null encodeHandler. A call made while a thread is already
        // running returns without posting anything.
        Log.d(TAG, "Encoder: startRecording()");
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureEncoder").start();//如果之前没有场景录制过，那么创建一个新的线程
            // A loop rather than a single wait, because wait can return spuriously or on
            // interrupt; the interrupt is swallowed and mReady is checked again.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        // Stored before the message is posted, so prepareEncoder on the encoder thread sees it
        // when it constructs CameraEncoderCore.
        this.dialogListener = listener;
        //向消息队列中发送一个消息
        encodeHandler.sendMessage(
                encodeHandler.obtainMessage(MSG_START_RECORDING, config));
    }

    /**
     * 返回是否正在进行录制
     * */
    public boolean isRecording(){
        // Reads under the same lock run() uses when it clears mRunning on exit.
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    /**
     * 通知视频编码线程停止录制
     * */
    public void stopRecording(final boolean isSaveMedia, final OnHelperListener mListener) {
        Log.d(TAG, "stopRecording()");
        // Kept in a field because handleStopRecording passes it on to stopAudioRecord on the
        // encoder thread.
        onHelperListener = mListener;

        // Drops every queued frame, filter and rotation message, so the stop message is handled
        // next instead of after a backlog. It relies on encodeHandler, which exists only after
        // startRecording.
        encodeHandler.removeCallbacksAndMessages(null);
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_STOP_RECORDING, isSaveMedia));
    }

    /**
     * 这里面使用了同步锁，这里设置的是绘制图像纹理，是录制视频的内容。
     * <p>
     * 作用：设置surfaceTexture绘图所用到的纹理ID。(SurfaceTexture图形流中包含的帧数据也将更新到该纹理中)
     */
    public void setTextureId(int id) {
        // The new id is ignored until the encoder thread is ready; the write happens outside the
        // lock and is read by the next handled frame.
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        mTextureId = id;//图像绘制纹理
    }

    /**
     * 更新EGL共享上下文
     * */
    public void updateShareEglContext(EGLContext context){
        // The encoder thread rebuilds its EGL objects against the new context in
        // handleUpdateShareContext; this call needs a running thread.
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, context));
    }

    /**
     * 释放资源，重置默认参数设置
     * */
    public void release() {
        // Called on the encoder thread from handleStopRecording while its EGL surface is still
        // current. Filters are destroyed first, then the surface, then the EglCore, so the context
        // stays current while the filters are torn down. Each field is nulled so the next
        // recording recreates it lazily.
        if (currentFilter != null) {
            currentFilter.destroy();
            currentFilter = null;
        }
        if (gpuImageTransformFilter != null) {
            gpuImageTransformFilter.destroy();
            gpuImageTransformFilter = null;
        }
        if (gpuImageFaceReshapeFilter != null) {
            gpuImageFaceReshapeFilter.destroy();
            gpuImageFaceReshapeFilter = null;
        }
        if (gpuImageFilterGroup != null) {
            gpuImageFilterGroup.destroy();
            gpuImageFilterGroup = null;
        }
        if (atomStretchFilter2D != null) {
            atomStretchFilter2D.destroy();
            atomStretchFilter2D = null;
        }
        if (gpuImageHueFilter != null) {
            gpuImageHueFilter.destroy();
            gpuImageHueFilter = null;
        }
        if (glImageDynamicStickerFilter != null) {
            glImageDynamicStickerFilter.destroy();
            glImageDynamicStickerFilter = null;
        }
        if (atomFaceReshapeFilter != null) {
            atomFaceReshapeFilter.destroy();
            atomFaceReshapeFilter = null;
        }
        if (atomWaistFilter != null) {
            atomWaistFilter.destroy();
            atomWaistFilter = null;
        }
        if (atomIfImageLookupFilter != null) {
            atomIfImageLookupFilter.destroy();
            atomIfImageLookupFilter = null;
        }
        if (atomGpuImageFilter != null) {
            atomGpuImageFilter.destroy();
            atomGpuImageFilter = null;
        }
        if (atomGpuImageFilter2D != null) {
            atomGpuImageFilter2D.destroy();
            atomGpuImageFilter2D = null;
        }


        // The window surface is released before the EglCore that created it.
        if (encodeSurface != null) {
            encodeSurface.releaseEglSurface();
            encodeSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        // Nulling the buffers makes handleFrameAvaliable skip any frame that arrives after
        // release.
        if (mGLCubeBuffer != null) {
            mGLCubeBuffer.clear();
            mGLCubeBuffer = null;
        }
        if (mGLTextureBuffer != null) {
            mGLTextureBuffer.clear();
            mGLTextureBuffer = null;
        }

        // Resetting the saved pair forces adjustFilter to rebuild the lookup filter on the next
        // recording, even when the index and progress are unchanged.
        saveFilterIndex = 0;
        saveFilterValue = 0;

    }

    /**
     * 当一帧图像数据可用时调用。
     * 使用跨线程通信的方式调用
     * */
    public void frameAvailable(long timestamp) {
        // Frames that arrive before the encoder thread is ready are dropped rather than queued.
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }

        // A zero timestamp is skipped, so no frame reaches the encoder with presentation time
        // zero.
        if (timestamp == 0) {
            Log.w(TAG, "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }

        // High 32 bits go in arg1 and low 32 bits in arg2. For example 0x1_8000_0000 gives arg1 =
        // 1 and arg2 = -2147483648; the handler masks arg2 with 0xffffffffL to undo sign extension
        // and ORs in arg1 << 32, which restores 0x1_8000_0000.
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_FRAME_AVAILABLE,
                (int) (timestamp >> 32), (int) timestamp));

    }

    /**
     * 初始化滤镜对象
     * OpenGL_ES_2.0框架中，最重要的编程思想之一是，在渲染管线中，定点着色和片段着色都是由着色器决定的
     * GLSL语言编程时的两个主要工作是：获得所有的数据值:在主机端，采用三种限定符(attribute、uniform和varying)；
     * 编写着色器代码 glsl代码
     * */
    public void initFilter(FilterType filter) {
        // Records the type that handleStartRecording and handleUpdateShareContext act on; a null
        // type makes both skip their filter setup. The transform filter and the group are created
        // only if absent, and the transform is not added to the group here:
        // initGpuImageFilterGroup adds it when it finds the group empty.
        filterType = filter;
        Log.d(TAG, "initFilter: --------------");
        //Transform滤镜提供一些最基本的原始操作来处理一张图像
        if (gpuImageTransformFilter == null) {
            gpuImageTransformFilter = new GPUImageTransformFilter();
            gpuImageTransformFilter.init();
        }

        //这边创建一个滤镜组，因为滤镜效果本身都是一层层叠上去的
        if (gpuImageFilterGroup == null) {
            gpuImageFilterGroup = new GPUImageFilterGroup(null);
            gpuImageFilterGroup.init();
        }
    }

    /**
     * 通过MSG_UPDATE_FILTER消息调节滤镜的操作值，对结果进行实时渲染
     * */
    public void updateFilter(FilterType filter, int adjust) {
        // Calls made before the encoder thread is ready are dropped.
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }
        // adjust goes in both arg1 and arg2, but the handler reads only arg1; the type travels in
        // obj.
        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_UPDATE_FILTER, adjust, adjust, filter));
    }

    /**
     * 移除Filter
     * */
    public void removeFilter(FilterType filterType) {
        // Calls made before the encoder thread is ready are dropped; handleRemoveFilter then acts
        // only if the type matches the active one.
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
        }

        encodeHandler.sendMessage(encodeHandler.obtainMessage(MSG_REMOVE_FILTER, filterType));
    }
    /**
     * Camera rotation in degrees, read from CameraUtils in handleUpdateRotation; setRotation maps
     * it to a Rotation value.
     */
    private int currentRotation; //当前旋转角度
    /**
     * The angle is always stored. The message is posted only while recording, because outside a
     * recording there may be no handler, and it travels as a boxed Integer in obj.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
        if (isRecording()) {
            encodeHandler.sendMessage(
                    encodeHandler.obtainMessage(MSG_UPDATE_ROTATION, rotation));
        }
    }
    /**
     * 准备并初始化视频编码器。
     * */
    private void prepareEncoder(EGLContext eglContext, int w, int h, int fps, int interval, int bitrate, File outputFile,
                                CameraEncoderCore.CameraEncoerCoreListener cameraEncoerCoreListener)
            throws Exception {
        // Order matters: the encoder core comes first because its input surface backs the
        // WindowSurface; the EglCore shares eglContext so the caller's mTextureId is visible here;
        // and makeCurrent must precede every GL call on this thread.
        try {
            Log.d(TAG, "prepareEncoder:frameRate =  " + fps);
            // Cleared first, so a failure before encodeCore exists leaves no stale path for
            // MSG_QUIT to delete.
            filePath = "";

            mWidth = w;
            mHeight = h;
            // The audio sample rate comes from the account's camera settings, not from the start
            // config.
            int sampleRates = (int) Atom2Account.getInstance().userInfo.camera2Parameters.getCurrentSampleRates();//采样率
            //拼装的编码的一些参数，
            EncodeConfig config = new EncodeConfig(outputFile,
                    mWidth, mHeight, bitrate, fps, interval, 1,
                    sampleRates, cameraEncoerCoreListener);

            //初始化CameraEncoderCore，包括编码器的初始化和混合器的初始化等
            encodeCore = new CameraEncoderCore(config, dialogListener);

            //基于传递进来的外部EGL上下文，初始化内部EGLContext。简单的EGL环境管理
            mEglCore = new EglCore(eglContext, 1);
            //创建显示纹理的EGLSurface（在这里就是创建了一个编码视频的新的EGL环境）
            encodeSurface = new WindowSurface(mEglCore, encodeCore.getEncodeSurface(), true);

            encodeSurface.makeCurrent();//设置当前的EGL环境(使本线程中EGL环境变为当前EGL环境)

            //GLES使用了项点坐标系统，可以看成纹理图像在设备坐标中的点
            //这里将2D图片顶点坐标填入到缓存中
            mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            // position(0) after put, so readers start at the first vertex rather than at the end
            // of the data.
            mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);

            //真实的图形大小和位置，这里使用的是不旋转的标准图片格式。
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
            // Remembered for MSG_QUIT, which deletes this file when the recording ended in error.
            if (null != encodeCore) {
                filePath = encodeCore.getCurrentPath();
            }
        } catch (Exception e) {
            // Rethrown after logging, so handleStartRecording sets isError and stops the start
            // sequence.
            e.printStackTrace();
            throw e;
        }
    }
    /** 设置暂停录制 */
    public void setPause(boolean isPause) {
        // Ignored after a failed start or before an encoder core exists.
        if (!isError) {
            if (encodeCore != null) {
                encodeCore.setPause(isPause);
            }
        }
    }
    /**
     * 初始化滤镜组
     * */
    private void initGpuImageFilterGroup() {
        // 创建滤镜组
        if (gpuImageFilterGroup == null) {
            // The group layout it keeps is the transform filter at index 0 plus at most one filter
            // at index 1.
            gpuImageFilterGroup = new GPUImageFilterGroup();
            gpuImageFilterGroup.init();
        }

        //控制滤镜组的内部数据，这里filters是一个ArrayList<GPUImageFilter>，
        //可以添加多个快速单个滤镜，或者先初始化一个滤镜，再添加到这个数组中
        if (gpuImageFilterGroup.getFilters().size() == 0) {

            if (gpuImageTransformFilter == null) {
                gpuImageTransformFilter = new GPUImageTransformFilter();
                gpuImageTransformFilter.init();
            }
            gpuImageFilterGroup.addFilter(gpuImageTransformFilter);

        } else if (gpuImageFilterGroup.getFilters().size() > 1) {
            gpuImageFilterGroup.removeFilter(gpuImageFilterGroup.getFilters().size() - 1);
        }

        // With NONE the group ends up holding only the transform filter.
        if (!filterType.equals(FilterType.NONE)) {
            if (currentFilter != null) {
                currentFilter.destroy();
                currentFilter = null;
            }
            currentFilter = FilterTools.getFilterByType(filterType);
            currentFilter.init();
            gpuImageFilterGroup.addFilter(currentFilter);// 添加滤镜
            // A fresh filter starts from 100, so a later update with 100 is a no-op while any
            // other value is applied.
            filterAdjust = 100;
        }
        // Called last so every filter in the group, including the one just added, is sized to the
        // video.
        gpuImageFilterGroup.onOutputSizeChanged(mWidth, mHeight);
    }

    /**
     * 更新滤镜的设置
     * */
    private void handleUpdateFilter(FilterType filter, Integer drawable,
                                    int filterAdjust) {
        // Runs on the encoder thread. Exceptions are logged and swallowed so one bad update cannot
        // stop the message loop.
        try {
            // A different type rebuilds the group first, so the adjustment below applies to the
            // new filter.
            if(filter != filterType) {
                // After a failed start the type is left unchanged and no GL work is attempted.
                if (isError) {
                    return;
                }
                this.filterType = filter;

                initGpuImageFilterGroup();
            }
            // An adjustment is applied only when the value differs from the current one.
            if (this.filterAdjust != filterAdjust && currentFilter != null) {
                FilterTools.FilterAdjuster adjuster = new FilterTools.FilterAdjuster(
                        currentFilter);
                if (adjuster.canAdjust()) {
                    adjuster.adjust(filterAdjust);
                }
                this.filterAdjust = filterAdjust;
            }
        } catch (Exception e) {
            Log.e(TAG, "update filter exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 移除滤镜
     * */
    private void handleRemoveFilter(Object object) {
        // Does nothing after a failed start, or when the type differs from the active one, so
        // removing an inactive filter leaves the chain as it is.
        if (isError) {
            return;
        }
        FilterType type = (FilterType) object;
        if (!type.equals(filterType))
            return;
        filterType = FilterType.NONE;
        // Removal happens only when a filter sits behind the transform, so the transform at index
        // 0 always stays.
        if (gpuImageFilterGroup.getFilters().size() > 1)
            gpuImageFilterGroup.removeFilter(type);
    }

    /**
     * 更新EGL上下文环境
     * */
    private void handleUpdateShareContext(EGLContext eglContext) {

        // Does nothing after a failed start; filterType is null until initFilter runs, and in that
        // case nothing is rebuilt.
        if (isError) {
            return;
        }

        if (filterType != null) {
            try {
                // Tears down the old surface and core, builds a core sharing the new context,
                // reattaches the same encoder surface and makes it current before the filter group
                // is rebuilt. A failure part way is only logged.
                encodeSurface.releaseEglSurface();
                mEglCore.release();
                mEglCore = new EglCore(eglContext, 1);
                encodeSurface.recreate(mEglCore);
                encodeSurface.makeCurrent();
                initGpuImageFilterGroup();
            } catch (Exception e) {
                Log.e(TAG, "update egl context exception:" + e.getMessage());
                e.printStackTrace();
            }

        }
    }


    /**
     * 获取Mic的状态值
     * */
    public Double getMICStatus(){
        // Returns 0 when no encoder core exists or the start failed, so callers always get a
        // number.
        if (this.encodeCore != null &&!isError) {
            return this.encodeCore.getMICStatus();
        } else {
            Log.d(TAG, "getMICStatus: encodeCore = null");
            return 0d;
        }
    }

    public boolean isError() {
        return isError;
    }


    /**
     * 开始录制视频的关键操作步骤
     * */
    private void handleStartRecording(EncodeConfig config) {
        // Cleared at each start so an error from an earlier recording does not block this one.
        isError = false;
        Log.d(TAG, "handleStartRecording: 1111111111111111");
        try {
            //1.初始化编码器（CameraEncoderCore包括了编码器MediaCodec和混合器MediaMuxer）
            //包括创建默认的一些编码参数，初始化混合器等
            prepareEncoder(config.mEglContext, config.mWidth,
                    config.mHeight, config.mFrameRate,
                    config.mFrameInterval, config.mBitRate,
                    config.mOutputFile, config.getCameraEncoerCoreListener());


        } catch (Exception e) {
            // On failure isError makes later frames, pauses and the stop sequence skip encoder
            // work, and the MSG_QUIT sent at stop deletes any partial file.
            e.printStackTrace();
            isError = true;
            Log.d(TAG, "handleStartRecording: 2222222222222222222222  " + SnoppaApp.getContext());
            return;
        }
        Log.d(TAG, "handleStartRecording: 3333333333333333");
        // Audio capture starts only after the encoder and muxer were prepared without error.
        encodeCore.startAudioRecord();//开启音频录制
        // Repeats the group layout rules of initGpuImageFilterGroup, but only when no filter has
        // been created yet. When the type is not NONE, the filter made just below is destroyed and
        // rebuilt before it is added.
        if (filterType != null ) {
            if (currentFilter == null) {
                currentFilter = FilterTools.getFilterByType(filterType);
                currentFilter.init();
                if (gpuImageFilterGroup == null) {
                    gpuImageFilterGroup = new GPUImageFilterGroup();
                    gpuImageFilterGroup.init();
                }

                if (gpuImageFilterGroup.getFilters().size() == 0) {
                    if (gpuImageTransformFilter == null) {
                        gpuImageTransformFilter = new GPUImageTransformFilter();
                        gpuImageTransformFilter.init();
                    }
                    gpuImageFilterGroup.addFilter(gpuImageTransformFilter);
                } else if (gpuImageFilterGroup.getFilters().size() > 1) {
                    gpuImageFilterGroup.removeFilter(gpuImageFilterGroup.getFilters().size() - 1);
                }

                if (!filterType.equals(FilterType.NONE)) {
                    if (currentFilter != null) {
                        currentFilter.destroy();
                        currentFilter = null;
                    }
                    currentFilter = FilterTools.getFilterByType(filterType);
                    currentFilter.init();
                    gpuImageFilterGroup.addFilter(currentFilter);// 添加滤镜
                    filterAdjust = 100;
                }

                // The group's program is bound before it is sized to the video.
                GLES20.glUseProgram(gpuImageFilterGroup.getProgram());
                gpuImageFilterGroup.onOutputSizeChanged(mWidth, mHeight);
            }

        }
    }

    /**
     * Written by setRotation on the caller's thread, hence volatile.
     */
    private volatile int rotation;//旋转角度

    /**
     * changedRotation first allocates a buffer for the argument angle; setRotation then overwrites
     * its contents with coordinates for the CameraUtils camera rotation, without flips. So the
     * final coordinates follow currentRotation, not the argument.
     */
    private void handleUpdateRotation(int rotation) {
        //按角度重建纹理坐标Buffer
        changedRotation(rotation, false, false);
        currentRotation = CameraUtils.getInstance().getCameraRotation();
        Log.d(TAG, "handleUpdateRotation: setScale --------------- rotation "+rotation+" , currentRotation = "+currentRotation);

        setRotation();
        if (gpuImageFilterGroup != null) {
            gpuImageFilterGroup.onOutputSizeChanged(mWidth, mHeight);
        }
    }

    /**
     * 录制
     * */
    private void handleFrameAvaliable(long timestamp) throws Exception {
        try {
            System.nanoTime();

            // Clears the current surface before the guards below, so a frame is cleared even when
            // it is then skipped.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            if (isError) {
                return;
            }
            // These are null after release or a failed start; such frames are dropped.
            if(encodeCore == null || mGLCubeBuffer == null ||mGLTextureBuffer == null){
                return;
            }

            // Camera facing and the selfie-mirror setting are read again for each frame, so a
            // camera switch applies to the next frame.
            int cameraId = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId();
            boolean isFront = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
            boolean openSelfileMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;

            // Runs for every frame: it creates any missing filters and pushes the current beauty,
            // filter and sticker settings, so all the filters used below exist.
            initDynamicStickerGroup();

            // Effect passes run only in shooting models 2 and 3 and only when beauty comparison is
            // off; otherwise the frame goes straight from the base pass to the final draw.
            int ShootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;

            // Each onDraw returns the texture that holds its output, and that texture feeds the
            // next pass.
            int textureId1 = mTextureId;
            textureId1 = atomGpuImageFilter.onDraw(textureId1, mGLCubeBuffer, mGLTextureBuffer);
            if(!Atom2Account.getInstance().userInfo.beautyParam.isComparisonBeauty && (ShootingModel == 2 || ShootingModel == 3)) {
                if (Atom2Account.getInstance().userInfo.beautyParam.filterPosition > 0) {
                    // A lookup filter runs only when a filter other than entry 0 is selected; the
                    // texture coordinates are rebuilt as a new buffer on each call.
                    textureId1 = atomIfImageLookupFilter.onDraw(textureId1, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
                }
                // A sticker draw that throws destroys the sticker filter and nulls it; on the next
                // frame initDynamicStickerGroup sees null and rebuilds it from the selected
                // resource.
                if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0) {
                    try {
                        if (glImageDynamicStickerFilter != null)
                            textureId1 = glImageDynamicStickerFilter.onDraw(textureId1, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(isFront ? TextureRotationUtils.TextureVertices_flipx : TextureRotationUtils.TextureVertices));
                    } catch (Exception e) {
                        e.printStackTrace();
                        glImageDynamicStickerFilter.destroy();
                        glImageDynamicStickerFilter = null;
                    }
                }
                if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0) {
                    //瘦脸之前还需要处理原图像的镜像效果
                    textureId1 = atomFaceReshapeFilter.onDraw(textureId1, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(isFront ? TextureRotationUtils.TextureVertices_flipx : TextureRotationUtils.TextureVertices));
                    try {
                        ArrayList<Atom2BeautyParam.Beauty> beauties = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
                        // Entry 8 of the beauty list is the stretch amount; progress is scaled by
                        // 1000, so 500 gives 0.5.
                        int percent = beauties.get(8).getCurrentProgress();//拉伸
                        if (percent > 0) {
                            // At 0 or 180 degrees the default width and height are passed as they
                            // are; at other angles they are swapped to match the turned frame.
                            if(SimplePoseInfoVideo.getInstance().getVideoDegrees() == 0 || SimplePoseInfoVideo.getInstance().getVideoDegrees() == 180){
                                atomStretchFilter2D.formatStretch(percent / 1000.0f, NCNNThread.getInstance().getDefaultWidth(), NCNNThread.getInstance().getDefaultHeight(), 2);
                            }else{
                                //宽高颠倒
                                atomStretchFilter2D.formatStretch(percent / 1000.0f, NCNNThread.getInstance().getDefaultHeight(), NCNNThread.getInstance().getDefaultWidth(), 2);
                            }

                            textureId1 = atomStretchFilter2D.onDraw(textureId1);
                        }
                        // Entry 9 is the waist amount, scaled by 100, so 40 gives 0.4.
                        percent = beauties.get(9).getCurrentProgress();//瘦腰
                        if (percent > 0) {
                            atomWaistFilter.mirrorY(false);
                            atomWaistFilter.setWaistValue(percent / 100.0f);
                            textureId1 = atomWaistFilter.onDraw(textureId1, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //镜像处理
                if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition <= 0 && Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition <= 0) {
                    if(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
                        if(openSelfileMirror){
                            atomGpuImageFilter2D.mirrorX(false);
                        }else{
                            atomGpuImageFilter2D.mirrorX(true);
                        }
                    } else {
                        atomGpuImageFilter2D.mirrorX(false);
                    }
                }else{
                    if(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
                        if(openSelfileMirror){
                            if(Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0) {
                                if (LandmarkEngineVideo.getInstance().hasFace()) {
                                    if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0){
                                        atomGpuImageFilter2D.mirrorX(true);
                                    }else {
                                        atomGpuImageFilter2D.mirrorX(false);
                                    }

                                } else {
                                    if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0){
                                        atomGpuImageFilter2D.mirrorX(false);
                                    }else {
                                        atomGpuImageFilter2D.mirrorX(true);
                                    }
                                }
                            }else{
                                atomGpuImageFilter2D.mirrorX(true);
                            }
                        }else{
                            if(Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0){
                                if (LandmarkEngineVideo.getInstance().hasFace()) {
                                    if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0){
                                        atomGpuImageFilter2D.mirrorX(false);
                                    }else {
                                        atomGpuImageFilter2D.mirrorX(true);
                                    }
                                } else {
                                    if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0){
                                        atomGpuImageFilter2D.mirrorX(true);
                                    }else {
                                        atomGpuImageFilter2D.mirrorX(false);
                                    }
                                }
                            }else{
                                atomGpuImageFilter2D.mirrorX(false);
                            }
                        }
                    } else {
                        atomGpuImageFilter2D.mirrorX(false);
                    }
                }
            }
            // The final pass draws into the encoder's window surface, which is current on this
            // thread.
            atomGpuImageFilter2D.drawFrame(textureId1, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));

            // Runs before the swap; false marks this as an ordinary frame, unlike the true passed
            // at stop.
            encodeCore.drawFrame(false);//把数据提供给编码器进行编码（包括读取硬件编码器的输出，写入混合器等）

            // The timestamp is set before swapBuffers, so the frame submitted by that swap carries
            // it.
            encodeSurface.setPresentationTime(timestamp);//设置时间戳

            //交换缓冲区，将图像数据提交给编码器的Surface
            encodeSurface.swapBuffers();

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在停止解码的时候执行
     * */
    private void handleStopRecording(boolean addMedia) throws Exception {
        // Runs on the encoder thread after stopRecording cleared the queue, so no frame is handled
        // between this and the quit.
        Log.d(TAG, "handleStopRecording()");

        if (!isError) {
            if (encodeCore != null) {
                // After a failed start this step and the audio stop are skipped, but release still
                // runs.
                encodeCore.drawFrame(true);//更新音频、视频混合器

                encodeCore.stopAudioRecord(addMedia, onHelperListener);//停止Audio Record
            }
        }
        // Runs while the EGL context is still current, before the looper quits.
        release();//重置参数，释放资源

        //添加一个延时，500毫秒后，发送MSG_QUIT消息标记
        encodeHandler.sendMessageDelayed(encodeHandler.obtainMessage(MSG_QUIT,
                addMedia ? 1 : 0,
                0, isError), 500);

        // Cleared only after its value was copied into the quit message, so the next recording
        // starts without the error flag.
        isError = false;
        Log.d(TAG, "handleStopRecording()      end");
    }

    /**
     * Collects the slimming, eye and nose values so each onBeauty call gets all three, not only
     * the one that changed.
     */
    private BeautyParameter saveBeautyParameter;
    /**
     * The filters below are created lazily in initDynamicStickerGroup at the video size and
     * destroyed in release.
     */
    private GPUImageHueFilter gpuImageHueFilter;
    private AtomFaceReshapeFilter atomFaceReshapeFilter;
    private GPUImageFaceReshapeFilter gpuImageFaceReshapeFilter;
    private AtomWaistFilter atomWaistFilter;
    private AtomStretchFilter2D atomStretchFilter2D;
    private AtomIFImageLookupFilter atomIfImageLookupFilter;
    private AtomGPUImageFilter atomGpuImageFilter;
    private AtomGPUImageFilter2D atomGpuImageFilter2D;


    /**
     * position is the index into the face beauty list. Positions 3 and 4 map progress linearly to
     * 0..1, so 50 gives 0.5. Positions 5 to 7 are stored as fractions, so 30 gives 0.3. Position
     * 10 maps to hue 360..320, so 50 gives 340. Any other position only calls onBeauty again.
     */
    public void adjustBeauty(int position, int progress) {
        if (saveBeautyParameter == null) {
            saveBeautyParameter = new BeautyParameter();
        }
        switch (position) {
            case 3://磨皮
                // Needs atomFaceReshapeFilter, and gpuImageHueFilter for position 10;
                // initDynamicStickerGroup creates both before looping over the list.
                atomFaceReshapeFilter.setBeautyValue(range(progress, 0, 1));
                break;
            case 4://美白
                atomFaceReshapeFilter.setBrightLevel(range(progress, 0, 1));
                break;
            case 5://瘦脸
                saveBeautyParameter.faceNarrow = progress / 100.0f;
                break;
            case 6://大眼
                saveBeautyParameter.eyeEnlargeIntensity = progress / 100.0f;
                break;
            case 7://瘦鼻
                saveBeautyParameter.noseThinIntensity = progress / 100.0f;
                break;
            case 10://色相
                gpuImageHueFilter.setHue(range(progress, 360, 320));
                break;
        }
        // Called after each adjustment, so a loop over the whole list calls onBeauty once per
        // entry.
        atomFaceReshapeFilter.onBeauty(saveBeautyParameter);
    }

    /**
     * Last filter index and progress applied, so repeated identical calls on every frame skip the
     * rebuild below.
     */
    private int saveFilterIndex;
    private int saveFilterValue;

    public void adjustFilter(int index, int progress) {
        // The first call creates a default lookup filter sized to the video, so
        // atomIfImageLookupFilter always exists for the frame code that draws it.
        if(atomIfImageLookupFilter == null){
            atomIfImageLookupFilter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0,R.drawable.lut_115);
            atomIfImageLookupFilter.init();
            atomIfImageLookupFilter.onOutputSizeChanged(mWidth,mHeight);
        }
        // Index 0 changes nothing and leaves the current lookup filter in place.
        if(index == 0)
            return;
        if(saveFilterIndex == index && saveFilterValue == progress)
            return;
        saveFilterIndex = index;
        saveFilterValue = progress;
        // An index beyond FilterTools.atom2Types falls back to entry 0.
        if (index > FilterTools.atom2Types.length - 1) {
            index = 0;
        }
        // The old lookup filter is destroyed before the new one replaces it.
        if (atomIfImageLookupFilter != null) {
            atomIfImageLookupFilter.destroy();
            atomIfImageLookupFilter = null;
        }
        // The cast needs the factory to return an AtomIFImageLookupFilter for every entry of
        // atom2Types.
        atomIfImageLookupFilter = (AtomIFImageLookupFilter) AtomFilterTools.getFilterByType(AtomFilterTools.atom2Types[index]);
        atomIfImageLookupFilter.init();
        atomIfImageLookupFilter.onOutputSizeChanged(mWidth,mHeight);
        // The progress is applied only when the filter supports adjustment.
        AtomFilterTools.FilterAdjuster adjuster = new AtomFilterTools.FilterAdjuster(
                atomIfImageLookupFilter);
        if (adjuster.canAdjust()) {
            adjuster.adjust(progress);
        }
    }

    /**
     * Rebuilds gpuImageFilterGroup as [transform, face reshape]. Both the group and the transform
     * filter must already exist, because clearFilter and addFilter use them directly.
     */
    private void initGPUImageFilterGroup() {
        if (gpuImageFaceReshapeFilter == null) {
            gpuImageFaceReshapeFilter = new GPUImageFaceReshapeFilter(SnoppaApp.getContext());
            gpuImageFaceReshapeFilter.init();
        }

        // With filter position 0 the reshape output is never flipped; otherwise it is flipped
        // vertically only while the landmark engine reports a face.
        if(Atom2Account.getInstance().userInfo.beautyParam.filterPosition == 0){
            gpuImageFaceReshapeFilter.mirrorY(false);
        }else{
            if(LandmarkEngine.getInstance().hasFace()) {
                gpuImageFaceReshapeFilter.mirrorY(true);
            }else{
                gpuImageFaceReshapeFilter.mirrorY(false);
            }
        }
        gpuImageFilterGroup.clearFilter();
        gpuImageFilterGroup.addFilter(gpuImageTransformFilter);
        gpuImageFilterGroup.addFilter(gpuImageFaceReshapeFilter);

        Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList()
                .get(Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition);
        int defaultFilterIndex = 0;
        ArrayList<Atom2BeautyParam.Beauty> beauties = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
        defaultFilterIndex = Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition;

        // Pushes every stored beauty value, so the reshape filter matches the saved settings.
        for (int i = 0; i < beauties.size(); i++) {
            adjustBeauty(i, beauties.get(i).getCurrentProgress());
        }

        ArrayList<Atom2BeautyParam.Beauty> filters = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
        int filterIndex = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        // filterPosition must be a valid index into the filter list.
        adjustFilter(filterIndex, filters.get(filterIndex).getCurrentProgress());

        // Sized last so both filters just added match the video size.
        gpuImageFilterGroup.onOutputSizeChanged(mWidth, mHeight);
    }

    private void initDynamicStickerGroup() {

        // Each filter is created only once per recording, using the size in effect then; release
        // nulls them so the next recording builds them again.
        if (atomGpuImageFilter == null) {
            atomGpuImageFilter = new AtomGPUImageFilter();
            atomGpuImageFilter.init();
            atomGpuImageFilter.onOutputSizeChanged(mWidth, mHeight);
        }
        if (atomGpuImageFilter2D == null) {
            atomGpuImageFilter2D = new AtomGPUImageFilter2D();
            atomGpuImageFilter2D.init();
            atomGpuImageFilter2D.onOutputSizeChanged(mWidth, mHeight);
            atomGpuImageFilter2D.setTest(true);
        }
        if (atomStretchFilter2D == null) {
            atomStretchFilter2D = new AtomStretchFilter2D();
            atomStretchFilter2D.init();
            atomStretchFilter2D.onOutputSizeChanged(mWidth, mHeight);
        }
        if (gpuImageHueFilter == null) {
            gpuImageHueFilter = new GPUImageHueFilter();
            gpuImageHueFilter.init();
            gpuImageHueFilter.onOutputSizeChanged(mWidth, mHeight);
        }
        if (atomFaceReshapeFilter == null) {
            atomFaceReshapeFilter = new AtomFaceReshapeFilter(SnoppaApp.getContext());
            atomFaceReshapeFilter.init();
            atomFaceReshapeFilter.setIsVideo(true);
            atomFaceReshapeFilter.onOutputSizeChanged(mWidth, mHeight);
            atomFaceReshapeFilter.setTest(true);
        }

        if (atomWaistFilter == null) {
            atomWaistFilter = new AtomWaistFilter();
            atomWaistFilter.setIsVideo(true);
            atomWaistFilter.init();
            atomWaistFilter.onOutputSizeChanged(mWidth, mHeight);
        }

        if(LandmarkEngine.getInstance().hasFace()) {
            atomFaceReshapeFilter.mirrorY(false);
        }else{
            atomFaceReshapeFilter.mirrorY(false);
        }
        ArrayList<Atom2BeautyParam.Beauty> beauties = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();

        // Re-applies every beauty value on each frame, so edits in the beauty list show on the
        // next frame.
        for (int i = 0; i < beauties.size(); i++) {
            adjustBeauty(i, beauties.get(i).getCurrentProgress());
        }
        // adjustFilter returns early when the index and progress match the last pair, so this
        // costs little on repeat frames.
        ArrayList<Atom2BeautyParam.Beauty> filters = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
        int filterIndex = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        adjustFilter(filterIndex, filters.get(filterIndex).getCurrentProgress());

        //贴纸处理
        int trackPosition = Atom2Account.getInstance().userInfo.beautyParam.trackPosition;
        // Track position 0 means no sticker: any existing sticker filter is destroyed and sticker
        // setup ends.
        if (trackPosition == 0) {
            if (glImageDynamicStickerFilter != null) {
                glImageDynamicStickerFilter.destroy();
                glImageDynamicStickerFilter = null;
            }
            return;
        } else {
            if (glImageDynamicStickerFilter != null) {
                // A sticker filter sized for another resolution is destroyed so it is rebuilt
                // below at the current size.
                if (glImageDynamicStickerFilter.getOutputWidth() != mWidth || glImageDynamicStickerFilter.getOutputHeight() != mHeight) {
                    if (glImageDynamicStickerFilter != null) {
                        glImageDynamicStickerFilter.destroy();
                        glImageDynamicStickerFilter = null;
                    }
                }
            }
            // Rebuilt when missing or when the selection changed. Track positions are 1-based
            // against the resource list, so position 1 loads entry 0, and values below 1 are
            // raised to 1.
            if (glImageDynamicStickerFilter == null || trackPosition != saveIndex) {
                saveIndex = trackPosition;
                if (saveIndex < 1) {
                    saveIndex = 1;
                }
                String folderPath = ResourceHelper.getResourceDirectory(SnoppaApp.getCurrentActivity()) + File.separator + ((ResourceData) ResourceHelper.getResourceList().get(saveIndex - 1)).unzipFolder;

                Log.d(TAG, "initDynamicStickerGroup: folderPath = " + folderPath);
                try {
                    DynamicSticker sticker = ResourceJsonCodec.decodeStickerData(folderPath);
                    Log.d(TAG, "initDynamicStickerGroup: sticker.dataList.size() = " + sticker.dataList.size());

                    glImageDynamicStickerFilter = new GLImageDynamicStickerFilter(SnoppaApp.getCurrentActivity(), sticker);
                    glImageDynamicStickerFilter.setIsVideo(true);
                    glImageDynamicStickerFilter.init();
                    glImageDynamicStickerFilter.onOutputSizeChanged(mWidth, mHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Starts at -1 so the first sticker selection never matches the saved index.
     */
    int saveIndex = -1;
    /**
     * Maps currentRotation to a Rotation: 0, 90, 180 and 270 map directly, and any other value,
     * such as 45, is treated as 90.
     */
    private void setRotation() {

        Log.d(TAG, "setRotation: currentRotation  = " + currentRotation);
        Rotation rotation = Rotation.NORMAL;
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
                rotation = Rotation.ROTATION_90;
                break;
        }
        int cameraid = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId();
        boolean openSelfileMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;

        // The position is set to 0 before put so the coordinates overwrite the buffer from the
        // start, and set to 0 again after so GL reads from the first coordinate.
        mGLTextureBuffer.position(0);
        mGLTextureBuffer.put(TextureRotationUtil.getRotation(rotation, false, false));
        mGLTextureBuffer.position(0);


    }

    /**
     * 根据角度重新生成纹理坐标Buffer
     * */
    private void changedRotation(int rotation, boolean flipHorizontal, boolean flipVertical) {
        // Replaces mGLTextureBuffer with a new direct buffer sized to the matching table and fills
        // it; angles other than 0, 90, 180 and 270 use the unrotated coordinates. The position is
        // left at the end, which setRotation resets before anything reads the buffer.
        Log.d(TAG, "changedRotation: degress = " + rotation + " , flipH = " + flipHorizontal + " , flipV = " + flipVertical);
        switch (rotation) {
            case 0:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;
            case 90:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipHorizontal, flipVertical));
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipHorizontal, flipVertical));
                break;

            case 270:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipHorizontal, flipVertical));

                break;
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
        }
    }

    /**
     * 对外提供唯一静态实例的工具方法
     * */
    public static TextureEncoder getInstance() {
        // Null until initialize() has run.
        return instance;
    }
    /**
     * Encoder处理消息的Handler对象，
     * 其收发的消息都在Encoder的独立线程中运行
     * */
    public static class EncoderHandler extends Handler {
        /**
         * Holds the encoder weakly, so this handler and its queued messages do not keep it alive.
         */
        private WeakReference<TextureEncoder> textureEncoder;

        public EncoderHandler(TextureEncoder encoder) {
            textureEncoder = new WeakReference<TextureEncoder>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            TextureEncoder encoder = textureEncoder.get();
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((EncodeConfig) obj);
                    break;
                case MSG_FRAME_AVAILABLE:
                    // Rebuilds the timestamp that frameAvailable split: the high half comes from
                    // arg1, and the low half is masked so its sign bit does not spread into the
                    // upper bits.
                    long timestamp = (((long) msg.arg1) << 32) | (((long) msg.arg2) & 0xffffffffL);
                    try {
                        encoder.handleFrameAvaliable(timestamp);
                    } catch (Exception e) {
                        Log.e(TAG, "on frame availbale" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;

                case MSG_STOP_RECORDING:
                    try {
                        // obj holds the boxed save flag posted by stopRecording.
                        boolean addMedia = (boolean) msg.obj;
                        Log.d(TAG, "encoder.handleStopRecording();");
                        encoder.handleStopRecording(addMedia);
                    } catch (Exception e) {
                        Log.e(TAG, "handle stop recording exception:" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;

                case MSG_UPDATE_FILTER:
                    // Only arg1 is read, and no drawable is passed.
                    encoder.handleUpdateFilter((FilterType) obj, null,
                            msg.arg1);
                    break;

                case MSG_UPDATE_SHARED_CONTEXT:
                    encoder.handleUpdateShareContext((EGLContext) obj);
                    break;

                case MSG_REMOVE_FILTER:
                    encoder.handleRemoveFilter(obj);
                    break;

                // Quits the looper first; run() then leaves Looper.loop() and clears mRunning,
                // mReady and encodeHandler.
                case MSG_QUIT: {
                    int addMedia = msg.arg1;
                    boolean isError = (boolean) msg.obj;
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    // After a failed recording the partial output file at filePath is deleted, if
                    // a path was recorded and the file exists.
                    if (isError) {
                        //录制出错时删除已生成的文件
                        if (TextUtils.isEmpty(filePath))
                            break;
                        File file = new File(filePath);
                        if (file.exists())
                            file.delete();
                        break;
                    }
                    // A successful stop only logs here when the save flag is 1.
                    if (addMedia == 1) {
                        Log.d(TAG, "handleMessage: saveMedia_onScanCompleted");
                    }
                    break;
                }

                case MSG_UPDATE_ROTATION:
                    // obj is the boxed angle posted by setRotation.
                    encoder.handleUpdateRotation((int) obj);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Linear map from a 0..100 percentage onto start..end, without clamping: range(25, 0, 1) is
     * 0.25, range(50, 360, 320) is 340, and range(150, 0, 1) is 1.5.
     */
    protected float range(final int percentage, final float start, final float end) {
        return percentage * (end - start) / 100.0f + start;
    }
}
