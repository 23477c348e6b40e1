/*
 * Defines the base for a source of file items: a factory builds the concrete subclass from a type
 * code, gives it the shared DatabaseManager2 instance, sets its ID and type, loads its
 * configuration and then calls initialize, which builds the context menu items. Subclasses supply
 * the storage operations. The base keeps the watcher and listener lists, fans item changes out to
 * the listeners, and builds and dispatches the shared context menu items. It also detects and
 * applies edits onto a copy of an item and holds simple status fields. The menu item fields must
 * exist, through initialize or createMenuItems, before any menu method runs, and because those
 * items are shared, every menu query rewrites some of their labels.
 */
package app.accountsetup;

import app.action.ConditionalFileAction;
import app.action.FileActionSink;
import app.action.Mapper;
import app.error.FolderExistsException;
import app.fileops.FileItemAction;
import app.error.ItemModifyException;
import app.fileview.ActionFactory;
import app.fileview.ActionRecord;
import app.files.AppWindowController;
import app.files.AppWindowManager;
import app.files.AttributeValue;
import app.files.Clipboard2;
import app.files.DatabaseManager2;
import app.files.FileItem;
import app.files.FileTypeIcons;
import app.files.Tag;
import app.files.TagUtils;
import app.search.SearchInfo;
import app.search.engine.ProfileSearcher;
import app.search.engine.SearchCallback;
import app.sync.MultiFileWatch;
import app.sync.PathWatch;
import app.sync.SingleFileWatch;
import app.toolkit.AppLogger;
import app.ui.itemview.FolderCollection;
import com.pelrivo.app.DP;
import com.pelrivo.app.DateValue;
import com.pelrivo.app.Env;
import database.InitialRowsProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.util.Callback;

abstract public class AppProfile implements InitialRowsProvider {
	/**
	 * Null until setAppDatabase runs; both factory methods set it before loadConfig, and
	 * subclasses query it for stored items.
	 */
	DatabaseManager2 appDatabase;

	private int profileId;
	private int profileType;
	private int profileConfig;

	/**
	 * In the shown code only MODE_ALL is read, by getMenuItemsFor, which compares it with the
	 * configured app ID.
	 */
	public static final int MODE_SINGLE = 1;
	public static final int MODE_MULTI = 2;
	public static final int MODE_ALL = 3;

	public static final int LOAD_CACHED = 1;
	public static final int LOAD_FRESH = 2;

	public void setAppDatabase(DatabaseManager2 appDatabase) {
		this.appDatabase = appDatabase;
	}

	public int getProfileId() {
		return profileId;
	}

	public void setProfileId(int id) {
		profileId = id;
	}

	public int getProfileType() {
		return profileType;
	}

	public void setProfileType(int type) {
		profileType = type;
	}

	public int getProfileConfig() {
		return profileConfig;
	}

	public void setProfileConfig(int config) {
		profileConfig = config;
	}

    /**
     * -------------------------------------------------------------------------
     * Profile-specific information and stuffs
     * -------------------------------------------------------------------------
     */

