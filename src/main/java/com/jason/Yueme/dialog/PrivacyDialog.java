/*
 * Shows the privacy notice as a panel that slides up 100 ms after the dialog appears and slides
 * down before it is dismissed. Exit and agree both go through dissmissDialog, and neither button
 * records or reports a choice, so either one only closes the dialog. Touches outside and the back
 * key are disabled.
 */
package com.jason.Yueme.dialog;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.jason.Yueme.R;
import com.jason.common.base.FullScreenBaseDialog;

/**
 *
 * 隐私政策dialog
 */
public class PrivacyDialog extends FullScreenBaseDialog implements View.OnClickListener {

    private View animationView;
    /**
     * 定义处理实例
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {

    }

    private TextView exit;
    private TextView agree;

    public PrivacyDialog(Context context) {
        super(context, R.style.NoDialogTitlAndTransparent);
        myHandler = new DialogHandler(this);

        exit = rootView.findViewById(R.id.exit);
        agree = rootView.findViewById(R.id.agree);
        animationView = rootView.findViewById(R.id.animationView);
        // Stays invisible until the delayed runnable, so the panel first appears by sliding in
        // rather than in place.
        animationView.setVisibility(View.INVISIBLE);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        exit.setOnClickListener(this);
        agree.setOnClickListener(this);
        show();
        // Runs on myHandler 100 ms after show() has already put the dialog on screen.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animationView.setVisibility(View.VISIBLE);
                // A repeat count of 0 plays the 150 ms slide once.
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_in);
                animation.setDuration(150);
                animation.setRepeatCount(0);
                animationView.startAnimation(animation);
            }
        }, 100);
    }


    private void dissmissDialog() {
        // dismiss() waits for onAnimationEnd, so the panel finishes its 150 ms slide-out before
        // the dialog closes. Setting it GONE first keeps it from being drawn again at its start
        // position.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_out);
        animation.setDuration(150);
        animation.setRepeatCount(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationView.setVisibility(View.GONE);
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationView.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        // Both buttons take the same path, so the dialog does not tell which one was pressed.
        switch (v.getId()) {
            case R.id.exit:
                dissmissDialog();
                break;
            case R.id.agree:
                dissmissDialog();
                break;
        }
    }

    @Override
    public int getLayoutID() {
        return R.layout.privacy_layout;
    }
}
