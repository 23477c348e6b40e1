/*
 * Collects IMAP settings in a form, tests them, and either opens the download dialog for a new
 * account or updates an existing profile. initialize fills the fields from the profile, if there
 * is one. The OK handler checks the server, port, email and password, plus a matching address when
 * editing, in that order, and stops at the first failure with an alert. It then runs
 * testConnection on a background thread behind a progress stage. On success it closes the form and
 * either builds a DownloadDialogController or writes the settings into the profile's JSON config
 * and reloads it. A failure shows the returned message.
 */
package app.accountsetup;

import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;
import app.toolkit.AppLogger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.json.JSONObject;

public class ImapSettingsController {
	/**
	 * Null when adding a new account; non-null when editing, in which case the email address may
	 * not change.
	 */
	EmailAttachmentsProfile profile;
	Stage ownerStage;

	public ImapSettingsController(EmailAttachmentsProfile existingEmailAttachmentsProfile, Stage ownerAppWindowStage) {
		profile = existingEmailAttachmentsProfile;
		ownerStage = ownerAppWindowStage;
	}

	@FXML
	private TextField imapTextField;
	@FXML
	private CheckBox isSSLCheckBox;
	@FXML
	private TextField portTextField;
	@FXML
	private TextField emailTextField;
	@FXML
	private PasswordField passwordTextField;

	@FXML
	protected void initialize() {
		// The password field is never prefilled, so the user must type it again before OK will
		// accept the form.
		if (profile != null) {
			imapTextField.setText(profile.getImapServer());
			isSSLCheckBox.setSelected(profile.isSsl());
			portTextField.setText("" + profile.getImapPort());
			emailTextField.setText(profile.getEmailAddress());
		}
	}

	@FXML
	protected void handleOKButtonAction(final ActionEvent event) throws Exception {
		final String imapServer = imapTextField.getText();
		if (AppWindow.isBlank(imapServer)) {
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41),
					DP.getLabel(41), DP.getLabel(265),
					(Stage) imapTextField.getScene().getWindow());
			return;
		}
		final boolean isSSL = isSSLCheckBox.isSelected();
		String portStr = portTextField.getText();
		if (AppWindow.isBlank(portStr)) {
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41),
					DP.getLabel(41), DP.getLabel(266),
					(Stage) imapTextField.getScene().getWindow());
			return;
		}
		// The port is trimmed before parsing: " 993 " gives 993. Text such as "abc", or a number
		// too big for an int, throws and is reported as an invalid port.
		portStr = portStr.trim();
		final int port;
		try {
			port = Integer.parseInt(portStr);
		} catch (Exception e) {
			e.printStackTrace();
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41),
					DP.getLabel(41), DP.getLabel(267),
					(Stage) imapTextField.getScene().getWindow());
			return;
		}
		// Zero and negative values get the same message as unparsable text; any value above zero
		// passes.
		if (port <= 0) {
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41),
					DP.getLabel(41), DP.getLabel(267),
					(Stage) imapTextField.getScene().getWindow());
			return;
		}

		// The email is trimmed here, so both the blank check and the address comparison use the
		// trimmed value.
		final String emailId = emailTextField.getText().trim();
		if (AppWindow.isBlank(emailId)) {
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41),
					DP.getLabel(41),
					DP.getLabel(268),
					(Stage) imapTextField.getScene().getWindow());
			return;
		}
		// The blank check uses the raw text, but the connection test and the saved config use
		// password.trim().
		final String password = passwordTextField.getText();
		if (AppWindow.isBlank(password)) {
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41),
					DP.getLabel(41), DP.getLabel(269),
					(Stage) imapTextField.getScene().getWindow());
			return;
		}
		// When editing, a new address is refused; the comparison ignores case, so "A@x" matches
		// "a@x".
		if (profile != null && !profile.getEmailAddress().equalsIgnoreCase(emailId)) {
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41),
					DP.getLabel(41), DP.getLabel(262),
					(Stage) imapTextField.getScene().getWindow());
			return;
		}

		// The progress stage is owned by the window that holds the OK button.
		final Stage progressStage = AppWindow.createProgressStage(getStageFromEvent(event), null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Object[] outputs = new Object[1];
				// Mode 0 is used with the password and no tokens; a null result means the
				// connection succeeded.
				final String res = EmailAttachmentsProfile.testConnection(0,
						imapServer.trim(), isSSL, port, emailId,
						password.trim(), null, null, outputs);
				AppWindow.closeProgressStage(progressStage);
				if (res == null) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							try {
								// Closing the form is queued behind the current task, so it runs
								// after the dialog is opened or the profile is reloaded.
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										Node source = (Node) event.getSource();
										Stage stage = (Stage) source.getScene().getWindow();
										stage.close();
									}
								});
								if (profile == null) {
									DownloadDialogController controller = new DownloadDialogController(ownerStage,
											0, imapServer.trim(), isSSL, port,
											emailId,
											password.trim(), null, null, (Long) outputs[0]);
									AppWindow.loadWindowWithOwner(DP.getString(364),
											DP.passThrough("Download Mail Attachments"),
											controller, false, ownerStage, null);

								} else {
									// The existing config is parsed, and the server, SSL flag,
									// port, email and trimmed password are written over their
									// entries before reloadFromConfig.
									String jsonStr = profile.getEasConfigJson();
									JSONObject rootJsonObject = new JSONObject(jsonStr);
									rootJsonObject.put(DP.getString(365), imapServer.trim());
									rootJsonObject.put(DP.getString(366), isSSL);
									rootJsonObject.put(DP.getString(367), port);
									rootJsonObject.put(DP.getString(359), emailId);
									rootJsonObject.put(DP.getString(368), password.trim());
									profile.reloadFromConfig(rootJsonObject);
								}
							} catch (Exception e) {
								AppLogger.logException(e);
							}
						}
					});
				} else {
					AppWindow.showAlert(Alert.AlertType.ERROR,
							DP.getLabel(41),
							DP.getLabel(41), res,
							(Stage) imapTextField.getScene().getWindow());
				}
			}
		}).start();
	}

	/**
	 * Assumes the event came from a Node in a scene whose window is a Stage; otherwise the casts
	 * throw.
	 */
	private Stage getStageFromEvent(ActionEvent event) {
		Node source = (Node) event.getSource();
		Stage stage = (Stage) source.getScene().getWindow();
		return stage;
	}

	@FXML
	protected void cancelButtonAction(final ActionEvent event) throws Exception {
		Node source = (Node) event.getSource();
		Stage stage = (Stage) source.getScene().getWindow();
		stage.close();
	}
}
