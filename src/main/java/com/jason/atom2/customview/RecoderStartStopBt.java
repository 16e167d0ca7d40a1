/*
 * Draws a square, round capture button in one of four styles picked by drawType (0 to 3) and, for
 * styles 0 and 1, animates between its stopped and started looks. setRecoderUI sets the style and
 * state, and onDraw sends each frame to a draw method for the current style and state. Each
 * animated frame bumps the shared currentTime counter and schedules the next redraw until isInit
 * shows the transition has finished. In style 2, a touch shows the pressed look at once, and a
 * hold of 1500 ms, timed by a weakly referenced Handler, reports a long click through ClickLiener;
 * any single tap reports onclick.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 录像/拍照按钮，根据 drawType 绘制不同的风格（0 ~ 3）。
 */

public class RecoderStartStopBt extends View {
    private static final String TAG = "RecoderStartStopBt";
    /**
     * One Paint is shared by every draw method, and each sets its own style, colour and stroke
     * width because the values carry over from whatever was drawn before.
     */
    private Paint mPait;

    /**
     * Selects the look: 0 and 1 animate between states, 2 is the press-to-capture style, and 3 has
     * a tick ring in its start state; values outside 0 to 3 draw nothing.
     */
    private int drawType = 2;
    private boolean isStart;
    /**
     * A frame counter, not a time: every animated draw adds one, so it runs up to 30 for style 0
     * and 60 for styles 1 and 3.
     */
    private int currentTime;
    private ClickLiener clickLiener;
    private MyHandler myHandler;
    /**
     * Flips each time a full 60-step sweep of the tick ring wraps, so the white ticks alternately
     * fill and empty.
     */
    private boolean isClockwise;
    /**
     * During drawing, true means the stop/start transition has finished and the steady look is
     * drawn; the draw methods set it once the counter passes its limit.
     */
    private boolean isInit;
    /**
     * Half the measured width, used both as the centre and as the tick-ring radius, so ticks start
     * at the view's edge.
     */
    private float centerX;
    private int viewWidth;

    /**
     * Length of a short tick in pixels; onMeasure scales it with the view size, and long ticks add
     * 5 more pixels.
     */
    private int lineLength = 14;
    private GestureDetector mGestureDetector;
    /**
     * The only message MyHandler reacts to; it marks the point where a style 2 press becomes a
     * long click.
     */
    private static final int msg_continuous_capture = 1;

    /**
     * Every constructor runs init, so the paint, handler and gesture detector exist before the
     * first measure or touch.
     */
    public RecoderStartStopBt(Context context) {
        super(context);
        init();
    }

    public RecoderStartStopBt(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecoderStartStopBt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width spec decides the size; the height spec is ignored and the view is forced
        // square below.
        int viewSize = measureWidth(widthMeasureSpec);
        viewWidth = viewSize;
        // Integer division before the float store, so an odd size such as 151 gives a centre of
        // 75.
        centerX = viewSize / 2;
        // Keeps the ratio of 14 pixels at a size of 150, e.g. 300 gives 28; the int cast
        // truncates, so 100 gives 9.
        lineLength = (int) (viewSize * 14f / 150f);
        setMeasuredDimension(viewSize, viewSize);
    }

    /**
     * Returns the exact size for EXACTLY and AT_MOST, and the suggested minimum width plus
     * horizontal padding otherwise.
     */
    private int measureWidth(int widthMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);

