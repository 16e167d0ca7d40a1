/*
 * Draws a horizontal pill-shaped slider and turns touches into an integer progress between a
 * minimum and a maximum. onDraw maps progress to a thumb x position on a track inset by half the
 * height at each end. onTouchEvent applies the inverse mapping, clamps the result and reports it
 * to the listener. A small dot marks the default value unless it sits at either end.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BeautyProgress extends View {

    final private static String TAG = "BeautyProgress";

    private Paint paint;

    // 当前进度
    private int currentProgress = 0;
    // 最小进度
    private int minProgress = 0;
    // 最大进度
    private int maxProgress = 100;
    // 默认进度，不在两端时画一个点
    private int defaultProgress = 0;

    /**
     * Optional; every event is checked for null before use.
     */
    private SeekBarLisener seekBarLisener;

    public BeautyProgress(Context context) {
        super(context);
        init();
    }

    public BeautyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BeautyProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BeautyProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }



    /**
     * max must differ from min, because both drawing and touch divide by max - min. Values are
     * stored without clamping.
     */
    public void initBeautySeekBar(int minProgress,int maxProgress,int currentProgress,int defaultProgress){
        this.minProgress = minProgress;
        this.maxProgress = maxProgress;
        this.currentProgress = currentProgress;
        this.defaultProgress = defaultProgress;
        postInvalidate();
    }

    private void init() {

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.parseColor("#24ffffff"));
        // Integer arithmetic on the height: 44 px gives a track from y 8 to 36 with corner radius
        // 14, a full pill.
        canvas.drawRoundRect(0,getHeight()*4/22,getWidth(),getHeight()*18/22,getHeight()*14/22/2f,getHeight()*14/22/2f,paint);

        // 当前的进度按钮
        float currentProgressPosition = getHeight()/2+ (currentProgress-minProgress)* (getWidth()-getHeight())/(maxProgress-minProgress);

        // 当前进度
        paint.setColor(Color.parseColor("#66ffffff"));
        // The fill ends at the thumb centre, which runs from height/2 at min to width - height/2
        // at max. With width 300, height 44, min 0, max 100 and progress 50, that is 22 +
        // 50*256/100 = 150.
        canvas.drawRoundRect(0,getHeight()*4/22,currentProgressPosition,getHeight()*18/22,getHeight()*14/22/2f,getHeight()*14/22/2f,paint);

        // 默认进度
        paint.setColor(Color.parseColor("#ffffff"));
        // The default dot is a quarter of the height across, so it stays smaller than the thumb.
        if (defaultProgress!=maxProgress&&defaultProgress!=minProgress){
            canvas.drawCircle(getHeight()/2+ (defaultProgress-minProgress)* (getWidth()-getHeight())/(maxProgress-minProgress),getHeight()/2,getHeight()/8,paint);
        }
        // 当前进度
        canvas.drawCircle(currentProgressPosition,getHeight()/2,getHeight()/2,paint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // This is the inverse of the drawing mapping, clamped to [min, max]. It is applied on
        // every event, and each event notifies the listener and redraws.
        currentProgress = (int) (minProgress+(event.getX()-getHeight()/2)* (maxProgress-minProgress)/(getWidth()-getHeight()));
        // A touch past width - height/2 gives more than max, for example x = 290 gives
        // (290-22)*100/256 = 104, so it is clamped to 100.
        if (currentProgress>maxProgress){
            currentProgress = maxProgress;
        }
        if (currentProgress<minProgress){
            currentProgress = minProgress;
        }

        // Any other action, such as cancel, still updates currentProgress but does not notify or
        // redraw. Returning true keeps the rest of the gesture coming here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (seekBarLisener != null) {
                    seekBarLisener.onProgressChanged(currentProgress);
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (seekBarLisener != null) {
                    seekBarLisener.onProgressChanged(currentProgress);
                }
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (seekBarLisener != null) {
                    seekBarLisener.onProgressChanged(currentProgress);
                    seekBarLisener.onActionUp();
                }
                postInvalidate();
                break;
        }
        return true;
    }

    public void setSeekBarLisener(SeekBarLisener seekBarLisener) {
        this.seekBarLisener = seekBarLisener;
    }

    /**
     * onActionUp follows the final onProgressChanged of a gesture.
     */
    public interface SeekBarLisener {
        void onProgressChanged(int progress);

        void onActionUp();
    }
}
