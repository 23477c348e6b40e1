/*
 * Looks up an image's size using the first ImageIO reader that recognizes the file.
 */
package app.toolkit;

import java.awt.Dimension;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageUtils {
	// Reads only the image header to get the size, without decoding the whole image
	public static Dimension getImageDimensions(File resourceFile) throws Exception {
	    try (ImageInputStream in = ImageIO.createImageInputStream(resourceFile)) {
	        // If no reader recognizes the format, the stream is closed and null is returned.
	        final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
	        if (readers.hasNext()) {
	            ImageReader reader = readers.next();
	            try {
	                reader.setInput(in);
	                // Index 0 is the first image in the file. The finally block disposes of the
	                // reader even when reading the size throws.
	                return new Dimension(reader.getWidth(0), reader.getHeight(0));
	            } 
	            finally {
	                reader.dispose();
	            }
	        }
	    }
	    return null;
	}
}
