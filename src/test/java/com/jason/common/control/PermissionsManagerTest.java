/*
 * Checks PermissionsManager.haveNoPermissions under Robolectric. With nothing granted it must
 * return all of PERMISSIONS in order. After six permissions are granted, only
 * READ_EXTERNAL_STORAGE remains. After that one is granted as well, the result is an empty array.
 */
package com.jason.common.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The permission gate of jobs H3/H4: which of the app's permissions are still missing. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {

    @Test
    public void haveNoPermissions_listsOnlyTheMissingOnes() {
        Application app = RuntimeEnvironment.getApplication();
        // assertArrayEquals also compares order, so the result must keep the order of PERMISSIONS.
        assertArrayEquals(PermissionsManager.PERMISSIONS, PermissionsManager.haveNoPermissions(app));

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                PermissionsManager.haveNoPermissions(app));

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With all permissions granted the result must be an empty array, not null; reading length
        // on null would throw here.
        assertEquals(0, PermissionsManager.haveNoPermissions(app).length);
    }
}
