package com.jason.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;

import com.jason.atom2.R;
import com.jason.atom2.dialog.GestureStartStopDialog;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.host.ActivityHost;
import com.jason.host.ShadowGLReadHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job C19 from the app's start. In its own class (own JVM): the camera does not reopen for a second
 * camera screen in the same process, and gestures need live preview frames.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureControlTest {
    private ActivityHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.closeAll();
        }
    }

    private Activity startCameraScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        host = new ActivityHost(app, System.out);
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        assertTrue(host.runUntil(XiaomiAtom2Activity.class, 20000));
        host.run(1500);
        return host.topActivity();
    }

    /** Job C19: with gesture control on, an open hand seen by the camera starts (countdown) and stops the recording. */
    @Test
    public void c19_openHandStartsCountdownAndShot() throws Exception {
        Activity camera = startCameraScreen();
        assertEquals(3, Atom2Account.getInstance().userInfo.currentShootingModel);
        View recording = camera.findViewById(R.id.rl_recorder_view);
        camera.findViewById(R.id.bottomGestureSwitch).performClick();
        camera.findViewById(R.id.switch_shoushi_control_layout).performClick();
        host.run(1000);
        assertNotEquals(View.VISIBLE, recording.getVisibility());

        // the user holds up the open hand (the green marker) before the camera
        ShadowGLReadHost.setScene(Color.GREEN);
        Dialog countdown = null;
        for (int t = 0; t < 200 && countdown == null; t++) {
            host.run(100);
            Dialog d = ShadowDialog.getLatestDialog();
            countdown = d instanceof GestureStartStopDialog && d.isShowing() ? d : null;
        }
        assertNotNull("no countdown after the gesture", countdown);
        assertNotEquals(View.VISIBLE, recording.getVisibility());
        // the hand goes down: the camera sees the grey room again
        ShadowGLReadHost.setScene(Color.GRAY);
        for (int t = 0; t < 100 && recording.getVisibility() != View.VISIBLE; t++) {
            host.run(100);
        }
        assertFalse(countdown.isShowing());
        assertEquals(View.VISIBLE, recording.getVisibility());

        // the hand again, once the app's 1.5 s shutter debounce (wall clock) is over: the recording stops
        long started = System.nanoTime();
        while (System.nanoTime() - started < 1600_000_000L) {
            host.run(50);
        }
        ShadowGLReadHost.setScene(Color.GREEN);
        for (int t = 0; t < 100 && recording.getVisibility() == View.VISIBLE; t++) {
            host.run(100);
        }
        assertNotEquals(View.VISIBLE, recording.getVisibility());
    }
}
