/*
 * Persisted camera settings. It covers flash, focus, mode flags, swipe speed and area, exposure
 * and ISO choices, interval, count and exposure options for sequence shooting, and one remembered
 * resolution name per shooting mode. The resolution fields are private and are reached only
 * through setResolutionsIndex and getResolutionsIndex. These map a mode index to a field and
 * accept only names from the family that mode uses; modes 5, 6 and 7 share one field.
 * replaceVideoResolutions maps "high_" names to plain ones, and getCoefficient exposes the fixed
 * anamorphic ratio.
 */
package com.jason.common.model.atom2;

import android.text.TextUtils;

import com.jason.common.model.BaseModel;
import com.litesuits.orm.db.annotation.Table;

import java.util.ArrayList;

/**
 * 镜头参数值对象
 */
@Table("Atom2CameraParameter")
public class Atom2CameraParameter extends BaseModel {

    /**
     * Serialization version for this class, declared separately from the one in BaseModel.
     */
    private static final long serialVersionUID = 7981560250804011L;
    // 宽屏变形系数
    private final double anamorphic_lens_coefficient = 0.67;
    /**
     * 闪光灯模式
     */
    public int flash_mode = 1;
    /**
     * 对焦模式
     */
    public int focusing_mode = 0;
    /**
     * 美颜效果开关
     */
    public boolean beauty_mode;
    /**
     * 当前模式标记
     * true:视频模式
     * false:拍照模式
     */
    public boolean isVideoMode = true;
    /**
     * 分辨率参数
     */
    public int resolution;
    /**
     * 摄像头电源
     * true: 打开
     * false: 关闭
     */
    public boolean power_the_camera;
    /**
     * 高光模式
     * true: 打开
     * false: 关闭
     */
    public boolean specular_mode;
    /**
     * 手动模式
     * true: 打开
     * false: 关闭
     */
    public boolean manual_mode;
    /**
     * 默认sdcard
     * true: sdcard
     * false: 内存
     */
    public boolean sdcard_mode;
    /**
     * 横向滑动速度
     */
    public int landscapeSpeed;
    /**
     * 横向滑动区域范围
     */
    public int landscapeArea;
    /**
     * 纵向滑动速度
     */
    public int lengthwaysSpeed;
    /**
     * 纵向滑动区域范围
     */
    public int lengthwaysArea;
    /**
     * 模拟全景位置
     */
    public int analogpanoramic_position;
    /**
     * 常规录像编码
     */
    public int ordinary_video_encode_format_position;
    /**
     * 增强模式索引
     */
    public int contextualModelIndex;
    /**
     * 是否支持宽屏拍摄
     */
    public boolean support_anamorphic_lens = true;
    /**
     * 宽屏拍摄开关
     */
    public boolean anamorphic_lens_mode;
    /**
     * 分别记录各模式下的分辨率
     */
    private String resolutionsIndex_video;
    /**
     * Each private resolution field is seeded by the constructor and is then changed only by
     * setResolutionsIndex.
     */
    private String resolutionsIndex_slow;
    private String resolutionsIndex_photo;
    private String resolutionsIndex_delay;
    private String resolutionsIndex_panorama;
    private String resolutionsIndex_night_scene;
    /**
     * 变焦拾取
     * true: 打开
     * false: 关闭
     */
    public boolean is_zoom_key;
    /**
     * 快门速度变量值
     */
    public int nightExposureTime;
    /**
     * 智慧光场的拍摄张数
     */
    public int lightFieldCount;

    /**
     * 光绘强度
     */
    public float lightPaintStrength = 1.0f;
    /**
     * 自动曝光锁定
     */
    public boolean isLockAEMode;
    /**
     * iso值
     */
    public int aeLockIsoValue;
    /**
     * 快门
     */
    public long aeLockExposureTime;
    /**
     * 常规拍摄
     * 是否自动ISO
     */
    public boolean ordinaryIsAutoIso = true;
    /**
     * ISO值
     */
    public int ordinaryIso;
    /**
     * 快门
     */
    public long ordinaryExposureTime;
    /**
     * 相机缩放速度
     */
    public int zoom_speed;
    /**
     * 像素读取SDK旋转角度
     */
    public int pixelReaderRotation;
    /**
     * 是否播放快门声音
     */
    public boolean shutter_sound_mode = true;

