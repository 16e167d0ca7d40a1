/*
 * Draws each picker item as centred text whose colour and opacity depend on its distance from the
 * centre. The one Paint is shared by every draw, so each call sets its colour and alpha again
 * before drawing.
 */
package com.jason.common.view.scrollerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.jason.common.bean.PickerItem;

/**
 * The shooting-mode picker: the centred item in full colour, the others fading with distance.
 */
public class ShadeScrollPicker extends ScrollPickerView<PickerItem> {
    private static final String TAG = "ShadeScrollPicker";
    private static final int SELECTED_COLOR = Color.rgb(0xFF, 0xC1, 0x07);
    private static final int NORMAL_COLOR = Color.WHITE;

    /**
     * Text is centred on centerX by the CENTER alignment set in the constructor, and the size is
     * 14 sp converted to pixels.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShadeScrollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    protected void drawItem(Canvas canvas, PickerItem item, float centerX, float centerY, float distance) {
        float d = Math.min(1f, Math.abs(distance));
        // An item whose distance is under 0.5 gets the selected colour. setColor also resets the
        // alpha, so setAlpha must run after it.
        paint.setColor(d < 0.5f ? SELECTED_COLOR : NORMAL_COLOR);
        // Opacity falls linearly and stops falling at distance 2. Distance 0 gives 255, distance 1
        // gives (int) 178.5 = 178, and any distance of 2 or more gives 102.
        paint.setAlpha((int) (255 * (1f - 0.6f * Math.min(1f, Math.abs(distance) / 2f))));
        // Ascent is negative, so subtracting the average of descent and ascent moves the baseline
        // down until the glyphs sit centred on centerY.
        float baseline = centerY - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(String.valueOf(item), centerX, baseline, paint);
    }
}
