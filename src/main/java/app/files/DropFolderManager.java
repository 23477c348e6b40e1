/*
 * Reads and writes the set of drop folders in the store that Env selects: a tag search on the
 * system tag in index mode, or shortcut files in a hidden folder in shortcut mode. loadDropFolders
 * reads that store and, when it finds nothing, seeds it with recent folders through addDropFolder.
 * removeDropFolder undoes addDropFolder, and in shortcut mode it needs the shortcut file name that
 * load or add recorded on the DropFolder.
 */
package app.files;

import app.accountsetup.FileSystemProfile;
import app.error.ItemModifyException;
import app.search.SearchInfo;
import app.search.SearchQuery;
import app.search.TagCondition;
import app.search.engine.SearchCallback;
import app.search.engine.SearchRunner;
import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;
import app.toolkit.AppLogger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Maintains drop folders. In index mode a drop folder is a file item tagged with the system tag,
 * in shortcut mode it is a shortcut file kept in the shortcuts folder of the data directory.
 */

public class DropFolderManager {

	/**
	 * Fixed once at class load from the mode, so the mode must be settled before this class is
	 * first used; the same suffix filters shortcuts on load and names new ones.
	 */
	static final String shortcutExtension=Env.isShortcutMode()?Env.LINK_SUFFIX:Env.ALIAS_SUFFIX;
	/**
	 * Folder under the data directory that holds the shortcuts; only loadDropFolders creates it
	 * and marks it hidden.
	 */
	static final String shortcutsFolderName=DP.passThrough(".fifd");
	
	private static DropFolderManager instance;
	
	/**
	 * Creates the shared instance lazily on the first call and runs initialize on it once.
	 */
	public static DropFolderManager getInstance() {
		if(instance==null) {
			instance=new DropFolderManager();
			instance.initialize();
		}
		return instance;
	}

	private void initialize() {
		
	}
	
