package app.files;

import javafx.scene.control.TreeItem;

/**
 * Decides whether a child value is shown under a FilteredTreeItem.
 */
@FunctionalInterface
public interface FileTreeFilter<T> {
	boolean test(TreeItem<T> parent, T value);
}
