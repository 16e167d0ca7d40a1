/*
 * Collects shared constants: an app name, a debug flag, three request codes and a set of string
 * keys. Classes read them through the interface name or by implementing it.
 */
package com.jason.common.utils;

/**
 * The interface Constant utils.
 */
public interface ConstantUtils {
    /**
     * The constant APP_NAME.
     */
    String APP_NAME = "suipai";

    /**
     * The constant IS_DEBUG.
     */
    boolean IS_DEBUG = false;

    /**
     * The constant RECODE_REQUEST_WRITE_EXTERNAL_STORAGE_CODE.
     */
    public static final int RECODE_REQUEST_WRITE_EXTERNAL_STORAGE_CODE = 100;
    /**
     * Interface fields are implicitly public static final, so the modifiers on these request codes
     * change nothing; keep the three values distinct so one code never stands for two requests.
     */
    public static final int GLANCE_REQUEST_WRITE_EXTERNAL_STORAGE_CODE = 101;
    public static final int REQUEST_CAMERA_POWER_CODE = 102;

    /**
     * These keys are compile-time constants that javac inlines into the classes that use them, so
     * changing a value here means recompiling every class that reads it.
     */
    String ISLOGINED = "islogin";

    String USER_NAME = "username";

    String CURRENT_CAMERA_ID = "current_camera_id";

    String CONNECTED_BLUE_MATCH_SUCCESS = "connected_blue_match_success";

    String CONNECTED_BLUE_NAME = "connected_blue_name";

    String DOWNLOAD_LATEST_APP_URL = "download_latest_app_url";

    String CURRENT_FIRMWARE_VERSION = "current_firmware_version";

    String BLUETOOTH_CONNECT_FIRST = "bluetooth_connect_first";
    String BLUETOOTH_CONNECT_PASSWORD = "bluetooth_connect_password";
    String SHOW_PASSWORD_INPUT_DIALOG = "show_password_input_dialog";
    String CONNECTED_BLUE_ADDRESS = "connected_blue_address";

    String CHECK_CAMERA_FIRST_INIT = "check_camera_first_init";
    String VALUE_HORIZONTAL_REGULATE= "value_horizontal_regulate";
    String VALUE_VERTICAL_REGULATE = "value_vertical_regulate";
    String VALUE_HORIZONTAL_FOLLOW= "value_horizontal_follow";
    String VALUE_VERTICAL_FOLLOW = "value_vertical_follow";

    String SHOW_ALIGNMENT_LINE = "show_alignment_line";

    String SHOW_ALIGNMENT_LINE_CHECK_BOX = "show_alignment_line_check_box";

}
