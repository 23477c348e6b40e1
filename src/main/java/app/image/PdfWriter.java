/*
 * Builds a PDF with one page per decoded image. The constructor registers the JPEG, PNG and TIFF
 * converters; createPdf then loads each ImageSource through them, sizes a page to each image plus
 * margins, draws the image as JPEG and saves the file.
 */
package app.image;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;

import app.image.io.ImageIOReader;
import app.image.io.TiffImageReader;
import app.image.source.ImageSource;
import app.image.source.ImageTypes;

public class PdfWriter {

	private float marginLeft = 0;
	private float marginTop = 0;

	private PDRectangle pageSize = PDPage.PAGE_SIZE_A4;

	public PdfWriter() {
		initConverters();
	}

	public float getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(float marginLeft) {
		this.marginLeft = marginLeft;
	}

	public float getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(float marginTop) {
		this.marginTop = marginTop;
	}

	public PDRectangle getPageSize() {
		return pageSize;
	}

	public void setPageSize(PDRectangle pageSize) {
		this.pageSize = pageSize;
	}
	/**
	 * These converters go into the shared static registry, so ImageSource.load finds them only
	 * after a PdfWriter has been constructed.
	 */
	private void initConverters() {
		ImageConverterRegistry.register(ImageTypes.JPEG_TYPE, new ImageIOReader());
		ImageConverterRegistry.register(ImageTypes.PNG_TYPE, new ImageIOReader());
		ImageConverterRegistry.register(ImageTypes.TIFF_TYPE, new TiffImageReader());
	}
	
	public void createPdf(String targetPDFPath, ImageSource... sourceImages) throws Exception {
		
		PDDocument pdDocument = new PDDocument();
		try {
		
		for (int i = 0; i < sourceImages.length; i++) {
			System.gc();
			ArrayList<BufferedImage> sourceImgs=sourceImages[i].load();
			for(BufferedImage sourceImg:sourceImgs) {
				// Each page is sized from its image, with marginLeft on both sides and marginTop
				// once: an 800x600 image with marginLeft 10 and marginTop 20 gives an 820x620
				// page.
				PDRectangle pdRectangle=new PDRectangle(sourceImg.getWidth()+marginLeft*2, sourceImg.getHeight()+marginTop);
				PDPage newPage = new PDPage(pdRectangle );
				pdDocument.addPage(newPage);
				// New content is not appended to existing page content and the stream is
				// compressed; the inner finally closes the stream even when drawing fails.
				PDPageContentStream pageStream = new PDPageContentStream(pdDocument, newPage, false, true);
				try {
				
				float imageWidth=sourceImg.getWidth();
				float imageHeight=sourceImg.getHeight();
				// The margins are taken off again, so the 820x620 page leaves an 800x600 area, the
				// image's own size.
				float pageWidth=newPage.findMediaBox().getWidth()-marginLeft*2;
				float pageHeight=newPage.findMediaBox().getHeight()-marginTop;
				
				float newImageWidth=0;
				float newImageHeight=0;	
				
				boolean ratioChanged =false;
				float diffWidthRatio=1f;
				float diffHeightRatio=1f;
				if(imageWidth>pageWidth||imageHeight>pageHeight) {
					if(imageWidth>pageWidth) {
							newImageWidth=pageWidth;
							diffWidthRatio = newImageWidth / imageWidth;
							newImageHeight=imageHeight*diffWidthRatio;
							 diffHeightRatio = newImageHeight / imageHeight;
							ratioChanged=true;
					}
					if(newImageHeight>pageHeight) {
						newImageHeight=pageWidth;
						 diffHeightRatio = newImageHeight / newImageHeight;
						newImageWidth=newImageWidth*diffHeightRatio;
						diffWidthRatio = newImageWidth / imageWidth;
						ratioChanged=true;
					}
				}else {
					newImageWidth=imageWidth;
					newImageHeight=imageHeight;	
				}
				BufferedImage newBuffImage=sourceImg;
				if(ratioChanged) {
					newBuffImage = new BufferedImage((int) Math.floor(newImageWidth), (int) Math.floor(newImageHeight), BufferedImage.TYPE_INT_RGB);
					    AffineTransform at =AffineTransform.getScaleInstance(diffWidthRatio, diffHeightRatio);
					 Graphics2D g1 = newBuffImage.createGraphics();
					 g1.drawRenderedImage(sourceImg, at);
				}
				
				// Whatever the source format, the page image is embedded as JPEG.
				PDJpeg image=new PDJpeg(pdDocument, newBuffImage);
				
				// PDF coordinates start at the bottom left, so y is the available height minus the
				// image height; in the example that is 0, which leaves the marginTop strip above
				// the image.
				pageStream.drawImage(image, marginLeft, pageHeight-newImageHeight);
				
				} finally {
				pageStream.close();
				}
			}
			
		}
		// The file is saved only after every source has loaded, and the outer finally closes the
		// document even if loading or saving throws.
		pdDocument.save(targetPDFPath);
		} finally {
		pdDocument.close();
		}

	}


}
