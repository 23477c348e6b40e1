/*
 * Watches a group of folders for one profile and hands change events to subclass callbacks. Each
 * instance takes an id at construction. startWatch filters the items down to existing directories
 * and registers them under this object with DP, and stopWatch unregisters it. Only profile 0
 * registers anything; for other profiles both calls just return true.
 */
package app.sync;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import app.accountsetup.AppProfile;
import app.files.DatabaseManager2;
import app.files.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MultiFileWatch {
	static public final int PROFILE_DEFAULT = 0;
	static public final int PROFILE_CUSTOM = 1;
	
	/**
	 * Shared by every instance of this class, so ids start at 1 and rise by one per object;
	 * PathWatch and SingleFileWatch keep separate counters.
	 */
	static AtomicInteger idCounter = new AtomicInteger(0);
	private int id;
	private FileItem fileItems[];
	private int profileId;
	private int watcherMode;
	
	public MultiFileWatch(FileItem[] fileItemsToWatch, int profileId, int watcherMode_){
		// The caller's array is kept as is, so changing it before startWatch changes which folders
		// are registered.
		fileItems = fileItemsToWatch;
		this.profileId = profileId;
		this.watcherMode = watcherMode_;
		synchronized(idCounter) {
			this.id = idCounter.incrementAndGet();
		}
	}
	
	public FileItem[] getFileItems() {
		return fileItems;
	}
	
	public int getId() {
		return id;
	}
	
	public int getWatcherMode() {
		return watcherMode;
	}
	
	public int getProfileId() {
		return profileId;
	}
	
	public AppProfile getProfile() {
		return DatabaseManager2.getInstance().getProfile(profileId);
	}
	
	public boolean isDefaultProfile() {
		return profileId==0?true:false;
	}

	public boolean startWatch() {
		if (isDefaultProfile())
		{
			ArrayList<String> paths = new ArrayList<String>();
			// Items that are files, have a blank location, or name a missing path or a
			// non-directory are skipped silently; kept ones are stored as absolute paths.
			for (FileItem item: fileItems) {
				if (!item.isFile() && !AppWindow.isBlank(item.getLocation())){
					File d = new File(item.getLocation());
					if (d.exists() && d.isDirectory()){
						paths.add(d.getAbsolutePath());
					}
				}
			}
			// An empty array, or one where no item passed the filter, returns false without
			// registering.
			if (paths.size() > 0) {
				DP app = DP.getInstance();
				app.registerMultiFoldersWatcher(this, paths.toArray(new String[0]));
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	public boolean stopWatch() {
		if (isDefaultProfile()){
			DP app = DP.getInstance();
			return app.unregisterMultiFoldersWatcher(this);
		} else {
			return true;
		}
	}
	
	
	/**
	 * The result is discarded; callers that need it must call startWatch directly.
	 */
	public void begin() {
		startWatch();
	}
	
	public void end() {
		stopWatch();
	}
	
	
	
	public abstract void onFileAdded(String filePath);
	public abstract void onFileModified(String filePath);
	public abstract void onFileRemoved(String filePath);
	public abstract void onDirAdded(String filePath);
	public abstract void onDirModified(String filePath);
	public abstract void onDirRemoved(String filePath);
	public abstract void onDirDeleted(String filePath);
	
	public abstract void onFileRenamed(String filePathOld, String filePathNew);
	
	public abstract void onError(String folderPath);
	
}
