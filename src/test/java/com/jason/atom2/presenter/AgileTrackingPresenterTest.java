package com.jason.atom2.presenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jason.atom2.communication.CommunicationTest;
import com.jason.host.GimbalHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * RxTimer-driven resend of a gimbal order: retried while the link refuses the write, stopped
 * once the order went through.
 */
@RunWith(RobolectricTestRunner.class)
public class AgileTrackingPresenterTest {

    private GimbalHost gimbal;

    @After
    public void tearDown() throws Exception {
        gimbal.release();
        CommunicationTest.resetCommunication();
    }

    private int agileOrders() {
        return gimbal.count(0xAC, 0x45);
    }

    @Test
    public void retriesStopAfterTheOrderIsTaken() throws Exception {
        gimbal = CommunicationTest.connectGimbal();
        gimbal.refuseWrites(true);

        new AgileTrackingPresenter().release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertEquals(0, agileOrders());

        // The gimbal side accepts writes again: the next retry gets through, then no more.
        gimbal.refuseWrites(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(1, agileOrders());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, agileOrders());
    }
}
