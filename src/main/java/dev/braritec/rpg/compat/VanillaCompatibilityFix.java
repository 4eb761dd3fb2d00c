/*
 * Annotation recording which vanilla compatibility fix a type or method implements; it stays in
 * class files but is not visible through reflection.
 */
package dev.braritec.rpg.compat;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a type or method with the id of the vanilla compatibility fix it implements. */
@Documented @Retention(RetentionPolicy.CLASS) @Target({ElementType.TYPE, ElementType.METHOD})
public @interface VanillaCompatibilityFix {
    // Expected to be one of the VanillaCompatibilityFixIds constants.
    String id();
}
