/*
 * Default skin of CustomTreeCell: JavaFX's tree cell skin (public in javafx.scene.control.skin since
 * JavaFX 9).
 */
package app.files;

import javafx.scene.control.TreeCell;
import javafx.scene.control.skin.TreeCellSkin;

public class CustomTreeCellSkin<T> extends TreeCellSkin<T> {

	public CustomTreeCellSkin(TreeCell<T> treeCell) {
		super(treeCell);
	}
}
