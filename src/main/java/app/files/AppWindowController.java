/*
 * Controls one application window, either a file window or the dashboard window, and wires up its
 * navigation tree, tabs, menus, copy-progress strip and licence notices. AppWindowManager
 * constructs it from an AppWindowInitials. The file-collection and, for the dashboard, dashboard
 * controllers must be set before FXML calls initialize, which builds the tree, tabs and menus in a
 * fixed order. setStage then hooks closing and shortcut keys. Child views reach shared services
 * through getAppSession and getMainModel, and profile, volume and copy events arrive through the
 * public notification methods. dispose detaches listeners and menu handlers when a file window
 * closes.
 */
package app.files;

import com.pelrivo.app.AppConfig;
import com.pelrivo.app.CreateProfileController;
import com.pelrivo.app.DP;
import com.pelrivo.app.LicenseInfo;
import com.pelrivo.app.MainController;
import com.pelrivo.app.MainMenuController;
import com.pelrivo.app.ProfileEditorController;
import com.pelrivo.app.FeatureSet;
import com.pelrivo.dp.AppWindow;
import com.pelrivo.dp.res.fxmls.FXMLLoad;
import app.accountsetup.AppProfile;
import app.action.Mapper;
import app.files.AppWindowManager.AppWindowInitials;
import app.toolkit.AppLogger;
import app.toolkit.DateConverter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.glyphfont.FontAwesome;

public class AppWindowController extends MainMenuController {
	/**
	 * Key under which setStage stores this controller in the Stage's property map, so code holding
	 * only a Stage can find its controller; the close handler removes it again.
	 */
	public static final Object windowKey = new Object();
	/**
	 * Shared by all windows and only ever incremented, so ids start at 1 and are not reused within
	 * a run.
	 */
	private static int instanceCount = 0;
	/**
	 * When true, openMainStage leaves the splash progress window up and showAfterSplash reveals
	 * the dashboard after a delay; when false, the splash is finished and hidden as soon as the
	 * stage opens.
	 */
	public static boolean splashEnabled = false;

	// window types as held in AppWindowInitials.type
	private static final int FILE_WINDOW = 0;
	private static final int DASHBOARD_WINDOW = 1;

	private int instanceId;
	private DatabaseManager2 appSession;
	private FileItemRepository mainModel;

	private AppWindowInitials initials;
	private int windowType;
	private DashboardController dashboardController;
	private MainView fileCollectionController;
	private FavoritesPanel favoriteController;
	private TagPanel tagsController;

	/**
	 * Returns the window type, 0 for a file window or 1 for the dashboard; sizing and menu code
	 * compares the result with FILE_WINDOW and DASHBOARD_WINDOW.
	 */
	public int createMenus() {
		return windowType;
	}

	public FileItemRepository getMainModel() {
		return mainModel;
	}

