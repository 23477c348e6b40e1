/*
 * Prepares a JavaFX print job for a file item. It scans the item's location for pages and, when a
 * printer job can be created, limits the job to pages 1 through the number of pages found.
 */
package app.print;

import app.files.FileItem;
import app.files.ItemViewController;
import app.files.PageLocation;

import java.util.Vector;

import javafx.print.JobSettings;
import javafx.print.PageLayout;
import javafx.print.PageRange;
import javafx.print.Printer;
import javafx.print.PrinterAttributes;
import javafx.print.PrinterJob;

public class FileItemPrinter {

	FileItem fileItem;

	public FileItemPrinter(FileItem fileItem) {
		this.fileItem = fileItem;
	}

	public void print() {
		Vector<PageLocation> filePages = ItemViewController.scanBookPages(fileItem.getLocation());

		PrinterJob job = PrinterJob.createPrinterJob();
		// createPrinterJob returns null when no printer is available, and then nothing is set up.
		if (job != null) {

			Printer printer = job.getPrinter();

			PrinterAttributes printerAttrs = job.getPrinter().getPrinterAttributes();
			JobSettings js = job.getJobSettings();
			PageRange pagesRange = new PageRange(1, filePages.size());
			js.setPageRanges(new PageRange[] { pagesRange });
			PageLayout pageLayout = job.getPrinter().getDefaultPageLayout();
		}
	}
}
