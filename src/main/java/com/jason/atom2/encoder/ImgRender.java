/*
 * Renders one still bitmap either on the CPU with an Android Matrix or through a chain of GPU
 * filter passes on an offscreen EGL surface, and returns the result as a new Bitmap. prepare
 * stores the bitmap and target size and runs the face-landmark and body-pose detectors, which fill
 * LandmarkEngineImage and LandmarkEngineWaist with normalized points. It also builds the vertex
 * and texture-coordinate buffers. draw then creates the EGL surface, texture and filters if
 * needed, re-reads beauty, filter and sticker settings from Atom2Account, runs the passes and
 * reads the pixels back. getInstance hands out one shared object, and imageLock serializes draw
 * with isPrepare. release destroys the filters, the EGL objects and both detector handles and
 * resets the flags, so prepare must run again before the next draw.
 */
package com.jason.atom2.encoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;

import com.jason.atom2.R;
import com.jason.atom2.encoder.ncnn_thread.NCNNThread;
import com.jason.atom2.filter.FilterTools;
import com.jason.atom2.filter.GPUImageFacePointsFilter2D;
import com.jason.atom2.filter.GPUImageFaceReshapeFilter;
import com.jason.atom2.filter.GPUImageFilter;
import com.jason.atom2.filter.GPUImageFilter2D;
import com.jason.atom2.filter.GPUImageFilterGroup2D;
import com.jason.atom2.filter.OpenGLUtils;
import com.jason.atom2.filter.Rotation;
import com.jason.atom2.filter.TextureRotationUtil;
import com.jason.atom2.filter.atom2.BeautyParameter;
import com.jason.atom2.filter.atom2.GPUImageHueFilter;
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
import com.jason.atom2.helper.Picture;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2BeautyParam;
import com.jason.common.utils.CNNUtils;
import com.jason.common.utils.FaceLandMarkResult;
import com.jason.common.utils.SimplePosePoint;
import com.jason.common.utils.SimplePoseResult;
import com.brimevio.main.hyperlandmark.jni.engine.FaceTrackParam;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineImage;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngineWaist;
import com.brimevio.main.hyperlandmark.jni.landmark.OneFace;
import com.brimevio.main.hyperlandmark.jni.utils.SensorEventUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * One shared object keeps state from prepare to draw, so a second prepare replaces the bitmap,
 * size, listener and context that the first one stored.
 */
public class ImgRender {

    private static final String TAG = "ImgRender";
    /**
     * Context handed to prepare; when it is non-null, init builds its EglCore on it, otherwise on
     * a new EglCore.
     */
    private EGLContext mContext;
    private EglCore mEglCore;
    private OffscreenSurface offscreenSurface;
    /**
     * -1 means no texture has been uploaded. init passes the current id to
     * OpenGLUtils.loadTexture, draw calls init while it is -1, and release sets it back to -1.
     */
    private int mTextureId = -1;
    /**
     * When true, release calls recycle() on src, so the caller must not use the bitmap it passed
     * to prepare after release.
     */
    private boolean recycle;
    /**
     * Set by prepare and cleared to null in release.
     */
    private ImgRenderListner listner;
    /**
     * Cleared by prepare and release and set only at the end of init, so the first draw after a
     * new prepare rebuilds the surface, texture and readback buffer at the new mWidth and mHeight.
     */
    private boolean isInit;//是否初始化

    /**
     * Reads the flag under imageLock. draw holds that lock for its whole body, so a caller polling
     * here blocks until a running draw returns.
     */
    public boolean isPrepare() {
        synchronized (imageLock) {
            Log.d(TAG, "isPrepare: isPrepare = " + isPrepare);
            return isPrepare;
        }
    }

    /**
     * Set true at the start of prepare and false in release; setPrepare writes it without taking
     * imageLock.
     */
    private boolean isPrepare;//准备好了

    /**
     * Monitor for the body of draw and for isPrepare.
     */
    private final Object imageLock = new Object();
    private int mWidth;
    private int mHeight;
    /**
     * Direct, native-order float buffer holding OpenGLUtils.CUBE, at 4 bytes per float. It is
     * allocated once and refilled on every prepare.
     */
    private FloatBuffer mGLCubeBuffer;
    /**
     * Texture coordinates for the first GPU pass, chosen from the rotation and flips in prepare
     * and reallocated on every call.
     */
    private FloatBuffer mGLTextureBuffer;
    /**
     * Readback target for glReadPixels, sized to mWidth * mHeight * 4 ints in init and reused
     * while its capacity is large enough; at 1080 x 1920 that is 8,294,400 ints.
     */
    private IntBuffer mIntBuffer;
    private Bitmap src;
    /**
     * Filter passed to prepare. When it is null, init creates a plain GPUImageFilter2D; either way
     * it is appended last to gpuImageFilterGroup2D.
     */
    private GPUImageFilter2D mFilter;//默认滤镜（set）
    private GPUImageFilter2D defaultFilter2D;
    private GPUImageFilterGroup2D gpuImageFilterGroup2D;
    /**
     * Built only when isDefaultFilter is true, and used by draw's CPU path in Bitmap.createBitmap.
     */
    private Matrix matrix;//变换矩阵（处理拉伸问题）
    private boolean isDefaultFilter;//是否使用默认的滤镜(true,不做任何美颜处理)

    /**
     * saveFilterIndex and saveFilterValue hold the last index and strength that adjustFilter
     * applied, so a repeat call with the same pair returns before the lookup filter is rebuilt.
     * release resets the index to 0.
     */
    private int saveFilterIndex;//保存滤镜类型下标
    private int saveFilterValue;
    /**
     * Collects the reshape strengths as fractions from 0 to 1. adjustBeauty creates it lazily and
     * passes the whole object to onBeauty after every change.
     */
    private BeautyParameter saveBeautyParameter;//高级美颜参数


    /**
     * volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object.
     */
    private static volatile ImgRender imageRender;

    /**
     * An adjusted dimension is rounded down to a multiple of this value: 1080 * 1.33 = 1436.4,
     * cast to 1436, then 1436 / 16 * 16 = 1424.
     */
    private static final int HEIGHT_COEFFICIENT = 16;


    /**
     * Double-checked locking. The unlocked check avoids synchronizing once the object exists, and
     * the second check inside the lock keeps two threads that both passed the first check from
     * creating two objects.
     */
    public static ImgRender getInstance() {
        if (imageRender == null) {
            synchronized (ImgRender.class) {
                if (imageRender == null) {
                    imageRender = new ImgRender();
                }
            }
        }
        return imageRender;
    }

