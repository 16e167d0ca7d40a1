package com.jason.atom2.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.jason.atom2.communication.CommunicationTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * RxTimer-driven resend of a gimbal order: retried while the link refuses the write, stopped
 * once the order went through.
 */
@RunWith(RobolectricTestRunner.class)
public class AgileTrackingPresenterTest {

    private final List<byte[]> written = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        CommunicationTest.resetCommunication();
    }

    private int agileOrders() {
        int n = 0;
        for (byte[] f : written) if (f.length > 3 && f[2] == (byte) 0xAC && f[3] == 0x45) n++;
        return n;
    }

    @Test
    public void retriesStopAfterTheOrderIsTaken() throws Exception {
        CommunicationTest.connectFakeGimbal(written);
        BluetoothGatt gatt = CommunicationTest.fakeGatt();
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);

        new AgileTrackingPresenter().release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(0, agileOrders());

        // The gimbal side accepts writes again: the next retry gets through, then no more.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(1, agileOrders());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, agileOrders());
    }
}
