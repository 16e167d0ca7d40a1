package com.jason.common.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * The app's storage folder and file helpers.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * The app folder on the shared storage (&lt;external storage&gt;/SmartCam, the folder
     * SaveMediaUtils saves to); made when missing.
     */
    public static File getSnoppaFile() {
        File file = new File(Environment.getExternalStorageDirectory(), UrlUtils.FOLDER_PREFIX);
        if (!file.exists() && !file.mkdirs()) {
            Log.e(TAG, "getSnoppaFile: cannot create " + file);
        }
        return file;
    }

    /**
     * Deletes a file or a folder with everything in it; a missing file is ignored.
     */
    public static void deleteAllFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAllFiles(child);
            }
        }
        if (!file.delete()) {
            Log.e(TAG, "deleteAllFiles: cannot delete " + file);
        }
    }

    public static int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
