/*
 * Builds the main file-browsing pane of an app window. It has a left column of collapsible
 * sections listing local drives, cloud-storage profiles and mail-account profiles. Beside it sit a
 * content area that switches between a list pane for single files and a detail pane for folders
 * and results, and a side info panel. Clicking a left-column row leads to openFileItem or
 * openResults, which open a separate window, show the list pane or show the detail pane. Create,
 * update, tag and delete requests go to the item's AppProfile, on a worker thread with a progress
 * stage for upload-capable profiles. Back/forward history is kept as two stacks around
 * currentHistoryItem.
 */
package app.files;

import app.accountsetup.AppProfile;
import app.accountsetup.EmailAttachmentsProfile;
import app.accountsetup.FileSystemProfile;
import app.action.Mapper;
import app.contenttype.ContentTypeInfo;
import app.contenttype.ContentTypeRegistry;
import app.error.FolderExistsException;
import app.error.ItemModifyException;
import app.fileview.FileItemsBase;
import app.toolkit.AppLogger;
import app.toolkit.WindowHandles;
import app.ui.TopBar;
import app.ui.itemview.BaseItemView;
import app.ui.itemview.BlankItemView;
import app.ui.itemview.EmptyItemView;
import app.ui.itemview.FolderCollection;
import app.ui.itemview.TagSearchFolder;
import com.pelrivo.app.AppConfig;
import com.pelrivo.app.DP;
import com.pelrivo.app.DateValue;
import com.pelrivo.app.Env;
import com.pelrivo.app.FeatureSet;
import com.pelrivo.app.LicenseInfo;
import com.pelrivo.app.MyFontRegistry;
import com.pelrivo.dp.AppWindow;
import com.pelrivo.dp.res.fxmls.FXMLLoad;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.controlsfx.glyphfont.GlyphFont;

public class MainView extends PaneController {

	/**
	 * Dialog type codes passed to NewFileDialogController and matched in openNewFileDialog; the
	 * fourth menu entry uses the literal 3, which has no constant.
	 */
	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_TEXT_FILE = 1;
	public static final int TYPE_RTF_FILE = 2;
	public static final GlyphFont awesomeFont = MyFontRegistry.fontAwesome;

	/**
	 * Owning window controller; supplies the session, the stage used as dialog owner, the menu
	 * mode checked through createMenus, and tab selection.
	 */
	AppWindowController appWindow;
	/**
	 * Session taken from the window in the constructor; resolves profiles by id and by file item,
	 * and supplies the drive and profile lists for the left column.
	 */
	DatabaseManager2 databaseManager;
	/**
	 * Tab selected each time openFileItem or openResults shows content here.
	 */
	TabContentPane rightTab;

	@FXML
	private AnchorPane fileCollectionParentPane;

	@FXML
	private StackPane containerPane;
	@FXML
	private StackPane rightPane;

	public static final String STORAGE_KEY = DP.getString(69);

	public static final long LONG_ONE = 1;
	public static final long LONG_ZERO = 0;
	public static final long LONG_MINUS_ONE = -1;

	public static final long NO_HANDLE_ID = -1;

	/**
	 * Built in createContent; buildLeftPaneItems appends leftPaneContainer to it, so it must exist
	 * before that call.
	 */
	VBox root;
	/**
	 * listPane and detailPane share containerPane; openFileItem and openResults show at most one
	 * of them, and getActiveController and the page methods pick a controller by this visibility.
	 */
	public Node listPane;
	public Node detailPane;

	public ItemViewController listController;
	public MainBrowserPane detailController;

	public Node sidePane;
	public FileInfoPanel sideController;

	public TopBar topBar;

	@FXML
	private Button createNewButton;

	/**
	 * Registers itself with the window right away and captures the session, which refreshDrives
	 * and refreshProfiles need later during createContent.
	 */
	public MainView(AppWindowController appWindow, TabContentPane rightTab) {
		this.appWindow = appWindow;
		this.rightTab = rightTab;
		this.databaseManager = appWindow.getAppSession();
		appWindow.setFileCollectionController(this);
	}

	public AppWindowController getAppWindow() {
		return appWindow;
	}

	@Override
	public Node createContent() {

		root = new VBox(1);
		root.getStyleClass().add(DP.getString(192));

		buildLeftPanes();

		return root;

	}

	@Override
	public boolean isReady() {

		if (appWindow.createMenus() == 0) {
			return true;
		}

		return false;

	}

	/**
	 * Checks only that MainBrowserPane was constructed in initialize; if the constructor throws,
	 * this stays false and the open methods and dispose skip their work.
	 */
	private boolean hasDetailController() {
		if (detailController != null) {
			return true;
		}
		return false;
	}

	private void buildLeftPanes() {

		buildLeftPaneItems();

	}

