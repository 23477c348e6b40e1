package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.scan.ScanBook;
import app.scan.ScanBookPage;
import app.scan.ScanBookStore;
import com.pelrivo.app.DP;
import com.pelrivo.app.FxTestSupport;

class ItemViewControllerTest {

	@TempDir
	Path dir;

	@Test
	void aScanBookShowsOnePageLocationAPageInOrder() throws Exception {
		FxTestSupport.startFx();
		FxTestSupport.dpWithNativePlatform();
		String bookPath = dir.resolve("Receipts").toString();
		ScanBookStore.createBook(bookPath);
		ScanBook book = ScanBookStore.loadBook(bookPath);
		for (String name : new String[] { "march.png", "april.png" }) {
			// a page image in the book's pages folder, where the editor's import puts it
			Files.write(new File(new File(bookPath, DP.getString(475)), name).toPath(), new byte[] { 1 });
			book.addPage(new ScanBookPage(name, 40, 30, name, 40, 30));
		}
		ScanBookStore.saveBook(book);

		List<PageLocation> pages = ItemViewController.scanBookPages(bookPath);

		assertEquals(2, pages.size());
		assertEquals("march.png", pages.get(0).getPageFile().getName());
		assertEquals("april.png", pages.get(1).getPageFile().getName());
		assertEquals(1, pages.get(1).getPageIndex());
		assertTrue(pages.get(0).getPageFile().exists() && pages.get(1).getPageFile().exists());
	}
}
