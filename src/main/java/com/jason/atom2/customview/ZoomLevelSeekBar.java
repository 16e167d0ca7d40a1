/*
 * Draws a horizontal pill-shaped zoom slider and maps touches to a float value between minProgress
 * and maxProgress. Setters and the step methods change the shared currentProgress and schedule a
 * redraw. onDraw turns that value into the thumb's x position, fills the track up to it, and
 * prints the value as an "X" label inside the thumb. onTouchEvent has two modes: a direct touch
 * sets the value from the absolute x, while an event passed through touchFromOut is read as a drag
 * relative to the x and value recorded at its ACTION_DOWN. Changes go to SeekBarLisener, which
 * also receives down and up events.
 */
package com.jason.atom2.customview;

import android.annotation.SuppressLint;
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

/**
 * 水平类型的摄像头变焦SeekBar
 */
public class ZoomLevelSeekBar extends View{

    private float maxProgress = 10;
    private float minProgress = 1;
    private float currentProgress = 1;
    private Paint mPaint;
    private TextPaint mTextPaint;
    /**
     * Rotation in degrees applied only to the thumb label; onDraw turns the text by the negative
     * of this value around the thumb centre.
     */
    private int currentDegress = 0;
    private static final String TAG = "ZoomSeekBar";

    /**
     * Set by touchFromOut and cleared on ACTION_UP or ACTION_CANCEL, so until then every event is
     * read as a drag relative to the recorded down point.
     */
    private boolean isTouchFromOut = false;//标识是通过外部手动触发的触摸

    // 仅用于处理外部通过touchFromOut方法触发touch事件时的监听
    private float outDownX;
    /**
     * Value at the external ACTION_DOWN; each external MOVE adds its drag offset to this instead
     * of to the live value, so successive moves do not compound.
     */
    private float outProgress;

    private SeekBarLisener seekBarLisener;

    public ZoomLevelSeekBar(Context context) {
        super(context);
        init();
    }

    public ZoomLevelSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomLevelSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ZoomLevelSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setCurrentDegress(int degress){
        currentDegress = degress;
        postInvalidate();
    }

