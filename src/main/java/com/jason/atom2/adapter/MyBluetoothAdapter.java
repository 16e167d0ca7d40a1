/*
 * Backs a ListView of Bluetooth devices held as BluetoothParameter entries. Each row shows the
 * device name after its last "SP:" and a status label. addData appends one entry at a time and
 * redraws, and setConnectingPosition marks one row as connecting. Rows are recycled through a
 * ViewHolder kept in each view's tag.
 */
package com.jason.atom2.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jason.atom2.R;
import com.jason.atom2.customview.AutoFitTextView;
import com.jason.atom2.model.BluetoothParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Function:简单的BaseAdapter，adapter -> listview
 */
public class MyBluetoothAdapter extends BaseAdapter {
    private static final String TAG = "MyBluetoothAdapter";
    private Context mContext;
    private List<BluetoothParameter> mList = new ArrayList<>();
    /**
     * Row index shown as connecting, where -1 means none. It names a position, not a device, so
     * after clearList the same index marks whichever device lands there next.
     */
    private int connectingPosition =-1 ;

    public MyBluetoothAdapter( Context mContext) {
        this.mContext = mContext;
    }

    public void setConnectingPosition(int connectingPosition) {
        this.connectingPosition = connectingPosition;
        notifyDataSetChanged();
    }

    /**
     * Unlike addData and setConnectingPosition, this does not notify the ListView. Rows redraw on
     * the next of those calls.
     */
    public void clearList() {
        Log.d(TAG, "clearList: ");
        mList.clear();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    public void addData(BluetoothParameter device) {
        Log.e(TAG, "adfsfaaddData: " + device.getBluetoothDevice().getName());
        mList.add(device);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id belongs to a slot rather than to a device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view; otherwise the holder cached
        // in its tag is reused.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.atom2_view_item_bluetooth, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        BluetoothParameter bluetoothParameter  = mList.get(position);
        // A missing device or a null name shows as an empty label.
        String name = bluetoothParameter.getBluetoothDevice() == null ? null : bluetoothParameter.getBluetoothDevice().getName();
        if(name == null) {
            name = "" ;
        } else {
            // Keeps the text after the last "SP:". When it is absent, lastIndexOf gives -1, so
            // index is 2 and the full name stays. For "ABC SP:Handle", lastIndexOf gives 4 and
            // index is 7, so the row shows "Handle".
            int index = name.lastIndexOf("SP:") + 3;
            name = index < 3 ? name : name.substring(index) ;
        }
        viewHolder.bluehandlename.setText(name);
        // Status order is connected, then the connecting row, then bonded but not connected. Any
        // other row hides the label, which clears a label left on a recycled view.
        if(bluetoothParameter.isConnect()) {
            viewHolder.connect_state.setVisibility(View.VISIBLE);
            viewHolder.connect_state.setText(mContext.getString(R.string.blue_hasconnect));
        } else if(connectingPosition >=0 && connectingPosition == position) {
            viewHolder.connect_state.setVisibility(View.VISIBLE);
            viewHolder.connect_state.setText(mContext.getString(R.string.connecting));
        } else if (bluetoothParameter.getPairstate() == BluetoothDevice.BOND_BONDED) {
            viewHolder.connect_state.setVisibility(View.VISIBLE);
            viewHolder.connect_state.setText(mContext.getString(R.string.blue_no_connect));
        } else {
            viewHolder.connect_state.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Returns the backing list itself, so changes made through it reach the adapter without a
     * notify.
     */
    public List<BluetoothParameter> getList() {
        return mList;
    }

    public class ViewHolder {
        final View root;
        final AutoFitTextView connect_state;
        final AutoFitTextView bluehandlename;

        ViewHolder(View rootView) {
            this.connect_state = rootView.findViewById(R.id.m2_connect_state);
            this.bluehandlename = rootView.findViewById(R.id.view_item_bluetooth_name_view);
            this.root = rootView;
        }
    }

}
