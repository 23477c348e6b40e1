/*
 * Shows one file item as a detail page. loadItem rebuilds the toolbars, breadcrumb bar and options
 * menu for the item, then fills itemsPane from a background thread. Type 1002 items are read as
 * scan book folders: scanBookPages lists their page files, which become numbered thumbnails and
 * feed the PDF export and print actions. Any other item gets one large icon that opens the item
 * through its profile. A toggle switches between the thumbnail list and a cover flow built lazily
 * from the thumbnails already in itemsPane. The loadGeneration counter makes loaders left over
 * from an earlier item stop and drop their results.
 */
package app.files;

import com.pelrivo.app.CoverFlow;
import com.pelrivo.app.CoverFlow.ItemListener;
import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;
import com.pelrivo.dp.res.images.ImageLoad;

import app.accountsetup.AppProfile;
import app.image.PdfWriter;
import app.image.source.ImageSource;
import app.print.FilesPrintJob;
import app.scan.ScanBook;
import app.scan.ScanBookPage;
import app.scan.ScanBookStore;
import app.toolkit.AppLogger;
import app.toolkit.ImageUtils;

import java.awt.Desktop;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.BreadCrumbBar;
import org.controlsfx.control.SegmentedButton;

public class ItemViewController extends NavigationBarController {
	@FXML
	private StackPane viewOptionsStackPane;
	@FXML
	private VBox itemsPane;
	@FXML
	private AnchorPane parentBreadCrumbBar;
	@FXML
	private ToolBar toolBar;

	@FXML
	private ToolBar rightToolBar;

	/**
	 * Created in initialize; the selection listener compares the selected toggle by identity with
	 * these two fields.
	 */
	SegmentedButton viewToggle;
	ToggleButton listViewToggle;
	ToggleButton coverflowToggle;

	/**
	 * Created once in initialize; loadItem replaces their handlers on every load, so each handler
	 * acts on the item loaded last.
	 */
	Button editButton;
	Button exportPdfButton;
	Button printButton;
	
	Button openFileButton;
	Button revealButton;
	Button infoButton;
	
	MenuButton optionsMenuButton;

	/**
	 * Built on the first switch to the cover flow toggle and reused after that; loadItem drops it
	 * so the next switch rebuilds it from the new item's thumbnails.
	 */
	private    CoverFlow coverFlowView;
	FileItem  currentItem;
	/**
	 * Incremented by each loadItem and read by the background page loader; volatile so the loader
	 * thread sees a newer value. Example: loading A sets 1, then loading B sets 2 before A's
	 * thread ends; A's thread sees 1 != 2 and stops, and its queued adds are skipped.
	 */
	private volatile int loadGeneration;

