// Stand-in for litesuits orm (com.litesuits:orm), which no registry here serves.
// A small replacement written from the app's calls (DataBaseCommon, Atom2Account, Picture and the
// annotated model classes), doing the real work on android.database.sqlite.
package com.litesuits.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.SQLiteHelper;
import com.litesuits.orm.db.enums.AssignType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stores objects of annotated classes, one table per class (@Table), one column per non-static,
 * non-final, non-transient field of the class and its superclasses (@Column renames a field).
 * Numbers, booleans and strings get their SQLite types; any other field is stored serialized as
 * a BLOB. Tables and missing columns are created when a class is first used. All values are bound
 * as parameters. Calls may come from any thread.
 */
public class LiteOrm {
    private static final String TAG = "LiteOrm";

    private static final Map<Class<?>, EntityTable> ENTITY_TABLES = new HashMap<>();
    /** The last instance opened per database file. */
    private static final Map<String, LiteOrm> OPENED = new HashMap<>();

    private final DataBaseConfig config;
    private final SQLiteHelper helper;
    private final Set<String> checkedTables = new HashSet<>();

    private LiteOrm(DataBaseConfig config) {
        this.config = config;
        if (config.dbName.startsWith(File.separator)) {
            File parent = new File(config.dbName).getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.e(TAG, "LiteOrm: cannot create " + parent);
            }
        }
        // SQLiteOpenHelper needs a version of at least 1.
        helper = new SQLiteHelper(config.context, config.dbName, null, Math.max(1, config.dbVersion),
                config.onUpdateListener);
    }

    /** Opens (creating if needed) the database of config; throws if the file cannot be opened. */
    public static LiteOrm newCascadeInstance(DataBaseConfig config) {
        // Unlike the library's cascade mode, this stub follows no relation mappings between
        // entities; a field holding another object is written whole into one serialized BLOB
        // column of the owner's row.
        LiteOrm orm = new LiteOrm(config);
        synchronized (OPENED) {
            // The earlier instance of the same file closes its connection; it reopens if still used.
            LiteOrm previous = OPENED.put(config.dbName, orm);
            if (previous != null) {
                previous.close();
            }
        }
        orm.helper.getWritableDatabase();
        if (config.debugged) {
            Log.d(TAG, "newCascadeInstance: " + config);
        }
        return orm;
    }

    public DataBaseConfig getDataBaseConfig() {
        return config;
    }

    /** All rows of the class's table in insertion (id) order. */
    public synchronized <T> ArrayList<T> query(Class<T> claxx) {
        EntityTable table = getEntityTable(claxx);
        SQLiteDatabase db = helper.getWritableDatabase();
        checkTable(db, table);
        ArrayList<T> list = new ArrayList<>();
        String order = table.key != null ? quote(table.keyColumn) : null;
        Cursor cursor = db.query(quote(table.name), null, null, null, null, null, order);
        try {
            while (cursor.moveToNext()) {
                list.add(table.newObject(claxx, cursor));
            }
        } finally {
            cursor.close();
        }
        if (config.debugged) {
            Log.d(TAG, "query " + table.name + ": " + list.size() + " rows");
        }
        return list;
    }

    /** Inserts entity as a new row; an auto-increment key left at 0 gets the new row id. */
    public synchronized long insert(Object entity) {
        EntityTable table = getEntityTable(entity.getClass());
        SQLiteDatabase db = helper.getWritableDatabase();
        checkTable(db, table);
        ContentValues values = table.toValues(entity, !table.isAutoKeyUnset(entity));
        long rowId = db.insertOrThrow(quote(table.name), null, values);
        table.setKeyIfAuto(entity, rowId);
        if (config.debugged) {
            Log.d(TAG, "insert " + table.name + ": rowid " + rowId);
        }
        return rowId;
    }

    /** Inserts entity, or replaces the row with its key when the key is already set. */
    public synchronized long save(Object entity) {
        EntityTable table = getEntityTable(entity.getClass());
        SQLiteDatabase db = helper.getWritableDatabase();
        checkTable(db, table);
        boolean withKey = !table.isAutoKeyUnset(entity);
        ContentValues values = table.toValues(entity, withKey);
        long rowId = db.insertWithOnConflict(quote(table.name), null, values,
                withKey ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_ABORT);
        table.setKeyIfAuto(entity, rowId);
        if (config.debugged) {
            Log.d(TAG, "save " + table.name + ": rowid " + rowId);
        }
        return rowId;
    }

    /** Writes every column of entity into the row with the same key; returns the rows changed. */
    public synchronized int update(Object entity) {
        EntityTable table = getEntityTable(entity.getClass());
        if (table.key == null) {
            throw new IllegalArgumentException("no @PrimaryKey in " + entity.getClass());
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        checkTable(db, table);
        ContentValues values = table.toValues(entity, false);
        int count = db.update(quote(table.name), values, quote(table.keyColumn) + "=?",
                new String[]{String.valueOf(table.getKey(entity))});
        if (config.debugged) {
            Log.d(TAG, "update " + table.name + ": " + count + " rows");
        }
        return count;
    }

    /** Deletes every row of the class's table; returns the count. */
    public synchronized <T> int deleteAll(Class<T> claxx) {
        EntityTable table = getEntityTable(claxx);
        SQLiteDatabase db = helper.getWritableDatabase();
        checkTable(db, table);
        int count = db.delete(quote(table.name), "1", null);
        if (config.debugged) {
            Log.d(TAG, "deleteAll " + table.name + ": " + count + " rows");
        }
        return count;
    }

    public synchronized void close() {
        helper.close();
        checkedTables.clear();
    }

    /** Creates the table, or adds the columns a newer class has, once per open database. */
    private void checkTable(SQLiteDatabase db, EntityTable table) {
        if (checkedTables.contains(table.name)) {
            return;
        }
        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table.name) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex).toLowerCase(Locale.ROOT));
            }
        } finally {
            cursor.close();
        }
        if (existing.isEmpty()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table.name)).append(" (");
            for (int i = 0; i < table.columns.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(table.columnDefinition(i));
            }
            sql.append(")");
            execSQL(db, sql.toString());
        } else {
            for (int i = 0; i < table.columns.size(); i++) {
                if (!existing.contains(table.columns.get(i).toLowerCase(Locale.ROOT))
                        && table.fields.get(i) != table.key) {
                    execSQL(db, "ALTER TABLE " + quote(table.name) + " ADD COLUMN " + table.columnDefinition(i));
                }
            }
        }
        checkedTables.add(table.name);
    }

    private void execSQL(SQLiteDatabase db, String sql) {
        if (config.debugged) {
            Log.d(TAG, sql);
        }
        db.execSQL(sql);
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static synchronized EntityTable getEntityTable(Class<?> claxx) {
        EntityTable table = ENTITY_TABLES.get(claxx);
        if (table == null) {
            table = new EntityTable(claxx);
            ENTITY_TABLES.put(claxx, table);
        }
        return table;
    }

    /** The table layout of one class, read from its annotations and fields. */
    private static final class EntityTable {
        final String name;
        final List<Field> fields = new ArrayList<>();
        final List<String> columns = new ArrayList<>();
        Field key;
        String keyColumn;
        AssignType assignType;

        EntityTable(Class<?> claxx) {
            Table t = claxx.getAnnotation(Table.class);
            name = t != null ? t.value() : claxx.getSimpleName();
            // Superclass fields first, so the key of a base class leads the table.
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            Set<String> seen = new HashSet<>();
            for (Class<?> c : hierarchy) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isFinal(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                        continue;
                    }
                    Column column = f.getAnnotation(Column.class);
                    String columnName = column != null ? column.value() : f.getName();
                    if (!seen.add(columnName.toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.add(f);
                    columns.add(columnName);
                    PrimaryKey primaryKey = f.getAnnotation(PrimaryKey.class);
                    if (primaryKey != null && key == null) {
                        key = f;
                        keyColumn = columnName;
                        assignType = primaryKey.value();
                    }
                }
            }
        }

        String columnDefinition(int i) {
            Field f = fields.get(i);
            String def = quote(columns.get(i)) + " " + sqlType(f.getType());
            if (f == key) {
                def += " PRIMARY KEY";
                if (assignType == AssignType.AUTO_INCREMENT && isInteger(f.getType())) {
                    def += " AUTOINCREMENT";
                }
            }
            return def;
        }

        boolean isAutoKeyUnset(Object entity) {
            if (key == null || assignType != AssignType.AUTO_INCREMENT) {
                return false;
            }
            Object value = getKey(entity);
            return value == null || (value instanceof Number && ((Number) value).longValue() == 0);
        }

        Object getKey(Object entity) {
            try {
                return key.get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void setKeyIfAuto(Object entity, long rowId) {
            if (rowId == -1 || key == null || assignType != AssignType.AUTO_INCREMENT) {
                return;
            }
            try {
                Class<?> type = key.getType();
                if (type == int.class || type == Integer.class) {
                    key.set(entity, (int) rowId);
                } else if (type == long.class || type == Long.class) {
                    key.set(entity, rowId);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        ContentValues toValues(Object entity, boolean withKey) {
            ContentValues values = new ContentValues();
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                if (f == key && !withKey) {
                    continue;
                }
                String column = columns.get(i);
                Object value;
                try {
                    value = f.get(entity);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                    values.put(column, ((Number) value).intValue());
                } else if (value instanceof Long) {
                    values.put(column, (Long) value);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Float) {
                    values.put(column, (Float) value);
                } else if (value instanceof Double) {
                    values.put(column, (Double) value);
                } else if (value instanceof String || value instanceof Character) {
                    values.put(column, value.toString());
                } else if (value instanceof byte[]) {
                    values.put(column, (byte[]) value);
                } else {
                    byte[] blob = serialize(value);
                    if (blob == null) {
                        Log.e(TAG, "toValues: " + name + "." + column + " is not serializable, stored as null");
                        values.putNull(column);
                    } else {
                        values.put(column, blob);
                    }
                }
            }
            return values;
        }

        /** One object from the current cursor row; NULL columns keep the constructor's value. */
        <T> T newObject(Class<T> claxx, Cursor cursor) {
            T entity;
            try {
                Constructor<T> constructor = claxx.getDeclaredConstructor();
                constructor.setAccessible(true);
                entity = constructor.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create " + claxx + " (needs a no-argument constructor)", e);
            }
            for (int i = 0; i < fields.size(); i++) {
                int index = cursor.getColumnIndex(columns.get(i));
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Field f = fields.get(i);
                Class<?> type = f.getType();
                try {
                    if (type == int.class || type == Integer.class) {
                        f.set(entity, cursor.getInt(index));
                    } else if (type == long.class || type == Long.class) {
                        f.set(entity, cursor.getLong(index));
                    } else if (type == short.class || type == Short.class) {
                        f.set(entity, cursor.getShort(index));
                    } else if (type == byte.class || type == Byte.class) {
                        f.set(entity, (byte) cursor.getInt(index));
                    } else if (type == boolean.class || type == Boolean.class) {
                        f.set(entity, cursor.getInt(index) != 0);
                    } else if (type == float.class || type == Float.class) {
                        f.set(entity, cursor.getFloat(index));
                    } else if (type == double.class || type == Double.class) {
                        f.set(entity, cursor.getDouble(index));
                    } else if (type == String.class) {
                        f.set(entity, cursor.getString(index));
                    } else if (type == char.class || type == Character.class) {
                        String s = cursor.getString(index);
                        if (s != null && !s.isEmpty()) {
                            f.set(entity, s.charAt(0));
                        }
                    } else if (type == byte[].class) {
                        f.set(entity, cursor.getBlob(index));
                    } else {
                        Object value = deserialize(cursor.getBlob(index));
                        if (value != null && type.isInstance(value)) {
                            f.set(entity, value);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "newObject: " + name + "." + columns.get(i) + " not read: " + e);
                }
            }
            return entity;
        }

        private static String sqlType(Class<?> type) {
            if (isInteger(type) || type == boolean.class || type == Boolean.class) {
                return "INTEGER";
            } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
                return "REAL";
            } else if (type == String.class || type == char.class || type == Character.class) {
                return "TEXT";
            }
            return "BLOB";
        }

        private static boolean isInteger(Class<?> type) {
            return type == int.class || type == Integer.class || type == long.class || type == Long.class
                    || type == short.class || type == Short.class || type == byte.class || type == Byte.class;
        }

        private static byte[] serialize(Object value) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(value);
                out.close();
                return bytes.toByteArray();
            } catch (Exception e) {
                Log.e(TAG, "serialize: " + e);
                return null;
            }
        }

        private static Object deserialize(byte[] blob) {
            if (blob == null) {
                return null;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob));
                try {
                    return in.readObject();
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "deserialize: " + e);
                return null;
            }
        }
    }
}
