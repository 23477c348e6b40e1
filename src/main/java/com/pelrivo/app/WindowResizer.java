/*
 * Makes a JavaFX stage resizable by dragging inside a band borderWidth pixels wide along the edges
 * of its scene. One ResizeListener per stage is registered for move, press, drag and exit events,
 * both on the scene and on every node present at setup. Mouse moves choose a resize cursor, and
 * that cursor is the state later drag events read. A press records how far the pointer is from the
 * right and bottom edges, and drags then resize according to the cursor, clamped to the configured
 * limits.
 */
package com.pelrivo.app;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * This class allows resizing of a {@link Stage} (e.g.: the primary stage) via
 * all mouse buttons.
 */
public class WindowResizer {

    /**
     * The default listener for resizing a {@link Stage} all mouse buttons.
     */
    static class ResizeListener implements EventHandler<MouseEvent> {
        private Stage stage;
        /**
         * Last cursor chosen on MOUSE_MOVED; drags resize only while it is not DEFAULT.
         */
        private Cursor cursor = Cursor.DEFAULT;
        /**
         * Width in scene pixels of the edge zone; twice this value is also the smallest size a
         * drag will shrink past.
         */
        private int borderWidth = 5;

        /**
         * Gap between the press point and the right or bottom edge, so those edges keep that gap
         * instead of jumping to the pointer. For example, with width 800 and a press at x 797 the
         * offset is 3, and dragging to x 900 sets the width to 903.
         */
        private double dragOffsetX = 0;
        private double dragOffsetY = 0;
        /**
         * Clamp limits for applyWidth and applyHeight; they are 0 until the setters run.
         */
        private double minWidth, maxWidth, minHeight, maxHeight;

        /**
         * Constructor of the resize listener for the given {@link Stage}.
         * 
         * @param stage The stage to resize
         */
        public ResizeListener(Stage stage) {
            this.stage = stage;
        }

        public void setMinWidth(double minWidth) {
        	this.minWidth = minWidth;
		}

        public void setMaxWidth(double maxWidth) {
        	this.maxWidth = maxWidth;
		}

        public void setMinHeight(double minHeight) {
        	this.minHeight = minHeight;
		}

        public void setMaxHeight(double maxHeight) {
        	this.maxHeight = maxHeight;
		}

		public void onMouseEvent(MouseEvent mouseEvent) {

            EventType<? extends MouseEvent> mouseEventType = mouseEvent.getEventType();
            Scene scene = stage.getScene();
            double mouseEventX = mouseEvent.getSceneX();
            double mouseEventY = mouseEvent.getSceneY();
            double sceneWidth = scene.getWidth();
            double sceneHeight = scene.getHeight();

            // -- drag and resize

            if (MouseEvent.MOUSE_MOVED.equals(mouseEventType)) {
                // Corners are tested first, so a point near two edges gets a diagonal cursor; in
                // an 800x600 scene, (2, 598) gives SW_RESIZE.
                if (mouseEventX < borderWidth && mouseEventY < borderWidth) {
                    cursor = Cursor.NW_RESIZE;
                } else if (mouseEventX < borderWidth && mouseEventY > sceneHeight - borderWidth) {
                    cursor = Cursor.SW_RESIZE;
                } else if (mouseEventX > sceneWidth - borderWidth && mouseEventY < borderWidth) {
                    cursor = Cursor.NE_RESIZE;
                } else if (mouseEventX > sceneWidth - borderWidth && mouseEventY > sceneHeight - borderWidth) {
                    cursor = Cursor.SE_RESIZE;
                } else if (mouseEventX < borderWidth) {
                    cursor = Cursor.W_RESIZE;
                } else if (mouseEventX > sceneWidth - borderWidth) {
                    cursor = Cursor.E_RESIZE;
                } else if (mouseEventY < borderWidth) {
                    cursor = Cursor.N_RESIZE;
                } else if (mouseEventY > sceneHeight - borderWidth) {
                    cursor = Cursor.S_RESIZE;
                } else {
                    cursor = Cursor.DEFAULT;
                }
                scene.setCursor(cursor);
            } else if (MouseEvent.MOUSE_EXITED.equals(mouseEventType) || MouseEvent.MOUSE_EXITED_TARGET.equals(mouseEventType)) {
                scene.setCursor(Cursor.DEFAULT);
            } else if (MouseEvent.MOUSE_PRESSED.equals(mouseEventType)) {
                dragOffsetX = stage.getWidth() - mouseEventX;
                dragOffsetY = stage.getHeight() - mouseEventY;
            } else if (MouseEvent.MOUSE_DRAGGED.equals(mouseEventType) && !Cursor.DEFAULT.equals(cursor)) {
                // Purely horizontal cursors leave the height alone
                if (!Cursor.W_RESIZE.equals(cursor) && !Cursor.E_RESIZE.equals(cursor)) {
                    // Shrink threshold: the larger of the stage's own minimum height and twice
                    // borderWidth, which is 10.
                    double minHeight = stage.getMinHeight() > (borderWidth * 2)
                    	? stage.getMinHeight() : 
                    		(borderWidth * 2);
                // For top edges, the new height is the old bottom's screen Y minus the pointer's
                // screen Y, and the top then moves so the bottom stays put. For example, Y 100,
                // height 500 and a pointer at screen Y 80 give height 520 and Y 80.
                if (Cursor.NW_RESIZE.equals(cursor) || Cursor.N_RESIZE.equals(cursor) || Cursor.NE_RESIZE.equals(cursor)) {
                    // At the threshold, further shrinking stops; growth goes on only while the
                    // pointer is above the scene top, where its scene Y is negative.
                    if (stage.getHeight() > minHeight || mouseEventY < 0) {
                        double bottom = stage.getY() + stage.getHeight();
                        applyHeight(bottom - mouseEvent.getScreenY());
                        stage.setY(bottom - stage.getHeight());
                		mouseEvent.consume();
                    }
                } else {
                    // For bottom edges at the threshold, a resize happens only when the new height
                    // would be greater than the current one.
                    if (stage.getHeight() > minHeight || mouseEventY + dragOffsetY - stage.getHeight() > 0) {
                        applyHeight(mouseEventY + dragOffsetY);
                		mouseEvent.consume();
                    }
                }
                }

                // Purely vertical cursors leave the width alone
                if (!Cursor.N_RESIZE.equals(cursor) && !Cursor.S_RESIZE.equals(cursor)) {
                	double minWidth = stage.getMinWidth() > (borderWidth * 2)
                		? stage.getMinWidth() : 
                			(borderWidth * 2);
                if (Cursor.NW_RESIZE.equals(cursor) || Cursor.W_RESIZE.equals(cursor) || Cursor.SW_RESIZE.equals(cursor)) {
                    // Mirrors the top-edge rule: the width grows by the distance the pointer moved
                    // left of the left edge, and the X position follows so the right edge stays put.
                    if (stage.getWidth() > minWidth || mouseEventX < 0) {
                        double right = stage.getX() + stage.getWidth();
                        applyWidth(right - mouseEvent.getScreenX());
                        stage.setX(right - stage.getWidth());
                		mouseEvent.consume();
                    }
                } else {
                    if (stage.getWidth() > minWidth || mouseEventX + dragOffsetX - stage.getWidth() > 0) {
                        applyWidth(mouseEventX + dragOffsetX);
                		mouseEvent.consume();
                    }
                }
                }
            }
        }

