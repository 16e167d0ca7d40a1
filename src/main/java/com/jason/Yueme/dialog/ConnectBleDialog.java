/*
 * Shows a bottom dialog that lists nearby Bluetooth devices whose names contain "SP:" and starts a
 * connection to the one the user taps. The constructor wires the views and listeners, shows itself
 * and starts discovery. Pull-to-refresh starts discovery again, and foundDevice, called from
 * outside, appends each new match. bluetoothDeviceList mirrors the adapter's list in the same
 * order, so a tapped position indexes both. Two delayed handler messages, handled in
 * handleMessage, clear the connecting mark after 20 s and stop the refresh spinner after 8 s.
 * Dismissing the dialog removes the connect timeout and cancels discovery.
 */
package com.jason.Yueme.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jason.Yueme.R;
import com.jason.Yueme.adapter.HomePageBluetoothAdapter;
import com.jason.atom2.communication.Communication;
import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.common.base.FullScreenBaseDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 *
 * 连接蓝牙时的蓝牙列表dialog
 */
public class ConnectBleDialog extends FullScreenBaseDialog implements View.OnClickListener {
    private View animationView;
    private ListView mListView;
    private TextView cancelConnect;
    private HomePageBluetoothAdapter homePageBluetoothAdapter;
    /**
     * Every add and clear is done both here and on the adapter, so a click position maps to the
     * same device in both lists.
     */
    private List<BluetoothDevice> bluetoothDeviceList;
    private static final String TAG = "ConnectBleDialog";
    private SwipeRefreshLayout refreshlayout;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The two message codes differ, so each delayed task can be removed without touching the
     * other.
     */
    private final int REFRESHLAYOUT_FRESH_TIME_OUT = 2;
    private ConnectBleDialogLisener connectBleDialogLisener;
    private final int MSG_CONNECT_TIMEOUT = 1;


