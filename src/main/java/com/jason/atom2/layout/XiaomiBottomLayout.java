/*
 * Builds and drives a camera screen's bottom control bar: the shooting-mode picker, record button,
 * album thumbnail, gesture and follow toggles, zoom and focus readouts, a shared zoom/focus seek
 * bar and the shutter/ISO/EV readouts. Taps, the seek bar and external key codes change fields
 * such as currentZoom, currentFocus and isEditZoom, and also the shared
 * Atom2Account.getInstance().userInfo state. Results go to the registered BottomLayoutLisener.
 * MyHandler runs the timed work: it hides the seek bar after a delay, repeats zoom steps while a
 * zoom key is held, and tells single key clicks from double clicks. Orientation changes rotate the
 * widgets and move them by offsets that onLayout measures.
 */
package com.jason.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jason.atom2.R;
import com.jason.atom2.customview.CircleImageView;
import com.jason.atom2.customview.IntervalSeekBar;
import com.jason.atom2.customview.RecoderStartStopBt;
import com.jason.atom2.utils.DateUtils;
import com.jason.atom2.utils.RotateTransformation;
import com.jason.common.bean.PickerItem;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.view.scrollerview.ScrollPickerView;
import com.jason.common.view.scrollerview.ShadeScrollPicker;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The view is its own OnClickListener for every tappable child, and onClick dispatches by view id.
 * Widgets are looked up and wired in onCreateView, so no method that touches a widget field may
 * run before it.
 */
public class XiaomiBottomLayout extends AbsLinearView implements View.OnClickListener {

    private static final String TAG = "XiaomiBottomLayout";

    /**
     * Handler message that closes the seek bar through showIntervalSeekBar(false). Callers remove
     * any pending copy before posting a new one, so only the latest delay counts.
     */
    private static final int msg_gone_interval_seekbar = 6;

    /**
     * Self-reposting message codes for the held-zoom-key loop; each one is handled only while
     * isclickingZoom is still true.
     */
    private static final int msg_increase_zoom = 1;
    private static final int msg_reduce_zoom = 2;

    /**
     * Delayed 310 ms after a first key click with code 18 to functionKey. If it fires, the click
     * was single. If a second click arrives while it is still queued, the pair counts as a double
     * click.
     */
    private static final int msg_single_click_function = 4;

    /**
     * Same single/double-click timer as msg_single_click_function, but for triggerKey.
     */
    private static final int msg_single_click_trigger = 5;

    private RelativeLayout parent_bg;

    /**
     * Created first in onCreateView because showGestureSwitchUI, called later in that method,
     * already posts to it.
     */
    private MyHandler myHandler;
    private RelativeLayout rl_switch_parent;
    private LinearLayout ll_gestureSwitchPanel;

    private View gestureSwitchPanel;

    private Switch switch_shoushi_control_layout;
    private TextView tv_top_control_layout_setting_flash_only;
    private TextView tv_top_control_layout_setting_flash_follow;

    private TextView bottom_tv;

    private TextView bottomSValues;

    private TextView bottomISOValues;

    private TextView bottomEVValues;

    private TextView bottomZoomText;

    private TextView bottomFocusText;
    private TextView bottomZoomText01, bottomZoomText02, bottomZoomText05, bottomZoomText10, bottomZoomText06;
    private TextView bottomFocusText01, bottomFocusText02, bottomFocusText05, bottomFocusText10, bottomFocusText06;

    private IntervalSeekBar bottomIntervalSeekBar;

    private View bottomMenuView;

    private CircleImageView photo_album;

    private ImageView id_iv;

    private ImageView bottomGestureSwitch;

    private RecoderStartStopBt recorder_start_stop;

    private ImageView bottomFollowModelChange;

    private ImageView bottomCameraSwitch;

    private View xiaomiBottomLayoutView;

    private LinearLayout zoomTextFocusTextLayout;
    private LinearLayout bottomFocusTextLayout5;
    private LinearLayout zoomTextFocusTextLayout5;
    private ShadeScrollPicker bottomChangeShootingModelPicker;

    private View bottomprofessionalView;
    private View gunsightView;

    /**
     * Last orientation angle given to derecitonChange. zoomTextFocusTextLayoutTurnBack0 and
     * showIntervalSeekBar branch on it, and only 0, 90 and 270 have a layout.
     */
    int currentDegrees = 0;

    /**
     * Zoom range that maps seek-bar progress 0..100 both ways. With 1 and 10, progress 50 gives 1
     * + 9 * 50 / 100 = 5.5, and 5.5 maps back to (5.5 - 1) * 100 / 9 = 50.
     */
    private float maxZoom = 10;
    private float minZoom = 1;
    // set in onCreateView, which runs before field initializers (so none here)
    private float maxFocus;
    /**
     * Focus range and current values. The displayed text is always the value rounded to one
     * decimal, but these fields keep the unrounded float.
     */
    private float minFocus;
    private float currentZoom;
    private float currentFocus;

    private BottomLayoutLisener layoutLisener;

    private BottomToTopSetInVisible mBottomToTopSetInVisible;

    /**
     * Decides which quantity the shared seek bar edits: true for zoom, false for focus. It also
     * decides which readout stays visible while the bar is open.
     */
    private boolean isEditZoom;

    /**
     * Local copy of the follow-mode on/off state. Each tap on the follow button flips it and
     * reports the new value, and closeFollowModel resets it to off.
     */
    private boolean isOpenFollowModel;

    /**
     * True while a zoom key repeat is running. Every call to shootingModelFuntionUI clears it, and
     * so does a key code 18 or 24, which ends the MyHandler repeat loop.
     */
    private boolean isclickingZoom;

    private TextView tv_connect_tip;

    private LinearLayout ll_auto_correction;

    private LinearLayout ll_setting_version;

    private TextView tv_yes;

    private LinearLayout ll_cancel_update;

    private TextView update;

    private TextView version_update;

    private TextView version_cancel;

    private LinearLayout ll_version_cancel_update;

    /**
     * Sizes and offsets measured in onLayout and used by zoomTextFocusTextLayoutAnimator to place
     * the rotated readouts. They stay 0 until the first layout pass.
     */
    int xiaomiBottomLayoutViewWidth;
    int xiaomiBottomLayoutViewHeight;
    int zoomTextFocusTextviewWidth;
    int zoomTextFocusTextviewHeight;
    int zoomTextFocusTextviewwidthDifference;
    int zoomTextFocusTextviewheightDifference;

    int bottomprofessionalViewWidth;
    int bottomprofessionalViewHeight;
    int bottomprofessionalViewwidthDifference;
    int bottomprofessionalViewheightDifference;

    /**
     * Vertical gap left between the zoom/focus layout and the professional readout (see onLayout),
     * added to the professional view's sideways shift at 90 and 270 degrees.
     */
    int viewHDiffience;
    int viewWDiffience;

    public XiaomiBottomLayout(Context context) {
        super(context);
    }

    public XiaomiBottomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XiaomiBottomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Supplies the layout resource whose ids every findViewById in onCreateView expects.
     */
    @Override
    public int setContentResID() {
        return R.layout.xiaomi_bottom_layout;
    }

