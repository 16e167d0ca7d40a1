/*
 * A horizontal picker of slow-motion speeds for a top control panel. On construction it inflates
 * its layout and fills a horizontal RecyclerView through SlowSpeedAdapter with the speed list from
 * DataLoadsUtils. It then preselects the position stored in the shared Atom2Account user info.
 * When the user taps a different item, the inner listener writes the new position back to that
 * shared state, sets the camera resolution index for mode 4 from the chosen item, and passes that
 * item to up to two optional listeners. The saved slow speed is an adapter position, so the list
 * order must stay the same as when the value was saved.
 */
package com.jason.atom2.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jason.atom2.R;
import com.jason.atom2.adapter.SlowSpeedAdapter;
import com.jason.atom2.myinterface.OnTopControlItemListener;
import com.jason.atom2.myinterface.OnTopControlLayoutListener;
import com.jason.atom2.utils.DataLoadsUtils;
import com.jason.common.model.atom2.Atom2Account;

public class TopControlSlowLayout extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "TopControlCountDown";
    private RelativeLayout rl_top_control_layout_slow;
    private RecyclerView rv_top_control_layout_slow;

    private SlowSpeedAdapter mSlowSpeedAdapter; // 慢速适配器

    /**
     * Optional listener set through setOnSlowSpeedItemListener; it stays null until set and is
     * notified after slowListener.
     */
    private OnTopControlItemListener mOnSlowSpeedItemListener;

    public TopControlSlowLayout(Context context) {
        super(context);
        initView(context);
    }

    public TopControlSlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TopControlSlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Every constructor ends here, so the child views exist before initData uses the RecyclerView;
     * the list scrolls horizontally and is not reversed.
     */
    private void initView(Context context) {
        inflate(context, R.layout.atom2_top_control_layout_slow, this);

        rl_top_control_layout_slow = findViewById(R.id.rl_top_control_layout_slow);
        rv_top_control_layout_slow = findViewById(R.id.rv_top_control_layout_slow);
        rv_top_control_layout_slow.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        rl_top_control_layout_slow.setOnClickListener(this);

        initData();
    }

    private void initData() {
        // The adapter gets the RecyclerView itself as well as the context.
        mSlowSpeedAdapter = new SlowSpeedAdapter(getContext(), rv_top_control_layout_slow);
        mSlowSpeedAdapter.setData(DataLoadsUtils.getInstance().getSpeedList(getContext()));
        rv_top_control_layout_slow.setAdapter(mSlowSpeedAdapter);
        mSlowSpeedAdapter.setOnItemClickListener(new SlowItemClickListener());

        // Runs after setData, because the stored value is a position in the list just loaded.
        mSlowSpeedAdapter.setSelectedIndex(Atom2Account.getInstance().userInfo.shootingModelParameter.slowSpeed);
    }

    private class SlowItemClickListener implements SlowSpeedAdapter.OnItemClickListener {

        @Override
        public void onItemClick(int position) {
            // Tapping the position that is already stored does nothing: no state change, no camera
            // update and no listener call.
            if (Atom2Account.getInstance().userInfo.shootingModelParameter.slowSpeed == position)
                return;

            // The position is saved first, so later reads of slowSpeed, including initData in a
            // new instance, see the new choice.
            Atom2Account.getInstance().userInfo.shootingModelParameter.slowSpeed = position;

            int model = Atom2Account.getInstance().userInfo.currentShootingModel;
            // 4 是慢动作拍摄模式
            Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(4, mSlowSpeedAdapter.getItem(position));

            // Both listeners receive the same adapter item, slowListener first; a listener that
            // was never set is skipped.
            if (slowListener != null) {
                slowListener.onSlowSpeedUpdate(mSlowSpeedAdapter.getItem(position));
            }
            if (mOnSlowSpeedItemListener != null) {
                mOnSlowSpeedItemListener.onSlowSpeedUpdate(mSlowSpeedAdapter.getItem(position));
            }

        }
    }

    /**
     * Only logs the degree value; this layout keeps no rotation state.
     */
    public void topControlChildView(int degress) {
        Log.d(TAG, "topControlChildView:  degress = " + degress);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onClick(View v) {

    }

    public void setOnSlowSpeedItemListener(OnTopControlItemListener mOnTopControlItemListener) {
        this.mOnSlowSpeedItemListener = mOnTopControlItemListener;
    }

    /**
     * Set through setOnSlowSpeedListener and read only in the item click listener.
     */
    private OnTopControlLayoutListener slowListener;

    public void setOnSlowSpeedListener(OnTopControlLayoutListener mOnTopControlLayoutListener) {
        this.slowListener = mOnTopControlLayoutListener;
    }
}
