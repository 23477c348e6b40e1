/*
 * Abstract pane that switches between normal, maximized and minimized states. Subclasses supply
 * the two nodes and a hook for when the min node is added. Clicking minDoMax sets the maximized
 * state, clicking maxDoMin sets the minimized state, and updateLayout shows only the max node in
 * maximized, only the min node in minimized, and neither in normal.
 */
package app.files;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

public abstract class MinMaxPane {

	public static final int STATE_NORMAL = 0;
	public static final int STATE_MAXIMIZED = 1;
	public static final int STATE_MINIMIZED = 2;

	@FXML
	protected ImageView minDoMax;

	@FXML
	protected ImageView maxDoMin;

	/**
	 * Holds one of the STATE_ constants.
	 */
	protected int state;

	protected Node maxNode;
	protected Node minNode;

	/**
	 * The layers: the min node is shown in mainPane, the max node in overlayMaxPanes.
	 */
	protected AnchorPane mainPane = new AnchorPane();
	protected HBox overlayMaxPanes = new HBox();

	/**
	 * The abstract create methods run from this superclass constructor, before any subclass field
	 * initializers have run, so they must not depend on subclass fields.
	 */
	public MinMaxPane() {
		minNode = createMinNode();
		maxNode = createMaxNode();

		state = STATE_NORMAL;

		if (maxNode != null) {
			if (!overlayMaxPanes.getChildren().contains(maxNode)) {
				overlayMaxPanes.getChildren().add(0, maxNode);
			}
		}

		if (minNode != null) {
			mainPane.getChildren().add(minNode);
			onMinNodeAdded();
		}

		updateLayout();

	}

	@FXML
	private void initialize() {
		minDoMax.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent arg0) {
				// minimized and maximized cannot be equal
				state = STATE_MAXIMIZED;

				updateLayout();

			}

		});

		maxDoMin.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent arg0) {
				// minimized and maximized cannot be equal
				state = STATE_MINIMIZED;

				updateLayout();
			}

		});

	}

	public int getState() {
		return state;
	}

	/**
	 * Only stores the value; updateLayout must be called for the view to change.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public Node getMaxNode() {
		return maxNode;
	}

	/**
	 * Setters replace references only and add nothing to the layout.
	 */
	public void setMaxNode(Node maxNode) {
		this.maxNode = maxNode;
	}

	public Node getMinNode() {
		return minNode;

	}

	public void setMinNode(Node minNode) {

		this.minNode = minNode;
	}

	/**
	 * Maximized inserts the max node at index 0 if it is absent, so it becomes the first child.
	 * The other two states remove it again.
	 */
	public void updateLayout() {
		if (state == STATE_MAXIMIZED) { // maximised
			if (maxNode != null) {
				maxNode.setVisible(true);
				if (!overlayMaxPanes.getChildren().contains(maxNode)) {
					overlayMaxPanes.getChildren().add(0, maxNode);
				}
			}
			if (minNode != null) {
				minNode.setVisible(false);
			}

		} else if (state == STATE_MINIMIZED) { // minimised
			if (maxNode != null) {
				maxNode.setVisible(false);
				overlayMaxPanes.getChildren().remove(maxNode);
			}

			if (minNode != null) {
				minNode.setVisible(true);
			}

		} else {

			if (maxNode != null) {
				maxNode.setVisible(false);
				overlayMaxPanes.getChildren().remove(maxNode);
			}

			if (minNode != null) {
				minNode.setVisible(false);
			}

		}
	}

	/**
	 * Called once from the constructor; returning null skips that node everywhere.
	 */
	public abstract Node createMinNode();

	public abstract Node createMaxNode();

	public abstract void onMinNodeAdded();

}
