/*
 * A horizontal slider for a float value between minProgress and maxProgress, 0 to 10 by default.
 * It is drawn as a rounded track with 11 tick dots, a lighter fill up to the thumb, and a ring
 * thumb labelled "F" plus the value to one decimal place. The value changes by a direct touch that
 * jumps to the touch X, by a relative drag forwarded through touchFromOut, or by steps through
 * setSelectedNect and setSelectedLast. The steps and ACTION_MOVE report the value through
 * SeekBarLisener.onProgressChanged; the plain setters do not. currentDegress rotates only the
 * label.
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

public class FoucingLevelSeekBar extends View {

    private float maxProgress,minProgress,currentProgress;

    private Paint mPaint;
    private TextPaint mTextPaint;
    /**
     * Label rotation in degrees; onDraw rotates by its negation around the thumb centre.
     */
    private int currentDegress;
    /**
     * Touch X and value recorded at ACTION_DOWN of a forwarded gesture; forwarded moves are
     * measured from them.
     */
    private float outDownX;
    private float outProgress;
    private boolean isTouchFromOut;
    private SeekBarLisener seekBarLisener;
    public FoucingLevelSeekBar(Context context) {
        super(context);
        maxProgress = 10.f;
        minProgress = 0.f;
        currentProgress = 0.f;
        currentDegress = 0;
        isTouchFromOut = false;
        init();
    }

    public FoucingLevelSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxProgress = 10.f;
        minProgress = 0.f;
        currentProgress = 0.f;
        currentDegress = 0;
        isTouchFromOut = false;
        init();
    }

    public FoucingLevelSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxProgress = 10.f;
        minProgress = 0.f;
        currentProgress = 0.f;
        currentDegress = 0;
        isTouchFromOut = false;
        init();
    }

    public FoucingLevelSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        maxProgress = 10.f;
        minProgress = 0.f;
        currentProgress = 0.f;
        currentDegress = 0;
        isTouchFromOut = false;
        init();
    }

    public void setCurrentDegress(int currentDegress) {
        this.currentDegress = currentDegress;
        postInvalidate();
    }

    public void setCurrentProgress(float progress) {
        currentProgress = progress;
        postInvalidate();
    }

    /**
     * A maximum of 0 is replaced by the default of 10.
     */
    public void setMaxProgress(float max) {
        if (max == 0.f)
            max = 10.0f;
        maxProgress = max;
        postInvalidate();
    }

    public void setMinProgress(float min) {
        minProgress = min;
        postInvalidate();
    }

    /**
     * A coarse step is 1/100 of the range and a fine step is 1/1000; with 0 to 10 that is 0.1 and
     * 0.01. The result is clamped to the maximum only.
     */
    public void setSelectedNect(boolean isCoarse){
        if (isCoarse){
            currentProgress = currentProgress+(maxProgress-minProgress)/100;
        }
        else {
            currentProgress = currentProgress+(maxProgress-minProgress)/1000;
        }
        if (currentProgress > maxProgress){
            currentProgress = maxProgress;
        }
        if (seekBarLisener != null)
            seekBarLisener.onProgressChanged(currentProgress);
        postInvalidate();
    }

    /**
     * Mirror of setSelectedNect, clamped to the minimum only.
     */
    public void setSelectedLast(boolean isCoarse){
        if (isCoarse){
            currentProgress = currentProgress-(maxProgress-minProgress)/100;
        }
        else {
            currentProgress = currentProgress-(maxProgress-minProgress)/1000;
        }
        if (currentProgress < minProgress){
            currentProgress = minProgress;
        }
        if (seekBarLisener != null)
            seekBarLisener.onProgressChanged(currentProgress);
        postInvalidate();
    }

    /**
     * Forwarded events move the value relative to where the drag began instead of jumping to the
     * touch X. The flag clears on ACTION_UP or ACTION_CANCEL.
     */
    public void touchFromOut(MotionEvent motionEvent){
        isTouchFromOut = true;
        onTouchEvent(motionEvent);
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mTextPaint = new TextPaint(TextPaint.FAKE_BOLD_TEXT_FLAG | TextPaint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.parseColor("#F6544D"));
        // Fixed 40 px text size, not scaled with the view's height.
        mTextPaint.setTextSize(40f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float currentX ,strokeWidth,ceilRadius;
        // The thumb centre runs from height/2 to width - height/2, so the round thumb stays inside
        // the view. Example: width 500, height 50, range 0 to 10, value 5 gives 25 + 0.5 * 450 =
        // 250.
        currentX = getHeight()/2+(currentProgress-minProgress)/(maxProgress-minProgress)*(getWidth()-getHeight());
        // Integer arithmetic: a height of 50 gives a stroke of 4 and a dot radius of 3.
        strokeWidth = 4*getHeight()/50;
        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0,0,getWidth(),getHeight(),getHeight()/2,getHeight()/2,mPaint);
        mPaint.setColor(Color.WHITE);
        // The fill ends at the thumb's right edge, not at its centre.
        canvas.drawRoundRect(0,0,currentX+getHeight()/2,getHeight(),getHeight()/2,getHeight()/2,mPaint);
        ceilRadius = 3*getHeight()/50;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));
        // Dots sit at 0%, 10% … 100% of the track; with width 500 and height 50 they are 45 px
        // apart, starting at 25.
        for (int i=0;i<11;i++){
            canvas.drawCircle(getHeight()/2+(getWidth()-getHeight())/10f*i,getHeight()/2,ceilRadius,mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(strokeWidth);
        // Ring radius is height/2 minus the stroke; the white disc inside is smaller by another
        // half stroke.
        canvas.drawCircle(currentX,getHeight()/2,getHeight()/2-strokeWidth,mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(currentX,getHeight()/2,getHeight()/2-strokeWidth-strokeWidth/2,mPaint);
        String text = "F";
        DecimalFormat format = new DecimalFormat("##0.0");
        text = text+format.format(currentProgress);
        // The layout is as wide as the view is tall, so the centred label wraps within the thumb's
        // diameter.
        StaticLayout mStaticLayout = new StaticLayout(text, 0, text.length(), mTextPaint,
                getHeight(), Layout.Alignment.ALIGN_CENTER, 1.f, 0, true, null, 0);
        float textX = currentX-mStaticLayout.getWidth()/2;
        float textY = (getHeight()-mStaticLayout.getHeight())/2;
        canvas.save();
        // save and restore keep the rotation and translation limited to the label.
        canvas.rotate(-currentDegress,currentX,getHeight()/2);
        canvas.translate(textX,textY);
        mStaticLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Direct touch sets the value from X on every event, including down and up, clamped to the
        // range. Example: x 250 with width 500 and height 50 gives 5.
        if (!isTouchFromOut){
            currentProgress = minProgress+(event.getX()-getHeight()/2)/(getWidth()-getHeight())*(maxProgress-minProgress);
            if (currentProgress > maxProgress)
                currentProgress = maxProgress;
            if (currentProgress<minProgress)
                currentProgress = minProgress;
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (isTouchFromOut){
                    outDownX = event.getX();
                    outProgress = currentProgress;
                }
                if (seekBarLisener != null)
                    seekBarLisener.actionDown();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTouchFromOut){
                    if (getHeight() == 0)
                        return true;
                    // Example: drag began at x 100 with value 3, now at 190, width 500, height 50,
                    // range 10: 3 + 90 / 450 * 10 = 5.
                    currentProgress = outProgress+(event.getX()-outDownX)/(getWidth()-getHeight())*(maxProgress-minProgress);
                    if (currentProgress > maxProgress)
                        currentProgress = maxProgress;
                    if (currentProgress<minProgress)
                        currentProgress = minProgress;
                }

                if (seekBarLisener != null)
                    seekBarLisener.onProgressChanged(currentProgress);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Clearing the flag here means each forwarded gesture must come through
                // touchFromOut again.
                isTouchFromOut = false;
                if (seekBarLisener != null)
                    seekBarLisener.actionUp();
                break;
        }
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void setSeekBarLisener(SeekBarLisener seekBarLisener) {
        this.seekBarLisener = seekBarLisener;
    }

    /**
     * actionDown and actionUp bracket a gesture; ACTION_CANCEL also reports actionUp.
     */
    public interface SeekBarLisener{
        void onProgressChanged(float progress);
        void actionUp();
        void actionDown();
    }
}
