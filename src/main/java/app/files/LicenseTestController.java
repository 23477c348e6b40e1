/*
 * Controller for an FXML view with a license-key text field and three buttons. The constructor
 * keeps the window controller and the DatabaseManager2 returned by its getAppSession. FXMLLoader
 * calls initialize after injecting the @FXML fields, and it attaches an action handler to each
 * button.
 */
package app.files;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

public class LicenseTestController extends PaneController {
	AppWindowController project;
	DatabaseManager2 itemStore;

	@FXML
	Button createTestLicenseButton;

	@FXML
	TextField outputLicenseKey;

	@FXML
	Button api2Button;

	@FXML
	Button api3Button;

	/**
	 * The session is read only once here, so it must already exist when this controller is built.
	 */
	LicenseTestController(AppWindowController projectController) {
		this.project = projectController;
		this.itemStore = projectController.getAppSession();
	}

	/**
	 * Runs after injection, so every button named here must be defined in the FXML.
	 */
	@FXML
	protected void initialize() {
		createTestLicenseButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
			}

		});

		api2Button.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
			}

		});

		api3Button.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
			}

		});

	}

}
