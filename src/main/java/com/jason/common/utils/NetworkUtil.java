/*
 * Reports the active connection type and downloads firmware archives to fixed paths from UrlUtils.
 * The three public download methods only pick the target file and pass it to download. That method
 * sends an asynchronous OkHttp GET, streams the body to disk on OkHttp's callback thread and then
 * raises the shared AppUtils.HasdDownloadCount counter.
 */
package com.jason.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Network type and the firmware downloads of the shared update code.
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    /**
     * 1 for Wi-Fi, 2 for mobile data, 0 for none or anything else.
     */
    public static int checkedNetWorkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return NETWORK_NONE;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A known but unconnected network is reported as none, the same as having no network at
        // all.
        if (info == null || !info.isConnected()) return NETWORK_NONE;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return NETWORK_WIFI;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return NETWORK_MOBILE;
        // Other transport types, such as Ethernet or Bluetooth, also map to NETWORK_NONE.
        return NETWORK_NONE;
    }

    public static void downLoadKyFirmware(String url, Context context) {
        download(url, new File(UrlUtils.KY_FIRMWARE_STORE_ADDRESS));
    }

    public static void downLoadKyFirmware_A(String url, String latest, Context context) {
        // For latest "1.2" the file is A_1.2.zip inside KY_FILEABSOLUTEPATH; the B variant differs
        // only in its prefix.
        download(url, new File(UrlUtils.KY_FILEABSOLUTEPATH, "A_" + latest + ".zip"));
    }

    public static void downLoadKyFirmware_B(String url, String latest, Context context) {
        download(url, new File(UrlUtils.KY_FILEABSOLUTEPATH, "B_" + latest + ".zip"));
    }

    /**
     * Downloads url into target; each finished file counts in AppUtils.HasdDownloadCount.
     */
    private static void download(String url, final File target) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "download: blank url for " + target);
            return;
        }
        Request request;
        try {
            // OkHttp rejects a URL that is not well-formed http or https with
            // IllegalArgumentException, so such a URL is logged and nothing is started.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "download: invalid url " + url);
            return;
        }
        // Each download builds its own client; both callbacks run on an OkHttp worker thread, not
        // on the caller's thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "download failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Log.e(TAG, "download failed: " + response.code());
                    // Closing releases the connection, since the body is not read on this path.
                    response.close();
                    return;
                }
                File dir = target.getParentFile();
                // Creates missing parent folders before the stream opens the target file.
                if (dir != null && !dir.exists()) dir.mkdirs();
                // Try-with-resources closes both streams; a read or write IOException leaves the
                // method before the counter below, so a broken download is not counted.
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                // Several downloads can finish on different threads at once, so the increment
                // locks on AppUtils.class.
                synchronized (AppUtils.class) {
                    AppUtils.HasdDownloadCount++;
                }
                Log.d(TAG, "downloaded " + target);
            }
        });
    }
}
