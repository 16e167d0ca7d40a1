/*
 * Drives a RecyclerView of speed labels given as strings. The selected label is drawn in a
 * highlight colour and the rest in white. A tap finds its row's adapter position through the
 * owning RecyclerView, stores it as the selection, rebinds every row, then reports the position to
 * OnItemClickListener. The static view1 and view2 fields are pointed at a selected and an
 * unselected TextView both at bind time and as rows attach to or leave the window.
 */
package com.jason.atom2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jason.atom2.R;

import java.util.ArrayList;
import java.util.List;

public class SlowSpeedAdapter extends RecyclerView.Adapter<SlowSpeedAdapter.SlowSpeedHolder>
        implements View.OnClickListener {

    private static final String TAG = "SlowSpeedAdapter";
    private Context mContext;
    private RecyclerView mRecyclerView;
    private ArrayList<String> dataList;
    /**
     * Index into dataList of the highlighted row, starting at 0. It is not checked against the
     * list size, so an out-of-range value highlights no row.
     */
    private int selectedIndex;
    /**
     * view1 holds the TextView last bound as selected, and view2 the last one bound as unselected.
     * Every bind overwrites them, and a view is dropped once it leaves the window.
     */
    public static View view1 ;
    public static View view2 ;

    /**
     * The RecyclerView is kept so onClick can map a tapped row back to its adapter position.
     */
    public SlowSpeedAdapter(Context context, RecyclerView recyclerView) {
        this.mContext = context;
        this.mRecyclerView = recyclerView;
        this.dataList = new ArrayList<>();
        this.selectedIndex = 0;
    }

    @Override
    public void onClick(View v) {
        // Returns RecyclerView.NO_POSITION (-1) for a view that is no longer bound. Such a tap is
        // ignored and the old selection stays.
        int position = mRecyclerView.getChildAdapterPosition(v);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        selectedIndex = position;
        // Rebinds every row, so the old selection loses its colour and the new one gains it before
        // the listener runs.
        notifyDataSetChanged();
        if(onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
        }
    }

    @Override
    public SlowSpeedAdapter.SlowSpeedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.atom2_top_control_layout_slow_item, parent, false);
        // The adapter handles clicks for every row and finds the row from the clicked view in
        // onClick.
        view.setOnClickListener(this);
        final SlowSpeedHolder holder = new SlowSpeedHolder(view);
        // On attach, the holder's current position decides whether its TextView becomes view1 or
        // view2, and a position that is no longer valid changes neither. On detach, whichever
        // field holds this view is cleared.
        holder.mTextView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                if (pos == selectedIndex) {
                    view1 = v;
                } else {
                    view2 = v;
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (view1 == v) {
                    view1 = null;
                }
                if (view2 == v) {
                    view2 = null;
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(SlowSpeedAdapter.SlowSpeedHolder holder, int position) {
        // Positions outside the data are skipped, so a recycled holder keeps its previous text and
        // colour.
        if (position >= 0 && dataList != null && position < dataList.size()) {
            String text = dataList.get(position);
            holder.mTextView.setText(text);
            if (selectedIndex == position) {
                holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.C_F7D14B));
                view1 = holder.mTextView;
            } else {
                holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.white));
                view2 = holder.mTextView;
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Changes the selection without calling the click listener, and with no range check.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Returns "" for a null list or an out-of-range position instead of throwing.
     */
    public String getItem(int position) {
        if (dataList == null) {
            return "";
        }
        if (position >= 0 && position < dataList.size()) {
            return dataList.get(position);
        }
        return "";
    }

    /**
     * A null list is ignored and the current data stays. Otherwise the items are copied in.
     * selectedIndex is left as it is, even when the new list is shorter.
     */
    public void setData(List<String> list) {
        if (list == null) {
            return;
        }
        if (dataList == null) {
            dataList = new ArrayList<>();
        } else {
            dataList.clear();
        }
        dataList.addAll(list);
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public class SlowSpeedHolder extends RecyclerView.ViewHolder {

        public final TextView mTextView;

        public SlowSpeedHolder(View view) {
            super(view);
            mTextView = (TextView) view.findViewById(R.id.tv_top_control_layout_slow_item);
        }
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }



}
