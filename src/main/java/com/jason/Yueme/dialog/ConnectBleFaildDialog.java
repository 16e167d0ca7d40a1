/*
 * Shows a notice that the device is not connected, which slides in from the bottom and closes only
 * through its exit button. The constructor builds and shows the dialog at once, so creating an
 * instance is enough to display it.
 */
package com.jason.Yueme.dialog;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.jason.Yueme.R;
import com.jason.common.base.FullScreenBaseDialog;

/**
 *
 * 蓝牙未连接dialog
 */
public class ConnectBleFaildDialog extends FullScreenBaseDialog implements View.OnClickListener {
    private View animationView;


    private ImageView exit;

    @Override
    public void handleMessage(Message msg) {

    }

    public ConnectBleFaildDialog(Context context) {
        super(context, R.style.NoDialogTitlAndTransparent);
        myHandler = new DialogHandler(this);

        exit = rootView.findViewById(R.id.exit);
        animationView = rootView.findViewById(R.id.animationView);
        // Touches outside and the back key are both disabled, which leaves the exit button as the
        // only way to dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        exit.setOnClickListener(this);
        getWindow().setWindowAnimations(R.style.BottomInOutAnimation);   //设置动画
        show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit:
                dismiss();
                break;
        }

    }

    @Override
    public int getLayoutID() {
        return R.layout.connect_ble_faild_layout;
    }
}
