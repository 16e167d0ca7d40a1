/*
 * Recording indicator that shows a running elapsed-time label and watches free storage while
 * recording. click(true) shows the indicator and starts a once-per-second RxTimer that increments
 * the seconds counter, refreshes the label and reports low space through
 * RecorderLayoutMemoryListener. click(false) stops the timer, resets the counter and hides the
 * indicator. On every layout pass derecitonChange repositions the inner row for 0, 90 or 270
 * degrees.
 */
package com.jason.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jason.atom2.R;
import com.jason.atom2.camera2.Device;
import com.jason.atom2.utils.CameraUtils;
import com.jason.atom2.utils.RxTimer;

public class RecorderLayout extends AbsLinearView {
    private static final String TAG = "RecorderLayout";
    private RelativeLayout rl_recorder_layout;
    private LinearLayout ll_recorder_layout;
    private ImageView iv_recorder_circle;
    private TextView tv_recorder_text;
    private RxTimer recorderTimeTimer;
    /**
     * Elapsed seconds; start and stop keep it, only clearCurrentTimes zeroes it, so start alone
     * resumes counting from the old value.
     */
    private int currenTime = 0;
    private long memory_total;
    private long memory_current;
    private RecorderLayoutMemoryListener memoryListener;

    /**
     * Both shorter constructors chain to the three-argument form, so the base class inflates and
     * binds the views exactly once.
     */
    public RecorderLayout(Context context) {
        this(context, null);
    }

