package com.jason.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the BLE gimbal (an "SP:" device) and the phone's Bluetooth stack around it, on
 * Robolectric's Bluetooth shadows. It can be bonded and/or discoverable (ACTION_FOUND is broadcast
 * while the phone's adapter is discovering), accepts the app's GATT connection with a service
 * holding the notify (fff2) and write (fff1) characteristics, records every frame the app writes and
 * answers them as the gimbal does: always asynchronously on the main looper, one
 * frame per notification, never answering the app's own acknowledgements. A test acts as the gimbal
 * through push*, pressKey, setBattery and dropLink.
 */
public class GimbalHost {
    public static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static final long DISCOVERY_POLL_MS = 200;

    private final Context context;
    private final BluetoothManager manager;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyChar;
    private boolean linkUp;
    private boolean silent;
    private boolean discoverable;
    private boolean announced;

    // the gimbal's own state
    private int batteryLevel = 80;
    private int batteryStatus = 0;
    private String version = "V1.0.0";
    private int followMode = 0;
    private int rockerSpeed = 1;
    private int rockerHorizontal = 1;
    private int rockerVertical = 0;

    /** A gimbal with the given address and name (e.g. "SP:Gimbal"); the phone's Bluetooth is switched on. */
    public GimbalHost(Context context, String address, String name) {
        this.context = context.getApplicationContext();
        manager = this.context.getSystemService(BluetoothManager.class);
        adapter = manager.getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public GimbalHost(Context context) {
        this(context, "00:11:22:33:AA:BB", "SP:Gimbal");
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Pairs the gimbal with the phone: it is in the bonded list. */
    public GimbalHost bonded() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return this;
    }

    /** The gimbal advertises: each discovery the phone starts finds it (ACTION_FOUND). */
    public GimbalHost discoverable() {
        if (!discoverable) {
            discoverable = true;
            main.post(discoveryWatch);
        }
        return this;
    }

    private final Runnable discoveryWatch = new Runnable() {
        @Override
        public void run() {
            if (!discoverable) {
                return;
            }
            if (adapter.isEnabled() && adapter.isDiscovering()) {
                if (!announced) {
                    announced = true;
                    context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
                }
            } else {
                announced = false;
            }
            main.postDelayed(this, DISCOVERY_POLL_MS);
        }
    };

    /** Switches the phone's Bluetooth on or off as the user would (state broadcast included). */
    public void phoneBluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        if (!on && linkUp) {
            dropLink(BluetoothGatt.GATT_SUCCESS);
        }
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /** True while the app holds an open GATT link to the gimbal. */
    public boolean isConnected() {
        return linkUp && gatt != null && !shadowOf(gatt).isClosed();
    }

    /** Every frame the app has written, in order. */
    public List<byte[]> written() {
        synchronized (written) {
            return new ArrayList<>(written);
        }
    }

    /** Number of frames written with the given command bytes (e.g. 0xAB, 0x31 for the heartbeat). */
    public int count(int c0, int c1) {
        int n = 0;
        for (byte[] f : written()) {
            if (f.length > 3 && (f[2] & 0xFF) == c0 && (f[3] & 0xFF) == c1) n++;
        }
        return n;
    }

    /** The last frame written with the given command bytes, or null. */
    public byte[] lastWritten(int c0, int c1) {
        List<byte[]> all = written();
        for (int i = all.size() - 1; i >= 0; i--) {
            byte[] f = all.get(i);
            if (f.length > 3 && (f[2] & 0xFF) == c0 && (f[3] & 0xFF) == c1) return f;
        }
        return null;
    }

    /** While silent the gimbal answers nothing (e.g. to let the heartbeat go unanswered). */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The link refuses (or takes again) the app's writes, as a busy radio does. */
    public void refuseWrites(boolean refuse) {
        if (gatt != null) {
            shadowOf(gatt).setWriteCharacteristicResult(refuse ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
        }
    }

    public int getFollowMode() {
        return followMode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    // ---- the gimbal acting on its own -------------------------------------------------------

    /** The battery changed: the gimbal reports it (CA 38 level status; status 0 discharging, 1 charging, 2 full). */
    public void setBattery(int level, int status) {
        batteryLevel = level;
        batteryStatus = status;
        send(0xCA, 0x38, level, status);
    }

    /** The user changed the follow mode on the gimbal (CA 21 mode). */
    public void pushFollowMode(int mode) {
        followMode = mode;
        send(0xCA, 0x21, mode);
    }

    /** A key on the gimbal (BA 51 state key): key 2 shooting, 7 function, 8/9 zoom, 10 trigger; state 1/2/4/8. */
    public void pressKey(int key, int state) {
        send(0xBA, 0x51, state, key);
    }

    /** The record key (CA 24 01, or 00 for its cancel form). */
    public void pressRecordKey(boolean press) {
        send(0xCA, 0x24, press ? 1 : 0);
    }

    /** A status push (CA 3A n): 1 turned over, 2 low battery, 3 protect, 4 zero lost, 5 working, 6 not started, 7 no panorama, 8/9 switch failed. */
    public void pushAlert(int n) {
        send(0xCA, 0x3A, n);
    }

    /** Heat alert (CA 3F t). */
    public void pushHeatAlert(int t) {
        send(0xCA, 0x3F, t);
    }

    /** The phone was taken off the gimbal (CA 91). */
    public void pushPhoneRemoved() {
        send(0xCA, 0x91);
    }

    /** The link drops as the BLE stack reports it (status 8 = timeout, 19 = the gimbal ended it). */
    public void dropLink(final int status) {
        final BluetoothGatt g = gatt;
        final BluetoothGattCallback cb = appCallback;
        linkUp = false;
        if (g == null || cb == null) {
            return;
        }
        main.post(() -> cb.onConnectionStateChange(g, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Sends one notification frame C0 C1 data... (length and checksum filled in). */
    public void send(int c0, int c1, int... data) {
        sendRaw(frame(c0, c1, data));
    }

    /** Sends the bytes as one notification, as they are. */
    public void sendRaw(final byte[] frame) {
        main.post(() -> {
            BluetoothGatt g = gatt;
            if (!isConnected() || appCallback == null) {
                return;
            }
            notifyChar.setValue(frame);
            appCallback.onCharacteristicChanged(g, notifyChar);
        });
    }

    /** A5 LEN C0 C1 data CHK 5A, with LEN = data + 6 and CHK = (LEN + C0 + C1 + data) & 0xFF. */
    public static byte[] frame(int c0, int c1, int... data) {
        byte[] f = new byte[data.length + 6];
        f[0] = (byte) 0xA5;
        f[1] = (byte) f.length;
        f[2] = (byte) c0;
        f[3] = (byte) c1;
        int sum = f.length + c0 + c1;
        for (int i = 0; i < data.length; i++) {
            f[4 + i] = (byte) data[i];
            sum += data[i];
        }
        f[f.length - 2] = (byte) sum;
        f[f.length - 1] = 0x5A;
        return f;
    }

    /** Stops advertising; a test calls it in @After. */
    public void release() {
        discoverable = false;
        main.removeCallbacks(discoveryWatch);
    }

    // ---- the BLE stack -----------------------------------------------------------------------

    /** The app called connectGatt: the stack gives it the gimbal's services and reports the link. */
    private void accept(final BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Stack(app));
        if (!adapter.isEnabled()) {
            return;
        }
        gatt = newGatt;
        appCallback = app;
        notifyChar = notify;
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        // reported later, as the stack does: connectGatt has returned by then
        main.post(() -> {
            if (gatt != newGatt || shadowOf(newGatt).isClosed()) {
                return;
            }
            linkUp = true;
            app.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** Passes the stack's callbacks to the app; the writes go to the gimbal. */
    private class Stack extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Stack(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(g, ch);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue();
            if (value == null) {
                return;
            }
            byte[] f = value.clone();
            written.add(f);
            app.onCharacteristicWrite(g, ch, status);
            if (g == gatt && linkUp && !silent) {
                answer(f);
            }
        }
    }

    /** The gimbal's answers. */
    private void answer(byte[] f) {
        if (f.length < 6 || (f[0] & 0xFF) != 0xA5) {
            return;
        }
        int c0 = f[2] & 0xFF;
        int c1 = f[3] & 0xFF;
        int d0 = f.length > 6 ? f[4] & 0xFF : -1;
        int d1 = f.length > 7 ? f[5] & 0xFF : -1;
        if (c0 == 0xAB) {
            if (c1 == 0x31) send(0xBA, 0x31);
            return;
        }
        if (c0 != 0xAC) {
            return;
        }
        switch (c1) {
            case 0x32:
                int[] v = new int[10];
                for (int i = 0; i < v.length && i < version.length(); i++) v[i] = version.charAt(i);
                send(0xCA, 0x32, v);
                break;
            case 0x38:
                send(0xCA, 0x38, batteryLevel, batteryStatus);
                break;
            case 0x31:
                send(0xCA, 0x31, followMode);
                break;
            case 0x21:
                followMode = d0;
                send(0xCA, 0x21, followMode);
                break;
            case 0x3E:
                send(0xCA, 0x3E, rockerSpeed);
                break;
            case 0x72:
                rockerSpeed = d0;
                send(0xCA, 0x72, rockerSpeed);
                break;
            case 0x3D:
                send(0xCA, 0x3D, rockerHorizontal, rockerVertical);
                break;
            case 0x71:
                rockerHorizontal = d0;
                rockerVertical = d1;
                send(0xCA, 0x71, rockerHorizontal, rockerVertical);
                break;
            case 0x16:
                send(0xCA, 0x16, d0, 1);
                break;
            case 0x18:
                send(0xCA, 0x18, 1);
                break;
            case 0x45:
                send(0xCA, 0x45, 1, 1, 0);
                break;
            case 0x61:
                send(0xCA, 0x61, d0, 1);
                break;
            case 0x62:
                send(0xCA, 0x62, d0, d1, 1);
                break;
            case 0x42:
                if (d0 == 1) {
                    send(0xCA, 0x42, 1, 1);
                    send(0xCA, 0x42, 3, 1);
                } else if (d0 == 3) {
                    send(0xCA, 0x42, 3, d1 + 1);
                } else if (d0 == 2) {
                    send(0xCA, 0x42, 2, 0);
                }
                break;
            case 0x43:
                // 02/03/05/06 are the app's acknowledgements: not answered
                if (d0 == 1) {
                    send(0xCA, 0x43, 1, 1);
                } else if (d0 == 4) {
                    send(0xCA, 0x43, 4, 0);
                }
                break;
            default:
                // AB 55, AC 25/73/37/44/81: no answer
                break;
        }
    }
}
