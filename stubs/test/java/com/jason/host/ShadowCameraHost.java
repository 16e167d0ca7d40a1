/*
 * Each install builds fixed characteristics for both cameras and adds matching entries for the
 * legacy android.hardware.Camera API, so both APIs agree on facing and sensor orientation (back
 * 90, front 270).
 */
package com.jason.host;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's camera hardware as CameraManager lists it: a back camera "0" and a front
 * camera "1" with the characteristics a mid-range phone reports (stream configurations for JPEG, YUV
 * and PRIVATE/recorder/preview outputs, high-speed video, fps ranges, AE/AF/AWB modes, ISO and
 * exposure ranges, focal lengths, sensor orientation and array sizes). The cameras appear the first
 * time the app asks CameraManager for them (in each test); opening and sessions are Robolectric's
 * ShadowCameraManager/ShadowCameraDeviceImpl plus {@link ShadowCaptureSessionHost}.
 */
@Implements(CameraManager.class)
public class ShadowCameraHost extends ShadowCameraManager {
    public static final String BACK = "0";
    public static final String FRONT = "1";

    // HAL pixel formats used inside StreamConfiguration
    private static final int HAL_BLOB = 0x21;
    private static final int HAL_PRIVATE = 0x22;
    private static final int HAL_YCbCr_420_888 = 0x23;

    private static final long FRAME_30 = 33333333L;
    private static final long FRAME_60 = 16666666L;

    @Implementation
    @Override
    protected String[] getCameraIdList() throws CameraAccessException {
        install();
        return super.getCameraIdList();
    }

    @Implementation
    @Override
    protected String[] getCameraIdListNoLazy() throws CameraAccessException {
        install();
        return super.getCameraIdListNoLazy();
    }

    @Implementation
    @Override
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        install();
        return super.getCameraCharacteristics(cameraId);
    }

    // Robolectric clears its camera list after each test; the cameras are added again when missing.
    private void install() {
        synchronized (ShadowCameraHost.class) {
            try {
                // Robolectric's own ShadowCameraManager lists only the cameras a test adds with
                // addCamera; this one adds the two cameras itself whenever that list is empty, on
                // any of the three overridden queries.
                if (super.getCameraIdList().length > 0) {
                    return;
                }
            } catch (CameraAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        addCamera(BACK, characteristics(true));
        addCamera(FRONT, characteristics(false));
        // the same two cameras as the old android.hardware.Camera API lists them
        ShadowCamera.addCameraInfo(0, legacyInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, legacyInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
    }

    private static Camera.CameraInfo legacyInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    private static CameraCharacteristics characteristics(boolean back) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        Size sensor = back ? new Size(4000, 3000) : new Size(3264, 2448);
        Rect active = new Rect(0, 0, sensor.getWidth(), sensor.getHeight());
        s.set(CameraCharacteristics.LENS_FACING,
                back ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, back ? 90 : 270);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING});
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap(back, sensor));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, back ? 10f : 4f);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, active);
        s.set(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE, active);
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, sensor);
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, back ? new SizeF(6.4f, 4.8f) : new SizeF(3.6f, 2.7f));
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE,
                CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 1000000000L));
        s.set(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY, 800);
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        @SuppressWarnings("unchecked")
        Range<Integer>[] fps = back
                ? new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(7, 30), new Range<>(60, 60)}
                : new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(7, 30)};
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, back
                ? new int[]{CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON,
                CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH, CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH}
                : new int[]{CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back
                ? new int[]{CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_MACRO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE}
                : new int[]{CameraMetadata.CONTROL_AF_MODE_OFF});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO,
                CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, back ? 1 : 0);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0);
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{back ? 4.7f : 3.1f});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[]{back ? 1.8f : 2.2f});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, back ? 10f : 0f);
        s.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, back ? 0.5f : 0f);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
        s.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_OFF, CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE});
        s.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 5);
        return c;
    }

    private static StreamConfigurationMap streamMap(boolean back, Size sensor) {
        List<Size> sizes = new ArrayList<>();
        sizes.add(sensor);
        sizes.add(new Size(sensor.getWidth() * 3 / 4, sensor.getHeight() * 3 / 4));
        if (back) {
            sizes.add(new Size(3840, 2160));
        }
        sizes.add(new Size(1920, 1080));
        sizes.add(new Size(1440, 1080));
        sizes.add(new Size(1280, 960));
        sizes.add(new Size(1280, 720));
        sizes.add(new Size(640, 480));
        List<StreamConfiguration> configs = new ArrayList<>();
        List<StreamConfigurationDuration> minDurations = new ArrayList<>();
        List<StreamConfigurationDuration> stalls = new ArrayList<>();
        for (Size size : sizes) {
            int w = size.getWidth();
            int h = size.getHeight();
            // These frame durations are fixed here, where a real CameraManager reports what the
            // device declares. A back-camera size up to 1920x1080 (2,073,600 pixels) gets 60 fps,
            // while 3840x2160 and every front size get 30 fps. JPEG always gets 30 fps and a 200
            // ms stall.
            long frame = (long) w * h <= 1920 * 1080 && back ? FRAME_60 : FRAME_30;
            for (int format : new int[]{HAL_BLOB, HAL_PRIVATE, HAL_YCbCr_420_888}) {
                configs.add(new StreamConfiguration(format, w, h, false));
                minDurations.add(new StreamConfigurationDuration(format, w, h, format == HAL_BLOB ? FRAME_30 : frame));
                stalls.add(new StreamConfigurationDuration(format, w, h, format == HAL_BLOB ? 200000000L : 0L));
            }
        }
        HighSpeedVideoConfiguration[] highSpeed = back
                ? new HighSpeedVideoConfiguration[]{
                new HighSpeedVideoConfiguration(1280, 720, 120, 120, 4),
                new HighSpeedVideoConfiguration(1280, 720, 30, 120, 4),
                new HighSpeedVideoConfiguration(1280, 720, 240, 240, 8),
                new HighSpeedVideoConfiguration(1280, 720, 30, 240, 8)}
                : new HighSpeedVideoConfiguration[0];
        return new StreamConfigurationMap(
                configs.toArray(new StreamConfiguration[0]),
                minDurations.toArray(new StreamConfigurationDuration[0]),
                stalls.toArray(new StreamConfigurationDuration[0]),
                null, null, null, null, null, null, null, null, null, null, null, null,
                highSpeed, null, false);
    }
}
