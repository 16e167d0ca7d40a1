/*
 * Resizes the activity's first content child to the window's visible height whenever a global
 * layout changes that height, so a full-screen window keeps its content above the soft keyboard.
 * The static entry point builds an instance that lives only through the layout listener it
 * registers. The listener compares each new visible height with the last one stored and touches
 * the layout params only when the height has changed.
 */
package com.jason.atom2.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Full-screen activities do not shrink for the soft keyboard (Android issue 5497): this resizes
 * the content to the visible area whenever it changes.
 */
public class AndroidBug5497Workaround {

    private final View mChildOfContent;
    private final FrameLayout.LayoutParams frameLayoutParams;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content == null ? null : content.getChildAt(0);
        frameLayoutParams = mChildOfContent != null && mChildOfContent.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams() : null;
        // With no content child, or a child without FrameLayout params, no listener is registered,
        // so the resize method never runs on null fields.
        if (frameLayoutParams == null) return;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // usableHeightPrevious starts at 0, so the first layout always passes the check below and
        // sets a height.
        int usableHeightNow = r.bottom - r.top;
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A gap over a quarter of the root height counts as a keyboard. For example, a root of
            // 2000 and a visible height of 1200 give a gap of 800, which is above 500, so the
            // height becomes 1200. A small gap, such as a 100 px bar, restores MATCH_PARENT.
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // keyboard shown
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                frameLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            mChildOfContent.requestLayout();
            // The height is stored only after it has been applied, so later layouts with the same
            // visible height do nothing.
            usableHeightPrevious = usableHeightNow;
        }
    }
}
