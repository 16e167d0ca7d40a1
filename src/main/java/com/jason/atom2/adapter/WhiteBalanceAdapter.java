/*
 * Drives a RecyclerView of white-balance options whose items are string resource ids. The selected
 * row is drawn on a highlight background, in black, with its image shown. A tap finds the row's
 * adapter position through the owning RecyclerView, makes it the selection, rebinds all rows and
 * reports the position to OnItemClickListener. setSelectedIndex changes the selection from outside
 * without calling the listener.
 */
package com.jason.atom2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jason.atom2.R;

import java.util.ArrayList;

public class WhiteBalanceAdapter extends RecyclerView.Adapter<WhiteBalanceAdapter.WhiteBalanceHolder>
        implements View.OnClickListener {

    private static final String TAG = "WhiteBalanceAdapter";
    private Context mContext;
    private RecyclerView mRecyclerView;
    /**
     * Holds string resource ids, not numbers to display: onBindViewHolder passes each one to
     * TextView.setText(int), which looks the id up.
     */
    private ArrayList<Integer> dataList;
    /**
     * Starts at 0. setSelectedIndex only accepts indexes inside dataList.
     */
    private int selectedIndex;

    public WhiteBalanceAdapter(Context context, RecyclerView recyclerView) {
        this.mContext = context;
        this.mRecyclerView = recyclerView;
        this.dataList = new ArrayList<>();
        this.selectedIndex = 0;
    }

    @Override
    public void onClick(View v) {
        // Returns RecyclerView.NO_POSITION (-1) for a view that is no longer bound. Such a tap is
        // ignored and the old selection stays, as in setSelectedIndex.
        int position = mRecyclerView.getChildAdapterPosition(v);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        selectedIndex = position;
        notifyDataSetChanged();
        if(onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
        }
    }


    @Override
    public WhiteBalanceAdapter.WhiteBalanceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.atom2_top_control_layout_white_balance_item, parent, false);
        // The adapter handles clicks for every row and finds the row from the clicked view in
        // onClick.
        view.setOnClickListener(this);
        WhiteBalanceHolder holder = new WhiteBalanceHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(WhiteBalanceHolder holder, int position) {
        // Out-of-range positions bind nothing, leaving a recycled holder as it was.
        if (position >= 0 && dataList != null && position < dataList.size()) {
            int text = dataList.get(position);
            // setText(int) resolves the value as a string resource, so each entry must be a valid
            // resource id or Resources.NotFoundException is thrown.
            holder.mTextView.setText(text);
            // Background, text colour and image visibility are all set in both branches because
            // holders are recycled. A row drawn as selected would otherwise keep its highlight
            // after being reused.
            if (selectedIndex == position) {
                holder.mTextView.setBackgroundResource(R.drawable.top_control_layout_switch_item_click);
                holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.black));
                holder.mImageView.setVisibility(View.VISIBLE);
            } else {
                holder.mTextView.setBackgroundResource(R.drawable.top_control_layout_white_balance_item_bg);
                holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.top_control_layout_white_balance_color));
                holder.mImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * A null list, or an index outside 0..size-1, is ignored without notifying. With 4 items, 4
     * and -1 both keep the current selection, and with no items every index is ignored.
     */
    public void setSelectedIndex(int index) {
        if (dataList == null) {
            return;
        }
        if (index < 0 || index >= dataList.size()) {
            return;
        }
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * Null is ignored. Otherwise the items are copied in. selectedIndex is not reset, so after a
     * shorter list it may point past the end and no row is highlighted.
     */
    public void setData(ArrayList<Integer> list) {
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

    public class WhiteBalanceHolder extends RecyclerView.ViewHolder {

        public final TextView mTextView;
        public final ImageView mImageView;

        public WhiteBalanceHolder(View view) {
            super(view);
            mTextView = (TextView) view.findViewById(R.id.tv_top_control_layout_white_balance_item);
            mImageView = (ImageView) view.findViewById(R.id.iv_top_control_layout_white_balance_item);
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
