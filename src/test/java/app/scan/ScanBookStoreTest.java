package app.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cm.dp.dap;
import com.pelrivo.app.FxTestSupport;

import eu.gnome.morena.Device;
import eu.gnome.morena.Manager;
import eu.gnome.morena.TransferListener;

/**
 * A scan book on disk: created, given a page scanned on the (stand-in) scanner and one imported
 * from an image file, saved and loaded back; and the scan-state broadcast the editors listen to.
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
	void pagesFromAScanAndAnImportSurviveSaveAndLoad() throws Exception {
		String bookPath = dir.resolve("Receipts").toString();
		assertTrue(ScanBookStore.createBook(bookPath));

		ScanBook book = ScanBookStore.loadBook(bookPath);
		assertNotNull(book);
		assertEquals("Receipts", book.getName());
		assertEquals(0, book.getPages().length);

		File scanned = scanOnePage();
		BufferedImage scannedImage = ImageIO.read(scanned);
		book.addPage(new ScanBookPage("scan1.png", scannedImage.getWidth(), scannedImage.getHeight(),
				"scan1-thumb.png", 128, 181));

		File imported = dir.resolve("photo.png").toFile();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", imported);
		book.addPage(new ScanBookPage(imported.getName(), 40, 30, imported.getName(), 40, 30));
		ScanBookStore.saveBook(book);

		ScanBook loaded = ScanBookStore.loadBook(bookPath);
		assertNotNull(loaded);
		assertEquals(2, loaded.getPages().length);
		ScanBookPage first = loaded.getPages()[0];
		assertEquals("scan1.png", first.getName());
		assertEquals(scannedImage.getWidth(), first.getWidth());
		assertEquals(scannedImage.getHeight(), first.getHeight());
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

	private static File scanOnePage() throws Exception {
		Device scanner = Manager.getInstance().listDevices().get(0);
		CompletableFuture<File> done = new CompletableFuture<>();
		scanner.startTransfer(new TransferListener() {
			@Override
			public void transferDone(File file) {
				done.complete(file);
			}

			@Override
			public void transferFailed(int code, String error) {
				done.completeExceptionally(new IllegalStateException(error));
			}

			@Override
			public void transferProgress(int percent) {
			}
		});
		return done.get(20, TimeUnit.SECONDS);
	}
}
