/*
 * Searches one profile through the app database. It joins each query's database condition into one
 * string, fetches the matching file ids for that profile, resolves each id to a file item and
 * passes the whole set to the callback in one onFileItems call. Everything happens inside start,
 * so stop has nothing to cancel.
 */
package app.search.engine;

import app.accountsetup.AppProfile;
import app.accountsetup.JsonAppProfile;
import app.files.DatabaseManager2;
import app.files.FileItem;
import app.search.SearchInfo;
import app.search.SearchQuery;
import com.pelrivo.app.DP;

import java.util.ArrayList;

public class DatabaseSearcher extends ProfileSearcher {
	public DatabaseSearcher(JsonAppProfile appProfile, SearchInfo searchInfo, SearchCallback searchResultsCallback) {
		super(appProfile, searchInfo, searchResultsCallback);
	}

	@Override
	public void start() {
		AppProfile appProfile = getAppProfile();
		int profileId = appProfile.getProfileId();
		DatabaseManager2 appDatabase = DatabaseManager2.getInstance();
		SearchInfo searchInfo = getSearchInfo();
		SearchQuery[] searchQueries = searchInfo.getSearchQueries();
		String dbConditionQuery = buildDbConditionQuery(searchQueries);
		
		long[] fileItemsIds = appDatabase.getFileIdsByCondition(profileId, dbConditionQuery);
		
		// A null id array ends the search without calling the callback. An empty array still
		// produces an empty onFileItems call.
		if(fileItemsIds == null) return;
		
		ArrayList<FileItem> fileItems = new ArrayList<>();
		
		for(long fileItemId: fileItemsIds) {
			// Ids that no longer resolve to an item are left out, and the rest of the batch is
			// still delivered.
			FileItem fileItem = appProfile.getFileItemById(fileItemId, 286331153); 
			if(fileItem != null) {
				fileItems.add(fileItem);
			}
		}
		
		getCallback().onFileItems(fileItems.toArray(new FileItem[] {}));
	}
	
	/**
	 * Queries that are null or give a null condition are skipped. A joiner goes only between two
	 * kept conditions, and the later query's own and/or type chooses it. For example, kept
	 * conditions A, B (AND_TYPE) and C (other) give " A " + AND + " B " + OR + " C ". If nothing
	 * is kept, the result is "".
	 */
	private String buildDbConditionQuery(SearchQuery[] searchQueries) {
		String dbQueries = "";
		
		if(searchQueries != null) {
			boolean firstQueryAdded = false;
			for(int i=0;i < searchQueries.length;i++) {
				SearchQuery searchQuery = searchQueries[i];
				if(searchQuery != null) {
					String dbQuery = searchQuery.getDbQuery();
					if(dbQuery != null) {
						if(firstQueryAdded) {
							// AND_TYPE joins with AND (505), anything else with OR (506)
							dbQueries += searchQuery.getAndOrType()==SearchQuery.AND_TYPE?DP.getString(505):DP.getString(506);
						}
						dbQueries += (" "+dbQuery+" ");
						firstQueryAdded = true;
					}
				}
			}
		}
		
		return dbQueries;
	}
	
	@Override
	public void stop() {
		// nothing
	}
}
