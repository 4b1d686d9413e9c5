/*
 * Class annotation kept at run time so its name, version and temporary flag can be read by
 * reflection; every member has a default, so a bare @Table is valid.
 */
package com.ixlalor.framework.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity class. An empty name means the table name is derived from the class name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name() default "";

    int version() default 1;

    boolean temporary() default false;
}