	/**
	 * Loads the drop folders; when none are found, recent folders are added as drop folders.
	 * 
	 * @return the drop folders
	 */
	DropFolder[] loadDropFolders( ) {
		ArrayList<DropFolder> dropFolders=new ArrayList<>();
		DatabaseManager2 appDatabase=DatabaseManager2.getInstance();
		FileSystemProfile appProfile=appDatabase.getRootProfile();
		if(Env.isIndexMode()) {
			
			SearchCallback searchResultsCallback =new SearchCallback() {

				@Override
				public void onFileItems(FileItem[] fileItems) {

				}

				@Override
				public void onResults(int profileId, String[] pathsOrStringIds, long[] fileIds) {
					// Each non-blank returned path becomes a drop folder; a null or empty result
					// array adds nothing.
					if (pathsOrStringIds != null && pathsOrStringIds.length>0) {
						
						for(String string:pathsOrStringIds) {
							if(!AppWindow.isBlank(string)) {
								dropFolders.add(new DropFolder(string));
							}
						}
					}
				}
				

				@Override
				public void onDone() {
					
				}
			};
			
			SearchInfo searchInfo = new SearchInfo();
			// Matches items whose tags contain the system tag, which addDropFolder puts on and
			// removeDropFolder takes off.
			SearchQuery[] searchQueries = new SearchQuery[] { new TagCondition(TagCondition.CONTAINS, appDatabase.getSystemTag())};
			searchInfo.setSearchQueries(searchQueries);
			searchInfo.setResultType(1);
			searchInfo.setMaxResultsCount(1);
			
			SearchRunner searcher = new SearchRunner(searchInfo, searchResultsCallback, true);
			searcher.start();
			
		}else if(Env.isShortcutMode()) {
			File shortcutsDir=new File(DP.getInstance().getAppConfig().getDataDir(),shortcutsFolderName);
			shortcutsDir.mkdirs();
			DP.getInstance().getPlatform().setHidden(shortcutsDir, true);
			File[]  files=shortcutsDir.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File file) {
					String fileName=file.getName();
					return fileName.endsWith(shortcutExtension);
				}
			});
			
			for(File shortcutFile:files) {
				// Each shortcut is resolved to its target; a blank or missing target is skipped,
				// and the shortcut file name is stored so removeDropFolder can delete that file
				// later.
				String filePath=DP.getInstance().resolveShortcut(shortcutFile.getAbsolutePath());
				if(!AppWindow.isBlank(filePath)) {
					File file=new File(filePath);
				if(file.exists()) {
					DropFolder dropFolder=new DropFolder(file.getAbsolutePath());
					dropFolder.setShortcutFileName(shortcutFile.getName());
					dropFolders.add(dropFolder);
				}}
			}
		}
		
		// When neither store yields a folder, each recent folder is registered with addDropFolder
		// (its result is not checked) and the recent list itself is returned.
		if(dropFolders.size()==0) {
			//no drop folders yet, look for recent items
			DropFolder[] recentDropFolders=loadRecentDropFolders();
			for(DropFolder dropFolder:recentDropFolders) {
				addDropFolder(dropFolder);
				dropFolders.add(dropFolder);
			}
			return recentDropFolders;
		}
		return dropFolders.toArray(new DropFolder[] {});
	}
	
	/**
	 * Collects seed folders: in index mode from a folder search under one parent in the root
	 * profile, in shortcut mode from favorites whose location still exists.
	 */
	private DropFolder[] loadRecentDropFolders() {
		ArrayList<DropFolder> dropFolders = new ArrayList<>();
		if (Env.isIndexMode()) {

			SearchInfo searchInfo = new SearchInfo();
			searchInfo.setResultType(1);
			searchInfo.setMaxResultsCount(1);
			searchInfo.setSearchIn(SearchInfo.SEARCH_IN_FOLDER);
			searchInfo.setSearchInSpecificParents(new SearchInfo.SearchParent[] { new SearchInfo.SearchParent(DatabaseManager2.getInstance().getRootProfile().getProfileId(), DP.getString(274)) });

			SearchCallback searchResultsCallback = new SearchCallback() {
				@Override
				public void onFileItems(FileItem[] fileItems) {
					
				}
				@Override
				public void onResults(int profileId, String[] pathsOrStringIds, long[] fileIds) {
					if (pathsOrStringIds != null && pathsOrStringIds.length>0) {
						int index=0;
						for(String path:pathsOrStringIds) {
							// Paths under /Library or /System are skipped and are not counted.
							if(!path.startsWith(DP.passThrough("/Library"))
									&& !path.startsWith(DP.passThrough("/System"))) {
								dropFolders.add(new DropFolder(path));
								index++;
							}
							// The check comes after the add, so up to 21 folders are collected:
							// the 21st kept path makes index 21 and stops the loop.
							if(index>20) {
								break;
							}
						}
					}
				}

				@Override
				public void onDone() {

				}
			};
			
			SearchRunner searcher = new SearchRunner(searchInfo, searchResultsCallback, true);
			searcher.start();

		} else if (Env.isShortcutMode()) {
			// use the favorite items as recent folders
			FavoriteItem[] favoriteItems=FavoritesManager.getInstance().getItems();
			if(favoriteItems!=null) {
				for(FavoriteItem favoriteItem:favoriteItems) {
					String location=favoriteItem.getLocation();
					if(!AppWindow.isBlank(location)) {
						File file=new File(location);
					if(file.exists()) {
						DropFolder dropFolder=new DropFolder(file.getAbsolutePath());
						dropFolders.add(dropFolder);
					}}			
					
				}
			}
		}
		return dropFolders.toArray(new DropFolder[] {});
	}

	/**
	 * Returns true only when the folder was newly recorded, either by adding the system tag to an
	 * untagged item or by createShortcut succeeding. An item not found by path, an item already
	 * tagged, or a logged tag failure gives false.
	 */
	boolean addDropFolder(DropFolder dropFolder) {
		

		if (Env.isIndexMode()) {
			DatabaseManager2 appDatabase = DatabaseManager2.getInstance();
			FileSystemProfile appProfile = appDatabase.getRootProfile();
			FileItem fileItem = appProfile.getFileItemByPath(dropFolder.folderPath, 1);

			if (fileItem != null) {
				// skip when the system tag is already on the item
			if(!TagUtils.hasTag(fileItem,appDatabase.getSystemTag())) {
				try {
					TagManager.getInstance().addTag(fileItem, appDatabase.getSystemTag());
					} catch (Exception e) {
						AppLogger.logException(e);
						return false;
					}
				return true;
			}
			}
		} else if (Env.isShortcutMode()) {
			
			File shortcutDir=new File(DP.getInstance().getAppConfig().getDataDir(),shortcutsFolderName);
			// A UUID name keeps shortcuts from clashing; the folder must already exist, and
			// loadDropFolders is what creates it.
			File shortcutLink=new File(shortcutDir,AppWindow.generateUuid()+shortcutExtension);
			String shortcutLinkPath=shortcutLink.getAbsolutePath();
			
			boolean res=DP.getInstance().createShortcut(dropFolder.folderPath, shortcutLinkPath);
			if(res) {
				// Recorded so removeDropFolder can later delete this exact file.
				dropFolder.setShortcutFileName(shortcutLink.getName());
			}
			return res;
		}
		return false;
	}

	/**
	 * In index mode an item not found by path counts as removed; otherwise the result is true only
	 * when removeTag returns 1, ItemModifyException reaches the caller, and other failures are
	 * logged and give false. In shortcut mode a missing shortcut name gives false; otherwise the
	 * file is deleted if present and true is returned.
	 */
	boolean removeDropFolder(DropFolder dropFolder) throws ItemModifyException {

		if (Env.isIndexMode()) {
			DatabaseManager2 appDatabase = DatabaseManager2.getInstance();
			FileSystemProfile appProfile = appDatabase.getRootProfile();
			FileItem fileItem = appProfile.getFileItemByPath(dropFolder.folderPath, 0);
			if (fileItem != null) {
				try {
					int res = TagManager.getInstance().removeTag(fileItem, appDatabase.getSystemTag());
					if (res == 1) {
						return true;
					} else {
						return false;
					}
				}catch(ItemModifyException e) {
					throw e;
					}
				catch (Exception e) {
					AppLogger.logException(e);
					return false;
				}
			}
			return true;
		} else if (Env.isShortcutMode()) {
			String shortcutFileName=dropFolder.getShortcutFileName();
			if(!AppWindow.isBlank(shortcutFileName)) {
				File shortcutsDir=new File(DP.getInstance().getAppConfig().getDataDir(),shortcutsFolderName);
				File shortcutLink=new File(shortcutsDir,shortcutFileName);
				if(shortcutLink.exists()) {
					shortcutLink.delete();
				}
				return true;
			}
		}
		return false;
	}
}
