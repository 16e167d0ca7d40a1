/*
 * Chooses where captured media is saved, either a folder under the primary external storage root
 * or a folder on a removable SD card, and carries out file operations that fall back to the
 * Storage Access Framework when direct java.io access fails. getSD must run first: it stores the
 * Context in static state and finds the first removable volume, and later calls read both through
 * context and External_SD_Card_Root. The SD card's tree URI, root path and extra path are read
 * from the "m2parameter" SharedPreferences. When that URI cannot be used or a SAF call fails,
 * useExternalSDCardException moves BASE_PATH back to internal storage and clears the stored URI.
 * All of this state is static and shared by every caller.
 */
package com.jason.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 保存媒体的工具类
 */
public class SaveMediaUtils {

    private static final String TAG = "SaveMediaUtils";
    //internal_sd_card
    public static String Internal_SD_Card_Root = Environment.getExternalStorageDirectory().getAbsolutePath();
    //external_sd_card
    public static String External_SD_Card_Root;
    /**
     * Set by getSD and passed to every preference lookup; while it is null those lookups return
     * null, so getDocumentFile and the SAF methods return null.
     */
    private static Context context;

    /**
     * Reports the result of the last getSD scan; it is false before the first scan.
     */
    public static boolean isHasSDcard() {
        Log.d(TAG, "isHasSDcard: hasSDcard =" + hasSDcard);
        return hasSDcard;
    }

    /**
     * True only when getSD found a removable, mounted volume whose path differs from the internal
     * root.
     */
    private static boolean hasSDcard;
    /**
     * Whether saving targets the SD card; getBasePath clears it whenever BASE_PATH lies under the
     * internal root.
     */
    private static boolean useSDcard;

    /**
     * Internal save folder, independent of which folder BASE_PATH currently selects.
     */
    public static String getSnoppaInternalPath() {
        return Internal_SD_Card_Root + "/SmartCam/";
    }

    /**
     * SD save folder: External_SD_Card_Root plus the stored extra path, if any, plus a trailing
     * slash; e.g. root /sd with extra path /DCIM gives /sd/DCIM/.
     */
    public static String getSnoppaExternalPath() {
        String extraPath = getUseSDCardExtraPath(context);
        if (extraPath == null) {
            return External_SD_Card_Root + "/";
        }
        return External_SD_Card_Root + extraPath + "/";
    }
    /**
     * Current save folder, always ending in a slash; it starts on internal storage and is switched
     * by setUseSDcard.
     */
    private static String BASE_PATH = Internal_SD_Card_Root + "/SmartCam/";

    /**
     * Before returning, resets useSDcard if the path points into internal storage, so the flag
     * matches a fallback made elsewhere, such as setUseSDcard(true) failing to create the SD
     * folder.
     */
    public static String getBasePath() {
        if (BASE_PATH != null && BASE_PATH.contains(Internal_SD_Card_Root)) {
            useSDcard = false;
        }
        Log.i(TAG, "getBasePath: BASE_PATH=" + BASE_PATH + ",useSDcard =" + useSDcard);
        return BASE_PATH;
    }
    /**
     * Switching to the SD card builds the folder from the root and the stored extra path, then
     * tries to create it; if it neither exists nor can be made, the method recurses with false so
     * BASE_PATH falls back to the internal folder.
     */
    public static void setUseSDcard(boolean use) {
        if (use) {
            String extraPath = getUseSDCardExtraPath(context);
            if (extraPath == null) {
                BASE_PATH = External_SD_Card_Root + "/";
            } else {
                BASE_PATH = External_SD_Card_Root + extraPath + "/";
            }
            File file = new File(BASE_PATH);
            if (!(file.exists() || file.mkdirs())) {
                setUseSDcard(false);
            }
        } else {
            BASE_PATH = Internal_SD_Card_Root + "/SmartCam/";
        }
        Log.i(TAG, "setUseSDcard: useSDcard =" + use + ",BASE_PATH =" + BASE_PATH);
        // The flag is set from the argument after any fallback has run; getBasePath later
        // reconciles it with BASE_PATH.
        useSDcard = use;
    }


