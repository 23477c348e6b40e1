/*
 * Process-wide static map from image type key to converter; registering a key again replaces its
 * converter, and an unknown key returns null.
 */
package app.image;

import java.util.HashMap;

public class ImageConverterRegistry {
	static HashMap<String, ImageConverter> converters = new HashMap<String, ImageConverter>();

	public static void register(String imageType, ImageConverter converter) {
		converters.put(imageType, converter);
	}

	public static ImageConverter getConverter(String imageType) {
		return converters.get(imageType);
	}
}
