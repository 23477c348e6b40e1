/*
 * Horizontal split bar that changes the preferred height of a target Region when dragged. It
 * places a 1-pixel grey separator and a grip image in an AnchorPane. Press, drag, move and release
 * handlers call startDrag, dragResize, updateCursor and onMouseReleased, which share lastY and the
 * dragging flag.
 */
package app.ui;

import com.pelrivo.dp.res.images.ImageLoad;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

public class SplitHandle extends AnchorPane {
	final static double HANDLE_HEIGHT=5.0;
	final static double SEPARATOR_HEIGHT = 1.0;
	
	public Region target;
	private double lastY;
	private boolean sizeSet;
	private boolean dragging;
	
	public SplitHandle(Region control) {
		this.target = control;
		this.setPrefHeight(HANDLE_HEIGHT);

		AnchorPane sepAnchorPane = new AnchorPane();
		sepAnchorPane.setPrefHeight(SEPARATOR_HEIGHT);
		sepAnchorPane.setBackground(new Background(new BackgroundFill(Color.LIGHTSLATEGRAY, null, null)));
		this.getChildren().add(sepAnchorPane);
		// The separator is anchored at the handle's own 5-pixel height, so the line lies just
		// below the grip area.
		AnchorPane.setTopAnchor(sepAnchorPane, HANDLE_HEIGHT);
		AnchorPane.setLeftAnchor(sepAnchorPane, 0.0);
		AnchorPane.setRightAnchor(sepAnchorPane, 0.0);


		BorderPane borderPane = new BorderPane(
				new ImageView(
						new Image(
								ImageLoad.class.getResource( "split_horizontal.png" ).toExternalForm()
								)
						)
				);
		this.getChildren().add(borderPane);
		AnchorPane.setTopAnchor(borderPane, 0.0);
		AnchorPane.setLeftAnchor(borderPane, 0.0);
		AnchorPane.setRightAnchor(borderPane, 0.0);
		AnchorPane.setBottomAnchor(borderPane, 0.0);

		
		// -- Event Listener for MouseEvent.MOUSE_PRESSED
		this.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event) {
				startDrag(event);
				System.out.println(event);
			}
		});

		// -- Event Listener for MouseEvent.MOUSE_DRAGGED
		this.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event) {
				dragResize(event);
				System.out.println(event);
			}
		});
		// -- Event Listener for MouseEvent.MOUSE_MOVED
		this.setOnMouseMoved(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event) {
				updateCursor(event);
				System.out.println(event);
			}
		});
		
		this.setOnMouseReleased(new EventHandler<MouseEvent>() {
			@Override public void handle(MouseEvent event) {
				onMouseReleased(event);
				System.out.println(event);
			}
		});
	}

	protected void onMouseReleased(MouseEvent event) {
		dragging = false;
		setCursor(Cursor.DEFAULT);
	}

	protected void updateCursor(final MouseEvent event) {
		// The cursor stays S_RESIZE while dragging even outside the grab area; only release sets
		// it back to DEFAULT.
		if (!isInGrabArea(event) && !dragging )
			setCursor(Cursor.DEFAULT);
		else
			setCursor(Cursor.S_RESIZE);
	}

	protected boolean isInGrabArea(MouseEvent event) {
		// Always true, so any press on the handle starts a drag and any move shows the resize
		// cursor.
		return true;
	}

	protected void dragResize(final MouseEvent event) {
		if (!dragging) return;

		double mousey = event.getY();

		// Adds the movement since the last event to the target's current height; a height of 300
		// with lastY 2 and y 10 gives 308.
		double newHeight = target.getHeight() + (mousey - lastY);
		target.setPrefHeight(newHeight);
		lastY = mousey;
	}

	protected void startDrag(final MouseEvent event) {
		if (!isInGrabArea(event)) return;
		dragging = true;
		if (!sizeSet) {
			// Copied once, on the first press, so the preferred height starts from the laid-out
			// height.
			target.setPrefHeight(target.getHeight());
			sizeSet = true;
		}

		lastY = event.getY();
	}
	
}
