/*
 * Watches one directory item and reports changes through the abstract callbacks. The profile is
 * read from the item itself. For profile 0, startWatch registers the item's location with DP and
 * stopWatch unregisters this object.
 */
package app.sync;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import app.accountsetup.AppProfile;
import app.files.DatabaseManager2;
import app.files.FileItem;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SingleFileWatch {
	static public final int PROFILE_DEFAULT = 0;
	static public final int PROFILE_CUSTOM = 1;
	
	static AtomicInteger idCounter = new AtomicInteger(0);
	private int id;
	private FileItem fileItem;
	private int profileId;
	private int mode;
	
	public SingleFileWatch(FileItem dirFileItem){
		fileItem = dirFileItem;
		// Read once here, so later changes to the item's profile do not affect this watch.
		profileId = fileItem.getProfileId();
		synchronized(idCounter) {
			this.id = idCounter.incrementAndGet();
		}
	}
	
	public FileItem getFileItem() {
		return fileItem;
	}
	
	public int getId() {
		return id;
	}
	
	public int getMode() {
		return mode;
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
		// A file item returns false for every profile, before the profile is checked.
		if (fileItem.isFile()) return false;
		// A profile-0 item with a blank location falls to the last branch and returns true without
		// registering, the same as a non-default profile.
		if (isDefaultProfile() && !AppWindow.isBlank(fileItem.getLocation()))
		{
			File d = new File(fileItem.getLocation());
			if (d.exists() && d.isDirectory()){
				DP app = DP.getInstance();
				// Registers the location string as given, not converted to an absolute path as
				// MultiFileWatch does.
				return app.registerFolderWatcher(this, fileItem.getLocation());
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
			return app.unregisterFolderWatcher(this);
		} else {
			return true;
		}
	}
	
	
	public void begin() {
		startWatch();
	}
	
	public void end() {
		stopWatch();
	}
	
	
	
	public abstract void onStart();
	public abstract void onStop();
	public abstract void onError();
	
	
	public abstract void onDirCreated(String path);
	public abstract void onFileAdded(String filePath);
	public abstract void onFileRemoved(String filePath);
	public abstract void onFileModified(String filePath);
	
	public abstract void onFileRenamed(String filePathOld, String filePathNew);
	
	public abstract void onDirDeleted(String filePath);
	
	
	
}
