/*
 * Keeps the selection as selectedPosition plus a pixel offset, and every kind of motion ends in
 * moveBy, which carries whole items over into the position and keeps the offset within half an
 * item. Drags feed moveBy directly from the GestureDetector; flings and taps start the Scroller,
 * whose progress computeScroll feeds to moveBy frame by frame. When the wheel stops with the
 * finger up, computeScroll scrolls the remaining offset away and then calls finishMove, which
 * notifies the listener once if the selection differs from the one at the start of the touch.
 * onDraw places items around the centre from the same two values and leaves the look of each item
 * to drawItem.
 */
package com.jason.atom2.customview.scrollerview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker: the selected item sits in the middle with visibleItemCount items shown. It scrolls
 * horizontally when the view is wider than tall, vertically otherwise. Dragging and flinging end
 * on the nearest item, and the listener hears of each new selection.
 */
public abstract class ScrollPickerView<T> extends View {
    private static final String TAG = "ScrollPickerView";

    /**
     * The list passed to setData is kept itself, not copied, so changes made to it show on the
     * next draw.
     */
    private List<T> data = new ArrayList<>();
    private int selectedPosition;
    private int visibleItemCount = 5;
    /** Scroll distance from the selected item, in pixels; positive moves towards the next items. */
    private float offset;
    private OnSelectedListener onSelectedListener;
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    /**
     * Scroller value already passed to moveBy; reset to 0 whenever a new fling or scroll starts
     * from 0.
     */
    private int lastScrollerPosition;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; computeScroll does not settle the
     * wheel while it is set.
     */
    private boolean touching;
    /** Selection when the current touch began; -1 when no move is pending. */
    private int positionAtTouch = -1;

    public interface OnSelectedListener {
        void onSelected(ScrollPickerView view, int position);
    }

    public ScrollPickerView(Context context) {
        this(context, null);
    }