    /***录像参数***/
    /**
     * 视频编码格式
     */
    public int video_encode_format_position;
    /**
     * Tunel参数
     */
    // 拍摄间隔
    public float photo_interval = 2.0f;
    /**
     * 拍摄数量
     */
    public int photo_number = 25;
    /**
     * 曝光时间
     */
    public int exposure_time = 1;
    /**
     * 图片格式
     */
    public int picture_format_position;

    /**
     * Option indices kept alongside photo_interval, photo_number and exposure_time, each starting
     * at 1.
     */
    public int photo_interval_position = 1;
    public int photo_number_position = 1;
    public int exposure_time_position = 1;
    public boolean has_lock_yuntai; // 锁定云台的状态
    /**
     * Two more option indices, both starting at 1.
     */
    public int dy_photo_interval_position = 1, dy_photo_number_position = 1;
    /**
     * A raw ArrayList, so its element type is unchecked; toString prints it through the list's own
     * toString.
     */
    public ArrayList pointArrayList = new ArrayList<>();
    /**
     * 长曝光模式
     * Long Exposure Photo Still Objects 静止物体
     * Long Exposure Photo Moving Objects 运动物体
     */
    public boolean Long_Bright_Static, Long_Bright_Dynamic;
    /**
     * 异常文件路径
     */
    public String abnormalfieldPath = null;
    public String MediaScannerPath = null;

    //关闭AE模式
    public boolean closeAEMode = false;

    /**
     * Seeds each mode with a name that passes that mode's check in setResolutionsIndex: "4K" for
     * video and delay, "X2" for slow motion, and "full" for photo, panorama and night scene.
     */
    public Atom2CameraParameter() {
        resolutionsIndex_video = "4K";
        resolutionsIndex_slow = "X2";
        resolutionsIndex_photo = "full";
        resolutionsIndex_delay = "4K";
        resolutionsIndex_panorama = "full";
        resolutionsIndex_night_scene = "full";
    }

    // 是否为视频模式输出
    private boolean isVideo(String resolutions) {
        // TextUtils.equals is false when only one side is null, and none of the listed names is
        // null, so a null value never matches and is rejected.
        return TextUtils.equals("4K", resolutions) || TextUtils.equals("1080P", resolutions)
                || TextUtils.equals("720P", resolutions) || TextUtils.equals("480P", resolutions)
                || TextUtils.equals("high_4K", resolutions) || TextUtils.equals("high_1080P", resolutions)
                || TextUtils.equals("high_720P", resolutions) || TextUtils.equals("high_480P", resolutions);
    }

    // 是否为慢动作倍速
    private boolean isSlow(String resolutions) {
        // Accepts exactly the four names X2, X4, X8 and X16, compared case-sensitively.
        return TextUtils.equals("X2", resolutions) || TextUtils.equals("X4", resolutions)
                || TextUtils.equals("X8", resolutions) || TextUtils.equals("X16", resolutions);
    }

    // 是否为拍照模式输出
    private boolean isPhoto(String resolutions) {
        // Matching is exact, so for example "16:9 " with a trailing space or "FULL" in upper case
        // is not accepted.
        return TextUtils.equals("full", resolutions) || TextUtils.equals("16:9", resolutions)
                || TextUtils.equals("4:3", resolutions) || TextUtils.equals("1:1", resolutions);
    }

    /**
     * 用于记录每一层级的分辨率
     * @param parent 0:夜景 1:全景 2:拍照 3:录像 4:慢动作 5:延时 6:光绘 7:光场
     * @param value  分辨率参数
     */
    public void setResolutionsIndex(int parent, String value) {
        // A name outside the mode's family is ignored and the stored value is kept. For example,
        // setResolutionsIndex(2, "4K") leaves the photo field unchanged because "4K" is not a
        // photo name, while setResolutionsIndex(3, "high_1080P") stores that string as given. A
        // parent index outside 0–7 changes nothing.
        switch (parent) {
            case 0:
                if (isPhoto(value)) {
                    resolutionsIndex_night_scene = value;
                }
                break;
            case 1:
                if (isPhoto(value)) {
                    resolutionsIndex_panorama = value;
                }
                break;
            case 2:
                if (isPhoto(value)) {
                    resolutionsIndex_photo = value;
                }
                break;
            case 3:
                if (isVideo(value)) {
                    resolutionsIndex_video = value;
                }
                break;
            case 4:
                if (isSlow(value)) {
                    resolutionsIndex_slow = value;
                }
                break;
            // Modes 5, 6 and 7 all write the delay field, so setting any one of them changes what
            // getResolutionsIndex returns for the other two.
            case 5:
                if (isVideo(value)) {
                    resolutionsIndex_delay = value;
                }
                break;
            case 6:
                if (isVideo(value)) {
                    resolutionsIndex_delay = value;
                }
                break;
            case 7:
                if (isVideo(value)) {
                    resolutionsIndex_delay = value;
                }
                break;
        }
    }

