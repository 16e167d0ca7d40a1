package com.jason.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jason.atom2.R;
import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.communication.CommunicationTest;
import com.jason.atom2.customview.scrollerview.StringScrollPicker;
import com.jason.atom2.dialog.NightExposureDialog;
import com.jason.atom2.dialog.TakingPictureDialog;
import com.jason.atom2.utils.CameraUtils;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2UserInfo;
import com.jason.common.view.scrollerview.ScrollPickerView;
import com.jason.host.ActivityHost;
import com.jason.host.GimbalHost;
import com.jason.host.ShadowCaptureSessionHost;
import com.jason.host.ShadowMediaRecorderHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs C2-C9: the camera screen's shooting modes, driven through its own controls on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    private static final int NIGHT = 0;
    private static final int PHOTO = 1;
    private static final int VIDEO = 2;
    private static final int SLOW = 3;
    private static final int TIME_LAPSE = 4;

    private Application app;
    private ActivityHost host;
    private XiaomiAtom2Activity screen;
    private GimbalHost gimbal;
    private long lastPress;
    private final java.util.Set<String> before = new java.util.HashSet<>();

    @Before
    public void openCameraScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        CommunicationTest.resetCommunication();
        host = new ActivityHost(app, System.out);
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        assertTrue(host.runUntil(XiaomiAtom2Activity.class, 20000));
        host.run(2000);
        screen = (XiaomiAtom2Activity) host.topActivity();
        for (String dir : new String[]{CameraUtils.BASE_PATH, CameraUtils.BASE_PATH + "nightScene/"}) {
            for (File f : media(dir, "")) {
                before.add(f.getPath());
            }
        }
    }

    @After
    public void close() throws Exception {
        host.closeAll();
        if (gimbal != null) {
            gimbal.release();
        }
        CommunicationTest.resetCommunication();
    }

    private static Atom2UserInfo user() {
        return Atom2Account.getInstance().userInfo;
    }

    /** Taps the bottom picker on the given position (0 night, 1 photo, 2 video, 3 slow, 4 time-lapse). */
    private void pickMode(int position) {
        ScrollPickerView<?> picker = screen.findViewById(R.id.bottomChangeShootingModelPicker);
        float item = picker.getWidth() / 5f;
        touch(picker, picker.getWidth() / 2f + (position - picker.getSelectedPosition()) * item, picker.getHeight() / 2f, 50);
        host.run(1500);
        assertEquals(position, picker.getSelectedPosition());
    }

    private void touch(View v, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        host.run(holdMs);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Presses the shutter; the app takes one press per 1.5 s of wall-clock time. */
    private void shutter(long holdMs) {
        while (System.nanoTime() / 1000000 - lastPress < 1600) {
            host.run(50);
        }
        lastPress = System.nanoTime() / 1000000;
        View bt = screen.findViewById(R.id.recoderStartStopBt);
        touch(bt, bt.getWidth() / 2f, bt.getHeight() / 2f, holdMs);
    }

    /** Opens a top panel by its icon and taps one row of its list. */
    private void choose(int icon, int list, int row) {
        assertTrue(screen.findViewById(icon).performClick());
        host.run(500);
        RecyclerView rows = screen.findViewById(list);
        assertTrue(rows.getChildAt(row).performClick());
        host.run(500);
    }

    /** Runs the app until done, for at most maxMs of wall-clock time (files are written by the app's threads). */
    private boolean runUntil(BooleanSupplier done, long maxMs) {
        long end = System.nanoTime() / 1000000 + maxMs;
        while (!done.getAsBoolean() && System.nanoTime() / 1000000 < end) {
            host.run(50);
        }
        return done.getAsBoolean();
    }

    static File[] media(String dir, String prefix) {
        File[] files = new File(dir).listFiles((d, name) -> name.startsWith(prefix) && new File(d, name).length() > 0);
        return files == null ? new File[0] : files;
    }

    /** Media files that were not there when the test began (the app's folder outlives a test). */
    private File[] fresh(String dir, String prefix) {
        return java.util.Arrays.stream(media(dir, prefix)).filter(f -> !before.contains(f.getPath())).toArray(File[]::new);
    }

    private File newest(String dir, String prefix) {
        File found = null;
        for (File f : fresh(dir, prefix)) {
            if (found == null || f.getName().compareTo(found.getName()) > 0) {
                found = f;
            }
        }
        return found;
    }

    private static byte[] head(File f, int n) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[n];
            assertEquals(n, in.read(b));
            return b;
        }
    }

    private static void assertJpeg(File f) throws IOException {
        byte[] b = head(f, 2);
        assertTrue(f + " is no JPEG", (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8);
    }

    private static void assertMp4(File f) throws IOException {
        assertEquals(f + " is no MP4", "ftyp", new String(head(f, 8), 4, 4, "US-ASCII"));
    }

    /** The album button shows the given file (the image request the album icon holds names it). */
    private boolean albumShows(File f) {
        Object request = screen.findViewById(R.id.photo_album).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        return request != null && String.valueOf(request).contains(f.getPath());
    }

    private boolean recording() {
        return screen.findViewById(R.id.rl_recorder_view).getVisibility() == View.VISIBLE;
    }

    /** Job C2: the bottom picker switches mode; top bar and camera pipeline follow. */
    @Test
    public void c2_pickerSwitchesShootingMode() {
        int[] models = {0, 2, 3, 4, 6};
        int[] icons = {R.id.iv_top_control_layout_exposure_time, R.id.iv_top_control_layout_countdown,
                R.id.iv_top_control_layout_video_resolution, R.id.iv_top_control_layout_slow, R.id.iv_top_control_layout_delay};
        ShadowCaptureSessionHost session = null;
        for (int position : new int[]{PHOTO, SLOW, NIGHT, TIME_LAPSE, VIDEO}) {
            pickMode(position);
            assertEquals(models[position], user().currentShootingModel);
            for (int i = 0; i < icons.length; i++) {
                assertEquals("icon " + i + " in mode " + models[position], i == position ? View.VISIBLE : View.GONE,
                        screen.findViewById(icons[i]).getVisibility());
            }
            // the camera pipeline is set up again for the new mode and runs
            final ShadowCaptureSessionHost previous = session;
            assertTrue(runUntil(() -> {
                ShadowCaptureSessionHost s = newestSession();
                return s != null && s != previous && s.getRepeatingFrames() > 0;
            }, 10000));
            ShadowCaptureSessionHost now = newestSession();
            assertTrue(M2Camera2.getInstance().isCameraConfig());
            session = now;
        }
    }

    private static ShadowCaptureSessionHost newestSession() {
        List<ShadowCaptureSessionHost> sessions = ShadowCaptureSessionHost.openSessions();
        return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
    }

    /** Job C3: the shutter takes a photo: a JPEG under the app's folder, shown on the album button. */
    @Test
    public void c3_photoSavedAndAlbumIconUpdated() throws Exception {
        pickMode(PHOTO);
        shutter(50);
        assertTrue(runUntil(() -> newest(CameraUtils.BASE_PATH, "IMG-") != null, 60000));
        File photo = newest(CameraUtils.BASE_PATH, "IMG-");
        assertTrue(photo.getName().endsWith(".jpg"));
        assertJpeg(photo);
        assertTrue(runUntil(() -> albumShows(photo), 5000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.photo_album).getVisibility());
    }

    /** Job C4: a 3 s countdown dialog ticks with voice and flash, then the photo is taken. */
    @Test
    public void c4_countdownThenPhoto() throws Exception {
        final int[] voices = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            voices[0]++;
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        pickMode(PHOTO);
        choose(R.id.iv_top_control_layout_countdown, R.id.rv_top_control_layout_count_down, 1);
        assertEquals(1, user().shootingModelParameter.pictureCountDown);
        shutter(50);
        host.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TakingPictureDialog && dialog.isShowing());
        boolean torch = false;
        for (int t = 0; t < 2000; t += 50) {
            host.run(50);
            List<ShadowCaptureSessionHost> sessions = ShadowCaptureSessionHost.openSessions();
            CaptureRequest preview = sessions.isEmpty() ? null : sessions.get(sessions.size() - 1).getRepeatingRequest();
            torch |= preview != null && Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(preview.get(CaptureRequest.FLASH_MODE));
        }
        assertTrue("flash during the countdown", torch);
        assertTrue("no photo before the countdown ends", fresh(CameraUtils.BASE_PATH, "IMG-").length == 0);
        assertTrue(runUntil(() -> newest(CameraUtils.BASE_PATH, "IMG-") != null, 60000));
        assertJpeg(newest(CameraUtils.BASE_PATH, "IMG-"));
        assertTrue("voice on each tick", voices[0] >= 3);
        assertTrue(runUntil(() -> !dialog.isShowing(), 5000));
    }

    /** Job C5: holding the shutter takes photos in a burst until it is released. */
    @Test
    public void c5_longPressBurst() throws Exception {
        pickMode(PHOTO);
        shutter(2500);
        host.run(1000);
        assertTrue(runUntil(() -> fresh(CameraUtils.BASE_PATH, "IMG-").length >= 3, 30000));
        // the photos taken are still being written; once that settles, no more come
        int taken = -1;
        while (taken != fresh(CameraUtils.BASE_PATH, "IMG-").length) {
            taken = fresh(CameraUtils.BASE_PATH, "IMG-").length;
            long end = System.nanoTime() / 1000000 + 1500;
            runUntil(() -> System.nanoTime() / 1000000 >= end, 1500);
        }
        host.run(2000);
        assertEquals("burst stops on release", taken, fresh(CameraUtils.BASE_PATH, "IMG-").length);
        for (File f : fresh(CameraUtils.BASE_PATH, "IMG-")) {
            assertJpeg(f);
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomChangeShootingModelPicker).getVisibility());
    }

    /** Job C6: record a video: the timer runs while recording, stop saves an MP4. */
    @Test
    public void c6_recordVideo() throws Exception {
        pickMode(VIDEO);
        shutter(50);
        host.run(2500);
        assertTrue(recording());
        String time = ((TextView) screen.findViewById(R.id.tv_recorder_text)).getText().toString();
        assertTrue(time, time.matches(".*0?0:0[1-9].*"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.bottomChangeShootingModelPicker).getVisibility());
        shutter(50);
        assertTrue(runUntil(() -> newest(CameraUtils.BASE_PATH, "VID-") != null, 10000));
        File video = newest(CameraUtils.BASE_PATH, "VID-");
        assertMp4(video);
        assertTrue(ShadowMediaRecorderHost.last().getFrames() > 10);
        assertFalse(recording());
        assertTrue(runUntil(() -> albumShows(video), 5000));
    }

    /** Job C7: slow motion X2 (a 120 fps range played at 60) and X8 (240 fps played at 30). */
    @Test
    public void c7_slowMotionX2AndX8() throws Exception {
        pickMode(SLOW);
        slowClip(0, 120);
        slowClip(2, 240);
    }

    /** Picks the speed row, records a clip: high-speed capture at captureFps, played 2, 4 or 8 times slower. */
    private void slowClip(int speed, int captureFps) throws Exception {
        choose(R.id.iv_top_control_layout_slow, R.id.rv_top_control_layout_slow, speed);
        assertEquals(speed, user().shootingModelParameter.slowSpeed);
        int clips = fresh(CameraUtils.BASE_PATH, "VID-").length;
        shutter(50);
        host.run(2000);
        assertTrue(recording());
        assertTrue(M2Camera2.getInstance().isHighSpeedSession());
        CaptureRequest burst = newestSession().getRepeatingRequest();
        assertEquals(captureFps, (int) burst.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE).getUpper());
        shutter(50);
        assertTrue(runUntil(() -> fresh(CameraUtils.BASE_PATH, "VID-").length > clips, 10000));
        File clip = newest(CameraUtils.BASE_PATH, "VID-");
        assertMp4(clip);
        ShadowMediaRecorderHost recorder = ShadowMediaRecorderHost.last();
        assertEquals(clip.getPath(), recorder.getOutputPath());
        // the recorder gives 60 fps to the encoder as 59
        assertEquals(captureFps / (2 << speed), recorder.getVideoFrameRate(), 1);
        assertFalse(recording());
    }

    /**
     * Job C8: static time-lapse at 720P, one frame a minute for 5 minutes (chosen in its panel): the
     * gimbal is told to hold, the shot ends by itself after its fifth frame and becomes an MP4. The
     * app's classes read the wall clock here; the time-lapse helper reads the phone's clock instead,
     * so that the test can let minutes pass.
     */
    @Test
    @Config(instrumentedPackages = "com.jason.atom2.helper.YuvDelayHelper")
    public void c8_staticTimeLapse() throws Exception {
        gimbal = new GimbalHost(app).bonded();
        screen.findViewById(R.id.iv_top_control_layout_bluetooth).performClick();
        host.run(300);
        ListView rows = host.topActivity().findViewById(R.id.activity_bluetooth_data_view);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        host.run(1000);
        assertTrue(gimbal.isConnected());
        pickMode(TIME_LAPSE);
        // settings: resolution, interval and duration in the time-lapse panel
        assertTrue(screen.findViewById(R.id.iv_top_control_layout_delay).performClick());
        host.run(300);
        TextView p720 = screen.findViewById(R.id.tv_top_control_layout_delay_resolution_720P);
        // the panel opens with one resolution, the stored one, shown selected (black text)
        int selected = 0;
        for (int id : new int[]{R.id.tv_top_control_layout_delay_resolution_720P,
                R.id.tv_top_control_layout_delay_resolution_1080P, R.id.tv_top_control_layout_delay_resolution_4K}) {
            TextView size = screen.findViewById(id);
            if (size.getCurrentTextColor() == Color.BLACK) {
                selected++;
                assertEquals(user().shootingModelParameter.videoResulution, size.getText().toString());
            }
        }
        assertEquals(1, selected);
        assertTrue(p720.performClick());
        host.run(1500);
        assertEquals(p720.getText().toString(), user().cameraParameter.getResolutionsIndex(6));
        assertTrue(screen.findViewById(R.id.ll_delay_middle_layout_top).performClick());
        host.run(300);
        assertEquals("60s", PanelJobsTest.pick(host, screen.findViewById(R.id.ssp_delay_middle_layout_shooting_interval), 8));
        assertEquals("5min", PanelJobsTest.pick(host, screen.findViewById(R.id.ssp_delay_middle_layout_shooting_duration), 1));
        assertEquals("05:00", ((TextView) screen.findViewById(R.id.tv_delay_middle_layout_top_duration_src)).getText().toString());

        int holds = gimbal.count(0xAC, 0x25);
        shutter(50);
        host.run(300);
        assertTrue(recording());
        assertEquals(holds + 1, gimbal.count(0xAC, 0x25));
        assertEquals(1, gimbal.lastWritten(0xAC, 0x25)[4]);
        // one frame a minute: still shooting after 3 minutes, ended by itself with the fifth frame
        for (int minute = 1; minute <= 3; minute++) {
            minute();
            assertTrue("still shooting after " + minute + " min", recording());
        }
        for (int minute = 4; minute <= 6 && recording(); minute++) {
            minute();
        }
        assertTrue(runUntil(() -> !recording(), 5000));
        assertEquals(0, gimbal.lastWritten(0xAC, 0x25)[4]);
        assertTrue(runUntil(() -> newest(CameraUtils.BASE_PATH, "VID-") != null, 10000));
        File video = newest(CameraUtils.BASE_PATH, "VID-");
        assertTrue(video.length() > 8);
        assertTrue(runUntil(() -> albumShows(video), 20000));
    }

    /** A minute passes on the phone's clock; the camera's next frame then reaches the app. */
    private void minute() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        host.run(500);
    }

    /**
     * Job C9: a 4 s night exposure of a dark scene (the stand-in camera shows nothing): the exposure
     * steps up, its dialog counts down, then shows the result; the merged JPEG is saved.
     */
    @Test
    public void c9_nightExposure() throws Exception {
        pickMode(NIGHT);
        choose(R.id.iv_top_control_layout_exposure_time, R.id.rv_top_control_layout_exposure_time, 0);
        shutter(50);
        host.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NightExposureDialog && dialog.isShowing());
        assertEquals("4s", ((TextView) dialog.findViewById(R.id.tv_night_exposure_time)).getText().toString());
        // the merge takes real time: the screen's clock runs at a tenth of the wall clock here
        String dir = CameraUtils.BASE_PATH + "nightScene/";
        TextView state = dialog.findViewById(R.id.tv_night_exposure_state);
        String succeed = app.getString(R.string.ui_shooting_succeed);
        for (int i = 0; i < 9000 && !succeed.contentEquals(state.getText()); i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        }
        assertEquals(succeed, state.getText().toString());
        // a dark scene: the shot stepped its exposure up, past the one a night shot starts from
        long last = user().cameraParameter.aeLockExposureTime;
        assertTrue("last exposure step " + last, last > user().camera2Parameters.getNightSceneExposure());
        File photo = newest(dir, "IMG-");
        assertNotNull(photo);
        assertJpeg(photo);
        host.run(2000);
        assertFalse(dialog.isShowing());
        assertTrue(runUntil(() -> albumShows(photo), 5000));
    }
}
