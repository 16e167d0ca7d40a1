/*
 * Shows a list of strings with the row at selectedIndex drawn in a highlight colour. It keeps
 * static references to row text views so other code can reach them without going through the
 * adapter. A click maps the view to its adapter position, stores it, rebinds all rows and passes
 * the position to the OnItemClickListener. Binding and each text view's attach listener both write
 * view1 for the selected row and view2 for a non-selected one, and views holds the selected text
 * view at its position. When a text view detaches, releaseStaticView clears every static slot that
 * points to it.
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

public class CountDownAdapter extends RecyclerView.Adapter<CountDownAdapter.FilterImageHolder> implements View.OnClickListener {

    private static final String TAG = "CountDownAdapter";
    /**
     * Static, so shared by all instances. It holds the last text view bound or attached as the
     * selected row.
     */
    public static View view1;
    /**
     * Holds the last text view bound or attached as a non-selected row. With several such rows,
     * only the most recent one is kept.
     */
    public static View view2;
    /**
     * Recreated on every bind with one slot per item; only the slot of the selected position is
     * filled.
     */
    public static View[] views ;
    private Context mContext;
    private ArrayList<String> dataList;
    private int selectedIndex;
    private OnItemClickListener onItemClickListener;
    private RecyclerView mRecyclerView;

    public CountDownAdapter(Context context, RecyclerView recyclerView) {
        this.mContext = context;
        this.mRecyclerView = recyclerView;
        this.dataList = new ArrayList<>();
        this.selectedIndex = 0;
    }

    @Override
    public void onClick(View v) {
        int position = mRecyclerView.getChildAdapterPosition(v);
        // Storing the position before the rebind moves the highlight to the tapped row.
        this.selectedIndex = position;
        notifyDataSetChanged();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
        }
    }

    @Override
    public FilterImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.atom2_top_control_layout_countdown_item_panorama, parent, false);
        view.setOnClickListener(this);
        final FilterImageHolder holder = new FilterImageHolder(view);
        // The listener watches the text view rather than the whole row, so the static slots
        // receive the row's TextView.
        holder.mTextView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Reads the holder's current position. NO_POSITION appears while the row is being
                // removed or before layout, and in that case nothing is recorded.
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
                // Clearing on detach stops the static slots from holding views that are off screen
                // or waiting for reuse.
                releaseStaticView(v);
            }
        });
        return holder;
    }

    /**
     * Compares by identity and clears every slot that refers to v, including entries in the views
     * array.
     */
    private static void releaseStaticView(View v) {
        if (view1 == v) {
            view1 = null;
        }
        if (view2 == v) {
            view2 = null;
        }
        if (views != null) {
            for (int i = 0; i < views.length; i++) {
                if (views[i] == v) {
                    views[i] = null;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(FilterImageHolder holder, int position) {
        // A position outside the list binds nothing.
        if (position < 0 || dataList == null || position >= dataList.size()) {
            return;
        }

        // A fresh array sized to the current list: three items give three slots, and only
        // views[selectedIndex] is filled below.
        views = new View[dataList.size()];
        String model = dataList.get(position);
        holder.mTextView.setText(model);
        // The selected row gets the highlight colour and is recorded in view1 and views. Any other
        // row gets white text and overwrites view2.
        if (selectedIndex == position) {
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.C_F7D14B));
            view1 = holder.mTextView;
            views[position] = holder.mTextView;
        } else {
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.white));
            view2 = holder.mTextView;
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
     * Sets the selection and rebinds without calling the listener.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    /**
     * Returns an empty string rather than null when the list is missing or the position is out of
     * range.
     */
    public String getItem(int position) {
        if (dataList == null) {
            return "";
        }
        if (position < 0 || position >= dataList.size()) {
            return "";
        }
        return dataList.get(position);
    }

    /**
     * A null argument is ignored. Otherwise the items are copied into the adapter's list and every
     * row is rebound.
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

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