    /**
     * Stores the value as given, without clamping it to the range and without notifying the
     * listener.
     */
    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;
        postInvalidate();
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        postInvalidate();
    }

    public void setMinProgress(float minProgress) {
        this.minProgress = minProgress;
        postInvalidate();
    }

    /**
     * 设置选区向下一个位置滚动
     */
    public void setSelectedNect(){
        // One step is a ninetieth of the range, so with the default 1..10 each call adds 0.1 and
        // ninety calls cross the whole bar.
        currentProgress+=(maxProgress-minProgress)/90.0f;
        if(currentProgress>maxProgress){
            currentProgress = maxProgress;
        }
        if (seekBarLisener != null) {
            seekBarLisener.onProgressChanged(currentProgress);
        }
        postInvalidate();
    }

    /**
     * 设置选区向上一个位置滚动
     */
    public void setSelectedLast(){
        currentProgress-=(maxProgress-minProgress)/90.0f;
        if(currentProgress<minProgress){
            currentProgress = minProgress;
        }
        if (seekBarLisener != null) {
            seekBarLisener.onProgressChanged(currentProgress);
        }
        postInvalidate();
    }

    /**
     * 通过外部触发触摸事件
     */
    public void touchFromOut(MotionEvent ev) {
        isTouchFromOut = true;
        onTouchEvent(ev);
    }


    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);//去除锯齿
        mPaint.setColor(Color.WHITE);
        //初始化文字画笔
        mTextPaint = new TextPaint(TextPaint.FAKE_BOLD_TEXT_FLAG | TextPaint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);//实心
        mTextPaint.setColor(Color.parseColor("#F6544D"));
        mTextPaint.setTextSize(40);//文字大小

    }

    @Override
    protected void onDraw(Canvas canvas) {
        float circlePlace = 0;//小圆点的位置
        //记录当前滑动的位置像素
        circlePlace = getHeight()/2+(getWidth()-getHeight())*(currentProgress-minProgress)/(maxProgress-minProgress);

        // Integer arithmetic on the height, so a height of 100 gives dot radius 6 and ring stroke
        // 8.
        float smallCircleRadios = getHeight()*3/50;
        float bigCirclePaintWidth = getHeight()*4/50;
        //绘制背景矩形
        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0,0,getWidth(),getHeight(),getHeight()/2,getHeight()/2,mPaint);

        //绘制选中部分矩形
        mPaint.setColor(Color.WHITE);
        // The white part ends half a height past the thumb centre so its rounded end sits under
        // the thumb.
        canvas.drawRoundRect(0,0,circlePlace+getHeight()/2,getHeight(),getHeight()/2,getHeight()/2,mPaint);
        //绘制小点
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));
        // Eleven dots at fixed tenths of the travel, independent of the min and max values.
        for(int init =0;init<=10;init++){
            canvas.drawCircle(getHeight()/2+(getWidth()-getHeight())/10f*init,getHeight()/2,smallCircleRadios,mPaint);
        }
        //绘制圆点外包空心圆
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(bigCirclePaintWidth);
        // The radius is reduced by the stroke width so the stroke, which is drawn centred on the
        // radius, stays inside the bar height.
        canvas.drawCircle(circlePlace,getHeight()/2,getHeight()/2-bigCirclePaintWidth,mPaint);
        //绘制圆点
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);//绘制实心圆
        // The inner disc is a further half stroke smaller, leaving a gap inside the ring.
        canvas.drawCircle(circlePlace,getHeight()/2,getHeight()/2-bigCirclePaintWidth-bigCirclePaintWidth/2,mPaint);
        //绘制文字
        CharSequence text = "X" + new DecimalFormat("##0.0").format(currentProgress);//获取文本显示的内容
        //利用StaticLayout实现文本的换行显示
        StaticLayout myStaticLayout = new StaticLayout(text, 0, text.length(), mTextPaint, getHeight(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, null, 0);//初始化staticLayout对象
        float offsetXPixel = circlePlace - (myStaticLayout.getWidth()/2);
        float offsetYPixel = (getHeight() - myStaticLayout.getHeight())/2;//计算文本显示所需要的横纵坐标（左上角需要你根据测量宽高自行计算下，不然显示不全）
        canvas.save();//保存画布
        // Rotating around the thumb centre before translating keeps the label centred on the thumb
        // at any angle; save and restore keep the transform from affecting later drawing.
        canvas.rotate(-currentDegress,circlePlace,getHeight()/2);
        canvas.translate(offsetXPixel, offsetYPixel);//平移画布，之后的绘制都在该基础上进行相应的移动
        myStaticLayout.draw(canvas);//将文本画到画布上。
        canvas.restore();//重置画布
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isTouchFromOut){
            // Inverse of the onDraw mapping: x 250 on the 500 by 100 bar gives 1+9*200/400 = 5.5,
            // and x past either end is clamped below.
            float progress = (currentProgress = minProgress+((maxProgress-minProgress)*(event.getX()-getHeight()/2)/(getWidth()-getHeight())));
            if(progress>maxProgress){
                progress = currentProgress = maxProgress;
            }
            if(progress<minProgress){
                currentProgress = minProgress;
            }
            // MOVE is skipped here because the switch reports it, which keeps one callback per
            // event.
            if(event.getAction()!=MotionEvent.ACTION_MOVE){
                if(seekBarLisener!=null){
                    seekBarLisener.onProgressChanged(currentProgress);
                }
                invalidate();
            }
        }
        // The external-mode test above runs before this switch clears the flag, so an external UP
        // keeps the dragged value instead of jumping to the finger's absolute x.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if(isTouchFromOut){
                    // External MOVE measures from these values, so an external gesture has to
                    // begin with a DOWN.
                    outDownX = event.getX();
                    outProgress = currentProgress;
                }
                if(seekBarLisener!=null){
                    seekBarLisener.actionDown();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isTouchFromOut = false;
                if(seekBarLisener!=null){
                    seekBarLisener.actionUp();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(isTouchFromOut){
                    // Returns before reporting, leaving the value unchanged while the view has no
                    // size.
                    if(getHeight()==0){
                        return true;
                    }
                    // Relative drag: with range 9 and 400 px of travel, moving 40 px right adds
                    // 0.9 to the value recorded at DOWN.
                    currentProgress = outProgress + ((maxProgress - minProgress) * (event.getX() - outDownX) / (getWidth() - getHeight()));

                    if(currentProgress>maxProgress){
                        currentProgress = maxProgress;
                    }
                    if(currentProgress<minProgress){
                        currentProgress = minProgress;
                    }
                }
                // MOVE reports progress and redraws here. DOWN and UP of a direct touch report above.
                if(seekBarLisener!=null){
                    seekBarLisener.onProgressChanged(currentProgress);
                }
                invalidate();
                break;
        }
            // Always consumes the event so the later events of the gesture keep arriving here.
            return true;
    }

    /**
     * Progress is reported on every change; actionDown and actionUp fire for both direct and
     * external touches.
     */
    public interface SeekBarLisener{
        void onProgressChanged(float progress);
       void actionDown();
       void actionUp();

    }

    public void setSeekBarLisener(SeekBarLisener listener){
        seekBarLisener = listener;
    }
}
