/*
 * Shows a list of BeautyRecycleAdapterItem rows as filter choices, each with an image and a name.
 * Position 1 is treated as a divider row that shows only a line and ignores clicks. A click finds
 * the tapped row's adapter position through the RecyclerView passed to the constructor, stores it
 * as selectedIndex, rebinds every row and then passes the position to the registered
 * OnItemClickListener. During binding, selectedIndex decides which row gets the highlight colour
 * and background. setData replaces the list contents and rebinds, while setSelectedIndex only
 * stores the index.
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
import com.jason.atom2.model.BeautyRecycleAdapterItem;

import java.util.ArrayList;
import java.util.List;

public class BeautyFilterAdapter extends RecyclerView.Adapter<BeautyFilterAdapter.FilterImageHolder> implements View.OnClickListener {

    private static final String TAG = "BeautyFilterAdapter";
    private Context mContext;
    private ArrayList<BeautyRecycleAdapterItem> dataList;
    /**
     * Adapter position of the highlighted row. It starts at 0 and is compared with each position
     * during binding.
     */
    private int selectedIndex;
    private OnItemClickListener onItemClickListener;
    /**
     * Needed to map a clicked item view back to its adapter position, because one listener is
     * shared by every row.
     */
    private RecyclerView mRecyclerView;

    public BeautyFilterAdapter(Context context, RecyclerView recyclerView) {
        this.mContext = context;
        this.mRecyclerView = recyclerView;
        this.dataList = new ArrayList<>();
        this.selectedIndex = 0;
    }

    @Override
    public void onClick(View v) {
        // NO_POSITION comes back when the view is no longer tied to a row, for example during
        // removal, so the click is dropped.
        int position = mRecyclerView.getChildAdapterPosition(v);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // A tap on the divider at position 1 changes neither the selection nor the listener.
        if (position == 1) {//is separation
            return;
        }
        selectedIndex = position;
        // Rebinds every row so the old selection loses its highlight and the new one gains it. The
        // listener runs after this, so getSelectedIndex already returns the new position.
        notifyDataSetChanged();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
        }
    }

    @Override
    public FilterImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.atom2_top_control_layout_beauty_filter_item, parent, false);
        // The adapter itself handles clicks for all rows; see onClick.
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
        BeautyRecycleAdapterItem item = dataList.get(position);

        // The divider row hides the image and name and shows only the line. Other rows reset all
        // three visibilities because a holder can be recycled between the divider and a normal
        // row.
        if (position == 1) {
            holder.filterImageView.setVisibility(View.GONE);
            holder.filterTextView.setVisibility(View.GONE);
            holder.filterLine.setVisibility(View.VISIBLE);
            return;
        } else {
            holder.filterImageView.setVisibility(View.VISIBLE);
            holder.filterTextView.setVisibility(View.VISIBLE);
            holder.filterLine.setVisibility(View.GONE);
        }


        holder.filterTextView.setText(item.getName());


        // With selectedIndex 2, row 2 gets the highlight colour and the selected background, and
        // every other row gets white text and the normal background.
        if (selectedIndex == position) {
            holder.filterTextView.setTextColor(mContext.getResources().getColor(R.color.C_F7D14B));
            holder.filterImageView.setImageResource(R.drawable.beauty_filter_item_select_bg);
        } else {
            holder.filterTextView.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.filterImageView.setImageResource(R.drawable.beauty_filter_item_bg);
        }
    }

    public class FilterImageHolder extends RecyclerView.ViewHolder {
        public final ImageView filterImageView;
        public final TextView filterTextView;
        public final View filterLine;

        public FilterImageHolder(View itemView) {
            super(itemView);
            filterImageView = itemView.findViewById(R.id.iv_top_control_layout_beauty_filter_item);
            filterTextView = itemView.findViewById(R.id.tv_top_control_layout_beauty_filter_item);
            filterLine = itemView.findViewById(R.id.tv_top_control_layout_beauty_filter_line);
        }
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Returns null instead of throwing when the list is null or the position is out of range.
     */
    public BeautyRecycleAdapterItem getItem(int position) {
        if (dataList == null) {
            return null;
        }
        if (position < 0 || position >= dataList.size()) {
            return null;
        }
        return dataList.get(position);
    }

    /**
     * A null argument is ignored and the current rows stay. Otherwise the items are copied into
     * the adapter's own list, so later changes to the caller's list do not show until setData is
     * called again.
     */
    public void setData(List<BeautyRecycleAdapterItem> dataList) {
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

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Only stores the index without rebinding. Rows show the new highlight when they are next
     * bound, for example after setData or a click.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
