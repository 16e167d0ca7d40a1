/*
 * Manages one Bluetooth LE GATT link to a bonded device whose name contains
 * UrlUtils.ATOM2_BLUETOOTHH_PREFIX. It frames outgoing commands and turns incoming notifications
 * into EventBus BroadcastActionEvent posts. The singleton is set up by initContext and picks a
 * device through getPairLatestDevice or setConnect. From there the callbacks in
 * bluetoothGattCallback drive the state: finding both the read and write characteristics marks the
 * link as really connected, and a later disconnect starts the reconnection timer only if that flag
 * was set. Every send method builds a frame with createMessage and writes it to
 * characteristicWrite through sendMessage; every notification passes parseRedCharacteristic, the
 * checksum test, then dispatch by family byte and sub-command byte. RxTimer instances run the
 * heartbeat, battery polling, heartbeat retries and reconnection, sharing the connection flag and
 * counters with the callbacks.
 */
package com.jason.atom2.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.atom2.utils.DataTransformUtils;
import com.jason.atom2.utils.RxTimer;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2FirmWareVersionInfo;
import com.jason.common.utils.UrlUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class Communication {
    private static final String TAG = "Communicationlog";
    /**
     * Consecutive failed writes tolerated before writeCharacteristic closes every GATT and
     * reconnects; because the test is greater-than, the rebuild happens on the 51st failure in a
     * row.
     */
    private static final int sendFaildMaxCount = 50;
    private static Communication mHelper;
    public static final int MaxByte = 48;

    /**
     * heartbeatTimer ticks every 1000 ms sending heartbeats; electricTimer ticks every 1500 ms
     * querying the battery until the first battery reply cancels it. Both are created by
     * startHeartbeat and set to null by stopHeartbeat.
     */
    private RxTimer heartbeatTimer, electricTimer;
    /**
     * Short 50 ms timer created only when a heartbeat write fails; a new failure cancels and
     * replaces the previous one.
     */
    private RxTimer retryHeartbeatTimer;//重试心跳信号
    /**
     * Device used by setConnect, the reconnection loop and the write-failure rebuild; it is read
     * and replaced from GATT callback and timer code as well as from callers.
     */
    private volatile BluetoothDevice mBluetoothDevice;

    /**
     * Version text parsed from a CA 0x32 reply; dropped every time sendBroadcastMatchSuccessInfor
     * posts a state change.
     */
    private Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo;//云台当前固件版本

    private Context mContext = null;
    /**
     * Set only in onServicesDiscovered after both characteristics are found; cleared by
     * disconnectBt and by the disconnect callback. The battery timer, reconnection decisions and
     * the write-failure rebuild all read it.
     */
    private boolean isBluetoothConnect = false;//作用：手机和模块是否真正蓝牙连接了

    /**
     * Heartbeats sent since the last BA 0x31 reply or the last successful service discovery; the
     * no-response event is posted when it reaches exactly 6.
     */
    private int heartbeatNoResponseCount = 0;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothManager mBluetoothManager = null;
    private volatile BluetoothGatt mBluetoothGatt = null;
    /**
     * Every GATT opened by setConnect or by the write-failure rebuild, so disconnectBt and the
     * rebuild can close all of them, not only mBluetoothGatt.
     */
    private List<BluetoothGatt> mBluetoothGattList = null;
    /**
     * Write characteristic found by initBlueGattCharacteristic; every send method passes it to
     * sendMessage, which returns false while it is null.
     */
    private volatile BluetoothGattCharacteristic characteristicWrite = null;

    /**
     * Gates tryReconnectionBt and each reconnection tick; set true by initContext and false by a
     * BA 0x60 reset frame whose parameter byte is 1.
     */
    public boolean needAutoConnect;//app运行中是否后自动连接

    /**
     * Raw signed bytes 4 and 5 of the CA 0x38 battery reply.
     */
    public int yuntaiBatteryLevel;
    public int yuntailevestatus;
    public int phoneleve;
    public int phonelevestatus;
    /**
     * Ticks counted by the current reconnection timer; reset to 0 whenever tryReconnectionBt
     * starts a new loop.
     */
    private int tryReconnectionBtNumber;//重连次数
    private RxTimer reconnectionBtTimer;//重连定时器
    /**
     * Set from outside through setFirmaWareUpdating; while true, the next heartbeat tick stops
     * both periodic timers.
     */
    private boolean isFirmaWareUpdating;//是否正处于升级中


    public int getPhoneleve() {
        return phoneleve;
    }

    public int getPhonelevestatus() {
        return phonelevestatus;
    }

    public int getYuntaiBatteryLevel() {
        return yuntaiBatteryLevel;
    }

    /**
     * Frame start and end markers written by createMessage and checked by UartRxMsgCrc.
     */
    private byte PREFIX = (byte) 0xA5;
    private byte STUFFIX = (byte) 0x5A;
    private Atom2FirmWareVersionInfo latestFirmWareVersionInfo;//最新固件版本信息
    /**
     * Last state posted by sendBroadcastMatchSuccessInfor; starts false, so the first disconnected
     * report posts nothing.
     */
    private boolean oldConnectState;

    /**
     * Only the GATT list is created here; the Context and Bluetooth objects arrive later through
     * initContext.
     */
    private Communication() {
        mBluetoothGattList = new ArrayList<>();
    }

    /**
     * Creates the single instance lazily with a second null check under the class lock, so only
     * the first calls pay for synchronization.
     */
    public static Communication getInstance() {
        if (mHelper == null) {
            synchronized (Communication.class) {
                if (mHelper == null)
                    mHelper = new Communication();
            }
        }
        return mHelper;
    }


    /**
     * 用于唯一一次通讯工具初始化
     */
    public void initContext(Context mContext) {
        // Keeps the Context for connectGatt and the system-service lookup, turns auto-reconnect
        // on, then resolves the adapter; calling it again replaces the Context and re-enables
        // auto-reconnect.
        this.mContext = mContext;
        this.needAutoConnect = true;
        initBluetooth();
    }

    /**
     * 发送蓝牙连接状态变化事件
     */
    private void sendBroadcastMatchSuccessInfor(boolean isSuccess) {
        // Posts when the new state differs from the last posted one, and also every time while the
        // last posted state was connected. Traced: false then false posts nothing, false then true
        // posts, true then false and true then true both post. Each post also drops both cached
        // firmware version objects.
        if (isSuccess != oldConnectState || oldConnectState) {
            yuntaifirmWareVersionInfo = null;
            latestFirmWareVersionInfo = null;
            EventBus.getDefault().post(new BroadcastActionEvent("action_bleconnect_state_change", isSuccess));
            oldConnectState = isSuccess;
        }
    }

    public void initBluetooth() {
        // Without a Context nothing is resolved and mBluetoothAdapter stays null; the methods that
        // need it check for null and give up.
        if (this.mContext == null) return;
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            return;
        }

        // A null adapter makes setConnect call initBluetooth again and makes hasBondBle and
        // isBluetoothEnabled return false.
        mBluetoothAdapter = mBluetoothManager.getAdapter();//这里会返回NULL；
    }

    /**
     * Returns true as soon as any bonded device's name contains the prefix; bonded devices without
     * a name are skipped.
     */
    public boolean hasBondBle() {
        if (mBluetoothAdapter == null)
            return false;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        getLatestDevice();
        for (BluetoothDevice device : pairedDevices) {
            if (device.getName() == null || !device.getName().contains(UrlUtils.ATOM2_BLUETOOTHH_PREFIX)) continue;
            return true;
        }
        return false;
    }

    /**
     * APP第一次打开进入时的操作
     */
    public void firstInAutoConnect(int i) {
        Log.d(TAG, "firstInAutoConnect: position =" + i);
        getPairLatestDevice();
        // The chosen device may be the stored last device even when it is no longer bonded.
        // Connection is only scheduled, so the first setConnect call comes from the reconnection
        // timer rather than immediately.
        if (!isBluetoothConnect && mBluetoothDevice != null && !isBluetoothConnect) {
            tryReconnectionBt(2);
        }
    }

    private BluetoothDevice getLatestDevice() {
        // The stored value is the address saved in onServicesDiscovered; getRemoteDevice rejects a
        // malformed address with an exception, which is logged here and returned as null.
        if (mBluetoothAdapter == null || Atom2Account.getInstance().userInfo.LatestBluetoothDevice == null) {
            return null;
        }
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(Atom2Account.getInstance().userInfo.LatestBluetoothDevice);
            return device;
        } catch (Exception e) {
            Log.e(TAG, "getLatestDevice: Exception =" + e);
        }
        return null;
    }

    /**
     * 获取当前已配对的设备
     */
    private void getPairLatestDevice() {
        // When checkConnected finds a connected matching device it has already stored it in
        // mBluetoothDevice, so the search is skipped.
        if (mBluetoothAdapter == null || checkConnected()) return;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();//获取配对的蓝牙设备
        List<BluetoothDevice> devices = new ArrayList<>();
        BluetoothDevice latestDevice = getLatestDevice();
        // Only bonded devices whose name contains the prefix are candidates; the loop stops at the
        // first candidate whose name equals the stored device's name. The match is by name, not by
        // address.
        for (BluetoothDevice device : pairedDevices) {
            if (device.getName() == null || !device.getName().contains(UrlUtils.ATOM2_BLUETOOTHH_PREFIX))
                continue;
            devices.add(device);
            if (latestDevice != null && latestDevice.getName() != null && latestDevice.getName().equals(device.getName())) {
                mBluetoothDevice = device;
                break;
            }
        }//遍历已配对设备
        // The fallbacks run only while nothing is chosen, so a device left in mBluetoothDevice by
        // an earlier call is kept unless the loop found a name match. Priority: name match, then
        // first candidate, then the stored device itself.
        if (mBluetoothDevice == null && devices.size() > 0) {
            mBluetoothDevice = devices.get(0);//默认使用第一个已配对设备
        }
        if (mBluetoothDevice == null && latestDevice != null) {
            mBluetoothDevice = latestDevice;
        }
    }

    /**
     * 检测是否已连接设备
     */
    private boolean checkConnected() {
        // Calls hidden methods through reflection: the adapter-wide connection state first, then
        // isConnected on each bonded device. Any reflection failure, such as a method not being
        // present, is logged and reported as not connected.
        try {
            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", null);
            method.setAccessible(true);
            int state = (int) method.invoke(mBluetoothAdapter, null);
            // 如果建立了连接
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : devices) {
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", null);
                    method.setAccessible(true);
                    boolean isConnected = (boolean) isConnectedMethod.invoke(device, null);
                    if (isConnected && device.getName() != null && device.getName().contains(UrlUtils.ATOM2_BLUETOOTHH_PREFIX)) {
                        // Side effect: the first connected bonded device carrying the prefix
                        // becomes mBluetoothDevice.
                        mBluetoothDevice = device;
                        return true;
                    }
                }//遍历配对设备
            }
        } catch (Exception e) {
            Log.e(TAG, "checkConnected: Exception =" + e);
        }
        return false;
    }


    /**
     * 断开蓝牙
     */
    synchronized public void disconnectBt(int i) {
        // Closes every GATT opened so far, not just mBluetoothGatt, so none keeps an auto-connect
        // attempt alive. It posts no state-change event and leaves the timers running.
        Log.e(TAG, "blelog disconnectBt: mBluetoothGatt =" + mBluetoothGatt + ",position =" + i);
        for (BluetoothGatt g : mBluetoothGattList) {
            if (g != null) {
                g.disconnect();
                g.close();
            }
        }
        mBluetoothGattList.clear();
        isBluetoothConnect = false;
        mBluetoothGatt = null;
    }

    synchronized public void setConnect(BluetoothDevice device, int dd) {
        // Any new connection attempt forgets earlier write failures.
        sendFaildCount = 0;
        // A device without a name is refused just like a null device.
        if (device == null || mBluetoothAdapter == null || device.getName() == null) {
            Log.e(TAG, "blelog setConnect: 被返回");
            if (mBluetoothAdapter == null) {//重新初始化
                initBluetooth();
            } else {
                // With Bluetooth switched off, reconnection and heartbeat timers are stopped so
                // they stop firing against a disabled adapter.
                if (!mBluetoothAdapter.isEnabled()) {//没打开
                    cancelReconnectionBt();//停止时手机断开的重连机制
                    stopHeartbeat();//停止心跳
                }
            }
            return;
        }
        // An already fully connected link to the same device is left untouched; otherwise all old
        // GATTs are closed first so only one client stays open.
        if (isBluetoothConnect && device.equals(mBluetoothDevice)) {
            Log.e(TAG, "blelog setConnect: 连接同一个 ");
            return;
        } else {
            mBluetoothDevice = device;
            disconnectBt(1);
            // An unbonded device gets a bond request; createBond returns at once and the GATT
            // connect below does not wait for bonding to finish.
            if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                mBluetoothDevice.createBond();
            }
            System.currentTimeMillis();
            // autoConnect true lets the stack connect whenever the device becomes reachable;
            // results arrive in bluetoothGattCallback, and the new GATT is recorded so it can be
            // closed later.
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, true, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            mBluetoothGattList.add(mBluetoothGatt);
        }
    }

    public boolean isBluetoothEnabled() {
        if (mBluetoothAdapter == null) return false;
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Hidden BluetoothDevice method called through reflection; reflection failures propagate to
     * the caller as exceptions.
     */
    private boolean removeBond(BluetoothDevice device) throws Exception {
        Log.d(TAG, "blelog removeBond: ");
        if (device == null) return false;
        Method method = device.getClass().getMethod("removeBond");
        return (boolean) method.invoke(device);
    }

    /**
     * Hidden BluetoothGatt refresh called through reflection on disconnect, clearing the cached
     * service table before the next discovery.
     */
    private boolean refreshGatt(BluetoothGatt gatt) throws Exception {
        if (gatt == null) return false;
        Method method = gatt.getClass().getMethod("refresh");
        return (boolean) method.invoke(gatt);
    }

    /**
     * Scans every service for the read and write characteristics by UUID string. Notification is
     * enabled on the read one; the write one is stored for all sends. If a UUID appears in several
     * services, the last one seen wins. Returns true only when both were found, which is what lets
     * the link count as connected.
     */
    private boolean initBlueGattCharacteristic(BluetoothGatt gatt) {
        boolean succeed = false;
        boolean initWriteSucceed = false;
        boolean initReadSucceed = false;
        List<BluetoothGattService> sl = gatt.getServices();
        for (BluetoothGattService selectGatt : sl) {
            List<BluetoothGattCharacteristic> list = selectGatt.getCharacteristics();
            for (final BluetoothGattCharacteristic characteristic : list) {
                if (Atom2Message.READ_CHARA_UUID.equals(characteristic.getUuid().toString())) {
                    gatt.setCharacteristicNotification(characteristic, true);
                    initReadSucceed = true;
                } else if (Atom2Message.WRITE_CHARA_UUID.equals(characteristic.getUuid().toString())) {
                    characteristicWrite = characteristic;
                    initWriteSucceed = true;
                }
            }
        }
        Log.e(TAG, "onConnectionStateChange blelog initBlueGattCharacteristic: initWriteSucceed =" + initWriteSucceed +
                ",initReadSucceed =" + initReadSucceed + ",sl.size=" + sl.size() +
                ",List.size=" + mBluetoothGattList.size() + ",mBluetoothGatt =" + mBluetoothGatt + ",gatt =" + gatt);
        if (initWriteSucceed && initReadSucceed) {
            succeed = true;
        }
        return succeed;
    }

    /**
     * Consecutive write failures; reset by a successful write, by setConnect and by every received
     * notification.
     */
    private int sendFaildCount = 0;
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Asks the manager which devices are connected over GATT; an empty answer makes the
            // connected branch drop the link again.
            List<BluetoothDevice> gattDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            Log.w(TAG, "onConnectionStateChange: status =" + status + ",newState =" + newState + ",gattDevices =" + gattDevices + "," + gatt.getDevice());
            if (newState == BluetoothProfile.STATE_CONNECTED) {//连接成功后发现服务
                // Service discovery is started first; the disconnect below then cancels the link
                // when the manager lists no GATT devices.
                gatt.discoverServices();
                if (gattDevices == null || gattDevices.size() == 0) {
                    gatt.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect the service cache is refreshed, both this gatt and the current one
                // are closed, and mBluetoothGatt is cleared so every send returns false until a
                // new connect.
                try {
                    refreshGatt(gatt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                gatt.disconnect();
                gatt.close();
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                }
                mBluetoothGatt = null;
                boolean canReconnect = true;
                // For status 19 the bond is removed before any reconnection. Only removeBond
                // returning false blocks reconnection and posts the bond-failure event with the
                // device name; an exception from it is printed and reconnection stays allowed.
                if (status == 19) {//状态19时先删除配对
                    try {
                        boolean succeed = true;//默认已经删除配对成功
                        if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED)
                            succeed = removeBond(mBluetoothDevice);//删除配对
                        if (!succeed) {//删除配对失败
                            //发送广播提示前往系统删除配对
                            EventBus.getDefault().post(new BroadcastActionEvent("action_ble_remove_bond_fail", mBluetoothDevice.getName()));
                            canReconnect = false;//删除配对成功才进行重新连接
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reconnection runs only if the link had reached the fully connected state; a drop
                // during connecting cancels any running loop instead.
                if (canReconnect && isBluetoothConnect) {//意味着从正式的蓝牙连接过程中断开
                    //过会还会隔段时间重新连接
                    tryReconnectionBt(3);
                } else {
                    cancelReconnectionBt();
                }
                // The flag is cleared only after the decision above, because that decision reads
                // it.
                isBluetoothConnect = false;
                sendBroadcastMatchSuccessInfor(isBluetoothConnect);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, "blelog onServicesDiscovered: ");
            // A failed discovery is ignored here, leaving the link without characteristics and not
            // counted as connected.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gatt == null) return;
                if (initBlueGattCharacteristic(gatt)) {
                    // The heartbeat is not started anywhere in this class; startHeartbeat has to
                    // be called separately after the connected event.
                    isBluetoothConnect = true;
                    cancelReconnectionBt();//停止重连
                    // Requests an MTU of 100; no MTU callback is overridden, so nothing waits for
                    // the result. The address is then saved so getLatestDevice finds this device
                    // next time.
                    gatt.requestMtu(100);
                    //存储最后连接的蓝牙设备
                    Atom2Account.getInstance().userInfo.LatestBluetoothDevice = mBluetoothDevice.getAddress();
                    Atom2Account.getInstance().updataAccount(false);
                    sendBroadcastMatchSuccessInfor(isBluetoothConnect);
                    heartbeatNoResponseCount = 0;//初始化心跳次数
                } else {
                    // Characteristics missing: every GATT is closed and the reconnection loop
                    // started.
                    disconnectBt(4);
                    tryReconnectionBt(1);//尝试重连
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Every notification is passed on, whichever characteristic sent it.
            parseRedCharacteristic(characteristic);
        }
    };

    /**
     * @param characteristic 区分是哪个蓝牙通道返回的数据并在内部解析值
     */
    private void parseRedCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Any incoming data counts as proof the link works and clears the write-failure count;
        // only data from the read characteristic is then parsed.
        sendFaildCount = 0;
        String uuid = characteristic.getUuid().toString();//获取当前正在使用的GATT特征
        switch (uuid) {
            case Atom2Message.READ_CHARA_UUID://读
                parseYuntaiResponseValue(characteristic.getValue());
                break;
        }
    }

    /**
     * Cancels and drops both periodic timers; retryHeartbeatTimer is left running.
     */
    public synchronized void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (electricTimer != null) {
            electricTimer.cancel();
            electricTimer = null;
        }
    }

    /**
     * Restarts both timers from scratch; since stopHeartbeat sets both to null, new timers are
     * always created. The battery is polled every 1500 ms until the link drops or the first CA
     * 0x38 reply cancels the timer; the heartbeat runs every 1000 ms and stops both timers once
     * isFirmaWareUpdating is set.
     */
    public synchronized void startHeartbeat() {
        stopHeartbeat();
        if (heartbeatTimer == null)
            heartbeatTimer = new RxTimer();
        heartbeatTimer.cancel();
        if (electricTimer == null) {
            electricTimer = new RxTimer();
        }
        electricTimer.cancel();
        electricTimer.interval(1500, new RxTimer.RxTimerAction() {
            public void action(long number, RxTimer timer) {
                if (!isBluetoothConnect) {
                    timer.cancel();
                } else {
                    queryElectric();
                }
            }
        });
        heartbeatTimer.interval(1000, new RxTimer.RxAction() {
            public void action(long number) {
                // Clearing the updating flag later does not restart polling; startHeartbeat has to
                // run again.
                if (isFirmaWareUpdating) {
                    stopHeartbeat();
                } else
                    requestHeartbeat();
            }
        });
    }

    /**
     * A failed heartbeat write starts a 50 ms retry timer, replacing any earlier one, which keeps
     * calling sendHeartbeat until a write succeeds or the tick number RxTimer passes exceeds 3.
     * Each retry also increments heartbeatNoResponseCount, so failed writes reach the no-response
     * event sooner.
     */
    private void requestHeartbeat() {
        if (!sendHeartbeat()) {//心跳不成功
            if (retryHeartbeatTimer != null) { //先停止以前相同功能的定时器，容错处理
                retryHeartbeatTimer.cancel();
                retryHeartbeatTimer = null;
            }
            //再重新请求查询
            retryHeartbeatTimer = new RxTimer();
            retryHeartbeatTimer.interval(50, new RxTimer.RxTimerAction() {
                public void action(long number, RxTimer timer) {
                    if (sendHeartbeat() || number > 3) {
                        //成功了，或者已经重试多次,那么停止
                        timer.cancel();
                    }
                }
            });
        }
    }

    /**
     * Starts a fresh loop: the counter is reset and any earlier timer cancelled. Every 5000 ms it
     * calls setConnect on mBluetoothDevice; the 11th tick, a completed connection or
     * needAutoConnect turning false ends the loop, so at most ten attempts are made. With a null
     * device setConnect just returns, so the loop then only counts ticks.
     */
    private synchronized void tryReconnectionBt(int position) {
        Log.d(TAG, "tryReconnectionBt: position =" + position);
        tryReconnectionBtNumber = 0;
        cancelReconnectionBt();
        if (!needAutoConnect) return;
        reconnectionBtTimer = new RxTimer();
        reconnectionBtTimer.interval(5000, new RxTimer.RxAction() {
            public void action(long number) {
                tryReconnectionBtNumber++;
                if (tryReconnectionBtNumber > 10 || !needAutoConnect) {
                    cancelReconnectionBt();
                    return;
                }

                if (isBluetoothConnect) {
                    cancelReconnectionBt();
                } else
                    setConnect(mBluetoothDevice, 1);
            }
        });
    }

    /**
     * Can be called when no timer exists; the field always ends up null.
     */
    public void cancelReconnectionBt() {
        if (reconnectionBtTimer != null) {
            reconnectionBtTimer.cancel();
        }
        reconnectionBtTimer = null;
    }

    /**
     * Stops every timer but leaves the GATT connection open; disconnectBt closes it.
     */
    public void release() {
        stopHeartbeat();
        cancelReconnectionBt();
        if (retryHeartbeatTimer != null) {
            retryHeartbeatTimer.cancel();
        }
    }

    /**
     * The checksum test runs before any byte is read and needs more than three bytes, so values[2]
     * and values[3] always exist. Byte 2 selects the family and byte 3 the sub-command; other
     * families are ignored.
     */
    private void parseYuntaiResponseValue(byte[] values) {
        boolean isSuccess = UartRxMsgCrc(values);
        String pMessage = DataTransformUtils.byteArrayToHexStr(values);
        if (!pMessage.contains(""))
            Log.e(TAG, "adfadsf byteArrayToHexStr: pMessage = " + pMessage + ",UartRxMsgCrc(values) =" + isSuccess);
        if (!isSuccess) return;//CRC 检验失败
        switch (values[2]) {
            case (byte) 0xCA://获取云台数据
                parseCAValue(values);
                break;
            case (byte) 0xBA://游戏手柄数据
                parseBAValue(values);
                break;
        }
    }

    /**
     * 返回云台的数据
     */
    private void parseCAValue(byte[] values) {
        // Each case checks that the frame is long enough for the bytes it reads, then updates
        // shared state or posts an event. Bytes are read signed, so values above 0x7F arrive
        // negative.
        switch (values[3]) {
            case 0x21://配置上下左右跟随模式成功
                parseFollowModel(values, false);
                break;
            case 0x31://请求获取当前上下左右跟随模式
                parseFollowModel(values, true);
                break;
            case 0x38://云台电量
                // Six bytes are needed for bytes 4 and 5. The first battery reply also cancels
                // electricTimer, so after startHeartbeat the battery is polled only until it
                // answers once.
                if (values.length < 6) break;
                yuntaiBatteryLevel = values[4];
                yuntailevestatus = values[5];
                Log.e(TAG, "writeCharacteristic parseBTResponseValue: battery_level_int =" + yuntaiBatteryLevel + ",yuntailevestatus =" + yuntailevestatus);
                EventBus.getDefault().post(new BroadcastActionEvent("action_yuntai_battery_changed"));
                if (electricTimer != null) {
                    electricTimer.cancel();
                }
                electricTimer = null;
                break;
            case 0x39:
                if (values.length < 5) break;
                int progress = values[4];
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_onekey_alignment_progress", progress));
                break;
            case 0x3A://云台推送广播
                if (values.length < 5) break;
                switch (values[4]) {
                    case 1://关机中
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_turen_ouver"));
                        break;
                    case 2://低电量工作中
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_low_battery"));
                        break;
                    case 3://系统保护中
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_protect"));
                        break;
                    case 4://云台零位丢失
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_zero_lose"));
                        break;
                    case 5://让工作的状态停止
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_working"));
                        break;
                    case 6://开机未启动 异常管理
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_unstart"));
                        break;
                    case 7://该模式不支持全景拍照
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_nonsupport_panorama"));
                        break;
                    case 8://全景拍摄 机器不能竖屏切换
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_switch_portrait_screen_fail"));
                        break;
                    case 9://全景拍摄 机器不能横屏屏切换
                        EventBus.getDefault().post(new BroadcastActionEvent("yunta_switch_land_screen_fail"));
                        break;
                }
                break;
            case (byte) 0x81:
                if (values.length < 5) break;
                byte param1 = values[4];
                break;
            case (byte) 0x91://取下手机推送广播
                EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_remove_phone"));
                break;
            case 0x3E://云台请求摇杆移动速度返回
            case 0x72://设置摇杆移动速度返回
                if (values.length < 5) break;
                // The speed is stored in the account before the event is posted, so listeners can
                // read it from there.
                Atom2Account.getInstance().userInfo.yuntaiParam.rockerSpeedPosition = values[4];
                EventBus.getDefault().post(new BroadcastActionEvent("rocker_speed_return"));
                break;
            case 0x3D://云台请求摇杆转动方向返回
            case 0x71://设置摇杆转动方向返回
                if (values.length < 6) break;
                // Both stored values are later resent by setRockerDirection for the slot it is not
                // changing.
                Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal = values[4];
                Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical = values[5];
                EventBus.getDefault().post(new BroadcastActionEvent("rocker_direction_return"));
                break;
            case 0x3F://云台温度状态告警命令
                if (values.length < 5) break;
                byte temperature = values[4];
                EventBus.getDefault().post(new BroadcastActionEvent("yunta_push_heat_alert", temperature));
                break;
            case 0x16://一键对齐返回处理
                if (values.length < 6) break;
                byte oneKeyAlign = values[5];
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_onekey_alignment", (int) oneKeyAlign));
                break;
            case 0x43://设置拍摄参数，移动延时
                parseYunTai_Mobile_Time_Delay(values);
                break;
            case 0x45://敏捷跟踪返回
                // Type 2 posts data bytes 5 and 6; type 1 posts whether byte 5 equals 1; other
                // types are ignored.
                if (values.length < 7) break;
                byte agileType = values[4];
                if (agileType == 2) {
                    EventBus.getDefault().post(new BroadcastActionEvent("yuntai_agile_tracking_return_data", values[5], values[6]));
                } else if (agileType == 1) {
                    EventBus.getDefault().post(new BroadcastActionEvent("yuntai_start_agile_tracking", values[5] == 1));
                }
                break;

            case 0x73:
                if (values.length < 8) break;
                int a = (values[4] << 8) | values[5];
                int b = (values[6] << 8) | values[7];

                break;

            case 0x61:
                parseYunTai_Firmware_Upgrade(values);
                break;

            case 0x62:
                parseYunTai_Firmware_Upgrade_Transport_Package(values);
                break;

            case 0x42:
                parseYunTai_Analog_Panoramic_Return(values);
                break;

            case 0x44:
                if (values.length < 5) break;
                // Only the value 2 posts an event; other values are dropped.
                byte isSuccess = values[4];
                if (isSuccess == 2) {//取消触发成功，可以完全调节所有模式
                    EventBus.getDefault().post(new BroadcastActionEvent("yuntai_trace_face_object_cancle"));
                }
                break;
            case 0x18://红外传感校准
                if (values.length < 5) break;
                EventBus.getDefault().post(new BroadcastActionEvent("yunta_infrared_sensor_calibration", values[4]));//0不足 1足够
                break;
            case 0x24:
                if (values.length < 5) break;
                EventBus.getDefault().post(new BroadcastActionEvent("recoder_key", values[4] == 1));
                break;
            case 0x32:
                parseYunTaiVersion(values);
                break;
        }
    }

    /**
     * 手柄返回的数据
     */
    private void parseBAValue(byte[] values) {
        // Heartbeat replies reset the no-response counter, key frames become key events, and a
        // reset frame with parameter 1 turns auto-reconnect off until initContext runs again.
        switch (values[3]) {
            case 0x31://心跳返回
                heartbeatNoResponseCount = 0;
                break;
            case 0x51://按键
                if (values.length < 6) break;
                String keyState = DataTransformUtils.byteArrayToHexStr(values[4]);
                // The key state is judged by the last character of the byte's hex text, tested in
                // the order 1, 2, 4, 8 with the first match used, and mapped to 0x11, 0x12, 0x14
                // or 0x18; byte 5 is the key number. No event is posted when none matches.
                if (keyState.endsWith("1")) {
                    Log.e(TAG, "" + (int) values[5]);
                    postKeyEvent(values[5], (byte) 0x11);
                } else if (keyState.endsWith("2")) {
                    postKeyEvent(values[5], (byte) 0x12);
                } else if (keyState.endsWith("4")) {
                    Log.e(TAG, "parseBAValue: 长按中=" + (int) values[5]);
                    postKeyEvent(values[5], (byte) 0x14);
                } else if (keyState.endsWith("8")) {
                    Log.e(TAG, "parseBAValue: 长按抬手 =" + (int) values[5]);
                    postKeyEvent(values[5], (byte) 0x18);
                }
                break;
            case 0x60://蓝牙复位
                Log.e(TAG, "parseBAValue: BLE_RESET =" + DataTransformUtils.byteArrayToHexStr(values));
                if (values.length > 4 && values[4] == 1) {
                    // With this off, the next reconnection tick ends the loop and
                    // tryReconnectionBt starts no new one.
                    needAutoConnect = false;
                }
                break;
        }
    }

    /**
     * 按键事件分发
     *
     * @param key      按键编号
     * @param keyState 按键状态
     */
    private void postKeyEvent(byte key, byte keyState) {
        // Only key numbers 1, 2, 7, 8, 9 and 10 map to events; others are dropped. The state byte
        // is passed on unchanged.
        switch (key) {
            case 1:
                EventBus.getDefault().post(new BroadcastActionEvent("key_on_off", keyState));
                break;
            case 2:
                EventBus.getDefault().post(new BroadcastActionEvent("key_shooting", keyState));
                break;
            case 7:
                EventBus.getDefault().post(new BroadcastActionEvent("key_function", keyState));
                break;
            case 8:
                EventBus.getDefault().post(new BroadcastActionEvent("key_zoom_top", keyState));
                break;
            case 9:
                EventBus.getDefault().post(new BroadcastActionEvent("key_zoom_bottom", keyState));
                break;
            case 10:
                EventBus.getDefault().post(new BroadcastActionEvent("key_trigger", keyState));
                break;
        }
    }


    /**
     * Clamps the mode byte into 0..5 before storing it, so 7 becomes 5 and -1 becomes 0. The flag
     * tells listeners whether this answers a query (0x31) or confirms a setting (0x21).
     */
    private void parseFollowModel(byte[] values, boolean isRequestResponse) {
        if (values.length < 5) return;
        byte followModel = values[4];
        if (followModel > 5) {
            followModel = 5;
        }
        if (followModel < 0) {
            followModel = 0;
        }
        Atom2Account.getInstance().userInfo.currentFollowingModel = followModel;
        EventBus.getDefault().post(new BroadcastActionEvent("yuntai_contextual_model", followModel, isRequestResponse));
    }

    /**
     * 云台固件升级返回
     */
    private void parseYunTai_Firmware_Upgrade(byte[] values) {
        // Six bytes are required even for the start and failure results, which read only byte 4.
        // The start event always carries true, since that case is only reached when byte 4 is 1;
        // the end event carries byte 5 as a signed count.
        if (values.length < 6) return;
        int val = values[4];
        switch (val) {
            case 0x01:

                EventBus.getDefault().post(new BroadcastActionEvent("firmware_upgrade_start", values[4] == 0x01));
                break;
            case 0x02:
                int numbSum = values[5];
                EventBus.getDefault().post(new BroadcastActionEvent("firmware_upgrade_end", numbSum));

                break;
            case 0x03:
                EventBus.getDefault().post(new BroadcastActionEvent("firmware_upgrade_failed"));
                break;
        }
    }

    /**
     * 固件升级数据包传输返回
     */
    private void parseYunTai_Firmware_Upgrade_Transport_Package(byte[] values) {
        if (values.length < 7) return;
        // The two address bytes are converted by DataTransformUtils.bytesToInt in whatever byte
        // order it uses; byte 6 is the result code, read signed.
        byte[] byteValues = new byte[2];
        byteValues[0] = values[4];
        byteValues[1] = values[5];
        int u16Addr = DataTransformUtils.bytesToInt(byteValues, 0);
        int result = values[6];
        EventBus.getDefault().post(new BroadcastActionEvent("firmware_upgrade_transport_package", u16Addr, result));
    }

    /**
     * 模拟全景返回处理
     */
    private void parseYunTai_Analog_Panoramic_Return(byte[] values) {
        // Sub-op in byte 4: start posts whether byte 5 is nonzero, end posts no data, turn posts
        // byte 5 as the index.
        if (values.length < 6) return;
        switch (values[4]) {
            case 0x01://运行模拟全景拍摄返回数据
                EventBus.getDefault().post(new BroadcastActionEvent("analog_panoramic_start_data", values[5] != 0));
                break;

            case 0x02://运行模拟全景返回数据
                EventBus.getDefault().post(new BroadcastActionEvent("analog_panoramic_end_data"));
                break;

            case 0x03://模拟全景后上下左右转返回数据
                int val = values[5];
                EventBus.getDefault().post(new BroadcastActionEvent("analog_panoramic_yuntai_turn_index_data", val));
                break;
        }
    }


    /**
     * Reads the ten bytes 4 through 13, skipping zero bytes anywhere in that range, and maps each
     * to a char through its unsigned value; bytes 0x31, 0x2E, 0x30 followed by zeros give "1.0".
     * The cached info object is reused and its state reset to 0.
     */
    private synchronized void parseYunTaiVersion(byte[] values) {
        if (values.length < 14) {
            return;
        }
        int c;
        StringBuilder stringBuilder = new StringBuilder();
        for (int startPosition = 4; startPosition < 14; startPosition++) {
            if ((c = values[startPosition]) != 0) {//不是空字符
                stringBuilder.append((char) (0xff & c));//字节强制转字符
            }
        }
        if (yuntaifirmWareVersionInfo == null)
            yuntaifirmWareVersionInfo = new Atom2FirmWareVersionInfo();
        yuntaifirmWareVersionInfo.state = 0;
        yuntaifirmWareVersionInfo.latestVersion = stringBuilder.toString();
        Log.e(TAG, "parseYunTaiVersion: latestVersion =" + yuntaifirmWareVersionInfo.latestVersion);

        EventBus.getDefault().post(new BroadcastActionEvent("yuntai_apply_firmware_version_return"));
    }

    /**
     * Sub-op in byte 4. Cancel (5) and finish (6) first send the same sub-op back to the device,
     * then post.
     */
    private void parseYunTai_Mobile_Time_Delay(byte[] r) {
        Log.d(TAG, "parseYunTai_Mobile_Time_Delay: ");
        if (r.length < 6) return;
        switch (r[4]) {
            case 0x01://开始运行延时拍照指令
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_track_delay_start", r[5] == 1));
                break;

            case 0x02://运行至拍照回到起始位置指指句
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_rotate_to_the_starting_position"));
                break;

            case 0x03://查询当前进度通知
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_check_the_progress"));
                break;
            case 0x04://取消拍照
                EventBus.getDefault().post(new BroadcastActionEvent("time_lapse_cancle_return"));
                break;
            case 0x05://云台收到取消
                yuntaiCancelTimeLapsePhoto();
                EventBus.getDefault().post(new BroadcastActionEvent("yuntai_time_lapse_cancle_return"));
                break;
            case 0x06://完成进度条，时间结束
                finishTimeLapse();
                EventBus.getDefault().post(new BroadcastActionEvent("time_lapse_finish_return"));
                break;
        }
    }

    /**
     * Sends AB 55 with a one-byte flag, 1 or 0.
     */
    public boolean sendMessageToBtNeedResponse(boolean withResponse) {
        byte[] comman = new byte[]{(byte) 0xAB, 0x55};
        byte[] bytes = new byte[1];
        if (withResponse) {
            bytes[0] = 1;
        } else {
            bytes[0] = 0;
        }
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 获取云台固件当前版本信息
     */
    public boolean requestYunTaiVersion() {
        // Request with no payload; the frame is A5 06 AC 32 E4 5A, where E4 is the low byte of 6 +
        // (-84) + 50 = -28.
        byte[] comman = new byte[]{(byte) 0xAC, 0x32};
        byte[] bytes = new byte[0];
        byte[] commandRoot = createMessage(comman, bytes);
        return sendMessage(commandRoot, characteristicWrite);
    }

    /**
     * The counter grows on every attempt, successful or not, and is reset only by a BA 0x31 reply
     * or a new connection. The event fires once at 6 and not again until a reset; with one beat
     * per second and no failed writes that is about six seconds without replies.
     */
    public boolean sendHeartbeat() {
        byte[] commandRoot = new byte[]{(byte) 0xAB, 0x31};
        byte[] message = createMessage(commandRoot, new byte[0]);
        boolean result = sendMessage(message, characteristicWrite);
        heartbeatNoResponseCount++;
        if (heartbeatNoResponseCount == 6) {//心跳
            EventBus.getDefault().post(new BroadcastActionEvent("heartbeat_no_response"));
        }
        return result;
    }

    /**
     * 查询当前电池电量
     */
    public boolean queryElectric() {
        // The CA 0x38 reply updates the battery fields and cancels the polling timer.
        byte[] commandRoot = new byte[]{(byte) 0xAC, (byte) 0x38};
        byte[] message = createMessage(commandRoot, new byte[0]);
        boolean result = sendMessage(message, characteristicWrite);
        return result;
    }

    /**
     * 获取当前上下左右角度跟随模式
     */
    public boolean requestYunTaiFollowingModel() {
        byte[] comman = new byte[]{(byte) 0xAC, 0x31};
        byte[] bytes = new byte[0];
        byte[] commandRoot = createMessage(comman, bytes);
        return sendMessage(commandRoot, characteristicWrite);
    }

    /**
     * The int is truncated to its low byte; the CA 0x21 reply is clamped into 0..5 and stored.
     */
    public boolean settingYuntaiFollowingModel(int model) {
        byte[] comman = new byte[]{(byte) 0xAC, 0x21};
        byte[] bytes = new byte[1];
        bytes[0] = (byte) model;
        byte[] commandRoot = createMessage(comman, bytes);
        return sendMessage(commandRoot, characteristicWrite);
    }

    public boolean setStaticFollowingModel(boolean clickConfirm) {
        //AC 25 00-松开按键取消静态跟随模式
        //AC 25 01-长按按键开启静态跟随模式
        byte[] comman = new byte[]{(byte) 0xAC, 0x25};
        byte param0;
        if (clickConfirm) {//按下设置静态跟随
            param0 = 1;
        } else {
            param0 = 0;
        }
        byte[] commandRoot = createMessage(comman, new byte[]{param0});
        return sendMessage(commandRoot, characteristicWrite);
    }

    /**
     * 滑动手机缩放值
     */
    public boolean setZoomValue(final float zoomValue) {
        // The payload is whatever DataTransformUtils.float2byte returns; the frame length is six
        // plus its size.
        byte[] zommValueBt = DataTransformUtils.float2byte(zoomValue);//浮点数转换成字节
        byte[] commandRoot = new byte[]{(byte) 0xAC, (byte) 0x73};
        byte[] message = createMessage(commandRoot, zommValueBt);
        boolean result = sendMessage(message, characteristicWrite);
        return result;
    }

    //一键校准零位
    public boolean requestYunTaiOneKeyALIGNMENT(int type) {
        byte[] comman = new byte[]{(byte) 0xAC, 0x16};
        byte[] bytes;
        // Only 0 sends 0; any other value sends 1.
        if (type == 0) {
            bytes = new byte[]{0};// 未校准
        } else {
            bytes = new byte[]{1};// 校准
        }

        byte[] commandRoot = createMessage(comman, bytes);
        return sendMessage(commandRoot, characteristicWrite);
    }

    /**
     * 延时拍照
     */
    public boolean sendTakePhotoPoint(int startAngle, int endAngle, int photoNumber, int tiemNumber) {
        Log.e(TAG, "sendTakePhotoPoint: startAngle =" + startAngle + ",endAngle =" + endAngle + ",sumPhoto =" + photoNumber + ",timeInterval =" + tiemNumber);
        byte[] comman = new byte[]{(byte) 0xAC, 0x43};
        // Payload layout: sub-op 1, then start angle, end angle and photo count in two bytes each,
        // then the interval in four bytes; 11 bytes in all, giving a 17-byte frame. Byte order
        // follows DataTransformUtils.
        byte[] bytes = new byte[11];
        bytes[0] = (byte) 0x01;
        byte[] startAngleBytes = DataTransformUtils.intTo2Byte(startAngle);
        bytes[1] = startAngleBytes[0];
        bytes[2] = startAngleBytes[1];
        byte[] endAngleBytes = DataTransformUtils.intTo2Byte(endAngle);
        bytes[3] = endAngleBytes[0];
        bytes[4] = endAngleBytes[1];
        byte[] sumPhotoBytes = DataTransformUtils.intTo2Byte(photoNumber);
        bytes[5] = sumPhotoBytes[0];
        bytes[6] = sumPhotoBytes[1];
        byte[] timeIntervalBytes = DataTransformUtils.intToBytes(tiemNumber, 4);
        bytes[7] = timeIntervalBytes[0];
        bytes[8] = timeIntervalBytes[1];
        bytes[9] = timeIntervalBytes[2];
        bytes[10] = timeIntervalBytes[3];
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 延时拍照-运行至拍照回到起始位置指令
     */
    public boolean yunTaiRotateOriginalState() {
        byte[] comman = new byte[]{(byte) 0xAC, 0x43};
        byte[] bytes = new byte[]{(byte) 0x02};
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 延时拍照-查询当前进度
     */
    public boolean yunTaiCheckProgress(int progress) {
        Log.e(TAG, "yunTaiCheckProgress: TimeLapseFragment progress =" + progress);
        byte[] comman = new byte[]{(byte) 0xAC, 0x43};
        // Sub-op 3 followed by the progress in two bytes.
        byte[] bytes = new byte[3];
        bytes[0] = (byte) 0x03;
        byte[] byteValues = DataTransformUtils.intTo2Byte(progress);
        bytes[1] = byteValues[0];
        bytes[2] = byteValues[1];
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 延时拍照-取消拍照
     */
    public boolean cancelTimeLapsePhoto() {
        byte[] comman = new byte[]{(byte) 0xAC, 0x43};
        byte[] bytes = new byte[]{(byte) 0x04};
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 延时拍照-云台收到取消
     */
    public boolean yuntaiCancelTimeLapsePhoto() {
        // Sent by parseYunTai_Mobile_Time_Delay when a 0x05 reply arrives, echoing sub-op 5 back
        // to the device.
        byte[] comman = new byte[]{(byte) 0xAC, 0x43};
        byte[] bytes = new byte[]{(byte) 0x05};
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 延时拍摄-完成进度条，时间结束
     */
    public boolean finishTimeLapse() {
        // Sent by parseYunTai_Mobile_Time_Delay when a 0x06 reply arrives, echoing sub-op 6 back
        // before the finish event.
        byte[] comman = new byte[]{(byte) 0xAC, 0x43};
        byte[] bytes = new byte[]{(byte) 0x06};
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 模拟全景起始拍摄图文
     *
     * @param startAngle 起始角度
     * @param endAngle   终止角度
     */
    public boolean analogPanoramicStart(int startAngle, int endAngle) {
        byte[] comman = new byte[]{(byte) 0xAC, 0x42};
        byte[] startAngleBytes = DataTransformUtils.intTo2Byte(startAngle);
        byte[] endAngleBytes = DataTransformUtils.intTo2Byte(endAngle);
        // Sub-op 1 followed by start and end angles in two bytes each, a 5-byte payload.
        byte[] bytes = new byte[]{0x01, startAngleBytes[0], startAngleBytes[1], endAngleBytes[0], endAngleBytes[1]};
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 模拟全景取消拍摄
     */
    public boolean analogPanoramicEnd() {
        byte[] comman = new byte[]{(byte) 0xAC, 0x42};
        byte[] bytes = new byte[]{(byte) 0x02};
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 模拟拍摄请求获模拟全景转到那一个索引
     */
    public boolean request_AnalogPanoram_TurnTOIndex(int index) {
        byte[] comman = new byte[]{(byte) 0xAC, 0x42};
        // The index is truncated to its low byte.
        byte[] bytes = new byte[]{(byte) 0x03, (byte) index};
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 触屏跟踪，发送触屏坐标
     */
    public boolean requestYunTaiTraceFaceOrObject(int x, int y) {
        // Payload is x then y, two bytes each from intTo2Byte, under AC 44; a CA 0x44 reply with
        // value 2 posts the cancel event.
        return sendMessage(createMessage(new byte[]{(byte) 0xAC, 0x44}, new byte[]{DataTransformUtils.intTo2Byte(x)[0], DataTransformUtils.intTo2Byte(x)[1], DataTransformUtils.intTo2Byte(y)[0], DataTransformUtils.intTo2Byte(y)[1]}), characteristicWrite);
    }

    /**
     * 开始固件升级
     */
    public boolean startFirmware_Upgrade() {//AC 61 01
        byte[] comman = new byte[]{(byte) 0xAC, 0x61};
        byte[] bytes = new byte[]{(byte) 0x01};
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /*AC 61 02-固件升级结束指令*/
    public boolean endFirmwareUpgrade() {//AC 61 02
        byte[] comman = new byte[]{(byte) 0xAC, 0x61};
        byte[] bytes = new byte[]{(byte) 0x02};
        byte[] message = createMessage(comman, bytes);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 固件升级功能的升级数据包传输
     */
    public boolean Firmware_Upgrade_Packet_Transmission(byte[] data) {
        // Wraps a packet, such as one built by sendFirmwareUpdateData, in an AC 62 frame without
        // changing it.
        byte[] comman = new byte[]{(byte) 0xAC, 0x62};
        byte[] message = createMessage(comman, data);
        return sendMessage(message, characteristicWrite);
    }

    /**
     * 云台升级固件功能
     *
     * @param i         当前升级数据包编号
     * @param byteArray 升级数据包内容
     */
    public boolean sendFirmwareUpdateData(int i, byte[] byteArray) {
        // Packet layout: two-byte packet number, one CRC byte over the data only, then the data. A
        // 32-byte chunk becomes 35 payload bytes and a 39-byte frame; since createMessage writes
        // the length as one byte, a frame of 256 bytes or more would wrap it.
        byte[] command = new byte[byteArray.length + 3];
        command[0] = DataTransformUtils.intTo2Byte(i)[0];
        command[1] = DataTransformUtils.intTo2Byte(i)[1];
        command[2] = createCRC(byteArray, byteArray.length);
        for (int i1 = 3; i1 < command.length; i1++) {
            command[i1] = byteArray[i1 - 3];
        }
        return Firmware_Upgrade_Packet_Transmission(command);
    }

    /**
     * Bitwise CRC over the first ulCount bytes: start at 0xFF, XOR in each byte, then shift eight
     * times, XORing 0x4D whenever the top bit was set. The shift happens in int and the cast keeps
     * the low eight bits; with ulCount 0 the result is 0xFF.
     */
    private byte createCRC(byte[] pMessage, int ulCount) {
        byte ucCRC = (byte) 0xff;
        int i = 0;
        //添加效验部分
        while (ulCount-- != 0) {
            ucCRC = (byte) (ucCRC ^ pMessage[i++]);
            for (int p = 8; p > 0; p--) {
                if ((ucCRC & 0x80) != 0)
                    ucCRC = (byte) ((ucCRC << 1) ^ 0x4D);
                else
                    ucCRC <<= 1;
            }
        }
        return ucCRC;
    }

    public boolean sendSettingParameterToAC(boolean bQryCurParam) {
        byte[] command; //没有信息数据
        // Always sends AC 37 with no payload.
        command = createMessage(new byte[]{(byte) 0xAC, 0x37}, new byte[]{});
        return sendMessage(command, characteristicWrite);
    }

    //查询摇杆移动速度  AC 3E 01
    public boolean requestrRockerSpeed() {
        // The reply arrives as CA 0x3E and updates rockerSpeedPosition.
        byte[] param = {1};
        byte[] command = createMessage(new byte[]{(byte) 0xAC, 0x3E}, param);
        return sendMessage(command, characteristicWrite);
    }

    //设置摇杆移动速度 AC 72
    public boolean setRockerSpeed(int pos) {
        byte[] param = {(byte) pos};
        byte[] command = createMessage(new byte[]{(byte) 0xAC, 0x72}, param);
        return sendMessage(command, characteristicWrite);
    }

    //查询摇杆转动方向  AC 3D 01
    public boolean requestrRockerDirection() {
        byte[] param = {1};
        byte[] command = createMessage(new byte[]{(byte) 0xAC, 0x3D}, param);
        return sendMessage(command, characteristicWrite);
    }

    //设置摇杆转动方向 AC 71
    public boolean setRockerDirection(boolean isX, boolean isForward) {
        // An X call sends the stored horizontal value first and the direction flag second; a Y
        // call sends the flag first and the stored vertical value second. With stored horizontal
        // 0, an X forward call sends 00 01. CA 0x71 replies refresh both stored values.
        byte[] param = {0, 0};
        if (isX) {//X轴方向移动
            if (isForward) {
                param = new byte[]{(byte) Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal, 0x01};//正转
            } else {
                param = new byte[]{(byte) Atom2Account.getInstance().userInfo.yuntaiParam.rocker_horizontal, 0x00};//否则反转
            }
        } else {//Y轴方向移动
            if (isForward) {
                param = new byte[]{0x01, (byte) Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical};//正转
            } else {
                param = new byte[]{0x00, (byte) Atom2Account.getInstance().userInfo.yuntaiParam.rocker_vertical};//否则反转
            }
        }
        byte[] command = createMessage(new byte[]{(byte) 0xAC, 0x71}, param);
        return sendMessage(command, characteristicWrite);
    }

    //AC 45 敏捷跟踪指令
    public boolean sendAgileTrackingOrder(boolean bQryCurParam) {//发送敏捷跟踪指令
        // Always sends AC 45 with no payload.
        byte[] command = createMessage(new byte[]{(byte) 0xAC, 0x45}, new byte[]{});
        return sendMessage(command, characteristicWrite);
    }

    public boolean infraredSensorCalibration() {//红外传感校准  AC 18 01
        byte[] command = createMessage(new byte[]{(byte) 0xAC, 0x18}, new byte[]{0x01});
        return sendMessage(command, characteristicWrite);
    }

    public boolean sendTestOrder(byte[] bQryCurParam) {
        // Prepends sub-op 0x01 to the given bytes and sends them under AC 81.
        byte[] param = new byte[bQryCurParam.length + 1];
        param[0] = 0x01;
        for (int i = 0; i < bQryCurParam.length; i++)
            param[1 + i] = bQryCurParam[i];
        byte[] command = createMessage(new byte[]{(byte) 0xAC, (byte) 0x81}, param);
        return sendMessage(command, characteristicWrite);
    }

    /**
     * 组包：包头 + 包长 + 指令 + 数据 + 校验和 + 包尾
     */
    public byte[] createMessage(byte[] commandRoot, byte[] bytes) {
        // Frame: A5, total length, command bytes, payload, checksum, 5A, so a two-byte command
        // gives a length of payload plus six. The checksum is the low byte of the length plus the
        // signed sum of command and payload, the same sum UartRxMsgCrc recomputes. AC 38 with no
        // payload gives 6 - 84 + 56 = -22, byte EA, so A5 06 AC 38 EA 5A.
        byte[] mergr = new byte[commandRoot.length + bytes.length];
        System.arraycopy(commandRoot, 0, mergr, 0, commandRoot.length);
        System.arraycopy(bytes, 0, mergr, commandRoot.length, bytes.length);
        int kint2 = 0;
        kint2 = kint2 + commandRoot.length + 4 + bytes.length;
        for (int i1 = 0; i1 < mergr.length; i1++) {
            kint2 = kint2 + mergr[i1];
        }
        kint2 = (byte) kint2;
        byte[] command = new byte[commandRoot.length + 4 + bytes.length];
        command[0] = PREFIX;
        command[1] = (byte) command.length;
        command[command.length - 2] = (byte) kint2;//校验
        command[command.length - 1] = STUFFIX;
        for (int u = 0; u < mergr.length; u++) {
            command[u + 2] = mergr[u];
        }
        return command;
    }

    synchronized private boolean sendMessage(final byte[] realData, BluetoothGattCharacteristic characteristic) {
        // Returns false without writing while there is no write characteristic or no GATT, for
        // example before service discovery or after a disconnect. Writes go out without response,
        // so true only means the stack accepted the write.
        if (characteristic == null || mBluetoothGatt == null) return false;
        characteristic.setValue(realData);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return writeCharacteristic(characteristic);
    }


    synchronized private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null)
            return false;
        boolean succeed;
        // A refused write is retried once at once before it counts as a failure.
        succeed = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!succeed) {
            succeed = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        if (succeed) {
            sendFaildCount = 0;
        } else {
            sendFaildCount++;
            // More than 50 failures in a row while connected force a rebuild: checkConnected may
            // replace mBluetoothDevice, every GATT is closed, and a direct connection (autoConnect
            // false) is opened. The caller still gets this write's failure.
            if (sendFaildCount > sendFaildMaxCount && isBluetoothConnect) {
                sendFaildCount = 0;
                checkConnected();
                for (BluetoothGatt g : mBluetoothGattList) {
                    if (g != null) {
                        g.disconnect();
                        g.close();
                    }
                }
                mBluetoothGattList.clear();
                mBluetoothGatt = null;

                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                mBluetoothGattList.add(mBluetoothGatt);
            }
        }
        return succeed;
    }

    /**
     * @param k 待校验的数据
     * @return 校验是否通过
     */
    private boolean UartRxMsgCrc(byte[] k) {
        // An A5 frame ending in 5A passes when its second-to-last byte equals the low byte of the
        // sum of bytes 1 through length-3; for A5 06 AC 38 EA 5A that is 6 - 84 + 56 = -22, byte
        // EA. A frame not starting with A5 whose fourth byte is 0x55 and that ends in 5A passes
        // with no checksum. An A5 frame with a wrong checksum fails even if its fourth byte is
        // 0x55, and frames of three bytes or fewer always fail.
        if (k == null) return false;
        boolean success = false;
        int msgSize = k.length;
        if (msgSize > 3 && k[0] == PREFIX && k[msgSize - 1] == STUFFIX) {
            int realCRC = 0;
            for (int i = 1; i <= msgSize - 3; i++) {
                realCRC = realCRC + k[i];
            }
            byte realCRCBt = (byte) realCRC;
            if (realCRCBt == k[msgSize - 2]) {//报文正确
                success = true;
            }
        } else if (msgSize > 3 && k[3] == (byte) 0x55 && k[msgSize - 1] == STUFFIX) {
            success = true;
        }
        return success;
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.mBluetoothDevice;
    }

    public Atom2FirmWareVersionInfo getLatestFirmWareVersionInfo() {
        return latestFirmWareVersionInfo;
    }

    /**
     * True only between a successful service discovery with both characteristics and the next
     * disconnect or disconnectBt.
     */
    public boolean isBtRealConnect() {
        return this.isBluetoothConnect;
    }


    /**
     * Setting true stops the heartbeat and battery timers at the next heartbeat tick; setting
     * false does not restart them.
     */
    public void setFirmaWareUpdating(boolean firmaWareUpdating) {
        isFirmaWareUpdating = firmaWareUpdating;
    }

    public void setLatestFirmWareVersionInfo(Atom2FirmWareVersionInfo latestFirmWareVersionInfo) {
        this.latestFirmWareVersionInfo = latestFirmWareVersionInfo;
    }

    public void setYuntaiBatteryLevel(int yuntaiBatteryLevel) {
        this.yuntaiBatteryLevel = yuntaiBatteryLevel;
    }

    public void setYuntaifirmWareVersionInfo(Atom2FirmWareVersionInfo yuntaifirmWareVersionInfo) {
        this.yuntaifirmWareVersionInfo = yuntaifirmWareVersionInfo;
    }

    public Atom2FirmWareVersionInfo getYuntaifirmWareVersionInfo() {
        return yuntaifirmWareVersionInfo;
    }
}
