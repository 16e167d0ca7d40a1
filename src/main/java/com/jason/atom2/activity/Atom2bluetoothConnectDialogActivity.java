/*
 * Shows a full-screen list of Bluetooth devices whose names contain "SP:" and lets the user pick
 * one to connect through the Communication singleton. The list is built with the currently
 * connected device first, then bonded devices, while discovery runs. A broadcast receiver adds
 * found devices, reacts to bond changes and closes the screen when Bluetooth turns off.
 * bluetoothList mirrors the adapter's rows and is used for duplicate checks. A tap marks the row
 * as connecting and arms a 60-second timeout that clears the mark and restarts discovery. EventBus
 * events can also close the screen.
 */
package com.jason.atom2.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jason.atom2.R;
import com.jason.atom2.adapter.MyBluetoothAdapter;
import com.jason.atom2.communication.Communication;
import com.jason.atom2.dialog.CustomPopupWindow;
import com.jason.atom2.dialog.ExitNullDialog;
import com.jason.atom2.model.BluetoothParameter;
import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.common.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Atom2bluetoothConnectDialogActivity extends BaseActivity implements View.OnClickListener {

    private ListView mListView;
    private BluetoothAdapter mBluetoothAdapter;
    private List<BluetoothParameter> bluetoothList;
    private BlueBroadcastReceiver mBlueBroadcastReceiver;
    private View topView;
    private ImageView cancleConnect;
    private TextView refeshList;
    private final static String TAG = "conectAlog";
    protected final int REQUEST_BLUETOOTH = 3;
    private CustomPopupWindow customPopupWindow;

    private MyBluetoothAdapter mMyBluetoothAdapter;
    private final int MSG_CONNECT_TIMEOUT=1;

    /**
     * Runs for every received broadcast. Intents without EXTRA_STATE yield BluetoothAdapter.ERROR,
     * which matches no case, so only adapter state changes to turning off or off finish the
     * activity.
     */
    private void systemBtStatuChange(Intent intent) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch (state) {
            case BluetoothAdapter.STATE_TURNING_OFF: // 监听到系统蓝牙正在关闭
                this.finish();
                break;
            case BluetoothAdapter.STATE_OFF: // 监听到系统蓝牙已关闭
                this.finish();
                break;
        }
    }

    /**
     * Delivered on the main thread. A state-change event with false is ignored; onItemClick itself
     * posts that value, so a tap does not close this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent message) {
        String action = message.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "action_bleconnect_state_change": {
                if (!message.isaBoolean()) {
                    return;
                }
                finish();
            }
            break;
            case "recoder_key": {
                if (!message.isaBoolean()) {
                    return;
                }
                // The dialog's dismiss callback finishes this activity.
                new ExitNullDialog(this, new ExitNullDialog.ExitNullDialogLisener() {
                    @Override
                    public void dissmiss() {
                        finish();
                    }
                });
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom2_activiy_bleconnect_dilog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        topView = findViewById(R.id.topView);
        cancleConnect = (ImageView) findViewById(R.id.cancleConnect);
        refeshList = (TextView) findViewById(R.id.refeshList);

        mListView = ((ListView) this.findViewById(R.id.activity_bluetooth_data_view));
        mListView.setOnItemClickListener(onItemClickListener);
        mMyBluetoothAdapter = new MyBluetoothAdapter(this);
        mListView.setAdapter(mMyBluetoothAdapter);

        topView.setOnClickListener(this);
        cancleConnect.setOnClickListener(this);
        refeshList.setOnClickListener(this);

        // The list must exist before registerReceiver, because FOUND broadcasts add to it.
        // initBlue must set mBluetoothAdapter before initPair uses it. The connected device is
        // added before the bonded ones, so it sits first and initPair's name check skips it.
        bluetoothList = new ArrayList<>();

        registerReceiver();
        initBlue();
        // 添加当前已连接设备
        addConnetDeviceToFirst();
        // 将系统已配对蓝牙设备添加进来
        initPair();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mBlueBroadcastReceiver);
        // Drops a pending connect timeout so it cannot fire after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void registerReceiver() {
        mBlueBroadcastReceiver = new BlueBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(mBlueBroadcastReceiver, intentFilter);
    }

    /**
     * With no adapter, a popup is shown and mBluetoothAdapter stays null; initPair and the refresh
     * branch check for that. If Bluetooth is off, the system is asked to enable it, but discovery
     * is still requested right after.
     */
    private void initBlue() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 设备支持蓝牙
        if (mBluetoothAdapter == null) {
            if (customPopupWindow == null) {
                customPopupWindow = new CustomPopupWindow(this);
            }
            customPopupWindow.showPopupWindow(getString(R.string.device_nonsupport), 0);
            return;
        }
        // 设备没有打开蓝牙,就打开蓝牙
        if (!mBluetoothAdapter.isEnabled()) {
            Intent intentBtEnable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intentBtEnable, REQUEST_BLUETOOTH);
        }
        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Adds a row only when the singleton's device has a name containing "SP:" and isBtRealConnect
     * is true. It does no duplicate check, and both callers run it on an empty list.
     */
    private void addConnetDeviceToFirst() {
        BluetoothDevice device = Communication.getInstance().getBluetoothDevice();
        if (device != null && device.getName() != null && device.getName().contains("SP:")) {
            // 设备不存在,将设备添加进适配器
            BluetoothParameter parameter = new BluetoothParameter();
            parameter.setBluetoothDevice(device);
            parameter.setPairstate(device.getBondState());
            if(Communication.getInstance().isBtRealConnect()) {
                parameter.setConnect(true);
                bluetoothList.add(parameter);
                mMyBluetoothAdapter.addData(parameter);
                mMyBluetoothAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Duplicates are detected by device name, not address, so two bonded devices sharing a name
     * produce one row. If no real connection exists afterwards, the singleton's first-entry auto
     * connect is started.
     */
    private void initPair() {
        if(mBluetoothAdapter==null){
            return;
        }
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bluetoothDevice : devices) {
            // Recreates the adapter only if it is null; onCreate has already set it.
            if (mMyBluetoothAdapter == null) {
                mMyBluetoothAdapter = new MyBluetoothAdapter(this);
                mListView.setAdapter(mMyBluetoothAdapter);
            }
            // 判断bluetoothDevice为空或者名称为空则直接return
            if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                // 判断是否含有特定的蓝牙名称
                if (!bluetoothDevice.getName().contains("SP:")) {
                    continue;
                }
                //判断mleDeviceList集合中是否有重复的bluetoothDevice对象
                boolean isSame = false;
                BluetoothParameter mBluetoothClass = null;
                for (int i = 0; i < bluetoothList.size(); i++) {
                    mBluetoothClass = bluetoothList.get(i);
                    if (mBluetoothClass.getBluetoothDevice().getName().equals(bluetoothDevice.getName())) {
                        isSame = true;
                    }
                }
                //如果集合中没有重复对象就向集合中插入，否则过滤。
                if (!isSame) {
                    // 设备不存在,将设备添加进适配器
                    BluetoothParameter parameter = new BluetoothParameter();
                    parameter.setBluetoothDevice(bluetoothDevice);
                    parameter.setPairstate(bluetoothDevice.getBondState());
                    if(Communication.getInstance().getBluetoothDevice()!=null &&Communication.getInstance().getBluetoothDevice().equals(bluetoothDevice) && Communication.getInstance().isBtRealConnect()) {
                        // 当设备已连接,界面item也显示连接上了
                        parameter.setConnect(true);
                    }
                    bluetoothList.add(parameter);
                    mMyBluetoothAdapter.addData(parameter);
                    mMyBluetoothAdapter.notifyDataSetChanged();
                }
            }
        }
        if (!Communication.getInstance().isBtRealConnect()) {
            Communication.getInstance().firstInAutoConnect(4);
        }
    }

    /**
     * Bond changes to BONDING or NONE restart discovery if it has stopped, and NONE also clears
     * the connecting row. Devices without a name are ignored.
     */
    private class BlueBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            systemBtStatuChange(intent);
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(btDev.getName()==null){
                    return;
                }
                switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                    case BluetoothDevice.BOND_BONDING:// 正在配对
                        if (!mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.startDiscovery();
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:// 取消配对/未配对
                        mMyBluetoothAdapter.setConnectingPosition(-1);
                        if (!mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.startDiscovery();
                        }
                        break;
                    default:
                        break;
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 获取扫描到的蓝牙设备
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 判断bluetoothDevice为空或者名称为空则直接return
                if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                    // 判断是否含有特定的蓝牙名称
                    if (!bluetoothDevice.getName().contains("SP:"))
                        return;
                    else {
                        BluetoothParameter parameter = new BluetoothParameter();
                        parameter.setBluetoothDevice(bluetoothDevice);
                        // Duplicate detection relies on List.contains, so it depends on how
                        // BluetoothParameter defines equals. The pair state is read only for new
                        // entries.
                        if (!bluetoothList.contains(parameter)) {
                            parameter.setPairstate(bluetoothDevice.getBondState());
                            bluetoothList.add(parameter);
                            mMyBluetoothAdapter.addData(parameter);
                            mMyBluetoothAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * 断开之前的item连接状态
     */
    private void resetBtItemStatu() {
        // Clears the connected mark on the first row, which is where addConnetDeviceToFirst puts
        // the connected device. get(0) needs a non-empty list; it runs only from a row tap.
        BluetoothParameter parameter = bluetoothList.get(0);
        parameter.setConnect(false);
        parameter.setPairstate(bluetoothList.get(0).getPairstate());
        if (mMyBluetoothAdapter!=null){
            mMyBluetoothAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Discovery is cancelled because an ongoing scan slows connection attempts. Any earlier
     * timeout is replaced, so if row A is tapped and then row B 20 s later, the timeout fires 60 s
     * after B.
     */
    private void autoConnect(BluetoothDevice bluetoothDevice, int position) {
        mMyBluetoothAdapter.setConnectingPosition(position);

        Communication.getInstance().setConnect(bluetoothDevice, 3);
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT,60000);

    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The index comes from the adapter's own list, which holds the same entries in the
            // same order as bluetoothList.
            BluetoothDevice bluetoothDevice = mMyBluetoothAdapter.getList().get(i).getBluetoothDevice();
            if (bluetoothDevice==null){
                return;
            }
            // Tapping the device that is already really connected does nothing.
            if (Communication.getInstance().isBtRealConnect() && bluetoothDevice.equals(Communication.getInstance().getBluetoothDevice())){
                return;
            }
            resetBtItemStatu();
            EventBus.getDefault().post(new BroadcastActionEvent("action_bleconnect_state_change",false));
            //置连接oncreate自动连接标志位回来
            Communication.getInstance().needAutoConnect = true;
            autoConnect(bluetoothDevice, i);
        }
    };

    /**
     * Created on the main thread during construction, so messages are handled on the main looper.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each tap replaces the pending timeout. When it fires it clears the connecting row
                // and restarts discovery.
                case MSG_CONNECT_TIMEOUT:
                    mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                    mMyBluetoothAdapter.setConnectingPosition(-1);
                    if (!mBluetoothAdapter.isDiscovering()) {
                        mBluetoothAdapter.startDiscovery();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topView) {
            finish();
        } else if (v.getId() == R.id.cancleConnect) {
            finish();
        } else if (v.getId() == R.id.refeshList) {
            // Clears both lists and the pending timeout, rebuilds the rows in the same order as
            // onCreate, then restarts discovery. initPair may start the auto connect again.
            mMyBluetoothAdapter.clearList();
            mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
            mMyBluetoothAdapter.setConnectingPosition(-1);
            bluetoothList.clear();
            addConnetDeviceToFirst();
            initPair();
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.startDiscovery();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }
}