    /**
     * @param bitmap             待渲染的bitmap
     * @param rotation           翻转角度
     * @param flipHorizontal     是否水平翻转
     * @param flipVertical       是否垂直翻转
     * @param width              宽度
     * @param height             高度
     * @param imgRenderListner   结果监听
     * @param mFilter            自定义滤镜（默认GPUImageFilter2D）
     * @param isDefaultFilter    是否使用默认的滤镜
     * @param sharedContext
     */
    public void prepare(Bitmap bitmap, boolean recycle, int rotation, boolean flipHorizontal, boolean flipVertical, int width, int height, ImgRenderListner imgRenderListner, GPUImageFilter2D mFilter, boolean isDefaultFilter, EGLContext sharedContext) {
        // The flag is raised before detection runs and without imageLock, so isPrepare already
        // returns true while detection is still in progress.
        isPrepare = true;
        this.src = bitmap;
        mWidth = width;
        mHeight = height;
        srcRotation = rotation;
        // Any handle left by an earlier prepare is freed before a new one is created. A negative
        // handle skips detection, and the following release call then clears the field. Detection
        // uses the source bitmap's own pixel size, before any anamorphic adjustment, so the
        // landmark coordinates are normalized against the bitmap rather than against mWidth and
        // mHeight.
        releaseFaceDetect();
        long handler = initFaceDetect();
        if (handler > -1) {
            detectFace(bitmap, width, height);
        }else{
            releaseFaceDetect();
        }
        // Same release, init and detect order for the body-pose detector, which feeds
        // LandmarkEngineWaist.
        releaseSimplePose();
        long handler1 = initSimplePose();
        if (handler1 > -1) {
            detectSimple(bitmap, width, height);
        }else{
            releaseSimplePose();
        }
        Log.d(TAG, "prepare: mRotation = " + srcRotation);
        // When Picture.needChangePictureDegrees() is true and rotation <= 0, the rotation is
        // treated as already applied and the local rotation becomes 0. The anamorphic stretch then
        // goes on the width when the negated srcRotation is not a multiple of 180, and on the
        // height otherwise. For example, srcRotation -90 gives 90 % 180 = 90, so the width is
        // scaled; srcRotation 0 scales the height.
        if (Picture.needChangePictureDegrees() && rotation <= 0) {
            if (isNeedAdjustHeight()) {
                if (srcRotation * -1 % 180 != 0) {
                    // The width is stretched by the camera coefficient and then truncated to a
                    // multiple of HEIGHT_COEFFICIENT on the next line.
                    mWidth = (int) (width * Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient());
                    //矫正宽度
                    mWidth = mWidth / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT;
                } else {
                    mHeight = (int) (height * Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient());
                    //矫正高度
                    mHeight = mHeight / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT;
                }
            }
            // Only the local variable is zeroed, and it is what initMatrix and the texture buffer
            // see below; srcRotation keeps the caller's value.
            rotation = 0;
        } else {
            // In every other case the rotation is kept, and only the height is stretched when the
            // anamorphic lens setting is on.
            if (isNeedAdjustHeight()) {
                mHeight = (int) (height * Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient());
                //矫正高度
                mHeight = mHeight / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT;
            }
        }


        // These assignments must come before initMatrix, which reads isDefaultFilter, src and the
        // final mWidth and mHeight.
        this.listner = imgRenderListner;
        this.mFilter = mFilter;
        this.mContext = sharedContext;
        this.recycle = recycle;
        this.isDefaultFilter = isDefaultFilter;

        Log.d(TAG, "prepare: mWidth = " + mWidth + " , mHeight = " + mHeight + " , isDefaultFilter = " + isDefaultFilter + " , rotation = " + srcRotation);

        initMatrix(rotation, flipHorizontal, flipVertical);

        // Allocated only on the first prepare. put followed by position(0) rewinds the buffer so
        // that GL reads the vertices from the start.
        if (mGLCubeBuffer == null) {
            mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);

        // Only exactly 0, 90, 180 and 270 choose a rotated table; any other value, including a
        // negative angle, falls through to the final branch and uses normal orientation with the
        // requested flips.
        if (rotation == 0) {
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
        } else if (rotation == 90) {
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipHorizontal, flipVertical));
        } else if (rotation == 180) {
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipHorizontal, flipVertical));
        } else if (rotation == 270) {
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipHorizontal, flipVertical));
        } else {
            mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
        }

        // Forces the next draw to call init so that the surface and texture match this prepare.
        isInit = false;
    }

    /**
     * 初始化矩阵
     *  @param rotation
     * @param flipHorizontal
     * @param flipVertical
     */
    private void initMatrix(int rotation, boolean flipHorizontal, boolean flipVertical) {
        // Outside the default-filter path the matrix is neither built nor reset, so any earlier
        // matrix is left as it was.
        if (!isDefaultFilter) return;
        if (matrix == null) {
            matrix = new Matrix();
        } else {
            matrix.reset();
        }
        //旋转角度
        matrix.postRotate(rotation);
        //镜像
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);

        //宽高拉伸比例
        float scaleX = new BigDecimal(mWidth / (float) src.getWidth()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        // The factors use the unrotated source size and are rounded half-up to two decimals. For
        // example, mWidth 1424 over a 1000-pixel-wide source is 1.424, which becomes 1.42.
        float scaleY = new BigDecimal(mHeight / (float) src.getHeight()).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        matrix.postScale(scaleX, scaleY);
    }

    /**
     * Creates the group and the default pass once, then appends to whatever the group already
     * holds, since this overload never clears it. When filterPosition > 0, a freshly initialized
     * filter from FilterTools.atom2Types is appended; a ClassCastException follows if that filter
     * is not a GPUImageFilter2D. The default pass is added only to an empty group, so at least one
     * pass always precedes mFilter, which goes last before the output size is set.
     */
    private void initGpuImageGroup(GPUImageFilter2D mFilter) {
        if (gpuImageFilterGroup2D == null) {
            gpuImageFilterGroup2D = new GPUImageFilterGroup2D();
            gpuImageFilterGroup2D.init();
        }
        if (defaultFilter2D == null) {
            defaultFilter2D = new GPUImageFilter2D();
            defaultFilter2D.init();
        }
        int position = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        if (position > 0) {
            GPUImageFilter gpuImageFilter = FilterTools.getFilterByType(FilterTools.atom2Types[position]);
            gpuImageFilter.init();
            gpuImageFilterGroup2D.addFilter((GPUImageFilter2D) gpuImageFilter);
        }
        if (gpuImageFilterGroup2D.getFilters().size() < 1) {
            gpuImageFilterGroup2D.addFilter(defaultFilter2D);
        }
        gpuImageFilterGroup2D.addFilter(mFilter);
        gpuImageFilterGroup2D.onOutputSizeChanged(mWidth, mHeight);
        Log.d(TAG, "initGpuImageGroup: index = " + position + " , " + gpuImageFilterGroup2D.getFilters().size());
    }

    //滤镜美颜
    private AtomGPUImageFilter atomGpuImageFilter;
    //高级美颜
    private AtomFaceReshapeFilter atomFaceReshapeFilter;
    //滤镜
    private AtomIFImageLookupFilter atomIfImageLookupFilter;

    /**
     * Created in initDynamicStickerGroup; adjustBeauty sets its hue for RUDDY_INTENSITY.
     */
    private GPUImageHueFilter gpuImageHueFilter;

    /**
     * Final pass in draw. It draws with drawFrame to the current surface, which glReadPixels then
     * reads.
     */
    private AtomGPUImageFilter2D atomGpuImageFilter2D;
    //动态贴纸
    private GLImageDynamicStickerFilter glImageDynamicStickerFilter;
    //拉伸
    private AtomStretchFilter2D atomStretchFilter2D;
    //腰部
    private AtomWaistFilter atomWaistFilter;

    /**
     * These constants double as indices into the face-beauty list: the setup loops call
     * adjustBeauty(i, ...) with the list index i, and draw reads the LEG_LIFT and WAIST_LIFT
     * entries directly. Indices 1 and 2 match no case.
     */
    public static final int NONE = 0;
    /**
     * 美颜等级
     */
    public static final int BEAUTY_INTENSITY = 3;

    /**
     * 肤色等级
     */
    public static final int COMPLEXION_INTENSITY = 4;

    /**
     * 脸部瘦身等级
     */
    public static final int FACE_LIFT = 5;

    /**
     * 大眼
     */
    public static final int EYE_ENLARGE_INTENSITY = 6;


    /**
     * 瘦鼻
     */
    public static final int NOSE_THIN_INTENSITY = 7;

    /**
     * 瘦腿
     */
    public static final int LEG_LIFT = 8;

    /**
     * 美腰
     */
    public static final int WAIST_LIFT = 9;

    /**
     * 红润
     */
    public static final int RUDDY_INTENSITY = 10;


    /**
     * True only when the anamorphic lens setting is on; prepare then stretches one dimension by
     * the camera coefficient.
     */
    private boolean isNeedAdjustHeight() {
        if (Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens) {
            return true;
        }
        return false;
    }


    /**
     * Slider values from 0 to 100 are mapped by type. Beauty and complexion go through range to
     * 0..1 (40 becomes 0.4). Face, eye and nose strengths are stored as intensity / 100 in
     * saveBeautyParameter. Ruddy maps 0..100 onto hue 360..320, so 50 gives 340. Every call ends
     * in onBeauty, even for NONE or an unmatched type, so atomFaceReshapeFilter, and
     * gpuImageHueFilter for the ruddy case, must already exist; initDynamicStickerGroup creates
     * them before its loop.
     */
    public void adjustBeauty(int type, int intensity) {
        Log.d(TAG, "adjustBeauty: beautyIndex = " + type + " , value = " + intensity);
        if (saveBeautyParameter == null) saveBeautyParameter = new BeautyParameter();
        switch (type) {
            case NONE:
                break;
            case BEAUTY_INTENSITY:// 美颜
                atomFaceReshapeFilter.setBeautyValue(range(intensity, 0.0f, 1.0f));
                break;
            case COMPLEXION_INTENSITY: // 肤色
                atomFaceReshapeFilter.setBrightLevel(range(intensity, 0.0f, 1.0f));
                break;

            case FACE_LIFT:// 变形 瘦脸
                saveBeautyParameter.faceNarrow = intensity / 100.0f;
                break;

            case EYE_ENLARGE_INTENSITY: // 变形 大眼
                saveBeautyParameter.eyeEnlargeIntensity = intensity / 100.0f;
                break;

            // Leg and waist have no effect here; draw reads their progress from the beauty list on
            // each frame.
            case LEG_LIFT:
                break;
            case NOSE_THIN_INTENSITY:// 变形 瘦鼻
                saveBeautyParameter.noseThinIntensity = intensity / 100.0f;

                break;
            case WAIST_LIFT:

                break;
            case RUDDY_INTENSITY:
                gpuImageHueFilter.setHue(range(intensity, 360.0f, 320.0f));
                break;
        }
        // The whole parameter object is pushed after every single change, so the filter always
        // sees the latest face, eye and nose values together.
        atomFaceReshapeFilter.onBeauty(saveBeautyParameter);
    }

    /**
     * The first call creates a lookup filter with lut_115 at strength 0, so the field is non-null
     * even when index is 0. Index 0 then returns and keeps the current filter. For any other new
     * index and value pair, the old filter is destroyed and a new one from
     * AtomFilterTools.atom2Types is built, sized and set to the value through FilterAdjuster when
     * it is adjustable. For example, (3, 70) loads entry 3 and adjusts it to 70.
     */
    public void adjustFilter(int index, int value) {
        Log.d(TAG, "adjustFilter: index = " + index + " , value = " + value);
        //滤镜
        if (atomIfImageLookupFilter == null) {
            atomIfImageLookupFilter = new AtomIFImageLookupFilter(SnoppaApp.getContext(), 0.0f, R.drawable.lut_115);
            atomIfImageLookupFilter.init();
            atomIfImageLookupFilter.onOutputSizeChanged(mWidth, mHeight);
        }
        if (index == 0) return;
        if (saveFilterIndex == index && saveFilterValue == value) {
            return;
        }
        // Saved before the range check, so the stored index is the caller's value even when it is
        // replaced by 0 below.
        saveFilterIndex = index;
        saveFilterValue = value;
        // An index past the last entry of FilterTools.atom2Types falls back to entry 0.
        if (index > FilterTools.atom2Types.length - 1) {
            index = 0;
        }

        if (atomIfImageLookupFilter != null) {
            atomIfImageLookupFilter.destroy();
            atomIfImageLookupFilter = null;

        }
        atomIfImageLookupFilter = (AtomIFImageLookupFilter) AtomFilterTools.getFilterByType(AtomFilterTools.atom2Types[index]);
        atomIfImageLookupFilter.init();
        atomIfImageLookupFilter.onOutputSizeChanged(mWidth, mHeight);
        // 设置滤镜为（0-100）
        AtomFilterTools.FilterAdjuster adjuster = new AtomFilterTools.FilterAdjuster(atomIfImageLookupFilter);
        if (adjuster.canAdjust()) {
            adjuster.adjust(value);
        }
    }

    /**
     * Linear interpolation of a percentage between start and end: range(25, 0, 1) = 0.25 and
     * range(25, 360, 320) = -40 * 0.25 + 360 = 350. Values outside 0..100 extrapolate past the
     * ends.
     */
    protected float range(final int percentage, final float start, final float end) {
        return (end - start) * percentage / 100.0f + start;
    }

    private GPUImageFacePointsFilter2D gpuImageFacePointsFilter2D;

    /**
     * Called on every draw. Each filter is created and sized only when its field is null, so a
     * later prepare at a new size does not resize them; only the sticker filter is compared with
     * mWidth and mHeight. After creation it re-applies every beauty value and the lookup filter
     * from Atom2Account, then loads, keeps or drops the sticker filter for the current
     * trackPosition.
     */
    private void initDynamicStickerGroup() {
        if (gpuImageFacePointsFilter2D == null) {
            gpuImageFacePointsFilter2D = new GPUImageFacePointsFilter2D();
            gpuImageFacePointsFilter2D.setImage(true);
            gpuImageFacePointsFilter2D.init();
            gpuImageFacePointsFilter2D.onOutputSizeChanged(mWidth, mHeight);
        }

        if (atomStretchFilter2D == null) {
            atomStretchFilter2D = new AtomStretchFilter2D();
            atomStretchFilter2D.init();
            atomStretchFilter2D.onOutputSizeChanged(mWidth, mHeight);
        }

        if (atomWaistFilter == null) {
            atomWaistFilter = new AtomWaistFilter();
            atomWaistFilter.setIsImage(true);
            atomWaistFilter.init();
            atomWaistFilter.onOutputSizeChanged(mWidth, mHeight);
        }

        if (atomGpuImageFilter == null) {
            atomGpuImageFilter = new AtomGPUImageFilter();
            atomGpuImageFilter.init();
            atomGpuImageFilter.onOutputSizeChanged(mWidth, mHeight);
        }

        if (atomGpuImageFilter2D == null) {
            atomGpuImageFilter2D = new AtomGPUImageFilter2D();
            atomGpuImageFilter2D.init();
            atomGpuImageFilter2D.onOutputSizeChanged(mWidth, mHeight);
        }
        if (atomFaceReshapeFilter == null) {
            atomFaceReshapeFilter = new AtomFaceReshapeFilter(SnoppaApp.getContext());
            atomFaceReshapeFilter.init();
            atomFaceReshapeFilter.setIsImage(true);
            atomFaceReshapeFilter.onOutputSizeChanged(mWidth, mHeight);
        }
        if (gpuImageHueFilter == null) {
            gpuImageHueFilter = new GPUImageHueFilter();
            gpuImageHueFilter.init();
            gpuImageHueFilter.onOutputSizeChanged(mWidth, mHeight);
        }


        //1.均值翻转
        if (LandmarkEngine.getInstance().hasFace()) {
            atomFaceReshapeFilter.mirrorY(false);
        } else {
            atomFaceReshapeFilter.mirrorY(false);
        }
        //3.美颜
        ArrayList<Atom2BeautyParam.Beauty> beautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
        for (int i = 0; i < beautyList.size(); i++) {
            adjustBeauty(i, beautyList.get(i).getCurrentProgress());
        }

        ArrayList<Atom2BeautyParam.Beauty> filterLIst = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
        int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        // filterPosition must be a valid index into the filter list, or get throws.
        adjustFilter(filterPosition, filterLIst.get(filterPosition).getCurrentProgress());

        int stickerPosition = Atom2Account.getInstance().userInfo.beautyParam.trackPosition;
        // trackPosition 0 means no sticker: an existing sticker filter is destroyed and the method
        // returns before any sticker is loaded.
        if (stickerPosition == 0) {
            if (glImageDynamicStickerFilter != null) {
                glImageDynamicStickerFilter.destroy();
                glImageDynamicStickerFilter = null;
            }
            return;
        }

        //贴纸尺寸如果变化，则重新初始化
        if (glImageDynamicStickerFilter != null) {
            if (glImageDynamicStickerFilter.getOutputWidth() != mWidth || glImageDynamicStickerFilter.getOutputHeight() != mHeight) {
                if (glImageDynamicStickerFilter != null) {
                    glImageDynamicStickerFilter.destroy();
                    glImageDynamicStickerFilter = null;
                }
            }
        }
        //动态贴纸
        if (glImageDynamicStickerFilter == null || stickerPosition != saveIndex) {
            saveIndex = stickerPosition;
            if (stickerPosition < 1) {
                saveIndex = 1;
            }
            String folderPath = ResourceHelper.getResourceDirectory(SnoppaApp.getCurrentActivity()) + File.separator + ((ResourceData) ResourceHelper.getResourceList().get(saveIndex - 1)).unzipFolder;
            Log.d(TAG, "initDynamicStickerGroup: folderPath = " + folderPath);
            try {
                DynamicSticker dynamicSticker = ResourceJsonCodec.decodeStickerData(folderPath);
                Log.d(TAG, "initDynamicStickerGroup: sticker.dataList.size() = " + dynamicSticker.dataList.size());
                glImageDynamicStickerFilter = new GLImageDynamicStickerFilter(SnoppaApp.getCurrentActivity(), dynamicSticker);
                glImageDynamicStickerFilter.init();
                glImageDynamicStickerFilter.setIsImage(true);
                glImageDynamicStickerFilter.onOutputSizeChanged(mWidth, mHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Last sticker position loaded; -1 makes the first non-zero position differ and forces a load.
     */
    int saveIndex = -1;

    /**
     * Builds a group of the default pass followed by a GPUImageFaceReshapeFilter. The group is
     * cleared first, so repeated calls do not accumulate passes. The reshape filter is mirrored on
     * Y only when a lookup filter is selected and LandmarkEngine reports a face. It then
     * re-applies the beauty and filter settings; adjustBeauty works on atomFaceReshapeFilter,
     * which must exist before this runs.
     */
    private void initGpuImageGroup() {
        if (gpuImageFaceReshapeFilter == null) {
            gpuImageFaceReshapeFilter = new GPUImageFaceReshapeFilter(SnoppaApp.getContext());
            gpuImageFaceReshapeFilter.init();
        }

        //1.均值翻转
        int filterType = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        if (filterType == 0) {
            gpuImageFaceReshapeFilter.mirrorY(false);
        } else {
            if (LandmarkEngine.getInstance().hasFace()) {
                gpuImageFaceReshapeFilter.mirrorY(true);
            } else {
                gpuImageFaceReshapeFilter.mirrorY(false);
            }
        }
        //2.高级美颜/美妆

        if (defaultFilter2D == null) {
            defaultFilter2D = new GPUImageFilter2D();
            defaultFilter2D.init();
        }

        if (gpuImageFilterGroup2D == null) {
            gpuImageFilterGroup2D = new GPUImageFilterGroup2D();
            gpuImageFilterGroup2D.init();
        }
        gpuImageFilterGroup2D.clearFilter();
        gpuImageFilterGroup2D.addFilter(defaultFilter2D);
        gpuImageFilterGroup2D.addFilter(gpuImageFaceReshapeFilter);
        int position = Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition;

        //3.美颜
        ArrayList<Atom2BeautyParam.Beauty> beautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
        beautyList.get(position);
        Log.d(TAG, "initGpuImageGroup: position = " + position);
        for (int i = 0; i < beautyList.size(); i++) {
            adjustBeauty(i, beautyList.get(i).getCurrentProgress());
        }

        ArrayList<Atom2BeautyParam.Beauty> filterLIst = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
        int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
        adjustFilter(filterPosition, filterLIst.get(filterPosition).getCurrentProgress());

        // Output size is set after all passes are added, so every pass in the group gets the
        // current mWidth and mHeight.
        gpuImageFilterGroup2D.onOutputSizeChanged(mWidth, mHeight);
    }


    /**
     * Any earlier surface and EGL core are released first. The new offscreen surface is made
     * current before mFilter.init, the group setup, the texture upload and the later draw passes,
     * all of which issue GL calls that need a current context.
     */
    private void init(EGLContext sharedContext) {
        if (offscreenSurface != null) {
            offscreenSurface.release();
        }
        if (mEglCore != null) {
            mEglCore.release();
        }
        if (sharedContext != null) {
            mEglCore = new EglCore(sharedContext, 1);
        } else {
            mEglCore = new EglCore();
        }

        offscreenSurface = new OffscreenSurface(mEglCore, mWidth, mHeight);
        offscreenSurface.makeCurrent();

        if (mFilter == null) {
            mFilter = new GPUImageFilter2D();
        }
        mFilter.init();

        initGpuImageGroup(mFilter);


        // Uploads src into a GL texture, passing the previous id; draw uses the returned id as the
        // input of its first pass.
        mTextureId = OpenGLUtils.loadTexture(src, mTextureId, false);

        // The buffer is reallocated only when it is too small. clear and limit then reset it to
        // exactly mWidth * mHeight * 4 ints for this size.
        if (mIntBuffer == null || mIntBuffer.capacity() < mWidth * mHeight * 4) {
            mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);
        }
        mIntBuffer.clear();
        mIntBuffer.limit(mWidth * mHeight * 4);

        isInit = true;
        Log.i(TAG, "on render init completed");
    }

    /**
     * Returns the rendered bitmap, or null if a RuntimeException occurs. With isDefaultFilter it
     * only applies the matrix on the CPU. Otherwise it runs: first pass (rotation and flips),
     * optional lookup filter, optional face reshape, optional sticker, optional leg stretch and
     * waist passes, and a final pass to the surface. It then reads the pixels into a new ARGB_8888
     * bitmap and mirrors it when the settings ask for that.
     */
    public Bitmap draw() {
        try {
            synchronized (imageLock) {
                Log.d(TAG, "draw: mTextureId = " + mTextureId);
                boolean mirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
                boolean isBackCamera = false;
                // Camera id 1 sets isBackCamera, which chooses the mirror settings for every pass
                // below and for the final horizontal flip.
                if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
                    isBackCamera = true;
                }
                // CPU path: one filtered createBitmap with the rotate, mirror and scale matrix. A
                // second createBitmap with scale (-1, 1) follows only when both the mirror setting
                // and isBackCamera are true.
                if (isDefaultFilter && matrix != null) {
                    Log.d(TAG, "draw: -----------------------");
                    Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                    if (!mirror|| !isBackCamera){
                        return bitmap;
                    }
                    Matrix mirrorMat = new Matrix();
                    mirrorMat.setScale(-1,1);
                    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mirrorMat, true);
                }


                // The EGL setup is created lazily here, on the drawing thread, using the context
                // stored by prepare.
                if (!isInit || mTextureId == -1 || mIntBuffer == null) {
                    init(mContext);
                }

                // Re-reads the user settings on every draw so that changes made since the last
                // frame take effect.
                initDynamicStickerGroup();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                // A new first-pass filter is created on each draw and destroyed after readback. It
                // always flips Y and flips X only when isBackCamera is false. Its onDraw samples
                // the uploaded texture with mGLTextureBuffer and returns the texture id that the
                // next pass reads.
                AtomGPUImageFilter2D firstFilter2D = new AtomGPUImageFilter2D();
                firstFilter2D.init();
                firstFilter2D.onOutputSizeChanged(mWidth, mHeight);
                if (!isBackCamera) {
                    firstFilter2D.mirrorX(true);
                }
                firstFilter2D.mirrorY(true);
                Log.d(TAG, "draw: mirrorX = " + true + " , mirrorY = " + true + " , mirrorX_2 = " + false + " , mirrorY_2 = " + true);
                //1.第一步需要绘制的矩形
                int textureId = firstFilter2D.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);

                //2.第二步需要对纹理滤镜的关照
                int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
                // Applied only when a filter is selected. atomIfImageLookupFilter is non-null here
                // because initDynamicStickerGroup has just called adjustFilter.
                if (filterPosition > 0) {
                    textureId = atomIfImageLookupFilter.onDraw(textureId, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
                }

                //前置摄像头时，需要处理镜面翻转
                if (isBackCamera) {
                    atomFaceReshapeFilter.mirrorX(false);
                    if (glImageDynamicStickerFilter != null) {
                        glImageDynamicStickerFilter.mirrorX(true);
                    }
                } else {
                    if (glImageDynamicStickerFilter == null || Atom2Account.getInstance().userInfo.beautyParam.trackPosition == 0) {
                        atomFaceReshapeFilter.mirrorX(true);
                    }
                }
                int textureId2 = textureId;
                // textureId2 carries the output of each optional pass into the next; when a pass
                // is skipped, the previous texture flows through unchanged.
                if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0) {
                    //第三部需要对算法渲染的纹理做处理
                    textureId2 = atomFaceReshapeFilter.onDraw(textureId2, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));

                }
                //动态贴纸
                try {
                    // The sticker samples with the X-flipped texture coordinates. If it throws, it
                    // is destroyed and nulled, so the next draw's initDynamicStickerGroup rebuilds
                    // it.
                    if (glImageDynamicStickerFilter != null) {
                        if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0) {
                            textureId2 = glImageDynamicStickerFilter.onDraw(textureId2, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices_flipx));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    glImageDynamicStickerFilter.destroy();
                    glImageDynamicStickerFilter = null;
                }
                //高级美颜结束


                if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0) {
                    //4.变形
                    ArrayList<Atom2BeautyParam.Beauty> beautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
                    //部位拉伸
                    int leg = beautyList.get(LEG_LIFT).getCurrentProgress();
                    atomStretchFilter2D.setImageValue(leg / 1000.0f, NCNNThread.getInstance().getCurrentDegrees());
                    textureId2 = atomStretchFilter2D.onDraw(textureId2);
                    //美腰
                    int waistValue = beautyList.get(WAIST_LIFT).getCurrentProgress();
                    atomWaistFilter.mirrorY(false);
                    atomWaistFilter.setWaistValue(waistValue / 100.0f);
                    textureId2 = atomWaistFilter.onDraw(textureId2, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
                }




                // The final pass renders to the current offscreen surface rather than to a
                // texture, with Y flipped, so that glReadPixels below reads the finished image.
                atomGpuImageFilter2D.mirrorX(false);
                atomGpuImageFilter2D.mirrorY(true);
                atomGpuImageFilter2D.drawFrame(textureId2, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));

                // Rewinds the buffer so that glReadPixels writes from its first element; it reads
                // mWidth by mHeight RGBA bytes from the surface.
                mIntBuffer.position(0);
                GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                // The per-draw first-pass filter is destroyed only after the pixels are read.
                firstFilter2D.destroy();
                Bitmap result = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                // The RGBA bytes are copied as-is into the ARGB_8888 bitmap, whose in-memory byte
                // order is RGBA on Android.
                result.copyPixelsFromBuffer(mIntBuffer);
                offscreenSurface.swapBuffers();
                // Same mirror rule as the CPU path: a horizontal flip only when isBackCamera and
                // the mirror setting are both true.
                if (!isBackCamera || !mirror) {
                    return result;
                }
                Matrix mirrorMat = new Matrix();
                mirrorMat.setScale(-1,1);
                return Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), mirrorMat, true);
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Rotation exactly as given to prepare, before prepare may zero its local copy.
     */
    private int srcRotation;
    private GPUImageFaceReshapeFilter gpuImageFaceReshapeFilter;

    /**
     * Destroys the filters before releasing the surface and EGL core, then recycles src when
     * prepare asked for it and drops the sensor listener. The finally block resets the flags, ids,
     * fields and buffer positions and frees both detector handles even when a destroy call throws,
     * so the next use must start with prepare.
     */
    public void release() {
        try {
            if (mFilter != null) {
                mFilter.destroy();
            }
            if (defaultFilter2D != null) {
                defaultFilter2D.destroy();
                defaultFilter2D = null;
            }
            if (gpuImageFaceReshapeFilter != null) {
                gpuImageFaceReshapeFilter.destroy();
                gpuImageFaceReshapeFilter = null;
            }
            if (gpuImageFilterGroup2D != null) {
                gpuImageFilterGroup2D.destroy();
                gpuImageFilterGroup2D = null;
            }
            if (atomGpuImageFilter != null) {
                atomGpuImageFilter.destroy();
                atomGpuImageFilter = null;
            }
            if (atomGpuImageFilter2D != null) {
                atomGpuImageFilter2D.destroy();
                atomGpuImageFilter2D = null;
            }
            if (glImageDynamicStickerFilter != null) {
                glImageDynamicStickerFilter.destroy();
                glImageDynamicStickerFilter = null;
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
            if (atomStretchFilter2D != null) {
                atomStretchFilter2D.destroy();
                atomStretchFilter2D = null;
            }
            if (atomWaistFilter != null) {
                atomWaistFilter.destroy();
                atomWaistFilter = null;
            }
            if (offscreenSurface != null) {
                offscreenSurface.release();
            }
            if (mEglCore != null) {
                mEglCore.release();
            }

            // The caller's bitmap is recycled only when prepare received recycle = true.
            if (recycle) {
                if (src != null) {
                    src.recycle();
                }
            }
            if (mIntBuffer != null) {
                mIntBuffer.clear();
            }
            // The listener is unregistered and dropped; the next initFaceDetect or initSimplePose
            // creates a new one.
            if (mSensorUtil != null) {
                mSensorUtil.unregisterListener();
            }
            mSensorUtil = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isInit = false;
            isPrepare = false;
            listner = null;
            mFilter = null;
            defaultFilter2D = null;
            gpuImageFilterGroup2D = null;
            mEglCore = null;
            offscreenSurface = null;
            mTextureId = -1;
            // Reset to 0 so that the next adjustFilter with the same non-zero index and value does
            // not skip rebuilding the lookup filter destroyed above.
            saveFilterIndex = 0;
            if (mGLCubeBuffer != null) {
                mGLCubeBuffer.position(0);
            }
            if (mGLTextureBuffer != null) {
                mGLTextureBuffer.position(0);
            }
            Log.i(TAG, "release img render completed");
            releaseFaceDetect();
            releaseSimplePose();
        }

    }

    /**
     * Writes the flag without taking imageLock, unlike isPrepare().
     */
    public void setPrepare(boolean isPrepare) {
        this.isPrepare = isPrepare;
    }

    /**
     * Callback type for a rendered bitmap and its size; prepare stores the supplied instance in
     * listner.
     */
    public interface ImgRenderListner {
        void onImgRendered(Bitmap bitmap, int width, int height);
    }

    /**
     * Native face-landmark handle; -1 means none is held.
     */
    private long faceDetectCnnHandler = -1;//人脸检测

    /**
     * Loads the model from the app assets and lazily creates the sensor helper, whose orientation
     * internalTrackFace reads in preview-track mode.
     */
    private long initFaceDetect() {
        Log.d(TAG, "initFaceDetect: ");
        faceDetectCnnHandler = CNNUtils.faceLandmarkinit(SnoppaApp.getContext().getAssets());
        if (mSensorUtil == null) {
            mSensorUtil = new SensorEventUtil(SnoppaApp.getContext());
        }
        return faceDetectCnnHandler;
    }

    /**
     * 识别人脸
     *
     * @param resultBitmap
     * @param width
     * @param height
     */
    private void detectFace(Bitmap resultBitmap, int width, int height) {
        // The width and height parameters are not read: detection and normalization use the
        // bitmap's own size. A null result returns without touching LandmarkEngineImage, so any
        // earlier face data stays in place.
        Log.d(TAG, "detectFace: start , " + resultBitmap.getWidth() + " , " + resultBitmap.getHeight());
        Log.d(TAG, "detectFace: resultBitmap.getWidth() = " + resultBitmap.getWidth() + " , resultBitmap.getHeight() = " + resultBitmap.getHeight());
        FaceLandMarkResult[] faceLandMarkResults = CNNUtils.facelandmarkdetectNew(faceDetectCnnHandler, resultBitmap, resultBitmap.getWidth(), resultBitmap.getHeight());
        Log.d(TAG, "detectFace: faceLandMarkResults = " + faceLandMarkResults);
        if (faceLandMarkResults == null) return;
        Log.d(TAG, "detectFace: faceLandMarkResults.length = " + faceLandMarkResults.length);
        // Arguments go in height-then-width order to match internalTrackFace's parameters.
        internalTrackFace(faceLandMarkResults, resultBitmap.getHeight(), resultBitmap.getWidth());
    }

    private void releaseFaceDetect() {
        Log.d(TAG, "releaseFaceDetect: faceDetectCnnHandler = " + faceDetectCnnHandler);
        // Only a handle other than -1 is released, and the field is reset so that a second call
        // does nothing.
        if (faceDetectCnnHandler != -1) {
            CNNUtils.faceLandmarkrelease(faceDetectCnnHandler);
            faceDetectCnnHandler = -1;

        }
    }

    /**
     * 绘制人脸检测结果
     *
     * @param bitmap              源图像
     * @param faceLandMarkResults 优化后的人脸
     */
    private void drawCanvas(Bitmap bitmap, FaceLandMarkResult[] faceLandMarkResults) {
        // Debug overlay: copies the bitmap, draws a green rounded box from x, y, w and h for each
        // face, then a red dot and a green index label for each keypoint, and writes the result
        // through saveBitmap.
        Bitmap alteredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(alteredBitmap);
        Paint paint = new Paint();
        //去除锯齿
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        if (faceLandMarkResults != null) {
            RectF dst = new RectF();
            Log.d(TAG, "drawCanvas: mFaceLandMarkResults.length = " + faceLandMarkResults.length);
            for (int i = 0; i < faceLandMarkResults.length; i++) {
                // 设置绘制区域内图片显示模式
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.GREEN);
                FaceLandMarkResult faceLandMarkResult = faceLandMarkResults[i];
                // A null entry or a missing faceInfo skips the whole face, including its
                // keypoints.
                if (faceLandMarkResult == null) continue;
                if (faceLandMarkResult.faceInfo == null) continue;
                Log.d(TAG, "drawCanvas: mFaceLandMarkResults[" + i + "].faceInfo.toString() = " + faceLandMarkResults[i].faceInfo.toString());
                dst.set(faceLandMarkResults[i].faceInfo.x,
                        faceLandMarkResults[i].faceInfo.y,
                        faceLandMarkResults[i].faceInfo.x + faceLandMarkResults[i].faceInfo.w,
                        faceLandMarkResults[i].faceInfo.y + faceLandMarkResults[i].faceInfo.h);
                canvas.drawRoundRect(dst, 10, 10, paint);

                if (faceLandMarkResult == null) continue;
                if (faceLandMarkResult.keyPoints == null) continue;
                Log.d(TAG, "drawCanvas: mFaceLandMarkResults[" + i + "].keyPoints.length = " + faceLandMarkResults[i].keyPoints.length);
                for (int ii = 0; ii < faceLandMarkResults[i].keyPoints.length; ii++) {
                    paint.setColor(Color.RED);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(
                            faceLandMarkResults[i].keyPoints[ii].x,
                            faceLandMarkResults[i].keyPoints[ii].y,
                            5, paint
                    );

                    paint.setColor(Color.GREEN);
                    paint.setTextSize(30);
                    new DecimalFormat("#.##");
                    canvas.drawText("" + ii,
                            faceLandMarkResults[i].keyPoints[ii].x,
                            faceLandMarkResults[i].keyPoints[ii].y,
                            paint
                    );
                }
            }
        }
        saveBitmap(alteredBitmap);
    }

    /**
     * Created by either detector's init and read for its orientation in internalTrackFace; release
     * unregisters it.
     */
    private SensorEventUtil mSensorUtil;//传感器工具类


    /**
     * Twelve PointF objects allocated once and overwritten on each getPointFs call, so a caller
     * must use the values before the next call.
     */
    private PointF[] resultPointFs;

    /**
     * 人脸实时关键点渲染的时候自适应屏幕宽高和旋转角度优化矫正
     *
     * @param faceLandMarkResults
     */
    private synchronized void internalTrackFace(FaceLandMarkResult[] faceLandMarkResults, int previewHeight, int previewWidth) {
        // Converts landmark results into LandmarkEngineImage faces in normalized device
        // coordinates, with a roll angle per face. A null or empty array sets the face count to 0
        // and still fires the tracker callback, so consumers see no faces rather than stale data.
        // The method is synchronized on this object.
        try {
            FaceTrackParam mFaceTrackParam = FaceTrackParam.getInstance();
            if (faceLandMarkResults == null
                    || faceLandMarkResults.length == 0
            ) {
                Log.e(TAG, "internalTrackFace: faceLandMarkResults = " + faceLandMarkResults);
                LandmarkEngineImage.getInstance().setFaceSize(0);
                if (mFaceTrackParam.trackerCallback != null) {
                    mFaceTrackParam.trackerCallback.onTrackingFinish();
                }
                return;
            }


            //前后摄
            boolean isBackCamera = false;
            // The back-camera flag and sensor orientation are read only in preview-track mode; for
            // a still image they stay false and 0.
            if (mFaceTrackParam.previewTrack) {
                isBackCamera = mFaceTrackParam.isBackCamera;
            }
            //朝向
            int orientation = 0;
            if (mFaceTrackParam.previewTrack) {
                orientation = mSensorUtil.orientation;
            }

            int rotation = mFaceTrackParam.rotateAngle;

            Log.d(TAG, "internalTrackFace: orientation = " + orientation + " , rotation = " + rotation);
            LandmarkEngineImage.getInstance().setOrientation(orientation);

            LandmarkEngineImage.getInstance().setNeedFlip(false);

            int faceCount = 0;
            if (faceLandMarkResults != null && faceLandMarkResults.length > 0) {
                // 一帧中遍历多个节点
                for (int faceId = 0; faceId < faceLandMarkResults.length; faceId++) {
                    FaceLandMarkResult faceLandMarkResult = faceLandMarkResults[faceId];
                    Log.d(TAG, "internalTrackFace: width  = " + previewHeight + " , height = " + previewWidth + " , " + faceLandMarkResult.faceInfo);
                    // A face is used only with at least 106 keypoints, since indices 104 and 105
                    // are read below, and a faceInfo score of at least 0.9. A rejected face does
                    // not take a slot, so faceCount counts accepted faces only.
                    if (faceLandMarkResult.keyPoints != null
                            && faceLandMarkResult.keyPoints.length >= 106) {

                        if (faceLandMarkResult.faceInfo == null || faceLandMarkResult.faceInfo.score < 0.9f) {
                            Log.w(TAG, "internalTrackFace: " + faceLandMarkResults[faceId]);
                            continue;
                        }

                        OneFace oneface = LandmarkEngineImage.getInstance().getOneFace(faceCount);

                        oneface.pitch = 0;
                        oneface.yaw = 0;
                        oneface.confidence = 1;

                        boolean isPreviewTrack = mFaceTrackParam.previewTrack;
                        // vertexPoints holds interleaved x and y, two floats per keypoint.
                        if (oneface.vertexPoints == null ||
                                oneface.vertexPoints.length != faceLandMarkResult.keyPoints.length) {
                            oneface.vertexPoints = new float[faceLandMarkResult.keyPoints.length * 2];
                        }
                        // 用第105和第104个关键点计算roll角
                        int a = 105;
                        int b = 104;
                        float firstPointsX = faceLandMarkResult.keyPoints[a].x;
                        float firstPointsY = faceLandMarkResult.keyPoints[a].y;

                        float secondPointsX = faceLandMarkResult.keyPoints[b].x;
                        float secondPointsY = faceLandMarkResult.keyPoints[b].y;

                        // The roll starts from the direction of keypoint 104 to 105, minus π, then
                        // adds a rotation-dependent quarter turn and negates. For points level
                        // with 105 to the right: atan2(0, +) = 0, so angle = -π. With isBackCamera
                        // and rotation 0, roll = -(-π + π/2) = π/2. This reads
                        // mFaceTrackParam.isBackCamera directly, not the local flag.
                        double angle = Math.atan2(firstPointsY - secondPointsY,
                                firstPointsX - secondPointsX) - Math.PI;
                        if (mFaceTrackParam.isBackCamera) {//上摄
                            if (rotation == 0) {
                                oneface.roll = -(float) ((float) angle + (rotation + 90) * Math.PI / 180);//上摄
                            } else if (rotation == 180) {
                                oneface.roll = -(float) ((float) angle + (rotation + 90) * Math.PI / 180);//上摄
                            } else {
                                oneface.roll = -(float) ((float) angle + (rotation + 270) * Math.PI / 180);//上摄
                            }
                        } else {//下摄
                            if (rotation == 0) {
                                oneface.roll = -(float) ((float) angle + (rotation - 90) * Math.PI / 180);//下摄
                            } else if (rotation == 180) {
                                oneface.roll = -(float) ((float) angle + (rotation + 270) * Math.PI / 180);//下摄
                            } else {
                                oneface.roll = -(float) ((float) angle + (rotation - 270) * Math.PI / 180);//下摄
                            }
                        }

                        // x / width * 2 - 1 maps pixels to -1..1; y is mapped the same way and
                        // then negated, because image y grows downward while GL y grows upward.
                        // Width 1000 and x 250 give -0.5; height 2000 and y 500 give -0.5, stored
                        // as 0.5. Every branch stores the same x.
                        for (int i = 0; i < faceLandMarkResult.keyPoints.length; i++) {
                            //映射到最终显示上
                            float[] result = new float[]{
                                    (faceLandMarkResult.keyPoints[i].x / previewWidth * 2 - 1),
                                    (faceLandMarkResult.keyPoints[i].y / previewHeight * 2 - 1)
                            };
                            if (isPreviewTrack) {
                                if (isBackCamera) {
                                    oneface.vertexPoints[2 * i] = result[0];
                                } else {
                                    oneface.vertexPoints[2 * i] = result[0];
                                }
                            } else {
                                oneface.vertexPoints[2 * i] = result[0];
                            }
                            //上下翻转
                            oneface.vertexPoints[2 * i + 1] = -result[1];
                        }


                        // The face is stored in the next free slot; faceCount then becomes the
                        // number of stored faces.
                        LandmarkEngineImage.getInstance().putOneFace(faceCount++, oneface);
                    } else {
                        Log.w(TAG, "internalTrackFace: faceLandMarkResult.keyPoints = " + faceLandMarkResult.keyPoints);
                    }
                }
            }


            // The engine's face count is set after all slots are written, and the callback fires
            // after that. An exception skips both and is only printed.
            LandmarkEngineImage.getInstance().setFaceSize(faceCount);

            if (mFaceTrackParam.trackerCallback != null) {
                mFaceTrackParam.trackerCallback.onTrackingFinish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Writes a JPEG at quality 100 to ATOM2/test under external storage, named with the current
     * time in milliseconds. A failure to create or write the file is printed, and the stream is
     * closed in finally.
     */
    private void saveBitmap(Bitmap alteredBitmap) {
        String path = Environment.getExternalStorageDirectory() + "/ATOM2/test/";
        File saveFile = new File(path + System.currentTimeMillis() + "_test.jpg");
        if (!saveFile.exists()) {
            try {
                saveFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(saveFile);
            try {
                alteredBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Native body-pose handle; -1 means none is held.
     */
    private long simpleCnnHandler = -1;//人体姿态检测

    /**
     * Loads the pose model from the app assets and shares the lazily created sensor helper with
     * the face detector.
     */
    private long initSimplePose() {
        Log.d(TAG, "initFaceDetect: ");
        simpleCnnHandler = CNNUtils.simplePoseInit(SnoppaApp.getContext().getAssets());
        if (mSensorUtil == null) {
            mSensorUtil = new SensorEventUtil(SnoppaApp.getContext());
        }
        return simpleCnnHandler;
    }

    /**
     * 识别人体姿态
     *
     * @param resultBitmap
     * @param width
     * @param height
     */
    private void detectSimple(Bitmap resultBitmap, int width, int height) {
        // As with detectFace, the width and height parameters are unused, and a null result leaves
        // LandmarkEngineWaist unchanged.
        Log.d(TAG, "detectSimple: start , " + resultBitmap.getWidth() + " , " + resultBitmap.getHeight());
        Log.d(TAG, "detectSimple: resultBitmap.getWidth() = " + resultBitmap.getWidth() + " , resultBitmap.getHeight() = " + resultBitmap.getHeight());
        SimplePoseResult[] simplePoseResults = CNNUtils.simplePoseUpdateNew(simpleCnnHandler, resultBitmap, resultBitmap.getWidth(), resultBitmap.getHeight());
        Log.d(TAG, "detectSimple: simplePoseResults = " + simplePoseResults);
        if (simplePoseResults == null) return;
        Log.d(TAG, "detectSimple: simplePoseResults.length = " + simplePoseResults.length);
        internalSimplePose(simplePoseResults, resultBitmap.getHeight(), resultBitmap.getWidth());
    }

    private void releaseSimplePose() {
        Log.d(TAG, "releaseSimplePose: simpleCnnHandler = " + simpleCnnHandler);
        // Only a handle other than -1 is released, then the field is reset to -1.
        if (simpleCnnHandler != -1) {
            CNNUtils.simplePoseRelease(simpleCnnHandler);
            simpleCnnHandler = -1;
        }
    }

    /**
     * 绘制人体姿态检测结果
     *
     * @param bitmap             源图像
     * @param simplePoseResults 优化后的人体姿态
     */
    private void drawCanvas(Bitmap bitmap, SimplePoseResult[] simplePoseResults) {
        // Pose version of the debug overlay: the box comes from the corners x1, y1, x2 and y2
        // rather than from x, y, w and h. Points are drawn and labelled by index, and the image is
        // saved.
        Bitmap alteredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(alteredBitmap);
        Paint paint = new Paint();
        //去除锯齿
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        if (simplePoseResults != null) {
            RectF dst = new RectF();
            Log.d(TAG, "drawCanvas: simplePoseResults.length = " + simplePoseResults.length);
            for (int i = 0; i < simplePoseResults.length; i++) {
                // 设置绘制区域内图片显示模式
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.GREEN);
                SimplePoseResult simplePoseResult = simplePoseResults[i];
                if (simplePoseResult == null) continue;
                if (simplePoseResult.simplePoseBoxInfo == null) continue;
                Log.d(TAG, "drawCanvas: simplePoseResults[" + i + "].simplePoseBoxInfo.toString() = " + simplePoseResults[i].simplePoseBoxInfo.toString());
                dst.set(simplePoseResults[i].simplePoseBoxInfo.x1,
                        simplePoseResults[i].simplePoseBoxInfo.y1,
                        simplePoseResults[i].simplePoseBoxInfo.x2,
                        simplePoseResults[i].simplePoseBoxInfo.y2);
                canvas.drawRoundRect(dst, 10, 10, paint);

                if (simplePoseResult == null) continue;
                if (simplePoseResult.simplePosePoints == null) continue;
                Log.d(TAG, "drawCanvas: simplePoseResults[" + i + "].simplePosePoints.length = " + simplePoseResults[i].simplePosePoints.length);
                for (int ii = 0; ii < simplePoseResults[i].simplePosePoints.length; ii++) {
                    paint.setColor(Color.RED);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(
                            simplePoseResults[i].simplePosePoints[ii].x,
                            simplePoseResults[i].simplePosePoints[ii].y,
                            5, paint
                    );

                    paint.setColor(Color.GREEN);
                    paint.setTextSize(30);
                    new DecimalFormat("#.##");
                    canvas.drawText("" + ii,
                            simplePoseResults[i].simplePosePoints[ii].x,
                            simplePoseResults[i].simplePosePoints[ii].y,
                            paint
                    );
                }
            }
        }
        saveBitmap(alteredBitmap);
    }

    /**
     * 人体姿态关键点映射到渲染坐标
     *
     * @param simplePoseResults
     */
    private synchronized void internalSimplePose(SimplePoseResult[] simplePoseResults, int previewHeight, int previewWidth) {
        // Converts pose results into LandmarkEngineWaist objects under the key 1, each holding 12
        // body points plus the four screen corners in normalized device coordinates. A null or
        // empty array sets the object count to 0. A person is skipped with fewer than 17 points or
        // when hasSimplePosePoints rejects the shoulder and hip layout.
        try {
            if (simplePoseResults == null
                    || simplePoseResults.length == 0
            ) {
                Log.e(TAG, "internalTrackFace: simplePoseResults = " + simplePoseResults);
                LandmarkEngineWaist.getInstance().setObjectSize(0, 1);
                return;
            }
            int size = 0;
            if (simplePoseResults != null && simplePoseResults.length > 0) {
                // 一帧中遍历多个节点
                for (int faceId = 0; faceId < simplePoseResults.length; faceId++) {
                    SimplePoseResult simplePoseResult = simplePoseResults[faceId];
                    if (simplePoseResult.simplePosePoints == null
                            || simplePoseResult.simplePosePoints.length < 17) {
                        Log.w(TAG, "internalSimplePose: simplePoseResult.simplePosePoints = " + simplePoseResult.simplePosePoints);
                        continue;
                    }
                    boolean check = hasSimplePosePoints(simplePoseResult.simplePosePoints);
                    if (!check) {
                        Log.w(TAG, "internalSimplePose: hasSimplePosePoints ------ ");
                        continue;
                    }

                    OneFace oneface = LandmarkEngineWaist.getInstance().getOneFace(size, 1);
                    oneface.pitch = 0;
                    oneface.yaw = 0;
                    oneface.confidence = 1;

                    // 32 floats: the 12 derived points as x, y pairs fill indices 0 to 23, and the
                    // four fixed corners fill 24 to 31.
                    if (oneface.vertexPoints == null
                            || oneface.vertexPoints.length != 16) {
                        oneface.vertexPoints = new float[32];
                    }
                    // The derived points are normalized like face keypoints: x / width * 2 - 1,
                    // with y mapped the same way and then negated.
                    PointF[] srcPoints = getPointFs(simplePoseResult.simplePosePoints);
                    for (int i = 0; i < srcPoints.length; i++) {
                        //映射到最终显示上
                        float[] result = new float[]{
                                (srcPoints[i].x / previewWidth * 2 - 1),
                                (srcPoints[i].y / previewHeight * 2 - 1)
                        };
                        oneface.vertexPoints[2 * i] = result[0];
                        //上下翻转
                        oneface.vertexPoints[2 * i + 1] = -result[1];
                    }
                    //四个角点
                    oneface.vertexPoints[24] = -1f;
                    oneface.vertexPoints[25] = -1f;//左下

                    oneface.vertexPoints[26] = 1f;
                    oneface.vertexPoints[27] = -1f;//右下

                    oneface.vertexPoints[28] = -1f;
                    oneface.vertexPoints[29] = 1f;//左上

                    oneface.vertexPoints[30] = 1f;
                    oneface.vertexPoints[31] = 1f;//右上

                    // Stores into the next slot; size then equals the number of accepted people,
                    // which setObjectSize records after the loop.
                    LandmarkEngineWaist.getInstance().putOneFace(size++, oneface, 1);
                }
            }
            LandmarkEngineWaist.getInstance().setObjectSize(size, 1);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Builds a 3-by-4 grid from pose keypoints 5, 6, 11 and 12. Indices 0 to 2 sit at hip height,
     * 3 to 5 are one third of the way up toward the shoulders, 6 to 8 are one third down from the
     * shoulders, and 9 to 11 sit at shoulder height. The middle column uses the mean x. For y5 =
     * 100 and y11 = 400: index 0 has y 400, index 3 has 300, index 6 has 200, and index 9 has 100.
     */
    private PointF[] getPointFs(SimplePosePoint[] simplePosePoints) {
        if (resultPointFs == null) {
            resultPointFs = new PointF[12];
            for (int i = 0; i < resultPointFs.length; i++) {
                resultPointFs[i] = new PointF();
            }
        }
        //右胯骨
        resultPointFs[0].set(simplePosePoints[11].x, simplePosePoints[11].y);
        //左胯骨
        resultPointFs[2].set(simplePosePoints[12].x, simplePosePoints[12].y);

        //右肩膀
        resultPointFs[9].set(simplePosePoints[5].x, simplePosePoints[5].y);
        //左肩膀
        resultPointFs[11].set(simplePosePoints[6].x, simplePosePoints[6].y);


        //胯骨中点
        resultPointFs[1].set((simplePosePoints[11].x + simplePosePoints[12].x) / 2f, simplePosePoints[12].y);


        //右胯骨 1/3
        resultPointFs[3].set(simplePosePoints[11].x, simplePosePoints[11].y - (simplePosePoints[11].y - simplePosePoints[5].y) / 3f);
        //胯骨中点 1/3
        resultPointFs[4].set((simplePosePoints[11].x + simplePosePoints[12].x) / 2f, simplePosePoints[11].y - (simplePosePoints[11].y - simplePosePoints[5].y) / 3f);

        //左胯骨 1/3
        resultPointFs[5].set(simplePosePoints[12].x, simplePosePoints[12].y - (simplePosePoints[12].y - simplePosePoints[6].y) / 3f);


        //右胯骨 2/3
        resultPointFs[6].set(simplePosePoints[11].x, simplePosePoints[5].y + (simplePosePoints[11].y - simplePosePoints[5].y) / 3f);
        //胯骨中点 2/3
        resultPointFs[7].set((simplePosePoints[11].x + simplePosePoints[12].x) / 2f, simplePosePoints[5].y + (simplePosePoints[11].y - simplePosePoints[5].y) / 3f);
        //左胯骨 2/3
        resultPointFs[8].set(simplePosePoints[12].x, simplePosePoints[6].y + (simplePosePoints[12].y - simplePosePoints[6].y) / 3f);


        //肩膀中点
        resultPointFs[10].set((simplePosePoints[5].x + simplePosePoints[6].x) / 2f, simplePosePoints[5].y);


        return resultPointFs;
    }

    /**
     * Accepts a pose only with more than 16 points, both hips below their shoulders (larger y),
     * and the hips and the shoulders ordered the same way along x, either both left to right or
     * both right to left. For 5 = (100, 100), 6 = (200, 100), 11 = (110, 400) and 12 = (190, 400)
     * the first test passes. With 12.x < 11.x but 6.x > 5.x, both tests fail and the method
     * returns false.
     */
    private boolean hasSimplePosePoints(SimplePosePoint[] simplePosePoints) {
        Log.d(TAG, "hasSimplePosePoints: simplePosePoints.length = " + simplePosePoints.length);
        if (simplePosePoints.length > 16) {
            Log.d(TAG, "hasSimplePosePoints: simplePosePoints[5] = " + simplePosePoints[5].toString());
            Log.d(TAG, "hasSimplePosePoints: simplePosePoints[6] = " + simplePosePoints[6].toString());

            Log.d(TAG, "hasSimplePosePoints: simplePosePoints[11] = " + simplePosePoints[11].toString());
            Log.d(TAG, "hasSimplePosePoints: simplePosePoints[12] = " + simplePosePoints[12].toString());
            //1.正向还是反向
            //2.四点一线
            if (simplePosePoints[12].y > simplePosePoints[6].y && simplePosePoints[11].y > simplePosePoints[5].y) {
                if (simplePosePoints[12].x > simplePosePoints[11].x && simplePosePoints[6].x > simplePosePoints[5].x) {
                    return true;
                }
            }
            if (simplePosePoints[12].y > simplePosePoints[6].y && simplePosePoints[11].y > simplePosePoints[5].y) {
                if (simplePosePoints[12].x < simplePosePoints[11].x && simplePosePoints[6].x < simplePosePoints[5].x) {
                    return true;
                }
            }


        }
        return false;
    }

}
