/*
 * Thin transparent handle in an HBox that resizes one column by dragging. On press it sorts the
 * box's Control children into those left and right of the column and pins the left ones to their
 * current width. The first real drag movement releases the right ones to their computed sizes, and
 * every drag event fixes the column at a new width. Its height follows the box.
 */
package app.ui;

import java.util.List;
import java.util.Vector;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class ColumnResizeHandle extends Rectangle {

	final static double HANDLE_WIDTH=2.0;
	static int idCounter = 1;
	
	public int id = idCounter++;
	public final Control column;
	Vector<Control> leftColumns = new Vector<Control>();
	Vector<Control> rightColumns = new Vector<Control>();
	HBox parent;
	
	boolean locked = false;
	boolean addLock = true;
	
	boolean dragging = false;
	boolean dragStarted = false;
	
	public ColumnResizeHandle(HBox parent, Control column){
		this.column = column;
		this.parent = parent;
		super.setWidth(HANDLE_WIDTH);
		super.setStroke(Color.TRANSPARENT);
		super.setFill(Color.TRANSPARENT);
		
		super.setOnMouseEntered( new EventHandler<MouseEvent>(){
			@Override
			public void handle(MouseEvent me) {
				setCursor(Cursor.W_RESIZE);
			}
		} );

		super.setOnMouseExited( new EventHandler<MouseEvent>(){
			@Override
			public void handle(MouseEvent me) {
				setCursor(Cursor.DEFAULT);
			}
		} );

		super.setOnMousePressed( new EventHandler<MouseEvent>(){
			@Override
			public void handle(MouseEvent me) {
				// Collect columns
				collectColumns();
				// enforce left columns to be of fixed width
				for (Control c: leftColumns){
					double w = c.getWidth();
					// Equal min and max stop the HBox from resizing these columns while the
					// dragged one changes.
					c.setMinWidth(w);
					c.setMaxWidth(w);
				}
				dragStarted = false;
			}
		} );
		
		super.setOnMouseDragged( new EventHandler<MouseEvent>(){
			@Override
			public void handle(MouseEvent me) {
				dragging = false;
				// me.getX() is relative to the handle; only the first drag event after a press
				// with x of at least 1 sets dragging.
				if (!dragStarted && me.getX() >= 1){
					dragging = true;
					dragStarted = true;
				}
				
				if (dragging && !locked){
					// reset right columns to their computed sizes
					for (Control c: rightColumns){
						double w = c.getWidth();
						// -1.0 is Region.USE_COMPUTED_SIZE, so the right columns size themselves
						// again and absorb the change.
						c.setMinWidth(-1.0);
						c.setMaxWidth(-1.0);
					}
				}
				
				// change the bounds in an order that keeps min <= max
				double newWidth = column.getWidth() + me.getX();
				if ( newWidth > column.getWidth()){
					column.setMaxWidth(newWidth);
					column.setMinWidth(newWidth);
				} else {
					column.setMinWidth(newWidth);
					column.setMaxWidth(newWidth);
				}
			}
		} );
		
		super.setOnMouseReleased( new EventHandler<MouseEvent>(){
			@Override
			public void handle(MouseEvent me) {
				dragging = false;
			}
		} );
		
		parent.heightProperty().addListener(new ChangeListener(){

			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				Double height = (Double)newValue - 1.0;
				setHeight(height);
			}
			
		});
	}

	
	// Utils
	
	private void collectColumns(){
		boolean addLock = true;
		List<Node> children = parent.getChildren();
		// Children are walked in layout order; the column itself and non-Control nodes, such as
		// these Rectangle handles, are skipped.
		for (Node n: children){
			if (n == column){
				addLock = false;
				continue;
			}
			
			if (n instanceof Control){
				if (addLock)
					leftColumns.add((Control)n);
				else
					rightColumns.add((Control)n);
			}
		}
	}

}
