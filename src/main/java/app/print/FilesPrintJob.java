/*
 * Prints image files with java.awt.print, one file per page. startPrint queues doPrint on the
 * Swing event thread; doPrint gives the job a Pageable whose page formats grow the paper to fit
 * each image, shows the print dialog and prints if the user confirms. A PagePrinter loads each
 * file through JavaFX and draws it at the imageable origin.
 */
package app.print;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import app.toolkit.AppLogger;
import app.toolkit.ImageUtils;

public class FilesPrintJob {
	
	String jobName;
	File[] files;
	
	public FilesPrintJob(String name,File[] files) {
		this.jobName=name;
		this.files=files;
	}
	
	public void startPrint() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				doPrint();
			}
		});
	}

	protected void doPrint() {
		try {
			// Sets the platform look and feel so the print dialog looks native; if that fails, the
			// current look stays in place.
			String cn = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(cn);
		} catch (Exception e) {
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName("Print : " + jobName);
		job.setPageable(new Pageable() {
			@Override
			public int getNumberOfPages() {
				return files.length;
			}

			@Override
			public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
				// Starts from the job's default page, which is returned unchanged when the image
				// size cannot be read or is not positive.
				PageFormat pf = job.defaultPage();
				double x = pf.getPaper().getImageableX();
				double y = pf.getPaper().getImageableY();
				double width = pf.getPaper().getImageableWidth();
				double height = pf.getPaper().getImageableHeight();
				File file = files[pageIndex];
				Dimension dimension = null;
				try {
					dimension = ImageUtils.getImageDimensions(file);
				} catch (Exception e) {
					AppLogger.logException(e);
				}
				if (dimension != null) {
					if (dimension.getWidth() > 0 && dimension.getHeight() > 0) {
						if (dimension.getWidth() > width || dimension.getHeight() > height) {
							// image is larger than the imageable area: enlarge the paper to fit it
							double paperWidth = dimension.getWidth() + 2 * x;
							// The paper keeps the default margins on both sides: with imageable
							// origin 72,72, a 1000x800 image gives 1144x944 paper and a 1000x800
							// imageable area.
							double paperHeight = dimension.getHeight() + 2 * y;
							pf.getPaper().setSize(paperWidth, paperHeight);
							pf.getPaper().setImageableArea(x, y, dimension.getWidth(), dimension.getHeight());

							// The new Paper is installed with setPaper so the returned format
							// carries the enlarged size.
							Paper paper = new Paper();
							paper.setSize(paperWidth, paperHeight);
							paper.setImageableArea(x, y, dimension.getWidth(), dimension.getHeight());
							pf.setPaper(paper);
						}
					}
				}
				return pf;
			}

			@Override
			public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
				return new PagePrinter(files[pageIndex]);
			}
		});
		// printDialog returns false when the user cancels, and then nothing is printed; print
		// errors are logged.
		boolean ok = job.printDialog();
		if (ok) {
			try {
				job.print();
			} catch (PrinterException e) {
				AppLogger.logException(e);
	
			}
		}
	}

	class PagePrinter implements Printable {
		File file;

		public PagePrinter(File file) {
			this.file = file;
		}

		@Override
		public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

			Graphics2D g2d = (Graphics2D) graphics;
			// Moving the origin to the imageable corner makes a draw at 0,0 land inside the page
			// margins.
			g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

			try {
				// load at original size when the image fits the imageable area

				boolean loadOrgnl = false;
				try {
					Dimension dimension = ImageUtils.getImageDimensions(file);
					if (dimension != null) {
						if (dimension.getWidth() <= pageFormat.getImageableWidth()
								&& dimension.getHeight() <= pageFormat.getImageableHeight()) {
							loadOrgnl = true;
						}
					}
				} catch (Exception e) {
					AppLogger.logException(e);
				}
				loadOrgnl=true;
				
				Image image;
				if (loadOrgnl) {
					image = new Image(file.toURI().toString());
				} else {
					image = new Image(file.toURI().toString(), pageFormat.getImageableWidth(),
							pageFormat.getImageableHeight(), true, true);
				}

				
				// The JavaFX image is converted to a BufferedImage so it can be drawn at its pixel
				// size on the AWT graphics; any failure is logged and reported as NO_SUCH_PAGE.
				BufferedImage img = SwingFXUtils.fromFXImage(image, null);
				graphics.drawImage(img, 0, 0, img.getWidth(), img.getHeight(), null);
				return PAGE_EXISTS;
			} catch (Exception e) {
				AppLogger.logException(e);
				return NO_SUCH_PAGE;
			}
		}

	}
}
