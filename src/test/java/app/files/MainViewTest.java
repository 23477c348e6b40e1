package app.files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pelrivo.app.AppConfig;
import com.pelrivo.app.DP;
import com.pelrivo.app.FeatureSet;
import com.pelrivo.app.FxTestSupport;

import app.ui.itemview.BaseItemView;
import app.ui.itemview.EmptyItemView;
import javafx.scene.layout.VBox;

/**
 * The back/forward history that MainBrowserPane's back and forward buttons walk: every shown view
 * is pushed, goBack and goForward move between them and open the view again without pushing it.
 */
class MainViewTest {

	@BeforeAll
	static void setUp() {
		FxTestSupport.startFx();
		if (DP.getInstance() == null) {
			new DP();
		}
	}

	private static MainView newMainView() {
		AppWindowController appWindow = new AppWindowController(AppWindowManager.AppWindowInitials.forFileItem(null));
		return new MainView(appWindow, null);
	}

	@Test
	void backAndForwardWalkTheShownViews() {
		MainView mainView = newMainView();
		BaseItemView first = new EmptyItemView();
		BaseItemView second = new EmptyItemView();
		BaseItemView third = new EmptyItemView();

		mainView.pushHistory(2, first);
		assertFalse(mainView.canGoBack());
		mainView.pushHistory(2, second);
		mainView.pushHistory(1, third);
		assertTrue(mainView.canGoBack());
		assertFalse(mainView.canGoForward());

		mainView.goBack();
		assertSame(second, mainView.currentHistoryItem.getProvider());
		mainView.goBack();
		assertSame(first, mainView.currentHistoryItem.getProvider());
		assertFalse(mainView.canGoBack());
		assertNull(mainView.goBack());

		mainView.goForward();
		assertSame(second, mainView.currentHistoryItem.getProvider());
		assertTrue(mainView.canGoForward());
		assertTrue(mainView.canGoBack());
	}

	@Test
	void aNewViewAfterGoingBackDropsTheForwardViews() {
		MainView mainView = newMainView();
		BaseItemView first = new EmptyItemView();
		BaseItemView second = new EmptyItemView();
		BaseItemView other = new EmptyItemView();
		mainView.pushHistory(2, first);
		mainView.pushHistory(2, second);
		mainView.goBack();

		mainView.pushHistory(2, other);

		assertFalse(mainView.canGoForward());
		mainView.goBack();
		assertSame(first, mainView.currentHistoryItem.getProvider());
	}

	@Test
	void noProviderAndExcludedViewsAreNotPushed() {
		MainView mainView = newMainView();
		BaseItemView first = new EmptyItemView();
		mainView.pushHistory(2, first);

		assertNull(mainView.pushHistory(2, null));
		mainView.setExcludeHistory(true);
		assertNull(mainView.pushHistory(2, new EmptyItemView()));
		mainView.setExcludeHistory(false);

		assertFalse(mainView.canGoBack());
		assertSame(first, mainView.currentHistoryItem.getProvider());
	}

	@Test
	void theSidebarHoldsTheCloudSectionAndAChosenMailAccountOpensTheMailSection() throws Exception {
		// DP.start gives app 3 its platform, config and features: local drives and cloud (1), mail (2).
		FxTestSupport.dpWithNativePlatform();
		FeatureSet features = new FeatureSet(3);
		features.enableFeatures();
		for (Object[] field : new Object[][] { { "windowController", features }, { "appConfig", new AppConfig(3) } }) {
			Field f = DP.class.getDeclaredField((String) field[0]);
			f.setAccessible(true);
			f.set(DP.getInstance(), field[1]);
		}
		MainView mainView = newMainView();
		mainView.root = new VBox(); // the view's FXML is named by a hidden string
		Method buildLeftPaneItems = MainView.class.getDeclaredMethod("buildLeftPaneItems");
		buildLeftPaneItems.setAccessible(true);
		buildLeftPaneItems.invoke(mainView);

		assertTrue(mainView.leftPaneContainer.getChildren().contains(mainView.cloudStoragePane));
		DriveItemPane mailAccount = new DriveItemPane(null, "Mail", null, false);
		mainView.mailBox.getChildren().add(mailAccount);
		mainView.selectDriveItem(mailAccount);
		assertTrue(mainView.mailAccountsPane.titledPane.isExpanded());
	}
}
