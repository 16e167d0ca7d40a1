/*
 * Launches the app with a launcher intent under Robolectric and checks that the camera activity
 * ends up running a repeating capture session that draws into the GL view's texture. Every
 * permission the manifest requests is granted first, so no permission prompt stops the launch.
 * ActivityHost then drives the app until that activity is on top, and keeps running so frames
 * build up. Finally the test reads the session that ShadowCaptureSessionHost recorded last and
 * matches its targets against the render texture by identity.
 */
package com.jason.atom2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.jason.atom2.R;
import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.MyGLSurfaceView;
import com.jason.host.ActivityHost;
import com.jason.host.ShadowCaptureSessionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** Job C1: started from the launcher, the camera screen opens and the back camera's preview session runs. */
@RunWith(RobolectricTestRunner.class)
public class XiaomiAtom2ActivityTest {

    @Test
    public void c1_cameraScreenRunsBackCameraPreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ActivityHost host = new ActivityHost(app, System.out);
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        // runUntil returns false if the activity is not reached within the given limit, so the
        // test fails here rather than on a null view below.
        assertTrue(host.runUntil(XiaomiAtom2Activity.class, 20000));
        // The extra run lets the repeating request fire many times before the frame count is
        // checked.
        host.run(2000);

        MyGLSurfaceView preview = host.topActivity().findViewById(R.id.myglsurface);
        SurfaceTexture texture = preview.getCameraRender().getSurfaceTexture();
        assertNotNull(texture);
        assertTrue(M2Camera2.getInstance().isCameraConfig());
        List<ShadowCaptureSessionHost> sessions = ShadowCaptureSessionHost.openSessions();
        assertFalse(sessions.isEmpty());
        // The last entry is the one checked, so a session opened later takes precedence over
        // earlier ones in the list.
        ShadowCaptureSessionHost session = sessions.get(sessions.size() - 1);
        assertEquals("0", session.getCameraId());
        // More than ten frames shows the request kept repeating, not that it fired once.
        assertTrue(session.getRepeatingFrames() > 10);
        boolean toPreview = false;
        for (Surface target : session.getRepeatingRequest().getTargets()) {
            // A target counts only if its shadow wraps this exact SurfaceTexture object; the |=
            // keeps the flag true once any target matches.
            toPreview |= Shadows.shadowOf(target).getSurfaceTexture() == texture;
        }
        assertTrue("the repeating request does not feed the preview texture", toPreview);
        host.closeAll();
    }
}
