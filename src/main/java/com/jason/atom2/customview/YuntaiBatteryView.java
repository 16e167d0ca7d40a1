/*
 * A battery icon that draws a drawable bitmap at the top-left corner and, while connected with a
 * non-zero level, a vertical rounded column whose colored fill rises with the level. All positions
 * are fractions of the view size on a 190-unit grid, so the column lines up with the drawable only
 * at the size the proportions assume. setConnect switches between a steady view and an endless
 * fade in and out of the whole view. setCurentProgress maps raw levels to the displayed level
 * before redrawing.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.jason.atom2.R;

/**
 * 云台电量图标
 */

public class YuntaiBatteryView extends View {

    /**
     * Divisor of the fill height. setMaxProgress can change it, but setCurentProgress still caps
     * the level at 100.
     */
    private int MaxProgress = 100 ;
    private int CurentProgress = 0 ;

    private Paint batteryPaint ;
    /**
     * Levels below this get the low color.
     */
    private int chagecolorProgress = 20 ;
    AlphaAnimation alphaAnimation ;

    private boolean isConnect ;
    private Bitmap bitmap ;
    private int justPrecent ;


    public YuntaiBatteryView(Context context) {
        super(context);
        initView();
    }

    public YuntaiBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public YuntaiBatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView() ;
    }

    public YuntaiBatteryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Connecting cancels and drops the animation. Disconnecting reuses or creates an alpha
     * animation from 0 to 1 lasting 500 ms per direction, repeating forever in reverse, so the
     * view fades out and back in every second.
     */
    public void setConnect(boolean connect) {
        isConnect = connect;
        if(isConnect){
            if(alphaAnimation != null){
                alphaAnimation.cancel();
            }
            alphaAnimation = null ;
            clearAnimation();
        }else {
            clearAnimation();
            if(alphaAnimation == null) {
                alphaAnimation = new AlphaAnimation(0 , 1);
            }else {
                alphaAnimation.cancel();
            }
            alphaAnimation.setDuration(500);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            // setAnimation only attaches the animation; start is needed for it to run on the next
            // frame.
            setAnimation(alphaAnimation);
            alphaAnimation.start();
        }
        postInvalidate();
    }

    /**
     * Displayed level mapping: 0 stays 0, 3 becomes 5, 42 stays 42, and 150 becomes 100. A level
     * of 0 hides the column in onDraw.
     */
    public void setCurentProgress(int curentProgress) {
        CurentProgress = curentProgress;
        if(CurentProgress > 100){
            CurentProgress = 100 ;
        }
        //要求如下：
//        如果电池电量更新时，刷新时电量变成0%或之前是0%，则更新电量显示为0%，
//        如果电池电量更新时，刷新时电量大于0%小于5%，则更新电量显示为5%
//        如果电池电量更新时，刷新时电量等于5%至100%以下，则显示当前电量值
        if (curentProgress<5 && curentProgress != 0){
            CurentProgress = 5 ;
        }

        postInvalidate();
    }
    /**
     * Decodes the icon once here. onDraw decodes it again only if the field is null.
     */
    private void initView(){
        batteryPaint = new Paint() ;
        batteryPaint.setAntiAlias(true);
        batteryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_bluetooth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    /**
     * Redraws whenever the window gains or loses focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer math runs before the conversion to float. At width 190 the column spans x
        // 125..138, and at height 190 it spans y 50..140, which is 90 tall. At width 100, 12500 /
        // 190 gives 65.
        float lefrValue = getWidth()*125/190;
        float rightValue = getWidth()*138/190;
        float startValue = getHeight() * 50/190;
        float endValue = getHeight() * 140 /190;
        float horizontal = getWidth()* 13 /190;
        float progressHight = getHeight()*90/190;
        if (bitmap == null){
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_bluetooth);
        }
        // Drawn unscaled at its own pixel size, whatever the view size is.
        canvas.drawBitmap(bitmap, 0,0,batteryPaint);
        // The icon is drawn in every state, but the column appears only while connected and with a
        // level above 0.
        if(!isConnect){
            return;
        }
        if(CurentProgress == 0){
            return ;
        }
        // White first, then a translucent gray over the same shape, which together form the empty
        // part of the column.
        batteryPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(lefrValue,startValue,rightValue,endValue,horizontal,horizontal,batteryPaint);
        batteryPaint.setColor(Color.parseColor("#22666666"));
        canvas.drawRoundRect(lefrValue,startValue,rightValue,endValue,horizontal,horizontal,  batteryPaint);

        // Below 20 gives the low color, 20 to 49 the middle color, and 50 and up the high color.
        if(CurentProgress < chagecolorProgress){
            batteryPaint.setColor((Color.parseColor("#F9453D")));
        }else if (CurentProgress < 50){
            batteryPaint.setColor(Color.parseColor("#F4C707"));
        }else {
            batteryPaint.setColor(Color.parseColor("#0BAE40"));
        }
        // The fill's bottom stays at endValue while its top rises. At height 90, level 40 of 100
        // puts the top at start + 90 - 36, so the fill is 36 tall.
        canvas.drawRoundRect(lefrValue,startValue+progressHight - (progressHight*(CurentProgress*1.0f/MaxProgress)),rightValue,endValue, horizontal,horizontal, batteryPaint);

    }

    public int getCurentProgress() {
        return CurentProgress;
    }

    public int getMaxProgress() {
        return MaxProgress;
    }

    /**
     * Does not redraw, so the new maximum appears on the next draw.
     */
    public void setMaxProgress(int maxProgress) {
        MaxProgress = maxProgress;
    }
}
