/*
 * Binds a RecyclerView of beauty options in which position 1 is a divider line; every other
 * position shows an icon and a name, highlighted when it equals selectedIndex. The adapter is the
 * click listener for every item view. onClick maps the view to its adapter position, ignores the
 * divider, stores the new selection, rebinds all items and notifies the OnItemClickListener.
 * setSelectedIndex only stores the value, so the highlight moves at the next bind. The static
 * viewlist collects the icon view of every holder created and is cleared whenever a new adapter is
 * constructed.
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

public class BeautyAutoAdapter extends RecyclerView.Adapter<BeautyAutoAdapter.AutoImageHolder> implements View.OnClickListener {

    private static final String TAG = "BeautyAutoAdapter";
    private Context mContext;
    private ArrayList<BeautyRecycleAdapterItem> dataList;

    private RecyclerView mRecyclerView;
    private OnItemClickListener onItemClickListener;
    /**
     * Starts at 0, so the first item is highlighted before any click.
     */
    private int selectedIndex = 0;

    public BeautyAutoAdapter(Context context, RecyclerView recyclerView) {
        mContext = context;
        mRecyclerView = recyclerView;
        dataList = new ArrayList<>();
        // Clears the shared static list, dropping views recorded by any earlier adapter.
        viewlist.clear();
    }

    @Override
    public void onClick(View view) {
        // The position is read from the RecyclerView rather than stored on the view, so it matches
        // the current layout.
        final int position = mRecyclerView.getChildAdapterPosition(view);
        // position 1 is the divider line, not selectable
        if (position == 1) {
            return;
        }
        selectedIndex = position;
        // Rebinds everything so the old highlight is cleared and the new one drawn.
        notifyDataSetChanged();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
        }
    }



    @androidx.annotation.NonNull
    @Override
    public AutoImageHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.atom2_top_control_layout_beauty_auto_item, parent, false);
        // Every item view shares this adapter's onClick.
        v.setOnClickListener(this);
        return new AutoImageHolder(v);
    }


    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull AutoImageHolder holder, int position) {
        if (position < 0 || dataList == null || position >= dataList.size()) {
            return;
        }
        BeautyRecycleAdapterItem itemInfo = dataList.get(position);
        // The divider hides the icon and the name and shows only the line.
        if (position == 1) {
            holder.autoImageView.setVisibility(View.GONE);
            holder.autoTextView.setVisibility(View.GONE);
            holder.autoLine.setVisibility(View.VISIBLE);
        } else {
            holder.autoImageView.setVisibility(View.VISIBLE);
            holder.autoTextView.setVisibility(View.VISIBLE);
            holder.autoLine.setVisibility(View.GONE);
            holder.autoTextView.setText(itemInfo.getName());
            // The selected item uses the C_F7D14B colour and its selected image; all others use
            // white and their normal image.
            if (selectedIndex == position) {
                holder.autoTextView.setTextColor(mContext.getResources().getColor(R.color.C_F7D14B));
                holder.autoImageView.setImageResource(itemInfo.getSelectImageId());
            } else {
                holder.autoTextView.setTextColor(mContext.getResources().getColor(R.color.white));
                holder.autoImageView.setImageResource(itemInfo.getNormalImageId());
            }
        }
    }


    @Override
    public int getItemCount() {
        if (dataList == null) {
            return 0;
        }
        return dataList.size();
    }


    /**
     * Returns null for any position outside the list.
     */
    public BeautyRecycleAdapterItem getItem(int position) {
        if (dataList == null) {
            return null;
        }
        if (position >= 0 && position < dataList.size()) {
            return dataList.get(position);
        }
        return null;
    }

    /**
     * A null list is ignored; otherwise the contents are replaced and selectedIndex is kept as it
     * was.
     */
    public void setData(List<BeautyRecycleAdapterItem> items) {
        if (items == null) {
            return;
        }
        if (dataList == null) {
            dataList = new ArrayList<>();
        } else {
            dataList.clear();
        }
        dataList.addAll(items);
        notifyDataSetChanged();
    }


    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Shared by all instances, and it grows by one with each holder created.
     */
    public static List<View> viewlist = new ArrayList<>();

    public class AutoImageHolder extends RecyclerView.ViewHolder {
        public final ImageView autoImageView;
        public final TextView autoTextView;
        public final View autoLine;

        public AutoImageHolder(@androidx.annotation.NonNull View itemView) {
            super(itemView);
            autoImageView = (ImageView) itemView.findViewById(R.id.iv_top_control_layout_beauty_auto_item);
            autoTextView = (TextView) itemView.findViewById(R.id.tv_top_control_layout_beauty_auto_item);
            autoLine = (View) itemView.findViewById(R.id.tv_top_control_layout_beauty_auto_line);
            // Added at creation, not at bind, so each recycled holder's icon is recorded once.
            viewlist.add(autoImageView);

        }
    }


    /**
     * Holds a text resource id together with default and selected image ids.
     */
    public static class BeautyAutoInfo {
        int textId;
        int defaultBitmapId;
        int selectedBitmapId;

        public BeautyAutoInfo(int textId, int defaultBitmapId, int selectedBitmapId) {
            this.textId = textId;
            this.defaultBitmapId = defaultBitmapId;
            this.selectedBitmapId = selectedBitmapId;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Does not trigger a rebind; call a notify method for the change to show.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
