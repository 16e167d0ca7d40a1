/*
 * Shows a list of strings where the row at selectedIndex is drawn in a highlight colour and the
 * rest in grey. A click finds its adapter position through the RecyclerView from the constructor,
 * stores it, rebinds every row and then passes the position to the OnItemClickListener.
 * setSelectedIndex moves the highlight the same way but does not call the listener.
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

public class ExposureTimeAdapter extends RecyclerView.Adapter<ExposureTimeAdapter.FilterImageHolder> implements View.OnClickListener {

    private static final String TAG = "CountDownAdapter";
    private Context mContext;
    private ArrayList<String> dataList;
    /**
     * Index into dataList of the highlighted row, starting at 0. A value outside the list
     * highlights nothing.
     */
    private int selectedIndex;
    private OnItemClickListener onItemClickListener;
    private RecyclerView mRecyclerView;

    public ExposureTimeAdapter(Context context, RecyclerView recyclerView) {
        this.mContext = context;
        this.mRecyclerView = recyclerView;
        this.dataList = new ArrayList<>();
        this.selectedIndex = 0;
    }

    @Override
    public void onClick(View v) {
        // NO_POSITION means the tapped view no longer belongs to a row, so the selection stays as
        // it was.
        int position = mRecyclerView.getChildAdapterPosition(v);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        this.selectedIndex = position;
        notifyDataSetChanged();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
        }
    }

    @Override
    public FilterImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.atom2_top_control_layout_countdown_item, parent, false);
        // A single listener, the adapter itself, serves all rows.
        view.setOnClickListener(this);
        FilterImageHolder holder = new FilterImageHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(FilterImageHolder holder, int position) {
        // A position outside the list binds nothing.
        if (position < 0 || dataList == null || position >= dataList.size()) {
            return;
        }
        String model = dataList.get(position);
        holder.mTextView.setText(model);
        // With selectedIndex 1 and items a, b, c, only b gets the highlight colour, while a and c
        // use the grey colour.
        if (selectedIndex == position) {
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.C_F7D14B));
        } else {
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.C_C8C8C8));
        }
    }

    public class FilterImageHolder extends RecyclerView.ViewHolder {
        public final TextView mTextView;

        public FilterImageHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.tv_top_control_layout_countdown_item);
        }
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * A null argument is ignored. Otherwise the contents are copied into the adapter's list and
     * every row is rebound.
     */
    public void setData(ArrayList<String> dataList) {
        if (dataList == null) {
            return;
        }
        if (this.dataList == null) {
            this.dataList = new ArrayList();
        } else {
            this.dataList.clear();
        }
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * Rebinding right away moves the highlight, but the click listener is not notified.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

}
