/*
 * Shows the children of one folder item as a tree, using the profile that owns that folder, and
 * keeps the view current with a file watcher while it is showing. load delegates to
 * loadFolderItems, which refreshes the folder, lists its children and, if this view is still
 * showing, starts a SingleFileWatch whose callbacks either reopen the folder or patch single items
 * in the shared items view. Watcher registration and dispose both lock on this object, so a view
 * that is disposed early does not leave its watcher registered. createBreadCrumb stores the bar
 * that findDriveItem later walks, and the context menu offers New and Paste only for writable
 * local folders.
 */
package app.ui.itemview;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import app.files.Clipboard2;
import app.files.DriveItemPane;
import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.BreadCrumbFactory;
import app.files.DatabaseManager2;
import app.files.MainView;

import java.io.File;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeItem;

import org.controlsfx.control.BreadCrumbBar;

import app.accountsetup.AppProfile;
import app.sync.SingleFileWatch;

public class FolderCollection extends BaseItemView {

	private FileItem parentFileItem;	
	/**
	 * Set only by createBreadCrumb; until then findDriveItem cannot resolve a drive pane for
	 * name-editing profiles and returns null.
	 */
	BreadCrumbBar<FileItem> breadCrumbBar;
	
	AppProfile appProfile;
	
	public FolderCollection(FileItem parentFileItem) {
		super(0);
		this.parentFileItem = parentFileItem;
	}
	
	public FileItem getParentFileItem() {
		return parentFileItem;
	}

	public FileItem[] loadFolderItems() {
		
		super.load();
		
		AppProfile appProfile = getAppProfile();
		AppProfile.refreshFileItem(parentFileItem);
		
		FileItem[] items = appProfile.getChildFileItems(parentFileItem);
		
		// Start a background process that will keep items fresh as things go on
		if (getFileItemsView().isShowing(getShowingID())) {
			// The watcher starts only when the items view reports this view's showing id as
			// current.
			startFolderWatch();
		}
		
		return items;
	}
		
	@Override
	public String getTitle() {
		return null;
	}
	
	@Override
	public BreadCrumbBar<FileItem> createBreadCrumb(MainView fileCollectionController) {
		AppProfile profile = DatabaseManager2.getInstance().
				getProfileForFile(parentFileItem);
		breadCrumbBar = BreadCrumbFactory.create(profile, parentFileItem, fileCollectionController); 
		return breadCrumbBar;
	}
	
	@Override
	public boolean isFileBased() {
			return false;
	}
	
	public AppProfile getAppProfile() {
		// The profile is looked up on first call and cached for the life of this view.
		if (appProfile==null) {
			appProfile = DatabaseManager2.getInstance().
				getProfileForFile(parentFileItem);			
		}
		return appProfile;
	}
	
	@Override
	public int getLayoutType() {
		return 0;
	}

	@Override
	public String getSubtitle() {
		return parentFileItem.getName();
	}
	
	// Return the drive item containing this control
	@Override
	public DriveItemPane findDriveItem(MainView fileCollectionController) {
		AppProfile appProfile = getAppProfile(); 
		 
		// Name-editing profiles map to the drive pane of the breadcrumb's root item,
		// upload-capable ones map to the cloud pane holding the profile itself, and any other
		// profile gets null.
		if (appProfile.canEditNames()) {
			
			if (breadCrumbBar!=null) {
				// Find the parent root item, if any
				FileItem rootItem = null;
				// Walks up from the selected crumb and stops at the first item whose parent id is
				// 1; e.g. for a path A > B > C where only A has parent id 1, the walk from C
				// resolves to A. If no crumb qualifies, rootItem stays null and null is returned.
				TreeItem<FileItem> item = breadCrumbBar.getSelectedCrumb();
					while (item!=null) {
					FileItem fileItem = item.getValue();
						if (fileItem.getParentId()==1) {

						rootItem = fileItem;
						break;
					}
					item = item.getParent();
				}
							
				if (rootItem!=null) {
					// Find the drive item of the root item
					DriveItemPane[] items = fileCollectionController.getDriveItems();
					for (DriveItemPane item2 : items) {
						// Identity comparison: the pane's user data must be the very same FileItem
						// instance as the crumb's value.
						if (item2.getUserData()==rootItem) {
							return item2; 
						}
					}
				}		
			}
			
		} else if (appProfile.canUpload()) {
			// Find the cloud item that represents it
			DriveItemPane[] items = fileCollectionController.getCloudItems();
			for (DriveItemPane item2 : items) {
				if (item2.getUserData()==appProfile) {
					return item2;
				}
			}
		}
		return null;
	}

	/**
	 * Replaced by each startFolderWatch call; dispose unregisters whichever watcher is held here.
	 */
	SingleFileWatch folderWatcher;
	
