/*
 * Decodes a single-image file with ImageIO and returns it as a one-element list, which fits the
 * converter contract that also serves multi-page formats.
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import app.image.ImageConverter;

public class ImageIOReader implements ImageConverter {

	@Override
	public ArrayList<BufferedImage> readImages(String sourcePath) throws IOException {
		ArrayList<BufferedImage> bufferedImages = new ArrayList<>();
		bufferedImages.add(ImageIO.read(new File(sourcePath)));
		return bufferedImages;
	}

}
