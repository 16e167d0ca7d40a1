/*
 * Drives the whole app inside Robolectric through ActivityHost, from a launcher intent to the
 * camera screen, and then exercises three flows: the album over files seeded in external storage's
 * SmartCam folder, a box drawn on the preview whose tracking frames must reach a GimbalHost, and
 * the web screen with its network, chooser, download, script and record-key paths. The host and
 * gimbal fields are filled by the tests and helpers and released after each test.
 * startCameraScreen must run before connectGimbal, which also needs a bonded gimbal created first.
 */
package com.jason.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jason.atom2.R;
import com.jason.atom2.communication.CommunicationTest;
import com.jason.atom2.communication.LoadMedia;
import com.jason.atom2.dialog.ExitNullDialog;
import com.jason.atom2.media.IjkPlayVideoView;
import com.jason.atom2.utils.DateUtils;
import com.jason.host.ActivityHost;
import com.jason.host.GimbalHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Jobs C18, C20 and W1, each from the app's start through the camera screen's controls (C19: GestureControlTest). */
@RunWith(RobolectricTestRunner.class)
public class AlbumGestureTrackWebTest {
    /**
     * Milliseconds in a day, 86,400,000; the long literal keeps multiples such as 2 * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Set by startCameraScreen; it stays null when a test fails earlier, which is why tearDown
     * checks it.
     */
    private ActivityHost host;
    /**
     * Only the C20 and W1 tests create a gimbal, so the other test leaves this null.
     */
    private GimbalHost gimbal;

