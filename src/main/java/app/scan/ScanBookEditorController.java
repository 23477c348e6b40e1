/*
 * Runs a window for editing one scanned book: a thumbnail list of its pages, a large view of the
 * selected page, comma-separated keyword tags per page, and adding pages by scanning or by
 * importing image files. Three background worker threads each drain their own FIFO queue: one
 * imports files, one loads thumbnails, one loads the shown page. Each worker sleeps up to 100
 * seconds when idle, and queueing a task interrupts it so it wakes at once. All page changes pass
 * through requestPageUpdate to updatePage on the FX thread, which keeps the book's page order and
 * the list view items in step and then saves the book. shutdown sets closed, removes the
 * listeners, clears the queues and wakes the workers so their loops end.
 */
package app.scan;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.app.MyFontRegistry;
import com.pelrivo.dp.AppWindow;

import app.files.AppWindowManager;
import com.pelrivo.app.BaseController;
import app.files.LibraryManager;
import app.files.NewFileDialogController;
import app.image.PdfWriter;
import app.image.source.ImageSource;
import app.print.FilesPrintJob;
import app.ui.TaggedImage;
import app.toolkit.AppLogger;
import app.toolkit.FileUtils2;
import app.toolkit.ImageUtils;

import eu.gnome.morena.Device;
import eu.gnome.morena.DeviceListChangeListener;
import eu.gnome.morena.Scanner;
import eu.gnome.morena.TransferListener;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import javax.imageio.ImageIO;

import org.controlsfx.control.SegmentedButton;
import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * Edits a single ScanBook. Page image files live in a pages folder under the book path and
 * thumbnails in a thumbnails folder, and each page's keywords file sits next to its page file.
 */
public class ScanBookEditorController extends BaseController {

	/**
	 * The book being edited. getPath() is the root of every file path built here, and its page
	 * order is kept equal to the order of pagesThumbnailsListView items.
	 */
	private ScanBook scanBook;

	@FXML 
	private MenuBar menuBar;
	@FXML
	private Menu fileMenu;
	@FXML 
	private Menu editMenu;
	@FXML 
	private Menu windowMenu;
	@FXML
	private Menu helpMenu;
	@FXML
	private BorderPane progressPane;
	@FXML
	private Label progressLabel;
	@FXML
	private StackPane showingPagePane;
	@FXML
	private ScrollPane showingPageScrollPane;
	@FXML
	private StackPane showingPageImageViewPane;
	@FXML
	private ImageView showingPageImageView;
	@FXML
	private BorderPane showingPageProgressPane;
	@FXML
	private Pane keywordsPane;
	@FXML
	private Button keywordsPaneCloseButton;
	@FXML
	private TextField addKeywordsTextField;
	@FXML
	private Label noKeywordsLabel;
	@FXML
	private FlowPane keywordsFlowPane; // Keywords list holder
	@FXML
	private Button previousPageButton;
	@FXML
	private Button nextPageButton;
	@FXML
	private ToolBar toolBar;
	@FXML
	private ToolBar toolBarRight;
	@FXML
	private ListView<PageListItem> pagesThumbnailsListView;

	class PageListCell extends ListCell<PageListItem> { // Page thumbnail with an edit menu link
		private StackPane cellPane = new StackPane();;
		private ImageView imageView = new ImageView();