    /**
     * 定义处理实例
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {
        // Each case only undoes UI state: a connect timeout removes the yellow connecting row, and
        // a refresh timeout stops the spinner if it is still running.
        switch (msg.what) {
            case MSG_CONNECT_TIMEOUT:
                // 连接选中蓝牙超时
                homePageBluetoothAdapter.setConnectPosition(-1);
                break;
            case REFRESHLAYOUT_FRESH_TIME_OUT:
                // 取消下拉刷新效果
                if (refreshlayout.isRefreshing()){
                    refreshlayout.setRefreshing(false);
                }
                break;
        }
    }


    public interface ConnectBleDialogLisener {
        void connectTimeOut();
    }


    public ConnectBleDialog(Context context, ConnectBleDialogLisener connectBleDialogLisener) {
        super(context, R.style.NoDialogTitlAndTransparent);
        this.connectBleDialogLisener = connectBleDialogLisener;
        myHandler = new DialogHandler(this);
        bluetoothDeviceList = new ArrayList<>();

        cancelConnect = rootView.findViewById(R.id.cancelConnect);
        refreshlayout = rootView.findViewById(R.id.refreshlayout);
        mListView = rootView.findViewById(R.id.mListView);
        animationView = rootView.findViewById(R.id.animationView);
        refreshlayout = rootView.findViewById(R.id.refreshlayout);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //配置下拉刷新样
        refreshlayout.setProgressViewOffset(true, 0, 50);//设置下拉加载图标的起始位置和结束位置
        refreshlayout.setDistanceToTriggerSync(100);//设置手指在屏幕下拉多少距离会触发下拉刷新
        //设置刷新监听
        refreshlayout.setOnRefreshListener(mOnRefreshListener);

        homePageBluetoothAdapter = new HomePageBluetoothAdapter(context);
        mListView.setAdapter(homePageBluetoothAdapter);
        mListView.setOnItemClickListener(onItemClickListener);
        // Touches outside and the back key are disabled, so the cancel button is the only way to
        // close the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        cancelConnect.setOnClickListener(this);
        getWindow().setWindowAnimations(R.style.BottomInOutAnimation);   //设置动画
        show();

        //创建dialog的时候可以调用startDiscovery()方法  当dialog真正启动需要下拉刷新时也可以调用
        //当dialog消失时记得调用cancelDiscovery()方法
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dropping the pending timeout keeps handleMessage from updating the adapter after
                // the dialog has closed.
                myHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                cancelDiscovery();
            }
        });
        // Called last because startDiscovery fills homePageBluetoothAdapter, which is only
        // assigned further up in this constructor.
        startDiscovery();
    }

    /**
     * 刷新下拉监听
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            myHandler.removeMessages(REFRESHLAYOUT_FRESH_TIME_OUT); //移除之前的8s未搜索到设备布局刷新回去的任务
            myHandler.sendEmptyMessageDelayed(REFRESHLAYOUT_FRESH_TIME_OUT, 8000L); //添加新的8s未搜索到设备布局刷新回去的任务
            startDiscovery();
        }
    };

    /**
     * 已配对的ble获取
     */
    private BluetoothDevice getConnectedBle() {
        // Calls hidden framework methods by reflection to learn whether the adapter has a live
        // connection, then returns the first bonded device that reports itself connected and has
        // "SP:" in its name. It returns null when the adapter is not connected or no device
        // matches. It also returns null when a reflective call throws, because the exception is
        // only logged.
        Log.d(TAG, "checkConnected: ");
        try {
            Method method1 = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            method1.setAccessible(true);
            int state = (int) method1.invoke(mBluetoothAdapter);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                //用isConnected方法判断是否有设备连接上
                for (BluetoothDevice device : devices) {
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    method1.setAccessible(true);
                    boolean isConnected = (boolean) isConnectedMethod.invoke(device);
                    if (isConnected && device.getName() != null && device.getName().contains("SP:")) {
                        return device;
                    }
                }
            } else {
                return null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "checkConnected: Exception =" + ex);
        }
        return null;
    }

    /**
     * ble的item点击监听
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position comes from the adapter row and is valid here because
            // bluetoothDeviceList holds the same devices in the same order.
            BluetoothDevice bluetoothDevice = bluetoothDeviceList.get(position);
            if (bluetoothDevice == null) {
                return;
            }
            // Tapping the device that is already connected does nothing. Any other device starts a
            // new attempt, even while a connection is up.
            if (Communication.getInstance().isBtRealConnect()) {
                //已连接状态的点击其他无效
                if (bluetoothDevice.equals(Communication.getInstance().getBluetoothDevice())) {
                    return;
                }
            }
            // The state-change event is posted with false and needAutoConnect is set before
            // autoConnect hands the device to Communication.
            EventBus.getDefault().post(new BroadcastActionEvent("action_bleconnect_state_change", false));
            homePageBluetoothAdapter.setConnectPosition(position);
            Communication.getInstance().needAutoConnect = true;
            autoConnect(bluetoothDevice);
        }
    };

    /**
     * 开启搜索
     */
    private void startDiscovery() {
        // Takes one of two paths. If a scan is already running, the list is kept and only the
        // connected device is added when it is missing, so a refresh during a scan does not wipe
        // the results. Otherwise both lists are cleared, cancelBond drops any connecting mark and
        // timeout, the connected device (if any) goes first, and a new scan begins.
        Log.d(TAG, "startDiscovery: " + mBluetoothAdapter.isDiscovering());
        BluetoothDevice connectBle = getConnectedBle();
        Log.d(TAG, "startDiscovery: connectDevice =" + connectBle);
        if (mBluetoothAdapter.isDiscovering()) {
            if (connectBle != null && !bluetoothDeviceList.contains(connectBle)) {
                bluetoothDeviceList.add(connectBle);
                homePageBluetoothAdapter.addData(connectBle);
            }
        } else {
            homePageBluetoothAdapter.clearList();
            bluetoothDeviceList.clear();
            cancelBond();
            if (connectBle != null) {
                bluetoothDeviceList.add(connectBle);
                homePageBluetoothAdapter.addData(connectBle);
            }
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * 取消搜索
     */
    private void cancelDiscovery() {
        Log.d(TAG, "cancelDiscovery: " + mBluetoothAdapter.isDiscovering());
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * 尝试连接蓝牙
     *
     * @param bluetoothDevice
     */
    private void autoConnect(BluetoothDevice bluetoothDevice) {
        // Stops discovery and replaces any earlier timeout, so the 20 s window counts from the
        // latest tap. When the window ends, handleMessage clears the connecting row.
        Communication.getInstance().setConnect(bluetoothDevice, 2);
        cancelDiscovery();
        myHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        myHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 20000);
    }

    private void dissmissDialog() {
        dismiss();
    }

    @Override
    public int getLayoutID() {
        return R.layout.connect_ble_layout;
    }

    @Override
    public void onClick(View v) {
        // Reports connectTimeOut to the listener although no timeout fired, then stops discovery
        // and closes the dialog.
        switch (v.getId()) {
            case R.id.cancelConnect:
                myHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                if (connectBleDialogLisener != null) {
                    connectBleDialogLisener.connectTimeOut();
                }
                cancelDiscovery();
                dissmissDialog();
                break;
        }
    }

    public void cancelBond() {
        // Only drops the pending connect timeout and clears the connecting highlight; it makes no
        // Bluetooth call.
        myHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        homePageBluetoothAdapter.setConnectPosition(-1);
    }

    public void foundDevice(BluetoothDevice device){
        // Ignores null devices, unnamed devices and names without "SP:". Each device is added at
        // most once, because contains uses BluetoothDevice.equals, which compares addresses. The
        // first new match also stops the refresh spinner without waiting for the 8 s timeout.
        if (device != null && device.getName() != null && device.getName().contains("SP:")) {
            if (!bluetoothDeviceList.contains(device)) {
                bluetoothDeviceList.add(device);
                homePageBluetoothAdapter.addData(device);
                if (refreshlayout.isRefreshing()) {
                    refreshlayout.setRefreshing(false);
                }
            }
        }
    }

    public void discoveryFinished() {
    }
}
