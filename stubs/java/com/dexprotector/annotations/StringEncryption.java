package com.dexprotector.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the protection tool's marker annotation, which no registry serves. It only marks
 * a class; nothing reads it at build or run time here.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface StringEncryption {
}
