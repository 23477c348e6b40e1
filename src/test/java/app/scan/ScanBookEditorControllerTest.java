package app.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cm.dp.dap;
import com.pelrivo.app.FxTestSupport;


/**
 * The scan-book editor's page handling that runs without its window: an import of a file that
 * is no image adds nothing.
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

	private ScanBook newBook(String name) {
		String bookPath = dir.resolve(name).toString();
		assertTrue(ScanBookStore.createBook(bookPath));
		ScanBook book = ScanBookStore.loadBook(bookPath);
		assertNotNull(book);
		return book;
	}
}
