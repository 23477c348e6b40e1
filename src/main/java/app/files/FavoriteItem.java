/*
 * Wraps a file item as one entry of the favorites list, passing name, location and kind queries
 * through to it and returning fallbacks when it is null. Construction marks the wrapped item with
 * a favorites icon.
 */
package app.files;

import com.pelrivo.dp.AppWindow;

public class FavoriteItem {

	private FileItem fileItem;

	private boolean removable = true;
	/**
	 * Only a file name, not a path; FavoritesPanel resolves it against the favorites folder in the
	 * data directory.
	 */
	private String shortcutFileName;

	public String getShortcutFileName() {
		return shortcutFileName;
	}

	public void setShortcutFileName(String shortcutFileName) {
		this.shortcutFileName = shortcutFileName;
	}

	/**
	 * The item must not be null, because tagAsFavorite sets its image right away.
	 */
	public FavoriteItem(FileItem fileItem) {
		this.fileItem = fileItem;
		this.tagAsFavorite(this.fileItem);
	}

	public FileItem getFileItem() {
		return fileItem;
	}

	public void setFileItem(FileItem fileItem) {
		this.fileItem = fileItem;
	}

	public String getName() {
		if (fileItem != null) {
			return fileItem.getName();
		} else {
			return "";
		}
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean isRemoveable) {
		this.removable = isRemoveable;
	}

	/**
	 * The first argument is not read; the favorite simply switches to newFileItem.
	 */
	public void updateFileItem(FileItem fileItem, FileItem newFileItem) {
		this.setFileItem(newFileItem);
	}

	public String getLocation() {
		if (this.fileItem != null) {
			return fileItem.getLocation();
		} else {
			return null;
		}
	}

	/**
	 * Falls back to the item's string id when the location is blank, and gives null only when
	 * there is no file item.
	 */
	public String getDisplayLocation() {
		String location = getLocation();
		if (!AppWindow.isBlank(location)) {
			return location;
		} else if (this.fileItem != null) {
			return this.fileItem.getStringId();
		}
		return null;
	}

	public int getFileKind() {
		if (this.fileItem != null) {
			// Gives the wrapped item's profile id, or -1 when there is none.
			return this.fileItem.getProfileId();
		} else {
			return -1;
		}
	}

	private void tagAsFavorite(FileItem fileItem) {
		fileItem.setImage(IconImages.smallIcon303);
	}
}
