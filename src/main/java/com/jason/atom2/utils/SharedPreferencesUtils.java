/*
 * Stores a list of WideCameraInfo as one JSON array string under a single key of a private
 * preferences file, and reads it back. Each entry is an object with phoneBuildModel, wideCameraID
 * and extraCameraScale. Saving replaces the whole list, and reading returns an empty list when
 * nothing is stored or the context is null.
 */
package com.jason.atom2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jason.atom2.model.WideCameraInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the server's wide-camera list as JSON in shared preferences.
 */
public class SharedPreferencesUtils {
    private static final String TAG = "SharedPreferencesUtils";
    private static final String PREFS_NAME = "atom2_wide_camera";
    private static final String KEY_LIST = "wide_camera_info_list";

    public static List<WideCameraInfo> getWideCameraInfoList(Context context) {
        List<WideCameraInfo> list = new ArrayList<>();
        if (context == null) return list;
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LIST, null);
        // With nothing stored yet, the caller gets an empty list, not null.
        if (json == null) return list;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                WideCameraInfo info = new WideCameraInfo();
                // A missing key becomes a null field instead of failing the whole entry.
                info.setPhoneBuildModel(obj.optString("phoneBuildModel", null));
                info.setWideCameraID(obj.optString("wideCameraID", null));
                info.setExtraCameraScale(obj.optString("extraCameraScale", null));
                list.add(info);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getWideCameraInfoList: " + e);
        }
        return list;
    }

    public static void saveWideCameraInfoList(Context context, List<WideCameraInfo> list) {
        if (context == null || list == null) return;
        JSONArray array = new JSONArray();
        try {
            for (WideCameraInfo info : list) {
                JSONObject obj = new JSONObject();
                // Android's JSONObject.put with a null value drops the key, so null fields are
                // left out and read back as null.
                obj.put("phoneBuildModel", info.getPhoneBuildModel());
                obj.put("wideCameraID", info.getWideCameraID());
                obj.put("extraCameraScale", info.getExtraCameraScale());
                array.put(obj);
            }
        } catch (JSONException e) {
            Log.e(TAG, "saveWideCameraInfoList: " + e);
            // On a JSON error nothing is written, and the previously stored list stays as it was.
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // apply writes the new string in the background; a read right after this call already sees
        // it through the same SharedPreferences instance.
        editor.putString(KEY_LIST, array.toString()).apply();
    }
}
