/*
 * Makes every cell of this type use CustomTreeCellSkin as its default skin.
 */
package app.files;

import javafx.scene.control.Skin;
import javafx.scene.control.TreeCell;

public class CustomTreeCell<T> extends TreeCell<T> {
    
	@Override protected Skin<?> createDefaultSkin() {
        return new CustomTreeCellSkin<> (this);
    }
}
