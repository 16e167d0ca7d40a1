package com.jason.Yueme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.opengl.GLES20;

import com.jason.Yueme.activity.SnoppaActivity;
import com.jason.Yueme.activity.WelcomeActivity;
import com.jason.atom2.activity.XiaomiAtom2Activity;
import com.jason.host.ActivityHost;
import com.jason.host.ShadowGLSurfaceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the app as the phone's launcher does: the MAIN/LAUNCHER activity of the manifest is
 * resolved through the PackageManager and launched; the main looper then runs and the app goes from
 * screen to screen by itself (the user has granted what the app asks for). Each screen reached is
 * printed. Run: {@code mvn -B test -Dtest=Launcher#start} (with the environment variable APP_LOG set, the
 * app's log is printed too).
 * <p>
 * Job H1: on the first run WelcomeActivity's GL check saves welcome/pixels and hands over to the home
 * screen (which, with everything granted, goes on to the camera screen); a second start skips the
 * check.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
    private Thread.UncaughtExceptionHandler previous;
    private ActivityHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            crashes.add(e);
            System.out.println("uncaught in " + t.getName() + ": " + e);
            e.printStackTrace(System.out);
        });
        if (System.getenv("APP_LOG") != null) {
            ShadowLog.stream = System.out;
        }
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        host = new ActivityHost(app, System.out);
    }

    @After
    public void tearDown() {
        host.closeAll();
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", info);
        return main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    @Test
    public void start() {
        host.launch(launcherIntent());
        host.runUntilSettled(10000, 60000);

        assertEquals(WelcomeActivity.class.getName(), host.reached().get(0));
        assertEquals(SnoppaActivity.class.getName(), host.reached().get(1));
        assertEquals(XiaomiAtom2Activity.class.getName(), host.reached().get(2));
        assertTrue(host.topActivity() instanceof XiaomiAtom2Activity);
        assertTrue("exceptions on the app's threads: " + crashes, crashes.isEmpty());
    }

    @Test
    public void h1_secondStartSkipsTheGlCheck() {
        Activity welcome = host.launch(launcherIntent());
        assertTrue(host.runUntil(SnoppaActivity.class, 20000));
        assertTrue(welcome.isDestroyed());
        assertGlCheck(welcome, true);
        int pixels = app.getSharedPreferences("welcome", 0).getInt("pixels", -1);
        assertTrue("welcome/pixels not saved: " + pixels, pixels == GLES20.GL_RGB || pixels == GLES20.GL_RGBA);
        host.closeAll();

        welcome = host.launch(launcherIntent());
        assertGlCheck(welcome, false);
        assertTrue(host.runUntil(SnoppaActivity.class, 3000));
    }

    private static void assertGlCheck(Activity welcome, boolean ran) {
        ShadowGLSurfaceHost surface = Shadow.extract(welcome.findViewById(R.id.surface_view));
        if (ran) {
            assertNotNull(surface.getRenderer());
        } else {
            assertNull(surface.getRenderer());
        }
    }
}
