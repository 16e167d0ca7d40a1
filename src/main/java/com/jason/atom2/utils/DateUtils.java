package com.jason.atom2.utils;

import android.media.ExifInterface;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts of the album, player and time-lapse panel, and the EXIF rotation of a photo.
 */
public class DateUtils {
    private static final String TAG = "DateUtils";

    /**
     * Milliseconds as "mm:ss" ("h:mm:ss" from one hour on).
     */
    public static String formatetime(int millis) {
        return formatetimeHMS(millis);
    }

    /**
     * Milliseconds as "mm:ss" ("h:mm:ss" from one hour on).
     */
    public static String formatetimeHMS(long millis) {
        if (millis < 0) millis = 0;
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds / 60 % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static String getCurrentDateString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getDateString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
    }

    public static String getTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /**
     * Rotation in degrees stored in the file's EXIF orientation; 0 when there is none.
     */
    public static int getExifOrientation(String path) {
        if (path == null) return 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
            Log.e(TAG, "getExifOrientation: " + e);
        }
        return 0;
    }
}
