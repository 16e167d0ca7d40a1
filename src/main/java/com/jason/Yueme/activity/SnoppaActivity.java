/*
 * Launch screen that checks runtime permissions, prepares the database, account and media storage,
 * and then forwards to XiaomiAtom2Activity once nothing is missing. initData registers a broadcast
 * receiver for Bluetooth and battery events, a content observer on the location settings and an
 * EventBus subscription, and onDestroy removes all three. Missing permissions lead through
 * chekcPermission, showPermissionsDialog and RxPermissions; on a grant the setup steps run and
 * gotoCameraActivity checks again. Location and Bluetooth changes go through gpsChangeState and
 * bleChangeState into Communication auto-connect calls, and ConnectBleDialog is dismissed whenever
 * a radio is turned off.
 */
package com.jason.Yueme.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jason.Yueme.R;
import com.jason.Yueme.dialog.ConnectBleDialog;
import com.jason.Yueme.dialog.ConnectBleFaildDialog;
import com.jason.Yueme.dialog.PermissionsDialog;
import com.jason.atom2.activity.WebViewAcitivity;
import com.jason.atom2.activity.XiaomiAtom2Activity;
import com.jason.atom2.communication.Communication;
import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.atom2.utils.CameraParametersUtils;
import com.jason.common.SnoppaApp;
import com.jason.common.base.BaseActivity;
import com.jason.common.control.PermissionsManager;
import com.jason.common.database.DataBaseCommon;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.jason.common.utils.BrandUtils;
import com.jason.common.utils.FileUtil;
import com.jason.common.utils.SaveMediaUtils;
import com.jason.common.view.dialog.TipsDialog;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @ClassName: SnoppaActivity
 * @Description: 启动app第一个界面，用做检查权限、RxPermissions能够很好的做到检查权限、请求权限、以及权限拒绝后的重新请求操作；
 */
