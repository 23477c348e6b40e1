/*
 * Presents a window-modal command-links dialog for adding a mail account and routes the chosen
 * link to one of three private handlers. The dialog is owned by the AppWindowController's stage
 * and styled with the stylesheet DP.getString(559). The IMAP and Gmail handlers build a controller
 * bound to that same stage and open it through AppWindow.loadWindowWithOwner. The archive import
 * instead calls BackupRestoreController.chooseBackupFolder directly. Every handler logs any
 * exception through AppLogger, so show returns normally whatever happens, and closing the dialog
 * without a choice does nothing.
 */
package com.pelrivo.app;

import com.pelrivo.dp.AppWindow;
import app.accountsetup.BackupRestoreController;
import app.accountsetup.EmailAttachmentsProfile;
import app.accountsetup.GoogleLoginController;
import app.accountsetup.ImapSettingsController;
import app.files.AppWindowController;
import app.files.FileTypeIcons;
import app.toolkit.AppLogger;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;

import org.controlsfx.dialog.CommandLinksDialog;
import org.controlsfx.dialog.CommandLinksDialog.CommandLinksButtonType;

public class ProfileEditorController   {

	public void show(AppWindowController appWindow) {		
		// The leading spaces indent each title and description inside its command link.
		CommandLinksButtonType iMap = new CommandLinksButtonType("    " + DP.passThrough("Setup using IMAP support"), "   "+ DP.passThrough("Add a Mail account with IMAP support"),
				new ImageView(FileTypeIcons.IMAP_ICON), false);
		// Gmail is the only link passed true, which makes it the dialog's default button.
		CommandLinksButtonType gmail = new CommandLinksButtonType("    " +  DP.passThrough("Sign in With Gmail"), "   "+ DP.getLabel(9),
				new ImageView(FileTypeIcons.GMAIL_ICON), true);
		// The description embeds a line break and EmailAttachmentsProfile.ROOT_FOLDER_NAME, so its
		// second line names the folder the user must browse to.
		CommandLinksButtonType existing = new CommandLinksButtonType("    " +  DP.passThrough("Open Existing Mail Account Archive"), "    " +  DP.passThrough("Import & Open any existing mail account archive profile\n    Please browse to the "+  EmailAttachmentsProfile.ROOT_FOLDER_NAME +" folder you saved a profile earlier"),
				new ImageView(FileTypeIcons.IMPORT_ICON), false);
		
		CommandLinksDialog commandLinksDialog = new CommandLinksDialog(iMap, gmail, existing);
		commandLinksDialog.setTitle(DP.passThrough("Add A Mail Account"));
		commandLinksDialog.getDialogPane().setContentText(DP.passThrough("Please add A Mail account to Auto Download Mail Attachments"));
		commandLinksDialog.initModality(Modality.WINDOW_MODAL);
		commandLinksDialog.initOwner(appWindow.getStage());
		commandLinksDialog.getDialogPane().getStylesheets().add(DP.getString(559));
		// Blocks until the dialog closes; the reference checks below match because the dialog
		// returns the ButtonType that each CommandLinksButtonType holds.
		Optional<ButtonType> res = commandLinksDialog.showAndWait();
		if(res.isPresent()) {
			if(res.get() == iMap.getButtonType()) {
				createImapProfile(appWindow);
			}else if(res.get() == gmail.getButtonType()) {
				createGmailProfile(appWindow);
			}else if(res.get() == existing.getButtonType()) {
				importExistingArchive(appWindow);
			}
		}
		
	}
	
	private void createImapProfile(AppWindowController appWindow){
		try {
			// The stage is passed both to the controller's constructor and as owner of the loaded
			// window; the first constructor argument is null.
			ImapSettingsController createNewLocalProfileController = new ImapSettingsController(null, appWindow.getStage());
			AppWindow.loadWindowWithOwner(DP.getString(37) , 
					DP.getLabel(218), 
					createNewLocalProfileController, false, appWindow.getStage(), null);	
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}
	
	private void createGmailProfile(AppWindowController appWindow){
		try {
			GoogleLoginController  createNewGoogleDriveProfileController = new GoogleLoginController(null, appWindow.getStage());
			// Same loading path as IMAP, but with DP.getString(34), DP.getLabel(219) and true as
			// the fourth argument.
			AppWindow.loadWindowWithOwner(DP.getString(34) , 
					DP.getLabel(219), 
					createNewGoogleDriveProfileController, true, appWindow.getStage(), null);	
		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	private void importExistingArchive(AppWindowController appWindow) {
		try {
			BackupRestoreController createImportExistingEmailAttachmentsProfile = new BackupRestoreController(null, appWindow.getStage());
			// No window is loaded through AppWindow here; the folder chooser is opened straight
			// from the restore controller.
			createImportExistingEmailAttachmentsProfile.chooseBackupFolder();
		}catch (Exception e) {
			AppLogger.logException(e);
		}
	}
}
