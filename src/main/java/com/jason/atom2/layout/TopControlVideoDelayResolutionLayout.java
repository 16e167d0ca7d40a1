/*
 * A top control panel that picks a video resolution from three buttons and a delay speed from four
 * buttons, and writes each choice into the shared Atom2Account user info. Every button click
 * stores a fixed delaySpeed code, restyles its group so one button looks selected, and fires
 * onVideoDelayResolutionUpdate. A resolution click also saves the button text as videoResulution
 * and pushes it to the camera parameters for the current shooting model, unless that model is 0, 1
 * or 2 or the text is already stored. On each layout pass the background panel is resized from the
 * current shooting model. topControlChildView only records a degree value, which onLayout reads.
 */
package com.jason.atom2.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jason.atom2.R;
import com.jason.atom2.myinterface.OnTopControlItemListener;
import com.jason.atom2.myinterface.OnTopControlLayoutListener;
import com.jason.common.model.atom2.Atom2Account;

import java.util.Objects;

public class TopControlVideoDelayResolutionLayout extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "TopControlVideo";

    /**
     * Kept from the constructor for dp2px, which falls back to a fixed factor when this is null.
     */
    private Context context;

    private RelativeLayout rl_top_control_layout_delay_bg1;
    private TextView tv_top_control_layout_delay_resolution_720P;
    private TextView tv_top_control_layout_delay_resolution_1080P;
    private TextView tv_top_control_layout_delay_resolution_4K;
    private LinearLayout beishulinear;
    private RelativeLayout rl_top_control_layout_delay_bg;
    /**
     * Only the four speed buttons get click listeners; beishu and video_resolve are only shown or
     * hidden by disVisible and aVisible.
     */
    private TextView x5Speed, x10Speed, x15Speed, x30Speed, beishu, video_resolve;

    public TopControlVideoDelayResolutionLayout(Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    public TopControlVideoDelayResolutionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    public TopControlVideoDelayResolutionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(context);
    }

    /**
     * Looks up every child before wiring clicks. The bg1 container is also routed to onClick, but
     * onClick has no branch for its id, so tapping it changes nothing.
     */
    private void initView(Context context) {
        inflate(context, R.layout.atom2_top_control_layout_delay_resolution, this);

        beishulinear = findViewById(R.id.beishulinear);
        rl_top_control_layout_delay_bg1 = findViewById(R.id.rl_top_control_layout_delay_bg1);
        tv_top_control_layout_delay_resolution_720P = findViewById(R.id.tv_top_control_layout_delay_resolution_720P);
        tv_top_control_layout_delay_resolution_1080P = findViewById(R.id.tv_top_control_layout_delay_resolution_1080P);
        tv_top_control_layout_delay_resolution_4K = findViewById(R.id.tv_top_control_layout_delay_resolution_4K);
        rl_top_control_layout_delay_bg = findViewById(R.id.rl_top_control_layout_delay_bg);
        x5Speed = findViewById(R.id.x5Speed);
        x10Speed = findViewById(R.id.x10Speed);
        x15Speed = findViewById(R.id.x15Speed);
        x30Speed = findViewById(R.id.x30Speed);
        beishu = findViewById(R.id.beishu);
        video_resolve = findViewById(R.id.video_resolve);

        rl_top_control_layout_delay_bg1.setOnClickListener(this);
        tv_top_control_layout_delay_resolution_720P.setOnClickListener(this);
        tv_top_control_layout_delay_resolution_1080P.setOnClickListener(this);
        tv_top_control_layout_delay_resolution_4K.setOnClickListener(this);


        x5Speed.setOnClickListener(this);
        x10Speed.setOnClickListener(this);
        x15Speed.setOnClickListener(this);
        x30Speed.setOnClickListener(this);

        initData();
    }

    private void initData() {
        // Read once before any restyling below, so the later checkSelected calls compare against
        // the value saved before this method ran; it may be null, and then none of those calls
        // selects a button.
        String videoResulution = Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution;

        tv_top_control_layout_delay_resolution_720P.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        tv_top_control_layout_delay_resolution_1080P.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        tv_top_control_layout_delay_resolution_4K.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        tv_top_control_layout_delay_resolution_720P.setTextColor(getResources().getColor(R.color.white));
        tv_top_control_layout_delay_resolution_1080P.setTextColor(getResources().getColor(R.color.white));
        tv_top_control_layout_delay_resolution_4K.setTextColor(getResources().getColor(R.color.white));

        // Marks 4K selected by default. Because controlResolutionView also saves when the text
        // differs from the stored value, this can write the 4K text into videoResulution when the
        // model is not 0, 1 or 2. The checkSelected calls below then use the earlier value, so a
        // matching button is selected and its text is saved again. No resolution listener can be
        // set yet during construction, so none is notified.
        controlResolutionView(tv_top_control_layout_delay_resolution_4K, true);

        // Each call resets all three buttons, so if several texts contain the stored string, the
        // last match is the one shown as selected.
        checkSelected(tv_top_control_layout_delay_resolution_720P, true, videoResulution);
        checkSelected(tv_top_control_layout_delay_resolution_1080P, true, videoResulution);
        checkSelected(tv_top_control_layout_delay_resolution_4K, true, videoResulution);
    }

    /**
     * Matching uses contains, not equals: stored "4K" selects a button whose text is "4K" or any
     * longer text that contains it. The speed path through controlSpeedView is never reached here,
     * since every caller passes true.
     */
    private void checkSelected(TextView view, boolean isResolution, String selectedStr) {
        if (selectedStr != null) {
            if (view.getText().toString().contains(selectedStr)) {
                if (isResolution) {
                    controlResolutionView(view, true);
                } else {
                    controlSpeedView(view, true);
                }
            }
        }
    }

    /**
     * Fired by controlResolveView and controlSpeedView on every button click, with no argument; it
     * stays null until setOnVideoDelayItemListener is called.
     */
    private OnTopControlItemListener mOnVideoDelayItemListener;

    /**
     * 分辨率选择
     *
     * @param view     当前view
     * @param selected 是否选中了 true为选中，false 为未选中
     */
    private void controlResolutionView(View view, boolean selected) {
        // All three are reset first so at most one resolution button shows the selected style.
        tv_top_control_layout_delay_resolution_720P.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        tv_top_control_layout_delay_resolution_1080P.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        tv_top_control_layout_delay_resolution_4K.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        tv_top_control_layout_delay_resolution_720P.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        tv_top_control_layout_delay_resolution_1080P.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        tv_top_control_layout_delay_resolution_4K.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        if (selected) {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.black));
            String content = ((TextView) view).getText().toString();
            // An equal value returns early: no camera update and no resolution listener call,
            // although the view has already been restyled.
            if (Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution, content)) {
                return;
            }

            int shootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
            // 拍摄模式 0、1、2 下不修改视频分辨率
            if (shootingModel == 2
                    || shootingModel == 0
                    || shootingModel == 1) {
                return;
            }

            // Order is fixed: store the text, set the camera resolution index for the current
            // model from it, then notify with the same text.
            Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution = content;
            Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(shootingModel, content);
            if (mOnVideoResolutionListener != null) {
                mOnVideoResolutionListener.onVideoResolution(content);
            }

        } else {
            // All three buttons were already reset above, so this only repeats the unselected
            // style on the given view.
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        }

    }

    /**
     * 切换当前view的选中样式，并通知延时监听
     *
     * @param view     当前view
     * @param selected 是否选中了 true为选中，false 为未选中
     */
    private void controlResolveView(View view, boolean selected) {
        // Restyles only the given view, not its siblings. In onClick, controlResolutionView runs
        // right after and resets all three, then applies the same selected style to this view.
        if (selected) {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.black));
        } else {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        }

        // Fires on every resolution click before controlResolutionView stores the new resolution,
        // so a listener reading videoResulution here still sees the old value.
        if (mOnVideoDelayItemListener != null) {
            mOnVideoDelayItemListener.onVideoDelayResolutionUpdate();
        }
    }

    /**
     * Resets all four speed buttons before styling the given one, and fires the delay listener
     * whether or not it is selected.
     */
    private void controlSpeedView(View view, boolean selected) {
        x5Speed.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        x10Speed.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        x15Speed.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        x30Speed.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        x5Speed.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        x10Speed.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        x15Speed.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        x30Speed.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        if (selected) {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.black));
        } else {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        }

        if (mOnVideoDelayItemListener != null) {
            mOnVideoDelayItemListener.onVideoDelayResolutionUpdate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Width -1 is MATCH_PARENT. The height is reset to 90 dp on every layout pass, so the
        // panel shrinks back once the shooting model is no longer 6.
        rl_top_control_layout_delay_bg.setLayoutParams(new RelativeLayout.LayoutParams(-1, (int) dp2px(90)));

        // For model 6 both branches set a height of 200 dp, so currentdegress does not change the
        // result.
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 6) {
            if (currentdegress == 0) {
                rl_top_control_layout_delay_bg.setLayoutParams(new RelativeLayout.LayoutParams(-1, (int) dp2px(200)));
            } else {

                rl_top_control_layout_delay_bg.setLayoutParams(new RelativeLayout.LayoutParams(-1, (int) dp2px(200)));
            }
        }


    }

    /**
     * Converts dp to pixels using the screen density, for example 90 dp at density 2.0 gives 180
     * px. Without a context it multiplies by 3, so 90 dp becomes 270.
     */
    public float dp2px(float dp) {
        if (context == null) {
            return dp * 3;
        } else {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onClick(View v) {
        // Each button stores its own delaySpeed code before restyling: x5 0, x10 1, x15 2, x30 3,
        // 720P 4, 1080P 5, 4K 6. Resolution and speed codes share this one field, so the last
        // click in either group overwrites the other.
        if (v.getId() == R.id.tv_top_control_layout_delay_resolution_720P) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed = 4;
            controlResolveView(tv_top_control_layout_delay_resolution_720P, true);
            controlResolutionView(tv_top_control_layout_delay_resolution_720P, true);
        } else if (v.getId() == R.id.tv_top_control_layout_delay_resolution_1080P) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed = 5;
            controlResolveView(tv_top_control_layout_delay_resolution_1080P, true);
            controlResolutionView(tv_top_control_layout_delay_resolution_1080P, true);
        } else if (v.getId() == R.id.tv_top_control_layout_delay_resolution_4K) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed = 6;
            controlResolveView(tv_top_control_layout_delay_resolution_4K, true);
            controlResolutionView(tv_top_control_layout_delay_resolution_4K, true);
        } else if (v.getId() == R.id.x5Speed) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed = 0;
            controlSpeedView(x5Speed, true);
        } else if (v.getId() == R.id.x10Speed) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed = 1;
            controlSpeedView(x10Speed, true);
        } else if (v.getId() == R.id.x15Speed) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed = 2;
            controlSpeedView(x15Speed, true);
        } else if (v.getId() == R.id.x30Speed) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed = 3;
            controlSpeedView(x30Speed, true);
        }
    }

    /**
     * Hides the multiplier label, the resolution label and the row that holds them; aVisible
     * reverses exactly these three.
     */
    public void disVisible() {
        beishu.setVisibility(View.GONE);
        video_resolve.setVisibility(View.GONE);
        beishulinear.setVisibility(View.GONE);

    }


    public void aVisible() {
        beishu.setVisibility(View.VISIBLE);
        video_resolve.setVisibility(View.VISIBLE);
        beishulinear.setVisibility(View.VISIBLE);

    }

    /**
     * Replaces any earlier delay listener; passing null stops the notifications.
     */
    public void setOnVideoDelayItemListener(OnTopControlItemListener mOnTopControlItemListener) {
        this.mOnVideoDelayItemListener = mOnTopControlItemListener;
    }

    /**
     * Receives the resolution text only when controlResolutionView actually saves a new value.
     */
    private OnTopControlLayoutListener mOnVideoResolutionListener;

    public void setOnVideoResolutionListener(OnTopControlLayoutListener mVideoResolutionListener) {
        this.mOnVideoResolutionListener = mVideoResolutionListener;
    }

    /**
     * Stays -1 until topControlChildView is called.
     */
    public int currentdegress = -1;

    /**
     * Only stores the value and requests no new layout, so onLayout sees it on the next layout
     * pass.
     */
    public void topControlChildView(int degress) {
        currentdegress = degress;
    }

}
