/*
 * Base pane controller whose defaults give no content and report that it is not ready.
 */
package app.files;

import com.pelrivo.app.AbstractDisposable;

import javafx.scene.Node;

public class PaneController extends AbstractDisposable {

	public Node createContent() {
		return null;
	}

	public boolean isReady() {
		return false;
	}

}