    @Override
    public void onCreateView() {

        // Must come before showGestureSwitchUI(false) below, because that call posts a delayed
        // hide message to this handler.
        myHandler = new MyHandler(this);

        xiaomiBottomLayoutView = findViewById(R.id.xiaomiBottomLayoutView);

        parent_bg = (RelativeLayout) findViewById(R.id.parent_bg);

        bottomFocusTextLayout5 = (LinearLayout) findViewById(R.id.bottomFocusTextLayout5);

        gestureSwitchPanel = findViewById(R.id.gestureSwitchPanel);
        bottom_tv = (TextView) findViewById(R.id.bottom_tv);
        tv_top_control_layout_setting_flash_only = (TextView) findViewById(
                R.id.tv_top_control_layout_setting_flash_only);
        tv_top_control_layout_setting_flash_follow = (TextView) findViewById(
                R.id.tv_top_control_layout_setting_flash_follow);
        switch_shoushi_control_layout = (Switch) findViewById(R.id.switch_shoushi_control_layout);
        rl_switch_parent = (RelativeLayout) findViewById(R.id.rl_switch_parent);
        ll_gestureSwitchPanel = (LinearLayout) findViewById(R.id.ll_gestureSwitchPanel);
        id_iv = (ImageView) findViewById(R.id.id_iv);

        bottomZoomText06 = (TextView) findViewById(R.id.bottomZoomText06);
        bottomZoomText01 = (TextView) findViewById(R.id.bottomZoomText01);
        bottomZoomText02 = (TextView) findViewById(R.id.bottomZoomText02);
        bottomZoomText05 = (TextView) findViewById(R.id.bottomZoomText05);
        bottomZoomText10 = (TextView) findViewById(R.id.bottomZoomText10);

        bottomFocusText06 = (TextView) findViewById(R.id.bottomFocusText06);
        bottomFocusText01 = (TextView) findViewById(R.id.bottomFocusText01);
        bottomFocusText02 = (TextView) findViewById(R.id.bottomFocusText02);
        bottomFocusText05 = (TextView) findViewById(R.id.bottomFocusText05);
        bottomFocusText10 = (TextView) findViewById(R.id.bottomFocusText10);

        zoomTextFocusTextLayout = (LinearLayout) findViewById(R.id.zoomTextFocusTextLayout);
        bottomZoomText = (TextView) findViewById(R.id.bottomZoomText);
        bottomFocusText = (TextView) findViewById(R.id.bottomFocusText);
        zoomTextFocusTextLayout5 = (LinearLayout) findViewById(R.id.zoomTextFocusTextLayout5);

        tv_connect_tip = (TextView) findViewById(R.id.tv_connect_tip);

        bottomIntervalSeekBar = (IntervalSeekBar) findViewById(R.id.bottomIntervalSeekBar);

        bottomprofessionalView = findViewById(R.id.bottomprofessionalView);
        gunsightView = findViewById(R.id.gunsightView);
        bottomSValues = (TextView) findViewById(R.id.bottomSValues);
        bottomISOValues = (TextView) findViewById(R.id.bottomISOValues);
        bottomEVValues = (TextView) findViewById(R.id.bottomEVValues);

        bottomMenuView = findViewById(R.id.bottomMenuView);


        photo_album = (CircleImageView) findViewById(R.id.photo_album);
        bottomGestureSwitch = (ImageView) findViewById(R.id.bottomGestureSwitch);
        recorder_start_stop = (RecoderStartStopBt) findViewById(R.id.recoderStartStopBt);
        bottomFollowModelChange = (ImageView) findViewById(R.id.bottomFollowModelChange);
        bottomCameraSwitch = (ImageView) findViewById(R.id.bottomCameraSwitch);

        bottomChangeShootingModelPicker = (ShadeScrollPicker) findViewById(R.id.bottomChangeShootingModelPicker);

        bottomZoomText.setOnClickListener(this);
        bottomFocusText.setOnClickListener(this);
        photo_album.setOnClickListener(this);
        bottomGestureSwitch.setOnClickListener(this);
        bottomFollowModelChange.setOnClickListener(this);
        bottomCameraSwitch.setOnClickListener(this);
        tv_top_control_layout_setting_flash_follow.setOnClickListener(this);
        tv_top_control_layout_setting_flash_only.setOnClickListener(this);

        bottomZoomText06.setOnClickListener(this);
        bottomZoomText01.setOnClickListener(this);
        bottomZoomText02.setOnClickListener(this);
        bottomZoomText05.setOnClickListener(this);
        bottomZoomText10.setOnClickListener(this);

        bottomFocusText06.setOnClickListener(this);
        bottomFocusText01.setOnClickListener(this);
        bottomFocusText02.setOnClickListener(this);
        bottomFocusText05.setOnClickListener(this);
        bottomFocusText10.setOnClickListener(this);

        rl_switch_parent.setOnClickListener(this);

        ll_gestureSwitchPanel.setOnClickListener(this);
        id_iv.setOnClickListener(this);

        // Hides the gesture panel and restores the readouts. As a side effect it queues a seek-bar
        // hide in 500 ms.
        showGestureSwitchUI(false);
        gestureSwitchPanel.setOnClickListener(this);
        id_iv.setOnClickListener(this);
        // The seek bar starts GONE, and only bottomZoomText or bottomFocusText taps and zoom keys
        // open it.
        bottomIntervalSeekBar.setVisibility(View.GONE);

        // The picker position and the mode id differ. Position 0 is id 0, 1 is id 2, 2 is id 3, 3
        // is id 4 and 4 is id 6, so ids 1, 5 and 7 are never offered here. curSelectedModelPos
        // stores the position and currentShootingModel stores the id.
        List<PickerItem> datas = new ArrayList<>();
        datas.add(new PickerItem(getResources().getString(R.string.night_exposure), 0));
        datas.add(new PickerItem(getResources().getString(R.string.takepicture), 2));
        datas.add(new PickerItem(getResources().getString(R.string.video), 3));
        datas.add(new PickerItem(getResources().getString(R.string.slow_video), 4));
        datas.add(new PickerItem(getResources().getString(R.string.static_delay), 6));

        // Applies the saved gunsight and purification settings before the picker and the mode UI
        // are set up.
        gunsight(Atom2Account.getInstance().userInfo.settingsParameter.gunsight);
        purificationHomePage(Atom2Account.getInstance().userInfo.settingsParameter.purificationHomePage);

        bottomChangeShootingModelPicker.setData(datas);

        // The record button itself tells a tap from a long press. A tap asks the listener to
        // record, and a long press starts or stops a burst with the flag it passes.
        recorder_start_stop.setClickLiener(new RecoderStartStopBt.ClickLiener() {
            @Override
            public void onclick() {
                if (layoutLisener != null) {
                    layoutLisener.clickRecord();
                }
            }

            @Override
            public void longClick(boolean longClick) {
                if (layoutLisener != null) {
                    layoutLisener.burstCapture(longClick);
                }
            }
        });
        // Initial gesture panel: switch off, panel dimmed to 40% alpha and both option chips
        // disabled. Because the change listener is attached only afterwards, this
        // setChecked(false) does not call openGesture.
        switch_shoushi_control_layout.setChecked(false);
        gestureSwitchPanel.setAlpha(0.4f);
        tv_top_control_layout_setting_flash_follow.setEnabled(false);
        tv_top_control_layout_setting_flash_only.setEnabled(false);
        tv_top_control_layout_setting_flash_follow.setBackgroundResource(R.drawable.top_control_layout_switch_item);
        tv_top_control_layout_setting_flash_follow.setTextColor(getContext().getResources().getColor(R.color.white));
        tv_top_control_layout_setting_flash_only.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
        tv_top_control_layout_setting_flash_only.setTextColor(getContext().getResources().getColor(R.color.black));

        // The chips are then restyled from the saved setting: "only" is highlighted when gesture
        // shooting-and-following is off, and "follow" when it is on.
        showGestureOnlyShootingUI(!Atom2Account.getInstance().userInfo.settingsParameter.openGestureShootingAndFollowing);
        switch_shoushi_control_layout.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (layoutLisener != null) {
                            layoutLisener.openGesture(isChecked);
                        }
                        // Both branches call setBottomTV first because it always sets the hand
                        // icon to off. The checked branch then overrides that with the on icon, so
                        // this order must stay.
                        if (isChecked) {

                            setBottomTV(isChecked);
                            gestureSwitchPanel.setAlpha(1f);
                            tv_top_control_layout_setting_flash_follow.setEnabled(true);
                            tv_top_control_layout_setting_flash_only.setEnabled(true);
                            bottomGestureSwitch.setBackgroundResource(R.mipmap.home_icom_hand_on);
                        } else {

                            setBottomTV(isChecked);
                            gestureSwitchPanel.setAlpha(0.4f);
                            tv_top_control_layout_setting_flash_follow.setEnabled(false);
                            tv_top_control_layout_setting_flash_only.setEnabled(false);
                            bottomGestureSwitch.setBackgroundResource(R.mipmap.home_icom_hand_off);
                        }
                    }
                });

        // Any touch on the bar closes an open seek bar or gesture panel. Returning false leaves
        // the event to be handled as usual, so the child still receives its click.
        xiaomiBottomLayoutView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (bottomIntervalSeekBar.getVisibility() == View.VISIBLE) {
                    showIntervalSeekBar(false);
                }

                if (rl_switch_parent.getVisibility() == View.VISIBLE) {
                    showGestureSwitchUI(false);
                }

                return false;
            }
        });

        // The seek bar reports 0..100. progress maps it into the zoom or focus range depending on
        // isEditZoom, up schedules the auto-hide, and down does nothing.
        bottomIntervalSeekBar.setSeekBarLisener(new IntervalSeekBar.IntervalSeekBarLisener() {
            @Override
            public void progress(int progress) {

                // Removing the pending hide while the user drags keeps the bar open. The timer
                // only restarts in up().
                myHandler.removeMessages(msg_gone_interval_seekbar);

                if (isEditZoom) {
                    // Example with the range 1..10: progress 30 gives 1 + 9 * 30 / 100 = 3.7, and
                    // the text shows 3.7X. setBottomZoomText clears the preset highlights because
                    // a dragged value no longer matches a preset.
                    currentZoom = minZoom + (maxZoom - minZoom) * progress / 100;
                    float changeFrom = new BigDecimal(currentZoom).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                    setBottomZoomText();
                    bottomZoomText.setText(changeFrom + "X");
                    if (layoutLisener != null) {
                        // Intermediate drag values are reported with isChangeFinish false. The
                        // final value goes out with true from up().
                        layoutLisener.zoomSeekBarChange(currentZoom, false);
                    }
                } else {
                    // Focus uses the range minFocus..maxFocus, where minFocus is 0 and maxFocus
                    // comes from the camera parameters. With a maximum of 8, progress 25 gives
                    // 2.0.
                    currentFocus = minFocus + (maxFocus - minFocus) * progress / 100;

                    bottomFocusText.setText("F" + currentFocus);
                    Log.d(TAG, "progress: currentFocus =" + currentFocus);
                    if (layoutLisener != null) {
                        layoutLisener.focusSeekBarChange(currentFocus);
                    }
                }
            }

            @Override
            public void up() {
                myHandler.removeMessages(msg_gone_interval_seekbar);
                // After the finger lifts, the bar closes after 3 s unless another drag or tap
                // restarts the timer.
                myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 3000);

                if (isEditZoom) {
                    // Only zoom gets a final report on release; focus changes are reported only as
                    // they happen.
                    layoutLisener.zoomSeekBarChange(currentZoom, true);
                }
            }

            @Override
            public void down() {

            }
        });

        // Maps the selected position to its item id, records the previous id in preModelID, then
        // stores the new id and position. The listener hears about the new mode before the local
        // UI is reconfigured for it.
        bottomChangeShootingModelPicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView view, int position) {
                PickerItem selectedItem = bottomChangeShootingModelPicker.getData().get(position);
                int id = selectedItem.getItemId();

                Atom2Account.getInstance().userInfo.preModelID = Atom2Account.getInstance().userInfo.currentShootingModel;

                Atom2Account.getInstance().userInfo.currentShootingModel = id;

                if (layoutLisener != null) {
                    layoutLisener.changeShootingModel(id);
                }

                // The return value is the record-button style for this mode. The picker always
                // passes false for "recording", so a mode change never shows the recording state.
                int modelId = shootingModelFuntionUI(id);

                recorder_start_stop.setRecoderUI(false, modelId, true);

                Atom2Account.getInstance().userInfo.curSelectedModelPos = position;
            }
        });

        {
            // Restores the last picker position and rebuilds the mode UI from the stored id. These
            // are separate steps because a position and an id are not the same number.
            bottomChangeShootingModelPicker.setSelectedPosition(
                    Atom2Account.getInstance().userInfo.curSelectedModelPos);
            int modelId =
                    shootingModelFuntionUI(Atom2Account.getInstance().userInfo.currentShootingModel);
            recorder_start_stop.setRecoderUI(false, modelId, true);

            minFocus = 0;

            maxFocus = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length();

            float foucingValue = Atom2Account.getInstance().userInfo.foucingValue;
            // The text is rounded half-up to one decimal through BigDecimal, but currentFocus
            // keeps the raw value. For example 3.46 shows as F3.5.
            float changeFromFocus =
                    new BigDecimal(foucingValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

            bottomFocusText.setText("F" + changeFromFocus);
            currentFocus = foucingValue;

            float zoomValue = Atom2Account.getInstance().userInfo.zoomValue;

            float changeFromZoom =
                    new BigDecimal(zoomValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

            bottomZoomText.setText(changeFromZoom + "X");
            currentZoom = zoomValue;
        }
    }

    /**
     * Clears the selected look from the 1x, 2x, 5x and 10x preset chips: white text and the
     * unselected background. The chosen preset is then highlighted only by its own branch in
     * onClick.
     */
    private void setBottomZoomText() {

        bottomZoomText02.setTextColor(Color.WHITE);
        bottomZoomText02.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
        bottomZoomText01.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
        bottomZoomText05.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
        bottomZoomText10.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
        bottomZoomText01.setTextColor(Color.WHITE);
        bottomZoomText10.setTextColor(Color.WHITE);
        bottomZoomText05.setTextColor(Color.WHITE);
    }

    /**
     * When checked, the text becomes the gesture-control string and its visibility follows a
     * comparison of the follow chip's text colors with a white ColorStateList. When unchecked,
     * only the text changes. Either way the hand icon is set to off, so callers that need it on
     * must set it afterwards.
     */
    private void setBottomTV(boolean isChecked) {

        if (isChecked) {
            bottom_tv.setText(getResources().getText(R.string.gest_control));

            if (tv_top_control_layout_setting_flash_follow.getTextColors()
                    == ColorStateList.valueOf(Color.parseColor("#ffffff"))) {
                bottom_tv.setVisibility(View.INVISIBLE);
            } else {
                bottom_tv.setVisibility(View.VISIBLE);
            }
        } else {
            bottom_tv.setText(getResources().getText(R.string.use_gestures_intelligent_following));
        }
        bottomGestureSwitch.setBackgroundResource(R.mipmap.home_icom_hand_off);
    }

    /**
     * The argument goes straight to setSelectedPosition, so it is a picker position and not a mode
     * id; passing 1 selects id 2. The picker's selection listener then applies the mode.
     */
    public void selectShootingModel(int id) {
        bottomChangeShootingModelPicker.setSelectedPosition(id);
    }

    /**
     * Shows or hides the widgets each mode id allows and returns the record-button style code
     * passed to setRecoderUI. Ids 0, 3 and 4 give 0, 1 gives 3, 2 gives 2, and 6 and 7 give 1. Any
     * other id returns 2 and leaves the widgets as they are. Clearing isclickingZoom first stops a
     * zoom repeat that is in progress.
     */
    private int shootingModelFuntionUI(int id) {

        int resultCode;
        isclickingZoom = false;

        switch (id) {
            case 0: //夜景
                resultCode = 0;
                setBottomZoomText();
                bottomGestureSwitch.setVisibility(View.INVISIBLE);
                bottomCameraSwitch.setVisibility(View.VISIBLE);
                bottomFollowModelChange.setVisibility(View.INVISIBLE);
                // Modes that hide the gesture button also close its panel if it is open, so no
                // panel is left without its button.
                if (rl_switch_parent.getVisibility() == View.VISIBLE) {
                    showGestureSwitchUI(false);
                }
                showFocusText(true);
                showZoomText(true);
                showIntervalSeekBar(false);
                break;
            case 1:
                resultCode = 3;
                setBottomZoomText();
                bottomGestureSwitch.setVisibility(View.VISIBLE);
                bottomCameraSwitch.setVisibility(View.VISIBLE);
                showFocusText(true);
                showZoomText(true);
                showIntervalSeekBar(false);
                break;
            case 2: //拍照模式
                resultCode = 2;
                setBottomZoomText();
                bottomGestureSwitch.setVisibility(View.VISIBLE);
                bottomCameraSwitch.setVisibility(View.VISIBLE);
                showFocusText(true);
                showZoomText(true);
                showIntervalSeekBar(false);
                break;
            case 3: //视频
                resultCode = 0;
                setBottomZoomText();
                bottomGestureSwitch.setVisibility(View.VISIBLE);
                bottomCameraSwitch.setVisibility(View.VISIBLE);
                showFocusText(true);
                showZoomText(true);
                showIntervalSeekBar(false);
                break;
            case 4: // 慢视频
                resultCode = 0;
                setBottomZoomText();
                bottomGestureSwitch.setVisibility(View.INVISIBLE);
                bottomCameraSwitch.setVisibility(View.INVISIBLE);
                bottomFollowModelChange.setVisibility(View.INVISIBLE);
                if (rl_switch_parent.getVisibility() == View.VISIBLE) {
                    showGestureSwitchUI(false);
                }
                showFocusText(true);
                showZoomText(true);
                showIntervalSeekBar(false);
                break;

            // Mode 5 hides both readouts. showZoomText and showFocusText also refuse to show them
            // while the stored mode is 5.
            case 5:
                resultCode = 0;
                bottomGestureSwitch.setVisibility(View.INVISIBLE);
                bottomCameraSwitch.setVisibility(View.VISIBLE);
                bottomFollowModelChange.setVisibility(View.INVISIBLE);
                showFocusText(false);
                showZoomText(false);
                showIntervalSeekBar(false);
                break;
            case 6: // 静态延时
                resultCode = 1;
                setBottomZoomText();
                bottomGestureSwitch.setVisibility(View.INVISIBLE);
                bottomCameraSwitch.setVisibility(View.VISIBLE);
                if (rl_switch_parent.getVisibility() == View.VISIBLE) {
                    showGestureSwitchUI(false);
                }
                showFocusText(true);
                showZoomText(true);
                showIntervalSeekBar(false);
                break;
            case 7:
                resultCode = 1;
                bottomGestureSwitch.setVisibility(View.INVISIBLE);
                bottomCameraSwitch.setVisibility(View.VISIBLE);
                if (rl_switch_parent.getVisibility() == View.VISIBLE) {
                    showGestureSwitchUI(false);
                }
                showFocusText(true);
                showZoomText(false);
                showIntervalSeekBar(false);
                break;
            default:
                resultCode = 2;
                break;
        }

        return resultCode;
    }

    @Override
    public void derecitonChange(int deg) {
        this.currentDegress = deg;
        currentDegrees = deg;

        AnimatorSet animatorSetBottom = new AnimatorSet();
        animatorSetBottom.playTogether(ObjectAnimator.ofFloat(bottomFocusText, "rotation", -deg));
        animatorSetBottom.playTogether(ObjectAnimator.ofFloat(bottomZoomText, "rotation", -deg));
        animatorSetBottom.playTogether(ObjectAnimator.ofFloat(photo_album, "rotation", -deg));
        animatorSetBottom.playTogether(ObjectAnimator.ofFloat(bottomGestureSwitch, "rotation", -deg));
        animatorSetBottom.playTogether(ObjectAnimator.ofFloat(bottomFollowModelChange, "rotation", -deg));
        animatorSetBottom.playTogether(ObjectAnimator.ofFloat(bottomCameraSwitch, "rotation", -deg));
        animatorSetBottom.playTogether(ObjectAnimator.ofFloat(bottomprofessionalView, "rotation", -deg));
        animatorSetBottom.setDuration(0);
        animatorSetBottom.start();
        zoomTextFocusTextLayoutAnimator(deg);
        Log.e(TAG, "derecitonChange: sdscurrentDegress =" + currentDegress);
    }

    /**
     * Used when the seek bar opens. It moves the zoom/focus group back to translation 0. At 270
     * and 90 it turns the two readouts to 90, at 0 it clears every rotation, and at any other
     * angle it does nothing.
     */
    public void zoomTextFocusTextLayoutTurnBack0() {
        if (currentDegrees == 270) {
            AnimatorSet bottomAnimLayout = new AnimatorSet();
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationX", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationY", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "rotation", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText, "rotation", 90));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomFocusText, "rotation", 90));
            bottomAnimLayout.setDuration(0);
            bottomAnimLayout.start();
        } else if (currentDegrees == 0) {
            AnimatorSet bottomAnimLayout = new AnimatorSet();
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationX", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationY", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "rotation", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText, "rotation", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomFocusText, "rotation", 0));
            bottomAnimLayout.setDuration(0);
            bottomAnimLayout.start();
        } else if (currentDegrees == 90) {
            AnimatorSet bottomAnimLayout = new AnimatorSet();
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationX", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationY", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "rotation", 180));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText, "rotation", 90));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomFocusText, "rotation", 90));
            bottomAnimLayout.setDuration(0);
            bottomAnimLayout.start();
        }
    }

    /**
     * Opening keeps only the readout that isEditZoom selects, shows the bar and hides the
     * professional readout. Closing cancels the pending hide, restores both readouts and the
     * preset row's hidden state, and re-applies the orientation layout. It shows the professional
     * readout again unless the purification setting is on.
     */
    private void showIntervalSeekBar(boolean visible) {
        if (visible) {
            if (isEditZoom) {
                showFocusText(false);
                showZoomText(true);
            } else {
                showFocusText(true);
                showZoomText(false);
            }
            bottomIntervalSeekBar.setVisibility(View.VISIBLE);
            bottomprofessionalView.setVisibility(View.GONE);
        } else {
            myHandler.removeMessages(msg_gone_interval_seekbar);
            showFocusText(true);
            showZoomText(true);
            zoomTextFocusTextLayout5.setVisibility(View.INVISIBLE);
            bottomIntervalSeekBar.setVisibility(View.GONE);
            zoomTextFocusTextLayoutAnimator(currentDegrees);
            if (Atom2Account.getInstance().userInfo.settingsParameter.purificationHomePage) {

            } else {
                bottomprofessionalView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only hides outright. A request to show is ignored when hasZoom is false or the stored mode
     * is 5, and the current visibility is kept.
     */
    private void showZoomText(boolean visible) {

        if (visible == true) {
            if (!hasZoom()) {

            } else {
                if (Atom2Account.getInstance().userInfo.currentShootingModel == 5) {

                } else {
                    bottomZoomText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            bottomZoomText.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as showZoomText, but only the stored mode 5 check applies.
     */
    private void showFocusText(boolean visible) {

        if (visible == true) {
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 5) {

            } else {
                bottomFocusText.setVisibility(View.VISIBLE);
            }
        } else {
            bottomFocusText.setVisibility(View.GONE);
        }
    }

    /**
     * Opening the gesture panel hides the zoom/focus group, preset row, seek bar, readouts and
     * focus text. Closing shows the group and S/ISO/EV again and queues a seek-bar hide in 500 ms,
     * which restores the readouts through showIntervalSeekBar(false). In both cases the hand icon
     * follows the switch's checked state.
     */
    public void showGestureSwitchUI(boolean visible) {
        if (visible) {
            rl_switch_parent.setVisibility(View.VISIBLE);
            zoomTextFocusTextLayout.setVisibility(View.INVISIBLE);
            zoomTextFocusTextLayout5.setVisibility(View.INVISIBLE);
            bottomIntervalSeekBar.setVisibility(View.INVISIBLE);
            bottomSValues.setVisibility(View.INVISIBLE);
            bottomISOValues.setVisibility(View.INVISIBLE);
            bottomEVValues.setVisibility(View.INVISIBLE);
            bottomFocusText.setVisibility(View.INVISIBLE);
            if (switch_shoushi_control_layout.isChecked()) {
                bottomGestureSwitch.setBackgroundResource(R.mipmap.home_icom_hand_on);
            } else {
                bottomGestureSwitch.setBackgroundResource(R.mipmap.home_icom_hand_off);
            }
        } else {
            rl_switch_parent.setVisibility(View.INVISIBLE);

            zoomTextFocusTextLayout.setVisibility(View.VISIBLE);
            bottomSValues.setVisibility(View.VISIBLE);
            bottomISOValues.setVisibility(View.VISIBLE);
            bottomEVValues.setVisibility(View.VISIBLE);
            myHandler.removeMessages(msg_gone_interval_seekbar);
            myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 500);
            if (switch_shoushi_control_layout.isChecked()) {
                bottomGestureSwitch.setBackgroundResource(R.mipmap.home_icom_hand_on);
            } else {
                bottomGestureSwitch.setBackgroundResource(R.mipmap.home_icom_hand_off);
            }
        }
    }

    /**
     * true highlights the "only" chip with black text and hides bottom_tv. false highlights the
     * "follow" chip and leaves bottom_tv as it is. Callers store the setting in Atom2Account
     * themselves.
     */
    public void showGestureOnlyShootingUI(boolean visible) {
        if (visible) {
            tv_top_control_layout_setting_flash_only
                    .setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            tv_top_control_layout_setting_flash_only.setTextColor(getContext().getResources().getColor(R.color.black));
            tv_top_control_layout_setting_flash_follow.setBackgroundResource(
                    R.drawable.top_control_layout_switch_item_bg);
            tv_top_control_layout_setting_flash_follow.setTextColor(getContext().getResources().getColor(R.color.white));
            bottom_tv.setVisibility(View.INVISIBLE);
        } else {
            tv_top_control_layout_setting_flash_follow
                    .setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            tv_top_control_layout_setting_flash_follow.setTextColor(getContext().getResources().getColor(R.color.black));
            tv_top_control_layout_setting_flash_only
                    .setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
            tv_top_control_layout_setting_flash_only.setTextColor(getContext().getResources().getColor(R.color.white));
        }
    }

    /**
     * Type codes 0 and 2 use the horizontal-follow icon, and 1 and 3 the full-follow icon. Codes
     * outside 0..5 leave the icon unchanged.
     */
    public void changeFollowModelUI(int followModelType) {
        switch (followModelType) {
            case 0:
                bottomFollowModelChange.setBackgroundResource(R.mipmap.icon_horizontalfollow);
                break;
            case 1:
                bottomFollowModelChange.setBackgroundResource(R.mipmap.icon_fullfollow);
                break;
            case 2:
                bottomFollowModelChange.setBackgroundResource(R.mipmap.icon_horizontalfollow);
                break;
            case 3:
                bottomFollowModelChange.setBackgroundResource(R.mipmap.icon_fullfollow);
                break;
            case 4: // fpv模式
                bottomFollowModelChange.setBackgroundResource(R.mipmap.icon_fpv);
                break;
            case 5:
                bottomFollowModelChange.setBackgroundResource(R.mipmap.icon_spin_white);
                break;
        }
    }

    /**
     * The shutter text updates only when shutterAuto is set in the stored shooting parameters; ISO
     * and EV always update.
     */
    public void changeProfessionalUI(String iso, String s, String ev) {
        if (Atom2Account.getInstance().userInfo.shootingModelParameter.shutterAuto) {
            changeShutterUI(s);
        }

        changeISOUI(iso);

        changeEVUI(ev);
    }

    public void changeShutterUI(String shutter) {
        bottomSValues.setText("" + shutter);
    }

    /**
     * The ISO string "0" is shown as AUTO, and any other value as "ISO " followed by the value,
     * for example ISO 400.
     */
    public void changeISOUI(String iso) {
        if (iso.equals("0")) {
            bottomISOValues.setText("AUTO");
        } else {
            bottomISOValues.setText("ISO " + iso);
        }
    }

    public void changeEVUI(String ev) {

        if (ev.equals("0")) {
            bottomEVValues.setText("EV 0");
        } else {
            bottomEVValues.setText("EV " + ev);
        }
    }

    /**
     * Always stores the value, but the text is left alone while the seek bar is visible. That way
     * a drag's own text is not overwritten by a device report.
     */
    public void changeFocusUI(float currentFocus) {

        this.currentFocus = currentFocus;
        float changeFocus = new BigDecimal(currentFocus).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

        if (bottomIntervalSeekBar.getVisibility() == View.VISIBLE) {

        } else {
            bottomFocusText.setText("F" + changeFocus);
        }
    }

    /**
     * Sets the zoom text to one decimal and moves the seek bar to match. With 1..10, zoom 2 gives
     * progress (2 - 1) * 100 / 9 = 11 after the int cast.
     */
    public void changeZoom(float zoom) {

        this.currentZoom = zoom;
        float changeZoom = new BigDecimal(zoom).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        bottomZoomText.setText(changeZoom + "X");
        bottomIntervalSeekBar.setProgress((int) ((currentZoom - minZoom) * 100 / (maxZoom - minZoom)));
    }

    /**
     * A null path shows the default album icon. Otherwise Glide loads the thumbnail with that icon
     * as placeholder and error image. Only for paths ending in "dng" (any case) is the EXIF
     * orientation read, and a non-zero angle is applied as a rotation transform.
     */
    public void updateAlbumIcom(String thumbPath) {
        Log.e(TAG, "updateAlbumIcom: thumbPath =" + thumbPath);
        if (thumbPath == null) {
            photo_album.setImageResource(R.mipmap.home_icom_photo_album_new);
            return;
        }

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.placeholder(R.mipmap.home_icom_photo_album_new);
        requestOptions.error(R.mipmap.home_icom_photo_album_new);
        requestOptions.dontAnimate();
        requestOptions.centerInside();
        int or = 0;
        if (thumbPath.toLowerCase().endsWith("dng")) {
            or = DateUtils.getExifOrientation(thumbPath);
        }
        if (or != 0) {
            requestOptions.transform(new RotateTransformation(or));
        }
        Glide.with(context).load(thumbPath).apply(requestOptions).into(photo_album);
    }

    /**
     * While recording, the album, gesture, follow, camera-switch and picker widgets hide. When
     * recording stops, the album and picker return and shootingModelFuntionUI restores the mode's
     * own widgets. Then the record button is restyled by mode id; id 2 and ids not listed leave it
     * untouched.
     */
    public void setRecorderUI(boolean isRecorder, boolean isChangeMode) {

        int id = Atom2Account.getInstance().userInfo.currentShootingModel;

        if (isRecorder) {
            photo_album.setVisibility(View.INVISIBLE);
            bottomGestureSwitch.setVisibility(View.INVISIBLE);
            bottomFollowModelChange.setVisibility(View.INVISIBLE);
            bottomCameraSwitch.setVisibility(View.INVISIBLE);
            bottomChangeShootingModelPicker.setVisibility(View.INVISIBLE);
        } else {

            photo_album.setVisibility(View.VISIBLE);
            bottomChangeShootingModelPicker.setVisibility(View.VISIBLE);
            shootingModelFuntionUI(id);
        }

        Log.d(TAG, "setRecorderUI: currentId = " + id);

        switch (id) {
            case 0:
                recorder_start_stop.setRecoderUI(isRecorder, 0, isChangeMode);
                break;
            case 1:
                recorder_start_stop.setRecoderUI(isRecorder, 3, isChangeMode);
                break;
            case 3:
            case 4:
                recorder_start_stop.setRecoderUI(isRecorder, 0, isChangeMode);
                break;

            case 5:
            case 6: // 静态延时
            case 7:
                recorder_start_stop.setRecoderUI(isRecorder, 1, isChangeMode);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the seek bar in zoom mode at the current zoom and schedules the hide in 1.5 s.
        // Both readouts are hidden in favour of the preset row, and the group is brought back to
        // its untranslated position.
        if (id == R.id.bottomZoomText) {
            isEditZoom = true;
            bottomIntervalSeekBar.setProgress((int) ((currentZoom - minZoom) * 100 / (maxZoom - minZoom)));
            showIntervalSeekBar(true);
            myHandler.removeMessages(msg_gone_interval_seekbar);
            myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 1500);
            bottomFocusText.setVisibility(View.INVISIBLE);
            bottomZoomText.setVisibility(View.INVISIBLE);
            zoomTextFocusTextLayout5.setVisibility(View.VISIBLE);

            zoomTextFocusTextLayoutTurnBack0();
        } else if (id == R.id.bottomFocusText) {

            // Focus mode: focus progress = currentFocus * 100 / maxFocus, because minFocus is 0.
            // For example 2.5 with a maximum of 10 gives 25. Unlike the zoom branch, the focus
            // readout stays visible and the preset row hides.
            isEditZoom = false;
            // the camera's range is known only once it has opened (after onCreateView)
            maxFocus = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length();
            bottomIntervalSeekBar.setProgress((int) ((currentFocus - minFocus) * 100 / (maxFocus - minFocus)));
            showIntervalSeekBar(true);
            myHandler.removeMessages(msg_gone_interval_seekbar);
            myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 1500);

            bottomZoomText.setVisibility(View.INVISIBLE);
            bottomFocusText.setVisibility(View.VISIBLE);
            zoomTextFocusTextLayout5.setVisibility(View.INVISIBLE);

            zoomTextFocusTextLayoutTurnBack0();
        } else if (id == R.id.photo_album) { // 打开相册
            if (layoutLisener != null) {
                layoutLisener.openAlbum();
            }
        } else if (id == R.id.bottomGestureSwitch) {
            // Toggles the panel by its current visibility.
            showGestureSwitchUI(!(rl_switch_parent.getVisibility() == View.VISIBLE));
        } else if (id == R.id.bottomFollowModelChange) {
            isOpenFollowModel = !isOpenFollowModel;
            if (layoutLisener != null) {
                layoutLisener.openFollowModel(isOpenFollowModel);
            }
        } else if (id == R.id.bottomCameraSwitch) {
            if (layoutLisener != null) {
                layoutLisener.switchCamera();
            }
        } else if (id == R.id.tv_top_control_layout_setting_flash_follow) {
            // Saving the setting before restyling matters because onCreateView reads the same
            // field to choose the initial chip.
            Atom2Account.getInstance().userInfo.settingsParameter.openGestureShootingAndFollowing = true;
            if (switch_shoushi_control_layout.isChecked()) {
                bottom_tv.setVisibility(View.VISIBLE);
            }
            showGestureOnlyShootingUI(false);
        } else if (id == R.id.tv_top_control_layout_setting_flash_only) {
            Atom2Account.getInstance().userInfo.settingsParameter.openGestureShootingAndFollowing = false;
            showGestureOnlyShootingUI(true);
        } else if (id == R.id.bottomZoomText01) {

            myHandler.removeMessages(msg_gone_interval_seekbar);
            myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 3000);

            changeZoom(1);
            bottomZoomText01.setTextColor(Color.BLACK);
            bottomZoomText01.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_ischecked);
            bottomZoomText06.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText02.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText05.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText10.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText10.setTextColor(Color.WHITE);
            bottomZoomText02.setTextColor(Color.WHITE);
            bottomZoomText05.setTextColor(Color.WHITE);
            bottomZoomText06.setTextColor(Color.WHITE);

            if (layoutLisener != null) {
                layoutLisener.zoomSeekBarChange(1, false);
            }
        } else if (id == R.id.bottomZoomText06) {

            changeZoom(0.6f);
            bottomZoomText06.setTextColor(Color.BLACK);
            bottomZoomText06.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_ischecked);
            bottomZoomText01.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText02.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText05.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText10.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText01.setTextColor(Color.WHITE);
            bottomZoomText02.setTextColor(Color.WHITE);
            bottomZoomText05.setTextColor(Color.WHITE);
            bottomZoomText10.setTextColor(Color.WHITE);
            if (layoutLisener != null) {
                layoutLisener.zoomSeekBarChange(0.6f, false);
            }
        } else if (id == R.id.bottomZoomText02) {

            myHandler.removeMessages(msg_gone_interval_seekbar);
            myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 3000);

            changeZoom(2);
            bottomZoomText02.setTextColor(Color.BLACK);
            bottomZoomText02.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_ischecked);
            bottomZoomText01.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText06.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText05.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText10.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText01.setTextColor(Color.WHITE);
            bottomZoomText10.setTextColor(Color.WHITE);
            bottomZoomText05.setTextColor(Color.WHITE);
            bottomZoomText06.setTextColor(Color.WHITE);
            if (layoutLisener != null) {
                layoutLisener.zoomSeekBarChange(2, false);
            }
        } else if (id == R.id.bottomZoomText05) {

            myHandler.removeMessages(msg_gone_interval_seekbar);
            myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 3000);

            changeZoom(5);
            bottomZoomText05.setTextColor(Color.BLACK);
            bottomZoomText05.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_ischecked);
            bottomZoomText01.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText02.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText06.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText10.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText01.setTextColor(Color.WHITE);
            bottomZoomText02.setTextColor(Color.WHITE);
            bottomZoomText10.setTextColor(Color.WHITE);
            bottomZoomText06.setTextColor(Color.WHITE);
            if (layoutLisener != null) {
                layoutLisener.zoomSeekBarChange(5, false);
            }
        } else if (id == R.id.bottomZoomText10) {

            myHandler.removeMessages(msg_gone_interval_seekbar);
            myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 3000);

            changeZoom(10);
            bottomZoomText10.setTextColor(Color.BLACK);
            bottomZoomText10.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_ischecked);
            bottomZoomText01.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText02.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText05.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText06.setBackgroundResource(R.drawable.bottom_control_layout_bottomzoomtext_isnotchecked);
            bottomZoomText01.setTextColor(Color.WHITE);
            bottomZoomText02.setTextColor(Color.WHITE);
            bottomZoomText05.setTextColor(Color.WHITE);
            bottomZoomText06.setTextColor(Color.WHITE);
            if (layoutLisener != null) {
                layoutLisener.zoomSeekBarChange(10, false);
            }
        }
    }

    /**
     * Only key code 18 is handled. A second 18 within 310 ms finds the single-click message still
     * queued, removes it and counts as a double click. Otherwise the message fires and
     * singleClickFuncTionKey runs.
     */
    public void functionKey(byte keyType) {

        switch (keyType) {
            case 18:
                if (myHandler.hasMessages(msg_single_click_function)) {
                    myHandler.removeMessages(msg_single_click_function);
                    doubleClickFuncTionKey();
                } else {
                    myHandler.sendEmptyMessageDelayed(msg_single_click_function, 310);
                }
                break;
        }
    }

    /**
     * A single function-key click switches camera only in mode ids 2, 3, 5, 6 and 7.
     */
    private void singleClickFuncTionKey() {

        if (Atom2Account.getInstance().userInfo.currentShootingModel == 2
                || Atom2Account.getInstance().userInfo.currentShootingModel == 3
                || Atom2Account.getInstance().userInfo.currentShootingModel == 6
                || Atom2Account.getInstance().userInfo.currentShootingModel == 7
                || Atom2Account.getInstance().userInfo.currentShootingModel == 5) {
            if (layoutLisener != null) {
                layoutLisener.switchCamera();
            }
        }
    }

    /**
     * Key code 24 goes to the long-click handler, and 18 uses the same 310 ms single/double-click
     * timer as functionKey but with its own message code. Other codes are ignored.
     */
    public void triggerKey(byte keyType) {
        Log.e(TAG, "triggerKey: keyType =" + keyType);
        switch (keyType) {
            case 24:
                longClickTriggerKey();
                break;
            case 18:
                if (myHandler.hasMessages(msg_single_click_trigger)) {
                    myHandler.removeMessages(msg_single_click_trigger);
                    doubleClickTriggerKey();
                } else {
                    myHandler.sendEmptyMessageDelayed(msg_single_click_trigger, 310);
                }
        }
    }

    private void doubleClickFuncTionKey() {

    }

    /**
     * Asks the listener for object tracking opposite to the stored openObjTrack_right flag without
     * changing that flag here, and flips openAiRecognition_right in the account settings.
     */
    public void singleClickTriggerKey() {

        initTrackWuRight(!Atom2Account.getInstance().userInfo.settingsParameter.openObjTrack_right);

        Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition_right =
                !Atom2Account.getInstance().userInfo.settingsParameter.openAiRecognition_right;
    }

    public void initTrackWuRight(boolean open) {
        Log.e(TAG, "initTrackWuRight: open =" + open);
        if (layoutLisener != null) {
            layoutLisener.bottomControlLayoutControlLayoutObjTrack(open);
        }
    }

    private void doubleClickTriggerKey() {
    }

    private void longClickTriggerKey() {
    }

    /**
     * Zoom is unavailable only in mode id 5.
     */
    private boolean hasZoom() {
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 5) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Key code 17 starts or continues the zoom-in repeat. It takes one step, then posts
     * msg_increase_zoom without delay, so the handler calls back with checkZoom false for as long
     * as isclickingZoom stays true. Codes 18 and 24 end the repeat, schedule the seek-bar hide in
     * 1 s and report the final zoom with isChangeFinish true. checkZoom lets the first call stop
     * at once in a mode without zoom.
     */
    public void increaseZoomKey(byte keyType, boolean checkZoom) {

        if (checkZoom && !hasZoom()) {
            isclickingZoom = false;
            return;
        }

        switch (keyType) {

            case 18:
            case 24:
                isclickingZoom = false;
                myHandler.removeMessages(msg_gone_interval_seekbar);
                myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 1000);
                if (layoutLisener != null) {
                    layoutLisener.zoomSeekBarChange(currentZoom, true);
                }
                break;
            case 17:
                //前变倍
                isclickingZoom = true;
                increaseZoom();
                myHandler.removeMessages(msg_gone_interval_seekbar);
                myHandler.sendEmptyMessage(msg_increase_zoom);
                break;
        }
    }

    /**
     * Mirror of increaseZoomKey for zooming out, using msg_reduce_zoom for the repeat.
     */
    public void reduceZoomKey(byte keyType, boolean checkZoom) {
        if (checkZoom && !hasZoom()) {
            isclickingZoom = false;
            return;
        }

        switch (keyType) {

            case 18:
            case 24:
                isclickingZoom = false;
                myHandler.removeMessages(msg_gone_interval_seekbar);
                myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 1000);
                if (layoutLisener != null) {
                    layoutLisener.zoomSeekBarChange(currentZoom, true);
                }
                break;
            case 17:
                isclickingZoom = true;
                reduceZoom();
                myHandler.removeMessages(msg_gone_interval_seekbar);
                myHandler.sendEmptyMessage(msg_reduce_zoom);
                break;
        }
    }

    /**
     * Step size shrinks as the stored speed position grows: step = 0.005 - position * 0.0045 /
     * 100. Position 0 gives 0.005, 50 gives 0.00275 and 100 gives 0.0005. The result is capped at
     * maxZoom, and the seek bar switches to zoom mode before the UI updates.
     */
    private void increaseZoom() {

        float percent =
                Atom2Account.getInstance().userInfo.yuntaiParam.zoomFoucingSpeedPosition * (0.0045f) / 100.0f;

        currentZoom += (0.005f - percent);

        if (currentZoom > maxZoom) {
            currentZoom = maxZoom;
        }

        isEditZoom = true;

        updateZoomUI();

        if (layoutLisener != null) {
            layoutLisener.zoomSeekBarChange(currentZoom, false);
        }
    }

    /**
     * Same step formula as increaseZoom, subtracted and floored at minZoom.
     */
    private void reduceZoom() {

        float percent =
                Atom2Account.getInstance().userInfo.yuntaiParam.zoomFoucingSpeedPosition * (0.0045f) / 100.0f;

        currentZoom -= (0.005f - percent);

        if (currentZoom < minZoom) {
            currentZoom = minZoom;
        }

        isEditZoom = true;

        updateZoomUI();

        if (layoutLisener != null) {
            layoutLisener.zoomSeekBarChange(currentZoom, false);
        }
    }

    /**
     * The text and seek bar change only when the one-decimal text changes. At the 0.005 step that
     * is about every 20 steps (0.1 / 0.005). The bar is re-shown on every step, so it stays
     * visible while the key is held.
     */
    private void updateZoomUI() {

        float changeFromZoom = new BigDecimal(currentZoom).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        if ((changeFromZoom + "X").equals(bottomZoomText.getText())) {
        } else {
            bottomZoomText.setText(changeFromZoom + "X");
            bottomIntervalSeekBar.setProgress((int) ((currentZoom - minZoom) * 100 / (maxZoom - minZoom)));
        }
        showIntervalSeekBar(true);
    }

    /**
     * Reacts only in mode id 2. Codes 17 and 20 show the button as active and 18 and 24 return it
     * to idle. Code 20 also starts a burst and 24 stops it through the listener.
     */
    public void shootingKey(byte keyType) {

        switch (keyType) {
            case 17:
                if (Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
                    recorder_start_stop.setRecoderUI(true, 2, false);
                }
                break;
            case 18:

                if (Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
                    recorder_start_stop.setRecoderUI(false, 2, false);
                }
                break;
            case 24:
                if (Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
                    recorder_start_stop.setRecoderUI(false, 2, false);
                    if (layoutLisener != null) {
                        layoutLisener.burstCapture(false);
                    }
                }
                break;
            case 20:
                if (Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
                    recorder_start_stop.setRecoderUI(true, 2, false);
                    if (layoutLisener != null) {
                        layoutLisener.burstCapture(true);
                    }
                }
                break;
        }
    }

    public void autoCorrection() {

    }

    public void setVersion() {

    }

    /**
     * true hides the professional readout. false shows it only while the seek bar is not visible,
     * because an open seek bar and that readout are not shown together.
     */
    public void purificationHomePage(boolean aBoolean) {
        if (aBoolean) {
            bottomprofessionalView.setVisibility(View.GONE);
        } else {
            if (bottomIntervalSeekBar.getVisibility() != View.VISIBLE) {
                bottomprofessionalView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void gunsight(boolean aBoolean) {
        if (aBoolean) {
            gunsightView.setVisibility(View.VISIBLE);
        } else {
            gunsightView.setVisibility(View.GONE);
        }
    }

    /**
     * Lets outside code trigger the same record request as a tap on the record button.
     */
    public void clickkeyRecoder() {
        if (layoutLisener != null) {
            layoutLisener.clickRecord();
        }
    }

    /**
     * Places the zoom/focus group and the professional readout for 0, 90 or 270 degrees; other
     * angles do nothing. At 270 the group moves left by zoomTextFocusTextviewwidthDifference minus
     * dp2px(25), so a difference of 440 gives -440 plus dp2px(25). At 90 the X signs are mirrored.
     * The preset chips turn by -degrees, and at 90 and 270 the two readouts are set to rotation 0.
     */
    public void zoomTextFocusTextLayoutAnimator(int degrees) {
        AnimatorSet bottomAnimLayout = new AnimatorSet();
        if (degrees == 270) {
            //竖屏右侧
            //translationX变化移动距离 = 横屏的控制条宽度(竖屏是高度)/2 - 文本宽度/2   + 手机圆点宽度
            //translationY变化移动距离 = 横屏的控制条高度(竖屏是宽度)/2 - zoomTextFocusTextLayout.bottomMargin + 文本高度/2  - 手机圆点宽度
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationX",
                    - zoomTextFocusTextviewwidthDifference + dp2px(25)));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationY",
                    - zoomTextFocusTextviewheightDifference + dp2px(5)));
            // The professional readout also shifts sideways by viewHDiffience on top of its own
            // centring offset, so it sits beside the turned group and not under it.
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomprofessionalView, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomprofessionalView, "translationX",
                    - bottomprofessionalViewwidthDifference - viewHDiffience - dp2px(20)));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomprofessionalView, "translationY",
                    - bottomprofessionalViewheightDifference - dp2px(5)));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomFocusText, "rotation", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText, "rotation", 0));

            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText06, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText01, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText02, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText05, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText10, "rotation", -degrees));
            bottomAnimLayout.setDuration(0);
            bottomAnimLayout.start();
            myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 100);
            showFocusText(true);
            showZoomText(true);
        } else if (degrees == 0) {
            //正常竖屏
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomFocusText, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText, "rotation", -degrees));
            // Upright orientation clears every translation, which undoes the offsets applied for
            // 90 or 270.
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationX", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationY", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomprofessionalView, "translationX", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomprofessionalView, "translationY", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText06, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText01, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText02, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText05, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText10, "rotation", -degrees));
            bottomAnimLayout.setDuration(0);
            bottomAnimLayout.start();
            myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 10);
            showFocusText(true);
            showZoomText(true);
        } else if (degrees == 90) {
            //竖屏左侧
            //translationX变化移动距离 = 横屏的控制条宽度(竖屏是高度)/2 - 文本宽度/2   - 手机圆点宽度
            //translationY变化移动距离 = 横屏的控制条高度(竖屏是宽度)/2 - zoomTextFocusTextLayout.bottomMargin + 文本高度/2  + 手机圆点宽度
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationX",
                    zoomTextFocusTextviewwidthDifference - dp2px(25)));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(zoomTextFocusTextLayout, "translationY",
                    -zoomTextFocusTextviewheightDifference - dp2px(8)));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomprofessionalView, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomprofessionalView, "translationX",
                    bottomprofessionalViewwidthDifference + viewHDiffience + dp2px(20)));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomprofessionalView, "translationY",
                    - bottomprofessionalViewheightDifference - dp2px(20)));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText, "rotation", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomFocusText, "rotation", 0));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText06, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText01, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText02, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText05, "rotation", -degrees));
            bottomAnimLayout.playTogether(ObjectAnimator.ofFloat(bottomZoomText10, "rotation", -degrees));
            bottomAnimLayout.setDuration(0);
            bottomAnimLayout.start();
            myHandler.sendEmptyMessageDelayed(msg_gone_interval_seekbar, 100);
            showFocusText(true);
            showZoomText(true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        RelativeLayout.LayoutParams zoomFocusTextLayointLP = (RelativeLayout.LayoutParams) zoomTextFocusTextLayout.getLayoutParams();
        RelativeLayout.LayoutParams professionalLP = (RelativeLayout.LayoutParams) bottomprofessionalView.getLayoutParams();

        xiaomiBottomLayoutViewWidth = xiaomiBottomLayoutView.getWidth();
        xiaomiBottomLayoutViewHeight = xiaomiBottomLayoutView.getHeight();
        zoomTextFocusTextviewWidth = zoomTextFocusTextLayout.getWidth();
        zoomTextFocusTextviewHeight = zoomTextFocusTextLayout.getHeight();

        zoomTextFocusTextviewwidthDifference = ((xiaomiBottomLayoutViewWidth/2) - (zoomTextFocusTextviewWidth/2));

        zoomTextFocusTextviewheightDifference = ((xiaomiBottomLayoutViewHeight/2)-(zoomFocusTextLayointLP.bottomMargin)	+ (zoomTextFocusTextviewHeight/2));

        bottomprofessionalViewWidth = bottomprofessionalView.getWidth();
        bottomprofessionalViewHeight = bottomprofessionalView.getHeight();
        bottomprofessionalViewwidthDifference = ((xiaomiBottomLayoutViewWidth/2) - (bottomprofessionalViewWidth/2));
        bottomprofessionalViewheightDifference = ((xiaomiBottomLayoutViewHeight/2)-(professionalLP.bottomMargin)	+ (bottomprofessionalViewHeight/2));

        // Example: a group bottomMargin of 200, a professional bottomMargin of 50 and a
        // professional height of 100 give 200 - 50 - 100 = 50.
        viewHDiffience = zoomFocusTextLayointLP.bottomMargin - professionalLP.bottomMargin - bottomprofessionalViewHeight;

        // 取两者半宽之差的绝对值
        viewWDiffience = ((zoomTextFocusTextviewWidth/2) - (bottomprofessionalViewWidth/2));
        if (viewWDiffience < 0) {
            viewWDiffience = ((bottomprofessionalViewWidth/2) - (zoomTextFocusTextviewWidth/2));
        }
    }

    /**
     * Hiding also hides the preset row, while showing leaves it hidden. That way an outside caller
     * never brings up the preset row without a zoom tap.
     */
    public void zoomAndFocusTextLayout_isVisible(boolean  isVisible_zoomAndFocus) {
        int id = Atom2Account.getInstance().userInfo.currentShootingModel;
        if 			(isVisible_zoomAndFocus) {

            zoomTextFocusTextLayout.setVisibility(View.VISIBLE);
            bottomSValues.setVisibility(View.VISIBLE);
            bottomISOValues.setVisibility(View.VISIBLE);
            bottomEVValues.setVisibility(View.VISIBLE);
        } else if 	(!isVisible_zoomAndFocus) {

            bottomSValues.setVisibility(View.INVISIBLE);
            bottomISOValues.setVisibility(View.INVISIBLE);
            bottomEVValues.setVisibility(View.INVISIBLE);
            zoomTextFocusTextLayout5.setVisibility(View.INVISIBLE);
            zoomTextFocusTextLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Hides only the gesture panel, without the restore that showGestureSwitchUI(false) performs
     * for the zoom/focus group and readouts.
     */
    public void relativeGesture() {
        rl_switch_parent.setVisibility(View.INVISIBLE);
    }

    /**
     * Holds the layout only through a WeakReference, so a message still queued does not keep the
     * view reachable. A message that arrives after the view is gone is dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<XiaomiBottomLayout> weakReference;

        public MyHandler(XiaomiBottomLayout xiaomiBottomLayout) {
            weakReference = new WeakReference<>(xiaomiBottomLayout);
        }

        @Override
        public void handleMessage(Message msg) {
            XiaomiBottomLayout xiaomiBottomLayout = weakReference.get();
            if (xiaomiBottomLayout == null || xiaomiBottomLayout.myHandler == null) {
                return;
            }
            switch (msg.what) {

                case msg_gone_interval_seekbar:
                    xiaomiBottomLayout.showIntervalSeekBar(false);
                    break;

                // Removing any duplicate first keeps exactly one repeat step in flight. The step
                // runs only if no key code 18 or 24 and no mode change has cleared isclickingZoom.
                case msg_increase_zoom:
                    xiaomiBottomLayout.myHandler.removeMessages(msg_increase_zoom);
                    if (xiaomiBottomLayout.isclickingZoom) {
                        xiaomiBottomLayout.increaseZoomKey((byte) 17, false);
                    }
                    break;
                case msg_reduce_zoom:
                    xiaomiBottomLayout.myHandler.removeMessages(msg_reduce_zoom);
                    if (xiaomiBottomLayout.isclickingZoom) {
                        xiaomiBottomLayout.reduceZoomKey((byte) 17, false);
                    }
                    break;

                // Arriving here means no second click came within 310 ms, so the click was single.
                case msg_single_click_function:
                    xiaomiBottomLayout.singleClickFuncTionKey();
                    break;

                case msg_single_click_trigger:
                    xiaomiBottomLayout.singleClickTriggerKey();
                    break;
            }
        }
    }

    /**
     * Lets the owner mark follow mode off from outside, so the next tap on the follow button
     * reports true.
     */
    public void closeFollowModel() {
        isOpenFollowModel = false;
    }

    public interface BottomToTopSetInVisible {
        void setBottomToTopSetInVisible();
    }

    public void setBottomToTopSetInVisibleListener(BottomToTopSetInVisible bottomToTopSetInVisible) {
        this.mBottomToTopSetInVisible = bottomToTopSetInVisible;
    }

    /**
     * Callbacks from the bar to its owner. zoomSeekBarChange gets isChangeFinish true only on
     * seek-bar release or when a zoom key repeat ends; drag steps, key steps and preset taps pass
     * false. focusSeekBarChange fires on each focus drag step.
     */
    public interface BottomLayoutLisener {

        /**
         * Called with the gesture switch's new state on every change after onCreateView attaches
         * the switch listener.
         */
        boolean openGesture(boolean open);

        /**
         * Receives the opposite of the stored openObjTrack_right flag on a single trigger-key
         * click.
         */
        void bottomControlLayoutControlLayoutObjTrack(boolean objTrack);
        /**
         * 打开相册
         */
        void openAlbum();

        /**
         * 打开/关闭跟随模式
         */
        void openFollowModel(boolean openFollow);

        /**
         * 切换摄像头
         */
        void switchCamera();

        /**
         * 镜头变倍进度条发生改变
         */
        void zoomSeekBarChange(float progress, boolean isChangeFinish);

        /**
         * 镜头聚焦进度条发生改变
         */
        void focusSeekBarChange(float progress);

        /**
         * Called from a record-button tap and from clickkeyRecoder.
         */
        boolean clickRecord();

        /**
         * true from a record-button long press or shooting key 20 in mode 2; the record button's
         * own flag or shooting key 24 in mode 2 supplies the stop.
         */
        void burstCapture(boolean start);

        /**
         * Gets the mode id, not the picker position, after userInfo already holds the new id and
         * preModelID the old one.
         */
        void changeShootingModel(int id);
    }

    /**
     * Only one listener is kept, and each call replaces the last one. Every call site checks for
     * null except the seek bar's up callback, so set the listener before the bar can be used.
     */
    public void setLayoutLisener(BottomLayoutLisener layoutLisener) {
        this.layoutLisener = layoutLisener;
    }
}
