/*
 * Settings panel for the camera screen: it inflates one layout with three tabs of options,
 * including flash, photo ratio, video codec, white balance, joystick speed and axis reversal, a
 * zoom-speed slider and several on/off switches. It keeps every widget in step with the shared
 * Atom2Account singleton. initData copies the account values into the widgets when the view is
 * built. After that, each click or switch writes its new value back to the account and, once a
 * listener is set through setOnSettingListener, reports it there; joystick speed and direction are
 * also sent through Communication, with a short retry timer. A weakly referenced Handler refreshes
 * the white-balance label, onLayout sizes two panels from the shooting mode, the selected tab and
 * the rotation set by topControlChildView, and destroy stops pending messages and timers.
 */
package com.jason.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jason.atom2.R;
import com.jason.atom2.activity.WebViewAcitivity;
import com.jason.atom2.adapter.WhiteBalanceAdapter;
import com.jason.atom2.communication.Communication;
import com.jason.atom2.customview.SettingProgressView;
import com.jason.atom2.dialog.FirmWareUpdateDialog;
import com.jason.atom2.myinterface.OnTopControlLayoutListener;
import com.jason.atom2.utils.RxTimer;
import com.jason.atom2.utils.UpdateVersionUtil;
import com.jason.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The class is its own OnClickListener, so one onClick dispatches every tab, option button and
 * link by view id; the Switch widgets use MyOnCheckedChangeListener instead.
 */
