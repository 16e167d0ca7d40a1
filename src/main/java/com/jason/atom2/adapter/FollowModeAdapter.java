/*
 * Shows follow-mode choices described by FollowModeItemInfo, each with a text resource, a normal
 * image, a selected image and a mode id. A click becomes an adapter position, is stored as
 * selectedIndex, triggers a rebind of every row and reaches the OnItemClickListener.
 * setSelectedFromModel selects by mode id instead of position, searching the list for the first
 * matching entry. Every holder also adds its image view to the static viewlist, which the
 * constructor empties. The list therefore holds the image views of holders created since the
 * newest adapter was built.
 */
package com.jason.atom2.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jason.atom2.R;

import java.util.ArrayList;
import java.util.List;

public class FollowModeAdapter extends RecyclerView.Adapter<FollowModeAdapter.FollowModeHolder> implements View.OnClickListener {

    private static final String TAG = "BeautyAutoAdapter";
    private Context mContext;
    private ArrayList<FollowModeItemInfo> dataList;
    /**
     * Highlighted position. It becomes -1 when setSelectedFromModel finds no match, which leaves
     * every row unselected.
     */
    private int selectedIndex;
    private OnItemClickListener onItemClickListener;
    private RecyclerView mRecyclerView;
    /**
     * Static and shared by all instances. Every holder constructor appends its image view here,
     * and a new adapter clears the views of the previous one.
     */
    public static List<View> viewlist = new ArrayList<>();

    public FollowModeAdapter(Context context, RecyclerView recyclerView) {
        this.mContext = context;
        this.mRecyclerView = recyclerView;
        this.dataList = new ArrayList<>();
        this.selectedIndex = 0;
        viewlist.clear();
    }

    @Override
    public void onClick(View v) {
        // NO_POSITION means the view no longer maps to a row, so the click is dropped.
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
    public FollowModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.atom2_top_control_layout_follow_mode_item, parent, false);
        view.setOnClickListener(this);
        FollowModeHolder holder = new FollowModeHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(FollowModeHolder holder, int position) {
        // A position outside the list binds nothing.
        if (position < 0 || dataList == null || position >= dataList.size()) {
            return;
        }
        FollowModeItemInfo itemInfo = dataList.get(position);

        holder.autoImageView.setVisibility(View.VISIBLE);
        holder.autoTextView.setVisibility(View.VISIBLE);

        // textId is a string resource id, so setText(int) looks the text up in resources.
        holder.autoTextView.setText(itemInfo.textId);

        // The selected row shows selectedBitmapId with the highlight colour, and other rows show
        // defaultBitmapId with white text.
        if (selectedIndex == position) {
            holder.autoTextView.setTextColor(mContext.getResources().getColor(R.color.C_F7D14B));
            holder.autoImageView.setImageResource(itemInfo.selectedBitmapId);
        } else {
            holder.autoTextView.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.autoImageView.setImageResource(itemInfo.defaultBitmapId);
        }
    }

    public class FollowModeHolder extends RecyclerView.ViewHolder {
        public final ImageView autoImageView;
        public final TextView autoTextView;

        public FollowModeHolder(View itemView) {
            super(itemView);
            autoImageView = itemView.findViewById(R.id.iv_top_control_layout_follow_mode_item);
            autoTextView = itemView.findViewById(R.id.tv_top_control_layout_follow_mode_item);
            // Added once per holder creation, not per bind, so the list grows with the number of
            // holders RecyclerView creates rather than with the number of items.
            viewlist.add(autoImageView);
        }
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * A null argument is ignored. Otherwise the items are copied into the adapter's list and every
     * row is rebound.
     */
    public void setData(ArrayList<FollowModeItemInfo> dataList) {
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
     * Returns null when the list is missing or the position is out of range.
     */
    public FollowModeItemInfo getItem(int position) {
        if (this.dataList == null) {
            return null;
        }
        if (position < 0 || position >= this.dataList.size()) {
            return null;
        }
        return this.dataList.get(position);
    }

    /**
     * Does a linear search for the first entry whose modelId equals followModel. With ids 0, 1, 2,
     * followModel 2 selects index 2, while followModel 5 sets -1. Every row is rebound even when
     * nothing matches.
     */
    public void setSelectedFromModel(int followModel) {
        Log.e(TAG, "setSelectedFromModel: followModel =" + followModel);

        if (dataList == null) {
            return;
        }

        int index = -1;
        for (int i = 0; i < dataList.size(); i++) {
            FollowModeItemInfo itemInfo = (FollowModeItemInfo) dataList.get(i);
            if (itemInfo.modelId == followModel) {
                index = i;
                break;
            }
        }
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Holds three resource ids and the mode id that setSelectedFromModel matches against. Fields
     * are public and can be changed after construction.
     */
    public static class FollowModeItemInfo {
        public int textId;
        public int defaultBitmapId;
        public int selectedBitmapId;
        public int modelId;

        public FollowModeItemInfo(int textId, int defaultBitmapId, int selectedBitmapId, int modelId) {
            this.textId = textId;
            this.defaultBitmapId = defaultBitmapId;
            this.selectedBitmapId = selectedBitmapId;
            this.modelId = modelId;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

}
