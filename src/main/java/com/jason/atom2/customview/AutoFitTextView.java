/*
 * Shrinks the text size of this TextView whenever its text is wider than the space left between
 * the left and right padding. The check runs after every draw. It measures the text with a copy of
 * the view's own paint and sets a new pixel size in proportion to the overflow.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {
    private Paint mTextPaint;
    private float mTextSize;

    public AutoFitTextView(Context context) {
        super(context);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Works only for non-null text and a positive view width. The paint is copied so that
     * measuring the bounds leaves the view's own paint untouched.
     */
    private void refitText(String text, int textWidth) {
        if (text != null && textWidth > 0){
            mTextPaint = new Paint();
            mTextPaint.set(this.getPaint());
            // 这里的 availableWidth 表示该 TextView 实际可以使用的宽度
            int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            Rect rect = new Rect();
            mTextPaint.getTextBounds(text, 0, text.length(), rect);
            // 宽度不够的话
            int drawTextWidth = rect.width();
            // When the text already fits, the current size is written back unchanged.
            mTextSize = getTextSize();
            // The size scales by the ratio of available width to drawn width, less one pixel. For
            // example, 200 px available, 250 px drawn and size 40 gives 200/250*40-1 = 31.
            if (drawTextWidth > availableWidth){
                // 计算出触发合适文字的大小
                mTextSize = availableWidth * 1f / drawTextWidth *1f * mTextSize -1f;
            }
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        refitText(this.getText().toString(), this.getWidth());
    }
}
