/*
 * Gathers one camera's capabilities together with the capture settings chosen for it.
 * initCameraResolutions reads CameraCharacteristics in a fixed order: value ranges (clamping
 * stored values), frame-rate ranges, size lists sorted largest first, label tables for video,
 * time-lapse, slow motion and photo, the current selections, and finally the encoder bit rates;
 * each step uses lists built by the earlier ones. The camera helpers then read the tables and
 * selections through getters and change them through setters. Because the object is serialized,
 * restored selections survive and are kept while the camera still offers them; the transient
 * context falls back to SnoppaApp's context.
 */
package com.jason.common.model.atom2;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.Size;

import com.jason.common.SnoppaApp;
import com.jason.common.model.common.CameraSize;
import com.jason.common.model.common.CameraVideoSize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The sizes, frame rates and capture values of one camera. Built without touching the camera;
 * initCameraResolutions reads the camera's characteristics and picks the sizes the helpers use.
 * Saved as part of Atom2UserInfo, so the context is not serialized.
 */
public class Atom2Camera2Parameters implements Serializable {

    private static final String TAG = "Atom2Camera2Parameters";
    /**
     * A fixed UID keeps instances saved earlier readable after the class is rebuilt, as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1234567891005L;

    // Labels the resolution tables are built for, with their target sizes.
    private static final String[] VIDEO_LABELS = {Atom2CameraResolutions.VIDEO_4K,
            Atom2CameraResolutions.VIDEO_1080P, Atom2CameraResolutions.VIDEO_720P, Atom2CameraResolutions.VIDEO_480P};
    private static final String[] VIDEO_HIGH_LABELS = {Atom2CameraResolutions.VIDEO_HIGH_4K,
            Atom2CameraResolutions.VIDEO_HIGH_1080P, Atom2CameraResolutions.VIDEO_HIGH_720P, Atom2CameraResolutions.VIDEO_HIGH_480P};
    /**
     * Each row pairs with the label at the same index in VIDEO_LABELS and VIDEO_HIGH_LABELS: row
     * 1, 1920x1080, belongs to the 1080p labels.
     */
    private static final int[][] VIDEO_TARGETS = {{3840, 2160}, {1920, 1080}, {1280, 720}, {720, 480}};
    private static final String[] SLOW_LABELS = {Atom2CameraResolutions.SLOW_X2, Atom2CameraResolutions.SLOW_X4,
            Atom2CameraResolutions.SLOW_X8, Atom2CameraResolutions.SLOW_X16};
    /**
     * The capture rate each slow label at the same index aims for: X2 wants 60 fps and X16 wants
     * 480 fps.
     */
    private static final int[] SLOW_FPS = {60, 120, 240, 480};
    /**
     * Frame rate a high video label gets when supports60Fps confirms the size can reach it.
     */
    private static final int HIGH_VIDEO_FPS = 60;
    private static final int DEFAULT_VIDEO_FPS = 30;
    // Longest exposure the night scene starts from (250 ms).
    private static final long NIGHT_SCENE_EXPOSURE = 250000000L;
    /**
     * Bit-rate bounds used when no H.264 encoder reports its range or the codec query fails.
     */
    private static final long DEFAULT_MAX_BIT_RATE = 20000000L;
    private static final long DEFAULT_MIN_BIT_RATE = 64000L;

    /**
     * Not saved with the object; getContext refills it from SnoppaApp after deserialization.
     */
    private transient Context context;

    private int cameraId;
    /**
     * -1 means not looked up yet; getExtraCameraId stores the first result and returns it from
     * then on.
     */
    private int extraCameraId = -1;
    private boolean isExtraCamera;
    /**
     * Only reported by getExtraCameraMinusScale while isExtraCamera is set; otherwise the scale is
     * 1.
     */
    private float extraCameraMinusScale = 1.0f;

    /**
     * A 0x0 size matches nothing the camera offers, so the first initSelection replaces it with
     * the 1080p table entry.
     */
    private CameraSize videoSize = new CameraSize(0, 0, null);
    private CameraSize pictureSize = new CameraSize(0, 0, null);
    /**
     * The largest RAW_SENSOR size, or the largest JPEG size when the camera has no raw output.
     */
    private CameraSize rawPictureSize;
    private CameraSize previewSize;
    /**
     * initSizes clears this and the 3:4 size on every init; only their setters fill them again.
     */
    private CameraSize previewSize_16to9;
    private CameraSize previewSize_3to4;
    private CameraSize surfaceSize;
    private CameraSize displaySize;
    /**
     * The chosen high-speed size; a restored one is kept by initSelection while the camera still
     * lists the same dimensions.
     */
    private CameraVideoSize highVideoSize = new CameraVideoSize(0, 0, null);

    /**
     * Every size the recorder outputs (or SurfaceTexture outputs when the recorder lists none),
     * largest first, each carrying its high-speed fps ranges.
     */
    private ArrayList<CameraSize> allVideoSizes = new ArrayList<>();
    /**
     * The sizes offered for the current mode; it starts as a copy of allVideoSizes and
     * resetVideoSizes replaces it.
     */
    private ArrayList<CameraSize> videoSizes = new ArrayList<>();
    private ArrayList<CameraSize> pictureSizes = new ArrayList<>();
    private ArrayList<CameraVideoSize> highVideoSizes = new ArrayList<>();
    /**
     * Normal AE target ranges as {lower, upper}, in the order set by initFpsRanges.
     */
    private ArrayList<int[]> fpsRanges = new ArrayList<>();
    private ArrayList<int[]> allFpsHighRanges = new ArrayList<>();

