package app.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.image.source.ImageSource;
import app.image.source.ImageTypes;

class PdfWriterTest {

	@TempDir
	Path dir;

	private File image(String name, String format, int width, int height, int type) throws IOException {
		File file = dir.resolve(name).toFile();
		ImageIO.write(new BufferedImage(width, height, type), format, file);
		return file;
	}

	private static void writeTwoPageTiff(File file) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("TIFF").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			writer.writeToSequence(new IIOImage(new BufferedImage(50, 40, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
			writer.writeToSequence(new IIOImage(new BufferedImage(70, 30, BufferedImage.TYPE_INT_RGB), null, null), null);
			writer.endWriteSequence();
		} finally {
			writer.dispose();
		}
	}

	@SuppressWarnings("unchecked")
	private static List<PDPage> pages(PDDocument document) {
		return (List<PDPage>) document.getDocumentCatalog().getAllPages();
	}

	@Test
	void writesOnePagePerImageEachTheSizeOfItsImage() throws Exception {
		File jpeg = image("a.jpg", "jpg", 120, 80, BufferedImage.TYPE_INT_RGB);
		File png = image("b.png", "png", 60, 90, BufferedImage.TYPE_INT_ARGB);
		File tiff = dir.resolve("c.tif").toFile();
		writeTwoPageTiff(tiff);
		File pdf = dir.resolve("out.pdf").toFile();

		// The export passes the type "JPEG" for every file; ImageIO reads PNG all the same.
		new PdfWriter().createPdf(pdf.getAbsolutePath(),
				new ImageSource(jpeg.getAbsolutePath(), ImageTypes.JPEG_TYPE),
				new ImageSource(png.getAbsolutePath(), ImageTypes.JPEG_TYPE),
				new ImageSource(tiff.getAbsolutePath(), ImageTypes.TIFF_TYPE));

		PDDocument document = PDDocument.load(pdf);
		try {
			assertEquals(4, document.getNumberOfPages());
			int[][] sizes = { { 120, 80 }, { 60, 90 }, { 50, 40 }, { 70, 30 } };
			for (int i = 0; i < sizes.length; i++) {
				PDRectangle box = pages(document).get(i).findMediaBox();
				assertEquals(sizes[i][0], box.getWidth(), 0.01, "width of page " + i);
				assertEquals(sizes[i][1], box.getHeight(), 0.01, "height of page " + i);
			}
		} finally {
			document.close();
		}
	}
}
