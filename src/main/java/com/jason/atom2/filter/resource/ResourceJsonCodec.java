/*
 * Parses the "json" file of an unzipped sticker folder into a DynamicSticker, adding one
 * DynamicStickerNormalData for each element of stickerList in array order. The whole file is read
 * and decoded as UTF-8 before parsing. A missing required key, a value of the wrong type or
 * malformed JSON throws JSONException. A missing or unreadable file throws IOException.
 */
package com.jason.atom2.filter.resource;

import com.jason.atom2.filter.stickers.bean.DynamicSticker;
import com.jason.atom2.filter.stickers.bean.DynamicStickerNormalData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the "json" file of an unzipped sticker folder:
 * {"stickerList":[{"stickerName":"ear","frames":10,"duration":80,"stickerLooping":1,
 * "width":200,"height":120,"centerIndexList":[43],"offsetX":0,"offsetY":-1.2,
 * "startIndex":0,"endIndex":32,"baseScale":1.0}]}
 */
public final class ResourceJsonCodec {
    private static final String TAG = "ResourceJsonCodec";

    public static final String JSON_FILE = "json";

    private ResourceJsonCodec() {
    }

    /**
     * Required keys use get* and throw when absent: stickerName, frames, width, height,
     * centerIndexList, startIndex and endIndex. Optional keys default as follows: duration 100,
     * stickerLooping 1, offsetX and offsetY 0, and baseScale 1.0.
     */
    public static DynamicSticker decodeStickerData(String folderPath) throws IOException, JSONException {
        File file = new File(folderPath, JSON_FILE);
        JSONObject root = new JSONObject(readText(file));
        DynamicSticker sticker = new DynamicSticker();
        sticker.unzipPath = folderPath;
        JSONArray list = root.getJSONArray("stickerList");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            DynamicStickerNormalData data = new DynamicStickerNormalData();
            data.stickerName = item.getString("stickerName");
            data.frames = item.getInt("frames");
            data.duration = item.optInt("duration", 100);
            // Only the value 1 means looping; 0, 2 or any other number gives false.
            data.stickerLooping = item.optInt("stickerLooping", 1) == 1;
            data.width = item.getInt("width");
            data.height = item.getInt("height");
            JSONArray centers = item.getJSONArray("centerIndexList");
            data.centerIndexList = new int[centers.length()];
            for (int j = 0; j < centers.length(); j++) {
                data.centerIndexList[j] = centers.getInt(j);
            }
            // The double values are narrowed to float, so -1.2 is stored as the nearest float.
            data.offsetX = (float) item.optDouble("offsetX", 0);
            data.offsetY = (float) item.optDouble("offsetY", 0);
            data.startIndex = item.getInt("startIndex");
            data.endIndex = item.getInt("endIndex");
            data.baseScale = (float) item.optDouble("baseScale", 1.0);
            sticker.dataList.add(data);
        }
        return sticker;
    }

    private static String readText(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            // The text is decoded once from all the bytes, so a multi-byte character split across
            // two 4096-byte reads is not broken.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
