/*
 * Overrides init to read only frameColor and frameSize from the AbsTextView styleable. When attrs
 * is null or an attribute is absent, each field keeps the value it already held. The TypedArray is
 * recycled once both values are read.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.jason.atom2.R;

public class ShadowTextView extends AbsTextView {
    public ShadowTextView(Context context) {
        super(context);
    }

    public ShadowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AbsTextView);
            frameColor = typedArray.getColor(R.styleable.AbsTextView_frameColor, frameColor);
            frameSize = typedArray.getDimensionPixelSize(R.styleable.AbsTextView_frameSize, frameSize);
            typedArray.recycle();
        }
    }
}
