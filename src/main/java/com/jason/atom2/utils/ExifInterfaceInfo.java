/*
 * Captures a fixed set of EXIF attributes from a source image as strings and writes them onto
 * another image's ExifInterface, so a processed copy keeps the source's metadata. The constructor
 * reads every value once into fields; formatOrientation may then reset the orientation;
 * copyExifInterFace or changeOrientation finally write values out. After construction only
 * formatOrientation changes a field, so later edits to the source exif are not seen. Neither write
 * method calls saveAttributes, so the caller must save the target for anything to reach the file.
 */
package com.jason.atom2.utils;

import android.media.ExifInterface;

/**
 * Each instance holds one image's metadata snapshot; values stay exactly as the strings
 * ExifInterface returns, with no parsing or unit conversion.
 */
public class ExifInterfaceInfo {

    private static final String TAG = "ExifInterfaceInfo";

    private final String[] exifInterFaceInfoTags = new String[]{
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_APERTURE,
            ExifInterface.TAG_ISO,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP
    };


    /**
     * Tag names used both for reading and for writing; they are the plain EXIF names, so aperture
     * travels as "FNumber" and ISO as "ISOSpeedRatings".
     */
    private static final String TAG_WHITE_BALANCE = "WhiteBalance";
    /**
     * 方向 角度
     */
    private static final String TAG_ORIENTATION = "Orientation";
    /**
     * 制造商
     */
    private static final String TAG_MAKE = "Make";
    /**
     * 手机型号
     */
    private static final String TAG_MODEL = "Model";
    /**
     * 闪光灯
     */
    private static final String TAG_FLASH = "Flash";

    private static final String TAG_GPS_LATITUDE = "GPSLatitude";
    private static final String TAG_GPS_LONGITUDE = "GPSLongitude";
    private static final String TAG_GPS_LATITUDE_REF = "GPSLatitudeRef";
    private static final String TAG_GPS_LONGITUDE_REF = "GPSLongitudeRef";

    /***
     * 曝光时间
     */
    private static final String TAG_EXPOSURE_TIME = "ExposureTime";
    /**
     * 光圈值
     */
    private static final String TAG_APERTURE = "FNumber";
    /**
     * ISO
     */
    private static final String TAG_ISO = "ISOSpeedRatings";
    /**
     * 拍照时间
     */
    private static final String TAG_DATETIME_DIGITIZED = "DateTimeDigitized";
    /**
     * 海拔
     */
    private static final String TAG_GPS_ALTITUDE = "GPSAltitude";
    /**
     * 海拔高度参考
     */
    private static final String TAG_GPS_ALTITUDE_REF = "GPSAltitudeRef";

    /**
     *  焦距
     */
    private static final String TAG_FOCAL_LENGTH = "FocalLength";

    private static final String TAG_GPS_PROCESSING_METHOD = "GPSProcessingMethod";
    private static final String TAG_GPS_TIMESTAMP = "GPSTimeStamp";
    private static final String TAG_GPS_DATESTAMP = "GPSDateStamp";

    /**
     * One field per copied attribute, 24 in all; each is null when the constructor got a null exif
     * or the tag was absent, since getAttribute returns null for a missing tag.
     */
    private String tag_orientation_value;
    private String tag_make_value;
    private String tag_model_value;
    private String tag_flash_value;

    private String tag_gps_latitude_value;
    private String tag_gps_longitude_value;
    private String tag_gps_latitude_ref_value;
    private String tag_gps_longitude_ref_value;
    private String tag_exposure_time_value;
    private String tag_aperture_value;
    private String tag_gps_altitude_value;
    private String tag_gps_altitude_ref_value;
    private String tag_white_balance_value;
    private String tag_focal_length_value;
    private String tag_gps_processing_method_value;
    private String tag_gps_timestamp_value;
    private String tag_gps_datestamp_value;

    private String tag_datetime_digitized_value;

    /**
     * Bias, 35 mm focal length, light source, metering mode and maker note are keyed by
     * ExifInterface constants, while ISO uses the private TAG_ISO name.
     */
    private String tag_exposurt_bias_value;
    private String tag_focal_length_in_35mm_film_value;
    private String tag_light_source_value;
    private String tag_metering_mode_value;
    private String tag_make_note_value;
    private String tag_iso_value;


