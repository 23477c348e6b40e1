/*
 * Receives search output in batches, as raw paths or as file items, and then onDone when the
 * runner finishes.
 */
package app.search.engine;

import app.files.FileItem;

public abstract class SearchCallback {
	public abstract void onResults(int profileId, String[] searchResults, long[] dbSearchFileIds);

	public abstract void onFileItems(FileItem[] fileItems);
	
	public abstract void onDone();
}
