/*
 * Draws a blurred, rounded-corner copy of whatever a given root view shows behind this layout.
 * setRootView stores the root and sizes an offscreen bitmap, either immediately or after the first
 * layout if the view is not measured yet. That bitmap is one eighth of the view per axis, rounded
 * up to a multiple of 64. A pre-draw listener then redraws the root into that bitmap through a
 * matrix that keeps only the area under this view, and blurs it with BlurUtils. onDraw scales the
 * result back up, clips it to rounded corners and can tint it. Automatic updates are switched on
 * after attach and after init, and off on detach.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.jason.atom2.utils.BlurUtils;

/**
 * 背景图模糊View
 */
public class BackGroundBlurView extends LinearLayout {

    private static final String TAG = "CircleImageView";
    /**
     * Each side of the offscreen bitmap is the view size divided by this value, rounded up.
     */
    private static final float DEFAULT_SCALE_FACTOR = 8f;
    private static final int TRANSPARENT = 0;
    /**
     * Downscaled bitmap sides are rounded up to a multiple of this value.
     */
    private static final int ROUNDING_VALUE = 64;

    private final float scaleFactor = DEFAULT_SCALE_FACTOR;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int mRadius = 300;


    /* storage */
    private Bitmap internalBitmap;
    private Canvas internalCanvas;
    /**
     * Ratio of the downscaled size to the rounded bitmap size, at most 1. It is used both when
     * drawing into the bitmap and when scaling it back up.
     */
    private float roundingWidthScaleFactor = 1f;
    private float roundingHeightScaleFactor = 1f;


    /* parameters suggest by developer */
    private int blurRadius;
    /**
     * Becomes true on the first setOverlayColor call and is never reset, so the overlay keeps
     * being drawn after that.
     */
    private boolean needColor;
    private int overlayColor;

    /* other */
    private ViewGroup rootView;
    private final int[] rootLocation = new int[2];
    private final int[] blurViewLocation = new int[2];
    private BlurUtils blurUtils;

    /**
     * While true, the pre-draw listener skips the blur refresh, so the last blurred frame is
     * shown.
     */
    private boolean AnimationDoing = false;


    private Drawable frameClearDrawable;
    private float mScale;
    private boolean blurEnabled;
    private ViewTreeObserver.OnPreDrawListener drawListener;
    private int measuredWidth;
    private int measuredHeight;
    private int mOverlayColor = 0;
    private View blurView;
    public Context mContext;


    /**
     * The colour is painted over the blurred image inside the same rounded clip.
     */
    public void setOverlayColor(int overlayColor) {
        mOverlayColor = overlayColor;
        needColor=true;
        invalidate();
    }

