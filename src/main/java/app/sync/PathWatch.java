/*
 * Holds a list of file paths for one profile so subclasses can receive onFileChanged and
 * onFileRenamed. For profile 0, start, replaceFilePaths and stop call DP to register, update and
 * unregister this object. Other profiles only keep the list and report true. The list is guarded
 * by its own lock.
 */
package app.sync;

import com.pelrivo.app.DP;

import app.accountsetup.AppProfile;
import app.files.DatabaseManager2;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PathWatch {
	static AtomicInteger idCounter = new AtomicInteger(0);
	private int id;
	private ArrayList<String> filePaths = new ArrayList<String>();
	private int profileId;
	
	public PathWatch(String[] filePaths_, int profileId_){
		synchronized(idCounter) {
			this.id = idCounter.incrementAndGet();
		}
		profileId = profileId_;
		synchronized(filePaths) {
			for (String fp: filePaths_) {
				this.filePaths.add(fp);
			}
		}
	}
	
	public String[] getFilePaths() {
		synchronized(filePaths) {
			// Returns a copy taken under the lock, so callers can iterate it while another thread
			// replaces the paths.
			return filePaths.toArray(new String[0]);
		}
	}
	
	public int getId() {
		return id;
	}
	
	public int getProfileId() {
		return profileId;
	}
	
	public AppProfile getProfile() {
		return DatabaseManager2.getInstance().getProfile(profileId);
	}
	
	public boolean isGlobal() {
		return profileId==0?true:false;
	}

	public boolean start() {
		if (isGlobal()){
			// An empty list, as after stop, makes start return false without registering.
			if (filePaths.size() > 0) {
				DP app = DP.getInstance();
				return app.registerFilesWatcher(this, getFilePaths());
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	
	public boolean stop() {
		synchronized(filePaths) {
			// Cleared before unregistering, so a later start returns false until replaceFilePaths
			// supplies paths again.
			filePaths.clear();
		}
		if (isGlobal()){
			DP app = DP.getInstance();
			return app.unregisterFilesWatcher(this);
		} else {
			return true;
		}
	}
	
	public boolean replaceFilePaths(String[] filePaths_) {
		synchronized(filePaths) {
			filePaths.clear();
			for (String fp: filePaths_) {
				filePaths.add(fp);
			}
			if (isGlobal()){
				DP app = DP.getInstance();
				// Passes the caller's array, which holds the same paths just copied into the list.
				return app.updateFilesWatcher(this, filePaths_);
			} else {
				return true;
			}
		}
	}
	
	
	public void begin() {
		start();
	}
	
	public void end() {
		stop();
	}
	
	
	
	public abstract void onFileChanged(String filePath);
	public abstract void onFileRenamed(String oldFilePath, String newFilePath);
	
}
