package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelrivo.app.FxTestSupport.onFx;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrivo.app.FxTestSupport;

import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Cut or copy onto the program's clipboard, then paste through CopyManager.pasteClipboard, which
 * copies or moves the files on a worker thread through the platform layer and the native stand-in.
 */
class Clipboard2Test {

	@TempDir
	Path tmp;

	/** Pastes with a job pane built in code, since the pane's FXML is named by a hidden string. */
	static CopyManager pasting;

	@BeforeAll
	static void setUp() throws Exception {
		FxTestSupport.startFx();
		FxTestSupport.dpWithNativePlatform();
		CopyManager shared = CopyManager.getInstance();
		pasting = new CopyManager() {
			@Override
			public Node createCopyItemNode() {
				CopyFileNode n = CopyPaneSupport.newCopyFileNode();
				VBox node = new VBox();
				node.setUserData(n);
				return node;
			}
		};
		onFx(() -> {
			if (shared.copyItemsParent == null) {
				shared.copyItemsParent = new VBox();
				shared.stage = new Stage();
			}
			pasting.copyItemsParent = new VBox();
			pasting.stage = new Stage();
		});
	}

	@AfterEach
	void clearClipboard() {
		Clipboard2.getInstance().setContent(null);
	}

	private static FileItem itemFor(File file) {
		return DatabaseManager2.getInstance().getRootProfile().getFileItemByPath(file.getAbsolutePath(), 0);
	}

	private static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static void waitFor(File f) throws Exception {
		for (int i = 0; i < 100 && !f.exists(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
	}

	private static void paste(FileItem folder) throws Exception {
		onFx(() -> pasting.pasteClipboard(Clipboard2.getInstance().getContent(), folder));
	}

	@Test
	void aCutPastedIntoAnotherFolderMovesTheFilesAndClearsTheClipboard() throws Exception {
		File a = write(tmp.resolve("in/a.txt").toFile(), "a");
		File target = tmp.resolve("out").toFile();
		target.mkdirs();
		List<Clipboard2.ClipboardContent2> cleared = new ArrayList<>();
		Clipboard2.ClipboardListener listener = new Clipboard2.ClipboardListener() {
			@Override
			public void onClipboardChanged(Clipboard2.ClipboardContent2 clipboardContent) {
			}

			@Override
			public void onClipboardCleared(Clipboard2.ClipboardContent2 clipboardContent) {
				cleared.add(clipboardContent);
			}
		};
		Clipboard2.getInstance().addListener(listener);
		try {
			Clipboard2.getInstance().setItems(new FileItem[] { itemFor(a) }, 1);
			Clipboard2.ClipboardContent2 cut = Clipboard2.getInstance().getContent();

			paste(itemFor(target));
			waitFor(new File(target, "a.txt"));

			assertTrue(new File(target, "a.txt").exists());
			assertFalse(a.exists());
			assertNull(Clipboard2.getInstance().getContent());
			assertEquals(1, cleared.size());
			assertSame(cut, cleared.get(0));
		} finally {
			Clipboard2.getInstance().removeListener(listener);
		}
	}

	@Test
	void aCopyPastedIntoItsOwnFolderGetsAFreeNameAndStaysOnTheClipboard() throws Exception {
		File folder = tmp.resolve("docs").toFile();
		File a = write(new File(folder, "a.txt"), "a");
		write(new File(folder, "a (2).txt"), "older copy");

		Clipboard2.getInstance().setItems(new FileItem[] { itemFor(a) }, 0);
		paste(itemFor(folder));
		waitFor(new File(folder, "a (3).txt"));

		assertEquals("a", new String(Files.readAllBytes(new File(folder, "a (3).txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("older copy", new String(Files.readAllBytes(new File(folder, "a (2).txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(a.exists());
		assertEquals(1, Clipboard2.getInstance().getContent().getItems().size());
	}

	@Test
	void addToCopyAppendsNewItemsOnlyAndPastesThemAll() throws Exception {
		File a = write(tmp.resolve("in/a.txt").toFile(), "a");
		File b = write(tmp.resolve("in/b.txt").toFile(), "b");
		File target = tmp.resolve("out").toFile();
		target.mkdirs();
		FileItem itemA = itemFor(a);

		Clipboard2.getInstance().setItems(new FileItem[] { itemA }, 0);
		Clipboard2.getInstance().addItems(new FileItem[] { itemA, itemFor(b) });
		assertEquals(2, Clipboard2.getInstance().getContent().getItems().size());

		paste(itemFor(target));
		waitFor(new File(target, "b.txt"));

		assertTrue(new File(target, "a.txt").exists());
		assertTrue(new File(target, "b.txt").exists());
		assertTrue(a.exists() && b.exists());
	}
}
