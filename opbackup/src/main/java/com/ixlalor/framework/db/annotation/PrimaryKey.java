/*
 * Field annotation kept at run time so its name and type can be read by reflection; both members
 * have defaults, so a bare @PrimaryKey is valid.
 */
package com.ixlalor.framework.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the key field of an entity; a saved row replaces the stored row with the same key.
 * An empty name means the field name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
    String name() default "";

    int type() default 0;
}