	private void startFolderWatch() {
		// The onError, onStart and onStop events reopen the whole folder through the controller,
		// while the per-child events patch single items, and only while this view is still
		// showing.
		folderWatcher = new SingleFileWatch(parentFileItem) {
			
			@Override
			public void onError() {
				System.out.println("rootReload");
				// Platform.runLater moves the reopen onto the JavaFX application thread, whatever
				// thread calls the watcher.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						getFileItemsView().getFileCollectionController().openFileItem(parentFileItem);
					}
					
				});
			}

			@Override
			public void onStart() {
				System.out.println("rootChanged");
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						getFileItemsView().getFileCollectionController().openFileItem(parentFileItem);
					}
					
				});				
			}

			@Override
			public void onStop() {
				System.out.println("rootAttribsModified");
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						getFileItemsView().getFileCollectionController().openFileItem(parentFileItem);
					}
					
				});
			}

			@Override
			public void onFileRemoved(String name) {
				System.out.println("childWasReplaced " + name);
				if (getFileItemsView().isShowing(getShowingID())) {
					getFileItemsView().addPathItem(getShowingID(), parentFileItem.getProfileId(), name);
				}
			}

			@Override
			public void onFileRenamed(String oldName, String newName) {
				System.out.println("childWasRenamed oldFile " + oldName + " --> " + newName);
				if (getFileItemsView().isShowing(getShowingID())) {

					// Remove the old name
					getFileItemsView().removePathItem(getShowingID(), parentFileItem.getProfileId(), oldName);

					// Add the new name
					FileItem fileItem = getAppProfile().getFileItemByPath(newName, 286331153);
					// If the new name does not resolve to an item, only the removal of the old
					// name takes effect.
					if (fileItem!=null) {
						getFileItemsView().addItems(getShowingID(), new FileItem[] { fileItem });						
					}
				}
			}

			@Override
			public void onFileAdded(String name) {
				System.out.println("childWasRemoved " + name);
				if (getFileItemsView().isShowing(getShowingID())) {
					getFileItemsView().removePathItem(getShowingID(), parentFileItem.getProfileId(), name);
				}
			}

			@Override
			public void onFileModified(String name) {
				System.out.println("childWasModified " + name);
				if (getFileItemsView().isShowing(getShowingID())) {
					getFileItemsView().addPathItem(getShowingID(), parentFileItem.getProfileId(), name);
				}
			}

			@Override
			public void onDirCreated(String name) {
				System.out.println("childWasAdded " + name);
				if (getFileItemsView().isShowing(getShowingID())) {
					FileItem fileItem = getAppProfile().getFileItemByPath(name, 286331153);
					if (fileItem!=null) {
						getFileItemsView().addItems(getShowingID(), new FileItem[] { fileItem });
					}
				}
			}

			@Override
			public void onDirDeleted(String name) {
				System.out.println("childAttribsModified" + name);
				if (getFileItemsView().isShowing(getShowingID())) {
					getFileItemsView().addPathItem(getShowingID(), parentFileItem.getProfileId(), name);
				}
			}		
		};
		
		// Register the watcher on a separate thread
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Locking on the collection pairs with dispose: if dispose runs first, the
				// finished check skips registration, and if registration runs first, dispose finds
				// folderWatcher and removes it.
				synchronized (FolderCollection.this) {
					if (!isFinished() && getFileItemsView().isShowing(getShowingID())) {
						getAppProfile().addProgressWatcher(folderWatcher);
					}
				}
			}			
		});
		// The thread name ends with the watcher's id, which tells registration threads apart.
		t.setName(DP.getString(67) + folderWatcher.getId());
		t.start();
	}
	
	@Override
	public BaseItemView copy() {
		return new FolderCollection(parentFileItem);
	}
	
	@Override
	public boolean isControl(FileItem controlFileItem) {
		// Control special collection container
		return true;
	}

	@Override
	public AppProfile getProfile() {
			return getAppProfile();
	}
	
	@Override
	public boolean isTree() {
			return true;
	}
	
	@Override
	public ArrayList<MenuItem> createContextMenuItems() {
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();


		// Create/paste files only supported on writeable folders
		boolean supportsContentUpdates = false;
		// Content updates need a container-type folder with profile id 0 and a non-blank location
		// that File.canWrite reports as writable; any other folder, or a null parent, gives an
		// empty menu.
		if (parentFileItem!=null && FileTypeIcons.isContainerType(parentFileItem)) {
			long profileId = parentFileItem.getProfileId();
			if (profileId==0) {
				String filePath = parentFileItem.getLocation();
				if (!AppWindow.isBlank(filePath)) {
					File f= new File(filePath); 
					if (f.canWrite()) { // The folder is writeable
						supportsContentUpdates = true;
					}
				}
			}
		}		
			
		// "New" menu
		if (supportsContentUpdates) {
			Menu newMenu = new Menu(DP.getLabel(57));
			newMenu.getItems().addAll(getFileItemsView().getFileCollectionController().createNewMenuItems(false));
			menuItems.add(newMenu);
		
			// Paste may only be valid if 'new' is allowed
			Clipboard2.ClipboardContent2 cc = Clipboard2.getInstance().getContent();
			// Paste is offered only when the clipboard holds at least one item at the time the
			// menu is built.
			if (cc!=null && cc.getItems().size()>0) {
					
				MenuItem menuItem = new MenuItem(DP.getLabel(194));
				menuItem.setOnAction(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent event) {
						// Add files to this folder
						Clipboard2.ClipboardContent2 cc = Clipboard2.getInstance().getContent();
						getFileItemsView().getFileCollectionController().pasteFileItem(cc, parentFileItem);
					}
				});
					
				if (menuItems.size()>0) {
					menuItems.add(new SeparatorMenuItem());
				}
				menuItems.add(menuItem);
			}
		}
			
		return menuItems;
	}

	@Override
	public void dispose() {
		// Holding the lock that the registration thread uses makes marking finished and
		// unregistering one step from that thread's point of view.
		synchronized (this) {
			if (isFinished()) {
				return;
			}
			markFinished();
			
			if (folderWatcher!=null) {
				getAppProfile().removeProgressWatcher(folderWatcher);
			}
		}
	}

	@Override
	public FileItem[] load() {
			return loadFolderItems();
	}
}
