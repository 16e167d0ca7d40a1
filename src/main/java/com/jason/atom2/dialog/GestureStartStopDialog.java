/*
 * Runs a 3-second countdown by posting tickRunnable one second apart: the constructor shows the
 * dialog and calls tick once, and each run decrements remainSeconds and ticks again. Every tick
 * above zero displays the remaining count; the tick that reaches zero ends the chain by posting
 * nothing more.
 */
package com.jason.atom2.dialog;

import android.content.Context;
import android.widget.TextView;

import com.jason.atom2.R;
import com.jason.atom2.myinterface.GestureStartStopDialogLisener;

/**
 * Countdown after a start gesture. Each second reports countDownTime(false); at 0 it reports
 * countDownTime(true), closes and calls dismiss() on the listener, which starts the shot.
 */
public class GestureStartStopDialog extends RotateBaseDialog {
    private static final int COUNT_DOWN_SECONDS = 3;

    private final TextView countDownText;
    private final GestureStartStopDialogLisener lisener;
    private int remainSeconds = COUNT_DOWN_SECONDS;

    public GestureStartStopDialog(Context context, int currentDegress, GestureStartStopDialogLisener lisener) {
        super(context, R.layout.atom2_gesture_start_stop_dialog_layout, currentDegress);
        this.lisener = lisener;
        countDownText = view.findViewById(R.id.tv_gesture_countdown);
        show();
        tick();
    }

    /**
     * Declared after the constructor but, being a field initializer, assigned before the
     * constructor body runs, so tick can post it.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            remainSeconds--;
            tick();
        }
    };

    /**
     * Example: ticks show 3, 2 and 1, each with countDownTime(false); the fourth, about three
     * seconds in, closes the dialog before the listener hears countDownTime(true) and dismiss().
     */
    private void tick() {
        if (remainSeconds > 0) {
            countDownText.setText(String.valueOf(remainSeconds));
            if (lisener != null) {
                lisener.countDownTime(false);
            }
            handler.postDelayed(tickRunnable, 1000);
            return;
        }
        dismiss();
        if (lisener != null) {
            lisener.countDownTime(true);
            lisener.dismiss();
        }
    }
}
