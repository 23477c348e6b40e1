/*
 * Keys under which image converters are registered and looked up.
 */
package app.image.source;

public final class ImageTypes {

	public static final String JPEG_TYPE="JPEG";
	public static final String PNG_TYPE="PNG";
	public static final String TIFF_TYPE="TIFF";

}
