package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelrivo.app.FxTestSupport.onFx;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrivo.app.DP;
import com.pelrivo.app.FeatureSet;
import com.pelrivo.app.FxTestSupport;

import app.ui.AutoCompleteTextField;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;

/**
 * The info panel beside the file views: what it shows for the selected items, and the tag field's
 * suggestions.
 */
class FileInfoPanelTest {

	@TempDir
	Path tmp;

	@BeforeAll
	static void setUp() throws Exception {
		FxTestSupport.startFx();
		// DP.start sets the platform and the feature set of the running app (3 here).
		FxTestSupport.dpWithNativePlatform();
		if (DP.getInstance().getWindowController() == null) {
			FeatureSet features = new FeatureSet(3);
			features.enableFeatures();
			Field windowController = DP.class.getDeclaredField("windowController");
			windowController.setAccessible(true);
			windowController.set(DP.getInstance(), features);
		}
	}

	private static FileItem item(File file) {
		return DatabaseManager2.getInstance().getRootProfile().getFileItemByPath(file.getAbsolutePath(), 0);
	}

	private static FileInfoPanel newPanel() {
		AppWindowController appWindow = new AppWindowController(AppWindowManager.AppWindowInitials.forFileItem(null));
		return new FileInfoPanel(appWindow, new MainView(appWindow, null));
	}

	private static void collect(Node node, List<Node> into) {
		into.add(node);
		if (node instanceof ScrollPane && ((ScrollPane) node).getContent() != null) {
			collect(((ScrollPane) node).getContent(), into);
		}
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				collect(child, into);
			}
		}
	}

	private static List<Node> nodes(FileInfoPanel panel) throws Exception {
		return onFx(() -> {
			List<Node> all = new ArrayList<>();
			collect(panel, all);
			return all;
		});
	}

	private static List<String> labels(List<Node> nodes) {
		List<String> texts = new ArrayList<>();
		for (Node node : nodes) {
			if (node instanceof Label) {
				texts.add(((Label) node).getText());
			}
		}
		return texts;
	}

	/** Shows the items and waits for the worker thread's rendering to reach the panel. */
	private static List<Node> show(FileInfoPanel panel, FileItem... items) throws Exception {
		onFx(() -> {
			panel.showFileItems(null, items);
			return null;
		});
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			List<Node> nodes = nodes(panel);
			for (Node node : nodes) {
				if (node instanceof AutoCompleteTextField) {
					return nodes;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the panel was not rendered");
	}

	@Test
	void oneItemShowsItsNameAndSizeAndSeveralShowOnlyTheirCount() throws Exception {
		File doc = Files.writeString(tmp.resolve("report.txt"), "0123456789").toFile();
		File other = Files.writeString(tmp.resolve("notes.txt"), "x").toFile();
		FileInfoPanel panel = onFx(FileInfoPanelTest::newPanel);

		List<String> one = labels(show(panel, item(doc)));
		assertTrue(one.contains("1"), one.toString());
		assertTrue(one.contains("report.txt"), one.toString());
		assertTrue(one.stream().anyMatch(text -> text.startsWith("10")), one.toString());

		List<String> two = labels(show(panel, item(doc), item(other)));
		assertTrue(two.contains("2"), two.toString());
		assertFalse(two.contains("report.txt"), two.toString());
		assertFalse(two.contains("notes.txt"), two.toString());
	}

	@Test
	void aShownItemThatIsUpdatedIsShownAgain() throws Exception {
		File doc = Files.writeString(tmp.resolve("report.txt"), "x").toFile();
		FileInfoPanel panel = onFx(FileInfoPanelTest::newPanel);
		FileItem shown = item(doc);
		show(panel, shown);

		FileItem updated = item(doc);
		updated.setName("summary.txt");
		onFx(() -> panel.onFileItemUpdated(shown, updated, new boolean[6]));
		long end = System.currentTimeMillis() + 15000;
		while (!labels(nodes(panel)).contains("summary.txt")) {
			assertTrue(System.currentTimeMillis() < end, "the updated item was not shown");
			Thread.sleep(50);
		}
	}

	@Test
	void theTagFieldOffersToCreateTheCleanedName() throws Exception {
		File doc = Files.writeString(tmp.resolve("report.txt"), "x").toFile();
		FileInfoPanel panel = onFx(FileInfoPanelTest::newPanel);

		AutoCompleteTextField field = null;
		for (Node node : show(panel, item(doc))) {
			if (node instanceof AutoCompleteTextField) {
				field = (AutoCompleteTextField) node;
			}
		}
		assertNotNull(field);
		final AutoCompleteTextField tagField = field;
		// Punctuation becomes spaces, and the ends are trimmed.
		List<AutoCompleteTextField.Entry> entries = onFx(() -> {
			try {
				tagField.setText("  tax/2024! ");
			} catch (RuntimeException notInAWindow) {
			}
			return new ArrayList<>(tagField.getPopup().getSuggestions());
		});
		assertEquals(1, entries.size());
		assertTrue(entries.get(0).text.contains("tax 2024"), entries.get(0).text);
		assertFalse(entries.get(0).text.contains("tax 2024 "), entries.get(0).text);
		assertNotNull(entries.get(0).onSelect);
	}
}
