/*
 * Checks, under Robolectric, that a new account starts with the default camera settings and that
 * changes saved with updataAccount survive closing and reopening the database. The test opens
 * DataBaseCommon, creates the account and changes its user info. It then saves, releases and
 * reopens the database, and creates the account again to read the stored row back. tearDown
 * releases the database after the test, so a later test opens it afresh.
 */
package com.jason.common.model.atom2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.jason.common.database.DataBaseCommon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job H10: a new account starts with the default settings; updataAccount keeps the changes. */
@RunWith(RobolectricTestRunner.class)
public class Atom2AccountTest {

    @After
    public void tearDown() {
        DataBaseCommon.getInstance().release();
    }

    @Test
    public void h10_newAccountHasDefaults_andUpdatedCameraSettingsComeBack() {
        Application app = RuntimeEnvironment.getApplication();
        DataBaseCommon.getInstance().initConfigDataBase(app);
        Atom2UserInfo user = Atom2Account.createAccount(app).userInfo;
        // Defaults: video mode on the back camera, no zoom, 4K video.
        assertEquals(3, user.currentShootingModel);
        assertEquals(2, user.curSelectedModelPos);
        assertEquals(1.0f, user.zoomValue, 0f);
        assertSame(user.camera2Parameters_back, user.camera2Parameters);
        assertEquals(0, user.camera2Parameters.getCameraId());
        assertEquals(1, user.camera2Parameters_front.getCameraId());
        assertEquals("4K", user.cameraParameter.getResolutionsIndex(3));

        // The user switches to the front camera and sets a manual ISO and 24 fps.
        user.currentShootingModel = 2;
        // Passing true is expected to point camera2Parameters at the front-camera parameters,
        // which the assertSame after reloading checks.
        user.resetCameraDirection(true);
        user.camera2Parameters.setAutoIso(false);
        user.camera2Parameters.setIsoValue(400);
        user.camera2Parameters.setFpsRange(new int[]{24, 24});
        // The save has to come before release, or the reloaded account would show the defaults
        // instead.
        Atom2Account.getInstance().updataAccount(false);

        // Next start.
        DataBaseCommon.getInstance().release();
        // Reopening and creating the account again makes the asserts below read the stored row,
        // not the objects still held in memory.
        DataBaseCommon.getInstance().initConfigDataBase(app);
        Atom2UserInfo loaded = Atom2Account.createAccount(app).userInfo;
        assertEquals(2, loaded.currentShootingModel);
        assertSame(loaded.camera2Parameters_front, loaded.camera2Parameters);
        assertEquals(1, loaded.camera2Parameters.getCameraId());
        assertFalse(loaded.camera2Parameters.isAutoIso());
        assertEquals(400, loaded.camera2Parameters.getIsoValue());
        assertArrayEquals(new int[]{24, 24}, loaded.camera2Parameters.getFpsRange());
    }
}
