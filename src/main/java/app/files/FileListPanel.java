/*
 * Keeps one shared panel with a multi-select list of file items. The constructor stores itself as
 * the instance, sets state 2, calls updateLayout and then wires the handlers, so the injected list
 * and buttons must already be set by then. A double-click on a row passes that item to
 * AppWindowManager.onItemChanged. addItems and removeItems use contains checks so that each item
 * appears at most once.
 */
package app.files;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

public class FileListPanel extends MinMaxPane {

	/**
	 * Shared instance, which the constructor sets as well as getInstance.
	 */
	public static FileListPanel instance;

	DatabaseManager2 manager;

	@FXML
	ListView<FileItem> listViewItems;

	@FXML
	Button removeButton;

	@FXML
	Button removeAllButton;

	private FileListPanel() {
		instance = this;
		manager = DatabaseManager2.getInstance();
		state = 2;
		this.updateLayout();
		setupHandlers();
	}

	/**
	 * Creates the panel on the first call and returns that same panel afterwards.
	 */
	public static FileListPanel getInstance() {
		if (instance == null) {
			instance = new FileListPanel();
		}
		return instance;
	}

	// Add event handlers for the buttons and the list view
	private void setupHandlers() {
		removeButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			}
		});

		removeAllButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				int count = listViewItems.getItems().size();
			}
		});

		listViewItems.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		listViewItems.setCellFactory(new Callback<ListView<FileItem>, ListCell<FileItem>>() {
			@Override
			public ListCell<FileItem> call(ListView<FileItem> param) {
				ListCell<FileItem> cell = new ListCell<FileItem>() {

					@Override
					protected void updateItem(FileItem item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null && !empty) {
							String text = item.toString();
							setText(text);
						} else {
							// Cells are reused, so an empty cell must drop text left over from an
							// earlier item.
							setText(null);
						}
					}
				};
				return cell;
			}
		});
		// The list cell is looked up from the event target or up to two of its parents
		listViewItems.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (event.isPrimaryButtonDown()) {
					// On a double-click, the item of the cell that was found goes to onItemChanged
					// with null as the second argument.
					if (event.getClickCount() >= 2) {// double click
						ListCell<?> row = null;
						Node node = (Node) event.getTarget();
						if (node instanceof ListCell<?>) {
							row = (ListCell<?>) node;
						} else if (node.getParent() instanceof ListCell<?>) {
							row = (ListCell<?>) node.getParent();
						} else {
							// Climbs from the target's parent, so a target up to two levels below
							// the cell is still found; deeper targets leave the row null.
							node = ((Node) event.getTarget()).getParent();
							if (node instanceof ListCell<?>) {
								row = (ListCell<?>) node;
							} else if (node.getParent() instanceof ListCell<?>) {
								row = (ListCell<?>) node.getParent();
							}
						}
						if (row != null) {
							Object item = row.getItem();
							if (item != null && (item instanceof FileItem)) {
								AppWindowManager.getInstance().onItemChanged((FileItem) item, null);
							}
						}
					} else if (event.getClickCount() == 1) {// single click
						ListCell<?> row = null;
						Node node = (Node) event.getTarget();
						if (node instanceof ListCell<?>) {
							row = (ListCell<?>) node;
						} else if (node.getParent() instanceof ListCell<?>) {
							row = (ListCell<?>) node.getParent();
						} else {
							node = ((Node) event.getTarget()).getParent();
							if (node instanceof ListCell<?>) {
								row = (ListCell<?>) node;
							} else if (node.getParent() instanceof ListCell<?>) {
								row = (ListCell<?>) node.getParent();
							}
						}
						if (row != null) {
							Object item = row.getItem();
						}
					}
				}
			}
		});
	}

	@Override
	public Node createMinNode() {
		return null;
	}

	@Override
	public Node createMaxNode() {
		return null;
	}

	@Override
	public void onMinNodeAdded() {
		// Anchors the min node 60 from the bottom and 50 from the right.
		AnchorPane.setBottomAnchor(minNode, 60d);
		AnchorPane.setRightAnchor(minNode, 50d);
	}

	/**
	 * Returns true if at least one item was new. For example, adding [a, b] to a list holding [a]
	 * adds b and returns true, while adding [a] again returns false.
	 */
	public boolean addItems(List<FileItem> fileItems) {
		boolean ret = false;
		for (FileItem fileItem : fileItems) {
			if (!listViewItems.getItems().contains(fileItem)) {
				listViewItems.getItems().add(fileItem);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * A null array is ignored, and items not in the list are skipped.
	 */
	public void removeItems(FileItem... fileItems) {
		if (fileItems != null) {
			for (FileItem fileItem : fileItems) {
				if (listViewItems.getItems().contains(fileItem)) {
					listViewItems.getItems().remove(fileItem);
				}
			}
		}
	}

	public void scrollToEnd() {
		// Scrolls to the index of the last item, which is the size minus one.
		listViewItems.scrollTo(listViewItems.getItems().size() - 1);
	}

	/**
	 * Copies the live selection into a new array, so later selection changes do not reach the
	 * caller.
	 */
	public FileItem[] getSelectedItems2() {
		ObservableList<FileItem> selectedItems = listViewItems.getSelectionModel().getSelectedItems();
		return selectedItems.toArray(new FileItem[0]);
	}
}
