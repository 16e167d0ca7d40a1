/*
 * Full-screen, non-cancellable dialog that shows a LoadingView animation and appears as soon as it
 * is constructed. The constructor inflates the layout and calls show(), which triggers onCreate to
 * install that view, then starts the animation. The dismiss listener stops the animation.
 */
package com.jason.atom2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jason.atom2.R;
import com.jason.atom2.customview.LoadingView;
import com.jason.common.base.BaseDialog;

public class DelectExecutingDialog extends BaseDialog {
    Context context;
    private View previewdialog;
    private LoadingView delecting;

    public DelectExecutingDialog(Context context, int layoutResID) {
        super(context, layoutResID);
        this.context = context;
        // Inflation has to come before show(), because show() runs onCreate, and onCreate sets
        // this view as the content.
        previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_delect_executingdialog, null);
        delecting = previewdialog.findViewById(R.id.delecting);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
        // The animation keeps running until the dialog is dismissed, when the listener below stops
        // it.
        delecting.start();
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                delecting.stop();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(previewdialog);
        // -1 is MATCH_PARENT for both width and height, so together with the fullscreen flag the
        // dialog covers the whole screen.
        this.getWindow().setLayout(-1, -1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