    public RecorderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecorderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_recorder_layout;
    }

    @Override
    public void onCreateView() {
        init();
    }

    /**
     * Unlike the base class, this re-applies the orientation on every pass, not only when bounds
     * change; a changed pass therefore runs it twice, once inside super.onLayout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        derecitonChange(currentDegress);
    }

    @Override
    public void derecitonChange(int currentDegress) {
        this.currentDegress = currentDegress;

        int ll_width = ll_recorder_layout.getWidth();
        int ll_height = ll_recorder_layout.getHeight();
        int rl_width = rl_recorder_layout.getWidth();
        int rl_height = rl_recorder_layout.getHeight();
        // Before the row is measured its size is 0; returning early avoids offsets computed from
        // zero sizes, and since currentDegress is already saved, the next layout pass applies it.
        if (ll_width == 0 || ll_height == 0) {
            return;
        }
        // Every animator goes into one set with duration 0, so the transforms land immediately;
        // each translation starts from 0, so it sets an absolute offset rather than adding to the
        // previous one. Angles other than 0, 90 and 270 leave the set empty.
        AnimatorSet set = new AnimatorSet();
        switch (currentDegress) {
            case 270:
                set.playTogether(
                        ObjectAnimator.ofFloat(ll_recorder_layout, "rotation", -270)
                );
                // Example: a 300 x 100 row gives translationX 300/2 - 100/2 = 100, and a 500-high
                // container gives translationY 250 - 50 = 200, which centres the row vertically.
                set.playTogether(
                        ObjectAnimator.ofFloat(ll_recorder_layout, "translationX", 0, ll_width / 2 - ll_height / 2)
                );
                set.playTogether(
                        ObjectAnimator.ofFloat(ll_recorder_layout, "translationY", 0, rl_height / 2 - ll_height / 2)
                );
                set.playTogether(
                        ObjectAnimator.ofFloat(iv_recorder_circle, "rotation", 0)
                );
                set.playTogether(
                        ObjectAnimator.ofFloat(tv_recorder_text, "rotation", 0)
                );
                break;
            case 90:
                set.playTogether(
                        ObjectAnimator.ofFloat(ll_recorder_layout, "rotation", -90)
                );
                // Example: with getWidth 1080, the same 300 x 100 row and dp2px(20) = 60, the
                // shift is -(1080 - (150 + 50 + 60)) = -820, moving the row left.
                set.playTogether(
                        ObjectAnimator.ofFloat(ll_recorder_layout, "translationX", 0,
                                -(getWidth() - (ll_width / 2 + ll_height / 2 + dp2px(20))))
                );
                set.playTogether(
                        ObjectAnimator.ofFloat(ll_recorder_layout, "translationY", 0, rl_height / 2 - ll_height / 2)
                );
                set.playTogether(
                        ObjectAnimator.ofFloat(iv_recorder_circle, "rotation", 0)
                );
                set.playTogether(
                        ObjectAnimator.ofFloat(tv_recorder_text, "rotation", 0)
                );
                break;
            case 0:
                set.playTogether(
                        ObjectAnimator.ofFloat(ll_recorder_layout, "rotation", 0)
                );
                set.playTogether(
                        ObjectAnimator.ofFloat(ll_recorder_layout, "translationX", 0)
                );
                set.playTogether(
                        ObjectAnimator.ofFloat(ll_recorder_layout, "translationY", 0)
                );
                set.playTogether(
                        ObjectAnimator.ofFloat(iv_recorder_circle, "rotation", 0)
                );
                set.playTogether(
                        ObjectAnimator.ofFloat(tv_recorder_text, "rotation", 0)
                );
                break;
        }
        set.setDuration(0);
        set.start();

    }

    /**
     * Called from the base constructor through onCreateView; these fields have no initializers, so
     * the references found here survive the subclass's field initialization.
     */
    private void init() {
        rl_recorder_layout = (RelativeLayout) findViewById(R.id.rl_recorder_view);
        ll_recorder_layout = (LinearLayout) findViewById(R.id.ll_recorder_layout);
        iv_recorder_circle = (ImageView) findViewById(R.id.iv_recorder_circle);
        tv_recorder_text = (TextView) findViewById(R.id.tv_recorder_text);
    }

    /**
     * 录像布局的显示和隐藏
     *
     * @param isShow
     */
    public void click(boolean isShow) {
        // Hiding uses INVISIBLE, so the indicator keeps its space in the layout.
        if (isShow) {
            rl_recorder_layout.setVisibility(VISIBLE);
            start();
        } else {
            stop();
            clearCurrentTimes();
            rl_recorder_layout.setVisibility(INVISIBLE);
        }
    }

    /**
     * 录像布局是否显示
     */
    public boolean isRecodingUI() {
        return rl_recorder_layout.getVisibility() == VISIBLE;
    }
    /**
     * 开始计时
     */
    public void start() {
        // Any running timer is cancelled first, so repeated start calls never leave two timers
        // counting.
        stop();
        recorderTimeTimer = new RxTimer();
        // Shows the current count at once instead of waiting a second for the first tick.
        tv_recorder_text.setText(CameraUtils.getInstance().stringForTime1(currenTime));
        recorderTimeTimer.interval(1000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                currenTime++;
                memory_current = Device.getSDAvailableSize();
                tv_recorder_text.setText(CameraUtils.getInstance().stringForTime1(currenTime));
                // Free space from Device is divided by 1024 twice. Below 200 the no-memory
                // callback fires, and from 200 to 499 the warning fires; either repeats on every
                // tick while its condition holds.
                long remainMenory = memory_current / 1024 / 1024;
                Log.d(TAG, "handleMessage: remainMenory =" + remainMenory);
                if (remainMenory < 200) {
                    if (memoryListener != null) {
                        memoryListener.recorderLayoutNoMemory();
                    }
                } else if (remainMenory < 500) {
                    if (memoryListener != null) {
                        memoryListener.recorderLayoutMemoryWarning();
                    }
                }
            }
        }, "startRecodingTimeTimer");
    }

    /**
     * 停止计时
     */
    public void stop() {
        // Does nothing when no timer is running; clearing the reference makes the next start build
        // a fresh timer.
        if (recorderTimeTimer != null) {
            recorderTimeTimer.cancel();
            recorderTimeTimer = null;
        }
    }

    /**
     * 清空已经用的时间
     */
    public void clearCurrentTimes() {
        this.currenTime = 0;
    }

    public interface RecorderLayoutMemoryListener {
        /**
         * 存储空间报警
         */
        void recorderLayoutMemoryWarning();

        /**
         * 存储空间不足
         */
        void recorderLayoutNoMemory();
    }

    public void setMemoryListener(RecorderLayoutMemoryListener listener){
        this.memoryListener = listener;
    }

}
