/*
 * Shows one full-screen hint, chosen by a push type code, that cannot be cancelled. The hints are:
 * low battery, angle protection, angle lost and back to zero, and a failed turn to portrait or
 * landscape. setPushType maps the code to an icon and a text, and raises one public show flag
 * after reset lowers the rest, so callers can read which hint is up. Like the heat alert, it shows
 * itself in its constructor and closes only on a tap of whole_view. On every focus change it turns
 * rotateView against the inherited currentDegress.
 */
package com.jason.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jason.atom2.R;
import com.jason.common.base.BaseDialog;

public class YuntaiPushStateHintDialog extends BaseDialog {
    private View view;
    private View rotateView;
    private View whole_view;

    private ImageView imageView;
    private TextView textView;

    public static final int lowBattery = 0; // 低电量提示
    public static final int protect = 1; // 角度保护提示
    public static final int zeroLose = 2; // 角度丢失回零位提示
    public static final int switchPortraitFaile = 3; // 转竖屏失败
    public static final int switchLandscapeFaile = 4; // 转横屏失败

    public boolean showLowBattery = false;
    public boolean showProtect = false;
    public boolean showZeroLose = false;
    public boolean showSwitchPortraitFaile = false;

    /**
     * pushType should be one of the five constants. The views are looked up and setPushType runs
     * before show(), so the dialog already has its icon and text when it first appears.
     */
    public YuntaiPushStateHintDialog(Context context, int pushType, int currentDegress) {
        super(context, R.style.NoDialogTitlAndTransparent);
        this.currentDegress = currentDegress;
        view = LayoutInflater.from(context).inflate(R.layout.atom2_yuntai_push_state_hint_dialog_layout, null);
        rotateView = view.findViewById(R.id.rotateView);
        whole_view = view.findViewById(R.id.whole_view);
        imageView = view.findViewById(R.id.iamge);
        textView = view.findViewById(R.id.text);
        whole_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setPushType(pushType);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
    }

    public void setPushType(int pushType) {
        // Lowering every flag first keeps at most one show flag raised, even when the same dialog
        // is reused for a new type.
        reset();
        // Both ids start at 0, and the switch replaces them for each of the five known codes.
        int imageId = 0;
        int textId = 0;
        switch (pushType) {
            case lowBattery:
                imageId = R.mipmap.home_icon_elec_none_yuntai_20;
                textId = R.string.low_battery_hint;
                showLowBattery = true;
                break;
            case protect:
                imageId = R.mipmap.icon_restorebuttom_tips;
                textId = R.string.yuntai_protect_hint;
                showProtect = true;
                break;
            case zeroLose:
                imageId = R.mipmap.icon_restorebuttom_tips;
                textId = R.string.zero_lose_hint;
                showZeroLose = true;
                break;
            case switchPortraitFaile:
                imageId = R.mipmap.icon_move_tips;
                textId = R.string.switch_portrait_faile_hint;
                showSwitchPortraitFaile = true;
                break;
            // Shares the move icon and the showSwitchPortraitFaile flag with code 3; only the text
            // differs.
            case switchLandscapeFaile:
                imageId = R.mipmap.icon_move_tips;
                textId = R.string.switch_landscape_faile_hint;
                showSwitchPortraitFaile = true;
                break;
        }
        // The icon is set as the background, so it is stretched to the ImageView's bounds.
        imageView.setBackgroundResource(imageId);
        textView.setText(textId);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs when focus is gained and when it is lost; the stored angle is applied again either
        // way.
        derecitonChange(currentDegress);
        if (rotateView != null) {
            derecitonChange(currentDegress);
        }
    }

    @Override
    public void derecitonChange(int currentDegress) {
        this.currentDegress = currentDegress;
        if (rotateView == null) {
            return;
        }
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(rotateView,
                "rotation", -currentDegress);

        AnimatorSet anim = new AnimatorSet();
        anim.playTogether(oa1);
        anim.setDuration(0);
        anim.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Lowers every show flag; it is called only from setPushType, before one flag is raised again.
     */
    private void reset() {
        showLowBattery = false;
        showProtect = false;
        showZeroLose = false;
        showSwitchPortraitFaile = false;
    }
}
