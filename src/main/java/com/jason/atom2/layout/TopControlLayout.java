/*
 * Builds the camera screen's top control bar, where each icon button opens or closes one settings
 * panel and all other panels close. Each icon's ImageView carries a ButtonInfo tag holding its
 * selected flag and its default and selected drawable ids. controlTopButton resets every tag and
 * then flips the tapped one, while controlTopView and setSettingViewAnimation pick the visible
 * panel. Child panels call back into the on*Update and exposureItem methods, which read the shared
 * Atom2Account shooting parameters to choose icons. updateModel hides buttons per shooting mode,
 * derecitonChange counter-rotates the icons for device orientation, and the battery and Bluetooth
 * methods read the Communication singleton.
 */
package com.jason.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jason.atom2.R;
import com.jason.atom2.communication.Communication;
import com.jason.atom2.model.ButtonInfo;
import com.jason.atom2.myinterface.OnSettingHolderAutoCorrection;
import com.jason.atom2.myinterface.OnTopControlItemListener;
import com.jason.atom2.myinterface.OnTopControlLayoutListener;
import com.jason.atom2.utils.DataLoadsUtils;
import com.jason.common.model.atom2.Atom2Account;

import java.util.List;
import java.util.Objects;

/**
 * Implements the click listener and the item-listener interfaces of its child panels, so taps on
 * its own icons and selections made inside the panels all come back into this one view.
 */
