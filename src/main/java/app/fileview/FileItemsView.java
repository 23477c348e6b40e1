/*
 * Shows a collection of file items as icon tiles, optionally split into named category sections,
 * and builds the tiles in batches as the user scrolls. setResults fills bufferedCategoryLists with
 * FileItemInfo records, on a background thread when the results are not file based. pushItems then
 * moves those records in order into FileItemNode tiles inside one TilePane per category, and
 * categoryLists tracks each pane's child list. Selection, filter state and the link to a tile are
 * kept on FileItemInfo, so items without a tile yet can still be selected, filtered or searched.
 * Change notifications carry a showing id and are applied on the FX thread only while isShowing
 * still accepts that id. Two worker threads drain the preview and display queues until dispose.
 */
package app.fileview;

import com.pelrivo.app.DP;

import app.files.FileDragDrop;
import app.files.MainView;
import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.TagItem;

import app.action.Mapper;
import app.accountsetup.AppProfile;
import app.error.ItemModifyException;
import app.filter.FileItemFilter;
import app.ui.EditableTextArea;
import app.ui.itemview.BaseItemView;
import com.pelrivo.dp.AppWindow;
import app.toolkit.AppLogger;
import app.toolkit.ScrollHelper;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class FileItemsView extends FileItemsBase {
	// FXML members
	@FXML
	private StackPane topStackPane;
	@FXML
	private ScrollPane itemsListScrollPane;
	@FXML
	private StackPane itemsListStackPane;
	@FXML
	private VBox itemsListVBox;
	@FXML
	private Pane itemsSelectionPane;
	@FXML
	private Pane itemsBackPane;

	/**
	 * Shared by every tile and tile name label that buildNode creates, so they must be assigned in
	 * initialize before the first pushItems runs.
	 */
	EventHandler<MouseEvent> mouseClickHandler;
	EventHandler<MouseEvent> labelClickHandler;
	EventHandler<KeyEvent> keyHandler;

	public FileItemsView(FileItemsBase.InfoProvider infoProvider, MainView fileCollectionController) {
		super(infoProvider, fileCollectionController);
	}

	/**
	 * Entries are added and removed by FileItemInfo.select and deselect and kept in click order;
	 * the entry at index 0 is where keyboard moves, letter search and navigate start from.
	 */
	private Vector<FileItemInfo> selectedInfos = new Vector<>();
	ArrayList<FileItem> fileItemsList = new ArrayList<>();
	/**
	 * Categories that already have a pane; each items list is the live child list of an ItemsPane,
	 * so adding or removing a node here changes the screen directly. The order matches the
	 * CategoryView children of itemsListVBox.
	 */
	ArrayList<CategoryItems<Node>> categoryLists = new ArrayList<>();
	/**
	 * Records still waiting for a tile. Index 0 is the category pushItems is currently draining,
	 * and while it drains its id equals the id of the last entry in categoryLists.
	 */
	ArrayList<CategoryItems<FileItemInfo>> bufferedCategoryLists = new ArrayList<>();

	public ScrollPane getItemsListScrollPane() {
		return itemsListScrollPane;
	}

	/**
	 * Tiles built right after new results arrive.
	 */
	int defaultPushCount = 200;
	/**
	 * Batch size used whenever pushItems receives 0, for example on each scroll past the
	 * threshold.
	 */
	int pushCount = 100;
	/**
	 * Fraction of the scroll range that triggers the next batch: once vvalue passes 0.8, up to 100
	 * more tiles are built.
	 */
	double scrollThreshold = .8;

	ChangeListener<Number> vvalueListener;

	/**
	 * The key and mouse handlers are created before anything else because every tile built later
	 * copies references to them; the VBox is emptied first so it holds only CategoryView children.
	 */
	@Override
	@FXML
	protected void initialize() {
		super.initialize();
		itemsListVBox.getChildren().clear();
		createKeyHandler();
		createMouseHandlers();
		startDisplayThread();
		startNameThread();
		vvalueListener = new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Pushing adds height to the content, which lowers vvalue for the same visible
				// position, so these events stop once the view falls back below the threshold.
				if (itemsListScrollPane.getVvalue() > scrollThreshold) {
					Platform.runLater(new Runnable() {

						@Override
						public void run() {
							// Checked a second time because the value may have dropped between the
							// change event and this deferred run.
							if (itemsListScrollPane.getVvalue() > scrollThreshold) {
								pushItems(0);
							}
						}
					});

				}

			}
		};

		itemsListScrollPane.vvalueProperty().addListener(vvalueListener);
		// Keeps the background pane as wide as the scroll pane and 5 px shorter than it.
		itemsBackPane.prefHeightProperty().bind(itemsListScrollPane.heightProperty().subtract(5));
		itemsBackPane.prefWidthProperty().bind(itemsListScrollPane.widthProperty());
		// The constructor installs its handlers on the panes, and those handlers keep the instance
		// alive, so no field holds it.
		new SelectionHandler();
		FileDragDrop.installScrollPaneDragHandlers(this, itemsListScrollPane);

		// A single menu is reused: each request clears and rebuilds its items, and the menu is
		// shown and the event consumed only when addMenuItems reports that it added something.
		ContextMenu contextMenuForParent = new ContextMenu();
		contextMenuForParent.setStyle("-fx-font-size: 11;");
		itemsListScrollPane.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
			@Override
			public void handle(ContextMenuEvent event) {
				contextMenuForParent.getItems().clear();
				if (contextMenuForParent.isShowing()) {
					contextMenuForParent.hide();
				}
				boolean res = addMenuItems(contextMenuForParent);
				if (res) {
					contextMenuForParent.show(itemsListScrollPane.getScene().getWindow(), event.getScreenX(),
						event.getScreenY());
					event.consume();
				}
			}
		});
	}

	private Thread nameThread;

	/**
	 * Consumer loop for previewQueue. One task is taken under the queue lock and run outside it,
	 * so queuePreview is not blocked while a thumbnail loads. A failing task is logged and the
	 * loop continues. When the queue is empty the thread sleeps for up to 100 seconds, and
	 * queuePreview interrupts it to wake it early. The loop ends once disposed is true.
	 */
	private void startNameThread() {
		nameThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!disposed) {
					try {
						Runnable currentRunnable = null;
						synchronized (previewQueue) {
							if (previewQueue.size() > 0) {
								// remove(0) makes the queue first-in, first-out.
								currentRunnable = previewQueue.remove(0);
							}
						}
						if (currentRunnable != null) {
							try {
								currentRunnable.run();
							} catch (Throwable e) {
								AppLogger.logException(e);
							}
						}
						boolean shouldSleep = false;
						// Emptiness is checked again after the task ran, so tasks queued meanwhile
						// are run without sleeping first.
						synchronized (previewQueue) {
							shouldSleep = previewQueue.size() == 0;
						}
						if (shouldSleep) {
							// Woken early by an interrupt when a new task is queued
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
		// hashCode is appended so the threads of separate views get different names.
		nameThread.setName(DP.getString(323) + hashCode());
		nameThread.start();
	}

	/**
	 * Same consumer loop as the preview thread but on displayQueue; queueDisplay interrupts it to
	 * cut the sleep short.
	 */
	private void startDisplayThread() {
		displayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!disposed) {
					try {
						Runnable currentRunnable = null;
						synchronized (displayQueue) {
							if (displayQueue.size() > 0) {
								currentRunnable = displayQueue.remove(0);
							}
						}
						if (currentRunnable != null) {
							try {
								currentRunnable.run();
							} catch (Throwable e) {
								AppLogger.logException(e);
							}
						}
						boolean shouldSleep = false;
						synchronized (displayQueue) {
							shouldSleep = displayQueue.size() == 0;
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
		displayThread.setName(DP.getString(324) + hashCode());
		displayThread.start();

	}

	private void createKeyHandler() {
		keyHandler = new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent ke) {
				// Arrow keys move the single selection, letters and digits without the shortcut
				// modifier jump by name, ENTER opens and SPACE previews the selection.
				KeyCode keyCode = ke.getCode();
				boolean isShortcutDown = ke.isShortcutDown();
				if (keyCode.isArrowKey()) {
					// With zero or several selected items the arrow keys do nothing, and the event
					// is consumed only when a neighbour exists, so at an edge the key keeps
					// travelling to ancestors such as the scroll pane.
					if (selectedInfos.size() == 1) {
						FileItemNode newSelectedFileItemUINode = null;
						FileItemNode oldSelectedFileItemUINode = selectedInfos.get(0).getNode();
						if (keyCode == KeyCode.LEFT || keyCode == KeyCode.KP_LEFT) {
							newSelectedFileItemUINode = getPreviousItemNode(oldSelectedFileItemUINode);
						} else if (keyCode == KeyCode.RIGHT || keyCode == KeyCode.KP_RIGHT) {
							newSelectedFileItemUINode = getNextItemNode(oldSelectedFileItemUINode);
						} else if (keyCode == KeyCode.UP || keyCode == KeyCode.KP_UP) {
							newSelectedFileItemUINode = getItemNodeAbove(oldSelectedFileItemUINode);
						} else if (keyCode == KeyCode.DOWN || keyCode == KeyCode.KP_DOWN) {
							newSelectedFileItemUINode = getItemNodeBelow(oldSelectedFileItemUINode);
						}
						if (newSelectedFileItemUINode != null) {
							changeSelection(oldSelectedFileItemUINode, newSelectedFileItemUINode, true);
							ke.consume();
						}
					}
				} else if ((keyCode.isLetterKey() || keyCode.isDigitKey()) && !isShortcutDown) {
					// The key name, lowercased, is matched as a name prefix, starting just after
					// the first selected item and running through displayed and then buffered
					// items without wrapping. Example: first selected at index 4, key R, so
					// indices 5 to the end are checked for names starting with "r". If the
					// selected info is no longer listed, indexOf gives -1 and the search starts at
					// 0.
					String name = keyCode.getName().toLowerCase();
					FileItemInfo newFileItemInfo = null;
					FileItemInfo startFromItem = null;
					if (selectedInfos.size() > 0) {
						startFromItem = selectedInfos.get(0);
					}
					List<FileItemInfo> fileItemInfos = getAllFileItemInfos();
					int startindex = 0;
					if (startFromItem != null) {
						startindex = fileItemInfos.indexOf(startFromItem);
						startindex++;
					}
					int size = fileItemInfos.size();
					for (int i = startindex; i < size; i++) {
						FileItemInfo fileItemInfo = fileItemInfos.get(i);
						FileItem fileItem = fileItemInfo.fileItem;
						if (fileItem != null) {
							String fileItemName = fileItem.getName().toLowerCase();
							if (fileItemName.startsWith(name)) {
								newFileItemInfo = fileItemInfo;
								break;
							}
						}
					}

					// A match that has no tile yet is still reachable because revealItemInfo
					// builds tiles up to it; a miss beeps, and the key is consumed either way.
					if (newFileItemInfo != null) {
						revealItemInfo(newFileItemInfo);
					} else {
						Toolkit.getDefaultToolkit().beep();
					}
					ke.consume();
				} else if (keyCode == KeyCode.ENTER) {
					if (selectedInfos.size() == 1) {
						// ENTER acts only when exactly one item is selected, and the key is
						// consumed even if that item has no tile.
						FileItemNode oldSelectedFileItemUINode = selectedInfos.get(0).node;
						if (oldSelectedFileItemUINode != null) {
							FileItem fileItem = oldSelectedFileItemUINode.fileItemInfo.fileItem;
							fileCollectionController.openFileItem(fileItem);
						}
						ke.consume();
					}
				} else if (keyCode == KeyCode.SPACE) {
					// SPACE previews the whole selection, including selected items that have no
					// tile yet; the key passes on when nothing is selected.
					FileItem[] filesItems = getSelectedItems();
					if (filesItems.length > 0) {
						try {
							fileCollectionController.previewFileItems(filesItems);
						} catch (Throwable e) {
							AppLogger.logException(e);
						}
						ke.consume();
					}
				}
			}
		};

		itemsListVBox.setFocusTraversable(true);
		itemsListVBox.setOnKeyPressed(keyHandler);
	}

	private void createMouseHandlers() {
		mouseClickHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Consumed first so a click on a tile never reaches handlers on the list behind
				// it.
				mouseEvent.consume();
				if (mouseEvent.getSource() != null && mouseEvent.getSource() instanceof FileItemNode) {
					FileItemNode fileItemUINode = (FileItemNode) mouseEvent.getSource();
					fileItemUINode.requestFocus();
					FileItem fileItem = fileItemUINode.fileItemInfo.fileItem;
					if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
						boolean multiClicked = false;
						// A click counts as a repeat when the platform reports two or more clicks,
						// or when it lands within 5 px and 700 ms of the last single click
						// recorded on this tile. Example: last click at (40, 60), this one at (43,
						// 62) 500 ms later, so the item opens.
						if (mouseEvent.getClickCount() >= 2) {
							multiClicked = true;
						} else {
							if (Math.abs(fileItemUINode.getLastMouseX() - mouseEvent.getX()) < 5
								&& Math.abs(fileItemUINode.getLastMouseY() - mouseEvent.getY()) < 5
								&& System.currentTimeMillis() - fileItemUINode.getLastMouseTime() < 700) {
								multiClicked = true;
							}
						}
						// Position and time are recorded only for single clicks, so a repeat click
						// does not become the reference point for the next one.
						if (multiClicked) {
							fileCollectionController.openFileItem(fileItem);
						} else {
							fileItemUINode.setLastMouseX(mouseEvent.getX());
							fileItemUINode.setLastMouseY(mouseEvent.getY());
							fileItemUINode.setLastMouseTime(System.currentTimeMillis());
							// Meta, Control or Shift toggles this one item; a plain click replaces
							// the whole selection with it.
							if (mouseEvent.isMetaDown() || mouseEvent.isControlDown() || mouseEvent.isShiftDown()) {
								if (isInfoSelected(fileItemUINode.fileItemInfo)) {
									deselectInfo(fileItemUINode.fileItemInfo);
								} else {
									selectInfo(fileItemUINode.fileItemInfo);
								}
							} else {
								clearSelection();
								selectInfo(fileItemUINode.fileItemInfo);
							}
						}
					}
				}
			}
		};

		labelClickHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Clicking the name of an item that is already selected starts a rename. Consuming
				// the click stops it from bubbling to the tile's own click handler, so the
				// selection is left unchanged.
				if (mouseEvent.getSource() != null && mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					Label nameLabel = (Label) mouseEvent.getSource();
					FileItemNode fileItemUINode = (FileItemNode) nameLabel.getUserData();
					if (fileItemUINode.fileItemInfo.isSelected()) {
						if (startRename(fileItemUINode)) {
							mouseEvent.consume();
						}
					}
				}
			}
		};
	}

	/**
	 * Both helpers change one item and then notify listeners of the whole selection.
	 */
	private void selectInfo(FileItemInfo fileItemInfo) {
		fileItemInfo.select();
		updateSelectionView();
	}

	private void deselectInfo(FileItemInfo fileItemInfo) {
		fileItemInfo.deselect();
		updateSelectionView();
	}

	private boolean isInfoSelected(FileItemInfo fileItemInfo) {
		return selectedInfos.contains(fileItemInfo);
	}

	/**
	 * Covers buffered records as well as tiles, so items without a tile are selected too;
	 * buildNode marks them when their tile is built.
	 */
	private void selectAllItems() {
		clearSelection();
		for (CategoryItems<Node> fileItemsCategoryVsItemsList : categoryLists) {
			ObservableList<Node> itemsList = fileItemsCategoryVsItemsList.items;
			for (Node node : itemsList) {
				FileItemNode fileItemUINode = (FileItemNode) node;
				fileItemUINode.fileItemInfo.select();
			}
		}
		for (CategoryItems<FileItemInfo> fileItemsCategoryVsItemsList : bufferedCategoryLists) {
			ObservableList<FileItemInfo> itemsList = fileItemsCategoryVsItemsList.items;
			for (FileItemInfo fileItemInfo : itemsList) {
				fileItemInfo.select();
			}
		}
		updateSelectionView();
	}

	private void clearSelection() {
		// Iterates over an array copy because deselect removes entries from selectedInfos during
		// the loop.
		for (FileItemInfo fileItemInfo : getSelectedFileItemInfos()) {
			fileItemInfo.deselect();
		}
		selectedInfos.clear();
		updateSelectionView();
	}

	@Override
	public void selectAll() {
		selectAllItems();
	}

	private FileItemInfo[] getSelectedFileItemInfos() {
		return selectedInfos.toArray(new FileItemInfo[0]);
	}

	/**
	 * Only selected items that already have a tile appear in the result.
	 */
	public FileItemNode[] getSelectedFileItemNodes() {
		ArrayList<FileItemNode> selectedfileItemsArrayList = new ArrayList<>();
		for (FileItemInfo fileItemInfo : selectedInfos) {
			if (fileItemInfo.node != null) {
				selectedfileItemsArrayList.add(fileItemInfo.node);
			}
		}
		return selectedfileItemsArrayList.toArray(new FileItemNode[0]);
	}

	@Override
	public FileItem[] getSelectedItems() {
		ArrayList<FileItem> fileItems = new ArrayList<>();
		for (FileItemInfo fileItemInfo : selectedInfos) {
			fileItems.add(fileItemInfo.fileItem);
		}
		return fileItems.toArray(new FileItem[0]);
	}

	/**
	 * Sends the selected FileItems, in selection order, to notifyActionsListener; every change to
	 * the selection ends with this call.
	 */
	protected void updateSelectionView() {
		ArrayList<FileItem> fileItems = new ArrayList<>();
		for (FileItemInfo fileItemInfo : selectedInfos) {
			FileItem fileItem = fileItemInfo.fileItem;
			fileItems.add(fileItem);
		}
		notifyActionsListener(fileItems);
	}

	/**
	 * Used by the rubber-band release: the old selection is cleared, then every given tile is
	 * selected, and listeners are notified once.
	 */
	public void setSelection(Collection<FileItemNode> selection) {
		clearSelection();
		for (FileItemNode fileItemUINode : selection) {
			fileItemUINode.fileItemInfo.select();
		}
		updateSelectionView();
	}

	/**
	 * A null old node clears the whole selection instead of deselecting one item, which lets
	 * revealItemInfo jump from any selection. With ensureVisible set, the list scrolls so the new
	 * tile is in view.
	 */
	private void changeSelection(FileItemNode oldSelectedFileItemUINode, FileItemNode newSelectFileItemUINode,
		boolean ensureVisible) {
		if (oldSelectedFileItemUINode == newSelectFileItemUINode) {
			return;
		}
		if (oldSelectedFileItemUINode != null) {
			oldSelectedFileItemUINode.fileItemInfo.deselect();
		} else {
			clearSelection();
		}
		if (newSelectFileItemUINode != null) {
			newSelectFileItemUINode.fileItemInfo.select();
		}
		updateSelectionView();
		if (ensureVisible) {
			ScrollHelper.ensureVisible(itemsListScrollPane, newSelectFileItemUINode);
		}
	}

	/**
	 * Categories with a null name, such as the single category of ungrouped results, never match.
	 * The buffered variant below applies the same rule.
	 */
	private CategoryItems<Node> findCategoryByName(String categoryName) {
		for (CategoryItems<Node> fileItemsCategoryVsItemsList : categoryLists) {
			FileItemsCategory fileItemsCategory = fileItemsCategoryVsItemsList.category;
			if (fileItemsCategory.getName() != null) {
				if (fileItemsCategory.getName().equals(categoryName)) {
					return fileItemsCategoryVsItemsList;
				}
			}
		}
		return null;
	}

	private CategoryItems<FileItemInfo> findBufferedCategoryByName(String categoryName) {
		for (CategoryItems<FileItemInfo> fileItemsCategoryVsItemsList : bufferedCategoryLists) {
			FileItemsCategory fileItemsCategory = fileItemsCategoryVsItemsList.category;
			if (fileItemsCategory.getName() != null) {
				if (fileItemsCategory.getName().equals(categoryName)) {
					return fileItemsCategoryVsItemsList;
				}
			}
		}
		return null;
	}

	/**
	 * The category's getHash value is the id stored in each FileItemInfo.categoryId.
	 */
	private CategoryItems<Node> findCategoryById(int categoryId) {
		for (CategoryItems<Node> fileItemsCategoryVsItemsList : categoryLists) {
			FileItemsCategory fileItemsCategory = fileItemsCategoryVsItemsList.category;
			if (fileItemsCategory.getHash() == categoryId) {
				return fileItemsCategoryVsItemsList;
			}
		}
		return null;
	}

	/**
	 * Casts every VBox child, since addCategoryItemsPane only ever adds CategoryView instances
	 * there.
	 */
	private CategoryView findCategoryViewById(int categoryId) {
		for (Node node : itemsListVBox.getChildren()) {
			CategoryView fileItemsCategoryView = ((CategoryView) node);
			FileItemsCategory fileItemsCategory = fileItemsCategoryView.category;
			if (fileItemsCategory.getHash() == categoryId) {
				return (CategoryView) node;
			}
		}
		return null;
	}

	/**
	 * Matches by identity and returns the category listed just before it, or null when it is the
	 * first.
	 */
	CategoryItems<Node> getPreviousCategory(CategoryItems<Node> fileItemsCategoryVsItemsList) {
		CategoryItems<Node> prevCategoryVsItemsList = null;
		for (int i = 0; i < categoryLists.size(); i++) {
			CategoryItems<Node> itemsCategoryVsItemsList = categoryLists.get(i);
			if (itemsCategoryVsItemsList == fileItemsCategoryVsItemsList) {
				break;
			} else {
				prevCategoryVsItemsList = itemsCategoryVsItemsList;
			}
		}
		return prevCategoryVsItemsList;
	}

	/**
	 * Returns the category listed just after the given one, or null when it is the last.
	 */
	CategoryItems<Node> getNextCategory(CategoryItems<Node> fileItemsCategoryVsItemsList) {
		CategoryItems<Node> nextCategoryVsItemsList = null;
		for (int i = 0; i < categoryLists.size(); i++) {
			CategoryItems<Node> itemsCategoryVsItemsList = categoryLists.get(i);
			if (itemsCategoryVsItemsList == fileItemsCategoryVsItemsList) {
				if (i + 1 < categoryLists.size()) {
					nextCategoryVsItemsList = categoryLists.get(i + 1);
				}
				break;
			}
		}
		return nextCategoryVsItemsList;
	}

	/**
	 * Steps back inside the category and, at index 0, moves to the last tile of the previous
	 * category. Example: the first tile of the second section moves to the last tile of the first
	 * section.
	 */
	protected FileItemNode getPreviousItemNode(FileItemNode fileItemUINode) {
		FileItemNode newFileItemUINode = null;
		CategoryItems<Node> fileItemsCategoryVsItemsList = findCategoryById(fileItemUINode.fileItemInfo.categoryId);
		if (fileItemsCategoryVsItemsList != null) {
			ObservableList<Node> displayingList = fileItemsCategoryVsItemsList.items;
			int index = displayingList.indexOf(fileItemUINode);
			if (--index >= 0) {
				newFileItemUINode = (FileItemNode) displayingList.get(index);
			} else {
				CategoryItems<Node> prevCategoryVsItemsList = getPreviousCategory(fileItemsCategoryVsItemsList);
				if (prevCategoryVsItemsList != null) {
					ObservableList<Node> prevItemsPaneChildren = prevCategoryVsItemsList.items;
					if (prevItemsPaneChildren.size() > 0) {
						newFileItemUINode = (FileItemNode) prevItemsPaneChildren.get(prevItemsPaneChildren.size() - 1);
					}
				}
			}
		}

		return newFileItemUINode;
	}

	/**
	 * At the end of a category it moves to the first tile of the next one, and returns null after
	 * the final tile. A null argument yields the first tile of the first category.
	 */
	protected FileItemNode getNextItemNode(FileItemNode fileItemUINode) {
		if (fileItemUINode == null) {
			return (FileItemNode) categoryLists.get(0).items.get(0);
		}

		FileItemNode newFileItemUINode = null;
		CategoryItems<Node> fileItemsCategoryVsItemsList = findCategoryById(fileItemUINode.fileItemInfo.categoryId);
		if (fileItemsCategoryVsItemsList != null) {
			ObservableList<Node> displayingList = fileItemsCategoryVsItemsList.items;
			int index = displayingList.indexOf(fileItemUINode);
			index++;
			if (index <= displayingList.size() - 1) {
				newFileItemUINode = (FileItemNode) displayingList.get(index);
			} else {
				CategoryItems<Node> nextCategoryVsItemsList = getNextCategory(fileItemsCategoryVsItemsList);
				if (nextCategoryVsItemsList != null) {
					ObservableList<Node> prevItemsPaneChildren = nextCategoryVsItemsList.items;
					if (prevItemsPaneChildren.size() > 0) {
						newFileItemUINode = (FileItemNode) prevItemsPaneChildren.get(0);
					}
				}
			}
		}
		return newFileItemUINode;
	}

	/**
	 * The row width is read with AppWindow.getField from the pane's superclass, which is TilePane
	 * because ItemsPane extends it, under the name given by DP.getString(326). If the lookup fails
	 * the width stays null and no move happens.
	 */
	protected FileItemNode getItemNodeAbove(FileItemNode fileItemUINode) {
		FileItemNode newFileItemUINode = null;
		CategoryItems<Node> fileItemsCategoryVsItemsList = findCategoryById(fileItemUINode.fileItemInfo.categoryId);
		CategoryView fileItemsCategoryView = findCategoryViewById(fileItemUINode.fileItemInfo.categoryId);
		Integer actualColumns = null;
		if (fileItemsCategoryView != null) {
			try {
				actualColumns = (Integer) AppWindow.getField(
					(fileItemsCategoryView.itemsPane).getClass().getSuperclass(), DP.getString(326),
					fileItemsCategoryView.itemsPane);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (actualColumns != null && fileItemsCategoryVsItemsList != null) {
			ObservableList<Node> displayingList = fileItemsCategoryVsItemsList.items;
			int index = displayingList.indexOf(fileItemUINode);
			// Example with 4 columns: index 6 goes to index 2 in the same category, while index 2
			// gives -2 and falls through to the previous category.
			int newIndex = index - actualColumns.intValue();
			if (newIndex >= 0 && newIndex <= displayingList.size() - 1) {
				newFileItemUINode = (FileItemNode) displayingList.get(newIndex);
			} else {
				CategoryItems<Node> prevCategoryVsItemsList = getPreviousCategory(fileItemsCategoryVsItemsList);
				if (prevCategoryVsItemsList != null) {
					ObservableList<Node> prevItemsPaneChildren = prevCategoryVsItemsList.items;
					// Example: the previous category has 10 tiles and 4 columns, so the last row
					// runs from index 9 - (9 % 4) = 8 to 9. Starting from index 2 gives 8 + 2 =
					// 10, which is past the end, so the last tile (index 9) is chosen; starting
					// from index 1 gives 9.
					int prevItemsPaneLastRowEndIndex = prevItemsPaneChildren.size() - 1;
					int prevItemsPaneLastRowStartIndex = prevItemsPaneLastRowEndIndex
						- ((prevItemsPaneChildren.size() - 1) % actualColumns.intValue());
					newIndex = prevItemsPaneLastRowStartIndex + index;
					if (newIndex >= prevItemsPaneLastRowStartIndex && newIndex <= prevItemsPaneLastRowEndIndex) {
						newFileItemUINode = (FileItemNode) prevItemsPaneChildren.get(newIndex);
					} else if (prevItemsPaneChildren.size() > 0) {
						newFileItemUINode = (FileItemNode) prevItemsPaneChildren.get(prevItemsPaneChildren.size() - 1);
					}
				}
			}
		}

		return newFileItemUINode;
	}

	protected FileItemNode getItemNodeBelow(FileItemNode fileItemUINode) {
		FileItemNode newFileItemUINode = null;
		// Reads the row width the same way as getItemNodeAbove and returns null when it cannot be
		// read.
		CategoryItems<Node> fileItemsCategoryVsItemsList = findCategoryById(fileItemUINode.fileItemInfo.categoryId);
		CategoryView fileItemsCategoryView = findCategoryViewById(fileItemUINode.fileItemInfo.categoryId);
		Integer actualColumns = null;
		if (fileItemsCategoryView != null) {
			try {
				actualColumns = (Integer) AppWindow.getField(
					(fileItemsCategoryView.itemsPane).getClass().getSuperclass(), DP.getString(326),
					fileItemsCategoryView.itemsPane);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (actualColumns != null && fileItemsCategoryVsItemsList != null) {
			ObservableList<Node> displayingList = fileItemsCategoryVsItemsList.items;

			// Number of empty cells in the category's last row. Example: 4 columns and 10 tiles
			// give (4 - 10 % 4) % 4 = 2; with 8 tiles the result is 0.
			int gapsInLastRow = (actualColumns.intValue() - (displayingList.size() % actualColumns.intValue())) % actualColumns.intValue();

			int index = displayingList.indexOf(fileItemUINode);
			int newIndex = index + actualColumns.intValue();
			// Example with 4 columns and 10 tiles: index 5 moves to 9. Index 7 gives 11, which
			// lies in the gap of the last row (at most 9 + 2), so it lands on the last tile. Index
			// 9 gives 13, so the move goes to the next category at column 9 % 4 = 1, or to that
			// category's last tile if it is shorter.
			if (newIndex >= 0 && newIndex <= displayingList.size() - 1) {
				newFileItemUINode = (FileItemNode) displayingList.get(newIndex);
			} else if (newIndex >= 0 && newIndex <= displayingList.size() - 1 + gapsInLastRow) {
				newFileItemUINode = (FileItemNode) displayingList.get(displayingList.size() - 1);
			} else {
				CategoryItems<Node> nextCategoryVsItemsList = getNextCategory(fileItemsCategoryVsItemsList);
				if (nextCategoryVsItemsList != null) {
					ObservableList<Node> nextItemsPaneChildren = nextCategoryVsItemsList.items;
					newIndex = index % actualColumns.intValue();
					if (newIndex >= 0 && newIndex < nextItemsPaneChildren.size()) {
						newFileItemUINode = (FileItemNode) nextItemsPaneChildren.get(newIndex);
					} else if (nextItemsPaneChildren.size() > 0) {
						newFileItemUINode = (FileItemNode) nextItemsPaneChildren.get(nextItemsPaneChildren.size() - 1);
					}
				}
			}
		}

		return newFileItemUINode;
	}

	@Override
	protected String getFxmlPath() {
		return DP.getString(327);
	}

	/**
	 * Clears the whole view, not just the selection.
	 */
	public void deselectItemInfo() {
		clearAll();
	}

	/**
	 * Everything from the previous results is dropped and the list is scrolled to the top before
	 * new items load. File-based results are loaded and the first 200 tiles are built before this
	 * returns. Otherwise goPreviousPage is called right after goNextPage, and a background thread
	 * loads the items and calls goNextPage again once the first batch is on screen.
	 */
	@Override
	public void setResults(BaseItemView customCollectionResults, FileItem...selectedFileItems) {
		super.setResults(customCollectionResults,selectedFileItems);
		clearAll();
		itemsListScrollPane.setVvalue(0);
		itemsListScrollPane.requestFocus();
		fileCollectionController.goNextPage();
		boolean inMainThread = customCollectionResults.isFileBased();
		if (inMainThread) {
			FileItem[] fileItems = customCollectionResults.load();
			populateItems(getShowingId(), fileItems,selectedFileItems);
			pushItems(defaultPushCount);
		} else {
			fileCollectionController.goPreviousPage();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The showing id is captured and checked between each slow step, so the load
					// is abandoned once isShowing no longer accepts it.
					int forShowingId = customCollectionResults.getShowingID();
					if (!isShowing(forShowingId)) {
						return;
					}
					FileItem[] fileItems = customCollectionResults.load();
					if (!isShowing(forShowingId)) {
						return;
					}
					populateItems(forShowingId, fileItems,selectedFileItems);
					if (!isShowing(forShowingId)) {
						return;
					}
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if (!isShowing(forShowingId)) {
								return;
							}
							try {
								// Building tiles touches the scene graph, so this batch runs on
								// the FX thread; failures are logged so goNextPage is still
								// reached.
								pushItems(defaultPushCount);
							} catch (Exception e) {
								AppLogger.logException(e);
							}
							fileCollectionController.goNextPage();
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void addItems(int forShowingId, FileItem[] fileItems) {
		// The id is checked before scheduling and again when the task runs, since the view may
		// switch results in between.
		if (isShowing(forShowingId)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (isShowing(forShowingId)) {
						updateOrInsertItems(fileItems);
					}
				}
			});
		}
	}

	/**
	 * Places one new item where it belongs without rebuilding the view. It goes into a tile when
	 * its position falls among the built tiles, or otherwise into a buffered record, so the
	 * loading order is kept. Hidden items are dropped while hidden files are not shown, and errors
	 * are logged.
	 */
	private void insertFileItem(FileItem fileItem) {
		boolean isShowHiddenFiles = appWindow.isHiddenFilesShown();
		if (!isShowHiddenFiles && fileItem.isHidden()) {
			return;
		}
		SortOrder fileItemsArrangeInfo = getSortOrder();
		try {
			// A missing sort order or type 0 takes the plain append path at the end of this
			// method.
			if (fileItemsArrangeInfo != null && fileItemsArrangeInfo.getType() != 0) {
				int resultType = FileItemSorter
					.getSpanCount(fileItemsArrangeInfo.getType(), 2);
				// A span count of 1 means one sorted list, 2 means named groups, and any other
				// value appends like the unsorted case.
				if (resultType == 1) {
					List<FileItem> sortedFileItems = getAllFileItems();
					int itemIndexForFileItem = FileItemSorter.findInsertIndex(fileItem, sortedFileItems,
						fileItemsArrangeInfo.getType(), fileItemsArrangeInfo.isAscending());
					// The insert index counts built tiles first and then buffered records.
					// Example: with 200 tiles built, index 30 becomes tile position 30, while
					// index 230 becomes buffered position 230 - 200 = 30.
					if (itemIndexForFileItem >= 0 && itemIndexForFileItem < sortedFileItems.size()) {

						CategoryItems<Node> fileItemsCategoryVsItemsListUI = categoryLists.get(0);
						CategoryItems<FileItemInfo> fileItemsCategoryVsItemsListBuffered = null;
						if (bufferedCategoryLists.size() > 0) {
							fileItemsCategoryVsItemsListBuffered = bufferedCategoryLists.get(0);
						}
						if (itemIndexForFileItem < fileItemsCategoryVsItemsListUI.items.size()) {
							FileItemInfo fileItemInfo = new FileItemInfo(fileItem,
								fileItemsCategoryVsItemsListUI.category.getHash());
							FileItemNode fileItemUINode = new FileItemNode(fileItemInfo);
							fileItemsCategoryVsItemsListUI.items.add(itemIndexForFileItem, fileItemUINode);
						} else {
							int bufferedIndex = itemIndexForFileItem - fileItemsCategoryVsItemsListUI.items.size();
							if (fileItemsCategoryVsItemsListBuffered != null && bufferedIndex >= 0) {
								fileItemsCategoryVsItemsListBuffered.items.add(bufferedIndex, new FileItemInfo(
									fileItem, fileItemsCategoryVsItemsListBuffered.category.getHash()));
							}
						}
					} else if (bufferedCategoryLists.size() > 0) {
						CategoryItems<FileItemInfo> fileItemsCategoryVsItemsList = bufferedCategoryLists.get(0);
						if (fileItemsCategoryVsItemsList.items.size() > 0) {
							fileItemsCategoryVsItemsList.items.add(new FileItemInfo(fileItem,
								fileItemsCategoryVsItemsList.category.getHash()));
						} else {
							fileItemsCategoryVsItemsList.items.add(0, new FileItemInfo(fileItem,
								fileItemsCategoryVsItemsList.category.getHash()));
							pushItems(1);
						}
					} else {
						// No buffer remains, so the item becomes a tile at the end of the first
						// category.
						CategoryItems<Node> fileItemsCategoryVsItemsListUI = categoryLists.get(0);
						fileItemsCategoryVsItemsListUI.items.add(new FileItemNode(
							new FileItemInfo(fileItem, fileItemsCategoryVsItemsListUI.category.getHash())));
					}
				} else if (resultType == 2) {
					String categoryName = FileItemSorter
						.getGroupName(fileItem, fileItemsArrangeInfo.getType());
					// Items with a blank group name are not inserted in grouped mode.
					if (!AppWindow.isBlank(categoryName)) {
						CategoryItems<Node> fileItemsCategoryVsItemsListUI = findCategoryByName(categoryName);
						CategoryItems<FileItemInfo> fileItemsCategoryVsItemsListBuffered = null;
						if (fileItemsCategoryVsItemsListUI == null) {
							fileItemsCategoryVsItemsListBuffered = findBufferedCategoryByName(categoryName);
						}
						// A group that already has a pane gets the tile at its end. A group that
						// exists only in the buffer gets a buffered record.
						if (fileItemsCategoryVsItemsListUI != null) {
							FileItemNode fileItemUINode = new FileItemNode(new FileItemInfo(fileItem,
								fileItemsCategoryVsItemsListUI.category.getHash()));
							fileItemsCategoryVsItemsListUI.items.add(fileItemUINode);
						} else if (fileItemsCategoryVsItemsListBuffered != null) {
							fileItemsCategoryVsItemsListBuffered.items.add(new FileItemInfo(fileItem,
								fileItemsCategoryVsItemsListBuffered.category.getHash()));
						} else {
							// create a category and add to the buffered category lists
							FileItemsCategory fileItemsCategory = new FileItemsCategory(categoryName);
							// A new group goes to the end of the buffer. When the buffer was
							// empty, pushItems(0) is called so its pane and up to 100 tiles are
							// built right away.
							if (bufferedCategoryLists.size() > 0) {
								bufferedCategoryLists.add(
									new CategoryItems<FileItemInfo>(fileItemsCategory, FXCollections.observableArrayList(
										new FileItemInfo(fileItem, fileItemsCategory.getHash()))));
							} else {
								bufferedCategoryLists.add(
									new CategoryItems<FileItemInfo>(fileItemsCategory, FXCollections.observableArrayList(
										new FileItemInfo(fileItem, fileItemsCategory.getHash()))));
								pushItems(0);
							}
						}
					}
				} else {
					if (bufferedCategoryLists.size() > 0) {
						CategoryItems<FileItemInfo> fileItemsCategoryVsItemsList = bufferedCategoryLists.get(0);
						if (fileItemsCategoryVsItemsList.items.size() > 0) {
							fileItemsCategoryVsItemsList.items.add(new FileItemInfo(fileItem,
								fileItemsCategoryVsItemsList.category.getHash()));
						} else {
							fileItemsCategoryVsItemsList.items.add(0, new FileItemInfo(fileItem,
								fileItemsCategoryVsItemsList.category.getHash()));
							pushItems(1);
						}
					} else {
						CategoryItems<Node> fileItemsCategoryVsItemsListUI = categoryLists.get(0);
						FileItemNode fileItemUINode = new FileItemNode(
							new FileItemInfo(fileItem, fileItemsCategoryVsItemsListUI.category.getHash()));
						fileItemsCategoryVsItemsListUI.items.add(fileItemUINode);
					}
				}
			} else {
				if (bufferedCategoryLists.size() > 0) {
					CategoryItems<FileItemInfo> fileItemsCategoryVsItemsList = bufferedCategoryLists.get(0);
					if (fileItemsCategoryVsItemsList.items.size() > 0) {
						fileItemsCategoryVsItemsList.items.add(
							new FileItemInfo(fileItem, fileItemsCategoryVsItemsList.category.getHash()));
					} else {
						fileItemsCategoryVsItemsList.items.add(0,
							new FileItemInfo(fileItem, fileItemsCategoryVsItemsList.category.getHash()));
						pushItems(1);
					}
				} else {
					CategoryItems<Node> fileItemsCategoryVsItemsListUI = categoryLists.get(0);
					FileItemNode fileItemUINode = new FileItemNode(
						new FileItemInfo(fileItem, fileItemsCategoryVsItemsListUI.category.getHash()));
					fileItemsCategoryVsItemsListUI.items.add(fileItemUINode);
				}
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Items are matched to existing records by effective location. A match gets the new FileItem
	 * and its tile is rebuilt; anything unmatched is inserted.
	 */
	private void updateOrInsertItems(FileItem[] fileItems) {
		for (FileItem fileItem : fileItems) {
			FileItemInfo existingFileItemInfo = findFileItemInfoByPath(fileItem.getProfileId(),
				fileItem.getEffectiveLocation());
			if (existingFileItemInfo != null) {
				existingFileItemInfo.setFileItem(fileItem);
			} else {
				insertFileItem(fileItem);
			}
		}
	}

	/**
	 * Matches by object identity, scanning built tiles first and then buffered records.
	 */
	private FileItemInfo findFileItemInfo(FileItem fileItem) {
		List<FileItemInfo> fileItemInfos = getAllFileItemInfos();
		for (FileItemInfo fileItemInfo : fileItemInfos) {
			if (fileItemInfo.fileItem == fileItem) {
				return fileItemInfo;
			}
		}
		return null;
	}

	/**
	 * Compares only the effective location; records whose location is blank are skipped, and
	 * profileId takes no part in the comparison.
	 */
	private FileItemInfo findFileItemInfoByPath(int profileId, String pathOrStringId) {
		List<FileItemInfo> fileItemInfos = getAllFileItemInfos();
		for (FileItemInfo fileItemInfo : fileItemInfos) {
			String locationOrStringId = fileItemInfo.fileItem.getEffectiveLocation();
			if (!AppWindow.isBlank(locationOrStringId)) {
				if (fileItemInfo.fileItem.getEffectiveLocation().equals(pathOrStringId)) {
					return fileItemInfo;
				}
			}
		}
		return null;
	}

	@Override
	public void addPathItem(int forShowingId, int profileId, String pathOrStringId) {
		if (isShowing(forShowingId)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (isShowing(forShowingId)) {
						// For a known path the item is fetched again from its profile. If the
						// profile returns nothing and can no longer open the old item, the item is
						// removed; an unknown path that resolves to an item is inserted.
						FileItemInfo existingFileItemInfo = findFileItemInfoByPath(profileId, pathOrStringId);
						if (existingFileItemInfo != null) {
							AppProfile appProfile = profileResolver.getProfile(profileId);
							if (appProfile != null) {
								FileItem fileItem = appProfile.getFileItemByPath(pathOrStringId, 286331153);
								if (fileItem != null) {
									existingFileItemInfo.setFileItem(fileItem);
								} else {
									if (!appProfile.canOpen(existingFileItemInfo.fileItem)) {
										removeFileItemInfo(existingFileItemInfo);
									}
								}
							}
						} else {
							AppProfile appProfile = profileResolver.getProfile(profileId);
							if (appProfile != null) {
								FileItem fileItem = appProfile.getFileItemByPath(pathOrStringId, 286331153);
								if (fileItem != null) {
									insertFileItem(fileItem);
								}
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void addItem(int forShowingId, FileItem fileItem) {
		if (isShowing(forShowingId)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// A known item that is still available is reloaded through its profile by
					// location and removed when it cannot be reloaded or opened. An unavailable
					// TagItem is refreshed in place. A new item is inserted only if it is
					// available and its profile can open it.
					if (isShowing(forShowingId)) {
						FileItemInfo existingFileItemInfo = findFileItemInfo(fileItem);
						if (existingFileItemInfo != null) {
							if (fileItem.isAvailable()) {
								AppProfile appProfile = profileResolver.getProfileForFile(fileItem);
								if (appProfile != null) {
									FileItem newFileItem = appProfile.getFileItemByPath(fileItem.getEffectiveLocation(),
										286331153);
									if (newFileItem != null) {
										existingFileItemInfo.setFileItem(newFileItem);
									} else {
										if (!appProfile.canOpen(existingFileItemInfo.fileItem)) {
											removeFileItemInfo(existingFileItemInfo);
										}
									}
								}
							} else {
								if (fileItem instanceof TagItem) {
									TagItem tagItem = (TagItem) fileItem;
									tagItem.refresh();
									existingFileItemInfo.setFileItem(tagItem);
								}
							}
						} else {
							if (fileItem.isAvailable()) {
								AppProfile appProfile = profileResolver.getProfileForFile(fileItem);
								if (appProfile != null && appProfile.canOpen(fileItem)) {
									insertFileItem(fileItem);
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * A record with a tile is removed from its pane's child list, which also takes the tile off
	 * screen; a record without one is removed from the buffered list that holds it. The search
	 * stops at the first list that held it.
	 */
	void removeFileItemInfo(FileItemInfo existingFileItemInfo) {
		if (existingFileItemInfo.node != null) {
			OUTER_LOOP: for (CategoryItems<Node> fileItemsCategoryVsItemsList : categoryLists) {
				ObservableList<Node> observableList = fileItemsCategoryVsItemsList.items;
				for (Node node : observableList) {
					FileItemNode fileItemUINode = (FileItemNode) node;
					if (fileItemUINode.fileItemInfo == existingFileItemInfo) {
						observableList.remove(existingFileItemInfo.node);
						break OUTER_LOOP;
					}
				}

			}
		} else {
			OUTER_LOOP: for (CategoryItems<FileItemInfo> fileItemsCategoryVsItemsList : bufferedCategoryLists) {
				ObservableList<FileItemInfo> observableList = fileItemsCategoryVsItemsList.items;
				for (FileItemInfo fileItemInfo : observableList) {
					if (observableList.contains(existingFileItemInfo)) {
						observableList.remove(existingFileItemInfo);
						break OUTER_LOOP;
					}
				}

			}
		}
	}

	@Override
	public void removePathItem(int forShowingId, int profileId, String pathOrStringId) {
		if (isShowing(forShowingId)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (isShowing(forShowingId)) {
						FileItemInfo existingFileItemInfo = findFileItemInfoByPath(profileId, pathOrStringId);
						if (existingFileItemInfo != null) {
							removeFileItemInfo(existingFileItemInfo);
						}
					}
				}
			});
		}
	}

	@Override
	public void removeItem(int forShowingId, FileItem fileItem) {
		if (isShowing(forShowingId)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (isShowing(forShowingId)) {
						FileItemInfo existingFileItemInfo = findFileItemInfo(fileItem);
						if (existingFileItemInfo != null) {
							removeFileItemInfo(existingFileItemInfo);
						}
					}
				}
			});
		}
	}

	private List<FileItemInfo> toFileItemInfos(List<FileItem> fileItems, int categoryId) {
		ArrayList<FileItemInfo> fileItemInfos = new ArrayList<>();
		for (FileItem fileItem : fileItems) {
			fileItemInfos.add(new FileItemInfo(fileItem, categoryId));
		}
		return fileItemInfos;
	}

	/**
	 * A null or empty array gives an empty result, and null entries are skipped.
	 */
	private FileItemInfo[] toFileItemInfoArray(FileItem[] fileItems, int categoryId) {
		ArrayList<FileItemInfo> fileItemInfos = new ArrayList<>();
		if (fileItems != null && fileItems.length > 0) {
			for (FileItem fileItem : fileItems) {
				if (fileItem != null) {
					fileItemInfos.add(new FileItemInfo(fileItem, categoryId));
				}
			}
		}
		return fileItemInfos.toArray(new FileItemInfo[0]);
	}

	/**
	 * Builds the complete buffered category list in a local list, which is allowed off the FX
	 * thread because nothing shared is touched until the final step. Grouping is used only when
	 * the results allow it. Errors are logged and whatever was built so far is still handed over.
	 */
	private void populateItems(int forShowingId, FileItem[] fileItems, FileItem ...selectedFileItems) {
		if (!isShowing(forShowingId)) {
			return;
		}
		ArrayList<CategoryItems<FileItemInfo>> bufferedFileItemInfosListTemp = new ArrayList<>();
		try {
			SortOrder fileItemsArrangeInfo = getSortOrder();
			if (fileItemsArrangeInfo != null && fileItemsArrangeInfo.getType() != 0
				&& getResults().canGroup()) {
				int resultType = FileItemSorter
					.getSpanCount(fileItemsArrangeInfo.getType(), 2);

				// Sorted mode uses one unnamed category, so no header is drawn.
				if (resultType == 1) {
					fileItems = FileItemSorter.sortFileItems(fileItems, fileItemsArrangeInfo.getType(),
						fileItemsArrangeInfo.isAscending());
					FileItemsCategory fileItemsCategory = new FileItemsCategory(null);
					bufferedFileItemInfosListTemp.add(new CategoryItems<FileItemInfo>(fileItemsCategory,
						FXCollections.observableArrayList(toFileItemInfoArray(fileItems, fileItemsCategory.getHash()))));
				} else if (resultType == 2) {
					// The grouping keeps the order of the LinkedHashMap, and each group becomes a
					// named category whose id is its own hash.
					LinkedHashMap<String, List<FileItem>> map = FileItemSorter.groupFileItems(fileItems,
						fileItemsArrangeInfo.getType());
					Set<Map.Entry<String, List<FileItem>>> mapEntrySet = map.entrySet();
					for (Map.Entry<String, List<FileItem>> entry : mapEntrySet) {
						FileItemsCategory fileItemsCategory = new FileItemsCategory(entry.getKey());
						bufferedFileItemInfosListTemp.add(
							new CategoryItems<FileItemInfo>(fileItemsCategory, FXCollections.observableArrayList(
								toFileItemInfos(entry.getValue(), fileItemsCategory.getHash()))));
					}
				} else {
					FileItemsCategory fileItemsCategory = new FileItemsCategory(null);
					bufferedFileItemInfosListTemp.add(new CategoryItems<FileItemInfo>(fileItemsCategory,
						FXCollections.observableArrayList(toFileItemInfoArray(fileItems, fileItemsCategory.getHash()))));
				}
			} else {
				FileItemsCategory fileItemsCategory = new FileItemsCategory(null);
				bufferedFileItemInfosListTemp.add(new CategoryItems<FileItemInfo>(fileItemsCategory,
					FXCollections.observableArrayList(toFileItemInfoArray(fileItems, fileItemsCategory.getHash()))));
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}

		// The finished categories are appended on the FX thread, directly when already on it, so
		// pushItems never sees a partly built category list.
		if (isShowing(forShowingId)) {
			Runnable callRunnable = new Runnable() {
				@Override
				public void run() {
					if (isShowing(forShowingId)) {
						bufferedCategoryLists.addAll(bufferedFileItemInfosListTemp);
					}
				}
			};
			if (Platform.isFxApplicationThread()) {
				callRunnable.run();
			} else {
				Platform.runLater(callRunnable);
			}
		}
	}

	/**
	 * Moves up to itemsCountToPush buffered records, in order, into new tiles, opening a new
	 * category pane whenever the front buffered category runs out. Example: buffer holds A with 3
	 * records and B with 5, and A's pane is last; pushItems(5) builds A's 3 tiles, drops A, adds
	 * B's pane and builds 2 of B's tiles. The loop stops early when the buffer is exhausted.
	 */
	private void pushItems(int itemsCountToPush) {
		boolean isShowHiddenFiles = appWindow.isHiddenFilesShown();
		// The first push after clearAll opens the pane for the front buffered category so there is
		// somewhere to add tiles.
		if (categoryLists.size() == 0) {
			addCategoryItemsPane();
		}
		if (itemsCountToPush == 0) {
			itemsCountToPush = pushCount;
		}

		if (bufferedCategoryLists.size() > 0) {
			CategoryItems<Node> displayingCurrentCategoryVsItemsList = categoryLists.get(categoryLists.size() - 1);
			int displayingCurrentCategoryId = displayingCurrentCategoryVsItemsList.category.getHash();

			ObservableList<Node> currentDisplayingFileItemList = displayingCurrentCategoryVsItemsList.items;

			CategoryItems<FileItemInfo> bufferedTopCategoryVsItemsList = bufferedCategoryLists.get(0);
			int bufferedTopCategoryId = bufferedTopCategoryVsItemsList.category.getHash();

			ObservableList<FileItemInfo> currentBufferedFileItemList = bufferedTopCategoryVsItemsList.items;

			// If the front buffered category is not the one shown last, its pane does not exist
			// yet, so it is created before any tiles are moved.
			if (displayingCurrentCategoryId != bufferedTopCategoryId) {
				addCategoryItemsPane();
				currentDisplayingFileItemList = categoryLists.get(categoryLists.size() - 1).items;
				bufferedTopCategoryVsItemsList = bufferedCategoryLists.get(0);
				bufferedTopCategoryId = bufferedTopCategoryVsItemsList.category.getHash();

				currentBufferedFileItemList = bufferedTopCategoryVsItemsList.items;
			}

			for (int item = 0; item < itemsCountToPush; item++) {
				// An emptied buffered category stays in place until the next push reaches it here,
				// where it is removed and the pane for the following category is opened.
				if (currentBufferedFileItemList.size() == 0) {
					if (bufferedCategoryLists.size() > 0) {
						bufferedCategoryLists.remove(0);
						if (!addCategoryItemsPane()) {
							break;
						}
						currentDisplayingFileItemList = categoryLists.get(categoryLists.size() - 1).items;
						bufferedTopCategoryVsItemsList = bufferedCategoryLists.get(0);
						bufferedTopCategoryId = bufferedTopCategoryVsItemsList.category.getHash();
						currentBufferedFileItemList = bufferedTopCategoryVsItemsList.items;
					} else {
						break;
					}
				}
				if (currentBufferedFileItemList.size() > 0) {
					FileItemInfo fileItemInfo = currentBufferedFileItemList.remove(0);
					// Hidden items are taken out of the buffer and count toward the batch even
					// when no tile is built for them.
					if (isShowHiddenFiles || !fileItemInfo.getFileItem().isHidden()) {
						FileItemNode fileItemUINode = new FileItemNode(fileItemInfo);
						currentDisplayingFileItemList.add(fileItemUINode);
					}
				}
			}
		}
	}

	/**
	 * Adds a pane and its CategoryView for the front buffered category and records the pane's live
	 * child list in categoryLists. It returns false when nothing is buffered.
	 */
	private boolean addCategoryItemsPane() {
		if (bufferedCategoryLists.size() > 0) {
			CategoryItems<FileItemInfo> categoryVsItems = bufferedCategoryLists.get(0);
			ItemsPane itemsPane = new ItemsPane(10, 10);
			ObservableList<Node> observableList = itemsPane.getChildren();
			categoryLists.add(new CategoryItems<Node>(categoryVsItems.category, observableList));
			CategoryView itemsCategoryView = new CategoryView(categoryVsItems.category, itemsPane);
			itemsListVBox.getChildren().add(itemsCategoryView);
			return true;
		}
		return false;
	}

	@Override
	public void setFilters(FileItemFilter[] fileItemsFilters, boolean isCheckOr) {
		super.setFilters(fileItemsFilters, isCheckOr);
		// Matching items get full opacity and the MATCH state, and the others are dimmed to 0.3.
		// With no filters every item returns to NORMAL. Records without a tile keep the state and
		// apply it in buildNode.
		if (fileItemsFilters != null && fileItemsFilters.length > 0) {

			List<FileItemInfo> fileItemInfos = getAllFileItemInfos();
			for (FileItemInfo fileItemInfo : fileItemInfos) {
				boolean isApplicable = FileItemFilter.matchesFilters(fileItemInfo.fileItem, fileItemsFilters, isCheckOr);
				if (isApplicable) {
					fileItemInfo.setVisibleOpaque();
				} else {
					fileItemInfo.setDimmed();
				}
			}
		} else {
			List<FileItemInfo> fileItemInfos = getAllFileItemInfos();
			for (FileItemInfo fileItemInfo : fileItemInfos) {
				fileItemInfo.setFullOpaque();
			}
		}
	}

	@Override
	public void navigate(boolean forward) {
		// Only acts while filters are set. It moves to the next or previous MATCH item after the
		// first selected one, across built and buffered items, and beeps when none is found.
		if (filters != null && filters.length > 0) {
			FileItemInfo newFileItemInfo = null;
			FileItemInfo startFromItem = null;
			if (selectedInfos.size() > 0) {
				startFromItem = selectedInfos.get(0);
			}
			List<FileItemInfo> fileItemInfos = getAllFileItemInfos();
			int startindex = 0;
			if (startFromItem != null) {
				startindex = fileItemInfos.indexOf(startFromItem);
				if (forward) {
					startindex++;
				} else {
					startindex--;
				}
			}
			int size = fileItemInfos.size();
			if (forward) {
				for (int i = startindex; i < size; i++) {
					FileItemInfo fileItemInfo = fileItemInfos.get(i);
					if (fileItemInfo.filterState == FILTER_STATE_MATCH) {
						newFileItemInfo = fileItemInfo;
						break;
					}
				}
			} else {
				// Searching backward needs a selection to start from; without one nothing is found
				// and the method beeps.
				if (startFromItem != null && startindex >= 0 && startindex < size) {
					for (int i = startindex; i >= 0; i--) {
						FileItemInfo fileItemInfo = fileItemInfos.get(i);
						if (fileItemInfo.filterState == FILTER_STATE_MATCH) {
							newFileItemInfo = fileItemInfo;
							break;
						}
					}
				}
			}
			if (newFileItemInfo != null) {
				revealItemInfo(newFileItemInfo);
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	/**
	 * An item without a tile gets one by pushing enough batches. Example: the record is at index
	 * 250 and 200 tiles exist (last index 199), so diff is 51 and 101 items are pushed. The
	 * selection and scroll then follow after a 100 ms pause, on the FX thread.
	 */
	private void revealItemInfo(FileItemInfo fileItemInfo) {
		if (fileItemInfo.node != null) {
			changeSelection(null, fileItemInfo.node, true);
		} else {
			List<FileItemInfo> fileItemInfos = getAllFileItemInfos();
			List<Node> fileItemUINodes = getAllItemNodes();
			int index = fileItemInfos.indexOf(fileItemInfo);
			if (index >= 0) {
				int lastIndexLoaded = fileItemUINodes.size() - 1;
				int diff = index - lastIndexLoaded;
				if (diff >= 0) {
					pushItems(diff + 50);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									changeSelection(null, fileItemInfo.node, true);
								}
							});
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Built tiles come first and then buffered records, which matches the order on screen; letter
	 * search, navigate and revealItemInfo depend on this.
	 */
	private List<FileItemInfo> getAllFileItemInfos() {
		ArrayList<FileItemInfo> fileItemInfos = new ArrayList<>();
		for (CategoryItems<Node> fileItemsCategoryVsItemsList : categoryLists) {
			ObservableList<Node> observableList = fileItemsCategoryVsItemsList.items;
			for (Node node : observableList) {
				FileItemNode fileItemUINode = (FileItemNode) node;
				fileItemInfos.add(fileItemUINode.fileItemInfo);
			}
		}

		for (CategoryItems<FileItemInfo> fileItemsCategoryVsItemsList : bufferedCategoryLists) {
			ObservableList<FileItemInfo> observableList = fileItemsCategoryVsItemsList.items;
			fileItemInfos.addAll(observableList);
		}

		return fileItemInfos;
	}

	private List<FileItem> getAllFileItems() {
		ArrayList<FileItem> fileItems = new ArrayList<>();
		for (CategoryItems<Node> fileItemsCategoryVsItemsList : categoryLists) {
			ObservableList<Node> observableList = fileItemsCategoryVsItemsList.items;
			for (Node node : observableList) {
				FileItemNode fileItemUINode = (FileItemNode) node;
				fileItems.add(fileItemUINode.fileItemInfo.fileItem);
			}
		}

		for (CategoryItems<FileItemInfo> fileItemsCategoryVsItemsList : bufferedCategoryLists) {
			ObservableList<FileItemInfo> observableList = fileItemsCategoryVsItemsList.items;
			for (FileItemInfo fileItemInfo : observableList) {
				fileItems.add(fileItemInfo.fileItem);
			}
		}
		return fileItems;
	}

	private List<Node> getAllItemNodes() {
		ArrayList<Node> fileItemUINodes = new ArrayList<>();
		for (CategoryItems<Node> fileItemsCategoryVsItemsList : categoryLists) {
			ObservableList<Node> observableList = fileItemsCategoryVsItemsList.items;
			fileItemUINodes.addAll(observableList);
		}
		return fileItemUINodes;
	}

	@Override
	public void select(FileItem fileItem) {
		// Starts a rename for an item that already has a tile.
		FileItemInfo fileItemInfo = findFileItemInfo(fileItem);
		if (fileItemInfo.node != null) {
			startRename(fileItemInfo.node);
		}
	}

	/**
	 * Only items that can be modified and whose profile id is 0 can be renamed; it returns false
	 * otherwise. The editor is stacked over the name label, and both Escape and a finished rename
	 * remove it. An unchanged or blank name is ignored.
	 */
	public boolean startRename(FileItemNode fileItemUINode) {
		FileItem fileItem = fileItemUINode.fileItemInfo.fileItem;
		if (!fileItem.isUnModifiable() && fileItem.getProfileId() == 0) {
			StackPane nameStack = fileItemUINode.nameStack;
			// The stack holds the label plus at most one editor, so a leftover editor from an
			// earlier rename is removed first.
			if (nameStack.getChildren().size() == 2) {
				nameStack.getChildren().remove(1);
			}
			EditableTextArea renameTextArea = new EditableTextArea(fileItem.getName());
			renameTextArea.setWrapText(true);
			renameTextArea.setFont(fileItemUINode.nameLabel.getFont());
			renameTextArea.setMaxHeight(fileItemUINode.nameLabel.getHeight());
			renameTextArea.selectAll();
			nameStack.getChildren().add(renameTextArea);
			renameTextArea.setOnEscRequest(new Mapper<String, String>() {
				@Override
				public String apply(String param) {
					nameStack.getChildren().remove(renameTextArea);
					return null;
				}
			});

			renameTextArea.setOnRenameRequest(new Mapper<String, String>() {
				@Override
				public String apply(String newName) {
					nameStack.getChildren().remove(renameTextArea);
					if (!AppWindow.isBlank(newName) && !newName.equals(fileItem.getName())) {
						applyRename(fileItemUINode, newName);
					}
					return null;
				}
			});
			// Focus is requested on a later pulse, once the editor has been added to the scene.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					renameTextArea.requestFocus();
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * The label changes only when the profile reports "done" through the callback. A failed rename
	 * is logged and the old name stays.
	 */
	private void applyRename(FileItemNode fileItemUINode, String newName) {
		FileItem fileItem = fileItemUINode.getFileItem();
		AppProfile appProfile = profileResolver.getProfileForFile(fileItem);
		try {
			Mapper<String, Void> doneCallback = new Mapper<String, Void>() {
				@Override
				public Void apply(String param) {
					if (param != null && param.equals("done")) {
						fileItemUINode.setName(newName);
					}
					return null;
				}
			};
			appProfile.renameFileItem(fileItem, newName, doneCallback);
		} catch (ItemModifyException e) {
			AppLogger.logException(e);
		}
	}

	/**
	 * Resizes the icons of built tiles only; buffered items take the current size when their tile
	 * is built.
	 */
	@Override
	public void refresh() {
		int zoomLevel = infoProvider.getIconSize();
		List<Node> fileItemUINodes = getAllItemNodes();
		for (Node node : fileItemUINodes) {
			FileItemNode fileItemUINode = (FileItemNode) node;
			fileItemUINode.setZoomLevel(zoomLevel);
		}
	}

	@Override
	public void reset() {
		reloadFileItems();
	}

	/**
	 * Reloads from a copy of the results, keeping the current selection, and then applies the
	 * filters again because the new records start in the NORMAL state.
	 */
	private void reloadFileItems() {
		setResults(getResults().copy(), getSelectedItems());
		setFilters(filters, filtersCheckOr);
	}

	/**
	 * Loads a thumbnail for one item into an ImageView on the preview thread.
	 */
	class PreviewTask implements Runnable {

		AppProfile appProfile;
		FileItem fileItem;
		ImageView imageView;
		int width;
		int height;
		double zoomLevel;
		int thisTimeShowingId;

		public PreviewTask(AppProfile appProfile, FileItem fileItem, ImageView imageView, int width, int height,
			double zoomLevel, int thisTimeShowingId) {
			super();
			this.appProfile = appProfile;
			this.fileItem = fileItem;
			this.imageView = imageView;
			this.width = width;
			this.height = height;
			this.zoomLevel = zoomLevel;
			this.thisTimeShowingId = thisTimeShowingId;
		}

		@Override
		public void run() {
			// The profile is resolved here when it was not given, which keeps that lookup off the
			// FX thread.
			if (appProfile == null) {
				appProfile = profileResolver.getProfileForFile(fileItem);
			}
			// A showing id of -1 ties the task to no particular results; any other id skips the
			// load once those results are no longer showing.
			if (thisTimeShowingId == -1 || isShowing(thisTimeShowingId)) {
				appProfile.loadThumbnail(fileItem, imageView, width, height, width, height, true, false, null);
			}
		}

	}

	private Vector<Runnable> previewQueue = new Vector<Runnable>();
	private Thread displayThread;

	/**
	 * The interrupt cuts short the consumer thread's sleep so the new task starts without waiting
	 * out the 100 seconds.
	 */
	private void queuePreview(PreviewTask showPreviewFileItem) {
		synchronized (previewQueue) {
			previewQueue.add(showPreviewFileItem);
			if (nameThread != null) {
				try {
					nameThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	class DisplayTask implements Runnable {
		public DisplayTask() {
		}

		@Override
		public void run() {
		}
	}

	private Vector<Runnable> displayQueue = new Vector<Runnable>();
	// Filter states of a file item
	private static final int FILTER_STATE_NORMAL = 0;
	/**
	 * NORMAL means no filter is applied, NONMATCH dims the tile, and MATCH keeps it opaque and is
	 * the state navigate stops at.
	 */
	private static final int FILTER_STATE_NONMATCH = 1;
	private static final int FILTER_STATE_MATCH = 2;

	/**
	 * Adds a task for the display thread and interrupts its sleep, like queuePreview.
	 */
	private void queueDisplay(DisplayTask displayFileItems) {
		synchronized (displayQueue) {
			displayQueue.add(displayFileItems);
			if (displayThread != null) {
				try {
					displayThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Tile grid for one category, with 10 px between tiles both across and down.
	 */
	class ItemsPane extends TilePane {

		public ItemsPane(double hgap, double vgap) {
			super(hgap, vgap);
		}

		@Override
		protected void layoutChildren() {
			super.layoutChildren();
		}
	}

	/**
	 * One category section: an optional header above its tile pane.
	 */
	class CategoryView extends BorderPane {

		private FileItemsCategory category;
		private ItemsPane itemsPane;
		private Label titleLabel;
		Pane rule;
		HBox headerBox;

		public CategoryView(FileItemsCategory category, ItemsPane itemsPane) {
			super();
			this.itemsPane = itemsPane;
			this.category = category;
			buildLayout();

		}

		private void buildLayout() {
			// Only named categories get a bold title and a grey rule, so ungrouped and sorted
			// results show bare tiles.
			if (category.getName() != null) {
				titleLabel = new Label(category.getName());

				rule = new Pane();
				rule.setPrefHeight(1);
				rule.setMinHeight(1);
				rule.setMaxHeight(1);
				rule.setStyle("-fx-background-color : grey;");
				HBox.setHgrow(rule, Priority.ALWAYS);
				HBox.setMargin(rule, new Insets(7, 10, 0, 10));

				titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 12;");
				HBox.setMargin(titleLabel, new Insets(0, 0, 0, 10));
				headerBox = new HBox(titleLabel, rule);

				setTop(headerBox);
				BorderPane.setMargin(headerBox, new Insets(10, 0, 0, 0));
			}
			setCenter(itemsPane);
			BorderPane.setMargin(itemsPane, new Insets(5, 0, 10, 0));
		}

		@Override
		protected void layoutChildren() {
			super.layoutChildren();
		}

		/**
		 * Drops constraints, children and references so the section keeps nothing of its category
		 * after it is removed.
		 */
		public void clear() {
			if (headerBox != null) {
				HBox.clearConstraints(rule);
				HBox.clearConstraints(titleLabel);
				headerBox.getChildren().clear();
				titleLabel = null;
				rule = null;
			}
			BorderPane.clearConstraints(itemsPane);
			getChildren().clear();
			setTop(null);
			setCenter(null);
			itemsPane = null;
			category = null;
		}

		@Override
		@SuppressWarnings("deprecation")
		protected void finalize() throws Throwable {
			super.finalize();
		}
	}

	/**
	 * Tile for one item: icon with optional badge, name label, and optional action and overlay
	 * nodes, plus the click, press, context menu and drag handlers.
	 */
	public class FileItemNode extends StackPane {
		FileItemInfo fileItemInfo;
		ImageView imageView;
		Label nameLabel;
		StackPane imageStack, nameStack;

		public FileItemNode(FileItemInfo fileItemInfo) {
			this.fileItemInfo = fileItemInfo;
			buildNode();
		}

		/**
		 * Also called again by resetNode. It picks the icon, sizes the name by icon size, installs
		 * the handlers, links itself into its FileItemInfo and reapplies that record's filter and
		 * selection state.
		 */
		private void buildNode() {
			FileItem fileItem = fileItemInfo.fileItem;
			imageView = new ImageView();
			int zoomLevel = infoProvider.getIconSize();
			imageView.setFitWidth(zoomLevel);
			imageView.setFitHeight(zoomLevel);
			imageView.setPreserveRatio(true);

			// An icon supplied by the results wins; otherwise the file type icon is shown, and for
			// virtual items a thumbnail load is queued at that icon's pixel size.
			Image itemIcon128FromResultsProviderImage = getResults().getIcon(fileItem);
			if (itemIcon128FromResultsProviderImage != null) {
				imageView.setImage(itemIcon128FromResultsProviderImage);
			} else {
				Image image = FileTypeIcons.getLargeIcon(fileItem);
				if (image != null) {
					imageView.setImage(image);
					if (FileTypeIcons.isVirtualItem(fileItem)) {
						AppProfile appProfile = null;
						// The profile of the results is preferred over resolving one for each
						// file.
						AppProfile commonAppProfile = getResults().getProfile();
						if (commonAppProfile != null) {
							appProfile = commonAppProfile;
						} else {
							appProfile = profileResolver.getProfileForFile(fileItem);
						}
						queuePreview(new PreviewTask(appProfile, fileItem, imageView, (int) image.getWidth(),
							(int) image.getHeight(), zoomLevel, getShowingId()));
					}
				}
			}
			if (imageView != null) {
				nameLabel = new Label(fileItem.getName());
				// Smaller icons get a smaller font but more label height. Example: icon size 64
				// uses 10 pt text up to 72 px high; size 80 uses 11 pt and 60 px; size 96 uses 12
				// pt and 48 px.
				if (zoomLevel < 70) {
					nameLabel.setFont(Font.font(10));
					nameLabel.setMaxHeight(72);
				} else if (zoomLevel < 90) {
					nameLabel.setFont(Font.font(11));
					nameLabel.setMaxHeight(60);
				} else {
					nameLabel.setFont(Font.font(12));
					nameLabel.setMaxHeight(48);
				}
				nameLabel.setTextAlignment(TextAlignment.CENTER);
				nameLabel.setWrapText(true);
				nameLabel.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);

				nameLabel.setOnMouseClicked(labelClickHandler);
				nameLabel.setUserData(this);

				nameStack = new StackPane(nameLabel);
				FileItemNode fileItemUINode = this;
				imageStack = new StackPane(imageView);

				Image itemOverlayImage = getResults().getBadgeIcon(fileItem);
				if (itemOverlayImage != null) {
					double opacity = getResults().getIconScale(fileItem);
					ImageView itemOverlayImageView = new ImageView(itemOverlayImage);
					itemOverlayImageView.setOpacity(opacity);
					imageStack.getChildren().add(itemOverlayImageView);
				}

				VBox vBox = new VBox(10, imageStack, nameStack);
				// The tile column is 10 px wider than the icon.
				vBox.setPrefWidth(zoomLevel + 10);
				Node topView = getResults().createActionNode(fileItem);
				if (topView != null) {
					vBox.getChildren().add(0, topView);
				}
				fileItemUINode.getChildren().add(vBox);
				Node overlayView = getResults().createOverlayNode(fileItem);
				if (overlayView != null) {
					fileItemUINode.getChildren().add(overlayView);
				}

				fileItemUINode.getStyleClass().add(DP.getString(328));

				vBox.setAlignment(Pos.CENTER);
				fileItemUINode.setAlignment(Pos.CENTER);

				fileItemUINode.setUserData(fileItem);
				if (fileItem.isHidden()) {
					imageView.setOpacity(0.5);
				}
				fileItemUINode.setOnMouseClicked(mouseClickHandler);
				// Keeps a press on an item from reaching the list's rubber-band selection
				fileItemUINode.setOnMousePressed(new EventHandler<MouseEvent>() {
					@Override
					public void handle(MouseEvent event) {
						event.consume();
					}
				});
				// Results that support drop get the profile menu, and otherwise results with a
				// pending action get their own menu. Either menu covers the whole selection when
				// this tile is selected, or just this item otherwise.
				if (getResults().supportsDrop()) {
					fileItemUINode.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
						@Override
						public void handle(ContextMenuEvent event) {
							FileItem[] fileItems;
							if (fileItemInfo.isSelected()) {
								fileItems = getSelectedItems();
							} else {
								fileItems = new FileItem[]{fileItem};
							}
							if (fileItems.length > 0) {
								ContextMenu contextMenu = new ContextMenu();
								contextMenu.setStyle("-fx-font-size: 11;");
								boolean res = addProfileMenuItems(contextMenu, fileItems);
								if (res) {
									contextMenu.show(fileItemUINode, event.getScreenX(), event.getScreenY());
									event.consume();
								}
							}
						}
					});
				} else if (getResults().hasPendingAction()) {
					fileItemUINode.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
						@Override
						public void handle(ContextMenuEvent event) {
							FileItem[] fileItems;
							if (fileItemInfo.isSelected()) {
								fileItems = getSelectedItems();
							} else {
								fileItems = new FileItem[]{fileItem};
							}
							if (fileItems.length > 0) {

								ContextMenu contextMenu = new ContextMenu();
								contextMenu.setStyle("-fx-font-size: 11;");
								boolean res = addMenuItemsFor(contextMenu, fileItems);
								if (res) {
									contextMenu.show(fileItemUINode, event.getScreenX(), event.getScreenY());
									event.consume();
								}
							}
						}
					});
				}
				if (getResults().canDrag()) {
					FileDragDrop.installTreeCellDragHandlers(FileItemsView.this, fileItemUINode);
				}
				// Links the record to this tile so later selection and filter changes reach it,
				// then applies the state set while the item had no tile.
				fileItemInfo.setNode(this);
				int filterState = fileItemInfo.filterState;
				if (filterState == FILTER_STATE_MATCH) {
					setVisibleOpaque();
				} else if (filterState == FILTER_STATE_NONMATCH) {
					setDimmed();
				}
				if (fileItemInfo.isSelected()) {
					markSelected();
				}
			}
		}

		private void setDimmed() {
			setOpacity(.3);
		}

		private void setVisibleOpaque() {
			setOpacity(1);
		}

		private void setFullOpaque() {
			setOpacity(1);
		}

		public void markSelected() {
			// Removing every copy first leaves the style class present exactly once, however often
			// the tile is marked.
			getStyleClass().removeAll(DP.getString(325));
			getStyleClass().add(DP.getString(325));
		}

		public void unmarkSelected() {
			getStyleClass().remove(DP.getString(325));
		}

		public void setZoomLevel(int zoomLevel) {
			if (imageView != null) {
				imageView.setFitWidth(zoomLevel);
				imageView.setFitHeight(zoomLevel);
			}
		}

		/**
		 * Rebuilds the tile from scratch, used when its record gets a new FileItem.
		 */
		public void resetNode() {
			getChildren().clear();
			setOnMouseClicked(null);
			setOnMousePressed(null);
			setOnContextMenuRequested(null);
			buildNode();
		}

		public FileItem getFileItem() {
			return fileItemInfo.fileItem;
		}

		public void setName(String newName) {
			nameLabel.setText(newName);
		}

		/**
		 * Position and time of the last single click on this tile, used by the click handler to
		 * spot repeat clicks.
		 */
		private double lastMouseX, lastMouseY;
		private long lastMouseTime;

		public double getLastMouseX() {
			return lastMouseX;
		}

		public void setLastMouseX(double lastMouseEventX) {
			this.lastMouseX = lastMouseEventX;
		}

		public double getLastMouseY() {
			return lastMouseY;
		}

		public void setLastMouseY(double lastMouseEventY) {
			this.lastMouseY = lastMouseEventY;
		}

		public long getLastMouseTime() {
			return lastMouseTime;
		}

		public void setLastMouseTime(long lastMouseEventTime) {
			this.lastMouseTime = lastMouseEventTime;
		}

		@Override
		protected void layoutChildren() {
			super.layoutChildren();
		}

		/**
		 * Unlike resetNode this does not rebuild and leaves the tile without a record.
		 */
		public void clearNode() {
			getChildren().clear();
			fileItemInfo = null;
			imageView = null;
			setOnMouseClicked(null);
			setOnMousePressed(null);
			setOnContextMenuRequested(null);
		}

		@Override
		@SuppressWarnings("deprecation")
		protected void finalize() throws Throwable {
			super.finalize();
		}

	}

	/**
	 * Per-item state that exists before and after the item has a tile: category id, filter state,
	 * tile link, and selection through selectedInfos.
	 */
	class FileItemInfo {
		private FileItemNode node;
		private int categoryId;
		private int filterState;
		private FileItem fileItem;

		public FileItemInfo(FileItem fileItem, int categoryId) {
			super();
			this.fileItem = fileItem;
			this.categoryId = categoryId;
		}

		/**
		 * A built tile is rebuilt at once so it shows the new item.
		 */
		public void setFileItem(FileItem fileItem) {
			this.fileItem = fileItem;
			if (node != null) {
				node.resetNode();
			}
		}

		public FileItemNode getNode() {
			return node;
		}

		public void setNode(FileItemNode fileItemUINode) {
			this.node = fileItemUINode;
		}

		public int getFilterState() {
			return filterState;
		}

		public void setFilterState(int filterState) {
			this.filterState = filterState;
		}

		public FileItem getFileItem() {
			return fileItem;
		}

		public void setDimmed() {
			filterState = FILTER_STATE_NONMATCH;
			if (node != null) {
				node.setDimmed();
			}
		}

		public void setVisibleOpaque() {
			filterState = FILTER_STATE_MATCH;
			if (node != null) {
				node.setVisibleOpaque();
			}
		}

		public void setFullOpaque() {
			filterState = FILTER_STATE_NORMAL;
			if (node != null) {
				node.setFullOpaque();
			}
		}

		/**
		 * Selection is recorded in selectedInfos even without a tile; the tile is marked now if it
		 * exists, otherwise when it is built.
		 */
		public void select() {
			selectedInfos.add(this);
			if (node != null) {
				node.markSelected();
			}
		}

		public void deselect() {
			selectedInfos.remove(this);
			if (node != null) {
				node.unmarkSelected();
			}
		}

		public boolean isSelected() {
			return selectedInfos.contains(this);
		}

		public void detachNode() {
			this.node = null;
		}

		@Override
		@SuppressWarnings("deprecation")
		protected void finalize() throws Throwable {
			super.finalize();
		}
	}

	/**
	 * Rubber-band selection over the item list, with automatic scrolling while the drag goes past
	 * the top or bottom of the viewport.
	 */
	private class SelectionHandler {
		final SelectionPoint startPoint = new SelectionPoint();
		Rectangle selectionRect;

		public SelectionHandler() {
			// A press on the overlay pane drops any rectangle and hides the pane.
			itemsSelectionPane.setOnMousePressed(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					if (selectionRect != null) {
						itemsSelectionPane.getChildren().remove(selectionRect);
					}
					itemsSelectionPane.setVisible(false);
					selectionRect = null;
				}
			});
			itemsSelectionPane.setVisible(false);

			itemsListVBox.setOnMousePressed(mousePressedHandler);
			itemsListVBox.setOnMouseDragged(mouseDraggedHandler);
			itemsListVBox.setOnMouseReleased(mouseReleasedHandler);

		}

		/**
		 * Starts a new rectangle at the press point and stops any pending auto-scroll replay.
		 */
		EventHandler<MouseEvent> mousePressedHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				event.consume();
				if (scrollTimer != null) {
					try {
						scrollTimer.cancel();
						scrollTimer = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (selectionRect == null) {
					selectionRect = new Rectangle(0, 0, 0, 0);
					selectionRect.setStroke(Color.BLUE);
					selectionRect.setStrokeWidth(.5);
					selectionRect.setStrokeLineCap(StrokeLineCap.ROUND);
					selectionRect.setFill(Color.LIGHTBLUE.deriveColor(0, 1.2, 1, 0.6));
				}
				startPoint.x = event.getX();
				startPoint.y = event.getY();
				selectionRect.setX(startPoint.x);
				selectionRect.setY(startPoint.y);
				selectionRect.setWidth(0);
				selectionRect.setHeight(0);
				itemsSelectionPane.getChildren().add(selectionRect);
			}
		};

		/**
		 * Collects the tiles whose scene bounds meet the rectangle, commits them as the selection,
		 * then removes the rectangle and returns focus to the list.
		 */
		EventHandler<MouseEvent> mouseReleasedHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				event.consume();
				if (scrollTimer != null) {
					try {
						scrollTimer.cancel();
						scrollTimer = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (selectionRect == null) {
					itemsSelectionPane.setVisible(false);
					return;
				}
				Set<FileItemNode> selection = new HashSet<>();

				// With Shift, Meta or Control held, the current selection is the starting point
				// and each covered tile is toggled; without them only the covered tiles end up
				// selected.
				boolean controlDown = event.isShiftDown() || event.isMetaDown() || event.isControlDown();
				if (controlDown) {
					FileItemNode[] fileItemUINodes = getSelectedFileItemNodes();
					selection.addAll(Arrays.asList(fileItemUINodes));
				}
				for (Node categoryNode : itemsListVBox.getChildren()) {
					// A whole section is skipped when its bounds in the VBox do not meet the
					// rectangle, which avoids testing every tile.
					if (categoryNode.getBoundsInParent().intersects(selectionRect.getBoundsInParent())) {
						CategoryView itemsCategoryView = (CategoryView) categoryNode;
						ObservableList<Node> displayingItemsList = itemsCategoryView.itemsPane.getChildren();
						for (Node fileNode : displayingItemsList) {
							Bounds rectBounds = selectionRect.localToScene(selectionRect.getBoundsInLocal());
							Bounds fileNodeBounds = fileNode.localToScene(fileNode.getBoundsInLocal());
							if (fileNodeBounds.intersects(rectBounds)) {
								FileItemNode fileItemUINode = (FileItemNode) fileNode;
								if (controlDown) {
									if (selection.contains(fileItemUINode)) {
										selection.remove(fileItemUINode);
									} else {
										selection.add(fileItemUINode);
									}
								} else {
									selection.add(fileItemUINode);
								}
							}
						}

					}
				}

				setSelection(selection);

				selectionRect.setX(0);
				selectionRect.setY(0);
				selectionRect.setWidth(0);
				selectionRect.setHeight(0);
				itemsSelectionPane.getChildren().remove(selectionRect);
				itemsSelectionPane.setVisible(false);
				selectionRect = null;
				itemsListVBox.requestFocus();
			}
		};

		Timer scrollTimer;
		double savedDiff;
		boolean outsideBottom;
		boolean outsideTop;
		/**
		 * Updates the rectangle to the pointer and scrolls while the pointer is above or below the
		 * visible part of the list. During auto-scroll a timer replays the last drag event every
		 * 50 ms until the mouse moves, is pressed or is released.
		 */
		EventHandler<MouseEvent> mouseDraggedHandler = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {

				if (scrollTimer != null) {
					try {
						scrollTimer.cancel();
						scrollTimer = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (selectionRect == null) {
					itemsSelectionPane.setVisible(false);
					return;
				}
				itemsSelectionPane.setVisible(true);
				double offsetX = event.getX() - startPoint.x;
				double offsetY = event.getY() - startPoint.y;

				if (offsetX > 0) {
					selectionRect.setX(startPoint.x);
					selectionRect.setWidth(offsetX);
				} else {
					selectionRect.setX(event.getX());
					selectionRect.setWidth(startPoint.x - selectionRect.getX());
				}

				// Visible content range. Example: content 2000 px high, viewport 500 px and vvalue
				// 0.5 give 750 to 1250.
				Bounds viewport = itemsListScrollPane.getViewportBounds();
				double contentHeight = itemsListScrollPane.getContent().getBoundsInLocal().getHeight();
				double viewportMinY = (contentHeight - viewport.getHeight()) * itemsListScrollPane.getVvalue();
				double viewportMaxY = viewportMinY + viewport.getHeight();
				boolean outsideBottom = false;
				boolean outsideTop = false;
				// A consumed event is one replayed by the scroll timer
				if (event.isConsumed()) {
					outsideBottom = SelectionHandler.this.outsideBottom;
					outsideTop = SelectionHandler.this.outsideTop;
				}
				// A replayed event keeps scrolling in the direction that was set when the pointer
				// first left the viewport.
				if (event.getY() >= viewportMaxY - 0 || outsideBottom) {
					outsideBottom = true;
					double vvalue = itemsListScrollPane.getVvalue();
					if (vvalue < 1) {

						// A replay reuses the distance stored by the last real event, so scrolling
						// keeps a steady speed while the mouse stays still.
						double diff = event.getY() - (viewportMaxY - 0);
						if (event.isConsumed()) {
							diff = savedDiff;
						} else {
							savedDiff = diff;
						}
						double fdiff = diff;
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								double vvalue = itemsListScrollPane.getVvalue();
								// Scrolls by 0.6 of the overshoot as a fraction of the content.
								// Example: 100 px below the viewport with 2000 px of content adds
								// 0.03 to vvalue on each run.
								itemsListScrollPane.setVvalue(vvalue + (fdiff / contentHeight) * .6);
							}
						});
					}
				} else if (event.getY() <= viewportMinY + 0 || outsideTop) {
					outsideTop = true;
					double vvalue = itemsListScrollPane.getVvalue();
					if (vvalue > 0) {
						double diff = viewportMinY + 0 - event.getY();
						if (event.isConsumed()) {
							diff = savedDiff;
						} else {
							savedDiff = diff;
						}

						double fdiff = diff;
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								double vvalue = itemsListScrollPane.getVvalue();
								itemsListScrollPane.setVvalue(vvalue - (fdiff / contentHeight) * .6);
							}
						});
					}
				}

				SelectionHandler.this.outsideBottom = outsideBottom;
				SelectionHandler.this.outsideTop = outsideTop;
				// The replay is scheduled on a Timer thread and handed back to the FX thread. The
				// replayed event is already consumed by the last line of this handler, and that is
				// how the next run recognises it.
				if (outsideBottom || outsideTop) {
					scrollTimer = new Timer();
					scrollTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									mouseDraggedHandler.handle(event);
								}
							});
						}
					}, 50);
				}
				// On a replay the pointer position is stale, so the height is adjusted toward the
				// edge of the viewport, and when scrolling up the top is pinned to it.
				if (event.isConsumed()) {
					if (outsideBottom) {
						offsetY += viewportMaxY - event.getY();
					} else if (outsideTop) {
						selectionRect.setY(viewportMinY);
						offsetY += event.getY() - viewportMinY;
					}
				}
				if (offsetY > 0) {
					selectionRect.setY(startPoint.y);
					selectionRect.setHeight(offsetY);
				} else {
					selectionRect.setY(event.getY());
					selectionRect.setHeight(startPoint.y - selectionRect.getY());
				}

				if (outsideTop) {
					selectionRect.setY(viewportMinY);
				}
				event.consume();
			}
		};

		private final class SelectionPoint {
			public double x;
			public double y;
		}
	}

	/**
	 * Empties the lists before dropping them so no pane keeps the old tiles. It also clears the
	 * selection and any pending preview or display tasks, which keeps tasks of the previous
	 * results from running.
	 */
	private void clearAll() {
		itemsListVBox.getChildren().clear();
		fileItemsList.clear();
		for (CategoryItems<Node> categoryVsItemsList : categoryLists) {
			categoryVsItemsList.category = null;
			categoryVsItemsList.items.clear();
			categoryVsItemsList.items = null;
		}
		categoryLists.clear();
		for (CategoryItems<FileItemInfo> categoryVsItemsList : bufferedCategoryLists) {
			categoryVsItemsList.category = null;
			categoryVsItemsList.items.clear();
			categoryVsItemsList.items = null;

		}
		bufferedCategoryLists.clear();
		selectedInfos.clear();
		synchronized (displayQueue) {
			displayQueue.clear();
		}
		synchronized (previewQueue) {
			previewQueue.clear();
		}
	}

	@Override
	public void dispose() {
		clearAll();
		keyHandler = null;
		itemsListVBox.setOnKeyPressed(null);
		mouseClickHandler = null;
		if (vvalueListener != null) {
			itemsListScrollPane.vvalueProperty().removeListener(vvalueListener);
			vvalueListener = null;
		}
		itemsBackPane.prefHeightProperty().unbind();
		itemsBackPane.prefWidthProperty().unbind();
		super.dispose();
		try {
			displayThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		displayThread = null;
		try {
			nameThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		nameThread = null;
	}
}
