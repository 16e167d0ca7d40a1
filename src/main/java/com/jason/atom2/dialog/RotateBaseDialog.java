/*
 * Base of the camera-screen dialogs. The constructor inflates the layout and blocks cancelling;
 * onCreate installs the view full screen and applies the stored rotation; derecitonChange can be
 * called again later as the phone turns. Subclasses post their timers on the shared handler, and
 * the dismiss override clears them.
 */
package com.jason.atom2.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.jason.atom2.R;
import com.jason.common.base.BaseDialog;

/**
 * Full-screen transparent dialog of the camera screen. Its rotateView is counter-rotated to the
 * phone's orientation; handler callbacks are dropped when it closes.
 */
public abstract class RotateBaseDialog extends BaseDialog {
    protected View view;
    protected View rotateView;
    /**
     * One handler per dialog on the main looper, so removeCallbacksAndMessages(null) on it touches
     * only this dialog's posts.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    public RotateBaseDialog(Context context, int layoutId, int currentDegress) {
        super(context, R.style.NoDialogTitlAndTransparent);
        this.currentDegress = currentDegress;
        // Inflated in the constructor rather than in onCreate, so subclass constructors can look
        // up their views before show().
        view = LayoutInflater.from(context).inflate(layoutId, null);
        rotateView = view.findViewById(R.id.rotateView);
        // Neither the back key nor outside taps close it; the dialog or its owner must call
        // dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        derecitonChange(currentDegress);
    }

    @Override
    public void derecitonChange(int currentDegress) {
        this.currentDegress = currentDegress;
        if (rotateView != null) {
            // The angle is negated, so 90 gives a rotation of -90.
            rotateView.setRotation(-currentDegress);
        }
    }

    @Override
    public void dismiss() {
        // Cleared before closing, so a queued countdown step or timeout cannot run against a
        // closed dialog.
        handler.removeCallbacksAndMessages(null);
        super.dismiss();
    }
}
