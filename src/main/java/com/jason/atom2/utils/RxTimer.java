package com.jason.atom2.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Repeating timer whose actions run on the main looper (callers touch views and the BLE link).
 * The first tick comes one period after interval(), numbered 0, 1, 2... cancel() may be called
 * from inside an action; the timer can be started again afterwards.
 */
public class RxTimer {
    private static final String TAG = "RxTimer";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mTask;

    public interface RxAction {
        void action(long number);
    }

    public interface RxTimerAction {
        void action(long number, RxTimer timer);
    }

    public void interval(long milliseconds, final RxAction rxAction) {
        interval(milliseconds, rxAction, null);
    }

    public void interval(long milliseconds, final RxAction rxAction, String tag) {
        if (tag != null) Log.d(TAG, "interval: " + tag + " every " + milliseconds + " ms");
        start(milliseconds, new RxTimerAction() {
            @Override
            public void action(long number, RxTimer timer) {
                if (rxAction != null) rxAction.action(number);
            }
        });
    }

    public void interval(long milliseconds, final RxTimerAction rxTimerAction) {
        start(milliseconds, rxTimerAction);
    }

    private synchronized void start(final long milliseconds, final RxTimerAction rxTimerAction) {
        cancel();
        final long period = Math.max(0, milliseconds);
        mTask = new Runnable() {
            private long number = 0;

            @Override
            public void run() {
                synchronized (RxTimer.this) {
                    if (mTask != this) return;
                }
                long current = number++;
                if (rxTimerAction != null) rxTimerAction.action(current, RxTimer.this);
                synchronized (RxTimer.this) {
                    // Re-arm only if the action neither cancelled nor restarted the timer.
                    if (mTask == this) mHandler.postDelayed(this, period);
                }
            }
        };
        mHandler.postDelayed(mTask, period);
    }

    public synchronized void cancel() {
        if (mTask != null) {
            mHandler.removeCallbacks(mTask);
            mTask = null;
        }
    }
}
