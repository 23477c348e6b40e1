package com.pelrivo.dp.res.images;

import com.pelrivo.app.KeepClass;

/**
 * Empty marker class for this package, annotated with {@link KeepClass}.
 */

@KeepClass
public class ImageLoad {

}
