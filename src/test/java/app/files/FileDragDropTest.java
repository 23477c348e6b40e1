package app.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.pelrivo.app.FxTestSupport.onFx;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelrivo.app.FxTestSupport;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;

import app.fileview.FileItemsController;
import app.fileview.FileItemsView;
import app.ui.itemview.BaseItemView;
import app.ui.itemview.FileItemsCollection;
import app.ui.itemview.FolderCollection;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.EventType;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Pair;

/**
 * Which targets the file table's rows and the dashboard's drop-folder cells accept, for drags from
 * the same table and for files dragged in from outside the application.
 */
class FileDragDropTest {

	@TempDir
	Path tmp;

	@BeforeAll
	static void setUp() throws Exception {
		FxTestSupport.startFx();
		// The auto-scroll test shows and closes a window; the toolkit must outlive it.
		Platform.setImplicitExit(false);
		FxTestSupport.dpWithNativePlatform();
	}

	/** The platform's side of a Dragboard during a gesture that offers copy or move. */
	static class GestureClipboard implements TKClipboard {
		final Map<DataFormat, Object> content = new HashMap<>();

		@SuppressWarnings("removal")
		public void setSecurityContext(java.security.AccessControlContext context) {
		}

		public Set<DataFormat> getContentTypes() {
			return content.keySet();
		}

		@SafeVarargs
		public final boolean putContent(Pair<DataFormat, Object>... pairs) {
			content.clear();
			for (Pair<DataFormat, Object> pair : pairs) {
				content.put(pair.getKey(), pair.getValue());
			}
			return true;
		}

		public Object getContent(DataFormat format) {
			return content.get(format);
		}

		public boolean hasContent(DataFormat format) {
			return content.containsKey(format);
		}

		public Set<TransferMode> getTransferModes() {
			return EnumSet.of(TransferMode.COPY, TransferMode.MOVE);
		}

		public void setDragView(Image image) {
		}

		public void setDragViewOffsetX(double x) {
		}

		public void setDragViewOffsetY(double y) {
		}

		public Image getDragView() {
			return null;
		}

		public double getDragViewOffsetX() {
			return 0;
		}

		public double getDragViewOffsetY() {
			return 0;
		}
	}

	/** A dragboard holding files, as the OS hands it over for a drag from outside. */
	private static Dragboard externalFiles(File... files) {
		Dragboard db = DragboardHelper.createDragboard(new GestureClipboard());
		ClipboardContent content = new ClipboardContent();
		content.putFiles(List.of(files));
		db.setContent(content);
		return db;
	}

	/** A dragboard for a drag started inside the application with this payload, as startDrag leaves it. */
	private static Dragboard internal(FileDragDrop.DragPayload payload) {
		FileDragDrop.draggedPayload = payload;
		Dragboard db = DragboardHelper.createDragboard(new GestureClipboard());
		ClipboardContent content = new ClipboardContent();
		content.put(FileDragDrop.dragFormat, payload.hashCode());
		db.setContent(content);
		return db;
	}

	private static boolean acceptsOver(Node target, Dragboard db, Object gestureSource) {
		DragEvent event = new DragEvent(target, target, DragEvent.DRAG_OVER, db, 0, 0, 0, 0, TransferMode.MOVE,
				gestureSource, null, null);
		target.getOnDragOver().handle(event);
		return event.isAccepted();
	}

	private static FileItem item(File file) {
		return DatabaseManager2.getInstance().getRootProfile().getFileItemByPath(file.getAbsolutePath(), 0);
	}

	/** A table showing the given folder's items, with one row per item and one empty row after them. */
	class FolderTable {
		final TableView<FileItem> table = new TableView<>();
		final FileItem shownFolder;
		final List<FileItem> items;
		final FileItemsController view;

		FolderTable(File folder, File... children) {
			shownFolder = item(folder);
			items = new java.util.ArrayList<>();
			for (File child : children) {
				items.add(item(child));
			}
			table.setItems(FXCollections.observableArrayList(items));
			AppWindowController appWindow = new AppWindowController(AppWindowManager.AppWindowInitials.forFileItem(null));
			// The table view's own FXML is named by a hidden string, so only what it shows is given.
			final FolderCollection shown = new FolderCollection(shownFolder);
			view = new FileItemsController(null, new MainView(appWindow, null)) {
				@Override
				public BaseItemView getResults() {
					return shown;
				}
			};
		}

		TableRow<FileItem> row(int index) {
			TableRow<FileItem> row = new TableRow<>();
			row.updateTableView(table);
			row.updateIndex(index);
			FileDragDrop.installRowDragHandlers(view, row);
			return row;
		}
	}

