/*
 * Display-only copy of the vertical slider's drawing, with no touch handling or setters. The
 * track, fill, tick dots, ringed thumb and "F" label are drawn exactly as the interactive version
 * draws them, from fixed range and value fields.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

public class HintFoucingVerticalSeekBar extends View {

    private float maxProgress = 10;
    private float minProgress = 0;
    /**
     * Nothing in this class changes the value, so the thumb always sits at 4 within 0..10.
     */
    private float currentProgress = 4;
    private Paint mPaint;
    private TextPaint mTextPaint;

    public HintFoucingVerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public HintFoucingVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HintFoucingVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public HintFoucingVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.parseColor("#F6544D"));
        mTextPaint.setTextSize(40);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float presentY;
        // With H = 555 and W = 50, the value 4 puts the thumb centre at 530 - 0.4 * 505 = 328, and
        // the thumb runs between W/2 and H - W/2.
        presentY = (getHeight() + getWidth() / 2 - getWidth()) - ((currentProgress - minProgress) / (maxProgress - minProgress)) * (getHeight() - getWidth());
        float strokeWidth = getWidth() * 4 / 50;
        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);

        mPaint.setColor(Color.WHITE);
        // The white fill begins W/2 above the thumb centre, so its rounded top wraps the thumb.
        canvas.drawRoundRect(0, presentY - getWidth() / 2, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);

        float dotRadius = getWidth() * 3 / 50;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));
        //绘制10段
        for (int i = 0; i < 11; i++) {
            // Eleven dots sit at steps of (H - W) / 10, matching the thumb's end positions.
            canvas.drawCircle(getWidth() / 2, getWidth() / 2 + (getHeight() - getWidth()) / 10f * i, dotRadius, mPaint);
        }


        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(strokeWidth);
        // The ring's stroke is centred on its radius, and the smaller white disc fills the space
        // inside it.
        canvas.drawCircle(getWidth() / 2, presentY, getWidth() / 2 - strokeWidth, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth() / 2, presentY, (getWidth() / 2 - strokeWidth - strokeWidth / 2), mPaint);

        // Shows "F4.0" for the fixed value.
        String text = "F" + new DecimalFormat("##0.0").format(currentProgress);
        StaticLayout layout = new StaticLayout(text, 0, text.length(), mTextPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, null, 0);
        float textWidth = layout.getWidth();
        int textHeight = layout.getHeight();
        float x = (getWidth() - textWidth) / 2;
        // The layout height is halved with integer division, and the result centres the text on
        // the thumb.
        float y = (presentY - (textHeight / 2));
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

}
