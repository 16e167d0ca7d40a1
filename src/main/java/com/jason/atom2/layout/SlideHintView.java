/*
 * Lets the user drag this layout's content downward to hide it. During a drag the content scrolls
 * down by the finger distance. On release it snaps either to fully hidden at scrollY −sunViewHight
 * or back to 0. A GestureDetector sees every touch and passes single taps above the bottom
 * sunViewHight band to the listener's onclick. computeScroll calls goneDone while the content sits
 * fully hidden.
 */
package com.jason.atom2.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SlideHintView extends RelativeLayout {
    private static final String TAG = "SlideMenu";
    private SlideHintViewLisener slideHintViewLisener;
    private int downY;
    /**
     * True when the gesture started with the content fully shown (scrollY 0); only then does a
     * drag move it.
     */
    private boolean isShow;
    /**
     * Drag distance in px that fully hides the content; it stays 1000 until setSunViewHight
     * changes it.
     */
    private int sunViewHight = 1000;
    private GestureDetector gestureDetector;


    public interface SlideHintViewLisener {
        public void onclick();

        public void goneDone();
    }

    public SlideHintView(Context context) {
        super(context);
        init();
    }

    public SlideHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps inside the bottom sunViewHight band are not handled, e.g. with height 1800
                // and a band of 1000, taps below y = 800 return false.
                if(e.getY()>getHeight() -sunViewHight){
                    return false;
                }
                if (slideHintViewLisener != null) {
                    slideHintViewLisener.onclick();
                }
                return true;
            }
        });
    }

    public void setSunViewHight(int hight) {
        Log.d(TAG, "setSunViewHight: sunViewHight =" + hight);
        sunViewHight = hight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector gets every event first; the true returned below keeps the rest of the
        // gesture coming to this view.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) event.getY();
                isShow = getScrollY() == 0;
                break;
            case MotionEvent.ACTION_MOVE:
                int moveY = (int) event.getY();
                int dy = moveY - downY;
                if (isShow) {
                    // Moving up rebases downY, so upward travel is dropped and the next downward
                    // move counts from here.
                    if (dy < 0) {
                        downY = moveY;
                        dy = 0;
                    }
                    if (dy > sunViewHight) {
                        dy = sunViewHight;
                    }
                    // A negative scroll shifts the content down; dy is clamped to 0..sunViewHight
                    // px.
                    scrollTo(0, -dy);
                } else {
                    // A gesture that began while scrolled snaps the content back to fully shown.
                    scrollTo(0,0);
                }

                break;
            case MotionEvent.ACTION_UP:
                // The threshold is an integer third of the band: with 1000 it is −333, so a 400 px
                // drag hides the content and a 300 px drag springs back.
                if (getScrollY() < (-sunViewHight / 3)) {
                    closeMenu();
                } else {
                    openMenu();
                }
                break;
        }

        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScroll runs during drawing, so goneDone may be called on each redraw while the
        // content stays hidden.
        if (isShow && getScrollY() == -sunViewHight) {
            if (slideHintViewLisener != null) {
                slideHintViewLisener.goneDone();
            }
        }
    }

    private void closeMenu() {
        scrollTo(0,-sunViewHight);
    }

    private void openMenu() {
        scrollTo(0, 0);
    }

    public void setSlideHintViewLisener(SlideHintViewLisener lisener) {
        slideHintViewLisener = lisener;
    }
}
