/*
 * Pairs a file path with an image type key; load looks up the converter registered for that key at
 * call time and returns every image it reads.
 */
package app.image.source;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import app.image.ImageConverterRegistry;

public class ImageSource {
	
	String imageType;
	String sourcePath;
	
	private ImageSource() {}
	
	public ImageSource(String sourcePath,String imageType) throws IOException {
		this.imageType=imageType;
		this.sourcePath=sourcePath;
	}
	
	public ArrayList<BufferedImage> load() throws IOException{
		return ImageConverterRegistry.getConverter(imageType).readImages(sourcePath);
	}
	
}
