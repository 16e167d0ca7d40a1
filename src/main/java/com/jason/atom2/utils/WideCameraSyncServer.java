/*
 * Fetches per-phone-model wide camera settings from a server and stores them in shared
 * preferences. getSupportWideCameraInfoList signs its request headers with getMD5Str over a fixed
 * value joined to the current timestamp, then posts through OkHttpUtils. The reply is parsed in
 * the callback. Only complete entries are kept, and the stored list is replaced only when at least
 * one complete entry arrives.
 */
package com.jason.atom2.utils;

import android.util.Log;

import com.jason.atom2.model.WideCameraInfo;
import com.jason.common.SnoppaApp;
import com.jason.common.utils.OkHttpUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WideCameraSyncServer {
    private static final String TAG = "WideCameraSyncServer";


    /**
     * get the current date string used as request timestamp
     */
    public static String getTimeStampNew() throws Exception {
        return DateUtils.getCurrentDateString();
    }

    /**
     * Returns the MD5 digest as lowercase hex, always 32 characters for 16 bytes. Each byte is
     * masked with 0xFF so negative bytes map to 0..255, and one-digit values get a leading zero:
     * byte 0x0A gives "0a", not "a". If MD5 is unavailable the process exits, and a null input
     * throws.
     */
    public static String getMD5Str(String strValue) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(strValue.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ex) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        }
        byte[] byteArray = digest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        String result = md5StrBuff.toString();
        return result;
    }


    public static void getSupportWideCameraInfoList() {
        HashMap<String, String> params = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        String deviceid = "YOUR_SIGNATURE_SALT";
        // If getTimeStampNew throws, timestamp stays null: the signature is then computed over the
        // text "null", and a null value goes into the timestamp header.
        String timestamp = null;
        try {
            timestamp = getTimeStampNew();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The server receives deviceid only through this hash; the auth-deviceid header carries a
        // different value.
        String signature = getMD5Str(deviceid + timestamp);
        headers.put("auth-deviceid", "YOUR_APP_DEVICE_ID");
        headers.put("auth-timestamp", timestamp);
        headers.put("auth-signature", signature);

        OkHttpUtils.post(params, "", headers, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged, so any previously saved list stays in place.
                Log.e(TAG, "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response body can be read only once, so the string is kept and parsed from
                // here.
                String responseData = response.body().string();
                try {
                    List<WideCameraInfo> list = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(responseData);
                    // Malformed JSON or a missing "data" array throws JSONException, which the
                    // catch below handles without saving anything.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject info = jsonArray.getJSONObject(i);
                        Log.d(TAG, "onResponse: info =" + info);
                        String phoneBuildModel = null, wideCameraID = null, extraCameraScale = null;
                        if (info.has("phoneBuildModel")) {
                            phoneBuildModel = info.getString("phoneBuildModel");
                        }
                        if (info.has("wideCameraID")) {
                            wideCameraID = info.getString("wideCameraID");
                        }
                        if (info.has("extraCameraScale")) {
                            extraCameraScale = info.getString("extraCameraScale");
                        }
                        // An entry missing any of the three keys is skipped rather than stored
                        // with nulls.
                        if (phoneBuildModel != null && wideCameraID != null && extraCameraScale != null) {
                            WideCameraInfo wcmra = new WideCameraInfo();
                            wcmra.setPhoneBuildModel(phoneBuildModel);
                            wcmra.setWideCameraID(wideCameraID);
                            wcmra.setExtraCameraScale(extraCameraScale);
                            list.add(wcmra);
                        }
                    }
                    // An empty result never overwrites the saved list.
                    if (list.size() > 0) {
                        SharedPreferencesUtils.saveWideCameraInfoList(SnoppaApp.getContext(), list);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

}
