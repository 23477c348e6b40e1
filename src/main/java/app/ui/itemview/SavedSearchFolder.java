/*
 * Runs a stored SearchInfo and shows its results, with a toolbar that re-runs it under a different
 * scope or result type. load() goes to loadSearchItems, which starts the main search through
 * SearchFactory and returns whatever the callback has collected by then. When Env reports delayed
 * search enabled, the main search is marked indexed, and a non-indexed copy runs on a worker
 * thread that adds its results straight into the visible view and updates the top bar title around
 * the run. Every callback first checks that the view still shows this folder's showing ID, so
 * results for a view that has moved on are dropped. Changing either choice box leaves the current
 * search alone: it copies it, changes the copy and opens a new SavedSearchFolder.
 */
package app.ui.itemview;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;

import app.accountsetup.AppProfile;
import app.files.DatabaseManager2;
import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.MainBrowserPane;
import app.files.SearchFactory;
import app.fileview.FileItemsBase;
import app.search.SearchStringBuilder;
import app.search.SearchInfo;
import app.search.engine.SearchCallback;
import app.search.engine.SearchRunner;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;

// ============================================================================================
public class SavedSearchFolder extends BaseItemView {
	/**
	 * Set once from DP.getString(68) when the class loads.
	 */
	public static final String TITLE = DP.getString(68);

	/**
	 * copy() hands this same instance to the new view, so the setIndexedSearch call in
	 * loadSearchItems changes it for both views.
	 */
	private SearchInfo savedSearch;
	/**
	 * Both runners are kept in fields so dispose can stop them; either stays null until its search
	 * is created.
	 */
	SearchRunner searchTask;
	SearchRunner delayedSearchTask;
	/**
	 * Filled on first use by getQueryString and then reused by getTitle and the delayed search's
	 * title updates.
	 */
	String cachedQuery;

	public SavedSearchFolder(SearchInfo savedSearch) {
		super(1);
		this.savedSearch = savedSearch;
	}

	// --------------------------------------------------------------------------------------
	public SearchInfo getSavedSearch() {
		return savedSearch;
	}



	public FileItem[] loadSearchItems() {
		// Calls the base load directly because load() here leads back to this method.
		super.load();
		// Written only by the callback below; its contents at the return line become the result.
		final ArrayList<FileItem> fileItemsList = new ArrayList();

		SearchCallback searchResultsCallback = new SearchCallback() {

			@Override
			public void onResults(int profileId, String[] uris, long[] fileIdsOrFileItemIds) {
			}

			@Override
			public void onFileItems(FileItem[] fileItems) {
				FileItemsBase popupMenuView = getFileItemsView();
				// Results arriving after the view has switched to another showing ID are thrown
				// away, so they don't go into the list.
				if (!popupMenuView.isShowing(getShowingID())) {
					return;
				}
				fileItemsList.addAll(Arrays.asList(fileItems));
			}

			@Override
			public void onDone() {
			}
		};
		
		// The flag is set before startSearch so the main search runs indexed; the delayed search
		// turns the flag off on its own copy.
		if (Env.isDelayedSearchEnabled()) {
			savedSearch.setIndexedSearch(true);
		}
		searchTask = SearchFactory.getInstance().startSearch(savedSearch, searchResultsCallback, true);

		if (Env.isDelayedSearchEnabled()) {
			startDelayedSearch();
		}

		// The array is a snapshot of the list taken when this line runs; items the callback adds
		// later are not in it.
		return fileItemsList.toArray(new FileItem[0]);
	}

