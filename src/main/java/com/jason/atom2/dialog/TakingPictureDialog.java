/*
 * Runs a modal countdown on the main-thread handler from RotateBaseDialog. The constructor shows
 * the dialog and calls tick(); each second tickRunnable decrements remainSeconds and calls tick()
 * again. The counting flag separates the countdown from the wait after capture and gates tap
 * cancelling. Calling dismiss clears the pending timeout; otherwise the timeout fires.
 */
package com.jason.atom2.dialog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jason.atom2.R;
import com.jason.atom2.myinterface.TakingPictureInterface;

/**
 * Photo countdown. Each second shows the remaining time and reports countDownTime(false); at 0 it
 * reports countDownTime(true) and startTakePicture(), then stays up until the photo is saved. If
 * it is still up TAKE_PICTURE_TIMEOUT later, it closes and reports startTakePictureTimeout().
 */
public class TakingPictureDialog extends RotateBaseDialog {
    private static final String TAG = "TakingPictureDialog";
    private static final long TAKE_PICTURE_TIMEOUT = 10000;

    private final TextView countDownText;
    private final TakingPictureInterface takingPictureInterface;
    private int remainSeconds;
    /**
     * True only during the countdown; it turns false once the count reaches zero.
     */
    private boolean counting;

    public TakingPictureDialog(Context context, int currentDegress, int seconds, boolean cancelable,
                               TakingPictureInterface takingPictureInterface) {
        super(context, R.layout.atom2_taking_picture_dialog_layout, currentDegress);
        this.takingPictureInterface = takingPictureInterface;
        countDownText = view.findViewById(R.id.tv_taking_picture_countdown);
        if (cancelable) {
            // A tap stops the countdown before the photo is taken.
            view.findViewById(R.id.whole_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps after the count reaches zero are ignored; a tap before that also
                    // removes the queued tick through dismiss, so capture is never reported.
                    if (counting) {
                        dismiss();
                    }
                }
            });
        }
        remainSeconds = seconds;
        counting = true;
        show();
        tick();
    }

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            remainSeconds--;
            tick();
        }
    };

    private void tick() {
        // With seconds 3 this shows 3, 2 and 1 at one-second steps, reporting countDownTime(false)
        // each time, and reaches capture 3 s after construction; 0 or less captures at once.
        if (remainSeconds > 0) {
            countDownText.setText(String.valueOf(remainSeconds));
            if (takingPictureInterface != null) {
                takingPictureInterface.countDownTime(false);
            }
            handler.postDelayed(tickRunnable, 1000);
            return;
        }
        counting = false;
        countDownText.setText("");
        Log.d(TAG, "tick: count down finished, take picture");
        if (takingPictureInterface != null) {
            takingPictureInterface.countDownTime(true);
            takingPictureInterface.startTakePicture();
        }
        // Armed when capture starts; only a dismiss within TAKE_PICTURE_TIMEOUT (10 s) removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
                if (takingPictureInterface != null) {
                    takingPictureInterface.startTakePictureTimeout();
                }
            }
        }, TAKE_PICTURE_TIMEOUT);
    }
}
