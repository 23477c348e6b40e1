/*
 * Offers a window-modal ControlsFX command-links dialog with three storage choices, each built
 * from DP labels and a 20-pixel FileTypeIcons image, and routes the picked button to a private
 * handler. show blocks in showAndWait until the user picks or closes the dialog. The handlers open
 * a follow-up window through AppWindow.loadWindowWithOwner on the same owner stage, and log any
 * exception, so show always returns normally.
 */
package com.pelrivo.app;

import com.pelrivo.dp.AppWindow;
import app.accountsetup.DropboxLoginController;
import app.accountsetup.NewDriveDialogController;
import app.files.FileTypeIcons;
import app.toolkit.AppLogger;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.dialog.CommandLinksDialog;
import org.controlsfx.dialog.CommandLinksDialog.CommandLinksButtonType;

public class CreateProfileController {

	public void show(Stage ownerWindow) {

		Image MY_COMPUTER_ICON_20 = FileTypeIcons.MY_COMPUTER_ICON_20;
		Image GOOGLE_DRIVE_ICON_20 = FileTypeIcons.GOOGLE_DRIVE_ICON_20;
		Image DROP_BOX_ICON_20 = FileTypeIcons.DROPBOX_ICON_20;
		
		// The last constructor argument marks the default command link, and only this local choice
		// passes true.
		CommandLinksButtonType onComputerDrive = new CommandLinksButtonType(DP.getLabel(0), DP.getLabel(1),
				new ImageView(MY_COMPUTER_ICON_20), true);
		CommandLinksButtonType googleDrive = new CommandLinksButtonType(DP.getLabel(2), DP.getLabel(3),
				new ImageView(GOOGLE_DRIVE_ICON_20), false);
		CommandLinksButtonType dropBox = new CommandLinksButtonType(DP.getLabel(4),DP.getLabel(5),
				new ImageView(DROP_BOX_ICON_20), false);
		
		CommandLinksDialog commandLinksDialog = new CommandLinksDialog(onComputerDrive, googleDrive, dropBox);
		commandLinksDialog.setTitle(DP.getLabel(6));
		commandLinksDialog.getDialogPane().setContentText(DP.getLabel(7));
		commandLinksDialog.initModality(Modality.WINDOW_MODAL);
		commandLinksDialog.initOwner(ownerWindow);
		// An empty Optional, as when the dialog is closed without a choice, skips every branch and
		// nothing opens.
		Optional<ButtonType> res = commandLinksDialog.showAndWait();
		if(res.isPresent()) {
			// The reference comparison works because the dialog reports the same ButtonType object
			// that each CommandLinksButtonType holds.
			if(res.get() == onComputerDrive.getButtonType()) {
				createLocalProfile(ownerWindow);
			}else if(res.get() == googleDrive.getButtonType()) {
				handleGoogleDrive(ownerWindow);
			}else if(res.get() == dropBox.getButtonType()) {
				createDropBoxProfile(ownerWindow);
			}
		}
		
	}
	
	private void createLocalProfile(Stage ownerWindow){
		// Any exception from building the controller or loading its window is logged and
		// swallowed, so the caller never sees the failure.
		try {
			NewDriveDialogController createNewLocalProfileController = new NewDriveDialogController();
			AppWindow.loadWindowWithOwner(DP.getString(32) , 
					DP.getLabel(216), 
					createNewLocalProfileController, false, ownerWindow, null);	
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}
	
	private void handleGoogleDrive(Stage ownerWindow){
		// No action for Google Drive.
	}
	
	private void createDropBoxProfile(Stage ownerWindow){
		try {
			DropboxLoginController createNewDropBoxProfileController = new DropboxLoginController(null);
			// Unlike the local handler, this one passes DP.getString(36) as the second argument
			// and true as the fourth, and it builds its controller with null.
			AppWindow.loadWindowWithOwner(DP.getString(34) , 
					DP.getString(36), 
					createNewDropBoxProfileController, true, ownerWindow, null);	
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}
}
