/*
 * Exposure controls with an auto/manual switch. In auto mode, three text views show values pushed
 * in through setAutoParameter. In manual mode, three StringScrollPicker wheels for ISO, shutter
 * and EV replace them. initView binds the views, wires the click handler and a selection listener
 * per wheel, fills the wheels from DataLoadsUtils, sets them to the positions stored in the shared
 * Atom2Account singleton, and then switches to auto mode. Wheel selections write positions and
 * auto flags back to that singleton and pass the chosen string to the OnTopControlLayoutListener.
 * topControlChildView changes the background and icon rotation for 0, 90 or 270 degrees, and
 * onLayout sizes the background area from the last stored angle.
 */
package com.jason.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jason.atom2.R;
import com.jason.atom2.customview.scrollerview.ScrollPickerView;
import com.jason.atom2.customview.scrollerview.StringScrollPicker;
import com.jason.atom2.myinterface.OnTopControlLayoutListener;
import com.jason.atom2.utils.DataLoadsUtils;
import com.jason.common.model.atom2.Atom2Account;

import java.util.ArrayList;
import java.util.List;

// 调整参数
public class TopControlParameterLayout extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "ParameterLayout";

    /**
     * onLayout treats every value other than 90 or 270 as upright, so the starting value 1 gives
     * the 190dp-high background.
     */
    int currentdegrees = 1;
    /**
     * 手动模式  自动模式
     */
    private ImageView iv_top_control_layout_parameter_mf;
    private ImageView iv_top_control_layout_parameter_af;

    private LinearLayout iv_top_control_layout_parameter_mf_linear;
    private LinearLayout iv_top_control_layout_parameter_af_linear;

    /**
     * iso  快门  ev值
     */
    private StringScrollPicker ssp_top_control_layout_parameter_iso;
    private StringScrollPicker ssp_top_control_layout_parameter_shutter;
    private StringScrollPicker ssp_top_control_layout_parameter_ev;

    private TextView shutter;
    private TextView ev;
    private TextView iso;
    private List<String> isoList;
    private List<String> shutterList;
    private List<String> evList;
    private RelativeLayout rl_top_control_layout_parameter_bg;
    private RelativeLayout rl_top_control_layout_parameter_bg1;
    private View viewgone;

    private LinearLayout l_top_control_layout_parameter_bg;

    //显示值
    private TextView tv_top_control_layout_parameter_iso;
    private TextView tv_top_control_layout_parameter_shutter;
    private TextView tv_top_control_layout_parameter_ev;

    private RelativeLayout rl_top_control_layout_parameter_topbg;

    private OnTopControlLayoutListener mOnParameterListener;
    /**
     * Kept for dp2px, which needs the display metrics.
     */
    private Context context;

    public TopControlParameterLayout(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public TopControlParameterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    public TopControlParameterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(context);
    }

    @Override
    public void onClick(View v) {
        // The icon and its surrounding LinearLayout both select the same mode, so either one works
        // as the tap area.
        if (v.getId() == R.id.iv_top_control_layout_parameter_mf || v.getId() == R.id.iv_top_control_layout_parameter_mf_linear) {
            //手动模式
            selectModel(false);
        } else if (v.getId() == R.id.iv_top_control_layout_parameter_af || v.getId() == R.id.iv_top_control_layout_parameter_af_linear) {
            //自动模式
            selectModel(true);
        } else if (v.getId() == R.id.viewgone) {
            // topControlChildView makes viewgone visible only at 90 or 270 degrees.
            // callControlTopView is called without a null check, so setListenerControlTopView must
            // be called before such a tap can arrive.
            if (viewgone.getVisibility() == VISIBLE) {
                callControlTopView.callControlTopViewMethod();
            }

        } else if (v.getId() == R.id.rl_top_control_layout_parameter_topbg) {

        }
    }

    private void initView(Context context) {
        inflate(context, R.layout.atom2_top_control_layout_parameter, this);
        shutter = (TextView) findViewById(R.id.shutter);
        ev = (TextView) findViewById(R.id.ev);
        iso = (TextView) findViewById(R.id.iso);
        viewgone = findViewById(R.id.viewgone);


        iv_top_control_layout_parameter_mf_linear = (LinearLayout) findViewById(R.id.iv_top_control_layout_parameter_mf_linear);
        iv_top_control_layout_parameter_af_linear = (LinearLayout) findViewById(R.id.iv_top_control_layout_parameter_af_linear);
        l_top_control_layout_parameter_bg = (LinearLayout) findViewById(R.id.l_top_control_layout_parameter_bg);

        rl_top_control_layout_parameter_bg1 = (RelativeLayout) findViewById(R.id.rl_top_control_layout_parameter_bg1);
        rl_top_control_layout_parameter_topbg = (RelativeLayout) findViewById(R.id.rl_top_control_layout_parameter_topbg);
        rl_top_control_layout_parameter_bg = (RelativeLayout) findViewById(R.id.rl_top_control_layout_parameter_bg);
        iv_top_control_layout_parameter_af = (ImageView) findViewById(R.id.iv_top_control_layout_parameter_af);
        iv_top_control_layout_parameter_mf = (ImageView) findViewById(R.id.iv_top_control_layout_parameter_mf);
        ssp_top_control_layout_parameter_iso = (StringScrollPicker) findViewById(R.id.ssp_top_control_layout_parameter_iso);
        ssp_top_control_layout_parameter_shutter = (StringScrollPicker) findViewById(R.id.ssp_top_control_layout_parameter_shutter);
        ssp_top_control_layout_parameter_ev = (StringScrollPicker) findViewById(R.id.ssp_top_control_layout_parameter_ev);
        tv_top_control_layout_parameter_iso = (TextView) findViewById(R.id.tv_top_control_layout_parameter_iso);
        tv_top_control_layout_parameter_shutter = (TextView) findViewById(R.id.tv_top_control_layout_parameter_shutter);
        tv_top_control_layout_parameter_ev = (TextView) findViewById(R.id.tv_top_control_layout_parameter_ev);

        rl_top_control_layout_parameter_bg.setOnClickListener(this);
        iv_top_control_layout_parameter_af.setOnClickListener(this);
        iv_top_control_layout_parameter_af_linear.setOnClickListener(this);
        iv_top_control_layout_parameter_mf_linear.setOnClickListener(this);
        iv_top_control_layout_parameter_mf.setOnClickListener(this);
        rl_top_control_layout_parameter_topbg.setOnClickListener(this);
        viewgone.setOnClickListener(this);

        // Each listener receives its wheel's id, which lets the single MySelectedListener class
        // tell the three wheels apart in onSelected.
        ssp_top_control_layout_parameter_shutter.setOnSelectedListener(new MySelectedListener(R.id.ssp_top_control_layout_parameter_shutter));
        ssp_top_control_layout_parameter_ev.setOnSelectedListener(new MySelectedListener(R.id.ssp_top_control_layout_parameter_ev));
        ssp_top_control_layout_parameter_iso.setOnSelectedListener(new MySelectedListener(R.id.ssp_top_control_layout_parameter_iso));
        // initData must run before selectModel, because the manual branch reads the three lists.
        // At this point mOnParameterListener is still null, so selectModel(true) fires no
        // callbacks during construction.
        initData();
        selectModel(true);
    }

    /**
     * 初始化控件数据
     */
    private void initData() {
        // The entries are copied into new ArrayLists owned by this layout, and later code indexes
        // these lists.
        isoList = new ArrayList<>();
        isoList.addAll(DataLoadsUtils.getInstance().getISOList());
        shutterList = new ArrayList<>();
        shutterList.addAll(DataLoadsUtils.getInstance().getShutterList(getContext()));
        evList = new ArrayList<>();
        evList.addAll(DataLoadsUtils.getInstance().getEVList());

        ssp_top_control_layout_parameter_iso.setData(isoList);
        ssp_top_control_layout_parameter_shutter.setData(shutterList);
        ssp_top_control_layout_parameter_ev.setData(evList);
        // The positions come from the shared account, so the wheels reopen at the last saved
        // selection.
        ssp_top_control_layout_parameter_iso.setSelectedPositionNoInformLisenter(Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition);
        ssp_top_control_layout_parameter_shutter.setSelectedPositionNoInformLisenter(Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition);
        ssp_top_control_layout_parameter_ev.setSelectedPositionNoInformLisenter(Atom2Account.getInstance().userInfo.shootingModelParameter.evPosition);
    }

    /**
     * 配置自动模式和手动模式下的显示内容
     *
     * @param isModelAF 是否是自动模式
     */
    private void selectModel(boolean isModelAF) {
        // The auto branch hides the wheels, shows the read-only text views, and reports the fixed
        // strings "AUTO", "0.0" and "0" instead of any saved wheel value.
        if (isModelAF) {
            iv_top_control_layout_parameter_af_linear.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            iv_top_control_layout_parameter_af.setImageResource(R.mipmap.nav_icon_parameter_click_black);

            iv_top_control_layout_parameter_mf_linear.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
            iv_top_control_layout_parameter_mf.setImageResource(R.drawable.top_control_layout_parameter_mf);

            ssp_top_control_layout_parameter_iso.setVisibility(GONE);
            ssp_top_control_layout_parameter_shutter.setVisibility(GONE);
            ssp_top_control_layout_parameter_ev.setVisibility(GONE);

            tv_top_control_layout_parameter_iso.setVisibility(VISIBLE);
            tv_top_control_layout_parameter_shutter.setVisibility(VISIBLE);
            tv_top_control_layout_parameter_ev.setVisibility(VISIBLE);

            if (mOnParameterListener != null) {
                mOnParameterListener.onParameterShutter("AUTO");
                mOnParameterListener.onParameterEV("0.0");
                mOnParameterListener.onParameterISO("0");
            }
        } else {
            iv_top_control_layout_parameter_mf_linear.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            iv_top_control_layout_parameter_mf.setImageResource(R.mipmap.icon_m_black);

            iv_top_control_layout_parameter_af_linear.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
            iv_top_control_layout_parameter_af.setImageResource(R.drawable.top_control_layout_parameter_af);


            ssp_top_control_layout_parameter_iso.setVisibility(VISIBLE);
            ssp_top_control_layout_parameter_shutter.setVisibility(VISIBLE);
            ssp_top_control_layout_parameter_ev.setVisibility(VISIBLE);

            tv_top_control_layout_parameter_iso.setVisibility(GONE);
            tv_top_control_layout_parameter_shutter.setVisibility(GONE);
            tv_top_control_layout_parameter_ev.setVisibility(GONE);

            // The manual branch reports the entries at the saved positions; for example, a
            // shutterPosition of 3 sends shutterList.get(3). A stored position outside a list's
            // range makes get throw IndexOutOfBoundsException.
            if (mOnParameterListener != null) {
                String shutter = shutterList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition);
                mOnParameterListener.onParameterShutter(shutter);
                String ev = evList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.evPosition);
                mOnParameterListener.onParameterEV(ev);
                String iso = isoList.get(Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition);
                mOnParameterListener.onParameterISO(iso);
            }
        }
        // In both branches the mode callback comes after the three value callbacks.
        if (mOnParameterListener != null) {
            mOnParameterListener.onParameterModel(isModelAF);
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The background is first set to a square of its current width; at 90 degrees with a 600px
        // width, that gives 600×600. For any other stored angle, that size is replaced by full
        // width and 190dp height.
        temp1 = rl_top_control_layout_parameter_bg.getWidth();
        temp2 = rl_top_control_layout_parameter_bg.getHeight();
        rl_top_control_layout_parameter_bg.setLayoutParams(new RelativeLayout.LayoutParams(temp1, temp1));
        if (!(currentdegrees == 270 || currentdegrees == 90)) {
            rl_top_control_layout_parameter_bg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) dp2px(190)));
        }
    }

    /**
     * dp转换为px
     */
    public float dp2px(float dp) {
        // For example, 190dp becomes 570 here.
        if (context == null)
            return dp * 3;//无上下文时按3倍密度估算
        // applyDimension multiplies by the screen density; at density 2.0, 190dp gives 380px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Only the auto-mode text views change; the wheels and the stored account positions are left
     * as they are.
     */
    public void setAutoParameter(String iosValue, String shutterValue, String evValue) {
        tv_top_control_layout_parameter_iso.setText(iosValue);
        tv_top_control_layout_parameter_shutter.setText(shutterValue);
        tv_top_control_layout_parameter_ev.setText(evValue);
    }

    /**
     * 按旋转角度调整背景并旋转按钮图标
     *
     * @param currentdegrees 旋转角度（0、90、270）
     */
    public void topControlChildView(int currentdegrees) {
        // At 90 and 270 degrees viewgone becomes visible, so its tap can reach callControlTopView.
        // At 0 it is invisible. Other values change only the rotation.
        if (currentdegrees == 270) {
            viewgone.setVisibility(VISIBLE);
            this.currentdegrees = currentdegrees;
            l_top_control_layout_parameter_bg.setBackgroundResource(R.drawable.top_control_layout_rightbottom_bg);
        } else if (currentdegrees == 0) {
            viewgone.setVisibility(INVISIBLE);
            this.currentdegrees = currentdegrees;
            l_top_control_layout_parameter_bg.setBackgroundResource(R.drawable.top_control_layout_bottom_bg);
        } else if (currentdegrees == 90) {
            viewgone.setVisibility(VISIBLE);
            this.currentdegrees = currentdegrees;
            l_top_control_layout_parameter_bg.setBackgroundResource(R.drawable.top_control_layout_leftbottom_bg);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // Only the AF and MF icons are turned; the wheels and text views keep their orientation.
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_parameter_af, "rotation", -currentdegrees));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_parameter_mf, "rotation", -currentdegrees));
        animatorSet.setDuration(0);
        animatorSet.start();

    }

    /**
     * These hold the width and height of the background view measured in the last onLayout pass.
     */
    int temp1;
    int temp2;

    /**
     * Implemented by the owner and called when the visible viewgone is tapped.
     */
    public interface CallControlTopView {
        public void callControlTopViewMethod();
    }

    public CallControlTopView callControlTopView;

    public void setListenerControlTopView(CallControlTopView callControlTopView) {
        this.callControlTopView = callControlTopView;
    }

    /**
     * 拨轮滑动的选中事件
     */
    private class MySelectedListener implements ScrollPickerView.OnSelectedListener {

        /**
         * The id of the wheel this listener was attached to, matched against the three wheel ids
         * in onSelected.
         */
        private int viewId;

        public MySelectedListener(int viewId) {
            this.viewId = viewId;
        }

        @Override
        public void onSelected(ScrollPickerView view, int position) {
            // temp stays empty when the id matches no wheel or the position is out of range, such
            // as -1 or a position equal to the list size. In that case nothing is stored or
            // reported, and the log shows an empty value.
            String temp = "";
            if (viewId == R.id.ssp_top_control_layout_parameter_iso && position >= 0 && position < isoList.size()) {
                //iso
                Atom2Account.getInstance().userInfo.shootingModelParameter.isoPosition = position;
                // For ISO, and for shutter below, position 0 sets the auto flag and every other
                // position clears it.
                if (position == 0) {
                    Atom2Account.getInstance().userInfo.shootingModelParameter.isoAuto = true;
                } else {
                    Atom2Account.getInstance().userInfo.shootingModelParameter.isoAuto = false;
                }
                temp = isoList.get(position);
                if (mOnParameterListener != null) {
                    mOnParameterListener.onParameterISO(temp);
                }
            } else if (viewId == R.id.ssp_top_control_layout_parameter_shutter && position >= 0 && position < shutterList.size()) {
                //快门
                Atom2Account.getInstance().userInfo.shootingModelParameter.shutterPosition = position;
                if (position == 0) {
                    Atom2Account.getInstance().userInfo.shootingModelParameter.shutterAuto = true;
                } else {
                    Atom2Account.getInstance().userInfo.shootingModelParameter.shutterAuto = false;
                }
                temp = shutterList.get(position);
                if (mOnParameterListener != null) {
                    mOnParameterListener.onParameterShutter(temp);
                }
            } else if (viewId == R.id.ssp_top_control_layout_parameter_ev && position >= 0 && position < evList.size()) {
                //ev
                Atom2Account.getInstance().userInfo.shootingModelParameter.evPosition = position;
                // For EV, the auto flag depends on whether the entry's text equals "0.0", not on
                // its position.
                if ("0.0".equals(evList.get(position))) {
                    Atom2Account.getInstance().userInfo.shootingModelParameter.evAuto = true;
                } else {
                    Atom2Account.getInstance().userInfo.shootingModelParameter.evAuto = false;
                }
                temp = evList.get(position);
                if (mOnParameterListener != null) {
                    mOnParameterListener.onParameterEV(temp);
                }
            }
            Log.d(TAG, "onSelected: " + temp);
        }
    }

    /**
     * Because this can only be set after construction, the listener first hears from this layout
     * on the next mode switch or wheel selection.
     */
    public void setOnParameterListener(OnTopControlLayoutListener mOnParameterListener) {
        this.mOnParameterListener = mOnParameterListener;
    }

}
