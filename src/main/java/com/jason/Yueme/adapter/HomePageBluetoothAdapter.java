/*
 * Feeds a ListView with Bluetooth devices, one name per row. Devices are appended with addData and
 * removed all at once with clearList. setConnectPosition marks one row, which getView draws in
 * yellow with a "connecting" suffix while the other rows stay black. Every change calls
 * notifyDataSetChanged so the list redraws.
 */
package com.jason.Yueme.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jason.Yueme.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 首页蓝牙列表适配器
 */
public class HomePageBluetoothAdapter extends BaseAdapter {

    private static final String TAG = "MyBluetoothAdapter";
    private Context mContext;
    private List<BluetoothDevice> mList = new ArrayList<>();
    /**
     * Index of the row shown as connecting, or -1 when there is none; -1 never equals a list
     * position, so no row is highlighted.
     */
    private int connectPosition;

    public HomePageBluetoothAdapter(Context context) {
        mContext = context;
        connectPosition = -1;
    }

    public void clearList() {
        Log.d(TAG, "clearList: ");
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    public void setConnectPosition(int position) {
        connectPosition = position;
        notifyDataSetChanged();
    }

    public void addData(BluetoothDevice device){
        mList.add(device);
        notifyDataSetChanged();
    }
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id names a different device once the list is cleared and
        // refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a view is inflated only when convertView is null, and its ViewHolder
        // is kept as the tag so reuse skips findViewById.
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.home_page_ble_adapter_layout, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        BluetoothDevice device = mList.get(position);
        // Both branches set the text and the color, because a recycled row may still carry the
        // yellow highlight from another position.
        if (connectPosition == position) {
            viewHolder.bleName.setText(device.getName() + "\t" + "connecting");
            viewHolder.bleName.setTextColor(Color.YELLOW);
        } else {
            viewHolder.bleName.setText(device.getName());
            viewHolder.bleName.setTextColor(Color.BLACK);
        }
        return convertView;
    }

    public class ViewHolder {
        final View root;
        final TextView bleName;

        ViewHolder(View root) {
            this.bleName = root.findViewById(R.id.bleName);
            this.root = root;
        }
    }
}
