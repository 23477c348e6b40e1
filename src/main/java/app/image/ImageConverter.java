package app.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

public interface ImageConverter {
	
	//reads the images found at sourcePath.
	//a multi page source gives an ArrayList of size > 1.
	public ArrayList<BufferedImage> readImages(String sourcePath) throws IOException;
	
}
