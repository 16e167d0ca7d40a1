package com.jason.common.model.atom2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.opengl.GLES20;
import android.util.Range;
import android.util.Size;

import com.jason.common.model.common.CameraSize;
import com.jason.common.model.common.CameraVideoSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** Camera sizes and frame rates picked from a camera's characteristics (jobs C1, C11). */
@RunWith(RobolectricTestRunner.class)
public class Atom2Camera2ParametersTest {
    // The map's internal format of JPEG outputs.
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    private static void addCamera(String id, int facing, Size[] video, Size[] jpeg, Range<Integer>[] fps) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size s : video) map.addOutputSize(s);
        for (Size s : jpeg) map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, s);
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = shadowOf(c);
        sc.set(CameraCharacteristics.LENS_FACING, facing);
        sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        sc.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, c);
    }

    private static void assertSize(int w, int h, CameraSize size) {
        assertNotNull(size);
        assertEquals(w + "x" + h, size.getWidth() + "x" + size.getHeight());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void picksSizesAndFpsRangesFromTheCamera_alsoWithoutPreferredSizes() throws Exception {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The phone's cameras "0" (back) and "1" (front) come from the camera stand-in; "2" is an
        // extra camera offering none of the preferred sizes.
        manager.getCameraIdList();
        addCamera("2", CameraCharacteristics.LENS_FACING_BACK,
                new Size[]{new Size(800, 600), new Size(1000, 750)},
                new Size[]{new Size(1000, 750)},
                new Range[]{new Range<>(10, 24)});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Atom2UserInfo userInfo = Atom2UserInfo.create();
        userInfo.setContext(RuntimeEnvironment.getApplication());

        // Back camera, as MainPresenter starts it.
        Atom2Camera2Parameters back = userInfo.camera2Parameters;
        back.initCameraResolutions(activity);
        // Lists run from large to small (the helpers' fallbacks and quality index rely on it).
        assertSize(4000, 3000, back.getVideoSizes().get(0));
        assertSize(4000, 3000, back.getPictureSizes().get(0));
        assertSize(1920, 1080, back.getVideoSize());
        assertSize(4000, 3000, back.getPictureSize());
        assertSize(1920, 1080, back.getPreviewSize());
        Atom2CameraResolutions video = back.getCameraResolutions_video();
        assertSize(3840, 2160, video.getCameraSize1("4K"));
        assertEquals(30, video.getCameraSize1("1080P").getConfigVideoFps());
        // 60 fps only where the camera delivers it.
        assertEquals(60, video.getCameraSize1("high_1080P").getConfigVideoFps());
        assertEquals(30, video.getCameraSize1("high_4K").getConfigVideoFps());
        assertSize(3840, 2160, back.getCameraResolutions_photo().getCameraSize1("16:9"));
        assertSize(4000, 3000, back.getCameraResolutions_photo().getCameraSize1("4:3"));
        // The first listed range is the plain 30 fps one, used for ordinary video.
        assertArrayEquals(new int[]{30, 30}, back.getFpsRanges().get(0));
        assertArrayEquals(new int[]{30, 30}, back.getFpsRange());
        // Slow motion: per speed the high-speed size with its fixed range.
        CameraVideoSize x4 = back.getCameraResolutions_slow().getCameraVideoSize1("X4");
        assertEquals(1280, x4.getWidth());
        assertArrayEquals(new int[]{120, 120}, back.getSelectedFps(x4.getSupporHighFps()));
        // No 60 fps range: X2 takes the lowest rate above it (120, played at 60), also the high size chosen first.
        CameraVideoSize x2 = back.getCameraResolutions_slow().getCameraVideoSize1("X2");
        assertArrayEquals(new int[]{120, 120}, back.getSelectedFps(x2.getSupporHighFps()));
        assertArrayEquals(new int[]{30, 120}, back.getFpsHighRanges().get(0));
        assertEquals(3200, back.getMax_isoValue());
        assertEquals(new Rect(1500, 1125, 2500, 1875), back.getNewRect(manager.getCameraCharacteristics("0"), 4f, false));

        // Extra camera without any preferred size: every label still maps to a size it offers,
        // and nothing is left empty.
        userInfo.resetExtraCamera(RuntimeEnvironment.getApplication(), 2);
        Atom2Camera2Parameters extra = userInfo.camera2Parameters;
        extra.initCameraResolutions(activity);
        assertSize(1000, 750, extra.getVideoSize());
        assertSize(1000, 750, extra.getCameraResolutions_video().getCameraSize1("4K"));
        assertSize(800, 600, extra.getCameraResolutions_video().getCameraSize1("480P"));
        assertSize(1000, 750, extra.getCameraResolutions_photo().getCameraSize1("16:9"));
        assertSize(1000, 750, extra.getPictureSize());
        assertNotNull(extra.getPreviewSize());
        assertNotNull(extra.getHighVideoSize());
        assertTrue(extra.getHighVideoSizes().isEmpty());
        assertArrayEquals(new int[]{10, 24}, extra.getFpsRange());
    }

    @Test
    public void openGLESFormatIsTheOneTheFirstStartSaved() {
        Context app = RuntimeEnvironment.getApplication();
        Atom2Camera2Parameters parameters = new Atom2Camera2Parameters(app, 0);
        assertEquals(GLES20.GL_RGBA, parameters.getOpenGLESFormat());
        app.getSharedPreferences("welcome", Context.MODE_PRIVATE).edit().putInt("pixels", GLES20.GL_RGB).apply();
        assertEquals(GLES20.GL_RGB, parameters.getOpenGLESFormat());
    }
}
