// Stand-in for litesuits orm (com.litesuits:orm), which no registry here serves.
// A small replacement written from the app's calls (DataBaseCommon, Atom2Account, Picture and the
// annotated model classes), doing the real work on android.database.sqlite.
package com.litesuits.orm.db.enums;

/** Who gives a primary key its value. */
public enum AssignType {
    /** The caller sets the key before saving. */
    BY_MYSELF,
    /** The database numbers new rows; the new id is written back into the object. */
    AUTO_INCREMENT
}
