/*
 * Outlines the text by drawing the text layout once with a stroke paint, then letting TextView
 * draw the filled text on top of it.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text gets an outline of frameColor, frameSize pixels wide. Subclasses read their
 * attributes in init, which every constructor calls.
 */
public abstract class AbsTextView extends TextView {
    protected int frameColor = Color.BLACK;
    protected int frameSize = 2;

    public AbsTextView(Context context) {
        super(context);
        init(null);
    }

    public AbsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AbsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Runs inside these constructors, before any subclass field initializers, so an initializer on
     * a field set here would overwrite it. attrs is null for the code-only constructor.
     */
    public abstract void init(AttributeSet attrs);

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null && frameSize > 0) {
            // The outline is drawn first, the normal text over it.
            TextPaint paint = getPaint();
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            float strokeWidth = paint.getStrokeWidth();
            // The stroke straddles each glyph edge and the fill drawn afterwards covers its inner
            // half, so about frameSize/2 pixels show outside the letters.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(frameSize);
            paint.setColor(frameColor);
            canvas.save();
            // Moves to where TextView places its layout, inside the padding and any compound
            // drawables, so the outline lines up with the fill.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            // Restores the shared paint before super.onDraw draws the normal text.
            paint.setStyle(style);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);
        }
        super.onDraw(canvas);
    }
}
