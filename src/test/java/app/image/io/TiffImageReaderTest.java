package app.image.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TiffImageReaderTest {

	@TempDir
	Path dir;

	static void writeTiff(File file, int[][] sizes) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("TIFF").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int[] size : sizes) {
				writer.writeToSequence(new IIOImage(new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB), null, null), null);
			}
			writer.endWriteSequence();
		} finally {
			writer.dispose();
		}
	}

	@Test
	void readsEveryPageInOrder() throws IOException {
		File tiff = dir.resolve("scan.tif").toFile();
		writeTiff(tiff, new int[][] { { 30, 20 }, { 40, 50 }, { 10, 10 } });
		ArrayList<BufferedImage> pages = new TiffImageReader().readImages(tiff.getAbsolutePath());
		assertEquals(3, pages.size());
		assertEquals(30, pages.get(0).getWidth());
		assertEquals(50, pages.get(1).getHeight());
		assertEquals(10, pages.get(2).getWidth());
	}

	@Test
	void failsOnAFileThatIsNoImage() throws IOException {
		File text = dir.resolve("note.tif").toFile();
		java.nio.file.Files.writeString(text.toPath(), "not an image");
		assertThrows(IOException.class, () -> new TiffImageReader().readImages(text.getAbsolutePath()));
	}
}
