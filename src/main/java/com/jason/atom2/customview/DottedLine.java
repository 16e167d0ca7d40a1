/*
 * Draws one horizontal dashed line, 3 px thick with 10 px dashes and 5 px gaps, across the full
 * width at the vertical middle of the view.
 */
package com.jason.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jason.atom2.R;

public class DottedLine extends View {

    private Paint mPaint;
    private int centerY;
    public DottedLine(Context context) {
        super(context);
        init();
    }

    public DottedLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public DottedLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.C_B1B1B1));
        mPaint.setStrokeWidth(3);
        mPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        centerY = getHeight()/2;
        // Forces a software layer on every draw, so the DashPathEffect is applied by the software
        // renderer.
        setLayerType(LAYER_TYPE_SOFTWARE,null);
        canvas.drawLine(0.f,centerY,getWidth(),centerY,mPaint);

    }
}
