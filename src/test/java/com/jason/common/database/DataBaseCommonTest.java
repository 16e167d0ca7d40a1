package com.jason.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.atom2.Atom2UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job H10: the user's settings are stored by DataBaseCommon and come back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseCommonTest {

    @Test
    public void h10_savedSettingsComeBackAfterReopen_andUpdateReplacesThem() {
        Application app = RuntimeEnvironment.getApplication();
        DataBaseCommon.getInstance().initConfigDataBase(app);
        assertNotNull(DataBaseCommon.getInstance().getmLiteOrm());
        // First start: a new user row is saved.
        Atom2UserInfo user = Atom2Account.createAccount(app).userInfo;
        assertNotEquals(0, user.id);
        user.zoomValue = 2.5f;
        user.currentShootingModel = 1;
        user.shootingModelParameter.videoFPS = 60;
        user.settingsParameter.openGrid = true;
        Atom2Account.getInstance().updataAccount(false);

        // Next start: the database is opened again and the account read back.
        DataBaseCommon.getInstance().release();
        DataBaseCommon.getInstance().initConfigDataBase(app);
        Atom2UserInfo loaded = Atom2Account.createAccount(app).userInfo;
        assertEquals(user.id, loaded.id);
        assertEquals(2.5f, loaded.zoomValue, 0f);
        assertEquals(1, loaded.currentShootingModel);
        assertEquals(60, loaded.shootingModelParameter.videoFPS);
        assertTrue(loaded.settingsParameter.openGrid);
        assertNotNull(loaded.camera2Parameters);
        // The update replaced the row instead of adding one.
        assertEquals(1, DataBaseCommon.getInstance().getmLiteOrm().query(Atom2UserInfo.class).size());
    }
}
