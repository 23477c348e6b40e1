/*
 * Presents a caller-supplied list of file items as a tree, refreshing them through AppProfile on
 * each load and returning them as an array. The subtitle is the window title if one was set,
 * otherwise the item count followed by a label.
 */
package app.ui.itemview;

import com.pelrivo.app.DP;

import app.files.FileItem;

import java.util.List;

import app.accountsetup.AppProfile;

public class FileItemsCollection extends BaseItemView {
	
	private List<FileItem> fileItems;
	private String windowTitle;
	
	public FileItemsCollection(List<FileItem> fileItems) {
		super(6);
		this.fileItems = fileItems;
	}

	public FileItem[] loadFileItems() {
		super.load();
		// The items are refreshed in the shared list before the array snapshot is taken.
		AppProfile.refreshFileItems(fileItems);
		return fileItems.toArray(new FileItem[0]);
	}
	
	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public boolean isFileBased() {
			return true;
	}
	
	@Override
	public int getLayoutType() {
		return 0;
	}
	
	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}
	
	@Override
	public String getSubtitle() {
		if (windowTitle==null) {
			return fileItems.size() + DP.getLabel(86);
		} else {
			return windowTitle;
		}
	}

	@Override
	public BaseItemView copy() {
		// The copy reuses the same list instance but not the window title, so a copy falls back to
		// the count subtitle.
		return new FileItemsCollection(fileItems);
	}

	@Override
	public boolean isControl(FileItem controlFileItem) {
		// Control special collection container
		return true;
	}
	
	@Override
	public boolean isTree() {
			return true;
	}
	
	@Override
	public void dispose() {
		if (isFinished()) {
			return;
		}
		markFinished();
	}

	@Override
	public FileItem[] load() {
			return loadFileItems();
	}
}
