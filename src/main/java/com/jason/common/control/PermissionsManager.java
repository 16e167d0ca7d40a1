/*
 * Keeps one fixed list of permissions the app needs, finds which of them the app does not
 * currently hold, and asks the user for a given set through the support library. A caller
 * typically passes the result of haveNoPermissions to requstPersmissions and reads the outcome in
 * its activity's permission callback.
 */
package com.jason.common.control;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;

public class PermissionsManager {

    private static final String TAG = "PermissionsManager";

    /**
     * Android 6.0++ 运行时权限的管理
     */
    public static final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK};

    /**
     *  请求权限
     * @param context activity
     * @param permissions 申请的权限数组
     * @param requestCode 请求权限的标志
     */
    public static void requstPersmissions(Activity context,String[] permissions, int requestCode){
        // Returns at once; grants arrive later in the activity's onRequestPermissionsResult
        // carrying this same requestCode.
        ActivityCompat.requestPermissions(context,permissions,requestCode);
    }

    /**
     * 有处于未赋予权限状态下的权限
     * @param context 进行权限控制的上下文
     * @return 未授予的权限数组
     */
    public static String[] haveNoPermissions(Context context) {
        ArrayList<String> permissions = null;
        permissions =new ArrayList<>();

        // Walks PERMISSIONS in order, so the result keeps that order and is a zero-length array,
        // not null, when everything is granted.
        for (String permission : PERMISSIONS) {
            if (PermissionChecker.checkPermission(context, permission, Binder.getCallingPid(),
                    Binder.getCallingUid(), context.getPackageName())
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
                Log.d(TAG, "haveNoPermissions: " +Build.BRAND);
                Log.i(TAG, "haveNoPermissions : " + permission);
            }
        }

        return permissions.toArray(new String[permissions.size()]);
    }

}
