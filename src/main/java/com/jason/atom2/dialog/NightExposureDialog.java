/*
 * Runs a night-exposure progress display from timers on the main-thread handler inherited from
 * RotateBaseDialog. The constructor shows the dialog, starts a once-per-second countdown through
 * tick() and tickRunnable, and schedules one timeout check. All three share the recodering flag.
 * The owner ends the run by calling showResultView, which clears the flag and every pending
 * callback before scheduling the close, so neither a later tick nor the timeout can act after a
 * result.
 */
package com.jason.atom2.dialog;

import android.content.Context;
import android.widget.TextView;

import com.jason.atom2.R;
import com.jason.atom2.myinterface.NightExposureDialogLisener;

/**
 * Night exposure in progress: counts the exposure seconds down, then waits for the result. With
 * no result TIME_OUT_MARGIN after the exposure, the listener's timeOut() is called. The result is
 * shown for RESULT_SHOW_TIME, then the dialog closes.
 */
public class NightExposureDialog extends RotateBaseDialog {
    private static final long TIME_OUT_MARGIN = 15000;
    private static final long RESULT_SHOW_TIME = 1500;

    private final TextView stateText;
    private final TextView timeText;
    private final NightExposureDialogLisener lisener;
    private int remainSeconds;
    /**
     * True from construction until showResultView; both tick and the timeout check test it.
     */
    private boolean recodering;

    public NightExposureDialog(Context context, int currentDegress, int exposureSeconds,
                               NightExposureDialogLisener lisener) {
        super(context, R.layout.atom2_night_exposure_dialog_layout, currentDegress);
        this.lisener = lisener;
        stateText = view.findViewById(R.id.tv_night_exposure_state);
        timeText = view.findViewById(R.id.tv_night_exposure_time);
        stateText.setText(R.string.ui_night_exposure_exposing);
        remainSeconds = exposureSeconds;
        recodering = true;
        show();
        // Runs the first step at once: with exposureSeconds 30, "30s" shows immediately and "1s"
        // shows 29 s later, and one second after that the processing text appears.
        tick();
        // Fires once, exposureSeconds * 1000 + TIME_OUT_MARGIN ms after construction, so 30 s
        // gives 45000 ms; the long multiply keeps large second counts from overflowing int.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recodering && lisener != null) {
                    lisener.timeOut();
                }
            }
        }, exposureSeconds * 1000L + TIME_OUT_MARGIN);
    }

    /**
     * A field initializer runs before the constructor body, so this exists when the constructor's
     * tick() posts it.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            remainSeconds--;
            tick();
        }
    };

    private void tick() {
        if (!recodering) {
            return;
        }
        // A zero or negative count skips the countdown and goes straight to the processing text.
        if (remainSeconds > 0) {
            timeText.setText(remainSeconds + "s");
            handler.postDelayed(tickRunnable, 1000);
        } else {
            timeText.setText("");
            stateText.setText(R.string.ui_night_exposure_processing);
        }
    }

    public boolean isRecodering() {
        return recodering;
    }

    public void showResultView(boolean succeed) {
        recodering = false;
        // The handler belongs to this dialog, so this drops only its own pending tick, timeout and
        // any earlier close.
        handler.removeCallbacksAndMessages(null);
        timeText.setText("");
        stateText.setText(succeed ? R.string.ui_shooting_succeed : R.string.ui_shooting_failed);
        // A repeated call restarts the RESULT_SHOW_TIME wait, because the earlier close was just
        // removed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, RESULT_SHOW_TIME);
    }
}