public class TopControlSettingLayout extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "TopControlSettingLayout";

    /**
     * Value of Message.what that asks MyHandler to refresh the white-balance label; arg1 carries
     * the list position to show.
     */
    private static final int MSG_UPDATE_WHITE_BALANCE = 0;

    /**
     * Set in initView right after inflation; dp2px uses a fixed factor of 3 whenever this is still
     * null.
     */
    private Context context;

    private TextView tv_software_version;

    private SettingProgressView spv_top_control_layout_setting_zoom;
    private SettingProgressListener mSettingProgressListener;
    private ScrollView sv_top_control_layout_setting_holder;
    private ScrollView sv_top_control_layout_setting_shooting;
    private ScrollView sv_top_control_layout_setting_general;
    /**
     * Retry timers for joystick speed and direction; each one is replaced by a new RxTimer when a
     * first send fails, and destroy cancels both.
     */
    private RxTimer setRockerSpeedTimer;
    private RxTimer setRockerDirectionTimer;
    //摄影
    private TextView tv_top_control_layout_setting_shooting;
    //相机
    private TextView tv_top_control_layout_setting_holder;
    //通用
    private TextView tv_top_control_layout_setting_general;
    //相机闪光灯--关闭
    private ImageView iv_top_control_layout_setting_flash_close;
    //相机闪光灯--自动
    private TextView tv_top_control_layout_setting_flash_auto;
    //相机闪光灯--开启
    private TextView tv_top_control_layout_setting_flash_open;
    //相机闪光灯--常开
    private TextView tv_top_control_layout_setting_flash_keep;

    //相机4:3
    private TextView tv_top_control_layout_setting_ratio_4_3;
    //相机16:9
    private TextView tv_top_control_layout_setting_ratio_16_9;
    //1:1
    private TextView tv_top_control_layout_setting_ratio_1_1;
    //全幅
    private TextView tv_top_control_layout_setting_ratio_full;

    //相机编码格式H264
    private TextView tv_top_control_layout_setting_format_h264;
    //相机编码格式H265
    private TextView tv_top_control_layout_setting_format_h265;

    //白平衡
    private TextView tv_top_control_layout_setting_white_balance;
    private LinearLayout ll_top_control_layout_setting_resolution;
    private LinearLayout ll_top_control_layout_setting_format;
    private LinearLayout ll_top_control_layout_setting_white_balance;

    //摇杆速度 快
    private TextView tv_top_control_layout_setting_rocker_speed_fast;
    //摇杆速度 中
    private TextView tv_top_control_layout_setting_rocker_speed_middle;
    //摇杆速度 慢
    private TextView tv_top_control_layout_setting_rocker_speed_slow;

    //摇杆控制 方向横轴
    private Switch switch_top_control_layout_setting_horizontal_reverse;
    //摇杆控制 方向纵轴
    private Switch switch_top_control_layout_setting_vertical_reverse;

    //辅助线网格
    private Switch switch_top_control_layout_setting_gridding;
    //拍完镜像
    private Switch switch_top_control_layout_setting_selfilemirror;
    //手机自瞄
    private Switch switch_top_control_layout_setting_aimed;
    //手机屏幕净化主页
    private Switch switch_top_control_layout_setting_homepage;

    private TextView settingDeviceNameText;
    private TextView settingVersionText;
    private ImageView iv_settingVersionText;
    private ViewGroup vg_feedback;
    private ViewGroup vg_privacy_policy;
    //按钮选中控制
    public static int whichView = R.id.tv_top_control_layout_setting_shooting;
    /**
     * Last shooting mode seen by onLayout. The start value of -101 matches none of the modes the
     * code checks, so the first layout pass always resets the static whichView to the shooting
     * tab.
     */
    int model2 = -101;
    /**
     * Static and written only by setvalue, so every instance shares it.
     */
    private static int temp;
    /**
     * Width of the settings panel measured in the last onLayout pass; because it is static, it is
     * shared by every instance.
     */
    private static int temp1 = 0;

    //白平衡
    private RelativeLayout rl_top_control_layout_setting_white_balance_bg;
    private RelativeLayout rl_top_control_layout_setting_white_balance_view;
    private RecyclerView rv_top_control_layout_setting_white_balance;

    //白平衡列表
    private ArrayList<Integer> whiteBalanceList;
    /**
     * Adapter for the white-balance list; initData builds a new one on each call and attaches it
     * to the RecyclerView.
     */
    private WhiteBalanceAdapter mWhiteBalanceAdapter;

    /**
     * Static view references, so constructing another instance replaces the views that earlier
     * instances use in onLayout and topControlChildView.
     */
    private static RelativeLayout rl_top_control_layout_setting_view;
    private static RelativeLayout rl_top_control_layout_setting_view1;

    /**
     * Receives the setting callbacks; it stays null until setOnSettingListener is called, and
     * every callback site checks for null first.
     */
    private OnTopControlLayoutListener mOnSettingListener;

    /**
     * Last rotation passed to topControlChildView, read by onLayout. It starts at 1, which is
     * neither 90 nor 270, so the portrait heights apply until a rotation arrives.
     */
    private static int currentdegress = 1;
    private RelativeLayout rl_mirror;
    private TextView formal;

    /**
     * Declared but never assigned in this class.
     */
    private FirmWareUpdateDialog firmWareUpdateDialog;



    /**
     * Created lazily in initData and reused on later calls. It is bound to the looper of the
     * thread that constructs the view, so handleMessage runs on that thread.
     */
    private MyHandler mHandler;

    /**
     * Static nested class holding only a WeakReference, so a queued message does not keep the
     * layout reachable.
     */
    private static class MyHandler extends Handler {
        private WeakReference<TopControlSettingLayout> weakReference;

        MyHandler(TopControlSettingLayout topControlSettingLayout) {
            this.weakReference = new WeakReference<>(topControlSettingLayout);
        }

        @Override
        public void handleMessage(Message msg) {

            // If the layout has already been collected, the message is dropped silently.
            TopControlSettingLayout topControlSettingLayout = weakReference.get();
            // Also requires mHandler to still be set, so a message that arrives for an instance
            // without a handler does nothing.
            if (topControlSettingLayout != null && topControlSettingLayout.mHandler != null) {
                switch (msg.what) {
                    case MSG_UPDATE_WHITE_BALANCE:
                        // arg1 is the white-balance index, taken from wbPosition in initData or
                        // from the clicked item.
                        int position = msg.arg1;
                        // With five entries, only positions 0 to 4 change the label; any
                        // out-of-range value leaves the old text. For example, position 2 shows
                        // the R.string.white_balance_cloudy resource.
                        if (position >= 0 && position < topControlSettingLayout.whiteBalanceList.size()) {
                            // The list holds string resource ids, so this is setText(int resId),
                            // which resolves the id to the localized text.
                            topControlSettingLayout.tv_top_control_layout_setting_white_balance.setText
                                    (topControlSettingLayout.whiteBalanceList.get(position));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Each constructor runs initView, so the layout is inflated and filled from the account no
     * matter how the view is created.
     */
    public TopControlSettingLayout(Context context) {
        super(context);
        initView(context);
    }

    public TopControlSettingLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    public TopControlSettingLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initView(context);
    }

    /**
     * Tab, option and link clicks arrive here; iv_settingVersionText and settingVersionText are
     * also registered but have no branch of their own.
     */
    @Override
    public void onClick(View v) {

        // For a tab, controlTopView first hides all three scroll views, so the chosen one must be
        // made visible after that call, not before.
        if (v.getId() == R.id.tv_top_control_layout_setting_shooting) {
            // whichView is read by onLayout to pick the panel heights for this tab.
            TopControlSettingLayout.whichView = R.id.tv_top_control_layout_setting_shooting;
            controlTopView(tv_top_control_layout_setting_shooting, true);
            sv_top_control_layout_setting_shooting.setVisibility(VISIBLE);
        } else if (v.getId() == R.id.tv_top_control_layout_setting_holder) {
            TopControlSettingLayout.whichView = R.id.tv_top_control_layout_setting_holder;
            controlTopView(tv_top_control_layout_setting_holder, true);
            sv_top_control_layout_setting_holder.setVisibility(VISIBLE);
        } else if (v.getId() == R.id.tv_top_control_layout_setting_general) {
            // The general tab leaves whichView on the holder id, so onLayout sizes it like the
            // holder tab.
            controlTopView(tv_top_control_layout_setting_general, true);
            sv_top_control_layout_setting_general.setVisibility(VISIBLE);
            TopControlSettingLayout.whichView = R.id.tv_top_control_layout_setting_holder;
        } else if (v.getId() == R.id.iv_top_control_layout_setting_flash_close) {
            // Flash indices run 0 to 3: close, auto, open and keep. The highlight moves only when
            // setSettingFlashData reports a change, so clicking the current mode does nothing.
            if (setSettingFlashData(0)) {
                controlFlashView(iv_top_control_layout_setting_flash_close, true);
            }

        } else if (v.getId() == R.id.tv_top_control_layout_setting_flash_auto) {
            if (setSettingFlashData(1)) {
                controlFlashView(tv_top_control_layout_setting_flash_auto, true);
            }

        } else if (v.getId() == R.id.tv_top_control_layout_setting_flash_open) {
            if (setSettingFlashData(2)) {
                controlFlashView(tv_top_control_layout_setting_flash_open, true);
            }

        } else if (v.getId() == R.id.tv_top_control_layout_setting_flash_keep) {
            if (setSettingFlashData(3)) {
                controlFlashView(tv_top_control_layout_setting_flash_keep, true);
            }

        } else if (v.getId() == R.id.tv_top_control_layout_setting_ratio_4_3) {
            // The highlight is applied even when setSettingResolutionData returns without storing,
            // such as in mode 3 or when the value is unchanged.
            setSettingResolutionData(0, "4:3");
            controlRatioView(tv_top_control_layout_setting_ratio_4_3, true);

        } else if (v.getId() == R.id.tv_top_control_layout_setting_ratio_16_9) {
            setSettingResolutionData(1, "16:9");
            controlRatioView(tv_top_control_layout_setting_ratio_16_9, true);

        } else if (v.getId() == R.id.tv_top_control_layout_setting_ratio_1_1) {
            setSettingResolutionData(2, "1:1");
            controlRatioView(tv_top_control_layout_setting_ratio_1_1, true);

        } else if (v.getId() == R.id.tv_top_control_layout_setting_ratio_full) {
            setSettingResolutionData(3, "full");
            controlRatioView(tv_top_control_layout_setting_ratio_full, true);

        } else if (v.getId() == R.id.tv_top_control_layout_setting_format_h264) {
            // The codec choice is written straight to the account as 0 for H264 and 1 for H265; no
            // listener callback is made for it.
            Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat = 0;
            controlFormatView(tv_top_control_layout_setting_format_h264, true);

        } else if (v.getId() == R.id.tv_top_control_layout_setting_format_h265) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat = 1;
            controlFormatView(tv_top_control_layout_setting_format_h265, true);

        } else if (v.getId() == R.id.ll_top_control_layout_setting_white_balance) {
            // Clicking the white-balance row slides the background panel in. Clicking that panel
            // at 253 slides it out again.
            setWhiteBalanceViewAnimation(getContext(), rl_top_control_layout_setting_white_balance_bg, true);

        } else if (v.getId() == R.id.rl_top_control_layout_setting_white_balance_bg) {
            setWhiteBalanceViewAnimation(getContext(), rl_top_control_layout_setting_white_balance_bg, false);

        } else if (v.getId() == R.id.tv_top_control_layout_setting_rocker_speed_fast) {
            // Speeds are 2 for fast, 1 for middle and 0 for slow, the same numbers initData reads
            // back from rockerSpeedPosition.
            controlRockerSpeedView(tv_top_control_layout_setting_rocker_speed_fast, true);
            setRockerSpeed(2);
        } else if (v.getId() == R.id.tv_top_control_layout_setting_rocker_speed_middle) {
            controlRockerSpeedView(tv_top_control_layout_setting_rocker_speed_middle, true);
            setRockerSpeed(1);
        } else if (v.getId() == R.id.tv_top_control_layout_setting_rocker_speed_slow) {
            controlRockerSpeedView(tv_top_control_layout_setting_rocker_speed_slow, true);
            setRockerSpeed(0);
        } else if (v.getId() == R.id.iv_settingVersionText) {
            //版本图标点击不做处理
        } else if (v.getId() == R.id.vg_feedback) {
            // The feedback and privacy rows open their fixed pages through browseWebUrl.
            browseWebUrl("https://community.example/invite");
        } else if (v.getId() == R.id.vg_privacy_policy) {
            browseWebUrl("https://privacy.example/policy");
        }
    }

    /**
     * Starts WebViewAcitivity with the URL in the "weburl" extra. No FLAG_ACTIVITY_NEW_TASK is
     * added, so Android requires the view's context to be an Activity.
     */
    private void browseWebUrl(String str) {
        Intent intent = new Intent(getContext(), WebViewAcitivity.class);
        intent.putExtra("weburl", str);
        getContext().startActivity(intent);
    }

    /**
     * Cancels everything that can run after teardown: queued handler messages and both retry
     * timers. The view still works afterwards, and a later failed send starts a new timer.
     */
    public void destroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (setRockerSpeedTimer != null) {
            setRockerSpeedTimer.cancel();
        }

        if (setRockerDirectionTimer != null) {
            setRockerDirectionTimer.cancel();
        }
    }


    /**
     * Replaces the version text shown on the general tab with the given string.
     */
    public void updateSettingGeneralVersionUI(String version) {
        settingVersionText.setText(version);
    }

    /**
     * Replaces the device name shown on the general tab with the given string.
     */
    public void updateSettingGeneralDeviceNameUI(String deviceName) {
        settingDeviceNameText.setText(deviceName);
    }

    /**
     * Inflates the layout into this LinearLayout, looks up every child, wires the listeners, then
     * fills the widgets through initData. Each lookup must come after inflate or findViewById
     * returns null.
     */
    private void initView(Context context) {
        inflate(context, R.layout.atom2_top_control_layout_setting, this);
        // dp2px depends on this field, and onLayout calls dp2px.
        this.context = context;
        rl_mirror = findViewById(R.id.rl_mirror);
        formal = findViewById(R.id.formal);
        rl_top_control_layout_setting_view1=findViewById(R.id.rl_top_control_layout_setting_view1);
        rl_top_control_layout_setting_view = findViewById(R.id.rl_top_control_layout_setting_view);
        rl_top_control_layout_setting_white_balance_bg = findViewById(R.id.rl_top_control_layout_setting_white_balance_bg);
        rl_top_control_layout_setting_white_balance_view = findViewById(R.id.rl_top_control_layout_setting_white_balance_view);
        rv_top_control_layout_setting_white_balance = findViewById(R.id.rv_top_control_layout_setting_white_balance);
        //相机
        sv_top_control_layout_setting_holder = findViewById(R.id.sv_top_control_layout_setting_holder);
        //摄影
        sv_top_control_layout_setting_shooting = findViewById(R.id.sv_top_control_layout_setting_shooting);
        //通用
        sv_top_control_layout_setting_general = findViewById(R.id.sv_top_control_layout_setting_general);
        settingDeviceNameText = findViewById(R.id.settingDeviceNameText);
        settingVersionText = findViewById(R.id.settingVersionText);
        iv_settingVersionText = findViewById(R.id.iv_settingVersionText);
        tv_software_version = findViewById(R.id.tv_software_version);
        vg_feedback = findViewById(R.id.vg_feedback);
        vg_privacy_policy = findViewById(R.id.vg_privacy_policy);

        tv_top_control_layout_setting_rocker_speed_fast = findViewById(R.id.tv_top_control_layout_setting_rocker_speed_fast);
        tv_top_control_layout_setting_rocker_speed_middle = findViewById(R.id.tv_top_control_layout_setting_rocker_speed_middle);
        tv_top_control_layout_setting_rocker_speed_slow = findViewById(R.id.tv_top_control_layout_setting_rocker_speed_slow);

        spv_top_control_layout_setting_zoom = findViewById(R.id.spv_top_control_layout_setting_zoom);

        switch_top_control_layout_setting_horizontal_reverse = findViewById(R.id.switch_top_control_layout_setting_horizontal_reverse);
        switch_top_control_layout_setting_vertical_reverse = findViewById(R.id.switch_top_control_layout_setting_vertical_reverse);

        //摄影
        tv_top_control_layout_setting_shooting = findViewById(R.id.tv_top_control_layout_setting_shooting);
        //相机
        tv_top_control_layout_setting_holder = findViewById(R.id.tv_top_control_layout_setting_holder);
        //通用
        tv_top_control_layout_setting_general = findViewById(R.id.tv_top_control_layout_setting_general);
        //闪光灯--关闭
        iv_top_control_layout_setting_flash_close = findViewById(R.id.iv_top_control_layout_setting_flash_close);
        //闪光灯--自动
        tv_top_control_layout_setting_flash_auto = findViewById(R.id.tv_top_control_layout_setting_flash_auto);
        //闪光灯--开启
        tv_top_control_layout_setting_flash_open = findViewById(R.id.tv_top_control_layout_setting_flash_open);
        //闪光灯--常开
        tv_top_control_layout_setting_flash_keep = findViewById(R.id.tv_top_control_layout_setting_flash_keep);

        //拍照比例 4:3
        tv_top_control_layout_setting_ratio_4_3 = findViewById(R.id.tv_top_control_layout_setting_ratio_4_3);
        //拍照比例 16:9
        tv_top_control_layout_setting_ratio_16_9 = findViewById(R.id.tv_top_control_layout_setting_ratio_16_9);
        //拍照比例 1:1
        tv_top_control_layout_setting_ratio_1_1 = findViewById(R.id.tv_top_control_layout_setting_ratio_1_1);
        //拍照比例 全幅
        tv_top_control_layout_setting_ratio_full = findViewById(R.id.tv_top_control_layout_setting_ratio_full);

        //录像编码 h264
        tv_top_control_layout_setting_format_h264 = findViewById(R.id.tv_top_control_layout_setting_format_h264);
        //录像编码 h265
        tv_top_control_layout_setting_format_h265 = findViewById(R.id.tv_top_control_layout_setting_format_h265);

        ll_top_control_layout_setting_white_balance = findViewById(R.id.ll_top_control_layout_setting_white_balance);
        tv_top_control_layout_setting_white_balance = findViewById(R.id.tv_top_control_layout_setting_white_balance);
        ll_top_control_layout_setting_resolution = findViewById(R.id.ll_top_control_layout_setting_resolution);
        ll_top_control_layout_setting_format = findViewById(R.id.ll_top_control_layout_setting_format);

        switch_top_control_layout_setting_gridding = findViewById(R.id.switch_top_control_layout_setting_gridding);
        switch_top_control_layout_setting_selfilemirror = findViewById(R.id.switch_top_control_layout_setting_selfilemirror);
        switch_top_control_layout_setting_aimed = findViewById(R.id.switch_top_control_layout_setting_aimed);
        switch_top_control_layout_setting_homepage = findViewById(R.id.switch_top_control_layout_setting_homepage);

        // The outer panel is registered as a click target but has no branch in onClick.
        // Registering it still makes the panel clickable, so it consumes taps that would otherwise
        // reach views beneath it.
        rl_top_control_layout_setting_view.setOnClickListener(this);
        rl_top_control_layout_setting_white_balance_bg.setOnClickListener(this);
        // The inner white-balance panel is also registered without a branch, so taps on it do not
        // reach the background panel that closes the list.
        rl_top_control_layout_setting_white_balance_view.setOnClickListener(this);
        Log.d(TAG, "initView: -----------------");
        settingVersionText.setOnClickListener(this);
        iv_settingVersionText.setOnClickListener(this);
        vg_feedback.setOnClickListener(this);
        vg_privacy_policy.setOnClickListener(this);
        tv_top_control_layout_setting_rocker_speed_fast.setOnClickListener(this);
        tv_top_control_layout_setting_rocker_speed_middle.setOnClickListener(this);
        tv_top_control_layout_setting_rocker_speed_slow.setOnClickListener(this);

        tv_top_control_layout_setting_shooting.setOnClickListener(this);
        tv_top_control_layout_setting_holder.setOnClickListener(this);
        tv_top_control_layout_setting_general.setOnClickListener(this);

        iv_top_control_layout_setting_flash_close.setOnClickListener(this);
        tv_top_control_layout_setting_flash_auto.setOnClickListener(this);
        tv_top_control_layout_setting_flash_open.setOnClickListener(this);
        tv_top_control_layout_setting_flash_keep.setOnClickListener(this);

        tv_top_control_layout_setting_ratio_4_3.setOnClickListener(this);
        tv_top_control_layout_setting_ratio_16_9.setOnClickListener(this);
        tv_top_control_layout_setting_ratio_1_1.setOnClickListener(this);
        tv_top_control_layout_setting_ratio_full.setOnClickListener(this);

        tv_top_control_layout_setting_format_h264.setOnClickListener(this);
        tv_top_control_layout_setting_format_h265.setOnClickListener(this);

        ll_top_control_layout_setting_white_balance.setOnClickListener(this);

        // Each switch gets its own listener instance, keyed by the switch id, so one class can
        // handle all six.
        switch_top_control_layout_setting_horizontal_reverse.setOnCheckedChangeListener
                (new MyOnCheckedChangeListener(R.id.switch_top_control_layout_setting_horizontal_reverse));
        switch_top_control_layout_setting_vertical_reverse.setOnCheckedChangeListener
                (new MyOnCheckedChangeListener(R.id.switch_top_control_layout_setting_vertical_reverse));

        switch_top_control_layout_setting_gridding.setOnCheckedChangeListener
                (new MyOnCheckedChangeListener(R.id.switch_top_control_layout_setting_gridding));
        switch_top_control_layout_setting_selfilemirror.setOnCheckedChangeListener
                (new MyOnCheckedChangeListener(R.id.switch_top_control_layout_setting_selfilemirror));
        switch_top_control_layout_setting_aimed.setOnCheckedChangeListener
                (new MyOnCheckedChangeListener(R.id.switch_top_control_layout_setting_aimed));
        switch_top_control_layout_setting_homepage.setOnCheckedChangeListener
                (new MyOnCheckedChangeListener(R.id.switch_top_control_layout_setting_homepage));

        // The RecyclerView needs a layout manager before initData attaches the adapter, or it lays
        // out no items.
        rv_top_control_layout_setting_white_balance.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));

        // Uses the account's current shooting mode as the visibility mode for the first fill.
        initData(Atom2Account.getInstance().userInfo.currentShootingModel);
    }

    /**
     * Copies the account state into every widget and decides which rows are visible for
     * currentMode. The ratio highlight is chosen from the account's currentShootingModel rather
     * than the argument, so both should agree. Each call builds a new progress listener, adapter
     * and item listener.
     */
    public void initData(int currentMode) {

        // The handler is kept across calls so messages already queued still reach a live handler.
        if (mHandler == null) {
            mHandler = new MyHandler(this);
        }

        mSettingProgressListener = new SettingProgressListener();
        spv_top_control_layout_setting_zoom.setOnSettingProgressListener(mSettingProgressListener);

        // getWhiteBalanceList also refills the whiteBalanceList field, which MyHandler indexes
        // when it sets the label.
        mWhiteBalanceAdapter = new WhiteBalanceAdapter(getContext(), rv_top_control_layout_setting_white_balance);
        rv_top_control_layout_setting_white_balance.setAdapter(mWhiteBalanceAdapter);
        mWhiteBalanceAdapter.setData(getWhiteBalanceList());
        mWhiteBalanceAdapter.setOnItemClickListener(new WhiteBalanceItemListener());
        // Highlights the stored white-balance position in the list.
        mWhiteBalanceAdapter.setSelectedIndex(Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);

        // Every fill resets the view to the shooting tab.
        controlTopView(tv_top_control_layout_setting_shooting, true);
        sv_top_control_layout_setting_shooting.setVisibility(VISIBLE);

        //初始化分辩率
        int currentModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        // Only modes 0 to 3 touch the ratio buttons. Mode 3 has no stored field, so resolutions
        // stays 0 and 4:3 is highlighted.
        if (currentModel == 2
                || currentModel == 1
                || currentModel == 3
                || currentModel == 0) {
            // Each mode has its own stored index: mode 2 uses pictureSize, mode 1 uses
            // panoramaResolution and mode 0 uses nightSceneResolution.
            int resolutions = 0;
            if (currentModel == 2) {
                resolutions = Atom2Account.getInstance().userInfo.shootingModelParameter.pictureSize;
            } else if (currentModel == 1) {
                resolutions = Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaResolution;
            } else if (currentModel == 0) {
                resolutions = Atom2Account.getInstance().userInfo.shootingModelParameter.nightSceneResolution;
            }
            // Any value other than 0, 1 or 2 falls through to the full-frame button. For example,
            // 3 or 7 both highlight full.
            if (resolutions == 0) {//4:3
                controlRatioView(tv_top_control_layout_setting_ratio_4_3, true);
            } else if (resolutions == 1) {//16:9
                controlRatioView(tv_top_control_layout_setting_ratio_16_9, true);
            } else if (resolutions == 2) {//1:1
                controlRatioView(tv_top_control_layout_setting_ratio_1_1, true);

            } else {
                controlRatioView(tv_top_control_layout_setting_ratio_full, true);
            }
        }
        //初始化闪光灯
        int flash_mode = Atom2Account.getInstance().userInfo.cameraParameter.flash_mode;
        // A flash_mode outside 0 to 3 leaves all four buttons as they were.
        if (flash_mode == 0) {//关
            controlFlashView(iv_top_control_layout_setting_flash_close, true);
        } else if (flash_mode == 1) {//自动
            controlFlashView(tv_top_control_layout_setting_flash_auto, true);

        } else if (flash_mode == 2) {//开
            controlFlashView(tv_top_control_layout_setting_flash_open, true);

        } else if (flash_mode == 3) {//常开
            controlFlashView(tv_top_control_layout_setting_flash_keep, true);
        }

        //初始化编码格式
        if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFormat == 0) {//H264
            // Only 0 counts as H264; any other stored value highlights H265.
            controlFormatView(tv_top_control_layout_setting_format_h264, true);
        } else {// H265
            controlFormatView(tv_top_control_layout_setting_format_h265, true);
        }


        //初始化摇杆速度
        int rockerSpeedPosition = Atom2Account.getInstance().userInfo.yuntaiParam.rockerSpeedPosition;
        // A speed outside 0 to 2 leaves the three speed buttons untouched.
        if (rockerSpeedPosition == 2)//高速
        {
            controlRockerSpeedView(tv_top_control_layout_setting_rocker_speed_fast, true);
        } else if (rockerSpeedPosition == 1)//中速
        {
            controlRockerSpeedView(tv_top_control_layout_setting_rocker_speed_middle, true);
        } else if (rockerSpeedPosition == 0)//低速
        {
            controlRockerSpeedView(tv_top_control_layout_setting_rocker_speed_slow, true);
        }

        //初始化 速度 变焦
        int zoomFoucingSpeedPosition = Atom2Account.getInstance().userInfo.yuntaiParam.zoomFoucingSpeedPosition;
        Log.d(TAG, "initData: speedProgress = " + zoomFoucingSpeedPosition);
        // The slider shows the reverse of the stored value: a stored 30 appears as progress 70.
        // SettingProgressListener reverses it again on the way back.
        spv_top_control_layout_setting_zoom.setCurrentProgress(100 - zoomFoucingSpeedPosition);


        // Row visibility by mode: mode 1 hides format, mirror, formal and resolution. Mode 4 shows
        // format and formal only. Mode 0 hides all four. Mode 2 shows mirror and resolution.
        if (currentMode == 1)//全景
        {
            ll_top_control_layout_setting_format.setVisibility(GONE);
            rl_mirror.setVisibility(GONE);
            ll_top_control_layout_setting_resolution.setVisibility(GONE);
            formal.setVisibility(GONE);
        } else if (currentMode == 4) {//摄影

            ll_top_control_layout_setting_format.setVisibility(VISIBLE);
            rl_mirror.setVisibility(GONE);
            formal.setVisibility(VISIBLE);
            ll_top_control_layout_setting_resolution.setVisibility(GONE);
        } else if (currentMode == 0) {
            ll_top_control_layout_setting_format.setVisibility(GONE);
            rl_mirror.setVisibility(GONE);
            formal.setVisibility(GONE);

            ll_top_control_layout_setting_resolution.setVisibility(GONE);

        } else if (currentMode == 2) {
            ll_top_control_layout_setting_format.setVisibility(GONE);
            rl_mirror.setVisibility(VISIBLE);
            formal.setVisibility(GONE);
            ll_top_control_layout_setting_resolution.setVisibility(VISIBLE);
            if (currentMode == 6
                    || currentMode == 7
                    || currentMode == 5) {
                ll_top_control_layout_setting_resolution.setVisibility(View.GONE);
            }
        } else {
            // Any other mode shows the resolution row only, and modes 5, 6 and 7 then hide it
            // again.
            ll_top_control_layout_setting_format.setVisibility(GONE);
            rl_mirror.setVisibility(GONE);
            formal.setVisibility(GONE);
            ll_top_control_layout_setting_resolution.setVisibility(VISIBLE);
            if (currentMode == 6
                    || currentMode == 7
                    || currentMode == 5) {
                ll_top_control_layout_setting_resolution.setVisibility(View.GONE);
            }

        }

        //初始化摇杆方向
        int rockerVertical = Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical;
        // Only 1 means reversed; any other value leaves the switch off.
        int rockerHorizontal = Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal;

        // setChecked notifies the switch's listener when the checked state actually changes, so
        // restoring a reversed axis also runs MyOnCheckedChangeListener. That writes the same
        // value back and may resend the direction to the device.
        if (rockerVertical == 1) {
            switch_top_control_layout_setting_vertical_reverse.setChecked(true);
        } else {
            switch_top_control_layout_setting_vertical_reverse.setChecked(false);
        }

        if (rockerHorizontal == 1) {
            switch_top_control_layout_setting_horizontal_reverse.setChecked(true);
        } else {
            switch_top_control_layout_setting_horizontal_reverse.setChecked(false);

        }

        // These setChecked calls also fire the switch listeners when the state flips, which calls
        // mOnSettingListener if one is already set.
        boolean settingGrid = Atom2Account.getInstance().userInfo.settingsParameter.openGrid;
        switch_top_control_layout_setting_gridding.setChecked(settingGrid);

        boolean settingMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
        switch_top_control_layout_setting_selfilemirror.setChecked(settingMirror);
        boolean gunsight = Atom2Account.getInstance().userInfo.settingsParameter.gunsight;
        switch_top_control_layout_setting_aimed.setChecked(gunsight);
        boolean purificationHomePage = Atom2Account.getInstance().userInfo.settingsParameter.purificationHomePage;
        switch_top_control_layout_setting_homepage.setChecked(purificationHomePage);

        int wbPosition = Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition;
        //设置白平衡
        if (mHandler != null) {
            // Posts the label update instead of setting it directly, so the text changes on the
            // next looper turn through the same path as an item click.
            Message msg = mHandler.obtainMessage(MSG_UPDATE_WHITE_BALANCE, wbPosition, 0);
            msg.sendToTarget();
        }

        // The version label keeps its layout text when the name comes back null or empty.
        String versionName = UpdateVersionUtil.getVersionName(getContext());
        if (!TextUtils.isEmpty(versionName)) {
            tv_software_version.setText(versionName);
        }
    }

    /**
     * 控制顶部三个按钮默认选项
     *
     * @param view
     * @param isSelected
     */
    private void controlTopView(View view, boolean isSelected) {
        // Resets all three tabs to white and colours the given one, if it is a TextView, with
        // C_F7D14B. It then hides all three scroll views, leaving the caller to show the one it
        // wants; isSelected does not change the result.
        this.tv_top_control_layout_setting_shooting.setTextColor(getContext().getResources().getColor(R.color.white));
        this.tv_top_control_layout_setting_holder.setTextColor(getContext().getResources().getColor(R.color.white));
        this.tv_top_control_layout_setting_general.setTextColor(getContext().getResources().getColor(R.color.white));
        if (view instanceof TextView)
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.C_F7D14B));
        this.sv_top_control_layout_setting_shooting.setVisibility(GONE);
        this.sv_top_control_layout_setting_holder.setVisibility(GONE);
        this.sv_top_control_layout_setting_general.setVisibility(GONE);
    }

    /**
     * 控制顶闪光灯动态默认选项
     *
     * @param view
     * @param isSelected
     */
    private void controlFlashView(View view, boolean isSelected) {
        // Resets all four flash buttons to the unselected background first, so at most one ends up
        // highlighted. The close button is an ImageView, so its icon is reset instead of its text
        // colour.
        this.iv_top_control_layout_setting_flash_close.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.iv_top_control_layout_setting_flash_close.setImageResource(R.drawable.top_control_layout_setting_flash);
        this.tv_top_control_layout_setting_flash_auto.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.tv_top_control_layout_setting_flash_open.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.tv_top_control_layout_setting_flash_keep.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);

        this.tv_top_control_layout_setting_flash_auto.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        this.tv_top_control_layout_setting_flash_open.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        this.tv_top_control_layout_setting_flash_keep.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        // With isSelected false, all four stay unselected. Otherwise a TextView gets black text
        // and the ImageView gets the clicked flash icon.
        if (isSelected) {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            if (view instanceof TextView)
                ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.black));
            else if (view instanceof ImageView)
                ((ImageView) view).setImageResource(R.mipmap.icon_flash_click);
        }
    }

    private void controlRatioView(View view, boolean isSelected) {
        // Radio-style: every ratio button is reset, then the given one is highlighted. The view
        // must be a TextView or the cast below throws ClassCastException.
        this.tv_top_control_layout_setting_ratio_4_3.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.tv_top_control_layout_setting_ratio_16_9.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.tv_top_control_layout_setting_ratio_1_1.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.tv_top_control_layout_setting_ratio_full.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.tv_top_control_layout_setting_ratio_4_3.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        this.tv_top_control_layout_setting_ratio_16_9.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        this.tv_top_control_layout_setting_ratio_1_1.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        this.tv_top_control_layout_setting_ratio_full.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        if (isSelected) {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.black));
        } else {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        }
    }

    private void controlFormatView(View view, boolean isSelected) {
        // The same reset-then-highlight pattern for the two codec buttons; view must be one of
        // those TextViews.
        this.tv_top_control_layout_setting_format_h264.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.tv_top_control_layout_setting_format_h265.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.tv_top_control_layout_setting_format_h264.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        this.tv_top_control_layout_setting_format_h265.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        if (isSelected) {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.black));
        } else {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        }
    }

    private void controlRockerSpeedView(View view, boolean isSelected) {
        // The same reset-then-highlight pattern for the three speed buttons; view must be a
        // TextView.
        this.tv_top_control_layout_setting_rocker_speed_fast.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.tv_top_control_layout_setting_rocker_speed_middle.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.tv_top_control_layout_setting_rocker_speed_slow.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        this.tv_top_control_layout_setting_rocker_speed_fast.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        this.tv_top_control_layout_setting_rocker_speed_middle.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        this.tv_top_control_layout_setting_rocker_speed_slow.setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        if (isSelected) {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.black));
        } else {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
            ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.top_control_layout_white_balance_color));
        }
    }

    /**
     * 设置闪光灯模式，回调闪光灯数据更改
     *
     * @param flashMode
     */
    private boolean setSettingFlashData(int flashMode) {
        // Returns false and changes nothing when the mode is already stored, which tells onClick
        // to skip the highlight. For example, clicking auto while flash_mode is 1 does nothing.
        if (Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == flashMode) {
            return false;//表示没有执行
        }
        // The account is updated before the listener runs, so the callback can read the new mode
        // from the account.
        Atom2Account.getInstance().userInfo.cameraParameter.flash_mode = flashMode;
        if (mOnSettingListener != null) {
            mOnSettingListener.onSettingFlashUpdate(flashMode);
        }
        return true;
    }

    /**
     * 设置分辨率，本地更改数据并回调
     *
     * @param resolution 分辩率index
     */
    private void setSettingResolutionData(int resolution, String str) {
        // Stores the ratio index for modes 2, 1 and 0 only; any other mode returns without storing
        // or calling back. An index equal to the stored one also returns early, so no callback
        // repeats.
        int currentMode = Atom2Account.getInstance().userInfo.currentShootingModel;
        if (currentMode == 2
                || currentMode == 1
                || currentMode == 0) {
            if (currentMode == 2) {
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureSize == resolution) {
                    return;
                }
                Atom2Account.getInstance().userInfo.shootingModelParameter.pictureSize = resolution;
            } else if (currentMode == 1) {
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaResolution == resolution) {
                    return;
                }
                Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaResolution = resolution;
            } else if (currentMode == 0) {
                if (Atom2Account.getInstance().userInfo.shootingModelParameter.nightSceneResolution == resolution) {
                    return;
                }
                Atom2Account.getInstance().userInfo.shootingModelParameter.nightSceneResolution = resolution;
            }
            // Any non-null label other than 16:9, 4:3 or 1:1 is normalised to "full" before it is
            // stored and reported. For example, index 3 with "full" stays "full". A null label
            // takes the else branch unchanged.
            if (str != null && !str.equals("16:9") && !str.equals("4:3") && !str.equals("1:1")) {
                str = "full";
                Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(currentMode, "full");
            } else
                Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(currentMode, str);
            if (mOnSettingListener != null) {
                mOnSettingListener.onSettingResolutionUpdate(str);
            }
        }
    }

    /**
     * 获取白平衡默认列表
     *
     * @return
     */
    private ArrayList<Integer> getWhiteBalanceList() {
        // Builds a fresh list each call and stores it in the field. Index 0 is the auto entry,
        // which WhiteBalanceItemListener treats as automatic white balance.
        whiteBalanceList = new ArrayList<>();
        whiteBalanceList.add(R.string.auto);
        whiteBalanceList.add(R.string.white_balance_sunny);
        whiteBalanceList.add(R.string.white_balance_cloudy);
        whiteBalanceList.add(R.string.white_balance_incandescent);
        whiteBalanceList.add(R.string.white_balance_fluorescent);
        return whiteBalanceList;
    }

    /***
     * 白平衡View动画
     */
    private void setWhiteBalanceViewAnimation(Context context, View view, boolean isSHow) {
        // Returns without doing anything if either argument is null.
        if (context == null || view == null) {
            return;
        }
        if (isSHow) {
            // The slide-in and slide-out animations are forced to 200 ms with no repeat, whatever
            // the XML resource sets. Visibility switches at the moment the animation starts.
            Animation topSlideAnimation = AnimationUtils.loadAnimation(context, R.anim.top_in_a);
            topSlideAnimation.setDuration(200);
            topSlideAnimation.setRepeatCount(0);
            view.startAnimation(topSlideAnimation);
            view.setVisibility(VISIBLE);
        } else {
            Animation topSlideAnimation = AnimationUtils.loadAnimation(context, R.anim.top_out_a);
            topSlideAnimation.setDuration(200);
            topSlideAnimation.setRepeatCount(0);
            view.startAnimation(topSlideAnimation);
            view.setVisibility(GONE);
        }
    }

    /****
     *设置摇杆速度
     */
    private void setRockerSpeed(final int position) {
        // Stores the new speed in the account before the connection check, so the choice is kept
        // even with no device and is shown again by initData.
        Log.e(TAG, "setRockerSpeed:position = " + position);
        Atom2Account.getInstance().userInfo.yuntaiParam.rockerSpeedPosition = position;
        // With no real Bluetooth connection, nothing is sent and no retry is scheduled.
        if (!Communication.getInstance().isBtRealConnect()) {//没有连接直接返回
            return;
        }
        // Retries only when the first direct send fails. Any earlier retry timer is cancelled
        // first, so only the newest speed keeps being resent.
        if (!Communication.getInstance().setRockerSpeed(position)) {
            if (setRockerSpeedTimer != null) {
                setRockerSpeedTimer.cancel();
            }
            setRockerSpeedTimer = new RxTimer();
            // The timer is given 100 as its interval. Each tick resends the speed and stops when a
            // send succeeds or when the tick number passed in is greater than 5.
            setRockerSpeedTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (Communication.getInstance().setRockerSpeed(position)) {
                        setRockerSpeedTimer.cancel();
                    } else if (number > 5) {
                        setRockerSpeedTimer.cancel();
                    }
                }
            }, "setRockerSpeed");
        }
    }

    /***
     * 设置摇杆方向
     */
    private void setRockerDirection(final boolean vertical, final boolean isSelect) {
        // Unlike setRockerSpeed, this does not store anything; MyOnCheckedChangeListener writes
        // rocker_vertical or rocker_horizontal before calling it.
        if (!Communication.getInstance().isBtRealConnect()) {//没有连接直接返回
            return;
        }
        // The retry pattern matches setRockerSpeed: cancel the older timer, start a new one, and
        // stop on success or after the tick number passes 5.
        if (!Communication.getInstance().setRockerDirection(vertical, isSelect)) {
            if (setRockerDirectionTimer != null) {
                setRockerDirectionTimer.cancel();
            }
            setRockerDirectionTimer = new RxTimer();
            setRockerDirectionTimer.interval(100, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (Communication.getInstance().setRockerDirection(vertical, isSelect)) {
                        setRockerDirectionTimer.cancel();
                    } else if (number > 5) {
                        setRockerDirectionTimer.cancel();
                    }
                }
            }, "setRockerDirection");
        }
    }

    /**
     * Converts slider progress back to the stored zoom and focus speed.
     */
    private class SettingProgressListener implements SettingProgressView.OnSettingProgressListener {

        @Override
        public void onProgress(float progress) {
            // The stored value is 100 minus progress, truncated by the int cast. For example,
            // progress 80.6 gives 19.4, which is stored as 19.
            Atom2Account.getInstance().userInfo.yuntaiParam.zoomFoucingSpeedPosition = (int) (100 - progress);
            Log.d(TAG, "onProgress: progress = " + progress);
        }
    }

    /**
     * Handles a tap on a white-balance list entry.
     */
    private class WhiteBalanceItemListener implements WhiteBalanceAdapter.OnItemClickListener {

        @Override
        public void onItemClick(int position) {
            // Tapping the entry already selected changes nothing and sends no callback or label
            // update.
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition == position) {
                return;//表示没有执行
            }
            Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition = position;
            // Position 0 is the auto entry, so wbAuto is true only for it.
            if (position == 0) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.wbAuto = true;
            } else {
                Atom2Account.getInstance().userInfo.shootingModelParameter.wbAuto = false;
            }
            if (mOnSettingListener != null) {
                mOnSettingListener.onSettingWhiteBalanceUpdate(position);
            }
            // The label is updated through MyHandler, which also checks the position against the
            // list size.
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(MSG_UPDATE_WHITE_BALANCE, position, 0);
                msg.sendToTarget();
            }
        }

    }

    /**
     * A single class serves all six switches. The id passed at construction selects which account
     * field is written and which callback runs.
     */
    private class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private int viewId;

        public MyOnCheckedChangeListener(int settingViewId) {
            viewId = settingViewId;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reversal is stored as 1 or 0. The horizontal switch sends with vertical set to
            // false, and the vertical switch sends with it set to true.
            if (viewId == R.id.switch_top_control_layout_setting_horizontal_reverse) {
                Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal = isChecked ? 1 : 0;
                setRockerDirection(false, isChecked);
            } else if (viewId == R.id.switch_top_control_layout_setting_vertical_reverse) {
                Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical = isChecked ? 1 : 0;
                setRockerDirection(true, isChecked);
            } else if (viewId == R.id.switch_top_control_layout_setting_gridding) {
                Atom2Account.getInstance().userInfo.settingsParameter.openGrid = isChecked;
                if (mOnSettingListener != null) {
                    mOnSettingListener.onSettingGridUpdate(isChecked);
                }
            } else if (viewId == R.id.switch_top_control_layout_setting_selfilemirror) {
                // The new value is written to openSelfileMirror before the callback runs, because
                // onSettingMirrorUpdate takes no argument.
                Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror = isChecked;
                if (mOnSettingListener != null) {
                    mOnSettingListener.onSettingMirrorUpdate();
                }
            } else if (viewId == R.id.switch_top_control_layout_setting_aimed) {
                Atom2Account.getInstance().userInfo.settingsParameter.gunsight = isChecked;
                if (mOnSettingListener != null) {
                    mOnSettingListener.gunsight(isChecked);
                }
            } else if (viewId == R.id.switch_top_control_layout_setting_homepage) {
                Atom2Account.getInstance().userInfo.settingsParameter.purificationHomePage = isChecked;
                if (mOnSettingListener != null) {
                    mOnSettingListener.purificationHomePage(isChecked);
                }
            }
        }
    }

    /**
     * Re-skins the panels for the given rotation and turns them to match it. 270 and 90 get corner
     * backgrounds, and any other value gets the bottom background. The new value in currentdegress
     * takes effect in onLayout only on the next layout pass.
     */
    public void topControlChildView(int degress) {
        Log.d(TAG, "topControlChildView:  degress = " + degress);
        Log.d(TAG, "topControlChildView: " + rl_top_control_layout_setting_view.getWidth() + " , " + rl_top_control_layout_setting_view.getHeight());
        if (degress == 270) {
            currentdegress = degress;
            rl_top_control_layout_setting_view.setBackgroundResource(R.drawable.top_control_layout_rightbottom_bg);
            rl_top_control_layout_setting_view1.setBackgroundResource(R.drawable.top_control_layout_rightbottom_bg);

            rl_top_control_layout_setting_white_balance_view.setBackgroundResource(R.drawable.top_control_layout_rightbottom_bg);
            Log.d(TAG, "topControlChildView: " + rl_top_control_layout_setting_view.getWidth() + " , " + rl_top_control_layout_setting_view.getHeight());
        } else if (degress == 90) {
            currentdegress = degress;
            rl_top_control_layout_setting_view.setBackgroundResource(R.drawable.top_control_layout_leftbottom_bg);

            rl_top_control_layout_setting_white_balance_view.setBackgroundResource(R.drawable.top_control_layout_leftbottom_bg);
            rl_top_control_layout_setting_view1.setBackgroundResource(R.drawable.top_control_layout_leftbottom_bg);
        } else {
            currentdegress = degress;
            rl_top_control_layout_setting_view.setBackgroundResource(R.drawable.top_control_layout_bottom_bg);
            rl_top_control_layout_setting_white_balance_view.setBackgroundResource(R.drawable.top_control_layout_bottom_bg);
            rl_top_control_layout_setting_view1.setBackgroundResource(R.drawable.top_control_layout_bottom_bg);

            // In the default branch, this overwrites the bottom background set three lines above,
            // so the main panel ends up transparent while the other two keep the bottom
            // background.
            rl_top_control_layout_setting_view.setBackgroundResource(R.color.transparent);
        }
        // Only the main panel and the white-balance panel are rotated, by minus the angle: 90
        // gives -90 and 270 gives -270. rl_top_control_layout_setting_view1 gets a new background
        // but no rotation.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(rl_top_control_layout_setting_view, "rotation", -degress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(rl_top_control_layout_setting_white_balance_view, "rotation", -degress));
        // A zero duration makes the rotation jump to its end value at once instead of animating.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs the normal layout first, then sizes the two panels from the mode, the selected tab
        // and the rotation.
        super.onLayout(changed, left, top, right, bottom);

        //不同的模式重新判断那个按钮被选中

        int currentModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        // A mode change since the last pass resets the selected tab to shooting before heights are
        // chosen.
        if (model2 != currentModel) {
            model2 = currentModel;
            TopControlSettingLayout.whichView = R.id.tv_top_control_layout_setting_shooting;
        }

        // Both panels take the width of the main panel. Each height starts equal to that width, so
        // the default is a square.
        temp1 = rl_top_control_layout_setting_view.getWidth();

        int h1 = temp1;
        int h2 = temp1;

        // At 90 or 270 degrees, and for any mode not listed below, both panels stay square.
        if (currentdegress == 270 || currentdegress == 90) {
            //横向时保持正方形布局
        } else if (currentModel == 0) {

            // For the shooting tab, h1 sets the main panel and h2 the white-balance panel. In mode
            // 0, a density of 3 gives 780 px and 1041 px. For the holder tab, only h1 changes and
            // h2 stays square.
            if (whichView == R.id.tv_top_control_layout_setting_shooting) {
                h1 = (int) dp2px(260);
                h2 = (int) dp2px(347);
            }
            if (whichView == R.id.tv_top_control_layout_setting_holder) {
                h1 = (int) dp2px(308);
            }

        } else if (currentModel == 5) {

            if (whichView == R.id.tv_top_control_layout_setting_shooting) {
                h1 = (int) dp2px(260);
                h2 = (int) dp2px(347);
            }
            if (whichView == R.id.tv_top_control_layout_setting_holder) {
                h1 = (int) dp2px(368);
            }

        } else if (currentModel == 6) {

            if (whichView == R.id.tv_top_control_layout_setting_shooting) {
                h1 = (int) dp2px(310);
                h2 = (int) dp2px(347);
            }
            if (whichView == R.id.tv_top_control_layout_setting_holder) {
                h1 = (int) dp2px(368);
            }

        } else if (currentModel == 4) {

            if (whichView == R.id.tv_top_control_layout_setting_shooting) {
                h1 = (int) dp2px(330);
                h2 = (int) dp2px(347);
            }
            if (whichView == R.id.tv_top_control_layout_setting_holder) {
                h1 = (int) dp2px(368);
            }

        } else if (currentModel == 1) {//全景

            if (whichView == R.id.tv_top_control_layout_setting_shooting) {
                h1 = (int) dp2px(260);
                h2 = (int) dp2px(347);
            }
            if (whichView == R.id.tv_top_control_layout_setting_holder) {
                h1 = (int) dp2px(368);
            }

        } else if (currentModel == 3) {

            if (whichView == R.id.tv_top_control_layout_setting_shooting) {
                h1 = (int) dp2px(310);
                h2 = (int) dp2px(347);
            }
            if (whichView == R.id.tv_top_control_layout_setting_holder) {
                h1 = (int) dp2px(368);
            }

        } else if (currentModel == 2) {
            if (whichView == R.id.tv_top_control_layout_setting_shooting) {
                h1 = (int) dp2px(310);
                h2 = (int) dp2px(347);
            }
            if (whichView == R.id.tv_top_control_layout_setting_holder) {
                h1 = (int) dp2px(368);
            }

        }
        // New params request another layout pass: set them only when the size changes.
        setSize(rl_top_control_layout_setting_view, temp1, h1);
        setSize(rl_top_control_layout_setting_white_balance_view, temp1, h2);
    }

    /**
     * Replaces the layout params with new RelativeLayout.LayoutParams, so any margins or rules in
     * the old params are dropped and the parent must accept that type.
     */
    private static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null || lp.width != width || lp.height != height) {
            view.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        }
    }

    /**
     * Converts dp to pixels with the display density. Before initView sets context it assumes a
     * density of 3, so 260 dp becomes 780.
     */
    public float dp2px(float dpValue) {
        if (context == null) {
            return dpValue * 3;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Passing null turns off every setting callback, because each call site checks for null.
     */
    public void setOnSettingListener(OnTopControlLayoutListener listener) {
        mOnSettingListener = listener;
    }

    /**
     * Writes the static temp field, so the value is shared by every instance.
     */
    public void setvalue(int value) {
        TopControlSettingLayout.temp = value;
    }

}
