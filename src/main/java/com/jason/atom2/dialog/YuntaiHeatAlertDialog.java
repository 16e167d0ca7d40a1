/*
 * Shows a full-screen alert that cannot be cancelled and closes only when its whole_view is
 * tapped. It also keeps its rotateView turned against the inherited currentDegress angle. The
 * constructor inflates the layout and calls show() itself, so onCreate can install the view that
 * is already built. The rotation is applied again every time the window gains or loses focus.
 */
package com.jason.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.jason.atom2.R;
import com.jason.common.base.BaseDialog;

public class YuntaiHeatAlertDialog extends BaseDialog {
    private View view;
    private View rotateView;
    private View whole_view;
    private StartCloseDialog startClose;

    public interface StartCloseDialog{
        void setStartClose();
    }

    public void setStartClose(StartCloseDialog startClose) {
        this.startClose = startClose;
    }

    /**
     * The angle is stored before show(), so the rotation applied on the first focus change has a
     * value to use.
     */
    public YuntaiHeatAlertDialog(Context context, int currentDegress, int mScreenType) {
        super(context, R.style.NoDialogTitlAndTransparent);
        this.currentDegress = currentDegress;
        view = LayoutInflater.from(context).inflate(R.layout.atom2_yuntai_push_heat_alert_dialog_layout, null);
        rotateView = view.findViewById(R.id.rotateView);
        whole_view = view.findViewById(R.id.whole_view);
        whole_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Back presses and outside taps are both disabled, so the whole_view click above is the
        // only way to close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        derecitonChange(currentDegress);
        if (rotateView != null) {
            derecitonChange(currentDegress);
        }
    }

    @Override
    public void derecitonChange(int currentDegress) {
        this.currentDegress = currentDegress;
        if (rotateView == null) {
            return;
        }
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(rotateView,
                "rotation", -currentDegress);

        AnimatorSet anim = new AnimatorSet();
        anim.playTogether(oa1);
        anim.setDuration(0);
        anim.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the constructor's show() and fills the screen, with no title bar and the
        // status bar hidden.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
