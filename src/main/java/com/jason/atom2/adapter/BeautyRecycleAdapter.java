/*
 * Lists beauty options, each row showing an image, an optional name and a small dot. The selected
 * row is drawn with the item's selected image and a highlight text colour. A click is turned into
 * an adapter position through the RecyclerView given to the constructor, stored as
 * selectePosition, followed by a full rebind and then forwarded to the OnItemClickListener. The
 * showPoint flag decides whether the dot may appear at all. currentDegress, set from outside,
 * rotates each row's rotateView during binding.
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

public class BeautyRecycleAdapter extends RecyclerView.Adapter<BeautyRecycleAdapter.ImageHolder> implements View.OnClickListener {

    /**
     * The adapter's own list. setData copies into it, and getItemCount recreates it if it is null.
     */
    private List<BeautyRecycleAdapterItem> beautyRecycleAdapterItemList = new ArrayList<>();
    /**
     * Adapter position of the highlighted row; defaults to 0.
     */
    private int selectePosition;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Angle in degrees read by onBindViewHolder. Only 0, 90 and 270 change the rotation.
     */
    private int currentDegress;
    private OnItemClickListener onItemClickListener;
    /**
     * Fixed at construction. When false, the dot is hidden on every row.
     */
    private boolean showPoint;

    public BeautyRecycleAdapter(Context context, RecyclerView recyclerView,boolean showPoint) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.showPoint=showPoint;
    }

    /**
     * data must not be null, since addAll reads from it. Its items are copied into the adapter's
     * list and every row is rebound.
     */
    public void setData(List<BeautyRecycleAdapterItem> data) {
        if (beautyRecycleAdapterItemList == null) {
            beautyRecycleAdapterItemList = new ArrayList<>();
        }
        this.beautyRecycleAdapterItemList.clear();
        this.beautyRecycleAdapterItemList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Rebinds all rows so every visible rotateView picks up the new angle.
     */
    public void setCurrentDegress(int currentDegress) {
        this.currentDegress = currentDegress;
        notifyDataSetChanged();
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.atom2_beautyrecycleadapter_layout, parent, false);
        view.setOnClickListener(this);

        ImageHolder holder = new ImageHolder(view);
        return holder;
    }

    /**
     * Sets the highlighted row and rebinds. Unlike a click, it does not call the listener.
     */
    public void setSelectePosition(int selectePosition) {
        this.selectePosition = selectePosition;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        // RecyclerView passes only positions below the size reported by getItemCount, so the get
        // stays in range.
        BeautyRecycleAdapterItem beautyRecycleAdapterItem = beautyRecycleAdapterItemList.get(position);
        // A null name hides the label completely instead of showing empty text.
        if (beautyRecycleAdapterItem.getName() == null) {
            holder.beautyName.setVisibility(View.GONE);
        } else {
            holder.beautyName.setVisibility(View.VISIBLE);
            holder.beautyName.setText(beautyRecycleAdapterItem.getName());
        }

        // The selected row uses the item's selected image id and the highlight colour, and other
        // rows use the normal image id and white text. The dot drawable is the same in both
        // branches.
        if (position == selectePosition) {
            holder.beautyIamge.setBackgroundResource(beautyRecycleAdapterItem.getSelectImageId());
            holder.beautyName.setTextColor(context.getResources().getColor(R.color.C_F6544D));
            holder.beautyName.setTextColor(context.getResources().getColor(R.color.C_F6544D));
            holder.point.setBackgroundResource(R.drawable.circle_f6544d);
        } else {
            holder.beautyIamge.setBackgroundResource(beautyRecycleAdapterItem.getNormalImageId());
            holder.beautyName.setTextColor(context.getResources().getColor(R.color.white));
            holder.point.setBackgroundResource(R.drawable.circle_f6544d);
        }

        // Position 0 never shows the dot. Other rows show it only when their current progress
        // differs from the default: current 30 against default 50 shows it, while 50 against 50
        // hides it.
        if (showPoint) {
            if (position==0){
                holder.point.setVisibility(View.GONE);
            }else {
                if (beautyRecycleAdapterItem.getCurrentProgress() == beautyRecycleAdapterItem.getDefaultProgress()) {
                    holder.point.setVisibility(View.GONE);
                } else {
                    holder.point.setVisibility(View.VISIBLE);
                }
            }

        } else {
            holder.point.setVisibility(View.GONE);
        }
        // The row is turned opposite to the angle: 90 maps to 270, 270 maps to 90, and 0 keeps it
        // upright. Any other value leaves the view's rotation as it was.
        switch (currentDegress) {
            case 0:
                holder.rotateView.setRotation(0);
                break;
            case 90:
                holder.rotateView.setRotation(270);
                break;
            case 270:
                holder.rotateView.setRotation(90);
                break;
        }
    }

    public class ImageHolder extends RecyclerView.ViewHolder {
        public final View rotateView;
        public final ImageView beautyIamge;
        public final TextView beautyName;
        public final ImageView point;

        public ImageHolder(View itemView) {
            super(itemView);
            rotateView = itemView.findViewById(R.id.rotateView);
            beautyIamge = itemView.findViewById(R.id.beautyIamge);
            beautyName = itemView.findViewById(R.id.beautyName);
            point = itemView.findViewById(R.id.point);
        }
    }

    @Override
    public int getItemCount() {
        // A missing list is recreated here, so the count is 0 and later calls to setData and
        // onBindViewHolder find a list.
        if (beautyRecycleAdapterItemList == null) {
            beautyRecycleAdapterItemList = new ArrayList<>();
        }
        return beautyRecycleAdapterItemList.size();
    }

    @Override
    public void onClick(View v) {
        // NO_POSITION means the view no longer maps to a row, so the click is dropped.
        int position = recyclerView.getChildAdapterPosition(v);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        this.selectePosition = position;
        notifyDataSetChanged();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(position);
        }
    }

    public int getSelectePosition() {
        return selectePosition;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

}