        int result = specSize;
        if (specMode != MeasureSpec.EXACTLY) {  //如果明确指定了大小，我们就不进行自定义测量了
            int desired = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
            // Under AT_MOST the result is never above specSize.
            if (specMode == MeasureSpec.AT_MOST) {
                //wrap_content模式，我们只要让View足够大来显示所有的内容就可以
                result = specSize;
            } else {
                // Only UNSPECIFIED reaches here, where there is no parent size to use.
                result = desired;
            }
        }
        return result;
    }

    private void init() {
        // The Handler is created on the thread that builds the view and uses that thread's Looper
        // for the delayed long-press message.
        myHandler = new MyHandler(this);
        mPait = new Paint();
        mPait.setAntiAlias(true);
        // A fresh view starts in the finished state, so the first draw shows the steady look and
        // does not run a transition.
        isInit = true;
        mGestureDetector  = new GestureDetector(getContext(),new MyGestureDetector());
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first, so onDown or onSingleTapUp fire before the release handling
        // below resets the style 2 press.
        mGestureDetector.onTouchEvent(event);
        // Style 2 needs its own release handling because the gesture listener gets no callback for
        // a release after a hold or for a cancel.
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                && drawType == 2) {
            pictureTypeDown(false);
        }
        // Always consuming the event keeps the later moves and the final release coming to this
        // view.
        return true;
    }



    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onDown(MotionEvent e) {
            // A new press clears any long-click flag left from an earlier gesture before the hold
            // timer restarts.
            isLongClick = false;
            if (drawType == 2) {
                pictureTypeDown(true);
            }
            return true;
        }

        //单击
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Fires for any drawType; in style 2 it comes in addition to the pressed and released
            // redraws.
            Log.d(TAG, "onSingleTapUp: sssssssssss");
            isLongClick = false;
            if (clickLiener != null) {
                clickLiener.onclick();
            }
            return true;
        }
    }
    //图像的风格
    private void pictureTypeDown(boolean down) {
        // On press, the long-press message is re-armed for 1500 ms and the started look is drawn;
        // on release it is cancelled, and longClick(false) is sent only if the message already
        // fired.
        if (down) {
            // Clearing first makes sure only one long-press message is ever pending, even if
            // presses come in quick succession.
            myHandler.removeMessages(msg_continuous_capture);
            myHandler.sendEmptyMessageDelayed(msg_continuous_capture, 1500);
            setRecoderUI(true, 2, false);
        } else {
            // Cancelling before the message fires means a release under 1500 ms never reports a
            // long click.
            myHandler.removeMessages(msg_continuous_capture);
            setRecoderUI(false, 2, false);
            if (isLongClick) {
                isLongClick = false;
                if (clickLiener != null) {
                    clickLiener.longClick(false);
                }
            }
        }
    }
    /**
     * Set by MyHandler when the hold timer fires and read on release to decide whether to send
     * longClick(false).
     */
    private boolean isLongClick;
    /**
     * Stores style, state and the finished flag, then redraws; passing isInit=false asks the draw
     * methods to animate into the new state.
     */
    public void setRecoderUI(boolean start, int type, boolean isInit) {
        Log.d(TAG, "setRecoderUI() called with: start = [" + start + "], " +
                "type = [" + type + "], isInit = [" + isInit + "]");
        this.drawType = type;
        this.isInit = isInit;
        this.isStart = start;
        // The counter and direction reset when the steady look is forced or when starting, so a
        // start transition always begins at step 0.
        if (isInit) {
            currentTime = 0;
            isClockwise = true;
        } else {
            // Stopping with isInit false keeps currentTime and isClockwise, so the stop transition
            // goes on from the counter's current value and does not restart from zero.
            if (start) {
                currentTime = 0;
                isClockwise = true;
            }
        }
        invalidate();
    }

    /**
     * Any extra redraw also advances a running animation by one step, since each animated draw
     * bumps currentTime.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips all drawing, and with it the counter updates and redraw scheduling, while the view
        // is GONE.
        if (getVisibility() == GONE) return;
        if (isStart) {
            drawStart(canvas);
        } else {
            drawStop(canvas);
        }
    }


    /**
     * Picks the started look for the style; styles 0, 1 and 3 animate, and style 2 is a still
     * pressed circle.
     */
    private void drawStart(Canvas canvas) {
        switch (drawType) {
            case 3:
                draw3Start(canvas);
                break;
            case 2:
                drawStopWhiteFrame(canvas);
                mPait.setStyle(Paint.Style.FILL);
                mPait.setColor(0xffffffff);
                // The pressed circle is smaller than the released one: at a width of 150 the
                // radius is 51 here against about 55.9 when stopped.
                canvas.drawCircle(viewWidth / 2, viewWidth / 2, viewWidth * 0.34f, mPait);
                break;
            case 1:
                draw1Start(canvas);
                break;
            case 0:
                draw0start(canvas);
                break;
        }
    }

    /**
     * Styles 2 and 3 share the same stopped look: a translucent ring with a larger white disc.
     */
    private void drawStop(Canvas canvas) {
        switch (drawType) {
            case 0:
                draw0Stop(canvas);
                break;
            case 2:
            case 3:
                drawStopWhiteFrame(canvas);
                mPait.setStyle(Paint.Style.FILL);
                mPait.setColor(0xffffffff);
                canvas.drawCircle(viewWidth / 2, viewWidth / 2, viewWidth * 19f / 51f, mPait);
                break;
            case 1:
                draw1Stop(canvas);
                break;
        }
    }

    /**
     * Morphs a red rounded square from the stopped shape's start point to a smaller, squarer shape
     * over 30 frames, then draws a steady rounded rectangle.
     */
    private void draw0start(Canvas canvas) {
        drawStopDeepWhiteFrame(canvas);
        mPait.setStyle(Paint.Style.FILL);
        mPait.setColor(Color.parseColor("#FF0000"));
        if (!isStart) {
            return;
        }
        // Once finished, the counter is reset to 0 and no redraw is scheduled, which ends the
        // animation loop; a later stop transition then starts from step 0.
        if (isInit) {
            currentTime = 0;
            canvas.drawRoundRect(viewWidth * 30f / 126f, viewWidth * 24f / 100f, viewWidth * 80f / 106f,
                    viewWidth * 76f / 100f, viewWidth * 4f / 100f, viewWidth * 4f / 100f, mPait);
        } else {
            // Past 30 the counter is clamped and isInit is set, so this frame draws the last step
            // and the next frame takes the finished branch.
            currentTime++;
            if (currentTime > 30) {
                isInit = true;
                currentTime = 30;
            }
            // At width 100: step 0 gives edges 12 to 88 with corner radius 36, and step 30 gives
            // edges 16 to 84 with radius 30.
            canvas.drawRoundRect(viewWidth * 6f / 50f + (currentTime * 1.0f / 30f) * 2f / 50f * viewWidth,
                    viewWidth * 6f / 50f + (currentTime * 1.0f / 30f) * 2f / 50f * viewWidth,
                    viewWidth * 44f / 50f - (currentTime * 1.0f / 30f) * 2f / 50f * viewWidth,
                    viewWidth * 44f / 50f - (currentTime * 1.0f / 30f) * 2f / 50f * viewWidth,
                    viewWidth * 18f / 50f - (currentTime * 1.0f / 30f) * 3f / 50f * viewWidth,
                    viewWidth * 18f / 50f - (currentTime * 1.0f / 30f) * 3f / 50f * viewWidth, mPait);
            // Asks for the next frame right away, with no delay, so the transition runs at the
            // display's frame rate.
            invalidate();
        }
    }

    /**
     * The reverse of draw0start: over 30 frames the rounded rectangle grows and its corners round
     * until a red circle is drawn in the finished state.
     */
    private void draw0Stop(Canvas canvas) {
        drawStopDeepWhiteFrame(canvas);
        mPait.setStyle(Paint.Style.FILL);
        float strokeWidth = 4.0f * viewWidth / 100;
        mPait.setStrokeWidth(strokeWidth);
        mPait.setColor(Color.parseColor("#FF0000"));
        if (isStart) return;
        // At width 100 the finished circle has radius 38, just larger than the half-side of 38 and
        // corner radius of 36 at the last animated step.
        if (isInit) {
            canvas.drawCircle(viewWidth / 2, viewWidth / 2, viewWidth * 19f / 50f, mPait);
        } else {
            currentTime++;
            if (currentTime > 30) {
                isInit = true;
                currentTime = 30;
            }
            // At width 100: step 0 gives edges 16 to 84 with radius 30, matching the end of the
            // start animation, and step 30 gives 12 to 88 with radius 36.
            canvas.drawRoundRect(viewWidth * 8f / 50f - (currentTime * 1.0f / 30f) * 2f / 50f * viewWidth,
                    viewWidth * 8f / 50f - (currentTime * 1.0f / 30f) * 2f / 50f * viewWidth,
                    viewWidth * 42f / 50f + (currentTime * 1.0f / 30f) * 2f / 50f * viewWidth,
                    viewWidth * 42f / 50f + (currentTime * 1.0f / 30f) * 2f / 50f * viewWidth,
                    viewWidth * 15f / 50f + (currentTime * 1.0f / 30f) * 3f / 50f * viewWidth,
                    viewWidth * 15f / 50f + (currentTime * 1.0f / 30f) * 3f / 50f * viewWidth, mPait);
            invalidate();
        }
    }

    /**
     * Draws a 60-tick grey dial with white ticks for progress; before it is finished it morphs a
     * red circle into a small rounded square, and after that it sweeps the white ticks back and
     * forth.
     */
    private void draw1Start(Canvas canvas) {
        if (!isStart) return;

        float radius = centerX;
        mPait.setStrokeWidth(viewWidth * 1f / 50f);
        mPait.setStyle(Paint.Style.FILL_AND_STROKE);
        mPait.setColor(Color.parseColor("#ff7b7b81"));
        PointF start = new PointF();
        PointF end = new PointF();
        // Each tick is 6 degrees apart, starting at the top because of the minus pi/2 offset;
        // every 12th tick (0, 12, 24, 36, 48) is 5 pixels longer.
        for (int i = 0; i < 60; i++) {
            start.x = (float) (centerX + radius * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
            start.y = (float) (centerX + radius * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
            if (i % 12 == 0) {
                //加长长刻线
                end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
            } else {
                end.x = (float) (centerX + (radius - lineLength) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                end.y = (float) (centerX + (radius - lineLength) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
            }
            canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
        }
        // Finished state: steady rounded square, with the white sweep redrawn every 80 ms for as
        // long as the view stays in this state.
        if (isInit) {
            mPait.setStyle(Paint.Style.FILL);
            mPait.setColor(Color.parseColor("#F6544D"));
            canvas.drawRoundRect(viewWidth * 34f / 100f, viewWidth * 34f / 100f, viewWidth * 66f / 100f,
                    viewWidth * 66f / 100f, viewWidth * 0.06f, viewWidth * 0.06f, mPait);
            // The counter runs from 0 to 60 and on the next step wraps to 0 and flips direction,
            // so one sweep takes 61 frames.
            currentTime++;
            if (currentTime > 60) { //一圈完成
                currentTime = 0;
                isClockwise = !isClockwise;
            }
            mPait.setStyle(Paint.Style.FILL_AND_STROKE);
            mPait.setColor(Color.WHITE);
            // Clockwise fills ticks 0 up to currentTime-1 with the newest tick drawn long; the
            // other way keeps currentTime to 59 with the first one long, so the white arc empties
            // from the start.
            if (isClockwise) {
                for (int i = 0; i < currentTime; i++) {
                    start.x = (float) (centerX + radius * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                    start.y = (float) (centerX + radius * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    if (i == currentTime - 1) {
                        end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    } else {
                        end.x = (float) (centerX + (radius - lineLength) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    }
                    canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
                    // Ticks at multiples of 12 are drawn again at full length so the long marks
                    // stay long under the white overlay.
                    if (i % 12 == 0) {
                        end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                        canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
                    }
                }
            } else {
                for (int i = currentTime; i < 60; i++) {
                    start.x = (float) (centerX + radius * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                    start.y = (float) (centerX + radius * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    if (i == currentTime) {
                        end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    } else {
                        end.x = (float) (centerX + (radius - lineLength) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    }
                    canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
                    if (i % 12 == 0) {
                        end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                        canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
                    }
                }
            }
            // The 80 ms delay sets the sweep speed: one 61-frame sweep takes at least about 4.9
            // seconds.
            postInvalidateDelayed(80);
        } else {
            // Once past 60 the counter is clamped, the direction is set to counter-clockwise, and
            // the next frame enters the sweep, where the counter wraps to 0 and flips to
            // clockwise.
            currentTime++;
            if (currentTime > 60) {
                currentTime = 60;
                isClockwise = false;
                isInit = true;
            }
            mPait.setStyle(Paint.Style.FILL);
            mPait.setColor(Color.parseColor("#F6544D"));
            // At step 0 the shape spans 15% to 85% with corner radius 35% (a circle); at step 60
            // it spans 34% to 66% with radius 6%, matching the finished square.
            canvas.drawRoundRect(viewWidth * 15f / 100f + (currentTime * 1.0f / 60f) * 9.5f / 50f * viewWidth,
                    viewWidth * 15f / 100f + (currentTime * 1.0f / 60f) * 9.5f / 50f * viewWidth,
                    viewWidth * 85f / 100f - (currentTime * 1.0f / 60f) * 9.5f / 50f * viewWidth,
                    viewWidth * 85f / 100f - (currentTime * 1.0f / 60f) * 9.5f / 50f * viewWidth,
                    viewWidth * 35f / 100f - (currentTime * 1.0f / 60f) * 14.5f / 50f * viewWidth,
                    viewWidth * 35f / 100f - (currentTime * 1.0f / 60f) * 14.5f / 50f * viewWidth, mPait);
            mPait.setStyle(Paint.Style.FILL_AND_STROKE);
            mPait.setColor(Color.WHITE);
            // White ticks from currentTime to 59 shrink as the shape shrinks, so the ring is empty
            // when the sweep takes over.
            for (int i = currentTime; i < 60; i++) {
                start.x = (float) (centerX + radius * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                start.y = (float) (centerX + radius * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                if (i % 12 == 0) {
                    end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                    end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                } else {
                    end.x = (float) (centerX + (radius - lineLength) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                    end.y = (float) (centerX + (radius - lineLength) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                }
                canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
            }
            // Transition frames are requested with no delay, unlike the 80 ms sweep frames.
            invalidate();
        }

    }

    /**
     * The reverse of draw1Start: the rounded square grows back into a red circle while the white
     * ticks carry on from the current counter and direction; once finished, all 60 ticks are
     * white.
     */
    private void draw1Stop(Canvas canvas) {
        if (isStart) return;
        PointF start = new PointF();
        PointF end = new PointF();
        //struct draw,外圈刻度
        float radius = centerX;
        mPait.setStrokeWidth(viewWidth * 1f / 50f);
        mPait.setStyle(Paint.Style.FILL_AND_STROKE);
        mPait.setColor(Color.parseColor("#ff7b7b81"));
        for (int i = 0; i < 60; i++) {
            start.x = (float) (centerX + radius * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
            start.y = (float) (centerX + radius * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
            if (i % 12 == 0) {
                //加长长刻线
                end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
            } else {
                end.x = (float) (centerX + (radius - lineLength) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                end.y = (float) (centerX + (radius - lineLength) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
            }
            canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
        }
        // Finished stop state: red circle of radius 35% and a full white dial, with no further
        // redraws scheduled.
        if (isInit) { //满格
            mPait.setColor(Color.parseColor("#F6544D"));
            mPait.setStyle(Paint.Style.FILL);
            canvas.drawCircle(viewWidth / 2, viewWidth / 2, viewWidth * 35f / 100f, mPait);
            mPait.setColor(Color.WHITE);
            mPait.setStrokeWidth(viewWidth * 1f / 50f);
            mPait.setStyle(Paint.Style.FILL_AND_STROKE);
            for (int i = 0; i < 60; i++) {
                start.x = (float) (centerX + radius * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                start.y = (float) (centerX + radius * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                if (i % 12 == 0) {
                    //加长长刻线
                    end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                    end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                } else {
                    end.x = (float) (centerX + (radius - lineLength) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                    end.y = (float) (centerX + (radius - lineLength) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                }
                canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
            }
        } else {
            // Because a stop does not reset the counter, the morph below begins at whatever step
            // the sweep had reached, e.g. half grown if currentTime was 30.
            currentTime++;
            if (currentTime > 60) {
                currentTime = 60;
                isInit = true;
            }
            mPait.setColor(Color.parseColor("#F6544D"));
            mPait.setStyle(Paint.Style.FILL);
            // At step 0 the shape spans 34% to 66% with radius 6%; at step 60 it spans 15% to 85%
            // with radius 35%, a circle of the same size as the finished one.
            canvas.drawRoundRect(viewWidth * 34f / 100f - (currentTime * 1.0f / 60f) * 9.5f / 50f * viewWidth,
                    viewWidth * 34f / 100f - (currentTime * 1.0f / 60f) * 9.5f / 50f * viewWidth,
                    viewWidth * 66f / 100f + (currentTime * 1.0f / 60f) * 9.5f / 50f * viewWidth,
                    viewWidth * 66f / 100f + (currentTime * 1.0f / 60f) * 9.5f / 50f * viewWidth,
                    viewWidth * 6f / 100f + (currentTime * 1.0f / 60f) * 14.5f / 50f * viewWidth,
                    viewWidth * 6f / 100f + (currentTime * 1.0f / 60f) * 14.5f / 50f * viewWidth, mPait);
            mPait.setColor(Color.WHITE);
            mPait.setStrokeWidth(viewWidth * 1f / 50f);
            mPait.setStyle(Paint.Style.FILL_AND_STROKE);
            // The direction is not flipped here, so a clockwise sweep fills to all 60 ticks, while
            // a counter-clockwise one empties down to none before the finished full dial appears.
            if (isClockwise) {
                for (int i = 0; i < currentTime; i++) {
                    start.x = (float) (centerX + radius * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                    start.y = (float) (centerX + radius * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    if (i == currentTime - 1) {
                        end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    } else {
                        end.x = (float) (centerX + (radius - lineLength) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    }
                    canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
                    if (i % 12 == 0) {
                        end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                        canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
                    }
                }
            } else {
                for (int i = currentTime; i < 60; i++) {
                    start.x = (float) (centerX + radius * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                    start.y = (float) (centerX + radius * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    if (i == currentTime) {
                        end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    } else {
                        end.x = (float) (centerX + (radius - lineLength) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                    }
                    canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
                    if (i % 12 == 0) {
                        end.x = (float) (centerX + (radius - lineLength - 5) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                        end.y = (float) (centerX + (radius - lineLength - 5) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                        canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
                    }
                }
            }
            // Redraws with no delay until the counter passes 60 and the finished branch stops the
            // loop.
            postInvalidate();
        }

    }

    /**
     * Translucent ring for styles 2 and 3: at width 150, the stroke is 12 pixels wide and its
     * centre line has radius 65.
     */
    private void drawStopWhiteFrame(Canvas canvas) {
        mPait.setStyle(Paint.Style.STROKE);
        mPait.setColor(Color.parseColor("#33FFFFFF"));
        mPait.setStrokeWidth(viewWidth * 4f / 50f);
        RectF oval = new RectF(viewWidth * 2f / 30f, viewWidth * 2f / 30f, viewWidth - viewWidth * 2f / 30f,
                viewWidth - viewWidth * 2f / 30f);// 设置个新的长方形
        canvas.drawArc(oval, 0, 360, false, mPait);
    }

    /**
     * Opaque thin ring for style 0: at width 100, the stroke is 4 pixels wide and its centre line
     * has radius 40.
     */
    private void drawStopDeepWhiteFrame(Canvas canvas) {
        mPait.setStyle(Paint.Style.STROKE);
        mPait.setColor(0xffffffff);
        mPait.setStrokeWidth(viewWidth * 4f / 100f);
        RectF oval = new RectF(viewWidth * 2f / 20f, viewWidth * 2f / 20f, viewWidth - viewWidth * 2f / 20f,
                viewWidth - viewWidth * 2f / 20f);// 设置个新的长方形
        canvas.drawArc(oval, 0, 360, false, mPait);
    }


    /**
     * White disc inside a 60-tick grey dial with no long marks, plus a white sweep that fills and
     * empties in turn, redrawn every 80 ms while started.
     */
    private void draw3Start(Canvas canvas) {
        mPait.setStyle(Paint.Style.FILL);
        mPait.setColor(0xffffffff);
        canvas.drawCircle(viewWidth / 2, viewWidth / 2, viewWidth * 19f / 50f, mPait);

        float radius = centerX;
        mPait.setStrokeWidth(viewWidth * 1f / 50f);
        mPait.setAntiAlias(true);
        mPait.setColor(Color.parseColor("#ff7b7b81"));
        PointF start = new PointF();
        PointF end = new PointF();
        // These grey ticks have no quarter-turn offset, but 90 degrees is exactly 15 steps of 6
        // degrees, so they land on the same spots as the offset white ticks.
        for (int i = 0; i < 60; i++) {
            start.x = (float) (centerX + radius * Math.cos(Math.PI / 180 * 6 * i));
            start.y = (float) (centerX + radius * Math.sin(Math.PI / 180 * 6 * i));
            end.x = (float) (centerX + (radius - lineLength) * Math.cos(Math.PI / 180 * 6 * i));
            end.y = (float) (centerX + (radius - lineLength) * Math.sin(Math.PI / 180 * 6 * i));
            canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
        }

        // Same wrap as style 1: 61 frames per sweep, flipping direction on each wrap.
        currentTime++;
        if (currentTime > 60) {
            currentTime = 0;
            isClockwise = !isClockwise;
        }

        mPait.setColor(0xffffffff);

        // Here the directions are swapped against style 1: clockwise keeps ticks currentTime to
        // 59, and the other direction fills 0 up to currentTime-1.
        if (isClockwise) {

            for (int i = currentTime; i < 60; i++) {

                start.x = (float) (centerX + radius * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                start.y = (float) (centerX + radius * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                end.x = (float) (centerX + (radius - lineLength) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                end.y = (float) (centerX + (radius - lineLength) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));

                canvas.drawLine(start.x, start.y, end.x, end.y, mPait);

            }
        } else {
            for (int i = 0; i < currentTime; i++) {
                start.x = (float) (centerX + radius * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                start.y = (float) (centerX + radius * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));
                end.x = (float) (centerX + (radius - lineLength) * Math.cos(Math.PI / 180 * 6 * i - Math.PI / 2));
                end.y = (float) (centerX + (radius - lineLength) * Math.sin(Math.PI / 180 * 6 * i - Math.PI / 2));

                canvas.drawLine(start.x, start.y, end.x, end.y, mPait);
            }

        }

        // Redraws are scheduled only while started; a later stop shows the style 3 stop look,
        // which has no animation.
        if (isStart) {
            postInvalidateDelayed(80);
        }

    }

    /**
     * The listener receives onclick for single taps and longClick(true/false) around a style 2
     * hold; null turns both off.
     */
    public void setClickLiener(ClickLiener click) {
        clickLiener = click;
    }

    /**
     * Callback target for the button: longClick(true) fires 1500 ms into a style 2 hold, and
     * longClick(false) on the release that follows it.
     */
    public interface ClickLiener {
        void onclick();

        void longClick(boolean longDown);
    }

    /**
     * Static so it holds no implicit reference to the view; it reaches the view only through the
     * weak reference.
     */
    private static class MyHandler extends Handler {


        /**
         * A weak reference, so a delayed message still queued does not keep the view from being
         * collected.
         */
        private WeakReference<RecoderStartStopBt> weakReference;

        public MyHandler(RecoderStartStopBt button) {
            this.weakReference = new WeakReference<RecoderStartStopBt>(button);
        }


        @Override
        public void handleMessage(Message msg) {
            // If the view has been collected the message is dropped, and no long click is
            // reported.
            RecoderStartStopBt button = weakReference.get();
            if (button == null || button.myHandler == null) return;
            // Reports the long click first and then sets the flag that lets the release send
            // longClick(false).
            if (msg.what == msg_continuous_capture) {
                if (button.clickLiener != null) {
                    button.clickLiener.longClick(true);
                }
                button.isLongClick = true;
            }
        }
    }
}
