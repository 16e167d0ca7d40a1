/*
 * Shows panorama progress text that the owner advances step by step: updateRemainPictureUI for
 * each picture, showCompoundView while stitching, then showCompoundResult. Only showCompoundResult
 * uses the handler and clears recodering, so the dialog stays up until it is called.
 */
package com.jason.atom2.dialog;

import android.content.Context;
import android.widget.TextView;

import com.jason.atom2.R;

/**
 * Panorama in progress: the picture being taken, then stitching, then the result, shown for
 * RESULT_SHOW_TIME before the dialog closes.
 */
public class PanoramicDialog extends RotateBaseDialog {
    private static final long RESULT_SHOW_TIME = 1500;

    private final TextView stateText;
    private boolean recodering;

    public PanoramicDialog(Context context, int currentDegress) {
        super(context, R.layout.atom2_panoramic_dialog_layout, currentDegress);
        stateText = view.findViewById(R.id.tv_panoramic_state);
        stateText.setText(R.string.ui_panorama_start);
        recodering = true;
        show();
    }

    public boolean isRecodering() {
        return recodering;
    }

    public void updateRemainPictureUI(int index) {
        // The index is passed as the format argument of the string resource, so 3 is formatted
        // into the text for the third picture.
        stateText.setText(getContext().getString(R.string.ui_panorama_picture_index, index));
    }

    public void showCompoundView() {
        stateText.setText(R.string.ui_panorama_compound);
    }

    public void showCompoundResult(boolean succeed) {
        recodering = false;
        stateText.setText(succeed ? R.string.ui_shooting_succeed : R.string.ui_shooting_failed);
        // Drops an earlier pending close, so a repeated call restarts the RESULT_SHOW_TIME wait
        // instead of closing twice.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, RESULT_SHOW_TIME);
    }
}