    /**
     * Returns true if the directory exists or can be created, trying java.io first and then the
     * SAF tree; a null argument or an existing non-directory gives false.
     */
    public static boolean mkdir(File dir) {
        if (dir == null) {
            return false;
        }
        Log.e(TAG, "mkdir: file = " + dir.getAbsolutePath());
        if (dir.exists()) {
            return dir.isDirectory();
        }
        boolean result = dir.mkdirs();
        if (result) {
            return true;
        } else {
            // getDocumentFile creates missing path segments as directories in the granted tree, so
            // an existing, non-null result means the folder now exists.
            DocumentFile document = getDocumentFile(dir, true);
            Log.e(TAG, "mkdir: document =" + document);
            if (document == null) {
                return false;
            }
            if (document.exists()) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Deletes a file or a whole directory tree, and a null argument counts as success. rmdir
     * removes the contents and the target itself, so the File.delete that follows only matters if
     * rmdir failed; SAF deletion is the last resort.
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return true;
        }
        Log.i(TAG, "deleteFile: fileName =" + file.getAbsolutePath());
        boolean result = rmdir(file);
        if (file.delete() || result) {
            return true;
        } else {
            // Looked up with isDirectory false, so a missing final segment would be created as a
            // file before it is deleted.
            DocumentFile document = getDocumentFile(file, false);
            if (document == null) {
                return false;
            }
            return document.delete();
        }
    }

