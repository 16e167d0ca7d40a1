package com.jason.common.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Scroller;

/**
 * A GL view that follows a horizontal swipe for SlideSwitchFilter: direction 1 while the finger
 * moves right (the left filter slides in), -1 while it moves left, offset the revealed width in
 * pixels. On release the offset runs on through the scroller to a switch (past a third of the
 * width) or back to 0; the view stays locked until the renderer has finished that run.
 */
public class MyGLSurfaceView extends GLSurfaceView {
    private static final String TAG = "MyGLSurfaceView";
    private static final int SETTLE_DURATION = 300;

    private final Scroller scroller;
    private int derection;
    private int offset;
    private boolean locked;
    private boolean needSwitch;
    private float downX;

    public MyGLSurfaceView(Context context) {
        this(context, null);
    }

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                derection = 0;
                offset = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                derection = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
                offset = Math.min(getWidth(), (int) Math.abs(dx));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (derection == 0) {
                    offset = 0;
                    break;
                }
                needSwitch = event.getActionMasked() == MotionEvent.ACTION_UP && offset > getWidth() / 3;
                int end = needSwitch ? getWidth() : 0;
                scroller.startScroll(offset, 0, end - offset, 0, SETTLE_DURATION);
                locked = true;
                break;
        }
        return true;
    }

    public int getDerection() {
        return derection;
    }

    public void setDerection(int derection) {
        this.derection = derection;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isNeedSwitch() {
        return needSwitch;
    }

    public void setNeedSwitch(boolean needSwitch) {
        this.needSwitch = needSwitch;
    }

    public Scroller getScroller() {
        return scroller;
    }
}
