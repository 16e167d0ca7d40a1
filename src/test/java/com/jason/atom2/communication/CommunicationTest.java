package com.jason.atom2.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.common.model.atom2.Atom2Account;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Gimbal protocol of gaps/C-ble.md §2: frames the app writes, replies it parses, through a
 * connected GATT link whose device side is played here.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    private final List<BroadcastActionEvent> events = new ArrayList<>();
    private final List<byte[]> written = new ArrayList<>();
    private static BluetoothGatt fakeGatt;
    private static BluetoothGattCharacteristic fakeNotify;
    private BluetoothGattCallback appCallback;

    @Subscribe
    public void onEvent(BroadcastActionEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        resetCommunication();
        EventBus.getDefault().register(this);
        appCallback = connectFakeGimbal(written);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        resetCommunication();
    }

    /**
     * Drops the Communication singleton so each test starts unconnected.
     */
    public static void resetCommunication() throws Exception {
        Field f = Communication.class.getDeclaredField("mHelper");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Plays the BLE stack and an "SP:" gimbal with the fff2 (notify) and fff1 (write)
     * characteristics; the app's own Communication connects to it. Every frame the app writes is
     * added to written. Returns the app's GATT callback.
     */
    public static BluetoothGattCallback connectFakeGimbal(final List<byte[]> written) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Atom2Account.createAccount(app);
        BluetoothManager bm = app.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bm.getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("SP:Gimbal");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);

        Communication communication = Communication.getInstance();
        communication.initContext(app);
        communication.setConnect(device, 3);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        final BluetoothGatt gatt = gatts.get(gatts.size() - 1);

        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifyChar = new BluetoothGattCharacteristic(UUID.fromString(Atom2Message.READ_CHARA_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(UUID.fromString(Atom2Message.WRITE_CHARA_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(writeChar);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyChar);
        final BluetoothGattCallback appCallback = shadowGatt.getGattCallback();
        // Stack side: forwards discovery to the app and records every frame written.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                written.add(ch.getValue().clone());
            }
        });
        fakeGatt = gatt;
        fakeNotify = notifyChar;
        // The link comes up the way the BLE stack reports it.
        appCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return appCallback;
    }

    public static BluetoothGatt fakeGatt() {
        return fakeGatt;
    }

    /**
     * One notification from the gimbal on fff2.
     */
    public static void notifyFrame(BluetoothGattCallback appCallback, int... frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) bytes[i] = (byte) frame[i];
        fakeNotify.setValue(bytes);
        appCallback.onCharacteristicChanged(fakeGatt, fakeNotify);
    }

    private void reply(int... frame) {
        notifyFrame(appCallback, frame);
    }

    private int count(String action) {
        int n = 0;
        for (BroadcastActionEvent e : events) if (action.equals(e.getAction())) n++;
        return n;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void connectsAndWritesFrames() {
        Communication c = Communication.getInstance();
        assertTrue(c.isBtRealConnect());
        assertEquals(1, count("action_bleconnect_state_change"));
        assertTrue(c.sendHeartbeat());
        assertArrayEquals(bytes(0xA5, 0x06, 0xAB, 0x31, 0xE2, 0x5A), written.get(written.size() - 1));
        assertTrue(c.settingYuntaiFollowingModel(2));
        assertArrayEquals(bytes(0xA5, 0x07, 0xAC, 0x21, 0x02, 0xD6, 0x5A), written.get(written.size() - 1));
    }

    @Test
    public void parsesGimbalReplies() {
        Communication c = Communication.getInstance();
        // Heartbeat reply resets the miss counter: the 6th unanswered beat is reported only later.
        for (int i = 0; i < 5; i++) c.sendHeartbeat();
        reply(0xA5, 0x06, 0xBA, 0x31, 0xF1, 0x5A);
        for (int i = 0; i < 5; i++) c.sendHeartbeat();
        assertEquals(0, count("heartbeat_no_response"));
        c.sendHeartbeat();
        assertEquals(1, count("heartbeat_no_response"));

        // Battery 100 %, discharging.
        reply(0xA5, 0x08, 0xCA, 0x38, 0x64, 0x00, 0x6E, 0x5A);
        assertEquals(100, c.getYuntaiBatteryLevel());
        assertEquals(1, count("action_yuntai_battery_changed"));

        // Follow-mode answer to a query: mode 2 reaches the screens in anInt1.
        reply(0xA5, 0x07, 0xCA, 0x31, 0x02, 0x04, 0x5A);
        BroadcastActionEvent follow = events.get(events.size() - 1);
        assertEquals("yuntai_contextual_model", follow.getAction());
        assertEquals(2, follow.getAnInt1());
        assertTrue(follow.isaBoolean());
        assertEquals(2, Atom2Account.getInstance().userInfo.currentFollowingModel);

        // A battery frame with a wrong checksum is ignored.
        int before = events.size();
        reply(0xA5, 0x08, 0xCA, 0x38, 0x32, 0x00, 0xFF, 0x5A);
        assertEquals(100, c.getYuntaiBatteryLevel());
        assertEquals(before, events.size());
    }
}
