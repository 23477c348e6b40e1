/*
 * Singleton that sends tag additions and removals to the profile that owns the file item, and
 * counts tag usage when an addition succeeds.
 */
package app.files;

import app.error.ItemModifyException;
import app.accountsetup.AppProfile;

public class TagManager {
	private DatabaseManager2 appDatabase;
	
	private static TagManager instance;
	private TagManager() {
		appDatabase = DatabaseManager2.getInstance();
	}
	public static TagManager getInstance() {
		if(instance==null) {
			instance = new TagManager();
		}
		return instance;
	}
	
	/**
	 * Usage rises by one only when the profile returns 1 and the tag's type is 0; the profile's
	 * result is returned unchanged.
	 */
	public int addTag(FileItem fileItem, Tag tag)throws ItemModifyException{
		AppProfile appProfile = appDatabase.getProfile(fileItem.getProfileId());
		int res = appProfile.addTag(fileItem, tag);
		if(res==1) {
			if(tag.getType()==0) {
				appDatabase.incrementTagUsage(tag, 1);
			}
		}
		return res;
	}
	
	/**
	 * Removal leaves the usage count untouched.
	 */
	public int removeTag(FileItem fileItem, Tag tag) throws ItemModifyException{
		AppProfile appProfile = appDatabase.getProfile(fileItem.getProfileId());
		return appProfile.removeTag(fileItem, tag);
	}

}