    /**
     * Per-mode tables built by initTables that map resolution labels to sizes.
     */
    private Atom2CameraResolutions cameraResolutions_video;
    private Atom2CameraResolutions cameraResolutions_slow;
    private Atom2CameraResolutions cameraResolutions_photo;
    private Atom2CameraResolutions cameraResolutions_delay;
    private Atom2CameraResolutions cameraResolutions_panorama;

    /**
     * The current AE range; initSelection keeps it when the camera lists it or when a capture rate
     * is set.
     */
    private int[] fpsRange = new int[]{DEFAULT_VIDEO_FPS, DEFAULT_VIDEO_FPS};
    /**
     * -1 means no capture rate was set; only then may initSelection replace an fpsRange the camera
     * does not list.
     */
    private int captureRate = -1;
    private boolean supportFPS_24 = true;
    private boolean supportHighFramInHEVC = true;
    private int videoQuality = 0;
    private int pictureQuality = 0;
    private long maxVideoBitRate = DEFAULT_MAX_BIT_RATE;
    private long minVideoBitRate = DEFAULT_MIN_BIT_RATE;
    private int i_frame_interval = 1;
    private int bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
    private int audioChannels = 1;
    private int currentSampleRates = 44100;
    private int currentAudioBitRate = 128000;

    /**
     * Exposure in nanoseconds; initRanges clamps it into the camera's range.
     */
    private long exposure_time;
    private long min_exposure_time;
    private long max_exposure_time;
    /**
     * Emptied on every init; only its setter fills it.
     */
    private ArrayList<Integer> exposure_timeList = new ArrayList<>();
    private int isoValue;
    private int min_isoValue;
    private int max_isoValue;
    private boolean autoIso = true;
    private int exposure_compensation;
    private int min_exposure_compensation;
    private int max_exposure_compensation;
    private int whiteBalance;
    /**
     * Continuous-video autofocus unless initRanges finds the camera does not offer it.
     */
    private int focuMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
    private float focal_length;
    /**
     * Holds LENS_INFO_MINIMUM_FOCUS_DISTANCE in diopters, not a focal length; 0 means the lens has
     * fixed focus.
     */
    private float max_focal_length;
    private float cameraZoom;
    private int flashMode;
    private int aeMode = CameraMetadata.CONTROL_AE_MODE_ON;
    private int antibanding = CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO;
    private int colorEffect = CameraMetadata.CONTROL_EFFECT_MODE_OFF;
    private int sceneMode = CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
    private Float apertures;
    private int maxFace;
    private boolean supportAEModeOff;
    private boolean supportFrontFocus;
    private boolean supportBackFocus;
    private boolean supportIFrame = true;
    private boolean closeSession = true;
    private boolean yuvPicture = false;
    private long openCameraDelay = 0;

    /**
     * No camera is touched here; all lists stay empty and the tables null until
     * initCameraResolutions runs.
     */
    public Atom2Camera2Parameters(Context context, int cameraId) {
        this.context = context;
        this.cameraId = cameraId;
    }

    /**
     * After deserialization the field is null, so the application context is used instead.
     */
    private Context getContext() {
        if (context == null) {
            context = SnoppaApp.getContext();
        }
        return context;
    }

    // ------------------------------------------------------------------ camera identity

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Marks this set as used for the extra (wide) camera; only then its minus scale applies.
     */
    public void switchExtraCameraId(boolean extraCamera) {
        isExtraCamera = extraCamera;
    }

    /**
     * The widest other camera with the same facing, looked up once; with none, the set's own id.
     */
    public int getExtraCameraId() {
        // Any result is at least 0, so the lookup runs only once, even when it returns the set's
        // own id.
        if (extraCameraId < 0) {
            extraCameraId = findExtraCameraId();
        }
        return extraCameraId;
    }

    private int findExtraCameraId() {
        // Starting from the own id means the own id comes back when no wider lens is found.
        int found = cameraId;
        try {
            CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics own = manager.getCameraCharacteristics(String.valueOf(cameraId));
            Integer facing = own.get(CameraCharacteristics.LENS_FACING);
            // The own lens's shortest focal length is the bar that a candidate must go below to
            // count as wider.
            float widest = minFocalLength(own);
            for (String id : manager.getCameraIdList()) {
                if (id.equals(String.valueOf(cameraId))) continue;
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                float focal = minFocalLength(c);
                // A candidate needs the same facing and a shorter focal length than the best so
                // far: with an own lens at 4.7 mm and others at 2.2 mm and 6.0 mm, the 2.2 mm
                // camera wins.
                if (facing != null && facing.equals(c.get(CameraCharacteristics.LENS_FACING)) && focal > 0 && focal < widest) {
                    widest = focal;
                    found = Integer.parseInt(id);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "findExtraCameraId: " + e);
            // Any failure, such as a non-numeric camera id, discards the candidate found so far
            // and returns the own id.
            return cameraId;
        }
        return found;
    }

    private static float minFocalLength(CameraCharacteristics c) {
        float[] focals = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        // Unknown focal lengths count as MAX_VALUE, so such a camera can never be chosen as wider.
        if (focals == null || focals.length == 0) return Float.MAX_VALUE;
        float min = Float.MAX_VALUE;
        for (float f : focals) min = Math.min(min, f);
        return min;
    }

    public float getExtraCameraMinusScale() {
        return isExtraCamera ? extraCameraMinusScale : 1.0f;
    }

    public void setExtraCameraMinusScale(float extraCameraMinusScale) {
        this.extraCameraMinusScale = extraCameraMinusScale;
    }

    /**
     * Reads the current camera's characteristics and picks sizes, frame rates and value ranges.
     * Sizes chosen before (e.g. restored from the database) are kept while the camera still
     * offers them.
     */
    public void initCameraResolutions(Activity activity) {
        if (activity != null) {
            // A passed activity replaces the stored context for all later lookups.
            context = activity;
        }
        Context ctx = getContext();
        if (ctx == null) {
            Log.e(TAG, "initCameraResolutions: no context");
            return;
        }
        // The display size is measured only once; later calls keep the first value or the one set
        // through setDisplaySize.
        if (displaySize == null) {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            displaySize = new CameraSize(metrics.widthPixels, metrics.heightPixels, null);
        }
        CameraCharacteristics characteristics;
        try {
            CameraManager manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            characteristics = manager.getCameraCharacteristics(String.valueOf(getCameraId()));
        } catch (Exception e) {
            Log.e(TAG, "initCameraResolutions: camera " + getCameraId() + " not readable: " + e);
            // Returning early leaves all earlier sizes, tables and selections untouched.
            return;
        }
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            Log.e(TAG, "initCameraResolutions: no stream configuration map");
            return;
        }
        // The order matters: initTables needs the sorted sizes and fpsRanges (through
        // supports60Fps), and initSelection needs both the tables and the sizes.
        initRanges(characteristics);
        initFpsRanges(characteristics, map);
        initSizes(map);
        initTables(map);
        initSelection();
        initBitRates();
        Log.d(TAG, "initCameraResolutions: id = " + getCameraId() + " , video = " + videoSize
                + " , picture = " + pictureSize + " , preview = " + previewSize + " , fps = " + fpsRange[0] + "-" + fpsRange[1]);
    }

