/*
 * Holds one drop folder: its full path, the last path segment that toString shows, and, in
 * shortcut mode only, the name of its shortcut file.
 */
package app.files;

import java.io.File;

public class DropFolder {
	String folderPath;
	String fileName;
	String shortcutFileName;

	public DropFolder(String folderPath) {
		File file = new File(folderPath);
		this.folderPath = folderPath;
		this.fileName = file.getName();
	}
	
	public void setShortcutFileName(String shortcutFileName) {
		this.shortcutFileName=shortcutFileName;
	}
	
	public String getShortcutFileName() {
		return shortcutFileName;
	}

	@Override
	public String toString() {
		return fileName;
	}
}
