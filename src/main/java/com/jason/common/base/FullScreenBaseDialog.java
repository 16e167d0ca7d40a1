/*
 * Abstract full-screen dialog. It inflates the subclass layout in the constructor and stretches
 * that view over the whole window in onCreate. It shows with the same non-focusable sequence as
 * BaseDialog, reapplies immersive flags when the bars reappear, and swallows show and dismiss
 * exceptions. DialogHandler forwards messages to the subclass through a weak reference.
 */
package com.jason.common.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class FullScreenBaseDialog extends Dialog {
    protected Context mContext;
    public View rootView;
    /**
     * Not created here; subclasses assign it, and DialogHandler forwards messages only while it is
     * non-null.
     */
    public DialogHandler myHandler;
    protected int currentDegress;

    public FullScreenBaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        // getLayoutID runs inside the super constructor chain, before subclass field initializers,
        // so it must not depend on subclass instance fields.
        rootView = LayoutInflater.from(mContext).inflate(getLayoutID(), null);
        viewList = new ArrayList<>();
    }

    @Override
    public void show() {
        // The window stays non-focusable until the flags are applied, then clearFocusNotAle lets
        // it take focus again.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        getWindow().setFlags(flags, flags);
        try {
            super.show();
        } catch (Exception e) {
        }
        hideNavigationBar(getWindow());
        clearFocusNotAle(getWindow());
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {

        }
    }

    private void hideNavigationBar(final Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
        });
    }

    public float dp2px(float dpValue) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, displayMetrics);
    }

    private void clearFocusNotAle(Window window) {
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        window.clearFlags(flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but before setContentView, which is the point by which
        // window features must be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootView);
        // MATCH_PARENT in both directions makes the dialog window cover the screen instead of
        // wrapping its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }

    public abstract int getLayoutID();

    public abstract void handleMessage(Message msg);

    public void derecitonChange(int orientation) {
    }

    /**
     * Has no initializer at its declaration, so it is set only by the constructor.
     */
    protected List<View> viewList;

    /**
     * The weak reference keeps queued messages from holding the dialog in memory. Once the dialog
     * is collected, or its myHandler or mContext is null, messages are dropped.
     */
    public static class DialogHandler extends Handler {
        private WeakReference<FullScreenBaseDialog> weakReference;

        public DialogHandler(FullScreenBaseDialog dialog) {
            weakReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            FullScreenBaseDialog dialog = weakReference.get();
            if (dialog != null && dialog.myHandler != null && dialog.mContext != null) {
                dialog.handleMessage(msg);
            }
        }
    }

}
