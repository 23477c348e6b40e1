/*
 * Gives the item views of the file browser a base class with defaults that subclasses override. It
 * holds the view type, the FileItemsBase host set from outside, a showing ID, and the loaded and
 * finished flags. Most hooks return null, false or true. The capability checks are true by
 * default, so a subclass only overrides the operations it refuses. A view is created, given its
 * host by setFileItemsView, loaded, and finally disposed. Subclasses call super.load() to set the
 * loaded flag, and they use markFinished with isFinished so that dispose runs once.
 */
package app.ui.itemview;

import app.accountsetup.AppProfile;
import app.action.Mapper;
import app.files.AppWindowController;
import app.files.DriveItemPane;
import app.files.FileItem;
import app.files.MainBrowserPane;
import app.files.MainView;
import app.fileview.FileItemsBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;

import org.controlsfx.control.BreadCrumbBar;

public abstract class BaseItemView {

	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;
	public static final int TYPE_6 = 6;
	public static final int TYPE_7 = 7;
	
	public static final int TYPE_8 = 8;
	public static final int TYPE_9 = 9;
	public static final int TYPE_10 = 10;
	public static final int TYPE_11 = 11;
	public static final int TYPE_12 = 12;
	
	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;
	public static final int MODE_4 = 4;
	public static final int MODE_5 = 5;
	
	/**
	 * Fixed at construction and returned by getType(); it is separate from getLayoutType().
	 */
	private int viewType;
	
	/**
	 * Set through setFileItemsView; subclass loads such as EmailAttachmentsView's dereference it,
	 * so it must be set before load() runs.
	 */
	protected FileItemsBase fileItemsView;
	
	/**
	 * Subclasses pass this to the host's isShowing and addItems, so late updates only reach the
	 * listing that this view is showing.
	 */
	private int showingID;
	
	/**
	 * Starts false, so needsLoad() is true until some load() call reaches this class's load().
	 */
	protected boolean loaded;
	protected boolean finished;
	
	public BaseItemView(int type) {
		this.viewType = type;
	}
	
	public int getType() {
		return viewType;
	}
	
	public FileItemsBase getFileItemsView() {
		return fileItemsView;
	}

	public void setFileItemsView(FileItemsBase fileItemsView) {
		this.fileItemsView = fileItemsView;
	}
	
	public boolean needsLoad() {
		return !loaded;
	}

	/**
	 * Only flips the loaded flag and returns null; overriding loads call it through super.load()
	 * to keep needsLoad() accurate.
	 */
	public FileItem[] load() {
		loaded = true;
		return null;
	}
	
	public String getTitle() {
		return null;
	}

	public BreadCrumbBar<FileItem> createBreadCrumb(MainView fileCollectionController) {
		return null;
	}
	
	public String getTooltip() {
		return null;
	}
	
	public abstract boolean isFileBased();

	public Node createPane(MainBrowserPane folderPaneController) {
		return null;
	}
	
	public abstract int getLayoutType();
	
	public Node createActionNode(FileItem fileItem) {
		return null;
	}
	
	public Node createOverlayNode(FileItem fileItem) {
		return null;
	}
		
	public void setShowingID(int showingID) {
		this.showingID = showingID;
	}
	
	public int getShowingID() {
		return showingID;
	}
	
	/**
	 * One-way: nothing in this class resets the flag, so a disposed view stays finished.
	 */
	public void markFinished() {
		finished = true;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public abstract void dispose();

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	public abstract BaseItemView copy();

	public abstract String getSubtitle();

	public Node[] getLeftNodes() {
		return null;
	}
	
	public Node[] getRightNodes() {
		return null;
	}

	/**
	 * Capability checks from here down default to true; a subclass returns false for the
	 * operations it disallows.
	 */
	public boolean canRefresh() {
		return true;
	}
	
	public boolean canSort() {
		return true;
	}
	
	public boolean canGroup() {
		return true;
	}

	public boolean canSelectAll() {
		return true;
	}
	
	public boolean canDrag() {
		return true;
	}

	public boolean canDelete() {
		return true;
	}

	public boolean canRename() {
		return true;
	}

	public boolean canCopy() {
		return true;
	}

	public boolean canEdit() {
		return true;
	}
	
	public boolean canPaste() {
		return true;
	}

	public DriveItemPane findDriveItem(MainView fileCollectionController) {
		return null;
	}

	/**
	 * These lists are static and shared by every view; Arrays.asList gives fixed-size lists, so
	 * add or remove throws UnsupportedOperationException.
	 */
	static List<Integer> DEFAULT_IDS = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
	
	static List<Integer> PAIR_IDS = Arrays.asList(1, 2);
	
	static List<Integer> EXTENDED_IDS = Arrays.asList(1, 100, 101, 102, 2, 7, 103);
	
	static List<Integer> BASE_IDS = Arrays.asList(1, 100, 101, 102, 2, 7);
	
	public List<Integer> getAllowedIds() {
		return DEFAULT_IDS;
	}
	
	/**
	 * A single static array of two zeros is returned to every view that keeps this default, so
	 * writing into it changes the result for all of them.
	 */
	static int [] pairBuffer = new int[2];
	public int[] getPairIds() {
		return pairBuffer;
	}

	public Image getIcon(FileItem fileItem) {
		return null;
	}
	
	public Image getBadgeIcon(FileItem fileItem) {
		return null;
	}
	
	public double getIconScale(FileItem fileItem) {
		return 1.0;
	}

	public boolean isControl(FileItem controlFileItem) {
		return false;
	}
	
	public AppProfile getProfile() {
		return null;
	}
	
	public boolean supportsDrop() {
		return true;
	}
		
	public boolean hasPendingAction() {
		return false;
	}

	public abstract boolean isTree();
	
	public ArrayList<MenuItem> createMenuItems(FileItem[] selectedFileItems) {
		return null;
	}
	
	/**
	 * No-op by default; subclasses with menus handle the chosen item here.
	 */
	public void runMenuAction(AppWindowController appWindow, MenuItem strTag, FileItem[] selectedFileItems, final Mapper<Void, String> afterActionCallback) {
		
	}
	
	public boolean supportsSearch() {
		return true;
	}
	
	public ArrayList<MenuItem> createContextMenuItems() {
		return null;
	}
}
