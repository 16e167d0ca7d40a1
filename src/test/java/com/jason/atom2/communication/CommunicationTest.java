/*
 * Tests the app's Communication singleton against a GimbalHost linked over Bluetooth. It checks
 * both the exact bytes Communication writes and how it turns gimbal replies into EventBus
 * BroadcastActionEvent posts and stored values. Each test clears the singleton by reflection,
 * subscribes this class to the default EventBus and connects; teardown undoes those steps in
 * reverse order, so no subscriber or link carries over to the next test. resetCommunication and
 * connectGimbal are public static so other test classes can reuse the same connected setup.
 * Replies are handled only when idle() drains the main looper, so checks on them follow an idle
 * call.
 */
package com.jason.atom2.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.host.GimbalHost;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Gimbal protocol: frames the app writes, replies it parses, through a
 * connected GATT link to the stand-in gimbal.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    /**
     * Every event posted while this class is registered, in arrival order; count and the reads of
     * the last element depend on that order.
     */
    private final List<BroadcastActionEvent> events = new ArrayList<>();
    private GimbalHost gimbal;

    @Subscribe
    public void onEvent(BroadcastActionEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        resetCommunication();
        // Registering before connecting lets the connect-state event reach events, where
        // connectsAndWritesFrames expects exactly one.
        EventBus.getDefault().register(this);
        gimbal = connectGimbal();
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        gimbal.release();
        resetCommunication();
    }

    /**
     * Drops the Communication singleton so each test starts unconnected.
     */
    public static void resetCommunication() throws Exception {
        // Sets the private static field mHelper to null by reflection; if the field is renamed in
        // Communication, getDeclaredField throws NoSuchFieldException and every test fails in
        // setup.
        Field f = Communication.class.getDeclaredField("mHelper");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * The app's own Communication connects to a bonded "SP:" stand-in gimbal.
     */
    public static GimbalHost connectGimbal() {
        Application app = RuntimeEnvironment.getApplication();
        // Both Bluetooth permissions are granted before connecting, so the link setup is not
        // refused for lack of them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Atom2Account.createAccount(app);
        GimbalHost gimbal = new GimbalHost(app).bonded();
        Communication communication = Communication.getInstance();
        communication.initContext(app);
        communication.setConnect(gimbal.device(), 3);
        // Connection work queued on the main looper runs here, so the gimbal is returned already
        // linked; connectsAndWritesFrames checks this through isBtRealConnect.
        idle();
        return gimbal;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] lastWritten() {
        List<byte[]> written = gimbal.written();
        // Throws IndexOutOfBoundsException if nothing has been written yet; it is only used right
        // after a send.
        return written.get(written.size() - 1);
    }

    private int count(String action) {
        int n = 0;
        // equals is called on the requested action, so an event whose action is null is simply not
        // counted.
        for (BroadcastActionEvent e : events) if (action.equals(e.getAction())) n++;
        return n;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        // Each int is cut to its low 8 bits, so 0xA5 (165) becomes the byte -91; this lets frames
        // be written as unsigned hex.
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void connectsAndWritesFrames() {
        Communication c = Communication.getInstance();
        assertTrue(c.isBtRealConnect());
        assertEquals(1, count("action_bleconnect_state_change"));
        assertTrue(c.sendHeartbeat());
        // Each send must both return true and leave this exact frame as the newest write, compared
        // byte for byte.
        assertArrayEquals(bytes(0xA5, 0x06, 0xAB, 0x31, 0xE2, 0x5A), lastWritten());
        assertTrue(c.settingYuntaiFollowingModel(2));
        assertArrayEquals(bytes(0xA5, 0x07, 0xAC, 0x21, 0x02, 0xD6, 0x5A), lastWritten());
    }

    @Test
    public void parsesGimbalReplies() {
        Communication c = Communication.getInstance();
        // Heartbeat replies reset the miss counter: the 6th unanswered beat is reported only later.
        for (int i = 0; i < 5; i++) c.sendHeartbeat();
        idle();
        gimbal.setSilent(true);
        for (int i = 0; i < 5; i++) c.sendHeartbeat();
        assertEquals(0, count("heartbeat_no_response"));
        c.sendHeartbeat();
        assertEquals(1, count("heartbeat_no_response"));

        // Battery 100 %, discharging.
        gimbal.setBattery(100, 0);
        idle();
        assertEquals(100, c.getYuntaiBatteryLevel());
        assertEquals(1, count("action_yuntai_battery_changed"));

        // Follow-mode answer to a query: mode 2 reaches the screens in anInt1.
        gimbal.send(0xCA, 0x31, 2);
        idle();
        // The follow-mode reply was the last thing delivered, so it must be the newest event.
        BroadcastActionEvent follow = events.get(events.size() - 1);
        assertEquals("yuntai_contextual_model", follow.getAction());
        assertEquals(2, follow.getAnInt1());
        assertTrue(follow.isaBoolean());
        // The mode is also stored in the account's user info, not only posted as an event.
        assertEquals(2, Atom2Account.getInstance().userInfo.currentFollowingModel);

        // A battery frame with a wrong checksum is ignored.
        int before = events.size();
        gimbal.sendRaw(bytes(0xA5, 0x08, 0xCA, 0x38, 0x32, 0x00, 0xFF, 0x5A));
        idle();
        assertEquals(100, c.getYuntaiBatteryLevel());
        // Comparing the total event count, not one action's count, proves the bad frame produced
        // no event of any kind.
        assertEquals(before, events.size());
    }
}
