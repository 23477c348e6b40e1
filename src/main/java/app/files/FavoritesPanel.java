/*
 * Builds a collapsible section of favorite buttons, one SplitMenuButton per entry of the shared
 * FavoritesManager, plus a view-all button that opens a favorites results folder. Adding and
 * removing take one of two routes. When the platform is not Mac and the file's profile can edit
 * names, favorites are backed by shortcut link files in the data directory's favorites folder,
 * which are created only on Windows. Otherwise the item is tagged or untagged with the root tag
 * through the file collection controller, and the manager is updated in its callback. The buttons
 * themselves change through appendFavorite, removeFavorite, updateFavorite and
 * removeChildFavorites, each of which finds its button by the FavoriteItem stored as user data.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;

import app.accountsetup.AppProfile;
import app.ui.itemview.FavoritesFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.util.Callback;

@SuppressWarnings("deprecation")
public class FavoritesPanel extends PaneController {

	/**
	 * Owning window; the constructor registers this panel with it and dispose clears both that
	 * link and this field.
	 */
	AppWindowController window;

	/**
	 * Session that gives the AppProfile for a file and the root tag that marks tagged favorites.
	 */
	DatabaseManager2 profiles;

	TabContentPane rightTab;

	private CollapsibleSection view;

	/**
	 * Holds one SplitMenuButton per favorite, each carrying its FavoriteItem as user data; it is
	 * the content shown inside the view.
	 */
	private FlowPane flowPane;

	/**
	 * Shared manager whose items refreshFavorites rebuilds the buttons from; every add and remove
	 * in this class goes through it.
	 */
	FavoritesManager favorites;

	public FavoritesPanel(AppWindowController appWindow, TabContentPane rightTab) {

		this.window = appWindow;

		this.profiles = appWindow.getAppSession();

		this.rightTab = rightTab;

		appWindow.setFavoriteController(this);

		favorites = FavoritesManager.getInstance();

		flowPane = new FlowPane(5, 5);

		flowPane.setPadding(new Insets(5, 0, 7, 0));

		// Keeps the pane's height between 80 and 250, preferring 130.
		flowPane.setPrefHeight(130D);
		flowPane.setMinHeight(80D);
		flowPane.setMaxHeight(250D);

		Button viewAllButton = new Button(DP.getLabel(117));

		// Tooltip text is label 117, a space, then label 118, which is also the section title.
		Tooltip.install(viewAllButton,
				new Tooltip(new StringBuilder(String.valueOf(DP.getLabel(117))).append(" ").append(DP.getLabel(118)).toString()));

		viewAllButton.getStyleClass().addAll(DP.getString(290), DP.getString(283));
		// Setting the preferred, max and min sizes to the same value fixes the button at 22 by 22.
		viewAllButton.setPrefSize(22.0, 22.0);
		viewAllButton.setMaxSize(22.0, 22.0);
		viewAllButton.setMinSize(22.0, 22.0);
		viewAllButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Opens the full favorites listing in the results view, as showAllFiles does.
				appWindow.getFileCollectionController().openResults(new FavoritesFolder());
			}
		});

		Image leftImage = IconImages.tagPanelIcon;
		view = new CollapsibleSection(leftImage, DP.getLabel(118), flowPane, viewAllButton, true);

		// Drops onto the pane itself add favorites; see installFileDropHandlers.
		installFileDropHandlers(flowPane);
	}

	@Override
	public Node createContent() {

		// The view is returned right away; the favorite buttons are filled in later
		// on the FX thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				refreshFavorites();
			}
		});

		return view;
	}

	/**
	 * Clears every button first and then adds one per manager item in manager order, so repeated
	 * calls never duplicate buttons.
	 */
	private void refreshFavorites() {

		flowPane.getChildren().clear();

		for (FavoriteItem favoriteItem : favorites.getItems()) {
			addFavoriteButton(flowPane, favoriteItem);
		}
	}

	@FXML
	protected void initialize() {

	}

	/**
	 * The button's main action opens the favorite. Its menu holds, in this order, Remove (only
	 * when removable), Open, and Reveal (only when the location is not blank).
	 */
	private void addFavoriteButton(FlowPane flowPane, FavoriteItem favoriteItem) {

		SplitMenuButton favoriteButton = new SplitMenuButton();

		ImageView iv = new ImageView(FileTypeIcons.FOLDER_ICON_16);
		iv.setFitWidth(12);
		iv.setFitHeight(12);

		favoriteButton.setGraphic(iv);

		favoriteButton.setText(favoriteItem.getName());

		// The user data is how updateFavorite, removeFavorite, removeChildFavorites and the
		// button's drop handler find the favorite behind a node.
		favoriteButton.setUserData(favoriteItem);

		favoriteButton.getStyleClass().add(DP.getString(281));

		if (favoriteItem.isRemovable()) {
			MenuItem removeMenuItem = new MenuItem(DP.getLabel(119));
			favoriteButton.getItems().add(removeMenuItem);
			removeMenuItem.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Remove goes through activateFavorite, which undoes the tag or deletes the
					// shortcut link before dropping the favorite from the manager.
					activateFavorite(favoriteItem);
				}
			});
		}

		MenuItem openMenuItem = new MenuItem(DP.getLabel(106));
		favoriteButton.getItems().add(openMenuItem);

		openMenuItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				openFavorite(favoriteItem);
			}
		});

		if (!AppWindow.isBlank(favoriteItem.getLocation())) {
			// On Windows the entry has fixed text; elsewhere it uses label 107.
			MenuItem revealInFinderMenuItem = new MenuItem(Env.isWindows() ? DP.passThrough("Reveal In Explorer")
					: DP.getLabel(107));
			favoriteButton.getItems().add(revealInFinderMenuItem);

			revealInFinderMenuItem.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// The location is read at click time, so it follows any file item swapped in
					// by updateFavorite.
					String location = favoriteItem.getLocation();
					DP.revealFile(location);
				}
			});
		}

		flowPane.getChildren().add(favoriteButton);

		favoriteButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				openFavorite(favoriteItem);
			}
		});

		// Each button also takes drops, with the favorite's file as the target.
		installFavoriteDropHandlers(favoriteButton);
	}

	public void activateFavorite(FavoriteItem favoriteItem) {

		// Deletes the favorite's shortcut link or its tag, then drops it from the favorites
		FileItem fileItem = favoriteItem.getFileItem();

		// When no profile is found for the file, nothing is removed.
		AppProfile appProfile = profiles.getProfileForFile(fileItem);

		if (appProfile != null) {

			// When the profile cannot open the item, the favorite is dropped from the manager
			// straight away, with no tag or link cleanup.
			boolean isExist = appProfile.canOpen(fileItem);

			if (isExist) {

				// Tag route: used on Mac, or when the profile cannot edit names, matching the
				// route addFavorite chose.
				if (Env.isMac() || !profiles.getProfileForFile(fileItem).canEditNames()) {
					window.getFileCollectionController().untagFileItems(new FileItem[] { fileItem }, profiles.getRootTag(),
							new Callback<Void, Void>() {
								@Override
								public Void call(Void param) {

									// After untagging, the item is read again by its effective
									// location, and the manager removal is posted to the FX thread
									// with runLater.
									final FileItem updatedFileItem = appProfile.getFileItemByPath(fileItem.getEffectiveLocation(),
											286331153);
									boolean isFav = !TagUtils.hasRootTag(updatedFileItem);
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											favorites.remove(favoriteItem);
										}
									});
									return null;
								}
							});
				} else {

					// Link route: the shortcut named in the favorite is deleted from the favorites
					// folder. A blank name skips the deletion, but the favorite is still removed.
					String shortcutFileName = favoriteItem.getShortcutFileName();

					if (!AppWindow.isBlank(shortcutFileName)) {
						File favDir = new File(DP.getInstance().getAppConfig().getDataDir(),
								FavoritesManager.FAVORITES_DIR_NAME);
						File shortcutLink = new File(favDir, shortcutFileName);
						if (shortcutLink.exists()) {
							shortcutLink.delete();
						}
					}

					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							favorites.remove(favoriteItem);
						}
					});
				}
			} else {
				// Here the removal runs at once, while the other two branches post it with
				// runLater.
				favorites.remove(favoriteItem);
			}
		}
	}

	/**
	 * Looks up the profile's current item by effective location and picks the same route that
	 * activateFavorite later reverses; the manager add is always posted to the FX thread.
	 */
	public void addFavorite(FileItem fi) {

		AppProfile appProfile = profiles.getProfileForFile(fi);

			// A null result ends the call with nothing added.
			final FileItem fileItem = appProfile.getFileItemByPath(fi.getEffectiveLocation(), 286331153);

			if (fileItem != null) {

				if (!Env.isMac() && profiles.getProfileForFile(fileItem).canEditNames()) {
					if (Env.isWindows()) {

						String filePath = fileItem.getLocation();

						if (!AppWindow.isBlank(filePath)) {
							File favDir = new File(DP.getInstance().getAppConfig().getDataDir(),
									FavoritesManager.FAVORITES_DIR_NAME);

							// The link is named with a fresh UUID plus the manager's suffix, so
							// adding the same target twice gives two distinct link files.
							File shortcutLink = new File(favDir,
									AppWindow.generateUuid() + FavoritesManager.SHORTCUT_SUFFIX);

							String shortcutLinkPath = shortcutLink.getAbsolutePath();

							boolean res = DP.getInstance().createShortcut(filePath, shortcutLinkPath);

							// The favorite is added only when shortcut creation reports success,
							// and it stores the link name so activateFavorite can delete that
							// file.
							if (res) {
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										FavoriteItem favoriteItem = new FavoriteItem(fileItem);
										favoriteItem.setRemovable(true);
										favoriteItem.setShortcutFileName(shortcutLink.getName());
										favorites.add(favoriteItem);
									}
								});
							}
						}
					}
				} else {
					// Items that already carry the root tag are skipped, so this route never tags
					// an item twice.
					if (!TagUtils.hasRootTag(fileItem)) {
						window.getFileCollectionController().tagFileItems(new FileItem[] { fileItem }, profiles.getRootTag(),
								new Callback<Void, Void>() {
									@Override
									public Void call(Void param) {

										// After tagging, the item is read again and added only if
										// it now carries the root tag, so a tagging that did not
										// take adds nothing; the fresh copy becomes the favorite's
										// item.
										final FileItem updatedFileItem = appProfile.getFileItemByPath(fileItem.getEffectiveLocation(),
												286331153);

										if (updatedFileItem != null) {
											boolean isFav = TagUtils.hasRootTag(updatedFileItem);

											if (isFav) {
												Platform.runLater(new Runnable() {
													@Override
													public void run() {
														FavoriteItem favoriteItem = new FavoriteItem(updatedFileItem);
														favoriteItem.setRemovable(true);
														favorites.add(favoriteItem);
													}
												});
											}
										}
										return null;
									}
								});
					}
				}
			}
	}

	public void openFavorite(FavoriteItem favoriteItem) {
		// A favorite with no file item does nothing.
		if (favoriteItem.getFileItem() != null) {
			window.getFileCollectionController().openFileItem(favoriteItem.getFileItem());
		}
	}

	public void rename(FileItem fileItem) {
		// starts the in-place rename of the item in this window's results view, as the window's Rename menu does
		window.getFileCollectionController().getResultsService().select(fileItem);
	}

	public void showAllFiles() {
		window.getFileCollectionController().openResults(new FavoritesFolder());
	}

	public FavoriteItem[] getFavorites() {
		return favorites.getItems();
	}

	/**
	 * Matches on the same FileItem object, not equals, and updates only the first matching button;
	 * the other two parameters are not read.
	 */
	public void updateFavorite(FileItem fileItem, FileItem updatedFileItem, boolean[] changed, Map<String, Object> paramsMap) {

		Node favoriteButton = null;

		ObservableList<Node> children = flowPane.getChildren();

		for (Node node : children) {
			FavoriteItem nodeFavoriteItem = (FavoriteItem) node.getUserData();
			if (nodeFavoriteItem != null && nodeFavoriteItem.getFileItem() != null && nodeFavoriteItem.getFileItem() == fileItem) {
				// Found the matching node
				favoriteButton = node;
				break;
			}
		}

		if (favoriteButton != null) {
			FavoriteItem favoriteItemToUpdate = (FavoriteItem) favoriteButton.getUserData();
			favoriteItemToUpdate.updateFileItem(fileItem, updatedFileItem);
			// update the display as well.
			((SplitMenuButton) favoriteButton).setText(updatedFileItem.getName());

			// A longer or shorter name changes the button width, so the flow is laid out again.
			flowPane.requestLayout();
		}
	}

	/**
	 * Only buttons are removed, each matched by the same FileItem object; the FavoritesManager is
	 * left unchanged.
	 */
	public void removeChildFavorites(FileItem parent, ArrayList<FileItem> childrenList) {

		for (FileItem fileItem : childrenList) {

			Node favoriteButton = null;

			ObservableList<Node> children = flowPane.getChildren();

			for (Node node : children) {
				FavoriteItem nodeFavoriteItem = (FavoriteItem) node.getUserData();
				if (nodeFavoriteItem != null && nodeFavoriteItem.getFileItem() != null && nodeFavoriteItem.getFileItem() == fileItem) {
					// Found the matching node
					favoriteButton = node;
					break;
				}
			}

			if (favoriteButton != null) {

				flowPane.getChildren().remove(favoriteButton);

				flowPane.requestLayout();
			}
		}
	}

	/**
	 * Pane-level handlers: a drag is accepted only if it carries a folder, the pane is highlighted
	 * when any dragged item is copyable, and each copyable item is added on drop.
	 */
	private void installFileDropHandlers(final FlowPane control) {

		control.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {

				FileDragDrop.stopAllScrolling();

				Dragboard db = event.getDragboard();

				// Drags that start from the pane itself are ignored.
				if (event.getGestureSource() != control && db != null) {
					final FileDragDrop.DragPayload dragingItem = FileDragDrop.getDragPayload(db);
					if (dragingItem != null && dragingItem.getFileItems() != null
							&& dragingItem.getFileItems().length > 0) {
						boolean isFolder = false;
						for (final FileItem fileItem : dragingItem.getFileItems()) {
							// The flags are ORed together, so one folder among files is enough;
							// for example, two files and one folder are accepted, while only files
							// or packages are not.
							isFolder = isFolder || (!fileItem.isFile() && !fileItem.isFilePackage());
						}
						if (isFolder) {
							event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
						}
					}
				}
			}
		});

		control.setOnDragEntered(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {

				FileDragDrop.stopAllScrolling();

				Dragboard db = event.getDragboard();

				if (event.getGestureSource() != control && db != null) {
					final FileDragDrop.DragPayload dragingItem = FileDragDrop.getDragPayload(db);
					if (dragingItem != null && dragingItem.getFileItems() != null
							&& dragingItem.getFileItems().length > 0) {
						boolean couldBeFavorite = false;
						for (final FileItem fileItem : dragingItem.getFileItems()) {
							AppProfile appProfile = profiles.getProfileForFile(fileItem);
							// Highlights when the profile of any dragged item allows copying.
							couldBeFavorite =  couldBeFavorite || appProfile.canCopy(fileItem);
						}
						if (couldBeFavorite) {
							control.setStyle("-fx-background-color: #bee8fb66;");
						}
					}
				}
			}
		});

		control.setOnDragExited(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				FileDragDrop.stopAllScrolling();
				// Exit, drop and done all reset the inline style, which clears the highlight.
				control.setStyle("");
			}
		});

		control.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {

				FileDragDrop.stopAllScrolling();
				control.setStyle("");

				Dragboard db = event.getDragboard();
				boolean success = false;

				if (event.getGestureSource() != control && db != null) {
					final FileDragDrop.DragPayload dragingItem = FileDragDrop.getDragPayload(db);
					if (dragingItem != null && dragingItem.getFileItems() != null
							&& dragingItem.getFileItems().length > 0) {
						boolean couldBeFavorite = false;
						for (final FileItem fileItem : dragingItem.getFileItems()) {
							AppProfile appProfile = profiles.getProfileForFile(fileItem);
							// Each item is checked on its own: copyable ones are added and the
							// rest are skipped. Success is true once any one is added.
							couldBeFavorite = appProfile.canCopy(fileItem);
							if (couldBeFavorite) {
								addFavorite(fileItem);
								success = true;
							}
						}
					}

				}

				/* let the source know whether the drop was successful */
				event.setDropCompleted(success);
			}
		});

		// This event is fired on the source node.
		control.setOnDragDone(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				FileDragDrop.stopAllScrolling();
				control.setStyle("");

				TransferMode mode;
				if (event.getTransferMode() == TransferMode.COPY) {

				} else if ((mode = event.getTransferMode()) == TransferMode.MOVE) {

				}
			}
		});
	}

	/**
	 * Button-level handlers accept any non-empty payload and pass the drop to FileDragDrop. They
	 * consume their events so the pane's handlers underneath do not also run.
	 */
	private void installFavoriteDropHandlers(final SplitMenuButton control) {

		control.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {

				FileDragDrop.stopAllScrolling();

				Dragboard db = event.getDragboard();

				if (event.getGestureSource() != control && db != null) {
					final FileDragDrop.DragPayload dragingItem = FileDragDrop.getDragPayload(db);
					if (dragingItem != null && dragingItem.getFileItems() != null
							&& dragingItem.getFileItems().length > 0) {

						event.acceptTransferModes(TransferMode.COPY_OR_MOVE);

					}
				}
				// Consuming here keeps the pane's drag-over handler, which accepts only folders,
				// from deciding for this button.
				event.consume();
			}
		});

		control.setOnDragEntered(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				FileDragDrop.stopAllScrolling();

				Dragboard db = event.getDragboard();

				if (event.getGestureSource() != control && db != null) {
					final FileDragDrop.DragPayload dragingItem = FileDragDrop.getDragPayload(db);
					if (dragingItem != null && dragingItem.getFileItems() != null
							&& dragingItem.getFileItems().length > 0) {
						// Uses a stronger color than the pane highlight, so the target button
						// stands out.
						control.setStyle("-fx-background-color: #1E90FF;");
					}
				}
				event.consume();
			}
		});

		control.setOnDragExited(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				FileDragDrop.stopAllScrolling();
				control.setStyle("");
			}
		});

		control.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				FileDragDrop.stopAllScrolling();
				control.setStyle("");

				Dragboard db = event.getDragboard();
				boolean success = false;

				// We are only interested in dragging items that are NOT from the same control
				if (event.getGestureSource() != control && db != null) {
					final FileDragDrop.DragPayload dragingItem = FileDragDrop.getDragPayload(db);
					if (dragingItem != null && dragingItem.getFileItems() != null
							&& dragingItem.getFileItems().length > 0) {

						FavoriteItem nodeFavoriteItem = (FavoriteItem) control.getUserData();

						// The favorite's file is the drop target, and the result of performDrop
						// becomes the drop completion status.
						success = FileDragDrop.performDrop(control, dragingItem, nodeFavoriteItem.getFileItem());
					}
				}
				// Completing the drop lets the source get its onDragDone event
				event.setDropCompleted(success);
				event.consume();
			}
		});

		control.setOnDragDone(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				FileDragDrop.stopAllScrolling();
				control.setStyle("");

				TransferMode mode;
				if (event.getTransferMode() == TransferMode.COPY) {

				} else if ((mode = event.getTransferMode()) == TransferMode.MOVE) {

				}
				event.consume();

			}
		});
	}

	public void appendFavorite(FavoriteItem favoriteItem) {

		// Appends one button at the end without rebuilding the others.
		addFavoriteButton(flowPane, favoriteItem);

		flowPane.requestLayout();
	}

	public void removeFavorite(FavoriteItem favoriteItem) {

		Node favoriteButton = null;

		ObservableList<Node> children = flowPane.getChildren();

		// Matches on the same FavoriteItem object; only the button is removed, not the manager
		// entry.
		for (Node node : children) {
			FavoriteItem nodeFavoriteItem = (FavoriteItem) node.getUserData();
			if (nodeFavoriteItem != null && nodeFavoriteItem == favoriteItem) {
				// Found the matching node
				favoriteButton = node;
				break;
			}
		}

		if (favoriteButton != null) {
			flowPane.getChildren().remove(favoriteButton);

			flowPane.requestLayout();

		}

	}

	@Override
	public void dispose() {
		// Every child is cast to SplitMenuButton, which holds while addFavoriteButton is the only
		// thing adding children; the handlers are cleared before the buttons are dropped.
		synchronized (flowPane.getChildren()) {
			for (Node node : flowPane.getChildren()) {
				SplitMenuButton favoriteButton = (SplitMenuButton) node;

				ObservableList<MenuItem> menuItems = favoriteButton.getItems();

				for (MenuItem menuItem : menuItems) {
					menuItem.setOnAction(null);
				}
				menuItems.clear();

				favoriteButton.setOnAction(null);
			}
			flowPane.getChildren().clear();
		}

		// After this, any method that uses window, profiles or flowPane can no longer run.
		this.window.setFavoriteController((FavoritesPanel) null);

		this.window = null;
		this.profiles = null;
		this.rightTab = null;

		// The view is disposed before the flowPane reference is cleared.
		view.dispose();
		view = null;

		this.flowPane = null;

		super.dispose();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
