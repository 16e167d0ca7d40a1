/*
 * Sets up the app's LiteOrm database and wipes stored Atom2UserInfo rows whenever the installed
 * version code is newer than the one the database remembers. A single instance keeps the ORM in a
 * static field. initConfigDataBase must run before getmLiteOrm or mLiteOrm are read, and release
 * closes the ORM and clears the instance so a later getInstance starts over. Versions are compared
 * twice: once by the ORM's schema-upgrade listener and once against an AppInfoModel row that
 * records the last version seen.
 */
package com.jason.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.jason.common.model.app.AppInfoModel;
import com.jason.common.model.atom2.Atom2UserInfo;
import com.jason.common.utils.AppUtils;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.assit.SQLiteHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * 数据库初始化与版本管理
 */
public class DataBaseCommon {
    private static final String TAG = "DataBaseCommon";

    private static DataBaseCommon common;
    public static Context mContext;
    public static LiteOrm mLiteOrm;
    private int appVersionCode; //版本号
    private DataBaseConfig OrmConfig = null;
    private String dataPath;

    private DataBaseCommon() {

    }

    /**
     * Built lazily on first call, and rebuilt after release sets it back to null.
     */
    public static DataBaseCommon getInstance() {
        if (common == null) {
            common = new DataBaseCommon();
        }
        return common;
    }


    public void initConfigDataBase(Context context) {
        Log.d(TAG, "initialize: ");

        mContext = context;
        appVersionCode = AppUtils.getVersionCode(mContext);
        // Mounted external storage gives getExternalFilesDir("database")/smartcam.db; otherwise
        // the file sits at filesDir/database/smartcam.db.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dataPath = mContext.getExternalFilesDir("database").getAbsolutePath()
                    + File.separator + "smartcam.db";
        } else {
            dataPath = mContext.getFilesDir() + File.separator + "database" + File.separator + "smartcam.db";
        }
        OrmConfig = new DataBaseConfig(mContext, dataPath);
        //重要参数设置
        OrmConfig.debugged = true; // open the log
        // Using the version code as the schema version makes the ORM call onUpdate whenever the
        // installed build has a higher code than the opened file.
        OrmConfig.dbVersion = appVersionCode; // set database version
        OrmConfig.onUpdateListener = new SQLiteHelper.OnUpdateListener() {
            @Override
            public void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
                Log.d(TAG, "onUpdate: oldVersion =" + oldVersion + ",newVersion =" + newVersion);
                if (newVersion > oldVersion) {
                    // A failed delete is logged and swallowed, so opening still goes on.
                    try {
                        db.delete("Atom2UserInfo", null, null);
                    } catch (Exception e) {
                        Log.e(TAG, "try to delete db exception  LibraUserInfo Exception =" + e);
                        e.printStackTrace();
                    }
                }
            }
        }; // upgrade database listener
        // On failure the file is deleted and opening is tried once more. A second failure is only
        // logged and leaves mLiteOrm at its earlier value, which is null on a first run.
        try {
            mLiteOrm = LiteOrm.newCascadeInstance(OrmConfig);
            Log.e(TAG, "initDB: mLiteOrm 初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "initConfigDataBase: Exception =" + e);
            try {
                File dbFile = new File(dataPath);
                if (dbFile.exists()) {
                    dbFile.delete();
                }
                mLiteOrm = LiteOrm.newCascadeInstance(OrmConfig);
            } catch (Exception e1) {
                Log.e(TAG, "initConfigDataBase: Exception1 =" + e1);
            }

        }

        // old data is cleared when versionCode changed
        int oldVersion = getAppStrorageVersion(mLiteOrm, mContext);
        Log.d(TAG, "Common: oldVersion =" + oldVersion + ",newVersion =" + appVersionCode);
        // Example: stored version 5 and installed 6 deletes every Atom2UserInfo row and then
        // writes 6 back. A fresh database reads as 0, so the same path runs on first start.
        if (oldVersion < appVersionCode) {
            if (mLiteOrm != null) {
                try {
                    //删除数据
                    mLiteOrm.deleteAll(Atom2UserInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "try to delete db exception   AtomUserInfo  Exception =  " + e);
                }
                if (mLiteOrm == null) {
                    Log.e(TAG, "setDBAppVersion: mLiteOrm = null");
                    return;
                }
                updataDataBaseVersion(appVersionCode, mLiteOrm);
            }
        }
    }

    /**
     * 更新应用数据库版本
     *
     * @param version 版本号
     */
    private void updataDataBaseVersion(int version, LiteOrm orm) {
        if (orm == null || orm == null) {
            return;
        }
        // The first AppInfoModel row is the single version record. When none exists, one is
        // inserted first, and update then stores the version in either case.
        ArrayList<AppInfoModel> appInfoModels = orm.query(AppInfoModel.class);
        AppInfoModel appInfoModel2 = null;
        if (appInfoModels == null || appInfoModels.isEmpty()) {
            appInfoModel2 = AppInfoModel.create();
            appInfoModel2.version = version;
            orm.insert(appInfoModel2);
        } else {
            appInfoModel2 = appInfoModels.get(0);
        }
        appInfoModel2.version = version;
        orm.update(appInfoModel2);
    }

    /**
     * 获取当前应用数据库中保存的版本号，没有记录时写入当前版本并返回0
     */
    private int getAppStrorageVersion(LiteOrm orm, Context mContext) {
        // Returns 0 without an ORM or context.
        if (orm == null || mContext == null) {
            Log.e(TAG, "getAppStrorageVersion: mLiteOrm = null");
            return 0;
        }
        ArrayList<AppInfoModel> appInfoModels = orm.query(AppInfoModel.class);
        AppInfoModel appInfoModel2 = null;
        // An empty table is seeded with the current version yet 0 is returned, so the caller still
        // sees an upgrade on this run and a matching version on the next.
        if (appInfoModels == null || appInfoModels.isEmpty()) {
            appInfoModel2 = AppInfoModel.create();
            appInfoModel2.version = AppUtils.getVersionCode(mContext);
            orm.insert(appInfoModel2);
            return 0;
        } else {
            appInfoModel2 = appInfoModels.get(0);
        }
        return appInfoModel2.version;
    }


    public void release() {
        Log.d(TAG, "release: ");
        // With no open ORM nothing happens, and the instance is kept.
        if (mLiteOrm != null) {
            common = null;
            mLiteOrm.close();
            mLiteOrm = null;
        }
    }

    public LiteOrm getmLiteOrm() {
        return mLiteOrm;
    }
}
