/*
 * Renders a texture through one filter in a ring of filters and lets a swipe reveal a neighbouring
 * filter, with the two filters split at the swipe offset. Three live GPUImageFilter instances are
 * kept: the current one and its left and right neighbours in FilterTools.types, with indices
 * wrapping at both ends. MyGLSurfaceView owns the gesture state (direction, offset, lock, scroller
 * and need-switch flag). onDrawFrame reads that state each frame, moves the offset along with the
 * scroller while it settles, and when the scroller finishes it rotates the filters, resets the
 * view state and notifies the listener. init and onSizeChange pass initialisation and output size
 * on to all three filters.
 */
package com.jason.common.utils;

import android.opengl.GLES20;

import com.jason.common.filter.GPUImageFilter;
import com.jason.atom2.utils.FilterType;
import com.jason.common.view.MyGLSurfaceView;

public class SlideSwitchFilter {

    private GPUImageFilter leftFilter;
    private GPUImageFilter rightFilter;
    private GPUImageFilter currentFilter;
    private int width, height;
    /**
     * Position of currentFilter in FilterTools.types; the left and right neighbour indices are
     * derived from it.
     */
    private int currentIndex = 0;
    private MyGLSurfaceView myGLSurfaceView;

    /**
     * Only creates the three filters; their init runs later through init().
     */
    public SlideSwitchFilter(MyGLSurfaceView glSurfaceView) {
        initFilter();
        this.myGLSurfaceView = glSurfaceView;
    }

    public void init() {
        currentFilter.init();
        rightFilter.init();
        leftFilter.init();
    }

    /**
     * 创建三个滤镜实例
     */
    private void initFilter() {
        currentFilter = FilterTools.getFilterByIndex(getCurrentIndex());
        rightFilter = FilterTools.getFilterByIndex(getRightIndex());
        leftFilter = FilterTools.getFilterByIndex(getLeftIndex());
    }

    /**
     * Direction 0 with zero offset draws the current filter alone; direction 1 reveals the left
     * neighbour and -1 reveals the right neighbour.
     */
    public void onDrawFrame(int textureId) {

        if (myGLSurfaceView.getDerection() == 0 && myGLSurfaceView.getOffset() == 0) {
            currentFilter.onDraw(textureId);
        } else if (myGLSurfaceView.getDerection() == 1) {
            onDrawSlideLeft(textureId);
        } else if (myGLSurfaceView.getDerection() == -1) {
            onDrawSildeRight(textureId);
        }

    }

    /**
     * The size is cached because filters created later during a switch must be sized with it.
     */
    public void onSizeChange(int width, int height) {
        this.width = width;
        this.height = height;
        onFilterSizeChange(width, height);
    }

    /**
     * 屏幕大小改变之后  告诉变换三个滤镜的分辨率
     */
    private void onFilterSizeChange(int width, int height) {
        currentFilter.onOutputSizeChanged(width, height);
        rightFilter.onOutputSizeChanged(width, height);
        leftFilter.onOutputSizeChanged(width, height);
    }


    /**
     * 左滑
     */
    private void onDrawSlideLeft(int textureId) {

        // While locked and the scroller is still running, the offset follows the scroller and a
        // split frame is drawn. On the first frame after the scroller finishes, the split is drawn
        // once more, then the filters rotate if a switch is due, and the view state is reset so
        // later frames draw a single filter.
        if (myGLSurfaceView.isLocked()) {
            if (myGLSurfaceView.getScroller().computeScrollOffset()) {
                //获取当前的偏移量
                myGLSurfaceView.setOffset(myGLSurfaceView
                        .getScroller().getCurrX());
                drawSlideLeft(textureId);
                return;
            }
        }

        drawSlideLeft(textureId);

        if (myGLSurfaceView.isLocked()) {
            if (myGLSurfaceView.isNeedSwitch()) {
                // A completed left slide steps to the previous index: the current filter becomes
                // the right neighbour and a new left neighbour is created.
                reCreateRightFilter();
                if (mListener != null) {
                    mListener.onFilterChange(FilterTools.types[getCurrentIndex()]);
                }
            }
            myGLSurfaceView.setOffset(0);
            myGLSurfaceView.setLocked(false);
            myGLSurfaceView.setDerection(0);
        }
    }

    /**
     * 右滑
     */
    private void onDrawSildeRight(int textureId) {
        // Same sequence as the left slide, except that a completed switch steps to the next index
        // through reCreateLeftFilter.
        if (myGLSurfaceView.isLocked()) {
            if (myGLSurfaceView.getScroller().computeScrollOffset()) {
                //获取当前的偏移量
                myGLSurfaceView.setOffset(myGLSurfaceView
                        .getScroller().getCurrX());
                drawSildeRight(textureId);
                return;
            }
        }
        drawSildeRight(textureId);
        if (myGLSurfaceView.isLocked()) {
            if (myGLSurfaceView.isNeedSwitch()) {
                reCreateLeftFilter();
                if (mListener != null) {
                    mListener.onFilterChange(FilterTools.types[getCurrentIndex()]);
                }
            }
            myGLSurfaceView.setOffset(0);
            myGLSurfaceView.setLocked(false);
            myGLSurfaceView.setDerection(0);
        }
    }


