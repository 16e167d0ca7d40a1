package com.jason.common.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TextView for dialog messages: text that fits on one line is centred, text that wraps is aligned
 * to the start so that the lines of a longer description stay readable. The vertical gravity set
 * in the layout is kept.
 */
public class CenterTextView extends TextView {
    private static final String TAG = "CenterTextView";

    public CenterTextView(Context context) {
        super(context);
    }

    public CenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        int horizontal = layout.getLineCount() > 1 ? Gravity.START : Gravity.CENTER_HORIZONTAL;
        int gravity = horizontal | (getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        if (gravity != getGravity()) {
            // Rebuilds the text layout with the new alignment; the line count does not change.
            setGravity(gravity);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
