/*
 * Collapsible time-lapse settings panel: a header row shows the interval and two durations, and
 * tapping it opens a body with pickers for shooting interval and duration. In track mode the body
 * also offers a left, right or custom movement choice, with start and end pickers for custom.
 * Every choice is written straight into the shared Atom2Account singleton's
 * shootingModelParameter, and the panel reads its starting state back from there. The constructors
 * only inflate and bind views; initData(isTrack) must run afterwards to fill the pickers, hook
 * their listeners and select the stored positions. updateVideoDurationText turns the stored
 * interval and duration indices into the header text.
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
import com.jason.atom2.utils.DateUtils;
import com.jason.common.model.atom2.Atom2Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles header, background and track-option taps itself through onClick, with a single listener
 * registered on each of those views.
 */
public class DelayMiddleLayout extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "DelayMiddleLayout";
    private Context context;
    private LinearLayout ll_delay_middle_layout_bg;
    private LinearLayout ll_delay_middle_layout_top;
    private LinearLayout ll_delay_middle_layout_bottom;
    private LinearLayout ll_delay_middle_layout_track_parameter;
    private LinearLayout ll_delay_middle_layout_track;

    private TextView tv_delay_middle_layout_top_interval;
    private TextView tv_delay_middle_layout_top_duration_src;
    private TextView tv_delay_middle_layout_top_duration_dst;
    private ImageView iv_delay_middle_layout_top;

    private TextView tv_delay_middle_layout_track_from_left;
    private TextView tv_delay_middle_layout_track_from_right;
    private TextView tv_delay_middle_layout_track_from_custom;

    private StringScrollPicker ssp_delay_middle_layout_shooting_interval;
    private StringScrollPicker ssp_delay_middle_layout_shooting_duration;
    private StringScrollPicker ssp_delay_middle_layout_track_parameter_start;
    private StringScrollPicker ssp_delay_middle_layout_track_parameter_end;

    /**
     * Set by initData; it picks which duration field and duration list are used and whether the
     * track section is shown.
     */
    private boolean isTrack;


    /**
     * Picker contents, rebuilt on every initData call; the start and end angle pickers get
     * separate copies of the same source list.
     */
    private List<String> shootingIntervalList;
    private List<String> shootingDurationList;
    private List<String> angleStartList;
    private List<String> angleEndList;

    private OnTopControlLayoutListener mOnDelayMiddleListener;
    private RelativeLayout rl_delay_middle_layout_bg;
    private RelativeLayout rl_delay_middle_layout_track;

    public void setOnDelayMiddleListener(OnTopControlLayoutListener listener) {
        this.mOnDelayMiddleListener = listener;
    }

    public DelayMiddleLayout(Context context) {
        super(context);
        initView(context);
    }

    public DelayMiddleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DelayMiddleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Multiplies by 3 only while context is unset; initView assigns context first, so after
     * construction the display density is used.
     */
    public float dp2px(float value) {
        if (context == null) {
            return value * 3;
        } else {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
        }
    }

    // delayTrackModel: 0 = from left, 1 = from right, 2 = custom
    @Override
    public void onClick(View v) {
        // The set runs with duration 0, so the arrow's rotation is applied at once rather than
        // animated.
        AnimatorSet animatorSet = new AnimatorSet();
        if (v.getId() == R.id.ll_delay_middle_layout_top) {
            // Collapse branch: hides the body and turns the arrow to -90 degrees; the expand
            // branch turns it back to 0 before showing the body.
            if (ll_delay_middle_layout_bottom.getVisibility() == VISIBLE) {
                ll_delay_middle_layout_bottom.setVisibility(GONE);
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(iv_delay_middle_layout_top, "rotation", -90f)
                );
                animatorSet.setDuration(0);
                animatorSet.start();

            } else {
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(iv_delay_middle_layout_top, "rotation", 0)
                );
                animatorSet.setDuration(0);
                animatorSet.start();

                // Track rows are re-evaluated on every open: outside track mode both are hidden,
                // while track mode shows the mode row and shows the start/end pickers only for
                // mode 2.
                ll_delay_middle_layout_bottom.setVisibility(VISIBLE);
                if (isTrack) {
                    ll_delay_middle_layout_track.setVisibility(View.VISIBLE);
                    if (Atom2Account.getInstance().userInfo.shootingModelParameter.delayTrackModel == 0) {
                        ll_delay_middle_layout_track_parameter.setVisibility(View.GONE);
                    } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.delayTrackModel == 1) {
                        ll_delay_middle_layout_track_parameter.setVisibility(View.GONE);
                    } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.delayTrackModel == 2) {
                        ll_delay_middle_layout_track_parameter.setVisibility(View.VISIBLE);
                    }
                } else {
                    ll_delay_middle_layout_track.setVisibility(View.GONE);
                    ll_delay_middle_layout_track_parameter.setVisibility(View.GONE);
                }
            }
        } else if (v.getId() == R.id.tv_delay_middle_layout_track_from_left) {
            // Left and right store fixed, mirrored picker positions (20/14 and 14/20), replacing
            // any custom positions saved before, and hide the custom pickers.
            Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle = 20;
            Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle = 14;
            Atom2Account.getInstance().userInfo.shootingModelParameter.delayTrackModel = 0;
            controlTrackTextView(tv_delay_middle_layout_track_from_left);
            ll_delay_middle_layout_track_parameter.setVisibility(View.GONE);

        } else if (v.getId() == R.id.tv_delay_middle_layout_track_from_right) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle = 14;
            Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle = 20;
            Atom2Account.getInstance().userInfo.shootingModelParameter.delayTrackModel = 1;
            controlTrackTextView(tv_delay_middle_layout_track_from_right);
            ll_delay_middle_layout_track_parameter.setVisibility(View.GONE);

        } else if (v.getId() == R.id.tv_delay_middle_layout_track_from_custom) {
            // Custom keeps the stored start/end positions and reveals their pickers set to them.
            ssp_delay_middle_layout_track_parameter_start.setSelectedPosition(
                    Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle
            );
            ssp_delay_middle_layout_track_parameter_end.setSelectedPosition(
                    Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle
            );
            ll_delay_middle_layout_track_parameter.setVisibility(View.VISIBLE);
            // Storing mode 2 is what keeps the custom pickers visible the next time the header is
            // tapped open.
            Atom2Account.getInstance().userInfo.shootingModelParameter.delayTrackModel = 2;
            controlTrackTextView(tv_delay_middle_layout_track_from_custom);
        }
    }

    /**
     * Collapses the body like a header tap but sets the arrow rotation directly; does nothing if
     * the body is already hidden.
     */
    public void onTouchDownGLView() {
        if (ll_delay_middle_layout_bottom.getVisibility() == VISIBLE) {
            ll_delay_middle_layout_bottom.setVisibility(GONE);
            iv_delay_middle_layout_top.setRotation(-90f);
        }
    }

    /**
     * Context is saved first so dp2px can use it; views are looked up only after inflate has
     * attached the layout under this view, since findViewById searches this view's children.
     */
    private void initView(Context context) {
        this.context = context;
        inflate(context, R.layout.atom2_delay_middle_layout, this);

        //控件绑定
        ll_delay_middle_layout_bg = (LinearLayout) findViewById(R.id.ll_delay_middle_layout_bg);
        ll_delay_middle_layout_top = (LinearLayout) findViewById(R.id.ll_delay_middle_layout_top);
        ll_delay_middle_layout_bottom = (LinearLayout) findViewById(R.id.ll_delay_middle_layout_bottom);
        ll_delay_middle_layout_track_parameter = (LinearLayout) findViewById(R.id.ll_delay_middle_layout_track_parameter);
        ll_delay_middle_layout_track = (LinearLayout) findViewById(R.id.ll_delay_middle_layout_track);

        tv_delay_middle_layout_top_interval = (TextView) findViewById(R.id.tv_delay_middle_layout_top_interval);
        tv_delay_middle_layout_top_duration_src = (TextView) findViewById(R.id.tv_delay_middle_layout_top_duration_src);
        tv_delay_middle_layout_top_duration_dst = (TextView) findViewById(R.id.tv_delay_middle_layout_top_duration_dst);
        iv_delay_middle_layout_top = (ImageView) findViewById(R.id.iv_delay_middle_layout_top);

        tv_delay_middle_layout_track_from_left = (TextView) findViewById(R.id.tv_delay_middle_layout_track_from_left);
        tv_delay_middle_layout_track_from_right = (TextView) findViewById(R.id.tv_delay_middle_layout_track_from_right);
        tv_delay_middle_layout_track_from_custom = (TextView) findViewById(R.id.tv_delay_middle_layout_track_from_custom);

        ssp_delay_middle_layout_shooting_interval = (StringScrollPicker) findViewById(R.id.ssp_delay_middle_layout_shooting_interval);
        ssp_delay_middle_layout_shooting_duration = (StringScrollPicker) findViewById(R.id.ssp_delay_middle_layout_shooting_duration);
        ssp_delay_middle_layout_track_parameter_start = (StringScrollPicker) findViewById(R.id.ssp_delay_middle_layout_track_parameter_start);
        ssp_delay_middle_layout_track_parameter_end = (StringScrollPicker) findViewById(R.id.ssp_delay_middle_layout_track_parameter_end);
        //控件监听
        ll_delay_middle_layout_bg.setOnClickListener(this);
        ll_delay_middle_layout_top.setOnClickListener(this);
        tv_delay_middle_layout_track_from_left.setOnClickListener(this);
        tv_delay_middle_layout_track_from_right.setOnClickListener(this);
        tv_delay_middle_layout_track_from_custom.setOnClickListener(this);
    }

    /**
     * Each call resets the body to collapsed, rebuilds picker data and listeners, and reselects
     * the stored values, so it can be called again to switch between track and static mode.
     */
    public void initData(boolean isTrack) {
        this.isTrack = isTrack;
        Log.e(TAG, "initData: isTrack =" + isTrack);
        ll_delay_middle_layout_bottom.setVisibility(GONE);
        if (isTrack) {
            ll_delay_middle_layout_track.setVisibility(VISIBLE);
        } else {
            ll_delay_middle_layout_track.setVisibility(GONE);
        }

        //初始化数据
        shootingIntervalList = new ArrayList<>();
        shootingDurationList = new ArrayList<>();
        angleStartList = new ArrayList<>();
        angleEndList = new ArrayList<>();

        shootingIntervalList.addAll(DataLoadsUtils.getInstance().getDelayStringList());
        // Duration choices depend on isTrack, so the same index can name a different value in each
        // mode.
        shootingDurationList.addAll(DataLoadsUtils.getInstance().getDelayDurationStringList(isTrack));
        angleStartList.addAll(DataLoadsUtils.getInstance().getDelayAngleStringList());
        angleEndList.addAll(DataLoadsUtils.getInstance().getDelayAngleStringList());
        //设置数据
        ssp_delay_middle_layout_shooting_interval.setData(shootingIntervalList);
        ssp_delay_middle_layout_shooting_duration.setData(shootingDurationList);
        ssp_delay_middle_layout_track_parameter_start.setData(angleStartList);
        ssp_delay_middle_layout_track_parameter_end.setData(angleEndList);
        //选择控件监听
        ssp_delay_middle_layout_shooting_interval.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView view, int mSelect) {
                // Indices, not values, are stored; updateVideoDurationText maps them back through
                // the DataLoadsUtils lists.
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval = mSelect;
                updateVideoDurationText();
            }
        });
        ssp_delay_middle_layout_shooting_duration.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView view, int mSelect) {
                // The track time-lapse keeps its own duration; the static one counts its frames from
                // shootingDelayDurationg.
                if (isTrack) {
                    Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg = mSelect;
                } else {
                    Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg = mSelect;
                }
                updateVideoDurationText();
            }
        });
        // The start and end pickers only store their index; they change neither delayTrackModel
        // nor the header text.
        ssp_delay_middle_layout_track_parameter_start.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView view, int mSelect) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle = mSelect;
            }
        });
        ssp_delay_middle_layout_track_parameter_end.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView view, int mSelect) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle = mSelect;
            }
        });
        //设置默认值
        ssp_delay_middle_layout_shooting_interval.setSelectedPosition(
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval
        );
        // The duration position comes from the field that matches isTrack, the same one the
        // duration listener writes.
        ssp_delay_middle_layout_shooting_duration.setSelectedPosition(getDurationPosition());
        ssp_delay_middle_layout_track_parameter_start.setSelectedPosition(
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayStartAngle
        );
        ssp_delay_middle_layout_track_parameter_end.setSelectedPosition(
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayEndAngle
        );
        //根据默认值设置界面
        if (Atom2Account.getInstance().userInfo.shootingModelParameter.delayTrackModel == 0) {
            controlTrackTextView(tv_delay_middle_layout_track_from_left);
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.delayTrackModel == 1) {
            controlTrackTextView(tv_delay_middle_layout_track_from_right);
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.delayTrackModel == 2) {
            controlTrackTextView(tv_delay_middle_layout_track_from_custom);
        }
    }

    /**
     * Returns the stored duration index for the current mode: the track field when isTrack,
     * otherwise the static one.
     */
    private int getDurationPosition() {
        return isTrack ? Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg
                : Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg;
    }

    /**
     * Reads the indices from the shared settings on every call, so it reflects whichever picker
     * changed last; every list is indexed directly, so the stored indices must lie inside them.
     */
    private void updateVideoDurationText() {
        int duration = DataLoadsUtils.getInstance().getDelayDurationListInterger(isTrack).get(getDurationPosition());
        // The integer interval list and the string list below are read with the same stored index,
        // so the two must line up entry for entry.
        int interval = DataLoadsUtils.getInstance().getDelayIntervalListInteger().get(
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval);
        String intervalStr = DataLoadsUtils.getInstance().getDelayStringList().get(
                Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval
        );
        tv_delay_middle_layout_top_interval.setText(intervalStr);
        // A duration value of 0 is shown as ∞ for both the shooting time and the resulting length.
        if (duration == 0) {
            tv_delay_middle_layout_top_duration_src.setText("∞");
            tv_delay_middle_layout_top_duration_dst.setText("∞");
        } else {
            // srcDur is the duration times 60 * 1000; dstDur divides it by the interval, then by
            // 30, then multiplies by 1000, all in integer math. Example: duration 10 and interval
            // 3000 give srcDur 600000, 600000 / 3000 = 200, 200 / 30 = 6, so dstDur is 6000, and
            // the truncation drops the leftover 0.67.
            int srcDur = duration * 60 * 1000;
            long dstDur = srcDur / interval / 30 * 1000;
            tv_delay_middle_layout_top_duration_src.setText(DateUtils.formatetimeHMS(srcDur));
            tv_delay_middle_layout_top_duration_dst.setText(DateUtils.formatetimeHMS(dstDur));
        }
    }

    /**
     * All three options get the C_C8C8C8 colour before the chosen one is set to white, so exactly
     * one stays highlighted; reversing the order would leave none highlighted when tv is one of
     * the three.
     */
    private void controlTrackTextView(TextView tv) {
        tv_delay_middle_layout_track_from_left.setTextColor(getContext().getResources().getColor(R.color.C_C8C8C8));
        tv_delay_middle_layout_track_from_right.setTextColor(getContext().getResources().getColor(R.color.C_C8C8C8));
        tv_delay_middle_layout_track_from_custom.setTextColor(getContext().getResources().getColor(R.color.C_C8C8C8));
        tv.setTextColor(getContext().getResources().getColor(R.color.white));
    }


    public void topControlChildView(int currentDegress) {

    }
}
