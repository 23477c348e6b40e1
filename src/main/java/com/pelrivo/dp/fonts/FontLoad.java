package com.pelrivo.dp.fonts;

import com.pelrivo.app.KeepClass;

/**
 * Empty marker class for this package, annotated with {@link KeepClass}.
 */

@KeepClass
public class FontLoad {

}
