/*
 * A horizontal progress bar that draws a translucent rounded track over the whole view and, on top
 * of it, a rounded fill whose width is the progress share of the measured width. The fill color
 * depends on the mode. In calibration mode a full bar takes one of two colors chosen by the
 * success flag; outside it a full bar has a single completion color, and any partial bar uses the
 * same default color in both modes. The two flag setters do not redraw, so they should be set
 * before the progress call that finishes the bar.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class UpdateProgress extends View {


    private Paint paint ;
    /**
     * Divisor of the fill width. It has no setter, so the bar's range stays 0..100.
     */
    private int maxProgress = 100 ;
    private int currentProgress = 0 ;
    private int viewWidth , viewHeight ;

    private boolean isCalibration ;

    private boolean isCalibrationSuceed ;
    private Context context ;


    public UpdateProgress(Context context) {
        super(context);
        init(context);
    }



    public UpdateProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UpdateProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public UpdateProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context){
        this.context = context ;
        paint = new Paint() ;
        paint.setAntiAlias(true);
    }

    /**
     * The value is stored as is. invalidate requires the UI thread, so callers on other threads
     * need to post to it.
     */
    public void setCurrentProgress(int progress){
        this.currentProgress = progress ;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {


        paint.setColor(Color.parseColor("#33f5f5f5"));
        // The corner radius uses integer division, so a height of 40 gives 5.
        canvas.drawRoundRect(0 , 0 , viewWidth , viewHeight , viewHeight / 8 , viewHeight / 8 , paint);

        if(isCalibration){
            // The completion color is chosen only at exactly 100, not at maxProgress in general.
            if(currentProgress == 100){
                if(isCalibrationSuceed){
                    paint.setColor(Color.parseColor("#0BAE40"));
                }else {
                    paint.setColor(Color.parseColor("#F6544D"));
                }
            }else {
                paint.setColor(Color.parseColor("#fff5f5f5"));
            }
        }else {
            if (currentProgress == 100){
                paint.setColor(Color.parseColor("#0BAE40"));
            }
            else {
                paint.setColor(Color.parseColor("#fff5f5f5"));
            }
        }



        // Integer math multiplies before dividing, so width 300 at progress 33 gives 9900 / 100 =
        // 99 px.
        canvas.drawRoundRect(0 , 0 , viewWidth * currentProgress / maxProgress , viewHeight , viewHeight / 8 , viewHeight / 8 , paint);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Stored here because onDraw reads these fields rather than getWidth and getHeight.
        viewWidth = measureWidth(widthMeasureSpec) ;
        viewHeight = measureHeight(heightMeasureSpec) ;
        setMeasuredDimension(viewWidth , viewHeight);
    }



    /**
     * Same policy as measureHeight: EXACTLY uses the spec size, AT_MOST takes the larger of
     * padding plus the minimum and the spec size, and UNSPECIFIED uses padding plus the minimum.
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


    /**
     * Changes nothing on screen until the next redraw.
     */
    public void setCalibration(boolean calibration) {
        this.isCalibration = calibration ;
    }

    public void setCalibrationSuceed(boolean calibrationSuceed) {
        this.isCalibrationSuceed = calibrationSuceed ;
    }
}
