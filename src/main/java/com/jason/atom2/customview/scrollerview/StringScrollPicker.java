/*
 * Turns each item's distance from the centre into text size, colour and transparency, and draws
 * the text centred at that distance along the scroll direction. Sizes start at 16 and 12 scaled
 * pixels and, like the colours, can be replaced through the setters.
 */
package com.jason.atom2.customview.scrollerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.List;

/**
 * Text wheel: the middle item is drawn large and in the selected colour, the others smaller and
 * fading towards the edges.
 */
public class StringScrollPicker extends ScrollPickerView<String> {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor = Color.WHITE;
    private int normalColor = Color.GRAY;
    private float maxTextSize;
    private float minTextSize;

    public StringScrollPicker(Context context) {
        this(context, null);
    }

    public StringScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StringScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // scaledDensity makes the default sizes follow the user's font scale.
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        maxTextSize = 16 * density;
        minTextSize = 12 * density;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setColor(int selectedColor, int normalColor) {
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        invalidate();
    }

    /**
     * Both sizes are in pixels, as they go straight to the paint; note the order is min first.
     */
    public void setTextSize(float minTextSize, float maxTextSize) {
        this.minTextSize = minTextSize;
        this.maxTextSize = maxTextSize;
        invalidate();
    }

    @Override
    public void drawItem(Canvas canvas, List<String> data, int position, int relative, float moveLength) {
        String text = data.get(position);
        if (text == null) {
            return;
        }
        float itemSize = getItemSize();
        // 1 in the middle, 0 one item away and beyond.
        float nearness = Math.max(0f, 1f - Math.abs(moveLength) / itemSize);
        // Example with item size 100: an item 50 pixels from the centre has nearness 0.5, so it
        // gets the size halfway between min and max, and the normal colour since only nearness
        // above 0.5 uses the selected one.
        paint.setTextSize(minTextSize + (maxTextSize - minTextSize) * nearness);
        paint.setColor(nearness > 0.5f ? selectedColor : normalColor);
        float half = getVisibleItemCount() / 2f * itemSize;
        // Fades linearly up to the edge of the visible half, with a floor of 20%: with 5 visible
        // items of 100 pixels the half is 250, so an item 200 pixels away gets alpha 51.
        paint.setAlpha((int) (255 * Math.max(0.2f, 1f - Math.abs(moveLength) / Math.max(1f, half))));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so this shift puts the middle of the glyphs, not the baseline, on
        // the centre line.
        float baselineShift = -(metrics.ascent + metrics.descent) / 2f;
        float x;
        float y;
        if (isHorizontal()) {
            x = getWidth() / 2f + moveLength;
            y = getHeight() / 2f + baselineShift;
        } else {
            x = getWidth() / 2f;
            y = getHeight() / 2f + moveLength + baselineShift;
        }
        canvas.drawText(text, x, y, paint);
    }
}