	@Test
	void filesFromOutsideGoIntoAFolderRowOrElseIntoTheShownFolder() throws Exception {
		File shown = Files.createDirectories(tmp.resolve("shown")).toFile();
		File sub = Files.createDirectories(tmp.resolve("shown/sub")).toFile();
		File doc = Files.writeString(tmp.resolve("shown/doc.txt"), "x").toFile();
		File outside = Files.writeString(Files.createDirectories(tmp.resolve("elsewhere")).resolve("in.txt"), "y").toFile();

		onFx(() -> {
			FolderTable folder = new FolderTable(shown, sub, doc);
			TableRow<FileItem> subRow = folder.row(0);
			TableRow<FileItem> docRow = folder.row(1);
			TableRow<FileItem> emptyRow = folder.row(2);

			Dragboard db = externalFiles(outside);
			assertTrue(acceptsOver(subRow, db, null));
			// The payload built from the OS files is kept for the rest of the gesture.
			FileDragDrop.DragPayload payload = FileDragDrop.getDragPayload(db);
			assertNotNull(payload);
			assertSame(payload, FileDragDrop.getDragPayload(db));
			assertTrue(payload.getFileItems()[0].getLocation().endsWith("in.txt"));
			// A file row and an empty row both stand for the folder being shown.
			assertTrue(acceptsOver(docRow, db, null));
			assertTrue(acceptsOver(emptyRow, db, null));
			return null;
		});
	}

	@Test
	void aDragFromTheTableIsRefusedOnItselfAndOnTheFolderItIsIn() throws Exception {
		File shown = Files.createDirectories(tmp.resolve("shown")).toFile();
		File sub = Files.createDirectories(tmp.resolve("shown/sub")).toFile();
		File other = Files.createDirectories(tmp.resolve("shown/other")).toFile();
		File doc = Files.writeString(tmp.resolve("shown/doc.txt"), "x").toFile();

		onFx(() -> {
			FolderTable folder = new FolderTable(shown, sub, other, doc);
			TableRow<FileItem> subRow = folder.row(0);
			TableRow<FileItem> otherRow = folder.row(1);
			TableRow<FileItem> docRow = folder.row(2);
			TableRow<FileItem> emptyRow = folder.row(3);

			// "sub" is selected and dragged from its own row.
			FileDragDrop.DragPayload payload = new FileDragDrop.DragPayload(
					new FileItem[] { folder.items.get(0) }, subRow, folder.table);
			Dragboard db = internal(payload);

			assertFalse(acceptsOver(subRow, db, subRow));
			assertTrue(acceptsOver(otherRow, db, subRow));
			// A folder is not dropped into itself, even when its row is not the drag's source.
			assertFalse(acceptsOver(folder.row(0), db, otherRow));
			// The file row and the empty row mean the folder the items are already in.
			assertFalse(acceptsOver(docRow, db, subRow));
			assertFalse(acceptsOver(emptyRow, db, subRow));
			return null;
		});
	}

	@Test
	void aDropFolderCellTakesDragsOnlyWhenItHoldsAFolder() throws Exception {
		File outside = Files.writeString(tmp.resolve("in.txt"), "y").toFile();
		File missing = tmp.resolve("gone").toFile();

		onFx(() -> {
			ListCell<DropFolder> empty = new ListCell<>();
			FileDragDrop.installListCellDragHandlers(null, empty);
			assertFalse(acceptsOver(empty, externalFiles(outside), null));

			ListCell<DropFolder> cell = new ListCell<>();
			cell.setItem(new DropFolder(missing.getAbsolutePath()));
			FileDragDrop.installListCellDragHandlers(null, cell);
			Dragboard db = externalFiles(outside);
			assertTrue(acceptsOver(cell, db, null));

			// The folder is checked only on drop: a folder that is gone fails the drop and
			// leaves the file where it was.
			DragEvent drop = new DragEvent(cell, cell, DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0, TransferMode.MOVE,
					null, null, null);
			cell.getOnDragDropped().handle(drop);
			assertFalse(drop.isDropCompleted());
			assertTrue(outside.exists());
			return null;
		});
	}

