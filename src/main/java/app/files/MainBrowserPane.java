/*
 * Builds the main browsing pane and keeps it in step with whatever collection is being shown.
 * initialize creates the view toggle, toolbar buttons, sort box, edit menu items and the clipboard
 * and preference listeners, then puts a starting file items view into contentPane. showProvider is
 * the central step: it makes a BaseItemView the current collection provider, records it in the
 * history of fileCollection, rebuilds the breadcrumb, title, both toolbars and the top pane from
 * that provider's capability flags, and then hands the provider to the view. The view reports back
 * through onActions, which updates the status label, the side panel and the enabled state of the
 * menu items, while updatePasteMenu follows the clipboard and whether the current folder can be
 * written. The filter pane is built only while its toggle is on and passes filters to the view;
 * dispose removes the clipboard listener, the scene accelerator and the preference listener added
 * in initialize, and empties the panes.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.app.FeatureSet;
import com.pelrivo.dp.AppWindow;
import com.pelrivo.dp.res.images.ImageLoad;

import app.filter.EmailTextFilter;
import app.filter.FileItemFilter;
import app.filter.NameFilter;
import app.filter.NoTagsFilter;
import app.filter.TagFilter;
import app.fileview.FileItemsController;
import app.fileview.FileItemsView;
import app.fileview.FileItemsBase;
import app.fileview.SortOrder;
import app.ui.ClearableTextField;
import app.ui.DebouncedKeyHandler;
import app.ui.itemview.BaseItemView;
import app.ui.itemview.EmailAttachmentsCollection;
import app.ui.itemview.FolderCollection;
import app.ui.itemview.MultiEmailItemsCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.controlsfx.control.BreadCrumbBar;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.SegmentedButton;

/**
 * Registers itself as the view's actions listener, so the view sends file item lists to onActions,
 * and it answers the view's getIconSize and getSortOrder calls from the slider and the sort box.
 */
public class MainBrowserPane extends NavigationBarController implements FileItemsBase.ActionsListener, FileItemsBase.InfoProvider
{
	/**
	 * Starting value of iconSizeSlider, whose range runs from 32 to 128.
	 */
	public static final int DEFAULT_ICON_SIZE = 72;

	@FXML private AnchorPane parentBreadCrumbBarPane;
	@FXML private AnchorPane topLabelTextPane;
	@FXML private Pane progressIndicatorContentPane;
	@FXML public HBox toolBar;
	@FXML public HBox rightToolBar;
	@FXML private AnchorPane filterOptionsPane;
	@FXML private StackPane contentStackPane;
	@FXML private AnchorPane contentPane;
	@FXML private AnchorPane contentTopPane;
	@FXML private AnchorPane contentBottomPane;
	@FXML public Label statusLabel;

	/**
	 * The two view buttons sit in one toggle group, and the group is watched in initialize. The
	 * toggle only appears in the toolbar when the provider's canSort returns true.
	 */
	private SegmentedButton viewToggle;
	private ToggleButton listViewButton;
	private ToggleButton thumbnailViewButton;

	public Button navBackButton;
	public Button navForwardButton;
	public Label iconSizeLabel;
	public Slider iconSizeSlider;
	public Label placeholderLabel;
	public ChoiceBox<SortOrder> arrangeChoiceBox;
	EventHandler<ActionEvent> arrangeHandler;
	public ToggleButton filterToggleButton;
	public Button cutButton;
	public Button copyButton;
	public TextIconButton addToCopyButton;
	public Button pasteButton;
	public Button refreshButton;

	public MenuItem renameMenuItem;
	public MenuItem cutMenuItem;
	public MenuItem copyMenuItem;
	public MenuItem addToCopyMenuItem;
	public MenuItem pasteMenuItem;
	public MenuItem selectAllMenuItem;

	private Pane toolBarSpacer;
	private Pane viewSpacer;
	private Pane actionSpacer;

	/**
	 * The view currently inside contentPane. initialize sets it, and a toggle change replaces it;
	 * most handlers use it without a null check, so they rely on initialize having run first.
	 */
	private FileItemsBase fileItemsView;

	/**
	 * A single listener instance is attached to two window properties, so dispose can detach it
	 * from both.
	 */
	ChangeListener<Boolean> preferenceListener;
	Clipboard2.ClipboardListener clipboardListener;

	/**
	 * Kept so that dispose can remove the same key combination and Runnable pair from the same
	 * scene it was added to.
	 */
	private Scene acceleratorScene;
	private KeyCombination selectAllKeyCombination;
	private Runnable selectAllAction;

	/**
	 * These filter controls exist only while the filter pane is open. clearFilters sets them all
	 * back to null, and applyFilters assumes they are non-null.
	 */
	DebouncedKeyHandler nameFilterDebouncer = null;
	ClearableTextField nameFilterBox;
	CheckBox matchAllCheckBox;
	/**
	 * A marker Tag placed first in the tag list and always compared by identity, never by value.
	 */
	Tag noTagOption;
	CheckComboBox<Tag> tagComboBox;

	/**
	 * Keeps the parent of the last FolderCollection that was shown, even after a provider of
	 * another kind replaces it.
	 */
	private FileItem lastFolder;
	/**
	 * Holds a value only while the provider is a FolderCollection; otherwise it is null, which
	 * turns paste off.
	 */
	private FileItem currentFolder;
	private BaseItemView collectionProvider;

	public FileItemsBase getView() { return fileItemsView; }

	public MainBrowserPane(AppWindowController appWindow, MainView fileCollectionController)
	{
		super(appWindow, fileCollectionController);
	}

