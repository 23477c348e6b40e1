/*
 * Builds SearchRunner objects from a SearchInfo and a callback, through one instance created on
 * the first getInstance call. createSearcher leaves starting to the caller, while startSearch and
 * searchByTag call start before they return. inSameThread is passed to SearchRunner unchanged.
 */
package app.files;

import app.search.SearchInfo;
import app.search.SearchQuery;
import app.search.TagCondition;
import app.search.engine.SearchCallback;
import app.search.engine.SearchRunner;

public class SearchFactory {
	
	DatabaseManager2 appDatabase;
	
	private SearchFactory(DatabaseManager2 appDatabase){
		this.appDatabase = appDatabase;
	}
	
	private static SearchFactory instance;
	
	public static SearchFactory getInstance() {
		if(instance == null) {
			instance = new SearchFactory(DatabaseManager2.getInstance());
		}
		return instance;
	}

	/**
	 * Creates a searcher without starting it.
	 */
	public SearchRunner createSearcher(SearchInfo searchInfo, SearchCallback searchResultsCallback,
			boolean inSameThread) {
		SearchRunner searcher = new SearchRunner(searchInfo, searchResultsCallback, inSameThread);
		return searcher;
	}
	
	/**
	 * Creates a searcher and starts it.
	 */
	public SearchRunner startSearch(SearchInfo searchInfo, SearchCallback searchResultsCallback,
			boolean inSameThread) {
		SearchRunner searcher = new SearchRunner(searchInfo, searchResultsCallback, inSameThread);
		searcher.start();
		return searcher;
	}
	
	/**
	 * Builds a query with a single condition, matching items whose tags contain the given tag, and
	 * sets the indexed flag. It then creates and starts the runner the same way startSearch does.
	 */
	public SearchRunner searchByTag(Tag tag, SearchCallback searchResultsCallback,
			boolean inSameThread, boolean indexedSearch) {
		SearchInfo searchInfo = new SearchInfo();
		SearchQuery searchQueries[] = {new TagCondition(TagCondition.CONTAINS, tag)};
		searchInfo.setSearchQueries(searchQueries);
		searchInfo.setIndexedSearch(indexedSearch);
		
		SearchRunner searcher = new SearchRunner(searchInfo, searchResultsCallback, inSameThread);
		searcher.start();
		return searcher;
	}

}
