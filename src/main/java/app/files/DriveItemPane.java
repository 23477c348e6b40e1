/*
 * Draws one drive row as an AnchorPane: an optional top separator, an icon, an ellipsized title
 * with a tooltip, an optional right-side node, and a detail column below for progress, status and
 * error lines. Each detail line is created on first use and removed by its clear method, so
 * callers can push state repeatedly and only the changed parts are rebuilt. showError remembers
 * the current code so that both the error link and the round action button open the dialog for
 * that error.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;
import app.accountsetup.AppProfile;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class DriveItemPane extends AnchorPane {

	Label titleLabel;
	VBox detailBox;
	VBox progressBox;
	VBox statusBox;
	VBox errorBox;

	/**
	 * Set when showError adds the action button and reset by clearError.
	 */
	boolean hasActionButton;
	boolean selected;
	ProgressBar progressBar;
	Label statusLabel;
	Button actionButton;
	Hyperlink errorLink;

	/**
	 * A value of 0 means no error. showError compares against this value to skip text updates when
	 * the same code is reported again.
	 */
	int errorCode;

	public DriveItemPane(Image image, String title, Node rightNode, boolean needSeparator) {

		getStyleClass().add("LeftPaneDriveItem");
		setMinHeight(38);

		if (needSeparator) {
			SeparatorLine line = new SeparatorLine();
			getChildren().add(line);
			setLeftAnchor(line, 22d);
			setTopAnchor(line, 0d);
			setRightAnchor(line, 0d);

		}

		if (image != null) {
			ImageView imageView = new ImageView(image);
			getChildren().add(imageView);
			setLeftAnchor(imageView, 25d);
			setTopAnchor(imageView, 12d);
		}

		titleLabel = new Label(title);
		titleLabel.getStyleClass().add("MyFont12");

		updateTitleStyle();

		titleLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

		Tooltip.install(titleLabel, new Tooltip(title));
		getChildren().add(titleLabel);
		setLeftAnchor(titleLabel, 50d);
		setTopAnchor(titleLabel, 12d);
		// Leaves 20 pixels at the right of the title when a right-side node shares the row.
		if (rightNode != null) {
			setRightAnchor(titleLabel, 20d);
		} else {
			setRightAnchor(titleLabel, 0d);
		}

		if (rightNode != null) {
			getChildren().add(rightNode);
			setRightAnchor(rightNode, 0d);
			setTopAnchor(rightNode, 11d);
		}

		// boxes below the title for progress, status and error lines
		detailBox = new VBox();
		progressBox = new VBox();
		statusBox = new VBox();
		errorBox = new VBox();

		detailBox.getChildren().add(progressBox);
		detailBox.getChildren().add(statusBox);
		detailBox.getChildren().add(errorBox);

		getChildren().add(detailBox);
		setLeftAnchor(detailBox, 22d);
		setRightAnchor(detailBox, 0d);
		// The detail column starts at y = 32, below the title at y = 12.
		setTopAnchor(detailBox, 32d);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		updateTitleStyle();
	}

	/**
	 * The whole style string is replaced on each call, so removing the selection drops the bold
	 * weight.
	 */
	private void updateTitleStyle() {

		String style = "-fx-text-fill: #535454;";
		style += selected ? "-fx-font-weight: bold;" : "";

		titleLabel.setStyle(style);

	}

	/**
	 * Exactly 1 removes the bar instead of showing it full. For example, 0.5 creates the bar once
	 * and updates it, 1.0 clears it, and a later value below 1 builds a new bar.
	 */
	public void setProgress(double progress) {
		if (progress == 1) {
			clearProgress();
			return;
		}

		if (progressBar == null) {
			progressBox.getChildren().clear();
			progressBar = new ProgressBar(0);
			VBox.setMargin(progressBar, new Insets(2, 0, 0, 0));
			progressBar.setPrefHeight(6);
			progressBar.setPrefWidth(210);
			progressBox.getChildren().add(progressBar);
		}

		progressBar.setProgress(progress);

	}

	public void clearProgress() {
		if (progressBar != null) {
			progressBox.getChildren().clear();
			progressBar = null;
		}
	}

	/**
	 * Null removes the label, while an empty string keeps an empty label in place.
	 */
	public void setStatus(String text) {
		if (text == null) {
			clearStatus();
			return;
		}

		if (statusLabel == null) {
			statusLabel = new Label();
			statusLabel.getStyleClass().add("MyFont10");
			statusLabel.setAlignment(Pos.CENTER_RIGHT);

			VBox.setMargin(statusLabel, new Insets(2, 0, 2, 0));
			statusLabel.setPrefWidth(210);
			statusBox.getChildren().clear();
			statusBox.getChildren().add(statusLabel);
		}

		statusLabel.setText(text);
	}

	public void clearStatus() {
		if (statusLabel != null) {
			statusBox.getChildren().clear();
			statusLabel = null;
		}
	}

	/**
	 * Code 0 clears the error and returns false. Otherwise the method returns true only on the
	 * call that first adds the action button; later calls just update the text and return false.
	 */
	public boolean showError(AppProfile profile, int code) {
		if (code == 0) {
			clearError();
			return false;
		}

		if (errorLink == null) {

			String mess = profile.getErrorMessage(code);
			if (AppWindow.isBlank(mess)) {
				// A blank message from the profile falls back to a generic text.
				mess = DP.passThrough("Error while processing");
			}

			errorLink = new Hyperlink();
			errorLink.getStyleClass().add("MyFont10");
			errorLink.setAlignment(Pos.CENTER_RIGHT);
			errorLink.setStyle(DP.getString(256));

			VBox.setMargin(errorLink, new Insets(2, 0, 2, 0));
			errorLink.setPrefWidth(210);
			errorBox.getChildren().clear();
			errorBox.getChildren().add(errorLink);
			errorLink.setText(mess);

			errorLink.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {

					// The handler reads errorCode when clicked, so it always shows the latest
					// error. The profile it uses is the one passed on the call that built the
					// link.
					profile.showErrorDialog(errorCode, (Stage) errorLink.getScene().getWindow());

				}
			});

		}

		// On the first error, for example code 5, both this block and the one above run. A repeat
		// of code 5 changes nothing, and code 7 only updates the text and the stored code.
		if (code != errorCode) {

			String mess = profile.getErrorMessage(code);
			if (AppWindow.isBlank(mess)) {
				mess = DP.passThrough("Error while processing");
			}

			if (errorLink != null) {
				errorLink.setText(mess);
			}

			errorCode = code;
		}

		if (actionButton == null) {
			actionButton = new Button();
			actionButton.getStyleClass().addAll(DP.getString(86), DP.getString(290));
			actionButton.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {

					profile.showErrorDialog(errorCode, (Stage) actionButton.getScene().getWindow());

				}
			});
			actionButton.setPrefSize(22, 22);
			getChildren().add(actionButton);
			// The round button sits at x = 22, y = 8, to the left of the icon at x = 25.
			setLeftAnchor(actionButton, 22d);
			setTopAnchor(actionButton, 8d);
			hasActionButton = true;
			return true; // error button newly added
		}

		return false;
	}

	/**
	 * Resetting errorCode to 0 makes the next non-zero showError rebuild the link and button and
	 * return true again.
	 */
	public void clearError() {
		if (errorLink != null) {
			errorBox.getChildren().clear();
			errorLink = null;
		}

		if (actionButton != null) {
			getChildren().remove(actionButton);
			actionButton = null;
		}

		hasActionButton = false;

		errorCode = 0;

	}

}
