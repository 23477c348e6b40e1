package app.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cm.dp.dap;
import com.pelrivo.app.FxTestSupport;

/**
 * A scan book on disk: created, given pages, saved and loaded back; and the scan-state broadcast
 * the editors listen to.
 */
class ScanBookStoreTest {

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
	void pagesSurviveSaveAndLoad() throws Exception {
		String bookPath = dir.resolve("Receipts").toString();
		assertTrue(ScanBookStore.createBook(bookPath));

		ScanBook book = ScanBookStore.loadBook(bookPath);
		assertNotNull(book);
		assertEquals("Receipts", book.getName());
		assertEquals(0, book.getPages().length);

		book.addPage(new ScanBookPage("scan1.png", 1240, 1754, "scan1-thumb.png", 128, 181));
		book.addPage(new ScanBookPage("photo.png", 40, 30, "photo.png", 40, 30));
		ScanBookStore.saveBook(book);

		ScanBook loaded = ScanBookStore.loadBook(bookPath);
		assertNotNull(loaded);
		assertEquals(2, loaded.getPages().length);
		ScanBookPage first = loaded.getPages()[0];
		assertEquals("scan1.png", first.getName());
		assertEquals(1240, first.getWidth());
		assertEquals(1754, first.getHeight());
		assertEquals("scan1-thumb.png", first.getThumbName());
		assertEquals(128, first.getThumbWidth());
		assertEquals(181, first.getThumbHeight());
		ScanBookPage second = loaded.getPages()[1];
		assertEquals("photo.png", second.getName());
		assertEquals(40, second.getWidth());
		assertEquals(30, second.getHeight());
	}

	@Test
	void loadingAFolderThatIsNoScanBookGivesNull() throws Exception {
		Path plain = Files.createDirectories(dir.resolve("plain"));
		assertNull(ScanBookStore.loadBook(plain.toString()));
		assertNull(ScanBookStore.loadBook(dir.resolve("missing").toString()));
	}

	@Test
	void scanStartAndStopReachEveryListener() {
		List<String> heard = new ArrayList<>();
		ScanBookStore.ScanListener listener = new ScanBookStore.ScanListener() {
			@Override
			public void onScanStart() {
				heard.add("start");
			}

			@Override
			public void onScanStop() {
				heard.add("stop");
			}
		};
		ScanBookStore.addListener(listener);
		try {
			ScanBookStore.startScanning();
			assertTrue(ScanBookStore.getScanning());
			ScanBookStore.stopScanning();
			assertFalse(ScanBookStore.getScanning());
		} finally {
			ScanBookStore.removeListener(listener);
		}
		ScanBookStore.startScanning();
		ScanBookStore.stopScanning();
		assertEquals(List.of("start", "stop"), heard);
	}
}
