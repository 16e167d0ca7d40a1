/*
 * Supplies string labels to an AdapterView through BaseAdapter, drawing the row at selectPosition
 * with a selection background and a highlight colour. The constructors and setData copy the given
 * strings into the adapter's own list and treat null as empty. setData and setSelectPosition
 * refresh the widget through notifyDataSetChanged. getView reuses row views through the ViewHolder
 * stored in each view's tag.
 */
package com.jason.atom2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jason.atom2.R;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private List<String> dataList = new ArrayList<>();
    private Context contex;
    /**
     * Row to highlight. The two-argument constructor leaves it at 0.
     */
    private int selectPosition;

    public GridViewAdapter(Context contex, List<String> dataList) {
        this.contex = contex;
        this.layoutInflater = LayoutInflater.from(contex);
        // A null list becomes empty, so the adapter starts with no rows.
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        this.dataList.clear();
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public GridViewAdapter(Context contex, List<String> dataList, int selectPosition) {
        this.contex = contex;
        this.layoutInflater = LayoutInflater.from(contex);
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        this.selectPosition = selectPosition;
        this.dataList.clear();
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents and the selection together, so both take effect in the same refresh.
     */
    public void setData(List<String> dataList, int selectPosition) {
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        this.selectPosition = selectPosition;
        this.dataList.clear();
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // ArrayList.get throws IndexOutOfBoundsException for a position outside the list.
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Inflates only when no recycled view is offered. On reuse, the ViewHolder stored in the
        // tag saves repeated findViewById calls.
        if (convertView == null) {
            // With a null root, the inflated view gets no layout params from a parent.
            convertView = layoutInflater.inflate(R.layout.atom2_gridviewitemlayout, null);
            viewHolder = new ViewHolder();
            viewHolder.name = convertView.findViewById(R.id.name);
            viewHolder.selectionImage = convertView.findViewById(R.id.selectionImage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Both branches set the background and the colour, so a recycled view never keeps the
        // previous row's selection look.
        if (selectPosition == position) {
            viewHolder.selectionImage.setBackgroundResource(R.drawable.select_parameter_bg);
            viewHolder.name.setTextColor(contex.getResources().getColor(R.color.C_F6544D));
        } else {
            viewHolder.selectionImage.setBackgroundResource(R.drawable.transparen_bg);
            viewHolder.name.setTextColor(contex.getResources().getColor(R.color.white));
        }
        viewHolder.name.setText(dataList.get(position));
        return convertView;
    }

    class ViewHolder {
        TextView name;
        ImageView selectionImage;
    }
}
