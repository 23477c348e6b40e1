/*
 * Searches one file-system profile through the platform search service reached via DP. It builds
 * location options from the search settings, appends the extra command options and joins each
 * query's search string into one condition. It then starts the search with a listener that passes
 * each result batch on as raw paths or as file items. The session id reported by searchFiles is
 * kept so that stop can end that session; a stop before the id arrives does nothing.
 */
package app.search.engine;

import app.accountsetup.AppProfile;
import app.accountsetup.FileSystemProfile;
import app.action.Mapper;
import app.files.DatabaseManager2;
import app.files.FileItem;
import app.search.SearchInfo;
import app.search.SearchQuery;
import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class SpotlightSearcher extends ProfileSearcher {
	/**
	 * Set by the mapper passed to searchFiles; null until that mapper runs.
	 */
	String sessionId;
	
	public SpotlightSearcher(FileSystemProfile appProfile, SearchInfo searchInfo, SearchCallback searchResultsCallback) {
		super(appProfile, searchInfo, searchResultsCallback);
	}

	@Override
	public void start() {
		AppProfile appProfile = getAppProfile();
		int profileId = appProfile.getProfileId();
		
		SearchInfo searchInfo = getSearchInfo();
		SearchQuery[] searchQueries = searchInfo.getSearchQueries();

		String[] searchOptions = null;
		ArrayList<String> searchOptionsList = new ArrayList<String>();
		
		int searchIn = searchInfo.getSearchIn();
		ArrayList<String> searchQueryStringOptions = new ArrayList<String>();
		
		// 1: search only in specific parents
		if(searchIn == 1) {
			if(Env.isMac()) {
				SearchInfo.SearchParent[] searchInSpecificParents = searchInfo.getSearchInSpecificParents();
				// Only parents of this profile whose path is non-blank and exists on disk become
				// location options.
				for(SearchInfo.SearchParent searchInSpecificParent: searchInSpecificParents) {
					if(searchInSpecificParent.profileId == profileId) {
						String location = searchInSpecificParent.pathOrStringId;
						if(!AppWindow.isBlank(location)) {
							if(new File(location).exists()) {
								searchQueryStringOptions.add(DP.getString(520));
								searchQueryStringOptions.add(location);
							}
						}
					}
				}
			} else if(Env.isWindows()) {
				// An indexed Windows search narrows each chosen parent to where it overlaps the
				// indexed locations (see findIndexedFolders).
				if(searchInfo.isIndexedSearch()) {
					String indexedLocations[] = DP.getInstance().getIndexedLocations();

					LinkedHashSet<String> extractedIndexedFolderPaths = new LinkedHashSet<>();
					SearchInfo.SearchParent[] searchInSpecificParents = searchInfo.getSearchInSpecificParents();
					for(SearchInfo.SearchParent searchInSpecificParent: searchInSpecificParents) {
						if(searchInSpecificParent.profileId == profileId) {
							String location = searchInSpecificParent.pathOrStringId;
							if(!AppWindow.isBlank(location)) {
								if(new File(location).exists()) {
									List<String> extractedFolderPaths = findIndexedFolders(location, indexedLocations);
									extractedIndexedFolderPaths.addAll(extractedFolderPaths);
								}
							}
						}
					}

					// With no overlap, start returns without calling searchFiles or the callback,
					// and sessionId stays null.
					if(extractedIndexedFolderPaths.size() <= 0)
						return;

					for(String indexedFolderPath: extractedIndexedFolderPaths) {
						searchQueryStringOptions.add(DP.getString(520));
						searchQueryStringOptions.add(indexedFolderPath);
					}
				} else {
					SearchInfo.SearchParent[] searchInSpecificParents = searchInfo.getSearchInSpecificParents();
					for(SearchInfo.SearchParent searchInSpecificParent: searchInSpecificParents) {
						if(searchInSpecificParent.profileId == profileId) {
							String location = searchInSpecificParent.pathOrStringId;
							if(!AppWindow.isBlank(location)) {
								if(new File(location).exists()) {
									searchQueryStringOptions.add(DP.getString(520));
									searchQueryStringOptions.add(location);
								}
							}
						}
					}
				}
			}
		} else {
			// if search in all parents
			if(!Env.isMac() && Env.isWindows()) {
				// On Mac, and on Windows without indexed search, searching all parents adds no
				// location option.
				if(searchInfo.isIndexedSearch()) {
					// restrict an indexed search over all parents to the indexed locations
					String indexedLocations[] = DP.getInstance().getIndexedLocations();
					if(indexedLocations != null && indexedLocations.length > 0) {
						for(String indexedLocation: indexedLocations) {
							searchQueryStringOptions.add(DP.getString(520));
							searchQueryStringOptions.add(indexedLocation);
						}
					}
				}
			}
		}

		// Location pairs come first and command options follow them. If there are neither,
		// searchOptions stays null rather than an empty array.
		searchOptionsList.addAll(searchQueryStringOptions);

		List<String> cmdOptions = searchInfo.getCmds();
		if(cmdOptions != null && cmdOptions.size()>0)
		searchOptionsList.addAll(cmdOptions);

		if(searchOptionsList.size()>0)
		searchOptions = searchOptionsList.toArray(new String[0]);
		
		String conditionQuery = buildQueryString(searchQueries);
		
		DP.SpotlightSearchListener searchResultsListener = new DP.SpotlightSearchListener() {
			@Override
			public void onSearchStarted(String searchSessionId) {
				
			}

			@Override
			public void onResultsFound(String[] searchResults) {
				// Null or empty batches are ignored. Each non-empty batch is its own callback
				// call, so one search can produce several.
				if(searchResults != null && searchResults.length>0) {
					// results type 1: plain paths, 0: file items
					if(searchInfo.getResultType() == 1) {
						getCallback().onResults(profileId, searchResults, null);
					} else if(searchInfo.getResultType() == 0) {
						ArrayList<FileItem> fileItems = new ArrayList<>();
						for(String filePath:searchResults) {
							if(!AppWindow.isBlank(filePath)) {
								FileItem fileItem = null;
								// A result path may belong to a profile other than the one
								// searched. The owning profile is found from the path and asked
								// for the item. Paths whose profile or item cannot be found are
								// dropped.
								int appProfileId = FileSystemProfile.getAppProfileId(filePath);
								if(appProfile.getProfileId() == appProfileId) {
									fileItem = appProfile.getFileItemByPath(filePath, 286331153); 
								} else {
									AppProfile profile = DatabaseManager2.getInstance().getProfile(appProfileId);
									if(profile != null) {
										fileItem = profile.getFileItemByPath(filePath, 286331153);
									}
								}
								if(fileItem != null) {
									fileItems.add(fileItem);
								}
							}
						}
						getCallback().onFileItems(fileItems.toArray(new FileItem[] {}));
					}
				}
			}

			@Override
			public void onSearchEnded() {

			}
		};
		
		// The mapper receives this search's session id, which stop later needs in order to end the
		// session.
		DP.getInstance().searchFiles(conditionQuery, searchOptions, searchResultsListener, searchInfo.isInOneGo(), searchInfo.getMaxResultsCount(), new Mapper<String, Void>() {
			@Override
			public Void apply(String data) {
				sessionId = data;
				return null;
			}
		});
	}

	private List<String> findIndexedFolders(String location, String[] indexedLocations) {
		ArrayList<String> arrayList = new ArrayList<>();

		// The trailing separator stops a sibling folder with a longer name, such as C:\docs2, from
		// counting as inside C:\docs.
		if(!location.endsWith(File.separator))
			location += File.separator;

		// Example with location C:\docs\: indexed C:\docs\work is added as lying inside it;
		// indexed C:\ adds C:\docs\ itself; indexed C:\doc adds nothing. Repeats of the location
		// are merged by the caller's set.
		for(String indexedLocation : indexedLocations) {
			// indexed folder lies within (or equals) the selected location: add the indexed folder
			if(indexedLocation.startsWith(location)) {
				arrayList.add(indexedLocation);
			}
			// selected location lies within an indexed folder: add the selected location
			else if(location.startsWith(indexedLocation.endsWith(File.separator) ? indexedLocation : indexedLocation + File.separator)) {
				arrayList.add(location);
			}
		}

		return arrayList;
	}

	/**
	 * Joins the queries the same way as the database builder, but blank strings are skipped and
	 * the joiner depends on the platform: and/or type 0 takes the first joiner (AND on Windows),
	 * any other value the second.
	 */
	private String buildQueryString(SearchQuery[] searchQueries) {
		String dbQueries = "";
		
		if(searchQueries != null) {
			boolean firstQueryAdded = false;
			for(int i=0;i < searchQueries.length;i++) {
				SearchQuery searchQuery = searchQueries[i];
				if(searchQuery != null) {
					String dbQuery = searchQuery.buildSearchString();
					if(!AppWindow.isBlank(dbQuery)) {

						if(firstQueryAdded) {
							if(Env.isMac()) {
								dbQueries += searchQuery.getAndOrType()==0?DP.getString(518):DP.getString(519);
							} else if(Env.isWindows()) {
								dbQueries += searchQuery.getAndOrType()==0?DP.passThrough("AND"):DP.passThrough("OR");
							}
						}

						if(Env.isWindows()) {
							// ext: <ext> within builtin query.
							if(searchQuery.isValid()) {
								// For example, with extension x and query string Q, this appends "
								// (ext:x AND Q) ". Queries whose isValid is false are added
								// without the wrapper.
								dbQueries += (" (ext:" + Env.extension + " " + DP.passThrough("AND") + " " + dbQuery + ") ");
							} else {
								dbQueries += (" "+dbQuery+" ");
							}
						} else {
							dbQueries += (" "+dbQuery+" ");
						}
						firstQueryAdded = true;
					}
				}
			}
		}
		
		return dbQueries;
	}
	
	@Override
	public void stop() {
		// There is no session to end if the search never reached searchFiles or the id has not
		// arrived yet.
		if(sessionId != null) {
			DP.getInstance().spotlightSearchTerminate(sessionId);
		}
	}
}