    public ScrollPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector gives the previous point minus the current one, so moving the
                // finger up or left gives a positive distance and advances towards the next items.
                moveBy(isHorizontal() ? distanceX : distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Negated so a fling runs in the same direction as a drag; only the Scroller's x
                // axis carries it, unbounded, and moveBy stops it at either end of the list.
                int velocity = (int) -(isHorizontal() ? velocityX : velocityY);
                lastScrollerPosition = 0;
                scroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap on a side item scrolls to it.
                float tap = isHorizontal() ? e.getX() : e.getY();
                float center = (isHorizontal() ? getWidth() : getHeight()) / 2f;
                // Example: height 500 with 5 visible items gives item size 100; a tap at y 380
                // lies 130 past the centre 250, which rounds to 1 step, so the next item scrolls
                // in.
                int steps = Math.round((tap - center) / getItemSize());
                if (steps != 0) {
                    smoothScrollTo(clamp(selectedPosition + steps));
                }
                return true;
            }
        });
    }

    public void setData(List<T> list) {
        // The selection is pulled back inside a shorter list and the offset cleared, without
        // telling the listener.
        data = list == null ? new ArrayList<T>() : list;
        if (selectedPosition >= data.size()) {
            selectedPosition = Math.max(0, data.size() - 1);
        }
        offset = 0;
        invalidate();
    }

    public List<T> getData() {
        return data;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public T getSelectedItem() {
        return data.isEmpty() ? null : data.get(selectedPosition);
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        onSelectedListener = listener;
    }

    /**
     * Selects the position and tells the listener.
     */
    public void setSelectedPosition(int position) {
        setSelectedPositionNoInformLisenter(position);
        notifySelected();
    }

    public void setSelectedPositionNoInformLisenter(int position) {
        // Stops any fling or scroll so computeScroll does not go on moving from the old selection.
        scroller.forceFinished(true);
        selectedPosition = clamp(position);
        offset = 0;
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        visibleItemCount = Math.max(1, count);
        invalidate();
    }

    public int getVisibleItemCount() {
        return visibleItemCount;
    }

    /**
     * A square view counts as vertical.
     */
    public boolean isHorizontal() {
        return getWidth() > getHeight();
    }

    /** Size of one item along the scroll direction. */
    public float getItemSize() {
        float length = isHorizontal() ? getWidth() : getHeight();
        // At least 1 so divisions by the item size stay finite before layout, when the view is 0
        // pixels long; e.g. 500 pixels and 5 visible items give 100.
        return Math.max(1f, length / visibleItemCount);
    }

    private int clamp(int position) {
        // An empty list maps every position to 0.
        if (data.isEmpty()) {
            return 0;
        }
        return Math.max(0, Math.min(data.size() - 1, position));
    }

    /**
     * Example with item size 100 at offset 0: a distance of 130 makes the offset 130, past half an
     * item, so the selection moves on by one and the offset becomes 30; a distance of -60 makes
     * -60, so the selection moves back one and the offset becomes 40.
     */
    private void moveBy(float distance) {
        float itemSize = getItemSize();
        offset += distance;
        while (offset > itemSize / 2 && selectedPosition < data.size() - 1) {
            selectedPosition++;
            offset -= itemSize;
        }
        while (offset < -itemSize / 2 && selectedPosition > 0) {
            selectedPosition--;
            offset += itemSize;
        }
        // At either end the wheel stops at the last item.
        if ((selectedPosition == 0 && offset < 0) || (selectedPosition == data.size() - 1 && offset > 0)) {
            offset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    private void smoothScrollTo(int position) {
        // Distance that leaves the offset at 0 on the target: e.g. from position 2 with offset 30
        // to position 4 at item size 100 it is 170 pixels, run over 250 ms.
        float distance = (position - selectedPosition) * getItemSize() - offset;
        lastScrollerPosition = 0;
        scroller.startScroll(0, 0, Math.round(distance), 0, 250);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame passes only the change since the previous frame to
        // moveBy.
        if (scroller.computeScrollOffset()) {
            int current = scroller.getCurrX();
            moveBy(current - lastScrollerPosition);
            lastScrollerPosition = current;
            postInvalidateOnAnimation();
        } else if (!touching && offset != 0) {
            // The wheel has stopped between two items: settle on the nearest one.
            if (Math.abs(offset) < 1) {
                offset = 0;
                invalidate();
                finishMove();
            } else {
                smoothScrollTo(selectedPosition);
            }
        } else if (!touching && positionAtTouch >= 0) {
            finishMove();
        }
    }

    private void finishMove() {
        int start = positionAtTouch;
        positionAtTouch = -1;
        // At most one notification per gesture, and none when the wheel came back to where it
        // began.
        if (start >= 0 && start != selectedPosition) {
            notifySelected();
        }
    }

    private void notifySelected() {
        if (onSelectedListener != null && !data.isEmpty()) {
            onSelectedListener.onSelected(this, selectedPosition);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With nothing to pick or the view disabled, events go to View's default handling.
        if (!isEnabled() || data.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                scroller.forceFinished(true);
                // A touch that interrupts an unfinished settle keeps the earlier start position,
                // so the listener is compared against the selection before the first touch.
                if (positionAtTouch < 0) {
                    positionAtTouch = selectedPosition;
                }
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                break;
        }
        gestureDetector.onTouchEvent(event);
        // After the finger lifts, a redraw makes computeScroll run and settle the wheel.
        if (!touching) {
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty()) {
            return;
        }
        float itemSize = getItemSize();
        // One item beyond the visible ones on each side is drawn so items sliding in at the edges
        // appear while the offset is not 0; e.g. 5 visible items draw relatives -3 to 3, skipping
        // positions outside the list.
        int half = visibleItemCount / 2 + 1;
        for (int relative = -half; relative <= half; relative++) {
            int position = selectedPosition + relative;
            if (position < 0 || position >= data.size()) {
                continue;
            }
            // Distance of the item's centre from the view's centre, in pixels.
            float move = relative * itemSize - offset;
            // E.g. with item size 100 and offset 30, the selected item is drawn 30 pixels before
            // the centre and relative 1 is 70 pixels after it.
            drawItem(canvas, data, position, relative, move);
        }
    }

    /**
     * Draws data.get(position); moveLength is its centre's distance from the view's centre along
     * the scroll direction.
     */
    public abstract void drawItem(Canvas canvas, List<T> data, int position, int relative, float moveLength);
}