    @Before
    public void setUp() throws Exception {
        CommunicationTest.resetCommunication();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.closeAll();
        }
        if (gimbal != null) {
            gimbal.release();
        }
    }

    /**
     * Grants every requested permission, starts the app the way the launcher would, waits within a
     * limit of 20000 for the camera screen, runs 1500 more and then returns whatever activity is
     * on top.
     */
    private Activity startCameraScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        host = new ActivityHost(app, System.out);
        // The intent names only action, category and package, so the activity the manifest marks
        // as launcher is the one resolved.
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        assertTrue(host.runUntil(XiaomiAtom2Activity.class, 20000));
        host.run(1500);
        return host.topActivity();
    }

    /**
     * Writes six bytes beginning with the JPEG start marker FF D8 whatever the file's name, then
     * sets its modification time; the dates C18 expects in the album follow these times.
     */
    private static File mediaFile(String name, long modified) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "SmartCam");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4});
        }
        file.setLastModified(modified);
        return file;
    }

    /** Visible album cells (views holding iv_image), in grid order. */
    private static List<View> cells(ViewGroup grid) {
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            // Header rows and children that are not view groups are skipped; only rows holding
            // cells are searched.
            if (row.findViewById(R.id.tv_time_header) != null || !(row instanceof ViewGroup)) {
                continue;
            }
            for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
                View cell = ((ViewGroup) row).getChildAt(j);
                // Cells that are not visible or hold no image view are left out, so a part-filled
                // row adds only its shown cells.
                if (cell.getVisibility() == View.VISIBLE && cell.findViewById(R.id.iv_image) != null) {
                    cells.add(cell);
                }
            }
        }
        return cells;
    }

    /** Job C18: album by date, open a photo, play a video, delete it; the album icon follows. */
    @Test
    public void c18_albumShowsPlaysAndDeletesMedia() throws Exception {
        // The video is dated now and the photo two days back, so the newest date heads the grid:
        // headers are today then two days ago, and cells are video then photo.
        long now = System.currentTimeMillis();
        File photo = mediaFile("IMG_1.jpg", now - 2 * DAY);
        File video = mediaFile("VID_1.mp4", now);
        Activity camera = startCameraScreen();
        // the host's media framework: every video it is given lasts 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        camera.findViewById(R.id.photo_album).performClick();
        assertTrue(host.runUntil(PhotoAlbumActivity.class, 3000));
        host.run(500);
        Activity album = host.topActivity();
        ViewGroup grid = album.findViewById(R.id.gv_album);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView header = grid.getChildAt(i).findViewById(R.id.tv_time_header);
            if (header != null && grid.getChildAt(i).getVisibility() == View.VISIBLE) {
                headers.add(header.getText().toString());
            }
        }
        assertEquals(List.of(DateUtils.getDateString(now), DateUtils.getDateString(now - 2 * DAY)), headers);
        List<View> cells = cells(grid);
        assertEquals(2, cells.size());

        // the photo (older, second) opens in the viewer
        cells.get(1).performClick();
        host.run(300);
        View viewer = album.findViewById(R.id.rl_album_viewer);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        View page = currentPage(viewer);
        assertEquals(View.VISIBLE, page.findViewById(R.id.thumbnailImage).getVisibility());
        album.findViewById(R.id.tv_album_viewer_back).performClick();
        assertEquals(View.GONE, viewer.getVisibility());

        // the video plays on the host's MediaPlayer
        cells(grid).get(0).performClick();
        host.run(300);
        page = currentPage(viewer);
        assertEquals(View.VISIBLE, page.findViewById(R.id.playerview).getVisibility());
        page.findViewById(R.id.videothumbnaillayout).performClick();
        host.run(500);
        IjkPlayVideoView player = page.findViewById(R.id.ijkvideoplayview);
        assertTrue(player.isPlaying());
        // 3000 is the duration the media info provider above gives every source.
        assertEquals(3000, player.getDuration());

        // delete it: the file goes, the album keeps the photo, the camera screen's icon shows the photo
        album.findViewById(R.id.tv_album_viewer_delete).performClick();
        host.run(1000);
        assertFalse(video.exists());
        // After the delete only the photo stays in the loaded media list.
        assertEquals(1, LoadMedia.getInstance().getLocalfileInfolocation().size());
        assertEquals(1, cells(grid).size());
        album.findViewById(R.id.tv_album_back).performClick();
        host.run(500);
        assertTrue(host.topActivity() instanceof XiaomiAtom2Activity);
        // Glide keeps its request on the view under this tag; the test relies on the request's
        // string naming the file it loads.
        Object iconRequest = camera.findViewById(R.id.photo_album).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertNotNull(iconRequest);
        assertTrue(String.valueOf(iconRequest), String.valueOf(iconRequest).contains(photo.getPath()));

        // a file added while a scan waits, then a plain reload: the scan starts again and lists both files
        File second = mediaFile("IMG_2.jpg", now - DAY);
        List<Runnable> scans = new ArrayList<>();
        // Queued AsyncTask work goes into scans instead of running, so the first scan is still
        // waiting when the file is added and the reload is asked for.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        LoadMedia.getInstance().getLoacalFileInfo(true);
        LoadMedia.getInstance().addFile(second.getPath());
        LoadMedia.getInstance().getLoacalFileInfo(false);
        // scans.size() is read on every pass, so work queued while an earlier scan runs is run
        // too.
        for (int i = 0; i < scans.size(); i++) {
            scans.get(i).run();
        }
        host.run(300);
        assertEquals(2, LoadMedia.getInstance().getLocalfileInfolocation().size());
    }

    /** Job C20: a box drawn on the preview starts the tracker; its results go to the gimbal as AC 44. */
    @Test
    public void c20_drawnBoxIsTrackedAndSentToGimbal() throws Exception {
        gimbal = new GimbalHost(RuntimeEnvironment.getApplication()).bonded();
        Activity camera = startCameraScreen();
        connectGimbal(camera);
        // No tracking frame (AC 44) may be sent before a box is drawn.
        assertEquals(0, gimbal.count(0xAC, 0x44));

        // a box right of and above the centre of the preview
        View preview = camera.findViewById(R.id.my_control_view);
        // For a 1000 by 2000 preview: cx is 750, cy is 600 and half is 200, so the drag runs from
        // (550, 400) to (950, 800).
        float cx = preview.getWidth() * 0.75f;
        float cy = preview.getHeight() * 0.3f;
        float half = Math.min(preview.getWidth(), preview.getHeight()) * 0.2f;
        // All four events share one down time and are 50 ms apart: down at the top-left corner, a
        // move through the centre, then a move and the up at the bottom-right.
        long down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - half, cy - half, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, cx, cy, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, cx + half, cy + half, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, cx + half, cy + half, 0));
        // Polls at most 100 times with 100 of host time each, stopping as soon as three tracking
        // frames have been written.
        for (int t = 0; t < 100 && gimbal.count(0xAC, 0x44) < 3; t++) {
            host.run(100);
        }
        assertTrue(gimbal.count(0xAC, 0x44) >= 3);
        byte[] frame = gimbal.lastWritten(0xAC, 0x44);
        // Bytes 4 and 5 form a little-endian 16-bit value; masking keeps the low byte unsigned and
        // the short cast makes the result signed, e.g. 2C 01 gives 300 and FF FF gives -1.
        int x = (short) ((frame[4] & 0xFF) | (frame[5] << 8));
        int y = (short) ((frame[6] & 0xFF) | (frame[7] << 8));
        assertTrue("x=" + x + " y=" + y, x > 0 && y > 0);
    }

    /**
     * Needs the host from startCameraScreen and a bonded gimbal: opens the device list from the
     * Bluetooth icon, taps its first row, then checks that the gimbal is connected and the camera
     * screen is back on top.
     */
    private void connectGimbal(Activity camera) {
        camera.findViewById(R.id.iv_top_control_layout_bluetooth).performClick();
        host.run(300);
        ListView rows = host.topActivity().findViewById(R.id.activity_bluetooth_data_view);
        // The row view is built through the adapter, so the click does not depend on the list
        // having laid out its children.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        host.run(1000);
        assertTrue(gimbal.isConnected());
        assertSame(camera, host.topActivity());
    }

    /** Job W1: the web page screen from the settings panel, offline and online, JS, chooser, download, record key. */
    @Test
    public void w1_webPageScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        gimbal = new GimbalHost(app).bonded();
        Activity camera = startCameraScreen();
        connectGimbal(camera);

        // offline: the refresh view; back online, refresh loads the page
        ShadowConnectivityManager network = Shadows.shadowOf(app.getSystemService(ConnectivityManager.class));
        // The current network info is kept so the refresh step below can go back online with it.
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // the settings panel's feedback row (the panel is left closed: its onLayout relayouts every frame)
        camera.findViewById(R.id.vg_feedback).performClick();
        assertTrue(host.runUntil(WebViewAcitivity.class, 3000));
        Activity web = host.topActivity();
        WebView page = web.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.findViewById(R.id.refresh_view).getVisibility());
        // Nothing is loaded while the active network is null.
        assertEquals(null, Shadows.shadowOf(page).getLastLoadedUrl());
        network.setActiveNetworkInfo(online);
        web.findViewById(R.id.refresh).performClick();
        assertEquals("https://community.example/invite", Shadows.shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, web.findViewById(R.id.refresh_view).getVisibility());

        // the page asks for a file and offers a download: both go to the system
        final Uri[][] chosen = new Uri[1][];
        // Calls the screen's chrome client directly with a single-image request; the anonymous
        // params supply each abstract method.
        Shadows.shadowOf(page).getWebChromeClient().onShowFileChooser(page, value -> chosen[0] = value,
                new WebChromeClient.FileChooserParams() {
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                });
        // The screen must have started an activity for result with the GET_CONTENT action.
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/1");
        // Returning RESULT_OK with the picked URI must reach the callback as its first entry.
        Shadows.shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, chosen[0][0]);
        Shadows.shadowOf(page).getDownloadListener().onDownloadStart("https://community.example/a.zip", "", "", "application/zip", 10);
        // peek checks the download intent without taking it off the list of started activities.
        Intent download = Shadows.shadowOf(web).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://community.example/a.zip", download.getDataString());

        // the page's script calls atom.EnterDevice(): the screen closes
        Object atom = Shadows.shadowOf(page).getJavascriptInterface("atom");
        // getDeclaredMethod looks only at the interface object's own class, and setAccessible lets
        // invoke reach the method even when it is not public.
        Method enter = atom.getClass().getDeclaredMethod("EnterDevice");
        enter.setAccessible(true);
        enter.invoke(atom);
        host.run(300);
        assertSame(camera, host.topActivity());

        // again, and the gimbal's record key: the exit dialog, whose OK closes the screen
        camera.findViewById(R.id.vg_privacy_policy).performClick();
        host.run(300);
        web = host.topActivity();
        assertTrue(web instanceof WebViewAcitivity);
        gimbal.pressRecordKey(true);
        host.run(300);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitNullDialog && exit.isShowing());
        exit.findViewById(R.id.tv_exit_null_ok).performClick();
        host.run(300);
        // The OK button destroys the web screen rather than only closing the dialog, which brings
        // the camera screen back to the top.
        assertTrue(web.isDestroyed());
        assertSame(camera, host.topActivity());
    }

    /**
     * Returns the view the album pager's adapter holds as current, failing the test here rather
     * than with a null pointer later.
     */
    private static View currentPage(View viewer) {
        androidx.viewpager.widget.ViewPager pager = viewer.findViewById(R.id.vp_album_viewer);
        View page = ((com.jason.atom2.adapter.MediaPagerAdapter) pager.getAdapter()).getmCurrentView();
        assertNotNull(page);
        return page;
    }
}
