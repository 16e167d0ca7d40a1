/*
 * Drives the app's camera screen through ActivityHost while a GimbalHost plays the gimbal end of
 * the link, and checks the frames the app writes to it, the dialogs it shows and the icons it
 * draws. Every test starts from the state setUp builds: all requested permissions granted,
 * communication reset, a fresh bonded gimbal and a new host. tearDown closes the host's
 * activities, releases that gimbal, resets communication again and clears the firmware query
 * property. connect() gives most tests the same path: open the screen from the launcher intent,
 * tap the BLE icon, pick list row 0, and see the link up with the camera screen back on top.
 * Frames are found by their third and fourth bytes through count(), lastWritten() and written().
 */
package com.jason.atom2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jason.atom2.R;
import com.jason.atom2.communication.CommunicationTest;
import com.jason.atom2.dialog.FirmWareUpdateDialog;
import com.jason.atom2.dialog.YuntaiHeatAlertDialog;
import com.jason.atom2.dialog.YuntaiPushStateHintDialog;
import com.jason.atom2.utils.UpdateVersionUtil;
import com.jason.host.ActivityHost;
import com.jason.host.FirmwareServer;
import com.jason.host.GimbalHost;
import com.jason.host.ShadowCaptureSessionHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

/** Jobs G1-G7: the camera screen with the stand-in gimbal, driven as the user and the gimbal would. */
@RunWith(RobolectricTestRunner.class)
public class GimbalJobsTest {
    private Application app;
    /**
     * Built fresh in setUp for each test; tearDown closes every activity it launched.
     */
    private ActivityHost host;
    /**
     * The bonded gimbal that row 0 of the list reaches in connect(); it records every frame the
     * app writes to it.
     */
    private GimbalHost gimbal;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the camera and Bluetooth checks pass
        // without a permission dialog.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Reset both here and in tearDown, so link state held by the communication layer cannot
        // carry from one test into the next in the same JVM.
        CommunicationTest.resetCommunication();
        // bonded() runs before any activity launches, so the gimbal already exists when the device
        // list is first built.
        gimbal = new GimbalHost(app).bonded();
        host = new ActivityHost(app, System.out);
    }

    @After
    public void tearDown() throws Exception {
        host.closeAll();
        gimbal.release();
        CommunicationTest.resetCommunication();
        // Only g7 sets this property; clearing it keeps the local server address from reaching
        // later tests.
        System.clearProperty(UpdateVersionUtil.PROPERTY_QUERY_ROM_VERSION);
    }

    private XiaomiAtom2Activity openCameraScreen() {
        // The same intent the launcher sends; runUntil allows up to 20000 ms of host time for the
        // camera activity to come up.
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        assertTrue(host.runUntil(XiaomiAtom2Activity.class, 20000));
        // 500 ms more lets the startup work the camera screen posts run before a test touches it.
        host.run(500);
        return (XiaomiAtom2Activity) host.topActivity();
    }

    private void tap(Activity activity, int id) {
        // performClick returns true only when a click listener handled the click, so a view with
        // no handler fails here rather than later; the 300 ms lets posted work run.
        assertTrue(activity.findViewById(id).performClick());
        host.run(300);
    }

    private void tapRow(ListView list, int position) {
        // The row view is made by the adapter itself, so the click does not depend on the list
        // having laid out its children; the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.run(300);
    }

    /** The BLE icon opens the gimbal list; the user taps the gimbal; the list closes once connected. */
    private XiaomiAtom2Activity connect() {
        XiaomiAtom2Activity camera = openCameraScreen();
        tap(camera, R.id.iv_top_control_layout_bluetooth);
        tapRow((ListView) host.topActivity().findViewById(R.id.activity_bluetooth_data_view), 0);
        host.run(1000);
        assertTrue(gimbal.isConnected());
        // The device list must have finished itself once connected, leaving this same camera
        // activity on top.
        assertSame(camera, host.topActivity());
        return camera;
    }

    private static int resId(View view) {
        // Reads the resource the view's background drawable was created from, which is how the
        // tests tell one battery or mode icon from another.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static Dialog latestDialog() {
        // Fails unless a dialog exists and is still showing, so a dismissed dialog can't pass as
        // the newest alert.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void g1_gimbalListConnectsAndReopensOnLinkLoss() {
        GimbalHost found = new GimbalHost(app, "00:11:22:33:AA:CC", "SP:Found").discoverable();
        GimbalHost headset = new GimbalHost(app, "00:11:22:33:AA:DD", "Headset").discoverable();
        XiaomiAtom2Activity camera = openCameraScreen();
        tap(camera, R.id.iv_top_control_layout_bluetooth);
        Activity list = host.topActivity();
        assertTrue(list instanceof Atom2bluetoothConnectDialogActivity);
        ListView rows = list.findViewById(R.id.activity_bluetooth_data_view);
        assertEquals(2, rows.getAdapter().getCount());

        tapRow(rows, 0);
        host.run(1000);
        assertTrue(gimbal.isConnected());
        assertSame(camera, host.topActivity());
        // reached() records each activity the host arrived at, so a count of 1 means the list
        // opened once.
        assertEquals(1, Collections.frequency(host.reached(), Atom2bluetoothConnectDialogActivity.class.getName()));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.iv_top_control_layout_bluetooth_electricity).getVisibility());

        // After the link drops, the list must open again by itself (a second entry in reached)
        // and, within 6000 ms, the app reconnects and returns to the camera screen.
        gimbal.dropLink(8);
        host.run(500);
        assertTrue(host.topActivity() instanceof Atom2bluetoothConnectDialogActivity);
        assertEquals(2, Collections.frequency(host.reached(), Atom2bluetoothConnectDialogActivity.class.getName()));
        host.run(6000);
        assertTrue(gimbal.isConnected());
        assertSame(camera, host.topActivity());
        // These two gimbals are made inside the test, so the test releases them; tearDown only
        // releases the one from setUp.
        found.release();
        headset.release();
    }

    @Test
    public void g2_heartbeatAndBatteries() {
        // Sent before connecting so the screen reads level 60 as it starts and shows the _50 phone
        // icon; the later level 90 broadcast must switch it to _80.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 60).putExtra("status", 3));
        XiaomiAtom2Activity camera = connect();
        View phone = camera.findViewById(R.id.iv_top_control_layout_electricity);
        assertEquals(R.mipmap.home_icon_electricity_phone_50, resId(phone));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("status", 3));
        host.run(100);
        assertEquals(R.mipmap.home_icon_electricity_phone_80, resId(phone));
        // Three seconds of host time must add at least three AB 31 frames to the gimbal's count.
        int beats = gimbal.count(0xAB, 0x31);
        host.run(3000);
        assertTrue(gimbal.count(0xAB, 0x31) >= beats + 3);
        View battery = camera.findViewById(R.id.iv_top_control_layout_bluetooth_electricity);
        assertEquals(R.mipmap.home_icon_electricity_yuntai_80, resId(battery));

        // A gimbal battery of 15 must turn the gimbal icon to the _20 empty icon and open the hint
        // dialog in its low battery state.
        gimbal.setBattery(15, 0);
        host.run(300);
        assertEquals(R.mipmap.home_icon_elec_none_yuntai_20, resId(battery));
        Dialog low = latestDialog();
        assertTrue(((YuntaiPushStateHintDialog) low).showLowBattery);
        low.dismiss();
        // After the user dismisses it, a drop to 10 must not raise a new dialog: the newest dialog
        // is still the dismissed one.
        gimbal.setBattery(10, 0);
        host.run(300);
        assertFalse(low.isShowing());
        assertSame(low, ShadowDialog.getLatestDialog());
    }

    @Test
    public void g3_followModeBothWays() {
        XiaomiAtom2Activity camera = connect();
        tap(camera, R.id.bottomFollowModelChange);
        RecyclerView modes = camera.findViewById(R.id.rv_top_control_layout_follow_mode);
        // The follow mode at adapter position 2 must be sent to the gimbal as mode 5; the other
        // way, a pushed mode 1 must change the bottom button to the full follow icon.
        modes.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.run(300);
        assertEquals(5, gimbal.getFollowMode());

        gimbal.pushFollowMode(1);
        host.run(300);
        assertEquals(R.mipmap.icon_fullfollow, resId(camera.findViewById(R.id.bottomFollowModelChange)));
    }

    /** Job G4: the settings panel's rocker speed row and direction switches reach the gimbal. */
    @Test
    public void g4_rockerSpeedAndDirection() {
        XiaomiAtom2Activity camera = connect();
        tap(camera, R.id.iv_top_control_layout_setting);
        tap(camera, R.id.tv_top_control_layout_setting_holder);
        // Each speed tap writes one AC 72 frame with the speed in byte 4, fast as 2 and middle as
        // 1, so the count grows by exactly two.
        int speeds = gimbal.count(0xAC, 0x72);
        tap(camera, R.id.tv_top_control_layout_setting_rocker_speed_fast);
        assertEquals(2, gimbal.lastWritten(0xAC, 0x72)[4]);
        tap(camera, R.id.tv_top_control_layout_setting_rocker_speed_middle);
        assertEquals(1, gimbal.lastWritten(0xAC, 0x72)[4]);
        assertEquals(speeds + 2, gimbal.count(0xAC, 0x72));

        // both switches send the pair (horizontal reversed, vertical reversed)
        CompoundButton horizontal = camera.findViewById(R.id.switch_top_control_layout_setting_horizontal_reverse);
        CompoundButton vertical = camera.findViewById(R.id.switch_top_control_layout_setting_vertical_reverse);
        // Expected bytes: the click flips the switch, so a switch that starts checked is expected
        // as 0 and one that starts unchecked as 1.
        int h = horizontal.isChecked() ? 0 : 1;
        int v = vertical.isChecked() ? 0 : 1;
        int turns = gimbal.count(0xAC, 0x71);
        horizontal.performClick();
        host.run(300);
        assertEquals(h, gimbal.lastWritten(0xAC, 0x71)[4]);
        vertical.performClick();
        host.run(300);
        byte[] direction = gimbal.lastWritten(0xAC, 0x71);
        // The frame from the vertical switch still carries the horizontal value in byte 4, so each
        // direction frame holds both flags.
        assertEquals(h, direction[4]);
        assertEquals(v, direction[5]);
        assertEquals(turns + 2, gimbal.count(0xAC, 0x71));
    }

    @Test
    public void g5_gimbalKeys() {
        XiaomiAtom2Activity camera = connect();
        // zoom-in key held and let go (the app repeats a step per looper turn while held)
        gimbal.pressKey(8, 1);
        gimbal.pressKey(8, 2);
        host.run(300);
        byte[] zoom = gimbal.lastWritten(0xAC, 0x73);
        assertTrue(ByteBuffer.wrap(zoom, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat() > 1.0f);

        // After key 7 and 1500 ms, the newest capture session must be on camera id 1.
        gimbal.pressKey(7, 2);
        host.run(1500);
        List<ShadowCaptureSessionHost> sessions = ShadowCaptureSessionHost.openSessions();
        assertEquals("1", sessions.get(sessions.size() - 1).getCameraId());

        gimbal.pressRecordKey(true);
        host.run(1000);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.rl_recorder_view).getVisibility());
    }

    @Test
    public void g6_gimbalAlertsAndHints() {
        XiaomiAtom2Activity camera = connect();
        // A heat alert from the gimbal must leave a YuntaiHeatAlertDialog showing.
        gimbal.pushHeatAlert(1);
        host.run(300);
        assertTrue(latestDialog() instanceof YuntaiHeatAlertDialog);

        // Alert 3 shows the state dialog with its protect view; alert 5 must then close that same
        // dialog.
        gimbal.pushAlert(3);
        host.run(300);
        YuntaiPushStateHintDialog state = (YuntaiPushStateHintDialog) latestDialog();
        assertTrue(state.showProtect);
        gimbal.pushAlert(5);
        host.run(300);
        assertFalse(state.isShowing());

        // Alert 1 must show the turn over text in the newest dialog's hint view.
        gimbal.pushAlert(1);
        host.run(300);
        assertEquals(camera.getString(R.string.yuntai_turn_over),
                ((TextView) latestDialog().findViewById(R.id.hint_connect)).getText().toString());
    }

    @Test
    public void g7_firmwareUpdateFromServer() throws Exception {
        byte[] rom = new byte[100];
        // Test firmware of 100 bytes, byte i being i * 7 cut to 8 bits; for example i = 40 gives
        // 280, stored as 24.
        for (int i = 0; i < rom.length; i++) rom[i] = (byte) (i * 7);
        try (FirmwareServer server = new FirmwareServer("100000201000", "V1.0.1", false, rom)) {
            // Points the app's firmware query at the local server; tearDown clears it again.
            System.setProperty(UpdateVersionUtil.PROPERTY_QUERY_ROM_VERSION, server.queryUrl());
            XiaomiAtom2Activity camera = connect();
            FirmWareUpdateDialog dialog = null;
            // Polls up to 40 times 100 ms of host time for the update dialog to appear.
            for (int i = 0; i < 40 && dialog == null; i++) {
                host.run(100);
                if (ShadowDialog.getLatestDialog() instanceof FirmWareUpdateDialog) {
                    dialog = (FirmWareUpdateDialog) ShadowDialog.getLatestDialog();
                }
            }
            assertNotNull(dialog);
            assertEquals("V1.0.0", ((TextView) camera.findViewById(R.id.settingVersionText)).getText().toString());
            assertTrue(dialog.findViewById(R.id.updateNowView).performClick());
            TextView result = dialog.findViewById(R.id.updateResultView);
            // Up to 100 rounds of 100 ms for the result view to appear after Update now.
            for (int i = 0; i < 100 && result.getVisibility() != View.VISIBLE; i++) {
                host.run(100);
            }
            assertEquals(camera.getString(R.string.update_succeed), result.getText().toString());
            // The image must be fetched exactly once.
            assertEquals(1, server.downloads());
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            int next = 1;
            // Rebuilds the image from AC 62 frames: bytes 4 and 5 hold a little-endian packet
            // number starting at 1, and only the next expected number is taken, so a resent packet
            // adds no bytes twice.
            for (byte[] f : gimbal.written()) {
                if ((f[2] & 0xFF) == 0xAC && f[3] == 0x62 && (f[4] & 0xFF) + ((f[5] & 0xFF) << 8) == next) {
                    // Data runs from byte 7 to two bytes before the end; a 20-byte frame gives 20
                    // - 9 = 11 bytes of firmware.
                    received.write(f, 7, f.length - 9);
                    next++;
                }
            }
            // The bytes sent to the gimbal must equal the served image byte for byte.
            assertArrayEquals(rom, received.toByteArray());
        }
    }
}