    /**
     * 构造器
     * @param exif
     */
    public ExifInterfaceInfo(ExifInterface exif) {
        // With a null exif every field stays null. formatOrientation then leaves the
        // orientation null, since no degree matches a missing value.
        if(exif == null){
            return;
        }
        // Each value is the attribute's string form; an absent tag leaves only its own field null
        // and reading goes on.
        tag_orientation_value = exif.getAttribute(TAG_ORIENTATION);
        tag_make_value = exif.getAttribute(TAG_MAKE);
        tag_model_value = exif.getAttribute(TAG_MODEL);
        tag_flash_value = exif.getAttribute(TAG_FLASH);
        tag_gps_latitude_value = exif.getAttribute(TAG_GPS_LATITUDE);
        tag_gps_longitude_value = exif.getAttribute(TAG_GPS_LONGITUDE);
        tag_gps_latitude_ref_value = exif.getAttribute(TAG_GPS_LATITUDE_REF);
        tag_gps_longitude_ref_value = exif.getAttribute(TAG_GPS_LONGITUDE_REF);
        tag_exposure_time_value = exif.getAttribute(TAG_EXPOSURE_TIME);
        tag_aperture_value = exif.getAttribute(TAG_APERTURE);
        tag_gps_altitude_value = exif.getAttribute(TAG_GPS_ALTITUDE);
        tag_gps_altitude_ref_value = exif.getAttribute(TAG_GPS_ALTITUDE_REF);
        tag_white_balance_value = exif.getAttribute(TAG_WHITE_BALANCE);
        tag_focal_length_value = exif.getAttribute(TAG_FOCAL_LENGTH);
        tag_gps_processing_method_value = exif.getAttribute(TAG_GPS_PROCESSING_METHOD);
        tag_gps_timestamp_value = exif.getAttribute(TAG_GPS_TIMESTAMP);
        tag_gps_datestamp_value = exif.getAttribute(TAG_GPS_DATESTAMP);

        tag_datetime_digitized_value = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
        tag_exposurt_bias_value = exif.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
        tag_focal_length_in_35mm_film_value = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM);
        tag_light_source_value = exif.getAttribute(ExifInterface.TAG_LIGHT_SOURCE);
        tag_metering_mode_value = exif.getAttribute(ExifInterface.TAG_METERING_MODE);
        tag_make_note_value = exif.getAttribute(ExifInterface.TAG_MAKER_NOTE);
        tag_iso_value = exif.getAttribute(TAG_ISO);
    }

    /**
     * 旋转角度处理
     */
    public void formatOrientation(int degree){
        // Uses EXIF orientation codes: 6 marks a 90° rotation, 3 a 180° one and 8 a 270° one. Only
        // an exact pairing of degree and code resets the value to 1, the normal orientation, so
        // viewers show the pixels unrotated; degree 90 with "6" becomes "1", while degree 90 with
        // "3", or any degree other than 90, 180 or 270, leaves the value unchanged.
        if(degree == 90){
            if("6".equals(tag_orientation_value)){
                tag_orientation_value = "1";
            }
        }else if(degree == 180){
            if("3".equals(tag_orientation_value)){
                tag_orientation_value = "1";
            }
        }else if (degree == 270){
            if("8".equals(tag_orientation_value)){
                tag_orientation_value = "1";
            }
        }
    }

    /**
     * 旋转角度处理
     */
    public void changeOrientation(ExifInterface exif, int degree){
        // A null exif is ignored; otherwise only the orientation is written, including any reset
        // made by formatOrientation, so the target's other attributes keep their values.
        if(exif == null){
            return;
        }
        exif.setAttribute(TAG_ORIENTATION, tag_orientation_value);
    }

    /**
     * 这里可以取出原始图片的注释信息部分
     * @param newExif  新图片的exif对象
     */
    public ExifInterface copyExifInterFace(ExifInterface newExif){
        // Returns null for a null target, otherwise the same object after setting all 24 stored
        // values, so the result can go straight to saveAttributes.
        if(newExif == null){
            return null;
        }
        // The orientation written is the current field, so formatOrientation must run before this
        // if a reset is wanted.
        newExif.setAttribute(TAG_ORIENTATION, tag_orientation_value);
        newExif.setAttribute(TAG_MAKE, tag_make_value);
        newExif.setAttribute(TAG_MODEL, tag_model_value);
        newExif.setAttribute(TAG_FLASH, tag_flash_value);
        newExif.setAttribute(TAG_GPS_LATITUDE, tag_gps_latitude_value);
        newExif.setAttribute(TAG_GPS_LONGITUDE, tag_gps_longitude_value);
        newExif.setAttribute(TAG_GPS_LATITUDE_REF, tag_gps_latitude_ref_value);
        newExif.setAttribute(TAG_GPS_LONGITUDE_REF, tag_gps_longitude_ref_value);
        newExif.setAttribute(TAG_EXPOSURE_TIME, tag_exposure_time_value);
        newExif.setAttribute(TAG_APERTURE, tag_aperture_value);
        newExif.setAttribute(TAG_GPS_ALTITUDE, tag_gps_altitude_value);
        newExif.setAttribute(TAG_GPS_ALTITUDE_REF, tag_gps_altitude_ref_value);
        newExif.setAttribute(TAG_WHITE_BALANCE, tag_white_balance_value);
        newExif.setAttribute(TAG_FOCAL_LENGTH, tag_focal_length_value);
        newExif.setAttribute(TAG_GPS_PROCESSING_METHOD, tag_gps_processing_method_value);
        newExif.setAttribute(TAG_GPS_TIMESTAMP, tag_gps_timestamp_value);
        newExif.setAttribute(TAG_GPS_DATESTAMP, tag_gps_datestamp_value);
        // Each write uses the same key the constructor read that value with, so values read under
        // ExifInterface constants go back under those constants.
        newExif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, tag_datetime_digitized_value);
        newExif.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, tag_exposurt_bias_value);
        newExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, tag_focal_length_in_35mm_film_value);
        newExif.setAttribute(ExifInterface.TAG_LIGHT_SOURCE, tag_light_source_value);
        newExif.setAttribute(ExifInterface.TAG_METERING_MODE, tag_metering_mode_value);
        newExif.setAttribute(ExifInterface.TAG_MAKER_NOTE, tag_make_note_value);
        newExif.setAttribute(TAG_ISO, tag_iso_value);
        return newExif;
    }

    @Override
    public String toString() {
        // Prints 23 of the 24 stored values; the maker note is left out, and the exposure bias
        // appears under the label tag_exposurt_mode_value.
        return "ExifInterfaceInfo{" +
                "tag_orientation_value='" + tag_orientation_value + '\'' +
                ", tag_make_value='" + tag_make_value + '\'' +
                ", tag_model_value='" + tag_model_value + '\'' +
                ", tag_flash_value='" + tag_flash_value + '\'' +
                ", tag_gps_latitude_value='" + tag_gps_latitude_value + '\'' +
                ", tag_gps_longitude_value='" + tag_gps_longitude_value + '\'' +
                ", tag_gps_latitude_ref_value='" + tag_gps_latitude_ref_value + '\'' +
                ", tag_gps_longitude_ref_value='" + tag_gps_longitude_ref_value + '\'' +
                ", tag_exposure_time_value='" + tag_exposure_time_value + '\'' +
                ", tag_aperture_value='" + tag_aperture_value + '\'' +
                ", tag_iso_value='" + tag_iso_value + '\'' +
                ", tag_datetime_digitized_value='" + tag_datetime_digitized_value + '\'' +
                ", tag_gps_altitude_value='" + tag_gps_altitude_value + '\'' +
                ", tag_gps_altitude_ref_value='" + tag_gps_altitude_ref_value + '\'' +
                ", tag_white_balance_value='" + tag_white_balance_value + '\'' +
                ", tag_focal_length_value='" + tag_focal_length_value + '\'' +
                ", tag_gps_processing_method_value='" + tag_gps_processing_method_value + '\'' +
                ", tag_gps_timestamp_value='" + tag_gps_timestamp_value + '\'' +
                ", tag_gps_datestamp_value='" + tag_gps_datestamp_value + '\'' +
                ", tag_exposurt_mode_value='" + tag_exposurt_bias_value + '\'' +
                ", tag_focal_length_in_35mm_film_value='" + tag_focal_length_in_35mm_film_value + '\'' +
                ", tag_light_source_value='" + tag_light_source_value + '\'' +
                ", tag_metering_mode_value='" + tag_metering_mode_value + '\'' +
                '}';
    }

    /**
     * Returns the orientation code as currently held, so it reflects formatOrientation; null when
     * the tag was absent or the exif was null.
     */
    public String getTagOrientation(){
        return tag_orientation_value;
    }
}
