// Stand-in for litesuits orm (com.litesuits:orm), which no registry here serves.
// A small replacement written from the app's calls (DataBaseCommon, Atom2Account, Picture and the
// annotated model classes), doing the real work on android.database.sqlite.
package com.litesuits.orm.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Name of the table that stores the annotated class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String value();
}
