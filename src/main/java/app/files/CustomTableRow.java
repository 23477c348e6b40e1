/*
 * Makes every row of this type use CustomTableRowSkin as its default skin.
 */
package app.files;

import javafx.scene.control.Skin;
import javafx.scene.control.TableRow;

public class CustomTableRow<T> extends TableRow<T> {
	
	@Override protected Skin<?> createDefaultSkin() {
        return new CustomTableRowSkin<> (this);
    }
    
}
