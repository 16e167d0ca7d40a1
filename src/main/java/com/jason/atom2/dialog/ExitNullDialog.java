package com.jason.atom2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.jason.atom2.R;

/**
 * Told when the gimbal's record key is pressed on a screen that cannot shoot: the user is sent
 * back. It shows itself; closing it calls the listener's dissmiss().
 */
public class ExitNullDialog extends RotateBaseDialog {

    public interface ExitNullDialogLisener {
        void dissmiss();
    }

    public ExitNullDialog(Context context, final ExitNullDialogLisener lisener) {
        super(context, R.layout.atom2_exit_null_dialog_layout, 0);
        view.findViewById(R.id.tv_exit_null_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (lisener != null) {
                    lisener.dissmiss();
                }
            }
        });
        show();
    }
}
