/*
 * Extracts each zip found in assets/resource into files/resource/<name> on a background thread and
 * publishes the sorted list of entries. loadAssetsResource builds a local list and then swaps it
 * into mResourceList in one locked step. getResourceList returns a copy of that list. unzip writes
 * the entries and skips any whose path resolves outside the target folder. A zip that fails is
 * logged and left out, and the others still load.
 */
package com.jason.atom2.filter.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.jason.atom2.filter.resource.bean.ResourceData;
import com.jason.common.SnoppaApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Sticker resources: every zip under assets/resource is unzipped once into the app's files
 * directory and listed here in name order. The trackPosition of the beauty panel is a 1-based
 * index into this list. Nothing shipped means an empty list.
 */
public final class ResourceHelper {
    private static final String TAG = "ResourceHelper";

    private static final String ASSETS_FOLDER = "resource";
    private static final String RESOURCE_DIRECTORY = "resource";

    /**
     * The list is synchronised, and the clear/addAll and the copy are also guarded together, so
     * readers never see a half-filled list.
     */
    private static final List<ResourceData> mResourceList = Collections.synchronizedList(new ArrayList<ResourceData>());

    private ResourceHelper() {
    }

    /**
     * Unzips the shipped sticker zips on a worker thread and fills the resource list.
     */
    public static void initAssetsResource(final Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadAssetsResource(appContext);
            }
        }, "ResourceHelper").start();
    }

    /**
     * Being static synchronized makes overlapping init calls run one after the other.
     */
    static synchronized void loadAssetsResource(Context context) {
        String[] zips;
        AssetManager assets = context.getAssets();
        try {
            zips = assets.list(ASSETS_FOLDER);
        } catch (IOException e) {
            Log.w(TAG, "initAssetsResource: no " + ASSETS_FOLDER + " assets");
            return;
        }
        List<ResourceData> list = new ArrayList<>();
        if (zips != null) {
            // Sorting gives the name order of the list; for example, "b.zip" and "a.zip" become a
            // then b, so trackPosition 1 selects "a".
            java.util.Arrays.sort(zips);
            String dir = getResourceDirectory(context);
            for (String zip : zips) {
                if (!zip.endsWith(".zip")) {
                    continue;
                }
                // The ".zip" suffix is stripped, so "cat.zip" becomes folder "cat".
                String name = zip.substring(0, zip.length() - 4);
                File target = new File(dir, name);
                try {
                    // Extraction happens only when the folder is missing or empty, so an existing
                    // non-empty folder is reused as it is.
                    if (!target.isDirectory() || target.list() == null || target.list().length == 0) {
                        // The asset stream is closed by unzip when its ZipInputStream closes.
                        unzip(assets.open(ASSETS_FOLDER + "/" + zip), target);
                    }
                    list.add(new ResourceData(name, ASSETS_FOLDER + "/" + zip, name));
                } catch (IOException e) {
                    Log.e(TAG, "initAssetsResource: unzip failed " + zip, e);
                }
            }
        }
        synchronized (mResourceList) {
            // The list is replaced, not appended to, so a reload does not duplicate entries.
            mResourceList.clear();
            mResourceList.addAll(list);
        }
        Log.d(TAG, "initAssetsResource: resources = " + list.size());
    }

    /**
     * Folder that holds the unzipped resources; a null context falls back to the application.
     */
    public static String getResourceDirectory(Context context) {
        if (context == null) {
            context = SnoppaApp.getContext();
        }
        File dir = new File(context.getFilesDir(), RESOURCE_DIRECTORY);
        // Failure to create the folder is only logged, and the path is still returned.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "getResourceDirectory: cannot create " + dir);
        }
        return dir.getAbsolutePath();
    }

    public static List<ResourceData> getResourceList() {
        synchronized (mResourceList) {
            // The copy lets callers iterate without holding the lock.
            return new ArrayList<>(mResourceList);
        }
    }

    /**
     * Extracts a zip stream into target; entries that would leave target are skipped.
     */
    static void unzip(InputStream in, File target) throws IOException {
        // The trailing separator stops a sibling such as "cat2" from passing the prefix test for
        // target "cat".
        String root = target.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(in)) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // An entry such as "../x" resolves outside root and is skipped.
                if (!file.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    int len;
                    // zis.read returns data only up to the end of the current entry, so each file
                    // gets just its own bytes.
                    while ((len = zis.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
