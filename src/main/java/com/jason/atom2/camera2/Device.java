package com.jason.atom2.camera2;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

/**
 * Storage facts of the phone the camera records to.
 */
public class Device {

    private static final String TAG = "Device";

    /**
     * Free bytes on the external storage that holds the media folder; 0 when it cannot be read.
     */
    public static long getSDAvailableSize() {
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } catch (Exception e) {
            Log.e(TAG, "getSDAvailableSize: " + e.getMessage());
            return 0;
        }
    }
}
