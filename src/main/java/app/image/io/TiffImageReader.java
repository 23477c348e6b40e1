package app.image.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import app.image.ImageConverter;

/*
 * Reads every page of a (multi-page) TIFF file through ImageIO's TIFF plugin, one image per page.
 */
public class TiffImageReader implements ImageConverter {

	@Override
	public ArrayList<BufferedImage> readImages(String sourcePath) throws IOException {
		ArrayList<BufferedImage> bufferedImages = new ArrayList<>();
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(sourcePath))) {
			if (in == null) {
				throw new IOException("Cannot open " + sourcePath);
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				throw new IOException("No image reader for " + sourcePath);
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				int count = reader.getNumImages(true);
				for (int i = 0; i < count; i++) {
					bufferedImages.add(reader.read(i));
				}
			} finally {
				reader.dispose();
			}
		}
		return bufferedImages;
	}

}
