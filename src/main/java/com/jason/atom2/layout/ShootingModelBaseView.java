/*
 * Abstract base for shooting-mode parameter panels. Each constructor stores the context and calls
 * createView, which inflates the subclass's layout resource into this view, runs the subclass's
 * onCreateView hook and then sets initViewComplete. Subclasses supply the layout id, the view
 * setup, the data loading and the rotation handler. onLayout replays the stored angle through
 * derecitonChange whenever the bounds change. Because the hooks run from this constructor,
 * subclass overrides execute before the subclass's own field initializers.
 */
package com.jason.atom2.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

abstract public class ShootingModelBaseView extends LinearLayout {
    public String TAG = "mylayout";
    public Context context;
    public View absView = null;
    public LayoutInflater inflater = null;
    /**
     * Angle handed to derecitonChange on each changed layout; it starts at 0 and nothing in this
     * class changes it.
     */
    protected int currentDegress = 0;
    protected ShootingModelParameterChangeLisener shootingModelParameterChangeLisener;
    /**
     * Becomes true only after onCreateView has returned.
     */
    protected boolean initViewComplete;

    public interface ShootingModelParameterChangeLisener{
        public void showParameter1(String value);
        public void showParameter2(String value);
        public void showParameter3(String value);
        public void showParameter4(String value);
    }

    public ShootingModelBaseView(Context context) {
        super(context);
        this.context = context;
        createView();
    }

    public ShootingModelBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    public ShootingModelBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        createView();
    }

    abstract public void onCreateView();

    abstract public int setContentResID();

    abstract public void loadCameraParameterData(boolean showhint);

    abstract public void derecitonChange(int degress);

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only on a changed layout, so the rotation hook reruns after a resize or move rather
        // than on every pass.
        if(changed){
            derecitonChange(currentDegress);
        }
    }


    private void createView() {
        inflater = LayoutInflater.from(context);
        // The guard keeps the layout from being inflated a second time into this view once absView
        // is set.
        if (absView == null) {
            absView = inflate(context, setContentResID(), this);
        }

        onCreateView();
        initViewComplete = true;
    }

    public void setClickShootingModelLisener(ShootingModelParameterChangeLisener lisener){
        shootingModelParameterChangeLisener = lisener;
    }


    public float dp2px(float dp) {
        // Without a context a fixed density of 3 is assumed, e.g. 10 dp gives 30 px; otherwise the
        // display's density is used.
        if (context == null) {
            return 3f * dp;
        } else {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }
    }
}