		/**
		 * Each cell is built once and then reused for different items by the ListView. The edit
		 * link's menu is built again on every click, so which move entries appear depends on the
		 * cell's index at click time.
		 */
		public PageListCell() {
			setAlignment(Pos.CENTER);
			imageView.setPreserveRatio(true);
			imageView.setSmooth(true);
			cellPane.getChildren().add(imageView);
			Hyperlink editHyperlink = new Hyperlink(DP.getLabel(132));
			cellPane.getChildren().add(editHyperlink);
			cellPane.setPrefWidth(150);
			cellPane.setPrefHeight(200);
			StackPane.setAlignment(editHyperlink, Pos.BOTTOM_RIGHT);
			// The negative bottom margin lets the link sit 26 pixels below the pane's bottom edge,
			// so it does not cover the thumbnail image.
			StackPane.setMargin(editHyperlink, new Insets(0, 2, -26, 0));
			editHyperlink.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Move up is offered only when index > 0, and move down only when the item is
					// not last. For example, with 3 pages the cell at index 2 gets no move-down
					// entry because 2 < 3 - 1 is false.
					ContextMenu contextMenu = new ContextMenu();
					contextMenu.setStyle("-fx-font-size: 10;");
					MenuItem menuItemMovePageUp = new MenuItem(DP.getLabel(309));
					MenuItem menuItemMovePageDown = new MenuItem(DP.getLabel(310));
					MenuItem menuItemDeletePage = new MenuItem(DP.getLabel(338));
					MenuItem menuItemAddKeywords = new MenuItem(DP.getLabel(311));
					MenuItem menuItemExportPage = new MenuItem(DP.getLabel(244));
					int index = getIndex();
					if (index > 0) {
						contextMenu.getItems().add(menuItemMovePageUp);
					}
					if (index < getListView().getItems().size() - 1) {
						contextMenu.getItems().add(menuItemMovePageDown);
					}
					contextMenu.getItems().add(menuItemDeletePage);
					contextMenu.getItems().add(new SeparatorMenuItem());
					contextMenu.getItems().add(menuItemAddKeywords);
					contextMenu.getItems().add(new SeparatorMenuItem());
					contextMenu.getItems().add(menuItemExportPage);
					menuItemMovePageUp.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							PageListItem item = getItem();
							// The cell's item is passed both as the page and as the list item.
							// updatePage moves it only if the page's index in the book equals the
							// item's index in the list.
							requestPageUpdate(USER_REQUEST_UPDATE_MOVE_PAGE_UP, item.page, item);
						}
					});
					menuItemMovePageDown.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							PageListItem item = getItem();
							requestPageUpdate(USER_REQUEST_UPDATE_MOVE_PAGE_DOWN, item.page, item);	
						}
					});
					menuItemDeletePage.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							PageListItem item = getItem();
							confirmDeletePage(item);
						}
					});
					menuItemAddKeywords.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							// Selecting the cell's item fires the selection listener, so showPage
							// runs for it. refreshKeywords reads the current selection, not this
							// cell, which is why the selection must change before the pane is
							// refreshed.
							PageListItem thumbnailListViewItem = pagesThumbnailsListView.getSelectionModel().getSelectedItem();
							if (getItem() != thumbnailListViewItem) {
								pagesThumbnailsListView.getSelectionModel().select(getItem());
							}
							// If the pane is already visible it is not refreshed here. The
							// PageShowTask for the new selection calls refreshKeywords once that
							// page has loaded.
							if (!keywordsPane.isVisible()) {
								keywordsPane.setVisible(true);
								refreshKeywords();
							}
						}
					});
					menuItemExportPage.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							PageListItem item = getItem();
							// The stored page file is copied byte for byte to the chosen target.
							// If the page file is missing, nothing happens.
							String pagePath = pageFilePath(item.page);
							File pageFile = new File(pagePath);
							if (!pageFile.exists()) {
								return;
							}
							FileChooser fileChooser = new FileChooser();
							fileChooser.setTitle(DP.getLabel(244));
							fileChooser.setInitialFileName(pageFile.getName());
							File file = fileChooser.showSaveDialog(getStage());
							if (file != null) {
								// The file is checked again because it may have been deleted while
								// the save dialog was open.
								if (!pageFile.exists()) {
									return;
								}
								try {
									FileUtils2.copyFile(pageFile, file);
								} catch (IOException e) {
									e.printStackTrace();
									Alert alert = AppWindow.createAlert(Alert.AlertType.ERROR, DP.getLabel(244), DP.getLabel(244), e.getLocalizedMessage(), getStage());
									alert.showAndWait();
								}
							}
						}
					});
					editHyperlink.setContextMenu(contextMenu);
					contextMenu.show(editHyperlink, Side.BOTTOM, 0, 0);
				}
			});
		}

		/**
		 * The ImageView is cleared first so a reused cell never shows the previous item's
		 * thumbnail. A thumbnail that is already cached on the item is shown at once; otherwise a
		 * load task is queued with this cell. The text shows the 1-based page number, so index 0
		 * shows "1".
		 */
		@Override
		protected void updateItem(PageListItem item, boolean empty) {
			super.updateItem(item, empty);
			int index = getIndex();
			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				imageView.setImage(null);
				imageView.setFitWidth(128);
				imageView.setFitHeight(200);
				if (item.thumbnail == null) {
					ThumbnailLoadTask loadPageThumbnail = new ThumbnailLoadTask(item, this);
					queueThumbnailLoad(loadPageThumbnail);
				} else {
					imageView.setImage(item.thumbnail);
				}
				setText((index + 1) + "");
				setGraphic(cellPane);
				setGraphicTextGap(10);
				setContentDisplay(ContentDisplay.TOP);
			}
		}
	}

	/**
	 * The device used for scanning. It is set when the settings dialog returns a device, and
	 * cleared when that device disconnects or on shutdown. While it is null, the scan button opens
	 * the settings dialog instead of scanning.
	 */
	private Device scanner = null;
	private ScanBookStore.ScanListener scanListener;;
	private DeviceListChangeListener deviceListListener;

	/**
	 * Only stores the book. The controls are set up in initialize once FXML has injected them.
	 */
	public ScanBookEditorController(ScanBook scanBook) {
		this.scanBook = scanBook;
	}

	/**
	 * Closing the window from its title bar goes through onClose, so the window is unregistered
	 * and the workers are stopped.
	 */
	@Override
	public void setStage(Stage stage) {
		super.setStage(stage);
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent event) {
				onClose();
			}
		});
	}

	/**
	 * Unregisters this window first, then runs shutdown. Both close paths call this method.
	 */
	private void onClose() {
		AppWindowManager.getInstance().removeFileWindow(this);
		shutdown();
	}


	/**
	 * The item most recently asked to be displayed. showPage writes it on the FX thread,
	 * PageShowTask reads it to drop outdated loads, and the items listener clears it when the list
	 * becomes empty.
	 */
	PageListItem selectedItem;
	/**
	 * The thumbnail and page-show workers are started before the list is filled, so the tasks
	 * queued by the first cells and by the initial selection have a thread to run them. The import
	 * worker is started later, on its first task.
	 */
	@FXML
	protected void initialize() {
		// On macOS the menus move to the system menu bar.
		if (Env.isMac()) {
			menuBar.useSystemMenuBarProperty().set(true);
		}
		AppWindowManager.getInstance().addFileWindow(this);
		buildMenus();
		startThumbnailThread();
		startShowPageThread();

		keywordsPane.setVisible(false);
		keywordsPaneCloseButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				keywordsPane.setVisible(false);
			}
		});
		addKeywordsTextField.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Parses the field as comma-separated keywords and adds a chip for each one;
				// addKeywordButton skips case-insensitive duplicates. It then rewrites the page's
				// keywords file from all chips and clears the field. For example, "a, b,,A" gives
				// chips a and b, and the file text "a,b". Blank input leaves the field unchanged.
				String keywordsText = addKeywordsTextField.getText();
				ArrayList<String> keywords = parseKeywords(keywordsText);
				if (keywords != null && keywords.size() > 0) {
					PageListItem thumbnailListViewItem = pagesThumbnailsListView.getSelectionModel().getSelectedItem();
					String kPath = keywordsFilePath(thumbnailListViewItem.page);
					File keywordsFile = new File(kPath);
					for (String keyword : keywords) {
						addKeywordButton(keyword, keywordsFlowPane, keywordsFile);
					}
					updateNoKeywordsLabel();
					saveKeywordsFromButtons(keywordsFile);
					addKeywordsTextField.setText("");
				}
			}
		});

		// Only disconnects are handled. If the chosen device goes away, scanner is cleared so the
		// next scan asks for a device again.
		deviceListListener = new DeviceListChangeListener() {
			
			@Override
			public void listChanged() {
			}
			
			@Override
			public void deviceDisconnected(Device device) {
				if (device == scanner) {
					scanner = null;
				}
			}
			
			@Override
			public void deviceConnected(Device device) {
			}
		};
		LibraryManager.getInstance().getManager().addDeviceListChangeListener(deviceListListener);

		// Any toolbar items from the layout file are removed, and the toolbars are filled with the
		// buttons built below.
		toolBar.getItems().clear();
		toolBarRight.getItems().clear();

		shrinkButton = new Button(DP.getLabel(296));
		enlargeButton = new Button(DP.getLabel(297));
		fitWidthButton = new Button(DP.getLabel(298));
		fitHeightButton = new Button(DP.getLabel(299));
		actualSizeButton = new Button(DP.getLabel(300));
		scannerSettingsButton = new Button(DP.getLabel(301));
		scanButton = new Button(DP.getLabel(302));
		importFilesButton = new Button(DP.getLabel(303));
		
		shrinkButton.setStyle("-fx-font-size: 11; -fx-background-color: transparent;");
		enlargeButton.setStyle("-fx-font-size: 11; -fx-background-color: transparent;");
		fitWidthButton.setStyle("-fx-font-size: 11; -fx-background-color: transparent;");
		fitHeightButton.setStyle("-fx-font-size: 11; -fx-background-color: transparent;");
		actualSizeButton.setStyle("-fx-font-size: 11; -fx-background-color: transparent;");
		scannerSettingsButton.setStyle("-fx-font-size: 11; -fx-background-color: transparent;");
		scanButton.setStyle("-fx-font-size: 11; -fx-background-color: transparent;");
		importFilesButton.setStyle("-fx-font-size: 11; -fx-background-color: transparent;");

		shrinkButton.getStyleClass().add(DP.getString(463));
		enlargeButton.getStyleClass().add(DP.getString(464));
		fitWidthButton.getStyleClass().add(DP.getString(465));
		fitHeightButton.getStyleClass().add(DP.getString(466));
		actualSizeButton.getStyleClass().add(DP.getString(467));
		scannerSettingsButton.getStyleClass().add(DP.getString(468));
		scanButton.getStyleClass().add(DP.getString(469));
		importFilesButton.getStyleClass().add(DP.getString(470));
		shrinkButton.setContentDisplay(ContentDisplay.TOP);
		enlargeButton.setContentDisplay(ContentDisplay.TOP);
		fitWidthButton.setContentDisplay(ContentDisplay.TOP);
		fitHeightButton.setContentDisplay(ContentDisplay.TOP);
		actualSizeButton.setContentDisplay(ContentDisplay.TOP);
		scannerSettingsButton.setContentDisplay(ContentDisplay.TOP);
		scanButton.setContentDisplay(ContentDisplay.TOP);
		importFilesButton.setContentDisplay(ContentDisplay.TOP);
		shrinkButton.setGraphicTextGap(3);
		enlargeButton.setGraphicTextGap(3);
		fitWidthButton.setGraphicTextGap(3);
		fitHeightButton.setGraphicTextGap(3);
		actualSizeButton.setGraphicTextGap(3);
		scannerSettingsButton.setGraphicTextGap(3);
		scanButton.setGraphicTextGap(3);
		importFilesButton.setGraphicTextGap(3);

		// A 30-pixel spacer between the zoom buttons and the fit buttons.
		Pane sepPane1 = new Pane();
		sepPane1.setPrefSize(30, 1);
		
		toolBar.getItems().addAll(shrinkButton, enlargeButton, sepPane1, fitWidthButton, fitHeightButton, actualSizeButton);

		shrinkButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				fitImage(FIT_SHRINK);
			}
		});
		enlargeButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				fitImage(FIT_GROW);
			}
		});
		fitWidthButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				fitImage(FIT_WIDTH);
			}
		});
		fitHeightButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				fitImage(FIT_HEIGHT);
			}
		});
		actualSizeButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				fitImage(FIT_ACTUAL);
			}
		});

		toolBarRight.getItems().addAll(scannerSettingsButton, scanButton, importFilesButton);

		importFilesButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(DP.getLabel(304));
				fileChooser.getExtensionFilters().addAll(
						new FileChooser.ExtensionFilter(DP.getString(471), "*." + DP.getString(480), "*." + DP.getString(481),
								"*." + DP.getString(482))
						);
				// Each chosen file is queued separately. One worker drains the queue in FIFO
				// order, so pages are added in the order the dialog returns the files.
				List<File> files = fileChooser.showOpenMultipleDialog(importFilesButton.getScene().getWindow());
				if (files != null && files.size() > 0) {
					for (File file : files) {
						importFile(file);
					}
				}
			}
		});
		scannerSettingsButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				showScanSettings(scanner);
			}
		});
		scanButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// When a device is already chosen, scanning starts at once. Otherwise the settings
				// dialog opens, and it starts the transfer itself if a device is picked there.
				if (scanner != null) {
					startTransfer();
				} else {
					showScanSettings(scanner);
				}
			}
		});

		// Start and stop events can arrive off the FX thread, so button changes are moved onto it
		// with Platform.runLater unless the call is already on that thread.
		scanListener = new ScanBookStore.ScanListener() {

			@Override
			public void onScanStop() {
				if (Platform.isFxApplicationThread()) {
					scanButton.setDisable(false);
				} else {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							scanButton.setDisable(false);
						}
					});
				}
			}

			@Override
			public void onScanStart() {
				if (Platform.isFxApplicationThread()) {
					scanButton.setDisable(true);
				} else {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							scanButton.setDisable(true);
						}
					});
				}
			}
		};
		ScanBookStore.addListener(scanListener);
		// The listener reports only later changes, so a scan already running when this window
		// opens is checked here.
		if (ScanBookStore.getScanning()) {
			scanButton.setDisable(true);
		}

		// Every row is 250 pixels tall, which leaves room under the 200-pixel cell pane for the
		// page number and the edit link below it.
		pagesThumbnailsListView.setFixedCellSize(250);
		pagesThumbnailsListView.setCellFactory(new Callback<ListView<PageListItem>, ListCell<PageListItem>>() {
			@Override
			public ListCell<PageListItem> call(ListView<PageListItem> param) {
				ListCell<PageListItem> listCell = new PageListCell();
				return listCell;
			}
		});
		// Only non-null selections are shown. Clearing the view when the list empties is done by
		// the items listener below.
		pagesThumbnailsListView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PageListItem>() {
			@Override
			public void changed(ObservableValue<? extends PageListItem> observable, PageListItem oldValue, PageListItem newValue) {
				PageListItem selectedItem = pagesThumbnailsListView.getSelectionModel().getSelectedItem();
				if (selectedItem != null) {
					showPage(selectedItem);
				}
			}
		});
		// When the last page is removed, the shown image is cleared and the keywords pane is
		// hidden. A hidden pane makes refreshKeywords return early, since it reads the selected
		// item's page.
		pagesThumbnailsListView.getItems().addListener(new ListChangeListener<PageListItem>() {
			@Override
			public void onChanged(Change<? extends PageListItem> c) {
				if (pagesThumbnailsListView.getItems().size() == 0) {
					selectedItem = null;
					showingPageImageView.setImage(null);
					keywordsPane.setVisible(false);
				}
			}
		});

		// The list is filled in book order. Selecting index 0 fires the selection listener, which
		// queues the first page to be shown.
		for (ScanBookPage scanBookPage : scanBook.getPages()) {
			pagesThumbnailsListView.getItems().add(new PageListItem(scanBookPage));
		}
		if (pagesThumbnailsListView.getItems().size() > 0) {
			pagesThumbnailsListView.getSelectionModel().select(0);
		}
		
		// Deferred to a later FX pulse so the scroll pane may have a real width by then. FIT_WIDTH
		// does nothing while the width is 80 or less, and fitImage does nothing without a
		// selection.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				fitImage(FIT_WIDTH);
			}
		});

		previousPageButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (pagesThumbnailsListView.getItems().size() > 0) {
					int selectedIndex = pagesThumbnailsListView.getSelectionModel().getSelectedIndex();
					// The previous and next buttons stop at the first and last page; they do not
					// wrap around.
					if (selectedIndex >= 1) {
						pagesThumbnailsListView.getSelectionModel().select(selectedIndex - 1);
					}
				}
			}
		});
		nextPageButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (pagesThumbnailsListView.getItems().size() > 0) {
					int selectedIndex = pagesThumbnailsListView.getSelectionModel().getSelectedIndex();
					if (selectedIndex < pagesThumbnailsListView.getItems().size() - 1) {
						pagesThumbnailsListView.getSelectionModel().select(selectedIndex + 1);
					}
				}
			}
		});

	}

	/**
	 * Builds the File, Edit and Window menus. The Edit items act on the current selection, and
	 * their enabled state is worked out each time the menu opens.
	 */
	private void buildMenus() {
		MenuItem createNewMenuItem = new MenuItem(DP.getLabel(141));
		MenuItem exportAsPDFMenuItem = new MenuItem(DP.getLabel(305));
		MenuItem printMenuItem = new MenuItem(DP.getLabel(306));
		MenuItem closeMenuItem = new MenuItem(DP.getLabel(202));
		fileMenu.getItems().add(createNewMenuItem);
		fileMenu.getItems().add(new SeparatorMenuItem());
		fileMenu.getItems().add(exportAsPDFMenuItem);
		fileMenu.getItems().add(printMenuItem);
		fileMenu.getItems().add(new SeparatorMenuItem());
		fileMenu.getItems().add(closeMenuItem);

		createNewMenuItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				try {
					NewFileDialogController createNewFileItem = new NewFileDialogController(3, null);
					AppWindow.loadWindowWithOwner(DP.getString(64), DP.getLabel(146), createNewFileItem, false, getStage(), null);
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		});

		exportAsPDFMenuItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				try {
					FileChooser fileChooser = new FileChooser();
					fileChooser.setTitle(DP.getLabel(307));

					fileChooser.setInitialFileName(scanBook.getName() + DP.getString(472));

					File pdfFile = fileChooser.showSaveDialog(getStage());

					if (pdfFile != null) {
						// The PDF is built on a separate thread while a progress stage is shown.
						// The progress stage is closed on both success and failure.
						Stage progressStage = AppWindow.createProgressStage(getStage(), DP.getLabel(308));
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Pages are collected in book order, and any page whose file
									// no longer exists is skipped. Each page is passed as an
									// ImageSource with the format "JPEG".
									ArrayList<ImageSource> pdfImages = new ArrayList<ImageSource>();
									PdfWriter images2PDFObj = new PdfWriter();
									for (ScanBookPage page : scanBook.getPages()) {
										String pagePath = pageFilePath(page);
										File file = new File(pagePath);
										if (file.exists()) {
											ImageSource pdfImage = new ImageSource(file.getAbsolutePath(), "JPEG");
											pdfImages.add(pdfImage);
										}
									}
									images2PDFObj.createPdf(pdfFile.getAbsolutePath(), pdfImages.toArray(new ImageSource[0]));
									// After writing, the PDF is opened with the desktop's default
									// handler. A failure to open it is logged and does not count
									// as an export failure.
									AppWindow.closeProgressStage(progressStage);
									try {
										Desktop.getDesktop().browse(pdfFile.toURI());
									} catch (Exception e) {
										AppLogger.logException(e);
									}
								} catch (Throwable e) {
									AppLogger.logException(e);
									AppWindow.closeProgressStage(progressStage);
								}
							}
						}).start();
					}
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		});


		printMenuItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Existing page files are printed in book order under the book's name, and missing
				// files are skipped.
				ArrayList<File> files = new ArrayList<File>();
				for (ScanBookPage page : scanBook.getPages()) {
					String pagePath = pageFilePath(page);
					File file = new File(pagePath);
					if (file.exists()) {
						files.add(file);
					}
				}
				FilesPrintJob swingPrinter = new FilesPrintJob(scanBook.getName(), files.toArray(new File[0]));
				swingPrinter.startPrint();


			}
		});

		closeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Stage.close() does not fire the close-request event, so onClose is called
				// directly here.
				getStage().close();
				onClose();
			}
		});

		// These mirror the thumbnail cell's menu but act on the selected item. Each handler
		// returns when nothing is selected.
		MenuItem menuItemMovePageUp = new MenuItem(DP.getLabel(309));
		MenuItem menuItemMovePageDown = new MenuItem(DP.getLabel(310));
		MenuItem menuItemDeletePage = new MenuItem(DP.getLabel(338));
		MenuItem menuItemAddKeywords = new MenuItem(DP.getLabel(311));
		editMenu.getItems().addAll(menuItemMovePageUp, menuItemMovePageDown, menuItemDeletePage, new SeparatorMenuItem(), menuItemAddKeywords);

		menuItemMovePageUp.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				PageListItem item = pagesThumbnailsListView.getSelectionModel().getSelectedItem();
				if (item != null) {
					requestPageUpdate(USER_REQUEST_UPDATE_MOVE_PAGE_UP, item.page, item);
				}
			}
		});
		menuItemMovePageDown.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				PageListItem item = pagesThumbnailsListView.getSelectionModel().getSelectedItem();
				if (item != null) {
					requestPageUpdate(USER_REQUEST_UPDATE_MOVE_PAGE_DOWN, item.page, item);
				}
			}
		});
		menuItemDeletePage.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				PageListItem item = pagesThumbnailsListView.getSelectionModel().getSelectedItem();
				if (item == null) {
					return;
				}
				confirmDeletePage(item);
			}
		});
		menuItemAddKeywords.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				PageListItem item = pagesThumbnailsListView.getSelectionModel().getSelectedItem();
				if (item == null) {
					return;
				}
				if (!keywordsPane.isVisible()) {
					keywordsPane.setVisible(true);
					refreshKeywords();
				}
			}
		});
		// Recomputed each time the menu opens. With no selection all four items are disabled. With
		// a single page, index 0 is both first and last, so both move items are disabled.
		editMenu.setOnShowing(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				PageListItem item = pagesThumbnailsListView.getSelectionModel().getSelectedItem();
				if (item == null) {
					menuItemMovePageUp.setDisable(true);
					menuItemMovePageDown.setDisable(true);
					menuItemDeletePage.setDisable(true);
					menuItemAddKeywords.setDisable(true);
				} else {
					menuItemMovePageUp.setDisable(false);
					menuItemMovePageDown.setDisable(false);
					menuItemDeletePage.setDisable(false);
					menuItemAddKeywords.setDisable(false);
					int index = pagesThumbnailsListView.getSelectionModel().getSelectedIndex();
					if (index > 0) {
						menuItemMovePageUp.setDisable(false);
					} else {
						menuItemMovePageUp.setDisable(true);
					}
					if (index < pagesThumbnailsListView.getItems().size() - 1) {
						menuItemMovePageDown.setDisable(false);
					} else {
						menuItemMovePageDown.setDisable(true);
					}
				}
			}
		});

		final MenuItem minimizeMenuItem = new MenuItem(DP.getLabel(12));
		windowMenu.getItems().add(new MenuItem("dummy")); // Placeholder item, replaced when the menu is shown
		minimizeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				stage.setIconified(true);
			}
		});
		// The Window menu is rebuilt each time it opens: minimize, a separator, then the entries
		// AppWindowManager returns for this window.
		windowMenu.setOnShowing(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				windowMenu.getItems().clear();
				windowMenu.getItems().add(minimizeMenuItem);
				windowMenu.getItems().add(new SeparatorMenuItem());
				MenuItem[] menuItems = AppWindowManager.getInstance().buildMenuItems((Object) ScanBookEditorController.this);
				windowMenu.getItems().addAll(menuItems);
			}

		});
	}

	/**
	 * If the dialog reports result 1 with a selected device, that device becomes the scanner and a
	 * transfer starts immediately. Any other outcome leaves scanner as it was.
	 */
	private void showScanSettings(Device settingsFromDevice) {
		try {
			ScanSettingsController scanFromScannerSettingsController = new ScanSettingsController(settingsFromDevice);
			AppWindow.loadWindowWithOwner(DP.getString(473), DP.getLabel(312), scanFromScannerSettingsController, false, getStage(), null);
			if (scanFromScannerSettingsController.result == 1) {
				if (scanFromScannerSettingsController.selectedDevice != null) {
					scanner = scanFromScannerSettingsController.selectedDevice;
					startTransfer();
				}
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Static, so the value is shared by all editor instances. startTransfer sets it, and the
	 * transfer callbacks test it before stopping the store's scanning state and hiding the
	 * progress pane.
	 */
	private static boolean scanning = false;;
	/**
	 * Marks the store as scanning and shows the progress pane, then starts the device transfer.
	 * The listener callbacks may run off the FX thread, so they change the UI only through
	 * Platform.runLater. Every delivered file is imported through the import queue.
	 */
	private void startTransfer() {
		if (scanner == null) {
			return;
		}
		scanning = true;
		if (scanning) {
			ScanBookStore.startScanning();
			progressPane.setVisible(true);
			progressLabel.setText(DP.getLabel(313));
		}
		try {
			scanner.startTransfer(new TransferListener() {

				// Belongs to the listener object created by each call, so the count restarts at 0
				// for every transfer.
				int doneCount;

				@Override
				public void transferProgress(int percent) {
				}

				@Override
				public void transferFailed(int code, String error) {
					if (scanning) {
						ScanBookStore.stopScanning();
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								progressPane.setVisible(false);
								progressLabel.setText("");
							}
						});
					}
				}

				@Override
				public void transferDone(File file) {
					doneCount++;
					// When the feeder unit is selected, each finished page only updates the count
					// label and scanning stays active; for example, the third page shows 3
					// followed by the label text. With any other unit, the first finished page
					// ends the scanning state.
					if (scanner != null && scanner instanceof Scanner
							&& ((Scanner) scanner).getFunctionalUnit() == ((Scanner) scanner).getFeederFunctionalUnit()) {
						if (scanning) {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									progressLabel.setText(doneCount + DP.getString(474));
								}
							});
						}
					} else if (scanning) {
						ScanBookStore.stopScanning();
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								progressPane.setVisible(false);
								progressLabel.setText("");
							}
						});
					}
					// A null file means nothing is imported, but the count and scanning state
					// above are still updated.
					if (file != null) {
						importFile(file);
					}
				}
			});
		} catch (Throwable e) {
			// This path handles a synchronous failure while starting, on the calling thread, so
			// the UI is reset directly.
			AppLogger.logException(e);
			if (scanning) {
				ScanBookStore.stopScanning();
				progressPane.setVisible(false);
				progressLabel.setText("");
			}
		}
	}

	/**
	 * Only devices that are Scanner instances can be cancelled here. Errors from the cancel call
	 * are logged and ignored.
	 */
	protected void cancelTransfer2() {
		if (scanner != null) {
			if (scanner instanceof Scanner) {
				Scanner castScanner = (Scanner) scanner;
				try {
					castScanner.cancelTransfer();
				} catch (Throwable e) {
					AppLogger.logException(e);
				}
			}
		}
	}

	/**
	 * Can be called from any thread. The copying runs on the import worker, and the new page
	 * reaches the list through requestPageUpdate.
	 */
	protected void importFile(File file) {
		queueImport(new PageImportTask(file));
	}


	/**
	 * Zoom modes passed to fitImage.
	 */
	public static final int FIT_SHRINK = 1;
	public static final int FIT_GROW = 2;
	public static final int FIT_WIDTH = 3;
	public static final int FIT_HEIGHT = 4;
	public static final int FIT_ACTUAL = 5;

	Button shrinkButton;
	Button enlargeButton;
	Button fitWidthButton;
	Button fitHeightButton;
	Button actualSizeButton;
	Button scannerSettingsButton;
	Button scanButton;
	Button importFilesButton;

	/**
	 * Needs a selected page, otherwise it does nothing. Shrink and grow scale the current fit
	 * sizes, and a dimension that is 0 stays 0. For example, fitWidth 1000 and fitHeight 0 shrink
	 * to 800 and 0, or grow to 1200 and 0.
	 */
	protected void fitImage(int fitType) {
		PageListItem thumbnailListViewItem = (PageListItem) pagesThumbnailsListView.getSelectionModel().getSelectedItem();
		if (thumbnailListViewItem != null) {
			ScanBookPage page = thumbnailListViewItem.page;
			switch (fitType) {
			case FIT_SHRINK:
				double fitWidth = showingPageImageView.getFitWidth();
				double fitHeight = showingPageImageView.getFitHeight();
				double newFitWidth = 0;
				double newFitHeight = 0;
				if (fitWidth > 0) {
					newFitWidth = fitWidth * 0.80;
				}
				if (fitHeight > 0) {
					newFitHeight = fitHeight * 0.80;
				}
				if (newFitWidth > 0) {
					showingPageImageView.setFitWidth(newFitWidth);
				}
				if (newFitHeight > 0) {
					showingPageImageView.setFitHeight(newFitHeight);
				}
				break;
			case FIT_GROW:
				fitWidth = showingPageImageView.getFitWidth();
				fitHeight = showingPageImageView.getFitHeight();
				newFitWidth = 0;
				newFitHeight = 0;
				if (fitWidth > 0) {
					newFitWidth = fitWidth * 1.20;
				}
				if (fitHeight > 0) {
					newFitHeight = fitHeight * 1.20;
				}
				if (newFitWidth > 0) {
					showingPageImageView.setFitWidth(newFitWidth);
				}
				if (newFitHeight > 0) {
					showingPageImageView.setFitHeight(newFitHeight);
				}
				break;
			// Fit width sets the height to 0 and the width to the scroll pane width minus 80; for
			// example, a width of 1080 gives 1000. Fit height likewise subtracts 30 from the
			// pane's height.
			case FIT_WIDTH:
				if (showingPageScrollPane.getWidth() > 80) {
					showingPageImageView.setFitHeight(0);
					showingPageImageView.setFitWidth(showingPageScrollPane.getWidth() - 80);
				}
				break;
			case FIT_HEIGHT:
				if (showingPageScrollPane.getHeight() > 30) {
					showingPageImageView.setFitWidth(0);
					showingPageImageView.setFitHeight(showingPageScrollPane.getHeight() - 30);
				}
				break;
			// Actual size uses the pixel size stored on the page when it was imported.
			case FIT_ACTUAL:
				showingPageImageView.setFitWidth(page.getWidth());
				showingPageImageView.setFitHeight(page.getHeight());
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Pending import tasks, guarded by the list's own monitor for both the queue and the worker
	 * handshake. The import worker is started by queueImport when the first task arrives.
	 */
	private Vector<Runnable> importQueue = new Vector<Runnable>(); 
	private Thread importThread;

	/**
	 * Copies one image into the book and adds it as a page. Files whose dimensions can't be read,
	 * or whose width or height is 0, are ignored.
	 */
	class PageImportTask implements Runnable {
		File file;
		public PageImportTask(File file) {
			this.file = file;
		}
		@Override
		public void run() {
			processFile(file);
		}	

		protected void processFile(File file) {
			try {
				// Images at most 128 pixels wide are their own thumbnail. Wider ones get a scaled
				// copy that is written to the data directory first.
				Dimension dimension = ImageUtils.getImageDimensions(file);
				if (dimension != null && dimension.getWidth() > 0 && dimension.getHeight() > 0) {
					int width = (int) dimension.getWidth();
					int height = (int) dimension.getHeight();
					File pageFileFrom = file;
					File thumbFileFrom;
					int thumbWidth;
					int thumbHeight;
					if (width > 128) {
						thumbWidth = 128;
						String imgPath = file.getAbsolutePath();
						String url = file.toURI().toString();
						TaggedImage image = new TaggedImage(imgPath, url, thumbWidth, 0, true, true, false);
						BufferedImage src = SwingFXUtils.fromFXImage(image, null);
						// Drawing onto an opaque RGB image drops any alpha channel before the
						// image is written out. The thumbnail size is taken from the rendered
						// image, not computed here.
						BufferedImage imageRGB = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
						Graphics2D graphics = imageRGB.createGraphics();
						graphics.drawImage(src, 0, 0, null);
						thumbWidth = (int) src.getWidth();
						thumbHeight = (int) src.getHeight();
						File thumbFile = new File(DP.getInstance().getAppConfig().getDataDir(), file.getName());
						thumbFile = FileUtils2.uniqueFile(thumbFile, (String)null);
						String nm = file.getName();
						nm = nm.toLowerCase();
						nm = nm.trim();
						// The output format is chosen from the lowercased, trimmed file extension,
						// with a default when neither check matches.
						String formatName = DP.getString(481);
						if (nm.endsWith("." + DP.getString(480))) {
							formatName = DP.getString(480);
						} else if (nm.endsWith("." + DP.getString(481)) || nm.endsWith("." + DP.getString(482))) {
							formatName = DP.getString(481);
						}
						// ImageIO.write returns false when no writer exists for the format. The
						// import then stops before anything is copied into the book.
						boolean ret = ImageIO.write(imageRGB, formatName, thumbFile);
						graphics.dispose();
						if (!ret) {
							return;
						} else {
							thumbFileFrom = thumbFile;
						}
					} else {
						thumbWidth = width;
						thumbHeight = height;
						thumbFileFrom = pageFileFrom;
					}

					// Both the page and its thumbnail keep the source file name, passed through
					// FileUtils2.uniqueFile, inside the book's pages and thumbnails folders.
					File scanBookFile = new File(scanBook.getPath());
					File scanBookPagesFile = new File(scanBookFile, DP.getString(475));
					File pageFileTo = new File(scanBookPagesFile, file.getName());
					pageFileTo = FileUtils2.uniqueFile(pageFileTo, (String)null);
					File scanBookThumbnailsFile = new File(scanBookFile, DP.getString(476));
					File thumbFileTo = new File(scanBookThumbnailsFile, file.getName());
					thumbFileTo = FileUtils2.uniqueFile(thumbFileTo, (String)null);
					FileUtils2.copyFile(pageFileFrom, pageFileTo);
					FileUtils2.copyFile(thumbFileFrom, thumbFileTo);
					// The temporary thumbnail in the data directory is deleted after copying. The
					// source file is never deleted, even when it served as its own thumbnail.
					if (thumbFileFrom != pageFileFrom) {
						thumbFileFrom.delete();
					}
					String pageName = pageFileTo.getName();
					String thumbName = thumbFileTo.getName();
					ScanBookPage page = new ScanBookPage(pageName, width, height, thumbName, thumbWidth, thumbHeight);

					// No list item is passed: for an add, updatePage creates a new PageListItem
					// itself.
					requestPageUpdate(USER_REQUEST_UPDATE_ADD_PAGE, page, null);
				}
			} catch (Exception e) {
				AppLogger.logException(e);
			}
		}

	}

	/**
	 * Starts the worker on the first task. Otherwise it interrupts the worker: a sleeping worker
	 * wakes at once, and a busy one finds its next sleep cut short, so it checks the queue again.
	 */
	private void queueImport(PageImportTask runnable) {
		synchronized (importQueue) {
			importQueue.add(runnable);
			if (importThread == null) {
				startImportThread();
			} else {
				try {
					importThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static final int USER_REQUEST_UPDATE_ADD_PAGE = 1;
	private static final int USER_REQUEST_UPDATE_DELETE_PAGE = 2;
	private static final int USER_REQUEST_UPDATE_MOVE_PAGE_UP = 3;
	private static final int USER_REQUEST_UPDATE_MOVE_PAGE_DOWN = 4;

	/**
	 * Must run on the FX thread because it changes the list view. Add appends to the book and the
	 * list. Delete and move act only when the page's index in the book equals the item's index in
	 * the list, so an outdated request finds index -1 or a mismatch and does nothing. The book is
	 * saved only when something changed.
	 */
	public void updatePage(int updateAddPageType, ScanBookPage page, PageListItem thumbnailListViewItem) {
		boolean shouldSave = false;
		if (updateAddPageType == USER_REQUEST_UPDATE_ADD_PAGE) {
			scanBook.addPage(page);
			pagesThumbnailsListView.getItems().add(new PageListItem(page));
			shouldSave = true;
		} else if (updateAddPageType == USER_REQUEST_UPDATE_DELETE_PAGE) {
			// Deleting also removes the page file, the thumbnail file and the keywords file from
			// disk. Results of those deletes are not checked.
			int index = scanBook.indexOfPage(page);
			int thumbnailListViewItemIndex = pagesThumbnailsListView.getItems().indexOf(thumbnailListViewItem);
			if (index >= 0 && index == thumbnailListViewItemIndex) {
				scanBook.removePage(page);
				pagesThumbnailsListView.getItems().remove(thumbnailListViewItem);
				String path = pageFilePath(page);
				File file = new File(path);
				file.delete();
				String path1 = thumbnailFilePath(page);
				File file1 = new File(path1);
				file1.delete();
				String path2 = keywordsFilePath(page);
				File file2 = new File(path2);
				file2.delete();
				shouldSave = true;
			}
		} else if (updateAddPageType == USER_REQUEST_UPDATE_MOVE_PAGE_UP) {
			// A move removes the page and inserts it one place earlier in both the book and the
			// list. For example, moving B up in [A,B,C] at index 1 gives [A,C], then [B,A,C].
			int index = scanBook.indexOfPage(page);
			int thumbnailListViewItemIndex = pagesThumbnailsListView.getItems().indexOf(thumbnailListViewItem);
			if (index > 0 && index == thumbnailListViewItemIndex) {
				scanBook.removePage(page);
				scanBook.insertPage(index - 1, page);
				pagesThumbnailsListView.getItems().remove(thumbnailListViewItem);
				pagesThumbnailsListView.getItems().add(index - 1, thumbnailListViewItem);
				shouldSave = true;
			}
		} else if (updateAddPageType == USER_REQUEST_UPDATE_MOVE_PAGE_DOWN) {
			int index = scanBook.indexOfPage(page);
			int thumbnailListViewItemIndex = pagesThumbnailsListView.getItems().indexOf(thumbnailListViewItem);
			// The last item cannot move down; with 3 pages, index 2 fails 2 < 2.
			if (index < pagesThumbnailsListView.getItems().size() - 1 && index == thumbnailListViewItemIndex) {
				scanBook.removePage(page);
				scanBook.insertPage(index + 1, page);
				pagesThumbnailsListView.getItems().remove(thumbnailListViewItem);
				pagesThumbnailsListView.getItems().add(index + 1, thumbnailListViewItem);
				shouldSave = true;
			}
		}
		if (shouldSave) {
			saveBook();
		}
	}

	/**
	 * Runs the update directly on the FX thread, or posts it there, so updates coming from the
	 * import worker are applied one at a time in the order they were posted.
	 */
	public synchronized void requestPageUpdate(int updateAddPageType, ScanBookPage page, PageListItem thumbnailListViewItem) {
		if (Platform.isFxApplicationThread()) {
			updatePage(updateAddPageType, page, thumbnailListViewItem);
		} else {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					updatePage(updateAddPageType, page, thumbnailListViewItem);
				}
			});
		}
	}

	
	/**
	 * Runs one task per loop pass and logs any error, so a bad file does not end the worker. When
	 * the queue is empty it sleeps up to 100 seconds, and an interrupt wakes it early. The loop
	 * ends once closed is set and the worker next wakes.
	 */
	private void startImportThread() {
		importThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sleep;
				while (!closed) {
					try {
						Runnable currentRunnable = null;
						synchronized (importQueue) {
							if (importQueue.size() > 0) {
								currentRunnable = importQueue.remove(0);
							}
						}
						if (currentRunnable != null) {
							try {
								currentRunnable.run();
							} catch (Throwable e) {
								AppLogger.logException(e);
							}
						}
						sleep = false;
						synchronized (importQueue) {
							sleep = importQueue.size() == 0;
						}
						if (sleep) {
							// Idle until new work interrupts the sleep
							try {
								Thread.sleep(100000l);
							} catch (Exception e) {
							}
						}
					} catch (Throwable e) {
						AppLogger.logException(e);
					}
				}
			}
		});
		importThread.setName(DP.getString(477) + hashCode());
		importThread.start();
	}

	/**
	 * Ties a page to its thumbnail once loaded, so a reused cell can show the cached image without
	 * loading it again. Items are compared by identity throughout this file.
	 */
	class PageListItem {
		ScanBookPage page;
		TaggedImage thumbnail;
		public PageListItem(ScanBookPage page) {
			this.page = page;
		}
	}

	private Vector<Runnable> thumbnailQueue = new Vector<Runnable>(); 
	private Thread thumbnailThread;

	/**
	 * The thumbnail worker is started in initialize. The null check covers calls made after
	 * shutdown has cleared the thread.
	 */
	private void queueThumbnailLoad(ThumbnailLoadTask runnable) {
		synchronized (thumbnailQueue) {
			thumbnailQueue.add(runnable);
			if (thumbnailThread != null) {
				try {
					thumbnailThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same loop as the import worker: take one task, run it, log errors, and sleep when idle until
	 * interrupted or closed.
	 */
	private void startThumbnailThread() {
		thumbnailThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sleep;
				while (!closed) {
					try {
						Runnable currentRunnable = null;
						synchronized (thumbnailQueue) {
							if (thumbnailQueue.size() > 0) {
								currentRunnable = thumbnailQueue.remove(0);
							}
						}
						if (currentRunnable != null) {
							try {
								currentRunnable.run();
							} catch (Throwable e) {
								AppLogger.logException(e);
							}
						}
						sleep = false;
						synchronized (thumbnailQueue) {
							sleep = thumbnailQueue.size() == 0;
						}
						if (sleep) {
							try {
								Thread.sleep(100000l);
							} catch (Exception e) {
							}
						}
					} catch (Throwable e) {
						AppLogger.logException(e);
					}
				}
			}
		});
		thumbnailThread.setName(DP.getString(478) + hashCode());
		thumbnailThread.start();
	}

	/**
	 * Loads a page thumbnail for one cell. Because cells are reused, the cell's current item is
	 * checked before loading, after loading, and again on the FX thread before the image is set.
	 */
	class ThumbnailLoadTask implements Runnable {
		PageListItem item;
		PageListCell cell;
		public ThumbnailLoadTask(PageListItem item, PageListCell thumbnailListViewItemListCell) {
			this.item = item;
			this.cell = thumbnailListViewItemListCell;
		}
		@Override
		public void run() {
			// If the cell has moved on before loading starts, nothing is loaded. The item's
			// thumbnail stays null, so its next updateItem queues a new task.
			if (cell.getItem() == item) {
				String imgPath = thumbnailFilePath(item.page);
				String url = new File(imgPath).toURI().toString();
				TaggedImage image = new TaggedImage(imgPath, url);
				// The thumbnail is cached on the item even if the cell moves on before the FX
				// update, so a later cell for this item shows it without reloading.
				if (cell.getItem() == item) {
					item.thumbnail = image;
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if (cell.getItem() == item) {
								cell.imageView.setImage(image);
							}
						}
					});
				}
			}
		}
	}
	
	private Vector<Runnable> showPageQueue = new Vector<Runnable>();
	private Thread showPageThread;

	private void queueShowPage(PageShowTask runnable) {
		synchronized (showPageQueue) {
			showPageQueue.add(runnable);
			if (showPageThread != null) {
				try {
					showPageThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void startShowPageThread() {
		showPageThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sleep;
				while (!closed) {
					try {
						Runnable currentRunnable = null;
						synchronized (showPageQueue) {
							if (showPageQueue.size() > 0) {
								currentRunnable = showPageQueue.remove(0);
							}
						}
						if (currentRunnable != null) {
							try {
								currentRunnable.run();
							} catch (Throwable e) {
								AppLogger.logException(e);
							}
						}
						sleep = false;
						synchronized (showPageQueue) {
							sleep = showPageQueue.size() == 0;
						}
						if (sleep) {
							try {
								Thread.sleep(100000l);
							} catch (Exception e) {
							}
						}
					} catch (Throwable e) {
						AppLogger.logException(e);
					}
				}
			}
		});
		showPageThread.setName(DP.getString(479) + hashCode());
		showPageThread.start();
	}

	/**
	 * Loads the full page image for one selected item. Each step compares the item with
	 * selectedItem, so when the user moves quickly through pages, loads for pages no longer
	 * selected are skipped.
	 */
	class PageShowTask implements Runnable {
		PageListItem item;
		public PageShowTask(PageListItem thumbnailListViewItem) {
			this.item = thumbnailListViewItem;
		}
		@Override
		public void run() {
			if (selectedItem != item) {
				return;
			}
			String imgPath = pageFilePath(item.page);
			String url = new File(imgPath).toURI().toString();
			if (selectedItem != item) {
				return;
			}
			TaggedImage image = new TaggedImage(imgPath, url, false);
			if (selectedItem != item) {
				return;
			}
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// The last check runs on the FX thread, just before the image is set.
					// refreshKeywords then keeps an open keywords pane in step with the shown
					// page.
					if (selectedItem != item) {
						return;
					}
					showingPageImageView.setImage(image);
					refreshKeywords();
				}
			});
		}
	}

	/**
	 * selectedItem is updated before the task is queued, so every older task still in the queue
	 * fails its identity check and returns.
	 */
	protected void showPage(PageListItem thumbnailListViewItem) {
		selectedItem = thumbnailListViewItem;
		PageShowTask loadPageThumbnail = new PageShowTask(thumbnailListViewItem);
		queueShowPage(loadPageThumbnail);
	}

	/**
	 * Asks for confirmation, and only the explicit delete button leads to the delete request. The
	 * book and list indexes are checked again in updatePage.
	 */
	private void confirmDeletePage(PageListItem item) {
		Alert alert = AppWindow.createAlert(Alert.AlertType.CONFIRMATION, DP.getLabel(338), DP.getLabel(338), DP.getLabel(339), getStage());
		ButtonType buttonTypeDelete = new ButtonType(DP.getLabel(331), ButtonBar.ButtonData.OK_DONE);
		ButtonType buttonTypeCancel = new ButtonType(DP.getLabel(27), ButtonBar.ButtonData.CANCEL_CLOSE);
		alert.getButtonTypes().setAll(buttonTypeDelete, buttonTypeCancel);
		Optional<ButtonType> result = alert.showAndWait();
		if (result.get() == buttonTypeDelete) {
			requestPageUpdate(USER_REQUEST_UPDATE_DELETE_PAGE, item.page, item);
		}
	}

	/**
	 * All three paths are built from the book path. The keywords file is the page file path plus a
	 * suffix in the pages folder, so deleting a page has to remove it separately.
	 */
	String thumbnailFilePath(ScanBookPage page) {
		String path = scanBook.getPath() + File.separator + DP.getString(476) + File.separator + page.getThumbName();
		return path;
	}

	String pageFilePath(ScanBookPage page) {
		String path = scanBook.getPath() + File.separator + DP.getString(475) + File.separator + page.getFileName();
		return path;
	}

	String keywordsFilePath(ScanBookPage page) {
		String path = scanBook.getPath() + File.separator + DP.getString(475) + File.separator + page.getFileName() + DP.getString(483);
		return path;
	}

	/**
	 * Persists the book through ScanBookStore after every change made in updatePage.
	 */
	public void saveBook() {
		ScanBookStore.saveBook(scanBook);
	}

	/**
	 * Does nothing while the pane is hidden. Otherwise it rebuilds the chips from the selected
	 * page's keywords file; a missing or unreadable file leaves no chips and shows the no-keywords
	 * label.
	 */
	protected void refreshKeywords() {
		if (!keywordsPane.isVisible()) {
			return;
		}
		keywordsFlowPane.getChildren().clear();

		// A selection is required here. Callers only make the pane visible with a selection, and
		// the pane is hidden when the list empties.
		PageListItem thumbnailListViewItem = (PageListItem) pagesThumbnailsListView.getSelectionModel().getSelectedItem();
		String kPath = keywordsFilePath(thumbnailListViewItem.page);
		File keywordsFile = new File(kPath);
		if (keywordsFile.exists()) {
			ArrayList<String> keywords = null;
			try {
				String keywordsStr = FileUtils2.readText(kPath);
				keywords = parseKeywords(keywordsStr);
			} catch (Exception e) {
				AppLogger.logException(e);
			}
			if (keywords != null && keywords.size() > 0) {
				for (String keyword : keywords) {
					addKeywordButton(keyword, keywordsFlowPane, keywordsFile);
				}
			}
		}
		updateNoKeywordsLabel();
	}

	private void updateNoKeywordsLabel() {
		if (keywordsFlowPane.getChildren().size() > 0) {
			noKeywordsLabel.setVisible(false);
		} else {
			noKeywordsLabel.setVisible(true);
		}
	}

	/**
	 * Returns null for blank input, otherwise the trimmed non-blank parts in order. For example, "
	 * red, ,blue " gives [red, blue].
	 */
	private ArrayList<String> parseKeywords(String keywordsStr) {
		if (!AppWindow.isBlank(keywordsStr)) {
			// String.split drops trailing empty strings, so the input "," gives a length-0 array
			// and the method returns null.
			String[] keywordsArray = keywordsStr.split(",");
			if (keywordsArray.length > 0) {
				ArrayList<String> keywords = new ArrayList<String>();
				for (String string : keywordsArray) {
					string = string.trim();
					if (!AppWindow.isBlank(string)) {
						keywords.add(string);
					}
				}
				return keywords;
			}
		}
		return null;
	}

	/**
	 * For example, [a, b] builds "a,b," and then drops the final comma, giving "a,b". An empty
	 * list gives an empty string.
	 */
	private String joinKeywords(ArrayList<String> keywords) {
		String keywordStr = "";
		for (String string : keywords) {
			keywordStr += string;
			keywordStr += ",";
		}
		if (keywordStr.endsWith(",")) {
			keywordStr = keywordStr.substring(0, keywordStr.length() - 1);
		}
		return keywordStr;
	}

	/**
	 * Overwrites the whole file. Write errors are only logged, so the chips on screen can differ
	 * from the file.
	 */
	private void saveKeywords(String keywordStr, File keywordsFile) {
		try {
			FileUtils2.writeText(keywordsFile.getAbsolutePath(), keywordStr);
		} catch (IOException e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * The file keeps the chips' on-screen order. Each keyword is read from the user data of a chip
	 * in the flow pane.
	 */
	protected void saveKeywordsFromButtons(File keywordsFile) {
		ObservableList<Node> keywordsButtons = keywordsFlowPane.getChildren();
		ArrayList<String> updatedKeywords = new ArrayList<String>();
		for (Node node : keywordsButtons) {
			String keyword = (String) node.getUserData();
			if (!AppWindow.isBlank(keyword)) {
				updatedKeywords.add(keyword);
			}
		}
		String keywordStr = joinKeywords(updatedKeywords);
		saveKeywords(keywordStr, keywordsFile);
	}

	/**
	 * Ignores blank keywords and any keyword already shown, compared case-insensitively with each
	 * chip's first button; for example, "Red" is skipped when "red" exists. keywordsFile is
	 * captured, so a later removal rewrites the file of the page this chip was built for.
	 */
	protected void addKeywordButton(String keyword, FlowPane keywordsFlowPane, File keywordsFile) {
		if (AppWindow.isBlank(keyword)) {
			return;
		}
		ObservableList<Node> children = keywordsFlowPane.getChildren();
		for (Node node : children) {
			if (node instanceof SegmentedButton) {
				SegmentedButton segmentedButton = (SegmentedButton) node;
				ToggleButton toggleButtonKeyword = (ToggleButton) segmentedButton.getButtons().get(0);
				if (toggleButtonKeyword.getText().equalsIgnoreCase(keyword)) {
					return;
				}
			}
		}
		Glyph glyph = MyFontRegistry.fontAwesome.create(FontAwesome.Glyph.REMOVE.getChar())
				.color(Color.WHITE)
				.size(10)
				.useHoverEffect();
		ToggleButton toggleButtonKeyword = new ToggleButton(keyword);
		toggleButtonKeyword.setStyle("-fx-base: #DEE8FF; -fx-font-size: 11;");
		toggleButtonKeyword.setUserData(keyword);
		toggleButtonKeyword.setPadding(new Insets(2, 7, 2, 7));
		toggleButtonKeyword.setPrefHeight(20);
		toggleButtonKeyword.setMaxHeight(20);
		toggleButtonKeyword.setMinHeight(20);
		// The text is never shown because the content display is graphic-only.
		ToggleButton toggleButtonRemove = new ToggleButton("a", glyph);
		toggleButtonRemove.setStyle("-fx-base: #DEE8FF;-fx-font-size: 10;");
		toggleButtonRemove.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		toggleButtonRemove.setUserData(keyword);

		SegmentedButton segmentedButton = new SegmentedButton(toggleButtonKeyword, toggleButtonRemove);
		segmentedButton.setPrefHeight(20);
		segmentedButton.setMaxHeight(20);
		segmentedButton.setMinHeight(20);
		segmentedButton.setUserData(keyword);
		// Only OK in the confirmation removes the chip and rewrites the keywords file; any other
		// answer keeps it.
		toggleButtonRemove.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Alert alert = AppWindow.createAlert(Alert.AlertType.CONFIRMATION, DP.getLabel(314), DP.getLabel(314), String.format(DP.getLabel(315), toggleButtonKeyword.getText()), getStage());
				alert.showAndWait();
				ButtonType res = alert.getResult();
				if (res == ButtonType.OK) {
					keywordsFlowPane.getChildren().remove(segmentedButton);
					saveKeywordsFromButtons(keywordsFile);
				}
			}
		});
		keywordsFlowPane.getChildren().add(segmentedButton);
	}

	/**
	 * Set once by shutdown. Each worker loop checks it before taking its next task.
	 */
	protected boolean closed;

	/**
	 * Order matters: closed is set before the workers are interrupted, so each worker that wakes
	 * sees it and leaves its loop. A task that is already running still finishes. The import
	 * thread may be null because it starts only when the first import is queued.
	 */
	public void shutdown() {
		closed = true;
		if (deviceListListener != null) {
			LibraryManager.getInstance().getManager().removeDeviceListChangeListener(deviceListListener);
			deviceListListener = null;
		}
		if (scanListener != null) {
			ScanBookStore.removeListener(scanListener);
		}
		// Clearing the items fires the items listener, which resets selectedItem, clears the shown
		// image and hides the keywords pane.
		ObservableList<PageListItem> pageItems = pagesThumbnailsListView.getItems();
		for (PageListItem thumbnailListViewItem : pageItems) {
			thumbnailListViewItem.page = null;
			thumbnailListViewItem.thumbnail = null;
		}
		pageItems.clear();
		synchronized (thumbnailQueue) {
			thumbnailQueue.clear();
		}
		try {
			thumbnailThread.interrupt();				
		} catch (Exception e) {
			e.printStackTrace();
		}
		thumbnailThread = null;
		synchronized (showPageQueue) {
			showPageQueue.clear();
		}
		try {
			showPageThread.interrupt();				
		} catch (Exception e) {
			e.printStackTrace();
		}
		showPageThread = null;
		synchronized (importQueue) {
			importQueue.clear();
		}
		if (importThread != null) {
			importThread.interrupt();
		}
		importThread = null;
		scanner = null;
		System.gc();
	}
}
