/*
 * Vertical slider view that draws a grey rounded track, a white fill from the bottom up to the
 * thumb, eleven tick dots, and a ringed thumb labelled "F" plus the value. The value is kept in
 * currentProgress. The setters and the two step methods change it and ask for a redraw, and onDraw
 * turns it into a thumb position. Touches on the view itself set the value from the finger's
 * absolute position, while events passed in through touchFromOut move it relative to where that
 * gesture began. The listener is told of changes from the step methods and from touch, but not
 * from setCurrentProgress.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;

public class FoucingVerticalSeekBar extends View {

    private float maxProgress = 10;
    private float minProgress = 0;
    private float currentProgress = 0;
    private Paint mPaint;
    private SeekBarLisener seekBarLisener;
    private TextPaint mTextPaint;
    /**
     * Start point of a forwarded gesture: the finger's Y and the value at its ACTION_DOWN, used as
     * the base for each later forwarded ACTION_MOVE.
     */
    private float outDownY;
    private float outProgress;
    /**
     * While true, onTouchEvent skips the absolute position mapping and uses the relative one
     * instead.
     */
    private boolean isTouchFromOut = false;

    public FoucingVerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public FoucingVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FoucingVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FoucingVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Clamps into [minProgress, maxProgress] and redraws, without calling the listener.
     */
    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;
        if (this.currentProgress > maxProgress) {
            this.currentProgress = maxProgress;
        }
        if (this.currentProgress < minProgress) {
            this.currentProgress = minProgress;
        }
        postInvalidate();
    }

    public void setMaxProgress(float maxProgress) {
        // A max of 0 is replaced by 10. Other values are kept as given, and the current value is
        // not re-clamped.
        this.maxProgress = (maxProgress == 0? 10:maxProgress);
        postInvalidate();
    }

    public void setMinProgress(float minProgress) {
        this.minProgress = minProgress;
        postInvalidate();
    }

    public void setSelectedNect() {

        // Each step adds one hundredth of the range, e.g. 0.1 for 0..10. Only the upper bound is
        // checked here, and then the listener hears the new value.
        currentProgress += (maxProgress - minProgress) / 100;
        if (currentProgress > maxProgress) {
            currentProgress = maxProgress;
        }
        if (seekBarLisener != null) {
            seekBarLisener.onProgressChanged(currentProgress);
        }
        postInvalidate();
    }

    public void setSelectedLast() {

        // Mirror of setSelectedNect: it subtracts one hundredth of the range and clamps at
        // minProgress only.
        currentProgress -= (maxProgress - minProgress) / (float) 100;
        if (currentProgress < minProgress) {
            currentProgress = minProgress;
        }
        if (seekBarLisener != null) {
            seekBarLisener.onProgressChanged(currentProgress);
        }
        postInvalidate();
    }

    /**
     * Forwarded events move the value relative to where the gesture began instead of jumping to
     * the finger. The flag stays set until an ACTION_UP or ACTION_CANCEL arrives.
     */
    public void touchFromOut(MotionEvent event) {
        isTouchFromOut = true;
        onTouchEvent(event);
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.parseColor("#F6544D"));
        mTextPaint.setTextSize(40);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float presentY;
        // The thumb centre runs from H - W/2 at minProgress up to W/2 at maxProgress. With H =
        // 555, W = 50 and a value of 4 in 0..10, it is 530 - 0.4 * 505 = 328; W/2 uses integer
        // division.
        presentY = (getHeight() + getWidth() / 2 - getWidth()) - ((currentProgress - minProgress) / (maxProgress - minProgress)) * (getHeight() - getWidth());
        // Integer arithmetic, so widths 50 and 60 both give a stroke of 4.
        float strokeWidth = getWidth() * 4 / 50;
        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);

        mPaint.setColor(Color.WHITE);
        // Starting W/2 above the thumb centre lets the fill's rounded top wrap around the thumb.
        canvas.drawRoundRect(0, presentY - getWidth() / 2, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);

        float dotRadius = getWidth() * 3 / 50;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));
        //绘制10段
        for (int i = 0; i < 11; i++) {
            // Eleven dots mark ten segments, from W/2 down to H - W/2. The step (H - W) / 10 is
            // kept as a float, e.g. 505 / 10 = 50.5.
            canvas.drawCircle(getWidth() / 2, getWidth() / 2 + (getHeight() - getWidth()) / 10f * i, dotRadius, mPaint);
        }


        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(strokeWidth);
        // The stroke is centred on the radius, so the red ring spans W/2 - 1.5 * stroke to W/2 -
        // stroke / 2, and the white disc drawn next fills up to its inner edge.
        canvas.drawCircle(getWidth() / 2, presentY, getWidth() / 2 - strokeWidth, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth() / 2, presentY, (getWidth() / 2 - strokeWidth - strokeWidth / 2), mPaint);

        // The label is "F" plus one decimal place, e.g. 4 becomes "F4.0".
        String text = "F" + new DecimalFormat("##0.0").format(currentProgress);
        StaticLayout layout = new StaticLayout(text, 0, text.length(), mTextPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, null, 0);
        float textWidth = layout.getWidth();
        int textHeight = layout.getHeight();
        float x = (getWidth() - textWidth) / 2;
        float y = (presentY - (textHeight / 2));
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isTouchFromOut) {
            // Maps the finger's Y across the dot track. With H = 555 and W = 50, Y = 25 gives
            // maxProgress and Y = 530 gives minProgress, and points beyond either end are clamped.
            currentProgress = (event.getY() - (getWidth() / 2)) / (getHeight() - getWidth()) * (maxProgress - minProgress);
            currentProgress = maxProgress - currentProgress;
            if (currentProgress > maxProgress) {
                currentProgress = maxProgress;
            }
            if (currentProgress < minProgress) {
                currentProgress = minProgress;
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isTouchFromOut) {
                    // A forwarded ACTION_DOWN only records the start point; it neither calls the
                    // listener nor redraws.
                    outDownY = event.getY();
                    outProgress = currentProgress;
                } else {
                    if (seekBarLisener != null) {
                        seekBarLisener.onProgressChanged(currentProgress);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouchFromOut) {
                    // Guards the division below against a view that has not been laid out yet.
                    if (getHeight() == 0) {
                        return true;
                    }

                    // Dragging across the whole view height moves the value by the whole range.
                    // With H = 500 and a range of 10, moving up 100 px adds 2.
                    currentProgress = outProgress + (outDownY - event.getY()) / (getHeight()) * (maxProgress - minProgress);

                    if (currentProgress > maxProgress) {
                        currentProgress = maxProgress;
                    }
                    if (currentProgress < minProgress) {
                        currentProgress = minProgress;
                    }
                }
                // On ACTION_MOVE the listener and the redraw run for both kinds of touch.
                if (seekBarLisener != null) {
                    seekBarLisener.onProgressChanged(currentProgress);
                }
                invalidate();
                break;
            // On a direct ACTION_UP the value was already updated above, but no listener call or
            // redraw follows.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_UP or ACTION_CANCEL clears forwarded mode. Until then, direct touches also
                // skip the absolute mapping.
                isTouchFromOut = false;
                break;
        }
        // Every event is consumed, so the rest of the gesture keeps coming to this view.
        return true;
    }

    public void setSeekBarLisener(SeekBarLisener seekBarLisener) {
        this.seekBarLisener = seekBarLisener;
    }

    public interface SeekBarLisener {
        void onProgressChanged(float progress);
    }
}
