/*
 * Shows a short hint text in a separate inner Dialog that closes itself two seconds after each
 * show, or sooner when tapped. The outer Dialog only holds it: initPopupWindow builds the inner
 * dialog from a layout, and showPopupWindow fills in the text, rotates the view and shows it. One
 * Handler drives the auto-dismiss timer, and the dismiss listener clears that timer.
 */
package com.jason.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jason.atom2.R;
import com.jason.atom2.utils.UtilsTool;

public class CustomPopupWindow extends Dialog {

    private static final String TAG = "CustomPopupWindow";
    private Context context;
    private View customDialogView;
    private TextView hintText;
    private Dialog customDialog;
    /**
     * Clearing the handler on every dismissal keeps a pending auto-dismiss from running later
     * against a closed dialog. The handler field is already set when this runs, because all field
     * initializers finish before the constructor body.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.e(TAG, "onDismiss: ");
            handler.removeCallbacksAndMessages(null);
        }
    };

    public CustomPopupWindow(Context context) {
        super(context);
        Log.e(TAG, "CustomPopupWindow: ");
        // The parameter is used here, not the field, because the context field is not assigned
        // until the next line.
        initPopupWindow(context);
        this.context = context;
    }

    private Handler handler = new Handler();

    /**
     * 初始化PopupWindow
     *
     * @param context
     */
    private void initPopupWindow(Context context) {
        Log.e(TAG, "initPopupWindow: ");
        // Cancelling any earlier inner dialog means a rebuild never leaves an old one on screen.
        if (customDialog != null) {
            customDialog.cancel();
        }
        customDialog = null;
        customDialog = new Dialog(context, R.style.NoDialogTitlAndTransparent);
        customDialog.setCancelable(true);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setContentView(R.layout.atom2_popupwindow_custom);
        hintText = customDialog.findViewById(R.id.hint_connect);
        customDialogView = customDialog.findViewById(R.id.custompopupwindowview);
        // A tap anywhere on the root view closes the hint before the timer does.
        customDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customDialog != null && customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        });
    }

    /**
     * 显示
     *
     * @param hintString
     * @param rotation
     */
    public void showPopupWindow(String hintString, int rotation) {
        Log.e(TAG, "showPopupWindow: hintString =" + hintString);
        if (hintString == null) {
            return;
        }
        // customDialog is null only after a failed show below, so the next call rebuilds it here.
        if (customDialog == null) {
            initPopupWindow(context);
        }
        hintText.setText(hintString);
        degressPopupWindow(rotation);
        UtilsTool.dialogSetHideBottomUIMenu(customDialog);
        try {
            // The context must be an Activity. Otherwise the cast throws, and the catch cancels
            // and drops the dialog so the next call builds a fresh one.
            if (!((Activity) context).isFinishing()) {
                customDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (customDialog != null) {
                customDialog.cancel();
                customDialog = null;
            }
        }
        if (customDialog != null) {
            customDialog.setOnDismissListener(dismissListener);
        }

        // Removing earlier callbacks restarts the countdown. A second call made 1500 ms after the
        // first keeps the hint up a full 2000 ms from the second call.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (customDialog != null && customDialog.isShowing()) {
                    try {
                        customDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "showPopupWindow: dismiss e=" + e);

                    }

                }
            }
        }, 2000);
    }

    /**
     * 这里是提示框的 角度
     *
     * @param rotation
     */
    public void degressPopupWindow(int rotation) {
        Log.e(TAG, "degressPopupWindow: ");
        AnimatorSet set = new AnimatorSet();
        // With zero duration the rotation applies at once, so a rotation argument of 90 leaves the
        // view turned to -90 degrees.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(customDialogView, "rotation", 0, -rotation);
        set.playTogether(animator1);
        set.setDuration(0).start();
    }
}