	@FXML
	protected void initialize() {

		FeatureSet appFeatures = DP.getInstance().getWindowController();

		// Feature 1 gates the top bar, the create button, and the drive and cloud sections
		// elsewhere in this class.
		if (appFeatures.isFeatureEnabled(1)) {
			topBar = new TopBar(this);
			fileCollectionParentPane.getChildren().add(topBar);
			AnchorPane.setTopAnchor(topBar, 9.0);
			AnchorPane.setRightAnchor(topBar, 10.0);
		}

		try {
			sideController = new FileInfoPanel(appWindow, this);
			sidePane = sideController;
			rightPane.getChildren().add(sidePane);
		} catch (Exception e1) {
			AppLogger.logException(e1);
		}

		try {
			listController = new ItemViewController(appWindow, this);
			// The loader is given the controller object through setController, so the FXML file
			// must not name its own controller; FXMLLoader rejects having both.
			FXMLLoader fxmlLoader = new FXMLLoader(FXMLLoad.class.getResource(DP.getString(53)));
			fxmlLoader.setController(listController);
			listPane = fxmlLoader.load();
			containerPane.getChildren().add(listPane);
		} catch (Exception e) {
			AppLogger.logException(e);
		}

		try {
			detailController = new MainBrowserPane(appWindow, this);
			FXMLLoader fxmlLoader = new FXMLLoader(FXMLLoad.class.getResource(DP.getString(54)));
			fxmlLoader.setController(detailController);
			detailPane = fxmlLoader.load();
			containerPane.getChildren().add(detailPane);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		setupCreateButton();

		init();
		showTrialBanner();

	}

	/**
	 * Runs only when license info exists and the manager reports the license expired. It adds a
	 * dimming StackPane to rightPane with a fixed 180x100 box holding the expiry text and a button
	 * that reports the click to the window. rightPane is a StackPane and this overlay is its last
	 * child, so it covers the side panel.
	 */
	private void showTrialBanner() {

			LicenseInfo licenseActivationInfo = LicenseManager.getInstance().getLicenseInfo();

			if (licenseActivationInfo != null && LicenseManager.getInstance().isExpired()) {

				StackPane disableView = new StackPane();
				disableView.setStyle("-fx-background-color: #00000099;");
				AnchorPane anchorPane = new AnchorPane();
				VBox vBox = new VBox(20);
				Label trialExp = new Label(LicenseManager.getInstance().getExpireStatus());
				vBox.getChildren().add(trialExp);
				Button viewMoreButton = new Button(DP.getLabel(136));
				viewMoreButton.setStyle("-fx-base : #21AA14; -fx-font-size: 12;");
				vBox.getChildren().add(viewMoreButton);
				viewMoreButton.setOnAction(new EventHandler<ActionEvent>() {

					@Override
					public void handle(ActionEvent event) {
						appWindow.onLicenseExpireClicked();
					}
				});

				anchorPane.getChildren().add(vBox);
				AnchorPane.setLeftAnchor(vBox, 20.0);
				AnchorPane.setTopAnchor(vBox, 20.0);
				AnchorPane.setRightAnchor(vBox, 20.0);
				AnchorPane.setBottomAnchor(vBox, 20.0);
				
				anchorPane.setStyle("-fx-background-color: #F6F8FD");
				anchorPane.setPrefSize(180, 100);
				anchorPane.setMaxSize(180, 100);

				disableView.getChildren().add(anchorPane);
				rightPane.getChildren().add(disableView);

			}

	}

	/**
	 * With feature 1 the button builds a new context menu on every click, so the menu items are
	 * recreated each time; without it the button is hidden and has no action.
	 */
	private void setupCreateButton() {

		FeatureSet appFeatures = DP.getInstance().getWindowController();

		if (appFeatures.isFeatureEnabled(1)) {
			createNewButton.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					ContextMenu contextMenu = new ContextMenu();
					contextMenu.setStyle("-fx-font-size: 12;");
					contextMenu.getItems().addAll(createNewMenuItems(false));
					// Attaching the menu as the button's context menu also lets a secondary click
					// show it.
					createNewButton.setContextMenu(contextMenu);
					contextMenu.show(createNewButton, Side.BOTTOM, 0, 0);

				}
			});
			createNewButton.setVisible(true);
		} else {
			createNewButton.setVisible(false);
		}

	}

	/**
	 * Returns three top-level entries in order: new folder, a submenu holding the text and RTF
	 * file items, and the type-3 entry. Only the folder item gets an accelerator, and only when
	 * withShortcuts is true: Shift plus the platform shortcut key (Cmd on macOS, Ctrl elsewhere)
	 * plus N.
	 */
	public ArrayList<MenuItem> createNewMenuItems(boolean withShortcuts) {
		// create new

		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

		// Folder
		MenuItem newFolder = new MenuItem(DP.getLabel(137));
		if (withShortcuts) {
			newFolder.setAccelerator(new KeyCodeCombination(KeyCode.N, KeyCodeCombination.SHIFT_DOWN,
					KeyCodeCombination.SHORTCUT_DOWN));
		}
		newFolder.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				openNewFileDialog(TYPE_FOLDER);
			}
		});
		menuItems.add(newFolder);

		// Files
		Menu newFile = new Menu(DP.getLabel(138));
		// Text file

		MenuItem newTextFile = new MenuItem(DP.getLabel(139));
		newTextFile.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				openNewFileDialog(TYPE_TEXT_FILE);
			}
		});

		MenuItem newRtfFile = new MenuItem(DP.getLabel(140));
		newRtfFile.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				openNewFileDialog(TYPE_RTF_FILE);
			}
		});
		newFile.getItems().addAll(newTextFile, newRtfFile);
		menuItems.add(newFile);

		// Scan book
		MenuItem newScanBook = new MenuItem(DP.getLabel(141));
		newScanBook.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				openNewFileDialog(3);
			}
		});
		menuItems.add(newScanBook);

		return menuItems;

	}

	/**
	 * The dialog controller is built before the title is chosen and receives this view as well as
	 * the type. The title starts at a default label and is replaced for types 0 to 3; any other
	 * type keeps the default. The window is owned by the app stage, and any exception is only
	 * logged.
	 */
	private void openNewFileDialog(int type) {
		try {
			NewFileDialogController createNewFileItem = new NewFileDialogController(type, this);
			String title = DP.getLabel(142);
			switch (type) {
			case TYPE_FOLDER:
				title = DP.getLabel(143);
				break;
			case TYPE_TEXT_FILE:
				title = DP.getLabel(144);
				break;
			case TYPE_RTF_FILE:
				title = DP.getLabel(145);
				break;
			case 3:
				title = DP.getLabel(146);
				break;
			default:
				break;
			}
			AppWindow.loadWindowWithOwner(DP.getString(64), title, createNewFileItem, false,
					getAppWindow().getStage(), null);

		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * The sections are added in the order drives, cloud, mail, each only when its feature is on;
	 * selectDriveItem indexes leftPaneContainer's children by position and depends on this order.
	 */
	VBox leftPaneContainer = new VBox();
	CollapsibleSection localDrivesPane;
	CollapsibleSection cloudStoragePane;
	CollapsibleSection mailAccountsPane;

	/**
	 * drivesBox, cloudBox and mailBox hold the DriveItemPane rows of each section; the get…Items
	 * methods convert them to arrays.
	 */
	VBox drivesBox = new VBox();
	VBox cloudBox = new VBox();
	VBox mailBox = new VBox();

	/**
	 * One handler instance is shared by all rows of a kind. Profile rows carry an AppProfile as
	 * user data and drive rows carry a FileItem, and each handler casts to its own type, so a row
	 * must be wired to the matching handler.
	 */
	EventHandler<MouseEvent> profileClickHandler;
	EventHandler<MouseEvent> driveClickHandler;

	@SuppressWarnings({ "unchecked" })
	private void buildLeftPaneItems() {

		FeatureSet appFeatures = DP.getInstance().getWindowController();

		if (appFeatures.isFeatureEnabled(1)) {

			Image leftImageLS = FileTypeIcons.LOCAL_STORAGE_ICON;

			// Local drives
			localDrivesPane = new CollapsibleSection(leftImageLS, DP.getLabel(147), drivesBox,
					null, true);
			leftPaneContainer.getChildren().add(localDrivesPane);
			// The drives section starts expanded and the cloud section starts collapsed.
			localDrivesPane.setExpanded(true);

			// Cloud Storage
			Button addNewCloudStorage = new Button("Add");
			Tooltip.install(addNewCloudStorage, new Tooltip(DP.getLabel(148)));
			addNewCloudStorage.getStyleClass().addAll(DP.getString(290), DP.getString(55));
			addNewCloudStorage.setPrefSize(22, 22);
			addNewCloudStorage.setMaxSize(22, 22);
			addNewCloudStorage.setMinSize(22, 22);
			addNewCloudStorage.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					appWindow.openNewProfileDialog();
				}
			});
			Image leftImageCS = FileTypeIcons.CLOUD_STORAGE_ICON;
			cloudStoragePane = new CollapsibleSection(leftImageCS, DP.getLabel(149),
					cloudBox, addNewCloudStorage, true);
			leftPaneContainer.getChildren().add(cloudStoragePane);

			cloudStoragePane.setExpanded(false);

		}

		if (appFeatures.isFeatureEnabled(2)) {
			// Email Attachments

			Button addNewEmailAttachmentsStorage = new Button("Add");
			Tooltip.install(addNewEmailAttachmentsStorage,
					new Tooltip(DP.getLabel(150)));
			addNewEmailAttachmentsStorage.getStyleClass().addAll(DP.getString(290), DP.getString(55));
			addNewEmailAttachmentsStorage.setPrefSize(22, 22);
			addNewEmailAttachmentsStorage.setMaxSize(22, 22);
			addNewEmailAttachmentsStorage.setMinSize(22, 22);
			addNewEmailAttachmentsStorage.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					appWindow.openProfileEditor();
				}
			});
			Image leftImageEA = FileTypeIcons.EMAIL_ATTACHMENTS_ICON_32;
			mailAccountsPane = new CollapsibleSection(leftImageEA,
					DP.passThrough("My Mail Accounts"), mailBox, addNewEmailAttachmentsStorage,
					false);
			leftPaneContainer.getChildren().add(mailAccountsPane);

			AppConfig appConfig = DP.getInstance().getAppConfig();

			// The mail section starts expanded only when the configured app id is 5.
			if (appConfig.getAppId() == 5) {
				mailAccountsPane.setExpanded(true);
			} else {
				mailAccountsPane.setExpanded(false);
			}

		}

		profileClickHandler = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				Object source = event.getSource();
				if (source != null && source instanceof DriveItemPane) {
					DriveItemPane leftPaneDriveItem = (DriveItemPane) source;
					// addProfileItem stores the AppProfile itself as user data, so the profile's
					// root item is what gets opened.
					AppProfile appProfile = (AppProfile) leftPaneDriveItem.getUserData();
					FileItem driveFileItem = appProfile.getRootFileItem();
					openFileItem(driveFileItem);
				}
			}
		};
		driveClickHandler = new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				Object source = event.getSource();
				if (source != null && source instanceof DriveItemPane) {
					DriveItemPane leftPaneDriveItem = (DriveItemPane) source;
					FileItem driveFileItem = (FileItem) leftPaneDriveItem.getUserData();
					openFileItem(driveFileItem);
				}
			}
		};

		// Without feature 1 drivesBox stays empty. refreshProfiles still runs, because
		// addProfileItem applies the feature checks itself.
		if (appFeatures.isFeatureEnabled(1)) {

			refreshDrives();

		}

		refreshProfiles();

		root.getChildren().add(leftPaneContainer);

	}

	/**
	 * Rebuilds the drive rows from the root profile's root items in array order; clearing first
	 * prevents duplicate rows when it runs again.
	 */
	private void refreshDrives() {
		drivesBox.getChildren().clear();
		FileSystemProfile appProfile = databaseManager.getRootProfile();
		FileItem[] fileItems = appProfile.getRootFileItems();

		for (int i = 0; i < fileItems.length; i++) {
			FileItem driveFileItem = fileItems[i];
			addDriveItem(driveFileItem);
		}
	}

	/**
	 * Only ejectable drives get an eject button, which asks the root profile to eject that item;
	 * this method does not remove the row. The last constructor argument is true for every row
	 * except the first; for example, the third drive sees two existing children and passes true.
	 */
	private void addDriveItem(FileItem driveFileItem) {
		Button ejectableButton = null;

		if (driveFileItem.isEjectable()) {
			ejectableButton = new Button(DP.getLabel(151));
			ejectableButton.setPrefSize(18, 18);
			ejectableButton.setMaxSize(18, 18);
			ejectableButton.setMinSize(18, 18);
			ejectableButton.getStyleClass().addAll(DP.getString(290), DP.getString(56));
			ejectableButton.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					databaseManager.getRootProfile().ejectDrive(driveFileItem);
				}
			});
		}
		Image leftImage = FileTypeIcons.getSmallIconForKind(driveFileItem.getType());
		DriveItemPane leftPaneDriveItem = new DriveItemPane(leftImage, driveFileItem.getName(), ejectableButton,
				drivesBox.getChildren().size() > 0);
		leftPaneDriveItem.setUserData(driveFileItem);

		drivesBox.getChildren().add(leftPaneDriveItem);
		leftPaneDriveItem.setOnMouseClicked(driveClickHandler);
	}

	/**
	 * Clears both profile boxes and re-adds each additional profile; addProfileItem decides which
	 * box, if any, receives it.
	 */
	private void refreshProfiles() {
		cloudBox.getChildren().clear();
		mailBox.getChildren().clear();
		AppProfile[] appProfiles = databaseManager.getAdditionalProfiles();
		for (int i = 0; i < appProfiles.length; i++) {

			addProfileItem(appProfiles[i]);

		}
	}

	@SuppressWarnings("unused")
	public void addProfileItem(AppProfile appProfile) {

		FeatureSet appFeatures = DP.getInstance().getWindowController();

		if (appProfile.canUpload() && appFeatures.isFeatureEnabled(1)) {
			// Cloud storage
			Button rightButton = null;

			FileItem fileItem = appProfile.getRootFileItem();
			Image leftImage = FileTypeIcons.getProfileIcon(appProfile.getProfileType());
			DriveItemPane leftPaneDriveItem = new DriveItemPane(leftImage, fileItem.getName(), rightButton,
					cloudBox.getChildren().size() > 0);
			leftPaneDriveItem.setUserData(appProfile);
			cloudBox.getChildren().add(leftPaneDriveItem);
			leftPaneDriveItem.setOnMouseClicked(profileClickHandler);

		} else if (appProfile.canDownload() && appFeatures.isFeatureEnabled(2)) {

			Button rightButton = new Button(DP.passThrough("More Options"));
			rightButton.setPrefSize(16, 16);
			rightButton.setMaxSize(16, 16);
			rightButton.setMinSize(16, 16);
			rightButton.getStyleClass().addAll(DP.getString(290), DP.passThrough("ProfileMoreOptionsImageButton"));
			final EmailAttachmentsProfile emailAttachmentsProfile = (EmailAttachmentsProfile) appProfile;

			rightButton.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					// The menu is rebuilt on every click, so the detach status is read fresh each
					// time.
					ContextMenu contextMenu = new ContextMenu();
					contextMenu.setStyle("-fx-font-size: 12;");
					MenuItem revealInFinderMenuItem = new MenuItem(
							Env.isWindows() ? DP.passThrough("Reveal In Explorer")
									: DP.getLabel(107));
					revealInFinderMenuItem.setOnAction(new EventHandler<ActionEvent>() {

						@Override
						public void handle(ActionEvent event) {

							String bkDirPath = emailAttachmentsProfile.getBkDirPath();
							// Reveal does nothing when the profile has no non-blank backup folder
							// path.
							if (!AppWindow.isBlank(bkDirPath)) {
								DP.revealFile(bkDirPath);
							}

						}
					});
					MenuItem detachMenuItem = new MenuItem(DP.passThrough("Remove Profile"));
					int detachProfileStatus = emailAttachmentsProfile.getDetachStatus();
					// Status 0 offers removal behind a confirmation, and status 1 shows a disabled
					// in-progress item. Any other value leaves the item with its initial text and
					// no action.
					switch (detachProfileStatus) {
					case 0:
						detachMenuItem.setText(DP.passThrough("Remove Profile"));
						detachMenuItem.setOnAction(new EventHandler<ActionEvent>() {

							@Override
							public void handle(ActionEvent event) {
								Alert alert = AppWindow.createAlert(Alert.AlertType.CONFIRMATION,
										DP.passThrough("Remove Mail Account Profile"),
										DP.passThrough("Remove Mail Account Profile?"),
										DP.passThrough(
												"Are you sure, you would like to remove this mail account profile?\n\nNote: You downloaded mail attachments will not be deleted. You may still access the attachments from the folder specified, while the profile was initially set up."),
										getAppWindow().getStage());
								// showAndWait blocks until the alert closes; only an OK result
								// starts the detach, and any other way of closing leaves the
								// profile untouched.
								alert.showAndWait();
								ButtonType result = (ButtonType) alert.getResult();
								if (result == ButtonType.OK) {
									emailAttachmentsProfile.startDetach();
								}
							}
						});
						break;
					case 1:
						detachMenuItem.setText(DP.passThrough("Removing Profile"));
						detachMenuItem.setDisable(true);
						break;
					default:
						break;
					}
					MenuItem reLoginMenuItem = new MenuItem(DP.passThrough("Reauthorize"));
					reLoginMenuItem.setOnAction(new EventHandler<ActionEvent>() {

						@Override
						public void handle(ActionEvent event) {

							emailAttachmentsProfile.showProfileSettings(getAppWindow().getStage());

						}
					});
					contextMenu.getItems().addAll(revealInFinderMenuItem, detachMenuItem, reLoginMenuItem);
					rightButton.setContextMenu(contextMenu);
					contextMenu.show(rightButton, Side.BOTTOM, 0, 0);

				}
			});

			FileItem fileItem = appProfile.getRootFileItem();
			Image leftImage = FileTypeIcons.getProfileIcon(appProfile.getProfileType());
			DriveItemPane leftPaneDriveItem = new DriveItemPane(leftImage, fileItem.getName(), rightButton,
					mailBox.getChildren().size() > 0);
			leftPaneDriveItem.setUserData(appProfile);
			mailBox.getChildren().add(leftPaneDriveItem);
			leftPaneDriveItem.setOnMouseClicked(profileClickHandler);

			// Progress is shown only below 1.0, errors only for a positive status, and status text
			// only when not null, so a finished, healthy profile shows a plain row.
			if (appProfile.getProgressValue() < 1.0) {
				leftPaneDriveItem.setProgress(appProfile.getProgressValue());
			}

			if (appProfile.getErrorStatus() > 0) {
				leftPaneDriveItem.showError(appProfile, appProfile.getErrorStatus());
			}

			if (appProfile.getStatusText() != null) {
				leftPaneDriveItem.setStatus(appProfile.getStatusText());
			}

		}

	}

	/**
	 * Finds the row by identity and removes it from the box that matches the profile's capability.
	 * If the visible detail pane is showing this profile's provider, the pane is switched to an
	 * EmptyItemView through openResults.
	 */
	public void removeProfileItem(AppProfile appProfile) {

		DriveItemPane leftPaneDriveItem = getItemForProfile(appProfile);
		if (leftPaneDriveItem != null) {
			if (appProfile.canUpload()) {
				cloudBox.getChildren().remove(leftPaneDriveItem);
			} else if (appProfile.canDownload()) {
				mailBox.getChildren().remove(leftPaneDriveItem);
			}
		}

		if (detailPane != null && detailPane.isVisible()) {
			BaseItemView collectionResultsProvider = detailController.getCollectionProvider();
			if (collectionResultsProvider != null) {
				if (collectionResultsProvider.getProfile() == appProfile) {
					openResults(new EmptyItemView());
				}
			}
		}

	}

	/**
	 * updateProgress, updateStatus, showProfileError and refreshProfileItem do nothing when the
	 * profile has no row in the cloud or mail box.
	 */
	public void updateProgress(AppProfile appProfile, double d) {
		DriveItemPane leftPaneDriveItem = getItemForProfile(appProfile);
		if (leftPaneDriveItem != null) {
			leftPaneDriveItem.setProgress(d);
		}
	}

	public void updateStatus(AppProfile appProfile, String statusText) {
		DriveItemPane leftPaneDriveItem = getItemForProfile(appProfile);
		if (leftPaneDriveItem != null) {
			leftPaneDriveItem.setStatus(statusText);
		}
	}

	public void showProfileError(AppProfile appProfile, int errorCode) {
		DriveItemPane leftPaneDriveItem = getItemForProfile(appProfile);
		if (leftPaneDriveItem != null) {
			boolean ret = leftPaneDriveItem.showError(appProfile, errorCode);
			// The owning section is expanded only when showError returns true, so the error row
			// becomes visible.
			if (ret) {
				// Show errors
				CollapsibleSection leftPaneTitledPane = getPaneForProfile(appProfile);
				if (leftPaneTitledPane != null) {
					leftPaneTitledPane.setExpanded(true);
				}
			}
		}
	}

	public void refreshProfileItem(AppProfile appProfile) {
		DriveItemPane leftPaneDriveItem = getItemForProfile(appProfile);
		if (leftPaneDriveItem != null) {
			// clear errors
			leftPaneDriveItem.clearError();
		}
	}

	public void expandProfilePane(AppProfile appProfile) {
		CollapsibleSection leftPaneTitledPane = getPaneForProfile(appProfile);
		if (leftPaneTitledPane != null) {
			leftPaneTitledPane.setExpanded(true);
		}
	}

	/**
	 * Checks capabilities in order: upload, then download, then name editing. It returns the
	 * section field for the first match, which is null when that section was never built because
	 * its feature is off, so callers null-check.
	 */
	CollapsibleSection getPaneForProfile(AppProfile appProfile) {

		if (appProfile.canUpload()) {
			return cloudStoragePane;
		} else if (appProfile.canDownload()) {
			return mailAccountsPane;
		} else if (appProfile.canEditNames()) {
			return localDrivesPane;
		}

		return null;

	}

	/**
	 * Matches on the identity of the user data. Only the cloud and mail boxes are searched, so
	 * profiles that neither upload nor download always return null.
	 */
	DriveItemPane getItemForProfile(AppProfile appProfile) {

		if (appProfile.canUpload()) {

			for (DriveItemPane leftPaneDriveItem : getCloudItems()) {
				if (leftPaneDriveItem.getUserData() == appProfile) {
					return leftPaneDriveItem;
				}
			}
			return null;

		} else if (appProfile.canDownload()) {

			for (DriveItemPane leftPaneDriveItem : getMailItems()) {
				if (leftPaneDriveItem.getUserData() == appProfile) {
					return leftPaneDriveItem;
				}
			}
			return null;

		}

		return null;

	}

	Font headerFont = null;
	Font labelFont = null;

	/**
	 * The detail pane is checked first; returns null when neither pane is visible, as after
	 * opening a BlankItemView.
	 */
	public NavigationBarController getActiveController() {

		if (detailPane.isVisible()) {
			return detailController;
		} else if (listPane.isVisible()) {
			return listController;
		}

		return null;

	}

	/**
	 * Calls applyStatus directly on the FX application thread and otherwise queues it with
	 * Platform.runLater, so applyStatus always runs on the FX thread; postRequired below does the
	 * same for applyRequired.
	 */
	public void postStatus(final int profileId, final String status, final int level) {

		if (Platform.isFxApplicationThread()) {
			applyStatus(profileId, status, level);
		} else {
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					applyStatus(profileId, status, level);
				}
			});
		}

	}

	private void applyStatus(int profileId, String status, int level) {
	}

	public void postRequired(final int profileId, final boolean required) {

		if (Platform.isFxApplicationThread()) {
			applyRequired(profileId, required);
		} else {
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					applyRequired(profileId, required);
				}
			});
		}

	}

	private void applyRequired(int profileId, boolean required) {
	}

	public void init() {
	}

	public FileItemsBase getResultsService() {
		return detailController.getView();
	}

	/**
	 * The steps run in order. Items the profile reports as shareable return at once. In
	 * createMenus mode 1 the item opens in a new window. Without a detail controller nothing
	 * happens. Files and file packages load in the list pane, and the detail provider is released.
	 * Everything else switches to the detail pane, whose content depends on availability and
	 * profile type.
	 */
	public void openFileItem(FileItem fileItem) {

		AppProfile appProfile = databaseManager.getProfileForFile(fileItem);
		if (appProfile != null && appProfile.canShare(fileItem)) {
			return;
		}

		if (appWindow.createMenus() == 1) {
			AppWindowManager.getInstance().openAppWindow(AppWindowManager.AppWindowInitials.forFileItem(fileItem));
			return;
		}
		if (!hasDetailController()) {
			return;
		}

		appWindow.selectTab(rightTab);

		if (fileItem.isFile() || fileItem.isFilePackage()) {
			listPane.setVisible(true);
			detailPane.setVisible(false);
			detailController.releaseProvider();

			listController.loadItem(fileItem);
		} else {
			listPane.setVisible(false);
			detailPane.setVisible(true);

			// Unavailable items fill the pane only when they are TagItems, which show a tag
			// search. Other unavailable items, and available items with no profile, make the
			// detail pane visible without giving it a new provider.
			if (!fileItem.isAvailable()) {
				if (fileItem instanceof TagItem) {
					// Show items of this tag
					detailController.showProvider(new TagSearchFolder(((TagItem) fileItem).getTag()), null);
				}
			} else if (appProfile != null) {
				if (appProfile.canDownload()) {
					if (appProfile instanceof EmailAttachmentsProfile) {
						BaseItemView collectionResultsProvider = ((EmailAttachmentsProfile) appProfile)
								.populateAttachmentItem(fileItem, appWindow);
						if (collectionResultsProvider != null) {
							detailController.showProvider(collectionResultsProvider, null);
						}
					}

				} else {
					// fileItem is replaced by its parent from the profile, and that parent's
					// folder collection is shown; a null parent leaves the pane as it was.
					fileItem = appProfile.getParentOf(fileItem);
					if (fileItem != null) {
						detailController.showProvider(new FolderCollection(fileItem), null);
					}

				}
			}
		}

	}

	/**
	 * Follows the same window-mode and controller checks as openFileItem. A BlankItemView hides
	 * both panes and opens the profile editor through runLater, so the editor opens after the
	 * current event has been handled. Any other provider is shown in the detail pane.
	 */
	public void openResults(BaseItemView collectionResultsProvider) {

		if (appWindow.createMenus() == 1) {
			AppWindowManager.getInstance().openAppWindow(AppWindowManager.AppWindowInitials.forResults(collectionResultsProvider));
			return;
		}
		if (!hasDetailController()) {
			return;
		}
		appWindow.selectTab(rightTab);
		if (collectionResultsProvider instanceof BlankItemView) {
			listPane.setVisible(false);
			detailPane.setVisible(false);
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					appWindow.openProfileEditor();
				}
			});
		} else {

			listPane.setVisible(false);
			detailPane.setVisible(true);
			detailController.showProvider(collectionResultsProvider, null);
		}

	}

	/**
	 * Deselects the drive and mail rows and finds the index of the section that holds the chosen
	 * row. With both features on, drives get index 0, the counter then skips 1 (the cloud section)
	 * and mail gets 2. With only feature 2, mail gets 0. Cloud rows are neither cleared nor
	 * matched, so choosing one leaves the index at -1 and no section expands. Passing null only
	 * deselects.
	 */
	public void selectDriveItem(DriveItemPane selectLeftPaneDriveItem) {

		int profileTypeIndex = -1;
		int leftPaneTitledPaneSelectIndex = profileTypeIndex;

		DriveItemPane[] driveItems = null;

		FeatureSet appFeatures = DP.getInstance().getWindowController();

		if (appFeatures.isFeatureEnabled(1)) {
			driveItems = getDriveItems();
			profileTypeIndex++;
			for (DriveItemPane leftPaneDriveItem : driveItems) {
				leftPaneDriveItem.setSelected(false);
				if (selectLeftPaneDriveItem == leftPaneDriveItem) {
					leftPaneTitledPaneSelectIndex = profileTypeIndex;
				}
			}
			profileTypeIndex++;
		}

		if (appFeatures.isFeatureEnabled(2)) {
			driveItems = getMailItems();
			profileTypeIndex++;
			for (DriveItemPane leftPaneDriveItem : driveItems) {
				leftPaneDriveItem.setSelected(false);
				if (selectLeftPaneDriveItem == leftPaneDriveItem) {
					leftPaneTitledPaneSelectIndex = profileTypeIndex;
				}
			}
		}

		if (selectLeftPaneDriveItem != null) {

			selectLeftPaneDriveItem.setSelected(true);
			if (leftPaneTitledPaneSelectIndex >= 0) {
				CollapsibleSection leftPaneTitledPane = (CollapsibleSection) leftPaneContainer.getChildren()
						.get(leftPaneTitledPaneSelectIndex);
				leftPaneTitledPane.setExpanded(true);
			}

		}

	}

	/**
	 * Every child must be a DriveItemPane, or toArray throws ArrayStoreException; the same holds
	 * for getCloudItems and getMailItems.
	 */
	public DriveItemPane[] getDriveItems() {
		return drivesBox.getChildren().toArray(new DriveItemPane[0]);
	}

	public DriveItemPane[] getCloudItems() {
		return cloudBox.getChildren().toArray(new DriveItemPane[0]);
	}

	public DriveItemPane[] getMailItems() {
		return mailBox.getChildren().toArray(new DriveItemPane[0]);
	}

	/**
	 * Only removes the profile from the session; rows are removed separately through
	 * removeProfileItem.
	 */
	public void removeProfile(int profileId) {

		databaseManager.removeProfileById(profileId);

	}

	/**
	 * Builds a folder item under the parent's profile. It copies the parent's profile id, marks
	 * the item as not a file, sets the folder content type and the tag id string, and stamps
	 * created and modified with the current time, then passes it to appProfile.getParentFileItem.
	 * For upload profiles this runs on a worker thread, and any failure there,
	 * FolderExistsException included, is logged rather than thrown to the caller.
	 */
	public void createFileItem(final int type, final String name, final FileItem parentFileItem, final Tag[] tags,
			final String[] keywords, final AttributeValue[] attributeValues) throws FolderExistsException {

		AppProfile appProfile = databaseManager.getProfile(parentFileItem.getProfileId());
		FileItem fileItem = appProfile.createFileItem();

		fileItem.setProfileId(parentFileItem.getProfileId());
		fileItem.setFile(false);
		fileItem.setType(type);
		fileItem.setContentType(ContentTypeRegistry.getInstance().getFolderType());
		fileItem.setName(name);
		String tagsStr = TagUtils.tagIdsString(tags);
		fileItem.setTags(tagsStr);
		fileItem.setCreatedAt(new DateValue(new Date()));
		fileItem.setModifiedAt(new DateValue(new Date()));

		if (appProfile.canUpload()) {
			// The progress stage is created before the thread starts and closed after the try
			// block, so it closes whether the call succeeds or throws.
			final Stage progressStage = AppWindow.createProgressStage(appWindow.getStage(), "");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						appProfile.getParentFileItem(fileItem);
					} catch (Throwable e) {
						AppLogger.logException(e);
					}
					AppWindow.closeProgressStage(progressStage);
				}
			}).start();
		} else {
			appProfile.getParentFileItem(fileItem);
		}

	}

	/**
	 * Passes the new values to the profile's updateFileItem with no extra parameters. Upload
	 * profiles run it on a worker thread and log every failure, showing an alert for
	 * ItemModifyException. The direct path catches only ItemModifyException, so other runtime
	 * exceptions reach the caller.
	 */
	public void updateFileItem(final FileItem editFileItem, final int newType, final String newName,
			final FileItem newParentFileItem, final Tag[] tags, final String[] keywords,
			final AttributeValue[] attributeValues) {
		AppProfile appProfile = databaseManager.getProfile(editFileItem.getProfileId());

		if (appProfile.canUpload()) {
			final Stage progressStage = AppWindow.createProgressStage(appWindow.getStage(), "");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						appProfile.updateFileItem(editFileItem, null, newType, newName, newParentFileItem, tags,
								keywords, attributeValues);
					} catch (ItemModifyException e2) {

						AppWindow.showAlert(Alert.AlertType.ERROR, "Update Error", "Error !!!", e2.getMessage(), null);
						AppLogger.logException(e2);

					} catch (Throwable e2) {
						AppLogger.logException(e2);
					}
					AppWindow.closeProgressStage(progressStage);
				}
			}).start();
		} else {
			try {
				appProfile.updateFileItem(editFileItem, null, newType, newName, newParentFileItem, tags, keywords,
						attributeValues);
			} catch (ItemModifyException e1) {

				AppWindow.showAlert(Alert.AlertType.ERROR, "Update Error", "Error !!!", e1.getMessage(), null);
				AppLogger.logException(e1);

			}
		}
	}

	/**
	 * Builds a file item and sets its type in one of two ways. Scan pages, when present, take
	 * precedence and give type 1002 with the item content type. Otherwise an import file's content
	 * type is looked up from its type tree, and the file type and byte length come from it. With
	 * neither, the type fields stay as createFileItem made them.
	 */
	public void importFileItem(String name, FileItem parentFileItem, File[] scanPages, File importFile, Tag[] tags,
			String[] keywords, AttributeValue[] attributeValues) throws FolderExistsException {

		AppProfile appProfile = databaseManager.getProfile(parentFileItem.getProfileId());

		FileItem fileItem = appProfile.createFileItem();

		fileItem.setProfileId(parentFileItem.getProfileId());
		fileItem.setName(name);
		fileItem.setFile(true);
		if (scanPages != null) {
			fileItem.setType(1002);
			fileItem.setContentType(ContentTypeRegistry.getInstance().getItemType());
		} else if (importFile != null) {
			String contentTypeTree = DP.getInstance().valueOfkMDItemContentTypeTree(importFile.getAbsolutePath());
			ContentTypeInfo contentType = ContentTypeRegistry.getInstance().getByTypeTree(contentTypeTree);
			fileItem.setContentType(contentType);
			fileItem.setType(contentType.getFileType());
			fileItem.setSize(importFile.length());
		}
		String tagsStr = TagUtils.tagIdsString(tags);
		fileItem.setTags(tagsStr);
		fileItem.setCreatedAt(new DateValue(new Date()));
		fileItem.setModifiedAt(new DateValue(new Date()));

		// The returned stored item gets the import file's absolute path as its location, but only
		// for a plain import without scan pages.
		FileItem storedFileItem = appProfile.getParentFileItem(fileItem);

		if (storedFileItem != null) {
			if (scanPages == null && importFile != null) {
				storedFileItem.setLocation(importFile.getAbsolutePath());
			}
		}

	}

	/**
	 * Does nothing when scan pages are given and editType is 1 or 2; editType 1 without scan pages
	 * still proceeds. The item's current type is always kept.
	 */
	public void saveFileItem(int editType, FileItem editFileItem, String newName, FileItem newParentFileItem,
			File[] scanPages, File importFile, Tag[] tags, String[] keywords, AttributeValue[] attributeValues) {

		final AppProfile appProfile = databaseManager.getProfile(editFileItem.getProfileId());

		// Edit types 1 and 2 with scan pages are not handled here
		if (scanPages == null || (editType != 1 && editType != 2)) {
			// With an existing import file, the location is updated and PAGES_CHANGED is passed,
			// and the update runs on the calling thread even for upload profiles.
			if (importFile != null && importFile.exists()) {
				editFileItem.setLocation(importFile.getAbsolutePath());

				Map<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("PAGES_CHANGED", true);

				try {
					appProfile.updateFileItem(editFileItem, paramsMap, editFileItem.getType(), newName, newParentFileItem,
							tags, keywords, attributeValues);
				} catch (ItemModifyException e1) {

					AppWindow.showAlert(Alert.AlertType.ERROR, "Update Error", "Error !!!", e1.getMessage(), null);
					AppLogger.logException(e1);

				}

			} else if (appProfile.canUpload()) {
				final Stage progressStage = AppWindow.createProgressStage(appWindow.getStage(), "");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							appProfile.updateFileItem(editFileItem, null, editFileItem.getType(), newName,
									newParentFileItem, tags, keywords, attributeValues);
						} catch (ItemModifyException e2) {

							AppWindow.showAlert(Alert.AlertType.ERROR, "Update Error", "Error !!!", e2.getMessage(), null);
							AppLogger.logException(e2);

						} catch (Throwable e2) {
							AppLogger.logException(e2);
						}
						AppWindow.closeProgressStage(progressStage);
					}
				}).start();
			} else {
				try {
					appProfile.updateFileItem(editFileItem, null, editFileItem.getType(), newName, newParentFileItem,
							tags, keywords, attributeValues);
				} catch (ItemModifyException e1) {

					AppWindow.showAlert(Alert.AlertType.ERROR, "Update Error", "Error !!!", e1.getMessage(), null);
					AppLogger.logException(e1);

				}

			}
		}

	}

	/**
	 * Always runs on a worker thread behind a progress stage. A failure on one item is logged, and
	 * for ItemModifyException shown in an alert, and the loop goes on to the next item. The
	 * callback runs on the worker thread after the stage is closed; untagFileItems does the same
	 * with removeTag.
	 */
	public void tagFileItems(final FileItem[] fileItems, final Tag tag, final Callback<Void, Void> callback) {

		final TagManager fileCollectionService = TagManager.getInstance();

		final Stage progressStage = AppWindow.createProgressStage(appWindow.getStage(), "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (FileItem fileItem : fileItems) {
					try {
						fileCollectionService.addTag(fileItem, tag);
					} catch (ItemModifyException e1) {

						AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(92),
								DP.getLabel(41), e1.getMessage(), null);
						AppLogger.logException(e1);

					} catch (Throwable e1) {
						AppLogger.logException(e1);
					}
				}
				AppWindow.closeProgressStage(progressStage);
				if (callback != null) {
					callback.call(null);
				}
			}
		}).start();
	}

	public void untagFileItems(final FileItem[] fileItems, final Tag tag, final Callback<Void, Void> callback) {

		final TagManager fileCollectionService = TagManager.getInstance();

		final Stage progressStage = AppWindow.createProgressStage(appWindow.getStage(), "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (FileItem fileItem : fileItems) {
					try {
						fileCollectionService.removeTag(fileItem, tag);
					} catch (ItemModifyException e1) {

						AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(94),
								DP.getLabel(41), e1.getMessage(), null);
						AppLogger.logException(e1);

					} catch (Throwable e1) {
						AppLogger.logException(e1);
					}
				}
				AppWindow.closeProgressStage(progressStage);
				if (callback != null) {
					callback.call(null);
				}
			}
		}).start();

	}

	/**
	 * Groups items by profile in first-seen order, skipping items whose profile lookup is null.
	 * For example, a(p1), b(p2), c(p1) gives p1:[a, c] and then p2:[b], so dialogs and deletes
	 * follow that order. The callback can run once for each group that succeeds.
	 */
	public void deleteFileItems(final Mapper<Void, String> afterActionCallback, FileItem... fileItems) {
		Map<AppProfile, ArrayList<FileItem>> fileItemsMap = new LinkedHashMap<AppProfile, ArrayList<FileItem>>();
		for (FileItem fileItem : fileItems) {
			AppProfile appProfile = databaseManager.getProfile(fileItem.getProfileId());
			if (appProfile != null) {
				if (fileItemsMap.get(appProfile) == null) {
					fileItemsMap.put(appProfile, new ArrayList<FileItem>());
				}
				ArrayList<FileItem> items = fileItemsMap.get(appProfile);
				items.add(fileItem);
			}
		}

		Set<Map.Entry<AppProfile, ArrayList<FileItem>>> fileItemsMapEntrySet = fileItemsMap.entrySet();
		for (Map.Entry<AppProfile, ArrayList<FileItem>> entry : fileItemsMapEntrySet) {
			final AppProfile appProfile = entry.getKey();
			final ArrayList<FileItem> items = entry.getValue();

			// Name-editable profiles on macOS and all upload profiles get a confirmation; the
			// header names the item when there is one and gives the count otherwise. Name-editable
			// profiles on Windows go to shareFileItems on a worker thread, and any other profile
			// is skipped.
			if ((appProfile.canEditNames() && Env.isMac()) || appProfile.canUpload()) {

				String headerText = null;

				if (items.size() == 1) {
					headerText = String.format(DP.getLabel(20), items.get(0).getName());
				} else {
					headerText = String.format(DP.getLabel(21), items.size());
				}

				Alert alert = AppWindow.createAlert(Alert.AlertType.CONFIRMATION,
						DP.getLabel(22), DP.getLabel(23),
						headerText, getAppWindow().getStage());

				String deleteText = DP.getLabel(217);
				ButtonType buttonTypeTrash = new ButtonType(deleteText, ButtonBar.ButtonData.OK_DONE);
				ButtonType buttonTypeCancel = new ButtonType(DP.getLabel(27), ButtonBar.ButtonData.CANCEL_CLOSE);

				alert.getButtonTypes().setAll(buttonTypeTrash, buttonTypeCancel);

				Optional<ButtonType> result = alert.showAndWait();
				// Only the trash button deletes; on success the callback runs on the calling
				// thread.
				if (result.get() == buttonTypeTrash) {

					try {

						boolean isDone = appProfile.deleteFileItems(items.toArray(new FileItem[0]));

						if (isDone) {
							// Remove items from browser
							afterActionCallback.apply(null);
						}

					} catch (ItemModifyException e1) {

						AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(22),
								DP.getLabel(41), e1.getMessage(), null);
						AppLogger.logException(e1);

					} catch (Throwable e1) {
						AppLogger.logException(e1);
					}

				}
			} else if ((appProfile.canEditNames() && Env.isWindows())) {
				try {

					// The native window handle is read before the worker starts and captured by
					// it.
					long windowHandle = WindowHandles.getWindowHandle(appWindow.getStage());
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								boolean isDone = appProfile.shareFileItems(windowHandle, true,
										items.toArray(new FileItem[0]));
								if (isDone) {
									// The worker posts the callback through runLater so it runs on
									// the FX thread.
									Platform.runLater(new Runnable() {

										@Override
										public void run() {
											afterActionCallback.apply(null);
										}
									});
								}
							} catch (Throwable e) {
								AppLogger.logException(e);
							}
						}
					}).start();

				} catch (Throwable e1) {
					AppLogger.logException(e1);
				}
			}

		}

	}

	public void pasteFileItem(Clipboard2.ClipboardContent2 clipboardContent, FileItem copyToFileItem) {
		CopyManager.getInstance().pasteClipboard(clipboardContent, copyToFileItem);
	}

	/**
	 * Both stacks keep the newest entry at index 0. For example, pushing A, B and C leaves current
	 * C with back [B, A]. goBack gives current B, back [A] and forward [C]. Pushing D then gives
	 * current D, back [B, A] and clears forward.
	 */
	ArrayList<HistoryItem> backStack = new ArrayList<HistoryItem>();
	HistoryItem currentHistoryItem = null;
	ArrayList<HistoryItem> forwardStack = new ArrayList<HistoryItem>();

	private boolean excludeHistory;

	public boolean isExcludeHistory() {
		return excludeHistory;
	}

	public void setExcludeHistory(boolean backForwordEntryExclude) {
		this.excludeHistory = backForwordEntryExclude;
	}

	/**
	 * Returns null without changing any state for a null provider or while excludeHistory is set;
	 * otherwise it moves the current entry to the back stack and clears the forward stack.
	 */
	public HistoryItem pushHistory(int subViewType, BaseItemView collectionResultsProvider) {

		if (collectionResultsProvider == null) {
			return null;
		}

		if (excludeHistory) {
			return null;
		}

		HistoryItem backForwardItem = new HistoryItem(subViewType, collectionResultsProvider);

		if (currentHistoryItem != null) {
			backStack.add(0, currentHistoryItem);

		}

		this.currentHistoryItem = backForwardItem;

		forwardStack.clear();

		return backForwardItem;

	}

	public boolean canGoBack() {
		if (backStack.isEmpty() || currentHistoryItem == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean canGoForward() {
		if (forwardStack.isEmpty() || currentHistoryItem == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Moves current to the front of the forward stack, takes the newest back entry as current and
	 * replays it; goForward mirrors this.
	 */
	public HistoryItem goBack() {

		if (backStack.isEmpty() || currentHistoryItem == null) {
			return null;
		}

		HistoryItem backItem = backStack.remove(0);

		forwardStack.add(0, currentHistoryItem);

		currentHistoryItem = backItem;

		if (currentHistoryItem != null) {
			HistoryItem ret = restoreHistoryItem(currentHistoryItem);
			return ret;
		}

		return null;
	}

	public HistoryItem goForward() {

		if (forwardStack.isEmpty() || currentHistoryItem == null) {
			return null;
		}

		HistoryItem backItem = forwardStack.remove(0);
		backStack.add(0, currentHistoryItem);
		currentHistoryItem = backItem;

		if (currentHistoryItem != null) {
			HistoryItem ret = restoreHistoryItem(currentHistoryItem);
			return ret;
		}

		return null;
	}

	/**
	 * excludeHistory is set while openResults runs, so any pushHistory call made during the replay
	 * records nothing and leaves forwardStack intact. It always returns null.
	 */
	public HistoryItem restoreHistoryItem(HistoryItem backForwardItem) {

		excludeHistory = true;
		openResults(backForwardItem.getProvider());
		excludeHistory = false;
		return null;
	}

	/**
	 * Appends a drive row at the end, so a new volume is listed last until refreshDrives rebuilds
	 * the box.
	 */
	public void addVolume(FileItem volumeFileItem) {
		addDriveItem(volumeFileItem);
	}

	/**
	 * Removes only the first row whose user data is this exact item, while holding the children
	 * list's monitor.
	 */
	public void removeVolume(FileItem volumeFileItem) {

		for (DriveItemPane leftPaneDriveItem : getDriveItems()) {
			FileItem driveFileItem = (FileItem) leftPaneDriveItem.getUserData();
			if (driveFileItem == volumeFileItem) {
				ObservableList<Node> drives = drivesBox.getChildren();
				synchronized (drives) {
					drives.remove(leftPaneDriveItem);
				}
				break;
			}
		}

	}

	/**
	 * An empty array does nothing, and only the first item's availability is checked. One item
	 * uses its name as the title and several use the count followed by a label, for example 3 plus
	 * the label.
	 */
	public void previewFileItems(FileItem[] fileItems) {

		String name = null;

		if (fileItems.length > 0) {
			if (fileItems[0].isAvailable()) {
				if (fileItems.length == 1) {
					name = fileItems[0].getName();
				} else {
					name = fileItems.length + DP.getLabel(86);
				}
				PreviewerController previewerController = PreviewerController.create(appWindow, name, fileItems, 0, 0);
				PreviewerController.show(previewerController);
			}
		}

	}

	/**
	 * Shows the progress indicator of whichever pane is visible, checking detail first; goNextPage
	 * hides it the same way.
	 */
	public void goPreviousPage() {

		if (detailPane.isVisible()) {
			detailController.showProgress();
		} else if (listPane.isVisible()) {
			listController.showProgress();
		}

	}

	public void goNextPage() {

		if (detailPane.isVisible()) {
			detailController.hideProgress();
		} else if (listPane.isVisible()) {
			listController.hideProgress();
		}
	}

	/**
	 * populateEditMenu and initStage delegate to detailController, so they need initialize to have
	 * created it.
	 */
	public void populateEditMenu(Menu editMenu) {
		detailController.addEditMenuItems(editMenu);

	}

	public void initStage(Stage stage) {
		detailController.installShortcuts(stage);
	}

	@Override
	public void dispose() {

		drivesBox.getChildren().clear();
		cloudBox.getChildren().clear();
		leftPaneContainer.getChildren().clear();
		root.getChildren().clear();
		if (hasDetailController()) {
			listController.onDispose();
			detailController.dispose();
			sideController.reset();
			if (topBar != null) {
				topBar.dispose();
			}
		}

		super.dispose();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
