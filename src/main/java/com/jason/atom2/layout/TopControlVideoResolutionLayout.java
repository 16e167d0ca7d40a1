/*
 * Shows a panel with three video-resolution labels and three frame-rate labels, and keeps one
 * label of each group highlighted. It writes the chosen value into the shooting parameters of the
 * Atom2Account singleton. Clicks go through onClick to controlResolutionView or controlFPSView.
 * Each of these resets its group, highlights the clicked label, stores the label's value if it
 * differs, and then calls test(). test() builds a resolution key, passes it to the camera
 * parameters and notifies the two listeners. On construction, initData highlights the labels that
 * match the stored values.
 */
package com.jason.atom2.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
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

public class TopControlVideoResolutionLayout extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "TopControlVideo";
	/**
	 * Set by every constructor after super, so it is null only when a null Context is passed;
	 * dp2px relies on it.
	 */
	private Context context;
	// =================================================================== //
	// ==================== define variable, view and object ===================== //
	// =================================================================== //
	private OnTopControlLayoutListener mOnVideoResolutionListener;
	/**
	 * Receives onVideoResolutionUpdate after every resolution key that test() passes on.
	 */
	private OnTopControlItemListener mOnVideoResolutionItemListener;

	/**
	 * It gets this click listener, but onClick has no branch for its id, so its clicks are
	 * consumed without any change.
	 */
	private RelativeLayout rl_top_control_layout_video_resolution_bg;

    private TextView tv_top_control_layout_video_resolution_720P;
    private TextView tv_top_control_layout_video_resolution_1080P;
    private TextView tv_top_control_layout_video_resolution_4K;
    private TextView tv_top_control_layout_video_resolution_24fps;
    private TextView tv_top_control_layout_video_resolution_30fps;
    private TextView tv_top_control_layout_video_resolution_60fps;
    // =================================================================== //
	// =============================== constructor ============================== //
	// =================================================================== //
	public TopControlVideoResolutionLayout(Context context) {
		super(context);
		this.context = context;
		this.initView(context);
	}

	public TopControlVideoResolutionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.initView(context);
	}

	public TopControlVideoResolutionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		this.initView(context);
	}

	// =================================================================== //
	// ============================= click to overload ========================== //
	// =================================================================== //
	@Override
	public void onClick(View v) {
		// Every branch passes true, so a click always highlights the clicked label and may store
		// its value.
		if (v.getId() == R.id.tv_top_control_layout_video_resolution_720P) {
			this.controlResolutionView(tv_top_control_layout_video_resolution_720P, true);

		} else if (v.getId() == R.id.tv_top_control_layout_video_resolution_1080P) {
			this.controlResolutionView(tv_top_control_layout_video_resolution_1080P, true);

		} else if (v.getId() == R.id.tv_top_control_layout_video_resolution_4K) {
			this.controlResolutionView(tv_top_control_layout_video_resolution_4K, true);

		} else if (v.getId() == R.id.tv_top_control_layout_video_resolution_24fps) {
			this.controlFPSView(tv_top_control_layout_video_resolution_24fps, true);

		} else if (v.getId() == R.id.tv_top_control_layout_video_resolution_30fps) {
			this.controlFPSView(tv_top_control_layout_video_resolution_30fps, true);

		} else if (v.getId() == R.id.tv_top_control_layout_video_resolution_60fps) {
			this.controlFPSView(tv_top_control_layout_video_resolution_60fps, true);

		}
	}

	// =================================================================== //
	// ============================= private function ========================== //
	// =================================================================== //
	private void initView(Context context) {
		// Inflates into this view. The findViewById lookups below only work after this call.
		inflate(context, R.layout.atom2_top_control_layout_video_resolution,this);

		rl_top_control_layout_video_resolution_bg = (RelativeLayout)this.findViewById(R.id.rl_top_control_layout_video_resolution_bg);

		tv_top_control_layout_video_resolution_720P = (TextView)this.findViewById(R.id.tv_top_control_layout_video_resolution_720P);
		tv_top_control_layout_video_resolution_1080P = (TextView)this.findViewById(R.id.tv_top_control_layout_video_resolution_1080P);
		tv_top_control_layout_video_resolution_4K = (TextView)this.findViewById(R.id.tv_top_control_layout_video_resolution_4K);
		tv_top_control_layout_video_resolution_24fps = (TextView)this.findViewById(R.id.tv_top_control_layout_video_resolution_24fps);
		tv_top_control_layout_video_resolution_30fps = (TextView)this.findViewById(R.id.tv_top_control_layout_video_resolution_30fps);
		tv_top_control_layout_video_resolution_60fps = (TextView)this.findViewById(R.id.tv_top_control_layout_video_resolution_60fps);

		rl_top_control_layout_video_resolution_bg.setOnClickListener(this);
		tv_top_control_layout_video_resolution_720P.setOnClickListener(this);
		tv_top_control_layout_video_resolution_1080P.setOnClickListener(this);
		tv_top_control_layout_video_resolution_4K.setOnClickListener(this);

		tv_top_control_layout_video_resolution_24fps.setOnClickListener(this);
		tv_top_control_layout_video_resolution_30fps.setOnClickListener(this);
        tv_top_control_layout_video_resolution_60fps.setOnClickListener(this);

        // Runs last because it touches all six labels, which must already be looked up.
        initData();
    }

	private void initData() {
	    // Captured before the default call below because that call may overwrite the stored
	    // resolution; checkSelected matches against this original value and writes it back.
	    String resoulution = Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution;
        // Highlights 4K as a fallback for when no label matches the stored value.
        controlResolutionView(tv_top_control_layout_video_resolution_4K, true);
	    checkSelected(tv_top_control_layout_video_resolution_720P, true, resoulution);
	    checkSelected(tv_top_control_layout_video_resolution_1080P, true, resoulution);
	    checkSelected(tv_top_control_layout_video_resolution_4K, true, resoulution);

	    int videoFPS = Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS;
	    // The 30fps default is the frame-rate fallback, by the same pattern as the resolution
	    // default.
	    controlFPSView(tv_top_control_layout_video_resolution_30fps, true);
        // The int is turned into a string for matching, e.g. 60 becomes "60".
        checkSelected(tv_top_control_layout_video_resolution_24fps, false, videoFPS + "");
        checkSelected(tv_top_control_layout_video_resolution_30fps, false, videoFPS + "");
        checkSelected(tv_top_control_layout_video_resolution_60fps, false, videoFPS + "");
    }

	/**
	 * Matches by substring, not equality. When more than one label contains the value, the last
	 * one checked stays highlighted, because each control call resets its whole group first. A
	 * null value leaves the defaults as they are.
	 */
	private void checkSelected(TextView textView, boolean isResolution, String value) {
	    if (value != null && textView.getText().toString().contains(value)) {
	        if (isResolution) {
                controlResolutionView(textView, true);
            }else {
                controlFPSView(textView, true);
            }
        }
    }

	/**
	 * The view must be a TextView, or the casts below throw. Callers always pass one of the three
	 * resolution labels.
	 */
	private void controlResolutionView(View view, boolean isNeedSetValue) {
		// set default
		tv_top_control_layout_video_resolution_720P.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
		tv_top_control_layout_video_resolution_1080P.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
		tv_top_control_layout_video_resolution_4K.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);

		tv_top_control_layout_video_resolution_720P.setTextColor(this.getContext().getResources().getColor(R.color.white));
		tv_top_control_layout_video_resolution_1080P.setTextColor(this.getContext().getResources().getColor(R.color.white));
		tv_top_control_layout_video_resolution_4K.setTextColor(this.getContext().getResources().getColor(R.color.white));

		if (isNeedSetValue) {
			view.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
			((TextView)view).setTextColor(this.getContext().getResources().getColor(R.color.black));

			// callback to activity
			String currentResolution = ((TextView) view).getText().toString();

			// If the label already equals the stored value, it returns after the highlight, so
			// test() and its callbacks do not run.
			if (Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution, currentResolution)) {
                return;
            }
            Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution = currentResolution;

			this.test();

		} else {
			// This only runs when false is passed; it leaves the whole group unselected.
			view.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
			((TextView)view).setTextColor(this.getContext().getResources().getColor(R.color.white));
		}
	}

	/**
	 * Works like controlResolutionView but for the frame-rate labels, plus an extra onVideoFPS
	 * callback.
	 */
	private void controlFPSView(View view, boolean isNeedSetValue) {
		// set default
		tv_top_control_layout_video_resolution_24fps.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
		tv_top_control_layout_video_resolution_30fps.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
		tv_top_control_layout_video_resolution_60fps.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);

		tv_top_control_layout_video_resolution_24fps.setTextColor(this.getContext().getResources().getColor(R.color.white));
		tv_top_control_layout_video_resolution_30fps.setTextColor(this.getContext().getResources().getColor(R.color.white));
        tv_top_control_layout_video_resolution_60fps.setTextColor(this.getContext().getResources().getColor(R.color.white));

		if (isNeedSetValue) {
			view.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
			((TextView)view).setTextColor(this.getContext().getResources().getColor(R.color.black));

			// callback to activity
			String currentFPS = ((TextView) view).getText().toString();
            // Needs the whole label text to equal the stored number as a string: a stored 30
            // matches the text "30", but not text with more characters around the digits.
            if (Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS + "", currentFPS)) {
                return;
            }

            // Checked in the order 24, 30, 60. If no substring matches, videoFPS keeps its old
            // value, but onVideoFPS and test() still run.
            if (currentFPS.contains("24")) {
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS = 24;
            }else if (currentFPS.contains("30")){
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS = 30;
            } else if (currentFPS.contains("60")){
                Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS = 60;
            }
			if (this.mOnVideoResolutionListener != null) {
				// Fires before test(), so listeners get the frame rate even in the shooting models
				// where test() returns early.
				this.mOnVideoResolutionListener.onVideoFPS(currentFPS);
			}

			this.test();

		} else {
			view.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
			((TextView)view).setTextColor(this.getContext().getResources().getColor(R.color.white));
		}
	}

    /**
     * Builds the key from the stored resolution and frame rate. In models 0, 1 and 2 it does
     * nothing more; otherwise it records the key and notifies both listeners.
     */
    private void test() {
        // save
        String videoResolution = Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution;
        // Above 30 fps the key gets a "high_" prefix. For example, 60 fps with "4K" gives
        // "high_4K", while 30 fps keeps "4K".
        if (Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS > 30) {
            videoResolution = "high_" + Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution;
        }

        // send message, skipped for shooting models 0, 1 and 2
        int currentShootingModel = Atom2Account.getInstance().userInfo.currentShootingModel;
        if (currentShootingModel == 2
                || currentShootingModel == 0
                || currentShootingModel == 1) {
            // Returning here also skips both listener callbacks, not only the camera-parameter
            // update.
            return;
        }
        Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(currentShootingModel, videoResolution);

        // callback to other view
        if (this.mOnVideoResolutionListener != null) {
            this.mOnVideoResolutionListener.onVideoResolution(videoResolution);
        }
        if (this.mOnVideoResolutionItemListener != null) {
            mOnVideoResolutionItemListener.onVideoResolutionUpdate();
        }
    }

	// =================================================================== //
	// ================================ public function ========================= //
	// =================================================================== //
	public void topControlChildView(int degress) {
	    // Only logs the angle; the layout is not rotated or changed.
	    Log.d(TAG, "topControlChildView:  degress = " + degress);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only delegates; it adds no layout logic.
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * dp change to px
	 * @param dp
	 */
	public float dp2px(float dp) {
		// Without a Context it assumes a density of 3, so 10dp becomes 30px.
		if (this.context == null) {
			return  dp * 3;
		}
		// With a Context it uses the real display density.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, this.context.getResources().getDisplayMetrics());
		return px;
	}
	// =================================================================== //
	// ======================== define callback function ====================== //
	// =================================================================== //
	public void setOnVideoResolutionItemListener(
			OnTopControlItemListener onVideoResolutionItemListener) {
		// Replaces any earlier listener; null turns off onVideoResolutionUpdate.
		this.mOnVideoResolutionItemListener = onVideoResolutionItemListener;
	}

	public void setOnVideoResolutionListener(
			OnTopControlLayoutListener onVideoResolutionListener) {
		// Replaces any earlier listener; null turns off the FPS and resolution callbacks.
		this.mOnVideoResolutionListener = onVideoResolutionListener;
	}
}