public class TopControlLayout extends LinearLayout
        implements View.OnClickListener,
        OnTopControlItemListener,
        TopControlParameterLayout.CallControlTopView,
        TopControlExposureTimeLayout.exposureItemListener {

    private static final String TAG = TopControlLayout.class.getSimpleName();

    //----------------------------------top----------------------------------
    private RelativeLayout rl_top_control_layout;
    /**
     * Backdrop behind the settings and follow-mode panels: setSettingViewAnimation turns it black
     * when one of them opens, and every top-icon branch of onClick turns it transparent again.
     */
    private LinearLayout ll_top_control_layout_button_top_l;

    private RelativeLayout rl_top_control_layout_button_top;
    /**
     * Although named like a LinearLayout, this is a RelativeLayout; controlTopView turns its
     * background black while a lower panel is open and transparent when that panel closes, and
     * derecitonChange mirrors it at 270 degrees.
     */
    private RelativeLayout ll_top_control_layout_button_top;
    /**
     * Follow-mode panel container, shown and hidden only through showFollowModeView; every
     * top-icon branch of onClick forces it INVISIBLE before opening another panel.
     */
    private RelativeLayout rl_top_control_layout_follow_mode;//跟踪

    /**
     * Mirrored with rotationY -180 inside the already mirrored top row at 270 degrees, which
     * cancels the flip for its own children.
     */
    private LinearLayout ll_top_control_layout_button_linearLayout_top;

    /**
     * The ten icons from home to setting each get a ButtonInfo tag in initView; controlTopButton
     * and resetButtonTag rely on that tag and return early where it is absent.
     */
    private ImageView iv_top_control_layout_home;//home
    private ImageView iv_top_control_layout_parameter;//参数
    private ImageView iv_top_control_layout_video_resolution;//视频分辨率
    private ImageView iv_top_control_layout_beauty;//美颜
    private ImageView iv_top_control_layout_countdown;//倒计时
    private ImageView iv_top_control_layout_delay;//延时
    private ImageView iv_top_control_layout_slow;//慢动作
    private ImageView iv_top_control_layout_exposure_time;//曝光时间
    private ImageView iv_top_control_layout_panorama_parameter;//全景参数
    private ImageView iv_top_control_layout_setting;//设置

    /**
     * Visible and blinking only while Bluetooth is disconnected; bleStauteChange hides it on
     * connect and shows the gimbal battery icon in its place.
     */
    private ImageView iv_top_control_layout_bluetooth;//蓝牙
    /**
     * Shows the gimbal battery drawable chosen by showYuntaiBattery; it is visible only while
     * connected.
     */
    private ImageView iv_top_control_layout_bluetooth_electricity;//蓝牙电量
    /**
     * Phone battery drawable set by showPhoneBattery; the drawable goes into the background, not
     * the image source.
     */
    private ImageView iv_top_control_layout_electricity;//电量

    //----------------------------------bottom----------------------------------
    private LinearLayout ll_top_control_layout_button_bottom;//底部
    /**
     * Each of these containers wraps one panel; controlTopView keeps at most one of the first
     * eight visible, and a tap on a container is forwarded to its icon in onClick.
     */
    private RelativeLayout rl_top_control_layout_parameter;//参数
    private RelativeLayout rl_top_control_layout_video_resolution;//视频分辨率
    private RelativeLayout rl_top_control_layout_beauty;//美颜
    private RelativeLayout rl_top_control_layout_countdown;//倒计时
    private RelativeLayout rl_top_control_layout_exposure_time;//曝光时间
    private RelativeLayout rl_top_control_layout_video_delay;//延时视频
    private RelativeLayout rl_top_control_layout_slow;//慢动作
    private RelativeLayout rl_top_control_layout_panorama_parameter;//全景参数
    /**
     * Unlike the other containers, settings is opened and closed by setSettingViewAnimation
     * instead of controlTopView, so controlTopView never hides it.
     */
    private RelativeLayout rl_top_control_layout_setting;//设置

    /**
     * Middle strip for the delay modes; updateModel shows it only for modes 5, 6 and 7 and hides
     * it for every other mode.
     */
    private RelativeLayout rl_top_control_layout_delay_middle;//延时
    private DelayMiddleLayout delay_middle_layout;

    //----------------------------------param----------------------------------
    private TopControlParameterLayout top_control_parameter_layout;//参数
    private TopControlVideoResolutionLayout top_control_video_resolution_layout;//视频分辨率
    private TopControlBeautyLayout top_control_beauty_layout;//美颜
    private TopControlCountDownLayout top_control_countdown_layout;//倒计时
    private TopControlExposureTimeLayout top_control_exposure_time_layout;//曝光时间
    private TopControlVideoDelayResolutionLayout top_control_video_delay_resolution_layout;//延时视频
    private TopControlSlowLayout top_control_slow;//慢动作
    private TopControlPanoramaParameterLayout top_control_panorama_parameter_layout;//全景参数
    private TopControlSettingLayout top_control_setting_layout;//设置
    private TopControlFollowModeLayout top_control_follow_mode_layout;//跟随模式

    //----------------------------------侦听器----------------------------------
    private OnTopControlLayoutListener mTopControlLayoutListener;

    /**
     * Every constructor ends in initView, so the views and tags are bound whichever inflation path
     * creates this layout.
     */
    public TopControlLayout(Context context) {
        super(context);
        initView(context);
    }

    public TopControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TopControlLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Set in initView; the methods here call getContext() instead of reading this field.
     */
    private Context context;

    /**
     * Top icons toggle their own selected look and their panel; panel containers forward to their
     * icon with callOnClick, which re-enters this method. is270 is set on some branches before
     * controlTopButton runs, because controlTopButton reads it to pick the delay icon in mode 5.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_top_control_layout_home) {
            controlTopButton(iv_top_control_layout_home);
            if (mTopControlLayoutListener != null) {
                ButtonInfo buttonInfo = (ButtonInfo) iv_top_control_layout_home.getTag();
                // Runs after controlTopButton, so isSelected already holds the new state: the
                // first tap turns false into true and reports onBackHome(true), and a second tap
                // reports false.
                mTopControlLayoutListener.onBackHome(buttonInfo.isSelected);
            }

        } else if (view.getId() == R.id.iv_top_control_layout_parameter) {
            // Cleared before the toggle so controlTopButton does not apply the mode-5 static
            // delay-icon substitution.
            is270 = false;
            ll_top_control_layout_button_top_l.setBackgroundResource(R.color.transparent);
            rl_top_control_layout_follow_mode.setVisibility(View.INVISIBLE);
            controlTopButton(iv_top_control_layout_parameter);
            controlTopView(rl_top_control_layout_parameter);
        } else if (view.getId() == R.id.iv_top_control_layout_video_resolution) {
            ll_top_control_layout_button_top_l.setBackgroundResource(R.color.transparent);
            rl_top_control_layout_follow_mode.setVisibility(View.INVISIBLE);
            controlTopButton(iv_top_control_layout_video_resolution);
            controlTopView(rl_top_control_layout_video_resolution);

        } else if (view.getId() == R.id.iv_top_control_layout_beauty) {
            ll_top_control_layout_button_top_l.setBackgroundResource(R.color.transparent);
            rl_top_control_layout_follow_mode.setVisibility(View.INVISIBLE);
            is270 = false;
            Log.d(TAG, "onClick: ------------------");
            controlTopButton(iv_top_control_layout_beauty);
            controlTopView(rl_top_control_layout_beauty);

        } else if (view.getId() == R.id.iv_top_control_layout_countdown) {
            ll_top_control_layout_button_top_l.setBackgroundResource(R.color.transparent);
            rl_top_control_layout_follow_mode.setVisibility(View.INVISIBLE);
            controlTopButton(iv_top_control_layout_countdown);
            controlTopView(rl_top_control_layout_countdown);

        } else if (view.getId() == R.id.iv_top_control_layout_delay) {
            ll_top_control_layout_button_top_l.setBackgroundResource(R.color.transparent);
            rl_top_control_layout_follow_mode.setVisibility(View.INVISIBLE);
            // Set before controlTopButton so that in mode 5 the delay icon is replaced by the
            // shared static pair instead of the per-button pair.
            is270 = true;
            controlTopButton(iv_top_control_layout_delay);
            controlTopView(rl_top_control_layout_video_delay);

            // After the panel is toggled, mode 5 calls disVisible and mode 6 calls aVisible on the
            // delay panel; any other mode leaves that panel as it was.
            int currentSM = Atom2Account.getInstance().userInfo.currentShootingModel;
            if (currentSM == 5) {
                top_control_video_delay_resolution_layout.disVisible();
            } else if (currentSM == 6) {
                top_control_video_delay_resolution_layout.aVisible();
            }

        } else if (view.getId() == R.id.iv_top_control_layout_exposure_time) {
            ll_top_control_layout_button_top_l.setBackgroundResource(R.color.transparent);
            rl_top_control_layout_follow_mode.setVisibility(View.INVISIBLE);
            controlTopButton(iv_top_control_layout_exposure_time);
            controlTopView(rl_top_control_layout_exposure_time);

        } else if (view.getId() == R.id.iv_top_control_layout_slow) {
            ll_top_control_layout_button_top_l.setBackgroundResource(R.color.transparent);
            rl_top_control_layout_follow_mode.setVisibility(View.INVISIBLE);
            controlTopButton(iv_top_control_layout_slow);
            controlTopView(rl_top_control_layout_slow);

        } else if (view.getId() == R.id.iv_top_control_layout_panorama_parameter) {
            ll_top_control_layout_button_top_l.setBackgroundResource(R.color.transparent);
            rl_top_control_layout_follow_mode.setVisibility(View.INVISIBLE);
            controlTopButton(iv_top_control_layout_panorama_parameter);
            controlTopView(rl_top_control_layout_panorama_parameter);

        } else if (view.getId() == R.id.iv_top_control_layout_setting) {
            ll_top_control_layout_button_top_l.setBackgroundResource(R.color.transparent);
            rl_top_control_layout_follow_mode.setVisibility(View.INVISIBLE);
            is270 = false;
            controlTopButton(iv_top_control_layout_setting);
            // Passing true always shows the settings panel, so a tap on the settings icon opens
            // settings even when it is already open; only its icon toggles.
            setSettingViewAnimation(getContext(), rl_top_control_layout_setting, true);

        } else if (view.getId() == R.id.rl_top_control_layout_parameter) {
            // callOnClick re-enters onClick with the icon, so tapping anywhere on the container
            // behaves like tapping the icon itself.
            iv_top_control_layout_parameter.callOnClick();
        } else if (view.getId() == R.id.rl_top_control_layout_video_resolution) {
            iv_top_control_layout_video_resolution.callOnClick();
        } else if (view.getId() == R.id.rl_top_control_layout_beauty) {
            iv_top_control_layout_beauty.callOnClick();
        } else if (view.getId() == R.id.rl_top_control_layout_countdown) {
            iv_top_control_layout_countdown.callOnClick();
        } else if (view.getId() == R.id.rl_top_control_layout_video_delay) {
            iv_top_control_layout_delay.callOnClick();
        } else if (view.getId() == R.id.rl_top_control_layout_exposure_time) {
            iv_top_control_layout_exposure_time.callOnClick();
        } else if (view.getId() == R.id.rl_top_control_layout_slow) {
            iv_top_control_layout_slow.callOnClick();
        } else if (view.getId() == R.id.rl_top_control_layout_panorama_parameter) {
            iv_top_control_layout_panorama_parameter.callOnClick();
        } else if (view.getId() == R.id.rl_top_control_layout_setting) {
            // Records the settings container size before it is hidden below.
            w = rl_top_control_layout_setting.getWidth();
            h = rl_top_control_layout_setting.getHeight();
            controlTopButton(iv_top_control_layout_setting);
            // Toggles the settings icon and passes false, which hides the settings panel and
            // clears the left-hand backdrop.
            setSettingViewAnimation(getContext(), rl_top_control_layout_setting, false);
        } else if (view.getId() == R.id.rl_top_control_layout_follow_mode) {
            // Hides follow mode, resets every button and tells the listener through
            // onFollowModelClose.
            showFollowModeView(false);
        } else if (view.getId() == R.id.iv_top_control_layout_bluetooth) {
            // Bluetooth taps are only reported to the listener; the icon's look changes only
            // through bleStauteChange.
            if (mTopControlLayoutListener != null) {
                mTopControlLayoutListener.clickBleButton();
            }
        } else if (view.getId() == R.id.iv_top_control_layout_electricity) {
        }
        // Runs after every branch, including the re-entrant callOnClick ones, so any click clears
        // both delay-icon flags until onVideoDelayResolutionUpdate copies the delay button's state
        // into them again; updateModel reads them for modes 5 and 6.
        isSelectStatic = false;
        isSelectTract = false;
    }

    //蓝牙状态，ui变化
    private AlphaAnimation alphaAnimation;
    private AlphaAnimation alphaAnimation1;

    /**
     * Connected: shows the gimbal battery icon, stops the blink and hides the Bluetooth icon.
     * Disconnected: hides the battery icon and blinks a red Bluetooth icon. One AlphaAnimation is
     * reused across calls.
     */
    public void bleStauteChange(boolean isConnnect, int bleLevel) {//true 连接上
        if (isConnnect) {
            iv_top_control_layout_bluetooth_electricity.setVisibility(View.VISIBLE);
            iv_top_control_layout_bluetooth.setImageResource(R.mipmap.home_icon_bluetooth);
            // On a first call that arrives as connected, no animation exists yet, hence the null
            // check.
            if (alphaAnimation != null) {
                alphaAnimation.cancel();
            }
            // Dropping the reference makes the next disconnect build a fresh animation instead of
            // reusing the cancelled one.
            alphaAnimation = null;
            iv_top_control_layout_bluetooth.clearAnimation();
            iv_top_control_layout_bluetooth.setVisibility(View.GONE);

        } else {
            iv_top_control_layout_bluetooth_electricity.setVisibility(View.GONE);
            iv_top_control_layout_bluetooth.setVisibility(View.VISIBLE);
            iv_top_control_layout_bluetooth.setImageResource(R.mipmap.home_icon_bluetooth_red_bg);
            iv_top_control_layout_bluetooth.clearAnimation();
            // Created on first use; a running instance is cancelled before it is reconfigured and
            // restarted.
            if (alphaAnimation == null) {
                alphaAnimation = new AlphaAnimation(0f, 1.0f);
            } else {
                alphaAnimation.cancel();
            }
            // Alpha goes from 0 to 1 in 500 ms and REVERSE plays it back down, so one full fade
            // out and in lasts 1 second and repeats until a connect call stops it.
            alphaAnimation.setDuration(500);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            iv_top_control_layout_bluetooth.setAnimation(alphaAnimation);
            alphaAnimation.start();
        }
    }

    /**
     * Forwards the preview touch-down to the delay middle strip.
     */
    public void onTouchDownGLView() {
        delay_middle_layout.onTouchDownGLView();
    }

    /**
     * Picks the gimbal battery drawable from yuntailevestatus and yuntaiBatteryLevel. In status 0
     * the level is bucketed: 35 gives the _20 drawable, 65 gives _50, 85 gives _80, while 100 and
     * any value outside 0..99, negatives included, fall to _100. Status 1 shows the charge
     * drawable, status 2 the _100 drawable, and any other status uses a two-way split at 20.
     */
    public void showYuntaiBattery() {
        switch (Communication.getInstance().yuntailevestatus) {
            case 0:
                // Both the 0..19 bucket and the 20..49 bucket set the same _20 drawable, so within
                // status 0 the first visible change comes at 50.
                if (Communication.getInstance().yuntaiBatteryLevel < 20 && Communication.getInstance().yuntaiBatteryLevel >= 0) {
                    iv_top_control_layout_bluetooth_electricity.setBackgroundResource(R.mipmap.home_icon_elec_none_yuntai_20);
                } else if (Communication.getInstance().yuntaiBatteryLevel < 50 && Communication.getInstance().yuntaiBatteryLevel >= 20) {
                    iv_top_control_layout_bluetooth_electricity.setBackgroundResource(R.mipmap.home_icon_elec_none_yuntai_20);
                } else if (Communication.getInstance().yuntaiBatteryLevel < 80 && Communication.getInstance().yuntaiBatteryLevel >= 50) {
                    iv_top_control_layout_bluetooth_electricity.setBackgroundResource(R.mipmap.home_icon_electricity_yuntai_50);
                } else if (Communication.getInstance().yuntaiBatteryLevel < 100 && Communication.getInstance().yuntaiBatteryLevel >= 80) {
                    iv_top_control_layout_bluetooth_electricity.setBackgroundResource(R.mipmap.home_icon_electricity_yuntai_80);
                } else {
                    iv_top_control_layout_bluetooth_electricity.setBackgroundResource(R.mipmap.home_icon_electricity_yuntai_100);
                }
                break;
            case 1:
                iv_top_control_layout_bluetooth_electricity.setBackgroundResource(R.mipmap.home_icon_elec_charge_yuntai_charge);
                break;
            case 2:
                iv_top_control_layout_bluetooth_electricity.setBackgroundResource(R.mipmap.home_icon_electricity_yuntai_100);
                break;
            default:
                // Here 20 itself counts as low: a level of 20 shows elec_none and 21 shows the
                // plain electricity drawable.
                if (Communication.getInstance().yuntaiBatteryLevel <= 20) {
                    iv_top_control_layout_bluetooth_electricity.setBackgroundResource(R.mipmap.home_icon_elec_none);
                } else {
                    iv_top_control_layout_bluetooth_electricity.setBackgroundResource(R.mipmap.home_icon_electricity);
                }
                break;
        }
    }

    /**
     * Same scheme for the phone, keyed on phonelevestatus: 2 shows the charge drawable, 3 buckets
     * phoneleve (for example 60 gives _50 and 90 gives _80), 5 shows _100. Any other status shows
     * _20 at 20 or below and _50 above it.
     */
    public void showPhoneBattery() {
        switch (Communication.getInstance().phonelevestatus) {
            case 2:
                iv_top_control_layout_electricity.setBackgroundResource(R.mipmap.home_icon_elec_charge_phone_charge);
                break;
            case 3:
                if (Communication.getInstance().phoneleve < 20 && Communication.getInstance().phoneleve >= 0) {
                    iv_top_control_layout_electricity.setBackgroundResource(R.mipmap.home_icon_elec_none_phone_20);
                } else if (Communication.getInstance().phoneleve < 50 && Communication.getInstance().phoneleve >= 20) {
                    iv_top_control_layout_electricity.setBackgroundResource(R.mipmap.home_icon_elec_none_phone_20);

                } else if (Communication.getInstance().phoneleve < 80 && Communication.getInstance().phoneleve >= 50) {
                    iv_top_control_layout_electricity.setBackgroundResource(R.mipmap.home_icon_electricity_phone_50);
                } else if (Communication.getInstance().phoneleve < 100 && Communication.getInstance().phoneleve >= 80) {
                    iv_top_control_layout_electricity.setBackgroundResource(R.mipmap.home_icon_electricity_phone_80);
                } else {
                    iv_top_control_layout_electricity.setBackgroundResource(R.mipmap.home_icon_electricity_phone_100);
                }
                break;
            case 5:
                iv_top_control_layout_electricity.setBackgroundResource(R.mipmap.home_icon_electricity_phone_100);
                break;
            default:
                if (Communication.getInstance().phoneleve <= 20) {
                    iv_top_control_layout_electricity.setBackgroundResource(R.mipmap.home_icon_elec_none_phone_20);
                } else {
                    iv_top_control_layout_electricity.setBackgroundResource(R.mipmap.home_icon_electricity_phone_50);
                }
                break;
        }
    }

    //------------------------------------------------------初始化------------------------------------------------------
    private void initView(Context context) {
        // Inflates the bar into this view; every findViewById below depends on it running first.
        inflate(context, R.layout.atom2_top_control_layout, this);
        this.context = context;

        rl_top_control_layout = findViewById(R.id.rl_top_control_layout);
        ll_top_control_layout_button_top_l = findViewById(R.id.ll_top_control_layout_button_top_l);
        rl_top_control_layout_button_top = findViewById(R.id.rl_top_control_layout_button_top);
        ll_top_control_layout_button_top = findViewById(R.id.ll_top_control_layout_button_top);
        ll_top_control_layout_button_linearLayout_top = findViewById(R.id.ll_top_control_layout_button_linearLayout_top);
        iv_top_control_layout_home = findViewById(R.id.iv_top_control_layout_home);
        iv_top_control_layout_parameter = findViewById(R.id.iv_top_control_layout_parameter);
        iv_top_control_layout_video_resolution = findViewById(R.id.iv_top_control_layout_video_resolution);
        iv_top_control_layout_beauty = findViewById(R.id.iv_top_control_layout_beauty);
        iv_top_control_layout_countdown = findViewById(R.id.iv_top_control_layout_countdown);
        iv_top_control_layout_delay = findViewById(R.id.iv_top_control_layout_delay);
        iv_top_control_layout_slow = findViewById(R.id.iv_top_control_layout_slow);
        iv_top_control_layout_exposure_time = findViewById(R.id.iv_top_control_layout_exposure_time);
        iv_top_control_layout_panorama_parameter = findViewById(R.id.iv_top_control_layout_panorama_parameter);
        iv_top_control_layout_setting = findViewById(R.id.iv_top_control_layout_setting);
        iv_top_control_layout_bluetooth = findViewById(R.id.iv_top_control_layout_bluetooth);
        iv_top_control_layout_bluetooth_electricity = findViewById(R.id.iv_top_control_layout_bluetooth_electricity);
        iv_top_control_layout_electricity = findViewById(R.id.iv_top_control_layout_electricity);
        // Called as soon as the phone battery view is bound, so the bar starts with a battery
        // drawable before any status update arrives.
        showPhoneBattery();

        // Looks up the same view as the earlier assignment to this field; both resolve the same
        // id.
        ll_top_control_layout_button_top = findViewById(R.id.ll_top_control_layout_button_top);
        ll_top_control_layout_button_bottom = findViewById(R.id.ll_top_control_layout_button_bottom);
        rl_top_control_layout_parameter = findViewById(R.id.rl_top_control_layout_parameter);
        rl_top_control_layout_video_resolution = findViewById(R.id.rl_top_control_layout_video_resolution);
        rl_top_control_layout_beauty = findViewById(R.id.rl_top_control_layout_beauty);
        rl_top_control_layout_countdown = findViewById(R.id.rl_top_control_layout_countdown);
        rl_top_control_layout_exposure_time = findViewById(R.id.rl_top_control_layout_exposure_time);
        rl_top_control_layout_video_delay = findViewById(R.id.rl_top_control_layout_video_delay);
        rl_top_control_layout_slow = findViewById(R.id.rl_top_control_layout_slow);
        rl_top_control_layout_panorama_parameter = findViewById(R.id.rl_top_control_layout_panorama_parameter);
        rl_top_control_layout_setting = findViewById(R.id.rl_top_control_layout_setting);
        rl_top_control_layout_follow_mode = findViewById(R.id.rl_top_control_layout_follow_mode);
        rl_top_control_layout_delay_middle = findViewById(R.id.rl_top_control_layout_delay_middle);

        // Each tag starts unselected with a default drawable and a selected mipmap; the update
        // methods called at the end of initView then swap in the ids that match the stored
        // parameters.
        iv_top_control_layout_home.setTag(new ButtonInfo(false, R.drawable.top_control_layout_home, R.mipmap.nav_icon_home_click));
        iv_top_control_layout_parameter.setTag(new ButtonInfo(false, R.drawable.top_control_layout_parameter, R.mipmap.nav_icon_parameter_click));
        iv_top_control_layout_video_resolution.setTag(new ButtonInfo(false, R.drawable.top_control_layout_video_1080_30, R.mipmap.icon_video_1080p30fps_click));
        iv_top_control_layout_beauty.setTag(new ButtonInfo(false, R.drawable.top_control_layout_beauty, R.mipmap.nav_icon_beauty_click));
        iv_top_control_layout_countdown.setTag(new ButtonInfo(false, R.drawable.top_control_layout_countdown_off, R.mipmap.nav_icon_off_click));
        // This starting pair equals the delaySpeed 0 mapping in onVideoDelayResolutionUpdate.
        iv_top_control_layout_delay.setTag(new ButtonInfo(false, R.drawable.top_control_layout_video_delay_x5, R.mipmap.nav_icon_5times_click));
        // This starting pair equals the exposureTime 0 mapping in exposureItem; initView does not
        // call exposureItem, so this icon keeps this pair until the exposure panel calls back.
        iv_top_control_layout_exposure_time.setTag(new ButtonInfo(false, R.mipmap.maskgroupe4, R.mipmap.maskgroupe4click));
        iv_top_control_layout_slow.setTag(new ButtonInfo(false, R.drawable.top_control_layout_slow, R.mipmap.nav_icon_exposedtime_click));
        iv_top_control_layout_panorama_parameter.setTag(new ButtonInfo(false, R.drawable.top_control_layout_panorama_parameter, R.mipmap.nav_icon_panorama_click));
        iv_top_control_layout_setting.setTag(new ButtonInfo(false, R.drawable.top_control_layout_setting, R.mipmap.nav_icon_setting_click));
        // Static fields shared by every ButtonInfo: the delay button's mode-5 icons start as the
        // 720p30 pair until delaySpeed 4 to 6 replaces them.
        ButtonInfo.defaultBitmapIdS = R.mipmap.icon_video_720p30fps;
        ButtonInfo.selectedBitmapIdS = R.mipmap.icon_video_720p30fps_click;

        top_control_parameter_layout = findViewById(R.id.top_control_parameter_layout);
        top_control_video_resolution_layout = findViewById(R.id.top_control_video_resolution_layout);
        top_control_beauty_layout = findViewById(R.id.top_control_beauty_layout);
        top_control_countdown_layout = findViewById(R.id.top_control_countdown_layout);
        top_control_panorama_parameter_layout = findViewById(R.id.top_control_panorama_parameter_layout);
        top_control_setting_layout = findViewById(R.id.top_control_setting_layout);
        top_control_follow_mode_layout = findViewById(R.id.top_control_follow_mode_layout);
        top_control_exposure_time_layout = findViewById(R.id.top_control_exposure_time_layout);
        top_control_video_delay_resolution_layout = findViewById(R.id.top_control_video_delay_resolution_layout);
        top_control_slow = findViewById(R.id.top_control_slow);
        delay_middle_layout = findViewById(R.id.delay_middle_layout);

        iv_top_control_layout_home.setOnClickListener(this);
        iv_top_control_layout_parameter.setOnClickListener(this);
        iv_top_control_layout_video_resolution.setOnClickListener(this);
        iv_top_control_layout_beauty.setOnClickListener(this);
        iv_top_control_layout_countdown.setOnClickListener(this);
        iv_top_control_layout_delay.setOnClickListener(this);
        iv_top_control_layout_exposure_time.setOnClickListener(this);
        iv_top_control_layout_slow.setOnClickListener(this);
        iv_top_control_layout_panorama_parameter.setOnClickListener(this);
        iv_top_control_layout_setting.setOnClickListener(this);

        // Lets the parameter panel close or reopen itself through callControlTopViewMethod.
        top_control_parameter_layout.setListenerControlTopView(this);
        iv_top_control_layout_bluetooth.setOnClickListener(this);
        iv_top_control_layout_electricity.setOnClickListener(this);

        rl_top_control_layout_parameter.setOnClickListener(this);
        rl_top_control_layout_video_resolution.setOnClickListener(this);
        rl_top_control_layout_beauty.setOnClickListener(this);
        rl_top_control_layout_countdown.setOnClickListener(this);
        rl_top_control_layout_exposure_time.setOnClickListener(this);
        rl_top_control_layout_video_delay.setOnClickListener(this);
        rl_top_control_layout_slow.setOnClickListener(this);
        rl_top_control_layout_panorama_parameter.setOnClickListener(this);
        rl_top_control_layout_setting.setOnClickListener(this);
        rl_top_control_layout_follow_mode.setOnClickListener(this);
        // Registered here, but onClick has no branch for this id, so a tap only reaches the flag
        // reset at the end of onClick.
        rl_top_control_layout_delay_middle.setOnClickListener(this);

        // Each panel reports its selection back here, and the matching on*Update method redraws
        // the top icon from Atom2Account.
        top_control_exposure_time_layout.setOnExposureItemListener(this);
        top_control_panorama_parameter_layout.setOnPanoramaItemListener(this);
        top_control_countdown_layout.setOnCountDownItemListener(this);
        top_control_video_resolution_layout.setOnVideoResolutionItemListener(this);
        top_control_video_delay_resolution_layout.setOnVideoDelayItemListener(this);
        top_control_slow.setOnSlowSpeedItemListener(this);

        // Must run after the tags are set, since each update returns early on a missing tag.
        // Passing null to onSlowSpeedUpdate makes it look the speed label up from the stored
        // index.
        onCountDownUpdate();
        onPanoramaUpdate();
        onVideoResolutionUpdate();
        onVideoDelayResolutionUpdate();
        onSlowSpeedUpdate(null);
    }

    /**
     * Set by onClick: true only after the delay icon is tapped, false after parameter, beauty or
     * settings; the other icons leave it unchanged.
     */
    private boolean is270 = false;
    /**
     * Becomes 1 when a 270-degree turn mirrors the bar; 0 and 90 undo the mirror only while it is
     * 1, and nothing shown here sets it back to 0.
     */
    private int currentValue = 0;

    /**
     * Counter-rotates every icon by -i degrees with zero duration, so they jump to the new angle
     * at once. At 270 the rows are also mirrored with rotationY 180 while their icons get -180 to
     * stay readable. At 0 or 90 the mirror is undone only if one was applied. Other angles, such
     * as 180, leave rotationY untouched. Every child panel then gets the same angle.
     */
    public void derecitonChange(int i) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_home, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_parameter, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_video_resolution, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_panorama_parameter, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_beauty, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_countdown, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_delay, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_exposure_time, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_slow, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_setting, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_bluetooth_electricity, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_electricity, "rotation", -i));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_bluetooth, "rotation", -i));
        animatorSet.setDuration(0);
        animatorSet.start();

        // playTogether appends to the set that already ran, so this second start runs the mirror
        // animators alongside the rotation ones; with zero duration, both land on their final
        // values at once.
        if (i == 270) {
            animatorSet.playTogether(ObjectAnimator.ofFloat(ll_top_control_layout_button_top, "rotationY", 180));
            animatorSet.playTogether(ObjectAnimator.ofFloat(ll_top_control_layout_button_linearLayout_top, "rotationY", -180));
            animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_home, "rotationY", -180));
            animatorSet.playTogether(ObjectAnimator.ofFloat(ll_top_control_layout_button_bottom, "rotationY", 180));
            animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_bluetooth_electricity, "rotationY", -180));
            animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_electricity, "rotationY", -180));
            animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_bluetooth, "rotationY", -180));
            animatorSet.setDuration(0);
            animatorSet.start();

            // Records the mirror so that a later 0 or 90 knows to reset rotationY to 0.
            currentValue = 1;

        } else if (i == 0) {
            if (currentValue == 1) {
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_top_control_layout_button_top, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_top_control_layout_button_linearLayout_top, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_home, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_top_control_layout_button_bottom, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_bluetooth_electricity, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_electricity, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_bluetooth, "rotationY", 0));
                animatorSet.setDuration(0);
                animatorSet.start();
            }
        } else if (i == 90) {
            if (currentValue == 1) {
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_top_control_layout_button_top, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_top_control_layout_button_linearLayout_top, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_home, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_top_control_layout_button_bottom, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_bluetooth_electricity, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_electricity, "rotationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_bluetooth, "rotationY", 0));
                animatorSet.setDuration(0);
                animatorSet.start();
            }
        }

        // Child panels apply their own orientation handling with the same angle the icons used.
        top_control_setting_layout.topControlChildView(i);
        top_control_parameter_layout.topControlChildView(i);
        top_control_panorama_parameter_layout.topControlChildView(i);
        top_control_video_resolution_layout.topControlChildView(i);
        top_control_video_delay_resolution_layout.topControlChildView(i);
        top_control_follow_mode_layout.topControlChildView(i);
        top_control_slow.topControlChildView(i);
        top_control_countdown_layout.topControlChildView(i);
        top_control_beauty_layout.topControlChildView(i);
        delay_middle_layout.topControlChildView(i);

    }

    //进入下面的view时，操作top按钮显示的效果
    private void controlTopButton(View view) {

        int currentSM = Atom2Account.getInstance().userInfo.currentShootingModel;

        ButtonInfo buttonInfo = (ButtonInfo) view.getTag();
        if (buttonInfo == null) {
            return;
        }
        // Must be captured before the reset loop below, which sets every isSelected to false,
        // including this one.
        boolean isSelected = buttonInfo.isSelected;
        resetButtonTag(iv_top_control_layout_home);//首页
        resetButtonTag(iv_top_control_layout_parameter);//参数
        resetButtonTag(iv_top_control_layout_video_resolution);//视频分辨率
        resetButtonTag(iv_top_control_layout_beauty);//美颜
        resetButtonTag(iv_top_control_layout_countdown);//倒计时
        resetButtonTag(iv_top_control_layout_delay);//延时
        resetButtonTag(iv_top_control_layout_exposure_time);//曝光时间
        resetButtonTag(iv_top_control_layout_slow);//慢动作
        resetButtonTag(iv_top_control_layout_panorama_parameter);//全景参数
        resetButtonTag(iv_top_control_layout_setting);//设置
        if (view instanceof ImageView) {
            if (isSelected) {
                buttonInfo.isSelected = false;
                ((ImageView) view).setImageResource(buttonInfo.defaultBitmapId);
            } else {
                buttonInfo.isSelected = true;
                ((ImageView) view).setImageResource(buttonInfo.selectedBitmapId);
            }
            //模式5下延时按钮使用静态的分辨率图片
            if (currentSM == 5) {
                // In mode 5 with is270 set, the delay icon just chosen is replaced by the shared
                // static pair. Going from unselected to selected shows selectedBitmapIdS,
                // otherwise defaultBitmapIdS.
                if (is270 && view == iv_top_control_layout_delay) {
                    ((ImageView) view).setImageResource(ButtonInfo.defaultBitmapIdS);
                    // Example in mode 5 with is270 set: an unselected delay icon that is tapped
                    // ends on selectedBitmapIdS; a selected one that is tapped stays on
                    // defaultBitmapIdS.
                    if (!isSelected) {
                        ((ImageView) view).setImageResource(ButtonInfo.selectedBitmapIdS);
                    }
                }
            }
            // The same ButtonInfo object was changed in place; setting it again keeps the tag
            // pointing at it.
            view.setTag(buttonInfo);
        }
    }


    /**
     * Clears one icon's selected flag and shows its default drawable. In mode 5 every call also
     * puts the static default on the delay icon, so after a full reset sweep the delay button
     * shows defaultBitmapIdS instead of its own default.
     */
    private void resetButtonTag(View view) {

        int currentSM = Atom2Account.getInstance().userInfo.currentShootingModel;

        if (view instanceof ImageView) {
            ButtonInfo buttonInfo = (ButtonInfo) view.getTag();
            if (buttonInfo == null) {
                return;
            }
            buttonInfo.isSelected = false;
            ((ImageView) view).setImageResource(buttonInfo.defaultBitmapId);
            if (currentSM == 5) {
                iv_top_control_layout_delay.setImageResource(ButtonInfo.defaultBitmapIdS);
            }
            view.setTag(buttonInfo);
        }
    }

    private int w;
    private int h;

    public void setHolderAutoCorrectionListener(OnSettingHolderAutoCorrection holderAutoCorrection) {
    }

    /**
     * Passes the version text straight to the settings panel.
     */
    public void updateSettingGeneralVersionUI(String versionName) {
        top_control_setting_layout.updateSettingGeneralVersionUI(versionName);
    }

    public void updateSettingGeneralDeviceNameUI(String deviceName) {
        top_control_setting_layout.updateSettingGeneralDeviceNameUI(deviceName);
    }

    /**
     * Reads the target's visibility before hiding all eight panels, so tapping the open panel
     * closes it and tapping another switches to it. Example: beauty open and beauty tapped reads
     * VISIBLE, so everything stays hidden and the backdrop goes transparent. A panel left
     * INVISIBLE also takes the closing branch and ends GONE.
     */
    private void controlTopView(View view) {
        int visibility = view.getVisibility();
        rl_top_control_layout_parameter.setVisibility(GONE);
        rl_top_control_layout_beauty.setVisibility(GONE);
        rl_top_control_layout_countdown.setVisibility(GONE);
        rl_top_control_layout_panorama_parameter.setVisibility(GONE);
        rl_top_control_layout_slow.setVisibility(GONE);
        rl_top_control_layout_exposure_time.setVisibility(GONE);
        rl_top_control_layout_video_delay.setVisibility(GONE);
        rl_top_control_layout_video_resolution.setVisibility(GONE);
        // Only a panel that was GONE reopens; the black backdrop shows while it is open.
        if (visibility == GONE) {
            view.setVisibility(VISIBLE);
            ll_top_control_layout_button_top.setBackgroundResource(R.color.black);
            ll_top_control_layout_button_bottom.setVisibility(GONE);

        } else {
            view.setVisibility(GONE);
            ll_top_control_layout_button_top.setBackgroundResource(R.color.transparent);
            ll_top_control_layout_button_bottom.setVisibility(GONE);
        }
    }

    public void setSettingInVisible() {
    }

    /**
     * Switches visibility directly, with no animation. Six panels are hidden on every call;
     * resolution and delay are hidden only when opening. With a null context or view it returns
     * after hiding those six, leaving the target untouched.
     */
    private void setSettingViewAnimation(Context context, View view, boolean isTrue) {
        rl_top_control_layout_parameter.setVisibility(GONE);
        rl_top_control_layout_beauty.setVisibility(GONE);
        rl_top_control_layout_countdown.setVisibility(GONE);
        rl_top_control_layout_panorama_parameter.setVisibility(GONE);
        rl_top_control_layout_slow.setVisibility(GONE);
        rl_top_control_layout_exposure_time.setVisibility(GONE);
        ll_top_control_layout_button_top.setBackgroundResource(R.color.transparent);
        if (context == null || view == null) {
            return;
        }

        // Opening hides the bottom row and shows the target over the black left-hand backdrop;
        // closing hides the target and clears that backdrop.
        if (isTrue) {
            rl_top_control_layout_video_resolution.setVisibility(GONE);
            rl_top_control_layout_video_delay.setVisibility(GONE);
            ll_top_control_layout_button_bottom.setVisibility(GONE);
            view.setVisibility(VISIBLE);
            ll_top_control_layout_button_top_l.setBackgroundResource(R.color.black);
        } else {
            view.setVisibility(GONE);
            ll_top_control_layout_button_bottom.setVisibility(GONE);
            ll_top_control_layout_button_top_l.setBackgroundResource(R.color.transparent);
        }
    }

    /**
     * Resets every icon to unselected first, so no top icon appears active while follow mode is
     * shown or after it closes. Only closing notifies the listener.
     */
    public void showFollowModeView(boolean isShow) {
        resetButtonTag(iv_top_control_layout_home);//首页
        resetButtonTag(iv_top_control_layout_parameter);//参数
        resetButtonTag(iv_top_control_layout_video_resolution);//视频分辨率
        resetButtonTag(iv_top_control_layout_beauty);//美颜
        resetButtonTag(iv_top_control_layout_countdown);//倒计时
        resetButtonTag(iv_top_control_layout_delay);//延时
        resetButtonTag(iv_top_control_layout_exposure_time);//曝光时间
        resetButtonTag(iv_top_control_layout_slow);//慢动作
        resetButtonTag(iv_top_control_layout_panorama_parameter);//全景参数
        resetButtonTag(iv_top_control_layout_setting);//设置
        Log.d(TAG, "showFollowModeView: isShow = " + isShow);
        if (isShow) {
            setSettingViewAnimation(getContext(), rl_top_control_layout_follow_mode, true);
        } else {
            setSettingViewAnimation(getContext(), rl_top_control_layout_follow_mode, false);
            if (mTopControlLayoutListener != null) {
                mTopControlLayoutListener.onFollowModelClose();
            }
        }
    }

    /**
     * Tears down the settings panel and always returns false.
     */
    public boolean onBackPressed() {
        if (top_control_setting_layout != null) {
            top_control_setting_layout.destroy();
        }
        return false;
    }

    /**
     * Stores the listener and hands the same object to each child panel that takes one; the
     * exposure and panorama panels get none here, only this view as their item listener.
     */
    public void setOnTopControlLayoutListener(OnTopControlLayoutListener listener) {
        mTopControlLayoutListener = listener;
        if (top_control_parameter_layout != null) {
            top_control_parameter_layout.setOnParameterListener(listener);
        }
        if (top_control_video_resolution_layout != null) {
            top_control_video_resolution_layout.setOnVideoResolutionListener(listener);
        }
        if (top_control_beauty_layout != null) {
            top_control_beauty_layout.setOnBeautyListener(listener);
        }
        if (top_control_countdown_layout != null) {
            top_control_countdown_layout.setOnCountDownListener(listener);
        }
        if (top_control_setting_layout != null) {
            top_control_setting_layout.setOnSettingListener(listener);
        }
        if (top_control_follow_mode_layout != null) {
            top_control_follow_mode_layout.setOnFollowModeListener(listener);
        }
        if (top_control_video_delay_resolution_layout != null) {
            top_control_video_delay_resolution_layout.setOnVideoResolutionListener(listener);
        }
        if (top_control_slow != null) {
            top_control_slow.setOnSlowSpeedListener(listener);
        }
    }

    /**
     * Forwards the automatic ISO, shutter and white balance values to the parameter panel for
     * display.
     */
    public void setAutoParameter(String isoParameter, String Shutter, String whiteBalance) {
        if (top_control_parameter_layout != null) {
            top_control_parameter_layout.setAutoParameter(isoParameter, Shutter, whiteBalance);
        }
    }

    /**
     * Starts from all ten icons visible and the middle strip hidden, then each mode hides its own
     * set. Example: mode 3 leaves home, parameter, video resolution, beauty and setting. Any mode
     * without a case, such as 8, hides the same icons as mode 2. The settings panel is then told
     * the mode.
     */
    public void updateModel(int i) {
        iv_top_control_layout_home.setVisibility(VISIBLE);
        iv_top_control_layout_parameter.setVisibility(VISIBLE);
        iv_top_control_layout_video_resolution.setVisibility(VISIBLE);
        iv_top_control_layout_beauty.setVisibility(VISIBLE);
        iv_top_control_layout_countdown.setVisibility(VISIBLE);
        iv_top_control_layout_delay.setVisibility(VISIBLE);
        iv_top_control_layout_exposure_time.setVisibility(VISIBLE);
        iv_top_control_layout_slow.setVisibility(VISIBLE);
        iv_top_control_layout_panorama_parameter.setVisibility(VISIBLE);
        iv_top_control_layout_setting.setVisibility(VISIBLE);
        rl_top_control_layout_delay_middle.setVisibility(GONE);

        switch (i) {
            case 0:
                iv_top_control_layout_video_resolution.setVisibility(GONE);
                iv_top_control_layout_beauty.setVisibility(GONE);
                iv_top_control_layout_countdown.setVisibility(GONE);
                iv_top_control_layout_delay.setVisibility(GONE);
                iv_top_control_layout_slow.setVisibility(GONE);
                iv_top_control_layout_panorama_parameter.setVisibility(GONE);
                break;
            case 1:
                iv_top_control_layout_video_resolution.setVisibility(GONE);
                iv_top_control_layout_beauty.setVisibility(GONE);
                iv_top_control_layout_delay.setVisibility(GONE);
                iv_top_control_layout_exposure_time.setVisibility(GONE);
                iv_top_control_layout_slow.setVisibility(GONE);
                break;
            case 2:
                iv_top_control_layout_video_resolution.setVisibility(GONE);
                iv_top_control_layout_panorama_parameter.setVisibility(GONE);
                iv_top_control_layout_delay.setVisibility(GONE);
                iv_top_control_layout_exposure_time.setVisibility(GONE);
                iv_top_control_layout_slow.setVisibility(GONE);
                break;
            case 3:
                iv_top_control_layout_countdown.setVisibility(GONE);
                iv_top_control_layout_panorama_parameter.setVisibility(GONE);
                iv_top_control_layout_delay.setVisibility(GONE);
                iv_top_control_layout_exposure_time.setVisibility(GONE);
                iv_top_control_layout_slow.setVisibility(GONE);
                break;

            case 4:
                iv_top_control_layout_video_resolution.setVisibility(GONE);
                iv_top_control_layout_beauty.setVisibility(GONE);
                iv_top_control_layout_countdown.setVisibility(GONE);
                iv_top_control_layout_delay.setVisibility(GONE);
                iv_top_control_layout_exposure_time.setVisibility(GONE);
                iv_top_control_layout_panorama_parameter.setVisibility(GONE);
                break;

            case 5:
                iv_top_control_layout_video_resolution.setVisibility(GONE);
                iv_top_control_layout_countdown.setVisibility(GONE);
                iv_top_control_layout_exposure_time.setVisibility(GONE);
                iv_top_control_layout_slow.setVisibility(GONE);
                iv_top_control_layout_panorama_parameter.setVisibility(GONE);
                rl_top_control_layout_delay_middle.setVisibility(VISIBLE);
                // Mode 5 passes true to the middle strip, while modes 6 and 7 pass false.
                delay_middle_layout.initData(true);
                // Uses the shared static pair, with the state last copied by
                // onVideoDelayResolutionUpdate and cleared by any onClick.
                if (isSelectStatic) {
                    iv_top_control_layout_delay.setImageResource(ButtonInfo.selectedBitmapIdS);
                } else {
                    iv_top_control_layout_delay.setImageResource(ButtonInfo.defaultBitmapIdS);
                }
                break;

            case 6:
                iv_top_control_layout_video_resolution.setVisibility(GONE);
                iv_top_control_layout_beauty.setVisibility(GONE);
                iv_top_control_layout_countdown.setVisibility(GONE);
                iv_top_control_layout_exposure_time.setVisibility(GONE);
                iv_top_control_layout_slow.setVisibility(GONE);
                iv_top_control_layout_panorama_parameter.setVisibility(GONE);
                rl_top_control_layout_delay_middle.setVisibility(VISIBLE);
                delay_middle_layout.initData(false);
                // The buttonInfo field is the delay button's tag, cached when initView calls
                // onVideoDelayResolutionUpdate, so case 6 uses the per-button pair instead of the
                // static one.
                if (isSelectTract) {
                    iv_top_control_layout_delay.setImageResource(buttonInfo.selectedBitmapId);
                } else {
                    iv_top_control_layout_delay.setImageResource(buttonInfo.defaultBitmapId);
                }
                break;
            case 7:
                iv_top_control_layout_video_resolution.setVisibility(GONE);
                iv_top_control_layout_countdown.setVisibility(GONE);
                iv_top_control_layout_exposure_time.setVisibility(GONE);
                iv_top_control_layout_slow.setVisibility(GONE);
                iv_top_control_layout_panorama_parameter.setVisibility(GONE);
                rl_top_control_layout_delay_middle.setVisibility(VISIBLE);
                // Unlike modes 5 and 6, mode 7 leaves the delay icon's image as it was.
                delay_middle_layout.initData(false);
                break;
            default:
                iv_top_control_layout_video_resolution.setVisibility(GONE);
                iv_top_control_layout_panorama_parameter.setVisibility(GONE);
                iv_top_control_layout_delay.setVisibility(GONE);
                iv_top_control_layout_exposure_time.setVisibility(GONE);
                iv_top_control_layout_slow.setVisibility(GONE);
                break;
        }
        top_control_setting_layout.initData(i);
    }

    public void changeFollowModel(int i) {
        if (top_control_follow_mode_layout != null) {
            top_control_follow_mode_layout.changeFollowModel(i);
        }
    }


    /**
     * Picks the resolution icon by matching the stored resolution text against string resources
     * and the stored frame rate against 24, 30 or 60. A value with no match keeps the previous
     * ids, but the icon is still redrawn in its current selected state.
     */
    @Override
    public void onVideoResolutionUpdate() {
        if (iv_top_control_layout_video_resolution == null) {
            return;
        }

        ButtonInfo buttonInfo = (ButtonInfo) iv_top_control_layout_video_resolution.getTag();

        if (buttonInfo == null) {
            return;
        }

        boolean isSelected = buttonInfo.isSelected;

        // Objects.equals also copes with a null stored value, which matches none of the three, so
        // the ids stay unchanged.
        if (Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution,
                getContext().getResources().getString(R.string.video_resolution_setting_4K))) {
            // Example: a resolution matching the 4K string with videoFPS 60 gives the 4k_60
            // drawable, or the 4k60fps click mipmap while the button is selected.
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS == 24) {
                buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_4k_24;
                buttonInfo.selectedBitmapId = R.mipmap.icon_video_4k24fps_click;
            } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS == 30) {
                buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_4k_30;
                buttonInfo.selectedBitmapId = R.mipmap.icon_video_4k30fps_click;
            } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS == 60) {
                buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_4k_60;
                buttonInfo.selectedBitmapId = R.mipmap.icon_video_4k60fps_click;
            }
        } else if (Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution,
                getContext().getResources().getString(R.string.video_resolution_setting_1080P))) {
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS == 24) {
                buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_1080_24;
                buttonInfo.selectedBitmapId = R.mipmap.icon_video_1080p24fps_click;
            } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS == 30) {
                buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_1080_30;
                buttonInfo.selectedBitmapId = R.mipmap.icon_video_1080p30fps_click;
            } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS == 60) {
                buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_1080_60;
                buttonInfo.selectedBitmapId = R.mipmap.icon_video_1080p60fps_click;
            }
        } else if (Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution,
                getContext().getResources().getString(R.string.video_resolution_setting_720P))) {
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS == 24) {
                buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_720_24;
                buttonInfo.selectedBitmapId = R.mipmap.icon_video_720p24fps_click;
            } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS == 30) {
                buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_720_30;
                buttonInfo.selectedBitmapId = R.mipmap.icon_video_720p30fps_click;
            } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS == 60) {
                buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_720_60;
                buttonInfo.selectedBitmapId = R.mipmap.icon_video_720p60fps_click;
            }
        }

        if (isSelected) {
            iv_top_control_layout_video_resolution.setImageResource(buttonInfo.selectedBitmapId);
        } else {
            iv_top_control_layout_video_resolution.setImageResource(buttonInfo.defaultBitmapId);
        }
        iv_top_control_layout_video_resolution.setTag(buttonInfo);
    }

    /**
     * Copies of the delay button's selected state, written only by onVideoDelayResolutionUpdate
     * and cleared at the end of onClick; updateModel reads isSelectStatic for mode 5 and
     * isSelectTract for mode 6.
     */
    private boolean isSelectStatic = false;
    private boolean isSelectTract = false;
    /**
     * Cache of the delay button's tag, read by updateModel for mode 6.
     */
    ButtonInfo buttonInfo;

    /**
     * delaySpeed 0 to 3 set this button's own pair (the x5, x10, x15 and x30 drawables); 4 to 6
     * instead set the shared static pair (the 720p, 1080p and 4K 30fps icons). Mode 6 then shows
     * its own pair and mode 5 the static one. Other modes leave the image alone, but both flags
     * are still updated.
     */
    @Override
    public void onVideoDelayResolutionUpdate() {
        int currentSM = Atom2Account.getInstance().userInfo.currentShootingModel;

        if (iv_top_control_layout_delay == null) {
            return;
        }

        boolean isSelected;
        buttonInfo = (ButtonInfo) iv_top_control_layout_delay.getTag();
        if (buttonInfo == null) {
            return;
        }

        isSelected = buttonInfo.isSelected;

        // With delaySpeed 2, only the x15 pair changes and the static pair keeps whatever was last
        // set.
        if (Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed == 0) {
            buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_delay_x5;
            buttonInfo.selectedBitmapId = R.mipmap.nav_icon_5times_click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed == 1) {
            buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_delay_x10;
            buttonInfo.selectedBitmapId = R.mipmap.nav_icon_10times_click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed == 2) {
            buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_delay_x15;
            buttonInfo.selectedBitmapId = R.mipmap.nav_icon_15times_click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed == 3) {
            buttonInfo.defaultBitmapId = R.drawable.top_control_layout_video_delay_x30;
            buttonInfo.selectedBitmapId = R.mipmap.nav_icon_30times_click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed == 4) {
            // Static fields, so this changes the mode-5 icons for every ButtonInfo; the per-button
            // pair keeps its last 0 to 3 choice for mode 6.
            ButtonInfo.defaultBitmapIdS = R.mipmap.icon_video_720p30fps;
            ButtonInfo.selectedBitmapIdS = R.mipmap.icon_video_720p30fps_click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed == 5) {
            ButtonInfo.defaultBitmapIdS = R.mipmap.icon_video_1080p30fps;
            ButtonInfo.selectedBitmapIdS = R.mipmap.icon_video_1080p30fps_click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.delaySpeed == 6) {
            ButtonInfo.defaultBitmapIdS = R.mipmap.icon_video_4k30fps;
            ButtonInfo.selectedBitmapIdS = R.mipmap.icon_video_4k30fps_click;
        }

        // Both flags get the same value, whichever mode is active.
        if (isSelected) {
            isSelectStatic = isSelected;
            isSelectTract = isSelected;
            if (currentSM == 6) {
                iv_top_control_layout_delay.setImageResource(buttonInfo.selectedBitmapId);
            } else if (currentSM == 5) {
                iv_top_control_layout_delay.setImageResource(ButtonInfo.selectedBitmapIdS);
            }
        } else {
            isSelectStatic = isSelected;
            isSelectTract = isSelected;
            if (currentSM == 6) {
                iv_top_control_layout_delay.setImageResource(buttonInfo.defaultBitmapId);
            } else if (currentSM == 5) {
                iv_top_control_layout_delay.setImageResource(ButtonInfo.defaultBitmapIdS);
            }
        }
        iv_top_control_layout_delay.setTag(buttonInfo);

    }

    /**
     * pictureCountDown 0 to 3 map to the off, 3s, 5s and 7s drawables; any other value keeps the
     * previous ids and redraws them in the current selected state.
     */
    @Override
    public void onCountDownUpdate() {

        if (iv_top_control_layout_countdown == null) {
            return;
        }
        ButtonInfo buttonInfo = (ButtonInfo) iv_top_control_layout_countdown.getTag();
        if (buttonInfo == null) {
            return;
        }

        boolean isSelected = buttonInfo.isSelected;

        if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown == 0) {
            buttonInfo.defaultBitmapId = R.drawable.top_control_layout_countdown_off;
            buttonInfo.selectedBitmapId = R.mipmap.nav_icon_off_click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown == 1) {
            buttonInfo.defaultBitmapId = R.drawable.top_control_layout_countdown_3s;
            buttonInfo.selectedBitmapId = R.mipmap.maskgroup3click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown == 2) {
            buttonInfo.defaultBitmapId = R.drawable.top_control_layout_countdown_5s;
            buttonInfo.selectedBitmapId = R.mipmap.maskgroup5click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown == 3) {
            buttonInfo.defaultBitmapId = R.drawable.top_control_layout_countdown_7s;
            buttonInfo.selectedBitmapId = R.mipmap.maskgroup7click;
        }

        if (isSelected) {
            iv_top_control_layout_countdown.setImageResource(buttonInfo.selectedBitmapId);
        } else {
            iv_top_control_layout_countdown.setImageResource(buttonInfo.defaultBitmapId);
        }
        iv_top_control_layout_countdown.setTag(buttonInfo);
    }

    /**
     * panoramaAngle 0 to 3 each map to their own default and click drawables; out-of-range values
     * keep the previous pair.
     */
    @Override
    public void onPanoramaUpdate() {
        if (iv_top_control_layout_panorama_parameter == null) {
            return;
        }

        ButtonInfo buttonInfo = (ButtonInfo) iv_top_control_layout_panorama_parameter.getTag();

        if (buttonInfo == null) {
            return;
        }

        boolean isSelected = buttonInfo.isSelected;

        if (Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle == 0) {
            buttonInfo.defaultBitmapId = R.drawable.top_control_layout_panorama_180;
            buttonInfo.selectedBitmapId = R.mipmap.icon_180du_panorama_click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle == 1) {
            buttonInfo.defaultBitmapId = R.mipmap.nav_icon_bpanoram_top_240;
            buttonInfo.selectedBitmapId = R.mipmap.nav_icon_bpanorama_top_240_click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle == 2) {
            buttonInfo.defaultBitmapId = R.mipmap.nav_icon_cpanoram_top_22;
            buttonInfo.selectedBitmapId = R.mipmap.nav_icon_cpanorama_top_22_click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle == 3) {
            buttonInfo.defaultBitmapId = R.mipmap.nav_icon_dpanoram_top_more;
            buttonInfo.selectedBitmapId = R.mipmap.nav_icon_dpanorama_top_more_click;
        }

        if (isSelected) {
            iv_top_control_layout_panorama_parameter.setImageResource(buttonInfo.selectedBitmapId);
        } else {
            iv_top_control_layout_panorama_parameter.setImageResource(buttonInfo.defaultBitmapId);
        }

        iv_top_control_layout_panorama_parameter.setTag(buttonInfo);
    }

    /**
     * With a null speed, the label is taken from DataLoadsUtils' speed list at the stored
     * slowSpeed index. A null list or an index outside 0..size-1 returns without redrawing. Only
     * the exact labels "X2", "X4" and "X8" change the ids; any other label redraws the previous
     * pair.
     */
    @Override
    public void onSlowSpeedUpdate(String speed) {

        if (iv_top_control_layout_slow == null) {
            return;
        }

        ButtonInfo buttonInfo = (ButtonInfo) iv_top_control_layout_slow.getTag();
        if (buttonInfo == null) {
            return;
        }

        boolean isSelected = buttonInfo.isSelected;

        if (speed == null) {
            List<String> slowList = DataLoadsUtils.getInstance().getSpeedList(getContext());
            int index = Atom2Account.getInstance().userInfo.shootingModelParameter.slowSpeed;
            if (slowList != null) {
                // Example: an index of 3 on a three-entry list fails this check and leaves the
                // icon as it is.
                if (index >= 0 && index < slowList.size()) {
                    speed = slowList.get(index);
                } else {
                    return;
                }
            } else {
                return;
            }

        }

        if (Objects.equals(speed, "X2")) {
            buttonInfo.defaultBitmapId = R.mipmap.nav_icon_x2_white;
            buttonInfo.selectedBitmapId = R.mipmap.nav_icon_x2_click;
        } else if (Objects.equals(speed, "X4")) {
            buttonInfo.defaultBitmapId = R.mipmap.nav_icon_x4_4_white;
            buttonInfo.selectedBitmapId = R.mipmap.nav_icon_x4_4_click;
        } else if (Objects.equals(speed, "X8")) {
            buttonInfo.defaultBitmapId = R.mipmap.nav_icon_x8_8_white;
            buttonInfo.selectedBitmapId = R.mipmap.nav_icon_x8_8_click;
        }
        if (isSelected) {
            iv_top_control_layout_slow.setImageResource(buttonInfo.selectedBitmapId);
        } else {
            iv_top_control_layout_slow.setImageResource(buttonInfo.defaultBitmapId);
        }
        iv_top_control_layout_slow.setTag(buttonInfo);
    }


    /**
     * Called by the parameter panel; it toggles the parameter icon and panel like a tap, but
     * unlike the onClick branch it leaves is270, the left backdrop and the follow-mode panel
     * unchanged.
     */
    @Override
    public void callControlTopViewMethod() {
        controlTopButton(iv_top_control_layout_parameter);
        controlTopView(rl_top_control_layout_parameter);
    }

    /**
     * exposureTime 0 to 4 map to the maskgroupe 4, 8, 10, 15 and 30 pairs; other values keep the
     * previous ids while the icon is redrawn in its current selected state.
     */
    @Override
    public void exposureItem() {
        if (iv_top_control_layout_exposure_time == null) {
            return;
        }

        ButtonInfo buttonInfo = (ButtonInfo) iv_top_control_layout_exposure_time.getTag();

        if (buttonInfo == null) {
            return;
        }

        boolean isSelected = buttonInfo.isSelected;

        if (Atom2Account.getInstance().userInfo.shootingModelParameter.exposureTime == 0) {
            buttonInfo.defaultBitmapId = R.mipmap.maskgroupe4;
            buttonInfo.selectedBitmapId = R.mipmap.maskgroupe4click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.exposureTime == 1) {
            buttonInfo.defaultBitmapId = R.mipmap.maskgroupe8;
            buttonInfo.selectedBitmapId = R.mipmap.maskgroupe8click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.exposureTime == 2) {
            buttonInfo.defaultBitmapId = R.mipmap.maskgroupe10;
            buttonInfo.selectedBitmapId = R.mipmap.maskgroupe10click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.exposureTime == 3) {
            buttonInfo.defaultBitmapId = R.mipmap.maskgroupe15;
            buttonInfo.selectedBitmapId = R.mipmap.maskgroupe15click;
        } else if (Atom2Account.getInstance().userInfo.shootingModelParameter.exposureTime == 4) {
            buttonInfo.defaultBitmapId = R.mipmap.maskgroupe30;
            buttonInfo.selectedBitmapId = R.mipmap.maskgroupe30click;
        }
        if (isSelected) {
            iv_top_control_layout_exposure_time.setImageResource(buttonInfo.selectedBitmapId);
        } else {
            iv_top_control_layout_exposure_time.setImageResource(buttonInfo.defaultBitmapId);
        }
        iv_top_control_layout_exposure_time.setTag(buttonInfo);
    }
}
