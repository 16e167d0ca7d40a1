/*
 * Builds the fixed value lists behind the pickers, and every call returns a new list that callers
 * may change without touching the tables. The integer and text versions of a list come from the
 * same table in the same order, so a position picked in the text list indexes the numeric list.
 * The duration lists drop the 0 entry for track mode before formatting, which keeps both versions
 * aligned for either mode. Only the shutter list reads an app resource, so only it needs a
 * context; getInstance creates the single instance lazily.
 */
package com.jason.atom2.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.jason.atom2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Value lists behind the pickers: time-lapse interval/duration/angles, ISO, shutter, EV and the
 * slow-motion speeds. Settings store positions into these lists.
 */
public class DataLoadsUtils {
    private static final String TAG = "DataLoadsUtils";

    /**
     * Set once by getInstance; the class holds no other per-instance state, so every caller sees
     * the same lists.
     */
    private static DataLoadsUtils mInstance;

    // Time-lapse interval in ms.
    private static final int[] DELAY_INTERVALS = {500, 1000, 2000, 3000, 5000, 10000, 15000, 30000, 60000};
    // Time-lapse duration in minutes; 0 means no limit (not offered for track time-lapse).
    private static final int[] DELAY_DURATIONS = {0, 5, 10, 15, 20, 30, 60, 120};
    // Gimbal angles in degrees, -170..170 by 10: position 17 is 0, 14/20 are -30/30, 8/26 are -90/90.
    private static final int ANGLE_MIN = -170;
    private static final int ANGLE_STEP = 10;
    /**
     * There are 35 steps of 10 starting at -170, so the last one is -170 + 34 * 10 = 170, a range
     * symmetric around 0.
     */
    private static final int ANGLE_COUNT = 35;
    private static final String[] ISO_LIST = {"0", "50", "100", "200", "400", "800", "1600", "3200"};
    private static final String[] EV_LIST = {"-3.0", "-2.0", "-1.0", "0.0", "1.0", "2.0", "3.0"};
    /**
     * Whole-second shutter texts that are appended after the resource names unless a resource
     * entry already has the same text.
     */
    private static final String[] LONG_SHUTTERS = {"1", "2", "4", "8", "15", "30"};

    public static DataLoadsUtils getInstance() {
        if (mInstance == null) {
            synchronized (DataLoadsUtils.class) {
                if (mInstance == null) mInstance = new DataLoadsUtils();
            }
        }
        return mInstance;
    }

    public List<Integer> getDelayIntervalListInteger() {
        List<Integer> list = new ArrayList<>();
        for (int v : DELAY_INTERVALS) list.add(v);
        return list;
    }

    public List<String> getDelayStringList() {
        List<String> list = new ArrayList<>();
        for (int v : DELAY_INTERVALS) {
            // Whole seconds print without decimals, so 2000 gives "2s" and 500 gives "0.5s";
            // Locale.US keeps the decimal point a dot even where the device locale uses a comma.
            if (v % 1000 == 0) {
                list.add(v / 1000 + "s");
            } else {
                list.add(String.format(Locale.US, "%.1fs", v / 1000f));
            }
        }
        return list;
    }

    public List<Integer> getDelayDurationListInterger(boolean isTrack) {
        List<Integer> list = new ArrayList<>();
        for (int v : DELAY_DURATIONS) {
            // In track mode the list starts at 5 instead of 0, so a given position means a
            // different duration in track and non-track lists.
            if (isTrack && v == 0) continue;
            list.add(v);
        }
        return list;
    }

    public List<String> getDelayDurationStringList(boolean isTrack) {
        List<String> list = new ArrayList<>();
        // Formatting walks the integer list, so the text list has the same entries and order for
        // either isTrack value; 0 shows as "∞", and 30 shows as "30min".
        for (int v : getDelayDurationListInterger(isTrack)) {
            list.add(v == 0 ? "∞" : v + "min");
        }
        return list;
    }

    public List<Integer> getDelayAngleIntervalList() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < ANGLE_COUNT; i++) list.add(ANGLE_MIN + i * ANGLE_STEP);
        return list;
    }

    public List<String> getDelayAngleStringList() {
        List<String> list = new ArrayList<>();
        for (int v : getDelayAngleIntervalList()) list.add(v + "°");
        return list;
    }

    /**
     * Position 0 ("0") is auto.
     */
    public List<String> getISOList() {
        // Copying into a new ArrayList gives a resizable list that is detached from the static
        // array; Arrays.asList alone would be fixed-size and write through to ISO_LIST.
        return new ArrayList<>(Arrays.asList(ISO_LIST));
    }

    /**
     * "AUTO", the named exposure times of R.array.atom2_exposuretime_entrise from the shortest, then
     * whole seconds.
     */
    public List<String> getShutterList(Context context) {
        List<String> list = new ArrayList<>();
        list.add("AUTO");
        if (context != null) {
            try {
                // The array runs from the longest time; the picker goes from the shortest.
                List<String> names = Arrays.asList(context.getResources().getStringArray(R.array.atom2_exposuretime_entrise));
                // Collections.reverse reorders the list view in place, which also reorders the
                // array it wraps; that array came from getStringArray, not from a static table.
                Collections.reverse(names);
                list.addAll(names);
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "getShutterList: " + e);
            }
        }
        for (String s : LONG_SHUTTERS) {
            // The contains check means a whole-second value already named by the resource keeps
            // its resource position and is not added a second time.
            if (!list.contains(s)) list.add(s);
        }
        return list;
    }

    /**
     * "0.0" is auto.
     */
    public List<String> getEVList() {
        return new ArrayList<>(Arrays.asList(EV_LIST));
    }

    public List<String> getSpeedList(Context context) {
        return new ArrayList<>(Arrays.asList("X2", "X4", "X8"));
    }
}
