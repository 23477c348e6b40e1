package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static com.pelrivo.app.FxTestSupport.onFx;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrivo.app.FxTestSupport;

import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Cut or copy onto the program's clipboard, then paste through CopyManager.pasteClipboard as the
 * program does. (The copy itself stops here at the copy pane, whose FXML is named by a hidden
 * string; CopyManagerTest copies through the native stand-in.)
 */
class Clipboard2Test {

	@TempDir
	Path tmp;

	@BeforeAll
	static void setUp() throws Exception {
		FxTestSupport.startFx();
		FxTestSupport.dpWithNativePlatform();
		CopyManager copyManager = CopyManager.getInstance();
		// the copy window's FXML is named by a hidden string, so its parent box and stage are supplied here
		onFx(() -> {
			copyManager.copyItemsParent = new VBox();
			copyManager.stage = new Stage();
		});
	}

	@AfterEach
	void clearClipboard() {
		Clipboard2.getInstance().setContent(null);
	}

	private FileItem item(String name) throws Exception {
		File file = Files.createDirectories(tmp).resolve(name).toFile();
		file.createNewFile();
		return DatabaseManager2.getInstance().getRootProfile().getFileItemByPath(file.getAbsolutePath(), 0);
	}

	private void pasteIntoTheFolder() throws Exception {
		FileItem folder = DatabaseManager2.getInstance().getRootProfile().getFileItemByPath(Files.createDirectories(tmp.resolve("out")).toString(), 0);
		onFx(() -> CopyManager.getInstance().pasteClipboard(Clipboard2.getInstance().getContent(), folder));
	}

	@Test
	void aPastedCutLeavesTheClipboardAndTellsItsListeners() throws Exception {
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
			Clipboard2.getInstance().setItems(new FileItem[] { item("a.txt") }, 1);
			Clipboard2.ClipboardContent2 cut = Clipboard2.getInstance().getContent();

			pasteIntoTheFolder();

			assertNull(Clipboard2.getInstance().getContent());
			assertEquals(1, cleared.size());
			assertSame(cut, cleared.get(0));
		} finally {
			Clipboard2.getInstance().removeListener(listener);
		}
	}

	@Test
	void addToCopyAppendsNewItemsOnlyAndTheCopyStaysAfterItsPaste() throws Exception {
		FileItem a = item("a.txt");
		Clipboard2.getInstance().setItems(new FileItem[] { a }, 0);
		Clipboard2.getInstance().addItems(new FileItem[] { a, item("b.txt") });
		assertEquals(2, Clipboard2.getInstance().getContent().getItems().size());

		pasteIntoTheFolder();

		assertEquals(2, Clipboard2.getInstance().getContent().getItems().size());
	}
}
