/*
 * Works out once which vendor system the device runs and hands it out as a cached SystemInfo.
 * findOs tries MIUI, then EMUI, then Flyme, using system properties read by reflection or the
 * Build manufacturer and display strings, and falls back to SYS_OTHER.
 */
package com.jason.common.utils;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells which vendor system the phone runs (MIUI, EMUI, Flyme, ...).
 */
public class BrandUtils {
    public static final String SYS_MIUI = "sys_miui";
    public static final String SYS_EMUI = "sys_emui";
    public static final String SYS_FLYME = "sys_flyme";
    public static final String SYS_OTHER = "sys_other";

    /**
     * Filled on the first getSystemInfo call; later calls return the same object.
     */
    private static SystemInfo systemInfo;

    public static SystemInfo getSystemInfo() {
        if (systemInfo == null) {
            systemInfo = new SystemInfo(findOs());
        }
        return systemInfo;
    }

    private static String findOs() {
        // A non-empty property or a matching manufacturer is enough, so a Xiaomi phone counts as
        // MIUI even when the property cannot be read.
        if (!TextUtils.isEmpty(getProperty("ro.miui.ui.version.name"))
                || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            return SYS_MIUI;
        }
        if (!TextUtils.isEmpty(getProperty("ro.build.version.emui"))
                || "huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            return SYS_EMUI;
        }
        if (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme")) {
            return SYS_FLYME;
        }
        return SYS_OTHER;
    }

    private static String getProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            // The static method is invoked with a null receiver; any reflection failure ends in
            // null, which TextUtils.isEmpty treats like an empty value.
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }

    public static class SystemInfo {
        private final String os;

        SystemInfo(String os) {
            this.os = os;
        }

        public String getOs() {
            return os;
        }
    }
}
