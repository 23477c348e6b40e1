/*
 * Shows a set of FileItem objects in a JavaFX table with user-selectable columns, filtering,
 * sorting, type-ahead selection, in-place renaming and a context menu. Items are kept in itemList,
 * which is wrapped first by a FilteredList and then by a SortedList; the table shows the sorted
 * view, so every index taken from the table's items refers to the filtered, sorted order and not
 * to itemList. initialize must run before anything else because it builds those wrappers, the
 * listeners and the column chooser. setResults clears the list and loads items either on the
 * calling thread or on a worker thread, and the add, refresh and remove callbacks post their work
 * to the JavaFX thread and drop it once the showing ID they carry is no longer being shown. A
 * CheckComboBox and two list listeners keep the table's columns and the chooser's checks in step,
 * and a custom cell, skin and behavior make a single click on an already selected name start an
 * edit after a delay.
 */
package app.fileview;

import com.pelrivo.app.DateTimeComparator;
import com.pelrivo.app.DP;
import com.pelrivo.app.DateValue;
import com.pelrivo.dp.AppWindow;
import com.sun.javafx.scene.control.behavior.TableCellBehavior;
import javafx.scene.control.skin.TableCellSkin;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import app.accountsetup.AppProfile;
import app.accountsetup.AttachmentItem;
import app.accountsetup.EmailItem;
import app.action.Mapper;
import app.contenttype.ContentTypeInfo;
import app.error.ItemModifyException;
import app.filter.FileItemFilter;
import app.files.CustomTableRow;
import app.files.FileDragDrop;
import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.MainView;
import app.files.TagItem;
import app.ui.itemview.BaseItemView;
import app.toolkit.AppLogger;
import app.toolkit.FileUtils;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Skin;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

import org.controlsfx.control.CheckComboBox;

public class FileItemsController extends FileItemsBase {
	@FXML
	private StackPane topStackPane;
	@FXML
	private TableView<FileItem> fileItemsTableView;
	/**
	 * Source list for the table. Items are added and removed only here; the filtered and sorted
	 * views follow it automatically.
	 */
	private ObservableList<FileItem> itemList = FXCollections.observableArrayList();
	ListChangeListener<FileItem> selectionListener;
	/**
	 * Created in initialize with an accept-all predicate; setFilters swaps the predicate.
	 */
	private FilteredList<FileItem> filteredItems;
	/**
	 * Created in initialize over filteredItems, with its comparator bound to the table's
	 * comparator so header clicks and sort-order changes re-sort it.
	 */
	private SortedList<FileItem> sortedItems;// wrapping the FilteredData in a
												// SortedList.
	public static final int COLUMN_ICON = 1;
	public static final int COLUMN_NAME = 2;
	public static final int COLUMN_CREATED = 3;
	public static final int COLUMN_MODIFIED = 4;
	public static final int COLUMN_TYPE = 5;
	public static final int COLUMN_CONTENT_TYPE = 6;
	public static final int COLUMN_SIZE = 7;
	public static final int COLUMN_TAGS = 8;
	
	/**
	 * Ids 1 to 8 name the general file columns and ids 100 to 103 the email columns. These ids are
	 * what the results view's allowed-id list and sort pair use, and columnById maps them back to
	 * columns.
	 */
	public static final int COLUMN_EMAIL_SUBJECT = 100;
	public static final int COLUMN_FROM = 101;
	public static final int COLUMN_RECEIVED_TIME = 102;
	public static final int COLUMN_ADDITIONAL_ATTACHMENTS = 103;

	/**
	 * One column object per id. They are built once and only added to or removed from the table,
	 * so each column keeps its width, cell factory and sort type between results views.
	 */
	TableColumn<FileItem, Image> iconColumn = new TableColumn<FileItem, Image>("");
	TableColumn<FileItem, String> nameColumn = new TableColumn<FileItem, String>(DP.getLabel(204)
	);
	TableColumn<FileItem, DateValue> createdColumn = new TableColumn<FileItem, DateValue>(DP.getLabel(155)
	);
	TableColumn<FileItem, DateValue> modifiedColumn = new TableColumn<FileItem, DateValue>(DP.getLabel(156)
	);
	TableColumn<FileItem, Integer> typeColumn = new TableColumn<FileItem, Integer>(
			DP.getLabel(245));
	TableColumn<FileItem, ContentTypeInfo> contentTypeColumn = new TableColumn<FileItem, ContentTypeInfo>(
			DP.getLabel(209));
	TableColumn<FileItem, Long> sizeColumn = new TableColumn<FileItem, Long>(DP.getLabel(205));
	TableColumn<FileItem, String> tagsColumn = new TableColumn<FileItem, String>(DP.getLabel(127)
	);
	TableColumn<FileItem, String> emailSubjectColumn = new TableColumn<FileItem, String>(
			DP.passThrough("Email Subject"));
	TableColumn<FileItem, String> fromColumn = new TableColumn<FileItem, String>(DP.getLabel(175)
	);
	TableColumn<FileItem, DateValue> receivedTimeColumn = new TableColumn<FileItem, DateValue>(DP.getLabel(246)
	);
	TableColumn<FileItem, String> additionalAttachmentsColumn = new TableColumn<FileItem, String>(
			DP.passThrough("Additional Attachments"));
	/**
	 * Chooser entries in default order. The last argument is the initial checked flag, which
	 * decides whether an allowed column is shown the first time updateColumns sees it.
	 */
	ColumnInfo[] columnInfos = new ColumnInfo[] {
			new ColumnInfo(iconColumn, DP.getLabel(248), COLUMN_ICON, true),
			new ColumnInfo(nameColumn, DP.getLabel(204), COLUMN_NAME, true),
			new ColumnInfo(createdColumn, DP.getLabel(155), COLUMN_CREATED, true),
			new ColumnInfo(modifiedColumn, DP.getLabel(156), COLUMN_MODIFIED, false),
			new ColumnInfo(typeColumn, DP.getLabel(245), COLUMN_TYPE, false),
			new ColumnInfo(contentTypeColumn, DP.getLabel(209), COLUMN_CONTENT_TYPE, false),
			new ColumnInfo(sizeColumn, DP.getLabel(205), COLUMN_SIZE, true),
			new ColumnInfo(tagsColumn, DP.getLabel(127), COLUMN_TAGS, false),
			new ColumnInfo(emailSubjectColumn, DP.passThrough("Email Subject"), COLUMN_EMAIL_SUBJECT, true),
			new ColumnInfo(fromColumn, DP.getLabel(175), COLUMN_FROM, true),
			new ColumnInfo(receivedTimeColumn, DP.getLabel(246), COLUMN_RECEIVED_TIME, true),
			new ColumnInfo(additionalAttachmentsColumn, DP.passThrough("Additional Attachments"), COLUMN_ADDITIONAL_ATTACHMENTS, true) };

	/**
	 * Added over the top-right corner of topStackPane in initialize; its items are rebuilt by
	 * updateColumns for each results view.
	 */
	CheckComboBox<ColumnInfo> columnChooser;
	/**
	 * Turns check and uncheck actions in the chooser into column additions and removals on the
	 * table.
	 */
	ListChangeListener<ColumnInfo> columnChooserListener;
	/**
	 * Turns column additions and removals on the table into checks and unchecks in the chooser,
	 * the reverse of columnChooserListener.
	 */
	ListChangeListener<TableColumn<FileItem, ?>> tableColumnsListener;
	/**
	 * The allowed-id list last applied by updateColumns, compared by identity to skip a rebuild
	 * when the same list object comes back.
	 */
	List<Integer> validColumnIds;

