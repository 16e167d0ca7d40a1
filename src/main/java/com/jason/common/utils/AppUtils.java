/*
 * Gathers static helpers for app version lookup, time-stamp strings, EXIF rotation, MD5 hex
 * digests, free disk space, APK install intents, foreground checks and firmware version
 * comparison. The firmware helpers build on each other: each checkKyFirmwareUpdate variant first
 * asks checkForcesUpdate, then falls back to checkFirmwareUpdate, and starts a download through
 * NetworkUtil when either says yes. Those variants share static state. Each has its own counter
 * that lets it run once, and all of them add to NeedDownloadCount when a download starts.
 */
package com.jason.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AppUtils {


    private static final String TAG = "AppUtils";

    /**
     * Throwing here stops instantiation even through reflection.
     */
    private AppUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Returns 0 when the package lookup throws.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns an empty string when the package lookup throws.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Turns one lower-case hex digit into its decimal string, so "a" gives "10" and "f" gives
     * "15". It also maps "10", "11" and "12" to "16", "17" and "18". Any other input, upper-case
     * letters included, returns null, and a null argument throws NullPointerException from the
     * string switch.
     */
    public static String hexToO(String hex) {
        switch (hex) {
            case "0":
                return "0";
            case "1":
                return "1";
            case "2":
                return "2";
            case "3":
                return "3";
            case "4":
                return "4";
            case "5":
                return "5";
            case "6":
                return "6";
            case "7":
                return "7";
            case "8":
                return "8";
            case "9":
                return "9";
            case "a":
                return "10";
            case "b":
                return "11";
            case "c":
                return "12";
            case "d":
                return "13";
            case "e":
                return "14";
            case "f":
                return "15";
            case "10":
                return "16";
            case "11":
                return "17";
            case "12":
                return "18";

        }
        return null;
    }


    /**
     * Gets modify time.
     *
     * @return the modify time
     */
    public static String getModifyTime() {
        // Formats the current time in the default time zone. The result has the year, then month
        // and day run together, then the 24-hour hour, minute and second, all joined by
        // underscores.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MMdd_HH_mm_ss");
        long time = System.currentTimeMillis();
        Date curDate = new Date(time);
        return format.format(curDate);
    }

    public static String getModifyTime(String format, long timeMillSeconds) {
        SimpleDateFormat timeFormat = null;
        // A null format falls back to the same pattern as getModifyTime().
        if (null == format) {
            timeFormat = new SimpleDateFormat("yyyy_MMdd_HH_mm_ss");
        } else {
            timeFormat = new SimpleDateFormat(format);
            timeFormat.setTimeZone(TimeZone.getTimeZone("GT+00:00"));
        }
        Date curDate = new Date(timeMillSeconds);
        return timeFormat.format(curDate);
    }

    /**
     * Gets exif orientation.
     *
     * @param filepath the filepath
     * @return the exif orientation
     */
    public static int getExifOrientation(String filepath) {
        // Stays 0 when the file cannot be read, has no orientation tag, or holds a value other
        // than the three rotations below, such as a normal or mirrored orientation.
        int degree = 0;
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {

        }

        if (exif != null) {
            //TAG_ORIENTATION读取的是 1 3 6 8
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            }
        }
        return degree;
    }

    /**
     * Gets md 5 str.
     *
     * @param str the str
     * @return the md 5 str
     */
    public static String getMD5Str(String str) {
        // Hashes the UTF-8 bytes of str and returns 32 lower-case hex characters; a null str
        // throws NullPointerException.
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();

            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();

        StringBuffer md5StrBuff = new StringBuffer();

        for (int i = 0; i < byteArray.length; i++) {
            // The 0xFF mask turns a negative byte such as -1 into 255, giving "ff". Bytes below
            // 0x10 give only one hex digit, so a zero is prefixed to keep two characters per byte:
            // 0x0A becomes "0a", not "a".
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        }

        return md5StrBuff.toString();
    }


    /**
     * Gets time stamp.
     *
     * @return the time stamp
     */
    public static String getTimeStamp() {
        // Produces a 14-digit string in the default time zone: four digits for the year and two
        // each for month, day, 24-hour hour, minute and second.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        //获取当前时间
        Date date = new Date(System.currentTimeMillis());
        return simpleDateFormat.format(date);
    }

    /**
     * Passes through whatever DateUtils throws, so callers must handle a checked Exception.
     */
    public static String getTimeStampNew() throws Exception{
        return DateUtils.getCurrentDateString();
    }

    /**
     * Gets time stamp.
     *
     * @param format the format
     * @return the time stamp
     */
    public static String getTimeStamp(String format) {
        SimpleDateFormat simpleDateFormat = null;
        // A null format falls back to the 14-digit pattern of getTimeStamp().
        if (null == format) {
            simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        } else {
            simpleDateFormat = new SimpleDateFormat(format);
        }

        //获取当前时间
        Date date = new Date(System.currentTimeMillis());
        return simpleDateFormat.format(date);
    }


    /**
     * 固件 版本分析提示
     *
     * @param newVersion the new version
     * @param version    the version
     * @return boolean boolean
     */
    public static boolean firmwareVersionCompar(String newVersion,String version){
        // Plain string equality: true only when both versions are identical, case included; a null
        // newVersion throws NullPointerException.
        return newVersion.equals(version);
    }




    /**
     * Gets memory info.
     *
     * @return the memory info
     */
    public static long getMemoryInfo(Context context, File file) {
        // Returns the available bytes, block size times available blocks: 4096-byte blocks with
        // 1000 free give 4096000.
        StatFs stat = new StatFs(file.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocksLong();
        String totalSize = Formatter.formatFileSize(context, blockSize * totalBlocks);
        long availableSize = blockSize * availableBlocks;
        String availableiSize = Formatter.formatFileSize(context, availableSize);
        return availableSize;
    }

    /**
     * Is screen oriatation portrait boolean.
     *
     * @param context the context
     * @return the boolean
     */
    public static boolean isScreenOriatationPortrait(Context context) {
        // Square and undefined orientations count as not portrait.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    public static Intent getInstallIntent(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        intent.setDataAndType(Uri.fromFile(new File(file.getAbsolutePath())),
                "application/vnd.android.package-archive");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Uses a FileProvider content URI instead, with a read grant so the receiving app can open it.
     * The hard-coded authority must match a provider declared for this app, or getUriForFile
     * throws.
     */
    public static Intent getInstallIntent(File file, Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        intent.setDataAndType(FileProvider.getUriForFile(context, "com.jason.Yueme.provider",
                file),
                "application/vnd.android.package-archive");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Expects versions of exactly three dot-separated parts. The first part carries one leading
     * character that is dropped before parsing, so "V1.2.5" gives major 1. Returns true when the
     * latest major is larger, or the majors match and the latest middle number is larger, and
     * ignores the third part. So "V1.2.5" to "V1.3.0"
     * is forced, while "V1.2.5" to "V1.2.9" is not. Non-numeric parts give false.
     */
    public static boolean checkForcesUpdate(String old, String latest) {
        String[] splitOld = old.split(("\\."));
        String[] splitLatest = latest.split(("\\."));
        Logger.i(TAG, "checkForcesUpdate:splitOld=" + old + ",splitLatest=" + latest);
        if (splitOld.length == 3 && splitLatest.length == 3) {
            // Both first parts need more than one character so that substring(1) leaves something
            // to parse; "V" alone fails this check and gives false.
            if (splitOld[0].length() > 1 && splitLatest[0].length() > 1) {
                String o1 = splitOld[0].substring(1);
                String l1 = splitLatest[0].substring(1);
                try {
                    if (Integer.parseInt(l1) > Integer.parseInt(o1)) {
                        return true;
                    }
                    if (Integer.parseInt(l1) == Integer.parseInt(o1)
                            && Integer.parseInt(splitLatest[1]) > Integer.parseInt(splitOld[1])) {
                        return true;
                    }
                } catch (Error e) {
                    Logger.d(TAG, "版本解析错误");
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return false;
    }

    public static int checkNum = 0;

    /**
     * Once checkKyFirmwareUpdate has passed its guard, this is 1, and later calls do nothing until
     * some code resets it.
     */
    public static int checkKyNum = 0;

    /**
     * The counter is raised before any comparison, so even a run that finds no update blocks later
     * calls; null or empty versions return early without using the attempt. Example: "V1.2.5" to
     * "V1.2.9" is not forced, but checkFirmwareUpdate sees equal middle parts and 9 above 5, so a
     * download starts.
     */
    public static void checkKyFirmwareUpdate(Context context, String old, String latest, String url) {
        if (!TextUtils.isEmpty(old) && !TextUtils.isEmpty(latest) && checkKyNum <= 0) {
            checkKyNum++;
            if (checkForcesUpdate(old,latest)) {
                NeedDownloadCount++;
                NetworkUtil.downLoadKyFirmware(url, context);
                return;
            }
            String[] splitOld = old.split(("\\."));
            String[] splitLatest = latest.split(("\\."));
            if (splitOld.length != 3 || splitLatest.length != 3) {
                return;
            }
            try {
                if (checkFirmwareUpdate(old, latest)) {
                    NeedDownloadCount++;
                    NetworkUtil.downLoadKyFirmware(url, context);
                }
            } catch (Error e) {
                Logger.d(TAG, "版本解析错误");
            }
        }
    }

    /**
     * Separate guard for checkKyFirmwareUpdate_A, independent of checkKyNum.
     */
    public static int checkKyNum_A = 0;

    /**
     * Same flow as checkKyFirmwareUpdate with its own one-shot counter, but it also logs the
     * forced-update result and passes latest to the download call.
     */
    public static void checkKyFirmwareUpdate_A(Context context, String old, String latest, String url) {
        if (!TextUtils.isEmpty(old) && !TextUtils.isEmpty(latest) && checkKyNum_A <= 0) {
            checkKyNum_A++;
            boolean checkForcesUpdate = checkForcesUpdate(old, latest);
            Logger.i(TAG, "checkFirmwareUpdate:" + checkForcesUpdate);
            if (checkForcesUpdate) {
                NeedDownloadCount++;
                NetworkUtil.downLoadKyFirmware_A(url,latest, context);
                return;
            }
            String[] splitOld = old.split(("\\."));
            String[] splitLatest = latest.split(("\\."));
            if (splitOld.length != 3 || splitLatest.length != 3) {
                return;
            }
            try {
                if (checkFirmwareUpdate(old, latest)) {
                    NeedDownloadCount++;
                    NetworkUtil.downLoadKyFirmware_A(url, latest, context);
                }
            } catch (Error e) {
                Logger.d(TAG, "版本解析错误");
            }
        }
    }

    public static int checkKyNum_B = 0;

    /**
     * Same flow again, using counter checkKyNum_B and the _B download call, which also receives
     * latest.
     */
    public static void checkKyFirmwareUpdate_B(Context context, String old, String latest, String url) {
        if (!TextUtils.isEmpty(old) && !TextUtils.isEmpty(latest) && checkKyNum_B <= 0) {
            checkKyNum_B++;
            if (checkForcesUpdate(old,latest)) {
                NeedDownloadCount++;
                NetworkUtil.downLoadKyFirmware_B(url,latest, context);
                return;
            }
            String[] splitOld = old.split(("\\."));
            String[] splitLatest = latest.split(("\\."));
            if (splitOld.length != 3 || splitLatest.length != 3) {
                return;
            }
            try {
                if (checkFirmwareUpdate(old,latest)) {
                    NeedDownloadCount++;
                    NetworkUtil.downLoadKyFirmware_B(url, latest, context);
                }
            } catch (Error e) {
                Logger.d(TAG, "版本解析错误");
            }
        }
    }


    /**
     * Compares only the middle and last parts and ignores the first. Returns true when the latest
     * middle number is larger, or when the middles match and the latest last number is larger.
     * "V1.2.5" to "V1.3.0" and to "V1.2.9" both give true; "V1.2.9" to "V1.2.5" gives false. Wrong
     * part counts or non-numeric parts give false.
     */
    public static boolean checkFirmwareUpdate(String old, String latest) {
        if (TextUtils.isEmpty(old) || TextUtils.isEmpty(latest)) {
            return false;
        }
        checkForcesUpdate(old,latest);
        String[] splitOld = old.split(("\\."));
        String[] splitLatest = latest.split(("\\."));
        if (splitOld.length != 3 || splitLatest.length != 3) {
            return false;
        }
        try {
            if ((Integer.parseInt(splitLatest[1]) > Integer.parseInt(splitOld[1])) || (Integer.parseInt(splitLatest[1]) == Integer.parseInt(splitOld[1]))
                    && Integer.parseInt(splitLatest[2]) > Integer.parseInt(splitOld[2])) {
                return true;
            }
        } catch (Exception e) {
            Logger.d(TAG, "版本解析错误");
        }
        return false;
    }

    public static int HasdDownloadCount = 0;
    /**
     * Raised by each checkKyFirmwareUpdate variant just before it starts a download.
     */
    public static int NeedDownloadCount = 0;
    //判断APP是否处于前台
    public static boolean isForeground(Activity activity) {
        // Checks whether this activity's own class is the top activity of the most recent task.
        return isForeground(activity, activity.getClass().getName());
    }

    /**
     * 判断某一个类是否存在任务栈顶部
     */
    public static boolean isForeground(Context context, String className) {
        // A null context or empty class name returns false before any system call.
        if (context == null || TextUtils.isEmpty(className))
            return false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            // Only the single most recent task is fetched, and the match needs the exact fully
            // qualified class name.
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName()))
                return true;
        }
        return false;
    }
}
