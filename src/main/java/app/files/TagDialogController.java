/*
 * Drives a small dialog that names a new tag or renames an existing one. A Tag object means
 * rename, while the String constructor only pre-fills the name of a new tag. OK ignores a blank
 * name and otherwise saves through LibraryManager and closes the window.
 */
package app.files;

import com.pelrivo.dp.AppWindow;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class TagDialogController {
	
	@FXML
	private TextField nameTextField;
	
	Tag tag;
	String tagName;
	
	public TagDialogController(Tag tag) {
		this.tag = tag;
	}
	
	public TagDialogController(String tagName) {
		this.tagName = tagName;
	}
	
	@FXML
    protected void initialize() {
		
		if (tag != null) {
			nameTextField.setText(tag.getName());
		}
		if (tagName != null) {
			nameTextField.setText(tagName);
		}
	}
	
	@FXML
    protected void handleOKButtonAction(ActionEvent event) throws Exception {
		
		String name = nameTextField.getText();
		if (AppWindow.isBlank(name)) {
			return;
		}
		name = name.trim();
		
		if (tag == null) {
			// Only the trimmed name is stored; the two nulls are passed as given.
			LibraryManager.getInstance().createTag(name,null,null);
		} else {
			//Update tag
			LibraryManager.getInstance().renameTag(this.tag,name);
		}
		
		Node source = (Node) event.getSource(); 
	    Stage stage = (Stage) source.getScene().getWindow();
	    stage.close();
	}
	
	@FXML
	protected void cancelButtonAction(ActionEvent event) throws Exception {
		
		Node source = (Node) event.getSource(); 
	    Stage stage = (Stage) source.getScene().getWindow();
	    stage.close();
	}	
}
