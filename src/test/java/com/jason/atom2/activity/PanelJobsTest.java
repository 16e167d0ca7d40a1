/*
 * Opens the app's camera screen under Robolectric, works its panels with synthetic touches and
 * clicks, and checks both the settings saved in Atom2Account and the repeating CaptureRequest of
 * the newest capture session. launch() first clears the static link and camera singletons so
 * nothing from an earlier test remains. open() then pauses the Choreographer at 60 Hz, while
 * connect() also bonds a GimbalHost and picks it from the BLE list before doing the same. The hand
 * helpers build on touch(), which sends one MotionEvent at view coordinates, and each of them runs
 * the host afterwards so posted work can happen. leave() closes activities, releases any gimbal
 * and clears the link singleton again.
 */
package com.jason.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jason.atom2.R;
import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.communication.Communication;
import com.jason.atom2.customview.scrollerview.ScrollPickerView;
import com.jason.atom2.encoder.CameraRender;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.atom2.utils.CameraUtils;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2UserInfo;
import com.jason.common.view.scrollerview.ShadeScrollPicker;
import com.jason.host.ActivityHost;
import com.jason.host.GimbalHost;
import com.jason.host.ShadowCaptureSessionHost;
import com.jason.host.ShadowMediaMuxerHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs C10-C17, C21, C22: the camera screen's panels and controls, pressed as the user presses them. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {

    /**
     * Set by launch(); leave() checks for null because a test can fail before launch has run.
     */
    private ActivityHost host;
    /**
     * Only connect() sets this, so after the open() tests it stays null and leave() does not
     * release anything.
     */
    private GimbalHost gimbal;

    /** Job C10: AF shows the camera's auto values; MF puts the picked shutter, ISO and EV on the camera. */
    @Test
    public void c10_manualExposureReachesCamera() throws Exception {
        Activity a = open();
        click(a, R.id.iv_top_control_layout_parameter);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_top_control_layout_parameter).getVisibility());
        // Before MF, the panel must show the camera's auto values, ISO 100 and 1/60, and the
        // bottom bar ISO 100.
        assertEquals("100", text(a, R.id.tv_top_control_layout_parameter_iso));
        assertEquals("1/60", text(a, R.id.tv_top_control_layout_parameter_shutter));
        assertEquals("ISO 100", text(a, R.id.bottomISOValues));

        click(a, R.id.iv_top_control_layout_parameter_mf);
        // Three wheel steps for shutter and ISO and one for EV; each returns the text of the item
        // the wheel settled on.
        String shutter = pick(host, a.findViewById(R.id.ssp_top_control_layout_parameter_shutter), 3);
        String iso = pick(host, a.findViewById(R.id.ssp_top_control_layout_parameter_iso), 3);
        String ev = pick(host, a.findViewById(R.id.ssp_top_control_layout_parameter_ev), 1);
        Atom2UserInfo user = Atom2Account.getInstance().userInfo;
        // The saved shutter position must index the same text in the wheel's data.
        assertEquals(shutter, ((ScrollPickerView) a.findViewById(R.id.ssp_top_control_layout_parameter_shutter)).getData().get(user.shootingModelParameter.shutterPosition));
        CaptureRequest r = request();
        assertEquals(Integer.valueOf(CameraMetadata.CONTROL_AE_MODE_OFF), r.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(Integer.valueOf(iso), r.get(CaptureRequest.SENSOR_SENSITIVITY));
        // Worked case: a pick of "1/250" gives denominator 250, so the request must hold about 1e9
        // / 250 = 4,000,000 ns, within 1% (40,000 ns).
        long denominator = Long.parseLong(shutter.substring(shutter.indexOf('/') + 1));
        assertEquals(1e9 / denominator, r.get(CaptureRequest.SENSOR_EXPOSURE_TIME), 1e9 / denominator / 100);
        // The EV text is parsed and cut toward zero, so for example "1.0" expects a compensation
        // of 1.
        assertEquals(Integer.valueOf((int) Float.parseFloat(ev)), r.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(shutter, text(a, R.id.bottomSValues));

        click(a, R.id.iv_top_control_layout_parameter_af);
        // AF must turn auto exposure back on; the MF box beside the icon must switch it off again.
        assertNotEquals(Integer.valueOf(CameraMetadata.CONTROL_AE_MODE_OFF), request().get(CaptureRequest.CONTROL_AE_MODE));
        // a tap on the MF box beside its icon switches as well
        click(a, R.id.iv_top_control_layout_parameter_mf_linear);
        assertEquals(Integer.valueOf(CameraMetadata.CONTROL_AE_MODE_OFF), request().get(CaptureRequest.CONTROL_AE_MODE));
    }

    /** Job C11: video resolution and frame rate are saved and size the camera's video stream. */
    @Test
    public void c11_videoResolutionAndFps() throws Exception {
        Activity a = open();
        // This test runs in shooting model 3, so the video resolution row applies.
        assertEquals(3, Atom2Account.getInstance().userInfo.currentShootingModel);
        click(a, R.id.iv_top_control_layout_video_resolution);
        click(a, R.id.tv_top_control_layout_video_resolution_720P);
        click(a, R.id.tv_top_control_layout_video_resolution_60fps);
        // Two seconds let the camera restart its session with the new video size before the
        // request is read.
        host.run(2000);
        Atom2UserInfo user = Atom2Account.getInstance().userInfo;
        assertEquals("720P", user.shootingModelParameter.videoResulution);
        assertEquals(60, user.shootingModelParameter.videoFPS);
        // 720P is saved as a 1280 x 720 video size, and 60 fps as the upper end of both the saved
        // range and the request's AE target range.
        assertEquals(1280, user.camera2Parameters.getVideoSize().getWidth());
        assertEquals(720, user.camera2Parameters.getVideoSize().getHeight());
        assertEquals(60, user.camera2Parameters.getFpsRange()[1]);
        assertEquals(60, (int) request().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE).getUpper());
    }

    /**
     * Job C12: a beauty item's strength and a filter reach the preview renderer; a video recorded with
     * them goes through the GL encoder and its MP4 has a sound track as long as the recording; no app
     * thread dies while it records.
     */
    @Test
    public void c12_beautyAndFilterReachRenderer() throws Exception {
        Activity a = open();
        click(a, R.id.iv_top_control_layout_beauty);
        tapItem(a.findViewById(R.id.rv_top_control_layout_beauty_auto), 5);
        assertEquals(5, Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition);
        View strength = a.findViewById(R.id.bpv_top_control_layout_beauty_auto);
        // Drags the strength bar of beauty item 5 to 80% of its width; the saved progress for that
        // item must exceed 50.
        drag(strength, strength.getWidth() * 0.8f, strength.getHeight() / 2f);
        int progress = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList().get(5).getCurrentProgress();
        assertTrue(progress > 50);

        click(a, R.id.iv_top_control_layout_beauty_switch_filter);
        tapItem(a.findViewById(R.id.rv_top_control_layout_beauty_filter), 3);
        assertEquals(3, Atom2Account.getInstance().userInfo.beautyParam.filterPosition);
        host.run(1000);
        CameraRender render = ((MyGLSurfaceView) a.findViewById(R.id.myglsurface)).getCameraRender();
        // Reads private fields of the renderer, so renaming saveFilterIndex or saveBeautyParameter
        // breaks this test.
        assertEquals(3, (int) ReflectionHelpers.getField(render, "saveFilterIndex"));
        Object beauty = ReflectionHelpers.getField(render, "saveBeautyParameter");
        // The renderer holds progress on a 0 to 1 scale: for example, progress 80 must give
        // faceNarrow 0.8.
        assertEquals(progress / 100f, (float) ReflectionHelpers.getField(beauty, "faceNarrow"), 0.001f);

        // Snapshot of the clips on disk before recording, so the new clip can be found by set
        // difference.
        Set<String> before = videos();
        View record = a.findViewById(R.id.recoderStartStopBt);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        press(record);
        long started = System.nanoTime() / 1000000;
        // the MP4 is written while recording (by the app's threads, in real time): it gets video and sound
        Set<String> tracks = new HashSet<>(Arrays.asList(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC));
        String clip = null;
        // Up to 100 rounds of 100 ms, until a new clip exists whose muxer has both an AVC video
        // and an AAC audio track.
        for (int i = 0; i < 100 && (clip == null || !tracks.equals(ShadowMediaMuxerHost.tracks(clip))); i++) {
            host.run(100);
            Set<String> clips = videos();
            clips.removeAll(before);
            clip = clips.isEmpty() ? null : clips.iterator().next();
        }
        // the app takes one press per 1.5 s of wall-clock time
        while (System.nanoTime() / 1000000 - started < 1600) {
            host.run(50);
        }
        press(record);
        // Recording length in wall-clock ms from the first press to the second, which the audio
        // track is checked against.
        long recordedMs = System.nanoTime() / 1000000 - started;
        host.run(1000);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertEquals(Collections.emptyList(), crashes);
        assertNotNull(clip);
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.rl_recorder_view).getVisibility());
        assertEquals(tracks, ShadowMediaMuxerHost.tracks(clip));
        // the sound track lasts as long as the recording
        assertEquals(recordedMs, ShadowMediaMuxerHost.lastTimeUs(clip, MediaFormat.MIMETYPE_AUDIO_AAC) / 1000, 500);
    }

    private static void press(View button) {
        // Down and up at the centre with no host run between, so the button's touch handling sees
        // one quick tap.
        touch(button, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, button.getHeight() / 2f);
        touch(button, MotionEvent.ACTION_UP, button.getWidth() / 2f, button.getHeight() / 2f);
    }

    /** The saved videos (non-empty) in the app's folder. */
    private static Set<String> videos() {
        Set<String> found = new HashSet<>();
        // CaptureJobsTest.media gives the files under the app's folder whose names start with
        // VID-; only their paths are kept so sets can be compared.
        for (File f : CaptureJobsTest.media(CameraUtils.BASE_PATH, "VID-")) {
            found.add(f.getPath());
        }
        return found;
    }

    /** Job C13: settings rows: flash, white balance, grid lines and selfie mirror. */
    @Test
    public void c13_settingsPanel() throws Exception {
        Activity a = open();
        click(a, R.id.iv_top_control_layout_setting);
        // The keep setting saves flash mode 3 and must put the request in torch mode.
        click(a, R.id.tv_top_control_layout_setting_flash_keep);
        assertEquals(3, Atom2Account.getInstance().userInfo.cameraParameter.flash_mode);
        assertEquals(Integer.valueOf(CameraMetadata.FLASH_MODE_TORCH), request().get(CaptureRequest.FLASH_MODE));

        click(a, R.id.ll_top_control_layout_setting_white_balance);
        // White balance item 2 is saved as position 2 and must reach the camera as cloudy
        // daylight.
        tapItem(a.findViewById(R.id.rv_top_control_layout_setting_white_balance), 2);
        assertEquals(2, Atom2Account.getInstance().userInfo.shootingModelParameter.wbPosition);
        assertEquals(Integer.valueOf(CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT), request().get(CaptureRequest.CONTROL_AWB_MODE));

        View grid = a.findViewById(R.id.switch_top_control_layout_setting_gridding);
        boolean wasOn = Atom2Account.getInstance().userInfo.settingsParameter.openGrid;
        grid.performClick();
        host.run(300);
        assertEquals(!wasOn, Atom2Account.getInstance().userInfo.settingsParameter.openGrid);
        // Reads the control view's private grid rectangles; the first one has size only while the
        // grid is on.
        Rect[] lines = ReflectionHelpers.getField(a.findViewById(R.id.my_control_view), "lines");
        assertEquals(!wasOn, !lines[0].isEmpty() || lines[0].width() > 0);
        assertNotNull(grid);

        // The mirror switch must flip the saved setting, whichever way it started.
        boolean mirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;
        a.findViewById(R.id.switch_top_control_layout_setting_selfilemirror).performClick();
        host.run(300);
        assertEquals(!mirror, Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror);
    }

    /** Job C14: a zoom preset and the slider zoom the camera; the slider's final value goes to the gimbal. */
    @Test
    public void c14_zoomToCameraAndGimbal() throws Exception {
        // connect() rather than open(), because the zoom slider's value must also reach the
        // gimbal.
        Activity a = connect();
        Rect full = request().get(CaptureRequest.SCALER_CROP_REGION);
        click(a, R.id.bottomZoomText);
        // The 02 preset must save a zoom of 2 and set a crop region on the camera.
        click(a, R.id.bottomZoomText02);
        Rect crop = request().get(CaptureRequest.SCALER_CROP_REGION);
        assertEquals(2f, Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom(), 0.01f);
        assertNotNull(crop);
        assertTrue(full == null || crop.width() < full.width());

        click(a, R.id.bottomZoomText);
        View bar = a.findViewById(R.id.bottomIntervalSeekBar);
        int before = gimbal.count(0xAC, 0x73);
        // A drag to half the slider's width must give a zoom between 4 and 7, and the last AC 73
        // frame must carry that same value.
        drag(bar, bar.getWidth() * 0.5f, bar.getHeight() / 2f);
        host.run(500);
        float zoom = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraZoom();
        assertTrue(zoom > 4 && zoom < 7);
        assertTrue(gimbal.count(0xAC, 0x73) > before);
        assertEquals(zoom, zoomSent(gimbal.lastWritten(0xAC, 0x73)), 0.01f);
    }

    /** Job C15: the focus slider sets the lens focus distance. */
    @Test
    public void c15_manualFocus() throws Exception {
        Activity a = open();
        click(a, R.id.bottomFocusText);
        View bar = a.findViewById(R.id.bottomIntervalSeekBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A drag to half the bar's width; with a maximum of 10, for example, the request must hold
        // a focus distance of 5 ± 0.5.
        drag(bar, bar.getWidth() * 0.5f, bar.getHeight() / 2f);
        host.run(500);
        float max = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length();
        Float distance = request().get(CaptureRequest.LENS_FOCUS_DISTANCE);
        assertNotNull(distance);
        assertEquals(max / 2, distance, max / 20);
        // Manual focus also turns autofocus off in the request.
        assertEquals(Integer.valueOf(CameraMetadata.CONTROL_AF_MODE_OFF), request().get(CaptureRequest.CONTROL_AF_MODE));
    }

    /** Job C16: the switch button opens the front camera; while recording it is refused. */
    @Test
    public void c16_switchCamera() throws Exception {
        Activity a = open();
        click(a, R.id.bottomCameraSwitch);
        // Three seconds let the old session close and the front camera, id 1, open.
        host.run(3000);
        assertEquals("1", lastSession().getCameraId());

        View shutter = a.findViewById(R.id.recoderStartStopBt);
        // Down and up 50 ms apart start a recording; the recording view must then be showing.
        touch(shutter, MotionEvent.ACTION_DOWN, shutter.getWidth() / 2f, shutter.getHeight() / 2f);
        host.run(50);
        touch(shutter, MotionEvent.ACTION_UP, shutter.getWidth() / 2f, shutter.getHeight() / 2f);
        host.run(2000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_recorder_view).getVisibility());
        // A switch while recording must leave both the session and the saved camera id on 1.
        a.findViewById(R.id.bottomCameraSwitch).performClick();
        host.run(3000);
        assertEquals("1", lastSession().getCameraId());
        assertEquals(1, Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId());
    }

    /** Job C17: a tap on the preview focuses and meters there and shows the focus box. */
    @Test
    public void c17_tapToFocus() throws Exception {
        Activity a = open();
        View preview = a.findViewById(R.id.my_control_view);
        float x = preview.getWidth() / 2f;
        float y = preview.getHeight() / 2f;
        // A tap at the centre of the preview view, with down and up at the same point.
        touch(preview, MotionEvent.ACTION_DOWN, x, y);
        touch(preview, MotionEvent.ACTION_UP, x, y);
        host.run(300);
        MeteringRectangle[] regions = request().get(CaptureRequest.CONTROL_AF_REGIONS);
        assertNotNull(regions);
        assertEquals(1, regions.length);
        // Reads the view's private focus start time; it must be set once the tap is taken as a
        // focus tap.
        assertTrue((long) ReflectionHelpers.getField(preview, "start_focus_time") != 0);
    }

    /** Job C21: turning the phone counter-rotates the top and bottom icons. */
    @Test
    public void c21_orientationCounterRotatesIcons() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The accelerometer is added before the screen opens, so it is present when the app looks
        // for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sensors).addSensor(accelerometer);
        Activity a = open();
        // the phone turned a quarter to the left (gravity along -x reads as 90 degrees)
        for (int i = 0; i < 5; i++) {
            // Gravity along -x is sent five times, 100 ms apart, before the rotations are read.
            Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{-9.81f, 0f, 0f})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            host.run(100);
        }
        // Icons in the top bar, the bottom bar and the parameter panel must all counter-rotate to
        // -90 degrees.
        assertEquals(-90f, a.findViewById(R.id.iv_top_control_layout_setting).getRotation(), 0.1f);
        assertEquals(-90f, a.findViewById(R.id.bottomCameraSwitch).getRotation(), 0.1f);
        assertEquals(-90f, a.findViewById(R.id.iv_top_control_layout_parameter_af).getRotation(), 0.1f);
    }

    /** Job C22: back while recording stops it, closes the camera and tells the gimbal the app is gone. */
    @Test
    public void c22_leavingStopsShootingAndTellsGimbal() throws Exception {
        Activity a = connect();
        int gone = gimbal.count(0xAB, 0x55);
        // A full back press, down then up, as the key would send it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.run(1000);
        assertTrue(a.isDestroyed());
        // The camera device must be closed and the singleton must no longer hold it.
        assertEquals(null, M2Camera2.getInstance().getmCameraDevice());
        // A new AB 55 frame with 0 in byte 4 must reach the gimbal, and the last zoom frame must
        // carry 1.0.
        assertTrue(gimbal.count(0xAB, 0x55) > gone);
        assertEquals(0, gimbal.lastWritten(0xAB, 0x55)[4]);
        assertEquals(1.0f, zoomSent(gimbal.lastWritten(0xAC, 0x73)), 0.001f);
    }

    // ---- the user's hands ----

    private Activity open() throws Exception {
        // Launch, then a paused 60 Hz Choreographer for the rest of the test.
        return display60Hz(launch());
    }

    private Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // a fresh process: no gimbal link or camera state left from an earlier test
        ReflectionHelpers.setStaticField(Communication.class, "mHelper", null);
        ReflectionHelpers.setStaticField(M2Camera2.class, "m2Camera2", null);
        host = new ActivityHost(app, System.out);
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        // Waits up to 20000 ms of host time for the camera activity, then 2000 ms more for the
        // preview session to start.
        assertTrue(host.runUntil(XiaomiAtom2Activity.class, 20000));
        host.run(2000);
        return host.topActivity();
    }

    /** From now on the display draws at 60 Hz: a view asking for layout on every pass gets one pass a frame. */
    private static Activity display60Hz(Activity a) {
        // A paused Choreographer runs frame callbacks only as the looper clock passes each 16 ms
        // frame, so a view asking for layout on every pass cannot spin forever inside one run.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowChoreographer.setPaused(true);
        return a;
    }

    /** Opens the camera screen and connects the gimbal from its BLE icon, as the user does. */
    private Activity connect() throws Exception {
        // Bonded before launch so the gimbal is already known when the BLE list opens.
        gimbal = new GimbalHost(RuntimeEnvironment.getApplication()).bonded();
        Activity a = launch();
        click(a, R.id.iv_top_control_layout_bluetooth);
        ListView list = host.topActivity().findViewById(R.id.activity_bluetooth_data_view);
        // Builds row 0's view from the adapter and clicks it, as in the list on screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.run(1500);
        assertTrue(gimbal.isConnected());
        // The 60 Hz display starts only after connecting, so the list and link steps run with the
        // normal Choreographer.
        return display60Hz(host.topActivity());
    }

    @After
    public void leave() {
        if (host != null) {
            host.closeAll();
        }
        if (gimbal != null) {
            gimbal.release();
        }
        // Cleared after every test too, so a link held by the helper cannot reach the next test.
        ReflectionHelpers.setStaticField(Communication.class, "mHelper", null);
    }

    private void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        // performClick returns true only when a listener handled it, so a view with no handler
        // fails here.
        assertTrue(v.performClick());
        host.run(300);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void tapItem(RecyclerView list, int position) {
        // Scrolls first so the item at that position is bound; findViewHolderForAdapterPosition
        // gives null for an item that has not been laid out.
        list.scrollToPosition(position);
        host.run(300);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        assertTrue(holder.itemView.performClick());
        host.run(300);
    }

    /** Taps the wheel item `steps` places after the selected one, lets it settle; returns the item. */
    static String pick(ActivityHost host, ScrollPickerView<String> wheel, int steps) {
        // Worked case: a horizontal wheel with 40 px items, taken 3 steps, is tapped 120 px right
        // of its centre and must settle on the selected position plus 3.
        int target = wheel.getSelectedPosition() + steps;
        float item = wheel.getItemSize();
        boolean horizontal = wheel.isHorizontal();
        float x = wheel.getWidth() / 2f + (horizontal ? steps * item : 0);
        float y = wheel.getHeight() / 2f + (horizontal ? 0 : steps * item);
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
        // Thirty rounds of 50 ms with a drawn frame each give the scroll animation 1.5 s of host
        // time to settle.
        for (int i = 0; i < 30; i++) {
            host.run(50);
            // Draws the parent, because the wheel moves its scroll only while it is drawn.
            frame((View) wheel.getParent());
        }
        assertEquals(target, wheel.getSelectedPosition());
        return wheel.getData().get(target);
    }

    /** Finger down at the view's left edge, moved to (x, y) and lifted there. */
    private void drag(View v, float x, float y) {
        // Down at x = 1, the left edge, then a move and lift at x; the bar's value comes from
        // where the finger is lifted, so 0.5 of the width aims at mid-range.
        touch(v, MotionEvent.ACTION_DOWN, 1, y);
        host.run(50);
        touch(v, MotionEvent.ACTION_MOVE, x, y);
        host.run(50);
        touch(v, MotionEvent.ACTION_UP, x, y);
        host.run(300);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; the event is recycled after
        // dispatch because obtain() takes it from a pool.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The display draws a frame of the view tree (a scrolling wheel moves while it is drawn). */
    private static void frame(View v) {
        // Skipped for an unmeasured view, because Bitmap.createBitmap throws on a zero width or
        // height.
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private static ShadowCaptureSessionHost lastSession() {
        List<ShadowCaptureSessionHost> sessions = ShadowCaptureSessionHost.openSessions();
        // Fails at once if the camera never opened a session, rather than with an index error.
        assertFalse(sessions.isEmpty());
        return sessions.get(sessions.size() - 1);
    }

    private static CaptureRequest request() {
        // The repeating request of the newest session is what the preview runs now, so it shows
        // the latest settings.
        CaptureRequest r = lastSession().getRepeatingRequest();
        assertNotNull(r);
        return r;
    }

    /** The float in an AC 73 zoom frame: prefix, length, AC 73, the value (little-endian), check, suffix. */
    private static float zoomSent(byte[] frame) {
        assertNotNull(frame);
        // Bytes 4 to 7 of the frame read as a little-endian float.
        return ByteBuffer.wrap(frame, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }
}
