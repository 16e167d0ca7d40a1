/*
 * Draws a vertical pill-shaped zoom slider whose value grows from bottom to top between
 * minProgress and maxProgress. Setters and the step methods update the shared currentProgress and
 * schedule a redraw. onDraw turns that value into the thumb's y position, fills the track from the
 * thumb down to the bottom, and centres an "X" value label on the thumb. onTouchEvent either sets
 * the value from an absolute y for a direct touch or, for events passed through touchFromOut, adds
 * the vertical drag since the recorded ACTION_DOWN. Each change is reported to SeekBarLisener
 * through its single callback.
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

public class ZoomVerticalSeekBar extends View{

    private float maxProgress = 10;
    private float minProgress = 1;
    private float currentProgress = 1;
    private Paint mPaint;
    private TextPaint mTextPaint;
    private static final String TAG = "ZoomSeekBar";

    /**
     * Set by touchFromOut and cleared on ACTION_UP or ACTION_CANCEL, so until then events are read
     * as drags relative to the recorded down point.
     */
    private boolean isTouchFromOut = false;//标识是通过外部手动触发的触摸

    // 仅用于处理外部通过touchFromOut方法触发touch事件时的监听
    private float outDownY;
    /**
     * Value at the external ACTION_DOWN; external moves add their offset to this, not to the live
     * value.
     */
    private float outProgress;

    private SeekBarLisener seekBarLisener;

    public ZoomVerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public ZoomVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ZoomVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Stored as given, not clamped to the range and not reported to the listener.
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
     * 设置选区向上一个位置滚动
     */
    public void setSelectedNect(){
        // Steps upward by a ninetieth of the range, 0.1 for the default 1..10, and stops at
        // maxProgress.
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
     * 设置选区向下一个位置滚动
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
        // Integer arithmetic on the width, so a width of 100 gives stroke 8 and, below, dot radius
        // 6.
        float bigCirclePaintWidth = getWidth()*4/50;
        // minProgress maps to h-w/2 at the bottom and maxProgress to w/2 at the top; with width
        // 100, height 500 and value 5.5 in 1..10 this is 50+400-400*4.5/9 = 250.
        float circlePlace = getWidth()/2+getHeight()-getWidth()-(getHeight()-getWidth())*(currentProgress-minProgress)/(maxProgress-minProgress);

        float smallCircleRadios = getWidth()*3/50;
                //绘制背景矩形
        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0,0,getWidth(),getHeight(),getWidth()/2,getWidth()/2,mPaint);

        //绘制选中部分矩形
        mPaint.setColor(Color.WHITE);
        // The white part runs from half a width above the thumb centre down to the bottom, so its
        // rounded top sits under the thumb.
        canvas.drawRoundRect(0,circlePlace-getWidth()/2,getWidth(),getHeight(),getWidth()/2,getWidth()/2,mPaint);
        //绘制小点
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));
        // Eleven dots at fixed tenths of the travel, whatever the range.
        for(int init =0;init<=10;init++){
            canvas.drawCircle(getWidth()/2,getWidth()/2+(getHeight()-getWidth())/10f*init,smallCircleRadios,mPaint);
        }
        //绘制圆点外包空心圆
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(bigCirclePaintWidth);
        // Subtracting the stroke width from the radius keeps the centred stroke inside the bar
        // width.
        canvas.drawCircle(getWidth()/2,circlePlace,getWidth()/2-bigCirclePaintWidth,mPaint);
        //绘制圆点
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);//绘制实心圆
        canvas.drawCircle(getWidth()/2,circlePlace,getWidth()/2-bigCirclePaintWidth-bigCirclePaintWidth/2,mPaint);

        CharSequence text = "X" + new DecimalFormat("##0.0").format(currentProgress);//获取文本显示的内容
        //利用StaticLayout实现文本的换行显示
        StaticLayout myStaticLayout = new StaticLayout(text, 0, text.length(), mTextPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, null, 0);//初始化staticLayout对象
        float offsetXPixel = (-myStaticLayout.getWidth()+getWidth()) / 2.0f;
        // Half the layout height above the thumb centre, so the text block is vertically centred
        // on the thumb.
        float offsetYPixel = circlePlace - (myStaticLayout.getHeight()/2);//计算文本显示所需要的横纵坐标（左上角需要你根据测量宽高自行计算下，不然显示不全）
        canvas.save();//保存画布
        canvas.translate(offsetXPixel, offsetYPixel);//平移画布，之后的绘制都在该基础上进行相应的移动
        myStaticLayout.draw(canvas);//将文本画到画布上。
        canvas.restore();//重置画布
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isTouchFromOut){
            // Inverse of the onDraw mapping with y measured from the top: y 250 on the 100 by 500
            // bar gives 10-9*200/400 = 5.5, and out-of-range y is clamped below.
            float progress = (currentProgress = maxProgress-((maxProgress-minProgress)*(event.getY()-getWidth()/2)/(getHeight()-getWidth())));
            if(progress>maxProgress){
                progress = currentProgress = maxProgress;
            }
            if(progress<minProgress){
                currentProgress = minProgress;
            }
            // MOVE is reported in the switch instead, so each event produces one callback.
            if(event.getAction()!=MotionEvent.ACTION_MOVE){
                if(seekBarLisener!=null){
                    seekBarLisener.onProgressChanged(currentProgress);
                }
                invalidate();
            }
        }
        // The flag is tested above, before this switch clears it on UP, so an external UP keeps
        // the dragged value rather than jumping to the absolute y.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if(isTouchFromOut){
                    // External MOVE measures from these values, so an external gesture must begin
                    // with DOWN.
                    outDownY = event.getY();
                    outProgress = currentProgress;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isTouchFromOut = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if(isTouchFromOut){
                    if(getHeight()==0){
                        return true;
                    }
                    // Upward drags raise the value; the offset is divided by the full height, so
                    // on a 500 px bar a 50 px upward drag adds 9*50/500 = 0.9.
                    currentProgress = outProgress + ((maxProgress - minProgress) * (outDownY - event.getY()) / getHeight());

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
        // Always consumes the event so the later events of the gesture arrive here.
        return true;
    }

    /**
     * Only progress changes are reported; touch down and up produce no callback.
     */
    public interface SeekBarLisener{
        void onProgressChanged(float progress);
    }

    public void setSeekBarLisener(SeekBarLisener listener){
        seekBarLisener = listener;
    }
}
