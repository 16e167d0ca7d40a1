/*
 * Drives the home screen under Robolectric. Each test first sets the system state (permissions,
 * location, Bluetooth, a simulated gimbal), then builds or launches the screen and taps its
 * controls. It moves time forward by idling the main looper, then checks dialogs, started intents
 * and the singletons. Directly built screens are kept in a list. tearDown destroys those still
 * alive, releases the gimbal, host, database and Communication, and unregisters from EventBus, so
 * no singleton state carries into the next test.
 */
package com.jason.Yueme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jason.Yueme.R;
import com.jason.Yueme.dialog.ConnectBleDialog;
import com.jason.Yueme.dialog.ConnectBleFaildDialog;
import com.jason.Yueme.dialog.PermissionsDialog;
import com.jason.atom2.activity.WebViewAcitivity;
import com.jason.atom2.activity.XiaomiAtom2Activity;
import com.jason.atom2.communication.Communication;
import com.jason.atom2.communication.CommunicationTest;
import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.common.database.DataBaseCommon;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2UserInfo;
import com.jason.common.view.dialog.TipsDialog;
import com.jason.host.ActivityHost;
import com.jason.host.GimbalHost;
import com.jason.host.PermissionPromptHost;
import com.jason.host.PromoServer;
import com.jason.host.ShadowCaptureSessionHost;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs H2, H3, H5-H10 of the home screen, with the stand-in gimbal. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Permissions, system services and the queue of started intents are all reached through this
     * application's shadow.
     */
    private Application app;
    /**
     * Only tests that simulate a gimbal set this; tearDown releases it only when it is set.
     */
    private GimbalHost gimbal;
    /**
     * Only tests that start through the launcher intent set this.
     */
    private ActivityHost host;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Holds the actions of posted BroadcastActionEvents, but only while this test object is
     * registered on the default EventBus, which h9 alone does.
     */
    private final List<String> events = new ArrayList<>();

    @Subscribe
    public void onEvent(BroadcastActionEvent event) {
        events.add(event.getAction());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resets the Communication singleton so each test starts without a connection or timers
        // left from another test.
        CommunicationTest.resetCommunication();
    }

    @After
    public void tearDown() throws Exception {
        if (gimbal != null) gimbal.release();
        if (host != null) host.closeAll();
        for (ActivityController<?> c : screens) {
            // Only controllers whose activity is not yet destroyed are driven through pause, stop
            // and destroy.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // Releasing the database means the next test must open it again, which lets h3 check
        // getmLiteOrm after its setup.
        DataBaseCommon.getInstance().release();
        CommunicationTest.resetCommunication();
    }

    /**
     * Grants every permission the manifest requests, so the home screen does not ask through its
     * permission dialog.
     */
    private void grantAll() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    private void location(boolean on) {
        // Only the GPS provider is switched.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due in that
        // time; posted and delayed work in the app runs only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends Activity> T keep(ActivityController<T> c) {
        screens.add(c);
        return c.get();
    }

    /**
     * The home screen before its first layout pass: with every permission granted it goes on to the
     * camera screen by itself right after that pass (H4), so its own controls are used before it.
     */
    private SnoppaActivity home() {
        // Unlike setup(), visible() is not called, so the window gets no layout pass here.
        return keep(Robolectric.buildActivity(SnoppaActivity.class).create().start().resume());
    }

    private String nextStarted() {
        // Each call takes one intent off the queue. It returns the class name for an explicit
        // intent, the action for an implicit one such as a settings screen, and null when nothing
        // was started.
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null) return null;
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    /** Job H2: the promo page calls atom.EnterDevice() on the splash: the home screen comes at once. */
    @Test
    public void h2_promoPageEnterDeviceGoesHome() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        host = new ActivityHost(app, System.out);
        host.launch(launcher);
        // The first launch runs through to the home screen, so the second launch below starts from
        // a state where the first run is already done.
        assertTrue(host.runUntil(SnoppaActivity.class, 20000));
        host.closeAll();

        Activity welcome = host.launch(launcher);
        // The splash's WebView has a JavaScript interface registered as "atom"; it is taken from
        // the shadow and called by reflection, as the page's script would call it.
        Object atom = shadowOf((WebView) welcome.findViewById(R.id.webview)).getJavascriptInterface("atom");
        Method enterDevice = atom.getClass().getMethod("EnterDevice");
        // setAccessible lets the reflective call through even when the interface class is not
        // public.
        enterDevice.setAccessible(true);
        enterDevice.invoke(atom);
        // without the page the splash stays 1 s
        assertTrue(host.runUntil(SnoppaActivity.class, 200));
    }

    /** Job H2: the promo page calls atom.open(url): the browser opens; back from it, the home screen comes. */
    @Test
    public void h2_promoPageOpenGoesOnAfterBrowser() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        host = new ActivityHost(app, System.out);
        host.launch(launcher);
        assertTrue(host.runUntil(SnoppaActivity.class, 20000));
        host.closeAll();

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Gives the active network the validated capability; with it the splash loads the page
        // that is checked below.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        try (PromoServer promo = new PromoServer()) {
            // Points the splash at the local server's page; the finally block clears the property
            // so other tests are not sent there.
            System.setProperty(PromoServer.PROPERTY, promo.pageUrl());
            Activity welcome = host.launch(launcher);
            WebView page = welcome.findViewById(R.id.webview);
            // Polls in 50 ms steps, at most 200 times (10 s of looper time), until the WebView
            // records a load.
            for (int i = 0; i < 200 && shadowOf(page).getLastLoadedUrl() == null; i++) {
                host.run(50);
            }
            String url = shadowOf(page).getLastLoadedUrl();
            // Only the prefix is compared, so text added after the page URL still passes.
            assertTrue(url, url.startsWith(promo.pageUrl()));
            // the web view (host) has loaded the page; the page's link calls the bridge
            shadowOf(page).getWebViewClient().onPageFinished(page, url);
            Object atom = shadowOf(page).getJavascriptInterface("atom");
            Method open = atom.getClass().getMethod("open", String.class);
            open.setAccessible(true);
            open.invoke(atom, "https://shop.example/gimbal");
            // Peeking leaves the intent in the queue, unlike nextStarted.
            Intent browser = shadowOf(app).peekNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://shop.example/gimbal", browser.getDataString());
            // 10 s pass while the browser is in front, and the home screen must not appear on its
            // own during that time.
            host.run(10000);
            assertFalse(host.reached().contains(SnoppaActivity.class.getName()));
            // Driving the top controller through restart, start and resume plays the return from
            // the browser.
            host.top().pause().stop().restart().start().resume();
            assertTrue(host.runUntil(SnoppaActivity.class, 500));
        } finally {
            System.clearProperty(PromoServer.PROPERTY);
        }
    }

    /** Job H3: Agree, the system grants: storage, database and account set up, then the camera screen. */
    @Test
    public void h3_grantOpensCameraScreen() {
        // setup() includes the layout pass, and because no permission has been granted the
        // PermissionsDialog appears.
        SnoppaActivity home = keep(Robolectric.buildActivity(SnoppaActivity.class).setup());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionsDialog);
        // camera, microphone, storage, plus the first-time network row
        assertEquals(4, ((GridView) dialog.findViewById(R.id.gridview)).getAdapter().getCount());
        idle(200);
        dialog.findViewById(R.id.agree).performClick();
        // The system permission request exists only after the click's posted work has run, which
        // is why answering it comes after this idle.
        idle(1000);
        assertFalse(dialog.isShowing());
        assertTrue(PermissionPromptHost.answer(home, PermissionPromptHost.GRANT));
        idle(100);

        assertEquals(XiaomiAtom2Activity.class.getName(), nextStarted());
        assertTrue(home.isFinishing());
        // An open database and filled camera2Parameters show that the setup after the grant ran.
        assertNotNull(DataBaseCommon.getInstance().getmLiteOrm());
        assertNotNull(Atom2Account.getInstance().userInfo.camera2Parameters);
    }

    /** Job H3: denied, the dialog comes again; denied for good, TipsDialog leads to the app's settings; Exit closes. */
    @Test
    public void h3_denyAsksAgain_denyForGoodShowsTips() {
        ActivityController<SnoppaActivity> controller = Robolectric.buildActivity(SnoppaActivity.class).setup();
        SnoppaActivity home = keep(controller);
        Dialog first = ShadowDialog.getLatestDialog();
        idle(200);
        first.findViewById(R.id.agree).performClick();
        idle(1000);
        assertTrue(PermissionPromptHost.answer(home, PermissionPromptHost.DENY));
        idle(300);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof PermissionsDialog);
        // A denial shows a new dialog instance, not the first one shown again.
        assertNotSame(first, again);
        assertTrue(again.isShowing());

        again.findViewById(R.id.agree).performClick();
        idle(1000);
        assertTrue(PermissionPromptHost.answer(home, PermissionPromptHost.DENY_FOR_GOOD));
        idle(300);
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof TipsDialog);
        assertEquals(app.getString(R.string.permission_err),
                ((TextView) tips.findViewById(R.id.alter_tips_dialog_message_text)).getText().toString());
        tips.findViewById(R.id.alter_tips_dialog_continue_text).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted());
        // Home stays alive, so the return from the settings below lands on it again.
        assertFalse(home.isFinishing());

        // back from the settings, still denied: the dialog again, and Exit closes the app
        controller.pause().stop().restart().start().resume();
        idle(200);
        Dialog last = ShadowDialog.getLatestDialog();
        assertTrue(last instanceof PermissionsDialog);
        assertNotSame(again, last);
        last.findViewById(R.id.exit).performClick();
        assertTrue(home.isFinishing());
    }

    /** Job H3: granted in the system settings instead: back home, the setup runs and the camera screen opens. */
    @Test
    public void h3_grantedInSettings_setsUpOnReturn() throws Exception {
        ActivityController<SnoppaActivity> controller = Robolectric.buildActivity(SnoppaActivity.class).setup();
        keep(controller);
        idle(200);
        // Permissions are granted without answering the dialog, as if granted in the system
        // settings; the lifecycle calls then play the return from there.
        grantAll();
        controller.pause().stop().restart().start().resume();
        idle(300);
        assertEquals(XiaomiAtom2Activity.class.getName(), nextStarted());
        assertNotNull(DataBaseCommon.getInstance().getmLiteOrm());
    }

    /** Job H5: "enter" lists the discovered "SP:" gimbal; tapping it connects and the camera screen opens. */
    @Test
    public void h5_tappedGimbalConnects_andCameraScreenOpens() throws Exception {
        grantAll();
        location(true);
        // The gimbal is made discoverable and location is switched on before home() is called, so
        // the screen's checks already see them.
        gimbal = new GimbalHost(app).discoverable();
        SnoppaActivity home = home();
        home.findViewById(R.id.enter).performClick();
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConnectBleDialog);
        ListView list = dialog.findViewById(R.id.mListView);
        assertEquals(1, list.getAdapter().getCount());
        // A tap on row 0 is simulated with the view that the adapter builds for that row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle(500);

        assertTrue(gimbal.isConnected());
        assertTrue(Communication.getInstance().isBtRealConnect());
        assertFalse(dialog.isShowing());
        assertEquals(XiaomiAtom2Activity.class.getName(), nextStarted());
        // Unlike the permission path in H3, home does not finish when it opens the camera screen.
        assertFalse(home.isFinishing());
    }

    /** Job H5: a gimbal switched on after the scan ended is listed once the list is pulled down. */
    @Test
    public void h5_pullToRefreshScansAgain() throws Exception {
        grantAll();
        location(true);
        gimbal = new GimbalHost(app).discoverable();
        home().findViewById(R.id.enter).performClick();
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.mListView);
        assertEquals(1, list.getAdapter().getCount());
        // Ending the scan means the device made discoverable next cannot be found by it, so the
        // count stays at 1 after the idle.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // This second gimbal gets its own address and an "SP:" name. It is released at the end
        // because tearDown releases only the gimbal field.
        GimbalHost later = new GimbalHost(app, "00:11:22:33:AA:CC", "SP:Later").discoverable();
        idle(1000);
        assertEquals(1, list.getAdapter().getCount());
        // the user pulls the list down: the layout shows its spinner and calls its listener
        SwipeRefreshLayout refresh = dialog.findViewById(R.id.refreshlayout);
        refresh.setRefreshing(true);
        // setRefreshing(true) only shows the spinner; the pull's listener sits in the private
        // field mListener, so it is read by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle(1000);
        assertEquals(2, list.getAdapter().getCount());
        // The spinner stops once the new scan has finished.
        assertFalse(refresh.isRefreshing());
        later.release();
    }

    /** Job H5: with location off "enter" opens the location settings; with Bluetooth off it asks to enable it. */
    @Test
    public void h5_locationOrBluetoothOff_asksToSwitchOn() throws Exception {
        grantAll();
        gimbal = new GimbalHost(app).discoverable();
        location(false);
        SnoppaActivity home = home();
        home.findViewById(R.id.enter).performClick();
        // With location off, "enter" stops at the location settings, even though the gimbal is
        // discoverable.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted());

        location(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        home.findViewById(R.id.enter).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted());
        // With Bluetooth off, no device list is opened.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConnectBleDialog);
    }

    /** Job H6: the gimbal ends the link and its bond cannot be removed: the failure notice; close closes it. */
    @Test
    public void h6_bondRemovalFailureShowsNotice() throws Exception {
        grantAll();
        location(true);
        gimbal = new GimbalHost(app).bonded();
        home();
        gimbal.phoneBluetooth(true);
        // 6 s after Bluetooth comes on leaves time for the bonded gimbal to be connected without a
        // tap.
        idle(6000);
        assertTrue(gimbal.isConnected());

        gimbal.dropLink(19);
        // The notice must appear within 100 ms of the gimbal ending the link.
        idle(100);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof ConnectBleFaildDialog);
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.exit).performClick();
        assertFalse(notice.isShowing());
    }

    /** Job H7: a long press on "enter" opens the camera screen without a gimbal; home stays. */
    @Test
    public void h7_longPressOpensCameraScreen_homeStays() throws Exception {
        grantAll();
        SnoppaActivity home = home();
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(home.findViewById(R.id.enter).performLongClick());
        assertEquals(XiaomiAtom2Activity.class.getName(), nextStarted());
        assertFalse(home.isFinishing());
        assertFalse(Communication.getInstance().isBtRealConnect());
    }

    /** Job H8: the tutorial opens the web page screen with the tutorial URL. */
    @Test
    public void h8_tutorialOpensWebPage() throws Exception {
        grantAll();
        home().findViewById(R.id.tutorialView).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewAcitivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://community.example/invite", intent.getStringExtra("weburl"));
    }

    /** Job H9: Bluetooth on connects the saved gimbal; phone battery; Bluetooth off stops the heartbeat; location on asks for Bluetooth. */
    @Test
    public void h9_systemStateWhileHomeLives() throws Exception {
        grantAll();
        location(true);
        gimbal = new GimbalHost(app).bonded();
        // Registered before home() so that events posted during startup are recorded too.
        EventBus.getDefault().register(this);
        home();
        gimbal.phoneBluetooth(true);
        idle(6000);
        assertTrue(Communication.getInstance().isBtRealConnect());
        idle(2000);
        // Two or more counted frames in the 2 s after connecting show that the sending repeats.
        assertTrue(gimbal.count(0xAB, 0x31) >= 2);

        // Status 2 is BatteryManager.BATTERY_STATUS_CHARGING; the app is expected to copy the
        // level 42 into Communication.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("status", 2));
        idle(10);
        assertEquals(42, Communication.getInstance().getPhoneleve());
        assertTrue(events.contains("action_phone_battery_changed"));

        gimbal.phoneBluetooth(false);
        idle(100);
        // The private heartbeatTimer is read by reflection; null means the repeated sending has
        // stopped.
        assertNull(field(Communication.getInstance(), "heartbeatTimer"));

        location(false);
        // Switching location off and on again produces a provider change. Bluetooth is still off
        // from above, so the screen asks to enable it.
        location(true);
        idle(400);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStarted());
    }

    /**
     * Job H10: settings changed on the camera screen (grid lines, white balance) are back after the app
     * is restarted; the preview uses the white balance again.
     */
    @Test
    public void h10_settingComesBackAfterRestart() throws Exception {
        grantAll();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        host = new ActivityHost(app, System.out);
        host.launch(launcher);
        assertTrue(host.runUntil(XiaomiAtom2Activity.class, 20000));
        host.topActivity().findViewById(R.id.iv_top_control_layout_setting).performClick();
        host.run(500);
        Switch grid = host.topActivity().findViewById(R.id.switch_top_control_layout_setting_gridding);
        // The state before the tap is kept so the check after the restart can expect its opposite.
        boolean before = grid.isChecked();
        grid.performClick();
        host.topActivity().findViewById(R.id.ll_top_control_layout_setting_white_balance).performClick();
        host.run(300);
        RecyclerView balances = host.topActivity().findViewById(R.id.rv_top_control_layout_setting_white_balance);
        // Taps the row at adapter position 2; the preview request checked at the end must then
        // hold CLOUDY_DAYLIGHT.
        assertTrue(balances.findViewHolderForAdapterPosition(2).itemView.performClick());
        host.run(300);
        // Kept so the test can show that the restarted app built a new userInfo instead of reusing
        // this one.
        Atom2UserInfo used = Atom2Account.getInstance().userInfo;
        host.closeAll();
        // the app's process ends with it
        DataBaseCommon.getInstance().release();

        host.launch(launcher);
        assertTrue(host.runUntil(XiaomiAtom2Activity.class, 20000));
        // A different object proves the settings were read back from storage and not from memory.
        assertNotSame(used, Atom2Account.getInstance().userInfo);
        grid = host.topActivity().findViewById(R.id.switch_top_control_layout_setting_gridding);
        assertEquals(!before, grid.isChecked());
        host.run(1000);
        // The last open session is the current preview, so its repeating request shows the white
        // balance in use.
        List<ShadowCaptureSessionHost> sessions = ShadowCaptureSessionHost.openSessions();
        assertEquals(Integer.valueOf(CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT),
                sessions.get(sessions.size() - 1).getRepeatingRequest().get(CaptureRequest.CONTROL_AWB_MODE));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, so the
        // field must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
