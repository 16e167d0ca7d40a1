/*
 * A horizontal slider drawn as a rounded track with a left-side fill and the labels slow and fast
 * near the two ends. The value is kept in two forms that are synced both ways: currentProgress, a
 * percent, and sliderX, the pixel x of the fill's edge. setCurrentProgress and onMeasure derive
 * sliderX from the percent and the width, while onTouchEvent derives the percent from the touch x
 * and reports it to the listener. The fill is cut each frame from a full-size bitmap that is built
 * on measure, recycled on detach and rebuilt lazily in drawProgress.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jason.atom2.R;

import java.math.BigDecimal;

/**
 * 设置页面进度条
 */
public class SettingProgressView extends View {

    private static final String TAG = "SettingProgressView";

    private Context mContext;
    private Paint mPaint;
    private Paint mBackGroundPaint;
    private Paint mProgressPaint;
    /**
     * Rounded rectangle of the full view size in the progress color. The fill is its left part
     * cropped to sliderX, so the fill keeps the track's rounded left corners but has a straight
     * right edge.
     */
    private Bitmap defaultBitmap;

    private String fast;//快
    private String slow;//慢
    private int textOffset;//文字偏移量

    /**
     * Percent in 0..100. Touch input gives two decimals; init sets it to 50.
     */
    private float currentProgress;//当前进度
    private float progressStrokeWidth;//线的宽度
    private float sliderRadius;//半径
    /**
     * Pixel x of the fill edge. drawProgress reads only this value, not currentProgress.
     */
    private float sliderX;

    /**
     * Last measured size, 0 until the first onMeasure that yields a new size.
     */
    private int mWidth, mHeight;

    public SettingProgressView(Context context) {
        super(context);
        init(context);
    }

    public SettingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SettingProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Returns early on repeated measure passes with an unchanged size, so the progress is not
        // re-applied and the bitmap is not checked again.
        if(mWidth == measureWidth(widthMeasureSpec) && mHeight == measureHeight(heightMeasureSpec)){
            return;
        }
        mWidth = measureWidth(widthMeasureSpec);
        mHeight = measureHeight(heightMeasureSpec);
        // Must run after mWidth is updated so the fill follows the new width. For example,
        // progress 50 at width 600 gives sliderX 300.
        setCurrentProgress(currentProgress);

        setMeasuredDimension(mWidth,mHeight);
        // Builds the full-width highlight bitmap only if no usable one exists. An existing
        // unrecycled bitmap of the same size is kept as is.
        initDefaultBitmap();
        Log.d(TAG, "onMeasure: mWidth = " + mWidth + " , mHeight = " + mHeight);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detach, drawProgress rebuilds the bitmap on its next draw.
        if(defaultBitmap != null && !defaultBitmap.isRecycled()){
            defaultBitmap.recycle();
            defaultBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawProgress(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN and MOVE move sliderX. On UP or CANCEL the last position is kept, but the
        // percent is still recomputed and the listener is still called.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                sliderX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                sliderX = event.getX();
                break;
        }
        if(sliderX < 0){
            sliderX = 0;
        }else if(sliderX > mWidth){
            sliderX = mWidth;
        }
        // The fraction is rounded to 4 decimals, then the percent to 2. For example, sliderX 123
        // at width 400 gives 0.3075, then 30.75.
        float temp = new BigDecimal(sliderX / mWidth).setScale(4,BigDecimal.ROUND_HALF_UP).floatValue();
        Log.d(TAG, "onTouchEvent: temp = " + temp);
        this.currentProgress = new BigDecimal(temp * 100).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        // Called for every event that reaches this method, including each MOVE, so the listener
        // receives a stream of values during a drag.
        if(mOnSettingProgressListener != null){
            mOnSettingProgressListener.onProgress(currentProgress);
        }
        Log.d(TAG, "onTouchEvent: currentProgress = " + currentProgress);

        postInvalidate();
        // Consuming the DOWN event is what keeps the later MOVE and UP events of the gesture
        // coming here.
        return true;
    }

    /**
     * EXACTLY uses the spec size. AT_MOST takes the larger of horizontal padding plus the
     * suggested minimum and the spec size, so it fills the space offered. UNSPECIFIED uses padding
     * plus the suggested minimum only.
     */
    private int measureWidth(int measureSpec){
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int padding = getPaddingLeft() + getPaddingRight();
        switch (specMode){
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            default:
                result = padding + getSuggestedMinimumWidth();
                if(specMode == MeasureSpec.AT_MOST){
                    result = Math.max(result,specSize);
                }
                break;
        }
        return result;
    }

    /**
     * Same policy as measureWidth, using vertical padding.
     */
    private int measureHeight(int measureSpec){
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int padding = getPaddingBottom() + getPaddingTop();
        switch (specMode){
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            default:
                result = padding + getSuggestedMinimumHeight();
                if(specMode == MeasureSpec.AT_MOST){
                    result = Math.max(result,specSize);
                }
                break;
        }
        return result;
    }

