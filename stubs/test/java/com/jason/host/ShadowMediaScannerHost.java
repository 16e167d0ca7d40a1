package com.jason.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

/**
 * Stand-in for the phone's media scanner service. Robolectric records the files an app asks to
 * scan but never answers; this one answers as the scanner does once it has indexed a file: the
 * listener gets the path and a content Uri (null when the file does not exist), on the main thread
 * a little later.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerHost extends ShadowMediaScannerConnection {
    private static final long SCAN_MS = 50;
    private static long ids;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        if (callback == null || paths == null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (final String path : paths) {
            final Uri uri = path != null && new File(path).exists()
                    ? Uri.parse("content://media/external/file/" + nextId()) : null;
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onScanCompleted(path, uri);
                }
            }, SCAN_MS);
        }
    }

    private static synchronized long nextId() {
        return ++ids;
    }
}
