/*
 * Field annotation kept at run time, so its name, definition, unique and nullable values can be
 * read by reflection; members that are not set take the defaults declared below.
 */
package com.ixlalor.framework.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field stored as a column. An empty name means the field name; an empty definition means
 * the SQL type that fits the field's type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name() default "";

    String definition() default "";

    boolean unique() default false;

    boolean nullable() default true;
}