public class SnoppaActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SnoppaActivitylog";

    /**
     * Requested in one batch through requestEachCombined, so the grant callback in
     * showPermissionsDialog receives a single combined result for all of these entries rather than
     * one result per permission.
     */
    private static final String[] permissionsGroup = new String[]{
            Manifest.permission.VIBRATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * The only message code handled by handler; mGpsMonitor posts it after a delay so that
     * gpsChangeState runs on the main thread.
     */
    private static final int msg_gps_change_state = 1;

    private TextView enter;
    private View detailsView,tutorialView;
    private View interwholeview;
    private ConnectBleDialog connectBleDialog;
    private PermissionsDialog permissionsDialog;
    private ConnectBleFaildDialog connectBleFaildDialog;

    private MyBroadcastReceiver myBroadcastReceiver;

    /**
     * Set to true after the setup steps run in initData, in onStart or in the grant callback;
     * onStart checks it so that returning to this screen does not repeat database and account
     * setup.
     */
    private boolean dataInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snoppa);

        // Must run before initData, because the setup steps there read SnoppaApp.getContext() and
        // call into Communication.
        SnoppaApp.setAppContext(getApplicationContext());
        SnoppaApp.setCurrentActivity(this);
        Communication.getInstance().initContext(getApplicationContext());

        initView();
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs whenever the activity comes back to the foreground, for example after
        // the system settings screen, so permissions granted there are picked up here without a
        // restart.
        String[] permission = chekcPermission();
        if (permission.length==0){
            FileUtil.getSnoppaFile();
            if (!dataInitialized) {
                DataBaseCommon.getInstance().initConfigDataBase(SnoppaApp.getContext());
                Atom2Account.createAccount(SnoppaApp.getContext());
                SaveMediaUtils.getSD(this);
                SaveMediaUtils.delectSDFile();
                checkTemporaryFile();
                dataInitialized = true;
            }
            // Posting waits until the root view has been laid out, because initScreenParamer reads
            // interwholeview.getHeight(), which is 0 before the first layout pass.
            interwholeview.post(new Runnable() {
                @Override
                public void run() {
                    gotoCameraActivity();

                }
            });

        }else {
            showPermissionsDialog(permission);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed(), which finishes the activity, so the database is
        // released and the link disconnected only on this exit path, not on every destroy.
        releaseData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy: adfafdaafdad" );
        // Undoes the three registrations made in initData; each one must pair with its call there.
        unregisterReceiver(myBroadcastReceiver);
        EventBus.getDefault().unregister(this);
        getContentResolver().unregisterContentObserver(mGpsMonitor);
    }

    private void releaseData() {
        DataBaseCommon.getInstance().release();
        Communication.getInstance().disconnectBt(3);
    }

    // 接收其他页面广播
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent event){
        // Events arrive on the main thread because of ThreadMode.MAIN, so the dialogs can be
        // changed here directly.
        String action = event.getAction();
        if (action == null){
            return;
        }
        switch (action){
            case "action_bleconnect_state_change":
                // The heartbeat starts on any successful connect, but the camera screen opens only
                // when the connect dialog was showing, so a connection made without the dialog
                // does not navigate away.
                if (event.isaBoolean()){
                    Communication.getInstance().startHeartbeat();
                    if (connectBleDialog != null && connectBleDialog.isShowing()) {
                        connectBleDialog.dismiss();
                        initScreenParamer();
                        Intent intent = new Intent(this, XiaomiAtom2Activity.class);
                        startActivity(intent);
                    }
                }
                break;
            case "action_ble_remove_bond_fail":
                // A new failure dialog is built only when none is showing, which stops a second
                // copy from stacking on top of the first.
                if (connectBleFaildDialog == null || !connectBleFaildDialog.isShowing()){
                    connectBleFaildDialog = new ConnectBleFaildDialog(this);
                }
                break;
        }
    }

    private void initView() {
        interwholeview = findViewById(R.id.interwholeview);
        enter = (TextView) findViewById(R.id.enter);
        detailsView = findViewById(R.id.detailsView);
        tutorialView = findViewById(R.id.tutorialView);
        enter.setOnClickListener(this);
        detailsView.setOnClickListener(this);
        tutorialView.setOnClickListener(this);
        // Long press skips the Bluetooth connection check that onClick does and opens the camera
        // screen as soon as permissions are present; returning true keeps the normal click from
        // firing as well.
        enter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String[] permission = chekcPermission();
                if (permission.length != 0){
                    showPermissionsDialog(permission);
                    return true;
                }
                initScreenParamer();
                startActivity(new Intent(SnoppaActivity.this, XiaomiAtom2Activity.class));
                return true;
            }
        });
    }

    /**
     * Checks permissions again because it is also called from the grant callback; finish() removes
     * this launch screen from the back stack after moving on.
     */
    private void gotoCameraActivity() {
        String[] permission = chekcPermission();
        if (permission.length==0){
            initScreenParamer();
            startActivity(new Intent(this, XiaomiAtom2Activity.class));
            finish();
        }else {
            showPermissionsDialog(permission);
        }

    }

    private void initData() {

        //蓝牙状态变化监听
        myBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state reaches the
        // receiver right after registration, not only when it next changes.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(myBroadcastReceiver, filter);

        //GPS状态变化监听
        getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                false, mGpsMonitor);

        // The subscription has to exist before other screens post BroadcastActionEvent; it is
        // removed again in onDestroy.
        EventBus.getDefault().register(this);

        // Database, account and storage setup run only when no permission is missing. When some
        // are missing, the grant callback in showPermissionsDialog or onStart runs the same steps later.
        String[] permission = chekcPermission();
        if (permission.length==0){
            DataBaseCommon.getInstance().initConfigDataBase(SnoppaApp.getContext());
            Atom2Account.createAccount(SnoppaApp.getContext());
            SaveMediaUtils.getSD(this);
            SaveMediaUtils.delectSDFile();

            //删除可复合缓存数据
            checkTemporaryFile();
            dataInitialized = true;
        }
    }

    private String[] chekcPermission() {
        // haveNoPermissions returns the permissions still missing, so a length of 0 means every
        // permission it checks is granted; each missing one is logged.
        String[] permission = PermissionsManager.haveNoPermissions(this);
        int len = permission.length;
        for (int i = 0; i < len; i++) {
            Log.e(TAG, "chekcPermission: permission ="+permission[i] );
        }
        return permission;
    }

    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity, which
     * is the main thread, and handleMessage runs there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_gps_change_state:
                    gpsChangeState();
                    break;
            }
        }

    };

    /**
     * Location on with Bluetooth on starts auto-connect with argument 3; location on with
     * Bluetooth off closes the connect dialog and asks to enable Bluetooth; location off only
     * closes the dialog.
     */
    private void gpsChangeState() {
        Log.e(TAG, "gpsChangeState: "+gpsIsOpen());
        if (gpsIsOpen()){
            if (Communication.getInstance().isBluetoothEnabled()) {
                Communication.getInstance().firstInAutoConnect(3);
            } else {
                if (connectBleDialog != null && connectBleDialog.isShowing()) {
                    connectBleDialog.dismiss();
                }
                openBLE();
            }
        }else {
            if (connectBleDialog != null && connectBleDialog.isShowing()) {
                connectBleDialog.dismiss();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.enter:
                String[] permission = chekcPermission();
                if (permission.length != 0){
                    showPermissionsDialog(permission);
                    return;
                }
                // An existing link goes straight to the camera screen; otherwise location is
                // checked before Bluetooth, so with both off the user is sent to location settings
                // first, and once location is on mGpsMonitor leads to gpsChangeState, which asks
                // for Bluetooth.
                if (Communication.getInstance().isBtRealConnect()){
                    initScreenParamer();
                    Intent intent = new Intent(this, XiaomiAtom2Activity.class);
                    startActivity(intent);
                }else {
                    if (gpsIsOpen() && Communication.getInstance().isBluetoothEnabled()){
                        // The dialog is created only when none is showing; MyBroadcastReceiver
                        // forwards scan results to it while it is visible.
                        if (connectBleDialog == null || !connectBleDialog.isShowing()) {
                            connectBleDialog = new ConnectBleDialog(this, new ConnectBleDialog.ConnectBleDialogLisener() {
                                @Override
                                public void connectTimeOut() {

                                }
                            });
                        }
                    }else if (!gpsIsOpen()){
                        openGPS();
                    }else {
                        openBLE();
                    }
                }
                break;
            case R.id.tutorialView:
                Intent intent = new Intent(this, WebViewAcitivity.class);
                intent.putExtra("weburl", "https://community.example/invite");
                startActivity(intent);
                break;
        }
    }

    /**
     * Counts as open when either the GPS or the network provider is enabled, so network-only
     * location returns true; requireNonNull throws if the location service is unavailable.
     */
    private boolean gpsIsOpen() {
        LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = Objects.requireNonNull(alm).isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = alm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Boolean mIsOpen = gps || network;
        Log.i(TAG, "gpsIsOpen: isOpen ="+mIsOpen);
        return mIsOpen;
    }

    private void openGPS() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The catch stops a device without a location settings screen from crashing this activity;
        // the user simply stays here.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openBLE() {
        // The outcome of this system request comes back as an ACTION_STATE_CHANGED broadcast,
        // which MyBroadcastReceiver passes to bleChangeState.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivity(intent);
    }

    //权限通用请求Dialog
    private void showPermissionsDialog(String[] permissions) {
        // onStart, onClick, the long press and the rationale branch can all call this, so the
        // early return keeps permission dialogs from stacking.
        if (permissionsDialog != null && permissionsDialog.isShowing()) {
            return;
        }
        permissionsDialog = new PermissionsDialog(this, permissions,new PermissionsDialog.PermissionDialogLisener() {
            @Override
            public void getPermission() {
                // requestEachCombined emits one Permission: granted only when every entry in
                // permissionsGroup is granted, and shouldShowRequestPermissionRationale when at
                // least one denied entry can still be asked; otherwise some entry was denied for
                // good and showErrDialog runs.
                new RxPermissions(SnoppaActivity.this)
                        .requestEachCombined(permissionsGroup)
                        .subscribe(new Consumer<Permission>() {

                            @Override
                            public void accept(Permission permission) throws Exception {
                                if (permission.granted) {
                                    Log.d(TAG, "getPermission: 用户已经同意该权限");
                                    // The grant branch runs the setup steps without checking
                                    // dataInitialized, then gotoCameraActivity checks once more
                                    // through PermissionsManager and shows this dialog again if it
                                    // still reports something missing.
                                    FileUtil.getSnoppaFile();
                                    DataBaseCommon.getInstance().initConfigDataBase(SnoppaApp.getContext());
                                    Atom2Account.createAccount(SnoppaApp.getContext());
                                    SaveMediaUtils.getSD(SnoppaActivity.this);
                                    SaveMediaUtils.delectSDFile();
                                    checkTemporaryFile();
                                    dataInitialized = true;
                                    gotoCameraActivity();
                                } else if (permission.shouldShowRequestPermissionRationale) {
                                    // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                                    showPermissionsDialog(chekcPermission());
                                    Log.d(TAG, "getPermission: 没有选中 不再询问");
                                } else {
                                    // 用户拒绝了该权限，并且选中『不再询问』
                                    showErrDialog();
                                    Log.d(TAG, "getPermission:  选中 不再询问 " + permission);
                                }

                            }
                        });
            }

            @Override
            public void cancle() {
                // Declining the permission dialog releases the database and Bluetooth link and
                // closes the app screen.
                releaseData();
                finish();
            }
        });
    }

    /**
     * @description 设定屏幕相关参数
     */
    private void initScreenParamer() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (wm.getDefaultDisplay() == null) {
            Log.e(TAG, "wm.getDefaultDisplay() == null");
            return;
        }

        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        int notchHeight = 0;
        int viewHeight = 0;
        // Below API 26 the full real screen size is stored, the notch is 0, and no view height is
        // recorded.
        if (Build.VERSION.SDK_INT < 26) {
            CameraParametersUtils.getIntance().setScreenSize(new CameraSize(screenWidth, screenHeight, null));
            CameraParametersUtils.getIntance().setNotchHeight(0);
            return;
        } else {
            viewHeight = interwholeview.getHeight();
            // When a larger camera view height is already stored, nothing is updated; for example,
            // a stored 2200 against a current 2100 leaves every value as it was.
            if (CameraParametersUtils.getIntance().getM2CameraViewHeight() > viewHeight) {
                return;
            }
            CameraParametersUtils.getIntance().setSnoppaViewHeight(viewHeight);

            // The notch is the real screen height minus the root view height, clamped at 0; for
            // example, 2340 minus 2250 gives 90, and a root view taller than the screen gives 0.
            notchHeight = screenHeight - viewHeight;
            notchHeight = notchHeight >= 0 ? notchHeight : 0;

            CameraSize cameraSideSize = new CameraSize(screenWidth, screenHeight, null);
            CameraParametersUtils.getIntance().setScreenSize(cameraSideSize);

            CameraParametersUtils.getIntance().setNotchHeight(notchHeight);

            // The display size comes from the root view's own width and height, not from the full
            // screen size stored just above.
            Atom2Account.getInstance().userInfo.camera2Parameters.setDisplaySize(
                    new CameraSize(interwholeview.getWidth(), interwholeview.getHeight(), null));
            Log.e(TAG, "initScreenParamer: viewHeight =" + viewHeight + ",screenWidth =" + screenWidth + ",screenHeight =" + screenHeight + ",NotchHeight =" + notchHeight);
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Defaults to ERROR when the extra is absent; the TURNING_ON and TURNING_OFF
                    // states fall through and are ignored.
                    int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    Log.d(TAG, "onReceive: ACTION_STATE_CHANGED bleState =" + bleState);
                    switch (bleState) {
                        case BluetoothAdapter.STATE_OFF:
                            bleChangeState(false);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            bleChangeState(true);
                            break;
                    }
                    break;
                case Intent.ACTION_BATTERY_CHANGED:
                    // The defaults are level 0 and status 1; the values are stored on
                    // Communication, and the EventBus event tells other screens to read them from
                    // there.
                    Communication.getInstance().phoneleve = intent.getIntExtra("level", 0);
                    Communication.getInstance().phonelevestatus = intent.getIntExtra("status", 1);
                    EventBus.getDefault().post(new BroadcastActionEvent("action_phone_battery_changed"));
                    break;
                case BluetoothDevice.ACTION_FOUND:
                    // Scan results are passed on only while the connect dialog is visible;
                    // otherwise they are dropped.
                    if (connectBleDialog != null && connectBleDialog.isShowing()) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        connectBleDialog.foundDevice(device);
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    if (connectBleDialog != null && connectBleDialog.isShowing()) {
                        connectBleDialog.discoveryFinished();
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    // Only a device becoming unbonded (BOND_NONE) is handled; other bond
                    // transitions are ignored.
                    if (bondState == BluetoothDevice.BOND_NONE) {
                        BluetoothDevice bleDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        BluetoothDevice connectedDevice = Communication.getInstance().getBluetoothDevice();

                        // 只有两个设备都已知且名称不同时才不需要重置
                        boolean needReset = true;
                        // Example: current device "A" and unbonded device "B" gives false, the
                        // same name on both gives true, a null device on either side gives true,
                        // and a current device with a null name gives false.
                        if (bleDevice != null && connectedDevice != null){
                            if ((connectedDevice.getName() == null) || !connectedDevice.getName().equals(bleDevice.getName())) {
                                needReset = false;
                            }
                        }

                        Log.e(TAG, "onReceive: needReset ="+needReset);
                        if (needReset) {
                            // A reset turns off auto-connect and, if the connect dialog is
                            // showing, cancels its bonding.
                            Communication.getInstance().needAutoConnect = false;
                            if (connectBleDialog != null && connectBleDialog.isShowing()) {
                                connectBleDialog.cancelBond();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shown when a permission was denied with "never ask again"; the first button opens this app's
     * system permission settings, and the second releases resources and closes the activity.
     */
    public void showErrDialog() {
        TipsDialog.Builder dialog = TipsDialog.Builder.createBuilder(this, null, false);
        dialog.setTipsRes(getString(R.string.permission_err), getString(R.string.permission_set), getString(R.string.sp_cancel));
        dialog.setTipsDialogListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
                Log.d(TAG, "onClick: "+BrandUtils.getSystemInfo().getOs());
                // On the OS string sys_miui a vendor permission editor is tried first through
                // openXiaomiSetting; every other system goes to the standard app details page.
                if (TextUtils.equals(BrandUtils.getSystemInfo().getOs(),"sys_miui")) {
                        openXiaomiSetting();
                } else {
                    Intent intent = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK opens the settings page in its own task, separate
                    // from this activity's back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissDialog();
                releaseData();
                finish();
            }
        });
        dialog.createDialog();
    }
    public void openXiaomiSetting(){
        Intent appIntent;
        try {
            Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            localIntent.putExtra("extra_pkgname", getPackageName());
            PackageManager manager = getPackageManager();
            // Checks that some activity resolves the vendor action; if none does, throwing
            // ActivityNotFoundException by hand sends control to the same catch that handles a
            // failed startActivity, which falls back to the standard app details page.
            List<ResolveInfo> infos = manager.queryIntentActivities(localIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (infos.size() > 0) {
                startActivity(localIntent);
            } else {
                throw new ActivityNotFoundException();
            }
        } catch (ActivityNotFoundException e) {
            appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(appIntent);
        }
    }

    /**
     * 启动app时，删除复合视频或图像的缓存文件。
     */
    private void checkTemporaryFile() {
        //删除复合缓存数据
        String filePath = SaveMediaUtils.getSnoppaInternalPath() + "Delay/";
        // Empties the Delay/ folder under the internal media path; it is called only after
        // permissions are present, since it touches storage.
        File file = new File(filePath);
        Log.d(TAG, "checkTemporaryFile: 111111");
        FileUtil.deleteAllFiles(file);
    }

    /**
     * Built with a null Handler, so onChange can run on a binder thread; removing the pending
     * message and re-posting it with a 300 ms delay merges bursts of setting changes into one
     * gpsChangeState call on the main thread, for example three changes within 300 ms give one
     * call.
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handler.removeMessages(msg_gps_change_state);
            handler.sendEmptyMessageDelayed(msg_gps_change_state, 300);
        }
    };

    /**
     * Bluetooth on with location on starts auto-connect with argument 2, and without location it
     * closes the dialog and opens location settings; Bluetooth off closes the dialog and stops
     * reconnection and the heartbeat started in broadcastAction.
     */
    private void bleChangeState(boolean state) {
        if (state) {
            if (gpsIsOpen()) {
                Communication.getInstance().firstInAutoConnect(2);
            } else {
                if (connectBleDialog != null && connectBleDialog.isShowing()) {
                    connectBleDialog.dismiss();
                }
                openGPS();
            }
        } else {
            if (connectBleDialog != null && connectBleDialog.isShowing()) {
                connectBleDialog.dismiss();
            }
            Communication.getInstance().cancelReconnectionBt();
            Communication.getInstance().stopHeartbeat();
        }
    }
}