    /**
     * The listener returns true so the pending frame is still drawn after the blur is refreshed.
     */
    public BackGroundBlurView(Context context) {
        super(context);
        drawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!AnimationDoing){
                    updateBlur();
                }
                return true;
            }
        };
        mContext = context;
        initAttributeSet(null, 0);
    }

    public BackGroundBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!AnimationDoing){
                    updateBlur();
                }
                return true;
            }
        };
        mContext = context;
        initAttributeSet(attrs, 0);
    }

    public BackGroundBlurView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!AnimationDoing){
                    updateBlur();
                }
                return true;
            }
        };
        mContext = context;
        initAttributeSet(attrs, defStyle);
    }


    /**
     * rootView.draw in updateBlur also reaches this view with internalCanvas, so that pass must
     * not draw the blur into itself.
     */
    protected void onDraw(Canvas canvas) {
        if (canvas == internalCanvas) {
            // 如果正在绘制模糊 本身就不应再绘制
            return;
        }
        canvas.save();

        // Clips to the view bounds with 30 px rounded corners.
        Path path = new Path();
        path.addRoundRect(0,0,getWidth(),getHeight(),30,30, Path.Direction.CCW);
        canvas.clipPath(path);

        // Maps bitmap pixels back to view pixels. Width 1000 gives 125, rounded to 128, so the
        // factor is 125/128 and the scale is 8*125/128 = 7.8125; 128*7.8125 = 1000.
        canvas.scale(roundingWidthScaleFactor * scaleFactor, roundingHeightScaleFactor * scaleFactor);
        canvas.drawBitmap(internalBitmap, 0, 0, mPaint);
        // drawColor fills only the current clip, so the tint keeps the rounded corners.
        if (needColor) {
            canvas.drawColor(mOverlayColor);
        }

        // Restoring before super.onDraw keeps the layout's own drawing unclipped and unscaled.
        canvas.restore();
        super.onDraw(canvas);
    }

    /**
     * Every size change runs init again, which creates a new bitmap and canvas and resets the
     * matrix for the new size.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        init(measuredWidth, measuredHeight);
    }

    /**
     * The pre-draw listener is removed before BlurUtils is released and dropped. A new BlurUtils
     * is created on the next attach.
     */
    @Override
    protected void onDetachedFromWindow() {
        setBlurAutoUpdateInternal(false);
        super.onDetachedFromWindow();
        if (blurUtils != null) {
            blurUtils.onDestroy();
            blurUtils = null;
        }
    }


    /**
     * In a window without hardware acceleration only an error is logged and automatic updates are
     * not turned on. Otherwise they are turned on in a posted runnable, after the current message.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (blurUtils == null) {
            blurUtils = new BlurUtils(mContext);
        }

        if (!isHardwareAccelerated()) {
            Log.e(TAG, "BlurView can't be used in not hardware-accelerated window!");
        } else {
            blurView.post(new Runnable() {
                @Override
                public void run() {
                    setBlurAutoUpdateInternal(true);
                }
            });
        }
    }

    /**
     * Since downScaleSize rounds up, this is true only when a dimension is 0 or less; a width of 1
     * gives ceil(0.125) = 1.
     */
    private boolean isZeroSized(int width, int height) {
        return downScaleSize(height) == 0 || downScaleSize(width) == 0;
    }

    /**
     * Rounds up, so a non-empty side never becomes 0, for example 10/8 = 1.25 becomes 2.
     */
    private int downScaleSize(float value) {
        return (int) Math.ceil(value / scaleFactor);
    }

    /**
     * Sets blurView and rootView, which init, setBlurAutoUpdateInternal and onAttachedToWindow
     * read, so this call comes before those run.
     */
    public void setRootView(final ViewGroup rootView) {
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        blurView = this;
        this.rootView = rootView;
        if (isZeroSized(measuredWidth, measuredHeight)) {
            deferBitmapCreation();
        } else {
            init(measuredWidth, measuredHeight);
        }
    }

    /**
     * The layout listener removes itself first, so init runs on only the first layout pass after
     * this call.
     */
    private void deferBitmapCreation() {
        blurView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        blurView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int measuredWidth = blurView.getMeasuredWidth();
                        int measuredHeight = blurView.getMeasuredHeight();
                        init(measuredWidth, measuredHeight);
                    }

                    @SuppressWarnings("deprecation")
                    void legacyRemoveOnGlobalLayoutListener() {
                        blurView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
    }


    /**
     * A zero size turns off drawing for this view and stops automatic updates. Otherwise the
     * bitmap and canvas are rebuilt and updates are turned on before the matrix is set.
     */
    void init(int measuredWidth, int measuredHeight) {
        if (isZeroSized(measuredWidth, measuredHeight)) {
            blurEnabled = false;
            blurView.setWillNotDraw(true);
            setBlurAutoUpdateInternal(false);
        } else {
            blurEnabled = true;
            blurView.setWillNotDraw(false);
            allocateBitmap(measuredWidth, measuredHeight);
            internalCanvas = new Canvas(internalBitmap);
            setBlurAutoUpdateInternal(true);
            // The matrix uses the screen positions at this moment and keeps them until the next
            // init.
            setupInternalCanvasMatrix();
        }

    }

    /**
     * Removing first means the listener is never registered twice, however often this is called
     * with true.
     */
    void setBlurAutoUpdateInternal(boolean enabled) {
        blurView.getViewTreeObserver().removeOnPreDrawListener(drawListener);
        if (enabled) {
            blurView.getViewTreeObserver().addOnPreDrawListener(drawListener);
        }
    }


    private void allocateBitmap(int measuredWidth, int measuredHeight) {
        int bitmapWidth = downScaleSize(measuredWidth);
        int bitmapHeight = downScaleSize(measuredHeight);

        // our algorithm's constraints will make width/height to be rounded to 64
        int roundedWidth = roundSize(bitmapWidth);
        int roundedHeight = roundSize(bitmapHeight);

        // calculate scale for width and height
        roundingHeightScaleFactor = (float) bitmapHeight / roundedHeight;
        roundingWidthScaleFactor = (float) bitmapWidth / roundedWidth;

        internalBitmap = Bitmap.createBitmap(roundedWidth, roundedHeight, Bitmap.Config.ARGB_8888);
    }

    // rounds size up to a multiple of ROUNDING_VALUE
    private int roundSize(int size) {
        // 125 % 64 = 61, so 125 - 61 + 64 = 128; 128 itself is returned unchanged.
        int remainder = size % ROUNDING_VALUE;
        if (remainder == 0) {
            return size;
        }
        return size - remainder + ROUNDING_VALUE;
    }

    /**
     * A root point p lands at offset + p/scale in the bitmap. With left = 400 and scale 7.8125,
     * offsetX is -51.2, so root x = 400 maps to bitmap x = 0, the view's own left edge.
     */
    private void setupInternalCanvasMatrix() {
        rootView.getLocationOnScreen(rootLocation);
        blurView.getLocationOnScreen(blurViewLocation);

        int left = blurViewLocation[0] - rootLocation[0];
        int top = blurViewLocation[1] - rootLocation[1];

        final float offsetX = -left / (scaleFactor * roundingWidthScaleFactor);
        final float offsetY = -top / (scaleFactor * roundingHeightScaleFactor);
        final float scaleX = scaleFactor * roundingWidthScaleFactor;
        final float scaleY = scaleFactor * roundingHeightScaleFactor;

        internalCanvas.translate(offsetX, offsetY);
        internalCanvas.scale(1 / scaleX, 1 / scaleY);
    }

    /**
     * The bitmap is cleared to transparent, or painted with the frame-clear drawable, so the
     * previous frame does not show through. An exception from drawing the root is only printed,
     * and blurring still happens.
     */
    void updateBlur() {
        if (!blurEnabled) {
            return;
        }

        if (frameClearDrawable == null) {
            internalBitmap.eraseColor(TRANSPARENT);
        } else {
            frameClearDrawable.draw(internalCanvas);
        }

        try {
            rootView.draw(internalCanvas);
        } catch (Exception e) {
            e.printStackTrace();
        }

        blurAndSave();
    }

    /**
     * The bitmap returned by BlurUtils becomes the one onDraw shows.
     */
    private void blurAndSave() {
        internalBitmap = blurUtils.blur(internalBitmap, blurRadius);
    }

    /**
     * The attribute set and style are ignored; the blur radius starts at 20.
     */
    private void initAttributeSet(AttributeSet attrs, int defStyleAttr) {
        blurRadius = 20;
    }

    public void setAnimationDoing(boolean animationDoing) {
        AnimationDoing = animationDoing;
    }

    /**
     * Takes effect on the next refresh in updateBlur.
     */
    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
    }

    /**
     * Passing null goes back to clearing the bitmap to transparent on each refresh.
     */
    public void setFrameClearDrawable(Drawable frameClearDrawable) {
        this.frameClearDrawable = frameClearDrawable;
    }
}
