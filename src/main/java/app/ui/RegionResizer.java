/*
 * Lets the user change a Region's height by dragging its bottom edge. attach wires mouse handlers
 * to a helper instance that shares lastY and the dragging flag. A press near the bottom starts a
 * drag, each drag event adds the vertical movement to the minimum height, and the cursor shows
 * S_RESIZE near the edge or while dragging.
 */
package app.ui;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

public class RegionResizer {
	private static final int GRAB_MARGIN = 15;

	private final Region region;
	private double lastY;
	private boolean sizeInitialized;
	private boolean dragging;

	private RegionResizer(final Region aRegion) {
		region = aRegion;
	}

	/**
	 * These setters replace any handlers the region already had for these events.
	 */
	public static void attach(final Region region) {
		final RegionResizer resizer = new RegionResizer(region);
		region.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event) {
				resizer.startDrag(event);
			}
		});
		region.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event) {
				resizer.drag(event);
			}
		});
		region.setOnMouseMoved(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event) {
				resizer.updateCursor(event);
			}
		});
		region.setOnMouseReleased(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event) {
				resizer.endDrag(event);
				System.out.println(event);
			}
		});
	}

	protected void endDrag(MouseEvent event) {
		dragging = false;
		region.setCursor(Cursor.DEFAULT);
	}

	protected void updateCursor(final MouseEvent event) {
		if (!isInGrabArea(event) && !dragging )
			region.setCursor(Cursor.DEFAULT);
		else
			region.setCursor(Cursor.S_RESIZE);
	}

	protected boolean isInGrabArea(MouseEvent event) {
		// With a height of 200, only y above 185 counts.
		if (event.getY() > region.getHeight() - GRAB_MARGIN) {
			return true;
		}

		return false;
	}

	protected void drag(final MouseEvent event) {
		if (!dragging) return;

		double mousey = event.getY();
		// With min height 200, lastY 190 and y 205, the new minimum is 215; lastY moves to 205 so
		// each event adds only its own step.
		double newHeight = region.getMinHeight() + (mousey - lastY);
		region.setMinHeight(newHeight);
		lastY = mousey;
	}

	protected void startDrag(final MouseEvent event) {
		if (!isInGrabArea(event)) return;
		dragging = true;
		if (!sizeInitialized) {
			// Done once, on the first drag, so the minimum starts from the laid-out height.
			region.setMinHeight(region.getHeight());
			sizeInitialized = true;
		}

		lastY = event.getY();
	}
}
