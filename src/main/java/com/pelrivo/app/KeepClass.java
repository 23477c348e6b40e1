/*
 * Declares an empty marker annotation with no members; MyFontRegistry carries it.
 */
package com.pelrivo.app;

public @interface KeepClass {}