    /**
     * Creates the default file system profile.
     */
    public static AppProfile createDefaultProfile() {
		// Uses type 0 and ID 0, not the type code 1 that createProfile maps to the same class.
		AppProfile appProfile = new FileSystemProfile();
		appProfile.setAppDatabase(DatabaseManager2.getInstance());
		appProfile.setProfileType(0);
		appProfile.setProfileId(0);

		// A failing configuration load is only logged, so initialize still runs and the menu items
		// always exist on the returned profile.
		try {
			appProfile.loadConfig(null);
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		// Runs after loadConfig so that initialization sees the loaded configuration.
		appProfile.initialize();

		return appProfile;
	}

    /**
     * Maps the type code to a subclass, for example 101 gives DropBoxFileSystem. Any other code
     * returns null without touching the database. An exception from loadConfig propagates to the
     * caller and skips initialize.
     */
    public static AppProfile createProfile(int id, int type, String config) throws Exception {
        AppProfile appProfile = null;
        switch (type) {
            case 1:
                appProfile = new FileSystemProfile();
                break;
            case 101:
                appProfile = new DropBoxFileSystem();
                break;
            case 1000:
                appProfile = new EmailAttachmentsProfile();
                break;
            default:
                break;
        }

        // The database must be set before loadConfig, because subclasses may read stored items
        // while configuring.
        if (appProfile != null) {
            appProfile.setAppDatabase(DatabaseManager2.getInstance());
            appProfile.setProfileId(id);
            appProfile.setProfileType(type);
            appProfile.loadConfig(config);
            appProfile.initialize();
        }
        return appProfile;
    }

    abstract public boolean canSearch();

    abstract public boolean canEditNames();

    abstract public boolean canUpload();

    abstract public boolean canDownload();

    // config
    abstract public void loadConfig(String config) throws Exception;

    abstract public String getTypeName();

    abstract public FileItem createFileItem();

    abstract public void registerFileItem(FileItem child);

    abstract public FileItem getParentFileItem(FileItem fileItem) throws FolderExistsException;

    abstract public FileItem updateFileItem(FileItem fileItem,
                                            Map<String, Object> additionalConfigs,
                                            Integer newType,
                                            String newName,
                                            FileItem parentFileItem,
                                            Tag[] tags, String[] keywords,
                                            AttributeValue[] attributeValues) throws ItemModifyException;

    /**
     * The callback lets an implementation report the outcome of a rename later, not through the
     * return value.
     */
    abstract public void renameFileItem(FileItem fileItem, String newName, Mapper<String, Void> callback) throws ItemModifyException;

    abstract public int addTag(FileItem fileItem, Tag tag) throws ItemModifyException;

    abstract public int removeTag(FileItem fileItem, Tag tag) throws ItemModifyException;


    abstract public boolean isFolder(FileItem src);

    abstract public boolean deleteFileItems(FileItem[] fileItems) throws ItemModifyException;

    abstract public boolean shareFileItems(long ownerHandle, boolean delete, FileItem[] fileItems);

    abstract public String getProfileKey();

    abstract public void loadThumbnail(FileItem fileItem, ImageView imageView, int width, int height,
                                       int maxWidth,  int maxHeight,
                                       boolean useCache, boolean forceReload,
                                       Callback<Image, Void> callback);

    abstract public void loadIcon(FileItem fileItem, ImageView imageView, int typeCode);

    abstract public void editFileItem(FileItem fileItem);

    abstract public boolean isEditable(FileItem fileItem);

    /**
     * A Vector whose list is also the lock for add and remove. begin and end are called outside
     * that lock.
     */
    private List<MultiFileWatch> statusWatchers = new Vector<MultiFileWatch>();

    public void addStatusWatcher(MultiFileWatch statusWatcher) {
        synchronized (statusWatchers) {
            statusWatchers.add(statusWatcher);
        }
        // Starts the watcher only after it is in the list.
        statusWatcher.begin();
    }

    public void removeStatusWatcher(MultiFileWatch statusWatcher) {
        synchronized (statusWatchers) {
            statusWatchers.remove(statusWatcher);
        }
        // end is called even when the watcher was never registered, because the result of remove
        // is not checked.
        statusWatcher.end();
    }

    /**
     * Same register-then-begin and remove-then-end pattern as the status watchers.
     */
    private List<SingleFileWatch> progressWatchers = new Vector<SingleFileWatch>();

    public void addProgressWatcher(SingleFileWatch progressWatcher) {
        synchronized (progressWatchers) {
            progressWatchers.add(progressWatcher);
        }
        progressWatcher.begin();
    }

    public void removeProgressWatcher(SingleFileWatch progressWatcher) {
        synchronized (progressWatchers) {
            progressWatchers.remove(progressWatcher);
        }
        progressWatcher.end();
    }

    /**
     * Same pattern again for path watchers.
     */
    private List<PathWatch> fileWatchers = new Vector<PathWatch>();

    public void addFileWatcher(PathWatch fileWatcher) {
        synchronized (fileWatchers) {
            fileWatchers.add(fileWatcher);
        }
        fileWatcher.begin();
    }

    public void removeFileWatcher(PathWatch fileWatcher) {
        synchronized (fileWatchers) {
            fileWatchers.remove(fileWatcher);
        }
        fileWatcher.end();
    }

    /**
     * -------------------------------------------------------------------------
     * File item-specific events & menu items
     * -------------------------------------------------------------------------
     */

    private List<ConditionalFileAction> fileItemListeners = new Vector<ConditionalFileAction>();

    /**
     * After adding the action, its condition is prepared with this profile, so the condition can
     * hook into the profile it now watches.
     */
    public void addFileItemListener(ConditionalFileAction cfa) {
        synchronized (this.fileItemListeners) {
            this.fileItemListeners.add(cfa);
        }
        FileItemAction condition = cfa.getCondition();
        condition.prepare(cfa, this);
    }

    public void removeFileItemListener(ConditionalFileAction cfa) {
        synchronized (this.fileItemListeners) {
            this.fileItemListeners.remove(cfa);
        }
        FileItemAction condition = cfa.getCondition();
        // Undoes the prepare step; as with the watchers, this runs even if the action was not in
        // the list.
        condition.finish(cfa, this);
    }

    /**
     * Every non-null listener receives the old and new item, the change flags in detectChanges
     * order and the parameter map. Listeners run while the list lock is held, so other threads
     * that add or remove listeners wait until notification ends. A listener that changes the list
     * on the same thread would break the Vector's fail-fast iteration.
     */
    public void notifyFileItemChanged(FileItem oldFileItem, FileItem newFileItem,
                                      Map<String, Object> additionalConfigs, boolean[] change,
                                      Map<String, Object> paramsMap) {

        synchronized (fileItemListeners) {
            // Iterating as FileActionSink relies on ConditionalFileAction being such a sink.
            for (FileActionSink fileItemListener : fileItemListeners) {
                if (fileItemListener != null) {
                    fileItemListener.applyWithOptions(oldFileItem, newFileItem, change, paramsMap);
                }
            }
        }
        synchronized (fileItemListeners) {
            for (FileActionSink listener : fileItemListeners) {
            }
        }
        synchronized (fileItemListeners) {
            for (FileActionSink listener : fileItemListeners) {
            }
        }
        synchronized (fileItemListeners) {
            for (FileActionSink listener : fileItemListeners) {
            }
        }
        synchronized (fileItemListeners) {
            for (FileActionSink listener : fileItemListeners) {
            }
        }
    }


    /**
     * Hook for subclasses; the base does nothing on close.
     */
    public void onClosed() {
    }

    /**
     * -------------------------------------------------------------------------
     * File item-specific events & menu items
     * -------------------------------------------------------------------------
     */

    MenuItem cutItem, copyItem, renameItem, deleteItem, editItem, propertiesItem, favoriteItem, moveItem, shareItem;

    /**
     * A subclass that overrides this without calling super leaves the menu fields null.
     * getMenuItemsFor would then fail on the first setText call.
     */
    protected void initialize() {
        createMenuItems();
    }

    /**
     * Each call creates new MenuItem objects. handleMenuAction matches by identity, so items taken
     * from an earlier call stop matching afterwards.
     */
    public void createMenuItems() {
        editItem = new MenuItem(DP.getLabel(106));
        propertiesItem = new MenuItem(DP.getLabel(253));
        favoriteItem = new MenuItem(DP.getLabel(254));
        cutItem = new MenuItem(DP.getLabel(255));
        copyItem = new MenuItem(DP.getLabel(157));
        renameItem = new MenuItem(DP.getLabel(256));
        moveItem = new MenuItem(DP.getLabel(192));
        shareItem = new MenuItem(DP.getLabel(196));

        // The delete label depends on the full-version flag; getMenuItemsFor repeats this choice
        // when it resets the label.
        deleteItem = new MenuItem(Env.isFullVersion() ? DP.getLabel(331) :
                DP.getLabel(22));

        // Every item gets its own HashMap as user data; the casts below that store the TYPE codes
        // rely on this.
        editItem.setUserData(new HashMap<>());
        propertiesItem.setUserData(new HashMap<>());
        favoriteItem.setUserData(new HashMap<>());
        cutItem.setUserData(new HashMap<>());
        copyItem.setUserData(new HashMap<>());
        renameItem.setUserData(new HashMap<>());
        moveItem.setUserData(new HashMap<>());
        shareItem.setUserData(new HashMap<>());
        deleteItem.setUserData(new HashMap<>());

        // Assign an identifier to the menu item based on the menu item type
        ((HashMap<String, Object>) editItem.getUserData()).put("TYPE", 5);
        ((HashMap<String, Object>) propertiesItem.getUserData()).put("TYPE", 6);
        ((HashMap<String, Object>) favoriteItem.getUserData()).put("TYPE", 7);
        ((HashMap<String, Object>) cutItem.getUserData()).put("TYPE", 1);
        ((HashMap<String, Object>) copyItem.getUserData()).put("TYPE", 2);
        ((HashMap<String, Object>) renameItem.getUserData()).put("TYPE", 3);
        ((HashMap<String, Object>) moveItem.getUserData()).put("TYPE", 8);
        ((HashMap<String, Object>) shareItem.getUserData()).put("TYPE", 9);
        ((HashMap<String, Object>) deleteItem.getUserData()).put("TYPE", 4);
    }

    /**
     * Builds a new list each time, but it holds the same nine shared items in a fixed order.
     * getCommonMenuItems keeps this order.
     */
    public ArrayList<MenuItem> getMenuItems() {
        ArrayList<MenuItem> menuItems = new ArrayList<>();

        menuItems.add(editItem);
        menuItems.add(propertiesItem);
        menuItems.add(favoriteItem);
        menuItems.add(cutItem);
        menuItems.add(copyItem);
        menuItems.add(renameItem);
        menuItems.add(moveItem);
        menuItems.add(shareItem);
        menuItems.add(deleteItem);

        return menuItems;
    }

    /**
     * Dispatches on the identity of the clicked item. Every branch except delete calls afterAction
     * right away. Delete hands afterAction to runFileAction instead. An unknown source does
     * nothing and never calls afterAction.
     */
    public void handleMenuAction(AppWindowController appWindow,
                                 MenuItem menuItemSource,
                                 FileItem[] selectedItems,
                                 Mapper<Void, String> afterAction) {
        if (menuItemSource == editItem) {
            for (FileItem fileItem : selectedItems) {
                editFileItem(fileItem);
            }
            afterAction.apply(null);
        } else if (menuItemSource == propertiesItem) {
            for (FileItem fileItem : selectedItems) {
                editFileItem(fileItem);
            }
            afterAction.apply(null);
        } else if (menuItemSource == favoriteItem) {
            // Opens a separate window for each selected item, each showing a collection built from
            // that item.
            for (FileItem fileItem : selectedItems) {
                AppWindowManager appWindowManager = AppWindowManager.getInstance();
                appWindowManager.openAppWindow(AppWindowManager.AppWindowInitials.
                        forResults(new FolderCollection(fileItem)));

            }
            afterAction.apply(null);
        } else if (menuItemSource == cutItem) {
            try {
                // Cut stores the items with mode 1 and copy with mode 0. Cut and copy log a
                // failure and still call afterAction.
                Clipboard2.getInstance().setItems(selectedItems, 1);
            } catch (Throwable t) {
                AppLogger.logException(t);
            }
            afterAction.apply(null);
        } else if (menuItemSource == copyItem) {
            try {
                Clipboard2.getInstance().setItems(selectedItems, 0);
            } catch (Throwable t) {
                AppLogger.logException(t);
            }
            afterAction.apply(null);
        } else if (menuItemSource == renameItem) {
            for (FileItem fileItem : selectedItems) {
                // Each item is renamed through the window's favorite controller, one after
                // another.
                appWindow.getFavoriteController().rename(fileItem);
            }
            afterAction.apply(null);
        } else if (menuItemSource == moveItem) {
            // Same clipboard mode as cut, but without the catch: if it fails, the exception
            // propagates and afterAction is not called.
            Clipboard2.getInstance().setItems(selectedItems, 1);
            afterAction.apply(null);
        } else if (menuItemSource == shareItem) {
            // Appends the items to the clipboard rather than replacing its contents.
            Clipboard2.getInstance().addItems(selectedItems);
            afterAction.apply(null);
        } else if (menuItemSource == deleteItem) {
            appWindow.runFileAction(afterAction, selectedItems);
        }
    }

    /**
     * With one selected item this returns that item's list and leaves the labels at their
     * defaults. Otherwise it starts from all nine items and drops any item that some selected item
     * lacks. For example, a plain file (edit, move, share, delete) plus a type 0 folder
     * (properties, rename, move, share, delete) leaves move, share and delete. An empty selection
     * keeps all nine, with a count of 0 in the labels.
     */
    public ArrayList<MenuItem> getCommonMenuItems(FileItem[] selectedItems) {
        if (selectedItems.length == 1) {
            return getMenuItemsFor(selectedItems[0]);
        }

        ArrayList<MenuItem> allMenuItems = this.getMenuItems();
        ArrayList<MenuItem> commonMenuItems = new ArrayList<>(allMenuItems);

        for (FileItem fileItem : selectedItems) {
            // Each call resets the move, share and delete labels, which is why the count labels
            // are written only after this loop.
            ArrayList<MenuItem> menuItemsOnFileItem = getMenuItemsFor(fileItem);

            // Take out the menu items that are not in this menu item list
            for (MenuItem menuItem : allMenuItems) {
                if (!menuItemsOnFileItem.contains(menuItem)) {
                    commonMenuItems.remove(menuItem);
                }
            }
        }

        // Update the labels of the menu items to reflect the number of items being operated on
        if (commonMenuItems.contains(moveItem)) {
            // The count fills the template through String.format; for two items the move label
            // shows 2.
            String template = DP.getLabel(258);
            moveItem.setText(String.format(template, selectedItems.length));
        }

        if (commonMenuItems.contains(shareItem)) {
            String template = DP.getLabel(259);
            shareItem.setText(String.format(template, selectedItems.length));
        }

        if (commonMenuItems.contains(deleteItem)) {
            if (Env.isFullVersion()) {
                // The full version uses this literal text, passed through DP, instead of a
                // looked-up label.
                String template = DP.passThrough("Delete (%d items)");
                deleteItem.setText(String.format(template, selectedItems.length));
            } else {
                String template = DP.getLabel(260);
                deleteItem.setText(String.format(template, selectedItems.length));
            }
        }

        return commonMenuItems;
    }

    /**
     * Restores the default move, share and delete labels first, because getCommonMenuItems may
     * have left count text on these shared items. A plain file gets edit, move, share and delete.
     * A package or scanned file gets the same plus favorite, but only in the pro version.
     * Otherwise the folder type code decides: 0 gives properties, rename, move, share and delete.
     * Code 1010 gives properties, plus move and share when the app ID equals MODE_ALL. Code 1011
     * gives only that conditional move and share. Any other code gives an empty list.
     */
    public ArrayList<MenuItem> getMenuItemsFor(FileItem fileItem) {
        ArrayList<MenuItem> menuItems = new ArrayList<>();

        moveItem.setText(DP.getLabel(192));
        shareItem.setText(DP.getLabel(196));
        deleteItem.setText(Env.isFullVersion() ? DP.getLabel(331) :
                DP.getLabel(22));


        if (fileItem.isFile()) {
            menuItems.add(editItem);
            menuItems.add(moveItem);
            menuItems.add(shareItem);
            menuItems.add(deleteItem);
        } else if (fileItem.isFilePackage() || FileTypeIcons.isScannedFile(fileItem)) {
            menuItems.add(editItem);
            if (Env.isProVersion()) {
                menuItems.add(favoriteItem);
            }
            menuItems.add(moveItem);
            menuItems.add(shareItem);
            menuItems.add(deleteItem);
        } else {
            int folderCode = fileItem.getType();
            if (folderCode == 0) {
                menuItems.add(propertiesItem);
                menuItems.add(renameItem);
                menuItems.add(moveItem);
                menuItems.add(shareItem);
                menuItems.add(deleteItem);
            } else if (folderCode == 1010) {
                menuItems.add(propertiesItem);
                if (DP.getInstance().getAppConfig().getAppId() ==
                        AppProfile.MODE_ALL) {
                    menuItems.add(moveItem);
                    menuItems.add(shareItem);
                }
            } else if (folderCode == 1011) {
                if (DP.getInstance().getAppConfig().getAppId() ==
                        AppProfile.MODE_ALL) {
                    menuItems.add(moveItem);
                    menuItems.add(shareItem);
                }
            }
        }

        return menuItems;
    }

    /**
     * Takes tags as a prepared ID string and compares it directly with the stored tag string. A
     * null argument means that field stays unchanged. Returns six flags in the order applyChanges
     * reads them; only the first four depend on the arguments.
     */
    protected boolean[] detectChanges(FileItem oldFileItem,
                                      Integer newType, String newName,
                                      FileItem newParentFileItem,
                                      String newTagIds, String newKeyIds, String attributeValues) {
        boolean typeChanged = false, nameChanged = false, parentChanged = false,
                tagsChanged = false, keywordsChanged = false, attributesChanged = false;

        if (newType != null && oldFileItem.getType() != newType) {
            typeChanged = true;
        }
        if (newName != null && !oldFileItem.getName().equals(newName)) {
            nameChanged = true;
        }
        // A parent counts as changed when either the parent ID or the profile ID differs. For
        // example, moving from parent 5 in profile 2 to parent 5 in profile 3 sets the flag.
        if (newParentFileItem != null &&
                ((oldFileItem.getParentId() != newParentFileItem.getId())
                        || (oldFileItem.getProfileId() !=
                        newParentFileItem.getProfileId()))) {

            parentChanged = true;
        }
        if (newTagIds != null && !newTagIds.equals(oldFileItem.getTags())) {
            tagsChanged = true;
        }

        return new boolean[] {typeChanged, nameChanged, parentChanged,
                tagsChanged, keywordsChanged, attributesChanged};
    }

    /**
     * Same checks as the string overload, but the Tag array is first turned into its ID string
     * through TagUtils. Tags count as changed only when that string differs from the stored one.
     */
    protected boolean[] detectChanges(FileItem oldFileItem,
                                      Integer newType, String newName,
                                      FileItem newParentFileItem,
                                      Tag[] tags, String[] keywords, AttributeValue[] attributeValues) {
        boolean typeChanged = false, nameChanged = false, parentChanged = false,
                tagsChanged = false, keywordsChanged = false, attributesChanged = false;

        if (newType != null && oldFileItem.getType() != newType) {
            typeChanged = true;
        }
        if (newName != null && !oldFileItem.getName().equals(newName)) {
            nameChanged = true;
        }
        if (newParentFileItem != null &&
                ((oldFileItem.getParentId() != newParentFileItem.getId())
                        || (oldFileItem.getProfileId() !=
                        newParentFileItem.getProfileId()))) {

            parentChanged = true;
        }
        if (tags != null) {
            String tagString = TagUtils.tagIdsString(tags);
            if (!tagString.equals(oldFileItem.getTags())) {
                tagsChanged = true;
            }
        }

        return new boolean[] {typeChanged, nameChanged, parentChanged,
                tagsChanged, keywordsChanged, attributesChanged};
    }

    /**
     * Applies the detected changes to a copy of the file item.
     *
     * @param change Format: [typeChanged, nameChanged, parentChanged, tagsChanged, keywordsChanged,
     *               attributeValuesChanged]
     * @return the updated copy
     */
    protected FileItem applyChanges(boolean[] change,
                                    FileItem oldFileItem,
                                    Integer newType,
                                    String newName,
                                    FileItem newParentFileItem, Tag[] tags,
                                    String[] keywords, AttributeValue[] attributeValues) {
        // Works on a copy made through createFileItem, so the old item is never changed and the
        // copy keeps this profile's FileItem subclass. A set parent flag needs a non-null new
        // parent, and a set tag flag needs a non-null tag array.
        FileItem newFileItem = cloneFileItem(oldFileItem);
        boolean typeChanged = change[0];
        boolean nameChanged = change[1];
        boolean parentChanged = change[2];
        boolean tagsChanged = change[3];
        boolean keywordsChanged = change[4];
        boolean attributeValuesChanged = change[5];

        if (typeChanged) {
            newFileItem.setType(newType);
        }

        if (nameChanged) {
            newFileItem.setName(newName);
        }

        if (parentChanged) {
            newFileItem.setParentId(newParentFileItem.getId());
            newFileItem.setProfileId(newParentFileItem.getProfileId());
        }

        if (tagsChanged) {
            String tagsStr = TagUtils.tagIdsString(tags);
            newFileItem.setTags(tagsStr);
        }

        // Refreshed on every call, even when no flag is set.
        newFileItem.setModifiedAt(new DateValue(new Date()));

        return newFileItem;
    }

    /**
     * Creates the copy through createFileItem so it has the profile's own item subclass, then
     * moves each listed property across through its setter, including the ID, so both objects name
     * the same item.
     */
    public FileItem cloneFileItem(FileItem cloned) {
        FileItem newFileItem = createFileItem();
        newFileItem.setId(cloned.getId());
        newFileItem.setParentId(cloned.getParentId());
        newFileItem.setName(cloned.getName());
        newFileItem.setFile(cloned.isFile());
        newFileItem.setType(cloned.getType());
        newFileItem.setContentType(cloned.getContentType());
        newFileItem.setTags(cloned.getTags());
        newFileItem.setCreatedAt(cloned.getCreatedAt());
        newFileItem.setModifiedAt(cloned.getModifiedAt());
        newFileItem.setProfileId(cloned.getProfileId());
        newFileItem.setLocation(cloned.getLocation());
        newFileItem.setImage(cloned.getImage());
        newFileItem.setStringId(cloned.getStringId());
        newFileItem.setStringParentId(cloned.getStringParentId());
        newFileItem.setUniqueId(cloned.getUniqueId());
        newFileItem.setInDB(cloned.isInDB());
        newFileItem.setEjectable(cloned.isEjectable());
        newFileItem.setUnModifiable(cloned.isUnModifiable());
        newFileItem.setHidden(cloned.isHidden());
        newFileItem.setChildrenLoaded(cloned.areChildrenLoaded());
        newFileItem.setFilePackage(cloned.isFilePackage());
        newFileItem.setSize(cloned.getSize());

        return newFileItem;
    }

    /**
     * Defaults to a flat source; JsonAppProfile returns true.
     */
    public boolean isTreeBased() {
        return false;
    }

    public static final int SORT_ASC = 0, SORT_DESC = 1;

    /**
     * Writes the type name as this profile's configuration under its ID in the shared database.
     */
    protected void saveProfile() {
        DatabaseManager2.getInstance().updateProfileConfig(getProfileId(), getTypeName());
    }

    public void expandChildren(FileItem fileItem, int expandFor) {

    }

    /**
     * Turns the action into a string through ActionFactory and passes it to the subclass's
     * recordAction.
     */
    public void logFileAction(FileItem fileItem, ActionRecord action) {
        String actionStr = ActionFactory.serialize(action);
        recordAction(fileItem, actionStr);
    }

    abstract public void recordAction(FileItem fileItem, String action);

    abstract public ActionRecord[] getAvailableActions(FileItem fileItem);

    /**
     * @return The file item serving as the root for this file collection/file source.
     */
    abstract public FileItem getRootFileItem();

    abstract public FileItem[] getRootFileItems();

    abstract public FileItem getFileItemById(long ownerId, int loadType);

    abstract public FileItem getFileItemByPath(String pathOrStringId, int loadType);

    abstract public FileItem[] getChildFileItems(FileItem parentFileItem);

    abstract public void reloadFileItem(FileItem fileItem, int loadType);

    abstract public void flushFileItem(FileItem fileItem);

    abstract public int getFileIdByPath(String pathOrStringId);

    abstract public boolean setOption(String pathOrStringId, boolean recursively);

    abstract public boolean clearOption(String pathOrStringId, boolean recursively);

    /**
     * The base returns null, not an empty array, so callers must check for null.
     */
    public FileItem[] loadChildFileItems(FileItem parentFileItem, int loadType)  {
        return null;
    }

    abstract public ProfileSearcher createSearchTask(SearchInfo searchInfo, SearchCallback callbackObject);

    abstract public FileItem getParentOf(FileItem fileItem);

    abstract public int getMaxDepth();

    /**
     * No message by default; showErrorDialog below is likewise a no-op.
     */
    public String getErrorMessage(int errorStatus) {
        return null;
    }

    public void showErrorDialog(int errorStatus, Stage ownerWindow) {
    }

    /**
     * The error status starts at 0, progress at 1 and the status text at null. The setters enforce
     * no range.
     */
    private int errorStatus = 0;
    private double progressValue = 1;
    private String statusText;

    // ---- Status objects
    public void setErrorStatus(int errorStatus) {
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return this.errorStatus;
    }


    public void setProgressValue(double progressValueStatus) {
        this.progressValue = progressValueStatus;
    }

    public double getProgressValue() {
        return this.progressValue;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return this.statusText;
    }

    /**
     * The base takes nothing from the queue and returns null. The restore and prune hooks below
     * leave the queue as it is.
     */
    public Object takeRecentItem(List<DatedName> recentItemsQueue) {
        return null;
    }

    public void restoreRecentItem(Object item, List<DatedName> recentItemsQueue) {

    }

    public void pruneRecentItems(int daysBack, List<DatedName> recentItemsQueue) {

    }

    abstract public boolean canDelete(FileItem fileItem);

    public void setHidden(FileItem fileItem, boolean status) {

    }

    public boolean isHidden(FileItem fileItem) {
        return false;
    }

    abstract public boolean canShare(FileItem fileItem);

    abstract public boolean canOpen(FileItem fileItem);

    abstract public boolean canCopy(FileItem fileItem);

    abstract public String getDisplayPath(FileItem fileItem);

    abstract public String generateFileName(FileItem parent, String name, String type);

    abstract public FileItem findFileItem(int profileId, FileItem parentFileItem,
                                          String namePath, StringBuilder backReference);

    /**
     * Each item is flushed by the profile that its own profile ID names, so a list may mix items
     * from several profiles. An empty list does nothing.
     */
    public static void refreshFileItems(List<FileItem> fileItems) {
        DatabaseManager2 appDatabase = DatabaseManager2.getInstance();
        for (FileItem fileItem : fileItems) {
            AppProfile appProfile = appDatabase.getProfile(fileItem.getProfileId());
            appProfile.flushFileItem(fileItem);
        }
    }

    /**
     * Single-item form of the lookup-then-flush step above.
     */
    public static void refreshFileItem(FileItem fileItem) {
        DatabaseManager2 appDatabase = DatabaseManager2.getInstance();
        AppProfile appProfile = appDatabase.getProfile(fileItem.getProfileId());
        appProfile.flushFileItem(fileItem);
    }

}
