/*
 * Drives a dialog that creates a folder or document of the type given to the constructor inside a
 * parent folder. initialize picks the parent: the folder behind the MainView's visible detail pane
 * when that pane shows a FolderCollection, otherwise the home folder under the root profile. It
 * proposes a name from the profile's generateFileName and lets the user choose another folder.
 * handleOKButtonAction appends the type's extension and passes the name and parent to the
 * profile's findFileItem. It then either closes the dialog and opens documents for editing, or
 * shows the returned error.
 */
package app.files;

import com.pelrivo.app.DP;
import com.pelrivo.app.Env;
import com.pelrivo.dp.AppWindow;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import app.accountsetup.AppProfile;
import app.ui.itemview.BaseItemView;
import app.ui.itemview.FolderCollection;

public class NewFileDialogController {
	
	/**
	 * 0 folder, 1 text document, 2 rich text document, 3 scan book; both initialize and the OK
	 * handler switch on this.
	 */
	int type;
	
	MainView fileCollectionController;
	
	@FXML
	private TextField nameTextField;
	@FXML
	private TextField parentPathTextField;
	
	@FXML
    protected Button selectPathButton;
	
	/**
	 * The profile, display path and item of the parent folder are always set together and refer to
	 * the same folder.
	 */
	AppProfile fileService; 
	String parentPath;
	FileItem parentItem;
	
	public NewFileDialogController(int type, MainView fileCollectionController) {
		this.type = type;
		this.fileCollectionController = fileCollectionController;
		this.manager = DatabaseManager2.getInstance();
	}
	
	DatabaseManager2 manager;
	
	@FXML
    protected void initialize() {
		
		// Cleared so the home-folder fallback below runs unless the detail pane supplies a parent.
		this.parentPath = null;
		this.fileService = null;
		this.parentItem = null;
		
		if (this.fileCollectionController != null) {
			
    		//Check if the detail pane is visible. If it is, then show the folder where its items are
    		if ((this.fileCollectionController.detailPane != null) && (this.fileCollectionController.detailController != null)) {
    			if (this.fileCollectionController.detailPane.isVisible()) {
    				BaseItemView ricp = this.fileCollectionController.detailController.getCollectionProvider();
    				// Only a FolderCollection view yields a parent; any other view leaves
    				// parentPath null, and the home folder is used.
    				if ((ricp != null) && (ricp instanceof FolderCollection)) {
    					FolderCollection fileItemCollectionResultsProvider = (FolderCollection)ricp;
    					parentItem = fileItemCollectionResultsProvider.getParentFileItem();
    					
    					fileService = manager.getProfileForFile(parentItem);
    					parentPath = fileService.getDisplayPath(parentItem);
    	    		}
    			}
    		}
		}
		
		// Reached when no controller was given, the detail pane is hidden, or the pane does not
		// show a folder.
		if (AppWindow.isBlank(parentPath)) {
			fileService = manager.getRootProfile();
			//Show home folder
			parentPath = AppWindow.getHomeFilePath();
			parentItem = fileService.getFileItemByPath(parentPath, 0);
		}
		
		//Generate a non existing filename
		String defaultName;
		
		if (Env.isMac()) {
			defaultName = DP.passThrough("New");

		} else {
			defaultName = DP.getLabel(68);
		}
		
		// Folders keep no extension. The OK handler applies the same type-to-extension mapping
		// when it builds the name to save.
		String extn = "";
		
		// Each type sets its own default name, with fixed English text only on macOS.
		switch(type) {
		case 0: // folder
	    	if (Env.isMac()) {
				defaultName = DP.passThrough("New folder");
			} else {
				defaultName = DP.getLabel(69);
			}
			break;
		case 1: // text document
	    	if (Env.isMac()) {
				defaultName = DP.passThrough("New Text Document");
			} else {
				defaultName = DP.getLabel(68);
			}
			extn = DP.getString(248);
			break;
		case 2: // rich text document
	    	if (Env.isMac()) {
				defaultName = DP.passThrough("New Rich Text Document");
			} else {
				defaultName = DP.getLabel(68);
			}
			extn = DP.getString(249);
			break;
		case 3: // scan book
	    	if (Env.isMac()) {
				defaultName = DP.passThrough("New Scan Book");
			} else {
				defaultName = DP.getLabel(68);
			}
			extn = FileTypeIcons.SECONDARY_KEY_NAME;
			break;
		}
		
		// A null result falls back to the bare default name.
		String newDefaultName = fileService.generateFileName(parentItem, defaultName,extn);
		if (newDefaultName != null) {
			nameTextField.setText(newDefaultName);
		} else {
			nameTextField.setText(defaultName);
		}
		
		parentPathTextField.setText(parentPath);

		this.selectPathButton.setOnAction(new EventHandler<ActionEvent>() {
			public void chooseParentFolder(ActionEvent event) {
				
				DirectoryChooser directoryChooser = new DirectoryChooser();
				directoryChooser.setTitle(DP.getLabel(70));

				// Cancelling the chooser returns null and keeps the current parent.
				File newLocation = directoryChooser.showDialog(selectPathButton.getScene().getWindow());
				if (newLocation != null) {
					// A chosen folder is always resolved by absolute path through the root
					// profile, even if the previous parent came from another profile.
					fileService = manager.getRootProfile();
					parentPath = newLocation.getAbsolutePath();
					parentItem = fileService.getFileItemByPath(parentPath, 0);
					
					parentPathTextField.setText(parentPath);
				}
			}

			@Override
			public void handle(ActionEvent event) {
				chooseParentFolder((ActionEvent) event);
			}     
		});
	}
	
	@FXML
    protected void handleOKButtonAction(ActionEvent event) throws Exception {
		
		String name = nameTextField.getText().trim();
		
		String extn = "";
		
		switch(type) {
		case 1: // text document
			extn = DP.getString(248);
			break;
		case 2: // rich text document
			extn = DP.getString(249);
			break;
		case 3: // scan book
			extn = FileTypeIcons.SECONDARY_KEY_NAME;
			break;
		}
		
		// The type's extension is appended to the trimmed name; a folder gets none.
		name += extn;
		
		StringBuilder error = new StringBuilder("");
		
		// A null result means nothing was returned, and any explanation is written into error.
		FileItem fileItem = fileService.findFileItem(type, parentItem, name, error);
		
		// The dialog closes before a document is opened for editing; folders are not opened.
		if (fileItem != null) {
			Node source = (Node) event.getSource(); 
		    Stage stage = (Stage) source.getScene().getWindow();
		    stage.close();

		    switch(type) {
		    case 1:
		    case 2:
		    case 3:
				fileService.editFileItem(fileItem);
		    	break;
		    }
		    
		} else {
			// A null item with no error text leaves the dialog open without a message.
			if (error.length() > 0) {
				AppWindow.showAlert(Alert.AlertType.ERROR, DP.getLabel(41), error.toString(), null, (Stage)nameTextField.getScene().getWindow());
			}
		}
	}

	@FXML
	protected void cancelButtonAction(ActionEvent event) throws Exception {
		
		Node source = (Node) event.getSource(); 
	    Stage stage = (Stage) source.getScene().getWindow();
	    stage.close();
	}	
}
