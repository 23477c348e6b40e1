/*
 * Wraps content in an animated TitledPane whose header graphic is the image next to a title label.
 * Optional buttons are anchored at the top right, and an optional separator runs along the bottom.
 * The skin builds the header nodes later, so updateArrowPosition runs on every skin child change
 * and once via Platform.runLater. It moves the arrow to the right edge and shifts the title left
 * by one arrow width.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.Disposable;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class CollapsibleSection extends AnchorPane implements Disposable {

	String title;
	TitledPane titledPane;

	public CollapsibleSection(Image leftImage, String title, Node contentPane, Node maxButtons, boolean needSeparator) {
		this.title = title;

		SeparatorLine line = new SeparatorLine();
		VBox content = new VBox(1, line, contentPane);
		content.getStyleClass().add(DP.getString(38));

		titledPane = new TitledPane("", content);
		titledPane.setGraphic(new ImageView(leftImage));
		titledPane.getStyleClass().add(DP.getString(39));

		Label label = new Label(title);
		label.getStyleClass().add(DP.getString(40));

		titledPane.setAnimated(true);

		HBox hbox = new HBox(2, new ImageView(leftImage), label);
		hbox.setAlignment(Pos.CENTER);
		hbox.getStyleClass().add(DP.getString(41));
		titledPane.setGraphic(hbox);

		setLeftAnchor(titledPane, 0d);
		setTopAnchor(titledPane, 0d);
		// Stops 4 pixels short of the right edge.
		setRightAnchor(titledPane, 4d);
		setBottomAnchor(titledPane, 0d);

		getChildren().add(titledPane);

		// skin children appear later, so reposition arrow and title whenever they change
		titledPane.getChildrenUnmodifiable().addListener(new ListChangeListener<Node>() {

			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change<? extends Node> c) {
				updateArrowPosition();
			}
		});

		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				updateArrowPosition();
			}

		});

		// Added after the titled pane, so these buttons are drawn over its header.
		if (maxButtons != null) {
			setTopAnchor(maxButtons, 10D);
			setRightAnchor(maxButtons, 18D);
			getChildren().add(maxButtons);
		}

		if (needSeparator) {
			line = new SeparatorLine();
			setLeftAnchor(line, 0d);
			setRightAnchor(line, 0d);
			setBottomAnchor(line, 0d);
			getChildren().add(line);

		}
	}

	protected void updateArrowPosition() {

		Pane arrowPane = (Pane) titledPane.lookup("." + DP.getString(33));
		if (arrowPane != null) {
			// The binding keeps the arrow at width minus twice its own width as the pane resizes.
			// For example, a width of 300 and an arrow of 20 give translateX = 260. Each call
			// replaces the previous binding.
			arrowPane.translateXProperty().bind(titledPane.widthProperty().subtract(arrowPane.widthProperty().multiply(2)));
		}

		Pane titlePane = (Pane) titledPane.lookup("." + DP.getString(41));
		if (titlePane != null) {
			// Shifts the title left by the arrow's width, for example -20, using the arrowPane
			// found just above.
			titlePane.translateXProperty().bind(arrowPane.widthProperty().negate());
		}

	}

	public void setExpanded(boolean b) {

		titledPane.setExpanded(b);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Drops the titled pane reference, so setExpanded and updateArrowPosition must not be called
	 * afterwards.
	 */
	@Override
	public void dispose() {

		titledPane = null;
	}

}