    /**
     * 用于获取每一层级的分辨率
     * @param parent 0:夜景 1:全景 2:拍照 3:录像 4:慢动作 5:延时 6:光绘 7:光场
     */
    public String getResolutionsIndex(int parent) {
        // Mirrors the setter's mapping from mode index to field; an index outside 0–7 returns an
        // empty string rather than null.
        switch (parent) {
            case 0:
                return resolutionsIndex_night_scene;
            case 1:
                return resolutionsIndex_panorama;
            case 2:
                return resolutionsIndex_photo;
            case 3:
                return resolutionsIndex_video;
            case 4:
                return resolutionsIndex_slow;
            case 5:
                return resolutionsIndex_delay;
            case 6:
                return resolutionsIndex_delay;
            case 7:
                return resolutionsIndex_delay;
            default:
                return "";
        }
    }

    /**
     * 将 high_ 前缀的视频分辨率转换为对应的普通分辨率
     * @param resolutions 分辨率参数
     */
    public String replaceVideoResolutions(String resolutions) {
        // Only the four known high_ names are mapped; for example "high_720P" gives "720P", while
        // "4K", "X2" or null come back unchanged.
        if ("high_4K".equals(resolutions)) {
            return "4K";
        } else if ("high_1080P".equals(resolutions)) {
            return "1080P";
        } else if ("high_720P".equals(resolutions)) {
            return "720P";
        } else if ("high_480P".equals(resolutions)) {
            return "480P";
        }
        return resolutions;
    }
    @Override
    public String toString() {
        // Entries follow each other with no separator, giving output such as
        // "flash_mode=1focusing_mode=0…". The per-mode resolution names, AE lock values, ordinary
        // ISO and exposure, zoom and rotation fields do not appear.
        return   "CameraParameter{" +
        "flash_mode=" + flash_mode +
        "focusing_mode=" +  focusing_mode +
        "beauty_mode=" +  beauty_mode +
        "video_picture_mode=" +  isVideoMode +
        "resolution=" +  resolution +
        "power_the_camera=" +  power_the_camera +
        "specular_mode=" +  specular_mode +
        "manual_mode=" +  manual_mode +
        "sdcard_mode=" +  sdcard_mode +
        "landscapeSpeed=" +  landscapeSpeed +
        "landscapeArea=" +  landscapeArea +
        "lengthwaysSpeed=" +  lengthwaysSpeed +
        "lengthwaysArea=" +  lengthwaysArea +
        "contextualModelIndex=" +  contextualModelIndex +
        "is_zoom_key=" +  is_zoom_key +
        "photo_interval=" + photo_interval +
        "photo_number=" + photo_number +
        "exposure_time=" + exposure_time +
        "photo_interval_position=" + photo_interval_position +
        "photo_number_position=" + photo_number_position +
        "exposure_time_position=" + exposure_time_position +
        "has_lock_yuntai=" + has_lock_yuntai +
        "dy_photo_interval_position=" + dy_photo_interval_position +
        "dy_photo_number_position=" + dy_photo_number_position +
        "pointArrayList=" + pointArrayList +
        "picture_format_position=" + picture_format_position +
        "video_encode_format_position="+video_encode_format_position+
        "Long_Bright_Static=" +  Long_Bright_Static +
        "Long_Bright_Dynamic=" + Long_Bright_Dynamic +
        '}';
    }

    /**
     * Narrows the fixed 0.67 ratio to float; the field is final and has no setter, so this always
     * returns the same value.
     */
    public float getCoefficient() {
        return (float) anamorphic_lens_coefficient;
    }
}