    /**
     * 左滑时激活leftFilter
     */
    private void drawSlideLeft(int textureId) {

        // Example: width 1080 and offset 300 draw the left neighbour over x 0..299 and the current
        // filter over x 300..1079, so the new filter grows in from the left edge.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // 由于scissor裁剪框只会影响到之后的 所以可以之后绘制的顺序是
        // leftFilter，然后currentFilter
        GLES20.glScissor(0, 0, myGLSurfaceView.getOffset(), height);
        leftFilter.onDraw(textureId);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(myGLSurfaceView.getOffset(), 0, width - myGLSurfaceView.getOffset(), height);
        currentFilter.onDraw(textureId);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

    }

    /**
     * 右滑时激活rightFilter
     */
    private void drawSildeRight(int textureId) {

        // Example: width 1080 and offset 300 draw the current filter over x 0..779 and the right
        // neighbour over x 780..1079, so the new filter grows in from the right edge.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // 由于scissor裁剪框只会影响到之后的 所以可以之后绘制的顺序是
        // currentFilter，然后rightFilter
        GLES20.glScissor(0, 0, width - myGLSurfaceView.getOffset(), height);
        currentFilter.onDraw(textureId);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);


        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(width - myGLSurfaceView.getOffset(), 0, myGLSurfaceView.getOffset(), height);
        rightFilter.onDraw(textureId);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

    }

    /**
     * 切换到下一个滤镜：currentFilter变成leftFilter，rightFilter变成currentFilter
     * 然后重新创建一个rightFilter
     */
    private void reCreateLeftFilter() {
        // Example with five types: currentIndex 4 wraps to 0, the old current filter becomes the
        // left neighbour, the old right becomes current, and a new right filter is built for index
        // 1 and initialised and sized before use. Only the discarded left filter is destroyed; the
        // other two are reused.
        increaseCurrentIndex();
        leftFilter.destroy();
        leftFilter = currentFilter;
        currentFilter = rightFilter;
        rightFilter = FilterTools.getFilterByIndex(getRightIndex());
        rightFilter.init();
        rightFilter.onOutputSizeChanged(width, height);
        // Clearing the flag keeps the switch from happening again on a later frame.
        myGLSurfaceView.setNeedSwitch(false);
    }

    /**
     * 切换到上一个滤镜：currentFilter变成rightFilter，leftFilter变成currentFilter
     * 然后重新创建一个leftFilter
     */
    private void reCreateRightFilter() {
        // Mirror of the step above: currentIndex 0 wraps to the last index, the discarded right
        // filter is destroyed, and a new left neighbour is built, initialised and sized.
        decreaseCurrentIndex();
        rightFilter.destroy();
        rightFilter = currentFilter;
        currentFilter = leftFilter;
        leftFilter = FilterTools.getFilterByIndex(getLeftIndex());
        leftFilter.init();
        leftFilter.onOutputSizeChanged(width, height);
        myGLSurfaceView.setNeedSwitch(false);

    }

    /**
     * Wraps below zero to the last type: with five types, index 0 gives 4.
     */
    private int getLeftIndex() {
        int left = currentIndex - 1;
        if (left < 0) {
            left = FilterTools.types.length - 1;
        }
        return left;
    }

    /**
     * Wraps past the end to zero: with five types, index 4 gives 0.
     */
    private int getRightIndex() {
        int right = currentIndex + 1;
        if (right > FilterTools.types.length - 1) {
            right = 0;
        }
        return right;
    }

    private void increaseCurrentIndex() {
        int left = ++currentIndex;
        if (left > FilterTools.types.length - 1) {
            currentIndex = 0;
        }
    }

    private void decreaseCurrentIndex() {
        int right = --currentIndex;
        if (right < 0) {
            currentIndex = FilterTools.types.length - 1;
        }
    }

    /**
     * Jumps straight to filterType; an unknown type or an index below zero leaves the filters
     * unchanged. The new filter is initialised and sized before the old one is destroyed, both
     * neighbours are rebuilt for the new index, and the listener then receives the requested type.
     */
    public void setFilter(final FilterType filterType) {
        GPUImageFilter oldFilter = currentFilter;
        GPUImageFilter newFilter = FilterTools.getFilterByType(filterType);
        if (newFilter == null) {
            return;
        }

        int index = FilterTools.getIndexByType(filterType);
        if (index < 0) {
            return;
        }

        currentFilter = newFilter;
        currentIndex = index;
        newFilter.init();
        newFilter.onOutputSizeChanged(width, height);
        if (oldFilter != null) {
            oldFilter.destroy();
        }

        GPUImageFilter tempLeftFilter = leftFilter;
        GPUImageFilter tempRightFilter = rightFilter;

        leftFilter = FilterTools.getFilterByIndex(getLeftIndex());
        rightFilter = FilterTools.getFilterByIndex(getRightIndex());

        if (tempLeftFilter != null) {
            tempLeftFilter.destroy();
        }
        if (tempRightFilter != null) {
            tempRightFilter.destroy();
        }
        leftFilter.init();
        rightFilter.init();
        leftFilter.onOutputSizeChanged(width, height);
        rightFilter.onOutputSizeChanged(width, height);

        if (mListener != null) {
            mListener.onFilterChange(filterType);
        }
    }

    /**
     * Called after each completed swipe switch and after setFilter.
     */
    public interface OnFilterChangeListener {
        void onFilterChange(final FilterType filterType);
    }

    private OnFilterChangeListener mListener;

    private int getCurrentIndex() {
        return currentIndex;
    }

    public void setOnFilterChangeListener(OnFilterChangeListener onFilterChangeListener) {
        this.mListener = onFilterChangeListener;
    }

}
