package com.pelrivo.dp.res.images;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.pelrivo.app.KeepClass;

import javafx.scene.image.Image;

/**
 * Marker class for this package, annotated with {@link KeepClass}: the program's images are read
 * from its resources, and load makes an image of one and closes the resource stream.
 */

@KeepClass
public class ImageLoad {

	public static Image load(InputStream in) {
		return load(in, 0, 0, false, false);
	}

	public static Image load(InputStream in, double width, double height, boolean preserveRatio, boolean smooth) {
		try (InputStream stream = in) {
			return new Image(stream, width, height, preserveRatio, smooth);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