    public int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Adds 0.5 before truncating, so positive results round to the nearest pixel. For example,
     * 10dp at density 3 gives 30.5, which becomes 30.
     */
    public static int dip2px(Context context , float dipValue){
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dipValue * scale + 0.5f);
    }

    private void init(Context context){
        mContext = context;

        currentProgress = 50;
        fast = mContext.getString(R.string.fast);
        slow = mContext.getString(R.string.slow);

        textOffset = dip2px(mContext, 20);
        progressStrokeWidth = dip2px(mContext, 2);
        sliderRadius = dip2px(mContext, 10);
        // Placeholder only. The first onMeasure with a new size replaces it with a value derived
        // from currentProgress.
        sliderX = dip2px(mContext, 10);

        mPaint = new Paint();
        mPaint.setColor(mContext.getResources().getColor(R.color.white));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(progressStrokeWidth);

        // Fills the whole track behind the fill.
        mBackGroundPaint = new Paint();
        mBackGroundPaint.setColor(mContext.getResources().getColor(R.color.C_262626));
        mBackGroundPaint.setStyle(Paint.Style.FILL);
        mBackGroundPaint.setAntiAlias(true);
        mBackGroundPaint.setStrokeWidth(1);

        // Paints the shape in defaultBitmap and is also the paint used to draw that bitmap onto
        // the canvas.
        mProgressPaint = new Paint();
        mProgressPaint.setColor(mContext.getResources().getColor(R.color.C_F7D14B));
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStrokeWidth(1);
    }
    /**
     * Needs mWidth and mHeight above 0, because Bitmap.createBitmap rejects zero sizes. The 20dp
     * corner radius matches the track drawn in drawProgress, so the fill's corners sit on the
     * track's corners.
     */
    private void initDefaultBitmap(){
        if(defaultBitmap != null && !defaultBitmap.isRecycled()
                && defaultBitmap.getWidth() == mWidth && defaultBitmap.getHeight() == mHeight){
            return;
        }
        defaultBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(defaultBitmap);
        RectF rectF = new RectF(0,0,mWidth,mHeight);
        canvas.drawRoundRect(rectF,dip2px(mContext,20),dip2px(mContext,20),mProgressPaint);
    }

    private void drawProgress(Canvas canvas){
        // Nothing is drawn before the first measure.
        if((defaultBitmap == null || defaultBitmap.isRecycled()) && mWidth > 0 && mHeight > 0){
            initDefaultBitmap();
        }
        if(defaultBitmap == null || defaultBitmap.isRecycled()){
            Log.e(TAG, "drawProgress: defaultBitmap = " + defaultBitmap);
            return;
        }
        // Draws the background track first so the fill covers it.
        RectF rectF = new RectF(0,0,mWidth,mHeight);
        canvas.drawRoundRect(rectF,dip2px(mContext,20),dip2px(mContext,20),mBackGroundPaint);
        // Below 1 px no fill is drawn, because the crop width (int) sliderX would be 0, which
        // createBitmap rejects.
        if(sliderX >= 1){
            if(sliderX == mWidth){
                canvas.drawBitmap(defaultBitmap,0,0,mProgressPaint);
            }else {
                // The crop width truncates sliderX, so 250.7 crops 250 px. The copy is made every
                // frame and recycled right after it is drawn.
                Bitmap tempBitmap = Bitmap.createBitmap(defaultBitmap, 0, 0, (int) sliderX, mHeight);
                canvas.drawBitmap(tempBitmap,0,0,mProgressPaint);
                tempBitmap.recycle();
            }
        }

        Paint bitmapPaint = new Paint();
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setStrokeWidth(dip2px(mContext, 2));
        bitmapPaint.setTextSize(dip2px(mContext, 12));
        bitmapPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fontMetrics = bitmapPaint.getFontMetrics();
        // Moves the baseline so the text box is centered on the track. For example, top -14 and
        // bottom 4 give 18 / 2 - 4 = 5, so the baseline sits 5 px below the center.
        float offset = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        float y = rectF.centerY() + offset;

        float slowX = textOffset;
        // The label stays white until the fill passes its right end, then turns black. For
        // example, a 24 px label at offset 40 is white while sliderX < 64.
        if(sliderX < bitmapPaint.measureText(slow) + slowX){
            bitmapPaint.setColor(mContext.getResources().getColor(R.color.white));
        }else {
            bitmapPaint.setColor(mContext.getResources().getColor(R.color.black));
        }
        canvas.drawText(slow, slowX, y, bitmapPaint);

        // Places the right end of the fast label textOffset from the right edge, so the test below
        // reduces to sliderX < mWidth - textOffset.
        float fastX = mWidth - textOffset - bitmapPaint.measureText(fast);
        if(sliderX < bitmapPaint.measureText(fast) + fastX){
            bitmapPaint.setColor(mContext.getResources().getColor(R.color.white));
        }else {
            bitmapPaint.setColor(mContext.getResources().getColor(R.color.black));
        }
        canvas.drawText(fast,fastX,y,bitmapPaint);
    }

    /**
     * Does not call the listener. The percent is divided by 100, rounded to 3 decimals and
     * multiplied by the width. For example, 33.33 becomes 0.333, which at width 600 gives 199.8.
     * Before the first measure mWidth is 0, so sliderX is 0 until onMeasure re-applies the value.
     */
    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;
        Log.d(TAG, "setCurrentProgress: " + currentProgress + " , mWidth = " + mWidth);
        this.sliderX = new BigDecimal(currentProgress / 100).setScale(3,BigDecimal.ROUND_HALF_UP).floatValue() * mWidth;

        postInvalidate();
    }

    public float getCurrentProgress() {
        return currentProgress;
    }

    /**
     * When this is null, touch changes are only drawn and not reported.
     */
    private OnSettingProgressListener mOnSettingProgressListener;

    public void setOnSettingProgressListener(OnSettingProgressListener listener){
        mOnSettingProgressListener = listener;
    }

    public interface OnSettingProgressListener{
        void onProgress(float progress);
    }
}
