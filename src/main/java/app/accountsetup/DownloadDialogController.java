package app.accountsetup;

import app.files.AppWindowController;
import app.files.FileItem;
import app.files.LibraryManager;
import app.toolkit.AppLogger;
import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import java.io.File;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * The last step of adding a mail account (after its sign-in was tested): where to download the
 * attachments. OK makes the profile's folder there (by default in the app's attachments folder),
 * writes the account's settings into it and adds the profile (type 1000), which then starts
 * downloading; the new profile opens in the owner window.
 */
public class DownloadDialogController {

	final Stage ownerStage;
	final int kind;
	final String host;
	final boolean ssl;
	final int port;
	final String email;
	final String password;
	final String accessToken;
	final String refreshToken;
	final Long messageCount;

	@FXML
	private TextField folderTextField;
	@FXML
	private Label infoLabel;

	public DownloadDialogController(Stage ownerStage, int kind, String host, boolean ssl, int port, String email,
			String password, String accessToken, String refreshToken, Long messageCount) {
		this.ownerStage = ownerStage;
		this.kind = kind;
		this.host = host;
		this.ssl = ssl;
		this.port = port;
		this.email = email;
		this.password = password;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.messageCount = messageCount;
	}

	@FXML
	protected void initialize() {
		if (folderTextField != null) {
			folderTextField.setText(DP.getInstance().getAppConfig().getAttachmentsDir());
		}
		if (infoLabel != null) {
			infoLabel.setText(email + (messageCount != null ? " - " + messageCount + " mails in the inbox" : ""));
		}
	}

	@FXML
	protected void chooseFolderAction(ActionEvent event) {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle(DP.passThrough("Download Mail Attachments To"));
		File current = new File(folderTextField.getText());
		if (current.isDirectory()) {
			directoryChooser.setInitialDirectory(current);
		}
		File selectedDir = directoryChooser.showDialog(getStage(event));
		if (selectedDir != null) {
			folderTextField.setText(selectedDir.getAbsolutePath());
		}
	}

	@FXML
	protected void handleOKButtonAction(ActionEvent event) {
		Stage stage = getStage(event);
		String folder = folderTextField.getText();
		String error = checkFolder(folder);
		if (error == null) {
			error = EmailAttachmentsProfile.findProfileByEmail(email);
		}
		if (error != null) {
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41), DP.getLabel(41), error, stage);
			return;
		}
		try {
			File profileDir = EmailAttachmentsProfile.createProfileFolder(new File(folder.trim()), kind, host, ssl, port,
					email, password, accessToken, refreshToken);
			stage.close();
			AppProfile appProfile = LibraryManager.getInstance().createProfile(1000,
					EmailAttachmentsProfile.buildDbConfig(profileDir.getAbsolutePath(), email));
			if (appProfile != null && ownerStage != null) {
				final FileItem rootFileItem = appProfile.getRootFileItem();
				final AppWindowController appWindow = (AppWindowController) ownerStage.getProperties()
						.get(AppWindowController.windowKey);
				if (appWindow != null) {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							appWindow.getFileCollectionController().openFileItem(rootFileItem);
						}
					});
				}
			}
		} catch (Exception e) {
			AppLogger.logException(e);
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41), DP.getLabel(41), e.getMessage(), stage);
		}
	}

	/**
	 * null if the attachments can be downloaded into the folder, else why not.
	 */
	static String checkFolder(String folder) {
		if (AppWindow.isBlank(folder)) {
			return "Please choose a folder to download the attachments to";
		}
		File dir = new File(folder.trim());
		if (dir.exists() && !dir.isDirectory()) {
			return folder + " is not a folder";
		}
		if (!dir.exists() && !dir.mkdirs()) {
			return "Can't create " + folder;
		}
		if (!dir.canWrite()) {
			return "Can't write into " + folder;
		}
		return null;
	}

	@FXML
	protected void cancelButtonAction(ActionEvent event) {
		getStage(event).close();
	}

	private Stage getStage(ActionEvent event) {
		Node source = (Node) event.getSource();
		return (Stage) source.getScene().getWindow();
	}
}
