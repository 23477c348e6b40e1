/*
 * Builds and holds the list of favorite locations: a fixed set of entries under the user's home
 * directory, plus, on macOS, items from a tag search and, on Windows, the targets of shortcut
 * files kept in a hidden folder inside the app data directory. getInstance creates the single
 * instance and fills it once through reload, which swaps in the result of loadFavorites. Locations
 * are lower-cased into a set so an entry already added is skipped. getItems, add and remove all
 * lock on the item list, and add and remove also pass the change on to the window manager.
 */
package app.files;

import app.accountsetup.FileSystemProfile;
import app.search.engine.SearchCallback;
import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;

public class FavoritesManager {
	/**
	 * Only used by the Windows branch, to pick shortcut files when listing the favorites folder.
	 */
	static final String SHORTCUT_SUFFIX = Env.isWindows()?Env.WINDOWS_SHORTCUT_SUFFIX:Env.OTHER_SHORTCUT_SUFFIX;
	/**
	 * Folder under the app data directory that holds the Windows shortcut files.
	 */
	static final String FAVORITES_DIR_NAME = DP.passThrough(".vaf");
	private static FavoritesManager instance;
	/**
	 * The first call also loads the favorites, so later callers get an already filled list.
	 */
	public static FavoritesManager getInstance() {
		if(instance==null){
			instance = new FavoritesManager();
			instance.reload();
		}
		return instance;
	}
	/**
	 * Also serves as the lock object for every read and write of the list.
	 */
	ArrayList<FavoriteItem> items = new ArrayList<>();
	
	
	/**
	 * Clears and refills the same list rather than assigning a new one, so the lock object never
	 * changes.
	 */
	private void reload() {
		synchronized (items) {
			items.clear();
			items.addAll(loadFavorites());
		}
	}
	
	private ArrayList<FavoriteItem> loadFavorites(){
		DatabaseManager2 appDatabase = DatabaseManager2.getInstance();
		FileSystemProfile defaultProfile = appDatabase.getRootProfile();
		File userHome = new File(System.getProperty(DP.getString(45)));
		// Each candidate that does not exist, or has no matching item in the root profile, is
		// skipped.
		final File[] systemFavoritesFiles = new File[]{
				new File(userHome,DP.getLabel(120)),
				new File(userHome,DP.getLabel(121)),
				new File(userHome,DP.getLabel(122)),
				new File(userHome,DP.passThrough("Videos")),
				new File(userHome,DP.getLabel(124)),
				new File(userHome,DP.getLabel(125))
				
		};
		final HashSet<String> filesPathSet = new HashSet<>();
		final ArrayList<FavoriteItem> favoriteItems = new ArrayList<>();
		for (File file : systemFavoritesFiles) {
			if (!file.exists()) {
				continue;
			}
			FileItem fileItem  = defaultProfile.getFileItemByPath(file.getAbsolutePath(),FileItem.DEFAULT_LOAD_TYPE);
			if (fileItem == null) {
				continue;
			}
			FavoriteItem favoriteItem = new FavoriteItem(fileItem);
			// Built-in entries cannot be removed; entries from the platform-specific sources below
			// are marked removable.
			favoriteItem.setRemovable(false);
			favoriteItems.add(favoriteItem);
			filesPathSet.add(file.getAbsolutePath().toLowerCase());
		}
		if(Env.isMac()){
			SearchCallback searchResultsCallback = new SearchCallback() {

				@Override
				public void onResults(int profile, String[] pathsOrStringIds, long[] fileItemIds) {
					
				}

				@Override
				public void onFileItems(FileItem[] fileItems) {
					for (FileItem fileItem : fileItems) {
						FavoriteItem favoriteItem = new FavoriteItem(fileItem);
						favoriteItem.setRemovable(true);
						boolean alreadyExists = false;
						// An item with a blank location is never treated as a duplicate:
						// alreadyExists stays false, so it is added and nothing is put in the path
						// set.
						if(!AppWindow.isBlank(fileItem.getLocation())) {
							alreadyExists = filesPathSet.contains(fileItem.getLocation().toLowerCase());
						}
						if(!alreadyExists) {
							favoriteItems.add(favoriteItem);	
							if(!AppWindow.isBlank(fileItem.getLocation())) {
								filesPathSet.add(fileItem.getLocation().toLowerCase());
							}
						}	
					}
				}

				@Override
				public void onDone() {
				}
			};
			// Results come back through onFileItems, which appends to the same list and path set
			// used above.
			SearchFactory.getInstance().searchByTag(DatabaseManager2.getInstance().getRootTag(), searchResultsCallback, true, false);
		}
		else if(Env.isWindows()) {
			File favDir = new File(DP.getInstance().getAppConfig().getDataDir(),FAVORITES_DIR_NAME);
			
			// Creating the folder first means listFiles runs against an existing directory.
			favDir.mkdirs();
			DP.getInstance().getPlatform().setHidden(favDir, true);
			File[] shortcutFiles = favDir.listFiles(new FileFilter() {
				
				/*
				 * @param file pathname of file  to accept
				 * @return true if given file has shortcut suffix else false
				 *
				 */
				
				@Override
				public boolean accept(File file) {
					String fileName = file.getName();
					return fileName.endsWith(SHORTCUT_SUFFIX);
				}
			});
			for (File shortcutFile : shortcutFiles) {
				// Each shortcut is resolved to its target; blank targets and targets that no
				// longer exist are dropped.
				String filePath = DP.getInstance().resolveShortcut(shortcutFile.getAbsolutePath());
				if(!AppWindow.isBlank(filePath)) {
					File file = new File(filePath);
					if(file.exists()) {
						FileItem fileItem = defaultProfile.getFileItemByPath(file.getAbsolutePath(),FileItem.DEFAULT_LOAD_TYPE);
						if(fileItem!=null) {
							FavoriteItem favoriteItem = new FavoriteItem(fileItem);
							favoriteItem.setRemovable(true);
							boolean alreadyExists = filesPathSet.contains(fileItem.getLocation().toLowerCase());
							if(!alreadyExists) {
								// Storing the shortcut file name ties this entry to the file that
								// created it.
								favoriteItem.setShortcutFileName(shortcutFile.getName());
								favoriteItems.add(favoriteItem);	
								if(!AppWindow.isBlank(fileItem.getLocation())) {
									filesPathSet.add(fileItem.getLocation().toLowerCase());
								}
							}	
						}
						
					}
				}
			}
			
		}
		return favoriteItems;
	}
	
	/**
	 * Returns a copy, so callers can iterate without holding the lock while add or remove change
	 * the list.
	 */
	public FavoriteItem[] getItems() {
		synchronized (items) {
			return items.toArray(new FavoriteItem[]{});
		}
	}
	
	/**
	 * The lock is released before the window manager is notified.
	 */
	public void add(FavoriteItem favoriteItem) {
		synchronized (items) {
			items.add(favoriteItem);
		}
		AppWindowManager.getInstance().addFavorite(favoriteItem);
	}
	
	/**
	 * Removes the first element equal to the argument; nothing happens if it is not in the list.
	 */
	public void remove(FavoriteItem favoriteItem) {
		synchronized (items) {
			items.remove(favoriteItem);
		}
		AppWindowManager.getInstance().removeFavorite(favoriteItem);
	}

}
