/*
 * Exposure-time picker panel. A horizontal RecyclerView driven by ExposureTimeAdapter lists five
 * fixed durations and preselects the index saved in the account singleton's exposureTime. A tap
 * stores the tapped position there and then calls exposureItem on the registered listener. The
 * saved value is a position, e.g. 2 means the 10s entry.
 */
package com.jason.atom2.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jason.atom2.R;
import com.jason.atom2.adapter.ExposureTimeAdapter;
import com.jason.atom2.myinterface.OnTopControlLayoutListener;
import com.jason.common.model.atom2.Atom2Account;

import java.util.ArrayList;

public class TopControlExposureTimeLayout extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "TopControlCountDown";

    private RelativeLayout rl_top_control_layout_exposure_time_bg;
    private RecyclerView rv_top_control_layout_exposure_time;

    private OnTopControlLayoutListener mOnCountDownListener;
    /**
     * Package-visible; set through setOnExposureItemListener and called after each item tap when
     * not null.
     */
    exposureItemListener exposureitemListener;
    private ExposureTimeAdapter timeAdapter;

    public TopControlExposureTimeLayout(Context context) {
        super(context);
        initView(context);
    }

    public TopControlExposureTimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TopControlExposureTimeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.atom2_top_control_layout_exposure_time, this);
        rl_top_control_layout_exposure_time_bg = findViewById(R.id.rl_top_control_layout_exposure_time_bg);
        rv_top_control_layout_exposure_time = findViewById(R.id.rv_top_control_layout_exposure_time);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        rv_top_control_layout_exposure_time.setLayoutManager(layoutManager);

        rl_top_control_layout_exposure_time_bg.setOnClickListener(this);

        initData();
    }

    /**
     * Data and the selected index are set before the click listener. The saved index is read
     * straight from Atom2Account, whose userInfo must exist when this view is built.
     */
    private void initData() {
        timeAdapter = new ExposureTimeAdapter(getContext(), rv_top_control_layout_exposure_time);
        rv_top_control_layout_exposure_time.setAdapter(timeAdapter);

        timeAdapter.setData(getCountDownList());
        timeAdapter.setSelectedIndex(Atom2Account.getInstance().userInfo.shootingModelParameter.exposureTime);
        timeAdapter.setOnItemClickListener(new ExposureTimeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Written before the callback, so the listener reads the new position.
                Atom2Account.getInstance().userInfo.shootingModelParameter.exposureTime = position;
                if (exposureitemListener!=null){
                    exposureitemListener.exposureItem();
                }
            }
        });
    }

    /**
     * Fixed, unlocalized labels; their order defines what each saved exposureTime index means, so
     * reordering them changes the meaning of stored values.
     */
    private ArrayList<String> getCountDownList() {
        ArrayList<String> CountDown = new ArrayList<>();
        CountDown.add("4s");
        CountDown.add("8s");
        CountDown.add("10s");
        CountDown.add("15s");
        CountDown.add("30s");
        return CountDown;
    }

    @Override
    public void onClick(View view) {


    }

    public void setOnCountDownListener(OnTopControlLayoutListener listener) {
        mOnCountDownListener = listener;
    }

    public void setOnExposureItemListener(exposureItemListener listener) {
        exposureitemListener = listener;
    }

    /**
     * Single callback telling the host that exposureTime has just been changed.
     */
    public interface exposureItemListener {
        void exposureItem();
    }
}
