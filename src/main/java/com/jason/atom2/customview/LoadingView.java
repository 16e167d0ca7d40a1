/*
 * Draws a 270-degree arc whose start angle is advanced by a posted runnable while running is set.
 * start and stop switch the flag and the posting. Attaching to and detaching from the window pause
 * and resume the posts without changing the flag.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Spinner: an arc that turns while started.
 */
public class LoadingView extends View {
    private static final long FRAME_DELAY = 50;
    /**
     * 30 degrees every 50 ms makes 12 steps, or 600 ms per full turn.
     */
    private static final int STEP_DEGREES = 30;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int startAngle;
    private boolean running;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            // A tick already queued when stop ran ends here instead of posting itself again.
            if (!running) {
                return;
            }
            startAngle = (startAngle + STEP_DEGREES) % 360;
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    public void start() {
        // A second start would queue a second chain of ticks and double the speed.
        if (running) {
            return;
        }
        running = true;
        postDelayed(turn, FRAME_DELAY);
    }

    public void stop() {
        running = false;
        removeCallbacks(turn);
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(turn);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            // Removes any pending tick first, so only one chain of posts runs.
            removeCallbacks(turn);
            postDelayed(turn, FRAME_DELAY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        // The stroke is a tenth of the shorter side, and the arc box is inset by a full stroke. A
        // 100x60 view gives size 60, stroke 6, and a box from (26, 6) to (74, 54).
        float stroke = size / 10f;
        paint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2f + stroke;
        float top = (getHeight() - size) / 2f + stroke;
        arcRect.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
        canvas.drawArc(arcRect, startAngle, 270, false, paint);
    }
}
