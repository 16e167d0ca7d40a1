/*
 * Horizontal slider drawn as a row of tick bars with a yellow thumb, reporting a position from 0
 * to 100. Each touch event recomputes progress from the finger's X, calls the listener's progress,
 * and then, for down or up events, also calls down or up. onDraw places the thumb from progress
 * and animates addHeight by one pixel per frame, so the bars grow while touched and shrink back
 * after release.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class IntervalSeekBar extends View {
    private final static String TAG = "IntervalSeekBar";
    private float moveX;
    private int progress;
    private boolean touching;
    private Paint mPaint;
    /**
     * Number of tick bars across the width; the thumb travels from the first tick's centre to the
     * last.
     */
    private int maxInterval = 24;
    /**
     * Extra pixels added above and below the bars and thumb, stepped between 0 and 10 by onDraw.
     */
    private int addHeight;
    private float downX;
    private IntervalSeekBarLisener seekBarLisener;


    public IntervalSeekBar(Context context) {
        super(context);
        init();
    }

    public IntervalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IntervalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public IntervalSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * Redraws only when the value changes. The value is not clamped here, but onDraw clamps the
     * thumb position.
     */
    public void setProgress(int progress) {
        if (this.progress != progress) {
            this.progress = progress;
            postInvalidate();
        }
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                addHeight = 0;
                // ACTION_DOWN updates moveX too, so a tap reports the touched position.
                downX = event.getX();
                moveX = downX;
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
        }
        float interval = getWidth() * 1.0f / maxInterval;
        float startX = interval / 2;
        // The two 12s cancel, so endX is startX + interval * 23, the centre of the last tick. With
        // W = 480: interval 20, startX 10, endX 470.
        float endX = startX - 12 + interval * (maxInterval - 1) + 12;
        if (moveX < startX) {
            moveX = startX;
        } else if (moveX > endX) {
            moveX = endX;
        }
        // The cast truncates: with the numbers above, X = 240 gives 230 * 100 / 460 = 50, and X =
        // 245 gives 51.
        progress = (int) ((moveX - startX) * 100 / (endX - startX));
        // Runs for every event, including ACTION_UP, which reports the last position again.
        if (seekBarLisener != null) {
            seekBarLisener.progress(progress);
        }
        postInvalidate();
        // This second switch runs after progress is reported, so listeners see the new value
        // before down or up.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (seekBarLisener != null) {
                    seekBarLisener.down();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (seekBarLisener != null) {
                    seekBarLisener.up();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float interval = getWidth() * 1.0f / maxInterval;
        float top = getHeight() * 3.0f / 7 - addHeight;
        float bottom = getHeight() * 4f / 7 + addHeight;
        float startX = interval / 2;
        float endX = startX - 12 + interval * (maxInterval - 1) + 12;

        // Converts 0..100 back to X. For example, 50 gives 240 with W = 480.
        float prorgressX = (float) progress * (endX - startX) / 100 + startX;

        if (prorgressX < startX) {
            prorgressX = startX;
        } else if (prorgressX > endX) {
            prorgressX = endX;
        }
        for (int i = 0; i < maxInterval; i++) {
            mPaint.setColor(Color.parseColor("#E1E1E1"));
            mPaint.setStrokeWidth(1);
            mPaint.setStyle(Paint.Style.STROKE);
            // The two end ticks are 12 px wide and the inner ones 6 px, each centred on its tick
            // position.
            if (i == 0 || i == maxInterval - 1) {
                canvas.drawRoundRect(i * interval + (startX - 6), top, i * interval + (startX - 6) + 12, bottom, 6, 6, mPaint);
            } else {
                canvas.drawRoundRect(i * interval + (startX - 3), top, i * interval + (startX - 3) + 6, bottom, 6, 6, mPaint);
            }


            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL);
            if (i == 0 || i == maxInterval - 1) {
                canvas.drawRoundRect(i * interval + (startX - 6), top, i * interval + (startX - 6) + 12, bottom, 6, 6, mPaint);
            } else {
                canvas.drawRoundRect(i * interval + (startX - 3), top, i * interval + (startX - 3) + 6, bottom, 6, 6, mPaint);
            }


        }
        mPaint.setColor(Color.parseColor("#F7D14B"));
        mPaint.setStyle(Paint.Style.FILL);
        // The thumb is 12 px wide and reaches from H/3 to 2H/3, taller than the ticks' 3H/7 to
        // 4H/7, and both grow by addHeight.
        canvas.drawRoundRect(prorgressX - 6, getHeight() * 1f / 3 - addHeight, prorgressX + 6, getHeight() * 2f / 3 + addHeight, 6, 6, mPaint);
        // Each frame moves addHeight one step toward 10 while touched or toward 0 after release,
        // then asks for another frame until it arrives.
        if (touching) {
            if (addHeight < 10) {
                addHeight++;
                postInvalidate();
            }
        } else {
            if (addHeight > 0) {
                addHeight--;
                postInvalidate();
            }
        }
    }

    public void setSeekBarLisener(IntervalSeekBarLisener seekBarLisener) {
        this.seekBarLisener = seekBarLisener;
    }

    public interface IntervalSeekBarLisener {
        void progress(int progress);

        void down();

        void up();
    }
}