	/**
	 * Detaches the selection listener before clearing itemList, so clearing the rows does not
	 * report a selection change, then lets the base class release its own state.
	 */
	@Override
	public void dispose() {
		if (selectionListener != null) {
			fileItemsTableView.getSelectionModel().getSelectedItems().removeListener(selectionListener);
			selectionListener = null;
		}
		clearItems();
		super.dispose();
	}

	public FileItemsController(FileItemsBase.InfoProvider infoProvider, MainView fileCollectionController) {
		super(infoProvider, fileCollectionController);
	}

	/**
	 * Maps a column id to its column, or null for an id that is not one of the twelve constants;
	 * findColumnInfoById relies on that null to return no entry.
	 */
	private TableColumn columnById(int id) {
		switch (id) {
		case COLUMN_ICON:
			return iconColumn;
		case COLUMN_NAME:
			return nameColumn;
		case COLUMN_CREATED:
			return createdColumn;
		case COLUMN_MODIFIED:
			return modifiedColumn;
		case COLUMN_TYPE:
			return typeColumn;
		case COLUMN_CONTENT_TYPE:
			return contentTypeColumn;
		case COLUMN_SIZE:
			return sizeColumn;
		case COLUMN_TAGS:
			return tagsColumn;
			
		case COLUMN_EMAIL_SUBJECT:
			return emailSubjectColumn;
		case COLUMN_FROM:
			return fromColumn;
		case COLUMN_RECEIVED_TIME:
			return receivedTimeColumn;
		case COLUMN_ADDITIONAL_ATTACHMENTS:
			return additionalAttachmentsColumn;
		}
		return null;
	}