    private void initRanges(CameraCharacteristics c) {
        Range<Long> exposure = c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        min_exposure_time = exposure != null ? exposure.getLower() : 0;
        max_exposure_time = exposure != null ? exposure.getUpper() : 0;
        Range<Integer> iso = c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        min_isoValue = iso != null ? iso.getLower() : 0;
        max_isoValue = iso != null ? iso.getUpper() : 0;
        Range<Integer> ev = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        min_exposure_compensation = ev != null ? ev.getLower() : 0;
        max_exposure_compensation = ev != null ? ev.getUpper() : 0;
        Float minFocus = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        max_focal_length = minFocus != null ? minFocus : 0;
        Integer facing = c.get(CameraCharacteristics.LENS_FACING);
        // Only the flag for this camera's facing is written; the other flag keeps its earlier
        // value.
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            supportFrontFocus = max_focal_length > 0;
        } else {
            supportBackFocus = max_focal_length > 0;
        }
        Integer faces = c.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
        maxFace = faces != null ? faces : 0;
        int[] aeModes = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        supportAEModeOff = contains(aeModes, CameraMetadata.CONTROL_AE_MODE_OFF);
        int[] afModes = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        // The current focus mode stays if the camera offers it; otherwise AUTO is used when
        // offered, else the first listed mode.
        if (afModes != null && afModes.length > 0 && !contains(afModes, focuMode)) {
            focuMode = contains(afModes, CameraMetadata.CONTROL_AF_MODE_AUTO) ? CameraMetadata.CONTROL_AF_MODE_AUTO : afModes[0];
        }
        Boolean flash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // Without a flash unit, flashMode is reset to 0 even when a restored value asked for
        // flash.
        if (flash == null || !flash) {
            flashMode = 0;
        }
        // Restored values are pulled into the new camera's ranges; clamp leaves a value unchanged
        // when the range is unknown (max 0).
        exposure_time = clamp(exposure_time, min_exposure_time, max_exposure_time);
        isoValue = (int) clamp(isoValue, min_isoValue, max_isoValue);
        exposure_compensation = (int) clamp(exposure_compensation, min_exposure_compensation, max_exposure_compensation);
        // Math.min only caps the value; a value below 0 is not raised.
        focal_length = Math.min(focal_length, max_focal_length);
        exposure_timeList.clear();
    }

    /**
     * Normal ranges: those up to 30 fps first, highest first, the fixed one before the variable
     * ones (so 30-30 leads), then the faster ones. High-speed ranges come from the high-speed
     * video configurations.
     */
    private void initFpsRanges(CameraCharacteristics c, StreamConfigurationMap map) {
        fpsRanges = new ArrayList<>();
        Range<Integer>[] ranges = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) {
            for (Range<Integer> r : ranges) {
                fpsRanges.add(new int[]{r.getLower(), r.getUpper()});
            }
        }
        Collections.sort(fpsRanges, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                boolean aSlow = a[1] <= DEFAULT_VIDEO_FPS;
                boolean bSlow = b[1] <= DEFAULT_VIDEO_FPS;
                if (aSlow != bSlow) return aSlow ? -1 : 1;
                if (a[1] != b[1]) return aSlow ? b[1] - a[1] : a[1] - b[1];
                // For equal upper bounds the higher lower bound comes first, so 30-30 leads 15-30
                // and 60-60 leads 30-60.
                return b[0] - a[0];
            }
        });
        allFpsHighRanges = new ArrayList<>();
        // The high-speed ranges of the whole camera; an empty array leaves the list empty.
        Range<Integer>[] high = map.getHighSpeedVideoFpsRanges();
        if (high != null) {
            for (Range<Integer> r : high) {
                allFpsHighRanges.add(new int[]{r.getLower(), r.getUpper()});
            }
        }
        sortHighRanges(allFpsHighRanges);
    }

    // Highest rate first; for one rate the widest range first (e.g. 30-240 before 240-240).
    private static void sortHighRanges(List<int[]> list) {
        Collections.sort(list, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                if (a[1] != b[1]) return b[1] - a[1];
                // Lower bounds ascend within one rate: 30-240 comes before 240-240.
                return a[0] - b[0];
            }
        });
    }

    private boolean supports60Fps(StreamConfigurationMap map, Size size) {
        boolean rate = false;
        for (int[] r : fpsRanges) {
            // A size can only reach 60 fps if some normal AE range goes up to at least 60.
            if (r[1] >= HIGH_VIDEO_FPS) rate = true;
        }
        if (!rate) return false;
        try {
            long duration = map.getOutputMinFrameDuration(MediaRecorder.class, size);
            // The minimum frame duration must be at most 1e9 / 60 = 16,666,666 ns; a duration of 0
            // (not reported) also counts as support.
            return duration == 0 || duration <= 1000000000L / HIGH_VIDEO_FPS;
        } catch (Exception e) {
            return false;
        }
    }

    private void initSizes(StreamConfigurationMap map) {
        allVideoSizes = new ArrayList<>();
        Size[] recorder = map.getOutputSizes(MediaRecorder.class);
        // When MediaRecorder lists no sizes, the SurfaceTexture sizes stand in for them.
        if (recorder == null || recorder.length == 0) recorder = map.getOutputSizes(SurfaceTexture.class);
        if (recorder != null) {
            for (Size s : recorder) {
                allVideoSizes.add(new CameraSize(s.getWidth(), s.getHeight(), highRangesFor(map, s)));
            }
        }
        sortByArea(allVideoSizes);
        // A separate copy, so resetVideoSizes can replace videoSizes while allVideoSizes stays
        // complete.
        videoSizes = new ArrayList<>(allVideoSizes);

        pictureSizes = new ArrayList<>();
        Size[] jpeg = map.getOutputSizes(ImageFormat.JPEG);
        if (jpeg != null) {
            for (Size s : jpeg) pictureSizes.add(new CameraSize(s.getWidth(), s.getHeight(), null));
        }
        sortByArea(pictureSizes);
        // Without JPEG sizes, the video sizes serve as picture sizes.
        if (pictureSizes.isEmpty()) pictureSizes.addAll(allVideoSizes);

        Size[] raw = map.getOutputSizes(ImageFormat.RAW_SENSOR);
        rawPictureSize = null;
        if (raw != null && raw.length > 0) {
            ArrayList<CameraSize> raws = new ArrayList<>();
            for (Size s : raw) raws.add(new CameraSize(s.getWidth(), s.getHeight(), null));
            sortByArea(raws);
            // The raw list is sorted largest first, so the first entry is the largest raw size.
            rawPictureSize = raws.get(0);
        }
        if (rawPictureSize == null && !pictureSizes.isEmpty()) rawPictureSize = pictureSizes.get(0);

        highVideoSizes = new ArrayList<>();
        Size[] high = map.getHighSpeedVideoSizes();
        if (high != null) {
            for (Size s : high) {
                highVideoSizes.add(new CameraVideoSize(s.getWidth(), s.getHeight(), highRangesFor(map, s)));
            }
        }
        Collections.sort(highVideoSizes, new Comparator<CameraVideoSize>() {
            @Override
            public int compare(CameraVideoSize a, CameraVideoSize b) {
                // Area in int: even 3840x2160 (8,294,400) fits easily.
                return b.getWidth() * b.getHeight() - a.getWidth() * a.getHeight();
            }
        });
        previewSize_16to9 = null;
        previewSize_3to4 = null;
    }

    private static ArrayList<int[]> highRangesFor(StreamConfigurationMap map, Size size) {
        ArrayList<int[]> list = new ArrayList<>();
        try {
            // A size that is not a high-speed size throws IllegalArgumentException, which leaves
            // the returned list empty.
            Range<Integer>[] ranges = map.getHighSpeedVideoFpsRangesFor(size);
            if (ranges != null) {
                for (Range<Integer> r : ranges) list.add(new int[]{r.getLower(), r.getUpper()});
            }
        } catch (IllegalArgumentException e) {
            // not a high-speed size
        }
        return list;
    }

    private static void sortByArea(List<CameraSize> list) {
        Collections.sort(list, new Comparator<CameraSize>() {
            @Override
            public int compare(CameraSize a, CameraSize b) {
                // The areas are compared as long to avoid overflow; equal areas put the wider size
                // first, so 1600x1200 comes before 1200x1600.
                long d = (long) b.getWidth() * b.getHeight() - (long) a.getWidth() * a.getHeight();
                if (d != 0) return d > 0 ? 1 : -1;
                return b.getWidth() - a.getWidth();
            }
        });
    }

    private void initTables(StreamConfigurationMap map) {
        cameraResolutions_video = new Atom2CameraResolutions();
        cameraResolutions_delay = new Atom2CameraResolutions();
        for (int i = 0; i < VIDEO_LABELS.length; i++) {
            CameraSize video = matchSize(allVideoSizes, VIDEO_TARGETS[i][0], VIDEO_TARGETS[i][1]);
            if (video != null) {
                // The normal label gets the matched size at 30 fps.
                cameraResolutions_video.setCameraSize1(VIDEO_LABELS[i], new CameraSize(video, DEFAULT_VIDEO_FPS));
                // Where 60 fps is not possible the high label records at 30 fps.
                boolean high = supports60Fps(map, new Size(video.getWidth(), video.getHeight()));
                cameraResolutions_video.setCameraSize1(VIDEO_HIGH_LABELS[i],
                        new CameraSize(video, high ? HIGH_VIDEO_FPS : DEFAULT_VIDEO_FPS));
            }
            // The time-lapse table matches JPEG sizes, and the normal and high labels get the same
            // size.
            CameraSize delay = matchSize(pictureSizes, VIDEO_TARGETS[i][0], VIDEO_TARGETS[i][1]);
            if (delay != null) {
                cameraResolutions_delay.setCameraSize1(VIDEO_LABELS[i], delay);
                cameraResolutions_delay.setCameraSize1(VIDEO_HIGH_LABELS[i], delay);
            }
        }

        // Each speed takes the lowest high-speed rate at or above its target (a 120 fps range plays
        // X2 at 60), as SlowHelper.formatResolution's own fallback does.
        cameraResolutions_slow = new Atom2CameraResolutions();
        for (int i = 0; i < SLOW_LABELS.length; i++) {
            for (CameraVideoSize size : highVideoSizes) {
                // For a target of 60 and ranges 30-120, 120-120 and 30-240, the lowest upper bound
                // at or above 60 is 120, so the two 120 ranges are kept; with no range reaching
                // the target, rate stays MAX_VALUE, no range matches, and the next size is tried.
                int rate = Integer.MAX_VALUE;
                for (int[] r : size.getSupporHighFps()) {
                    if (r[1] >= SLOW_FPS[i]) rate = Math.min(rate, r[1]);
                }
                ArrayList<int[]> ranges = new ArrayList<>();
                for (int[] r : size.getSupporHighFps()) {
                    if (r[1] == rate) ranges.add(r);
                }
                if (!ranges.isEmpty()) {
                    cameraResolutions_slow.setCameraVideoSize1(SLOW_LABELS[i],
                            new CameraVideoSize(size.getWidth(), size.getHeight(), ranges));
                    // The high-speed sizes are sorted largest first, so each label gets the
                    // largest size that reaches its rate.
                    break;
                }
            }
        }

        cameraResolutions_photo = buildPhotoTable(pictureSizes);
        // Built from the same picture sizes as the photo table, but as a separate object, so
        // changing one table does not change the other.
        cameraResolutions_panorama = buildPhotoTable(pictureSizes);
    }

    private Atom2CameraResolutions buildPhotoTable(List<CameraSize> sizes) {
        Atom2CameraResolutions table = new Atom2CameraResolutions();
        float full = 0;
        // The full-screen ratio is the long side over the short side: a 2340x1080 display gives
        // about 2.167.
        if (displaySize != null && displaySize.getWidth() > 0 && displaySize.getHeight() > 0) {
            full = Math.max(displaySize.getWidth(), displaySize.getHeight())
                    / (float) Math.min(displaySize.getWidth(), displaySize.getHeight());
        }
        table.setCameraSize1(Atom2CameraResolutions.PHOTO_16_9, matchRatio(sizes, 16f / 9f));
        table.setCameraSize1(Atom2CameraResolutions.PHOTO_4_3, matchRatio(sizes, 4f / 3f));
        table.setCameraSize1(Atom2CameraResolutions.PHOTO_1_1, matchRatio(sizes, 1f));
        // When the display size is unknown, full screen falls back to 16:9.
        table.setCameraSize1(Atom2CameraResolutions.PHOTO_FULL, full > 0 ? matchRatio(sizes, full) : matchRatio(sizes, 16f / 9f));
        return table;
    }

    /**
     * The largest size whose ratio (long side over short side, 3 decimals) is closest to the
     * wanted one; null only for an empty list.
     */
    private static CameraSize matchRatio(List<CameraSize> sizes, float ratio) {
        CameraSize result = null;
        double best = Double.MAX_VALUE;
        // Rounding to 3 decimals makes 16/9 read as 1.778 and 4/3 as 1.333, the same rounding
        // applied to each size.
        double target = Math.round(ratio * 1000) / 1000.0;
        for (CameraSize s : sizes) {
            int lo = Math.min(s.getWidth(), s.getHeight());
            if (lo == 0) continue;
            double r = Math.round(Math.max(s.getWidth(), s.getHeight()) * 1000f / lo) / 1000.0;
            double diff = Math.abs(r - target);
            // Only a strictly closer size replaces the current one, so among equally close sizes
            // the first, which is the largest, stays.
            if (diff < best - 1e-9) {
                best = diff;
                result = s;
            }
        }
        return result;
    }

    /**
     * The size the helpers look for a resolution label: the exact size, else the same height at
     * least as wide, else the first (largest) one not larger in area, else the smallest one.
     * The list is sorted from large to small.
     */
    private static CameraSize matchSize(List<CameraSize> sizes, int width, int height) {
        if (sizes.isEmpty()) return null;
        for (CameraSize s : sizes) {
            if (s.getWidth() == width && s.getHeight() == height) return s;
        }
        for (CameraSize s : sizes) {
            // Same height and at least as wide: for a 1280x720 target, 1440x720 would be taken
            // here.
            if (s.getWidth() >= width && s.getHeight() == height) return s;
        }
        for (CameraSize s : sizes) {
            // For a 3840x2160 target among 4032x3024, 1920x1080 and 1280x720, there is no exact
            // match and no size of height 2160, and 4032x3024 is larger in area, so 1920x1080 is
            // returned.
            if ((long) s.getWidth() * s.getHeight() <= (long) width * height) return s;
        }
        // When every size is larger than the target, the last and smallest one is returned.
        return sizes.get(sizes.size() - 1);
    }

    private static CameraSize find(List<CameraSize> sizes, CameraSize size) {
        if (size == null) return null;
        for (CameraSize s : sizes) {
            if (s.getWidth() == size.getWidth() && s.getHeight() == size.getHeight()) return s;
        }
        return null;
    }

    private void initSelection() {
        // A restored video size is kept when the camera offers the same dimensions; otherwise the
        // 1080p table entry is used, or 0x0 when that entry is missing.
        if (find(allVideoSizes, videoSize) == null) {
            CameraSize size = cameraResolutions_video.getCameraSize1(Atom2CameraResolutions.VIDEO_1080P);
            videoSize = size != null ? size : new CameraSize(0, 0, null);
        }
        if (find(pictureSizes, pictureSize) == null) {
            // Without a matching restored size, the largest JPEG size becomes the picture size.
            pictureSize = pictureSizes.isEmpty() ? new CameraSize(0, 0, null) : pictureSizes.get(0);
        }
        // Preview: the largest size of the video size's shape that is not above 1080p.
        previewSize = null;
        if (videoSize.getWidth() > 0 && videoSize.getHeight() > 0) {
            float ratio = videoSize.getWidth() / (float) videoSize.getHeight();
            for (CameraSize s : allVideoSizes) {
                // The area must be at most 2,073,600 and the ratio within 0.01: a 3840x2160 video
                // gives a 1920x1080 preview.
                if (s.getWidth() * s.getHeight() <= 1920 * 1080
                        && Math.abs(s.getWidth() / (float) s.getHeight() - ratio) < 0.01f) {
                    previewSize = s;
                    break;
                }
            }
        }
        // When no size of that shape is small enough, the preview uses the video size itself.
        if (previewSize == null) previewSize = videoSize;

        CameraVideoSize high = null;
        for (CameraVideoSize s : highVideoSizes) {
            // The loop does not break, so if dimensions repeat, the last match wins.
            if (s.getWidth() == highVideoSize.getWidth() && s.getHeight() == highVideoSize.getHeight()) high = s;
        }
        if (high == null) {
            // Without a stored match, the X2 slow entry is used, else the largest high-speed size,
            // else 0x0.
            high = cameraResolutions_slow.getCameraVideoSize1(Atom2CameraResolutions.SLOW_X2);
            if (high == null) high = highVideoSizes.isEmpty() ? new CameraVideoSize(0, 0, null) : highVideoSizes.get(0);
        }
        highVideoSize = high;

        boolean known = false;
        for (int[] r : fpsRanges) {
            if (fpsRange != null && r[0] == fpsRange[0] && r[1] == fpsRange[1]) known = true;
        }
        // A set capture rate keeps fpsRange even when the camera does not list it.
        if (!known && captureRate == -1) {
            // The copy keeps later writes through fpsRange from changing the entry in fpsRanges.
            fpsRange = fpsRanges.isEmpty() ? new int[]{DEFAULT_VIDEO_FPS, DEFAULT_VIDEO_FPS} : fpsRanges.get(0).clone();
        }
    }

    // The bit rates the device's H.264 encoder accepts.
    private void initBitRates() {
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (!info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) continue;
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                    Range<Integer> rates = caps.getVideoCapabilities().getBitrateRange();
                    // The first H.264 encoder found decides the bounds, and the return skips the
                    // default reset below.
                    maxVideoBitRate = rates.getUpper();
                    minVideoBitRate = rates.getLower();
                    // VBR is used when the encoder supports it; CBR otherwise.
                    bitrateMode = caps.getEncoderCapabilities().isBitrateModeSupported(
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                            ? MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR
                            : MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "initBitRates: " + e);
        }
        // Reached when no H.264 encoder exists or the codec query throws.
        maxVideoBitRate = DEFAULT_MAX_BIT_RATE;
        minVideoBitRate = DEFAULT_MIN_BIT_RATE;
    }

    /**
     * The read-back format the first start measured (WelcomeActivity: prefs welcome/pixels).
     */
    public int getOpenGLESFormat() {
        Context ctx = getContext();
        if (ctx == null) return GLES20.GL_RGBA;
        // -1 means nothing was measured, which falls back to GL_RGBA.
        int pixels = ctx.getSharedPreferences("welcome", Context.MODE_PRIVATE).getInt("pixels", -1);
        return pixels == -1 ? GLES20.GL_RGBA : pixels;
    }

    public long getOpenCameraDelay() {
        return openCameraDelay;
    }

    public boolean isCloseSession() {
        return closeSession;
    }

    public int getMaxFace() {
        return maxFace;
    }

    public boolean isYuvPicture() {
        return yuvPicture;
    }

    public boolean isSupportAEModeOff() {
        return supportAEModeOff;
    }

    public boolean isSupportFrontFocus() {
        return supportFrontFocus;
    }

    public boolean isSupportBackFocus() {
        return supportBackFocus;
    }

    public boolean isSupportIFrame() {
        return supportIFrame;
    }

    public void setSupportFPS_24(boolean supportFPS_24) {
        this.supportFPS_24 = supportFPS_24;
    }

    public void setSupportHighFramInHEVC(boolean supportHighFramInHEVC) {
        this.supportHighFramInHEVC = supportHighFramInHEVC;
    }

    // ------------------------------------------------------------------ sizes

    public CameraSize getVideoSize() {
        return videoSize;
    }

    /**
     * Slow motion (isRecord) and time-lapse (isDelay) sizes are taken as given; an ordinary video
     * size must be one the camera records.
     */
    public void setVideoSize(CameraSize size, boolean isRecord, boolean isDelay) {
        if (size == null) return;
        // The check only applies once sizes are known; before initCameraResolutions any size is
        // accepted.
        if (!isRecord && !isDelay && !allVideoSizes.isEmpty() && find(allVideoSizes, size) == null) {
            Log.e(TAG, "setVideoSize: not offered by the camera: " + size);
            return;
        }
        videoSize = size;
    }

    public List<CameraSize> getVideoSizes() {
        return videoSizes;
    }

    /**
     * Sets the recordable sizes for a mode: the beauty/filter pipeline and time-lapse encode
     * through GL and stay at 1080p or below; slow motion records the high-speed sizes.
     */
    public void resetVideoSizes(boolean slow, boolean isDelay, boolean beautyFilter) {
        ArrayList<CameraSize> list = new ArrayList<>();
        if (slow && !highVideoSizes.isEmpty()) {
            for (CameraVideoSize s : highVideoSizes) {
                list.add(new CameraSize(s.getWidth(), s.getHeight(), s.getSupporHighFps()));
            }
        } else {
            for (CameraSize s : allVideoSizes) {
                // Area is compared in int: 3840x2160 is skipped, while 1920x1080 (exactly
                // 2,073,600) is kept.
                if ((beautyFilter || isDelay) && s.getWidth() * s.getHeight() > 1920 * 1080) continue;
                list.add(s);
            }
        }
        // When filtering leaves nothing, every video size is offered instead.
        if (list.isEmpty()) list.addAll(allVideoSizes);
        videoSizes = list;
        if (!videoSizes.isEmpty() && find(videoSizes, videoSize) == null) {
            CameraSize size = matchSize(videoSizes, 1920, 1080);
            // A slow-motion size takes its frame rate from the matched size, while other modes
            // keep the previous video size's rate.
            videoSize = new CameraSize(size, slow ? size.getConfigVideoFps() : videoSize.getConfigVideoFps());
        }
    }

    public CameraVideoSize getHighVideoSize() {
        return highVideoSize;
    }

    public void setHighVideoSize(CameraVideoSize highVideoSize) {
        // A null argument is ignored, so highVideoSize is never set to null through this setter.
        if (highVideoSize != null) this.highVideoSize = highVideoSize;
    }

    public List<CameraVideoSize> getHighVideoSizes() {
        return highVideoSizes;
    }

    public CameraSize getPictureSize() {
        return pictureSize;
    }

    public void setPictureSize(CameraSize pictureSize) {
        if (pictureSize != null) this.pictureSize = pictureSize;
    }

    public ArrayList<CameraSize> getPictureSizes() {
        return pictureSizes;
    }

    public CameraSize getRawPictureSize() {
        // Falls back to the picture size before init or when no size was found.
        return rawPictureSize != null ? rawPictureSize : pictureSize;
    }

    public CameraSize getPreviewSize() {
        // Falls back to the video size when no preview size has been picked.
        return previewSize != null ? previewSize : videoSize;
    }

    public void setPreviewSize(CameraSize previewSize) {
        this.previewSize = previewSize;
    }

    public CameraSize getPreviewSize_16to9() {
        return previewSize_16to9;
    }

    public void setPreviewSize_16to9(CameraSize previewSize_16to9) {
        this.previewSize_16to9 = previewSize_16to9;
    }

    public CameraSize getPreviewSize_3to4() {
        return previewSize_3to4;
    }

    public void setPreviewSize_3to4(CameraSize previewSize_3to4) {
        this.previewSize_3to4 = previewSize_3to4;
    }

    public CameraSize getSurfaceSize() {
        // Without a surface size, the display size is used.
        return surfaceSize != null ? surfaceSize : getDisplaySize();
    }

    public void setSurfaceSize(CameraSize surfaceSize) {
        this.surfaceSize = surfaceSize;
    }

    public CameraSize getDisplaySize() {
        // Measured on each call without being stored; initCameraResolutions is what stores the
        // display size.
        if (displaySize == null && getContext() != null) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            return new CameraSize(metrics.widthPixels, metrics.heightPixels, null);
        }
        return displaySize;
    }

    public void setDisplaySize(CameraSize displaySize) {
        this.displaySize = displaySize;
    }

    public Atom2CameraResolutions getCameraResolutions_video() {
        return cameraResolutions_video;
    }

    public Atom2CameraResolutions getCameraResolutions_slow() {
        return cameraResolutions_slow;
    }

    public Atom2CameraResolutions getCameraResolutions_photo() {
        return cameraResolutions_photo;
    }

    public Atom2CameraResolutions getCameraResolutions_delay() {
        return cameraResolutions_delay;
    }

    public Atom2CameraResolutions getCameraResolutions_panorama() {
        return cameraResolutions_panorama;
    }

    // ------------------------------------------------------------------ frame rate / encoding

    public int[] getFpsRange() {
        return fpsRange;
    }

    public void setFpsRange(int[] fpsRange) {
        // Arrays shorter than 2 are ignored; the array is kept as given, so later changes made by
        // the caller show through here.
        if (fpsRange != null && fpsRange.length >= 2) this.fpsRange = fpsRange;
    }

    public ArrayList<int[]> getFpsRanges() {
        return fpsRanges;
    }

    /**
     * The high-speed ranges of the chosen high-speed size, else of the camera.
     */
    public ArrayList<int[]> getFpsHighRanges() {
        if (highVideoSize != null && !highVideoSize.getSupporHighFps().isEmpty()) {
            ArrayList<int[]> list = new ArrayList<>(highVideoSize.getSupporHighFps());
            // A sorted copy is returned, so the high size's own list keeps its order.
            sortHighRanges(list);
            return list;
        }
        return allFpsHighRanges;
    }

    /**
     * The range to record a high-speed size with: its first fixed range (lower == upper), else
     * its first range; the current range when none is given.
     */
    public int[] getSelectedFps(List<int[]> supportFps) {
        if (supportFps == null || supportFps.isEmpty()) return fpsRange;
        for (int[] r : supportFps) {
            // For ranges 30-120 and 120-120, the fixed range 120-120 is returned.
            if (r != null && r.length >= 2 && r[0] == r[1]) return r;
        }
        return supportFps.get(0);
    }

    public int getCaptureRate() {
        return captureRate;
    }

    public void setCaptureRate(int captureRate) {
        this.captureRate = captureRate;
    }

    /**
     * The frame rate video is recorded at: the upper bound of the chosen range.
     */
    public int getVideoFrame() {
        // The recorded rate is the range's upper bound: 15-30 gives 30; a bound of 0 or less falls
        // back to the video size's configured rate.
        if (fpsRange != null && fpsRange[1] > 0) return fpsRange[1];
        return videoSize.getConfigVideoFps();
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public int getPictureQuality() {
        return pictureQuality;
    }

    public long getMaxVideoBitRate() {
        return maxVideoBitRate;
    }

    public long getMinVideoBitRate() {
        return minVideoBitRate;
    }

    public int getI_frame_interval() {
        return i_frame_interval;
    }

    public int getBitrateMode() {
        return bitrateMode;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public int getCurrentSampleRates() {
        return currentSampleRates;
    }

    public int getCurrentAudioBitRate() {
        return currentAudioBitRate;
    }

    // ------------------------------------------------------------------ exposure / focus / zoom

    public long getExposure_time() {
        return exposure_time;
    }

    public void setExposure_time(long exposure_time) {
        this.exposure_time = exposure_time;
    }

    public long getMin_exposure_time() {
        return min_exposure_time;
    }

    public long getMax_exposure_time() {
        return max_exposure_time;
    }

    public long getNightSceneExposure() {
        // With a camera maximum of 100 ms, the 250 ms start is clamped to 100,000,000 ns; when the
        // maximum is unknown, 250 ms is returned as is.
        return max_exposure_time > 0 ? clamp(NIGHT_SCENE_EXPOSURE, min_exposure_time, max_exposure_time) : NIGHT_SCENE_EXPOSURE;
    }

    public ArrayList<Integer> getExposure_timeList() {
        return exposure_timeList;
    }

    public void setExposure_timeList(ArrayList<Integer> exposure_timeList) {
        this.exposure_timeList = exposure_timeList;
    }

    public int getIsoValue() {
        return isoValue;
    }

    public void setIsoValue(int isoValue) {
        this.isoValue = isoValue;
    }

    public int getMin_isoValue() {
        return min_isoValue;
    }

    public int getMax_isoValue() {
        return max_isoValue;
    }

    public boolean isAutoIso() {
        return autoIso;
    }

    public void setAutoIso(boolean autoIso) {
        this.autoIso = autoIso;
    }

    public int getExposure_compensation() {
        return exposure_compensation;
    }

    public void setExposure_compensation(int exposure_compensation) {
        this.exposure_compensation = exposure_compensation;
    }

    public int getMin_exposure_compensation() {
        return min_exposure_compensation;
    }

    public int getMax_exposure_compensation() {
        return max_exposure_compensation;
    }

    public int getWhiteBalance() {
        return whiteBalance;
    }

    public void setWhiteBalance(int whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public int getFocuMode() {
        return focuMode;
    }

    public void setFocuMode(int focuMode) {
        this.focuMode = focuMode;
    }

    public float getFocal_length() {
        return focal_length;
    }

    public void setFocal_length(float focal_length) {
        this.focal_length = focal_length;
    }

    public float getMax_focal_length() {
        return max_focal_length;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public void setCameraZoom(float cameraZoom) {
        this.cameraZoom = cameraZoom;
    }

    /**
     * The crop region for a zoom factor, centred in the active array (the pre-correction array
     * when distortion correction is off). The factor is held between 1 and the maximum digital
     * zoom.
     */
    public Rect getNewRect(CameraCharacteristics characteristics, float zoom, boolean distortionMode) {
        Rect active = null;
        if (distortionMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            active = characteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE);
        }
        if (active == null) {
            active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        if (active == null) return null;
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // A missing maximum, or one below 1, allows no zoom at all.
        float max = maxZoom != null && maxZoom >= 1f ? maxZoom : 1f;
        // Zoom 2 on a 4000x3000 array gives a 2000x1500 crop with left 1000 and top 750.
        float factor = Math.max(1f, Math.min(zoom, max));
        int cropW = Math.round(active.width() / factor);
        int cropH = Math.round(active.height() / factor);
        int left = (active.width() - cropW) / 2;
        int top = (active.height() - cropH) / 2;
        return new Rect(left, top, left + cropW, top + cropH);
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public void setAeMode(int aeMode) {
        this.aeMode = aeMode;
    }

    public void setAntibanding(int antibanding) {
        this.antibanding = antibanding;
    }

    public void setColorEffect(int colorEffect) {
        this.colorEffect = colorEffect;
    }

    public void setSceneMode(int sceneMode) {
        this.sceneMode = sceneMode;
    }

    public void setApertures(Float apertures) {
        this.apertures = apertures;
    }

    private static boolean contains(int[] values, int value) {
        if (values == null) return false;
        for (int v : values) {
            if (v == value) return true;
        }
        return false;
    }

    private static long clamp(long value, long min, long max) {
        // A missing or inverted range (max 0, or max below min) leaves the value unchanged.
        if (max <= 0 || max < min) return value;
        return Math.max(min, Math.min(value, max));
    }
}
