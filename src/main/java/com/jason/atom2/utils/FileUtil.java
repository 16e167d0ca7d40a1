package com.jason.atom2.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

/**
 * File helpers of the camera and firmware code.
 */
public class FileUtil {

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteAllFiles(File file) {
        com.jason.common.utils.FileUtil.deleteAllFiles(file);
    }

    public static boolean deleteFile(String path) {
        if (path == null) return false;
        File file = new File(path);
        return file.exists() && file.isFile() && file.delete();
    }

    /**
     * Total RAM of the device in bytes (0 when unknown).
     */
    public static long getTotalMemorySize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return 0;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }
}
