/*
 * Shows one date-range row of a dashboard timeline: a fixed-height strip with a title, an item
 * count and an empty-state text on the left, and a horizontally scrolling row of QueueItem cards,
 * one per queued SearchResultObj. The constructor builds the whole layout once with absolute
 * AnchorPane offsets and computes rangeStartMillis from rangeType, which isAfterRangeStart then
 * compares timestamps against. Cards enter through addItem or addItems, either directly or posted
 * with Platform.runLater, and leave through removeItem, removeItems or refreshItem. Every change
 * to itemsBox's children fires onItemsChanged, which recounts, toggles the empty state and flags
 * the daily tracker. Each card hands its actions (move, skip, trash, ignore, open, preview) to the
 * shared DashboardController and removes itself through the enclosing section.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;
import app.accountsetup.AppProfile;
import com.pelrivo.dp.res.images.ImageLoad;
import app.files.DashboardController.SearchResultObj;
import app.toolkit.AppLogger;
import app.toolkit.ScrollHelper;
import app.toolkit.WindowHandles;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

public class IncomingFilesSection extends AnchorPane
{
	/**
	 * Range codes passed as the constructor's type; they choose both the start midnight in
	 * initRangeStart and the title in getTitleText. NO_RANGE, or any other value, matches no case,
	 * so rangeStartMillis stays 0 and the title is empty.
	 */
	public static final int NO_RANGE = -1;
	public static final int TODAY = 0;
	public static final int YESTERDAY = 1;
	public static final int LAST_THREE_DAYS = 2;
	public static final int LAST_WEEK = 3;
	
	/**
	 * Receives every user action from this section and from its cards, and supplies thumbnail
	 * loading and file lookups.
	 */
	DashboardController controller;
	int rangeType;
	
	Pane connectorLine;
	Pane topLine;
	Pane bottomLine;
	ImageView timelineCircle;
	Label titleLabel;
	Label countLabel;
	Label resultCountLabel;
	ScrollPane scrollPane;
	HBox itemsBox;
	HBox headerBar;
	Label emptyLabel;
	Button scrollLeftButton;
	Button scrollRightButton;
	
	/**
	 * Epoch milliseconds of local midnight on the first day of the range. It stays 0 when
	 * rangeType matches no case, so isAfterRangeStart then accepts every non-negative time.
	 */
	long rangeStartMillis;
	
	/**
	 * rangeType is stored before anything else because both initRangeStart and getTitleText read
	 * it. haveTopLine and havebottomLine decide whether the vertical segments above and below the
	 * circle are drawn, so sections stacked one under another can join into a single continuous
	 * timeline.
	 */
	public IncomingFilesSection(DashboardController dashboardController, int type, boolean haveTopLine, boolean havebottomLine)
	{
		this.controller = dashboardController;
		this.rangeType = type;
		initRangeStart();
		
		// The height is pinned on all three bounds because every anchor below is an absolute pixel
		// offset into these 100 pixels, for example the connector at y 50, which is the middle.
		setPrefHeight(100);
		setMaxHeight(100);
		setMinHeight(100);
		
		// Starts at x 65, the same x as the vertical segments, and runs 40 pixels right at
		// mid-height, toward the scroll pane that begins at x 85.
		connectorLine = new Pane();
		connectorLine.setPrefSize(40, 1);
		connectorLine.getStyleClass().add(DP.getString(275));
		setLeftAnchor(connectorLine, 65d);
		setTopAnchor(connectorLine, 50d);
		getChildren().add(connectorLine);
		
		if(haveTopLine)
		{
			// The top segment covers y 0 to 50 and the bottom one covers y 50 to 100, so both meet
			// the connector at the middle of the row.
			topLine = new Pane();
			topLine.setPrefSize(3, 50);
			topLine.getStyleClass().add(DP.getString(276));
			setLeftAnchor(topLine, 65d);
			setTopAnchor(topLine, 0d);
			getChildren().add(topLine);
		}
		
		if(havebottomLine)
		{
			bottomLine = new Pane();
			bottomLine.setPrefSize(3, 50);
			bottomLine.getStyleClass().add(DP.getString(276));
			setLeftAnchor(bottomLine, 65d);
			setBottomAnchor(bottomLine, 0d);
			getChildren().add(bottomLine);
		}
		
		Image timelineCircleImage = ImageLoad.load(ImageLoad.class.getResourceAsStream(DP.getString(280)));
		timelineCircle = new ImageView(timelineCircleImage);
		setLeftAnchor(timelineCircle, 60d);
		setTopAnchor(timelineCircle, 45d);
		getChildren().add(timelineCircle);
		
		titleLabel = new Label(getTitleText());
		titleLabel.getStyleClass().addAll(DP.getString(277));
		titleLabel.setPrefSize(58, 13);
		titleLabel.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		setLeftAnchor(titleLabel, 0d);
		setTopAnchor(titleLabel, 44d);
		getChildren().add(titleLabel);
		
		// scrollpane
		scrollPane = new ScrollPane();
		// Scroll bars are never shown, and the view moves only through the two scroll buttons. The
		// pane spans from x 85 to the right edge with 10 pixels off the top and the bottom, which
		// leaves 80 pixels for the cards.
		scrollPane.getStyleClass().addAll(DP.getString(278), DP.getString(279));
		scrollPane.setPrefHeight(80);
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setFitToHeight(true);
		setLeftAnchor(scrollPane, 85d);
		setRightAnchor(scrollPane, 0d);
		setTopAnchor(scrollPane, 10d);
		setBottomAnchor(scrollPane, 10d);
		getChildren().add(scrollPane);
		
		// items
		itemsBox = new HBox();
		// itemsBox is the only store of this section's cards. Every getter below reads its
		// children, and its list listener keeps the labels in step with it. Only QueueItem nodes
		// may be added, because the getters cast each child without checking.
		itemsBox.setStyle("-fx-background-color : white;");
		itemsBox.setSpacing(30);
		itemsBox.setPadding(new Insets(0, 20, 0, 15));
		itemsBox.setPrefHeight(70);
		itemsBox.setMaxHeight(Region.USE_PREF_SIZE);
		itemsBox.setMaxHeight(Region.USE_PREF_SIZE);
		scrollPane.setContent(itemsBox);
		
		// header bar
		headerBar = new HBox(3);
		// Anchored 5 pixels above the top edge at the right. It holds the clear-all control and is
		// hidden whenever countItems is 0.
		headerBar.setAlignment(Pos.CENTER);
		headerBar.setPadding(new Insets(0, 10, 0, 10));
		headerBar.setStyle("-fx-background-color: #ededed; -fx-background-radius: 3;");
		headerBar.setPrefHeight(18);
		headerBar.setMaxHeight(Region.USE_PREF_SIZE);
		headerBar.setMinHeight(Region.USE_PREF_SIZE);
		setRightAnchor(headerBar, 0d);
		setTopAnchor(headerBar, -5d);
		
		Label clearLabel = new Label(DP.getLabel(98));
		clearLabel.setStyle("-fx-font-size: 11; -fx-text-fill: grey;");
		
		Button skipAllButton = new Button();
		skipAllButton.getStyleClass().addAll(DP.getString(290), DP.getString(282));
		skipAllButton.setPrefSize(20, 20);
		
		headerBar.getChildren().addAll(clearLabel, skipAllButton);
		getChildren().add(headerBar);
		
		skipAllButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// Passes every card's primary result, each carrying its relations, to
				// markOrganized with false, then clears the whole strip in one call. The single
				// clear fires the children listener once, which switches the row to its empty
				// state.
				SearchResultObj[] searchResultObjs = getSearchResults();
				controller.markOrganized(searchResultObjs, false);
				itemsBox.getChildren().clear();
				controller.updateSelectionLabel();
			}
		});
		
		// empty label
		emptyLabel = new Label(DP.getLabel(99));
		// Placed where the first card would start. updateVisibility always shows it in the
		// opposite state to the header bar and the count label.
		emptyLabel.setStyle("-fx-text-fill: grey;");
		setLeftAnchor(emptyLabel, 120d);
		setTopAnchor(emptyLabel, 42d);
		getChildren().add(emptyLabel);
		
		// scroll buttons
		scrollLeftButton = new Button();
		// Both scroll buttons move the viewport by 60 through ScrollHelper. The right button is
		// anchored at -4, so it slightly overhangs the right edge.
		setLeftAnchor(scrollLeftButton, 84d);
		setTopAnchor(scrollLeftButton, 35d);
		scrollLeftButton.getStyleClass().addAll(DP.getString(290), DP.getString(285));
		getChildren().add(scrollLeftButton);
		scrollLeftButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				ScrollHelper.scrollLeft(scrollPane, 60);
			}
		});
		
		scrollRightButton = new Button();
		setRightAnchor(scrollRightButton, -4d);
		setTopAnchor(scrollRightButton, 35d);
		scrollRightButton.getStyleClass().addAll(DP.getString(290), DP.getString(286));
		getChildren().add(scrollRightButton);
		
		scrollRightButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				ScrollHelper.scrollRight(scrollPane, 60);
			}
		});
		
		// count label
		countLabel = new Label("");
		// Sits under the title at y 58 and shows the total from countItems. The result count label
		// below it, at y 71, is set only through setResultCount.
		countLabel.getStyleClass().add(DP.getString(277) + 2);
		countLabel.setPrefSize(58, 13);
		countLabel.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		setLeftAnchor(countLabel, 0d);
		setTopAnchor(countLabel, 58d);
		getChildren().add(countLabel);
		
		// result count label
		resultCountLabel = new Label("");
		// Built empty and stays empty until setResultCount is called with a positive count.
		resultCountLabel.getStyleClass().addAll(DP.getString(291) + 9, DP.getString(277) + 3);
		resultCountLabel.setPrefSize(58, 13);
		resultCountLabel.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		setLeftAnchor(resultCountLabel, 0d);
		setTopAnchor(resultCountLabel, 71d);
		getChildren().add(resultCountLabel);
		
		// add change listener for items
		itemsBox.getChildren().addListener(new ListChangeListener<Node>()
		{
			@Override
			public void onChanged(ListChangeListener.Change<? extends Node> c)
			{
				// The listener is registered only after every label it touches exists. It fires on
				// each add, remove or clear of itemsBox, including those posted later with
				// Platform.runLater, so it runs on whichever thread changes the list.
				onItemsChanged();
			}
		});
		
		// Needed for the initial empty state, because the listener fires only on changes and no
		// card exists yet.
		updateVisibility();
	}

	/**
	 * Only a positive count shows text: 5 gives "5" followed by the label suffix, while 0 or a
	 * negative count blanks the label.
	 */
	public void setResultCount(int filterResultCount)
	{
		if(filterResultCount > 0)
		{
			resultCountLabel.setText(filterResultCount + DP.getLabel(87));
		}
		else
			resultCountLabel.setText("");
	}
	
	/**
	 * Copies the children under a lock on the list object itself. Callers therefore loop over an
	 * array that later adds or removes cannot change, while the count and paths they compute may
	 * go stale.
	 */
	public Node[] getItemNodes()
	{
		ObservableList<Node> children = itemsBox.getChildren();
		
		Node[] array;
		synchronized(children)
		{
			array = children.toArray(new Node[0]);
		}
		
		return array;
	}
	
	/**
	 * Keeps display order and includes only cards whose checkbox is ticked. An empty strip gives
	 * an empty list, never null.
	 */
	public List<QueueItem> getSelectedItems()
	{
		Node[] incomingFilesItemsNodes = getItemNodes();
		List<QueueItem> selectedQueuesItems = new ArrayList<QueueItem>();
		for (Node incomingFilesItemsNode : incomingFilesItemsNodes)
		{
			QueueItem fileItemUINode = (QueueItem) incomingFilesItemsNode;

			if (fileItemUINode.isSelected())
				selectedQueuesItems.add((QueueItem) fileItemUINode);
		}

		return selectedQueuesItems;
	}
	
	/**
	 * The returned array is parallel to the card order at snapshot time: entry i is card i's
	 * primary result. Relations are not flattened into separate entries, unlike getFilePaths and
	 * countItems.
	 */
	public SearchResultObj[] getSearchResults()
	{
		Node[] incomingFilesItemsNodes = getItemNodes();

		SearchResultObj[] searchResultObjs = new SearchResultObj[incomingFilesItemsNodes.length];
		for (int i = 0; i < incomingFilesItemsNodes.length; i++)
		{
			QueueItem fileItemUINode = (QueueItem) incomingFilesItemsNodes[i];
			searchResultObjs[i] = fileItemUINode.searchResult;
		}

		return searchResultObjs;
	}
	
	/**
	 * Each card adds its primary path and then its relation paths. For example, card A with
	 * relations B and C, followed by card D, gives A, B, C, D.
	 */
	public List<String> getFilePaths()
	{
		ArrayList<String> arrayList = new ArrayList<String>();
		Node[] incomingFilesItemsNodes = getItemNodes();

		for (Node node : incomingFilesItemsNodes)
		{
			QueueItem fileItemUINode = (QueueItem) node;

			arrayList.add(fileItemUINode.searchResult.path);

			if (fileItemUINode.searchResult.hasRelations())
			{
				List<SearchResultObj> relations = fileItemUINode.searchResult.getRelations();

				for (SearchResultObj searchResultObj : relations)
				{
					arrayList.add(searchResultObj.path);
				}
			}
		}
		
		return arrayList;
	}
	
	/**
	 * Every case steps the current local time back by 0, 1, 3 or 7 days and then zeroes the
	 * time-of-day fields, so the range begins at that day's midnight. If it is the 10th at 15:30,
	 * TODAY gives the 10th at 00:00, YESTERDAY the 9th, LAST_THREE_DAYS the 7th and LAST_WEEK the
	 * 3rd. Calendar.add carries across month and year boundaries, so YESTERDAY on the 1st lands on
	 * the previous month's last day. The value is computed once, at construction.
	 */
	private void initRangeStart()
	{
		switch(rangeType)
		{
			case TODAY:
			{
				Calendar fromDate = Calendar.getInstance();
				fromDate.set(Calendar.HOUR_OF_DAY, 0);
				fromDate.set(Calendar.MINUTE, 0);
				fromDate.set(Calendar.SECOND, 0);
				fromDate.set(Calendar.MILLISECOND, 0);
				rangeStartMillis = fromDate.getTimeInMillis();
				break;
			}
			case YESTERDAY:
			{
				Calendar fromDate = Calendar.getInstance();
				fromDate.add(Calendar.DAY_OF_MONTH, -1);
				fromDate.set(Calendar.HOUR_OF_DAY, 0);
				fromDate.set(Calendar.MINUTE, 0);
				fromDate.set(Calendar.SECOND, 0);
				fromDate.set(Calendar.MILLISECOND, 0);
				rangeStartMillis = fromDate.getTimeInMillis();
				break;
			}
			case LAST_THREE_DAYS:
			{
				Calendar fromDate = Calendar.getInstance();
				fromDate.add(Calendar.DAY_OF_MONTH, -3);
				fromDate.set(Calendar.HOUR_OF_DAY, 0);
				fromDate.set(Calendar.MINUTE, 0);
				fromDate.set(Calendar.SECOND, 0);
				fromDate.set(Calendar.MILLISECOND, 0);
				rangeStartMillis = fromDate.getTimeInMillis();
				break;
			}
			case LAST_WEEK:
			{
				Calendar fromDate = Calendar.getInstance();
				fromDate.add(Calendar.DAY_OF_MONTH, -7);
				fromDate.set(Calendar.HOUR_OF_DAY, 0);
				fromDate.set(Calendar.MINUTE, 0);
				fromDate.set(Calendar.SECOND, 0);
				fromDate.set(Calendar.MILLISECOND, 0);
				rangeStartMillis = fromDate.getTimeInMillis();
				break;
			}
		}

	}
	
	/**
	 * Inclusive lower bound only: a time exactly at the range's midnight counts as inside, and no
	 * upper end is checked here.
	 */
	public boolean isAfterRangeStart(long time)
	{
		if(rangeStartMillis <= time)
			return true;
		return false;
	}
	
	/**
	 * Uses countItems, which includes relations, so a single card with two relations shows 3 in
	 * the count label.
	 */
	protected void updateVisibility()
	{
		int queueSize = countItems();
		if(queueSize == 0)
		{
			headerBar.setVisible(false);
			emptyLabel.setVisible(true);
			countLabel.setVisible(false);
		}
		else
		{
			headerBar.setVisible(true);
			emptyLabel.setVisible(false);
			countLabel.setVisible(true);
			countLabel.setText(queueSize + DP.getLabel(86));
		}
	}
	
	/**
	 * Runs on every change to the children list. Besides refreshing the labels, it flags the daily
	 * state through OrganizedItemsTracker's markDailyDirty.
	 */
	protected void onItemsChanged()
	{
		updateVisibility();
		OrganizedItemsTracker.getInstance().markDailyDirty();
	}
	
	/**
	 * Each card counts 1 plus the size of its relation list. Cards with 0, 2 and 1 relations give
	 * 1 + 3 + 2 = 6.
	 */
	public int countItems()
	{	
		int count = 0;
		Node[] incomingFilesItemsNodes = getItemNodes();
		for(int i=0; i<incomingFilesItemsNodes.length; i++)
		{
			QueueItem fileItemUINode = (QueueItem) incomingFilesItemsNodes[i];

			count ++;
			if(fileItemUINode.searchResult.hasRelations())
				count += fileItemUINode.searchResult.getRelations().size();
		}
		
		return count;
	}
	
	/**
	 * The four range codes map to their labels, and any other value, including NO_RANGE, falls
	 * through to an empty title.
	 */
	private String getTitleText()
	{
		switch(rangeType)
		{
			case TODAY:
				return DP.getLabel(100);
			case YESTERDAY:
				return DP.getLabel(101);
			case LAST_THREE_DAYS:
				return DP.getLabel(102);
			case LAST_WEEK:
				return DP.getLabel(103);
		}
		
		return "";
	}
	
	/********************************************************
	 *
	 * Add/Remove/Modify items
	 *
	 ********************************************************/
	public void addItem(int index, SearchResultObj searchResultObj, boolean sameThread)
	{
		// The card is always built on the calling thread, and only the insertion is deferred when
		// sameThread is false. Pass true only from the JavaFX application thread, since the
		// insertion fires the listener that updates labels. index must lie between 0 and the list
		// size at the moment the insertion runs, or add throws IndexOutOfBoundsException.
		QueueItem node = new QueueItem(searchResultObj);
		
		if(sameThread)
		{
			itemsBox.getChildren().add(index, node);
		}
		else
		{
			Platform.runLater(new Runnable()
			{
				public void run()
				{
					itemsBox.getChildren().add(index, node);
				}
			});
		}
	}
	
	/**
	 * All cards are built first and then appended with one addAll, so the children listener and
	 * its recount run once for the whole batch rather than once per card.
	 */
	public void addItems(SearchResultObj[] searchResultObjs, boolean sameThread)
	{
		ArrayList<Node> nodes = new ArrayList<>();
		
		for(SearchResultObj searchResultObj: searchResultObjs)
		{
			QueueItem node = new QueueItem(searchResultObj);
			nodes.add(node);
		}
		
		if(sameThread)
		{
			itemsBox.getChildren().addAll(nodes);
		}
		else
		{
			Platform.runLater(new Runnable()
			{
				public void run()
				{
					itemsBox.getChildren().addAll(nodes);
				}
			});
		}
	}
	
	/**
	 * Must run on the JavaFX thread, since it changes the list directly. The controller's
	 * selection label is refreshed only when the removed card was ticked, because only then has
	 * the selection changed.
	 */
	public void removeItem(QueueItem node)
	{
		itemsBox.getChildren().remove(node);
		
		if(node.isSelected())
			controller.updateSelectionLabel();
	}
	
	/**
	 * Removes all the cards in one call and then ORs their checkbox states, so the selection label
	 * is refreshed at most once, and only if any removed card was ticked. The checkbox state is
	 * still readable after removal.
	 */
	public void removeItems(List<QueueItem> items)
	{
		itemsBox.getChildren().removeAll(items);

		boolean isSelected = false;
		for(QueueItem item: items)
		{
			isSelected = isSelected || item.isSelected();
		}
		
		if(isSelected)
			controller.updateSelectionLabel();
	}
	
	/**
	 * Posted to the JavaFX thread. Any existing overlay is removed first, so repeated calls
	 * replace it instead of stacking new ones. The new overlay is layered in previewWrapper over
	 * previewBox, which is dimmed to half opacity.
	 */
	public void showErrorOverlay(QueueItem fileItemUINode, SearchResultObj searchResultObj)
	{
		Platform.runLater(new Runnable()
		{
			public void run()
			{
				if(fileItemUINode.errorOverlay != null)
					fileItemUINode.previewWrapper.getChildren().remove(fileItemUINode.errorOverlay);
				fileItemUINode.errorOverlay = createErrorOverlay(fileItemUINode, searchResultObj);
				fileItemUINode.previewWrapper.getChildren().add(fileItemUINode.errorOverlay);
				fileItemUINode.previewBox.setOpacity(0.5);
			}
		});
	}
	
	/**
	 * Undoes showErrorOverlay on the JavaFX thread. When no overlay is present, it only resets the
	 * field and restores full opacity.
	 */
	public void hideErrorOverlay(QueueItem fileItemUINode, SearchResultObj searchResultObj)
	{
		Platform.runLater(new Runnable()
		{
			public void run()
			{
				if(fileItemUINode.errorOverlay != null)
					fileItemUINode.previewWrapper.getChildren().remove(fileItemUINode.errorOverlay);
				fileItemUINode.errorOverlay = null;
				fileItemUINode.previewBox.setOpacity(1);
			}
		});
	}
	
	/**
	 * The replacement card is built at once from the same result, with a fresh unticked checkbox.
	 * The swap happens later on the JavaFX thread and looks up the old card's index at that
	 * moment, so the new card takes the same slot. If the old card has meanwhile been removed,
	 * nothing happens. The remove and the add each fire the children listener.
	 */
	public void refreshItem(QueueItem fileItemUINode)
	{
		QueueItem newNode = new QueueItem(fileItemUINode.getSearchResult());
		
		// refresh
		Platform.runLater(new Runnable()
		{
			public void run()
			{
				int index = itemsBox.getChildren().indexOf(fileItemUINode);
				if(index != -1)
				{
					itemsBox.getChildren().remove(index);
					itemsBox.getChildren().add(index, newNode);
				}
			}
		});
	}
	
	/**
	 * A fixed 32 by 32 button wrapped in a StackPane so it centers over the preview. Clicking it
	 * asks the controller to promoteRelatedItem for this section and card.
	 */
	StackPane createErrorOverlay(QueueItem fileItemUINode, SearchResultObj searchResultObj)
	{
		Button notExistErrorButton = new Button();
		notExistErrorButton.getStyleClass().addAll(DP.getString(287), DP.getString(290));
		notExistErrorButton.setPrefSize(32, 32);
		notExistErrorButton.setMaxSize(32, 32);
		notExistErrorButton.setMinSize(32, 32);
		
		notExistErrorButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				controller.promoteRelatedItem(IncomingFilesSection.this, fileItemUINode);
			}
		});
		
		StackPane errorStackPane = new StackPane(notExistErrorButton);
		return errorStackPane;
	}
	
	/**
	 * Gives -1 when the card is not in this section.
	 */
	public int indexOfItem(QueueItem currentUINode)
	{
		return itemsBox.getChildren().indexOf(currentUINode);
	}
	
	/**
	 * One card: a top bar of four action buttons, a preview stack with one or two thumbnails and
	 * the selection checkbox, and a name label. It is an inner class because its handlers read the
	 * enclosing section's controller and call its removeItem.
	 */
	class QueueItem extends VBox
	{
		/**
		 * Set once in the constructor and never replaced. refreshItem builds a new card rather
		 * than changing this one.
		 */
		private SearchResultObj searchResult;
		
		/**
		 * previewWrapper holds previewBox and, while an error is shown, errorOverlay on top of it.
		 * errorOverlay is null whenever no overlay is shown.
		 */
		StackPane previewWrapper;
		StackPane previewBox;
		StackPane errorOverlay;
		CheckBox selectCheckBox;
		Label nameLabel;
		
		public SearchResultObj getSearchResult()
		{
			return searchResult;
		}
		
		public boolean isSelected()
		{
			return selectCheckBox.isSelected();
		}
		
		public String getName()
		{
			return nameLabel.getText();
		}
		
		/**
		 * The primary name comes first, then each relation's name, joined by " ;, ". For example,
		 * "a" with relations "b" and "c" gives "a ;, b ;, c".
		 */
		public String getDisplayNames()
		{
			if(searchResult.hasRelations())
			{
				String names = searchResult.getDisplayName();
				
				List<SearchResultObj> relations = searchResult.getRelations();
				for(SearchResultObj searchResultObj: relations)
				{
					names = names + " ;, " + searchResultObj.getDisplayName();
				}
				
				return names;
			}
			
			return searchResult.getDisplayName();
		}
		
		/**
		 * The card's parts are created in order: the action bar, the preview stack, then the name.
		 * The checkbox exists before anything else, because isSelected and the preview layout both
		 * depend on it.
		 */
		public QueueItem(SearchResultObj searchResultObj)
		{
			this.searchResult = searchResultObj;
			
			selectCheckBox = new CheckBox("");
			selectCheckBox.getStyleClass().add("my-check-box");
			
			setSpacing(2);
			setAlignment(Pos.CENTER);
			setMinWidth(30);
			HBox.setHgrow(this, Priority.NEVER);
			
			HBox topBar = new HBox(4);
			topBar.setAlignment(Pos.CENTER);
			topBar.setPrefHeight(14);
			topBar.setMaxHeight(Region.USE_PREF_SIZE);
			topBar.setMinHeight(Region.USE_PREF_SIZE);
			
			// Sends only this card to previewItems, the same action as the first context menu
			// entry.
			Button addTagButton = new Button();
			addTagButton.getStyleClass().addAll(DP.getString(288), DP.getString(290));
			addTagButton.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			addTagButton.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			addTagButton.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(ActionEvent event)
				{
					controller.previewItems(new QueueItem[] {QueueItem.this});
				}
			});
			
			Button moveToButton = new Button();
			moveToButton.getStyleClass().addAll(DP.getString(289), DP.getString(290));
			moveToButton.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			moveToButton.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			moveToButton.setOnAction(new EventHandler<ActionEvent>()
			{
				public void handle(ActionEvent event)
				{
					// Choosing nothing returns null and leaves the card as it is. Otherwise,
					// FileItems are gathered for the primary result and its relations.
					DirectoryChooser directoryChooser = new DirectoryChooser();
					directoryChooser.setTitle(DP.getLabel(104));
					
					File dirInToMove = directoryChooser.showDialog(moveToButton.getScene().getWindow());
					if(dirInToMove != null)
					{
						// prepare file items
						ArrayList<FileItem> fileItems = new ArrayList<>();
						
						// Only results whose file still exists and whose FileItem loads are
						// collected. If every file is gone, fileItems stays empty and nothing is
						// copied.
						if (searchResultObj.getFile().exists())
						{
							FileItem fileItem = controller.loadFileItem(searchResultObj, 0);
							if (fileItem != null)
								fileItems.add(fileItem);
						}
						
						if (searchResultObj.hasRelations())
						{
							List<SearchResultObj> relations = searchResultObj.getRelations();
							for (SearchResultObj searchResultObj2 : relations)
							{
								if (searchResultObj2.getFile().exists())
								{
									FileItem fileItem2 = controller.loadFileItem(searchResultObj2, 0);
									if (fileItem2 != null)
										fileItems.add(fileItem2);
								}
							}
						}
						
						if (fileItems.size() > 0)
						{
							// validate target path
							FileItem dirInToMoveFileItem = DatabaseManager2.getInstance().getRootProfile().getFileItemByPath(dirInToMove.getAbsolutePath(), 0);
							// The chosen directory must resolve to a FileItem in the root profile,
							// or the copy never starts.
							if (dirInToMoveFileItem != null)
							{
								// setBusy hands this card's result to skipItemsAsync before the
								// copy. The card leaves the panel only when copyFileItems reports
								// success.
								setBusy(true);
								boolean success = CopyManager.getInstance().copyFileItems(fileItems.toArray(new FileItem[0]), dirInToMoveFileItem, 1);
								if (success)
								{
									removeFromPanel();
								}
							}
						}
					}
				}
			});
			
			// Marks the result through dismissItem first and then removes the card, and that
			// removal fires the section's children listener.
			Button skipButton = new Button();
			skipButton.getStyleClass().addAll(DP.getString(293), DP.getString(290));
			skipButton.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			skipButton.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			skipButton.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(ActionEvent event)
				{
					dismissItem();
					removeFromPanel();
				}
			});
			
			Button moreOptionsButton = new Button();
			moreOptionsButton.getStyleClass().addAll(DP.getString(294), DP.getString(290));
			moreOptionsButton.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			moreOptionsButton.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			moreOptionsButton.setOnAction(new EventHandler<ActionEvent>()
			{
				@Override
				public void handle(ActionEvent event)
				{
					// A new menu is built on every click, so its entries follow the result's
					// current relations and file. The file-system entries are added only when
					// profileId is 0; other profiles get only the tag and open entries.
					ContextMenu contextMenu = new ContextMenu();
					contextMenu.setStyle("-fx-font-size: 11;");
					
					final int profileId = searchResultObj.profileId;
					
					MenuItem addTag = new MenuItem(DP.getLabel(105));
					MenuItem openMenuItem = new MenuItem(DP.getLabel(106)) ;
					
					addTag.setOnAction(new EventHandler<ActionEvent>()
					{
						public void handle(ActionEvent event)
						{
							controller.previewItems(new QueueItem[] {QueueItem.this});
						}
					});
					
					openMenuItem.setOnAction(new EventHandler<ActionEvent>()
					{
						public void handle(ActionEvent event)
						{
							controller.openItem(searchResultObj);
						}
					});
					
					contextMenu.getItems().addAll(addTag, openMenuItem);
					
					if(profileId == 0)
					{
						MenuItem revealInFinderMenuItem = new MenuItem(Env.isWindows() ? DP.passThrough("Reveal In Explorer") : DP.getLabel(107));
						revealInFinderMenuItem.setOnAction(new EventHandler<ActionEvent>()
						{
							public void handle(ActionEvent event)
							{
								DP.revealFile(searchResultObj.path);
							}
						});
						
						MenuItem moveToTrashMenuItem = new MenuItem(Env.isWindows() ? DP.getLabel(331) : DP.getLabel(22));
						// Does nothing unless both the profile and the primary FileItem load.
						// Relations whose FileItem fails to load are skipped. macOS and Windows
						// take separate paths below, and any other platform does nothing.
						moveToTrashMenuItem.setOnAction(new EventHandler<ActionEvent>()
						{
							public void handle(ActionEvent event)
							{
								AppProfile appProfile = DatabaseManager2.getInstance().getProfile(profileId);
								FileItem fileItem = controller.loadFileItem(searchResultObj, 0);
								
								if(appProfile != null && fileItem != null)
								{
									ArrayList<FileItem> fileItems = new ArrayList<>();
									fileItems.add(fileItem);
									
									if (searchResultObj.hasRelations())
									{
										List<SearchResultObj> relations = searchResultObj.getRelations();
										for (SearchResultObj searchResultObj2 : relations)
										{
											FileItem fileItem2 = controller.loadFileItem(searchResultObj2, 0);
											if (fileItem2 != null)
												fileItems.add(fileItem2);
										}
									}
									
									if (Env.isWindows())
									{
										try
										{
											// The window handle is read here, on the JavaFX
											// thread, because it comes from the stage. The
											// profile's shareFileItems call then runs on a new
											// background thread so the interface stays responsive.
											final long windowHandle = WindowHandles.getWindowHandle(controller.appWindow.getStage());
											new Thread(new Runnable()
											{
												public void run()
												{
													try
													{
														boolean isDone = appProfile.shareFileItems(windowHandle, true, fileItems.toArray(new FileItem[0]));
														if(isDone)
														{
															// Posted back to the JavaFX thread because
															// promoteRelatedItem changes the interface. It runs
															// only when shareFileItems returns true.
															Platform.runLater(new Runnable()
															{
																@Override
																public void run()
																{
																	controller.promoteRelatedItem(IncomingFilesSection.this, QueueItem.this);
																}
															});
														}
													}
													catch(Exception e)
													{
														AppLogger.logException(e);
													}
												}
											}).start();
										}
										catch(Throwable e)
										{
											AppLogger.logException(e);
										}
									}
									else if (Env.isMac())
									{	
										String headerText = null;
										
										// A single file puts its name into the header text, while
										// several files put their count. Three files, for example,
										// format the plural label with 3.
										if(fileItems.size() == 1)
											headerText = String.format(DP.getLabel(20), fileItems.get(0).getName());
										else
											headerText = String.format(DP.getLabel(21), fileItems.size());
										
										// The dialog blocks in showAndWait, and deletion runs on
										// the JavaFX thread only after the trash button is chosen.
										// A false or throwing deleteFileItems leaves the card in
										// place, and the exception is logged.
										Alert alert = AppWindow.createAlert(Alert.AlertType.CONFIRMATION, DP.getLabel(22),  DP.getLabel(23), headerText, controller.appWindow.getStage());
										
										ButtonType buttonTypeTrash = new ButtonType(DP.getLabel(217), ButtonBar.ButtonData.OK_DONE);
										ButtonType buttonTypeCancel = new ButtonType(DP.getLabel(27), ButtonBar.ButtonData.CANCEL_CLOSE);
										
										alert.getButtonTypes().setAll(buttonTypeTrash, buttonTypeCancel);
										 
										Optional<ButtonType> result = alert.showAndWait();
										if (result.get() == buttonTypeTrash)
										{
											try
											{
												boolean isDone = false;
												isDone = appProfile.deleteFileItems(fileItems.toArray(new FileItem[0]));
												
												if(isDone)
												{
													controller.promoteRelatedItem(IncomingFilesSection.this, QueueItem.this);
												}
											}
											catch(Exception e)
											{
												AppLogger.logException(e);
											}
										}
									}
								}
							}
						});
						
						contextMenu.getItems().addAll(revealInFinderMenuItem, moveToTrashMenuItem);
						
						// Runs promoteRelatedItem for this card again, the same call made after a
						// successful trash.
						MenuItem reloadMenuItem = new MenuItem(DP.getLabel(108));
						reloadMenuItem.setOnAction(new EventHandler<ActionEvent>()
						{
							public void handle(ActionEvent event)
							{
								controller.promoteRelatedItem(IncomingFilesSection.this, QueueItem.this);
							}
						});
						
						contextMenu.getItems().add(reloadMenuItem);
						
						// Splitting a card into its parts is offered only when the card has
						// relations.
						if(searchResultObj.hasRelations())
						{
							MenuItem separateAllMenuItem = new MenuItem(DP.getLabel(109));
							separateAllMenuItem.setOnAction(new EventHandler<ActionEvent>()
							{
								public void handle(ActionEvent event)
								{
									controller.removeItemWithRelations(IncomingFilesSection.this, QueueItem.this);
								}
							});
							contextMenu.getItems().add(separateAllMenuItem);
						}

						contextMenu.getItems().add(new SeparatorMenuItem());
					
						// add to the ignore list
						MenuItem addInIgnoreListMenuItem = new MenuItem(DP.getLabel(110) + " \"" + searchResultObj.getDisplayName() + "\"");
						// The first argument to addIgnoreSetting is 1 for the path entries,
						// meaning this file or its parent folder, and 2 for the extension entry.
						contextMenu.getItems().add(addInIgnoreListMenuItem);
						addInIgnoreListMenuItem.setOnAction(new EventHandler<ActionEvent>()
						{
							public void handle(ActionEvent event)
							{
								controller.addIgnoreSetting(1, searchResultObj.path, QueueItem.this);
							}
						});

						// Offered only when isFile2 is true and the extension is neither blank nor
						// "anyfilefolder".
						if(searchResultObj.isFile())
						{
							String extn = searchResultObj.getExtension();
							if (!AppWindow.isBlank(extn) && !extn.equals("anyfilefolder"))
							{
								MenuItem addExtnInIgnoreListMenuItem = new MenuItem(String.format(DP.getLabel(111), extn));
								contextMenu.getItems().add(addExtnInIgnoreListMenuItem);
								addExtnInIgnoreListMenuItem.setOnAction(new EventHandler<ActionEvent>()
								{
									public void handle(ActionEvent event)
									{
										controller.addIgnoreSetting(2, extn, QueueItem.this);
									}
								});
							}
						}
						
						File file = searchResultObj.getFile();
						// A path with no parent, such as a root, gets no parent-folder entry.
						if (file != null && file.getParentFile() != null)
						{
							final File parentFile = file.getParentFile();
							MenuItem addParentInIgnoreListMenuItem = new MenuItem(String.format(DP.getLabel(112), parentFile.getName()));
							contextMenu.getItems().add(addParentInIgnoreListMenuItem);
							addParentInIgnoreListMenuItem.setOnAction(new EventHandler<ActionEvent>()
							{
								public void handle(ActionEvent event)
								{
									controller.addIgnoreSetting(1, parentFile.getAbsolutePath(), QueueItem.this);
								}
							});
						}
					}

					// setContextMenu replaces the menu built on the previous click, so only the
					// newest one stays attached to the button.
					moreOptionsButton.setContextMenu(contextMenu);
					contextMenu.show(moreOptionsButton, Side.RIGHT, -3, 3);
				}
			});
			
			topBar.getChildren().addAll(addTagButton, moveToButton, skipButton, moreOptionsButton);
			getChildren().add(topBar);
			
			// preview box
			previewBox = new StackPane();
			// previewBox holds the thumbnails and the checkbox. When the card has no relations, it
			// is later fixed at 40 by 40 pixels.
			previewBox.getStyleClass().add(DP.getString(295));
			
			StackPane fileItemPreviewStackPane = new StackPane();
			fileItemPreviewStackPane.getStyleClass().add(DP.getString(296));
			fileItemPreviewStackPane.setPrefSize(40, 40);
			fileItemPreviewStackPane.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			fileItemPreviewStackPane.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
			
			final ImageView previewImageView = new ImageView();
			previewImageView.setFitHeight(40);
			previewImageView.setFitWidth(40);
			previewImageView.setPreserveRatio(true);
			
			// The thumbnail is loaded by a ThumbnailLoader task queued on the controller. The card
			// appears at once with an empty 40-pixel image view, which is filled in later.
			controller.enqueueTask(controller.new ThumbnailLoader(searchResultObj, previewImageView, 40));
			fileItemPreviewStackPane.getChildren().add(previewImageView);
			
			// A 16-pixel badge at the bottom left, shown only for results from a non-zero profile
			// that can download.
			Image overlayIconImage = loadOverlayIcon(searchResultObj);
			if(overlayIconImage != null)
			{
				ImageView overlayIconImageView = new ImageView(overlayIconImage);
				overlayIconImageView.setFitHeight(16);
				overlayIconImageView.setFitWidth(16);
				overlayIconImageView.setOpacity(1d);

				fileItemPreviewStackPane.getChildren().add(overlayIconImageView);
				StackPane.setAlignment(overlayIconImageView, Pos.BOTTOM_LEFT);
			}
			previewBox.getChildren().add(fileItemPreviewStackPane);
			
			fileItemPreviewStackPane.setOnMouseClicked(new EventHandler<MouseEvent>()
			{
				@Override public void handle(MouseEvent event)
				{
					// Only a double click with the primary button opens the item, and single
					// clicks on the preview do nothing.
					if (event.getButton() == MouseButton.PRIMARY)
					{
						if (event.getClickCount() > 1)
						{
							controller.openItem(searchResultObj);
						}
					}
				}
			});
			
			// With relations, the first relation's 32-pixel thumbnail is shifted 30 pixels right,
			// so it peeks out beside the main preview as a stacked pair. previewBox is left
			// unsized so it can widen to fit both.
			boolean isMulti = false;
			if(searchResultObj.hasRelations())
			{
				isMulti = true;
				StackPane fileItemPreviewStackPaneSecond = new StackPane();
				fileItemPreviewStackPaneSecond.getStyleClass().add(DP.getString(296));
				fileItemPreviewStackPaneSecond.setPrefSize(32, 32);
				fileItemPreviewStackPaneSecond.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
				fileItemPreviewStackPaneSecond.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
				
				ImageView previewImageViewSecond = new ImageView();
				previewImageViewSecond.setFitHeight(32);
				previewImageViewSecond.setFitWidth(32);
				previewImageViewSecond.setPreserveRatio(true);
				
				controller.enqueueTask(controller.new ThumbnailLoader(searchResultObj.getRelations().get(0), previewImageViewSecond, 32));
				fileItemPreviewStackPaneSecond.getChildren().add(previewImageViewSecond);
				StackPane.setAlignment(fileItemPreviewStackPaneSecond, Pos.CENTER_LEFT);
				StackPane.setMargin(fileItemPreviewStackPaneSecond, new Insets(0, 0, 0, 30));
				
				// Inserted at index 0 so it is painted behind the main preview, which was added
				// earlier but now sits above it.
				previewBox.getChildren().add(0, fileItemPreviewStackPaneSecond);
				
				Button viewMoreButton = null;

				// Only relationType 2 gets a count button. Four relations show "+ 4" followed by
				// the label, and clicking it opens the primary result and all its relations as one
				// collection.
				if (searchResultObj.relationType == 2)
				{
					viewMoreButton = new Button("+ " + searchResultObj.getRelations().size() + DP.getLabel(90));
					viewMoreButton.setStyle("-fx-font-size: 10; -fx-base: #45c676;");
					viewMoreButton.setOnAction(new EventHandler<ActionEvent>()
					{
						@Override public void handle(ActionEvent event)
						{
							ArrayList<SearchResultObj> searchResultObjs = new ArrayList<>();
							searchResultObjs.add(searchResultObj);
							searchResultObjs.addAll(searchResultObj.getRelations());
							
							controller.showCollectionResults(searchResultObjs);
						}
					});
				}

				if(viewMoreButton != null)
				{
					StackPane.setAlignment(viewMoreButton, Pos.TOP_CENTER);
					StackPane.setMargin(viewMoreButton, new Insets(0, 0, 0, 50));
					previewBox.getChildren().add(viewMoreButton);
				}
			}

			// Added last, so it is painted above both thumbnails and any count button.
			previewBox.getChildren().add(selectCheckBox);
			
			selectCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>()
			{
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
				{
					// The listener fires only on a real change of value, so the selected style
					// class is added once per tick and removed on untick. The controller's
					// selection label is then refreshed.
					if (selectCheckBox.isSelected())
						QueueItem.this.getStyleClass().add(DP.getString(297));
					else
						QueueItem.this.getStyleClass().remove(DP.getString(297));
					
					QueueItem.this.onSelectionChanged();
				}
			});
			
			// The checkbox sits at the bottom, 66 pixels in for the wider stacked preview and 45
			// for a single one, so it always clears the thumbnails.
			if(isMulti)
			{
				StackPane.setAlignment(fileItemPreviewStackPane, Pos.CENTER_LEFT);
				
				StackPane.setAlignment(selectCheckBox, Pos.BOTTOM_LEFT);
				StackPane.setMargin(selectCheckBox, new Insets(0, 0, 0, 66));
			}
			else
			{
				previewBox.setPrefSize(40, 40);
				previewBox.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
				previewBox.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
				
				StackPane.setAlignment(selectCheckBox, Pos.BOTTOM_LEFT);
				StackPane.setMargin(selectCheckBox, new Insets(0, 0, 0, 45));
			}
			
			// The wrapper exists so an error overlay can be layered above previewBox while
			// previewBox alone is dimmed.
			previewWrapper = new StackPane(previewBox);
			getChildren().add(previewWrapper);
			
			// show name
			String name = searchResultObj.getDisplayName();
			
			nameLabel = new Label(name);
			nameLabel.getStyleClass().add(DP.getString(298));
			nameLabel.getStyleClass().add(DP.getString(292) + "10");
			nameLabel.setAlignment(Pos.CENTER);
			// Long names are cut at 100 pixels, and the tooltip keeps the full display name.
			nameLabel.setMaxWidth(100);
			Tooltip.install(nameLabel, new Tooltip(name));
			
			getChildren().add(nameLabel);
			
			nameLabel.setOnMouseClicked(new EventHandler<MouseEvent>()
			{
				@Override public void handle(MouseEvent event)
				{
					// A single click on the name opens the item, unlike the preview, which needs a
					// double click.
					controller.openItem(searchResultObj);
				}
			});
			
			setOnMouseClicked(new EventHandler<MouseEvent>()
			{
				@Override public void handle(MouseEvent event)
				{
				}
			});
			
			FileDragDrop.installDashboardDragHandlers(controller, this);
		}

		/**
		 * Local results, with profileId 0, never get a badge. Other results get the attachment
		 * icon only when their profile reports canDownload.
		 */
		private Image loadOverlayIcon(SearchResultObj searchResultObj)
		{
			if(searchResultObj.profileId != 0)
			{
				AppProfile appProfile = DatabaseManager2.getInstance().getProfile(searchResultObj.profileId);
				if(appProfile != null && appProfile.canDownload())
					return FileTypeIcons.EMAIL_ATTACHMENT_ICON_16;
			}
			
			return null;
		}
		
		protected void onSelectionChanged()
		{
			controller.updateSelectionLabel();
		}
		
		/**
		 * Passes this card's result alone to the controller's skipItemsAsync, and the flag is
		 * passed through as its sameThread argument.
		 */
		protected void setBusy(boolean sameThread)
		{
			controller.skipItemsAsync(new SearchResultObj[] {searchResult}, sameThread);
		}
		
		/**
		 * The same markOrganized call with false that the section's clear-all button makes, but
		 * for this card's result only.
		 */
		protected void dismissItem()
		{
			controller.markOrganized(new SearchResultObj[] {searchResult}, false);
		}
		
		/**
		 * Goes through the section's removeItem, so the selection label is refreshed when this
		 * card was ticked.
		 */
		protected void removeFromPanel()
		{
			IncomingFilesSection.this.removeItem(QueueItem.this);
		}
	}
}
