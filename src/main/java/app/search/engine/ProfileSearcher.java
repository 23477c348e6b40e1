/*
 * Base for per-profile searchers: holds the profile, search settings and callback given at
 * construction, and leaves start and stop to each subclass; SearchRunner calls start while holding
 * its list lock.
 */
package app.search.engine;

import app.accountsetup.AppProfile;
import app.search.SearchInfo;

public abstract class ProfileSearcher {
	private AppProfile appProfile;
	private SearchInfo searchInfo;
	private SearchCallback callback;
	
	public ProfileSearcher(AppProfile appProfile, SearchInfo searchInfo, SearchCallback searchResultsCallback) {
		this.appProfile = appProfile;
		this.searchInfo = searchInfo;
		this.callback = searchResultsCallback;
	}

	public AppProfile getAppProfile() {
		return appProfile;
	}

	public SearchInfo getSearchInfo() {
		return searchInfo;
	}

	public SearchCallback getCallback() {
		return callback;
	}

	public abstract void start();

	public abstract void stop();
}
