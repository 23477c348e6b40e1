/*
 * Restores an email-attachments profile from a backup folder the user picks. chooseBackupFolder
 * shows a directory dialog, checks the folder's name and passes it to restoreFromBackup.
 * restoreFromBackup finds the inner directory, reads a JSON config from the first of three
 * candidate files that yields one, and refuses an address that findProfileByEmail reports on. It
 * then builds a database config, creates a profile and opens that profile's root item in the owner
 * window. Each failure ends in an error alert on ownerStage instead of an exception reaching the
 * caller.
 */
package app.accountsetup;

import app.files.AppWindowController;
import app.files.FileItem;
import app.files.LibraryManager;
import com.pelrivo.app.DP;
import com.pelrivo.dp.AppWindow;
import app.toolkit.AppLogger;

import java.io.File;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.json.JSONObject;

public class BackupRestoreController {
	/**
	 * Stored from the constructor but not read by any method here.
	 */
	EmailAttachmentsProfile profile;
	/**
	 * Owner of every alert and of the directory dialog; it may be null, in which case the new
	 * profile is created but not opened.
	 */
	Stage ownerStage;

	public BackupRestoreController(EmailAttachmentsProfile existingEmailAttachmentsProfile, Stage ownerAppWindowStage) {
		profile = existingEmailAttachmentsProfile;
		ownerStage = ownerAppWindowStage;
	}

	@FXML
	private void initialize() {
	}

	/**
	 * @param bkDir
	 *            backup folder selected by the user
	 */

	public void restoreFromBackup(File bkDir) {
		try {
			// A null result means the chosen folder holds no usable profile directory, so the
			// restore stops with an alert.
			File eaPathDir = EmailAttachmentsProfile.findEaDir(bkDir);
			if (eaPathDir == null) {
				AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41),
						DP.passThrough("Selected backup folder is not valid"),
						DP.passThrough("Please choose a valid location to " + EmailAttachmentsProfile.ROOT_FOLDER_NAME
								+ " Folder and try again."),
						ownerStage);
				return;
			}
			File configFile = new File(eaPathDir, DP.passThrough("cfg"));
			File configTempFile = new File(eaPathDir, DP.passThrough("cfg" + "-" + "temp"));
			File configOldFile = new File(eaPathDir, DP.passThrough("cfg" + "-" + "old"));
			JSONObject easConfigJsonObject = null;
			// The files are tried in order: "cfg", then "cfg-old", then "cfg-temp". The first that
			// readEasConfig turns into a non-null JSON object wins.
			easConfigJsonObject = EmailAttachmentsProfile.readEasConfig(configFile);
			if (easConfigJsonObject == null) {
				easConfigJsonObject = EmailAttachmentsProfile.readEasConfig(configOldFile);
			}
			if (easConfigJsonObject == null) {
				easConfigJsonObject = EmailAttachmentsProfile.readEasConfig(configTempFile);
			}
			if (easConfigJsonObject == null) {
				AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41),
						DP.passThrough("Selected backup folder or some files are invalid"),
						DP.passThrough("Please choose a valid location to " + EmailAttachmentsProfile.ROOT_FOLDER_NAME
								+ " Folder and try again."),
						ownerStage);
				return;
			}
			// getString throws when the key is absent; the outer catch turns that into the generic
			// restore alert. The same key is the one ImapSettingsController writes the email
			// under.
			String emailId = easConfigJsonObject.getString(DP.getString(359));
			// A non-null result is used as the alert text and stops the restore; only null lets it
			// continue.
			String ret = EmailAttachmentsProfile.findProfileByEmail(emailId);
			if (ret != null) {
				AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41), ret, "", ownerStage);
				return;
			}
			// If buildDbConfig or createProfile returns null, the method ends without any alert.
			String dbConfig = EmailAttachmentsProfile.buildDbConfig(bkDir.getAbsolutePath(), emailId);
			if (dbConfig != null) {
				AppProfile appProfile = LibraryManager.getInstance().createProfile(1000, dbConfig);
				if (appProfile != null) {
					FileItem driveFileItem = appProfile.getRootFileItem();
					if (ownerStage != null) {
						// The window controller is looked up in the stage's property map under
						// windowKey; if it is absent, the profile still exists but is not opened.
						AppWindowController appWindow = (AppWindowController) ownerStage.getProperties()
								.get(AppWindowController.windowKey);
						if (appWindow != null) {
							// Opening the root item is queued on the FX thread to run after the
							// current event has finished.
							Platform.runLater(new Runnable() {

								@Override
								public void run() {
									appWindow.getFileCollectionController().openFileItem(driveFileItem);
								}
							});
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception from reading, parsing or profile creation is logged and reported with
			// one generic message.
			AppLogger.logException(e);
			AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41),
					DP.passThrough("Unable to restore from selected backup folder"),
					DP.passThrough("Please choose a valid location to " + EmailAttachmentsProfile.ROOT_FOLDER_NAME
							+ " Folder and try again."),
					ownerStage);
		}
	}

	/**
	 * Selection of Backup Folder by User
	 */
	public void chooseBackupFolder() {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle(
				DP.passThrough("Select Location to " + EmailAttachmentsProfile.ROOT_FOLDER_NAME + " Folder"));
		// showDialog blocks until the user chooses or cancels; cancelling returns null, which does
		// nothing.
		File selectedDir = directoryChooser.showDialog(ownerStage);
		if (selectedDir != null) {
			// Only the chosen folder's name is lower-cased, so a match needs ROOT_FOLDER_NAME
			// itself to be lower case. Any name that merely ends with it also passes.
			if (!selectedDir.getName().toLowerCase().endsWith(EmailAttachmentsProfile.ROOT_FOLDER_NAME)) {
				AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41),
						DP.passThrough("Choosen folder is not backup folder"),
						DP.passThrough("Please choose location to " + EmailAttachmentsProfile.ROOT_FOLDER_NAME
								+ " Folder and try again."),
						ownerStage);
				return;
			}
			restoreFromBackup(selectedDir);
		}
	}
}
