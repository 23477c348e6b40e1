/*
 * Runs one fixed search, for file names ending with FileTypeIcons.SECONDARY_KEY_NAME, and makes
 * its results the view's items. load() goes to loadSearchItems, which builds the query and starts
 * the search through SearchFactory. It returns the results the callback has collected by the time
 * it returns. The callback keeps result batches only while the view still shows this folder's
 * showing ID. dispose stops the runner once.
 */
package app.ui.itemview;

import com.pelrivo.app.DP;

import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.SearchFactory;
import app.fileview.FileItemsBase;
import app.search.FileNameQuery;
import app.search.SearchInfo;
import app.search.SearchQuery;
import app.search.engine.SearchCallback;
import app.search.engine.SearchRunner;

import java.util.ArrayList;
import java.util.Arrays;

// ====================================================================================================
public class SearchQueryFolder extends BaseItemView {
	/**
	 * Kept so dispose can stop the running search; stays null until the first load.
	 */
	SearchRunner searchTask;
	
	public SearchQueryFolder() {
		super(10);
	}
	
	// -----------------------------------------------------------------------------------------------------
	public FileItem[] loadSearchItems() {
		// Calls the base load directly because load() here leads back to this method.
		super.load();
		final ArrayList<FileItem> fileItemsList = new ArrayList();

		SearchCallback searchResultsCallback = new SearchCallback() {

			@Override
			public void onResults(int profileId, String[] uris, long[] fileIdsOrFileItemIds) {
			}

			@Override
			public void onFileItems(FileItem[] fileItems) {
				FileItemsBase fileItemsView = getFileItemsView();
				// Batches that arrive after the view has moved to another showing ID are dropped.
				if (!fileItemsView.isShowing(getShowingID())) {
					return;
				}
				fileItemsList.addAll(Arrays.asList(fileItems));
			}

			@Override
			public void onDone() {
			}
		};
		
		SearchInfo searchInfo = new SearchInfo();
		// A new SearchInfo with this single file-name query is built on every load; nothing from
		// an earlier load is reused.
		SearchQuery[] searchQueries = new SearchQuery[]{new FileNameQuery(FileNameQuery.ENDS_WITH, FileTypeIcons.SECONDARY_KEY_NAME)};
		searchInfo.setSearchQueries(searchQueries);
		searchTask = SearchFactory.getInstance().startSearch(searchInfo, searchResultsCallback, true);
		
		// Returns a snapshot of the collected items; batches delivered later are not in it.
		return fileItemsList.toArray(new FileItem[0]);
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public String getTitle() {
		return DP.getLabel(328);
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public String getSubtitle() {
		return DP.getLabel(328);
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean isFileBased() {
		return false;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public int getLayoutType() {
		return 0;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public BaseItemView copy() {
		// Has no state of its own to carry over, so a fresh instance is an equal copy.
		return new SearchQueryFolder();
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean isControl(FileItem controlFileItem) {
		return true;
	}

	// -----------------------------------------------------------------------------------------------------
	@Override
	public boolean isTree() {
		return true;
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public void dispose() {
		// A second call returns here; the first one marks the view finished and stops the search
		// if one was started.
		if (isFinished()) {
			return;
		}
		markFinished();

		if (searchTask != null) {
			searchTask.stop();
		}
	}
	
	// -----------------------------------------------------------------------------------------------------
	@Override
	public FileItem[] load() {
		return loadSearchItems();
	}
	
}