	ItemViewController(AppWindowController appWindow, MainView fileCollectionController) {
		super(appWindow, fileCollectionController);
	}
	@Override
	protected @FXML void initialize() {
		super.initialize();
		
		Image listViewIconImage = ImageLoad.load(ImageLoad.class.getResourceAsStream("listview_icon.png"), 12, 12, true, true);
		ImageView listViewIcon = new ImageView(listViewIconImage);
		listViewToggle = new ToggleButton("", listViewIcon);
		listViewToggle.setStyle("-fx-font-size: 11;");

		Image coverflowIconImage = ImageLoad.load(ImageLoad.class.getResourceAsStream("coverflow_icon.png"), 12, 12, true,
				true);
		ImageView coverflowIcon = new ImageView(coverflowIconImage);
		coverflowToggle = new ToggleButton("", coverflowIcon);
		coverflowToggle.setStyle("-fx-font-size: 11;");

		viewToggle = new SegmentedButton(listViewToggle, coverflowToggle);

		// The list toggle is selected before the listener is added, so this initial selection does
		// not reach the listener.
		viewToggle.getToggleGroup().selectToggle(listViewToggle);
		viewToggle.getToggleGroup().selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
				// Only the cover flow is removed; itemsPane stays in place, so the list shows
				// again without a rebuild.
				if (newValue == listViewToggle) {
					if(coverFlowView != null) {
						viewOptionsStackPane.getChildren().remove(coverFlowView);
					}
				} else if (newValue == coverflowToggle) {
					if(coverFlowView != null) {
						// A cover flow that was already built is re-added as it is, so it holds
						// only the thumbnails that existed when it was first built.
						viewOptionsStackPane.getChildren().add(coverFlowView);
					} else {
						// Build the cover flow from the thumbnails currently shown in the list
						ObservableList<Node> nodes = itemsPane.getChildren();
						// With no thumbnails yet, nothing is built and coverFlowView stays null,
						// so a later switch tries again.
						if(nodes.size() > 0) {
							List<Image> images = new ArrayList<>();
							List<String> names = new ArrayList<>();
							List<PageLocation> filePages = new ArrayList<PageLocation>();
							for (Node node : nodes) {
								// The three lists are filled in step, so a position in images is
								// also the position of that page in filePages.
								if(node instanceof StackPane) {
									StackPane stackPane = (StackPane)node;
									VBox vBox = (VBox)stackPane.getChildren().get(0);
									ImageView imageView = (ImageView)vBox.getChildren().get(0);
									Label text = (Label)vBox.getChildren().get(1);
									images.add(imageView.getImage());
									names.add(text.getText());
									PageLocation filePage = (PageLocation)stackPane.getUserData();
									filePages.add(filePage);
								}
							}
							
							coverFlowView = new CoverFlow(images.toArray(new Image[0]), names.toArray(new String[0]));
							ItemListener onClickListener = new ItemListener() {
							    @Override
							    public void onItemActivated(Image image) {
							    	// indexOf maps the activated image back to its position; a
							    	// result of -1 means the image is not in the list and is
							    	// ignored.
							    	int index = images.indexOf(image);
							    	if(index >= 0) {
							    		PageLocation filePage = filePages.get(index);
							    		if(filePage != null) {
							    			ImageViewer.open(filePage.getPageFile().getAbsolutePath(), appWindow.stage);
							    		}
							    	}
							    }
							};
	
							coverFlowView.setListener(onClickListener);
							viewOptionsStackPane.getChildren().add(coverFlowView);
						}
					}
				}
			}
		});
		// Both toolbars are emptied here; loadItem adds back the buttons that fit each item type.
		toolBar.getItems().clear();
		rightToolBar.getItems().clear();

		editButton = new Button("Edit");
		editButton.setStyle("-fx-font-size: 11;");
		
		exportPdfButton = new Button("Export As PDF");
		exportPdfButton.setStyle("-fx-font-size: 11;");
		
		printButton = new Button("Print");
		printButton.setStyle("-fx-font-size: 11;");
		
		openFileButton = new Button("Open File");
		openFileButton.setStyle("-fx-font-size: 11;");

		revealButton = new Button("Reveal In Finder");
		revealButton.setStyle("-fx-font-size: 11;");

		infoButton = new Button("Info");
		infoButton.setStyle("-fx-font-size: 11;");
		
		optionsMenuButton = new MenuButton();
		optionsMenuButton.setPrefWidth(25);
		optionsMenuButton.setMaxWidth(25);
		optionsMenuButton.setMinWidth(25);
		optionsMenuButton.setStyle("-fx-font-size: 11;");
	}


	public FileItem getCurrentItem() {
		return currentItem;
	}
	/**
	 * Must run on the FX thread because it changes scene nodes directly; the threads it starts
	 * reach the scene only through Platform.runLater.
	 */
	void loadItem(FileItem fileItem) {
		System.gc();
		this.currentItem = fileItem;
		// Pre-increment, so the captured value equals the new loadGeneration and the threads
		// started below count as current.
		final int generation = ++loadGeneration;
		
    	AppProfile profile = appDatabase.getProfileForFile(currentItem);
		fileCollection.pushHistory(0, null);
		// Read after pushHistory, so the back and forward buttons reflect the history after the
		// push.
		this.backButton.setDisable(!fileCollection.canGoBack());
		this.forwardButton.setDisable(!fileCollection.canGoForward());

		// Each handler is first reset, so an action wired for the previous item does not carry
		// over; the branches below wire only the buttons their item type uses.
		editButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			}
		});
		
		exportPdfButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			}
		});
		
		printButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				
			}
		});
		
		openFileButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			}
		});
		
		revealButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			}
		});
		
		infoButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			}
		});
				
		// The list toggle is selected only after coverFlowView is nulled, so if the listener
		// fires, its null check turns it into a no-op.
		if(coverFlowView != null) {
			viewOptionsStackPane.getChildren().remove(coverFlowView);
			coverFlowView = null;
		}
		viewToggle.getToggleGroup().selectToggle(listViewToggle);
		itemsPane.getChildren().clear();

		// Whichever background thread this method starts closes this stage through runLater once
		// it ends.
		final Stage progressStage = AppWindow.createProgressStage(appWindow.stage, null);
		parentBreadCrumbBar.getChildren().clear();
		BreadCrumbBar<FileItem> breadCrumbBar =   BreadCrumbFactory.create(profile, currentItem, fileCollection);
		parentBreadCrumbBar.getChildren().add(breadCrumbBar);
		
		optionsMenuButton.getItems().clear();
		
		// Each profile menu item is copied into a new MenuItem, with the original kept as its user
		// data.
		ArrayList<MenuItem> menuItems = profile.getMenuItemsFor(currentItem);
		for (final MenuItem appMenuItem : menuItems) {
			MenuItem menuItem = new MenuItem(appMenuItem.getText());
			menuItem.setUserData(appMenuItem);
			optionsMenuButton.getItems().add(menuItem);
			menuItem.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
				}
			});
		}
		
		rightToolBar.getItems().clear();
		// The options button shows only when the profile supplies at least one menu item.
		if(optionsMenuButton.getItems().size() > 0) {
			rightToolBar.getItems().add(optionsMenuButton);
		}

		// Type 1002 items take the page-list branch, with their location read as a scan book
		// folder.
		if (currentItem.getType() == 1002) {
			toolBar.getItems().clear();
			toolBar.getItems().add(backButton);
			toolBar.getItems().add(forwardButton);
			toolBar.getItems().add(editButton);
			toolBar.getItems().add(viewToggle);
			toolBar.getItems().add(exportPdfButton);
			toolBar.getItems().add(printButton);

			// The page list is read on the FX thread and then shared, unchanged, by the loader
			// thread and the export and print handlers.
			final Vector<PageLocation> filePages = scanBookPages(currentItem.getLocation());

			new Thread(new Runnable() {
				@Override
				public void run() {
					for (final PageLocation filePage : filePages) {
						// Checked before each page, so a newer loadItem stops this loop within one
						// page.
						if (generation != loadGeneration) {
							break;
						}
						Image image;
						File file = filePage.getPageFile();
						if (file.exists()) {
							// Small images are loaded at full size, larger ones are scaled down to 512
							boolean loadOrgnl = false;
							try {
								// Example: a 400x300 page is loaded at full size, while a
								// 2000x1500 page is fitted into 512x512 with its ratio kept,
								// giving 512x384. When the size can't be read (null or an
								// exception), the scaled load is used.
								Dimension imageDims = ImageUtils.getImageDimensions(file);
								if(imageDims != null) {
									if( imageDims.getWidth() <= 512 && imageDims.getHeight() <= 512) {
										loadOrgnl = true;
									}
								}
							} catch(Exception ex) {
								AppLogger.logException(ex);
							}
							if(loadOrgnl) {
								image = new Image(file.toURI().toString());
							} else {
								image = new Image(file.toURI().toString(), 512, 512, true, true);
							}
						} else {
							// A missing page file gets a bundled placeholder, so the page still
							// takes its place in the numbering.
							image = ImageLoad.load(ImageLoad.class.getResourceAsStream("404-error-page.jpg"), 512, 512, true, true);
						}
						ImageView imageView = new ImageView(image);
						imageView.setPreserveRatio(true);
						imageView.setStyle("-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.5), 10, 0.5, 0.0, 0.0);");
						// Page indexes start at 0 and labels at 1: index 0 shows "1".
						Label text = new Label((filePage.getPageIndex() + 1) + "");
						text.setTextFill(Color.WHITE);
						VBox vBox = new VBox(5, imageView, text);
						final StackPane stackPane = new StackPane(vBox);
						vBox.setAlignment(Pos.CENTER);
						stackPane.setAlignment(Pos.CENTER);
						// The cover flow builder reads this user data to map each thumbnail back
						// to its page file.
						stackPane.setUserData(filePage);
						stackPane.setOnMouseClicked(new EventHandler<MouseEvent>() {
							@Override
							public void handle(MouseEvent event) {
								if (event.getButton().equals(MouseButton.PRIMARY)) {
									if (event.getClickCount() >= 2) {
										ImageViewer.open(filePage.getPageFile().getAbsolutePath(), appWindow.stage);
									}
								}
							}
						});

						// The generation is checked again when the add runs, because a newer load
						// may have cleared itemsPane after this add was queued.
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								if (generation == loadGeneration) {
									ItemViewController.this.itemsPane.getChildren().add(stackPane);
								}
							}
						});
					}
					// Queued even when the loop broke early, so the progress stage always closes.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							progressStage.close();
						}
					});
				}
			}).start();

			// Exports the page files that exist, in page order, each passed with the format string
			// "JPEG"; missing pages are left out. Then it opens the PDF with the desktop's default
			// handler.
			exportPdfButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					try {
						final FileChooser fileChooser = new FileChooser();
						fileChooser.setTitle("Select file to export as PDF");
						fileChooser.setInitialFileName(currentItem.getName() + ".pdf");
						// A null file means the dialog was cancelled, and nothing is exported.
						final File pdfFile = fileChooser.showSaveDialog(exportPdfButton.getScene().getWindow());
						if (pdfFile != null) {
							final Stage progressStage = AppWindow.createProgressStage(appWindow.stage, "Exporting as PDF...");
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										ArrayList<ImageSource> pdfImages = new ArrayList<ImageSource>();

										PdfWriter images2PDFObj = new PdfWriter();
										for (final PageLocation filePage : filePages) {
											File file = filePage.getPageFile();
											if (file.exists()) {
												ImageSource pdfImage = new ImageSource(file.getAbsolutePath(), "JPEG");
												pdfImages.add(pdfImage);
											}

										}
										images2PDFObj.createPdf(pdfFile.getAbsolutePath(), pdfImages.toArray(new ImageSource[0]));

										// Closed before the PDF is opened, so the progress stage
										// goes away even when opening fails; the catch below also
										// closes it when the export fails.
										AppWindow.closeProgressStage(progressStage);

										try {
											Desktop desktop = Desktop.getDesktop();
											desktop.browse(pdfFile.toURI());
										} catch (Exception e) {
											AppLogger.logException(e);
										}

									} catch(Throwable th) {
										AppLogger.logException(th);
										AppWindow.closeProgressStage(progressStage);
									}
								}
							}).start();
						}
					} catch (Exception ex) {
						AppLogger.logException(ex);
					}
				}
			});
		
			// Every page file is passed in page order, whether or not it exists, and the print job
			// is named after the item.
			printButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					
					
					ArrayList<File> files = new ArrayList<File>();
						
					for(PageLocation pageLocation: filePages) {
						files.add(pageLocation.getPageFile());
					}
			        
				 	FilesPrintJob swingPrinter = new FilesPrintJob(currentItem.getName(), files.toArray(new File[] {}));
				 	swingPrinter.startPrint();
					
				}
			});
		
		
		} else {
			toolBar.getItems().clear();
			toolBar.getItems().add(backButton);
			toolBar.getItems().add(forwardButton);
			toolBar.getItems().add(editButton);
			toolBar.getItems().add(openFileButton);
			// Reveal and Info are added only when the location is non-blank and exists on disk at
			// load time; otherwise their handlers stay as the resets above.
			if (!AppWindow.isBlank(currentItem.getLocation())) {
				if(new File(currentItem.getLocation()).exists()) {
					toolBar.getItems().add(revealButton);
					toolBar.getItems().add(infoButton);											
					revealButton.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							DP.revealFile(currentItem.getLocation());
						}
					});
					infoButton.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							if(new File(currentItem.getLocation()).exists()) {
						
								
							}
						}
					});
				}
			}
			
			// The icon's double-click and the link below call fire on this button, so all three
			// open the item through its profile.
			openFileButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					profile.editFileItem(currentItem);
				}
			});

			new Thread(new Runnable() {
				@Override
				public void run() {
					// The icon pane gets a PageLocation with index 0 and no file, so its user data
					// has the same type as a book page's.
					PageLocation filePage = new PageLocation();
					filePage.setPageIndex(0);
					filePage.setPageFile(null);

					// Starts from the type's large icon, then hands the view and the size 512 to
					// the profile's loadIcon.
					Image image = FileTypeIcons.getLargeIcon(currentItem);
					ImageView imageView = new ImageView(image);
					profile.loadIcon(currentItem, imageView, 512);
					imageView.setPreserveRatio(true);
					imageView.setStyle("-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.5), 10, 0.5, 0.0, 0.0);");
					Label text = new Label((filePage.getPageIndex() + 1) + "");
					text.setTextFill(Color.WHITE);
					VBox vBox = new VBox(5, imageView);
					final StackPane stackPane = new StackPane(vBox);
					vBox.setAlignment(Pos.CENTER);
					stackPane.setAlignment(Pos.CENTER);
					stackPane.setUserData(filePage);
					stackPane.setOnMouseClicked(new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							if (event.getButton().equals(MouseButton.PRIMARY)) {
								if (event.getClickCount() >= 2) {
									openFileButton.fire();
								}
							}
						}
					});

					// The icon and the link are added in one runLater, so they appear together,
					// with the link below the icon.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							ItemViewController.this.itemsPane.getChildren().add(stackPane);
							Hyperlink viewMore = new Hyperlink("Click here to open File");
							viewMore.setStyle("-fx-text-fill: white; -fx-font-size: 14; -fx-font-weight: bold;");
							viewMore.setOnAction(new EventHandler<ActionEvent>() {
								@Override
								public void handle(ActionEvent event) {
									openFileButton.fire();
								}
							});
							ItemViewController.this.itemsPane.getChildren().add(viewMore);
						}
					});

					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							progressStage.close();
						}
					});
				}
			}).start();
		}

		// Passes the current item to the side controller as a one-element array while the loaders
		// may still be running.
		fileCollection.sideController.showFileItems(null, new FileItem[] { currentItem });
		
		editButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			}
		});
				 
	}

	/**
	 * Change and child-added notifications leave this page as it is; only removal or update of the
	 * shown item acts.
	 */
	public void onItemChanged(FileItem oldFileItem, FileItem updatedFileItem, boolean[] changes, Map<String, Object> paramsMap) {
	}
	public void onChildAdded(FileItem parentFileItem, FileItem addedFileItem) {
	}
	public void onChildrenAdded(FileItem parentFileItem, FileItem[] addedChildren) {
	}
	public void onChildListAdded(FileItem parentFileItem,
			ArrayList<FileItem> addedChildren) {
	}
	public void onItemRemoved(FileItem removedFileItem) {
		// Matched by reference, and acted on only while this page is the active controller.
		if(currentItem == removedFileItem) {
			if(fileCollection.getActiveController() == ItemViewController.this) {
				fileCollection.openFileItem(removedFileItem);
			}
		}
	}
	public void onItemUpdated(FileItem updatedFileItem) {
		if(fileCollection.getActiveController() == ItemViewController.this) {
			// Matched by profile id and item id rather than by reference, so an updated copy of
			// the current item still matches.
			if(currentItem.getProfileId() == updatedFileItem.getProfileId() && currentItem.getId() == updatedFileItem.getId()) {
				fileCollection.openFileItem(updatedFileItem);
			}
		}
 	}
	
	/**
	 * The pages of the scan book in that folder, as ScanBookStore loads them: one location a page,
	 * with its index and its file in the book's pages folder.
	 */
	public static Vector<PageLocation> scanBookPages(String bookFilePath) {
		Vector<PageLocation> filePages = new Vector<PageLocation>();
		ScanBook book = ScanBookStore.loadBook(bookFilePath);
		// A book that fails to load gives an empty vector, and the callers loop over it without
		// doing anything.
		if (book != null) {
			for (ScanBookPage page : book.getPages()) {
				PageLocation filePage = new PageLocation();
				// The index is the position in the vector, so pages are numbered 0 to n-1 in the
				// book's order.
				filePage.setPageIndex(filePages.size());
				// Each page file sits in a subfolder of the book folder, named by
				// DP.getString(475), under the page's file name.
				filePage.setPageFile(new File(new File(bookFilePath, DP.getString(475)), page.getFileName()));
				filePages.add(filePage);
			}
		}
		return filePages;
	}

	public void onShow() {
	}
	public void onHide() {
	}
	public void onMenuBarShown(Menu editMenu) {
	}
	// MainView calls these around the loading of a results list; the item page has no progress
	// indicator of its own (loadItem shows its own progress stage), so there is nothing to show here.
	public void showProgress() {
	}
	public void hideProgress() {
	}
	public void onDispose() {
	}
	
}
