// Stand-in for litesuits orm (com.litesuits:orm), which no registry here serves.
// A small replacement written from the app's calls (DataBaseCommon, Atom2Account, Picture and the
// annotated model classes), doing the real work on android.database.sqlite.
package com.litesuits.orm.db;

import android.content.Context;

import com.litesuits.orm.db.assit.SQLiteHelper;

/** Where the database lives and how it is versioned. */
public class DataBaseConfig {
    public static final String DEFAULT_DB_NAME = "liteorm.db";
    public static final int DEFAULT_DB_VERSION = 1;

    public Context context;
    /** File name, or an absolute path of the database file. */
    public String dbName = DEFAULT_DB_NAME;
    /** Logs every statement when true. */
    public boolean debugged = false;
    public int dbVersion = DEFAULT_DB_VERSION;
    /** Called when the stored version differs from dbVersion. */
    public SQLiteHelper.OnUpdateListener onUpdateListener;

    public DataBaseConfig(Context context, String dbName) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (dbName != null && !dbName.isEmpty()) {
            this.dbName = dbName;
        }
    }

    @Override
    public String toString() {
        return "DataBaseConfig{" +
                "dbName='" + dbName + '\'' +
                ", debugged=" + debugged +
                ", dbVersion=" + dbVersion +
                '}';
    }
}
