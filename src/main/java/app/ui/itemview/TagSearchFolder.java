/*
 * Lists the items that carry one tag. load() goes to loadSearchItems, which starts a tag search
 * through SearchFactory and collects its results while the view still shows this folder's showing
 * ID. When Env reports delayed search enabled, a second search with a TagCondition runs on a
 * worker thread. It adds results straight into the visible view and posts a "searching" top bar
 * title before it starts and the final title after. dispose stops both runners.
 */
package app.ui.itemview;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;

import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.SearchFactory;
import app.files.Tag;
import app.fileview.FileItemsBase;
import app.search.SearchInfo;
import app.search.SearchQuery;
import app.search.TagCondition;
import app.search.engine.SearchCallback;
import app.search.engine.SearchRunner;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.scene.image.Image;

// ====================================================================================================
public class TagSearchFolder extends BaseItemView {
	/**
	 * Set only in the constructor; copy() passes the same Tag to the new folder.
	 */
	private Tag tag;
	/**
	 * Both runners are kept so dispose can stop them; either stays null until its search is
	 * created.
	 */
	SearchRunner searchTask;
	SearchRunner delayedSearchTask;
	
	public TagSearchFolder(Tag selectedTag) {
		super(2);
		this.tag = selectedTag;
	}
	
	public Tag getTag() {
		return tag;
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
				// Drops a batch when there is no view or the view has moved to another showing ID.
				if (fileItemsView == null || !fileItemsView.isShowing(getShowingID())) {
					return;
				}
				fileItemsList.addAll(Arrays.asList(fileItems));
			}

			@Override
			public void onDone() {
			}
		};
		
		searchTask = SearchFactory.getInstance().searchByTag(tag, searchResultsCallback, true, true);

		// The delayed search starts only after the main search has been started.
		if (Env.isDelayedSearchEnabled()) {
			startDelayedSearch();
		}
		
		// Returns a snapshot of the list; items that come in after this line are not part of the
		// result.
		return fileItemsList.toArray(new FileItem[0]);
	}

	// --------------------------------------------------------------------------------------
	private void startDelayedSearch() {
		// This search is built from its own tag condition, not a copy of an existing SearchInfo
		// like SavedSearchFolder uses.
		SearchInfo searchInfo = new SearchInfo();
		SearchQuery[] searchQueries = new SearchQuery[]{new TagCondition(TagCondition.CONTAINS, tag)};
		searchInfo.setSearchQueries(searchQueries);
		
		SearchCallback delayedSearcherResultsCallback = new SearchCallback() {
			@Override
			public void onResults(int profileId, String[] uris, long[] fileIdsOrFileItemIds) {
			}

			@Override
			public void onFileItems(FileItem[] fileItems) {
				FileItemsBase fileItemsView = getFileItemsView();
				if (fileItemsView == null || !fileItemsView.isShowing(getShowingID()))
					return;
				// These results come after loadSearchItems has returned, so they are pushed into
				// the view with addItems and not into the returned array.
				fileItemsView.addItems(getShowingID(), fileItems);
			}

			@Override
			public void onDone() {
			}
		};

		// Created here but started on the worker thread below, so loading is not held up by it.
		delayedSearchTask = SearchFactory.getInstance().createSearcher(searchInfo, delayedSearcherResultsCallback, true);
		Thread delayedSearcherThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Show searching string
				FileItemsBase fileItemsView = getFileItemsView();
				// Posted to the JavaFX application thread, because the title label may not be
				// changed from this worker thread.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if (fileItemsView == null || !fileItemsView.isShowing(getShowingID()))
							return;
						fileItemsView.getFileCollectionController().topBar.setTitle(String.format(DP.passThrough("Searching items having '%s' Tag..."), tag.getName()));
					}
				});

				// The final title is posted only after start() returns, so the "searching" text
				// stays until then.
				delayedSearchTask.start();

				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// The text set here is the same string getTitle returns, so the top bar
						// ends on the view's normal title.
						if (fileItemsView == null || !fileItemsView.isShowing(getShowingID()))
							return;
						// Show RESULT: From Tag search
						fileItemsView.getFileCollectionController().topBar.setTitle(String.format(DP.passThrough("Items having '%s' Tag"), tag.getName()));
					}
				});

			}
		});
		delayedSearcherThread.start();
	}
	
	// --------------------------------------------------------------------------------------
	@Override
	public String getTitle() {
		return String.format(DP.passThrough("Items having '%s' Tag"), tag.getName());
	}
	
	// --------------------------------------------------------------------------------------
	@Override
	public String getSubtitle() {
		// The subtitle joins label 241 and the tag name with " : ".
		return DP.getLabel(241) + " : " + tag.getName();
	}
	
	// --------------------------------------------------------------------------------------
	@Override
	public boolean isFileBased() {
		return false;
	}
	
	// --------------------------------------------------------------------------------------
	@Override
	public int getLayoutType() {
		return 0;
	}
		
	// --------------------------------------------------------------------------------------
	@Override
	public BaseItemView copy() {
		return new TagSearchFolder(this.tag);
	}
	
	// --------------------------------------------------------------------------------------
	@Override
	public javafx.scene.image.Image getBadgeIcon(FileItem pairItem) {
		// Only types 1010 and 1011 get a badge; other items get null.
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
		// For example, type 1010 gives 0.9, type 1011 gives 0.8, and every other type keeps 1.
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
		// Runs at most once; stops the main search and, if it was created, the delayed one.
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
