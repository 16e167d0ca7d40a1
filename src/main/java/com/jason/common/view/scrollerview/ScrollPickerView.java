/*
 * Draws a horizontal row of items around a fractional centre position, moves that position with
 * touch, and animates it to whole items with a Scroller driven by a posted runnable. Drags change
 * position directly. On release, settleTo picks a target and settleRunnable steps position toward
 * it each frame, then commits selectedPosition and calls the listener. targetPosition is -1
 * whenever no settle is running, and setSelectedPosition or a new touch resets it to stop a
 * running settle. Subclasses only draw the items.
 */
package com.jason.common.view.scrollerview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal picker: the items scroll under the finger (drag, fling or tap on an item) and the
 * scroll always settles with one item in the centre. The listener is told when a user's scroll
 * settles on another item; setSelectedPosition moves without telling it.
 */
public abstract class ScrollPickerView<T> extends View {
    private static final String TAG = "ScrollPickerView";
    /**
     * The width is split into this many item slots, so the item size is the width divided by 5.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int SETTLE_DURATION = 250;

    private List<T> data = new ArrayList<>();
    /**
     * The committed item, changed only when a settle ends or through setSelectedPosition.
     */
    private int selectedPosition;
    // The item at the centre, as a fractional index while moving.
    private float position;
    private OnSelectedListener listener;

    private final Scroller scroller;
    private final int touchSlop;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    /**
     * The item the running settle heads for; -1 means no settle is running.
     */
    private int targetPosition = -1;

    public interface OnSelectedListener {
        void onSelected(ScrollPickerView view, int position);
    }

    public ScrollPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setData(List<T> data) {
        this.data = data != null ? data : new ArrayList<T>();
        // Keeps the selection inside the new list: with 3 items a selection of 7 becomes 2, and an
        // empty list gives 0.
        setSelectedPosition(Math.min(selectedPosition, Math.max(0, this.data.size() - 1)));
    }

    public List<T> getData() {
        return data;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        if (data.isEmpty()) {
            this.selectedPosition = 0;
        } else {
            this.selectedPosition = Math.max(0, Math.min(selectedPosition, data.size() - 1));
        }
        // Stopping the scroller and clearing targetPosition makes any pending settle frame return
        // without moving position.
        scroller.forceFinished(true);
        targetPosition = -1;
        position = this.selectedPosition;
        invalidate();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    protected float getItemSize() {
        return getWidth() / (float) VISIBLE_ITEMS;
    }

    /**
     * Draws one item centred at centerX; distance is how many items it is away from the centre
     * (0 for the centred one, fractional while moving).
     */
    protected abstract void drawItem(Canvas canvas, T item, float centerX, float centerY, float distance);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemSize = getItemSize();
        // Before layout the width is 0, so nothing is drawn.
        if (itemSize <= 0) return;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < data.size(); i++) {
            float distance = i - position;
            // Items more than 3.5 slots from the centre lie off screen and are skipped.
            if (Math.abs(distance) > VISIBLE_ITEMS / 2f + 1) continue;
            drawItem(canvas, data.get(i), getWidth() / 2f + distance * itemSize, centerY, distance);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without data or a laid-out width, the touch goes to the default handling.
        if (!isEnabled() || data.isEmpty() || getItemSize() <= 0) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                targetPosition = -1;
                downX = x;
                lastX = x;
                // Keeps parent views from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger right lowers position: with 100-pixel items, a 50-pixel move
                // to the right turns 2 into 1.5.
                position -= (x - lastX) / getItemSize();
                // Allows half an item of overscroll past each end; settleTo clamps it back.
                position = Math.max(-0.5f, Math.min(position, data.size() - 0.5f));
                lastX = x;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int target;
                if (Math.abs(x - downX) < touchSlop) {
                    // A tap selects the item under the finger.
                    target = Math.round(position + (x - getWidth() / 2f) / getItemSize());
                    performClick();
                } else {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // The velocity in pixels per second becomes a shift in items: a fling left at
                    // 2000 px/s with 100-pixel items adds 3 items.
                    float fling = -velocityTracker.getXVelocity() / getItemSize() * 0.15f;
                    target = Math.round(position + fling);
                }
                settleTo(target);
                recycleVelocity();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture just settles on the nearest item, with no fling.
                settleTo(Math.round(position));
                recycleVelocity();
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void settleTo(int target) {
        // Clamping here also pulls an overscrolled position back to the first or last item.
        targetPosition = Math.max(0, Math.min(target, data.size() - 1));
        float itemSize = getItemSize();
        // The Scroller works in whole pixels, so positions are scaled up by the item size here and
        // back down each frame.
        int from = Math.round(position * itemSize);
        int to = Math.round(targetPosition * itemSize);
        scroller.startScroll(from, 0, to - from, 0, SETTLE_DURATION);
        postOnAnimation(settleRunnable);
    }

    private final Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            // A reset from setSelectedPosition or a new touch ends this chain of frames.
            if (targetPosition < 0) return;
            if (scroller.computeScrollOffset() && !scroller.isFinished()) {
                // Converts the scroller's pixel offset back into a fractional position and
                // schedules the next frame.
                position = scroller.getCurrX() / getItemSize();
                invalidate();
                postOnAnimation(this);
                return;
            }
            int target = targetPosition;
            targetPosition = -1;
            // Snaps to the exact item, removing any rounding left over from the pixel conversion.
            position = target;
            invalidate();
            // The listener is called only when the settle lands on a different item.
            if (target != selectedPosition) {
                selectedPosition = target;
                if (listener != null) {
                    listener.onSelected(ScrollPickerView.this, target);
                }
            }
        }
    };
}