	/**
	 * Builds the whole table; the FXML loader calls this once after injecting topStackPane and
	 * fileItemsTableView.
	 */
	@Override
	@FXML
	protected void initialize() {
		super.initialize();
		fileItemsTableView.setPlaceholder(new Label(DP.getLabel(249)));
		fileItemsTableView.getStyleClass().add(DP.getString(329));

		// Applies the icon-size style class before the columns are set up.
		refresh();

		// Date columns get a dedicated comparator because DateValue is the cell type used for
		// sorting.
		createdColumn.setComparator(new DateTimeComparator());
		modifiedColumn.setComparator(new DateTimeComparator());
		receivedTimeColumn.setComparator(new DateTimeComparator());

		iconColumn.setPrefWidth(40);
		nameColumn.setPrefWidth(300);
		createdColumn.setPrefWidth(200);
		modifiedColumn.setPrefWidth(200);
		typeColumn.setPrefWidth(140);
		contentTypeColumn.setPrefWidth(200);
		sizeColumn.setPrefWidth(70);
		tagsColumn.setPrefWidth(150);
		emailSubjectColumn.setPrefWidth(200);
		fromColumn.setPrefWidth(200);
		receivedTimeColumn.setPrefWidth(200);
		additionalAttachmentsColumn.setPrefWidth(180);

		// The table must be editable for any cell edit to start; whether names can be edited is
		// then decided per column in setResults and per row in FileNameEditCell.startEdit.
		fileItemsTableView.setEditable(true);
		nameColumn.setCellFactory(column -> new FileNameEditCell<>((StringConverter<String>)new DefaultStringConverter()));
		// Replacing the commit handler also replaces the default one that writes the new value
		// into the row's property, so the shown name changes only when renameItem's callback
		// reports success.
		nameColumn.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<FileItem, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<FileItem, String> event) {
				FileItem fileItem = (FileItem) event.getRowValue();
				// Same rule as FileNameEditCell.startEdit: items that are unmodifiable or belong
				// to a non-zero profile are never renamed.
				if (fileItem.isUnModifiable() || fileItem.getProfileId() != 0) {
					return;
				}
				String newName = (String) event.getNewValue();
				// Blank names and names equal to the current one are ignored, so committing
				// without a change does not reach the profile.
				if (AppWindow.isBlank(newName) || newName.equals(fileItem.getName())) {
					return;
				}
				renameItem(fileItem, newName);
			}
		});
		// For columns with simple text or simple type data, you can just create a cell factory which
		// wraps the value in an observable value and return that.
		iconColumn.setCellValueFactory(cellData -> cellData.getValue().imageProperty());
		// Cell values for these columns are the item's own properties, so a property change on a
		// FileItem updates its cell without a table refresh.
		nameColumn.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
		createdColumn.setCellValueFactory(cellData -> cellData.getValue().createdAtProperty());
		modifiedColumn.setCellValueFactory(cellData -> cellData.getValue().modifiedAtProperty());
		typeColumn.setCellValueFactory(cellData -> cellData.getValue().typeProperty().asObject());
		contentTypeColumn.setCellValueFactory(cellData -> cellData.getValue().contentTypeProperty());
		sizeColumn.setCellValueFactory(cellData -> cellData.getValue().sizeProperty().asObject());
		tagsColumn.setCellValueFactory(cellData -> cellData.getValue().displayTagsProperty());

		// Email columns read from the email itself, or from the owning email for an attachment;
		// any other item gets null, which leaves the cell empty. The value is a fresh property, so
		// it is not updated when the email later changes.
		emailSubjectColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FileItem, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<FileItem, String> param) {
				FileItem fileItem = param.getValue();
				if (fileItem instanceof EmailItem) {
					EmailItem eaFileItem = (EmailItem) fileItem;
					String str = eaFileItem.getSubject();
					return new SimpleStringProperty(str);
				} else 	if (fileItem instanceof AttachmentItem) {
					AttachmentItem  eaAttachmentItem = (AttachmentItem) fileItem;
					String str = eaAttachmentItem.getEmailItem().getSubject();
					return new SimpleStringProperty(str);
				}
				return null;
			}
		});
		fromColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FileItem, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<FileItem, String> param) {
				FileItem fileItem = param.getValue();
				if (fileItem instanceof EmailItem) {
					EmailItem eaFileItem = (EmailItem) fileItem;
					String str = eaFileItem.getFrom();
					return new SimpleStringProperty(str);
				} else 	if (fileItem instanceof AttachmentItem) {
					AttachmentItem  eaAttachmentItem = (AttachmentItem) fileItem;
					String str = eaAttachmentItem.getEmailItem().getFrom();
					return new SimpleStringProperty(str);
				}
				return null;
			}
		});
		receivedTimeColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FileItem, DateValue>, ObservableValue<DateValue>>() {
			@Override
			public ObservableValue<DateValue> call(TableColumn.CellDataFeatures<FileItem, DateValue> param) {
				FileItem fileItem = param.getValue();
				if (fileItem instanceof EmailItem) {
					EmailItem eaFileItem = (EmailItem) fileItem;
					return new SimpleObjectProperty<DateValue>(eaFileItem.getReceivedTime());
				} else 	if (fileItem instanceof AttachmentItem) {
					AttachmentItem  eaAttachmentItem = (AttachmentItem) fileItem;
					return new SimpleObjectProperty<DateValue>(eaAttachmentItem.getEmailItem().getReceivedTime());
				}
				return null;
			}
		});
		additionalAttachmentsColumn.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FileItem, String>, ObservableValue<String>>() {
			@Override
			public ObservableValue<String> call(TableColumn.CellDataFeatures<FileItem, String> param) {
				FileItem fileItem = param.getValue();
				if (fileItem instanceof EmailItem) {
					EmailItem eaFileItem = (EmailItem) fileItem;
					// The count minus one is the number of attachments besides the one shown. For
					// example 3 attachments give "+2" followed by label 210, 2 give "+1" followed
					// by label 230, and 1 or 0 give an empty string.
					int more = eaFileItem.getAttachmentsCount() - 1;
					String str = "";
					if (more > 0) {
						if (more == 1) {
							str = new StringBuilder().append("+").append(more).append(DP.getLabel(230)).toString();
						} else {
							str = new StringBuilder().append("+").append(more)
									.append(DP.getLabel(210)).toString();
						}
					}
					return new SimpleStringProperty(str);
				} else 	if (fileItem instanceof AttachmentItem) {
					AttachmentItem  eaAttachmentItem = (AttachmentItem) fileItem;
					String str = "";
					return new SimpleStringProperty(str);
				}
				return null;
			}
		});

		// Size cells show the formatted byte count, or "-" when the row's item reports a size of
		// zero or less.
		sizeColumn.setCellFactory(new Callback<TableColumn<FileItem, Long>, TableCell<FileItem, Long>>() {
			@Override
			public TableCell<FileItem, Long> call(TableColumn<FileItem, Long> param) {
				return new TableCell<FileItem, Long>() {
					
					@Override
					protected void updateItem(Long item, boolean empty) {
						this.setText(null);
						if (!empty && item != null) {
							// The check reads getSize from the row's item rather than the cell
							// value, and a row with no item also shows "-".
							FileItem fileItem = (FileItem) getTableRow().getItem();
							if (fileItem != null && fileItem.getSize() > 0) {
								String byteCountStr = FileUtils.formatSize(item.longValue(), false);
								this.setText(byteCountStr);
							} else {
								this.setText("-");
							}
						}
					}

				};
			}
		});

		// Type cells turn the stored integer type into a readable name through FileTypeIcons.
		typeColumn.setCellFactory(new Callback<TableColumn<FileItem, Integer>, TableCell<FileItem, Integer>>() {
			@Override
			public TableCell<FileItem, Integer> call(TableColumn<FileItem, Integer> param) {
				return new TableCell<FileItem, Integer>() {
					
					@Override
					protected void updateItem(Integer item, boolean empty) {
						this.setText(null);
						if (!empty && item != null) {
							String fileTypeName = FileTypeIcons.getFileTypeName(item.intValue());
							this.setText(fileTypeName);
						}
					}

				};
			}
		});

		// Icon cells show the image as a graphic; the graphic is cleared for empty rows because
		// cells are reused for other rows while scrolling.
		iconColumn.setCellFactory(new Callback<TableColumn<FileItem, Image>, TableCell<FileItem, Image>>() {
			@Override
			public TableCell<FileItem, Image> call(TableColumn<FileItem, Image> param) {
				return new TableCell<FileItem, Image>() {
					
					@Override
					protected void updateItem(Image item, boolean empty) {
						this.setText(null);
						this.setContentDisplay(ContentDisplay.LEFT);
						if (!empty && item != null) {
							ImageView iv = new ImageView(item);
							this.setGraphic(iv);
						} else {
							this.setGraphic(null);
						}
					}

				};
			}
		});

		// 0. Initialize the columns.
		fileItemsTableView.getColumns().clear();

		// 1. Wrap the ObservableList in a FilteredList (initially display all data).
		filteredItems = new FilteredList<>(itemList, p -> true); // Pass the data to a filtered list
																	
		// Sorting happens in this SortedList, not in the table itself, which is why the comparator
		// binding below is needed.
		sortedItems = new SortedList<>(filteredItems);// wrapping the FilteredData in a SortedList.
		sortedItems.comparatorProperty().bind(fileItemsTableView.comparatorProperty());// Bind the SortedList
																								// comparator to the
																								// TableView comparator.
		// *** it is this statement above that causes the column sorting ***

		fileItemsTableView.setItems(sortedItems);// Add sorted (and filtered) data to the table.

		// Multiple selection is required by the Space preview and the context menu, which both act
		// on every selected item.
		fileItemsTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		selectionListener = new ListChangeListener<FileItem>() {
			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change<? extends FileItem> c) {
				onSelectionChanged();
			}
		};
		// Each change to the selected items reports the full selection through onSelectionChanged.
		fileItemsTableView.getSelectionModel().getSelectedItems().addListener(selectionListener);

		// Keyboard handling: a letter or digit selects the next row whose name starts with that
		// character, Enter opens a single selected item and Space previews all selected items.
		fileItemsTableView.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@SuppressWarnings("rawtypes")
			@Override
			public void handle(KeyEvent ke) {
				KeyCode keyCode = ke.getCode();
				boolean isShortcutDown = ke.isShortcutDown();

				// Shortcut combinations are left to other handlers, so type-ahead does not swallow
				// keys such as copy or select-all.
				if (isShortcutDown) {
					return;
				}

				// The key name is lowercased and compared with each lowercased name, so matching
				// ignores case and uses only the one character typed.
				if (keyCode.isLetterKey() || keyCode.isDigitKey()) {
					String name = keyCode.getName().toLowerCase();
					ArrayList<FileItem> arrayList = new ArrayList<FileItem>();

					// Matches are collected in the table's displayed order, so hidden items are
					// skipped and cycling follows the current sort.
					Iterator<FileItem> fIt = fileItemsTableView.getItems().iterator();
					while (fIt.hasNext()) {
						FileItem fileItem = fIt.next();
						if (fileItem != null) {
							String fileItemName = fileItem.getName().toLowerCase();
							if (fileItemName.startsWith(name)) {
								arrayList.add(fileItem);
							}
						}
					}

					if (arrayList.size() > 0) {
						FileItem oldSelectedFileItem = null, newSelectedFileItem = null;
						ObservableList<FileItem> selectedItems = fileItemsTableView.getSelectionModel()
								.getSelectedItems();
						// The cycle continues from the current row only when exactly one row is
						// selected and it is itself a match.
						if (selectedItems.size() == 1) {
							if (arrayList.contains(selectedItems.get(0))) {
								oldSelectedFileItem = selectedItems.get(0);
							}
						}
						if (oldSelectedFileItem != null) {
							int oldSelectedValIndex = arrayList.indexOf(oldSelectedFileItem);
							if (oldSelectedValIndex >= 0) {
								if (oldSelectedValIndex + 1 < arrayList.size()) {
									newSelectedFileItem = arrayList.get(oldSelectedValIndex + 1);
								}
							}
						}

						// Wraps to the first match when nothing matched before or the last match
						// was selected. For example with rows alpha, apple, beta and apple
						// selected, pressing A finds index 1 in [alpha, apple], and 2 is not below
						// the size 2, so alpha is selected.
						if (newSelectedFileItem == null) {
							newSelectedFileItem = arrayList.get(0);
						}

						// The match is converted back to its index in the displayed list because
						// the selection model works by index.
						int newSelectedFileItemIndex = fileItemsTableView.getItems().indexOf(newSelectedFileItem);

						// clearAndSelect drops any earlier multi-selection, then the row is
						// scrolled into view only when it is not well inside the visible range.
						fileItemsTableView.getSelectionModel().clearAndSelect(newSelectedFileItemIndex);
						scrollToRow(newSelectedFileItemIndex);
					} else {
						Toolkit.getDefaultToolkit().beep();
					}

					ke.consume();
				} else {
					// Enter only opens when exactly one row is selected; with several selected it
					// does nothing.
					if (keyCode == KeyCode.ENTER) {
						ObservableList<FileItem> selectedItems = fileItemsTableView.getSelectionModel()
								.getSelectedItems();
						if (selectedItems != null && selectedItems.size() == 1) {
							FileItem fileItem = selectedItems.get(0);
							fileCollectionController.openFileItem(fileItem);
						}
					} else if (keyCode == KeyCode.SPACE) {
						ObservableList<FileItem> selectedItems = fileItemsTableView.getSelectionModel()
								.getSelectedItems();
						// Preview errors are logged so a failure in the preview does not escape
						// the key handler.
						if (selectedItems != null && selectedItems.size() > 0) {
							try {
								fileCollectionController
										.previewFileItems(selectedItems.toArray(new FileItem[0]));
							} catch (Throwable t) {
								AppLogger.logException(t);
							}
						}
					}
				}

			}

		});

		// Double-click opens the clicked item; a single click on an empty row clears the selection.
		fileItemsTableView.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// The row is found from the event target's parent or grandparent, which covers a
				// click on a cell or on the cell's text.
				if (event.isPrimaryButtonDown()) {
					if (event.getClickCount() >= 2) {
						// A double-click on a row with an item opens it and consumes the event; a
						// double-click on an empty row falls through.
						Node node = ((Node) event.getTarget()).getParent();
						@SuppressWarnings("rawtypes")
						TableRow row = null;
						if (node instanceof TableRow) {
							row = (TableRow) node;
						} else if (node.getParent() instanceof TableRow) {
							row = (TableRow) node.getParent();
						}
						if (row != null) {
							Object item = row.getItem();
							if (item != null && item instanceof FileItem) {
								FileItem selectedItem = (FileItem) item;
								fileCollectionController.openFileItem(selectedItem);
								event.consume();
							}
						}
					} else if (event.getClickCount() == 1) {
						Node node = ((Node) event.getTarget()).getParent();
						@SuppressWarnings("rawtypes")
						TableRow row = null;
						if (node instanceof TableRow) {
							row = (TableRow) node;
						} else if (node.getParent() instanceof TableRow) {
							row = (TableRow) node.getParent();
						}
						if (row != null) {
							Object item = row.getItem();
							if (item == null) {
								fileItemsTableView.getSelectionModel().selectAll();
							}
						}
					}
				}
			}
		});

		// The chooser starts with every entry; updateColumns later replaces its items with the
		// ones allowed for the current results view.
		columnChooser = new CheckComboBox<ColumnInfo>(FXCollections.observableArrayList(columnInfos));
		columnChooser.getStyleClass().add(DP.getString(335));
		StackPane.setAlignment(columnChooser, Pos.TOP_RIGHT);
		topStackPane.getChildren().add(columnChooser);

		// The contains and isChecked guards in both listeners stop them from feeding each other
		// forever, because each one changes the list the other listens to.
		tableColumnsListener = new ListChangeListener<TableColumn<FileItem, ?>>() {
			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change<? extends TableColumn<FileItem, ?>> c) {
				// Only the change returned by the first call to next() is examined.
				if (c.next()) {
					if (c.wasAdded()) {
						List<? extends TableColumn<FileItem, ?>> addedList = c.getAddedSubList();
						if (addedList != null && addedList.size() > 0) {
							for (TableColumn<FileItem, ?> addedItem : addedList) {
								ColumnInfo tableColumnInfo = findColumnInfo(addedItem);
								if (tableColumnInfo != null) {
									// A column added to the table, including one added by reset,
									// becomes checked in the chooser.
									if (!columnChooser.getCheckModel().isChecked(tableColumnInfo)) {
										columnChooser.getCheckModel().check(tableColumnInfo);
									}
								}
							}
						}
					} else if (c.wasRemoved()) {
						List<? extends TableColumn<FileItem, ?>> removedList = c.getRemoved();
						if (removedList != null && removedList.size() > 0) {
							for (TableColumn<FileItem, ?> removedItem : removedList) {
								ColumnInfo tableColumnInfo = findColumnInfo(removedItem);
								if (tableColumnInfo != null) {
									if (columnChooser.getCheckModel().isChecked(tableColumnInfo)) {
										columnChooser.getCheckModel().clearCheck(tableColumnInfo);
									}
								}
							}
						}
					}
				}
			}
		};

		// Setting checked on the entry records the user's choice, which updateColumns reads when
		// the same column becomes allowed again in a later view.
		columnChooserListener = new ListChangeListener<ColumnInfo>() {
			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change<? extends ColumnInfo> c) {
				if (c.next()) {
					if (c.wasAdded()) {
						List<? extends ColumnInfo> addedList = c.getAddedSubList();
						if (addedList != null && addedList.size() > 0) {
							for (ColumnInfo addedItem : addedList) {
								addedItem.checked = true;
								// Columns chosen in the chooser are appended at the end of the
								// table's column list.
								if (!fileItemsTableView.getColumns().contains(addedItem.column)) {
									fileItemsTableView.getColumns().add(addedItem.column);
								}
							}
						}
					} else if (c.wasRemoved()) {
						List<? extends ColumnInfo> removedList = c.getRemoved();
						if (removedList != null && removedList.size() > 0) {
							for (ColumnInfo removedItem : removedList) {
								removedItem.checked = false;
								if (fileItemsTableView.getColumns().contains(removedItem.column)) {
									fileItemsTableView.getColumns().remove(removedItem.column);
								}
							}
						}
					}
				}
			}
		};

		// Must run after the results-independent setup but it reads getResults when each row is
		// created, not now.
		installRowFactory();
		
		// table's context menu
		
		final ContextMenu contextMenu = new ContextMenu();
		contextMenu.setStyle("-fx-font-size: 11;");

		// The menu is rebuilt from scratch on every request, so its entries follow the current
		// results view and selection.
		fileItemsTableView.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
			@Override
			public void handle(final ContextMenuEvent event) {
				contextMenu.getItems().clear();
				// Results that support dropping get profile entries for a selection; results with
				// a pending action get entries for the selection; with no selection both fall back
				// to the general entries, and otherwise the menu stays empty.
				if (getResults().supportsDrop()) {
					final ObservableList<FileItem> selectedItems = fileItemsTableView.getSelectionModel()
							.getSelectedItems();
					if (selectedItems.size() > 0) {
						addProfileMenuItems(contextMenu, selectedItems.toArray(new FileItem[0]));
					} else {
						addMenuItems(contextMenu);
					}
				} else if (getResults().hasPendingAction()) {
					final ObservableList<FileItem> selectedItems = fileItemsTableView.getSelectionModel()
							.getSelectedItems();
					if (selectedItems.size() > 0) {
						addMenuItemsFor(contextMenu, selectedItems.toArray(new FileItem[0]));
					} else {
						addMenuItems(contextMenu);
					}
				}
			}
		});
		fileItemsTableView.setContextMenu(contextMenu);
		// Drag handlers for the table as a whole; row-level handlers are added separately by
		// installRowFactory.
		FileDragDrop.installTableDragHandlers(this, fileItemsTableView);
	}

	@Override
	protected String getFxmlPath() {
		return DP.getString(336);
	}

	@SuppressWarnings("unchecked")
	private void clearItems() {
		itemList.clear();
	}

	public void clear2() {
		clearItems();
	}

	/**
	 * Switches the table to a new results view. The name column is editable only for tree results,
	 * and columns and default sort are set before any item arrives so the first rows are already
	 * sorted.
	 */
	@Override
	public void setResults(final BaseItemView customCollectionResults, final FileItem... selectedfileItems) {
		super.setResults(customCollectionResults, selectedfileItems);
		clearItems();
		fileItemsTableView.refresh();
		nameColumn.setEditable(customCollectionResults.isTree());
		fileItemsTableView.scrollTo(0);
		fileItemsTableView.requestFocus();
		updateColumns(customCollectionResults);

		// goNextPage is called up front, and for background loads goPreviousPage undoes it until
		// loading finishes and goNextPage runs again on the JavaFX thread.
		fileCollectionController.goNextPage();
		// File-based results load synchronously on the calling thread; every other kind loads on a
		// new thread.
		final boolean inMainThread = customCollectionResults.isFileBased();
		if (inMainThread) {
			final FileItem[] fileItems = customCollectionResults.load();
			addItems(fileItems, selectedfileItems, false);
		} else {
			fileCollectionController.goPreviousPage();
			Thread loadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The showing ID is read once and checked before loading, after loading and
					// again on the JavaFX thread, so results for a view that was replaced in the
					// meantime are discarded.
					final int forShowingId = customCollectionResults.getShowingID();
					if (!isShowing(forShowingId))
						return;
					final FileItem[] fileItems = customCollectionResults.load();
					if (!isShowing(forShowingId))
						return;
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							if (!isShowing(forShowingId))
								return;
							try {
								addItems(fileItems, selectedfileItems, false);
							} catch (Exception e) {
								AppLogger.logException(e);
							}
							fileCollectionController.goNextPage();
						}
					});
				}
			});
			loadThread.start();
		}
	}

	/**
	 * Adds items to itemList, dropping hidden items unless hidden files are shown. With append
	 * true an incoming item replaces a listed item at the same index when both share a profile id
	 * and either share a positive id or have equal non-null locations; otherwise it is appended.
	 */
	@SuppressWarnings("unchecked")
	private void addItems(final FileItem[] fileItems, final FileItem[] selectedfileItems, boolean append) {
		ArrayList<Integer> selectedfileItemsIndexs = new ArrayList<Integer>();
		if (fileItems != null) {
			boolean isShowHiddenFiles = appWindow.isHiddenFilesShown();
			List<FileItem> selectedfileItemsList = new ArrayList<FileItem>();
			if (selectedfileItems != null && selectedfileItems.length > 0) {
				for (FileItem fileItem: selectedfileItems) {
					selectedfileItemsList.add(fileItem);
				}
			}
			FileItem[] alreadyExistsItems = null;
			// The snapshot of existing items is taken once, so items added in this same call are
			// never matched against each other.
			if (append) {
				alreadyExistsItems = itemList.toArray(new FileItem[0]);
			}
			for (FileItem fileItem : fileItems) {
				if (isShowHiddenFiles || !fileItem.isHidden()) {
					if (append) {
						FileItem alreadyExistsFileItem = null;
						for (FileItem alreadyExistsItem: alreadyExistsItems) {
							// An id of zero or less never matches by id, so such items are matched
							// only by location.
							if (alreadyExistsItem.getProfileId() == fileItem.getProfileId()
									&&
									(
											(fileItem.getId() > 0 && alreadyExistsItem.getId() == fileItem.getId())
											||
											(fileItem.getLocation() != null && fileItem.getLocation().equals(alreadyExistsItem.getLocation()))
									))
							{
								alreadyExistsFileItem = alreadyExistsItem;
								break;
							}
						}
						if (alreadyExistsFileItem != null) {
							int index = itemList.indexOf(alreadyExistsFileItem);
							itemList.set(index, fileItem);
						} else {
							itemList.add(fileItem);
						}
					} else {
						itemList.add(fileItem);
					}
				}
			}
			// Requested selections are resolved in the displayed list, so an item that was
			// filtered out or never added gives index -1 and is skipped.
			for (FileItem selectedfileItem : selectedfileItemsList) {
				int index = fileItemsTableView.getItems().indexOf(selectedfileItem);
				if (index >= 0) {
					selectedfileItemsIndexs.add(index);
				}
			}
		}

		// Selection and scrolling are applied only for a full load; appended batches leave the
		// user's selection and scroll position alone.
		if (!append) {
			if (selectedfileItemsIndexs.size() > 0) {
				int[] array = selectedfileItemsIndexs.stream().mapToInt(i -> i).toArray();
				fileItemsTableView.getSelectionModel().selectIndices(selectedfileItemsIndexs.get(0), array);
				scrollToRow(array[0]);
			} else {
				fileItemsTableView.scrollTo(0);
			}
		}
	}

	/**
	 * Reloads the listed item that matches a key within one profile, and adds nothing when no item
	 * matches. The profile's getMaxDepth value picks how the key is compared, and any other value
	 * matches nothing.
	 */
	@SuppressWarnings({ "unused" })
	private void refreshItemByKey(final int forShowingId, int profileId, String pathOrStringId) {
		FileItem[] alreadyExistsItems = null;
		alreadyExistsItems = itemList.toArray(new FileItem[0]);
		FileItem alreadyExistsFileItem = null;
		AppProfile appProfile = this.profileResolver.getProfile(profileId);
		int fileItemUniqueBasis = appProfile.getMaxDepth();
		for (FileItem alreadyExistsItem: alreadyExistsItems) {
			if (alreadyExistsItem.getProfileId() == profileId) {
				// 0: items are matched by location, 1: by string id
				if (fileItemUniqueBasis == 0) {
					if ((alreadyExistsItem.getLocation() != null && alreadyExistsItem.getLocation().equals(pathOrStringId)))
					{
						alreadyExistsFileItem = alreadyExistsItem;
						break;
					}
				} else if (fileItemUniqueBasis == 1) {
					if ((alreadyExistsItem.getStringId() != null && alreadyExistsItem.getStringId().equals(pathOrStringId)))
					{
						alreadyExistsFileItem = alreadyExistsItem;
						break;
					}
				}
			}
		}
		if (alreadyExistsFileItem != null) {
			// The reload goes through the profile with a fixed flag value, and only the first
			// matching item is reloaded.
			appProfile.reloadFileItem(alreadyExistsFileItem, 286331153);
		}
	}
	/**
	 * Reloads an available item through its own profile; an item that is not available is
	 * refreshed directly only when it is a TagItem.
	 */
	@SuppressWarnings({ "unused" })
	private void refreshItem(final int forShowingId, FileItem fileItem) {
		if (fileItem.isAvailable()) {
			AppProfile appProfile = this.profileResolver.getProfileForFile(fileItem);
			if (fileItem != null && appProfile != null) {
				appProfile.reloadFileItem(fileItem, 286331153);
			}
		} else 	if (fileItem instanceof TagItem) {
			((TagItem) fileItem).refresh();
		}
	}

	/**
	 * Removes the first listed item of the given profile whose location or string id, chosen by
	 * the profile's getMaxDepth value as in refreshItemByKey, equals the key.
	 */
	@SuppressWarnings({ "unused" })
	private void removeItemByKey(final int forShowingId, int profileId, String pathOrStringId) {
		FileItem[] alreadyExistsItems = null;
		alreadyExistsItems = itemList.toArray(new FileItem[0]);
		FileItem alreadyExistsFileItem = null;
		AppProfile appProfile = this.profileResolver.getProfile(profileId);
		int fileItemUniqueBasis = appProfile.getMaxDepth();
		for (FileItem alreadyExistsItem: alreadyExistsItems) {
			if (alreadyExistsItem.getProfileId() == profileId) {
				if (fileItemUniqueBasis == 0) {
					if ((alreadyExistsItem.getLocation() != null && alreadyExistsItem.getLocation().equals(pathOrStringId)))
					{
						alreadyExistsFileItem = alreadyExistsItem;
						break;
					}
				} else if (fileItemUniqueBasis == 1) {
					if ((alreadyExistsItem.getStringId() != null && alreadyExistsItem.getStringId().equals(pathOrStringId)))
					{
						alreadyExistsFileItem = alreadyExistsItem;
						break;
					}
				}
			}
		}
		if (alreadyExistsFileItem != null) {
			itemList.remove(alreadyExistsFileItem);
		}
	}
	
	/**
	 * Removes the item by equality from itemList; the filtered and sorted views and the table
	 * follow.
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private void removeItemFromList(final int forShowingId, FileItem fileItem) {
		itemList.remove(fileItem);
	}

	/**
	 * Appends a batch from a loader on any thread. The showing check is done before posting, to
	 * skip stale work early, and again on the JavaFX thread because the view may change before the
	 * runnable runs.
	 */
	@Override
	public void addItems(final int forShowingId, final FileItem[] fileItems) {
		if (isShowing(forShowingId)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (isShowing(forShowingId)) {
						addItems(fileItems, null, true);
					}
				}
			});
		}
	}

	/**
	 * Despite the name, this reloads an already listed item matched by key and never inserts one.
	 */
	@Override
	public void addPathItem(final int forShowingId,final int profileId, final String pathOrStringId) {
		if (isShowing(forShowingId)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (isShowing(forShowingId)) {
						refreshItemByKey(forShowingId,profileId, pathOrStringId);
					}
				}
			});
		}
	}

	/**
	 * Refreshes an item already known to the caller; like addPathItem it does not insert into the
	 * list.
	 */
	@Override
	public void addItem(final int forShowingId, final FileItem fileItem) {
		if (isShowing(forShowingId)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (isShowing(forShowingId)) {
						refreshItem(forShowingId, fileItem);
					}
				}
			});
		}
	}
	
	@Override
	public void removePathItem(final int forShowingId,final int profileId, final String pathOrStringId) {
		if (isShowing(forShowingId)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (isShowing(forShowingId)) {
						removeItemByKey(forShowingId,profileId, pathOrStringId);
					}
				}
			});
		}
	}
	
	@Override
	public void removeItem(final int forShowingId, final FileItem fileItem) {
		if (isShowing(forShowingId)) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (isShowing(forShowingId)) {
						removeItemFromList(forShowingId, fileItem);
					}
				}
			});
		}
	}

	/**
	 * A null or empty filter array restores the accept-all predicate. Setting a new predicate
	 * makes the FilteredList re-test every item, and the selection indices follow the new
	 * displayed order.
	 */
	@Override
	public void setFilters(FileItemFilter[] fileItemsFilters, boolean isCheckOr) {
		super.setFilters(fileItemsFilters, isCheckOr);
		if (fileItemsFilters != null && fileItemsFilters.length > 0) {
			filteredItems.setPredicate(p -> FileItemFilter.matchesFilters(p, fileItemsFilters, isCheckOr));
		} else {
			filteredItems.setPredicate(p -> true);
		}
	}

	
	@Override
	public void navigate(boolean forward) {
	}

	/**
	 * Rows are CustomTableRow instances whose updateItem only defers to the superclass.
	 */
	private void installRowFactory() {
		fileItemsTableView.setRowFactory(new Callback<TableView<FileItem>, TableRow<FileItem>>() {
			@Override
			public TableRow<FileItem> call(TableView<FileItem> tableView) {
				final TableRow<FileItem> tableRow = new CustomTableRow<FileItem>() {
					@Override
					protected void updateItem(FileItem item, boolean empty) {
						super.updateItem(item, empty);
					}
				};
				// Row drag handlers are added only when the current results support search,
				// checked at the moment each row is created; rows the table already built keep
				// what they got.
				if (getResults().supportsSearch()) {
					FileDragDrop.installRowDragHandlers(FileItemsController.this, tableRow);
				}

				return tableRow;
			}
		});
	}

	/**
	 * Scrolls only when the row is outside the open range between the first and last visible
	 * indices, so a row on the very first or last visible line is scrolled to as well. Before the
	 * skin exists the range is [0, 0] and the call always scrolls.
	 */
	private void scrollToRow(int rowIndex) {
		int[] visibleRange = getVisibleRange(fileItemsTableView);
		int indexFirst = visibleRange[0];
		int indexLast = visibleRange[1];
		if (indexFirst < rowIndex && rowIndex < indexLast) {
		} else {
			fileItemsTableView.scrollTo(rowIndex);
		}
	}

	/**
	 * Reads the first and last visible row indices from the table skin's VirtualFlow, taken as the
	 * skin's second child. Indices past the end of the items are clamped to size minus one, which
	 * is -1 for an empty table, and [0, 0] is returned when no visible cells exist.
	 */
	public int[] getVisibleRange(TableView table) {
		TableViewSkin skin = (TableViewSkin) table.getSkin();
		if (skin == null) {
			return new int[2];
		}
		VirtualFlow flow = (VirtualFlow) skin.getChildren().get(1);
		int indexFirst;
		int indexLast;
		if (flow != null && flow.getFirstVisibleCell() != null
				&& flow.getLastVisibleCell() != null) {
			indexFirst = flow.getFirstVisibleCell().getIndex();
			if (indexFirst >= table.getItems().size()) {
				indexFirst = table.getItems().size() - 1;
			}
			indexLast = flow.getLastVisibleCell().getIndex();
			if (indexLast >= table.getItems().size()) {
				indexLast = table.getItems().size() - 1;
			}
		} else {
			indexFirst = 0;
			indexLast = 0;
		}
		return new int[] { indexFirst, indexLast };
	}

	@SuppressWarnings("unchecked")
	protected void onSelectionChanged() {
		ObservableList<FileItem> fileItems = (ObservableList<FileItem>) fileItemsTableView.getSelectionModel()
				.getSelectedItems();
		notifyActionsListener(fileItems);
	}

	@SuppressWarnings("unchecked")
	@Override
	public FileItem[] getSelectedItems() {
		ArrayList<FileItem> selectedfileItemsArrayList = new ArrayList<FileItem>();
		ObservableList<FileItem> fileItems = (ObservableList<FileItem>) fileItemsTableView.getSelectionModel()
				.getSelectedItems();
		for (FileItem selectedfileItem : fileItems) {
			selectedfileItemsArrayList.add(selectedfileItem);
		}
		return selectedfileItemsArrayList.toArray(new FileItem[0]);
	}

	@Override
	public void selectAll() {
		fileItemsTableView.getSelectionModel().selectAll();
	}

	/**
	 * Starts editing the item's name cell instead of changing the selection; nothing happens when
	 * the item is not in the displayed list, and FileNameEditCell.startEdit still decides whether
	 * the edit opens.
	 */
	@Override
	public void select(FileItem fileItem) {
		int index = fileItemsTableView.getItems().indexOf(fileItem);
		if (index >= 0) {
			fileItemsTableView.edit(index, nameColumn);
		}
	}
	
	/**
	 * Asks the item's profile to rename it and updates the item's name only when the callback
	 * receives "done". A modify exception is logged and the name stays as it was.
	 */
	protected void renameItem(final FileItem fileItem, final String newName) {
		AppProfile appProfile = this.profileResolver.getProfileForFile(fileItem);
		try {
			Mapper<String, Void> doneCallback = new Mapper<String, Void>() {
				@Override
				public Void apply(String param) {
					if (param != null && param.equals("done")) {
						fileItem.setName(newName);
					}
					return null;
				}
			};
			appProfile.renameFileItem(fileItem, newName, doneCallback);
		} catch (ItemModifyException e) {
			AppLogger.logException(e);
		}
		return;
	}

	/**
	 * Sets exactly one zoom style class from the icon size: below 64 gives suffix 1, below 96
	 * suffix 2, below 128 suffix 3, anything else suffix 4. For example a size of 80 gives suffix
	 * 2. All four are removed first so repeated calls never leave two.
	 */
	@Override
	public void refresh() {
		fileItemsTableView.getStyleClass().removeAll(new StringBuilder().append(DP.getString(337)).append(1).toString(),
				new StringBuilder().append(DP.getString(337)).append(2).toString(),
				new StringBuilder().append(DP.getString(337)).append(3).toString(),
				new StringBuilder().append(DP.getString(337)).append(4).toString());

		int zoomLevel = infoProvider.getIconSize();
		if (zoomLevel < 64) {
			fileItemsTableView.getStyleClass().add(new StringBuilder().append(DP.getString(337)).append(1).toString());
		} else if (zoomLevel < 96) {
			fileItemsTableView.getStyleClass().add(new StringBuilder().append(DP.getString(337)).append(2).toString());
		} else if (zoomLevel < 128) {
			fileItemsTableView.getStyleClass().add(new StringBuilder().append(DP.getString(337)).append(3).toString());
		} else {
			fileItemsTableView.getStyleClass().add(new StringBuilder().append(DP.getString(337)).append(4).toString());
		}

	}

	/**
	 * Applies the stored sort order. Type 0 clears sorting, types 1 to 6 sort by name, size,
	 * created, modified, type and content type, and any other type leaves the sort untouched.
	 */
	@Override
	public void reset() {
		SortOrder arrangeInfo = getSortOrder();
		TableColumn<FileItem, ?> tableColumn = null;

		int type = arrangeInfo.getType();
		if (type == 0) {
			fileItemsTableView.getSortOrder().clear();
		} else if (type == 1) {
			tableColumn = nameColumn;
		} else if (type == 2) {
			tableColumn = sizeColumn;
		} else if (type == 3) {
			tableColumn = createdColumn;
		} else if (type == 4) {
			tableColumn = modifiedColumn;
		} else if (type == 5) {
			tableColumn = typeColumn;
		} else if (type == 6) {
			tableColumn = contentTypeColumn;
		}

		if (tableColumn != null) {
			ObservableList<TableColumn<FileItem, ?>> columns = fileItemsTableView.getColumns();
			// A column that is not shown is first added to the table, which also checks it in the
			// chooser through tableColumnsListener while that listener is attached.
			if (columns.contains(tableColumn)) {
				fileItemsTableView.getSortOrder().setAll(tableColumn);
				tableColumn.setSortType(arrangeInfo.isAscending() ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
				tableColumn.setSortable(true);
			} else {
				columns.add(tableColumn);
				fileItemsTableView.getSortOrder().setAll(tableColumn);
				tableColumn.setSortType(arrangeInfo.isAscending() ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
				tableColumn.setSortable(true);
			}
		}
	}

	/**
	 * Rebuilds the table columns and the chooser items for a results view. Both listeners are
	 * detached during the rebuild so the changes made here do not bounce between table and
	 * chooser, and they are attached again at the end.
	 */
	private void updateColumns(final BaseItemView customCollectionResults) {
		List<Integer> validTableColumns = customCollectionResults.getAllowedIds();
		// Identity comparison: only a different list object triggers a rebuild, even when its
		// contents are equal.
		if (validColumnIds == validTableColumns) {
			return;
		}
		fileItemsTableView.getColumns().removeListener(tableColumnsListener);
		columnChooser.getCheckModel().getCheckedItems().removeListener(columnChooserListener);
		columnChooser.getItems().clear();
		// Allowed ids come first in the order given, then every other entry. For example allowed
		// ids [2, 7, 1] give name, size and icon, then the rest in default order.
		ColumnInfo[] allTableColumnInfosInSequence = orderColumnInfos(validTableColumns);
		for (ColumnInfo tableColumnInfo : allTableColumnInfosInSequence) {
			if (validTableColumns.contains(tableColumnInfo.id)) {
				// valid tableColumnInfo
				if (tableColumnInfo.checked) {
					// Allowed columns whose entry is checked are appended in that order, and
					// columns not allowed are removed from the table whatever their checked flag.
					if (!fileItemsTableView.getColumns().contains(tableColumnInfo.column)) {
						fileItemsTableView.getColumns().add(tableColumnInfo.column);
					}
				}
				columnChooser.getItems().add(tableColumnInfo);
			} else {
				// invalid tableColumnInfo
				if (fileItemsTableView.getColumns().contains(tableColumnInfo.column)) {
					fileItemsTableView.getColumns().remove(tableColumnInfo.column);
				}
			}
		}
		// Checks are set from what the table actually shows, so a column that was already visible
		// is checked even if its entry's flag was false.
		for (ColumnInfo tableColumnInfo : columnChooser.getItems()) {
			if (fileItemsTableView.getColumns().contains(tableColumnInfo.column)) {
				columnChooser.getCheckModel().check(tableColumnInfo);
			}
		}

		// The sort pair holds a column id and an order, where 0 means ascending and anything else
		// descending. It is applied only when the column is shown and not already in the sort
		// order, so a sort the user picked on that column is kept.
		int[] defaultSortTableColumnAndOrder = customCollectionResults.getPairIds();
		if (defaultSortTableColumnAndOrder != null && defaultSortTableColumnAndOrder.length > 0) {
			if (defaultSortTableColumnAndOrder[0] > 0) {
				TableColumn tableColumn = columnById(defaultSortTableColumnAndOrder[0]);
				if (tableColumn != null && fileItemsTableView.getColumns().contains(tableColumn)) {
					if (!fileItemsTableView.getSortOrder().contains(tableColumn)) {
						fileItemsTableView.getSortOrder().setAll(tableColumn);
						tableColumn.setSortType(
								defaultSortTableColumnAndOrder[1] == 0 ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
						tableColumn.setSortable(true);
					}
				}
			}
		}
		fileItemsTableView.getColumns().addListener(tableColumnsListener);
		columnChooser.getCheckModel().getCheckedItems().addListener(columnChooserListener);
		validColumnIds = validTableColumns;
	}

	/**
	 * Returns every entry exactly once, allowed ids first; ids that name no column are skipped.
	 */
	private ColumnInfo[] orderColumnInfos(List<Integer> validTableColumns) {
		ArrayList<ColumnInfo> tableColumnInfos = new ArrayList<ColumnInfo>();
		for (Integer integer : validTableColumns) {
			ColumnInfo tableColumnInfo = findColumnInfoById(integer.intValue());
			if (tableColumnInfo != null) {
				tableColumnInfos.add(tableColumnInfo);
			}
		}
		for (ColumnInfo tableColumnInfo : columnInfos) {
			if (!tableColumnInfos.contains(tableColumnInfo)) {
				tableColumnInfos.add(tableColumnInfo);
			}
		}
		return tableColumnInfos.toArray(new ColumnInfo[0]);
	}

	/**
	 * Matches by column identity and returns null when no entry owns the column.
	 */
	ColumnInfo findColumnInfo(TableColumn<FileItem, ?> tableColumn) {
		for (ColumnInfo tableColumnInfo : columnInfos) {
			if (tableColumnInfo.column == tableColumn) {
				return tableColumnInfo;
			}
		}
		return null;
	}

	ColumnInfo findColumnInfoById(int id) {
		TableColumn tc = columnById(id);
		return findColumnInfo(tc);
	}

	/**
	 * One chooser entry; toString supplies the text the CheckComboBox shows.
	 */
	class ColumnInfo {
		TableColumn<FileItem, ?> column;
		String name;
		int id;
		/**
		 * The remembered show or hide choice, set from the constructor and then by
		 * columnChooserListener, and kept across results views.
		 */
		boolean checked;

		public ColumnInfo(TableColumn<FileItem, ?> tableColumn, String colName, int id, boolean checkedByUser) {
			column = tableColumn;
			name = colName;
			this.id = id;
			this.checked = checkedByUser;
		}

		@Override
		public String toString() {
			return name;
		}

	}

	/**
	 * Name cell that refuses edits for protected items, cancels the edit when its text field loses
	 * focus and installs a skin with delayed click-to-edit.
	 */
	class FileNameEditCell<S, T> extends TextFieldTableCell<S, T> {
		/**
		 * The text field that already has the focus listener, so repeated edits with the same
		 * field do not add another listener.
		 */
		private TextField focusWatchedField;

		public FileNameEditCell() {
			super();
		}

		public FileNameEditCell(StringConverter<T> converter) {
			super(converter);
		}

		@Override
		protected Skin<?> createDefaultSkin() {
			return new EditCellSkin<S, T>(this);
		}

		/**
		 * The guard runs before super.startEdit so a protected item never enters editing at all.
		 */
		@Override
		public void startEdit() {
			FileItem fileItem = (FileItem)getTableRow().getItem();
			if (fileItem.isUnModifiable() || fileItem.getProfileId() != 0) {
				return;
			}
			super.startEdit();
			try {
				// The private textField of the superclass is read by reflection because it has no
				// public accessor; any failure is printed and the edit goes on without the focus
				// listener.
				TextField textField = (TextField) AppWindow
						.getField(this.getClass().getSuperclass(), "textField", this);
				if (textField != null && textField != focusWatchedField) {
					focusWatchedField = textField;
					textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
						@Override
						public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue,
								Boolean newPropertyValue) {
							// Losing focus cancels rather than commits, so clicking away discards
							// the typed name.
							if (newPropertyValue != null && !newPropertyValue) {
								cancelEdit();
							}
						}
					});
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
		}
	}

	/**
	 * Skin that swaps the cell's standard behavior for DelayedEditBehavior right after
	 * construction; if reflection fails the error is printed and the standard behavior stays.
	 */
	class EditCellSkin<S, T> extends TableCellSkin<S, T> {
		public EditCellSkin(TableCell<S, T> control) {
			super(control);
			try {
				// JavaFX 21: the behavior is a private field of TableCellSkin itself, and it has installed
				// its own input mappings on the cell, so it is disposed before the delayed one replaces it.
				Class<?> classs = TableCellSkin.class;
				TableCellBehavior<S, T> tableCellBehavior = (TableCellBehavior<S, T>) AppWindow.getField(classs, "behavior", this);
				DelayedEditBehavior<S, T> nameTextFieldTableCellBehavior = new DelayedEditBehavior<S, T>(control);
				// The new behavior is built before the old one is disposed, and the private field
				// then points at the new one.
				tableCellBehavior.dispose();
				AppWindow.setField(classs, "behavior", this, nameTextFieldTableCellBehavior);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cell behavior that starts a name edit 500 ms after a single click on an already selected
	 * cell, and cancels the pending edit on any other primary click.
	 */
	class DelayedEditBehavior<S, T> extends TableCellBehavior<S, T> {
		Timeline editTimer;

		public DelayedEditBehavior(TableCell<S, T> control) {
			super(control);
		}

		/**
		 * Overrides the click handling of the cell behavior; clicks with other buttons do nothing
		 * here.
		 */
		protected void handleClicks(MouseButton button, int clickCount, boolean isAlreadySelected) {
			if (button == MouseButton.PRIMARY) {
				// A single click on an already selected editable cell starts editing after a delay;
				// any other click cancels a pending edit.
				if (clickCount == 1 && isAlreadySelected) {
					// edit(null) first ends any edit in progress, then the delayed edit is
					// scheduled only for an editable cell.
					edit(null);
					if ((getNode()).isEditable()) {
						scheduleEdit();
					}
				} else if (clickCount == 1) {
					edit(null);
					cancelScheduledEdit();
				} else if (clickCount >= 2) {
					cancelScheduledEdit();
				}
			}
		}

		/**
		 * Only one timer is pending at a time: a previous one is stopped before a new one is made.
		 */
		private void scheduleEdit() {
			if (editTimer != null) {
				editTimer.stop();
			}
			editTimer = new Timeline();
			// The timer clears itself before starting the edit, so a later cancel does not stop a
			// timeline that has already finished.
			editTimer.getKeyFrames().add(new KeyFrame(new Duration(500), event -> {
				editTimer = null;
				edit(getNode());
			}));
			editTimer.play();
		}

		/**
		 * Safe to call with no pending edit; it only stops and forgets an existing timer.
		 */
		private void cancelScheduledEdit() {
			if (editTimer != null) {
				editTimer.stop();
				editTimer = null;
			}
		}

	}

}