	@Test
	void theIconViewBackgroundTakesDragsFromElsewhereIntoTheShownFolder() throws Exception {
		File shown = Files.createDirectories(tmp.resolve("shown")).toFile();
		File doc = Files.writeString(tmp.resolve("shown/doc.txt"), "x").toFile();
		File outside = Files.writeString(tmp.resolve("in.txt"), "y").toFile();

		onFx(() -> {
			AppWindowController appWindow = new AppWindowController(AppWindowManager.AppWindowInitials.forFileItem(null));
			MainView mainView = new MainView(appWindow, null);
			BaseItemView[] showing = { new FolderCollection(item(shown)) };
			// The icon view's own FXML is named by a hidden string, so only what it shows is given.
			FileItemsView view = new FileItemsView(null, mainView) {
				@Override
				public BaseItemView getResults() {
					return showing[0];
				}
			};
			ScrollPane background = new ScrollPane(new VBox());
			FileDragDrop.installScrollPaneDragHandlers(view, background);

			assertTrue(acceptsOver(background, externalFiles(outside), null));
			// Items dragged out of this pane already live in the shown folder.
			FileDragDrop.DragPayload own = new FileDragDrop.DragPayload(new FileItem[] { item(doc) }, background);
			assertFalse(acceptsOver(background, internal(own), null));
			// A view that is not a folder has no folder to drop into.
			showing[0] = new FileItemsCollection(List.of(item(doc)));
			assertFalse(acceptsOver(background, externalFiles(outside), null));
			return null;
		});
	}

	private static ScrollBar verticalBar(TableView<FileItem> table) {
		for (Node node : table.lookupAll(".scroll-bar")) {
			if (((ScrollBar) node).getOrientation() == Orientation.VERTICAL) {
				return (ScrollBar) node;
			}
		}
		throw new AssertionError("no vertical scroll bar");
	}

	private static void dragAt(TableView<FileItem> table, EventType<DragEvent> type, double sceneX, double sceneY) {
		Dragboard db = DragboardHelper.createDragboard(new GestureClipboard());
		DragEvent event = new DragEvent(table, table, type, db, sceneX, sceneY, 0, 0, TransferMode.MOVE, null, null,
				null);
		if (type == DragEvent.DRAG_OVER) {
			table.getOnDragOver().handle(event);
		} else {
			table.getOnDragExited().handle(event);
		}
	}

	@Test
	void draggingNearATablesEdgeScrollsThatTableUntilTheDragLeaves() throws Exception {
		File doc = Files.writeString(tmp.resolve("doc.txt"), "x").toFile();
		List<TableView<FileItem>> tables = onFx(() -> {
			FileItem item = item(doc);
			List<TableView<FileItem>> two = new java.util.ArrayList<>();
			HBox box = new HBox();
			for (int t = 0; t < 2; t++) {
				TableView<FileItem> table = new TableView<>();
				TableColumn<FileItem, String> name = new TableColumn<>("name");
				name.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getName()));
				table.getColumns().add(name);
				for (int i = 0; i < 100; i++) {
					table.getItems().add(item);
				}
				table.setPrefSize(300, 300);
				FileDragDrop.installTableDragHandlers(null, table);
				box.getChildren().add(table);
				two.add(table);
			}
			Stage stage = new Stage();
			stage.setScene(new Scene(box, 600, 300));
			stage.show();
			return two;
		});
		TableView<FileItem> left = tables.get(0);
		TableView<FileItem> right = tables.get(1);
		double[] start = onFx(() -> {
			verticalBar(left).setValue(0.5);
			verticalBar(right).setValue(0.5);
			// Near the top edge of the left table: it scrolls up.
			dragAt(left, DragEvent.DRAG_OVER, 150, 10);
			assertTrue(verticalBar(left).getValue() < 0.5);
			dragAt(left, DragEvent.DRAG_EXITED, 150, 10);
			// Near the bottom edge of the right table: that table scrolls down, not the left one.
			double leftAfter = verticalBar(left).getValue();
			dragAt(right, DragEvent.DRAG_OVER, 450, 295);
			assertTrue(verticalBar(right).getValue() > 0.5);
			assertEquals(leftAfter, verticalBar(left).getValue());
			return new double[] { leftAfter, verticalBar(right).getValue() };
		});
		// While the pointer rests in the band, the scrolling goes on step after step.
		Thread.sleep(400);
		double stopped = onFx(() -> {
			assertTrue(verticalBar(right).getValue() > start[1]);
			assertEquals(start[0], verticalBar(left).getValue());
			dragAt(right, DragEvent.DRAG_EXITED, 450, 295);
			return verticalBar(right).getValue();
		});
		Thread.sleep(300);
		assertEquals(stopped, onFx(() -> verticalBar(right).getValue()));
		onFx(() -> {
			((Stage) left.getScene().getWindow()).close();
			return null;
		});
	}
}
