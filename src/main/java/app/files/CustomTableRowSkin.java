/*
 * Default skin of CustomTableRow: JavaFX's table row skin (public in javafx.scene.control.skin since
 * JavaFX 9).
 */
package app.files;

import javafx.scene.control.TableRow;
import javafx.scene.control.skin.TableRowSkin;

public class CustomTableRowSkin<T> extends TableRowSkin<T> {

	public CustomTableRowSkin(TableRow<T> tableRow) {
		super(tableRow);
	}
}
