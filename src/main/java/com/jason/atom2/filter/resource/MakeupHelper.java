/*
 * Copies the assets/makeup tree into files/makeup on a background thread. copyAssets walks the
 * tree recursively: any path with children becomes a directory, and any other path is copied as a
 * file. Files already present are never overwritten, so repeated calls only fill in missing files.
 * The first IOException ends the whole walk and is only logged.
 */
package com.jason.atom2.filter.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the shipped makeup material (assets/makeup/**) once into the app's files directory, on
 * a worker thread. Nothing shipped means nothing to copy.
 */
public final class MakeupHelper {
    private static final String TAG = "MakeupHelper";

    private static final String ASSETS_FOLDER = "makeup";

    private MakeupHelper() {
    }

    public static void initAssetsMakeup(final Context context) {
        if (context == null) {
            return;
        }
        // The application context is used so that the thread does not keep an Activity alive.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(appContext.getFilesDir(), ASSETS_FOLDER);
                try {
                    copyAssets(appContext.getAssets(), ASSETS_FOLDER, dir);
                } catch (IOException e) {
                    Log.e(TAG, "initAssetsMakeup: copy failed", e);
                }
            }
        }, "MakeupHelper").start();
    }

    /**
     * A path with children is a folder; otherwise it is copied as a file unless already there.
     */
    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        // An asset path with no children is treated as a file.
        if (children != null && children.length > 0) {
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException("cannot create " + target);
            }
            for (String child : children) {
                copyAssets(assets, path + "/" + child, new File(target, child));
            }
            return;
        }
        // The root check stops an empty or absent makeup folder from being opened as a file. The
        // exists check keeps an existing copy even if the asset has changed.
        if (path.equals(ASSETS_FOLDER) || target.exists()) {
            return;
        }
        // Both streams are closed even when the copy fails. The exception rises through the
        // recursion and stops the remaining siblings.
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
    }
}
