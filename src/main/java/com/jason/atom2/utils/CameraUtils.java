/*
 * Singleton shared by the capture code. It builds the output path of each photo, video,
 * night-scene, panorama and light-field frame into currentPath, and it turns the phone orientation
 * into the output rotation that M2Camera2 uses. It also picks preview sizes from the camera's
 * stream map and hands finished files to the media scanner. Several methods write currentPath and
 * later steps read it, so a path must be built before the capture that uses it, and the last
 * writer wins. After initHandler, a HandlerThread runs light-field captures until destroy.
 */
package com.jason.atom2.utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.communication.LoadMedia;
import com.jason.atom2.model.BroadcastActionEvent;
import com.jason.common.SnoppaApp;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.jason.common.utils.SaveMediaUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

/**
 * Shared camera state (rotation, beauty flag, ordinary capture size) and the media paths every
 * capture job writes to.
 */
public class CameraUtils {
    private static final String TAG = "CameraUtils";

    /**
     * Copied once when the class loads.
     */
    public static String Internal_SD_Card_Root = SaveMediaUtils.Internal_SD_Card_Root;
    /**
     * Media root, always ending with '/'.
     */
    public static String BASE_PATH = SaveMediaUtils.getBasePath();

    private static CameraUtils mInstance;

    /**
     * Empty until a path is built. While it is empty, setLightFieldPath and addInitRecorderVector
     * leave everything unchanged.
     */
    private String currentPath = "";
    private boolean beautyFilter;
    private boolean showSaveToast = true;
    // Phone orientation snapped to 0/90/180/270, and the output rotation derived from it.
    private int orientation = 0;
    /**
     * Stays 90 until setCameraRotation runs, which matches a back camera on an upright phone.
     */
    private int cameraRotation = 90;
    private CameraSize ordinarySize = new CameraSize(0, 0, null);
    /**
     * Paths of prepared .mp4 outputs, kept until clearInitRecorderVector checks them.
     */
    private final Vector<String> initRecorderVector = new Vector<>();
    private HandlerThread handlerThread;
    private Handler handler;

    private CameraUtils() {
    }