        /**
         * Sets the stage width, clamped to the configured limits.
         * 
         * @param width The requested width
         */
        private void applyWidth(double width) {
        	// The maximum is applied before the minimum, so the minimum wins when the two
        	// conflict.
        	width = Math.min(width, maxWidth);
        	width = Math.max(width, minWidth);
			stage.setWidth(width);
		}

		private void applyHeight(double height) {
			height = Math.min(height, maxHeight);
			height = Math.max(height, minHeight);
			stage.setHeight(height);
			
		}

		@Override
		public void handle(MouseEvent event) {
			onMouseEvent(event);
		}

    }

    /**
     * Enable resizing for {@code stage} via all mouse buttons.
     * 
     * @param stage The stage to resize
     */
    public static void enableResize(Stage stage) {
        // Limits of 0 and Double.MAX_VALUE leave only the stage's own minimums and the borderWidth
        // thresholds in effect.
        enableResizeWithLimits(stage, 0, 0, Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /**
     * Enable resizing for {@code stage} via all mouse buttons with max and min bounds.
     * 
     * @param stage The stage to resize
     */
    public static void enableResizeWithLimits(Stage stage, double minWidth, double minHeight, double maxWidth, double maxHeight) {

        // The same listener goes on every node as well as the scene, so an edge hover over a child
        // is still seen. Consuming a drag stops it from bubbling on to ancestors, which would
        // otherwise apply the same resize again.
        ResizeListener resizeListener = new ResizeListener(stage);
        stage.getScene().addEventHandler(MouseEvent.MOUSE_MOVED, resizeListener);
        stage.getScene().addEventHandler(MouseEvent.MOUSE_PRESSED, resizeListener);
        stage.getScene().addEventHandler(MouseEvent.MOUSE_DRAGGED, resizeListener);
        stage.getScene().addEventHandler(MouseEvent.MOUSE_EXITED, resizeListener);
        stage.getScene().addEventHandler(MouseEvent.MOUSE_EXITED_TARGET, resizeListener);
        
        resizeListener.setMinWidth(minWidth);
        resizeListener.setMinHeight(minHeight);
        resizeListener.setMaxWidth(maxWidth);
        resizeListener.setMaxHeight(maxHeight);
        
        
        // Only nodes present now are registered; events from nodes added later can still bubble up
        // to the scene handler.
        ObservableList<Node> children = stage.getScene().getRoot().getChildrenUnmodifiable();
        for (Node child : children) {
            addListenerRecursively(child, resizeListener);
        }
    }

    /**
     * Adds a listener to the {@code node} for mouse moves, pressing and dragging. If the {@code node} is a {@link Parent} then the method will be invoked recursively for all
     * children.
     * 
     * @param node The node where the listener should be added
     * @param listener The listener to be added
     */
    private static void addListenerRecursively(Node node, EventHandler<MouseEvent> listener) {
        // Registers the listener for the same five event types on this node, then walks down
        // through every Parent's current children.
        node.addEventHandler(MouseEvent.MOUSE_MOVED, listener);
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, listener);
        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, listener);
        node.addEventHandler(MouseEvent.MOUSE_EXITED, listener);
        node.addEventHandler(MouseEvent.MOUSE_EXITED_TARGET, listener);
        if (node instanceof Parent) {
            Parent parent = (Parent)node;
            ObservableList<Node> children = parent.getChildrenUnmodifiable();
            for (Node child : children) {
                addListenerRecursively(child, listener);
            }
        }
    }
}