	// --------------------------------------------------------------------------------------
	private void startDelayedSearch() {
		// Works on a copy so that turning off the indexed flag does not change the SearchInfo the
		// main search was given.
		SearchInfo delayedSearchInfo = savedSearch.copy();
		delayedSearchInfo.setIndexedSearch(false);

		SearchCallback delayedSearcherResultsCallback = new SearchCallback() {
			@Override
			public void onResults(int profileId, String[] uris, long[] fileIdsOrFileItemIds) {
			}

			@Override
			public void onFileItems(FileItem[] fileItems) {
				FileItemsBase fileItemsView = getFileItemsView();
				if (fileItemsView == null || !fileItemsView.isShowing(getShowingID()))
					return;
				// This search finishes after loadSearchItems has returned, so its results go
				// straight to the view through addItems, keyed by the showing ID, and not into the
				// returned array.
				fileItemsView.addItems(getShowingID(), fileItems);
			}

			@Override
			public void onDone() {
			}
		};

		// The searcher is only created here; it is started on the worker thread below so the
		// calling thread is not held up.
		delayedSearchTask = SearchFactory.getInstance().createSearcher(delayedSearchInfo, delayedSearcherResultsCallback, true);
		Thread delayedSearcherThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Show searching string
				FileItemsBase fileItemsView = getFileItemsView();
				// Title changes are posted with Platform.runLater because this code runs on the
				// worker thread and JavaFX controls must be changed on the application thread.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if (fileItemsView == null || !fileItemsView.isShowing(getShowingID()))
							return;
						String searchString = getQueryString();
						fileItemsView.getFileCollectionController().topBar.setTitle(DP.passThrough("SEARCHING... : ") + searchString);
					}
				});

				// The final title below is posted only after start() returns, so the "searching"
				// text stays up until then.
				delayedSearchTask.start();

				// Show RESULT: From Saved Search
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if (fileItemsView == null || !fileItemsView.isShowing(getShowingID()))
							return;
						String searchString = getQueryString();
						// Uses the same text as getTitle, so once the delayed search is done the
						// top bar matches the view's normal title.
						fileItemsView.getFileCollectionController().topBar.setTitle(DP.getLabel(231) + searchString);
					}
				});

			}
		});
		delayedSearcherThread.start();

	}

	// --------------------------------------------------------------------------------------
	String getQueryString() {
		// The description is built on the first call and then cached, since the saved search it
		// describes is not reassigned after construction.
		if (cachedQuery == null) {
			cachedQuery = SearchStringBuilder.describe(savedSearch.getResultType(), savedSearch.getSearchIn(), null, savedSearch.getSearchQueries());
		}
		return cachedQuery;
	}

	// --------------------------------------------------------------------------------------
	@Override
	public String getTitle() {
		String searchString = getQueryString();
		return DP.getLabel(231) + searchString;
	}

	// --------------------------------------------------------------------------------------
	@Override
	public String getSubtitle() {
		return DP.getLabel(232);
	}

	// --------------------------------------------------------------------------------------
	@Override
	public boolean isFileBased() {
		// Unlike the favorites and tags views, this view is not file based.
		return false;
	}

	// --------------------------------------------------------------------------------------
	@Override
	public Node createPane(MainBrowserPane folderPaneController) {
		// Builds a toolbar with two label and choice box pairs: search scope and result type. Each
		// choice opens a new folder rather than changing this one.
		ToolBar toolBar = new ToolBar();
		toolBar.setStyle("-fx-font-size: 11;");

		Label searchInLabel = new Label("        " + DP.getLabel(233) + "  ");
		toolBar.getItems().add(searchInLabel);
		
		ChoiceBox<String> searchInChoiceBox = new ChoiceBox<String>();
		// Option 0 is always there; option 1 is added only when findSearchInFileItem finds a
		// folder. So the option index matches the search-in values 0 and 1.
		searchInChoiceBox.getItems().add(DP.getLabel(234));
		FileItem searchInFileItem = findSearchInFileItem(folderPaneController);
		if (searchInFileItem != null) {
			searchInChoiceBox.getItems().add("\"" + searchInFileItem.getName() + "\" " + DP.getLabel(235));
		}
		
		int searchIn = savedSearch.getSearchIn();
		// Search-in 0 selects option 0. Search-in 1 selects option 1 only if it exists. Any other
		// value leaves nothing selected. For example, search-in 1 with no folder found leaves one
		// option and no selection.
		if (searchIn == 0) {
			searchInChoiceBox.getSelectionModel().select(0);
		}
		else if (searchIn == 1) {
			if (searchInChoiceBox.getItems().size() > 1) {
				searchInChoiceBox.getSelectionModel().select(1);
			}
		}
		toolBar.getItems().add(searchInChoiceBox);

		FileItem searchInFileItemF = searchInFileItem;
		searchInChoiceBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> ov, String old_val, String new_val) {
				int selectedIndex = searchInChoiceBox.getSelectionModel().getSelectedIndex();
				// Picking the scope the search already has, or clearing the selection (index -1),
				// does nothing. This comparison works only because option indexes match search-in
				// values.
				if (selectedIndex == searchIn || selectedIndex < 0) {
					return;
				}
				SearchInfo savedSearchCopy = savedSearch.copy();
				if (selectedIndex == 0) {
					savedSearchCopy.setSearchIn(0);
				}
				else if (selectedIndex == 1) {
					savedSearchCopy.setSearchIn(1);
					// Option 1 exists only when the folder was found, so this dereference only
					// runs when searchInFileItemF is not null. If its location is null, the scope
					// is set to 1 with no specific parents.
					String pathOrStringId = searchInFileItemF.getEffectiveLocation();
					if (pathOrStringId != null) {
						SearchInfo.SearchParent searchParent = new SearchInfo.SearchParent(searchInFileItemF.getProfileId(), pathOrStringId);
						savedSearchCopy.setSearchInSpecificParents(new SearchInfo.SearchParent[] {searchParent});
					}
				}
				SavedSearchFolder nextSavedSearchFolder = new SavedSearchFolder(savedSearchCopy);
				// The edited copy opens as a new results view; savedSearch itself is never changed
				// here.
				getFileItemsView().getFileCollectionController().openResults(nextSavedSearchFolder);
			}
		});
		
		// RESULTS OF - choicebox label
		Label resultTypeLabel = new Label("        " + DP.getLabel(236) + "  ");
		toolBar.getItems().add(resultTypeLabel);

		// RESULTS OF - choicebox
		ChoiceBox<String> resultTypeChoiceBox = new ChoiceBox<String>();
		resultTypeChoiceBox.getItems().add(DP.getLabel(237));
		resultTypeChoiceBox.getItems().add(DP.getLabel(238));
		resultTypeChoiceBox.getItems().add(DP.getLabel(239));
		toolBar.getItems().add(resultTypeChoiceBox);
		int resultType = savedSearch.getResultType();
		// The result type value is used directly as the option index, so values 0 to 2 match the
		// three options added above.
		resultTypeChoiceBox.getSelectionModel().select(resultType);

		resultTypeChoiceBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> ov, String old_val, String new_val) { 
				int selectedIndex = resultTypeChoiceBox.getSelectionModel().getSelectedIndex();
				// Reselecting the current result type, or clearing the selection, returns without
				// opening anything.
				if (selectedIndex == resultType || selectedIndex < 0) {
					return;
				}
				SearchInfo savedSearchCopy = savedSearch.copy();
				// The chosen option index becomes the copy's result type; for example, picking the
				// third option sets result type 2.
				savedSearchCopy.setResultType(selectedIndex);
				SavedSearchFolder nextSavedSearchFolder = new SavedSearchFolder(savedSearchCopy);
				getFileItemsView().getFileCollectionController().openResults(nextSavedSearchFolder);
			}
		});

		return toolBar;
	}
	
	// --------------------------------------------------------------------------------------
	private FileItem findSearchInFileItem(MainBrowserPane folderPaneController) {
		FileItem searchInFileItem = null;

		if (searchInFileItem == null) {
			// The candidate is the parent of the pane's last folder, as reported by that file's
			// profile. If there is no last folder, no profile or no parent, the result stays null.
			FileItem lastFileItem = folderPaneController.getLastFolder();
			if (lastFileItem != null) {
				AppProfile appProfile = DatabaseManager2.getInstance().getProfileForFile(lastFileItem);
				if (appProfile != null) {
					lastFileItem = appProfile.getParentOf(lastFileItem);
					if (lastFileItem != null) {
						searchInFileItem = lastFileItem;
					}
				}
			}
		}
				
		// Candidates whose type is anything but 0 are dropped, so the choice box offers only the
		// first option.
		if (searchInFileItem != null && searchInFileItem.getType() != 0) {
			searchInFileItem = null;
		}
		
		return searchInFileItem;
	}
	
	// --------------------------------------------------------------------------------------
	@Override
	public int getLayoutType() {
		return 0;
	}

	// --------------------------------------------------------------------------------------
	@Override
	public BaseItemView copy() {
		// The new folder gets the same SearchInfo instance, not a copy of it.
		return new SavedSearchFolder(savedSearch);
	}

	// --------------------------------------------------------------------------------------
	@Override
	public javafx.scene.image.Image getBadgeIcon(FileItem pairItem) {
		// Only types 1010 and 1011 get a badge; every other item gets null.
		switch (pairItem.getType()) {
		case 1010: {
			return FileTypeIcons.EMAIL_ATTACHMENT_ICON_32;
		}
		case 1011: {
			return FileTypeIcons.EMAIL_ATTACHMENT_ICON_32_ALT;
		}
		}
		return null;
	}

	// --------------------------------------------------------------------------------------
	@Override
	public double getIconScale(FileItem pairItem) {
		double scale = 1;
		// For example, type 1010 gives 0.9, type 1011 gives 0.8, and any other type keeps the
		// default of 1.
		switch (pairItem.getType()) {
		case 1010: {
			scale = 0.9;
			break;
		}
		case 1011: {
			scale = 0.8;
			break;
		}
		}
		return scale;
	}

	// --------------------------------------------------------------------------------------
	@Override
	public boolean isControl(FileItem controlFileItem) {
		return true;
	}

	
	// --------------------------------------------------------------------------------------
	@Override
	public boolean canSelectAll() {
		return false;
	}

	// --------------------------------------------------------------------------------------
	@Override
	public boolean canDelete() {
		return false;
	}

	// --------------------------------------------------------------------------------------
	@Override
	public boolean canEdit() {
		return false;
	}

	// --------------------------------------------------------------------------------------
	@Override
	public boolean isTree() {
		return true;
	}

	// --------------------------------------------------------------------------------------
	@Override
	public void dispose() {
		// The guard and markFinished make this run at most once. Both runners are stopped so
		// neither keeps working for a closed view.
		if (isFinished()) {
			return;
		}
		markFinished();

		if (searchTask != null) {
			searchTask.stop();
		}
		if (delayedSearchTask != null) {
			delayedSearchTask.stop();
		}
	}

	// --------------------------------------------------------------------------------------
	@Override
	public FileItem[] load() {
		return loadSearchItems();
	}
	
}
