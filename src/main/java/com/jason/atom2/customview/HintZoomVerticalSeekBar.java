/*
 * Display-only vertical slider that draws a fixed value of 4.7 on a 1..10 scale, labelled with
 * "X". It uses the same layout as the other vertical bars: a grey track, a white fill up to the
 * thumb, eleven evenly spaced dots and a ringed thumb. There is no touch handling or setter, so
 * the picture never changes.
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

public class HintZoomVerticalSeekBar extends View {
    private static final String TAG = "ZoomSeekBar";

    private float maxProgress = 10;
    private float minProgress = 1;
    /**
     * The range starts at 1, not 0, so the thumb position uses (value - 1) / 9 as its fraction of
     * the track.
     */
    private float currentProgress = 4.7f;
    private Paint mPaint;
    private TextPaint mTextPaint;

    public HintZoomVerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public HintZoomVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HintZoomVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public HintZoomVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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

        float strokeWidth = getWidth() * 4 / 50;
        // With H = 555 and W = 50, the fraction is 3.7 / 9 ≈ 0.411, so the thumb centre is about
        // 530 - 207.6 = 322.4.
        float presentY = (getHeight() + getWidth() / 2 - getWidth()) - ((currentProgress - minProgress) / (maxProgress - minProgress)) * (getHeight() - getWidth());
        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);
        mPaint.setColor(Color.WHITE);
        // Starting W/2 above the thumb centre makes the white fill's rounded top wrap around the
        // thumb.
        canvas.drawRoundRect(0, presentY - getWidth() / 2, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);
        float dotRadius = getWidth() * 3 / 50;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));

        //绘制10段
        for (int i = 0; i < 11; i++) {
            // The dots sit at W/2 + i * (H - W) / 10, spanning the same path the thumb travels.
            canvas.drawCircle(getWidth() / 2, getWidth() / 2 + (getHeight() - getWidth()) / 10f * i, dotRadius, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(strokeWidth);
        // The red ring's stroke straddles the radius W/2 - stroke, and the next white disc fills
        // inside its inner edge.
        canvas.drawCircle(getWidth() / 2, presentY, getWidth() / 2 - strokeWidth, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth() / 2, presentY, (getWidth() / 2 - strokeWidth - strokeWidth / 2), mPaint);

        // Produces "X4.7" for the fixed value.
        String text = "X" + new DecimalFormat("##0.0").format(currentProgress);
        StaticLayout layout = new StaticLayout(text, 0, text.length(), mTextPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, null, 0);
        float textWidth = layout.getWidth();
        int textHeight = layout.getHeight();
        float x = (getWidth() - textWidth) / 2;
        // Moves the text up by half the layout height so it is centred on the thumb.
        float y = (presentY - (textHeight / 2));
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }
}
