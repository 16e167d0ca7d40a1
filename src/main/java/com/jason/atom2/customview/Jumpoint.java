/*
 * Three-dot busy indicator: three grey dots in a row, with a larger white dot that steps from one
 * position to the next every 300 ms. A Handler message loop advances paintcount and redraws, and
 * setUpdateUI and stopUpdateUI start and stop that loop. onMeasure takes the full size on EXACTLY
 * or AT_MOST specs, and onDraw places the dots from the measured width and height.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class Jumpoint extends View {


    private int width;
    private int height;
    private Paint thumbPaint;
    private String TAG = "SquareProgress";
    private int graypointcolor = Color.GRAY;
    private int whitepointcolor = Color.WHITE;
    /**
     * Message 1 advances the highlight, redraws, and posts itself again after 300 ms. The loop
     * runs until its pending message is removed, and other message codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                paintcount++;
                if (paintcount > 3) {
                    paintcount = 1;
                }
                invalidate();
                mHandler.sendEmptyMessageDelayed(1, 300);
            }
        }
    };
    /**
     * Highlighted dot: 0 draws no highlight and is only the starting value, after which the loop
     * cycles 1, 2, 3, 1.
     */
    private int paintcount = 0;

    public Jumpoint(Context context) {
        super(context);
        initView();
    }

    public Jumpoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public Jumpoint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public Jumpoint(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Clears any pending message before sending, so repeated calls never run two loops at once.
     */
    public void setUpdateUI() {
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessage(1);
    }

    public void stopUpdateUI() {
        // Stops the cycle but keeps paintcount, so the last highlight stays drawn.
        mHandler.removeMessages(1);
    }

    private void initView() {
        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = measureWidth(widthMeasureSpec);
        height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /***
     * 画三个灰色圆点，并用白色圆点标出当前点
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //首先绘制三个圆点；
        thumbPaint.setColor(graypointcolor);
        // With width 120 and height 30, the grey dots are centred at x = 17, 60 and 103 with
        // radius 10.
        canvas.drawCircle(height / 2 + 2, height / 2, (height / 3), thumbPaint);
        canvas.drawCircle(width / 2, height / 2, (height / 3), thumbPaint);
        canvas.drawCircle(width - height / 2 - 2, height / 2, (height / 3), thumbPaint);

        thumbPaint.setColor(whitepointcolor);
        if (paintcount == 0) {
        } else if (paintcount == 1) {
            // The highlight's radius is height/2 - 2, e.g. 13 for a height of 30, so it covers the
            // grey dot beneath.
            canvas.drawCircle(height / 2 + 2, height / 2, (height / 2) - 2, thumbPaint);
        } else if (paintcount == 2) {
            canvas.drawCircle(width / 2, height / 2, (height / 2) - 2, thumbPaint);
        } else if (paintcount == 3) {
            canvas.drawCircle(width - height / 2 - 2, height / 2, (height / 2) - 2, thumbPaint);
        }
        super.onDraw(canvas);
    }


    /***
     * 测量控件所占区域的宽带
     */
    private int measureWidth(int specs) {
        int result = 0;
        int mode = MeasureSpec.getMode(specs);
        int size = MeasureSpec.getSize(specs);
        //padding(view,内边距);
        int padding = getPaddingLeft() + getPaddingRight();
        if (mode == MeasureSpec.EXACTLY) {   //精确计算
            result = size;
        } else {
            // UNSPECIFIED gives the suggested minimum plus padding. AT_MOST takes the larger of
            // that and the offered size, so it usually fills the offered size, e.g. 300 when 300
            // is offered.
            result = getSuggestedMinimumWidth() + padding;
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.max(result, size);
            }
        }
        return result;
    }

    /***
     * 测量控件所占区域的高度
     */
    private int measureHeight(int spec) {
        int result = 0;
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        int padding = getPaddingBottom() + getPaddingTop();
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = getSuggestedMinimumHeight() + padding;
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.max(size, result);
            }
        }
        return result;
    }
}
