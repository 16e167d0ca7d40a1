/*
 * Countdown picker panel. It inflates its layout and shows a horizontal RecyclerView driven by
 * CountDownAdapter with four localized choices. The item at the index stored in the account
 * singleton's pictureCountDown is shown as selected. Tapping an item writes its list position back
 * into that field, then calls onCountDownUpdate on the item listener if one is set. The saved
 * value is a list position, so the label order defines its meaning: 0 is off, 1 is 3 s, 2 is 5 s,
 * 3 is 7 s.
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
import com.jason.atom2.adapter.CountDownAdapter;
import com.jason.atom2.myinterface.OnTopControlItemListener;
import com.jason.atom2.myinterface.OnTopControlLayoutListener;
import com.jason.common.model.atom2.Atom2Account;

import java.util.ArrayList;

public class TopControlCountDownLayout extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "TopControlCountDown";

    private RelativeLayout rl_top_control_layout_countdown_bg;
    private RecyclerView rv_top_control_layout_count_down;

    private CountDownAdapter mCountDownAdapter;
    private OnTopControlItemListener mOnCountDownItemListener;
    private OnTopControlLayoutListener mOnCountDownListener;

    public TopControlCountDownLayout(Context context) {
        super(context);
        initView(context);
    }

    public TopControlCountDownLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TopControlCountDownLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Runs from every constructor; the views must be found before initData attaches the adapter to
     * the RecyclerView.
     */
    private void initView(Context context) {
        inflate(context, R.layout.atom2_top_control_layout_countdown, this);
        rl_top_control_layout_countdown_bg = findViewById(R.id.rl_top_control_layout_countdown_bg);
        rv_top_control_layout_count_down = findViewById(R.id.rv_top_control_layout_count_down);

        // Horizontal and not reversed, so the choices read left to right in list order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        rv_top_control_layout_count_down.setLayoutManager(layoutManager);

        rl_top_control_layout_countdown_bg.setOnClickListener(this);

        initData();
    }

    private void initData() {
        mCountDownAdapter = new CountDownAdapter(getContext(), rv_top_control_layout_count_down);
        rv_top_control_layout_count_down.setAdapter(mCountDownAdapter);
        mCountDownAdapter.setOnItemClickListener(new CountDownItemClickListener());

        mCountDownAdapter.setData(getCountDownList());
        // Reads Atom2Account while the view is being built, so its userInfo and
        // shootingModelParameter must already exist; the stored value is used as an index into the
        // four labels.
        mCountDownAdapter.setSelectedIndex(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown);
    }

    /**
     * The label order must match the positions saved in pictureCountDown; adding or reordering
     * entries changes what stored values mean.
     */
    private ArrayList<String> getCountDownList() {
        ArrayList<String> CountDown = new ArrayList<>();
        CountDown.add(getContext().getResources().getString(R.string.count_down_off));
        CountDown.add(getContext().getResources().getString(R.string.count_down_3s));
        CountDown.add(getContext().getResources().getString(R.string.count_down_5s));
        CountDown.add(getContext().getResources().getString(R.string.count_down_7s));
        return CountDown;
    }

    @Override
    public void onClick(View view) {


    }

    public void topControlChildView(int degress) {
        Log.d(TAG, "topControlChildView:  degress = " + degress);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * This listener receives onCountDownUpdate after each item tap.
     */
    public void setOnCountDownItemListener(OnTopControlItemListener listener) {
        mOnCountDownItemListener = listener;
    }

    public void setOnCountDownListener(OnTopControlLayoutListener listener) {
        mOnCountDownListener = listener;
    }



    private class CountDownItemClickListener implements CountDownAdapter.OnItemClickListener {

        @Override
        public void onItemClick(int position) {
            // Stored before the callback, so a listener that reads pictureCountDown sees the new
            // position.
            Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown = position;
            if (mOnCountDownItemListener != null) {
                mOnCountDownItemListener.onCountDownUpdate();
            }
        }
    }
}