    public static CameraUtils getInstance() {
        if (mInstance == null) {
            synchronized (CameraUtils.class) {
                if (mInstance == null) mInstance = new CameraUtils();
            }
        }
        return mInstance;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Builds the next output path: "IMG-<time>.jpg" or "VID-<time>.mp4" in the folder of the job.
     * type (photos): 0 photo, 1 light field, 2 light painting, 3 night scene, 5 panorama.
     */
    public void saveMediaPath(boolean isVideo, int type, Context context) {
        // BASE_PATH is re-read on every call, so a changed storage root applies to the next file.
        BASE_PATH = SaveMediaUtils.getBasePath();
        String dir = BASE_PATH;
        if (!isVideo) {
            // Any other photo type, such as 0 or 4, and every video go straight into BASE_PATH.
            switch (type) {
                case 1:
                    dir = BASE_PATH + "lightField/";
                    break;
                case 2:
                    dir = BASE_PATH + "lightPainting/";
                    break;
                case 3:
                    dir = BASE_PATH + "nightScene/";
                    break;
                case 5:
                    dir = BASE_PATH + "analogPanoramic/";
                    break;
            }
        }
        createdDirWithPath(dir, false);
        // Names use a millisecond timestamp. For example, a type-3 photo taken at time 1000
        // becomes BASE_PATH + "nightScene/IMG-1000.jpg".
        currentPath = dir + (isVideo ? "VID-" : "IMG-") + System.currentTimeMillis() + (isVideo ? ".mp4" : ".jpg");
        Log.d(TAG, "saveMediaPath: " + currentPath);
    }

    public String getRecorderPath(Context context) {
        // Always builds a video path in BASE_PATH, and this also replaces currentPath.
        saveMediaPath(true, 0, context);
        return currentPath;
    }

    public CameraSize getOrdianrySize() {
        return ordinarySize;
    }

    public void setOrdinarySize(CameraSize size) {
        // A null size keeps the previous one.
        if (size != null) ordinarySize = size;
    }

    public boolean isBeautyFilter() {
        return beautyFilter;
    }

    public void setBeautyFilter(boolean beautyFilter) {
        this.beautyFilter = beautyFilter;
    }

    public void setShowSaveToast(boolean showSaveToast) {
        this.showSaveToast = showSaveToast;
    }

    public boolean isFrontCamera() {
        // Camera id 1 counts as front; any other id counts as back.
        return Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
    }

    /**
     * Output rotation of stills and recordings: sensor orientation combined with the phone
     * orientation (90 for a back camera held upright).
     */
    public int getCameraRotation() {
        return cameraRotation;
    }

    /**
     * Takes the raw orientation (0..359) of the phone, snaps it to a quarter turn and passes the
     * resulting rotation on to M2Camera2.
     */
    public void setCameraRotation(int degrees) {
        // Negative input leaves both the orientation and the rotation unchanged.
        if (degrees < 0) return;
        // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 350 gives 360, which
        // the modulo turns into 0.
        orientation = ((degrees + 45) / 90 * 90) % 360;
        boolean front = isFrontCamera();
        Integer sensor = M2Camera2.getInstance().getCharacteristics_sensor_orientation();
        // When the camera reports no sensor orientation, this falls back to 270 for a front camera
        // and 90 for a back one.
        int sensorOrientation = sensor != null ? sensor : (front ? 270 : 90);
        if (front) {
            // For a front camera the phone turn counts the other way. For example, sensor 270 and
            // orientation 90 give (270-90+360)%360 = 180, while a back sensor of 90 with
            // orientation 90 gives 180 as well.
            cameraRotation = (sensorOrientation - orientation + 360) % 360;
        } else {
            cameraRotation = (sensorOrientation + orientation) % 360;
        }
        M2Camera2.getInstance().setCurrent_rotation(cameraRotation);
    }

    public void setCameraZoom(float zoom) {
        // Before the camera is configured, the zoom goes only into the stored parameters, not to
        // the camera.
        if (M2Camera2.getInstance().isCameraConfig()) {
            M2Camera2.getInstance().setZoom(zoom);
        } else {
            Atom2Account.getInstance().userInfo.camera2Parameters.setCameraZoom(zoom);
        }
    }

    /**
     * Time-lapse frames keep the focus steady: continuous-picture AF.
     */
    public void setFocusMode() {
        M2Camera2.getInstance().setFocusMode(android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
    }

    /**
     * Largest camera preview size with the ratio of proportion (0 4:3, 1 16:9, 2 1:1, else the
     * surface's own), whose long side fits the surface; null if the camera lists none.
     */
    public CameraSize getChangeSize(int surfaceWidth, int surfaceHeight, int proportion) {
        Size[] sizes = null;
        try {
            Context context = SnoppaApp.getContext();
            CameraManager manager = context == null ? null : (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                String id = String.valueOf(Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId());
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map != null) sizes = map.getOutputSizes(SurfaceTexture.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "getChangeSize: " + e);
        }
        // A missing context, camera service, map or size list, or any failure while querying,
        // yields null.
        if (sizes == null || sizes.length == 0) return null;
        float ratio;
        if (proportion == 0) {
            ratio = 4f / 3f;
        } else if (proportion == 1) {
            ratio = 16f / 9f;
        } else if (proportion == 2) {
            ratio = 1f;
        } else {
            int min = Math.min(surfaceWidth, surfaceHeight);
            // For example, a 1080×1920 surface gives 1920/1080 ≈ 1.78. A short side of zero or
            // less falls back to 16:9.
            ratio = min <= 0 ? 16f / 9f : (float) Math.max(surfaceWidth, surfaceHeight) / min;
        }
        int longSide = Math.max(surfaceWidth, surfaceHeight);
        Size best = null;
        Size bestAny = null;
        for (Size s : sizes) {
            // Each size is compared as long side over short side, so portrait and landscape
            // entries match alike, and the returned size is always ordered long side first.
            int w = Math.max(s.getWidth(), s.getHeight());
            int h = Math.min(s.getWidth(), s.getHeight());
            // The tolerance is 0.02, so 1920×1080 (1.778) matches 16:9 and 1440×1080 (1.333)
            // matches 4:3.
            if (h == 0 || Math.abs((float) w / h - ratio) > 0.02f) continue;
            // bestAny tracks the largest matching size whatever the surface, so an oversized match
            // is returned when nothing fits the long side.
            if (bestAny == null || w * h > bestAny.getWidth() * bestAny.getHeight()) bestAny = new Size(w, h);
            // A long side of 0 or less sets no limit.
            if (longSide > 0 && w > longSide) continue;
            if (best == null || w * h > best.getWidth() * best.getHeight()) best = new Size(w, h);
        }
        if (best == null) best = bestAny;
        if (best == null) return null;
        return new CameraSize(best.getWidth(), best.getHeight(), null);
    }

    /**
     * Makes the folder; with clean set, empties it first.
     */
    public void createdDirWithPath(String path, boolean clean) {
        if (path == null) return;
        File dir = new File(path);
        // Each entry inside is passed to deleteDirWithFile; the folder itself is kept.
        if (clean && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) deleteDirWithFile(f);
            }
        }
        // A failed mkdirs is only logged, and the method returns normally.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "createdDirWithPath: cannot create " + path);
        }
    }

    public void deleteDirWithFile(File file) {
        FileUtil.deleteAllFiles(file);
    }

    public String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Thresholds use binary units. For example, 1023 gives "1023B" and 1536 gives "1.50KB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * Recording time: "mm:ss", or "h:mm:ss" from one hour on.
     */
    public String stringForTime1(int seconds) {
        // For example, 3725 s gives "1:02:05" and 125 s gives "02:05".
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * Scans a finished file; with isUpdateUI the album is told about it afterwards.
     */
    public void saveMedia(String path, final boolean isUpdateUI) {
        Context context = SnoppaApp.getContext();
        if (context == null || path == null) return;
        // Only when the scan completes, and only with isUpdateUI set, is the change posted on
        // EventBus and the file added to LoadMedia.
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (isUpdateUI) {
                            EventBus.getDefault().post(new BroadcastActionEvent("action_media_change", path));
                            LoadMedia.getInstance().addFile(path);
                        }
                    }
                });
    }

    /**
     * Night-scene frame: frame index in the temporary folder, then one still capture. Without a
     * reported exposure time the shot goes through the AF/AE precapture sequence instead.
     */
    public void takeNightScene(String dir, int index, boolean noExposure) {
        createdDirWithPath(dir, false);
        // Replaces currentPath, so the capture that follows writes here. For example, index 2
        // gives dir + "nightScene-2.jpg". dir must end with a separator, because it is joined as
        // is.
        currentPath = dir + "nightScene-" + index + ".jpg";
        if (noExposure) {
            // Without an exposure, the shot goes through lockFocus. Otherwise a picture is taken
            // directly at the current focus distance, or at 0 when none is reported.
            M2Camera2.getInstance().lockFocus();
        } else {
            Float distance = M2Camera2.getInstance().getCurrentDistance();
            M2Camera2.getInstance().takePicture(M2Camera2.TAKEMODE_FOCUSING, false, distance == null ? 0f : distance);
        }
    }

    /**
     * Panorama frame path; the capture itself is started by PanoramicHelper (lockFocus).
     */
    public void takeAnalogPanoramic(String dir, int index) {
        createdDirWithPath(dir, false);
        // Only sets currentPath; no capture starts here.
        currentPath = dir + "panorama-" + index + ".jpg";
    }

    /**
     * Light-field frame: the focus index goes after the time, e.g. "IMG-1000-3.jpg".
     */
    public void setLightFieldPath(int index) {
        // For example, ".../IMG-1000.jpg" with index 3 becomes ".../IMG-1000-3.jpg". The next
        // call, with 4, first cuts "-3" and gives ".../IMG-1000-4.jpg".
        int dot = currentPath.lastIndexOf(".");
        if (dot < 0) return;
        String head = currentPath.substring(0, dot);
        int dash = head.lastIndexOf("-");
        // Drop an index a previous frame put there.
        if (dash > 0 && head.lastIndexOf("-", dash - 1) > head.lastIndexOf("/")) {
            head = head.substring(0, dash);
        }
        currentPath = head + "-" + index + currentPath.substring(dot);
    }

    public void handlerTakeMoveFocus(final int index) {
        Runnable take = new Runnable() {
            @Override
            public void run() {
                setLightFieldPath(index);
                M2Camera2.getInstance().takeMoveFocusPicture();
            }
        };
        // Without initHandler, the capture runs at once on the caller's thread.
        if (handler != null) {
            handler.post(take);
        } else {
            take.run();
        }
    }

    public void initHandler() {
        // Repeated calls keep the thread already running.
        if (handlerThread != null) return;
        handlerThread = new HandlerThread("CameraUtils");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void destroy() {
        // Pending runnables are removed before the looper quits, so queued light-field captures do
        // not run after destroy.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (handlerThread != null) handlerThread.quitSafely();
        handlerThread = null;
        handler = null;
    }

    /**
     * Remembers each recorder output prepared ahead of a recording.
     */
    public void addInitRecorderVector() {
        // Only video paths are recorded, so this belongs right after a recorder path has been
        // built.
        if (currentPath != null && currentPath.endsWith(".mp4")) initRecorderVector.add(currentPath);
    }

    /**
     * Deletes the prepared recorder outputs that stayed empty.
     */
    public void clearInitRecorderVector() {
        for (String path : initRecorderVector) {
            File file = new File(path);
            // Files that received data, and files that are missing, are left alone. The list is
            // emptied either way.
            if (file.exists() && file.length() == 0) file.delete();
        }
        initRecorderVector.clear();
    }
}
