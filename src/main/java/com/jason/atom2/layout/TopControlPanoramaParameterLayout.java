/*
 * Shows four panorama-angle buttons and keeps at most one of them highlighted, mirroring the
 * panoramaAngle index held in the shared Atom2Account singleton. Each constructor inflates the
 * layout, binds the buttons, and tags each one with a ButtonInfo holding its selected flag and its
 * default and selected images. It then calls initData, which highlights the button matching the
 * stored index. A click writes the tapped button's index into the account and goes through
 * controlAngleView, which clears every tag before marking the chosen one. topControlChildView
 * turns each icon by the negative of a given angle.
 */
package com.jason.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jason.atom2.R;
import com.jason.atom2.model.ButtonInfo;
import com.jason.atom2.myinterface.OnTopControlItemListener;
import com.jason.atom2.myinterface.OnTopControlLayoutListener;
import com.jason.common.model.atom2.Atom2Account;

// 全景参数
public class TopControlPanoramaParameterLayout extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "TopControlPanorama";

    private ImageView iv_top_control_layout_panorama_180;
    private ImageView iv_top_control_layout_panorama_240;
    private ImageView iv_top_control_layout_panorama_22;
    private ImageView iv_top_control_layout_panorama_ren;
    private ImageView iv_top_control_layout_panorama_90;
    private ImageView iv_top_control_layout_panorama_270;
    private ImageView iv_top_control_layout_panorama_more;
    private RelativeLayout rl_top_control_layout_panorama_parameter_bg;
    /**
     * Called through onPanoramaUpdate on every controlAngleView call. The call from initData
     * during construction always finds this null, because the setter cannot run before the
     * constructor returns.
     */
    private OnTopControlItemListener mOnPanoramaItemListener;
    private OnTopControlLayoutListener mOnPanoramaParameterListener;

    /**
     * Holds the last angle accepted by topControlChildView. It starts at 1, a value that method
     * never stores.
     */
    int currentdegrees = 1;

    public TopControlPanoramaParameterLayout(Context context) {
        super(context);
        initView(context);
    }

    public TopControlPanoramaParameterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TopControlPanoramaParameterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    public void onClick(View v) {
        // Each button writes its own index: 180 gives 0, 240 gives 1, 22 gives 2 and ren gives 3.
        // initData maps the same indices back to the same buttons. A click on the background view
        // matches no branch and changes nothing.
        if (v.getId() == R.id.iv_top_control_layout_panorama_180) {//180
            Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle = 0;
            controlAngleView(iv_top_control_layout_panorama_180);
        } else if (v.getId() == R.id.iv_top_control_layout_panorama_240) {//240
            Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle = 1;
            controlAngleView(iv_top_control_layout_panorama_240);
        }
        if (v.getId() == R.id.iv_top_control_layout_panorama_22) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle = 2;
            controlAngleView(iv_top_control_layout_panorama_22);
        }
        if (v.getId() == R.id.iv_top_control_layout_panorama_ren) {
            Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle = 3;
            controlAngleView(iv_top_control_layout_panorama_ren);
        }
    }

    private void initView(Context context) {
        // Because this layout is passed as the root, the inflated views become its children, so
        // the findViewById calls below search them.
        inflate(context, R.layout.atom2_top_control_layout_panorama_parameter, this);
        rl_top_control_layout_panorama_parameter_bg = (RelativeLayout) findViewById(R.id.rl_top_control_layout_panorama_parameter_bg);
        iv_top_control_layout_panorama_180 = (ImageView) findViewById(R.id.iv_top_control_layout_panorama_180);
        iv_top_control_layout_panorama_240 = (ImageView) findViewById(R.id.iv_top_control_layout_panorama_240);
        iv_top_control_layout_panorama_22 = (ImageView) findViewById(R.id.iv_top_control_layout_panorama_22);
        iv_top_control_layout_panorama_ren = (ImageView) findViewById(R.id.iv_top_control_layout_panorama_ren);

        rl_top_control_layout_panorama_parameter_bg.setOnClickListener(this);
        iv_top_control_layout_panorama_180.setOnClickListener(this);
        iv_top_control_layout_panorama_240.setOnClickListener(this);
        iv_top_control_layout_panorama_22.setOnClickListener(this);
        iv_top_control_layout_panorama_ren.setOnClickListener(this);

        // The tags must exist before initData runs, because controlAngleView reads the ButtonInfo
        // from the tag and returns early when it is null.
        iv_top_control_layout_panorama_180.setTag(new ButtonInfo(false, R.drawable.top_control_layout_panorama_180, R.mipmap.icon_180du_panorama_click));
        iv_top_control_layout_panorama_240.setTag(new ButtonInfo(false, R.mipmap.nav_icon_bpanoram_top_240, R.mipmap.nav_icon_bpanorama_top_240_click));
        iv_top_control_layout_panorama_22.setTag(new ButtonInfo(false, R.mipmap.nav_icon_cpanoram_top_22, R.mipmap.nav_icon_cpanorama_top_22_click));
        iv_top_control_layout_panorama_ren.setTag(new ButtonInfo(false, R.mipmap.nav_icon_dpanoram_top_more, R.mipmap.nav_icon_dpanorama_top_more_click));
        initData();
    }

    /**
     * A stored index outside 0–3 matches no branch, so every button keeps its inflated image and
     * none is highlighted.
     */
    private void initData() {
        if (0 == Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle) {
            controlAngleView(iv_top_control_layout_panorama_180);
        } else if (1 == Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle) {
            controlAngleView(iv_top_control_layout_panorama_240);
        } else if (2 == Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle) {
            controlAngleView(iv_top_control_layout_panorama_22);
        } else if (3 == Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle) {
            controlAngleView(iv_top_control_layout_panorama_ren);
        }
    }

    /**
     * 根据视图切换按钮的选中状态
     *
     * @param imageView 触发的视图
     */
    private void controlAngleView(ImageView imageView) {
        // The listener fires before the tag checks, so it is notified even when the tapped button
        // is already selected.
        if (mOnPanoramaItemListener != null) {
            mOnPanoramaItemListener.onPanoramaUpdate();
        }
        ButtonInfo buttonInfo = (ButtonInfo) imageView.getTag();

        if (buttonInfo == null) {
            return;
        }

        // Tapping the selected button again stops here, so no image is reset or redrawn.
        if (buttonInfo.isSelected) {
            return;
        }
        // All four buttons are reset, including the target. For example, if 240 is selected and 22
        // is tapped, 240 returns to its default image and 22 then gets its selected image below.
        resetButtonTag(iv_top_control_layout_panorama_180);
        resetButtonTag(iv_top_control_layout_panorama_240);
        resetButtonTag(iv_top_control_layout_panorama_22);
        resetButtonTag(iv_top_control_layout_panorama_ren);

        buttonInfo.isSelected = true;
        imageView.setImageResource(buttonInfo.selectedBitmapId);
        imageView.setTag(buttonInfo);
    }

    /**
     * 重置按钮状态，根据tag的值
     */
    private void resetButtonTag(View view) {

        // The instanceof test guards the ImageView cast used for setImageResource.
        if (view instanceof ImageView) {

            ButtonInfo buttonInfo = (ButtonInfo) view.getTag();
            if (buttonInfo == null)
                return;

            buttonInfo.isSelected = false;
            ((ImageView) view).setImageResource(buttonInfo.defaultBitmapId);
            view.setTag(buttonInfo);
        }
    }

    /**
     * 按旋转角度旋转按钮图标
     *
     * @param currentdegrees 旋转角度（0、90、270）
     */
    public void topControlChildView(int currentdegrees) {
        // Only 0, 90 and 270 are stored. Any other value still rotates the icons below but leaves
        // the field unchanged; for example, 180 turns the icons to -180 while the field keeps its
        // previous value.
        if (currentdegrees == 270) {
            this.currentdegrees = currentdegrees;
        } else if (currentdegrees == 0) {
            this.currentdegrees = currentdegrees;
        } else if (currentdegrees == 90) {
            this.currentdegrees = currentdegrees;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // The parameter shadows the field, so the rotation uses the argument even when it was not
        // stored. Each single-value ObjectAnimator runs from the view's current rotation to the
        // target, and with duration 0 the icons jump there at once.
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_panorama_180, "rotation", -currentdegrees));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_panorama_ren, "rotation", -currentdegrees));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_panorama_240, "rotation", -currentdegrees));
        animatorSet.playTogether(ObjectAnimator.ofFloat(iv_top_control_layout_panorama_22, "rotation", -currentdegrees));
        animatorSet.setDuration(0);
        animatorSet.start();

    }

    public void setOnPanoramaItemListener(OnTopControlItemListener mOnPanoramaItemListener) {
        this.mOnPanoramaItemListener = mOnPanoramaItemListener;
    }

    public void setOnPanoramaParameterListener(OnTopControlLayoutListener mOnPanoramaParameterListener) {
        this.mOnPanoramaParameterListener = mOnPanoramaParameterListener;
    }

}
