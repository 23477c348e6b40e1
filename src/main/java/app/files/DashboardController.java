/*
 * Runs a JavaFX dashboard pane with three parts: a line chart of daily organized counts with a pie
 * chart of organized, skipped and pending items, a list of drop folders, and four date-ranged
 * incoming-file sections fed by a background search. The FXML initialize method wires the
 * controls, loads the ignore rules and starts a worker thread for thumbnail tasks. It then posts
 * createQueues to the FX thread, and createQueues launches the search thread. Each batch of search
 * results is filtered, pruned of nested paths, grouped into related items added within a minute of
 * each other, and routed to the first section that accepts its date. A PathWatch follows renames
 * and deletions of queued files, and OrganizedItemsTracker callbacks refresh the charts. The
 * shared lists pendingTasks, recentItemsQueues, liveFolderChanges and ignoreSettings are each
 * guarded by synchronizing on the list itself.
 */
package app.files;

import app.accountsetup.AppProfile;
import app.accountsetup.DatedName;
import app.accountsetup.EmailAttachmentsProfile;
import app.accountsetup.FileSystemProfile;
import app.action.TriMapper;
import app.files.IncomingFilesSection.QueueItem;
import app.files.PreviewerController.ItemProvider;
import com.pelrivo.app.AbstractDisposable;
import com.pelrivo.app.DP;
import com.pelrivo.app.DateValue;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;
import com.pelrivo.dp.res.images.ImageLoad;
import app.search.engine.SearchCallback;
import app.search.engine.SearchRunner;
import app.error.ItemModifyException;
import app.ui.itemview.FileItemsCollection;
import app.toolkit.AppLogger;
import app.toolkit.ChartTooltips;
import app.search.DateRangeQuery;
import app.search.SearchInfo;
import app.search.SearchInfo.SearchParent;
import app.search.SearchQuery;
import app.search.TagQuery;
import app.sync.MultiFileWatch;
import app.sync.PathWatch;
import app.ui.DebouncedKeyHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

public class DashboardController extends PaneController {

	/**
	 * Owning window; the profile manager, favorites, stage and tab selection all come from it.
	 * dispose sets it to null, so no method here may run after dispose.
	 */
	AppWindowController appWindow;
	/**
	 * Taken from appWindow.getAppSession() in the constructor. It resolves profile ids to
	 * AppProfile objects and stores the ignore rules.
	 */
	DatabaseManager2 profileManager;

	/**
	 * Tab that showOrFocusWindow selects when the dashboard lives inside this window rather than a
	 * separate dashboard window.
	 */
	TabContentPane rightTab;

	/**
	 * Left-pane section returned by createContent; it wraps driveItemsBox, which holds the single
	 * entry added by addLeftPaneItem.
	 */
	private CollapsibleSection collapsibleSection;

	private VBox driveItemsBox;

	@FXML
	protected AnchorPane dashboardRoot;

	@FXML
	protected LineChart<String, Number> itemsOrganizedWithTimeLineChart;
	@FXML
	protected Button itemsOrganizedWithTime7DaysButton;
	@FXML
	protected Button itemsOrganizedWithTime14DaysButton;
	@FXML
	protected Button itemsOrganizedWithTimeMonthButton;
	/**
	 * Which of the three range buttons is active. refreshTimeLineChart maps it to a day count, and
	 * selectTimeRange compares by identity to skip re-selecting the same button.
	 */
	Button selectedTimeButton;

	DebouncedKeyHandler searchTextObserver;

	@FXML
	protected TextField incomingFilesSearchTextField;
	@FXML
	protected ComboBox<ProfileItem> incomingFilesSelectProfileComboBox;
	@FXML
	protected Label incomingFilesSearchTextFieldResultLabel;

	@FXML
	protected Button incomingFilesQueuesSettingsButton;

	@FXML
	protected HBox onMultiIncomingFilesItemsSelectedPane;
	@FXML
	protected Label onMultiIncomingFilesItemsLabel;
	@FXML
	protected Button onMultiIncomingFilesItemsButtonAddTag;
	@FXML
	protected Button onMultiIncomingFilesItemsButtonMove;
	@FXML
	protected Button onMultiIncomingFilesItemsButtonSkip;

	@FXML
	protected VBox incomingFilesQueuesVBox;
	@FXML
	protected Pane incomingFilesQueuesProgressPane;

	@FXML
	protected PieChart organizedStatusPieChart;
	@FXML
	Label organizedDashboardOrganizedStatusWidgetLabel;
	@FXML
	Label skippedDashboardOrganizedStatusWidgetLabel;
	@FXML
	Label pendingDashboardOrganizedStatusWidgetLabel;
	@FXML
	Label organizedDashboardOrganizedStatusWidgetCountLabel;
	@FXML
	Label skippedDashboardOrganizedStatusWidgetCountLabel;
	@FXML
	Label pendingDashboardOrganizedStatusWidgetCountLabel;
	@FXML
	ImageView organizedStatusSmileyImageView;

	@FXML
	Button removeDropFolderButton;
	@FXML
	Button addDropFolderButton;
	/**
	 * Holds the drop folders loaded from DropFolderManager. Multiple selection is enabled in
	 * initialize so the remove button can act on several folders at once.
	 */
	@FXML
	ListView<DropFolder> dropFoldersListView;

	/**
	 * Builds the left-pane section before FXML injection happens. It registers this controller
	 * with the window, and it expands the section only when appWindow.createMenus() returns 1, the
	 * same test isReady and addLeftPaneItem use.
	 */
	public DashboardController(final AppWindowController appWindow, final TabContentPane rightTab) {
		this.appWindow = appWindow;
		this.profileManager = appWindow.getAppSession();
		this.rightTab = rightTab;

		this.driveItemsBox = new VBox();
		this.driveItemsBox.setPadding(new Insets(5, 0, 7, 0));
		Image leftImage = IconImages.largeIcon304;
		this.collapsibleSection = new CollapsibleSection(leftImage, DP.getLabel(19), this.driveItemsBox, null,
				true);

		appWindow.setDashboardController(this);
		if (appWindow.createMenus() == 1) {
			this.collapsibleSection.setExpanded(true);
		} else {
			this.collapsibleSection.setExpanded(false);
		}
	}

	@Override
	public Node createContent() {
		addLeftPaneItem();
		return this.collapsibleSection;
	}

	@FXML
	protected void initialize() {

		// Obtains the tracker singleton up front; the listener that feeds the charts is attached
		// near the end of this method.
		OrganizedItemsTracker.getInstance();

		loadIgnoreSettings();

		// The settings window gets a snapshot array of the current rules plus this controller. Any
		// exception while building or showing it is logged and the dashboard carries on.
		incomingFilesQueuesSettingsButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				try {
					IgnoreListController settings = new IgnoreListController(getIgnoreSettings(),
							DashboardController.this);
					AppWindow.loadWindowWithOwner(DP.getString(245), DP.getLabel(71), settings, false,
							appWindow.getStage(), null);
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		});

		DropFolderManager.getInstance();

		dropFoldersListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Drop folders are read off the FX thread, and the list is filled through runLater because
		// JavaFX controls may only change on the FX thread. A null or empty result leaves the list
		// untouched.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DropFolder[] dropFolders = DropFolderManager.getInstance().loadDropFolders();
				if (dropFolders != null && dropFolders.length > 0) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							dropFoldersListView.getItems().addAll(dropFolders);
						}
					});
				}
			}
		}).start();

		// The filter runs 300 ms after the last key release. The callback may arrive on the
		// debouncer's own thread, so applyFilter is pushed onto the FX thread unless the callback
		// is already there.
		DebouncedKeyHandler incomingFilesSearchTextFieldKeyObserver = new DebouncedKeyHandler(
				new Callback<KeyEvent, Void>() {
					@Override
					public Void call(final KeyEvent param) {
						if (Platform.isFxApplicationThread()) {
							applyFilter();
						} else {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									applyFilter();
								}
							});
						}
						return null;
					}
				}, 300);
		incomingFilesSearchTextField.setOnKeyReleased(incomingFilesSearchTextFieldKeyObserver);
		incomingFilesSearchTextFieldResultLabel.setVisible(false);

		// Index 0 is the entry with a null profile; applyFilter treats index 0 as no profile
		// filter.
		incomingFilesSelectProfileComboBox.getItems().add(new ProfileItem(null, DP.getLabel(72)));
		// addProfile also registers a recent-items queue for each profile that can download, and
		// drainRecentItems later empties these queues into the sections.
		final AppProfile[] appProfiles = profileManager.getAllProfiles();
		for (AppProfile appProfile : appProfiles) {
			addProfile(appProfile);
		}
		incomingFilesSelectProfileComboBox.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<ProfileItem>() {
					@Override
					public void changed(final ObservableValue<? extends ProfileItem> observable,
							final ProfileItem oldValue, final ProfileItem newValue) {
						applyFilter();
					}
				});

		// The multi-selection bar stays hidden until updateSelectionLabel finds at least one
		// selected item.
		onMultiIncomingFilesItemsLabel.setText("");
		this.onMultiIncomingFilesItemsSelectedPane.setVisible(false);
		this.incomingFilesQueuesProgressPane.setVisible(false);

		// The worker must be running before sections start enqueueing ThumbnailLoader tasks
		// through enqueueTask.
		startTaskThread();

		// Opens one previewer over every selected item in all sections, including each item's
		// related items.
		onMultiIncomingFilesItemsButtonAddTag.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				List<QueueItem> selectedIncomingFilesItemsNodes = getSelectedQueueItems();
				previewItems(selectedIncomingFilesItemsNodes.toArray(new QueueItem[0]));
			}
		});

		// Does what a drag of the selection onto a folder does: moves the files into the chosen
		// folder, then skips the results and removes the items from the sections.
		onMultiIncomingFilesItemsButtonMove.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				FileDragDrop.DragPayload dragPayload = FileDragDrop.createDashboardPayload(DashboardController.this, getSelectedQueueItems());
				File folder = dragPayload == null ? null : new DirectoryChooser().showDialog(onMultiIncomingFilesItemsButtonMove.getScene().getWindow());
				if (folder != null) {
					FileDragDrop.performDrop(onMultiIncomingFilesItemsButtonMove, dragPayload, profileManager.getRootProfile().getFileItemByPath(folder.getAbsolutePath(), 0));
				}
			}
		});

		// For each section, the search results of the selected nodes go to markOrganized on a
		// background thread, while the nodes leave the section at once. A section with no
		// selection passes an empty array, which changes nothing.
		onMultiIncomingFilesItemsButtonSkip.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				ObservableList<Node> queuesNodes = incomingFilesQueuesVBox.getChildren();
				for (Node node : queuesNodes) {
					IncomingFilesSection queue = (IncomingFilesSection) node;

					List<QueueItem> selectedUIItems = queue.getSelectedItems();
					SearchResultObj[] searchResultObjs = new SearchResultObj[selectedUIItems.size()];
					for (int i = 0; i < selectedUIItems.size(); i++) {
						QueueItem fileItemUINode = selectedUIItems.get(i);
						searchResultObjs[i] = fileItemUINode.getSearchResult();
					}
					markOrganized(searchResultObjs, false);
					queue.removeItems(selectedUIItems);
				}
			}
		});

		organizedStatusPieChart.setLabelsVisible(false);
		organizedStatusPieChart.setAnimated(true);
		organizedStatusPieChart.setLegendVisible(false);

		// Each status label gets a 10 by 10 swatch pane as its graphic, 16 pixels from the text.
		// The styles come from DP strings.
		int GraphicTextGap = 16;
		int GraphicNodeSize = 10;
		Pane organizedGraphicNode = new Pane();
		Pane skippedGraphicNode = new Pane();
		Pane pendingGraphicNode = new Pane();
		organizedGraphicNode.setPrefSize(GraphicNodeSize, GraphicNodeSize);
		skippedGraphicNode.setPrefSize(GraphicNodeSize, GraphicNodeSize);
		pendingGraphicNode.setPrefSize(GraphicNodeSize, GraphicNodeSize);
		organizedGraphicNode.setStyle(DP.getString(252));
		skippedGraphicNode.setStyle(DP.getString(253));
		pendingGraphicNode.setStyle(DP.getString(254));
		organizedDashboardOrganizedStatusWidgetLabel.setGraphicTextGap(GraphicTextGap);
		skippedDashboardOrganizedStatusWidgetLabel.setGraphicTextGap(GraphicTextGap);
		pendingDashboardOrganizedStatusWidgetLabel.setGraphicTextGap(GraphicTextGap);
		organizedDashboardOrganizedStatusWidgetLabel.setGraphic(organizedGraphicNode);
		skippedDashboardOrganizedStatusWidgetLabel.setGraphic(skippedGraphicNode);
		pendingDashboardOrganizedStatusWidgetLabel.setGraphic(pendingGraphicNode);

		// The 7-day range is the default. It has to be set before the chart refresh posted below,
		// which reads it to pick the day count.
		selectedTimeButton = itemsOrganizedWithTime7DaysButton;
		itemsOrganizedWithTimeLineChart.setLegendVisible(false);
		itemsOrganizedWithTimeLineChart.setAnimated(false);
		itemsOrganizedWithTime7DaysButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				selectTimeRange(itemsOrganizedWithTime7DaysButton);
			}
		});

		itemsOrganizedWithTime14DaysButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				selectTimeRange(itemsOrganizedWithTime14DaysButton);
			}
		});

		itemsOrganizedWithTimeMonthButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				selectTimeRange(itemsOrganizedWithTimeMonthButton);
			}
		});

		// The three runLater posts run on the FX thread in the order posted. refreshPieChart in
		// the third post reads the slice fields that initPieChart creates in the second, so the
		// posts must not be reordered or merged the other way round.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				appWindow.setWindowTitle(DP.getLabel(74));
			}
		});

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				createQueues();
				initPieChart();
			}
		});

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				refreshTimeLineChart();
				refreshPieChart();
			}
		});

		// Tracker callbacks by type: 1 rebuilds the line chart; 2 carries an Integer count for the
		// newest chart point; 3 refreshes the pie chart; 4 carries an Object[] whose first two
		// entries are Integer organized and skipped totals for the count labels.
		OrganizedItemsTracker.getInstance().setListener(new OrganizedItemsTracker.ReloadListener() {
			@Override
			public void onReload(final int reloadType, final Object object) {
				switch (reloadType) {
				case 1:
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							refreshTimeLineChart();
						}
					});
					break;
				case 2:
					// currentDayData stays null until refreshTimeLineChart has built a series, so
					// updates that arrive earlier are dropped. The tooltip is added again after
					// the value changes.
					if (currentDayData != null) {
						int itemsOrganizedCountsForCurrentDate = (Integer) object;
						currentDayData.setYValue(itemsOrganizedCountsForCurrentDate);
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								itemsOrganizedWithTimeLineChart.requestLayout();
								ChartTooltips.addDataTooltip(currentDayData, "", DP.getLabel(82));
							}
						});
					}
					break;
				case 3:
					// Called directly on the tracker's thread; refreshPieChart itself posts its
					// label and image updates to the FX thread.
					refreshPieChart();
					break;
				case 4: {
					Object[] objects = (Object[]) object;
					final int totalOrganizedItemsFor7Days = (Integer) objects[0];
					final int totalSkippedItemsFor7Days = (Integer) objects[1];
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							organizedDashboardOrganizedStatusWidgetCountLabel.setText(totalOrganizedItemsFor7Days + "");
							skippedDashboardOrganizedStatusWidgetCountLabel.setText(totalSkippedItemsFor7Days + "");
							// Pending is recomputed from the sections at this point instead of
							// being taken from the callback data.
							pendingDashboardOrganizedStatusWidgetCountLabel.setText(getPendingCount() + "");
						}
					});
					break;
				}
				default:
					break;
				}
			}
		});

		// Cells are reused, so an empty cell must clear both text and icon; otherwise it would
		// keep showing a folder it no longer holds. Every created cell also gets the drag-and-drop
		// handlers.
		Image folderImage = FileTypeIcons.FOLDER_ICON_12;
		dropFoldersListView.setCellFactory(new Callback<ListView<DropFolder>, ListCell<DropFolder>>() {
			@Override
			public ListCell<DropFolder> call(final ListView<DropFolder> param) {
				final ListCell<DropFolder> listCell = new ListCell<DropFolder>() {
					private ImageView iconView = new ImageView();

					@Override
					public void updateItem(final DropFolder item, final boolean empty) {
						super.updateItem(item, empty);
						if (empty) {
							setText(null);
							setGraphic(null);
						} else {
							iconView.setImage(folderImage);
							setText(item.toString());
							setGraphic(iconView);
						}
					}
				};
				FileDragDrop.installListCellDragHandlers(DashboardController.this, listCell);
				return listCell;
			}
		});
		// Only a primary-button double click reveals the folder; single clicks just select.
		dropFoldersListView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(final MouseEvent event) {
				if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() > 1) {
					DropFolder selectedItem = dropFoldersListView.getSelectionModel().getSelectedItem();
					if (selectedItem != null) {
						DP.revealFile(selectedItem.folderPath);
					}
				}
			}
		});
		// The chooser is owned by the window that holds the button. The list gains the folder only
		// when DropFolderManager accepts it, so a rejected folder never appears.
		addDropFolderButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				Node source = (Node) event.getSource();
				Stage stage = (Stage) source.getScene().getWindow();

				DirectoryChooser directoryChooser = new DirectoryChooser();
				directoryChooser.setTitle(DP.getLabel(75));
				File file = directoryChooser.showDialog(stage);
				if (file != null) {
					DropFolder dropFolder = new DropFolder(file.getAbsolutePath());
					boolean res = DropFolderManager.getInstance().addDropFolder(dropFolder);
					if (res) {
						dropFoldersListView.getItems().add(dropFolder);
					}
				}
			}
		});
		// Removal runs on a worker thread behind a progress window. Each folder the manager
		// removes leaves the list on the FX thread, a failure is logged and the loop moves on, and
		// the progress window closes after the last folder.
		removeDropFolderButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				final ObservableList<DropFolder> selectedItems = dropFoldersListView.getSelectionModel()
						.getSelectedItems();
				if (selectedItems != null && selectedItems.size() > 0) {
					final Stage progressStage = AppWindow.createProgressStage(appWindow.getStage(), null);
					new Thread(new Runnable() {
						public void run() {
							DropFolder[] dropFolders = selectedItems.toArray(new DropFolder[0]);
							for (final DropFolder dropFolder : dropFolders) {
								try {
									boolean res = DropFolderManager.getInstance().removeDropFolder(dropFolder);
									if (res) {
										Platform.runLater(new Runnable() {
											@Override
											public void run() {
												dropFoldersListView.getItems().remove(dropFolder);
											}
										});
									}
								} catch (ItemModifyException e) {
									AppLogger.logException(e);
								}
							}
							AppWindow.closeProgressStage(progressStage);
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Sets the label directly, so callers must be on the FX thread. The value is the sum of
	 * countItems over the sections.
	 */
	public void refreshPendingCount() {
		pendingDashboardOrganizedStatusWidgetCountLabel.setText(getPendingCount() + "");
	}

	/**
	 * FIFO of tasks for queueThread, guarded by synchronizing on the Vector itself, as both
	 * enqueueTask and the worker loop do.
	 */
	private Vector<Runnable> pendingTasks = new Vector<Runnable>();
	private Thread queueThread;

	/**
	 * Adds the task and then interrupts the worker, which cuts short its 100-second idle sleep so
	 * the task starts almost at once. If the worker does not exist yet, the task waits in the
	 * queue.
	 */
	public void enqueueTask(final ThumbnailLoader showPreviewSearchResultItem) {
		synchronized (pendingTasks) {
			pendingTasks.add(showPreviewSearchResultItem);
			if (queueThread != null) {
				try {
					queueThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each pass takes at most one task under the lock and runs it outside the lock, so enqueueTask
	 * is not blocked by a slow task. The thread sleeps only when the queue is empty: three queued
	 * tasks run back to back, and then it idles for 100000 ms unless interrupted.
	 */
	private void startTaskThread() {
		this.queueThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Runnable currentRunnable = null;
						synchronized (pendingTasks) {
							if (pendingTasks.size() > 0) {
								currentRunnable = pendingTasks.remove(0);
							}
						}
						if (currentRunnable != null) {
							try {
								// A failing task is logged and the loop goes on; the outer catch
								// keeps the thread alive whatever happens.
								currentRunnable.run();
							} catch (Throwable e) {
								AppLogger.logException(e);
							}
						}
						boolean shouldSleep = false;
						synchronized (pendingTasks) {
							shouldSleep = pendingTasks.size() == 0;
						}
						if (shouldSleep) {
							try {
								Thread.sleep(100000);
							} catch (Exception e) {
							}
						}
					} catch (Throwable e) {
						AppLogger.logException(e);
					}
				}
			}
		});
		// The controller's hashCode is appended to the name so each controller's worker thread can
		// be told apart.
		this.queueThread.setName(DP.getString(246) + this.hashCode());
		this.queueThread.start();
	}

	/**
	 * Runs on queueThread through enqueueTask and fills an ImageView for one search result.
	 * Virtual items get a thumbnail from their own profile, using size for all four dimensions.
	 * Other items get the large type icon, set on the FX thread. If the file item cannot be
	 * loaded, the view is left unchanged.
	 */
	public class ThumbnailLoader implements Runnable {
		SearchResultObj searchResult;
		ImageView imageView;
		int size;

		public ThumbnailLoader(final SearchResultObj searchResultObj, final ImageView imageView, final int size) {
			this.searchResult = searchResultObj;
			this.imageView = imageView;
			this.size = size;
		}

		@Override
		public void run() {
			FileItem fileItem = loadFileItem(this.searchResult, 0);
			if (fileItem != null) {
				if (FileTypeIcons.isVirtualItem(fileItem)) {
					AppProfile appProfile = profileManager.getProfileForFile(fileItem);
					appProfile.loadThumbnail(fileItem, this.imageView, this.size, this.size, this.size, this.size, true,
							false, null);
				} else {
					final Image image = FileTypeIcons.getLargeIcon(fileItem);
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							imageView.setImage(image);
						}
					});
				}
			}
		}
	}

	/**
	 * A profile id of 0 stands for the root profile; any other id is looked up, and the result is
	 * null when no profile matches. loadType is passed to the profile unchanged; ThumbnailLoader
	 * and organizeItem use 0, the other callers use 286331153.
	 */
	public FileItem loadFileItem(final SearchResultObj searchResultObj, final int loadType) {
		AppProfile appProfile;
		if (searchResultObj.profileId == 0) {
			appProfile = profileManager.getRootProfile();
		} else {
			appProfile = profileManager.getProfile(searchResultObj.profileId);
		}
		if (appProfile != null) {
			FileItem fileItem = appProfile.getFileItemByPath(searchResultObj.path, loadType);
			return fileItem;
		}
		return null;
	}

	/**
	 * Does nothing when the button is already selected. Otherwise every button loses both style
	 * classes and gets exactly one back, the selected class for the new button and the normal
	 * class for the rest, so no duplicates pile up; then the chart is rebuilt for the new range.
	 */
	protected void selectTimeRange(final Button itemsOrganizedWithTimeNewButton) {
		if (itemsOrganizedWithTimeNewButton == selectedTimeButton) {
			return;
		}
		selectedTimeButton = itemsOrganizedWithTimeNewButton;
		ArrayList<Button> allButtons = new ArrayList<Button>();
		allButtons.add(itemsOrganizedWithTime7DaysButton);
		allButtons.add(itemsOrganizedWithTime14DaysButton);
		allButtons.add(itemsOrganizedWithTimeMonthButton);

		for (Button button : allButtons) {
			button.getStyleClass().removeAll(DP.getString(260), DP.getString(259));
			if (button == selectedTimeButton) {
				button.getStyleClass().add(DP.getString(260));
			} else {
				button.getStyleClass().add(DP.getString(259));
			}
		}
		refreshTimeLineChart();
	}

	/**
	 * Creates the one left-pane entry. A click on it calls showOrFocusWindow, and it starts
	 * selected under the same createMenus() == 1 test as the constructor. The dispose callback
	 * clears the click handler, which drops the handler's reference back to this controller.
	 */
	private void addLeftPaneItem() {
		EventHandler<MouseEvent> onClickCallback = (new EventHandler<MouseEvent>() {
			@Override
			public void handle(final MouseEvent event) {
				Object source = event.getSource();
				if (source != null) {
					if (source instanceof DriveItemPane) {
						showOrFocusWindow();
					}
				}
			}
		});
		Image leftImage = IconImages.smallIcon306;
		final DriveItemPane leftPaneDriveItem = new DriveItemPane(leftImage, DP.getLabel(74), null, false);
		driveItemsBox.getChildren().add(leftPaneDriveItem);
		leftPaneDriveItem.setOnMouseClicked(onClickCallback);

		if (appWindow.createMenus() == 1) {
			leftPaneDriveItem.setSelected(true);
		}

		addDisposeCallback(new AbstractDisposable.DisposeCallback() {
			@Override
			public void onDispose() {
				leftPaneDriveItem.setOnMouseClicked(null);
			}
		});
	}

	@Override
	public boolean isReady() {
		if (appWindow.createMenus() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * When createMenus() is 0 and the window manager has a dashboard window, that window's stage
	 * is shown or brought to the front. In every other case, including when no such window exists,
	 * rightTab is selected in this window. The local appWindow hides the field inside the if
	 * block.
	 */
	public void showOrFocusWindow() {
		if (appWindow.createMenus() == 0) {
			AppWindowController appWindow = AppWindowManager.getInstance().getDashboardWindow();
			if (appWindow != null) {
				if (appWindow.getStage().isShowing()) {
					appWindow.getStage().toFront();
				} else {
					appWindow.getStage().show();
				}
				return;
			}
		}
		this.appWindow.selectTab(this.rightTab);
	}

	/**
	 * Picks the day count from the selected button: 7, 14, or the current day of the month for the
	 * month button, so on the 23rd it asks for 23 days; 1 if no button matches. Each map entry
	 * becomes a point labelled with its day of month, and currentDayData ends up as the last entry
	 * in the map's order, which tracker callback type 2 later updates. The chart data is changed
	 * directly, so this must run on the FX thread.
	 */
	protected void refreshTimeLineChart() {
		itemsOrganizedWithTimeLineChart.getData().clear();

		int days = 1;
		if (selectedTimeButton == itemsOrganizedWithTime7DaysButton) {
			days = 7;
		} else if (selectedTimeButton == itemsOrganizedWithTime14DaysButton) {
			days = 14;
		} else if (selectedTimeButton == itemsOrganizedWithTimeMonthButton) {
			Calendar fromDate = Calendar.getInstance();
			days = fromDate.get(Calendar.DAY_OF_MONTH);
		}

		OrganizedItemsTracker itemsOrganizeService = OrganizedItemsTracker.getInstance();
		Map<Long, Integer> itemsOrganizedCountsMap = itemsOrganizeService.getDailyCounts(days);
		Set<Entry<Long, Integer>> itemsOrganizedCountsMapEntrySet = itemsOrganizedCountsMap.entrySet();

		XYChart.Series<String, Number> series = new XYChart.Series<String, Number>();

		for (Entry<Long, Integer> entry : itemsOrganizedCountsMapEntrySet) {
			long date = entry.getKey();
			int count = entry.getValue();

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			Data<String, Number> data = new Data<String, Number>(day + "", count);
			series.getData().add(data);
			currentDayData = data;
		}
		itemsOrganizedWithTimeLineChart.getData().add(series);
		// Tooltips are attached in a later pulse, after the chart has created nodes for the new
		// points.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				itemsOrganizedWithTimeLineChart.requestLayout();
				ChartTooltips.addSeriesTooltips(itemsOrganizedWithTimeLineChart, "", DP.getLabel(82));
			}
		});
	}

	/**
	 * Last point of the current series; tracker callback type 2 changes its value in place.
	 */
	XYChart.Data<String, Number> currentDayData;
	/**
	 * The three slices and four smiley images are created by initPieChart; refreshPieChart
	 * dereferences them, so it must not run before initPieChart.
	 */
	PieChart.Data organizedPieData;
	PieChart.Data skippedPieData;
	PieChart.Data pendingPieData;
	Image smileyHappy;
	Image smileyOk;
	Image smileyNeutral;
	Image smileySad;

	/**
	 * Loads the four smiley images from the ImageLoad class's resources, filling the DP format
	 * string with indexes 1 to 4. All three slices start at 0, and the first refresh fills in the
	 * real values.
	 */
	protected void initPieChart() {
		smileyHappy = ImageLoad.load(
				ImageLoad.class.getResourceAsStream(String.format(DP.getString(271), 1)));
		smileyOk = ImageLoad.load(
				ImageLoad.class.getResourceAsStream(String.format(DP.getString(271), 2)));
		smileyNeutral = ImageLoad.load(
				ImageLoad.class.getResourceAsStream(String.format(DP.getString(271), 3)));
		smileySad = ImageLoad.load(
				ImageLoad.class.getResourceAsStream(String.format(DP.getString(271), 4)));

		PieChart pieChart = organizedStatusPieChart;
		organizedPieData = new PieChart.Data(DP.getLabel(83), 0);
		skippedPieData = new PieChart.Data(DP.getLabel(84), 0);
		pendingPieData = new PieChart.Data(DP.getLabel(85), 0);
		pieChart.getData().addAll(organizedPieData, skippedPieData, pendingPieData);

		ChartTooltips.addPieTooltips(pieChart, "", DP.getLabel(86));

		organizedStatusPieChart.requestLayout();
	}

	/**
	 * Organized and skipped are the tracker's weekly totals, and pending is the current item count
	 * of the sections. A slice and its tooltip change only when the new value differs from the
	 * slice's value truncated to int.
	 */
	protected void refreshPieChart() {

		OrganizedItemsTracker itemsOrganizeService = OrganizedItemsTracker.getInstance();

		int organized = itemsOrganizeService.getWeeklyOrganized();
		int skipped = itemsOrganizeService.getWeeklySkipped();
		int pending = getPendingCount();

		if (((int) organizedPieData.getPieValue()) != organized) {
			organizedPieData.setPieValue(organized);
			ChartTooltips.addPieDataTooltip(organizedPieData, "", DP.getLabel(86));
		}
		if (((int) skippedPieData.getPieValue()) != skipped) {
			skippedPieData.setPieValue(skipped);
			ChartTooltips.addPieDataTooltip(skippedPieData, "", DP.getLabel(86));
		}
		if (((int) pendingPieData.getPieValue()) != pending) {
			pendingPieData.setPieValue(pending);
			ChartTooltips.addPieDataTooltip(pendingPieData, "", DP.getLabel(86));
		}

		// Score is (organized + skipped) * 100 / total with integer division. For example, 5
		// organized, 1 skipped and 4 pending give 600 / 10 = 60, which is not above 60, so the
		// second image is picked. With a total of 0 the score is 100.
		int total = organized + skipped + pending;
		Image smileyImage = smileyHappy;
		int organizedValue = 0;
		if (total > 0) {
			organizedValue = ((organized + skipped) * 100) / total;
		} else {
			organizedValue = 100;
		}

		// Bands: above 60 picks smileyHappy, above 40 smileyOk, above 20 smileyNeutral, and
		// anything else smileySad.
		if (organizedValue > 60) {
			smileyImage = smileyHappy;
		} else if (organizedValue > 40) {
			smileyImage = smileyOk;
		} else if (organizedValue > 20) {
			smileyImage = smileyNeutral;
		} else {
			smileyImage = smileySad;
		}

		final Image smileyImageFinal = smileyImage;
		// The image view's userData remembers the image last shown, so the image is only replaced
		// when the band changes.
		final Object existingImage = organizedStatusSmileyImageView.getUserData();
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (smileyImageFinal != existingImage) {
					organizedStatusSmileyImageView.setImage(smileyImageFinal);
					organizedStatusSmileyImageView.setUserData(smileyImageFinal);
				}
				organizedDashboardOrganizedStatusWidgetCountLabel.setText(organized + "");
				skippedDashboardOrganizedStatusWidgetCountLabel.setText(skipped + "");
				pendingDashboardOrganizedStatusWidgetCountLabel.setText(pending + "");

				organizedStatusPieChart.requestLayout();
			}
		});
	}

	/**
	 * Replaces all sections with four new ones built with indexes 0 to 3. Results and recent items
	 * go to the first section in this child order whose isAfterRangeStart accepts the date, so
	 * this order decides where an item lands. The search starts only after the sections exist,
	 * because routing reads incomingFilesQueuesVBox.
	 */
	protected void createQueues() {
		incomingFilesQueuesVBox.getChildren().clear();

		IncomingFilesSection todayIncomingFilesQueuePane = new IncomingFilesSection(this,
				0, false, true);
		IncomingFilesSection yesterdayIncomingFilesQueuePane = new IncomingFilesSection(this,
				1, true, true);
		IncomingFilesSection last3daysIncomingFilesQueuePane = new IncomingFilesSection(this,
				2, true, true);
		IncomingFilesSection last7daysIncomingFilesQueuePane = new IncomingFilesSection(this,
				3, true, false);
		incomingFilesQueuesVBox.getChildren().addAll(todayIncomingFilesQueuePane, yesterdayIncomingFilesQueuePane,
				last3daysIncomingFilesQueuePane, last7daysIncomingFilesQueuePane);

		startIncomingFilesSearch();
	}

	/**
	 * Orders by dateAdded only and never returns 0. A TreeSet using it therefore keeps every item
	 * even when two share a timestamp, instead of dropping the later one as a duplicate.
	 */
	Comparator<SearchResultObj> searchResultComparator = new Comparator<SearchResultObj>() {
		@Override
		public int compare(final SearchResultObj searchResultObj1, final SearchResultObj searchResultObj2) {
			return searchResultObj1.dateAdded < searchResultObj2.dateAdded ? -1 : 1;
		}
	};

	/**
	 * Compares only the path part of each result line and ignores the date part. So two lines with
	 * the same path but different dates compare equal, and the TreeSet in onResults keeps just the
	 * first. Without the separator rule, "/d/a.txt" ('.' is 46) would sort between "/d/a" and
	 * "/d/a/f" ('/' is 47). With it, a folder is followed directly by all of its descendants,
	 * which the pruning loop in onResults depends on.
	 */
	Comparator<String> pathComparator = new Comparator<String>() {
		@Override
		public int compare(final String searchResultPath1, final String searchResultPath2) {
			String filePath1 = extractPath(searchResultPath1);
			String filePath2 = extractPath(searchResultPath2);
			int len1 = filePath1.length();
			int len2 = filePath2.length();
			int lim = Math.min(len1, len2);
			int k = 0;

			while (k < lim) {
				char c1 = filePath1.charAt(k);
				char c2 = filePath2.charAt(k);
				if (c1 != c2) {
					if (c1 == File.separatorChar) { // a separator sorts before any other character
						return -1;
					}
					if (c2 == File.separatorChar) {
						return 1;
					}
					return c1 - c2;
				}
				k++;
			}
			return len1 - len2;
		}
	};

	/**
	 * Returns the path part when the line splits into exactly two parts, and an empty string
	 * otherwise, including when splitResultLine returns null.
	 */
	static String extractPath(final String searchResultPath) {
		String result[] = splitResultLine(searchResultPath);
		if (result != null && result.length == 2) {
			return result[0];
		}
		return "";
	}

	/**
	 * Splits a result line at the platform's separator; String.split reads the separator as a
	 * regular expression. On platforms that are neither Windows nor Mac the result is null.
	 */
	static String[] splitResultLine(final String searchResultPath) {
		String result[] = null;
		if (Env.isWindows()) {
			result = searchResultPath.split(DP.getString(261));
		} else if (Env.isMac()) {
			result = searchResultPath.split(DP.passThrough("   System.DateCreated = "));
		}
		return result;
	}

	/**
	 * One queued entry: a path, dateAdded in epoch milliseconds, a profile id (0 unless set, which
	 * loadFileItem maps to the root profile), an optional display-name override, and the related
	 * items grouped under it.
	 */
	static class SearchResultObj {
		int profileId;
		String path;
		long dateAdded;
		String customName;
		String defaultName;

		/**
		 * Only this relation type makes hasRelations true; previewItems also checks for it when
		 * building a title.
		 */
		public final static int RELATION_SIMILAR = 2;
		int relationType;
		List<SearchResultObj> relations;

		/**
		 * File built on first use and rebuilt by setPath, so existence checks after a rename look
		 * at the new path.
		 */
		private File cachedFile;

		public SearchResultObj(final String filePath, final long time) {
			this.path = filePath;
			this.dateAdded = time;
		}

		/**
		 * Expects a line holding a path, the separator and a timestamp, and parses the timestamp
		 * with the shared GMT ISO format. A parse failure is logged and, like a line that does not
		 * split into two, gives null, which callers skip.
		 */
		public static SearchResultObj fromResultString(final String resultStr) {
			String result[] = splitResultLine(resultStr);
			if (result != null && result.length == 2) {
				final String filePath = result[0];
				try {
					SimpleDateFormat simpleDateFormat = DateValue.isoTimestampFormatGmt;
					Date date = simpleDateFormat.parse(result[1]);
					SearchResultObj searchResultObj = new SearchResultObj(filePath, date.getTime());
					return searchResultObj;
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
			return null;
		}

		/**
		 * Appends the item and overwrites relationType with the type given last.
		 */
		public void addRelation(final SearchResultObj relationObj, final int newRelationType) {
			if (this.relations == null) {
				this.relations = new ArrayList<SearchResultObj>();
			}
			this.relations.add(relationObj);

			this.relationType = newRelationType;
		}

		public List<SearchResultObj> getRelations() {
			return this.relations;
		}

		public boolean hasRelations() {
			if (this.relationType == RELATION_SIMILAR && this.relations != null && this.relations.size() > 0) {
				return true;
			}
			return false;
		}

		public File getFile() {
			if (this.cachedFile == null) {
				this.cachedFile = new File(this.path);
			}
			return this.cachedFile;
		}

		public boolean isFile() {
			return getFile().isFile();
		}

		public boolean isDirectory() {
			return getFile().isDirectory();
		}

		public void setCustomName(final String name) {
			this.customName = name;
		}

		/**
		 * The default name is taken from the file name on the first call and cached. customName,
		 * set by drainRecentItems from the loaded FileItem, takes priority whenever it is present.
		 */
		public String getDisplayName() {
			if (this.defaultName == null) {
				this.defaultName = getFile().getName();
			}
			return (this.customName != null) ? this.customName : this.defaultName;
		}

		public final static String DEFAULT_EXTENSION = "anyfilefolder";

		/**
		 * Works from the display name, not the path. lastIndexOf('.') must be above 0, so names
		 * without a dot and names such as ".profile" get DEFAULT_EXTENSION. The result is
		 * lower-cased: "Photo.JPG" gives "jpg".
		 */
		public String getExtension() {
			String extension = DEFAULT_EXTENSION;
			String fileName = getDisplayName();
			int i = fileName.lastIndexOf('.');
			if (i > 0) {
				extension = fileName.substring(i + 1);
			}
			return extension.toLowerCase();
		}

		/**
		 * Resets the cached File and default name together with the path, so display name and
		 * extension follow a rename reported by the watcher.
		 */
		public void setPath(final String newFilePath) {
			this.path = newFilePath;
			this.cachedFile = new File(this.path);
			this.defaultName = getFile().getName();
		}

		public boolean exists() {
			return getFile().exists();
		}
	}

	// ------------ MAIN SEARCH START -------------------------
	// one minute
	public static final int ONE_MINUTE_MS = 60 * 1000;

	// 10 minutes
	public static final int SEGMENT_SECONDS = 10 * 60;
	// a minute
	public static final int MINUTE_MS = 60 * 1000;

	/**
	 * Any result line containing this text is dropped in onResults before the user's ignore rules
	 * are checked.
	 */
	private static final String IGNORED_PATH_SEGMENT = DP.getString(262);
	/**
	 * Ends with the platform separator, so it matches only lines for things inside that folder.
	 */
	private static final String IGNORED_FOLDER_PREFIX = DP.getString(251) + File.separator;
	/**
	 * Each entry ends in two spaces and is found with contains on the whole result line. On macOS
	 * the separator after the path starts with spaces, so a path ending in ".plist" produces a
	 * line containing ".plist  " and is dropped, while ".plistx" does not match.
	 */
	private static final List<String> ignoredFileExtensions = Arrays.asList(".plist  ", ".bk  ", ".DS_Store  ",
			".lock  ", ".itl  ");

	/**
	 * Created on the first refreshFromFileSystem call and registered with the root profile; later
	 * calls only replace its path list.
	 */
	PathWatch fileWatcher;
	Thread watcherThread;
	Thread watcherSetupThread;

	SearchRunner currentSearch;

	/**
	 * macOS only: watches favorite folders of the root profile and records renames and new folders
	 * into liveFolderChanges.
	 */
	MultiFileWatch folderWatcher;
	/**
	 * Null until startFolderWatcher runs. It is guarded by synchronizing on the list itself, and
	 * the search loop empties it once a minute into the result callback.
	 */
	ArrayList<String> liveFolderChanges;

	/**
	 * liveSearch is stopped and replaced each time startLiveSearch runs; liveSearchCount only
	 * numbers the thread names, and liveSegment is the segment whose forceRefresh flag a live
	 * update sets.
	 */
	SearchRunner liveSearch;
	int liveSearchCount;

	SearchDurationSegment liveSegment;

	/*
	 * Start Incoming files search and acts as dispatcher
	 * 
	 */

	protected void startIncomingFilesSearch() {
		this.incomingFilesQueuesProgressPane.setVisible(true);

		if (Env.isMac()) {
			startFolderWatcher();
		}

		// Receives result lines from search threads, and also from the loop thread, which replays
		// live folder changes as profile 0. Work runs on the caller's thread; only the pie refresh
		// is posted to the FX thread.
		final SearchCallback incomingFilesSearchResultsCallback = new SearchCallback() {
			@Override
			public void onResults(final int profileId, final String serachResults[], final long[] fileIds) {
				System.gc();

				long startTime = System.currentTimeMillis();
				{
					String[] pathsOrStringIds = serachResults;

					if (pathsOrStringIds.length > 0) {
						// Sorting by path removes lines with the same path and puts every folder
						// directly before its descendants, ready for the pruning pass below.
						TreeSet<String> searchResultPaths = new TreeSet<String>(pathComparator);
						IgnoreSetting[] ignoreSettings = getIgnoreSettings();
						for (String path : pathsOrStringIds) {
							if (!AppWindow.isBlank(path)) {
								boolean shouldAdd = true;

								// Fixed exclusions by substring: mail data, the email attachments
								// root folder and the paths above. Blank lines are skipped before
								// this.
								if (path.contains(IGNORED_PATH_SEGMENT) || path.contains(EmailAttachmentsProfile.ROOT_FOLDER_NAME)
										|| path.contains(IGNORED_FOLDER_PREFIX) || path.contains(Env.EXTENSION_MAIL_DATA)
										|| path.contains(Env.SUFFIX_OMD)) {
									shouldAdd = false;
								} else {
									for (String ignoreFileExt : ignoredFileExtensions) {
										if (path.contains(ignoreFileExt)) {
											shouldAdd = false;
											break;
										}
									}
								}
								if (shouldAdd) {
									// The user's ignore rules run only when the fixed exclusions
									// let the line through; the first matching rule drops it.
									for (IgnoreSetting ignoreSettingItem : ignoreSettings) {
										boolean shouldIgnore = ignoreSettingItem.matchesPath(path);
										if (shouldIgnore) {
											shouldAdd = false;
											break;
										}
									}
								}
								if (shouldAdd) {
									searchResultPaths.add(path);
								}
							}
						}
						List<SearchResultObj> searchResultObjList = new ArrayList<SearchResultObj>();

						// remove all child items in subfolders of parent folder
						// paths
						SearchResultObj parentSearchResultObj = null;
						for (String currentPath : searchResultPaths) {
							if (parentSearchResultObj == null) {
								SearchResultObj currentSearchResultObj = SearchResultObj.fromResultString(currentPath);
								parentSearchResultObj = currentSearchResultObj;
								if (currentSearchResultObj != null) {
									searchResultObjList.add(currentSearchResultObj);
								}
							} else {
								String parentFilePath = parentSearchResultObj.path + File.separator;
								String currentFilePath = extractPath(currentPath);

								if (!currentFilePath.contains(parentFilePath)) {
									SearchResultObj currentSearchResultObj = SearchResultObj.fromResultString(currentPath);
									parentSearchResultObj = currentSearchResultObj;
									if (currentSearchResultObj != null) {
										searchResultObjList.add(currentSearchResultObj);
									}
								}
							}
						}

						// Skips paths already in a section, files that no longer exist, and items
						// whose profile returns a non-zero getFileIdByPath.
						List<String> existingSearchResultObjsPaths = getQueuedPaths();
						List<SearchResultObj> searchResultObjsFolders = new ArrayList<SearchResultObj>();
						Map<String, TreeSet<SearchResultObj>> searchResultObjsParentVsFilesMap = new HashMap<String, TreeSet<SearchResultObj>>();

						for (SearchResultObj searchResultObj : searchResultObjList) {
							if (existingSearchResultObjsPaths.contains(searchResultObj.path)) {
								continue;
							}
							if (!searchResultObj.exists()) {
								continue;
							}

							AppProfile appProfile = profileManager.getProfile(searchResultObj.profileId);
							int organizedStatus = appProfile.getFileIdByPath(searchResultObj.path);
							if (organizedStatus != 0) {
								continue;
							}

							// Folders go straight to the final set as single entries. Files are
							// grouped by parent folder into sets ordered by dateAdded, for the
							// time grouping below.
							if (searchResultObj.isDirectory()) {
								searchResultObjsFolders.add(searchResultObj);
							} else {
								String parentPath = searchResultObj.getFile().getParent();
								TreeSet<SearchResultObj> searchResultObjsByTimeSameParentFiles;
								if (!searchResultObjsParentVsFilesMap.containsKey(parentPath)) {
									searchResultObjsByTimeSameParentFiles = new TreeSet<SearchResultObj>(
											searchResultComparator);
									searchResultObjsParentVsFilesMap.put(parentPath, searchResultObjsByTimeSameParentFiles);
								} else {
									searchResultObjsByTimeSameParentFiles = searchResultObjsParentVsFilesMap
											.get(parentPath);
								}
								searchResultObjsByTimeSameParentFiles.add(searchResultObj);
							}
						}

						TreeSet<SearchResultObj> searchResultObjsFinal = new TreeSet<SearchResultObj>(searchResultComparator);
						searchResultObjsFinal.addAll(searchResultObjsFolders);

						// add files grouped by parent folder
						Collection<TreeSet<SearchResultObj>> searchResultObjsFilesCollection = searchResultObjsParentVsFilesMap
								.values();
						for (TreeSet<SearchResultObj> searchResultObjsFilesInSameParent : searchResultObjsFilesCollection) {
							// segregate files based on dateadded
							List<SearchResultObj> searchResultObjsFiles = new ArrayList<SearchResultObj>();

							// Walks the files of one folder in time order. A file starts a new
							// entry only if it is more than MINUTE_MS after the entry's head and,
							// when the previous file joined that entry, also more than a minute
							// after that file. With times of 0 s, 30 s, 80 s and 150 s: 30 s joins
							// 0 s; 80 s is 80 s after the head but only 50 s after 30 s, so it
							// joins; 150 s is 70 s after 80 s and starts a new entry.
							SearchResultObj lastSearchResultObj = null;
							long actualLastSearchResultObjTime = -1;

							for (SearchResultObj currentSearchResultObj : searchResultObjsFilesInSameParent) {
								if (lastSearchResultObj == null) {
									lastSearchResultObj = currentSearchResultObj;
									searchResultObjsFiles.add(currentSearchResultObj);
									actualLastSearchResultObjTime = -1;
								} else {
									if (currentSearchResultObj.dateAdded - lastSearchResultObj.dateAdded > MINUTE_MS
											&& (actualLastSearchResultObjTime <= 0
											|| currentSearchResultObj.dateAdded - actualLastSearchResultObjTime > MINUTE_MS)) {
										lastSearchResultObj = currentSearchResultObj;
										searchResultObjsFiles.add(currentSearchResultObj);
										actualLastSearchResultObjTime = -1;
									} else {
										lastSearchResultObj.addRelation(currentSearchResultObj, SearchResultObj.RELATION_SIMILAR);
										actualLastSearchResultObjTime = currentSearchResultObj.dateAdded;
									}
								}
							}

							// Splits each entry by extension. The head keeps its own extension,
							// the first related file with a new extension becomes a separate
							// entry, and later files join whichever entry owns their extension.
							// For example, a.jpg with b.jpg, c.png and d.png becomes a.jpg with
							// b.jpg, plus c.png with d.png.
							for (SearchResultObj searchResultObj : searchResultObjsFiles) {
								List<SearchResultObj> relations = searchResultObj.getRelations();
								if (relations != null && relations.size() > 0) {
									SearchResultObj similarRelations[] = relations.toArray(new SearchResultObj[0]);
									searchResultObj.getRelations().clear();

									Map<String, SearchResultObj> lastNonSimilarObjsByExtMap = new LinkedHashMap<String, SearchResultObj>();
									lastNonSimilarObjsByExtMap.put(searchResultObj.getExtension(), searchResultObj);

									for (SearchResultObj searchResultObjRelated : similarRelations) {
										String extn = searchResultObjRelated.getExtension();
										if (!lastNonSimilarObjsByExtMap.containsKey(extn)) {
											lastNonSimilarObjsByExtMap.put(extn, searchResultObjRelated);
										} else {
											lastNonSimilarObjsByExtMap.get(extn).addRelation(searchResultObjRelated,
													SearchResultObj.RELATION_SIMILAR);
										}
									}
									searchResultObjsFinal.addAll(lastNonSimilarObjsByExtMap.values());
								} else {
									searchResultObjsFinal.add(searchResultObj);
								}
							}
						}

						System.out.println(System.currentTimeMillis() - startTime);

						// The watch list starts from the paths already queued and adds every new
						// entry and its related files, so the single PathWatch covers everything
						// on screen. An entry no section accepts is not shown, but its path is
						// still watched.
						if (searchResultObjsFinal.size() > 0) {
							ObservableList<Node> queuesNodes = incomingFilesQueuesVBox.getChildren();
							final ArrayList<String> filesWatcherPaths = new ArrayList<String>();
							filesWatcherPaths.addAll(existingSearchResultObjsPaths);
							HashMap<Node, ArrayList<SearchResultObj>> queueVsSearchResultObjsHashMap = new HashMap<Node, ArrayList<SearchResultObj>>();
							for (Node node : queuesNodes) {
								queueVsSearchResultObjsHashMap.put(node, new ArrayList<SearchResultObj>());
							}
							for (SearchResultObj searchResultObj : searchResultObjsFinal) {
								filesWatcherPaths.add(searchResultObj.path);
								if (searchResultObj.hasRelations()) {
									List<SearchResultObj> relations = searchResultObj.getRelations();
									for (SearchResultObj searchResultObj2 : relations) {
										filesWatcherPaths.add(searchResultObj2.path); // add
																						// relations
									}
								}
								queueLoop: for (Node node : queuesNodes) {
									IncomingFilesSection queue = (IncomingFilesSection) node;
									if (queue.isAfterRangeStart(searchResultObj.dateAdded)) {
										queueVsSearchResultObjsHashMap.get(node).add(searchResultObj);
										break queueLoop;
									}
								}
							}
							Set<Entry<Node, ArrayList<SearchResultObj>>> queueVsSearchResultObjsHashMapEntrySet = queueVsSearchResultObjsHashMap
									.entrySet();
							for (Entry<Node, ArrayList<SearchResultObj>> entry : queueVsSearchResultObjsHashMapEntrySet) {
								ArrayList<SearchResultObj> searchResultObjs = entry.getValue();
								if (searchResultObjs.size() > 0) {
									IncomingFilesSection queue = (IncomingFilesSection) entry.getKey();
									// Each section gets its entries in one addItems call, in time
									// order.
									queue.addItems(searchResultObjs.toArray(new SearchResultObj[0]), false);
								}
							}
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									refreshPieChart();
								}
							});
							// Blocks this search thread for about 3 s on the first call and 1 s
							// afterwards; see refreshFromFileSystem.
							refreshFromFileSystem(filesWatcherPaths);

							filesWatcherPaths.clear();
						}

						searchResultObjsFinal.clear();
						searchResultObjsFolders.clear();
						existingSearchResultObjsPaths.clear();
						searchResultObjList.clear();
						searchResultPaths.clear();
					}
				}
			}

			@Override
			public void onFileItems(final FileItem[] fileItems) {
			}

			// Only the progress pane reacts to completion; result handling is finished by then
			// because onResults does its work on the caller's thread.
			@Override
			public void onDone() {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						incomingFilesQueuesProgressPane.setVisible(false);
					}
				});
			}
		};

		// The first query covers the date-added range from midnight seven days back until now, and
		// the two tag queries leave out organized status values 2 and 1. Started on a Wednesday at
		// 15:00, it covers from the previous Wednesday at 00:00.
		final Thread incomingFilesSearchThread = new Thread(new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				Calendar fromDate = Calendar.getInstance();
				fromDate.add(Calendar.DATE, -7);
				fromDate.set(Calendar.HOUR_OF_DAY, 0);
				fromDate.set(Calendar.MINUTE, 0);
				fromDate.set(Calendar.SECOND, 0);
				fromDate.set(Calendar.MILLISECOND, 0);

				DateValue fromDateTime = new DateValue(new Date(fromDate.getTimeInMillis()));
				DateValue toDateTime = new DateValue(new Date(now));

				SearchInfo baseSearchInfo = new SearchInfo();

				DateRangeQuery dateAddedSearchQuery = new DateRangeQuery(fromDateTime, toDateTime);
				String filterOutOrganizedItemsQueryStr = FileSystemProfile.AttributeKeys.organizedStatusAttribute + " != "
						+ 2;
				final TagQuery filterOutOrganizedItemsQuery = new TagQuery(filterOutOrganizedItemsQueryStr, null);
				String filterOutSkippedItemsQueryStr = FileSystemProfile.AttributeKeys.organizedStatusAttribute + " != "
						+ 1;
				final TagQuery filterOutSkippedItemsQuery = new TagQuery(filterOutSkippedItemsQueryStr, null);
				baseSearchInfo.setSearchQueries(
						new SearchQuery[]{dateAddedSearchQuery, filterOutOrganizedItemsQuery, filterOutSkippedItemsQuery});
				baseSearchInfo.setInOneGo(true);
				baseSearchInfo.setMaxResultsCount(1);

				// Search roots come from the favorites; see buildSearchParents.
				baseSearchInfo.setSearchIn(SearchInfo.SEARCH_IN_FOLDER);
				baseSearchInfo.setSearchInSpecificParents(buildSearchParents());
				baseSearchInfo.setResultType(1);

				if (Env.isWindows()) {
					baseSearchInfo.addCmd(DP.getString(263));
					baseSearchInfo.addCmd(DP.getString(264));
				} else if (Env.isMac()) {
					baseSearchInfo.addCmd(DP.getString(263));
					baseSearchInfo.addCmd(DP.passThrough("System.DateCreated"));
				}
				currentSearch = SearchFactory.getInstance().startSearch(baseSearchInfo,
						incomingFilesSearchResultsCallback, true);

				// Recent items from downloadable profiles are merged right after the first search
				// starts, and only then is the main window shown in place of the splash.
				drainRecentItems();

				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						appWindow.showAfterSplash();
					}
				});

				// Ten-minute date windows checked every minute, newest at index 0.
				final ArrayList<SearchDurationSegment> searchDurationSegments = new ArrayList<SearchDurationSegment>();

				while (true) {
					try {
						Thread.sleep(60 * 1000);
					} catch (InterruptedException e1) {
					}
					// The first segment begins one second after the first query's end. With an end
					// of 12:00:00, it runs from 12:00:01 to 12:10:01, because SEGMENT_SECONDS is
					// 600.
					if (searchDurationSegments.size() == 0) {
						SearchDurationSegment searchDurationSegment = new SearchDurationSegment();
						searchDurationSegment.startTime = toDateTime.getEpochSeconds() + 1;
						searchDurationSegment.endTime = searchDurationSegment.startTime + SEGMENT_SECONDS;

						searchDurationSegments.add(searchDurationSegment);

						if (Env.isWindows()) {
							startLiveSearch(searchDurationSegment, baseSearchInfo, filterOutOrganizedItemsQuery,
									filterOutSkippedItemsQuery);
						}
					}

					SearchDurationSegment topSearchDurationSegment = searchDurationSegments.get(0);

					long nowInSeconds = AppWindow.currentUnixSeconds();
					// Once the clock passes the newest segment's end, a new one starts one second
					// later. From 4 segments on, segments from index 3 onward are dropped unless
					// they are marked exhausted. If the new window has already passed, for example
					// when the loop stalled until 12:25:00, its end moves to now plus 600 s.
					if (nowInSeconds > topSearchDurationSegment.endTime) {
						if (searchDurationSegments.size() >= 4) {
							ArrayList<SearchDurationSegment> toRemove = new ArrayList<SearchDurationSegment>();
							for (int i = 3; i < searchDurationSegments.size(); i++) {
								SearchDurationSegment searchDurationSegment = searchDurationSegments.get(i);
								if (searchDurationSegment.exhausted == false) {
									toRemove.add(searchDurationSegment);
								}
							}
							for (SearchDurationSegment searchDurationSegment : toRemove) {
								searchDurationSegments.remove(searchDurationSegment);
							}
						}
						SearchDurationSegment newSearchDurationSegment = new SearchDurationSegment();
						newSearchDurationSegment.startTime = topSearchDurationSegment.endTime + 1;
						newSearchDurationSegment.endTime = newSearchDurationSegment.startTime + SEGMENT_SECONDS;

						nowInSeconds = AppWindow.currentUnixSeconds();
						if (nowInSeconds > newSearchDurationSegment.endTime) {
							newSearchDurationSegment.endTime = nowInSeconds + SEGMENT_SECONDS;
						}

						topSearchDurationSegment = newSearchDurationSegment;

						searchDurationSegments.add(0, newSearchDurationSegment);
						if (Env.isWindows()) {
							startLiveSearch(topSearchDurationSegment, baseSearchInfo, filterOutOrganizedItemsQuery,
									filterOutSkippedItemsQuery);
						}
					}
					System.out.println(searchDurationSegments);
					// The pending changes are copied and cleared under the lock and then replayed
					// through the same callback as profile-0 results. The local array hides the
					// field, so the field is reached through DashboardController.this.
					if (liveFolderChanges != null) {
						synchronized (liveFolderChanges) {
							if (liveFolderChanges.size() > 0) {
								String[] liveFolderChanges = null;
								liveFolderChanges = DashboardController.this.liveFolderChanges
										.toArray(new String[0]);
								DashboardController.this.liveFolderChanges.clear();
								incomingFilesSearchResultsCallback.onResults(0, liveFolderChanges, null);
							}
						}
					}
					// A segment is marked changed when its count is positive and above the last
					// recorded count, when the live search asked for a refresh, or when the
					// previous pass gave up on it. latestCount itself is only updated by
					// recordCount below.
					for (SearchDurationSegment searchDurationSegment : searchDurationSegments) {
						searchDurationSegment.changed = false;
						int latestCount = countItemsInSegment(searchDurationSegment, baseSearchInfo,
								filterOutOrganizedItemsQuery, filterOutSkippedItemsQuery);
						if ((latestCount > 0 && latestCount > searchDurationSegment.latestCount)
								|| searchDurationSegment.forceRefresh || searchDurationSegment.exhausted) {
							searchDurationSegment.changed = true;
							searchDurationSegment.forceRefresh = false;
							searchDurationSegment.exhausted = false;
						}
					}
					// A segment flagged needsQuery gets its range query with no counting. A
					// changed segment is counted again, then after 2 s it is recounted up to three
					// times 3 s apart until two counts in a row agree. For example, 5, then 7,
					// then 7 is stable, and the range is queried.
					ArrayList<SearchQuery> searchQueries = new ArrayList<SearchQuery>();
					for (SearchDurationSegment searchDurationSegment : searchDurationSegments) {
						if (searchDurationSegment.needsQuery) {
							searchQueries
									.add(new DateRangeQuery(new DateValue(new Date(searchDurationSegment.startTime * 1000)),
											new DateValue(new Date(searchDurationSegment.endTime * 1000))));
							searchDurationSegment.needsQuery = false;
						} else {
							if (searchDurationSegment.changed) {
								final int latestCount = countItemsInSegment(searchDurationSegment, baseSearchInfo,
										filterOutOrganizedItemsQuery, filterOutSkippedItemsQuery);
								if (latestCount > 0) {
									searchDurationSegment.recordCount(latestCount);
									int callCount = 0;

									try {
										Thread.sleep(2000);
									} catch (Exception e) {
									}
									while (true) {
										final int latestCount2 = countItemsInSegment(searchDurationSegment, baseSearchInfo,
												filterOutOrganizedItemsQuery, filterOutSkippedItemsQuery);
										searchDurationSegment.recordCount(latestCount2);
										callCount++;

										if (!searchDurationSegment.isStable()) {
											// A count still moving after three recounts marks the
											// segment exhausted. It is skipped this round, and the
											// flag makes it count as changed again on the next
											// pass.
											if (callCount == 3) {
												searchDurationSegment.exhausted = true;
												break;
											} else {
												try {
													Thread.sleep(3000);
												} catch (Exception e) {
												}
											}
										} else {
											break;
										}
									}
									if (!searchDurationSegment.exhausted) {
										searchQueries.add(new DateRangeQuery(
												new DateValue(new Date(searchDurationSegment.startTime * 1000)),
												new DateValue(new Date(searchDurationSegment.endTime * 1000))));
									}
								}
							}
						}
					}
					// With several ranges, the first is marked as the start, the last as the end,
					// and the rest get operator 1, so they form one grouped clause. The base info
					// is copied before the queries are replaced, so the info passed to earlier
					// searches is not altered.
					if (searchQueries.size() > 0) {
						System.out.println(searchQueries);
						if (searchQueries.size() > 1) {
							searchQueries.get(0).setOpenParen();
							searchQueries.get(searchQueries.size() - 1).setCloseParen();
							for (int i = 1; i < searchQueries.size(); i++) {
								searchQueries.get(i).setAndOrType(1);
							}
						}
						baseSearchInfo = baseSearchInfo.copy();
						searchQueries.add(filterOutOrganizedItemsQuery);
						searchQueries.add(filterOutSkippedItemsQuery);
						baseSearchInfo.setSearchQueries(searchQueries.toArray(new SearchQuery[0]));
						currentSearch = SearchFactory.getInstance().startSearch(baseSearchInfo,
								incomingFilesSearchResultsCallback, true);
					}
					drainRecentItems();
				}
			}
		});
		incomingFilesSearchThread.setName(DP.getString(265));
		incomingFilesSearchThread.start();
	}

	/**
	 * Lock order is recentItemsQueues first, then each profile's queue, the same as in addProfile
	 * and removeProfile. Each item is loaded as a FileItem and kept only when its organized status
	 * is 0, and then it goes to the first section that accepts its date. The whole queue is
	 * cleared afterwards, so items that were not kept are discarded.
	 */
	protected void drainRecentItems() {
		synchronized (recentItemsQueues) {
			ObservableList<Node> queuesNodes = null;
			HashMap<Node, ArrayList<SearchResultObj>> queueVsSearchResultObjsHashMap = null;
			Set<Entry<AppProfile, Vector<DatedName>>> recentItemsQueueMapEntrySet = recentItemsQueues.entrySet();
			for (Entry<AppProfile, Vector<DatedName>> entry : recentItemsQueueMapEntrySet) {
				AppProfile appProfile = entry.getKey();
				Vector<DatedName> recentItemsQueue = entry.getValue();

				synchronized (recentItemsQueue) {
					if (recentItemsQueue.size() > 0) {
						// The section list and routing map are built only when some queue has
						// items, so an idle pass allocates nothing.
						if (queuesNodes == null) {
							queuesNodes = incomingFilesQueuesVBox.getChildren();
						}
						if (queueVsSearchResultObjsHashMap == null) {
							queueVsSearchResultObjsHashMap = new HashMap<Node, ArrayList<SearchResultObj>>();
							for (Node node : queuesNodes) {
								queueVsSearchResultObjsHashMap.put(node, new ArrayList<SearchResultObj>());
							}
						}

						recentLoop: for (DatedName recentItem : recentItemsQueue) {
							SearchResultObj searchResultObj = new SearchResultObj(recentItem.getItem(), recentItem.getTime());
							searchResultObj.profileId = appProfile.getProfileId();

							FileItem fileItem = loadFileItem(searchResultObj, 286331153);
							if (fileItem != null) {
								int organizedStatus = fileItem.getOrganizedStatus();
								if (organizedStatus == 0) {
									searchResultObj.setCustomName(fileItem.getName());
									for (Node node : queuesNodes) {
										IncomingFilesSection queue = (IncomingFilesSection) node;
										if (queue.isAfterRangeStart(searchResultObj.dateAdded)) {
											queueVsSearchResultObjsHashMap.get(node).add(searchResultObj);
											continue recentLoop;
										}
									}
								}
							}
						}
						recentItemsQueue.clear();
					}
				}
			}
			if (queueVsSearchResultObjsHashMap != null && queuesNodes != null) {
				Set<Entry<Node, ArrayList<SearchResultObj>>> queueVsSearchResultObjsHashMapEntrySet = queueVsSearchResultObjsHashMap
						.entrySet();
				for (Entry<Node, ArrayList<SearchResultObj>> entry : queueVsSearchResultObjsHashMapEntrySet) {
					ArrayList<SearchResultObj> searchResultObjs = entry.getValue();
					if (searchResultObjs.size() > 0) {
						IncomingFilesSection queue = (IncomingFilesSection) entry.getKey();
						queue.addItems(searchResultObjs.toArray(new SearchResultObj[0]), false);
					}
				}
			}
		}
	}

	/**
	 * Watches a copy of the given paths, or the currently queued paths when the list is null or
	 * empty. The first call builds the PathWatch on a new thread, registers it with the root
	 * profile and sleeps 3 s. Later calls swap the watched paths and sleep 1 s.
	 */
	protected void refreshFromFileSystem(final ArrayList<String> filesWatcherPaths) {
		final ArrayList<String> filePaths;
		if (filesWatcherPaths != null && filesWatcherPaths.size() > 0) {
			filePaths = new ArrayList<String>();
			filePaths.addAll(filesWatcherPaths);
		} else {
			filePaths = getQueuedPaths();
		}

		if (this.fileWatcher == null) {
			watcherThread = new Thread(new Runnable() {
				@Override
				public void run() {
					fileWatcher = new PathWatch(filePaths.toArray(new String[0]), 0) {
						@Override
						public void onFileRenamed(final String oldFilePath, final String newFilePath) {
							if (oldFilePath != null && newFilePath != null) {
								File oldFile = new File(oldFilePath);
								File newFile = new File(newFilePath);

								if (!oldFile.exists() && newFile.exists()) {
									// old file doesn't exist and new file exist
									// in same folder so rename

									String oldFileParent = oldFile.getParent();
									String newFileParent = newFile.getParent();
									if (oldFileParent != null && newFileParent != null
											&& oldFileParent.equals(newFileParent)) {
										Object[] uiData = findUiData(oldFilePath);
										if (uiData != null) {
											final QueueItem fileItemUINode = (QueueItem) uiData[0];
											final IncomingFilesSection queue = (IncomingFilesSection) uiData[1];
											int typ = (Integer) uiData[2];
											SearchResultObj searchResultObj = (SearchResultObj) uiData[3];

											if (typ == 0) {
												searchResultObj.setPath(newFilePath);
												queue.refreshItem(fileItemUINode);
												refreshAfterRename();
											} else {
												searchResultObj.setPath(newFilePath);
												refreshAfterRename();
											}
										}
									} else {
										onFileChanged(oldFilePath);
									}
								} else {
									onFileChanged(oldFilePath);
								}
							}
						}

						@Override
						public void onFileChanged(final String filePath) {
							if (filePath != null) {
								Object[] uiData = findUiData(filePath);
								if (uiData != null) {
									final QueueItem fileItemUINode = (QueueItem) uiData[0];
									final IncomingFilesSection queue = (IncomingFilesSection) uiData[1];
									int typ = (Integer) uiData[2];
									SearchResultObj searchResultObj = (SearchResultObj) uiData[3];

									File file = new File(filePath);
									if (file.exists()) {
										queue.hideErrorOverlay(fileItemUINode, searchResultObj);
									} else {
										if (typ == 0) {
											queue.showErrorOverlay(fileItemUINode, searchResultObj);
										} else {
											queue.showErrorOverlay(fileItemUINode, searchResultObj);
										}
									}
								}
							}
						}

						// Returns [node, section, type, result]: type 0 when the node's own path
						// matches, type 1 when one of its related items matches. Returns null when
						// the path is not queued.
						private Object[] findUiData(final String filePath) {
							if (filePath != null) {
								ObservableList<Node> queuesNodes = incomingFilesQueuesVBox.getChildren();
								for (Node node : queuesNodes) {
									IncomingFilesSection queue = (IncomingFilesSection) node;
									Node nodes[] = queue.getItemNodes();
									for (Node incomingFilesItemsNode : nodes) {
										final QueueItem fileItemUINode = (QueueItem) incomingFilesItemsNode;
										if (fileItemUINode.getSearchResult().path.equals(filePath)) {
											return new Object[]{fileItemUINode, queue, 0, fileItemUINode.getSearchResult()};
										} else if (fileItemUINode.getSearchResult().hasRelations()) {
											List<SearchResultObj> relations = fileItemUINode.getSearchResult().getRelations();
											if (relations != null) {
												for (SearchResultObj searchResultObj : relations) {
													if (searchResultObj.path.equals(filePath)) {
														return new Object[]{fileItemUINode, queue, 1, searchResultObj};
													}
												}
											}
										}
									}
								}
							}
							return null;
						}
					};
					// The copy is cleared only after toArray has handed its contents to the
					// watcher.
					filePaths.clear();
					profileManager.getRootProfile().addFileWatcher(fileWatcher);
				}
			});
			watcherThread.setName(DP.getString(266) + this.hashCode());
			watcherThread.start();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			fileWatcher.replaceFilePaths(filePaths.toArray(new String[0]));
			filePaths.clear();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Goes through the FX thread to a new thread, so the watcher callback that called it does not
	 * wait through the sleep inside refreshFromFileSystem.
	 */
	private void refreshAfterRename() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						refreshFromFileSystem((ArrayList<String>) null);
					}
				}).start();
			}
		});
	}

	/**
	 * The list is created even when no favorite qualifies; the search loop's null check then
	 * passes and the list stays empty. Only favorites in profile 0 are watched, and only renames
	 * (by new path) and added folders are recorded.
	 */
	private void startFolderWatcher() {
		liveFolderChanges = new ArrayList<String>();

		ArrayList<FileItem> localFileItems = new ArrayList<FileItem>();
		FileItem[] fileItems = getFavoriteFileItems();
		for (FileItem fileItem : fileItems) {
			if (fileItem.getProfileId() == 0) {
				localFileItems.add(fileItem);
			}
		}
		if (localFileItems.size() > 0) {
			this.folderWatcher = new MultiFileWatch(localFileItems.toArray(new FileItem[0]), 0, 1) {
				@Override
				public void onFileRemoved(final String path) {
				}

				@Override
				public void onFileAdded(final String path) {
				}

				@Override
				public void onFileModified(final String path) {
				}

				@Override
				public void onDirRemoved(final String path) {
				}

				@Override
				public void onFileRenamed(final String oldPath, final String newPath) {
					recordChange(newPath);
				}

				@Override
				public void onDirModified(final String path) {
				}

				@Override
				public void onDirDeleted(final String path) {
				}

				@Override
				public void onDirAdded(final String path) {
					recordChange(path);
				}

				@Override
				public void onError(final String error) {
				}

				// Builds a line in the same path, separator and GMT timestamp form that
				// fromResultString parses, stamped with the current time, so replayed changes go
				// through the normal filtering and routing.
				private void recordChange(final String path) {
					String result = null;
					if (Env.isWindows()) {
						result = path + DP.getString(261) + (new DateValue(new Date())).formatIsoTimestampGmt();
					} else if (Env.isMac()) {
						result = path + DP.passThrough("   System.DateCreated = ")
								+ (new DateValue(new Date())).formatIsoTimestampGmt();
					}
					if (result != null) {
						synchronized (liveFolderChanges) {
							liveFolderChanges.add(result);
						}
					}
				}
			};
			// The watcher is registered on its own thread, which startFolderWatcher does not wait
			// for.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					profileManager.getRootProfile().addStatusWatcher(folderWatcher);
				}
			});
			thread.setName(DP.passThrough("MultiFoldersWatcher") + folderWatcher.getId());
			thread.start();
		}
	}

	/**
	 * Windows only. On a new thread it builds a search over the segment's range that is not live,
	 * stops the previous live search, and points liveSegment at this segment. A result whose first
	 * line starts with the DP prefix sets forceRefresh on whatever segment liveSegment points to
	 * when it arrives.
	 */
	protected void startLiveSearch(final SearchDurationSegment searchDurationSegment, final SearchInfo baseSearchInfo,
			final TagQuery filterOutOrganizedItemsQuery, final TagQuery filterOutSkippedItemsQuery) {
		liveSearchCount++;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				SearchInfo searchInfoForLive = baseSearchInfo.copy();
				DateRangeQuery dateAddedSearchQueryForCount = new DateRangeQuery(
						new DateValue(new Date(searchDurationSegment.startTime * 1000)),
						new DateValue(new Date(searchDurationSegment.endTime * 1000)));
				searchInfoForLive.setSearchQueries(new SearchQuery[]{dateAddedSearchQueryForCount,
						filterOutOrganizedItemsQuery, filterOutSkippedItemsQuery});
				searchInfoForLive.addCmd(DP.getString(272));
				searchInfoForLive.addCmd(DP.getString(273));
				searchInfoForLive.setInOneGo(false);
				if (liveSearch != null) {
					liveSearch.stop();
				}
				liveSegment = searchDurationSegment;
				liveSearch = new SearchRunner(searchInfoForLive, new SearchCallback() {
					@Override
					public void onFileItems(final FileItem[] fileItems) {
					}

					@Override
					public void onResults(final int profileId, final String pathsOrStringIds[], final long[] fileIds) {
						if (pathsOrStringIds != null && pathsOrStringIds.length > 0) {
							String queryUpdate = pathsOrStringIds[0];
							if (queryUpdate != null && queryUpdate.startsWith(DP.getString(267))) {
								liveSegment.forceRefresh = true;
							}
						}
					}

					@Override
					public void onDone() {
					}
				}, true);
				liveSearch.start();
			}
		});
		thread.setName(DP.getString(269) + liveSearchCount + " " + thread.hashCode());
		thread.start();
	}

	/**
	 * Runs a one-off search over the segment's range with the extra count property and parses the
	 * first result line as an int. The method returns whatever the callback stored by the time
	 * startSearch returns, and 0 when there was no result or the text was not a number.
	 */
	protected int countItemsInSegment(final SearchDurationSegment searchDurationSegment, final SearchInfo baseSearchInfo,
			final TagQuery filterOutOrganizedItemsQuery, final TagQuery filterOutSkippedItemsQuery) {
		final int retCount[] = new int[1];
		retCount[0] = 0;
		SearchInfo searchInfoForCount = baseSearchInfo.copy();
		DateRangeQuery dateAddedSearchQueryForCount = new DateRangeQuery(
				new DateValue(new Date(searchDurationSegment.startTime * 1000)),
				new DateValue(new Date(searchDurationSegment.endTime * 1000)));
		searchInfoForCount.setSearchQueries(
				new SearchQuery[]{dateAddedSearchQueryForCount, filterOutOrganizedItemsQuery, filterOutSkippedItemsQuery});
		searchInfoForCount.addCmd(DP.getString(272));
		SearchFactory.getInstance().startSearch(searchInfoForCount, new SearchCallback() {
			@Override
			public void onFileItems(final FileItem[] fileItems) {
			}

			public void onResults(final int profileId, final String pathsOrStringIds[], final long[] fileIds) {
				if (pathsOrStringIds != null && pathsOrStringIds.length > 0) {
					String countStr = pathsOrStringIds[0];
					if (countStr != null) {
						try {
							int latestCount = Integer.parseInt(countStr);
							retCount[0] = latestCount;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onDone() {
			}
		}, true);
		return retCount[0];
	}

	/**
	 * A window of epoch seconds from startTime to endTime with flags for the search loop. Only the
	 * last two counts are kept, as latestCount and previousCount.
	 */
	class SearchDurationSegment {
		long startTime;
		long endTime;
		boolean changed;
		boolean exhausted;
		boolean forceRefresh;
		boolean needsQuery;
		int latestCount;
		int previousCount;

		/**
		 * Shifts the history: 5 then 7 leaves previousCount 5 and latestCount 7.
		 */
		void recordCount(final int count) {
			this.previousCount = this.latestCount;
			this.latestCount = count;
		}

		/**
		 * Both counts start at 0, so a segment that was never counted reports stable.
		 */
		boolean isStable() {
			if (this.latestCount == this.previousCount) {
				return true;
			}
			return false;
		}
	}

	// ------------ MAIN SEARCH END -------------------------

	protected List<Node> getAllQueueItems() {
		// Item nodes of every section, in section order and then item order; the list is new on
		// each call.
		ArrayList<Node> arrayList = new ArrayList<Node>();

		ObservableList<Node> queuesNodes = incomingFilesQueuesVBox.getChildren();
		for (Node node : queuesNodes) {
			IncomingFilesSection queue = (IncomingFilesSection) node;
			arrayList.addAll(Arrays.asList(queue.getItemNodes()));
		}
		return arrayList;
	}

	protected ArrayList<String> getQueuedPaths() {
		// New list each call; onResults and refreshFromFileSystem clear their copy when done with
		// it.
		ArrayList<String> arrayList = new ArrayList<String>();
		ObservableList<Node> queuesNodes = incomingFilesQueuesVBox.getChildren();
		for (Node node : queuesNodes) {
			IncomingFilesSection queue = (IncomingFilesSection) node;
			arrayList.addAll(queue.getFilePaths());
		}
		return arrayList;
	}

	/**
	 * Existence is checked on the calling thread, and each section's removal is posted to the FX
	 * thread, even when its list is empty.
	 */
	protected void removeMissingItems() {
		ObservableList<Node> queuesNodes = incomingFilesQueuesVBox.getChildren();
		for (Node node : queuesNodes) {
			final ArrayList<QueueItem> toRemoveList = new ArrayList<QueueItem>();
			final IncomingFilesSection queue = (IncomingFilesSection) node;
			Node nodes[] = queue.getItemNodes();
			for (Node incomingFilesItemsNode : nodes) {
				final QueueItem fileItemUINode = (QueueItem) incomingFilesItemsNode;
				if (!fileItemUINode.getSearchResult().getFile().exists()) {
					toRemoveList.add(fileItemUINode);
				}
			}
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					queue.removeItems(toRemoveList);
				}
			});
		}
	}

	/**
	 * Counts only IncomingFilesSection children, so it returns 0 before createQueues runs.
	 */
	protected int getPendingCount() {
		int pending = 0;
		ObservableList<Node> queuesNodes = incomingFilesQueuesVBox.getChildren();
		for (Node node : queuesNodes) {
			if (node instanceof IncomingFilesSection) {
				IncomingFilesSection queue = (IncomingFilesSection) node;
				pending += queue.countItems();
			}
		}
		return pending;
	}

	/**
	 * A favorite becomes a search root only when it has a location and getFileKind() is 0 or more;
	 * that value is passed as the profile id.
	 */
	protected SearchParent[] buildSearchParents() {
		ArrayList<SearchParent> inSpecificParents = new ArrayList<SearchParent>();
		FavoriteItem[] favoriteItems = appWindow.getFavoriteController().getFavorites();
		for (FavoriteItem favoriteItem : favoriteItems) {
			int profileId = favoriteItem.getFileKind();
			String locationOrStringId = favoriteItem.getDisplayLocation();
			if (locationOrStringId != null && profileId >= 0) {
				inSpecificParents.add(new SearchParent(profileId, locationOrStringId));
			}
		}
		return inSpecificParents.toArray(new SearchParent[0]);
	}

	protected FileItem[] getFavoriteFileItems() {
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		FavoriteItem[] favoriteItems = appWindow.getFavoriteController().getFavorites();
		for (FavoriteItem favoriteItem : favoriteItems) {
			fileItems.add(favoriteItem.getFileItem());
		}
		return fileItems.toArray(new FileItem[0]);
	}

	/**
	 * Index 0 (all profiles) and -1 (no selection) mean no profile filter. Filter types: 1 is text
	 * only, 2 is profile only, 3 is both, and 0 clears everything. For example, profile id 3 with
	 * "inv" gives type 3, which keeps only profile-3 items whose lower-cased display names contain
	 * "inv".
	 */
	protected void applyFilter() {
		int selectedIndex = incomingFilesSelectProfileComboBox.getSelectionModel().getSelectedIndex();
		int selectedProfileId = -1;
		if (selectedIndex != 0 && selectedIndex > 0) {
			ProfileItem selectedItem = incomingFilesSelectProfileComboBox.getSelectionModel().getSelectedItem();
			if (selectedItem != null) {
				final AppProfile appProfile = selectedItem.profile;
				selectedProfileId = appProfile.getProfileId();
			}
		}
		String text = this.incomingFilesSearchTextField.getText().toLowerCase();

		int filterType = 0;
		// no selected profile with text
		if (selectedProfileId == -1 && !AppWindow.isBlank(text)) {
			filterType = 1; // text filter only
		}
		// profile selected with NO text
		else if (selectedProfileId != -1 && AppWindow.isBlank(text)) {
			filterType = 2; // profile filter only
		}
		// profile selected with Text
		else if (selectedProfileId != -1 && !AppWindow.isBlank(text)) {
			filterType = 3; // both text and profile filter
		}

		ObservableList<Node> queuesNodes = incomingFilesQueuesVBox.getChildren();
		if (filterType > 0) {
			ArrayList<Node> nodeAll = new ArrayList<Node>();
			ArrayList<Node> nodeFiltered = new ArrayList<Node>();
			for (Node queuesNode : queuesNodes) {
				int filterResultCount = 0;
				IncomingFilesSection queue = (IncomingFilesSection) queuesNode;
				Node nodes[] = queue.getItemNodes();
				for (Node node : nodes) {
					nodeAll.add(node);
					QueueItem fileItemUINode = (QueueItem) node;
					SearchResultObj searchResultObj = fileItemUINode.getSearchResult();

					boolean filter = false;
					switch (filterType) {
						case 1:
							filter = fileItemUINode.getDisplayNames().toLowerCase().contains(text);
							break;
						case 2:
							filter = (selectedProfileId == searchResultObj.profileId);
							break;
						case 3:
							filter = (selectedProfileId == searchResultObj.profileId) && fileItemUINode.getDisplayNames().toLowerCase().contains(text);
							break;
					}
					if (filter) {
						nodeFiltered.add(fileItemUINode);
						filterResultCount++;
					}
				}
				// Each section shows its own match count; type 0 resets every count to 0.
				queue.setResultCount(filterResultCount);
			}
			highlightSearchResults(nodeAll, nodeFiltered);
		} else {
			for (Node queuesNode : queuesNodes) {
				final IncomingFilesSection queue = (IncomingFilesSection) queuesNode;
				queue.setResultCount(0);
			}
			List<Node> nodeAll = getAllQueueItems();
			highlightSearchResults(nodeAll, null);
		}
	}

	/**
	 * Takes the highlight class off every node in the first list, then adds it to the matches. A
	 * null match list hides the result label instead of showing a count.
	 */
	protected void highlightSearchResults(final List<Node> removeNodes, final List<Node> addNodes) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				String classs = DP.getString(270);
				if (removeNodes != null) {
					for (Node node : removeNodes) {
						node.getStyleClass().remove(classs);
					}
				}
				if (addNodes != null) {
					for (Node node : addNodes) {
						node.getStyleClass().add(classs);
					}
					incomingFilesSearchTextFieldResultLabel.setText(addNodes.size() + DP.getLabel(87));
					incomingFilesSearchTextFieldResultLabel.setVisible(true);
				} else {
					incomingFilesSearchTextFieldResultLabel.setText("");
					incomingFilesSearchTextFieldResultLabel.setVisible(false);
				}
			}
		});
	}

	/**
	 * The count includes related items, so one selected entry holding two similar files shows 3.
	 */
	public void updateSelectionLabel() {
		List<SearchResultObj> searchResultObjs = getSelectedSearchResults(true);
		if (searchResultObjs.size() > 0) {
			onMultiIncomingFilesItemsLabel.setText(searchResultObjs.size() + DP.getLabel(88));
			this.onMultiIncomingFilesItemsSelectedPane.setVisible(true);
		} else {
			onMultiIncomingFilesItemsLabel.setText("");
			this.onMultiIncomingFilesItemsSelectedPane.setVisible(false);
		}
	}

	public List<QueueItem> getSelectedQueueItems() {
		List<QueueItem> selectedQueuesItems = new ArrayList<QueueItem>();
		ObservableList<Node> queuesNodes = incomingFilesQueuesVBox.getChildren();

		for (Node node : queuesNodes) {
			IncomingFilesSection queue = (IncomingFilesSection) node;
			List<QueueItem> selectedItems = queue.getSelectedItems();
			selectedQueuesItems.addAll(selectedItems);
		}
		return selectedQueuesItems;
	}

	/**
	 * Related items are added only when relatedItemsIncludes is true and the entry reports
	 * hasRelations.
	 */
	public List<SearchResultObj> getSelectedSearchResults(final boolean relatedItemsIncludes) {
		List<SearchResultObj> selectedItems = new ArrayList<SearchResultObj>();
		List<QueueItem> nodes = getSelectedQueueItems();
		for (QueueItem dashboardIncomingFilesQueueFileItemUINode : nodes) {
			selectedItems.add(dashboardIncomingFilesQueueFileItemUINode.getSearchResult());
			if (relatedItemsIncludes && dashboardIncomingFilesQueueFileItemUINode.getSearchResult().hasRelations()) {
				selectedItems.addAll(dashboardIncomingFilesQueueFileItemUINode.getSearchResult().getRelations());
			}
		}
		return selectedItems;
	}

	/**
	 * Flattens the chosen nodes and all their related items into one list; two nodes with one
	 * related file each give 4 items. The title is the first item's name. With several nodes it
	 * becomes a label plus the count and ")", and a single node whose entry has the similar
	 * relation type gets the count followed by a label.
	 */
	public void previewItems(final QueueItem... fileItemUINodes) {
		if (fileItemUINodes != null && fileItemUINodes.length > 0) {
			final ArrayList<SearchResultObj> searchResultObjItems = new ArrayList<SearchResultObj>();
			for (QueueItem fileItemUINode : fileItemUINodes) {
				SearchResultObj searchResultObj = fileItemUINode.getSearchResult();
				searchResultObjItems.add(searchResultObj);
				List<SearchResultObj> relations = searchResultObj.getRelations();
				if (relations != null) {
					searchResultObjItems.addAll(relations);
				}
			}

			// File items are loaded only when the previewer asks for an index.
			ItemProvider previewerItemProvider = new ItemProvider() {
				@Override
				public int size() {
					return searchResultObjItems.size();
				}

				@Override
				public FileItem get(final int index) {
					SearchResultObj searchResultObj = searchResultObjItems.get(index);
					FileItem fileItem = loadFileItem(searchResultObj, 286331153);
					return fileItem;
				}
			};

			String title;
			title = searchResultObjItems.get(0).getDisplayName();
			if (fileItemUINodes.length > 1) {
				title = DP.getLabel(89) + searchResultObjItems.size() + ")";
			} else {
				SearchResultObj searchResultObj = fileItemUINodes[0].getSearchResult();
				if (searchResultObj.relationType == SearchResultObj.RELATION_SIMILAR) {
					title = searchResultObjItems.size() + DP.getLabel(90);
				}
			}

			// The button's userData, 1001, is the value compared with the previewer's result
			// below.
			Button clearFromQueueButton = new Button(DP.getLabel(91));
			clearFromQueueButton.setUserData(1001);
			Button belowButtons[] = {clearFromQueueButton};
			final PreviewerController previewerController = PreviewerController.create(appWindow, title,
					previewerItemProvider, 1, 1);
			previewerController.setBelowButtons(belowButtons);
			previewerController.setTagOptions(searchResultObjItems.size() > 1, true);
			// The tagged item goes to skipItemsAsync on a background thread. With applyTagToAll,
			// the other items are tagged on a new thread and then passed to skipItems. A failure
			// on one item shows an alert, is logged, and the loop goes on.
			previewerController.setTagAddedCallback(new TriMapper<Integer, Tag, Boolean, Void>() {
				@Override
				public Void apply(final Integer index, final Tag tag, final Boolean applyTagToAll) {
					skipItemsAsync(new SearchResultObj[]{searchResultObjItems.get(index)}, false);
					if (applyTagToAll) {
						final ArrayList<SearchResultObj> arrayList = new ArrayList<SearchResultObj>(searchResultObjItems);
						arrayList.remove(searchResultObjItems.get(index));
						new Thread(new Runnable() {
							@Override
							public void run() {
								TagManager fileCollectionService = TagManager.getInstance();
								for (SearchResultObj searchResultObj : arrayList) {
									FileItem fileItem = loadFileItem(searchResultObj, 286331153);
									try {
										fileCollectionService.addTag(fileItem, tag);
									} catch (ItemModifyException e) {
										AppWindow.showAlert(AlertType.ERROR, DP.getLabel(92),
												String.format(DP.getLabel(93), fileItem.getName()), e.getMessage(),
												null);
										AppLogger.logException(e);
									} catch (Throwable e) {
										AppLogger.logException(e);
									}
								}
								skipItems(arrayList.toArray(new SearchResultObj[0]));
							}
						}).start();
					}
					return null;
				}
			});
			// Only the other items are changed here, and only when applyTagToAll is set; the item
			// at index is not touched by this callback.
			previewerController.setTagRemovedCallback(new TriMapper<Integer, Tag, Boolean, Void>() {
				@Override
				public Void apply(final Integer index, final Tag tag, final Boolean applyTagToAll) {
					if (applyTagToAll) {
						final ArrayList<SearchResultObj> arrayList = new ArrayList<SearchResultObj>(searchResultObjItems);
						arrayList.remove(searchResultObjItems.get(index));
						new Thread(new Runnable() {
							@Override
							public void run() {
								TagManager fileCollectionService = TagManager.getInstance();
								for (SearchResultObj searchResultObj : arrayList) {
									FileItem fileItem = loadFileItem(searchResultObj, 286331153);
									try {
										fileCollectionService.removeTag(fileItem, tag);
									} catch (ItemModifyException e) {
										AppWindow.showAlert(AlertType.ERROR, DP.getLabel(94),
												String.format(DP.getLabel(95), fileItem.getName()), e.getMessage(),
												null);
										AppLogger.logException(e);
									} catch (Throwable e) {
										AppLogger.logException(e);
									}
								}
							}
						}).start();
					}
					return null;
				}
			});
			// A result of 1001 means the clear button closed the previewer, and then the chosen
			// nodes are removed from the sections.
			int resultType = PreviewerController.show(previewerController);
			if (resultType == 1001) {
				removeFromQueues(fileItemUINodes);
			}
		}
	}

	/**
	 * Every section receives the same list; sections that hold none of the nodes are asked too.
	 */
	public void removeFromQueues(final QueueItem... fileItemUINodes) {
		final ObservableList<Node> queuesNodes = incomingFilesQueuesVBox.getChildren();

		for (Node node : queuesNodes) {
			IncomingFilesSection queue = (IncomingFilesSection) node;
			queue.removeItems(Arrays.asList(fileItemUINodes));
		}
	}

	/**
	 * Items that cannot be loaded are left out of the window. For three results the title is the
	 * first name, a label, 2 and a second label.
	 */
	public void showCollectionResults(final List<SearchResultObj> searchResultObjs) {
		ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
		for (SearchResultObj searchResultObj : searchResultObjs) {
			FileItem fileItem = loadFileItem(searchResultObj, 286331153);
			if (fileItem != null) {
				fileItems.add(fileItem);
			}
		}
		FileItemsCollection collectionResultsProvider = new FileItemsCollection(fileItems);

		String windowTitle;
		if (searchResultObjs.size() > 1) {
			windowTitle = searchResultObjs.get(0).getDisplayName() + "   " + DP.getLabel(97)
					+ (searchResultObjs.size() - 1) + DP.getLabel(96);
		} else {
			windowTitle = searchResultObjs.get(0).getDisplayName();
		}
		collectionResultsProvider.setWindowTitle(windowTitle);
		AppWindowManager.getInstance()
				.openAppWindow(AppWindowManager.AppWindowInitials.forResults(collectionResultsProvider));
	}

	/**
	 * Loads with type 0 and hands the item to its profile's editor. If the item or the profile
	 * cannot be found, nothing happens.
	 */
	public void organizeItem(final SearchResultObj searchResultObj) {
		FileItem fileItem = loadFileItem(searchResultObj, 0);
		if (fileItem != null) {
			AppProfile appProfile = profileManager.getProfile(searchResultObj.profileId);
			if (appProfile != null) {
				appProfile.editFileItem(fileItem);
			}
		}
	}

	public void openItem(final SearchResultObj searchResultObj) {
		FileItem fileItem = loadFileItem(searchResultObj, 286331153);
		if (fileItem != null) {
			AppWindowManager.getInstance().openAppWindow(AppWindowManager.AppWindowInitials.forFileItem(fileItem));
		}
	}

	/**
	 * Calls clearOption(path, true) for each entry and each of its related files, counts the calls
	 * that return true, and adds that count to the tracker's skipped total. For example, one entry
	 * with two related files, all succeeding, adds 3.
	 */
	private void markItemsOrganized(final SearchResultObj[] searchResultObjs) {
		int doneCount = 0;
		for (SearchResultObj searchResultObj : searchResultObjs) {
			AppProfile appProfile = profileManager.getProfile(searchResultObj.profileId);
			if (appProfile != null) {
				boolean res = appProfile.clearOption(searchResultObj.path, true);
				if (res) {
					doneCount++;
				}
				List<SearchResultObj> relations = searchResultObj.getRelations();
				if (relations != null) {
					for (SearchResultObj searchResultObj2 : relations) {
						res = appProfile.clearOption(searchResultObj2.path, true);
						if (res) {
							doneCount++;
						}
					}
				}
			}
		}
		if (doneCount > 0) {
			OrganizedItemsTracker.getInstance().addSkipped(doneCount);
		}
	}

	/**
	 * When sameThread is false the work runs on a new thread, so it can be called from the FX
	 * thread without blocking it.
	 */
	public void markOrganized(final SearchResultObj[] searchResultObjs, final boolean sameThread) {
		if (sameThread) {
			markItemsOrganized(searchResultObjs);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					markItemsOrganized(searchResultObjs);
				}
			}).start();
		}
	}

	/**
	 * Calls setOption(path, true) only on the entries given, not on their related files. When any
	 * call succeeds, the tracker is told to refresh, and the success count is added to its
	 * organized total.
	 */
	private void skipItems(final SearchResultObj[] searchResultObjs) {
		int doneCount = 0;
		for (SearchResultObj searchResultObj : searchResultObjs) {
			AppProfile appProfile = profileManager.getProfile(searchResultObj.profileId);
			boolean res = appProfile.setOption(searchResultObj.path, true);
			if (res) {
				doneCount++;
			}
		}
		if (doneCount > 0) {
			OrganizedItemsTracker.getInstance().incrementAndRefresh(true);
			OrganizedItemsTracker.getInstance().addOrganized(doneCount);
		}
	}

	public void skipItemsAsync(final SearchResultObj[] searchResultObjs, final boolean sameThread) {
		if (sameThread) {
			skipItems(searchResultObjs);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					skipItems(searchResultObjs);
				}
			}).start();
		}
	}

	/**
	 * Rebuilds the node at the same index from whichever of the entry and its related files still
	 * exist. The first existing file becomes the head and the rest become its related items: with
	 * the head gone and b and c present, b takes the slot with c related. If none exist, the node
	 * is just removed.
	 */
	public void promoteRelatedItem(final IncomingFilesSection dashboardIncomingFilesQueuePane,
			final QueueItem fileItemUINode) {
		int index = dashboardIncomingFilesQueuePane.indexOfItem(fileItemUINode);
		if (index >= 0) {
			ArrayList<SearchResultObj> searchResultObjs = new ArrayList<SearchResultObj>();
			SearchResultObj searchResultObj = fileItemUINode.getSearchResult();
			if (searchResultObj.exists()) {
				searchResultObjs.add(searchResultObj);
			}
			if (searchResultObj.hasRelations()) {
				List<SearchResultObj> relations = searchResultObj.getRelations();
				for (SearchResultObj searchResultObj2 : relations) {
					if (searchResultObj2.exists()) {
						searchResultObjs.add(searchResultObj2);
					}
				}

			}
			dashboardIncomingFilesQueuePane.removeItem(fileItemUINode);
			if (searchResultObjs.size() > 0) {
				if (searchResultObj.hasRelations()) {
					searchResultObj.getRelations().clear();
				}
				SearchResultObj newSearchResultObj = searchResultObjs.remove(0);
				for (SearchResultObj searchResultObj3 : searchResultObjs) {
					newSearchResultObj.addRelation(searchResultObj3, SearchResultObj.RELATION_SIMILAR);
				}
				dashboardIncomingFilesQueuePane.addItem(index, newSearchResultObj, true);
			}
		}
	}

	/**
	 * Breaks a group into separate entries at the same index. They are inserted in reverse so they
	 * end in the original order: a, b and c inserted as c, b, a at index 2 end up at 2, 3 and 4 as
	 * a, b, c. If none of the files exist, the node is left as it was.
	 */
	public void removeItemWithRelations(final IncomingFilesSection dashboardIncomingFilesQueuePane,
			final QueueItem fileItemUINode) {
		int index = dashboardIncomingFilesQueuePane.indexOfItem(fileItemUINode);
		if (index >= 0) {
			ArrayList<SearchResultObj> searchResultObjs = new ArrayList<SearchResultObj>();
			SearchResultObj searchResultObj = fileItemUINode.getSearchResult();
			if (searchResultObj.exists()) {
				searchResultObjs.add(searchResultObj);
			}
			if (searchResultObj.hasRelations()) {
				List<SearchResultObj> relations = searchResultObj.getRelations();
				for (SearchResultObj searchResultObj2 : relations) {
					if (searchResultObj2.exists()) {
						searchResultObjs.add(searchResultObj2);
					}
				}
			}
			if (searchResultObjs.size() > 0) {
				if (searchResultObj.hasRelations()) {
					searchResultObj.getRelations().clear();
				}
				dashboardIncomingFilesQueuePane.removeItem(fileItemUINode);
				for (int i = searchResultObjs.size() - 1; i >= 0; i--) {
					SearchResultObj searchResultObj3 = searchResultObjs.get(i);
					dashboardIncomingFilesQueuePane.addItem(index, searchResultObj3, true);
				}
			}
		}
	}

	public void setupEditMenu(final Menu editMenu) {
	}

	/**
	 * Holds the value takeRecentItem returned for each profile; removeProfile passes it back to
	 * restoreRecentItem.
	 */
	Map<AppProfile, Object> savedQueueObjects = new LinkedHashMap<AppProfile, Object>();
	/**
	 * One queue per profile that can download. The profile fills it, and drainRecentItems empties
	 * it under this map's lock and then the queue's own lock.
	 */
	Map<AppProfile, Vector<DatedName>> recentItemsQueues = new LinkedHashMap<AppProfile, Vector<DatedName>>();
	public static final int ORGANIZE_MODE = 1;
	public static final int SKIP_MODE = 2;

	/**
	 * Profiles that can download get a title with an extra label and a recent-items queue
	 * registered under the map lock. Other profiles only get a combo entry.
	 */
	public void addProfile(final AppProfile appProfile) {
		if (appProfile.canDownload()) {
			incomingFilesSelectProfileComboBox.getItems().add(new ProfileItem(appProfile,
					appProfile.getProfileKey() + "(" + DP.getLabel(73) + ")"));
			synchronized (recentItemsQueues) {
				Vector<DatedName> recentItemsQueue = new Vector<DatedName>();
				recentItemsQueues.put(appProfile, recentItemsQueue);
				Object recentItemsQueueObj = appProfile.takeRecentItem(recentItemsQueue);
				if (recentItemsQueueObj != null) {
					synchronized (savedQueueObjects) {
						savedQueueObjects.put(appProfile, recentItemsQueueObj);
					}
				}
				appProfile.pruneRecentItems(7, recentItemsQueue);
			}
		} else {
			incomingFilesSelectProfileComboBox.getItems().add(new ProfileItem(appProfile, appProfile.getProfileKey()));
		}
	}

	/**
	 * Clears and removes the queue before handing it back with restoreRecentItem. The combo entry
	 * is found by identity, so a profile that was never added changes nothing.
	 */
	public void removeProfile(final AppProfile appProfile) {
		if (appProfile.canDownload()) {
			synchronized (recentItemsQueues) {
				Vector<DatedName> recentItemsQueue = recentItemsQueues.get(appProfile);
				if (recentItemsQueue != null) {
					synchronized (recentItemsQueue) {
						recentItemsQueue.clear();
					}
					recentItemsQueues.remove(appProfile);
					synchronized (savedQueueObjects) {
						Object recentItemsQueueObj = savedQueueObjects.get(appProfile);
						if (recentItemsQueueObj != null) {
							appProfile.restoreRecentItem(recentItemsQueueObj, recentItemsQueue);
						}
					}
				}
			}
		}
		ObservableList<ProfileItem> appProfileWrappers = incomingFilesSelectProfileComboBox.getItems();
		ProfileItem appProfileWrapperToRemove = null;
		for (ProfileItem appProfileWrapper : appProfileWrappers) {
			if (appProfileWrapper.profile == appProfile) {
				appProfileWrapperToRemove = appProfileWrapper;
				break;
			}
		}
		if (appProfileWrapperToRemove != null) {
			appProfileWrappers.remove(appProfileWrapperToRemove);
		}
	}

	/**
	 * An ignore rule: type 1 matches a path or anything under it, type 2 matches an extension, and
	 * any other type never matches.
	 */
	class IgnoreSetting {
		int id;
		int type;
		String value;

		public IgnoreSetting(final int ignoreId, final int ignoreSettingsType, final String value) {
			this.id = ignoreId;
			this.type = ignoreSettingsType;
			this.value = value;
		}

		/**
		 * Works on a raw result line: the path part is extracted and lower-cased first. A type 1
		 * rule "/tmp/x" matches "/tmp/x" and "/tmp/x/a" but not "/tmp/xy". A type 2 value is
		 * compared exactly as stored, after a dot.
		 */
		boolean matchesPath(final String searchResultPath) {
			String path = searchResultPath;
			path = extractPath(path);
			path = path.toLowerCase();
			if (this.type == 1) {
				String stringLower = this.value.toLowerCase();
				if (path.equals(stringLower) || path.startsWith(stringLower + File.separator)) {
					return true;
				}
			} else if (this.type == 2) {
				if (path.endsWith("." + this.value)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Same rules as matchesPath, applied to an entry's stored path with no splitting.
		 */
		boolean matchesItem(final SearchResultObj searchResultObj) {
			String path = searchResultObj.path.toLowerCase();
			if (this.type == 1) {
				String stringLower = this.value.toLowerCase();
				if (path.equals(stringLower) || path.startsWith(stringLower + File.separator)) {
					return true;
				}
			} else if (this.type == 2) {
				if (path.endsWith("." + this.value)) {
					return true;
				}
			}
			return false;
		}

		public String toString() {
			if (this.type == 1) {
				return this.value;
			} else if (this.type == 2) {
				return "." + this.value;
			}
			return this.value;
		}
	}

	/**
	 * Guarded by synchronizing on the Vector itself. getIgnoreSettings returns a snapshot array,
	 * so callers can loop over it without holding the lock.
	 */
	private Vector<IgnoreSetting> ignoreSettings = new Vector<IgnoreSetting>();

	IgnoreSetting[] getIgnoreSettings() {
		synchronized (ignoreSettings) {
			return ignoreSettings.toArray(new IgnoreSetting[0]);
		}
	}

	/**
	 * Each row is read as [Integer id, Integer type, String value], and the whole in-memory list
	 * is replaced under the lock.
	 */
	public void loadIgnoreSettings() {
		ArrayList<Object[]> list = this.profileManager.getIgnoreSettings();
		synchronized (ignoreSettings) {
			ignoreSettings.clear();
			for (Object[] objects : list) {
				ignoreSettings.add(new IgnoreSetting((Integer) objects[0], (Integer) objects[1], (String) objects[2]));
			}
		}
	}

	/**
	 * Always removes the node. When its entry had related files, those the rule does not match are
	 * rebuilt into a new entry at the same index of the same section. For example, a.tmp with
	 * b.jpg and c.tmp under a ".tmp" rule becomes b.jpg alone.
	 */
	public void applyIgnoreSetting(final IgnoreSetting ignoreSettingItem, final QueueItem currentUINode) {
		SearchResultObj searchResultObj = currentUINode.getSearchResult();
		if (searchResultObj.hasRelations()) {
			List<SearchResultObj> relations = searchResultObj.getRelations();
			ArrayList<SearchResultObj> newSearchResultObjs = new ArrayList<SearchResultObj>();
			if (relations.size() > 0) {
				for (SearchResultObj relationObj : relations) {
					if (!ignoreSettingItem.matchesItem(relationObj)) {
						newSearchResultObjs.add(relationObj);
					}
				}
			}
			SearchResultObj newSearchResultObj = null;
			if (newSearchResultObjs.size() > 0) {
				newSearchResultObj = newSearchResultObjs.remove(0);
				if (newSearchResultObjs.size() > 0) {
					for (SearchResultObj relationObj : newSearchResultObjs) {
						newSearchResultObj.addRelation(relationObj, SearchResultObj.RELATION_SIMILAR);
					}
				}
			}
			int currentIndex = -1;
			IncomingFilesSection currentQueue = null;
			if (newSearchResultObj != null) {
				ObservableList<Node> queuesNodes = incomingFilesQueuesVBox.getChildren();
				findQueue: for (Node node : queuesNodes) {
					IncomingFilesSection queue = (IncomingFilesSection) node;
					int index = queue.indexOfItem(currentUINode);
					if (index >= 0) {
						currentIndex = index;
						currentQueue = queue;
						break findQueue;
					}
				}
			}
			removeFromQueues(currentUINode);

			if (newSearchResultObj != null && currentIndex >= 0 && currentQueue != null) {
				currentQueue.addItem(currentIndex, newSearchResultObj, false);
			}
		} else {
			removeFromQueues(currentUINode);
		}
	}

	/**
	 * Works through a snapshot of all nodes taken first, so nodes removed along the way do not
	 * disturb the loop.
	 */
	public void applyIgnoreToAll(final IgnoreSetting ignoreSettingItem) {
		List<Node> nodes = getAllQueueItems();
		for (Node node : nodes) {
			QueueItem uiNode = (QueueItem) node;
			SearchResultObj searchResultObj = uiNode.getSearchResult();
			if (ignoreSettingItem.matchesItem(searchResultObj)) {
				applyIgnoreSetting(ignoreSettingItem, uiNode);
			}
		}
	}

	/**
	 * An existing rule with the same type and the same value, ignoring case, is reused; otherwise
	 * the rule is stored by profileManager and added with its new id. It always applies to the
	 * given node. A type 2 rule then applies to every queued item. A type 1 rule applies to all
	 * only for a root-profile item that is a folder, or whose value names an existing folder.
	 */
	public void addIgnoreSetting(final int ignoreSettingsType, final String value, final QueueItem currentUINode) {
		IgnoreSetting[] existingItems = getIgnoreSettings();
		IgnoreSetting alreadyAdded = null;
		for (IgnoreSetting ignoreSettingItem : existingItems) {
			if (ignoreSettingItem.type == ignoreSettingsType && ignoreSettingItem.value.equalsIgnoreCase(value)) {
				alreadyAdded = ignoreSettingItem;
				break;
			}
		}

		IgnoreSetting addIgnoreSettingItem = null;
		if (alreadyAdded == null) {
			int id = profileManager.addIgnoreSetting(ignoreSettingsType, value);
			synchronized (ignoreSettings) {
				addIgnoreSettingItem = new IgnoreSetting(id, ignoreSettingsType, value);
				ignoreSettings.add(addIgnoreSettingItem);
			}
		} else {
			addIgnoreSettingItem = alreadyAdded;
		}
		if (addIgnoreSettingItem != null) {
			applyIgnoreSetting(addIgnoreSettingItem, currentUINode);
			SearchResultObj searchResultObj = currentUINode.getSearchResult();
			if (addIgnoreSettingItem.type == 1) {
				if (searchResultObj.profileId == 0) {
					if (searchResultObj.isDirectory()) {
						applyIgnoreToAll(addIgnoreSettingItem);
					} else {
						File file = new File(value);
						if (file.exists() && file.isDirectory()) {
							applyIgnoreToAll(addIgnoreSettingItem);
						}
					}
				}
			} else if (addIgnoreSettingItem.type == 2) {
				applyIgnoreToAll(addIgnoreSettingItem);
			}
		}
	}

	/**
	 * Removes the rule from memory and from storage; storage is asked to delete the id even when
	 * it was not found in memory. Items already removed from the sections are not brought back.
	 */
	public void removeIgnoreSetting(final int id) {
		synchronized (ignoreSettings) {
			IgnoreSetting ignoreSettingItemFound = null;
			for (IgnoreSetting ignoreSettingItem : ignoreSettings) {
				if (ignoreSettingItem.id == id) {
					ignoreSettingItemFound = ignoreSettingItem;
					break;
				}
			}
			if (ignoreSettingItemFound != null) {
				ignoreSettings.remove(ignoreSettingItemFound);
			}
		}
		profileManager.deleteIgnoreSetting(id);
	}

	/**
	 * Combo entry pairing a profile with its shown title; the first entry has a null profile and
	 * means all profiles.
	 */
	class ProfileItem {
		AppProfile profile;
		String title;

		public ProfileItem(final AppProfile appProfile, final String itemTitle) {
			this.profile = appProfile;
			this.title = itemTitle;
		}

		@Override
		public String toString() {
			return this.title;
		}
	}

	@Override
	public void dispose() {
		this.appWindow.setDashboardController((DashboardController) null);
		this.appWindow = null;
		this.profileManager = null;
		this.rightTab = null;
		this.collapsibleSection.dispose();
		this.collapsibleSection = null;
		this.driveItemsBox.getChildren().clear();
		this.driveItemsBox = null;
		super.dispose();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