    /**
     * Depth first: children are removed before the directory itself, because File.delete fails on
     * a non-empty directory. Returns true when the path no longer exists, including when it never
     * existed; results for the children are ignored.
     */
    private static boolean rmdir(File fileName) {
        Log.i(TAG, "rmdir: fileName =" + fileName.getAbsolutePath());
        if (fileName.exists()) {

            File[] files = fileName.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    rmdir(file);
                }
            }
            boolean delete = fileName.delete();
            if (delete) {
                return true;
            } else {
                DocumentFile document = getDocumentFile(fileName, true);
                if (document != null) {
                    if (document.delete()) {
                        return true;
                    }
                }
                // A final existence check lets the call succeed if the path is gone even though
                // both deletes reported failure.
                if (!fileName.exists()) {
                    return true;
                }

            }
        } else {
            return true;
        }
        return false;
    }


    /**
     * Maps a java.io path on the SD card to a DocumentFile in the granted tree URI, creating
     * missing segments along the way. The root is External_SD_Card_Root plus the stored extra
     * path; the root itself returns the tree document, and a path outside it returns null.
     * Example: root /sd and file /sd/a/b.jpg give segments a and b.jpg; a is found or created as a
     * directory, then b.jpg is found or created as a directory if isDirectory is true, otherwise
     * as a file.
     */
    public static DocumentFile getDocumentFile(
            final File file, final boolean isDirectory) {
        Log.i(TAG, "getDocumentFile: fileName =" + file.getAbsolutePath() + ",isDirectory = " + isDirectory);
        String extraPath = getUseSDCardExtraPath(context);
        String rootPath;
        if (extraPath == null) {
            rootPath = External_SD_Card_Root;
        } else {
            rootPath = External_SD_Card_Root + extraPath;
        }
        if (rootPath == null) {
            return null;
        }
        String relativePath = null;
        boolean isRoot = false;
        try {
            // The canonical form resolves links and dot segments so the prefix test compares like
            // with like; an I/O error returns null.
            String fullPath = file.getCanonicalPath();
            if (!rootPath.equals(fullPath)) {
                // The +1 skips the separator after the root. A path not under the root gives null.
                if (!fullPath.startsWith(rootPath + "/")) {
                    return null;
                }
                relativePath = fullPath.substring(rootPath.length() + 1);
            } else {
                isRoot = true;
            }
        } catch (IOException e) {
            return null;
        } catch (Exception f) {
            return null;
        }
        String uri = getUseSDCardUri(context);
        if (uri == null) {
            return null;
        }
        Uri treeUri = Uri.parse(uri);
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        if (isRoot) {
            return document;
        }
        String[] parts = relativePath.split("\\/");
        for (int i = 0; i < parts.length; i++) {
            // findFile or a create call can return null, and the walk then stops with null.
            if (document == null) {
                return document;
            }
            DocumentFile nextDocument = document.findFile(parts[i]);
            if (nextDocument == null) {
                // Segments before the last are always directories; only the final segment can
                // become a file, and it is created with the MIME type string "image".
                if ((i < parts.length - 1) || isDirectory) {
                    nextDocument = document.createDirectory(parts[i]);

                } else {
                    nextDocument = document.createFile("image", parts[i]);
                }
            }
            document = nextDocument;
        }
        return document;
    }

    /**
     * Fallback after any SAF failure: saving returns to the internal folder and the stored tree
     * URI is erased, so later SAF calls return null until a new URI is saved.
     */
    public static void useExternalSDCardException() {
        setUseSDcard(false);
        saveUseSDCardUri(context, null);
    }

    /**
     * Creates a document named after the last path segment of mediaFile in the granted SD tree and
     * returns its content URI, or null on failure. The MIME type comes from the extension: dng
     * maps to image/dng, jpg to image/jpeg, mp4 to video/mp4, and any other extension leaves it
     * null. Example: /x/IMG_1.jpg gives the name IMG_1.jpg and image/jpeg.
     */
    public static Uri createOutputMediaFileSAF(String mediaFile) {
        Log.e(TAG, "createOutputMediaFileSAF: mediaFilePath =" + mediaFile);
        String fileName = mediaFile.substring(mediaFile.lastIndexOf("/") + 1);
        String type = fileName.substring(fileName.lastIndexOf(".") + 1);
        String mimeType = null;
        if ("dng".equals(type)) {
            mimeType = "image/dng";
        } else if ("jpg".equals(type)) {
            mimeType = "image/jpeg";
        } else if ("mp4".equals(type)) {
            mimeType = "video/mp4";
        }
        try {
            return createOutputFileSAF(fileName, mimeType);
        } catch (IOException e) {
            e.printStackTrace();
            useExternalSDCardException();
        }
        useExternalSDCardException();
        return null;
    }

    /**
     * Creates the document directly under the tree's root document, not under the extra path. A
     * null result or any runtime exception from the content resolver turns SD saving off and is
     * rethrown as IOException. Returns null when no tree URI is stored or the stored one fails
     * validation.
     */
    private static Uri createOutputFileSAF(String displayName, String mimeType) throws IOException {
        try {
            String uri = getUseSDCardUri(context);
            if (uri == null) {
                return null;
            }
            Uri treeUri = Uri.parse(uri);

            // A tree URI names a tree, not a document, so the root document URI must be built
            // before createDocument can add a child to it.
            String documentId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);

            Uri uri1 = DocumentsContract.createDocument(context.getContentResolver(), documentUri, mimeType, displayName);

            if (uri1 == null) {
                useExternalSDCardException();
                throw new IOException();
            }
            return uri1;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            useExternalSDCardException();
            throw new IOException();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            useExternalSDCardException();
            throw new IOException();
        } catch (SecurityException e) {
            e.printStackTrace();
            useExternalSDCardException();
            throw new IOException();
        } catch (Exception e) {
            e.printStackTrace();
            useExternalSDCardException();
            throw new IOException();
        }
    }

    /**
     * Must run before the other SD methods: it stores the Context and takes the first removable
     * volume reported. A removable volume at the internal root counts as no SD card; otherwise the
     * card counts as present only when it is mounted. With no removable volume,
     * External_SD_Card_Root keeps its previous value.
     */
    public static void getSD(Context context) {
        SaveMediaUtils.context = context;
        hasSDcard = false;
        ArrayList<Volume> volumeList = getVolume(context);
        for (int i = 0; i < volumeList.size(); i++) {
            Volume volume = volumeList.get(i);
            if (volume.isRemovable()) {
                External_SD_Card_Root = volume.getPath();
                if (Internal_SD_Card_Root.equals(External_SD_Card_Root)) {
                    hasSDcard = false;
                } else {
                    if (volume.isMounted()) {
                        hasSDcard = true;
                    } else {
                        hasSDcard = false;
                    }
                }
                break;
            }
        }
        Log.d(TAG, "getSD: hasSDcard =" + hasSDcard + ",External_SD_Card_Root=" + External_SD_Card_Root + ",");
    }

    /**
     * Removes the app-specific folder on the SD card on a background thread; it does nothing when
     * no card was detected or the folder is absent.
     */
    public static void delectSDFile() {
        if (!hasSDcard) {
            return;
        }
        String snoppaPath = External_SD_Card_Root + "/Android/data/" + context.getPackageName() + "/" + "files/SmartCam";
        final File file = new File(snoppaPath);
        // delete dir and files
        if (file.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteDirWihtFile(file);
                }
            }).start();
        }
    }

    /**
     * Recursively deletes files, then subdirectories, then the directory itself; individual
     * failures are ignored and exceptions are only logged.
     */
    private static void deleteDirWihtFile(File dir) {
        Log.d(TAG, "deleteDirWihtFile: ");
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        try {
            if (dir.listFiles() != null) {
                for (File file : dir.listFiles()) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        deleteDirWihtFile(file);
                    }
                }
            }
            dir.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain holder for one storage volume as reported by StorageManager.
     */
    public static class Volume {
        protected String path;
        protected boolean removable;
        protected boolean mounted;

        public String getPath() {
            return path;
        }

        public boolean isMounted() {
            return mounted;
        }

        public boolean isRemovable() {
            return removable;
        }

        public void setMounted(boolean mounted) {
            this.mounted = mounted;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setRemovable(boolean removable) {
            this.removable = removable;
        }
    }

    /**
     * Reads the volume list through reflection and copies each volume's path, removable flag and
     * mount state into a Volume. A volume whose reflective calls throw one of the three caught
     * exceptions is skipped; any other failure stops the scan and returns whatever was collected,
     * which may be an empty list.
     */
    public static ArrayList<Volume> getVolume(Context context) {
        ArrayList<Volume> volumes = new ArrayList<Volume>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
            getVolumeList.setAccessible(true);
            Object[] list = (Object[]) getVolumeList.invoke(storageManager);
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    try {
                        Volume volume = new Volume();
                        Method getInfo = list[i].getClass().getMethod("getPath");
                        String path = (String) getInfo.invoke(list[i]);
                        volume.setPath(path);
                        Method isRemovable = list[i].getClass().getMethod("isRemovable");
                        Boolean blnRemovable = (Boolean) isRemovable.invoke(list[i]);
                        volume.setRemovable(blnRemovable);
                        Method m1 = storageManager.getClass().getMethod("getVolumeState", String.class);
                        String mountedString = (String) m1.invoke(storageManager, path);
                        // Only the exact MEDIA_MOUNTED state counts as mounted; a read-only or any
                        // other state is treated as unmounted.
                        if (mountedString.equals(Environment.MEDIA_MOUNTED)) {
                            volume.setMounted(true);
                        } else {
                            volume.setMounted(false);
                        }
                        volumes.add(volume);

                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        Log.e(TAG, "getVolume: IllegalAccessException e =" + e);

                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        Log.e(TAG, "getVolume: InvocationTargetException e =" + e);

                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        Log.e(TAG, "getVolume: NoSuchMethodException e =" + e);

                    }
                }
            } else {
                Log.i(TAG, "null-------------------------------------");
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return volumes;
    }


    /**
     * Storing null clears the saved tree URI, which has the same effect as removing the key; apply
     * writes to disk asynchronously.
     */
    public static void saveUseSDCardUri(Context context, String uri) {
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences("m2parameter", 0);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("sdcarduri", uri);

        editor.apply();//缓存不确定是否成功，异步提交
    }

    /**
     * Optional subfolder appended to the SD root; null means paths use the SD root itself.
     */
    public static String getUseSDCardExtraPath(Context context) {
        if (context == null) return null;
        SharedPreferences sp = context.getSharedPreferences("m2parameter", 0);
        return sp.getString("extrapath", null);
    }

    /**
     * Stored SD root path, used here only to check that the saved tree still points at an existing
     * folder.
     */
    public static String getUseSDCardRootPath(Context context) {
        if (context == null) return null;
        SharedPreferences sp = context.getSharedPreferences("m2parameter", 0);

        return sp.getString("rootpath", null);
    }


    /**
     * Returns the saved tree URI only if the stored root plus extra path exists on disk; otherwise
     * it switches saving back to internal storage and returns null. With no saved URI it returns
     * null without any check.
     */
    public static String getUseSDCardUri(Context context) {
        if (context == null) return null;
        SharedPreferences sp = context.getSharedPreferences("m2parameter", 0);
        String uri = sp.getString("sdcarduri", null);
        if (uri != null) {

            String extraPath = getUseSDCardExtraPath(context);
            String rootPath = getUseSDCardRootPath(context);
            if (extraPath != null) {
                rootPath += extraPath;
            }
            if (rootPath == null) {
                setUseSDcard(false);
                return null;
            }
            File file = new File(rootPath);
            if (!file.exists()) {
                setUseSDcard(false);
                return null;
            }
        }
        return uri;
    }


    public static boolean isUseSDcard() {
        return useSDcard;
    }
}