	@Override
	public void setStage(Stage stage) {
		super.setStage(stage);

		stage.getProperties().put(windowKey, this);
		// The dashboard is never closed this way: its close request is consumed and the window is
		// minimised instead. Any other window removes itself from the manager, releases its
		// listeners, and exits the app when it was the last registered window. Unregistering
		// before the count check is what lets the count reach zero.
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				if (windowType == DASHBOARD_WINDOW) {
					event.consume();
					stage.setIconified(true);
					return;
				}

				stage.getProperties().remove(windowKey);
				AppWindowManager.getInstance().unregisterAppWindow(AppWindowController.this);
				AppWindowController.this.dispose();

				if (AppWindowManager.getInstance().getWindowCount() == 0) {
					AppWindow.exitApp();
				}
			}
		});

		FileDragDrop.installWindowDragHandlers(this);
		// Shortcut handling needs the scene, so a stage that has no scene yet when setStage runs
		// gets no shortcut filter.
		installShortcutHandler(stage);

		// A dashboard window may have no file view, hence the null check.
		if(fileCollectionController != null){
			fileCollectionController.initStage(stage);
		}
	}

	/**
	 * Fires file-menu accelerators from a scene-wide key filter, so they work even when focus is
	 * in a control that would otherwise consume the key. The menu items are copied once here, so
	 * items added to the file menu later are never matched. Only presses with the shortcut
	 * modifier are checked, disabled items are skipped, and only the first matching item fires.
	 */
	private void installShortcutHandler(Stage stage) {
		Scene scene = stage.getScene();
		if (scene != null) {
			MenuItem[] shortcutMenuItems = fileMenu.getItems().toArray(new MenuItem[0]);
			scene.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent ke) {
					if (!ke.isShortcutDown()) {
						return;
					}

					for (MenuItem menuItem : shortcutMenuItems) {
						KeyCombination keyComb = menuItem.getAccelerator();
						if (!menuItem.isDisable() && keyComb != null && keyComb.match(ke)) {
							menuItem.fire();
							System.out.println(keyComb);
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * 
	 * @param appWindowInitials
	 *            initial settings; its type is 0 for a File Window, 1 for a Dashboard Window
	 */
	public AppWindowController(AppWindowInitials appWindowInitials) {
		// The id is taken before any other setup, so the first window gets 1, the second gets 2,
		// and so on.
		instanceCount++;
		this.instanceId = instanceCount;

		this.appSession = DatabaseManager2.getInstance();
		this.mainModel = FileItemRepository.getInstance();
		this.initials = appWindowInitials;
		this.windowType = appWindowInitials.type;
		// A dashboard window registers itself with the manager as soon as it is constructed,
		// before its FXML is loaded.
		if (windowType == DASHBOARD_WINDOW) {
			AppWindowManager.getInstance().setDashboardWindow(this);
		}
	}

	public DatabaseManager2 getAppSession() {
		return this.appSession;
	}

	public void setDashboardController(DashboardController dashboardController) {
		this.dashboardController = dashboardController;
	}

	public DashboardController getDashboardController() {
		return dashboardController;
	}

	public void setFileCollectionController(MainView fileCollectionController) {
		this.fileCollectionController = fileCollectionController;
	}

	public MainView getFileCollectionController() {
		return this.fileCollectionController;
	}

	public void setFavoriteController(FavoritesPanel favoriteController) {
		this.favoriteController = favoriteController;
	}

	public FavoritesPanel getFavoriteController() {
		return favoriteController;
	}

	public void setTagsController(TagPanel tagsController) {
		this.tagsController = tagsController;
	}

	public TagPanel getTagsController() {
		return this.tagsController;
	}

	public int getInstanceId() {
		return instanceId;
	}

	/**
	 * Exposed as a property so other views can listen for changes; it is toggled from the submenu
	 * built in buildViewMenu.
	 */
	private BooleanProperty hiddenFilesShown = new SimpleBooleanProperty(false);

	public BooleanProperty getHiddenFilesShownProperty() {
		return this.hiddenFilesShown;
	}

	public boolean isHiddenFilesShown() {
		return this.hiddenFilesShown.get();
	}

	public void setHiddenFilesShown(boolean value) {
		this.hiddenFilesShown.set(value);
	}

	private BooleanProperty extraInfoShown = new SimpleBooleanProperty(false);

	public BooleanProperty getExtraInfoShownProperty() {
		return this.extraInfoShown;
	}

	public boolean isExtraInfoShown() {
		return this.extraInfoShown.get();
	}

	public void setExtraInfoShown(boolean value) {
		this.extraInfoShown.set(value);
	}

	@FXML
	protected TreeView<TabContentPane> leftTreeView;
	@FXML
	protected TabPane rightTabPane;

	@FXML
	AnchorPane mainPane;
	@FXML
	AnchorPane appLogoPane;
	@FXML
	ImageView appLogoImageView;

	@FXML
	AnchorPane copyFilesMinPane;
	@FXML
	Label copyFilesMinPaneProgressStatusLabel;
	@FXML
	ProgressBar copyFilesMinPaneProgressBar;
	@FXML
	Button copyFilesMinPaneShowMaxButton;

	@FXML
	@Override
	protected void initialize() {
		// Order matters here. The navigation tree must exist before addTabsFromTree walks it.
		// fileCollectionController must already be set whenever feature 1 is on, and must also be
		// set for a file window. A dashboard window also needs dashboardController, because the
		// file and edit menus and the first tab call into these controllers.
		super.initialize();

		initPlaceholder();

		AppConfig appConfig = DP.getInstance().getAppConfig();
		appLogoImageView.setImage(appConfig.getLogo());
		setupNavigation();

		FeatureSet appFeatures = DP.getInstance().getWindowController();
		// Feature 1 adds a New Window item, which opens a file window on the root profile's root
		// item. It is followed by the file view's creation items and a separator, all placed
		// before the close and exit items.
		if (appFeatures.isFeatureEnabled(1)) {
			MenuItem newWindowMenu = new MenuItem(DP.passThrough("New Window"));
			newWindowMenu.setAccelerator(new KeyCodeCombination(KeyCode.N,
					KeyCombination.SHORTCUT_DOWN));
			fileMenu.getItems().add(newWindowMenu);
			newWindowMenu.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					AppWindowManager
							.getInstance()
							.openAppWindow(
									AppWindowInitials.forFileItem(appSession.getRootProfile().getRootFileItem()));
				}
			});

			ArrayList<MenuItem> newFileMenus = fileCollectionController.createNewMenuItems(true);
			fileMenu.getItems().addAll(newFileMenus);
			fileMenu.getItems().add(new SeparatorMenuItem());
		}

		// The dashboard's item hides the window rather than closing it, matching the close-request
		// handler.
		MenuItem closeMenu = new MenuItem((windowType == AppWindowController.DASHBOARD_WINDOW) ? DP
				.passThrough("Hide Window") : DP.passThrough("Close Window"));
		fileMenu.getItems().add(closeMenu);
		closeMenu.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// Stage.close does not raise a close request, so the handler installed in setStage
				// is invoked directly to unregister and dispose the window. For the dashboard,
				// only the handler runs, and it consumes the event and minimises the window.
				if (windowType != AppWindowController.DASHBOARD_WINDOW) {
					stage.close();
				}
				stage.getOnCloseRequest().handle(new WindowEvent(stage, event.getEventType()));
			}
		});
		MenuItem exitMenu = new MenuItem(DP.passThrough("Exit"));
		fileMenu.getItems().add(exitMenu);
		exitMenu.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				AppWindowManager.getInstance().scheduleQuit();
			}
		});

		addTabsFromTree();
		selectInitialTab();

		// The copy strip starts hidden; updateCopyProgress shows it once a copy reports progress
		// text.
		copyFilesMinPane.setVisible(false);
		copyFilesMinPaneShowMaxButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				CopyManager.getInstance().showWindow();
			}
		});

		setupLicenseCheck();

		buildWindowMenu();
		restoreSelection();

		buildViewMenu();
		buildHelpMenu();
	}

	private void initPlaceholder() {
	}

	/**
	 * Placed first in the window menu each time that menu opens; its handler minimises the stage.
	 */
	MenuItem minimizeItem2 = new MenuItem(DP.getLabel(12));

	Menu viewMenu2 = new Menu(DP.getLabel(13));
	MenuItem hiddenFilesItem = null;
	MenuItem extraInfoItem = null;

	TreeItem<TabContentPane> rootItem;
	@SuppressWarnings("cast")
	private ChangeListener<TreeItem<TabContentPane>> selectionListener;

	/**
	 * Fills this menu lazily. A placeholder item is added now, and each time the menu opens its
	 * items are replaced by the minimise item, a separator and the manager's current window items,
	 * so the list reflects windows opened or closed since the last opening.
	 */
	private void buildWindowMenu() {
		viewMenu.getItems().add(new MenuItem("dummy"));
		minimizeItem2.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				stage.setIconified(true);
			}
		});

		viewMenu.setOnShowing(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				viewMenu.getItems().clear();
				viewMenu.getItems().add(minimizeItem2);
				viewMenu.getItems().add(new SeparatorMenuItem());

				@SuppressWarnings("cast")
				MenuItem[] menuItems = AppWindowManager.getInstance().buildMenuItems((Object) AppWindowController.this);
				viewMenu.getItems().addAll(menuItems);
			}
		});
	}

	/**
	 * Lets the active view fill the Edit menu: the dashboard in a dashboard window, the file
	 * collection in a file window.
	 */
	private void restoreSelection() {
		if (windowType == AppWindowController.DASHBOARD_WINDOW) {
			dashboardController.setupEditMenu(editMenu);
		} else if (windowType == AppWindowController.FILE_WINDOW) {
			fileCollectionController.populateEditMenu(editMenu);
		}
	}

	/**
	 * Both items are created for every window, which dispose relies on. Only file windows wire
	 * them up, each behind its own feature flag, inside a submenu appended to the Tools menu. Each
	 * click flips its property and swaps the item's text between two labels. A separator goes
	 * first only when Tools already has items.
	 */
	private void buildViewMenu() {
		this.hiddenFilesItem = new MenuItem(DP.getLabel(14));
		this.extraInfoItem = new MenuItem(DP.getLabel(129));

		if (AppWindowController.this.createMenus() == FILE_WINDOW) {
			FeatureSet appFeatures = DP.getInstance().getWindowController();
			if (appFeatures.isFeatureEnabled(1)) {
				hiddenFilesItem.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						if (isHiddenFilesShown()) {
							hiddenFilesItem.setText(DP.getLabel(14));
							setHiddenFilesShown(false);
						} else {
							hiddenFilesItem.setText(DP.getLabel(15));
							setHiddenFilesShown(true);
						}
					}
				});
				viewMenu2.getItems().add(hiddenFilesItem);
			}

			if (appFeatures.isFeatureEnabled(2)) {
				extraInfoItem.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						if (isExtraInfoShown()) {
							extraInfoItem.setText(DP.getLabel(129));
							setExtraInfoShown(false);
						} else {
							extraInfoItem.setText(DP.getLabel(130));
							setExtraInfoShown(true);
						}
					}
				});
				viewMenu2.getItems().add(extraInfoItem);
			}

			if (toolsMenu.getItems().size() > 0) {
				toolsMenu.getItems().add(new SeparatorMenuItem());
			}
			toolsMenu.getItems().add(viewMenu2);
		}
	}

	private void buildHelpMenu() {
		helpMenu.getItems().add(aboutItem);

		helpMenu.getItems().add(new SeparatorMenuItem());
		final MenuItem licExpireMenuItem = new MenuItem();
		licExpireMenuItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onLicenseExpireClicked();
			}
		});

		helpMenu.getItems().add(licExpireMenuItem);

		MenuItem activateLicenseMenuItem = new MenuItem(DP.getLabel(16));
		activateLicenseMenuItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				LicenseManager.getInstance().openNewLicenseDialog(getStage());
			}
		});

		final MenuItem reloadActivationMenuItem = new MenuItem(DP.getLabel(17));
		reloadActivationMenuItem.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				LicenseManager.getInstance().openActivationDialog(getStage());
			}
		});

		helpMenu.getItems().add(activateLicenseMenuItem);
		helpMenu.getItems().add(reloadActivationMenuItem);

		// The licence items are refreshed each time Help opens. A blank expiry status is replaced
		// by a fixed label and its item is disabled. The reload-activation item stays disabled
		// while no licence info exists.
		helpMenu.setOnShowing(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				String expireStatus = LicenseManager.getInstance().getExpireStatus();

				if (AppWindow.isBlank(expireStatus)) {
					expireStatus = DP.getLabel(18);
					licExpireMenuItem.setDisable(true);
				} else {
					licExpireMenuItem.setDisable(false);
				}

				licExpireMenuItem.setText(expireStatus);

				reloadActivationMenuItem.setDisable(LicenseManager.getInstance().getLicenseInfo() == null);
			}
		});
	}

	/**
	 * The dashboard window focuses its dashboard. A file window opens the initial file item if one
	 * was given, otherwise the results provider, and opens neither when both are null.
	 */
	private void selectInitialTab() {
		if (windowType == AppWindowController.DASHBOARD_WINDOW) {
			dashboardController.showOrFocusWindow();
		} else if (windowType == AppWindowController.FILE_WINDOW) {
			if (initials.fileItem != null) {
				fileCollectionController.openFileItem(initials.fileItem);
			} else if (initials.resultsProvider != null) {
				fileCollectionController.openResults(initials.resultsProvider);
			}
		}
	}

	public void setWindowTitle(String title) {
		// Does nothing while no stage is set or when the title is null.
		if (stage != null && title != null) {
			stage.setTitle(title);
		}
	}

	public void addLogoNode(Node node) {
		appLogoPane.getChildren().add(node);
	}

	public void removeLogoNode(Node node) {
		appLogoPane.getChildren().remove(node);
	}

	/**
	 * Builds the left navigation tree, in which each entry owns one right-hand tab, plus a
	 * listener that keeps the tab selection in step with the tree.
	 */
	private void setupNavigation() {
		leftTreeView.setStyle("-fx-font-size: 10pt;");

		// Key presses reaching the tab pane go no further up the scene graph. Scene-level filters
		// such as the shortcut filter still see them earlier, because filters run before handlers.
		rightTabPane.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				// key presses stop at the tab pane
				event.consume();
			}
		});

		selectionListener = new ChangeListener<TreeItem<TabContentPane>>() {
			@Override
			public void changed(
					ObservableValue<? extends TreeItem<TabContentPane>> observable,
					final TreeItem<TabContentPane> oldValue,
					final TreeItem<TabContentPane> newValue) {
				// A cleared selection arrives as a null new value and is ignored.
				if (newValue == null || newValue.getValue() == null) {
					return;
				}

				// An enabled entry selects the tab whose user data is this same TabContentPane,
				// compared by identity as linked in addTabsFromTree.
				if (newValue.getValue().enabled) {
					TabContentPane myTab = newValue.getValue();

					ObservableList<Tab> tabs = rightTabPane.getTabs();
					for (Tab tab : tabs) {
						if (tab.getUserData() == myTab) {
							rightTabPane.getSelectionModel().select(tab);
							break;
						}
					}
				} else {
					// A disabled entry cannot stay selected: the selection is cleared and the
					// previous entry restored. Both steps are deferred with runLater because the
					// selection is still changing while this listener runs. They queue in order,
					// so the clear happens before the reselect.
					Platform.runLater(()-> leftTreeView.getSelectionModel().clearSelection());
					if  (oldValue != null && oldValue != newValue) {
						Platform.runLater(() -> leftTreeView.getSelectionModel().select(oldValue));
					}
				}
			}
		};

		leftTreeView.getSelectionModel().selectedItemProperty().addListener(selectionListener);

		// The root holds an empty pane and is hidden, so its children form the visible list.
		rootItem = new TreeItem<TabContentPane>(new TabContentPane());

		FeatureSet appFeatures = DP.getInstance().getWindowController();
		// Tree order is the dashboard (feature 0), then favourites and tags (feature 1), then
		// collections, which is always added; addTabsFromTree creates tabs in this same order.
		if (appFeatures.isFeatureEnabled(0)) {
			TabContentPane dashboardTab = new TabContentPane(AppWindowController.this,
					2,
					DP.getLabel(19),
					FontAwesome.Glyph.DASHBOARD, null);
			TreeItem<TabContentPane> dashboardTabTreeItem = new TreeItem<TabContentPane>(
					dashboardTab);
			rootItem.getChildren().add(dashboardTabTreeItem);
		}

		TabContentPane collectionsTab = new TabContentPane(AppWindowController.this,
				3, "", FontAwesome.Glyph.FOLDER, null);
		TreeItem<TabContentPane> collectionsTabTreeItem = new TreeItem<TabContentPane>(
				collectionsTab);

		if (appFeatures.isFeatureEnabled(1)) {
			TabContentPane tagTab = new TabContentPane(AppWindowController.this,
					4,
					"",
					FontAwesome.Glyph.TAG, null);
			TreeItem<TabContentPane> tagTabTreeItem = new TreeItem<TabContentPane>(tagTab);

			TabContentPane favoriteTab = new TabContentPane(AppWindowController.this,
					5, "", FontAwesome.Glyph.STAR, null);
			TreeItem<TabContentPane> favoriteTabTreeItem = new TreeItem<TabContentPane>(
					favoriteTab);
			rootItem.getChildren().add(favoriteTabTreeItem);
			rootItem.getChildren().add(tagTabTreeItem);
		}

		rootItem.getChildren().add(collectionsTabTreeItem);

		leftTreeView.setShowRoot(false);
		leftTreeView.setRoot(rootItem);
		rootItem.setExpanded(true);
	}

	/**
	 * Must run after setupNavigation. An entry whose createTab returns null gets no tab, so tree
	 * entries and tabs need not match one to one.
	 */
	private void addTabsFromTree() {
		ObservableList<TreeItem<TabContentPane>> leftTreeItems = rootItem.getChildren();
		for (TreeItem<TabContentPane> treeItem : leftTreeItems) {
			TabContentPane leftNodeRightTab = treeItem.getValue();
			Tab tab = leftNodeRightTab.createTab();
			if (tab != null) {
				tab.setUserData(leftNodeRightTab);
				rightTabPane.getTabs().add(tab);
			}
		}
	}

	/**
	 * Selects the tab for the given pane, then mirrors the choice in the tree. For an enabled
	 * pane, the matching top-level entry is selected, which fires the selection listener and
	 * selects the same tab again. For a disabled pane, the tree selection is cleared after the
	 * current event.
	 */
	public void selectTab(TabContentPane rightTab) {
		ObservableList<Tab> tabs = rightTabPane.getTabs();
		for (Tab tab : tabs) {
			if (tab.getUserData() == rightTab) {
				rightTabPane.getSelectionModel().select(tab);
				break;
			}
		}

		if (rightTab.enabled) {
			Iterator<TreeItem<TabContentPane>> iterator = rootItem.getChildren().iterator();

			while (iterator.hasNext()) {
				TreeItem<TabContentPane> treeItem = iterator.next();
				if (treeItem.getValue() == rightTab) {
					leftTreeView.getSelectionModel().select(treeItem);
					return;
				}
			}
		} else {
			Platform.runLater(() -> leftTreeView.getSelectionModel().clearSelection());
		}
	}

	/**
	 * Returns null when no tab is selected or when the selected tab carries no user data.
	 */
	TabContentPane getSelectedRightTab() {
		Tab selectedItem = rightTabPane.getSelectionModel().getSelectedItem();
		if (selectedItem != null && selectedItem.getUserData() != null) {
			return (TabContentPane) selectedItem.getUserData();
		} else {
			return null;
		}
	}

	/**
	 * File windows open at 95 percent of the screen in each direction and the dashboard at 100.
	 * With the splash enabled, the dashboard is hidden and set to twice the screen's visible width
	 * until showAfterSplash restores it. Otherwise the splash progress is completed and its window
	 * hidden at once. Failures are logged, not thrown.
	 */
	public void openMainStage() {
		try {
			MainController.getInstance().setProgress(0.5, "");

			int widthPercent = 100, heightPercent = 100;
			if (AppWindowController.this.createMenus() == FILE_WINDOW) {
				widthPercent = 95;
				heightPercent = 95;
			}

			Stage stage = AppWindow.openSizedWindow(DP.getString(66),
					DP.getInstance().getAppConfig().getName(),
					this, true,
					widthPercent, heightPercent, null);

			if (splashEnabled) {
				if (AppWindowController.this.createMenus() == DASHBOARD_WINDOW) {
					stage.hide();

					Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
					stage.setWidth(primaryScreenBounds.getWidth() * 2);
				}
			} else {
				MainController.getInstance().setProgress(1.0, "");
				MainController.getInstance().hideWindow();
			}

			// These minimums apply in every case, after the size chosen above.
			stage.setMinWidth(1024);
			stage.setMinHeight(640);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Acts only with the splash enabled. A plain thread waits five seconds, then posts back to the
	 * JavaFX thread to resize the stage to the screen width, show it and close the splash. If the
	 * wait is interrupted, the stack trace is printed and the window is shown straight away.
	 */
	public void showAfterSplash() {
		if (splashEnabled) {
			MainController.getInstance().setProgress(0.8, "");
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					Platform.runLater(new Runnable() {

						@Override
						public void run() {
							Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
							stage.setWidth(primaryScreenBounds.getWidth());
							stage.show();

							MainController.getInstance().setProgress(1.0, "");
							MainController.getInstance().hideWindow();
						}
					});
				}
			}).start();
		}
	}

	public void onReady() {
	}

	public void openNewTagDialog(Tag tag) {
		try {
			// Opens the tag dialog for the given tag; any failure while loading it is logged.
			TagDialogController createNewTagController = new TagDialogController(tag);
			AppWindow.loadWindowWithOwner(DP.getString(63),
					DP.getLabel(214),
					createNewTagController,
					false,
					null,
					null);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	public void openAttributeDialog(AttributeDomain attributeDomain) {
		try {
			DomainDialogController domainDialogController = new DomainDialogController(
					attributeDomain);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	public void runFileAction(Mapper<Void, String> afterActionCallback, FileItem... fileItems) {
		// Hands the items and the callback to the file view's delete routine; a null or empty
		// array does nothing.
		if (fileItems != null && fileItems.length > 0) {
			fileCollectionController.deleteFileItems(afterActionCallback, fileItems);
		}
	}

	public void onProfileAdded(AppProfile appProfile) {
		// Every window updates its file view; only the dashboard window also updates its
		// dashboard.
		fileCollectionController.addProfileItem(appProfile);
		fileCollectionController.expandProfilePane(appProfile);

		if (windowType == AppWindowController.DASHBOARD_WINDOW) {
			dashboardController.addProfile(appProfile);
		}
	}

	public void onProfileRemoved(AppProfile appProfile) {
		fileCollectionController.removeProfileItem(appProfile);

		if (windowType == AppWindowController.DASHBOARD_WINDOW) {
			dashboardController.removeProfile(appProfile);
		}
	}

	public void onVolumeAdded(FileItem volumeFileItem) {
		fileCollectionController.addVolume(volumeFileItem);
	}

	public void onVolumeRemoved(FileItem volumeFileItem) {
		fileCollectionController.removeVolume(volumeFileItem);
	}

	public void updateCopyProgress(double progress, String progressText) {
		// Non-null text shows the strip and updates both the bar and the label; for example, 0.4
		// with text fills 40 percent. Null text hides the strip and resets the bar to 0 and the
		// label to empty, whatever progress is passed.
		if (progressText != null) {
			if (!copyFilesMinPane.isVisible()) {
				copyFilesMinPane.setVisible(true);
			}
			copyFilesMinPaneProgressBar.setProgress(progress);
			copyFilesMinPaneProgressStatusLabel.setText(progressText);
		} else {
			copyFilesMinPane.setVisible(false);
			copyFilesMinPaneProgressBar.setProgress(0);
			copyFilesMinPaneProgressStatusLabel.setText("");
		}
	}

	public void openNewProfileDialog() {
		try {
			CreateProfileController createNewProfileController = new CreateProfileController();
			createNewProfileController.show(getStage());
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	public void openProfileEditor() {
		try {
			ProfileEditorController createNewProfileController = new ProfileEditorController();
			createNewProfileController.show(this);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	// ============================ License Support
	@SuppressWarnings("cast")
	private Mapper<String, Void> licenseChangeListener;

	Hyperlink licenseLink;

	/**
	 * Shows a licence link under the logo while the licence is expired or expiring, and registers
	 * a listener that redoes this on every status change. An expired licence also opens the
	 * licence panel: at start-up only in the dashboard window, but from the listener in any
	 * window.
	 */
	private void setupLicenseCheck() {
		final LicenseManager checkLicService = LicenseManager.getInstance();

		if (checkLicService.isExpired() || checkLicService.isExpiring()) {
			if (windowType == DASHBOARD_WINDOW
					&& checkLicService.isExpired()) {
				// Deferred with runLater, so the panel is added after initialize has returned.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						showLicenseInfo();
					}
				});
			}

			// Repeated notices reuse one link; the listener's else branch removes and clears it,
			// so a later change can create it again.
			if (licenseLink == null) {
				licenseLink = new Hyperlink();
				licenseLink.setStyle(DP.getString(256));

				addLogoNode(licenseLink);
				AnchorPane.setTopAnchor(licenseLink, 43.0);
				AnchorPane.setLeftAnchor(licenseLink, 77.0);
				licenseLink.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						showLicenseInfo();
					}
				});
			}
			licenseLink.setText(checkLicService.getExpireStatus());
		}

		// All UI work in this listener is posted with runLater, so it runs on the JavaFX
		// application thread whichever thread reports the change.
		licenseChangeListener = new Mapper<String, Void>() {
			@Override
			public Void apply(String param) {
				if (checkLicService.isExpired() || checkLicService.isExpiring()) {
					if (checkLicService.isExpired()) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								showLicenseInfo();
							}
						});
					}

					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if (licenseLink == null) {
								licenseLink = new Hyperlink();
								licenseLink.setStyle(DP.getString(256));

								addLogoNode(licenseLink);
								AnchorPane.setTopAnchor(licenseLink, 43.0);
								AnchorPane.setLeftAnchor(licenseLink, 77.0);
								licenseLink.setOnAction(new EventHandler<ActionEvent>() {
									@Override
									public void handle(ActionEvent event) {
										showLicenseInfo();
									}
								});
							}

							licenseLink.setText(checkLicService.getExpireStatus());
						}
					});
				} else {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if (licenseLink != null) {
								removeLogoNode(licenseLink);
								licenseLink = null;
							}
						}
					});
				}
				return null;
			}
		};

		// The listener is removed again in dispose.
		checkLicService.addStatusListener(licenseChangeListener);
	}

	/**
	 * Controller for the licence panel FXML. Fields are injected by fx:id, and any field missing
	 * from the loaded layout stays null, which is why showLicenseInfo checks each one.
	 */
	class LicenseInfoView {
		@FXML
		protected Button plButton;
		@FXML
		protected Button alButton;
		@FXML
		protected TextField dscLine;
		@FXML
		protected Label dLLine;
		@FXML
		protected Label sedLine;
		@FXML
		protected TextField liLine;
		@FXML
		protected TextField lscLine;
		@FXML
		protected Label uvdLine;
		@FXML
		protected Button aInfoCloseButton;
	}

	StackPane licenseInfoPane;
	LicenseInfoView licenseInfoView;

	private void showLicenseInfo() {
		// Replaces any panel already shown. The old pane is removed and the view's fields are
		// nulled, so controls the new layout lacks are not left pointing at the old panel.
		if (licenseInfoPane != null) {
			mainPane.getChildren().remove(licenseInfoPane);
			licenseInfoPane = null;

			licenseInfoView.plButton = null;
			licenseInfoView.alButton = null;
			licenseInfoView.dscLine = null;

			licenseInfoView.dLLine = null;

			licenseInfoView.sedLine = null;
			licenseInfoView.liLine = null;
			licenseInfoView.lscLine = null;
			licenseInfoView.uvdLine = null;
			licenseInfoView.aInfoCloseButton = null;
		}

		if (licenseInfoView == null) {
			licenseInfoView = new LicenseInfoView();
		}

		try {
			int casetype = 0;
			// 1== Demo and Expired
			// 2== Demo, not Expired
			// 3== Purchased and Expired
			// 4== Purchased and Expiring
			// 5== Purchased but good for some time

			LicenseInfo licenseActivationInfo = LicenseManager.getInstance().getLicenseInfo();

			if (licenseActivationInfo != null) {
				licenseInfoPane = new StackPane();
				licenseInfoPane.setStyle(DP.getString(255));

				// The case number picks the layout. A demo licence gives 1 when expired and 2
				// otherwise. A purchased licence gives 3 when expired, 4 when expiring, and 5
				// otherwise. For example, a purchased licence that is expiring but not yet expired
				// yields 4, and that number is placed between two resource strings to form the
				// FXML path.
				if (licenseActivationInfo.isDemo()) {
					if (LicenseManager.getInstance().isExpired()) {
						casetype = 1;
					} else {
						casetype = 2;
					}
				} else {
					if (LicenseManager.getInstance().isExpired()) {
						casetype = 3;
					} else if (LicenseManager.getInstance().isExpiring()) {
						casetype = 4;
					} else {
						casetype = 5;
					}
				}

				if (casetype > 0) {
					FXMLLoader fxmlLoader = new FXMLLoader(
							FXMLLoad.class.getResource(DP
									.getString(257)
									+ String.valueOf(casetype)
									+ DP.getString(258)));

					fxmlLoader.setController(licenseInfoView);
					Parent licInfoRoot = fxmlLoader.load();

					if (licenseInfoView.plButton != null) {
						licenseInfoView.plButton.setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								LicenseManager.getInstance().openWebsite();
							}
						});

					}

					if (licenseInfoView.alButton != null) {
						licenseInfoView.alButton.setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								LicenseManager.getInstance()
										.openNewLicenseDialog(getStage());
							}
						});
					}

					if (licenseInfoView.dscLine != null) {
						licenseInfoView.dscLine.setText(String.format(DP.getLabel(76),
								licenseActivationInfo.getActivationCode()));
					}

					if (licenseInfoView.dLLine != null) {
						licenseInfoView.dLLine.setText(String
								.format(DP.passThrough("Your Trial Expires in %d day(s)."),
										LicenseManager.getInstance()
												.getDaysLeft()));
					}

					if (licenseInfoView.sedLine != null) {
						licenseInfoView.sedLine.setText(String.format(DP.getLabel(78),
								LicenseManager.getInstance()
										.getDaysLeft()));
					}

					if (licenseInfoView.liLine != null) {
						licenseInfoView.liLine.setText(DP.getLabel(79)
								+
								licenseActivationInfo.getLicenseId());
					}

					if (licenseInfoView.lscLine != null) {
						licenseInfoView.lscLine.setText(DP.getLabel(80)
								+
								licenseActivationInfo.getActivationCode());
					}

					if (licenseInfoView.uvdLine != null) {
						long validTillTime = licenseActivationInfo.getValidTillTime();
						// A non-positive time means there is no end date and leaves the line
						// empty; otherwise the millisecond time is shown as a local date.
						if (validTillTime > 0) {
							LocalDate validTillTimeLocalDate = DateConverter.toLocalDate(new Date(validTillTime));
							licenseInfoView.uvdLine.setText(DP
									.passThrough("Critical Update Subscription: You are eligible to receive critical updates for this App till ") +
									validTillTimeLocalDate);
						} else {
							licenseInfoView.uvdLine.setText("");
						}
					}

					if (licenseInfoView.aInfoCloseButton != null) {
						// An expired licence in the dashboard window hides the close button, so
						// the panel cannot be dismissed there.
						boolean closeButtonHide = (windowType == DASHBOARD_WINDOW) &&
								LicenseManager.getInstance().isExpired();

						if (closeButtonHide) {
							licenseInfoView.aInfoCloseButton.setVisible(false);
						}

						licenseInfoView.aInfoCloseButton.setOnAction(new EventHandler<ActionEvent>() {
							@Override
							public void handle(ActionEvent event) {
								// Closing only detaches the pane; licenseInfoPane keeps its value
								// until the next showLicenseInfo call replaces it.
								if (licenseInfoPane != null) {
									mainPane.getChildren().remove(licenseInfoPane);
								}
							}
						});
					}

					licenseInfoPane.getChildren().add(licInfoRoot);
					// Anchored to fill the main pane except for a 270-unit strip on the left.
					AnchorPane.setTopAnchor(licenseInfoPane, 0.0);
					AnchorPane.setLeftAnchor(licenseInfoPane, 270.0);
					AnchorPane.setRightAnchor(licenseInfoPane, 0.0);
					AnchorPane.setBottomAnchor(licenseInfoPane, 0.0);

					mainPane.getChildren().add(licenseInfoPane);
				}
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	public void onLicenseExpireClicked() {
		showLicenseInfo();
	}

	/**
	 * Hashtable rejects null keys and values with NullPointerException, so setAttribute needs both
	 * to be non-null; getAttribute returns null for a key that was never set.
	 */
	Map<String, Object> attributes = new Hashtable<>();

	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	/**
	 * Called from the close handler in setStage. It expects initialize to have run, since it uses
	 * hiddenFilesItem, rootItem and the FXML fields without null checks. Handlers are detached
	 * from menus, the tab pane and the tree selection, each tree pane is disposed, and the stage's
	 * close handler and reference are cleared before the superclass releases its own parts.
	 */
	@Override
	public void dispose() {
		if (licenseChangeListener != null) {
			LicenseManager licenseManager = LicenseManager.getInstance();
			licenseManager.removeStatusListener(licenseChangeListener);
			licenseChangeListener = null;
		}

		hiddenFilesItem.setOnAction(null);

		minimizeItem2.setOnAction(null);

		ObservableList<MenuItem> items = viewMenu.getItems();
		for (MenuItem menuItem : items) {
			menuItem.setOnAction(null);
		}
		viewMenu.getItems().clear();
		viewMenu.setOnShowing(null);

		items = editMenu.getItems();
		for (MenuItem menuItem : items) {
			menuItem.setOnAction(null);
		}
		editMenu.getItems().clear();
		editMenu.setOnShowing(null);

		rightTabPane.setOnKeyPressed(null);

		if (selectionListener != null) {
			leftTreeView.getSelectionModel().selectedItemProperty()
					.removeListener(selectionListener);
			selectionListener = null;
		}

		// Each pane is disposed before its tree entry is emptied, and only then is the list
		// cleared.
		ObservableList<TreeItem<TabContentPane>> leftTreeChildren = rootItem.getChildren();
		synchronized (leftTreeChildren) {
			for (TreeItem<TabContentPane> treeItem : leftTreeChildren) {
				TabContentPane leftNodeRightTab = treeItem.getValue();

				leftNodeRightTab.dispose();
				treeItem.setValue(null);
			}
			rootItem.getChildren().clear();
		}
		rootItem.setValue(null);

		rightTabPane.getTabs().clear();
		stage.setOnCloseRequest(null);
		stage = null;

		super.dispose();
		System.gc();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
