package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelrivo.app.FxTestSupport.onFx;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrivo.app.FxTestSupport;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** The window menu: one entry a titled window, the asking window checked; choosing one shows it. */
class AppWindowManagerTest {

	@TempDir
	static Path home;

	/** A window as openAppWindow registers it; its stage is given directly, since the window's FXML is hidden. */
	private static AppWindowController window(String title) {
		AppWindowController appWindow = new AppWindowController(AppWindowManager.AppWindowInitials.forFileItem(null));
		Stage stage = new Stage();
		stage.setTitle(title);
		appWindow.stage = stage;
		AppWindowManager.getInstance().registerAppWindow(appWindow);
		return appWindow;
	}

	@Test
	void theWindowMenuListsTwoWindowsAndShowsTheChosenOne() throws Exception {
		FxTestSupport.startAsApp5(home);
		List<AppWindowController> windows = onFx(() -> List.of(window("Invoices"), window("Receipts")));
		// the copy window's FXML is hidden too: its (empty) list of jobs is supplied here
		CopyManager.getInstance().copyItemsParent = new VBox();

		MenuItem[] items = onFx(() -> AppWindowManager.getInstance().buildMenuItems(windows.get(1)));

		assertEquals(List.of("Invoices", "Receipts"), Arrays.stream(items).map(MenuItem::getText).toList());
		assertFalse(((CheckMenuItem) items[0]).isSelected());
		assertTrue(((CheckMenuItem) items[1]).isSelected());
		assertTrue(onFx(() -> {
			items[0].fire();
			return windows.get(0).getStage().isShowing();
		}));
		onFx(() -> windows.get(0).getStage().close());
	}
}
