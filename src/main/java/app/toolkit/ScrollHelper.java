package app.toolkit;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

/*
 * Scrolls a ScrollPane by pixels and brings a node of its content into view.
 */
public class ScrollHelper {

	public static void scrollLeft(ScrollPane scrollPane, double pixels) {
		scrollHorizontally(scrollPane, -pixels);
	}

	public static void scrollRight(ScrollPane scrollPane, double pixels) {
		scrollHorizontally(scrollPane, pixels);
	}

	private static void scrollHorizontally(ScrollPane scrollPane, double pixels) {
		Node content = scrollPane.getContent();
		if (content == null) {
			return;
		}
		double extra = content.getLayoutBounds().getWidth() - scrollPane.getViewportBounds().getWidth();
		if (extra <= 0) {
			return;
		}
		double range = scrollPane.getHmax() - scrollPane.getHmin();
		double value = scrollPane.getHvalue() + pixels / extra * range;
		scrollPane.setHvalue(Math.max(scrollPane.getHmin(), Math.min(scrollPane.getHmax(), value)));
	}

	// Scrolls vertically and horizontally just enough for the node to be fully visible.
	public static void ensureVisible(ScrollPane scrollPane, Node node) {
		Node content = scrollPane.getContent();
		if (content == null || node == null) {
			return;
		}
		Bounds viewport = scrollPane.getViewportBounds();
		Bounds contentBounds = content.getLayoutBounds();
		Bounds nodeBounds = content.sceneToLocal(node.localToScene(node.getBoundsInLocal()));
		if (nodeBounds == null) {
			return;
		}
		double extraHeight = contentBounds.getHeight() - viewport.getHeight();
		if (extraHeight > 0) {
			double range = scrollPane.getVmax() - scrollPane.getVmin();
			double top = (scrollPane.getVvalue() - scrollPane.getVmin()) / range * extraHeight;
			double newTop = top;
			if (nodeBounds.getMinY() < top) {
				newTop = nodeBounds.getMinY();
			} else if (nodeBounds.getMaxY() > top + viewport.getHeight()) {
				newTop = nodeBounds.getMaxY() - viewport.getHeight();
			}
			newTop = Math.max(0, Math.min(extraHeight, newTop));
			scrollPane.setVvalue(scrollPane.getVmin() + newTop / extraHeight * range);
		}
		double extraWidth = contentBounds.getWidth() - viewport.getWidth();
		if (extraWidth > 0) {
			double range = scrollPane.getHmax() - scrollPane.getHmin();
			double left = (scrollPane.getHvalue() - scrollPane.getHmin()) / range * extraWidth;
			double newLeft = left;
			if (nodeBounds.getMinX() < left) {
				newLeft = nodeBounds.getMinX();
			} else if (nodeBounds.getMaxX() > left + viewport.getWidth()) {
				newLeft = nodeBounds.getMaxX() - viewport.getWidth();
			}
			newLeft = Math.max(0, Math.min(extraWidth, newLeft));
			scrollPane.setHvalue(scrollPane.getHmin() + newLeft / extraWidth * range);
		}
	}
}
