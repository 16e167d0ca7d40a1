/*
 * Follow-mode picker panel; both choices it offers are kept in the Atom2Account singleton. A
 * horizontal RecyclerView driven by FollowModeAdapter shows three follow-mode entries. Two text
 * toggles choose a movement (0) or walking (1) variant, saved in followModelWalkMovement. Tapping
 * an entry saves its modelId to currentFollowingModel and reports it through onFollowModelUpdate.
 * Tapping a toggle restyles both toggles, saves the variant, rebuilds the list and reselects the
 * saved model. topControlChildView records 0, 90 or 270 degrees; each later onLayout turns every
 * view in FollowModeAdapter.viewlist by the negative angle and, at 0 degrees, fixes the background
 * height at 180 dp.
 */
package com.jason.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.jason.atom2.R;
import com.jason.atom2.adapter.FollowModeAdapter;
import com.jason.atom2.myinterface.OnTopControlLayoutListener;
import com.jason.common.model.atom2.Atom2Account;

import java.util.ArrayList;
import java.util.List;

public class TopControlFollowModeLayout extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "TopControlFollowModeLayout";

    private RelativeLayout rl_top_control_layout_follow_mode_bg;
    private RecyclerView rv_top_control_layout_follow_mode;
    private TextView tv_top_control_layout_follow_mode_movement;
    private TextView tv_top_control_layout_follow_mode_walking;

    private FollowModeAdapter mFollowModeAdapter;
    private OnTopControlLayoutListener mOnFollowModeListener;
    /**
     * Used by dp2px; set in initView before inflation.
     */
    private Context context;
    /**
     * Refreshed from the adapter's static viewlist on every layout pass.
     */
    public List<View> viewlist;
    /**
     * Last accepted angle (0, 90 or 270); it starts at 0 and is applied only in onLayout.
     */
    public int currentdegress;
    /**
     * Holds the background's height from the latest layout pass.
     */
    public int temp2;

    public TopControlFollowModeLayout(Context context) {
        super(context);

        initView(context);
    }

    public TopControlFollowModeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TopControlFollowModeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    private void initView(Context context) {
        // Stored first so dp2px uses the real display density during layout.
        this.context = context;
        inflate(context, R.layout.atom2_top_control_layout_follow_mode, this);
        rl_top_control_layout_follow_mode_bg = findViewById(R.id.rl_top_control_layout_follow_mode_bg);
        tv_top_control_layout_follow_mode_movement = findViewById(R.id.tv_top_control_layout_follow_mode_movement);
        tv_top_control_layout_follow_mode_walking = findViewById(R.id.tv_top_control_layout_follow_mode_walking);
        rv_top_control_layout_follow_mode = findViewById(R.id.rv_top_control_layout_follow_mode);

        rl_top_control_layout_follow_mode_bg.setOnClickListener(this);
        tv_top_control_layout_follow_mode_movement.setOnClickListener(this);
        tv_top_control_layout_follow_mode_walking.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        rv_top_control_layout_follow_mode.setLayoutManager(layoutManager);

        // Turning off change animations makes selection updates redraw items in place instead of
        // cross-fading them.
        RecyclerView.ItemAnimator itemAnimator = rv_top_control_layout_follow_mode.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        initData();
    }

    private void initData() {
        mFollowModeAdapter = new FollowModeAdapter(getContext(), rv_top_control_layout_follow_mode);
        rv_top_control_layout_follow_mode.setAdapter(mFollowModeAdapter);

        mFollowModeAdapter.setData(getFollowModeList());
        mFollowModeAdapter.setOnItemClickListener(new FollowModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                FollowModeAdapter.FollowModeItemInfo info = mFollowModeAdapter.getItem(position);
                // Without a listener a tap changes nothing, not even the saved model; a null item
                // is ignored as well.
                if (mOnFollowModeListener != null && info != null) {
                    Atom2Account.getInstance().userInfo.currentFollowingModel = info.modelId;
                    mOnFollowModeListener.onFollowModelUpdate(info.modelId);
                }
            }
        });

        // Restores the selection from saved state: first the model by id, then the matching
        // toggle. A saved variant other than 0 or 1 leaves both toggles unselected.
        changeFollowModel(Atom2Account.getInstance().userInfo.currentFollowingModel);
        int movement = Atom2Account.getInstance().userInfo.shootingModelParameter.followModelWalkMovement;
        if (movement == 0) {
            controlFollowView(tv_top_control_layout_follow_mode_movement, true);
        } else if (movement == 1) {
            controlFollowView(tv_top_control_layout_follow_mode_walking, true);
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.tv_top_control_layout_follow_mode_movement) {
            controlFollowView(tv_top_control_layout_follow_mode_movement, true);
            // Saved before setData because getFollowModeList reads followModelWalkMovement; the
            // saved model is then reselected in the new data.
            Atom2Account.getInstance().userInfo.shootingModelParameter.followModelWalkMovement = 0;
            mFollowModeAdapter.setData(getFollowModeList());
            changeFollowModel(Atom2Account.getInstance().userInfo.currentFollowingModel);
            return;
        }


        if (view.getId() == R.id.tv_top_control_layout_follow_mode_walking) {
            controlFollowView(tv_top_control_layout_follow_mode_walking, true);
            Atom2Account.getInstance().userInfo.shootingModelParameter.followModelWalkMovement = 1;
            mFollowModeAdapter.setData(getFollowModeList());
            changeFollowModel(Atom2Account.getInstance().userInfo.currentFollowingModel);
            return;
        }


    }

    private void controlFollowView(View view, boolean isSelected) {
        // Both toggles are reset to the plain background with white text first, so at most one
        // ends highlighted; passing false leaves both plain.
        tv_top_control_layout_follow_mode_movement.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        tv_top_control_layout_follow_mode_walking.setBackgroundResource(R.drawable.top_control_layout_switch_item_bg);
        tv_top_control_layout_follow_mode_movement.setTextColor(getContext().getResources().getColor(R.color.white));
        tv_top_control_layout_follow_mode_walking.setTextColor(getContext().getResources().getColor(R.color.white));
        if (isSelected) {
            view.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
            // Only a TextView has its text switched to black; any other view just gets the
            // highlighted background.
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(getContext().getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Selects by modelId, not by position, and returns quietly if initData has not yet built the
     * adapter.
     */
    public void changeFollowModel(int modelId) {
        if (mFollowModeAdapter == null) {
            return;
        }
        mFollowModeAdapter.setSelectedFromModel(modelId);
    }

    /**
     * temp1 holds the background's width from the latest layout pass.
     */
    public int temp1 = 0;
    public int temp;

    /**
     * Builds the entries in the order shown, with model ids 0, 1 and 5, so positions 0..2 map to
     * those ids; the id is what gets saved and reported.
     */
    private ArrayList<FollowModeAdapter.FollowModeItemInfo> getFollowModeList() {
        ArrayList<FollowModeAdapter.FollowModeItemInfo> followModes = new ArrayList<>();
        FollowModeAdapter.FollowModeItemInfo infoLowerMode;
        FollowModeAdapter.FollowModeItemInfo infoMiddleMode;
        FollowModeAdapter.FollowModeItemInfo infoSpin;
        if (Atom2Account.getInstance().userInfo.shootingModelParameter.followModelWalkMovement == 0) {
            //运动跟隨
            infoLowerMode = new FollowModeAdapter.FollowModeItemInfo(R.string.levelfollowmodel, R.mipmap.icon_horizontalfollow, R.mipmap.icon_horizontalfollow_click, 0);
            infoMiddleMode = new FollowModeAdapter.FollowModeItemInfo(R.string.full_following, R.mipmap.icon_fullfollow, R.mipmap.icon_fullfollow_click, 1);
            infoSpin = new FollowModeAdapter.FollowModeItemInfo(R.string.setting_rotation_shooting, R.mipmap.icon_spin_white, R.mipmap.icon_spin_click, 5);
        } else {
            infoLowerMode = new FollowModeAdapter.FollowModeItemInfo(R.string.levelfollowmodel, R.mipmap.icon_horizontalfollow, R.mipmap.icon_horizontalfollow_click, 0);
            infoMiddleMode = new FollowModeAdapter.FollowModeItemInfo(R.string.full_following, R.mipmap.icon_fullfollow, R.mipmap.icon_fullfollow_click, 1);
            infoSpin = new FollowModeAdapter.FollowModeItemInfo(R.string.setting_rotation_shooting, R.mipmap.icon_spin_white, R.mipmap.icon_spin_click, 5);
        }
        followModes.add(infoLowerMode);
        followModes.add(infoMiddleMode);
        followModes.add(infoSpin);
        return followModes;
    }

    public void topControlChildView(int degress) {
        Log.d(TAG, "topControlChildView:  degress = " + degress);

        // Only 0, 90 and 270 are accepted; any other angle, such as 180, keeps the previous value.
        // Nothing is redrawn here, so the angle takes effect at the next onLayout.
        if (degress == 270) {
            currentdegress = degress;
        } else if (degress == 0) {
            currentdegress = degress;
        } else if (degress == 90) {
            currentdegress = degress;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reads the adapter's static list of item views, so the rotation reaches whatever views
        // that adapter has recorded.
        viewlist = FollowModeAdapter.viewlist;
            for (int i = 0; i < viewlist.size(); i++) {
                View view = viewlist.get(i);
                // Duration 0 makes each animator set the rotation at once: with 90 stored, each
                // item ends at rotation −90. New animators are created on every layout pass.
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(
                        ObjectAnimator.ofFloat(view, "rotation", -currentdegress)
                );
                animSet.setDuration(0);
                animSet.start();
            }
        // Width and height are recorded on every pass, before any height change below.
        temp1= rl_top_control_layout_follow_mode_bg.getWidth();
        temp2= rl_top_control_layout_follow_mode_bg.getHeight();
        // The height is pinned only at 0 degrees; at 90 or 270 the current parameters stay.
        if (currentdegress==0){
                // New LayoutParams assume a RelativeLayout parent and drop any earlier rules or
                // margins. The height is 180 dp, e.g. 540 px at density 3. Set only when it changes:
                // new params request another layout pass.
                if (rl_top_control_layout_follow_mode_bg.getLayoutParams().height != (int) dp2px(180))
                rl_top_control_layout_follow_mode_bg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) dp2px(180)));

        }
    }

    public float dp2px(float dp) {
        // Without a context, 3 px per dp is assumed, e.g. 20 dp gives 60 px; otherwise the display
        // density is used.
        if (context == null) {
            return 3f * dp;
        } else {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * This listener receives onFollowModelUpdate with the tapped entry's model id; until it is
     * set, entry taps are ignored.
     */
    public void setOnFollowModeListener(OnTopControlLayoutListener listener) {
        mOnFollowModeListener = listener;
    }
}
