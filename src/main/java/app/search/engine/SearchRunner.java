/*
 * Runs one search over a set of profiles. It chooses the profiles from the search settings, asks
 * each one for a searcher, and starts the searchers one after another. It calls onDone when that
 * loop ends, either on the caller's thread or on a new thread. stop may come from another thread,
 * so the searchers list and the stopped flag are changed under the list's lock.
 */
package app.search.engine;

import app.accountsetup.AppProfile;
import app.files.DatabaseManager2;
import app.search.SearchInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class SearchRunner {
	private SearchInfo searchInfo;
	private SearchCallback callback;
	private boolean sameThread;

	public SearchRunner(SearchInfo searchInfo, SearchCallback searchResultsCallback, boolean sameThread) {
		this.searchInfo = searchInfo;
		this.callback = searchResultsCallback;
		this.sameThread = sameThread;
	}
	
	ArrayList<ProfileSearcher> searchers = new ArrayList<>();
	volatile boolean stopped;
	
	private void runSearchers(AppProfile[] appProfiles) {
		if(appProfiles != null && appProfiles.length>0) {
			for(AppProfile appProfile: appProfiles) {
				if(stopped) {
					return;
				}
				if(appProfile != null) {
					ProfileSearcher appProfileSearcher = appProfile.createSearchTask(searchInfo, callback);
					if(appProfileSearcher != null) {
						// Checking stopped again under the lock closes the gap after the first
						// check: stop takes the same lock, so each searcher is either added and
						// later stopped, or never added.
						synchronized(searchers) {
							if(stopped) {
								return;
							}
							searchers.add(appProfileSearcher);
							// start runs while the lock is held, so a slow start delays any stop
							// call until it returns.
							appProfileSearcher.start();
						}
					}
				}
			}
		}
	}
	
	public void start() {
		AppProfile[] appProfiles = getAppProfiles(searchInfo);
		if(sameThread) {
			runSearchers(appProfiles);
			// onDone is called even when the loop ended early because of stop.
			callback.onDone();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					runSearchers(appProfiles);
					callback.onDone();
				}
			}).start();
		}
	}

	/**
	 * Any other searchIn value, or a missing parent list, returns null, and runSearchers then
	 * searches nothing.
	 */
	private AppProfile[] getAppProfiles(SearchInfo searchInfo) {
		// 0: all parents, 1: specific parents only
		if(searchInfo.getSearchIn() == 0) {
			return DatabaseManager2.getInstance().getAllProfiles();
		} else if(searchInfo.getSearchIn() == 1) {
			SearchInfo.SearchParent[] searchInSpecificParents = searchInfo.getSearchInSpecificParents();
			if(searchInSpecificParents != null) {
				// The linked set drops repeated entries and keeps the order in which profiles were
				// first seen.
				LinkedHashSet<AppProfile> appProfiles = new LinkedHashSet<>();
				for(SearchInfo.SearchParent searchInSpecificParent: searchInSpecificParents) {
					appProfiles.add(DatabaseManager2.getInstance().getProfile(searchInSpecificParent.profileId));
				}
				return appProfiles.toArray(new AppProfile[] {});
			}
		}
		return null;
	}

	public void stop() {
		synchronized(searchers) {
			// Setting the flag before stopping the searchers, inside the lock, means runSearchers
			// cannot add or start another one afterwards.
			stopped = true;
			for(ProfileSearcher appProfileSearcher: searchers){
				appProfileSearcher.stop();
			}
			searchers.clear();
		}
	}
}
