/*
 * Shared constants for the update and firmware code: product ids, endpoints, folder names and
 * local file paths. Every path constant appends a fixed subpath to FileUtil.getSnoppaFile(),
 * evaluated once at class initialization.
 */
package com.jason.common.utils;

public class UrlUtils {

    //App ProductId
    public static final String APP_PRODUCT_ID = "96";
    //Querry Rom Version ProductId
    public static final String ATOM2_PRODUCT_ID = "100000201000";

    // app version update , newest
    public static final String CHECK_LATEST_APP_VERSION = "";

    /*atom2新版本验证*/
    public static final String QUERY_ROM_VERSION = "";

    public static final String FOLDER_PREFIX = "SmartCam";
    public static final String PATH_PREFIX = "smartcam";

    public static final String ATOM2_QUICK_START = "https://chat.example/quick-start";
    public static final String URL_FEEDBACK = "https://chat.example/feedback";

    public static final String ATOM2_WIDECAMERA_INFO = "";

    //隐私政策
    public static final String URL_PRIVACY_POLICY = "https://privacy.example/policy";
    /*固件升级：atom2*/
    public static final String ATOM_FILEABSOLUTEPATH = FileUtil.getSnoppaFile() + "/smartcam/";//点击更新的路径
    /**
     * The Atom2 and KY archives sit in the same smartcam folder under different names
     * (sp_firmware.zip and sp_firmware1.zip), so both downloads can exist at once.
     */
    public static final String ATOM_FIRMWARE_STORE_ADDRESS = FileUtil.getSnoppaFile() + "/smartcam/sp_firmware.zip";
    public static final String Atom2_FirmWareDir = FileUtil.getSnoppaFile() + "/smartcam";// atom2 固件dir

    public static final String Atom2_FIRMWARELOCAL_ADDRESS = FileUtil.getSnoppaFile() + "/smartcam/firmware.bin";// atom2 固件本地地址
    /**
     * M1固件升级本地存储地址
     */
    public static final String M1_FIRMWARE_STORE_ADDRESS = FileUtil.getSnoppaFile() + "/fireware/sp_firmware.bin";
    /*固件升级：KY*/
    public static final String KY_FIRMWARE_STORE_ADDRESS = FileUtil.getSnoppaFile() + "/smartcam/sp_firmware1.zip";
    /**
     * This holds the same string as ATOM_FILEABSOLUTEPATH, including the trailing slash.
     */
    public static final String KY_FILEABSOLUTEPATH = FileUtil.getSnoppaFile() + "/smartcam/";

    /**
     * A text prefix kept alongside the Atom2 constants.
     */
    public static final String ATOM2_BLUETOOTHH_PREFIX = "SP:";

}
