/*
 * Checks a server for the latest app release and walks the user from that result to a download
 * page, plus a separate firmware prompt and a status-bar helper. checkVersion posts a signed
 * request through OkHttpUtils and hands a VersionInfo to the UpdateListener. A caller can pass
 * that VersionInfo to showDialog, whose buttons either open the download straight away or go
 * through showWifiDialog first. Both paths end in openUrlOnBrowser, which tries the Google Play
 * listing and falls back to a browser chooser on the download URL. showFirmwareKyUpdateDialog
 * keeps at most one firmware prompt in the static dialog field. On confirm it notifies the static
 * OnUpdateKyDialogListener and sends an "open_updatekyActivity" broadcast.
 */
package com.jason.common.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jason.common.R;
import com.jason.common.model.app.VersionInfo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新工具类
 */

public class UpdateVersionUtil {

    private static String TAG = UpdateVersionUtil.class.getSimpleName();
    public static UpdateListener updateListener = null;
    /**
     * Single-instance slot used only by showFirmwareKyUpdateDialog; while it holds a dialog still
     * attached to a window, further calls are ignored. showDialog and showWifiDialog declare their own local dialog and never
     * touch this field.
     */
    public static Dialog dialog = null;


    /**
     * Start Check Version
     *
     * @param context
     * @param listener
     */
    public static void checkVersion(Context context, UpdateListener listener) {
        // The listener gets TIMEOUT on any IO failure and YES for any non-empty JSON object. No
        // comparison with the installed version is made here, so the caller decides whether an
        // update is needed. An empty object produces no callback at all; an unparsable body is
        // reported as TIMEOUT.
        Map<String, String> params = new HashMap<>();
        // The same product id constant identifies this app to the version endpoint on every call.
        params.put("product_id", UrlUtils.APP_PRODUCT_ID);
        Map<String, String> head = new HashMap<>();
        // The signature hashes the fixed key followed by this timestamp, and auth-timestamp
        // carries the same value, so both headers must come from this single mTimeStamp read.
        String mTimeStamp = AppUtils.getTimeStamp();
        String mAuthSignature = AppUtils.getMD5Str("AUTH_KEY_PLACEHOLDER" + mTimeStamp);
        head.put("auth-deviceid", "DEVICE_ID_PLACEHOLDER");
        head.put("auth-timestamp", mTimeStamp);
        head.put("auth-signature", mAuthSignature);
        // listener must be non-null, because the failure path, the success path and the
        // parse-error path all call it without a check.
        OkHttpUtils.post(params, UrlUtils.CHECK_LATEST_APP_VERSION, head, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onUpdateReturned(UpdateStatus.TIMEOUT, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An OkHttp response body can be read only once, so the whole body is taken as one
                // string here and reused for logging and parsing.
                String res = response.body().string();
                Logger.i(TAG, "checkVersion=" + res);
                try {
                    JSONObject obj = new JSONObject(res);
                    if (obj.length() < 1) {
                        Log.w(TAG, "app update info is empty");
                        return;
                    }
                    // Each field is copied only when its key is present, so absent keys leave the
                    // matching VersionInfo setter uncalled. The version is kept as a String:
                    // {"app_version":"2.1.0"} gives versionCode "2.1.0", with no numeric parsing.
                    VersionInfo info = new VersionInfo();
                    if (obj.has("app_name")) {
                        info.setVersionName(obj.getString("app_name"));
                    }
                    if (obj.has("app_version")) {
                        info.setVersionCode(obj.getString("app_version"));
                    }
                    if (obj.has("release_description")) {
                        info.setVersionDesc(obj.getString("release_description"));
                    }
                    if (obj.has("app_size")) {
                        info.setVersionSize(obj.getString("app_size"));
                    }
                    if (obj.has("app_url")) {
                        info.setDownloadUrl(obj.getString("app_url"));
                    }
                    listener.onUpdateReturned(UpdateStatus.YES, info);
                } catch (JSONException e) {
                    // Parse errors are logged and reported to the listener as TIMEOUT.
                    e.printStackTrace();
                    listener.onUpdateReturned(UpdateStatus.TIMEOUT, null);
                }
            }
        });
    }

    /**
     * Show Dialog
     *
     * @param context
     * @param info
     * @param required
     */
    public static void showDialog(Context context, VersionInfo info, boolean required) {
        // This local final dialog is the one the click listeners below close; it is separate from
        // the static field.
        final Dialog dialog = new Dialog(context, R.style.NoDialogTitle);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        View view = LayoutInflater.from(context).inflate(R.layout.app_update_dialog,
                null);
        // The views are looked up in the inflated view, so every id below must exist in
        // app_update_dialog.
        dialog.setContentView(view);

        TextView btnUpdateOK = (TextView) view.findViewById(R.id.btn_update_id_ok);
        TextView btnUpdateCancel = (TextView) view
                .findViewById(R.id.btn_update_id_cancel);
        TextView tvUpdateTip = (TextView) view.findViewById(R.id.tv_update_tip);
        TextView tvUpdateTitle = (TextView) view.findViewById(R.id.tv_update_title);
        TextView mForcedUpdate = (TextView) view.findViewById(R.id.tv_forced_updates);
        LinearLayout llLayout = (LinearLayout) view.findViewById(R.id.ll_choose_update_mode_container);


        tvUpdateTip.setText(info.getVersionDesc());
        // The title is the localized label, a full-width colon, then the raw versionCode string.
        // With versionCode "2.1.0" it reads "<label>：2.1.0".
        tvUpdateTitle.setText(context.getString(R.string.sp_latest_version) + "：" + info.getVersionCode());

        // In required mode the forced-update view replaces the choice container. The dialog is
        // also made non-cancelable, so the back key and outside taps no longer close it.
        if (required) {
            mForcedUpdate.setVisibility(View.VISIBLE);
            llLayout.setVisibility(View.GONE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            mForcedUpdate.setVisibility(View.GONE);
            llLayout.setVisibility(View.VISIBLE);
        }

        // The dialog is dismissed first, then the network type picks the path: 2 opens
        // showWifiDialog, 1 opens the download directly, and any other value just closes the
        // prompt.
        mForcedUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v.getId() == R.id.tv_forced_updates) {
                    int netType = NetworkUtil.checkedNetWorkType(context);
                    if (netType == 2) {
                        showWifiDialog(context, info);
                    } else if (netType == 1) {
                        openUrlOnBrowser(context, info.getDownloadUrl());
                    }
                }

            }
        });

        // Uses the same routing as the forced-update view, so a change to one branch usually
        // belongs in both.
        btnUpdateOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v.getId() == R.id.btn_update_id_ok) {
                    int netType = NetworkUtil.checkedNetWorkType(context);

                    if (netType == 2) {
                        showWifiDialog(context, info);
                    } else if (netType == 1) {
                        openUrlOnBrowser(context, info.getDownloadUrl());
                    }
                }

            }
        });
        // Cancel only closes the dialog; no listener is told that the update was declined.
        btnUpdateCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.d(TAG, "btnCancel.setOnClickListener");
                dialog.dismiss();

            }
        });
    }

    /**
     * Non-Wifi Enviorment show Alter Dialog
     *
     * @param context
     * @param info
     */
    public static void showWifiDialog(Context context, VersionInfo info) {
        // Unlike showDialog, this confirmation is always cancelable with the back key, which
        // simply drops the download.
        final Dialog dialog = new Dialog(context, R.style.NoDialogTitle);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        View view = LayoutInflater.from(context).inflate(R.layout.alter_wifi_dialog,
                null);
        dialog.setContentView(view);

        TextView btnUpdateOK = (TextView) view.findViewById(R.id.continue_ok);
        TextView btnUpdateCancel = (TextView) view.findViewById(R.id.cancel_continue);


        // Continue skips the network-type check and always goes to openUrlOnBrowser.
        btnUpdateOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                openUrlOnBrowser(context, info.getDownloadUrl());
            }
        });
        btnUpdateCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.d(TAG, "btnCancel.setOnClickListener");
                dialog.dismiss();

            }
        });
    }

    /**
     * Check GooglePlay is Installed
     *
     * @param context
     * @return
     */
    public static boolean isGooglePlayInstalled(Context context) {
        // A null context is treated as "not installed" rather than throwing.
        if (context == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        boolean appInstalled = false;
        try {
            // When the store package is absent, getPackageInfo throws NameNotFoundException, which
            // the catch below turns into false.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    "com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) packageInfo.applicationInfo
                    .loadLabel(packageManager);
            String className = packageInfo.applicationInfo.className;
            // Three conditions must all hold: the package's application class name matches
            // exactly, a label is present, and that label is not "Market". A package that matches
            // but is labelled "Market" returns false.
            if (className != null
                    && className
                    .equals("com.google.android.finsky.application.classic.ClassicProdApplication")
                    && (label != null && !label.equals("Market"))) {
                appInstalled = true;
            } else {
                appInstalled = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Wake Up GooglePlay Store
     *
     * @param context
     * @return
     */
    public static boolean rateNow(Context context) {
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + context.getApplicationContext().getPackageName()));

            //only use Google Play make Action
            rateIntent.setPackage("com.android.vending");

            // If no activity resolves, nothing is started and false is returned, which lets
            // openUrlOnBrowser fall back to the browser.
            if (rateIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(rateIntent);
                return true;
            }
            return false;

        } catch (ActivityNotFoundException ex) {
            Log.e("rateNow", "GoogleMarket Intent not found");
            return false;
        }
    }

    private static void openUrlOnBrowser(final Context context, String updateUrl) {
        // Because of the short-circuit, rateNow runs only when Play looks installed. If Play is
        // missing, the browser opens without trying the store. If Play is present but rateNow
        // returns false, the browser also opens. Only a successful store launch skips it.
        if (!isGooglePlayInstalled(context) || !rateNow(context)) {
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.setData(Uri.parse(updateUrl));
            // A chooser is always shown, even when only one app can handle the URL. Its title
            // comes from sp_choose_browser.
            context.startActivity(Intent.createChooser(it, context.getString(R.string.sp_choose_browser)));
        }

    }


    /**
     * Consulted by both confirm buttons of the firmware prompt. When it is null, only the
     * broadcast is sent.
     */
    public static OnUpdateKyDialogListener onUpdateKyDialogListener = null;

    /**
     * Show FirmwareDialog
     *
     * @param context
     * @param firmwareVersion
     * @param updateListener
     */
    public static void showFirmwareKyUpdateDialog(Context context, String firmwareVersion, boolean
            updateListener) {
        // Guard against stacking firmware dialogs. Every close path below must reset dialog to
        // null; a dialog whose window was removed with its activity is replaced.
        if (dialog != null && dialog.getWindow() != null
                && dialog.getWindow().getDecorView().getParent() != null) {
            // The call returns silently, so the new firmwareVersion and mode are not applied to
            // the dialog already on screen.
            return;
        }
        dialog = new Dialog(context, R.style.NoDialogTitle);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Release the single-instance slot when the dialog is cancelled with the back key
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Identity is compared so that a late cancel from an older dialog cannot clear the
                // slot after a newer dialog has taken it.
                if (dialog == d) {
                    dialog = null;
                }
            }
        });
        if (!dialog.isShowing()) {
            dialog.show();
        }

        // As in showDialog, the content is set after show() and views are found in this inflated
        // layout.
        View view = LayoutInflater.from(context).inflate(R.layout.firmware_update_dialog, null);
        dialog.setContentView(view);

        TextView mbtn_update_id_ok = (TextView) view.findViewById(R.id.btn_update_id_ok);
        TextView mbtn_update_id_cancel = (TextView) view.findViewById(R.id.btn_update_id_cancel);
        TextView mtv_update_tip = (TextView) view.findViewById(R.id.tv_update_tip);
        TextView mtv_update_title = (TextView) view.findViewById(R.id.tv_update_title);
        LinearLayout mll_decide_update_container = (LinearLayout) view.findViewById(R.id.ll_decide_update_container);
        TextView mtv_forced_updates = (TextView) view.findViewById(R.id.tv_forced_updates);

        // The tip text is a fixed resource string and does not depend on firmwareVersion.
        mtv_update_tip.setText(context.getString(R.string.sp_dialog_latest_app_describe));
        // A null firmwareVersion leaves whatever title the layout defines.
        if (firmwareVersion != null) {
            mtv_update_title.setText(firmwareVersion);
        }

        // When the boolean updateListener is true, the prompt switches to forced mode: the choice
        // container is hidden and back and outside taps are disabled.
        if (updateListener) {
            mll_decide_update_container.setVisibility(View.GONE);
            mtv_forced_updates.setVisibility(View.VISIBLE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            mll_decide_update_container.setVisibility(View.VISIBLE);
            mtv_forced_updates.setVisibility(View.GONE);
        }

        // The order is listener callback, then broadcast, then dismiss and clear. A listener
        // therefore still sees the dialog in the slot while it runs.
        mbtn_update_id_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_update_id_ok) {
                    if (onUpdateKyDialogListener != null) {
                        onUpdateKyDialogListener.onUpdate();
                    }
                    // The broadcast carries only the action string, with no extras. Receivers must
                    // register for exactly "open_updatekyActivity".
                    context.sendBroadcast(new Intent("open_updatekyActivity"));
                }
                // dismiss() does not fire the OnCancelListener, so the slot has to be cleared here
                // by hand. Without that, the guard at the top would block every later prompt while
                // the stale dialog stays attached.
                dialog.dismiss();
                dialog = null;
            }
        });
        mbtn_update_id_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.d(TAG, "btnCancel.setOnClickListener");
                // Clearing the slot here matters for the same reason as in the confirm handler.
                dialog.dismiss();
                dialog = null;
            }
        });

        mtv_forced_updates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.tv_forced_updates) {
                    if (onUpdateKyDialogListener != null) {
                        onUpdateKyDialogListener.onUpdate();
                    }
                    context.sendBroadcast(new Intent("open_updatekyActivity"));
                }
                // The forced button follows the same notify, broadcast, dismiss and clear sequence
                // as the confirm button.
                dialog.dismiss();
                dialog = null;
            }
        });
    }

    /**
     * Collapse NotificationBar
     *
     * @param context
     * @return
     */
    public static boolean collapseStatusBar(Context context) {
        // The status bar service is looked up by its raw name string; if the platform returns
        // nothing, false is returned before any reflection.
        Object statusBarService = context.getSystemService("statusbar");
        if (statusBarService == null) return false;
        try {
            // StatusBarManager and collapsePanels are reached by reflection. Any failure, such as
            // a missing class or method or a refused invoke, is caught below and reported as
            // false.
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            if (statusbarManager == null) return false;
            Method collapse = statusbarManager.getMethod("collapsePanels");
            if (collapse == null) return false;
            // collapsePanels takes no arguments and is invoked on the service object obtained
            // above.
            collapse.invoke(statusBarService);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * In checkVersion, entity is a filled VersionInfo with YES and null with TIMEOUT.
     */
    public interface UpdateListener {
        public void onUpdateReturned(int updateStatus, VersionInfo entity);
    }


    /**
     * Called before the "open_updatekyActivity" broadcast whenever either firmware confirm button
     * is pressed.
     */
    public interface OnUpdateKyDialogListener {
        void onUpdate();
    }

}
