/*
 * Launches the home activity with every permission the app requests already granted, then runs the
 * host until the camera activity is on top. It checks that the home activity is finishing and that
 * the camera parameters singleton stores the display's pixel width as the screen width.
 */
package com.jason.Yueme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.jason.atom2.activity.XiaomiAtom2Activity;
import com.jason.atom2.utils.CameraParametersUtils;
import com.jason.host.ActivityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job H4: with every permission granted the home screen sets the screen size, opens the camera screen and finishes. */
@RunWith(RobolectricTestRunner.class)
public class SnoppaActivityTest {

    @Test
    public void h4_allGranted_opensCameraScreenAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission list is read back from the package info with GET_PERMISSIONS, so exactly
        // the permissions the manifest requests are granted.
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ActivityHost host = new ActivityHost(app, System.out);
        Activity home = host.launch(new Intent(app, SnoppaActivity.class));

        // The camera activity has to reach the top within the given limit, or the test fails here.
        assertTrue(host.runUntil(XiaomiAtom2Activity.class, 3000));
        assertTrue(home.isFinishing());
        assertEquals(app.getResources().getDisplayMetrics().widthPixels,
                CameraParametersUtils.getIntance().getScreenSize().getWidth());
        host.closeAll();
    }
}
