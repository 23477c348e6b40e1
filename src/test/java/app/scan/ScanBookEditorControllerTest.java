package app.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cm.dp.dap;
import com.pelrivo.app.FxTestSupport;

import app.image.PdfWriter;
import app.image.source.ImageSource;

/**
 * The scan-book editor's page handling that runs without its window: an import of a file that
 * is no image adds nothing, and the book's pages export to a PDF with one page per page.
 */
class ScanBookEditorControllerTest {

	@TempDir
	static Path home;

	@TempDir
	Path dir;

	@BeforeAll
	static void startAsFarAsItRuns() throws Exception {
		// the start gives the app config and platform calls a scan book needs (it stops at a hidden resource)
		FxTestSupport.startAsApp5(home);
		System.clearProperty(dap.APP_PROPERTY);
	}

	@Test
	void importingAFileThatIsNoImageAddsNoPage() throws Exception {
		ScanBook book = newBook("Letters");
		ScanBookEditorController editor = new ScanBookEditorController(book);
		File notAnImage = dir.resolve("notes.txt").toFile();
		Files.writeString(notAnImage.toPath(), "not an image");

		editor.new PageImportTask(notAnImage).processFile(notAnImage);

		assertEquals(0, book.getPages().length);
		assertEquals(0, ScanBookStore.loadBook(book.getPath()).getPages().length);
		File pagesDir = new File(editor.pageFilePath(new ScanBookPage("x", 1, 1, "x", 1, 1))).getParentFile();
		assertEquals(0, pagesDir.list().length);
	}

	@Test
	void pagesExportToAPdfWithOnePagePerPage() throws Exception {
		ScanBook book = newBook("Invoices");
		ScanBookEditorController editor = new ScanBookEditorController(book);
		for (int i = 1; i <= 3; i++) {
			ScanBookPage page = new ScanBookPage("page" + i + ".jpg", 60, 80, "page" + i + ".jpg", 60, 80);
			ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", new File(editor.pageFilePath(page)));
			book.addPage(page);
		}
		ScanBookStore.saveBook(book);
		ScanBook loaded = ScanBookStore.loadBook(book.getPath());

		// the editor's export: every page file of the book, in order, through PdfWriter
		ArrayList<ImageSource> pdfImages = new ArrayList<ImageSource>();
		for (ScanBookPage page : loaded.getPages()) {
			pdfImages.add(new ImageSource(new File(editor.pageFilePath(page)).getAbsolutePath(), "JPEG"));
		}
		File pdf = dir.resolve("Invoices.pdf").toFile();
		new PdfWriter().createPdf(pdf.getAbsolutePath(), pdfImages.toArray(new ImageSource[0]));

		assertTrue(pdf.isFile());
		try (PDDocument document = PDDocument.load(pdf)) {
			assertEquals(3, document.getNumberOfPages());
		}
	}

	private ScanBook newBook(String name) {
		String bookPath = dir.resolve(name).toString();
		assertTrue(ScanBookStore.createBook(bookPath));
		ScanBook book = ScanBookStore.loadBook(bookPath);
		assertNotNull(book);
		return book;
	}
}
