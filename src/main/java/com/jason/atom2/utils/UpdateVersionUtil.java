/*
 * Reads the app's version name and asks a firmware server for the newest gimbal firmware.
 * requestFirmwareInfo sends a signed request through OkHttpUtils. Its callback parses the reply
 * and compares the offered version with the one Communication holds for the gimbal. Every outcome
 * goes through publish, which stores the result in Communication and posts a BroadcastActionEvent
 * on EventBus. A failure stores an info that carries only a state and reports UPDATE_NONE.
 */
package com.jason.atom2.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.jason.atom2.communication.Communication;
import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.common.model.atom2.Atom2FirmWareVersionInfo;
import com.jason.common.utils.OkHttpUtils;
import com.jason.common.utils.UrlUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * App version text, and the gimbal firmware check against the firmware server.
 */
public class UpdateVersionUtil {
    private static final String TAG = "UpdateVersionUtil";

    /**
     * System property that names the firmware server; defaults to UrlUtils.QUERY_ROM_VERSION.
     */
    public static final String PROPERTY_QUERY_ROM_VERSION = "atom2.query_rom_version";

    /**
     * Values of atom2_query_server_firmaware_return's anInt1.
     */
    public static final int UPDATE_NONE = 0;
    /**
     * Reported when the server version is newer and force_update is neither true nor 1.
     */
    public static final int UPDATE_AVAILABLE = 1;
    /**
     * Reported when the server version is newer and force_update is true or 1.
     */
    public static final int UPDATE_FORCED = 2;

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log.e(TAG, "getVersionName: " + e);
        }
        return "";
    }

    /**
     * Asks the server for the latest firmware (JSON keys rom_version, release_date, rom_size,
     * release_description, rom_url and optional force_update), stores the answer with
     * Communication.setLatestFirmWareVersionInfo and posts atom2_query_server_firmaware_return
     * with the update state (0 when no newer firmware is known or the query failed).
     */
    public static void requestFirmwareInfo() {
        // A system property with this name overrides the built-in server URL, for example to point
        // at another server.
        String url = System.getProperty(PROPERTY_QUERY_ROM_VERSION, UrlUtils.QUERY_ROM_VERSION);
        Map<String, String> params = new HashMap<>();
        params.put("product_id", UrlUtils.ATOM2_PRODUCT_ID);
        Map<String, String> headers = new HashMap<>();
        // The same timestamp is sent in a header and also signed, so the server can recompute the
        // signature from the two headers.
        String timestamp = DateUtils.getCurrentDateString();
        headers.put("auth-timestamp", timestamp);
        // The signature is the MD5 text of the product id followed by the timestamp, computed by
        // WideCameraSyncServer.getMD5Str.
        headers.put("auth-signature", WideCameraSyncServer.getMD5Str(UrlUtils.ATOM2_PRODUCT_ID + timestamp));
        OkHttpUtils.post(params, url, headers, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "requestFirmwareInfo onFailure: " + e);
                publish(failedInfo(Atom2FirmWareVersionInfo.FirmWareVersionState.NETWORK_UNAVAILABLE), UPDATE_NONE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once before the status check; a missing body becomes empty
                // text, which later fails JSON parsing as a server exception.
                String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    publish(failedInfo(Atom2FirmWareVersionInfo.FirmWareVersionState.SERVER_EXCEPTION), UPDATE_NONE);
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(body);
                    Atom2FirmWareVersionInfo info = new Atom2FirmWareVersionInfo();
                    info.latestVersion = obj.optString("rom_version", null);
                    info.releaseDate = obj.optString("release_date", null);
                    info.romSize = obj.optString("rom_size", null);
                    info.releaseDescription = obj.optString("release_description", null);
                    info.romUrl = obj.optString("rom_url", null);
                    // Without a version or a download URL the reply cannot be used, so it counts
                    // as a server exception.
                    if (info.latestVersion == null || info.romUrl == null) {
                        publish(failedInfo(Atom2FirmWareVersionInfo.FirmWareVersionState.SERVER_EXCEPTION), UPDATE_NONE);
                        return;
                    }
                    info.state = Atom2FirmWareVersionInfo.FirmWareVersionState.FIRMWAREVERSION_AVAILABLE;
                    int updateState = UPDATE_NONE;
                    // With no current gimbal firmware known, the info is still stored as
                    // available, but the state stays UPDATE_NONE.
                    Atom2FirmWareVersionInfo current = Communication.getInstance().getYuntaifirmWareVersionInfo();
                    if (current != null && compareVersion(info.latestVersion, current.latestVersion) > 0) {
                        // Both forms of the flag are accepted: optBoolean reads true or "true",
                        // and optInt reads 1.
                        updateState = obj.optBoolean("force_update", false) || obj.optInt("force_update", 0) == 1
                                ? UPDATE_FORCED : UPDATE_AVAILABLE;
                    }
                    publish(info, updateState);
                } catch (JSONException e) {
                    Log.e(TAG, "requestFirmwareInfo: " + e);
                    publish(failedInfo(Atom2FirmWareVersionInfo.FirmWareVersionState.SERVER_EXCEPTION), UPDATE_NONE);
                }
            }
        });
    }

    /**
     * Only state is set; every other field keeps Atom2FirmWareVersionInfo's default value.
     */
    private static Atom2FirmWareVersionInfo failedInfo(int state) {
        Atom2FirmWareVersionInfo info = new Atom2FirmWareVersionInfo();
        info.state = state;
        return info;
    }

    private static void publish(Atom2FirmWareVersionInfo info, int updateState) {
        Log.d(TAG, "publish: " + info + " , updateState = " + updateState);
        Communication.getInstance().setLatestFirmWareVersionInfo(info);
        // Listeners receive the event name with the update state; the full info is read from
        // Communication.
        EventBus.getDefault().post(new BroadcastActionEvent("atom2_query_server_firmaware_return", updateState));
    }

    /**
     * Compares the digit groups of two version texts ("V1.0.10" > "V1.0.9"); null is oldest.
     */
    static int compareVersion(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        // Everything except digits and dots is removed, so "V1.0.10" becomes "1.0.10" and splits
        // into 1, 0, 10.
        String[] pa = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] pb = b.replaceAll("[^0-9.]", "").split("\\.");
        // Missing trailing groups count as 0, so "1.0" equals "1.0.0".
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // An empty group, as in "1..2" or a text with no digits, reads as 0.
            long va = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            // The first unequal group decides: for 1.0.10 against 1.0.9, index 2 compares 10 with
            // 9 and returns 1.
            if (va != vb) return va > vb ? 1 : -1;
        }
        return 0;
    }
}
