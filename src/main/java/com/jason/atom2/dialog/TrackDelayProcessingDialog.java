/*
 * Shows an animated loading view for as long as the dialog is open: the constructor shows the
 * dialog and starts the animation, and the dismiss listener stops it.
 */
package com.jason.atom2.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.jason.atom2.R;
import com.jason.atom2.customview.LoadingView;

/**
 * Shown while the gimbal turns to the start position of a track time-lapse.
 */
public class TrackDelayProcessingDialog extends RotateBaseDialog {
    private final LoadingView loadingView;

    public TrackDelayProcessingDialog(Context context, int currentDegress) {
        super(context, R.layout.atom2_track_delay_processing_dialog_layout, currentDegress);
        loadingView = view.findViewById(R.id.lv_track_delay_processing);
        // Stops the animation on every close path, because the dialog is closed from outside.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadingView.stop();
            }
        });
        show();
        loadingView.start();
    }
}
