package app.accountsetup;

import app.files.DatabaseManager2;
import app.files.LibraryManager;
import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * The dialog that adds a local folder as a drive: a local file system profile (type 1) rooted at
 * the chosen folder, shown with the chosen name.
 */
public class NewDriveDialogController {

	@FXML
	private TextField nameTextField;
	@FXML
	private TextField pathTextField;

	public NewDriveDialogController() {
	}

	@FXML
	protected void initialize() {
	}

	@FXML
	protected void chooseFolderAction(ActionEvent event) {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle(DP.passThrough("Choose A Folder"));
		File selectedDir = directoryChooser.showDialog(getStage(event));
		if (selectedDir != null) {
			pathTextField.setText(selectedDir.getAbsolutePath());
			if (AppWindow.isBlank(nameTextField.getText())) {
				nameTextField.setText(selectedDir.getName());
			}
		}
	}

	@FXML
	protected void handleOKButtonAction(ActionEvent event) {
		Stage stage = getStage(event);
		String path = pathTextField.getText();
		String name = nameTextField.getText();
		String error = checkFolder(path);
		if (error != null) {
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41), DP.getLabel(41), error, stage);
			return;
		}
		File folder = new File(path.trim()).getAbsoluteFile();
		if (AppWindow.isBlank(name)) {
			name = folder.getName();
		}
		AppProfile appProfile = LibraryManager.getInstance().createProfile(1,
				FileSystemProfile.buildConfig(folder.getAbsolutePath(), name.trim()));
		if (appProfile == null) {
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41), DP.getLabel(41),
					"Can't add " + folder.getAbsolutePath(), stage);
			return;
		}
		stage.close();
	}

	/**
	 * null if the folder can be added as a drive, else why not.
	 */
	static String checkFolder(String path) {
		if (AppWindow.isBlank(path)) {
			return "Please choose a folder";
		}
		File folder = new File(path.trim()).getAbsoluteFile();
		if (!folder.isDirectory()) {
			return path + " is not a folder";
		}
		for (AppProfile appProfile : DatabaseManager2.getInstance().getAdditionalProfiles()) {
			if (appProfile instanceof FileSystemProfile) {
				File root = ((FileSystemProfile) appProfile).getRootFolder();
				if (root != null && root.getAbsoluteFile().equals(folder)) {
					return path + " is a drive already";
				}
			}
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