	/**
	 * super.initialize runs first, so the fields it sets up, including the back and forward
	 * buttons used later by showProvider, exist before this pane uses them.
	 */
	@Override @FXML protected void initialize()
	{
		super.initialize();

		hideProgress();
		ImageView imageViewListView = new ImageView(IconImages.tinyIcon312);
		listViewButton = new ToggleButton("", imageViewListView);
		listViewButton.setStyle("-fx-font-size: 11;");

		ImageView imageViewThumbnails = new ImageView(IconImages.tinyIcon313);
		thumbnailViewButton = new ToggleButton("", imageViewThumbnails);
		thumbnailViewButton.setStyle("-fx-font-size: 11;");

		viewToggle = new SegmentedButton(listViewButton, thumbnailViewButton);
		// The starting selection is made before the listener below is added, so it does not set
		// off a view rebuild.
		viewToggle.getToggleGroup().selectToggle(thumbnailViewButton);

		// When a different view button is chosen, this copies the current provider, disposes the
		// old view, builds the new one, and shows the copy in it again.
		viewToggle.getToggleGroup().selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> observableValue,
				Toggle oldValue, Toggle newValue)
			{
				if (newValue == oldValue)
				{
					return;
				}
				else if (newValue == null)
				{
					// Keep one view selected at all times
					if (oldValue != null)
					{
						viewToggle.getToggleGroup().selectToggle(oldValue);
					}
					else
					{
						// With no old or new toggle, getViewToggle infers the button from the
						// class of the current view and selects it again.
						Toggle selectedToggle = getViewToggle();
						if (selectedToggle != null) viewToggle.getToggleGroup().selectToggle(selectedToggle);
					}
					return;
				}

				Toggle selectedToggle = getViewToggle();
				if (selectedToggle != null)
				{
					// The copy is taken while the old view still exists. This step needs
					// collectionProvider to have been set by an earlier showProvider call.
					BaseItemView newCollectionResultsProvider = collectionProvider.copy();

					if (fileItemsView != null)
					{
						// The old root is removed and disposed before the new one is added, so
						// contentPane never holds two views.
						contentPane.getChildren().remove(fileItemsView.getRootNode());
						fileItemsView.dispose();
						fileItemsView = null;
					}

					if (selectedToggle == listViewButton)
					{
						fileItemsView = FileItemsBase.createView(FileItemsBase.TYPE_GRID, MainBrowserPane.this, fileCollection);
					}
					else if (selectedToggle == thumbnailViewButton)
					{
						fileItemsView = FileItemsBase.createView(FileItemsBase.TYPE_LIST, MainBrowserPane.this, fileCollection);
					}

					if (fileItemsView != null)
					{
						// loadFxml runs before the root node is read and attached, in the same
						// order used at the end of initialize.
						fileItemsView.loadFxml();
						fileItemsView.setActionsListener(MainBrowserPane.this);

						Node fileItemsViewUINode = fileItemsView.getRootNode();

						contentPane.getChildren().add(fileItemsView.getRootNode());
						AnchorPane.setBottomAnchor(fileItemsViewUINode, 0.0);
						AnchorPane.setTopAnchor(fileItemsViewUINode, 0.0);
						AnchorPane.setLeftAnchor(fileItemsViewUINode, 0.0);
						AnchorPane.setRightAnchor(fileItemsViewUINode, 0.0);

						// History exclusion is switched on only around showProvider, so the
						// pushHistory call inside it happens while excluded and a change of
						// display mode is not recorded as a navigation step.
						fileCollection.setExcludeHistory(true);
						// getSelectedItems reads from the view that was just created, not from the
						// one that was disposed.
						showProvider(newCollectionResultsProvider, getSelectedItems());
						fileCollection.setExcludeHistory(false);
					}
				}
			}
		});

		// The toolbar contents from the FXML are dropped; showProvider fills both bars again each
		// time a provider is shown.
		toolBar.getChildren().clear();
		rightToolBar.getChildren().clear();

		navBackButton = new Button(DP.getLabel(181));
		navBackButton.setStyle("-fx-font-size: 11;");
		navForwardButton = new Button(DP.getLabel(182));
		navForwardButton.setStyle("-fx-font-size: 11;");

		// Range 32 to 128 with ticks every 32 and snapping on, so steps from the keyboard or a
		// click move the size by 32.
		iconSizeSlider = new Slider(32, 128, DEFAULT_ICON_SIZE); iconSizeSlider.setStyle("-fx-font-size: 11;");
		iconSizeSlider.setBlockIncrement(32);
		iconSizeSlider.setMajorTickUnit(32); iconSizeSlider.setMinorTickCount(32);
		iconSizeSlider.setSnapToTicks(true);
		iconSizeSlider.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observableValue,
				Number oldValue, Number newValue)
			{
				// The view re-reads getIconSize when it refreshes, so every change of the slider
				// value goes straight to the icon size.
				fileItemsView.refresh();
			}
		});
		iconSizeSlider.setPrefWidth(70);

		iconSizeLabel = new Label("  " + DP.getLabel(213));
		iconSizeLabel.setStyle("-fx-font-size: 11;");

		// No value is selected here, so getSortOrder returns null until the user picks an entry.
		arrangeChoiceBox = new ChoiceBox<SortOrder>();

		arrangeChoiceBox.getStyleClass().add(DP.getString(95));
		arrangeChoiceBox.setTooltip(new Tooltip(DP.getLabel(189)));

		// Min, max and pref are all 36, so the box stays a fixed-size button whatever entry is
		// chosen.
		arrangeChoiceBox.setMinWidth(36);
		arrangeChoiceBox.setMaxWidth(36);
		arrangeChoiceBox.setPrefWidth(36);

		SortOrder[] fileItemsArrangeInfos = createArrangeInfos();
		arrangeChoiceBox.getItems().addAll(fileItemsArrangeInfos);

		arrangeHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				// Resetting the view makes it read the newly chosen order through getSortOrder.
				MainBrowserPane.this.fileItemsView.reset();
			}
		};

		arrangeChoiceBox.setOnAction(arrangeHandler);

		ImageView filterButtonImageView = new ImageView(IconImages.smallIcon314);
		filterToggleButton = new ToggleButton(DP.getLabel(190), filterButtonImageView);

		filterToggleButton.setStyle("-fx-font-size: 10; -fx-base: #f8f8f8;");
		filterToggleButton.setContentDisplay(ContentDisplay.TOP);
		filterToggleButton.setGraphicTextGap(0);

		filterToggleButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// Switching on builds a fresh pane (buildFilterPane clears any old one first).
				// Switching off removes the pane and reloads the view with no filters.
				if (MainBrowserPane.this.filterToggleButton.isSelected())
				{
					AnchorPane filterPane = buildFilterPane();
					filterOptionsPane.getChildren().add(filterPane);
					AnchorPane.setBottomAnchor(filterPane, 0.0);
					AnchorPane.setTopAnchor(filterPane, 0.0);
					AnchorPane.setLeftAnchor(filterPane, 0.0);
					AnchorPane.setRightAnchor(filterPane, 0.0);
				}
				else
				{
					clearFilters(true);
				}
			}
		});

		cutButton = new Button(DP.getLabel(191));
		copyButton = new Button(DP.getLabel(192));
		addToCopyButton = new TextIconButton(DP.getLabel(193));
		pasteButton = new Button(DP.getLabel(194));
		refreshButton = new Button(DP.getLabel(195));

		cutButton.setStyle("-fx-font-size: 10; -fx-base: #f8f8f8;");
		copyButton.setStyle("-fx-font-size: 10; -fx-base: #f8f8f8;");
		addToCopyButton.setStyle("-fx-font-size: 10; -fx-base: #f8f8f8;");
		pasteButton.setStyle("-fx-font-size: 10; -fx-base: #f8f8f8;");
		refreshButton.setStyle("-fx-font-size: 10; -fx-base: #f8f8f8;");

		cutButton.setContentDisplay(ContentDisplay.TOP);
		copyButton.setContentDisplay(ContentDisplay.TOP);
		addToCopyButton.setContentDisplay(ContentDisplay.TOP);
		pasteButton.setContentDisplay(ContentDisplay.TOP);
		refreshButton.setContentDisplay(ContentDisplay.TOP);

		cutButton.setGraphicTextGap(0);
		copyButton.setGraphicTextGap(0);
		addToCopyButton.setGraphicTextGap(0);
		pasteButton.setGraphicTextGap(0);
		refreshButton.setGraphicTextGap(0);

		cutButton.setGraphic(new ImageView(IconImages.smallIcon315));
		copyButton.setGraphic(new ImageView(IconImages.smallIcon316));
		addToCopyButton.setGraphic(new ImageView(IconImages.smallIcon317));
		pasteButton.setGraphic(new ImageView(IconImages.smallIcon318));
		refreshButton.setGraphic(new ImageView(IconImages.smallIcon319));

		// The spacers grow between their min and max widths, while the action buttons below never
		// grow, so extra width goes only into the gaps.
		toolBarSpacer = new Pane();
		toolBarSpacer.setMaxWidth(70);
		toolBarSpacer.setMinWidth(10);

		viewSpacer = new Pane();
		viewSpacer.setMaxWidth(30);
		viewSpacer.setMinWidth(5);

		actionSpacer = new Pane();
		actionSpacer.setMaxWidth(30);
		actionSpacer.setMinWidth(5);

		HBox.setHgrow(toolBarSpacer, Priority.ALWAYS);
		HBox.setHgrow(viewSpacer, Priority.ALWAYS);
		HBox.setHgrow(actionSpacer, Priority.ALWAYS);

		HBox.setHgrow(cutButton, Priority.NEVER);
		HBox.setHgrow(copyButton, Priority.NEVER);
		HBox.setHgrow(addToCopyButton, Priority.NEVER);
		HBox.setHgrow(pasteButton, Priority.NEVER);
		HBox.setHgrow(refreshButton, Priority.NEVER);

		// addToCopyMenuItem gets no accelerator, so installShortcuts can never fire it from the
		// keyboard.
		renameMenuItem = new MenuItem(DP.getLabel(179));
		cutMenuItem = new MenuItem(DP.getLabel(191));
		copyMenuItem = new MenuItem(DP.getLabel(192));
		addToCopyMenuItem = new MenuItem(DP.getLabel(196));
		pasteMenuItem = new MenuItem(DP.getLabel(194));
		selectAllMenuItem = new MenuItem(DP.getLabel(195));

		// SHORTCUT_DOWN is the platform's shortcut modifier in JavaFX, so the same combinations
		// work with Ctrl or Command.
		renameMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN));
		cutMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN));
		copyMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN));
		pasteMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.V, KeyCombination.SHORTCUT_DOWN));
		selectAllMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.A, KeyCombination.SHORTCUT_DOWN));

		// The scene-level select-all accelerator is added only if the stage already has a scene
		// when initialize runs. The modifier is chosen through Env.usesControlKey, and the action
		// only acts when focus is inside the content area.
		if (appWindow.getStage() != null) {
			Scene scene = appWindow.getStage().getScene();
			if (scene != null)
			{
				acceleratorScene = scene;
				selectAllKeyCombination = new KeyCodeCombination(KeyCode.A,
					Env.usesControlKey()?KeyCombination.CONTROL_DOWN:KeyCombination.META_DOWN);
				selectAllAction = new Runnable() {
						@Override public void run() { selectAllIfFocused(); }
					};
				scene.getAccelerators().put(selectAllKeyCombination, selectAllAction);
			}
		}

		// These start disabled until onActions or showProvider works out a state;
		// selectAllMenuItem stays enabled.
		renameMenuItem.setDisable(true);
		cutMenuItem.setDisable(true);
		copyMenuItem.setDisable(true);
		addToCopyMenuItem.setDisable(true);
		pasteMenuItem.setDisable(true);

		// Only a change of the clipboard updates the paste controls; the cleared callback does
		// nothing.
		clipboardListener = new Clipboard2.ClipboardListener() {
			@Override
			public void onClipboardChanged(Clipboard2.ClipboardContent2 clipboardContent)
			{
				updatePasteMenu();
			}

			@Override
			public void onClipboardCleared(Clipboard2.ClipboardContent2 clipboardContent)
			{
			}
		};

		// The clipboard is one shared instance, so this listener must be removed in dispose, or it
		// would keep calling into a disposed pane.
		Clipboard2.getInstance().addListener(clipboardListener);

		EventHandler<ActionEvent> opRenameEventHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event)
			{
				// Passes only the first selected item to the view's select; with nothing selected,
				// nothing happens.
				FileItem[] selectedFilesItems = MainBrowserPane.this.getSelectedItems();
				if (selectedFilesItems.length > 0)
				{
					fileItemsView.select(selectedFilesItems[0]);
				}
			}
		};

		renameMenuItem.setOnAction(opRenameEventHandler);

		EventHandler<ActionEvent> opCutEventHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event)
			{
				FileItem[] selectedFilesItems = MainBrowserPane.this.getSelectedItems();
				if (selectedFilesItems.length > 0)
				{
					// Cut passes 1 to setItems and copy passes 0, while the add handler calls
					// addItems to extend the existing content instead of replacing it.
					Clipboard2.getInstance().setItems(selectedFilesItems, 1);
				}
			}
		};

		cutButton.setOnAction(opCutEventHandler);
		cutMenuItem.setOnAction(opCutEventHandler);

		EventHandler<ActionEvent> opCopyEventHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event)
			{
				FileItem[] selectedFilesItems = MainBrowserPane.this.getSelectedItems();
				if (selectedFilesItems.length > 0)
				{
					Clipboard2.getInstance().setItems(selectedFilesItems, 0);
				}

				// Only the copy handler consumes its event.
				event.consume();
			}
		};

		copyButton.setOnAction(opCopyEventHandler);
		copyMenuItem.setOnAction(opCopyEventHandler);

		EventHandler<ActionEvent> opAddToCopyEventHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event)
			{
				FileItem[] selectedFilesItems = MainBrowserPane.this.getSelectedItems();
				if (selectedFilesItems.length > 0)
				{
					Clipboard2.getInstance().addItems(selectedFilesItems);
				}
			}
		};

		addToCopyButton.setOnAction(opAddToCopyEventHandler);
		addToCopyMenuItem.setOnAction(opAddToCopyEventHandler);

		EventHandler<ActionEvent> opPasteEventHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				// Pasting needs a current folder, which exists only under a FolderCollection, and
				// clipboard content that is not null.
				if ((currentFolder != null) && (Clipboard2.getInstance().getContent() != null))
				{
					Clipboard2.ClipboardContent2 clipboardContent = Clipboard2.getInstance().getContent();
					fileCollection.pasteFileItem(clipboardContent, currentFolder);
				}
			}
		};

		pasteButton.setOnAction(opPasteEventHandler);
		pasteMenuItem.setOnAction(opPasteEventHandler);

		EventHandler<ActionEvent> opSelectAllEventHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event)
			{
				selectAllIfFocused();
			}
		};

		selectAllMenuItem.setOnAction(opSelectAllEventHandler);

		refreshButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				MainBrowserPane.this.refresh();
			}
		});

		// Refreshes only for a real change to a non-null value, for example false to true;
		// refreshIfCurrent then also checks that this pane is the active one.
		preferenceListener = new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue,
				Boolean newValue)
			{
				if ((newValue != null) && (!newValue.equals(oldValue))) refreshIfCurrent();
			}
		};

		appWindow.getHiddenFilesShownProperty().addListener(preferenceListener);
		appWindow.getExtraInfoShownProperty().addListener(preferenceListener);

		// The starting view is created directly here, with its type picked from the app id,
		// independently of the toggle, which was set to thumbnailViewButton above. It shows
		// nothing until showProvider calls setResults.
		int defaultViewType = DP.getInstance().getAppConfig().getAppId() == 5 ? 1 : 2;
		fileItemsView = FileItemsBase.createView(defaultViewType, MainBrowserPane.this, fileCollection);
		fileItemsView.loadFxml();
		fileItemsView.setActionsListener(MainBrowserPane.this);

		Node fileItemsViewUINode = fileItemsView.getRootNode();

		contentPane.getChildren().add(fileItemsView.getRootNode());
		AnchorPane.setBottomAnchor(fileItemsViewUINode, 0.0);
		AnchorPane.setTopAnchor(fileItemsViewUINode, 0.0);
		AnchorPane.setLeftAnchor(fileItemsViewUINode, 0.0);
		AnchorPane.setRightAnchor(fileItemsViewUINode, 0.0);
	}

	/**
	 * Takes the filter pane out, stops any pending debounced key, and drops every filter control.
	 * When applyClear is true, it also reloads the view with no filters.
	 */
	private void clearFilters(boolean applyClear)
	{
		filterOptionsPane.getChildren().clear();
		if (nameFilterDebouncer != null) nameFilterDebouncer.cancelPending();

		if (tagComboBox != null) tagComboBox.getItems().clear();

		nameFilterDebouncer = null;
		nameFilterBox = null;
		matchAllCheckBox = null;
		noTagOption = null;
		tagComboBox = null;

		if (applyClear)
		{
			reloadItems();
		}
	}

	private AnchorPane buildFilterPane()
	{
		// Clearing first without a reload means that a rebuilt pane never leaves an older
		// debouncer or tag list behind.
		clearFilters(false);

		AnchorPane filterPane = new AnchorPane();

		matchAllCheckBox = new CheckBox(DP.getLabel(197));
		matchAllCheckBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent)
			{
				applyFilters();
			}
		});

		nameFilterBox = new ClearableTextField();
		nameFilterBox.setPrefWidth(150);
		nameFilterBox.setOnClearCallback(new Callback<Void, Void>() {
			@Override
			public Void call(Void result)
			{
				applyFilters();
				return null;
			}
		});

		final TextField filterByNameTextField = nameFilterBox.getTextField();
		filterByNameTextField.setPromptText(DP.getLabel(198));

		// Focus the name field shortly after the pane has been shown
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// The caller attaches the pane only after this method returns. The short wait
					// on a separate thread, followed by runLater back on the FX thread, asks for
					// focus once the field is in the scene.
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				Platform.runLater(new Runnable() {
					@Override
					public void run()
					{
						filterByNameTextField.requestFocus();
					}
				});

			}
		}).start();

		// Key releases go through the debouncer with a value of 300 instead of filtering on every
		// key, and cancelPending in clearFilters stops a queued call.
		nameFilterDebouncer = new DebouncedKeyHandler(new Callback<KeyEvent, Void>() {
			@Override
			public Void call(KeyEvent keyEvent) {

				applyFilters();
				return null;
			}
		}, 300);

		filterByNameTextField.setOnKeyReleased(nameFilterDebouncer);

		Button nextButton = new Button(DP.getLabel(200));
		Button prevButton = new Button(DP.getLabel(201));

		nextButton.setGraphic(new ImageView(ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.getString(100)))));
		nextButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

		prevButton.setGraphic(new ImageView(ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.getString(101)))));
		prevButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

		// Moves to the next match (true) or the previous one (false) in the current view.
		nextButton.setOnAction(event -> fileItemsView.navigate(true));
		prevButton.setOnAction(event -> fileItemsView.navigate(false));

		noTagOption = new Tag();
		noTagOption.setName(DP.getLabel(199));

		// The marker goes at index 0, ahead of the tags loaded from the database.
		ObservableList<Tag> tags = FXCollections.observableArrayList(DatabaseManager2.getInstance().getTags(false, false));
		tags.add(0, noTagOption);

		tagComboBox = new CheckComboBox<Tag>(tags);
		// This flag is a reentrancy guard: it starts as true so user changes are handled, and the
		// listener sets it to false around its own check changes.
		tagComboBox.getProperties().put("LISTENCHANGE", Boolean.valueOf(true));
		tagComboBox.getCheckModel().getCheckedItems().addListener(new ListChangeListener<Tag>() {

			@Override
			public void onChanged(Change<? extends Tag> c)
			{
				// Ignore changes made by this listener itself
				if (MainBrowserPane.this.tagComboBox.getProperties().get("LISTENCHANGE").equals(false)) return;
				if (1 != 0) System.out.println(c);
				// Only the first change record is looked at, and only the first tag added in it
				// decides the outcome.
				if (c.next())
				{
					if (c.wasAdded())
					{
						List<? extends Tag> addedList = c.getAddedSubList();
						if ((addedList != null) && (addedList.size() > 0))
						{
							// The "no tag" option excludes all other tags
							Tag addedTag = addedList.get(0);
							if (addedTag == noTagOption)
							{
								// For example, checking the marker while tags A and B are checked
								// leaves only the marker checked. With the guard off, these inner
								// changes are ignored and applyFilters runs once, for the outer
								// change.
								MainBrowserPane.this.tagComboBox.getProperties().put("LISTENCHANGE", false);
								MainBrowserPane.this.tagComboBox.getCheckModel().clearChecks();
								MainBrowserPane.this.tagComboBox.getCheckModel().check(noTagOption);
								MainBrowserPane.this.tagComboBox.getProperties().put("LISTENCHANGE", true);
							}
							else
							{
								MainBrowserPane.this.tagComboBox.getProperties().put("LISTENCHANGE", false);
								// Checking any real tag unchecks the marker, so the marker and
								// real tags are never both checked.
								MainBrowserPane.this.tagComboBox.getCheckModel().clearCheck(noTagOption);
								MainBrowserPane.this.tagComboBox.getProperties().put("LISTENCHANGE", true);
							}
						}
					}
				}

				// Runs for every change the guard lets through, including unchecks, so removing a
				// tag widens the results straight away.
				applyFilters();
			}
		});

		tagComboBox.setMaxWidth(100);
		tagComboBox.setPrefWidth(100);
		tagComboBox.setMaxWidth(100);

		filterByNameTextField.setStyle("-fx-font-size: 11;");
		tagComboBox.setStyle("-fx-font-size: 11;");
		prevButton.setStyle("-fx-font-size: 11;");
		nextButton.setStyle("-fx-font-size: 11;");
		matchAllCheckBox.setStyle("-fx-font-size: 11;");

		// The close button is added after this toolbar and anchored to the top right, so it draws
		// on top of the toolbar's right end.
		ToolBar filterBox = new ToolBar(nameFilterBox, tagComboBox, matchAllCheckBox, new Separator(),
			prevButton, nextButton);

		AnchorPane.setBottomAnchor(filterBox, 0.0);
		AnchorPane.setTopAnchor(filterBox, 0.0);
		AnchorPane.setLeftAnchor(filterBox, 0.0);
		AnchorPane.setRightAnchor(filterBox, 0.0);

		Button closeButton = new Button(DP.getLabel(202));
		closeButton.setStyle("-fx-font-size: 11;");
		AnchorPane.setTopAnchor(closeButton, 7.0);
		AnchorPane.setRightAnchor(closeButton, 10.0);
		closeButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				clearFilters(true);
				// setSelected does not fire the toggle's onAction, so the clear here is not run a
				// second time.
				MainBrowserPane.this.filterToggleButton.setSelected(false);
			}
		});

		filterPane.getChildren().add(filterBox);
		filterPane.getChildren().add(closeButton);

		return filterPane;
	}

	private void reloadItems()
	{
		// Passing null filters shows every item of the current results.
		fileItemsView.setFilters(null, false);
	}

	/**
	 * Builds one filter per active criterion. For example, the text "Report" with tag A checked
	 * and match-all off gives [NameFilter("report"), TagFilter(A)] with true as the second
	 * argument; turning match-all on passes false.
	 */
	private void applyFilters()
	{
		ArrayList<FileItemFilter> fileItemsFilters = new ArrayList<FileItemFilter>();

		String text = nameFilterBox.getTextField().getText();

		// Blank text adds no text filter. Email collections get EmailTextFilter and every other
		// provider gets NameFilter, both with lowercased text.
		if (!AppWindow.isBlank(text))
		{
			BaseItemView collectionResultsProvider = getCollectionProvider();

			if ((collectionResultsProvider instanceof MultiEmailItemsCollection) ||
				(collectionResultsProvider instanceof EmailAttachmentsCollection)) {
				fileItemsFilters.add(new EmailTextFilter(text.toLowerCase()));
			}
			else {
				fileItemsFilters.add(new NameFilter(text.toLowerCase()));
			}
		}

		ObservableList<Tag> tags = tagComboBox.getCheckModel().getCheckedItems();

		for (Tag tag : tags)
		{
			// The marker becomes a NoTagsFilter and each real tag becomes its own TagFilter.
			if (tag == noTagOption)
			{
				fileItemsFilters.add(new NoTagsFilter());
			} else fileItemsFilters.add(new TagFilter(tag));
		}

		fileItemsView.setFilters(fileItemsFilters.toArray(new FileItemFilter[0]), !matchAllCheckBox.isSelected());
	}

	/**
	 * Seven entries with codes 0 to 6, in display order; some are given an extra boolean and
	 * others are not.
	 */
	private SortOrder[] createArrangeInfos()
	{
		ArrayList<SortOrder> arrangeInfos = new ArrayList<SortOrder>();

		arrangeInfos.add(new SortOrder(DP.getLabel(203), 0));
		arrangeInfos.add(new SortOrder(DP.getLabel(204), 1, true));
		arrangeInfos.add(new SortOrder(DP.getLabel(205), 2, false));
		arrangeInfos.add(new SortOrder(DP.getLabel(206), 3, false));
		arrangeInfos.add(new SortOrder(DP.getLabel(207), 4, false));
		arrangeInfos.add(new SortOrder(DP.getLabel(208), 5));
		arrangeInfos.add(new SortOrder(DP.getLabel(209), 6));

		return arrangeInfos.toArray(new SortOrder[0]);
	}

	@Override
	public int getIconSize()
	{
		// The slider value is truncated, so 72.0 gives 72.
		return (int)iconSizeSlider.getValue();
	}

	@Override
	public SortOrder getSortOrder()
	{
		return arrangeChoiceBox.getValue();
	}

	@Override
	public void onActions(List<FileItem> fileItems)
	{
		// The side panel always gets the whole list. The status label shows the raw location for
		// one item (empty if that is null), or the count followed by a label, so 3 items gives "3"
		// plus that label, and 0 gives "0" plus it.
		fileCollection.sideController.showFileItems(null, fileItems.toArray(new FileItem[0]));
		if (fileItems.size() == 1)
		{
			FileItem fileItem = fileItems.get(0);
			String statusBarString = fileItem.getRawLocation();
			if (statusBarString == null)
			{
				statusBarString = "";
			}

			statusLabel.setText(statusBarString);
		}
		else
		{
			statusLabel.setText(fileItems.size() + DP.getLabel(88));
		}

		updateMenuState(fileItems);
	}

	private void selectAllIfFocused()
	{
		// Acts only when the focus owner is inside contentStackPane, so select-all typed elsewhere
		// in the window does nothing here.
		Node focusedNode = (Node)contentStackPane.getScene().focusOwnerProperty().get();
		boolean isChildFocused = AppWindow.containsChild(contentStackPane, focusedNode);
		if (isChildFocused) refresh();
	}

	public void refresh()
	{
		// Selects every item in the view; both the toolbar refresh button and select-all end up
		// here.
		fileItemsView.selectAll();
	}

	Toggle getViewToggle()
	{
		// The toggle group's own selection wins. Without one, a FileItemsController view maps to
		// listViewButton, a FileItemsView to thumbnailViewButton, and anything else gives null.
		Toggle selectedToggle = viewToggle.getToggleGroup().getSelectedToggle();

		if (selectedToggle == listViewButton) return listViewButton;
		else if (selectedToggle == thumbnailViewButton) return thumbnailViewButton;

		if (fileItemsView != null)
		{
			if (fileItemsView instanceof FileItemsController) return listViewButton;
			else if (fileItemsView instanceof FileItemsView) return thumbnailViewButton;
		}

		return null;
	}

	public FileItem getLastFolder()
	{
		return lastFolder;
	}

	public FileItem getCurrentFolder()
	{
		return currentFolder;
	}

	public BaseItemView getCollectionProvider() { return collectionProvider; }

	void releaseProvider()
	{
		// Disposes the provider and clears the field so that it cannot be used after disposal.
		if (collectionProvider != null)
		{
			collectionProvider.dispose();
			collectionProvider = null;
		}
	}

	void showProvider(BaseItemView collectionResultsProvider, FileItem[] selectedfileItems)
	{
		// A null provider is ignored. A provider that no longer needs loading is copied, so the
		// instance passed in is not the one that gets kept and later disposed.
		if (collectionResultsProvider == null) return;
		else if (!collectionResultsProvider.needsLoad()) collectionResultsProvider = collectionResultsProvider.copy();

		// The old provider is disposed before the new one is stored.
		releaseProvider();

		collectionProvider = collectionResultsProvider;

		// History is pushed first, so the back and forward buttons below reflect the new entry.
		fileCollection.pushHistory(FileItemsBase.getViewType(fileItemsView), collectionProvider);

		backButton.setDisable(!fileCollection.canGoBack());
		forwardButton.setDisable(!fileCollection.canGoForward());

		// currentFolder is reset to null for any provider that is not a folder, while lastFolder
		// keeps the last folder that was shown.
		if (collectionResultsProvider instanceof FolderCollection)
		{
			currentFolder = ((FolderCollection)collectionResultsProvider).getParentFileItem();
			lastFolder = currentFolder;
		}
		else currentFolder = null;

		// The breadcrumb and its separator line are rebuilt for each provider; if createBreadCrumb
		// returns null, the area stays empty.
		if (parentBreadCrumbBarPane.getChildren().size() > 0) parentBreadCrumbBarPane.getChildren().clear();

		BreadCrumbBar<FileItem> breadCrumbBar = collectionResultsProvider.createBreadCrumb(fileCollection);

		if (breadCrumbBar != null)
		{
			breadCrumbBar.setStyle("-fx-font-size: 11; -fx-background-color: transparent; -fx-base:#f8f8f8;");
			AnchorPane.setLeftAnchor(breadCrumbBar, 0.0);
			AnchorPane.setRightAnchor(breadCrumbBar, 0.0);

			Pane sepLine = new Pane();
			sepLine.setPrefHeight(1.0);
			sepLine.setStyle("-fx-background-color: #B5B5B5;");
			AnchorPane.setLeftAnchor(sepLine, 5.0);
			AnchorPane.setRightAnchor(sepLine, 5.0);
			AnchorPane.setBottomAnchor(sepLine, 0.0);

			parentBreadCrumbBarPane.getChildren().add(breadCrumbBar);
			parentBreadCrumbBarPane.getChildren().add(sepLine);
		}

		// The title label is rebuilt the same way, and setTopLabel later changes it in place.
		if (topLabelTextPane.getChildren().size() > 0) topLabelTextPane.getChildren().clear();

		String topLabelText = collectionResultsProvider.getTitle();
		if (topLabelText != null)
		{
			Label topLabelTextLabel = new Label();
			topLabelTextLabel.setStyle("-fx-font-size: 11; -fx-font-weight: bold;");
			topLabelTextLabel.setPadding(new Insets(4, 4, 4, 14));
			AnchorPane.setLeftAnchor(topLabelTextLabel, 0.0);
			AnchorPane.setRightAnchor(topLabelTextLabel, 3.0);
			topLabelTextLabel.setText(topLabelText);
			topLabelTextLabel.setTooltip(new Tooltip(topLabelText));

			Pane sepLine = new Pane();
			sepLine.setPrefHeight(1.0);
			sepLine.setStyle("-fx-background-color: #B5B5B5;");
			AnchorPane.setLeftAnchor(sepLine, 5.0);
			AnchorPane.setRightAnchor(sepLine, 5.0);
			AnchorPane.setBottomAnchor(sepLine, 0.0);

			topLabelTextPane.getChildren().add(topLabelTextLabel);
			topLabelTextPane.getChildren().add(sepLine);
		}

		statusLabel.setText("");

		// Left toolbar order: navigation buttons, view toggle, icon size controls, sort box, then
		// any nodes the provider adds. Each group is included only when its capability flag
		// returns true.
		toolBar.getChildren().clear();

		if (collectionResultsProvider.canRefresh())
		{
			toolBar.getChildren().add(backButton);
			toolBar.getChildren().add(forwardButton);
		}

		if (collectionResultsProvider.canSort())
		{
			toolBar.getChildren().add(viewToggle);
		}

		if (collectionResultsProvider.canGroup())
		{
			toolBar.getChildren().add(iconSizeLabel);
			toolBar.getChildren().add(iconSizeSlider);
		}

		if (collectionResultsProvider.canSelectAll())
		{
			toolBar.getChildren().add(arrangeChoiceBox);
		}

		Node[] leftToolbarItems = collectionResultsProvider.getLeftNodes();
		if (leftToolbarItems != null && leftToolbarItems.length > 0)
		{
			toolBar.getChildren().addAll(leftToolbarItems);
		}

		// Right toolbar: the filter toggle if canDrag, then a spacer that is always present, then
		// the action buttons, each gated by its own flag, followed by any nodes the provider adds.
		rightToolBar.getChildren().clear();

		if (collectionResultsProvider.canDrag()) rightToolBar.getChildren().add(filterToggleButton);

		rightToolBar.getChildren().add(toolBarSpacer);
		if (collectionResultsProvider.canDelete()) rightToolBar.getChildren().add(cutButton);
		if (collectionResultsProvider.canRename()) rightToolBar.getChildren().add(copyButton);
		if (collectionResultsProvider.canEdit()) rightToolBar.getChildren().add(pasteButton);
		if (collectionResultsProvider.canCopy())
		{
			rightToolBar.getChildren().add(viewSpacer);
			rightToolBar.getChildren().add(addToCopyButton);
		}
		if (collectionResultsProvider.canPaste())
		{
			rightToolBar.getChildren().add(actionSpacer);
			rightToolBar.getChildren().add(refreshButton);
		}

		Node[] rightToolbarItems = collectionResultsProvider.getRightNodes();
		if (rightToolbarItems != null && rightToolbarItems.length > 0) rightToolBar.getChildren().addAll(rightToolbarItems);

		contentTopPane.getChildren().clear();
		contentBottomPane.getChildren().clear();

		// The provider may supply a top options pane, which is stretched to fill contentTopPane
		// and underlined; contentBottomPane is only emptied here.
		Node topOptionsPane = collectionResultsProvider.createPane(this);
		if (topOptionsPane != null)
		{
			AnchorPane.setBottomAnchor(topOptionsPane, 0.0);
			AnchorPane.setTopAnchor(topOptionsPane, 0.0);
			AnchorPane.setLeftAnchor(topOptionsPane, 0.0);
			AnchorPane.setRightAnchor(topOptionsPane, 0.0);

			Pane sepLine = new Pane();
			sepLine.setPrefHeight(1.0);
			sepLine.setStyle("-fx-background-color: #c3c9d5;");
			AnchorPane.setLeftAnchor(sepLine, 5.0);
			AnchorPane.setRightAnchor(sepLine, 5.0);
			AnchorPane.setBottomAnchor(sepLine, 0.0);

			contentTopPane.getChildren().add(topOptionsPane);
			contentTopPane.getChildren().add(sepLine);
		}

		// The side panel shows the current folder only when its id is above 1; otherwise it is
		// cleared with a null array.
		if (currentFolder != null && currentFolder.getId() > 1)
		{
			fileCollection.sideController.showFileItems(null, currentFolder);
		}
		else
		{
			fileCollection.sideController.showFileItems(null, (FileItem[])null);
		}

		String windowTitle = collectionResultsProvider.getSubtitle();

		// The title and drive item are worked out now but applied later on the FX thread, after
		// the rest of this method has finished.
		final DriveItemPane selectLeftPaneDriveItem = collectionResultsProvider.findDriveItem(fileCollection);

		Platform.runLater(new Runnable()
		{
			@Override
			public void run()
			{
				MainBrowserPane.this.appWindow.setWindowTitle(windowTitle);
				fileCollection.selectDriveItem(selectLeftPaneDriveItem);
			}
		});

		// An open filter pane is closed when the content changes. clearFilters(true) resets the
		// view's filters before setResults loads the new results.
		if (filterOptionsPane.getChildren().size() > 0)
		{
			clearFilters(true);
			filterToggleButton.setSelected(false);
		}

		// The menu state is reset with no selection, then paste is updated. setResults comes last,
		// once the toolbars and menus match the new provider.
		updateMenuState(null);
		updatePasteMenu();

		fileItemsView.setResults(collectionResultsProvider, selectedfileItems);
	}

	/**
	 * Buttons and menu items are enabled only when something is selected and no selected item is
	 * in the type range or unavailable. One item puts its name in the labels; several put the
	 * count, so 2 items gives the copy label, " 2", then a suffix.
	 */
	private void updateMenuState(List<FileItem> selectedFileItems)
	{
		copyMenuItem.setText(DP.getLabel(192));
		cutMenuItem.setText(DP.getLabel(191));
		addToCopyMenuItem.setText(DP.getLabel(196));

		boolean disableAll = false;
		if (selectedFileItems != null && selectedFileItems.size() > 0)
		{
			boolean allItemsValid = true;
			for (FileItem fileItem : selectedFileItems)
			{
				if (FileTypeIcons.isInTypeRange(fileItem) || !fileItem.isAvailable())
				{
					allItemsValid = false;
					break;
				}
			}

			if (allItemsValid)
			{
				if (selectedFileItems.size() == 1)
				{
					copyButton.setDisable(false);
					cutButton.setDisable(false);
					addToCopyButton.setDisable(false);

					// Rename can be enabled only for a single item whose profile id is 0.
					renameMenuItem.setDisable(selectedFileItems.get(0).getProfileId() != 0);
					copyMenuItem.setDisable(false);
					cutMenuItem.setDisable(false);
					addToCopyMenuItem.setDisable(false);

					copyMenuItem.setText(DP.getLabel(192) + " " + "\"" + selectedFileItems.get(0).getName() + "\"");
					cutMenuItem.setText(DP.getLabel(191) + " " + "\"" + selectedFileItems.get(0).getName() + "\"");
					addToCopyMenuItem.setText(String.format(DP.getLabel(211), selectedFileItems.get(0).getName()));
				}
				else
				{
					copyButton.setDisable(false);
					cutButton.setDisable(false);
					addToCopyButton.setDisable(false);

					renameMenuItem.setDisable(true);
					copyMenuItem.setDisable(false);
					cutMenuItem.setDisable(false);
					addToCopyMenuItem.setDisable(false);

					copyMenuItem.setText(DP.getLabel(192) + " " + selectedFileItems.size() +
						DP.getLabel(210));
					cutMenuItem.setText(DP.getLabel(191) + " " + selectedFileItems.size() +
						DP.getLabel(210));
					addToCopyMenuItem.setText(String.format(DP.getLabel(212), selectedFileItems.size()));
				}
			}
			else
			{
				disableAll = true;
			}
		}
		else
		{
			disableAll = true;
		}

		if (disableAll)
		{
			copyButton.setDisable(true);
			cutButton.setDisable(true);
			addToCopyButton.setDisable(true);

			renameMenuItem.setDisable(true);
			copyMenuItem.setDisable(true);
			addToCopyMenuItem.setDisable(true);
			cutMenuItem.setDisable(true);
		}

		// Non-empty clipboard content turns adding to the copy back on even with no selection.
		Clipboard2.ClipboardContent2 clipboardContent = Clipboard2.getInstance().getContent();
		if (clipboardContent != null && clipboardContent.getItems().size() > 0)
		{
			addToCopyButton.setDisable(false);
			addToCopyMenuItem.setDisable(false);
		}

		// Here the provider's flags can only disable menu items, after the checks above; the
		// toolbar buttons keep their state. collectionProvider must be non-null at this point.
		if (!collectionProvider.canDelete()) cutMenuItem.setDisable(true);
		if (!collectionProvider.canRename()) copyMenuItem.setDisable(true);
		if (!collectionProvider.canCopy()) addToCopyMenuItem.setDisable(true);
	}

	/**
	 * Paste is enabled only when the current folder is a container with profile id 0, a non-blank
	 * location that File.canWrite accepts, and there is non-empty clipboard content.
	 */
	private void updatePasteMenu()
	{
		boolean writeable = false;

		if ((currentFolder != null) && FileTypeIcons.isContainerType(currentFolder) && currentFolder.getProfileId() == 0)
		{
			String location = currentFolder.getLocation();

			if (!AppWindow.isBlank(location))
			{
				File file = new File(location);
				boolean canWrite = file.canWrite();
				if (canWrite) writeable = true;
			}
		}

		boolean disable = false;

		if (writeable)
		{
			Clipboard2.ClipboardContent2 clipboardContent = Clipboard2.getInstance().getContent();
			if (clipboardContent != null && clipboardContent.getItems().size() > 0) disable = false;
			else disable = true;
		}
		else
		{
			disable = true;
		}

		pasteButton.setDisable(disable);
		pasteMenuItem.setDisable(disable);

		if (disable)
		{
			pasteMenuItem.setText(DP.getLabel(194));
		}
		else
		{
			// The enabled label includes the folder's string form in quotes.
			pasteMenuItem.setText(DP.getLabel(194) + " to \"" + currentFolder +
				"\"");
		}

		// A provider that cannot edit disables the menu item only; pasteButton keeps the state set
		// above.
		if (collectionProvider != null && !collectionProvider.canEdit()) pasteMenuItem.setDisable(true);
	}

	private void onFileItemUpdated(FileItem oldFileItem, FileItem updatedFileItem)
	{
	}

	public FileItem[] getSelectedItems() {
		return fileItemsView.getSelectedItems();
	}

	public void onItemChanged(FileItem fileItem, FileItem updatedFileItem, boolean[] changed, Map<String, Object> paramsMap)
	{
	}

	public void onChildAdded(FileItem parentFileItem, FileItem fileItem)
	{
	}

	public void onChildrenAdded(FileItem parentFileItem, FileItem[] childFileItems)
	{
	}

	public void onChildrenListAdded(FileItem parentFileItem, List<FileItem> childrenList)
	{
	}

	public void onItemRefreshed(FileItem fileItem)
	{
		// Reacts only when this pane is active and the refreshed item is the current folder itself
		// (same instance). It reloads a copy of the provider and keeps the current selection.
		if ((fileCollection.getActiveController() == this) && (currentFolder == fileItem))
		{
			fileItemsView.setResults(collectionProvider.copy(), getSelectedItems());
		}
	}

	public void refreshIfCurrent()
	{
		// Both branches reload a copy of the provider with the current selection; nothing happens
		// unless this pane is the active controller.
		if (fileCollection.getActiveController() == this)
		{
			if (currentFolder != null)
			{
				fileItemsView.setResults(collectionProvider.copy(), getSelectedItems());
			}
			else if (collectionProvider != null)
			{
				fileItemsView.setResults(collectionProvider.copy(), getSelectedItems());
			}
		}
	}

	public void showProgress()
	{
		progressIndicatorContentPane.setVisible(true);
	}

	public void hideProgress()
	{
		if (progressIndicatorContentPane.isVisible()) progressIndicatorContentPane.setVisible(false);
	}

	public void setTopLabel(String topLabelText)
	{
		// Updates the first Label in the title pane. If the provider had no title, there is no
		// label and nothing changes.
		ObservableList<Node> children = topLabelTextPane.getChildren();
		for (Node node : children)
		{
			if (node instanceof Label)
			{
				Label topLabelTextLabel = (Label)node;
				topLabelTextLabel.setText(topLabelText);
				topLabelTextLabel.setTooltip(new Tooltip(topLabelText));
				break;
			}
		}
	}

	public void addEditMenuItems(Menu editMenu)
	{
		// The five file-operation items are added only when feature 1 is enabled; select all is
		// always added, last.
		FeatureSet appFeatures = DP.getInstance().getWindowController();

		if (appFeatures.isFeatureEnabled(1))
		{
			editMenu.getItems().add(renameMenuItem);
			editMenu.getItems().add(cutMenuItem);
			editMenu.getItems().add(copyMenuItem);
			editMenu.getItems().add(addToCopyMenuItem);
			editMenu.getItems().add(pasteMenuItem);
		}

		editMenu.getItems().add(selectAllMenuItem);
	}

	public void installShortcuts(Stage stage)
	{
		Scene scene = stage.getScene();
		if (scene != null)
		{
			final MenuItem[] shortcutMenuItems = {
				renameMenuItem, cutMenuItem, copyMenuItem, addToCopyMenuItem,
				pasteMenuItem, selectAllMenuItem
			};

			// An event filter runs before the focused node's own handlers. It fires the first
			// enabled menu item whose accelerator matches, and it does not consume the key event.
			scene.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>()
			{
				public void handle(KeyEvent ke)
				{
					// a shortcut typed in a text box (the filter, a rename) is the box's own
					if (ke.isShortcutDown() && !(ke.getTarget() instanceof TextInputControl))
					{
						for (MenuItem menuItem : shortcutMenuItems)
						{
							KeyCombination keyComb = menuItem.getAccelerator();
							if (!menuItem.isDisable() && keyComb != null && keyComb.match(ke))
							{
								menuItem.fire();

								if ( 1 != 0)
								{
									System.out.println(keyComb);
								}

								return;
							}
						}
					}
				}
			});
		}
	}

	@Override public void dispose()
	{
		// The provider and view are disposed first, then the shared clipboard listener, the scene
		// accelerator and the preference listener are detached. The panes and controls are
		// emptied, and super.dispose runs last.
		releaseProvider();

		if (fileItemsView != null) fileItemsView.dispose();

		if (clipboardListener != null)
		{
			Clipboard2.getInstance().removeListener(clipboardListener);
			clipboardListener = null;
		}

		if (acceleratorScene != null)
		{
			acceleratorScene.getAccelerators().remove(selectAllKeyCombination, selectAllAction);
			acceleratorScene = null;
			selectAllAction = null;
		}

		if (preferenceListener != null)
		{
			appWindow.getHiddenFilesShownProperty().removeListener(preferenceListener);
			appWindow.getExtraInfoShownProperty().removeListener(preferenceListener);
			preferenceListener = null;
		}

		parentBreadCrumbBarPane.getChildren().clear();
		topLabelTextPane.getChildren().clear();
		progressIndicatorContentPane.getChildren().clear();
		toolBar.getChildren().clear();
		rightToolBar.getChildren().clear();
		filterOptionsPane.getChildren().clear();
		contentStackPane.getChildren().clear();
		contentPane.getChildren().clear();
		contentTopPane.getChildren().clear();
		contentBottomPane.getChildren().clear();

		viewToggle.getButtons().clear();

		arrangeHandler = null;
		arrangeChoiceBox.setOnAction(null);
		arrangeChoiceBox.getItems().clear();

		super.dispose();
	}

	@Override protected void finalize() throws Throwable
	{
		super.finalize();
	}
}
