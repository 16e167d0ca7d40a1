/*
 * Base for LinearLayout widgets that inflate one content layout under themselves while being
 * constructed and then react to a stored rotation angle. Each constructor saves the context and
 * runs createView. createView inflates the resource named by setContentResID and then calls
 * onCreateView. onLayout passes currentDegress to derecitonChange whenever the bounds change.
 */
package com.jason.atom2.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public abstract class AbsLinearView extends LinearLayout {
    public Context context;
    public String TAG = "mylayout";
    public View absView = null;
    public LayoutInflater inflater = null;

    /**
     * Angle handed to derecitonChange on layout; subclasses keep it updated there.
     */
    protected int currentDegress = 0;

    public AbsLinearView(Context context) {
        super(context);
        this.context = context;
        createView();
    }

    public AbsLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    public AbsLinearView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        createView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            derecitonChange(currentDegress);
        }
    }

    /**
     * Runs inside the superclass constructor, so any subclass field with an initializer is
     * assigned after onCreateView returns and would overwrite what it set.
     */
    private void createView() {
        inflater = LayoutInflater.from(context);
        if (absView == null) {
            absView = inflate(context, setContentResID(), this);
        }
        onCreateView();
    }

    public abstract int setContentResID();

    public abstract void onCreateView();

    public abstract void derecitonChange(int currentDegress);

    /**
     * Falls back to multiplying by 3 when no context is set, so 20 becomes 60.
     */
    public float dp2px(float value) {
        if (context == null) {
            return value * 3;
        } else {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
        }
    }

}
