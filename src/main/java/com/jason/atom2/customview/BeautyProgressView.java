/*
 * Draws a thin outlined slider: a ring-shaped thumb with a line on each side, moved by touch or by
 * setCurrentProgress. Progress is a float between a minimum and a maximum. It maps to the thumb
 * centre sliderX across the width minus one thumb radius at each end. Touch clamps sliderX,
 * converts it back to progress with BigDecimal rounding and reports it to the listener. onMeasure
 * repositions the thumb whenever the measured size changes.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jason.atom2.R;

import java.math.BigDecimal;

public class BeautyProgressView extends View {

    /**
     * Cached measured size, 0 until the first measure, used by the touch and position mappings.
     */
    private int mWidth;
    private int mHeight;

    private float currentProgress;
    private float minProgress;
    private float maxProgress;
    private float defaultProgress;
    private float progressStrokeWidth;
    private float sliderRadius;
    /**
     * Thumb centre in pixels, kept between sliderRadius and mWidth - sliderRadius by touch
     * handling.
     */
    private float sliderX;

    private Paint mPaint;

    private static final String TAG = "BeautyProgressView";

    private OnBeautyProgressListener mOnBeautyProgressListener;

    public BeautyProgressView(Context context) {
        super(context);
        init(context);
    }

    public BeautyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BeautyProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When the size has not changed, super.onMeasure has already set the dimensions and the
        // thumb stays where it is.
        if (mWidth == measureWidth(widthMeasureSpec) && mHeight == measureHeight(heightMeasureSpec)) {
            return;
        }
        mWidth = measureWidth(widthMeasureSpec);
        mHeight = measureHeight(heightMeasureSpec);
        // Any size change places the slider again from the current progress and the new width.
        setCurrentProgress(currentProgress);
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawProgress(canvas);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only down and move take a new x. Up and other actions reuse the last x but still
        // recompute, notify and redraw.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                sliderX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                sliderX = event.getX();
                break;
        }

        if (sliderX < sliderRadius) {
            sliderX = sliderRadius;
        } else if (sliderX > mWidth - sliderRadius) {
            sliderX = mWidth - sliderRadius;
        }

        // Fraction along the track, rounded to 4 places. With width 300 and radius 30, sliderX 150
        // gives 120/240 = 0.5.
        float temp = new BigDecimal((sliderX - sliderRadius) / (mWidth - 2 * sliderRadius)).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();
        Log.d(TAG, "onTouchEvent: temp = " + temp);
        // Scaled to the range and rounded to 2 places before min is added back, so 0.5 of 0..100
        // gives 50.0.
        currentProgress = new BigDecimal(temp * (maxProgress - minProgress)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + minProgress;

        if (mOnBeautyProgressListener!=null){
            mOnBeautyProgressListener.onProgress(currentProgress);
        }
        Log.d(TAG, "onTouchEvent: currentProgress = " + currentProgress);
        postInvalidate();
        return true;
    }

    /**
     * UNSPECIFIED gives padding plus the suggested minimum. AT_MOST takes the larger of that and
     * the offered size, so the view fills the space it is offered.
     */
    private int measureWidth(int measureSpec) {
        // 测量规则
        int preferred = getSuggestedMinimumWidth();
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        final int desired = getPaddingLeft() + getPaddingRight() + preferred;
        int measureWidth = 0;
        // 遵照父控件的建议来绘制
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                measureWidth = desired;
                break;
            case MeasureSpec.AT_MOST:
                measureWidth = Math.max(desired, specSize);
                break;
            case MeasureSpec.EXACTLY:
                measureWidth = specSize;
                break;
        }
        return measureWidth;
    }

    private int measureHeight(int measureSpec) {
        // 测量规则
        int preferred = getSuggestedMinimumHeight();
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        final int desired = getPaddingBottom() + getPaddingTop() + preferred;
        int measureHeight = 0;
        // 遵照父控件的建议来绘制
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                measureHeight = desired;
                break;
            case MeasureSpec.AT_MOST:
                measureHeight = Math.max(desired, specSize);
                break;
            case MeasureSpec.EXACTLY:
                measureHeight = specSize;
                break;
        }
        return measureHeight;
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest dp.
     */
    public  int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
    private void init(Context context) {
        //通过构造方法创建时进度条默认值
        currentProgress = 0;

        //  通过构造方法创建时进度条最小值
        minProgress = 0;

        //  通过构造方法创建时进度条最大值
        maxProgress = 100;

        defaultProgress = 0;

        // 进度条线的宽度
        progressStrokeWidth = dip2px(context,2);

        // 游标的radius
        sliderRadius = dip2px(context,10);

        // 游标x坐标
        sliderX = dip2px(context,10);

        // Stroke style makes the thumb a ring; the same stroke width is used for the lines.
        mPaint = new Paint();
        mPaint.setColor(context.getResources().getColor(R.color.white));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(progressStrokeWidth);
    }

    /**
     * 绘制进度条。分三步：
     * 1. 画游标左边的进度条
     * 2. 画游标
     * 3. 画游标右边的进度条
     * @param canvas
     */
    private void drawProgress(Canvas canvas) {
        // The ring radius is sliderRadius less the stroke width, for example 30 - 6 = 24. Each
        // line stops one radius short of the ring and the edge, and is skipped when that leaves no
        // room.
        float blockSize = (sliderRadius - progressStrokeWidth) ;
        if ((sliderX - blockSize) >= blockSize) {
            canvas.drawLine(blockSize, mHeight/2, sliderX - blockSize, mHeight/2, mPaint);
        }
        canvas.drawCircle(sliderX, mHeight/2, blockSize, mPaint);
        if ((sliderX + blockSize) <= (mWidth - blockSize)) {
            canvas.drawLine(sliderX + blockSize, mHeight/2, mWidth - blockSize, mHeight/2, mPaint);
        }
    }

    /**
     * 设置进度
     *
     * @param progress 进度
     */
    public void setCurrentProgress(float progress) {
        this.currentProgress = progress;
        // The fraction is rounded to 3 places and the value is not clamped. Before the first
        // measure mWidth is 0, so onMeasure recomputes the position once the width is known.
        float y = new BigDecimal((progress - minProgress) / (maxProgress - minProgress))
                .setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        sliderX = y * (mWidth - 2 * sliderRadius) + sliderRadius;
        postInvalidate();
    }

    /**
     * 初始化BeautyProgressView
     * @param min
     * @param max
     * @param current
     * @param defaultValue
     */
    public void  initBeautySeekBar(int min,int max,int current,int defaultValue){
        // max must differ from min, because both position mappings divide by max - min.
        minProgress = min;
        maxProgress = max;
        currentProgress = current;
        defaultProgress = defaultValue;
        setCurrentProgress(currentProgress);
    }
    /**
     * Holds the last value set by touch or by setCurrentProgress.
     */
    public float getCurrentProgress() {
        return currentProgress;
    }

    public interface OnBeautyProgressListener {

        void onProgress(float progress);
    }

    /**
     * Called on every touch event after the progress is recomputed.
     */
    public void setOnBeautyProgressListener( OnBeautyProgressListener mOnBeautyProgressListener) {
        this.mOnBeautyProgressListener = mOnBeautyProgressListener;
    }
}
