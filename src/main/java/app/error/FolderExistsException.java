/*
 * Checked exception signalling that a file or folder name is already taken.
 */
package app.error;

public class FolderExistsException extends Exception {

	public FolderExistsException() {
		super("File/Folder of this name already exists");
	}
}
