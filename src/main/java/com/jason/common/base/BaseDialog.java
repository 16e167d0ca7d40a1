/*
 * Dialog base that shows its window while it cannot take focus, hides the navigation bar, and then
 * makes the window focusable again. Exceptions from show and dismiss are swallowed. viewList and
 * currentDegress are held for subclasses, and derecitonChange is an empty hook for orientation
 * changes.
 */
package com.jason.common.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class BaseDialog extends Dialog {
    /**
     * Assigned at declaration and again in every constructor, so subclasses always start with a
     * new empty list.
     */
    protected List<View> viewList = new ArrayList<>();
    protected int currentDegress;

    public BaseDialog(Context context) {
        super(context);
        viewList = new ArrayList<>();
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        viewList = new ArrayList<>();
    }

    protected BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        viewList = new ArrayList<>();
    }

    @Override
    public void show() {
        // Keep this order: the window is marked non-focusable before super.show, the hide flags
        // are applied, and only then is focus allowed back by clearFocusNotAle.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        getWindow().setFlags(flags, flags);
        try {
            // Any exception from show is dropped, and the flag steps below still run.
            super.show();
        }catch (Exception e){}
        hideNavigationBar(getWindow());
        clearFocusNotAle(getWindow());
    }

    @Override
    public void dismiss() {
        try {
            // Dismissing a dialog whose window is no longer attached fails quietly here instead of
            // throwing to the caller.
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
    }

    /**
     * Empty by default; subclasses override it to react to an orientation value.
     */
    public void derecitonChange(int orientation) {

    }
}
